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
	 * Mirrors the toggle into cancelled2. Switching it on also clears the loop toggle and the
	 * second dither box.
	 */
	public final void actionPerformed(ActionEvent e) {
		converter.cancelled2 = converter.ciedeToggle.isSelected();
		if (converter.ciedeToggle.isSelected()) {
			converter.loopToggle.setSelected(false);
			converter.ditherCheck2.setSelected(false);
		}
	}
}
