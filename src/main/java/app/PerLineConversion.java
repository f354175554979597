package app;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A palette per line: Amiga OCS/AGA Dynamic HiRes/PCHG, Atari 8-bit 4 or 5 colours a line. Each
 * row's colours come from DitherEncoder's per-row path (the quantizer of quantizerCombo on every
 * row); the registers then follow them line by line within the change limit and the locked
 * registers, in the platform's colours, and the pixels are mapped with the per-line dither list.
 */
final class PerLineConversion {

	/** The Atari 8-bit NTSC palette (CTIA/GTIA): 16 hues, each of 8 luminances, dark to light. */
	static final int[] ATARI = {
			0x000000, 0x404040, 0x6c6c6c, 0x909090, 0xb0b0b0, 0xc8c8c8, 0xdcdcdc, 0xececec,
			0x444400, 0x646410, 0x848424, 0xa0a034, 0xb8b840, 0xd0d050, 0xe8e85c, 0xfcfc68,
			0x702800, 0x844414, 0x985c28, 0xac783c, 0xbc8c4c, 0xcca05c, 0xdcb468, 0xecc878,
			0x841800, 0x983418, 0xac5030, 0xc06848, 0xd0805c, 0xe09470, 0xeca880, 0xfcbc94,
			0x880000, 0x9c2020, 0xb03c3c, 0xc05858, 0xd07070, 0xe08888, 0xeca0a0, 0xfcb4b4,
			0x78005c, 0x8c2074, 0xa03c88, 0xb0589c, 0xc070b0, 0xd084c0, 0xdc9cd0, 0xecb0e0,
			0x480078, 0x602090, 0x783ca4, 0x8c58b8, 0xa070cc, 0xb484dc, 0xc49cec, 0xd4b0fc,
			0x140084, 0x302098, 0x4c3cac, 0x6858c0, 0x7c70d0, 0x9488e0, 0xa8a0ec, 0xbcb4fc,
			0x000088, 0x1c209c, 0x3840b0, 0x505cc0, 0x6874d0, 0x7c8ce0, 0x90a4ec, 0xa4b8fc,
			0x00187c, 0x1c3890, 0x3854a8, 0x5070bc, 0x6888cc, 0x7c9cdc, 0x90b4ec, 0xa4c8fc,
			0x002c5c, 0x1c4c78, 0x386890, 0x5084ac, 0x689cc0, 0x7cb4d4, 0x90cce8, 0xa4e0fc,
			0x003c2c, 0x1c5c48, 0x387c64, 0x509c80, 0x68b494, 0x7cd0ac, 0x90e4c0, 0xa4fcd4,
			0x003c00, 0x205c20, 0x407c40, 0x5c9c5c, 0x74b474, 0x8cd08c, 0xa4e4a4, 0xb8fcb8,
			0x143800, 0x345c1c, 0x507c38, 0x6c9850, 0x84b468, 0x9ccc7c, 0xb4e490, 0xc8fca4,
			0x2c3000, 0x4c501c, 0x687034, 0x848c4c, 0x9ca864, 0xb4c078, 0xccd488, 0xe0ec9c,
			0x442800, 0x644818, 0x846830, 0xa08444, 0xb89c58, 0xd0b46c, 0xe8cc7c, 0xfce08c };

	private final HAM_convert h;
	private final int threads;
	private final boolean blackBackground;
	private boolean atari, aga, ehb;

	PerLineConversion(HAM_convert h, int threads, boolean blackBackground) {
		this.h = h;
		this.threads = threads;
		this.blackBackground = blackBackground;
	}

