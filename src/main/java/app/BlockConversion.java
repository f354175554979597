package app;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The block modes: ZX Spectrum, C64, Plus/4, MSX screen 2, KC85/4, Oric. The picture is cut into
 * the mode's blocks, each block gets the 2 (or 4) platform colours that fit it best, then its
 * pixels are mapped to those colours with the chosen dithering.
 */
final class BlockConversion {

	/** ZX Spectrum: black, then blue, red, magenta, green, cyan, yellow, white at BRIGHT 0 and at BRIGHT 1. */
	private static final int[] ZX = { 0x000000,
			0x0000D7, 0xD70000, 0xD700D7, 0x00D700, 0x00D7D7, 0xD7D700, 0xD7D7D7,
			0x0000FF, 0xFF0000, 0xFF00FF, 0x00FF00, 0x00FFFF, 0xFFFF00, 0xFFFFFF };

	/**
	 * C64 VIC-II (Pepto's PAL table): black, white, red, cyan, purple, green, blue, yellow,
	 * orange, brown, light red, dark grey, grey, light green, light blue, light grey.
	 */
	private static final int[] C64 = {
			0x000000, 0xFFFFFF, 0x68372B, 0x70A4B2, 0x6F3D86, 0x588D43, 0x352879, 0xB8C76F,
			0x6F4F25, 0x433900, 0x9A6759, 0x444444, 0x6C6C6C, 0x9AD284, 0x6C5EB5, 0x959595 };

	/**
	 * Commodore Plus/4 TED (the YAPE PAL table): black, then one row per luminance 0 to 7 of the
	 * hues 1 to 15: white, red, cyan, purple, green, blue, yellow, orange, brown, yellow-green,
	 * pink, blue-green, light blue, dark blue, light green. Hue 0 is black at every luminance.
	 */
	private static final int[] PLUS4 = { 0x000000,
			0x272727, 0x600F10, 0x00403F, 0x560466, 0x004B00, 0x1A1A8C, 0x353400, 0x531E00, 0x472800, 0x184300, 0x610834, 0x00471E, 0x04297A, 0x28138F, 0x084800,
			0x373737, 0x6F1E1F, 0x004F4E, 0x651375, 0x045A05, 0x2A2A9C, 0x444400, 0x632E00, 0x563800, 0x285200, 0x701743, 0x00562E, 0x14388A, 0x38229E, 0x175800,
			0x434343, 0x7C2B2C, 0x0B5C5B, 0x722082, 0x116711, 0x3637A8, 0x515000, 0x6F3A00, 0x634400, 0x345F00, 0x7D2450, 0x0A633A, 0x214596, 0x452FAB, 0x246500,
			0x555555, 0x8D3C3D, 0x1C6D6C, 0x833193, 0x227822, 0x4748B9, 0x626100, 0x804B11, 0x745500, 0x457000, 0x8E3561, 0x1B744B, 0x3256A7, 0x5640BC, 0x357600,
			0x797979, 0xB26162, 0x409190, 0xA755B7, 0x469D47, 0x6C6CDE, 0x868614, 0xA57035, 0x997A22, 0x6A9415, 0xB35986, 0x3F9870, 0x567BCC, 0x7A64E1, 0x599A22,
			0xA9A9A9, 0xE19091, 0x70C1C0, 0xD785E7, 0x76CC76, 0x9C9CFF, 0xB6B644, 0xD5A065, 0xC8A952, 0x9AC445, 0xE289B5, 0x6FC8A0, 0x86AAFB, 0xAA94FF, 0x89CA52,
			0xC7C7C7, 0xFFAFB0, 0x8FE0DF, 0xF6A3FF, 0x94EB95, 0xBABAFF, 0xD4D462, 0xF3BE83, 0xE7C870, 0xB8E263, 0xFFA7D4, 0x8DE7BE, 0xA4C9FF, 0xC8B3FF, 0xA8E870,
			0xFAFAFA, 0xFFE2E3, 0xC2FFFF, 0xFFD6FF, 0xC7FFC8, 0xEDEDFF, 0xFFFF95, 0xFFF1B6, 0xFFFBA3, 0xEBFF96, 0xFFDAFF, 0xC0FFF1, 0xD7FCFF, 0xFBE6FF, 0xDBFFA3 };

