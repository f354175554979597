package app;

import com.github.ajalt.colormath.model.ICtCp;
import com.github.ajalt.colormath.model.SRGB;
import com.icafe4j.image.quant.WuQuant;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;

public final class DitherEncoder implements Runnable {

	private Boolean colorFlag;
	private int paletteSize;
	
	private int ditherLevel;

	private int paletteSize2;
	
	private boolean ignoreLightness;
	private boolean ignoreChroma;
	private boolean ignoreHue;
	private boolean clampChannels;
	private boolean clampValues;
	private boolean fastMode;
	private boolean alphaBlend;
	private boolean keepAspect;
	private boolean swapOrder;
	private boolean reverseScan;
	private boolean altRoute;
	private boolean boundedSearch;
	private boolean flipHorizontal;

	private boolean debugOutput;
	
	/**
	 * Default is false
	 */
	private boolean fallbackDistance = false;
	
	/**
	 * Default is false
	 */
	private boolean allowRetry = false;
	
	/**
	 * Default is false
	 */
	private boolean showProgress = false;
	
	/**
	 * Default is false
	 */
	private boolean convertDone = false;
	
	private int errorMode;
	
	// 0: Euclidean, 1: ICtCp, 2: Delta E 94, 3: CIEDE2000
	private int metricMode;
	
	private double alphaWeight;
	private double betaWeight;
	private double gammaWeight;
	
	private static int snapToBucket(final int value) {
		if (value <= 8) {
			return 0;
		} else if (value >= 9 && value <= 25) {
			return 17;
		} else if (value >= 26 && value <= 42) {
			return 34;
		} else if (value >= 43 && value <= 59) {
			return 51;
		} else if (value >= 60 && value <= 76) {
			return 68;
		} else if (value >= 77 && value <= 93) {
			return 85;
		} else if (value >= 94 && value <= 110) {
			return 102;
		} else if (value >= 111 && value <= 127) {
			return 119;
		} else if (value >= 128 && value <= 144) {
			return 136;
		} else if (value >= 145 && value <= 161) {
			return 153;
		} else if (value >= 162 && value <= 178) {
			return 170;
		} else if (value >= 179 && value <= 195) {
			return 187;
		} else if (value >= 196 && value <= 212) {
			return 204;
		} else if (value >= 213 && value <= 229) {
			return 221;
		} else if (value >= 230 && value <= 246) {
			return 238;
		} else if (value >= 247) {
			return 255;
		}
		return value;
	}
	
