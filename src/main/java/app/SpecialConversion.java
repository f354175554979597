package app;

import java.awt.image.BufferedImage;

/**
 * VGA fakemode, the colour bit depth reducer, custom mode, interlaced and MSX2+ YJK. None of
 * them has IFF output; interlaced writes a second picture.
 */
final class SpecialConversion {
	private final HAM_convert h;

	SpecialConversion(HAM_convert h) {
		this.h = h;
	}

	/**
	 * The branches are tried in this order, so when several mode flags are set, the first one
	 * wins; null means the job was interrupted or its conversion gave no picture.
	 */
	ConvertedImage convert(BufferedImage src) {
		ConvertedImage out = new ConvertedImage();
		if (h.vgaFakeMode) {
			out.image = fake18(src, h.ditherCombo.getSelectedIndex());
			out.suffix = "_vgafake";
		} else if (h.bitDepthReducer) {
			out.image = reduce(src, levels());
			out.suffix = "_reduced";
		} else if (h.customMode) {
			out.image = custom(src, levels(), ((Number) h.colorLimitSpinner.getValue()).intValue());
			out.suffix = "_custom";
		} else if (h.interlaced) {
			// rows counted from 0: the odd lines are rows 1, 3, 5 ..., the even lines rows 0, 2, 4 ...
			out.image = lines(src, 1);
			out.suffix = "_interlaced";
			out.secondImage = lines(src, 0);
			out.secondSuffix = "_even";
		} else {
			out.image = yjk(src);
			out.suffix = "_yjk";
		}
		// This also catches an interrupt after the last row, so an interrupted job never returns a
		// result.
		if (out.image == null || Thread.currentThread().isInterrupted())
			return null;
		return out;
	}

	/** The number of levels of red, green and blue from the bit depth spinners (1-8 bits). */
	private int[] levels() {
		// 1 to 8 bits give 2 to 256 levels.
		return new int[] { 1 << ((Number) h.redDepthSpinner.getValue()).intValue(),
				1 << ((Number) h.greenDepthSpinner.getValue()).intValue(),
				1 << ((Number) h.blueDepthSpinner.getValue()).intValue() };
	}

	private double strength() {
		return ((Number) h.propagationSpinner.getValue()).doubleValue() / 100.0;
	}

	/**
	 * v (0-255) put on a scale of the given number of levels, taking the upper level when the
	 * fraction exceeds the threshold t (0.5 rounds), and scaled back to 0-255.
	 */
	private static int toLevel(int v, int levels, double t) {
		// The floor of the scaled value plus t picks the level, and the min keeps k at most levels
		// - 1. Example: v = 200, 4 levels, t = 0.5: 200 * 3 / 255 + 0.5 = 2.85, so k = 2, which
		// maps back to 170.
		int k = (int) Math.min(levels - 1, Math.floor(v * (levels - 1) / 255.0 + t));
		return (int) Math.round(k * 255.0 / (levels - 1));
	}

	/**
	 * VGA fakemode: 192 palette entries of pure red, green and blue at 6-bit levels; three
	 * neighbouring pixels (a cell) show the red, green and blue of one colour, so the cell reads
	 * as an 18-bit colour. Layouts (the dither list): 0 1x1, each pixel shows its own colour's
	 * channel (x mod 3); 1 1x3, cells of three rows show the cell's mean colour; 2 1x3 triple
	 * height, every source pixel becomes a 1x3 cell; 3 3x1, cells of three columns; 4 3x1 triple
	 * width, every source pixel becomes a 3x1 cell.
	 */
	private static BufferedImage fake18(BufferedImage src, int layout) {
		int w = src.getWidth(), hh = src.getHeight();
		BufferedImage out = new BufferedImage(layout == 4 ? w * 3 : w, layout == 2 ? hh * 3 : hh,
				BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < out.getHeight(); y++) {
			if (Thread.currentThread().isInterrupted())
				return null;
			for (int x = 0; x < out.getWidth(); x++) {
				// c is the channel the pixel carries (0 red, 1 green, 2 blue) and shift is its
				// place in 0xRRGGBB; the other two channels stay 0.
				int c = layout == 1 || layout == 2 ? y % 3 : x % 3, shift = 16 - 8 * c, v;
				// The cell starts c rows up, and the min shortens the last cell when the height is
				// not a multiple of 3. Example: y = 4 gives c = 1 and the rows 3 to 5.
				if (layout == 1)
					v = mean(src, x, x + 1, y - c, Math.min(hh, y - c + 3), shift);
				else if (layout == 2)
					v = src.getRGB(x, y / 3) >> shift & 0xff;
				else if (layout == 3)
					v = mean(src, x - c, Math.min(w, x - c + 3), y, y + 1, shift);
				else if (layout == 4)
					v = src.getRGB(x / 3, y) >> shift & 0xff;
				else
					v = src.getRGB(x, y) >> shift & 0xff;
				// 64 levels are 6 bits per channel: v = 128 becomes level 32, shown as 130.
				out.setRGB(x, y, toLevel(v, 64, 0.5) << shift);
			}
		}
		return out;
	}