	/**
	 * MSX TMS9918 colours 1 to 15: black, medium green, light green, dark blue, light blue, dark
	 * red, cyan, medium red, light red, dark yellow, light yellow, dark green, magenta, grey, white.
	 */
	private static final int[] MSX = {
			0x000000, 0x21C842, 0x5EDC78, 0x5455ED, 0x7D76FC, 0xD4524D, 0x42EBF5, 0xFC5554,
			0xFF7978, 0xD4C154, 0xE6CE80, 0x21B03B, 0xC95BBA, 0xCCCCCC, 0xFFFFFF };

	/**
	 * Robotron KC85/4 foreground colours 0 to 15: black, blue, red, purple, green, turquoise,
	 * yellow, white, then black, violet, orange, purple-red, green-blue, blue-green, yellow-green,
	 * white.
	 */
	private static final int[] KC85 = {
			0x000000, 0x0000FF, 0xFF0000, 0xFF00FF, 0x00FF00, 0x00FFFF, 0xFFFF00, 0xFFFFFF,
			0x000000, 0xA000FF, 0xFFA000, 0xFF00A0, 0x00FFA0, 0x00A0FF, 0xA0FF00, 0xFFFFFF };

	/** Oric: black, red, green, yellow, blue, magenta, cyan, white. */
	private static final int[] ORIC = {
			0x000000, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF, 0xFFFFFF };

	/** At most this many candidate colours (the most used nearest ones) are tried per block. */
	private static final int MAX_CANDIDATES = 16;

	private final HAM_convert h;

	BlockConversion(HAM_convert h) {
		this.h = h;
	}

	/**
	 * Returns null when the thread is interrupted, which the worker takes as a stop. The flags are
	 * tested in this order and the first one set picks the palette, so any other block mode falls
	 * through to the ZX palette.
	 */
	ConvertedImage convert(BufferedImage src) {
		int[] pal;
		String suffix;
		if (h.plus4Hires || h.plus4Multicolor) {
			pal = PLUS4;
			suffix = "_plus4";
		} else if (h.msxScreen2) {
			pal = MSX;
			suffix = "_msx";
		} else if (h.hiresClashMode || h.multicolorClashMode) {
			pal = C64;
			suffix = "_c64";
		} else if (h.mode == 33) {
			pal = KC85;
			suffix = "_kc85";
		} else if (h.mode == 36) {
			pal = ORIC;
			suffix = "_oric";
		} else {
			pal = ZX;
			suffix = "_zx";
		}
		// Multicolour modes have double-wide pixels: they are chosen and mapped at half width.
		boolean wide = h.multicolorClashMode || h.plus4Multicolor;
		// Colours per block: 4 in the multicolour modes, 2 otherwise.
		int perBlock = wide ? 4 : 2;
		// Block sizes are in work pixels. In the multicolour modes work is half width, so a 4-wide
		// block covers 8 source pixels.
		int bw = h.mode == 36 ? 6 : wide ? 4 : 8;
		int bh = h.singleLineBlocks ? 1 : h.doubleLineBlocks || h.plus4DoubleLine ? 2 : 8;
		BufferedImage work = wide ? halfWidth(src) : src;
		int w = work.getWidth(), ht = work.getHeight();

		// The sets of palette entries one block may take its colours from.
		List<int[]> sets = new ArrayList<int[]>();
		// Compared by identity with the constant array that pal was taken from above.
		if (pal == ZX) {
			// Both colours of a block share BRIGHT; black belongs to both halves.
			int zx = h.diversityCombo.getSelectedIndex();
			if (zx != 2)
				sets.add(new int[] { 0, 1, 2, 3, 4, 5, 6, 7 });
			if (zx != 1)
				sets.add(new int[] { 0, 8, 9, 10, 11, 12, 13, 14 });
		} else {
			int[] all = new int[pal.length];
			for (int i = 0; i < all.length; i++)
				all[i] = i;
			sets.add(all);
		}
		// C64 multicolour: one background colour for the whole picture, the most used nearest one.
		int[] fixed = h.multicolorClashMode ? new int[] { background(work, pal, sets.get(0)) } : new int[0];

		// The dither list of the block modes: Bayer 2x2, Bayer 4x4, Floyd-Steinberg.
		int dither = h.ditherEnabled ? h.ditherCombo.getSelectedIndex() : -1;
		// blocks[bx][by] holds a block's chosen 0xRRGGBB colours, with a fixed background always
		// at chosen[0]. The counts round up, so a 321-wide picture with 8-wide blocks gets 41
		// columns, the last one pixel wide.
		final int[][][] blocks = new int[(w + bw - 1) / bw][(ht + bh - 1) / bh][];
		for (int by = 0; by < blocks[0].length; by++) {
			// Checked once per block row.
			if (Thread.currentThread().isInterrupted())
				return null;
			for (int bx = 0; bx < blocks.length; bx++) {
				int x0 = bx * bw, y0 = by * bh, x1 = Math.min(w, x0 + bw), y1 = Math.min(ht, y0 + bh);
				// Edge blocks are cut to the picture, so pixels may hold fewer than bw * bh
				// values.
				int[] pixels = work.getRGB(x0, y0, x1 - x0, y1 - y0, null, 0, x1 - x0);
				double bestCost = Double.MAX_VALUE;
				for (int[] set : sets) {
					int[] chosen = new int[perBlock];
					double cost = choose(pixels, pal, set, fixed, chosen, dither >= 0);
					// A later set replaces the colours only when strictly cheaper, so on a tie the
					// earlier set stays.
					if (cost < bestCost) {
						bestCost = cost;
						blocks[bx][by] = chosen;
					}
				}
			}
		}

		final int fw = bw, fh = bh;
		BufferedImage mapped;
		// The picker returns only colours of the block the pixel lies in, so the diffusion never
		// leaves a block's colours.
		if (dither == 2) {
			// The spinner's 5 to 100 per cent becomes a strength of 0.05 to 1.
			double strength = ((Number) h.propagationSpinner.getValue()).doubleValue() / 100.0;
			mapped = Diffusion.diffuse(work, Diffusion.FLOYD_STEINBERG, strength,
					(x, y, r, g, b) -> blocks[x / fw][y / fh][nearest(blocks[x / fw][y / fh], r, g, b)]);
			if (Thread.currentThread().isInterrupted())
				return null;
		} else {
			// Index 0 is Bayer 2x2 and index 1 is Bayer 4x4; size goes unused without dithering.
			// Each threshold is its rank centred in its slot: size 2 gives 0.125, 0.375, 0.625 and
			// 0.875.
			int size = dither == 0 ? 2 : 4;
			mapped = new BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < ht; y++) {
				if (y % bh == 0 && Thread.currentThread().isInterrupted())
					return null;
				for (int x = 0; x < w; x++) {
					int[] colours = blocks[x / bw][y / bh];
					int p = work.getRGB(x, y), r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
					mapped.setRGB(x, y, dither < 0 ? colours[nearest(colours, r, g, b)]
							: ordered(colours, r, g, b, (Diffusion.bayer(size, x, y) + 0.5) / (size * size)));
				}
			}
		}