	private int[] buildPalette(final BufferedImage bi, final int colorNumber, final int mode) {
		if (flipHorizontal) {
			final BufferedImage bi2 = new BufferedImage((int) bi.getWidth(null), (int) bi.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D big = bi2.createGraphics();
			big.drawImage(bi, 0, 0, null);

			int[] imageData = ((DataBufferInt) bi2.getRaster().getDataBuffer()).getData();

			int[] opts = new int[2];
			int[] newPal = new int[colorNumber];
			int[] caretPal = new int[colorNumber * 3];
			final WuQuant quant = new WuQuant(imageData, colorNumber);
			quant.quantize(newPal, opts);
			
			for (int i = 0; i < colorNumber; i++) {
				caretPal[i * 3] = (newPal[i] >> 16) & 0x00ff;
				caretPal[i * 3 + 1] = (newPal[i] >> 8) & 0x0000ff;
				caretPal[i * 3 + 2] = newPal[i] & 0x000000ff;
			}
			
			return caretPal;
		}
		
		BufferedImage bi2 = new BufferedImage((int) bi.getWidth(null), (int) bi.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D big = bi2.createGraphics();
		big.drawImage(bi, 0, 0, null);
		
		int[] caretPal = new int[colorNumber * 3];
		RenderedOp op = ColorQuantizerDescriptor.create(bi2, ColorQuantizerDescriptor.NEUQUANT, colorNumber, 300, null, null, null, null);
		
		bi2 = op.getAsBufferedImage(null, op.getColorModel());
		ColorModel dc = bi2.getColorModel();

		for (int i = 0; i < colorNumber; i++) {
			caretPal[i * 3] = dc.getRed(i);
			caretPal[i * 3 + 1] = dc.getGreen(i);
			caretPal[i * 3 + 2] = dc.getBlue(i);
		}
		
		return caretPal;
	}
	

	private void toLab(final int r, final int g, final int b, final double lab[]) {
		if (ignoreLightness == true || ignoreChroma == true || ignoreHue == true) {
			if (errorMode == 1 && metricMode == 1 && showProgress == false) {
				ICtCp ictcp = SRGB.INSTANCE.from255(r, g, b, 255).toICtCp();
				lab[0] = 2.55 * alphaWeight * ictcp.getI();
				lab[1] = betaWeight * ictcp.getCt();
				lab[2] = gammaWeight * ictcp.getCp();
				return;
			}
		}
		
		final float sr = r / 255.0f;
		final float sg = g / 255.0f;
		final float sb = b / 255.0f;
		
		final float r0 = sr <= 0.04045 ? (float) (sr / 12.92) : (float) Math.pow(((sr + 0.055) / 1.055), 2.4);
		final float g0 = sg <= 0.04045 ? (float) (sg / 12.92) : (float) Math.pow(((sg + 0.055) / 1.055), 2.4);
		final float b0 = sb <= 0.04045 ? (float) (sb / 12.92) : (float) Math.pow(((sb + 0.055) / 1.055), 2.4);

		float x = 0.436052025f * r0 + 0.385081593f * g0 + 0.143087414f * b0;
		float y = 0.222491598f * r0 + 0.716886060f * g0 + 0.060621486f * b0;
		float z = 0.013929122f * r0 + 0.097097002f * g0 + 0.714185470f * b0;
		
		// D50 white point
		x /= 0.964221f;
		z /= 0.825211f;

		x = x > 0.008856452f ? (float) Math.pow(x, 1.0 / 3.0) : (float) ((903.2963f * x + 16.0) / 116.0);
		y = y > 0.008856452f ? (float) Math.pow(y, 1.0 / 3.0) : (float) ((903.2963f * y + 16.0) / 116.0);
		z = z > 0.008856452f ? (float) Math.pow(z, 1.0 / 3.0) : (float) ((903.2963f * z + 16.0) / 116.0);

		lab[0] = 116.0f * y - 16.0f;
		lab[1] = 500.0f * (x - y);
		lab[2] = 200.0f * (y - z);
		
		// scaled and rounded only when none of these options is set
		if (debugOutput == false && alphaBlend == false && keepAspect == false && swapOrder == false
				&& reverseScan == false && altRoute == false && boundedSearch == false
				&& clampChannels == false && clampValues == false && fastMode == false) {
			lab[0] = 2.55 * lab[0] + 0.5;
			lab[1] += 0.5;
			lab[2] += 0.5;
		}

		if (allowRetry == true && convertDone == false) {
			rgbToLabLike(lab[0], lab[1], lab[2], lab);
		}
	}

	private int nearestIndex(int r, int g, int b, double[] _tmp1, double[] _tmp2, double[] _palL, double[] _palA, double[] _palB) {
		double[] distance = new double[paletteSize2];
		int index = 0;
		toLab(r, g, b, _tmp1);
		for (int color = 0; color < paletteSize2; color++) {
			_tmp2[0] = _palL[color];
			_tmp2[1] = _palA[color];
			_tmp2[2] = _palB[color];
			distance[color] = ciede2000(_tmp1, _tmp2);
		}
		for (int color = 0; color < paletteSize2; color++) {
			if (distance[color] < distance[index]) {
				index = color;
			}
		}
		return index;
	}
	
	private int nearestIndexFrom(int r, int g, int b, double[] _tmp1, double[] _tmp2, double[] _palL, double[] _palA, double[] _palB, int offset) {
		double[] distance = new double[paletteSize2];
		int index = offset;

		toLab(r, g, b, _tmp1);
		for (int color = offset; color < paletteSize2; color++) {
			_tmp2[0] = _palL[color];
			_tmp2[1] = _palA[color];
			_tmp2[2] = _palB[color];
			distance[color] = ciede2000(_tmp1, _tmp2);
		}
		for (int color = offset; color < paletteSize2; color++) {
			if (boundedSearch == true) {
				if (color < 32 && color >= offset || color >= offset + 32) {
					if (distance[color] < distance[index]) {
						index = color;
					}
				}
			} else {
				if (distance[color] < distance[index]) {
					index = color;
				}
			}

		}
		return index;
	}

	private double ciede2000(double[] lab1, double[] lab2) {
		double c1 = Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]);
		double c2 = Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2]);

		double cb = (c1 + c2) / 2;
		double g = (1 - Math.sqrt(Math.pow(cb, 7) / (Math.pow(cb, 7) + Math.pow(25, 7)))) / 2;

		double a1 = (1 + g) * lab1[1];
		double a2 = (1 + g) * lab2[1];

		c1 = Math.sqrt(a1 * a1 + lab1[2] * lab1[2]);
		c2 = Math.sqrt(a2 * a2 + lab2[2] * lab2[2]);

		double h1 = ((Math.atan2(lab1[2], a1) * 180 / Math.PI) + 360) % 360;
		double h2 = ((Math.atan2(lab2[2], a2) * 180 / Math.PI) + 360) % 360;

		double dL = lab2[0] - lab1[0];
		double dC = c2 - c1;
		double hAbs = Math.abs(h1 - h2);
		double dh;
		if (c1 * c2 == 0.0) {
			dh = 0.0;
		} else if (hAbs <= 180.0) {
			dh = h2 - h1;
		} else if (h2 <= h1) {
			dh = h2 - h1 + 360.0;
		} else {
			dh = h2 - h1 - 360.0;
		}
		double dH = 2 * Math.sqrt(c1 * c2) * Math.sin(dh * Math.PI / 360);

		double lb = (lab1[0] + lab2[0]) / 2;
		double cb2 = (c1 + c2) / 2;
		double hb;
		if (c1 * c2 == 0.0) {
			hb = 0.0;
		} else if (hAbs <= 180.0) {
			hb = (h1 + h2) / 2;
		} else if (h1 + h2 < 360.0) {
			hb = (h1 + h2 + 360.0) / 2;
		} else {
			hb = (h1 + h2 - 360.0) / 2;
		}

		double C3_16 = Math.pow(cb2, 3);
		double C3_7_16 = C3_16 * C3_16 * cb2;
		double T = 1 - 0.17 * Math.cos(toRadians(hb - 30)) + 0.24 * Math.cos(toRadians(2 * hb)) + 0.32 * Math.cos(toRadians(3 * hb + 6)) - 0.2 * Math.cos(toRadians(4 * hb - 63));
		double sqrt = Math.sqrt(C3_7_16 / (C3_7_16 + Math.pow(25, 7)));
		double hb25_2 = -Math.pow((hb - 275) / 25, 2);
		double RT = -Math.sin(toRadians(60 * Math.exp(hb25_2))) * 2 * sqrt;
		
		// weight parameters set to 1
		double kL = 1;
		double kC = 1;
		double kH = 1;
		
		double ll = Math.pow((lb - 50), 2);
		double sl = 1 + (0.015 * ll / Math.sqrt(20 + ll));

		double sc = 1 + (0.045 * cb2);
		double sh = 1 + (0.015 * cb2 * T);

		if (ignoreLightness == true || ignoreChroma == true || ignoreHue == true) {
			sl = 1.0;
		}
		
		double deltaE = Math.pow(dL / (kL * sl), 2) + Math.pow(dC / (kC * sc), 2) + Math.pow(dH / (kH * sh), 2) + RT * (dC / (kC * sc)) * (dH / (kH * sh));
		return deltaE * 100;
	}
	
	
	private static double toRadians(final double degrees) {
		return degrees * Math.PI / 180;
	}
	
	private int nearestPaletteEntry(int r, int g, int b, int[] _palette, boolean support, double[] _tmp1, double[] _tmp2) {
		final double[] distances = new double[paletteSize2];
		int index = 0;
		
		for (int color = 0; color < paletteSize2; color++) {
			distances[color] = colorDistance(r, g, b, _palette[3 * color], _palette[3 * color + 1], _palette[3 * color + 2], support, _tmp1, _tmp2);
		}
		
		for (int color = 0; color < paletteSize2; color++) {
			if (distances[color] < distances[index]) {
				index = color;
			}
		}
		
		return index;
	}

	private int nearestPaletteEntryFrom(int r, int g, int b, int[] _palette, boolean support, double[] _tmp1, double[] _tmp2, int offset) {
		final double[] distances = new double[paletteSize2];
		int index = offset;

		for (int color = offset; color < paletteSize2; color++) {
			distances[color] = colorDistance(r, g, b, _palette[3 * color], _palette[3 * color + 1], _palette[3 * color + 2], support, _tmp1, _tmp2);
		}

		for (int color = offset; color < paletteSize2; color++) {
			if (boundedSearch == true) {
				if (color < 32 && color >= offset || color >= offset + 32) {
					if (distances[color] < distances[index]) {
						index = color;
					}
				}
			} else {
				if (distances[color] < distances[index]) {
					index = color;
				}
			}

		}

		return index;
	}
	

	private double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2, boolean support, double[] _tmp1, double[] _tmp2) {
		final boolean labDistance = (ignoreLightness == true || ignoreChroma == true) && errorMode == 1
				&& (metricMode == 1 || metricMode >= 2 && support == false);
		if (labDistance == false && ignoreHue == false) {
			if ((ignoreLightness == true || ignoreChroma == true) && errorMode == 1 && metricMode == 2) {
				toLab(r1, g1, b1, _tmp1);
				toLab(r2, g2, b2, _tmp2);
				double deltaL = _tmp1[0] - _tmp2[0];
				double deltaa = _tmp1[1] - _tmp2[1];
				double deltab = _tmp1[2] - _tmp2[2];
				double c1 = Math.sqrt(Math.pow(_tmp1[1], 2.0d) + Math.pow(_tmp1[2], 2.0d));
				double c2 = Math.sqrt(Math.pow(_tmp2[1], 2.0d) + Math.pow(_tmp2[2], 2.0d));
				double deltac = c1 - c2;
				double deltah = Math.pow(deltaa, 2.0d) + Math.pow(deltab, 2.0d) - Math.pow(deltac, 2.0d);
				deltah = deltah < 0.0d ? 0.0d : Math.sqrt(deltah);
				double sc = 1.0d + 0.045d * c1;
				double sh = 1.0d + 0.015d * c1;
				double deltaLKlsl = deltaL / (1.0d);
				double deltaCkcsc = deltac / (sc * 1.0d);
				double deltaHkhsh = deltah / (sh * 1.0d);
				double i = deltaLKlsl * deltaLKlsl + deltaCkcsc * deltaCkcsc + deltaHkhsh * deltaHkhsh;
				return i < 0.0d ? 0.0d : i;
			}
			if (ignoreLightness == true && errorMode == 1 && metricMode == 3) {
				toLab(r1, g1, b1, _tmp1);
				toLab(r2, g2, b2, _tmp2);
				return ciede2000(_tmp1, _tmp2) / 100.0;
			}
			// weighted Euclidean RGB distance
			int rmean = (r1 + r2) / 2;
			int r = r1 - r2;
			int g = g1 - g2;
			int b = b1 - b2;
			if (ignoreLightness == true) {
				return Math.sqrt(((rmean + 512) * r * r >> 8) + 4 * g * g + ((767 - rmean) * b * b >> 8));
			} else {
				return Math.sqrt(((rmean + 512) * r * r >> 8) + 4 * g * g + ((767 - rmean) * b * b >> 8));
			}
		}

		toLab(r1, g1, b1, _tmp1);
		toLab(r2, g2, b2, _tmp2);
		if (metricMode == 0 && ignoreHue == false) {
			if (showProgress == false) {
				return Math.sqrt((_tmp1[0] - _tmp2[0]) * (_tmp1[0] - _tmp2[0]) + (_tmp1[1] - _tmp2[1]) * (_tmp1[1] - _tmp2[1]) + (_tmp1[2] - _tmp2[2]) * (_tmp1[2] - _tmp2[2]));
			} else {
				return Math.sqrt((_tmp1[1] - _tmp2[1]) * (_tmp1[1] - _tmp2[1]) + (_tmp1[2] - _tmp2[2]) * (_tmp1[2] - _tmp2[2])) + Math.abs(_tmp1[0] - _tmp2[0]);
			}
		} else if (showProgress == false) {
			return (_tmp1[0] - _tmp2[0]) * (_tmp1[0] - _tmp2[0]) + (_tmp1[1] - _tmp2[1]) * (_tmp1[1] - _tmp2[1]) + (_tmp1[2] - _tmp2[2]) * (_tmp1[2] - _tmp2[2]);
		} else {
			return Math.pow(Math.sqrt((_tmp1[1] - _tmp2[1]) * (_tmp1[1] - _tmp2[1]) + (_tmp1[2] - _tmp2[2]) * (_tmp1[2] - _tmp2[2])) + Math.abs(_tmp1[0] - _tmp2[0]), 2.0);
		}
	}
	
}
