package app;

import java.awt.image.BufferedImage;

/** The HAM modes: HAM6 and its variants, HAM5, HAM8, HAM10. */
final class HamConversion {
	private final HAM_convert h;

	HamConversion(HAM_convert h, int threads, boolean bayer8x8, boolean temporal, boolean masked,
			boolean ditheringOff, boolean blackBackground, int number) {
		this.h = h;
	}

	ConvertedImage convert(BufferedImage src) {
		h.log("HAM conversion is not available yet");
		return null;
	}
}
