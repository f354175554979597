/*
 * Redraws the palette editor's colour preview whenever the green spinner's value changes, through
 * the editor's updatePreview.
 */
package app;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class GreenChangeListener implements ChangeListener {

	private PaletteEditor pe = null;

	GreenChangeListener(PaletteEditor fromClass) {
		this.pe = fromClass;
	}

	@Override
	public final void stateChanged(ChangeEvent e) {
		pe.updatePreview();
	}

}
