package app;

import java.awt.image.BufferedImage;

/** The block modes: ZX Spectrum, C64, Plus/4, MSX screen 2, KC85/4, Oric. */
final class BlockConversion {
	private final HAM_convert h;

	BlockConversion(HAM_convert h) {
		this.h = h;
	}

	ConvertedImage convert(BufferedImage src) {
		h.log("Block modes are not available yet");
		return null;
	}
}
