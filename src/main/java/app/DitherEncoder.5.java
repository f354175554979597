package app;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Picks palette indices per pixel by building candidate lists and letting an 8x8 ordered-dither
 * matrix choose among them.
 */
public final class DitherEncoder implements Runnable {
	private Boolean colorFlag;
	private BufferedImage sourceImage;
	private BufferedImage paletteImage;
	private int paletteSize2;
	private boolean ignoreLightness;
	private boolean ignoreChroma;
	private boolean ignoreHue;
	private boolean boundedSearch;
	private BufferedImage[] frames;
	private int[] bayerMatrix;


	/**
	 * Builds 64 candidate palette indices for one pixel and lets the 8x8 dither cell pick one. An
	 * index fills as many of the 64 slots as the times it was chosen, and that share sets how
	 * often it appears across the tile. Requires count >= 1 for i % count, and a palette at least
	 * 3 * count long.
	 */
	private int matchDitheredIndex(int red, int green, int blue, int[] palette, int count, int x, int y, int mode, double strength) {
		// Integer, not int, because Arrays.sort with a comparator needs an object array. That sort
		// is stable, so equal-luma entries keep their selection order.
		Integer[] selection = new Integer[64];
		int[] lumas = new int[count];

		for (int i = 0; i < count; i++) {
			// The integer weights sum to 1000, so white gives 255000, well inside int range.
			lumas[i] = palette[3 * i] * 299 + palette[3 * i + 1] * 587 + palette[3 * i + 2] * 114;
		}

		double propagate = 0.095;
		// Strength in [0, 1] maps to a factor of 0 to 0.2, so 0.5 gives 0.1. Anything outside that
		// range, NaN included, keeps 0.095.
		if (strength >= 0.0 && strength <= 1.0) {
			propagate = strength / 5.0;
		}

		int[] errState = new int[3];
		for (int i = 0; i < 64; i++) {
			int[] decayed = new int[] {
				(int) (red + errState[0] * propagate),
				(int) (green + errState[1] * propagate),
				(int) (blue + errState[2] * propagate)
			};

			if (decayed[0] < 0) {
				decayed[0] = 0;
			} else if (decayed[0] > 255) {
				decayed[0] = 255;
			}
			if (decayed[1] < 0) {
				decayed[1] = 0;
			} else if (decayed[1] > 255) {
				decayed[1] = 255;
			}
			if (decayed[2] < 0) {
				decayed[2] = 0;
			} else if (decayed[2] > 255) {
				decayed[2] = 255;
			}

			double currentBestS = 1.0E99;
			// This fallback survives only if no distance is below 1.0E99, for example when every
			// distance is NaN.
			int idx = i % count;

			for (int p = 0; p < count; p++) {
				double currentS;
				if (mode == 0) {
					currentS = weightedRgbDistance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				} else {
					currentS = ciede2000Distance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				}

				if (currentS < currentBestS) {
					currentBestS = currentS;
					idx = p;
				}
			}

			// The error compares the unmodified input with the pick, not the clamped target, so it
			// keeps growing while picks lean one way.
			selection[i] = idx;

			// Accumulate the chosen color's error for the next candidate.
			errState[0] += red - palette[3 * idx];
			errState[1] += green - palette[3 * idx + 1];
			errState[2] += blue - palette[3 * idx + 2];
		}

		// Candidates sorted by luma; the 8x8 ordered-dither position picks one.
		Arrays.sort(selection, new PixelIndexComparator(this, lumas));
		// Entries of bayerMatrix must lie in 0..63. The index walks the 8x8 cell row by row, so
		// x=10, y=3 reads entry 26.
		return selection[bayerMatrix[(x & 7) + ((y & 7) << 3)]];
	}

