package app;

import java.awt.image.BufferedImage;

/** A palette per line: Amiga OCS/AGA Dynamic HiRes/PCHG, Atari 8-bit 4 or 5 colours a line. */
final class PerLineConversion {
	private final HAM_convert h;

	PerLineConversion(HAM_convert h, int threads, boolean blackBackground) {
		this.h = h;
	}

	ConvertedImage convert(BufferedImage src) {
		h.log("Per-line conversion is not available yet");
		return null;
	}
}
