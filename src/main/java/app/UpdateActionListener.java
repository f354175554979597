/*
 * Calls the converter's checkSiteNews on every mouse release, without checking whether the source
 * component is enabled.
 */
package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class UpdateActionListener extends MouseAdapter {
	private HAM_convert converter;

	UpdateActionListener(HAM_convert parent) {
		converter = parent;
	}

	public final void mouseReleased(MouseEvent e) {
		converter.checkSiteNews();
	}
}
