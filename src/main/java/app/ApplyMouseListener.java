package app;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ApplyMouseListener extends MouseAdapter {
	private PaletteEditor pe = null;

	ApplyMouseListener(PaletteEditor paletteEditor) {
		this.pe = paletteEditor;
	}

	@Override
	public final void mouseReleased(MouseEvent e) {

		// The spinner values are read as whole numbers 0-255 from the spinner models.
		int r = Integer.parseInt(pe.redSpinner.getValue().toString());
		int g = Integer.parseInt(pe.greenSpinner.getValue().toString());
		int b = Integer.parseInt(pe.blueSpinner.getValue().toString());

		// Store the colour and mark the palette as changed.
		pe.setSwatch(r, g, b, pe.swatchIndex);
		pe.changed[0] = true;

		// If mirror mode is on also update the colour 32 entries further on.
		if (pe.mirrorPalette) {
			// Halve the low nibble and repeat it in the high nibble.
			int rMirror = (r & 0x0F) >> 1 | ((r & 0x0F) >> 1) << 4;
			// Half brightness in the low nibble, e.g. 0x66 gives 3, so the mirrored channel is
			// 0x33.
			int gMirror = (g & 0x0F) >> 1 | ((g & 0x0F) >> 1) << 4;
			int bMirror = (b & 0x0F) >> 1 | ((b & 0x0F) >> 1) << 4;
			// The palette must hold at least swatchIndex+32 entries and the same number of
			// swatches, or this write fails.
			pe.setSwatch(rMirror, gMirror, bMirror, (pe.swatchIndex + 32));
		}

	}

}
