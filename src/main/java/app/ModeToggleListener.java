package app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ModeToggleListener implements
		ActionListener {
	private HAM_convert converter;

	ModeToggleListener(HAM_convert parent) {
		converter = parent;
	}

	/**
	 * Mirrors the toggle into useAlternateDistance. Switching it on also clears tripleModeBox and
	 * quadCheck.
	 */
	public final void actionPerformed(ActionEvent e) {
		converter.useAlternateDistance = converter.distanceModeBox.isSelected();
		if (converter.distanceModeBox.isSelected()) {
			converter.tripleModeBox.setSelected(false);
			converter.quadCheck.setSelected(false);
		}
	}
}