	/**
	 * Same as matchDitheredIndex, but searches only from offset upward. If offset >= count,
	 * nothing is scored and each candidate stays i % count.
	 */
	private int matchDitheredIndexFrom(int red, int green, int blue, int[] palette, int count, int x, int y, int mode, double strength, int offset) {
		Integer[] selection = new Integer[64];
		int[] lumas = new int[count];

		for (int i = 0; i < count; i++) {
			lumas[i] = palette[3 * i] * 299 + palette[3 * i + 1] * 587 + palette[3 * i + 2] * 114;
		}

		double propagate = 0.095;
		if (strength >= 0.0 && strength <= 1.0) {
			propagate = strength / 5.0;
		}

		int[] errState = new int[3];
		for (int i = 0; i < 64; i++) {
			int[] decayed = new int[] {
				(int) (red + errState[0] * propagate),
				(int) (green + errState[1] * propagate),
				(int) (blue + errState[2] * propagate)
			};

			if (decayed[0] < 0) {
				decayed[0] = 0;
			} else if (decayed[0] > 255) {
				decayed[0] = 255;
			}
			if (decayed[1] < 0) {
				decayed[1] = 0;
			} else if (decayed[1] > 255) {
				decayed[1] = 255;
			}
			if (decayed[2] < 0) {
				decayed[2] = 0;
			} else if (decayed[2] > 255) {
				decayed[2] = 255;
			}

			double currentBestS = 1.0E99;
			int idx = i % count;

			for (int p = offset; p < count; p++) {
				// Since p >= offset here, this skips p from 32 up to offset + 31. With offset 16
				// it skips 32..47, and with offset 0 it skips nothing.
				if (boundedSearch && (p >= 32 || p < offset) && p < offset + 32) {
					continue;
				}

				double currentS;
				if (mode == 0) {
					currentS = weightedRgbDistance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				} else {
					currentS = ciede2000Distance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				}

				if (currentS < currentBestS) {
					currentBestS = currentS;
					idx = p;
				}
			}

			selection[i] = idx;

			errState[0] += red - palette[3 * idx];
			errState[1] += green - palette[3 * idx + 1];
			errState[2] += blue - palette[3 * idx + 2];
		}

		Arrays.sort(selection, new PaletteIndexComparator(this, lumas));
		return selection[bayerMatrix[(x & 7) + ((y & 7) << 3)]];
	}

	/**
	 * Like matchDitheredIndex, but converts each palette entry to Lab once per call, so CIEDE2000
	 * compares precomputed values.
	 */
	private int matchDitheredIndexPrecomputed(int red, int green, int blue, int[] palette, int count, int x, int y, int mode, double strength) {
		Integer[] selection = new Integer[64];
		int[] lumas = new int[count];
		double[][] paletteLab = new double[count][3];
		double[] candidateLab = new double[3];
		// The value 0 selects CIEDE2000 when mode is non-zero, paletteSize2 is at most 128, and
		// either the first frame is at most 360 wide or paletteSize2 is at most 32. Every other
		// case uses weightedRgbDistance. frames[0] is read only after the first two tests pass.
		int useRgbFallback = mode != 0 && paletteSize2 <= 128 && (frames[0].getWidth() <= 360 || paletteSize2 <= 32) ? 0 : 1;

		for (int i = 0; i < count; i++) {
			lumas[i] = palette[3 * i] * 299 + palette[3 * i + 1] * 587 + palette[3 * i + 2] * 114;
			if (useRgbFallback == 0) {
				toLab(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2], paletteLab[i]);
			}
		}

		double propagate = 0.095;
		if (strength >= 0.0 && strength <= 1.0) {
			propagate = strength / 5.0;
		}

		int[] errState = new int[3];
		for (int i = 0; i < 64; i++) {
			int[] decayed = new int[] {
				(int) (red + errState[0] * propagate),
				(int) (green + errState[1] * propagate),
				(int) (blue + errState[2] * propagate)
			};

			if (decayed[0] < 0) {
				decayed[0] = 0;
			} else if (decayed[0] > 255) {
				decayed[0] = 255;
			}
			if (decayed[1] < 0) {
				decayed[1] = 0;
			} else if (decayed[1] > 255) {
				decayed[1] = 255;
			}
			if (decayed[2] < 0) {
				decayed[2] = 0;
			} else if (decayed[2] > 255) {
				decayed[2] = 255;
			}

			if (useRgbFallback == 0) {
				toLab(decayed[0], decayed[1], decayed[2], candidateLab);
			}

			double currentBestS = 1.0E99;
			int idx = i % count;

			for (int p = 0; p < count; p++) {
				double currentS;
				if (useRgbFallback != 0) {
					currentS = weightedRgbDistance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				} else {
					currentS = ciede2000(paletteLab[p], candidateLab);
				}

				if (currentS < currentBestS) {
					currentBestS = currentS;
					idx = p;
				}
			}

			selection[i] = idx;

			errState[0] += red - palette[3 * idx];
			errState[1] += green - palette[3 * idx + 1];
			errState[2] += blue - palette[3 * idx + 2];
		}