		ConvertedImage out = new ConvertedImage();
		// Multicolour results are stretched back to the source width; an odd width drops the last
		// copy.
		out.image = wide ? doubleWidth(mapped, src.getWidth()) : mapped;
		out.suffix = suffix;
		// The whole platform palette is reported, not only the colours used.
		out.palette = new int[pal.length * 3];
		for (int i = 0; i < pal.length; i++) {
			out.palette[i * 3] = pal[i] >> 16 & 0xff;
			out.palette[i * 3 + 1] = pal[i] >> 8 & 0xff;
			out.palette[i * 3 + 2] = pal[i] & 0xff;
		}
		out.paletteEntries = pal.length;
		return out;
	}

	/**
	 * Fills chosen with the fixed entries and the colours of set that fit the pixels best, and
	 * returns their fit: the summed distance of each pixel to its nearest chosen colour or, when
	 * dithered, to the nearest mix of two chosen colours (the closest point between them). The
	 * colours tried are those nearest to the pixels and, when dithered, nearest to each pixel's
	 * mirror image across its nearest colour (the partner a dither needs), the most used first.
	 * When fewer colours are needed, the remaining places repeat the first one.
	 */
	private static double choose(int[] pixels, int[] pal, int[] set, int[] fixed, int[] chosen, boolean dithered) {
		int n = pixels.length;
		// Each pixel votes for its nearest entry of the set. With dithering it also votes for the
		// entry nearest its mirror, so a pixel halfway between two entries backs both.
		int[] uses = new int[pal.length];
		for (int p : pixels) {
			int r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
			int c = nearest(pal, set, r, g, b);
			uses[c]++;
			if (dithered)
				uses[nearest(pal, set, mirror(r, pal[c] >> 16 & 0xff), mirror(g, pal[c] >> 8 & 0xff),
						mirror(b, pal[c] & 0xff))]++;
		}
		// Fixed colours always take the first places, so their votes are cleared to keep them out
		// of the free places.
		for (int c : fixed)
			uses[c] = 0;
		List<Integer> used = new ArrayList<Integer>();
		for (int c : set)
			if (uses[c] > 0)
				used.add(c);
		// List.sort is stable, so equal counts keep set order.
		used.sort((a, b) -> uses[b] - uses[a]);
		// candidates: the fixed colours, then the most used ones
		int m = fixed.length + Math.min(MAX_CANDIDATES, used.size());
		int[] candidates = new int[m];
		for (int i = 0; i < m; i++)
			candidates[i] = i < fixed.length ? fixed[i] : used.get(i - fixed.length);
		// fit[p][i][j]: distance of pixel p to candidate i (j == i) or to the mix of i and j
		double[][][] fit = new double[n][m][m];
		// Only j >= i is filled, and the search reads fit only that way round because pick is
		// increasing. An 8x8 block with 17 candidates needs 64 * 17 * 17 doubles.
		for (int p = 0; p < n; p++)
			for (int i = 0; i < m; i++)
				for (int j = i; j < m; j++)
					fit[p][i][j] = mix(pixels[p], pal[candidates[i]], pal[candidates[j]]);
		// With fewer candidates than places, only m are picked and the rest are filled at the end.
		int free = Math.min(chosen.length, m) - fixed.length;
		// every combination of free candidates after the fixed ones, in index order
		int[] pick = new int[fixed.length + free];
		// pick runs through the index combinations in lexicographic order, with the fixed places
		// held at 0 to fixed.length - 1. Two free places from 16 candidates make 120 tries; three
		// after a fixed background make 560.
		for (int i = 0; i < pick.length; i++)
			pick[i] = i;
		int[] bestPick = pick.clone();
		double bestCost = Double.MAX_VALUE;
		while (true) {
			double cost = 0;
			for (int p = 0; p < n; p++) {
				double min = Double.MAX_VALUE;
				// Without dithering only j == i is read, the plain nearest colour. With dithering
				// every pair's mix is read as well.
				for (int i = 0; i < pick.length; i++)
					for (int j = i; j < (dithered ? pick.length : i + 1); j++)
						min = Math.min(min, fit[p][pick[i]][pick[j]]);
				cost += min;
			}
			// Only a strictly lower cost counts, so the first best combination stays.
			if (cost < bestCost) {
				bestCost = cost;
				bestPick = pick.clone();
			}
			// Next combination: the rightmost place below its top value m - pick.length + i is
			// raised, and the places after it follow one apart. With m = 5 and two places, {1, 4}
			// is followed by {2, 3}, and {3, 4} is the last.
			int i = pick.length - 1;
			while (i >= fixed.length && pick[i] == m - pick.length + i)
				i--;
			// Only the fixed places remain, so every combination has been tried.
			if (i < fixed.length)
				break;
			pick[i]++;
			for (int j = i + 1; j < pick.length; j++)
				pick[j] = pick[j - 1] + 1;
		}
		int k = 0;
		for (int i : bestPick)
			chosen[k++] = pal[candidates[i]];
		// A repeated colour adds no choice: nearest() keeps the first copy and ordered() compares
		// colour values.
		while (k < chosen.length)
			chosen[k++] = chosen[0];
		return bestCost;
	}

	/** The channel value v mirrored across the colour's value c, kept in 0..255. */
	private static int mirror(int v, int c) {
		// For example, v = 100 mirrored across c = 120 gives 80; results outside 0..255 are
		// clamped.
		return Math.max(0, Math.min(255, 2 * v - c));
	}

	/** Distance of the pixel to the closest point on the line between colours a and b. */
	private static double mix(int pixel, int a, int b) {
		// along / length projects the pixel onto the line from a to b. It is clamped to 0..1 so
		// the point stays between them, and with a == b, t is 0. Black to white with the pixel
		// (100, 100, 100) gives t near 0.39 and distance 0.
		double along = 0, length = 0;
		for (int shift = 16; shift >= 0; shift -= 8) {
			int from = a >> shift & 0xff, step = (b >> shift & 0xff) - from;
			along += ((pixel >> shift & 0xff) - from) * (double) step;
			length += step * (double) step;
		}
		double t = length == 0 ? 0 : Math.max(0, Math.min(1, along / length));
		int[] q = new int[3];
		for (int c = 0; c < 3; c++) {
			int shift = 16 - 8 * c, from = a >> shift & 0xff;
			q[c] = (int) Math.round(from + t * ((b >> shift & 0xff) - from));
		}
		return IndexedConversion.distance(pixel >> 16 & 0xff, pixel >> 8 & 0xff, pixel & 0xff, q[0], q[1], q[2]);
	}

	/** The entry of set nearest to r, g, b. */
	private static int nearest(int[] pal, int[] set, int r, int g, int b) {
		// Ties keep the earlier entry of set.
		int best = set[0];
		double bestDistance = Double.MAX_VALUE;
		for (int c : set) {
			double d = IndexedConversion.distance(r, g, b, pal[c] >> 16 & 0xff, pal[c] >> 8 & 0xff, pal[c] & 0xff);
			if (d < bestDistance) {
				bestDistance = d;
				best = c;
			}
		}
		return best;
	}

	/** The palette entry that is the nearest colour of the most pixels. */
	private static int background(BufferedImage img, int[] pal, int[] all) {
		int[] uses = new int[pal.length];
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int p = img.getRGB(x, y);
				uses[nearest(pal, all, p >> 16 & 0xff, p >> 8 & 0xff, p & 0xff)]++;
			}
		// Ties go to the lowest index.
		int most = 0;
		for (int c = 1; c < pal.length; c++)
			if (uses[c] > uses[most])
				most = c;
		return most;
	}

	/** Index in colours of the colour nearest to r, g, b. */
	private static int nearest(int[] colours, int r, int g, int b) {
		// Ties go to the lowest index, so a colour repeated in colours always maps to its first
		// copy.
		int best = 0;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < colours.length; i++) {
			double d = IndexedConversion.distance(r, g, b, colours[i] >> 16 & 0xff, colours[i] >> 8 & 0xff,
					colours[i] & 0xff);
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Ordered mapping: of the two block colours nearest to r, g, b, the second one when the
	 * pixel's position along the line from the nearest to the second passes the threshold.
	 */
	private static int ordered(int[] colours, int r, int g, int b, double threshold) {
		// second is chosen by colour value, not index, because chosen may repeat a colour. A block
		// of one colour returns it unchanged, and since the two colours differ, length is never 0.
		int a = nearest(colours, r, g, b), second = -1;
		double secondDistance = Double.MAX_VALUE;
		for (int i = 0; i < colours.length; i++) {
			double d = IndexedConversion.distance(r, g, b, colours[i] >> 16 & 0xff, colours[i] >> 8 & 0xff,
					colours[i] & 0xff);
			if (colours[i] != colours[a] && d < secondDistance) {
				secondDistance = d;
				second = i;
			}
		}
		if (second < 0)
			return colours[a];
		int[] from = { colours[a] >> 16 & 0xff, colours[a] >> 8 & 0xff, colours[a] & 0xff };
		int[] to = { colours[second] >> 16 & 0xff, colours[second] >> 8 & 0xff, colours[second] & 0xff };
		int[] p = { r, g, b };
		double along = 0, length = 0;
		for (int c = 0; c < 3; c++) {
			along += (p[c] - from[c]) * (double) (to[c] - from[c]);
			length += (to[c] - from[c]) * (double) (to[c] - from[c]);
		}
		// along / length is how far the pixel lies from a towards second. At 0.5, second is taken
		// at two of the four 2x2 thresholds.
		return along / length > threshold ? colours[second] : colours[a];
	}

	/** The picture at half width, each pixel the average of a pair. */
	private static BufferedImage halfWidth(BufferedImage src) {
		// Odd widths round up, and the last column averages its pixel with itself. Averages
		// truncate: 255 and 0 give 127.
		int w = (src.getWidth() + 1) / 2, ht = src.getHeight();
		BufferedImage out = new BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < ht; y++)
			for (int x = 0; x < w; x++) {
				int a = src.getRGB(2 * x, y), b = src.getRGB(Math.min(2 * x + 1, src.getWidth() - 1), y);
				int rgb = 0;
				for (int shift = 16; shift >= 0; shift -= 8)
					rgb |= (((a >> shift & 0xff) + (b >> shift & 0xff)) / 2) << shift;
				out.setRGB(x, y, rgb);
			}
		return out;
	}

	/** Each pixel drawn twice side by side, cut to width. */
	private static BufferedImage doubleWidth(BufferedImage img, int width) {
		BufferedImage out = new BufferedImage(width, img.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < width; x++)
				out.setRGB(x, y, img.getRGB(x / 2, y));
		return out;
	}
}
