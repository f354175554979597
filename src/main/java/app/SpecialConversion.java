package app;

import java.awt.image.BufferedImage;

/** VGA fakemode, the colour bit depth reducer, custom mode, interlaced and MSX2+ YJK. */
final class SpecialConversion {
	private final HAM_convert h;

	SpecialConversion(HAM_convert h) {
		this.h = h;
	}

	ConvertedImage convert(BufferedImage src) {
		h.log("This mode is not available yet");
		return null;
	}
}