	ConvertedImage convert(BufferedImage src) {
		int width = src.getWidth(), height = src.getHeight();
		// The command line's atari8 and dhires set only flags (its dither options select the
		// OCS per-line mode 22 in the window), so the count comes from the flags first.
		atari = h.atariMode || h.mode == 34 || h.mode == 35;
		aga = !atari && h.mode == 37;
		// Atari has 5 colours in atariMode and mode 34, and 4 in mode 35. Modes 22 and 37 take 4,
		// 8, 16, 32 or 64 from the list.
		int count = atari ? (h.atariMode || h.mode == 34 ? 5 : 4)
				: h.mode == 22 || h.mode == 37 ? 4 << Math.min(4, h.lineColorsCombo.getSelectedIndex()) : h.paletteSize;
		// 64 line colours mean EHB: 32 registers plus their half-brite copies.
		ehb = !atari && count == 64;
		int registers = ehb ? 32 : count;
		// The "N modif." and "N locked" lists exist only while the window is in a per-line mode.
		boolean limited = h.mode == 22 || h.mode == 37 || h.mode == 34 || h.mode == 35;
		int modifications = limited ? Math.min(registers, h.diversityCombo.getSelectedIndex() + 1) : registers;
		// An unselected list (-1) means none are locked.
		int locked = limited ? Math.max(0, h.lockedColorsCombo.getSelectedIndex()) : 0;

		// 1. Each row's colours: DitherEncoder quantizes every row on its own and maps it; the
		// pixels mapped to an entry give that entry's colour (their mean, in the platform's colours).
		EncoderJob job = new EncoderJob();
		job.source = src;
		job.perRowPalettes = true;
		job.wuQuantizer = h.quantizerCombo.getSelectedIndex() == 1;
		job.paletteSize = ehb ? 64 : count;
		job.ehb = job.fastPath = ehb;
		job.alternateDistance = h.useAlternateDistance;
		if (!job.run(threads))
			return null;

		// 2. The registers, line by line: the first line freely, then at most `modifications`
		// changes a line, never in the locked registers (nor in register 0 with a black background).
		int[][] lines = new int[height][];
		int[] regs = new int[registers * 3];
		for (int y = 0; y < height; y++) {
			if (Thread.currentThread().isInterrupted())
				return null;
			// Row 0 may set every register, and later rows keep the locked ones. With a black
			// background register 0 is never changed, so it stays black from the zeroed start.
			int from = Math.max(blackBackground ? 1 : 0, y == 0 ? 0 : locked);
			// regs carries over from the row above, so unchanged registers keep the previous
			// line's colours.
			assign(regs, registers, wanted(src, job.codes, y, registers), from, y == 0 ? registers : modifications);
			lines[y] = regs.clone();
		}

		// 3. The pixels, mapped to their line's registers (EHB: and their half-brite copies).
		int entries = ehb ? 64 : count;
		int[][] pals = new int[height][];
		for (int y = 0; y < height; y++) {
			// 768 ints leave room for halfBrite's entries 32 to 63.
			pals[y] = Arrays.copyOf(lines[y], 768);
			if (ehb)
				IndexedConversion.halfBrite(pals[y]);
		}
		int[][] codes = map(src, pals, entries);
		if (codes == null)
			return null;

		ConvertedImage out = new ConvertedImage();
		out.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int[] p = pals[y];
				int i = codes[x][y] * 3;
				out.image.setRGB(x, y, p[i] << 16 | p[i + 1] << 8 | p[i + 2]);
			}
		out.palette = Arrays.copyOf(pals[0], entries * 3);
		out.paletteEntries = entries;
		out.suffix = atari ? "_atari" : aga ? "_agadhires" : "_dhires";
		if (!atari) {
			out.codes = codes;
			// 4 colours give 2 planes and 64 give 6.
			out.planes = Integer.numberOfTrailingZeros(count);
			out.camg = ehb ? 0x80 : 0;
			out.pchg = ConvertedImage.pchg(lines, registers, !aga);
		}
		return out;
	}

	/**
	 * The colours row y wants, R, G, B and pixel count each: the mean source colour of the pixels
	 * DitherEncoder mapped to each entry (a half-brite entry's pixels count at twice their colour
	 * for its base entry), in the platform's colours.
	 */
	private List<int[]> wanted(BufferedImage src, int[][] codes, int y, int registers) {
		long[][] sums = new long[registers][4];
		for (int x = 0; x < src.getWidth(); x++) {
			// Codes from registers up are half-brite entries. Their pixels count at twice their
			// colour (clamped to 255) for base entry code % registers: a value of 100 on entry 40
			// of 32 registers adds 200 to entry 8.
			int rgb = src.getRGB(x, y), code = codes[x][y], k = code >= registers ? 2 : 1;
			long[] s = sums[code % registers];
			for (int c = 0; c < 3; c++)
				s[c] += Math.min(255, k * (rgb >> (16 - 8 * c) & 0xff));
			s[3]++;
		}
		List<int[]> wanted = new ArrayList<int[]>();
		for (long[] s : sums)
			if (s[3] > 0)
				wanted.add(platform((int) (s[0] / s[3]), (int) (s[1] / s[3]), (int) (s[2] / s[3]), (int) s[3]));
		return wanted;
	}

	/** The platform colour for r, g, b: Atari's nearest, 12 bits for OCS and EHB, AGA as it is. */
	private int[] platform(int r, int g, int b, int weight) {
		if (atari) {
			int best = 0;
			// Ties keep the lower table index.
			for (int i = 1; i < ATARI.length; i++)
				if (distance(ATARI[i], r, g, b) < distance(ATARI[best], r, g, b))
					best = i;
			return new int[] { ATARI[best] >> 16, ATARI[best] >> 8 & 0xff, ATARI[best] & 0xff, weight };
		}
		// EHB is snapped even in the AGA mode, as halfBrite works on 4-bit levels.
		if (!aga || ehb)
			return new int[] { PaletteEditor.snapToFourBitLevel(r), PaletteEditor.snapToFourBitLevel(g),
					PaletteEditor.snapToFourBitLevel(b), weight };
		return new int[] { r, g, b, weight };
	}

	private static double distance(int rgb, int r, int g, int b) {
		return IndexedConversion.distance(rgb >> 16, rgb >> 8 & 0xff, rgb & 0xff, r, g, b);
	}

	/**
	 * Changes at most `changes` registers from `from` on: each time the wanted colour the
	 * registers serve worst (pixels times distance) goes into the free register that the wanted
	 * colours use least.
	 */
	private static void assign(int[] regs, int registers, List<int[]> wanted, int from, int changes) {
		boolean[] changed = new boolean[registers];
		// This ends early when every wanted colour is served exactly (no worst) or no register is
		// free.
		for (int step = 0; step < changes; step++) {
			double[] use = new double[registers];
			int[] worst = null;
			double worstCost = 0;
			for (int[] c : wanted) {
				// The nearest register may be a locked one or one below from, so colours those
				// registers serve already cost little.
				int r = IndexedConversion.nearest(regs, 0, registers, c[0], c[1], c[2]);
				double cost = c[3] * IndexedConversion.distance(c[0], c[1], c[2], regs[r * 3], regs[r * 3 + 1],
						regs[r * 3 + 2]);
				use[r] += c[3];
				if (cost > worstCost) {
					worstCost = cost;
					worst = c;
				}
			}
			int free = -1;
			// A register already changed on this line isn't taken again; ties go to the lowest
			// index.
			for (int r = from; r < registers; r++)
				if (!changed[r] && (free < 0 || use[r] < use[free]))
					free = r;
			if (worst == null || free < 0)
				return;
			// The placed colour now costs 0, so the next step picks another.
			System.arraycopy(worst, 0, regs, free * 3, 3);
			changed[free] = true;
		}
	}

	/**
	 * The palette index of each pixel [x][y] with the per-line dither list: Checks, Bayer 2x2,
	 * Bayer 8x8 and Checks (lines) are DitherEncoder's ordered modes 6 to 9, run row by row with
	 * the row's palette; the others are Bayer thresholds and error diffusion kernels scaled by the
	 * propagation (0: no error spread). Without dithering, the nearest colour. Null when stopped.
	 */
	private int[][] map(BufferedImage src, int[][] pals, int entries) {
		int width = src.getWidth(), height = src.getHeight();
		int[][] codes = new int[width][height];
		// Without dithering this is -1, which falls through to the plain nearest colour at the
		// end.
		int dither = h.ditherEnabled ? h.ditherCombo.getSelectedIndex() : -1;
		double strength = ((Number) h.propagationSpinner.getValue()).doubleValue() / 100.0;
		// Per-line list positions 6, 7, 9 and 10 are DitherEncoder's modes 6 to 9. Position 8
		// below uses a 4x4 Bayer matrix and position 0 an 8x8 one.
		int ordered = dither == 6 ? 6 : dither == 7 ? 7 : dither == 9 ? 8 : dither == 10 ? 9 : 0;
		if (ordered > 0) {
			// DitherEncoder needs an OCS or AGA flag for its ordered modes; EHB also sets its ehb flag.
			EncoderJob job = new EncoderJob();
			job.source = src;
			job.rowPalettes = pals;
			job.paletteSize = entries;
			job.ditherMode = ordered;
			job.ordered = true;
			job.aga64 = aga && !ehb;
			job.ocs32 = !aga || ehb;
			job.ehb = job.fastPath = ehb;
			job.alternateDistance = h.useAlternateDistance;
			job.strength = strength;
			return job.run(threads) ? job.codes : null;
		}
		Diffusion.Picker nearest = (x, y, r, g, b) -> {
			int[] p = pals[y];
			int i = codes[x][y] = IndexedConversion.nearest(p, 0, entries, r, g, b);
			return p[i * 3] << 16 | p[i * 3 + 1] << 8 | p[i * 3 + 2];
		};
		// Bayer thresholds move the target by up to half the spacing of `entries` colours spread
		// evenly over the RGB cube.
		int size = dither == 8 ? 4 : 8;
		double spread = 255 / Math.cbrt(entries);
		Diffusion.Picker bayer = (x, y, r, g, b) -> {
			// The offset spans about plus or minus half of spread: 4 entries give a spread of
			// about 160.6 (about ±80), and 64 entries give 63.75 (about ±32).
			int o = (int) Math.round(((Diffusion.bayer(size, x, y) + 0.5) / (size * size) - 0.5) * spread);
			return nearest.pick(x, y, clamp(r + o), clamp(g + o), clamp(b + o));
		};
		if (dither == 4) {
			// Constrained Sierra Lite: each line on its own, so no error reaches the next line's
			// palette.
			for (int y = 0; y < height; y++) {
				final int row = y;
				Diffusion.diffuse(src.getSubimage(0, y, width, 1), Diffusion.SIERRA_LITE, strength,
						(x, zero, r, g, b) -> nearest.pick(x, row, r, g, b));
			}
		} else if (dither == 0 || dither == 8)
			Diffusion.diffuse(src, Diffusion.FLOYD_STEINBERG, 0, bayer);
		else if (dither == 5)
			Diffusion.diffuse(src, Diffusion.FLOYD_STEINBERG, strength, bayer);
		else if (dither >= 1 && dither <= 3 || dither == 11)
			Diffusion.diffuse(src, dither == 11 ? Diffusion.OSTROMOUKHOV : dither, strength, nearest);
		else
			Diffusion.diffuse(src, Diffusion.FLOYD_STEINBERG, 0, nearest);
		return codes;
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}
}