		Arrays.sort(selection, new ValueIndexComparator(this, lumas));
		return selection[bayerMatrix[(x & 7) + ((y & 7) << 3)]];
	}

	/**
	 * Combines the offset search of matchDitheredIndexFrom with the Lab precomputation of
	 * matchDitheredIndexPrecomputed.
	 */
	private int matchDitheredIndexPrecomputedFrom(int red, int green, int blue, int[] palette, int count, int x, int y, int mode, double strength, int offset) {
		Integer[] selection = new Integer[64];
		int[] lumas = new int[count];
		double[][] paletteLab = new double[count][3];
		double[] candidateLab = new double[3];
		int useRgbFallback = mode != 0 && paletteSize2 <= 128 && (frames[0].getWidth() <= 360 || paletteSize2 <= 32) ? 0 : 1;

		for (int i = 0; i < count; i++) {
			lumas[i] = palette[3 * i] * 299 + palette[3 * i + 1] * 587 + palette[3 * i + 2] * 114;
			if (useRgbFallback == 0) {
				toLab(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2], paletteLab[i]);
			}
		}

		double propagate = 0.095;
		if (strength >= 0.0 && strength <= 1.0) {
			propagate = strength / 5.0;
		}

		int[] errState = new int[3];
		for (int i = 0; i < 64; i++) {
			int[] decayed = new int[] {
				(int) (red + errState[0] * propagate),
				(int) (green + errState[1] * propagate),
				(int) (blue + errState[2] * propagate)
			};

			if (decayed[0] < 0) {
				decayed[0] = 0;
			} else if (decayed[0] > 255) {
				decayed[0] = 255;
			}
			if (decayed[1] < 0) {
				decayed[1] = 0;
			} else if (decayed[1] > 255) {
				decayed[1] = 255;
			}
			if (decayed[2] < 0) {
				decayed[2] = 0;
			} else if (decayed[2] > 255) {
				decayed[2] = 255;
			}

			if (useRgbFallback == 0) {
				toLab(decayed[0], decayed[1], decayed[2], candidateLab);
			}

			double currentBestS = 1.0E99;
			int idx = i % count;

			for (int p = offset; p < count; p++) {
				if (boundedSearch && (p >= 32 || p < offset) && p < offset + 32) {
					continue;
				}

				double currentS;
				if (useRgbFallback != 0) {
					currentS = weightedRgbDistance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				} else {
					currentS = ciede2000(paletteLab[p], candidateLab);
				}

				if (currentS < currentBestS) {
					currentBestS = currentS;
					idx = p;
				}
			}

			selection[i] = idx;

			errState[0] += red - palette[3 * idx];
			errState[1] += green - palette[3 * idx + 1];
			errState[2] += blue - palette[3 * idx + 2];
		}

		Arrays.sort(selection, new RankIndexComparator(this, lumas));
		return selection[bayerMatrix[(x & 7) + ((y & 7) << 3)]];
	}

	/**
	 * Weighted squared channel difference plus squared luma difference, each scaled to 0..1. Black
	 * against white gives 0.75 + 1.0 = 1.75, the largest value.
	 */
	private static double weightedRgbDistance(int r1, int g1, int b1, int r2, int g2, int b2) {
		double dl = (r1 * 299 + g1 * 587 + b1 * 114) / 255000.0 - (r2 * 299 + g2 * 587 + b2 * 114) / 255000.0;
		double dr = (r1 - r2) / 255.0;
		double dg = (g1 - g2) / 255.0;
		double db = (b1 - b2) / 255.0;
		return (dr * dr * 0.299 + dg * dg * 0.587 + db * db * 0.114) * 0.75 + dl * dl;
	}

	/**
	 * Returns the CIEDE2000-style sum times 100 without a final square root. Callers only compare
	 * these values, so the ordering is what matters.
	 */
	private double ciede2000Distance(int r1, int g1, int b1, int r2, int g2, int b2) {
		double[] lab1 = new double[3];
		double[] lab2 = new double[3];
		this.toLab(r1, g1, b1, lab1);
		this.toLab(r2, g2, b2, lab2);

		double chroma1 = Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]);
		double chroma2 = Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2]);
		double avgChroma = (chroma1 + chroma2) / 2.0;
		double chromaCube = avgChroma * avgChroma * avgChroma;
		double chromaPow7 = chromaCube * (chromaCube * avgChroma);
		// 6.103515625E9 is 25^7, the constant used in CIEDE2000.
		double gFactor = 0.5 * (1.0 - Math.sqrt(chromaPow7 / (chromaPow7 + 6.103515625E9)));
		double aPrime1 = (lab1[1] * (1.0 + gFactor));
		double aPrime2 = (lab2[1] * (1.0 + gFactor));
		chroma1 = Math.sqrt(aPrime1 * aPrime1 + lab1[2] * lab1[2]);
		chroma2 = Math.sqrt(aPrime2 * aPrime2 + lab2[2] * lab2[2]);

		// Hue in degrees, shifted into [0, 360).
		double h1 = (Math.atan2(lab1[2], aPrime1) * 180.0 / Math.PI + 360.0) % 360.0;
		double h2 = (Math.atan2(lab2[2], aPrime2) * 180.0 / Math.PI + 360.0) % 360.0;

		double dL = lab2[0] - lab1[0];
		double dC = chroma2 - chroma1;
		double absHDiff = Math.abs(h1 - h2);

		double dhPrime;
		// When either chroma is zero the hue is undefined, so the hue difference and the mean hue
		// are both taken as 0.
		if (chroma1 * chroma2 == 0.0) {
			dhPrime = 0.0;
		} else {
			if (absHDiff <= 180.0) {
				dhPrime = h2 - h1;
			} else if (absHDiff > 180.0 && h2 <= h1) {
				dhPrime = h2 - h1 + 360.0;
			} else {
				dhPrime = h2 - h1 - 360.0;
			}
		}

		// dhPrime * PI / 360 is half the hue difference, in radians.
		double dH = 2.0 * Math.sqrt(chroma1 * chroma2) * Math.sin(dhPrime * Math.PI / 360.0);
		double avgL = (lab1[0] + lab2[0]) / 2.0;
		double avgC = (chroma1 + chroma2) / 2.0;

		double avgHPrime;
		if (chroma1 * chroma2 == 0.0) {
			avgHPrime = 0.0;
		} else {
			if (absHDiff <= 180.0) {
				avgHPrime = (h1 + h2) / 2.0;
			} else if (absHDiff > 180.0 && h1 + h2 < 360.0) {
				avgHPrime = (h1 + h2 + 360.0) / 2.0;
			} else {
				avgHPrime = (h1 + h2 - 360.0) / 2.0;
			}
		}

		double avgLMinus50 = avgL - 50.0;
		double sL = 1.0 + avgLMinus50 * avgLMinus50 * 0.015 / Math.sqrt(avgLMinus50 * avgLMinus50 + 20.0);
		double sC = 1.0 + 0.045 * avgC;
		double sH = 1.0 + (1.0 - 0.17 * Math.cos(this.toRadians(avgHPrime - 30.0))
				+ 0.24 * Math.cos(this.toRadians(2.0 * avgHPrime))
				+ 0.32 * Math.cos(this.toRadians(3.0 * avgHPrime + 6.0))
				- 0.2 * Math.cos(this.toRadians(4.0 * avgHPrime - 63.0))) * 0.015 * avgC;

		double hueOffset = (avgHPrime - 275.0) / 25.0;
		double dTheta = 30.0 * Math.exp(-(hueOffset * hueOffset));
		double avgCCube = avgC * avgC * avgC;
		double avgCPow7 = avgCCube * (avgCCube * avgC);
		double rC = 2.0 * Math.sqrt(avgCPow7 / (avgCPow7 + 6.103515625E9));
		double rT = -Math.sin(this.toRadians(2.0 * dTheta)) * rC;

		// Each of the three flags only resets sL. sC and sH keep their values.
		if (ignoreLightness || ignoreChroma || ignoreHue) {
			sL = 1.0;
		}

		return ((dL / sL) * (dL / sL) + (dC / sC) * (dC / sC) + (dH / sH) * (dH / sH) + rT * (dC / sC) * (dH / sH)) * 100.0;
	}

	/**
	 * The second pair counts one twentieth as much as the first.
	 */
	private double combinedColorDistance(int r1, int g1, int b1, int r2, int g2, int b2, int r3, int g3, int b3, int r4, int g4, int b4) {
		return weightedRgbDistance(r1, g1, b1, r2, g2, b2) * 1.0
				+ weightedRgbDistance(r3, g3, b3, r4, g4, b4) * 0.05;
	}

	private double weightedColorDistance(int r1, int g1, int b1, int r2, int g2, int b2, int r3, int g3, int b3, int r4, int g4, int b4) {
		return weightedRgbDistance(r1, g1, b1, r2, g2, b2) * 1.0
				+ weightedRgbDistance(r3, g3, b3, r4, g4, b4) * 0.05;
	}

	/**
	 * Returns 1, 2 or 3 for whichever of red, green or blue differs most. Ties go to the earlier
	 * channel, so identical colors give 1.
	 */
	private static int dominantChannelIndex(int r1, int g1, int b1, int r2, int g2, int b2) {
		int bestIdx = 0;
		int[] diffs = new int[3];
		diffs[0] = (r1 - r2) * (r1 - r2);
		diffs[1] = (g1 - g2) * (g1 - g2);
		diffs[2] = (b1 - b2) * (b1 - b2);

		for (int i = 0; i < 3; i++) {
			if (diffs[i] > diffs[bestIdx]) {
				bestIdx = i;
			}
		}

		return bestIdx + 1;
	}

	/**
	 * Rounds to a multiple of 4 in 0..252. The value must be in 0..255, since the mask drops
	 * higher bits. A tie keeps the lower level: 6 gives 4, 7 gives 8, and 254 and 255 give 252.
	 */
	private static int nearestQuantizedLevel(int value) {
		int lower = value & 0xFC;
		int upper = lower + 4;
		if (upper >= 256) {
			upper = 252;
		}

		int[] candidates = new int[] { lower, upper };
		int[] dist = new int[candidates.length];
		for (int i = 0; i < candidates.length; i++) {
			dist[i] = Math.abs(value - candidates[i]);
		}

		int bestIdx = 0;
		for (int i = 0; i < dist.length; i++) {
			if (dist[i] < dist[bestIdx]) {
				bestIdx = i;
			}
		}

		return candidates[bestIdx];
	}

	/**
	 * The scale makes lStar exactly 100 when red is 100, because log(1 + 100 * 0.0039) =
	 * log(1.39).
	 */
	private static void rgbToLabLike(double red, double green, double blue, double[] out) {
		double scale = 100.0 / Math.log(1.39);
		double angle = Math.toRadians(26.0);
		double lStar = scale * Math.log(1.0 + red * 0.0039);
		double aStar = 0.0;
		double bStar = 0.0;

		// With green and blue both zero, a and b stay 0.
		if (green != 0.0 || blue != 0.0) {
			// Green and blue are rotated by 26 degrees and the second axis is squeezed by 0.83.
			// The radius is then log-compressed and the angle is rotated back by 26 degrees.
			double projA = green * Math.cos(angle) + blue * Math.sin(angle);
			double projB = blue * Math.cos(angle) - green * Math.sin(angle);
			double gamma = 0.83;
			projB *= gamma;
			double magnitude = Math.log(1.0 + Math.sqrt(projA * projA + projB * projB) * 0.075) / 0.0435;
			double theta = Math.atan2(projB, projA) + angle;
			aStar = magnitude * Math.cos(theta);
			bStar = magnitude * Math.sin(theta);
		}

		out[0] = lStar;
		out[1] = aStar;
		out[2] = bStar;
	}

}