	/** The mean of one channel (its shift) over the pixels [x0, x1) x [y0, y1). */
	private static int mean(BufferedImage src, int x0, int x1, int y0, int y1, int shift) {
		int sum = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				sum += src.getRGB(x, y) >> shift & 0xff;
		// This divides by the cell's own size, 1 to 3 pixels, so shortened cells are not darkened.
		return Math.round((float) sum / ((x1 - x0) * (y1 - y0)));
	}

	/**
	 * Colour bit depth reducer: each channel on its own number of levels. With dithering on, the
	 * dither list: 0 Bayer 8x8, 1 Floyd-Steinberg, 2 Jarvis-Judice-Ninke (scaled by the propagation
	 * spinner), 3 checks dots, 4 checks lines, 5 checks lines-mixed.
	 */
	private BufferedImage reduce(BufferedImage src, final int[] levels) {
		// -1 (dithering off) falls through to threshold 0.5, which is plain rounding.
		int mode = h.ditherEnabled ? h.ditherCombo.getSelectedIndex() : -1;
		if (mode == 1 || mode == 2)
			return Diffusion.diffuse(src, mode == 1 ? Diffusion.FLOYD_STEINBERG : Diffusion.JARVIS_JUDICE_NINKE,
					strength(), (x, y, r, g, b) -> toLevel(r, levels[0], 0.5) << 16
							| toLevel(g, levels[1], 0.5) << 8 | toLevel(b, levels[2], 0.5));
		BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < src.getHeight(); y++) {
			if (Thread.currentThread().isInterrupted())
				return null;
			for (int x = 0; x < src.getWidth(); x++) {
				int rgb = src.getRGB(x, y), p = 0;
				for (int c = 0; c < 3; c++)
					p = p << 8 | toLevel(rgb >> (16 - 8 * c) & 0xff, levels[c], threshold(mode, x, y, c));
				out.setRGB(x, y, p);
			}
		}
		return out;
	}

	/**
	 * The reducer's ordered threshold of channel c at x, y: Bayer 8x8; the checks patterns mix two
	 * neighbouring levels half and half where a value lies between them (dots: a checkerboard;
	 * lines: alternate rows; lines-mixed: alternate rows, green on the other rows than red and
	 * blue); 0.5 (rounding) without dithering.
	 */
	private static double threshold(int mode, int x, int y, int c) {
		if (mode == 0)
			return (Diffusion.bayer(8, x, y) + 0.5) / 64;
		// With threshold t, a fraction f goes up when f >= 1 - t. So fractions from 0.25 up to
		// 0.75 go up on one parity and down on the other, while those outside get the same level
		// on both.
		if (mode == 3)
			return ((x + y) & 1) == 0 ? 0.25 : 0.75;
		if (mode == 4)
			return (y & 1) == 0 ? 0.25 : 0.75;
		if (mode == 5)
			return ((y + (c == 1 ? 1 : 0)) & 1) == 0 ? 0.25 : 0.75;
		return 0.5;
	}

	/**
	 * Custom mode: a palette of at most n colours from the quantizer, snapped to the channels'
	 * levels, then every pixel mapped to it. With dithering on, the dither list: 0 Atkinson, 1
	 * Floyd-Steinberg, 2 Jarvis-Judice-Ninke (scaled by the propagation spinner), 3 checks and 4
	 * Bayer 8x8, which shift the colour by the threshold times the mean palette spacing before
	 * mapping.
	 */
	private BufferedImage custom(BufferedImage src, int[] levels, final int n) {
		// The palette is flat r, g, b triples, so i % 3 picks the channel's number of levels.
		final int[] pal = IndexedConversion.quantize(h, src, n);
		for (int i = 0; i < pal.length; i++)
			pal[i] = toLevel(pal[i], levels[i % 3], 0.5);
		int mode = h.ditherEnabled ? h.ditherCombo.getSelectedIndex() : -1;
		// The list index itself goes to Diffusion as the kernel, so entries 0-2 here follow its
		// numbering, unlike the reducer, which names its kernels.
		if (mode >= 0 && mode <= 2)
			return Diffusion.diffuse(src, mode, strength(), (x, y, r, g, b) -> colour(pal, n, r, g, b));
		// The mean spacing of n colours spread evenly over the RGB cube: 8 colours give 127.5, 64
		// give 63.75.
		double spread = 255 / Math.cbrt(n);
		BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < src.getHeight(); y++) {
			if (Thread.currentThread().isInterrupted())
				return null;
			for (int x = 0; x < src.getWidth(); x++) {
				double t = mode == 3 ? (((x + y) & 1) == 0 ? 0.25 : 0.75)
						: mode == 4 ? (Diffusion.bayer(8, x, y) + 0.5) / 64 : 0.5;
				// The same shift goes to all three channels. With 64 colours, t = 0.25 gives -16
				// and t = 0.5 gives no shift.
				int shift = (int) Math.round((t - 0.5) * spread), rgb = src.getRGB(x, y);
				out.setRGB(x, y, colour(pal, n, clamp((rgb >> 16 & 0xff) + shift, 255),
						clamp((rgb >> 8 & 0xff) + shift, 255), clamp((rgb & 0xff) + shift, 255)));
			}
		}
		return out;
	}

	/** The palette colour nearest to r, g, b as 0xRRGGBB. */
	private static int colour(int[] pal, int n, int r, int g, int b) {
		int i = IndexedConversion.nearest(pal, 0, n, r, g, b);
		return pal[i * 3] << 16 | pal[i * 3 + 1] << 8 | pal[i * 3 + 2];
	}

	private static int clamp(int v, int max) {
		return Math.max(0, Math.min(max, v));
	}

	/** The rows from the first one on, every second one, as a picture of their own. */
	private static BufferedImage lines(BufferedImage src, int first) {
		int w = src.getWidth();
		// The rows are first, first + 2, and so on. A height of 5 gives rows 1 and 3 for first =
		// 1, and rows 0, 2 and 4 for first = 0.
		BufferedImage out = new BufferedImage(w, (src.getHeight() - first + 1) / 2, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[w];
		for (int y = 0; y < out.getHeight(); y++) {
			src.getRGB(0, first + 2 * y, w, 1, row, 0, w);
			out.setRGB(0, y, w, 1, row, 0, w);
		}
		return out;
	}

	/**
	 * MSX2+ screen 12: each group of 4 pixels of a row shares J and K (6-bit signed), each pixel
	 * has its own 5-bit Y. J and K are the group's means of R - Y and G - Y (Y = B/2 + R/4 + G/8,
	 * on the 0-31 scale); then each pixel takes the Y whose colour comes closest. The picture shows
	 * the colours the machine displays: R = Y + J, G = Y + K, B = 5/4 Y - J/2 - K/4.
	 */
	private static BufferedImage yjk(BufferedImage src) {
		int w = src.getWidth();
		BufferedImage out = new BufferedImage(w, src.getHeight(), BufferedImage.TYPE_INT_RGB);
		double[][] rgb = new double[4][3];
		for (int y = 0; y < src.getHeight(); y++) {
			if (Thread.currentThread().isInterrupted())
				return null;
			for (int x0 = 0; x0 < w; x0 += 4) {
				// The last group is narrower when the width is not a multiple of 4, and the means
				// use its own n.
				int n = Math.min(4, w - x0);
				double sumJ = 0, sumK = 0;
				for (int i = 0; i < n; i++) {
					int p = src.getRGB(x0 + i, y);
					for (int c = 0; c < 3; c++)
						rgb[i][c] = (p >> (16 - 8 * c) & 0xff) * 31 / 255.0;
					double luma = rgb[i][2] / 2 + rgb[i][0] / 4 + rgb[i][1] / 8;
					sumJ += rgb[i][0] - luma;
					sumK += rgb[i][1] - luma;
				}
				// J and K are clamped to the 6-bit signed range -32 to 31.
				int j = Math.max(-32, Math.min(31, (int) Math.round(sumJ / n)));
				int k = Math.max(-32, Math.min(31, (int) Math.round(sumK / n)));
				for (int i = 0; i < n; i++) {
					int best = 0;
					double bestError = Double.MAX_VALUE;
					for (int luma = 0; luma < 32; luma++) {
						int[] shown = yjkToRgb(luma, j, k);
						double error = 0;
						for (int c = 0; c < 3; c++)
							error += (shown[c] - rgb[i][c]) * (shown[c] - rgb[i][c]);
						// The strict < keeps the lowest Y on ties.
						if (error < bestError) {
							bestError = error;
							best = luma;
						}
					}
					int[] shown = yjkToRgb(best, j, k);
					// Back to 0-255 with integer division: 31 gives 255, 16 gives 131.
					out.setRGB(x0 + i, y, shown[0] * 255 / 31 << 16 | shown[1] * 255 / 31 << 8 | shown[2] * 255 / 31);
				}
			}
		}
		return out;
	}

	/** R, G, B (0-31) the MSX2+ shows for Y, J, K. */
	private static int[] yjkToRgb(int y, int j, int k) {
		// >> 2 divides by 4 rounding toward minus infinity, also for negative sums, before the
		// clamp. Example: Y 16, J 4, K -4 gives 76 >> 2 = 19.
		return new int[] { clamp(y + j, 31), clamp(y + k, 31), clamp((5 * y - 2 * j - k) >> 2, 31) };
	}
}
