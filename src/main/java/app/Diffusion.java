package app;

import java.awt.image.BufferedImage;

/**
 * Error diffusion and ordered thresholds shared by the conversions. The kernels are the entries
 * of the modes' dither lists; the picker chooses the output colour of each pixel.
 */
final class Diffusion {

	/**
	 * These are indices into KERNELS; OSTROMOUKHOV has no row there and takes its own branch.
	 * Atkinson's weights add up to 6 of 8, so it spreads only three quarters of the error.
	 */
	static final int ATKINSON = 0, FLOYD_STEINBERG = 1, JARVIS_JUDICE_NINKE = 2, SIERRA_LITE = 3,
			SIERRA_2ROW = 4, SIERRA_3ROW = 5, OSTROMOUKHOV = 6;

	/** Chooses the output colour (0xRRGGBB) for the target colour r, g, b at x, y. */
	interface Picker {
		int pick(int x, int y, int r, int g, int b);
	}

	// dx, dy, weight triples and the divisor of each kernel
	private static final int[][] KERNELS = {
			{ 1, 0, 1, 2, 0, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 2, 1, 8 },
			{ 1, 0, 7, -1, 1, 3, 0, 1, 5, 1, 1, 1, 16 },
			{ 1, 0, 7, 2, 0, 5, -2, 1, 3, -1, 1, 5, 0, 1, 7, 1, 1, 5, 2, 1, 3, -2, 2, 1, -1, 2, 3, 0, 2, 5, 1, 2,
					3, 2, 2, 1, 48 },
			{ 1, 0, 2, -1, 1, 1, 0, 1, 1, 4 },
			{ 1, 0, 4, 2, 0, 3, -2, 1, 1, -1, 1, 2, 0, 1, 3, 1, 1, 2, 2, 1, 1, 16 },
			{ 1, 0, 5, 2, 0, 3, -2, 1, 2, -1, 1, 4, 0, 1, 5, 1, 1, 4, 2, 1, 2, -1, 2, 2, 0, 2, 3, 1, 2, 2, 32 } };

	/**
	 * Maps src pixel by pixel through the picker, spreading strength times each pixel's error to
	 * its neighbours with the given kernel. Ostromoukhov's variable coefficients run serpentine.
	 */
	static BufferedImage diffuse(BufferedImage src, int kernel, double strength, Picker picker) {
		int w = src.getWidth(), h = src.getHeight();
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Two spare columns on each side and three spare rows let a kernel reach 2 columns across
		// or 2 rows down inside the buffer. at is the pixel's index with the 2-column offset.
		double[][] err = new double[3][(w + 4) * (h + 3)];
		for (int y = 0; y < h; y++) {
			boolean reverse = kernel == OSTROMOUKHOV && (y & 1) == 1;
			for (int i = 0; i < w; i++) {
				int x = reverse ? w - 1 - i : i;
				int rgb = src.getRGB(x, y);
				int at = (y * (w + 4)) + x + 2;
				double[] want = new double[3];
				// The target is clamped before picking and the error is measured from it, so error
				// beyond 0..255 is dropped.
				for (int c = 0; c < 3; c++)
					want[c] = Math.max(0, Math.min(255, (rgb >> (16 - 8 * c) & 0xff) + err[c][at]));
				int chosen = picker.pick(x, y, (int) Math.round(want[0]), (int) Math.round(want[1]),
						(int) Math.round(want[2]));
				out.setRGB(x, y, chosen);
				for (int c = 0; c < 3; c++) {
					double e = (want[c] - (chosen >> (16 - 8 * c) & 0xff)) * strength;
					if (kernel == OSTROMOUKHOV) {
						// The weights follow the source level, not the corrected one.
						double[] k = ostromoukhov(rgb >> (16 - 8 * c) & 0xff);
						// On odd rows the right and down-left neighbours swap sides.
						int dir = reverse ? -1 : 1;
						spread(err[c], w, h, x + dir, y, e * k[0], at + dir);
						spread(err[c], w, h, x - dir, y + 1, e * k[1], at - dir + w + 4);
						spread(err[c], w, h, x, y + 1, e * k[2], at + w + 4);
					} else {
						int[] k = KERNELS[kernel];
						double divisor = k[k.length - 1];
						for (int j = 0; j + 2 < k.length; j += 3)
							spread(err[c], w, h, x + k[j], y + k[j + 1], e * k[j + 2] / divisor,
									at + k[j] + k[j + 1] * (w + 4));
					}
				}
			}
		}
		return out;
	}

	private static void spread(double[] err, int w, int h, int x, int y, double e, int at) {
		// Targets outside the picture are dropped; y is never negative here.
		if (x >= 0 && x < w && y < h)
			err[at] += e;
	}

	/**
	 * Ostromoukhov's intensity-dependent weights (right, down-left, down), summing to 1: close to
	 * Floyd-Steinberg's split in the mid tones, leaning on the right neighbour towards the ends.
	 */
	private static double[] ostromoukhov(int level) {
		// t is 0 at levels 0 and 255 and 1 at 127.5. Level 0 gives weights 0.75, 0.05, 0.2, and
		// mid grey gives 0.45, 0.2, 0.35.
		double t = Math.min(level, 255 - level) / 127.5;
		double right = 0.75 - 0.3 * t, downLeft = 0.05 + 0.15 * t;
		return new double[] { right, downLeft, 1 - right - downLeft };
	}

	/** Threshold 0..size*size-1 of the size x size Bayer matrix (size 2, 4 or 8) at x, y. */
	static int bayer(int size, int x, int y) {
		// Each bit of x and y adds two bits, and the lowest bit gives the highest pair. Size 2
		// gives 0 at (0,0), 2 at (1,0), 3 at (0,1) and 1 at (1,1).
		int value = 0;
		for (int bit = 1; bit < size; bit <<= 1) {
			int xb = (x & bit) != 0 ? 1 : 0, yb = (y & bit) != 0 ? 1 : 0;
			value = value << 2 | (xb ^ yb) << 1 | yb;
		}
		return value;
	}
}
