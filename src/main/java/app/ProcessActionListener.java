/*
 * On mouse release calls the converter's browseImage, but only while browseButton is enabled, so
 * clicks on a disabled button are ignored.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ProcessActionListener extends MouseAdapter {
	private HAM_convert converter;

	ProcessActionListener(HAM_convert parent) {
		converter = parent;
	}

	public final void mouseReleased(MouseEvent e) {
		if (converter.browseButton.isEnabled()) {
			converter.browseImage();
		}
	}
}
