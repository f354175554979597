package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleEnableListener implements
		ActionListener {
	private HAM_convert converter;

	ToggleEnableListener(HAM_convert parent) {
		converter = parent;
	}

	public final void actionPerformed(ActionEvent e) {
		// Flips the stored flag on each action, then enables the dither combo, propagation spinner and label
		// to match it.
		converter.ditherEnabled = !converter.ditherEnabled;
		converter.ditherCombo.setEnabled(converter.ditherEnabled);
		converter.propagationSpinner.setEnabled(converter.ditherEnabled);
		converter.propagationLabel.setEnabled(converter.ditherEnabled);
	}
}
