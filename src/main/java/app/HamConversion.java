package app;

import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * The HAM modes: HAM6 and its variants, HAM5, HAM8, HAM10. The base palette comes from the
 * palette source, then DitherEncoder (through EncoderJob) chooses each pixel's palette entry or
 * channel step, with the look-ahead and colour distance the switches pick.
 */
final class HamConversion {
	private final HAM_convert h;
	private final int threads, number;
	private final boolean bayer8x8, temporal, masked, ditheringOff, blackBackground;

	/** number is the picture's index in the list (the temporal dither alternates with it). */
	HamConversion(HAM_convert h, int threads, boolean bayer8x8, boolean temporal, boolean masked,
			boolean ditheringOff, boolean blackBackground, int number) {
		this.h = h;
		this.threads = threads;
		this.bayer8x8 = bayer8x8;
		this.temporal = temporal;
		this.masked = masked;
		this.ditheringOff = ditheringOff;
		this.blackBackground = blackBackground;
		this.number = number;
	}

	ConvertedImage convert(BufferedImage src) {
		// The command line sets only the flags (mode stays 0), so the flags decide the mode.
		boolean ham6 = h.ham6, ham5 = ham6 && h.ham5, ham8 = !ham6 && h.ham8, ham10 = !ham6 && !ham8;
		int base = ham6 ? 16 : ham8 ? 64 : 256;
		// The spinner counts enabled colours only while the window shows HAM6/HAM5 or HAM8.
		int enabled = base;
		// Read as (mode 0 and HAM6) or (mode 1 and HAM8); in other cases every base entry is
		// enabled.
		if (h.mode == 0 && ham6 || h.mode == 1 && ham8)
			enabled = Math.max(2, Math.min(base, (Integer) h.paletteIndexSpinner.getValue()));
		// HAM8 works on 6-bit levels from the start, so the palette and the encoder see the same
		// values.
		if (ham8)
			src = sixBit(src);
		BufferedImage work = ham6 && h.ditherEnabled && !ditheringOff ? dither(src) : src;
		if (Thread.currentThread().isInterrupted())
			return null;

		EncoderJob job = new EncoderJob();
		boolean sliced = ham6 && h.slicedMode;
		int[][] lines = null;
		int[] pal;
		if (sliced) {
			// Sliced HAM6: one palette a row, handed to the encoder as the rows of lineImage.
			lines = new int[src.getHeight()][];
			job.lineImage = new BufferedImage(base, src.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < lines.length; y++) {
				if (Thread.currentThread().isInterrupted())
					return null;
				lines[y] = enable(IndexedConversion.basePalette(h, src.getSubimage(0, y, src.getWidth(), 1),
						enabled, true, blackBackground), enabled, base);
				for (int p = 0; p < base; p++)
					job.lineImage.setRGB(p, y, lines[y][p * 3] << 16 | lines[y][p * 3 + 1] << 8 | lines[y][p * 3 + 2]);
			}
			job.perLine = job.perRowPalettes = true;
			pal = lines[0];
		} else {
			if (ham8 && h.dac18Enabled) {
				// Video DAC 18: the 64 levels of a 6-bit grey ramp
				pal = new int[base * 3];
				for (int i = 0; i < pal.length; i++)
					pal[i] = i / 3 * 4;
			} else if (ham6 && h.bitsMode != 0) {
				// Blank palette: every pixel takes the fixed step pattern from the black border
				pal = new int[base * 3];
				job.minRun = h.bitsMode;
			} else {
				pal = IndexedConversion.basePalette(h, src, enabled, ham6, blackBackground);
				if (ham8)
					for (int i = 0; i < pal.length; i++)
						pal[i] = level6(pal[i]);
				if (h.paletteOptimizerEnabled && h.paletteSearch && !ham10 && !optimize(src, pal, enabled, ham5, ham6))
					return null;
			}
			pal = enable(pal, enabled, base);
		}

		// The look-ahead: Quad (HAM6) 4 pixels, Triple 3 (Turbo: the compact tables), Dual 1.
		// HAM5 keeps to the palette/blue steps the 1-pixel cost layout allows; HAM10 has no groups.
		boolean groups = !ham5 && !ham10;
		job.lookahead4 = groups && ham6 && h.quadCheck.isSelected();
		job.lookahead3 = groups && !job.lookahead4 && h.tripleModeBox.isSelected();
		job.compactGroups = job.lookahead3 && h.turboCheck.isSelected();
		job.alternateDistance = !job.lookahead3 && !job.lookahead4 && h.useAlternateDistance;
		// Candidate costs per pixel for that look-ahead, and the width of the first candidate table
		job.costCount = ham10 ? 816
				: ham8 ? (job.compactGroups ? 1072 : job.lookahead3 ? 17956 : 240)
						: job.lookahead4 ? 48668 : job.compactGroups ? 368 : job.lookahead3 ? 2116 : 96;
		job.groupSize = ham8 ? 67 : 23;
		job.errorMode = h.perceptualDistanceCheck.isSelected() ? 1 : 0;
		int space = h.distanceMetricCombo.getSelectedIndex();
		job.denoiseMode = space == 0 ? 1 : space == 1 ? 0 : 2;
		job.ham5 = ham5;
		job.ham6 = ham6;
		job.ham8 = ham8;
		job.ham10 = ham10;
		job.source = work;
		if (ham6)
			job.snapped = snapped(work);
		// The encoder always gets 256 entries; the unused tail is zero.
		job.palette = Arrays.copyOf(pal, 768);
		job.paletteSize = base;
		if (!job.run(threads))
			return null;

		ConvertedImage out = new ConvertedImage();
		out.image = job.result;
		out.hamMap = job.stepMap;
		out.suffix = ham5 ? "_ham5" : ham6 ? "_ham6" : ham8 ? "_ham8" : "_ham10";
		out.palette = Arrays.copyOf(pal, base * 3);
		out.paletteEntries = base;
		if (!ham10) {
			// Entries past the enabled ones hold copies: point their codes at the originals.
			for (int[] column : job.codes)
				for (int y = 0; y < column.length; y++)
					if (column[y] < base)
						column[y] %= enabled;
			out.codes = job.codes;
			out.planes = ham5 ? 5 : ham6 ? 6 : 8;
			out.camg = 0x800;
			// This must come after the code remap above, so that no code still points at a cleared
			// entry.
			Arrays.fill(out.palette, enabled * 3, base * 3, 0);
			if (sliced) {
				for (int[] line : lines)
					Arrays.fill(line, enabled * 3, base * 3, 0);
				// The output palette is taken again from the first row after the tails were
				// cleared.
				out.palette = Arrays.copyOf(lines[0], base * 3);
				out.pchg = ConvertedImage.pchg(lines, base, true);
			}
		}
		return out;
	}

	/** The palette with base entries, those from enabled on repeating the enabled ones. */
	private static int[] enable(int[] pal, int enabled, int base) {
		int[] out = Arrays.copyOf(pal, base * 3);
		// Every source index is below enabled * 3 and already filled; with enabled equal to base
		// the loop does not run.
		for (int i = enabled * 3; i < out.length; i++)
			out[i] = out[i % (enabled * 3)];
		return out;
	}

	/** A HAM8 channel: 6 bits, kept as a multiple of 4 so that codes (value >> 2) and picture agree. */
	private static int level6(int v) {
		// Rounds to the nearest multiple of 4 and caps at 252, since 254 and 255 would round to
		// 256: 129 gives 128, 130 gives 132, 255 gives 252.
		return Math.min(252, (v + 2) & ~3);
	}

	private static BufferedImage sixBit(BufferedImage src) {
		BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < src.getHeight(); y++)
			for (int x = 0; x < src.getWidth(); x++) {
				int p = src.getRGB(x, y);
				out.setRGB(x, y, level6(p >> 16 & 0xff) << 16 | level6(p >> 8 & 0xff) << 8 | level6(p & 0xff));
			}
		return out;
	}

	/** The 12-bit snapped copy that the HAM6 look-ahead compares runs of pixels with. */
	private static BufferedImage snapped(BufferedImage src) {
		BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < src.getHeight(); y++)
			for (int x = 0; x < src.getWidth(); x++) {
				int p = src.getRGB(x, y);
				out.setRGB(x, y, PaletteEditor.snapToFourBitLevel(p >> 16 & 0xff) << 16
						| PaletteEditor.snapToFourBitLevel(p >> 8 & 0xff) << 8 | PaletteEditor.snapToFourBitLevel(p & 0xff));
			}
		return out;
	}

	/**
	 * HAM6 dithering: the picture is brought to 12-bit levels before the encoding, by error
	 * diffusion (entries 0-5, 10 Ostromoukhov) or by an ordered pattern that puts the two levels
	 * around each channel value in alternate pixels: 6 checks (dots), 7 checks (lines), 8 checks
	 * (lines-mixed: green alternates against red and blue, which keeps the lines' brightness
	 * closer), 9 (or the bayer8x8 switch) Bayer 8x8. Temporal: the checks flip from one picture
	 * of the list to the next. Masked: the checks stay only in the row pairs' cells where they
	 * bring the pair's mean closer to the picture than the plain levels do.
	 */
	private BufferedImage dither(BufferedImage src) {
		int entry = h.ditherCombo.getSelectedIndex();
		if (!bayer8x8 && (entry < 6 || entry == 10))
			return Diffusion.diffuse(src, entry == 10 ? Diffusion.OSTROMOUKHOV : entry,
					((Number) h.propagationSpinner.getValue()).doubleValue() / 100.0,
					(x, y, r, g, b) -> PaletteEditor.snapToFourBitLevel(r) << 16 | PaletteEditor.snapToFourBitLevel(g) << 8
							| PaletteEditor.snapToFourBitLevel(b));
		int w = src.getWidth(), hgt = src.getHeight();
		BufferedImage out = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
		boolean bayer = bayer8x8 || entry == 9;
		for (int y = 0; y < hgt; y++)
			for (int x = 0; x < w; x++) {
				// The partner is the other row of the pair (y ^ 1); on the last row of an odd
				// height it is the pixel itself.
				int p = src.getRGB(x, y), q = src.getRGB(x, (y ^ 1) < hgt ? y ^ 1 : y), rgb = 0;
				for (int c = 0; c < 3; c++) {
					int shift = 16 - 8 * c, v = p >> shift & 0xff;
					double t;
					if (bayer)
						t = (Diffusion.bayer(8, x, y) + 0.5) / 64;
					else
						t = ((entry == 6 ? x + y : entry == 7 ? y : y + (c == 1 ? 1 : 0)) + (temporal ? number : 0)
								& 1) == 0 ? 0.25 : 0.75;
					int level = PaletteEditor.snapToFourBitLevel(Math.max(0, Math.min(255, (int) Math.round(v + (t - 0.5) * 17))));
					if (masked && !bayer) {
						// the partner pixel of the row pair gets the other level
						int u = q >> shift & 0xff;
						int partner = PaletteEditor.snapToFourBitLevel(Math.max(0, Math.min(255, (int) Math.round(u + (0.5 - t) * 17))));
						double mean = (v + u) / 2.0;
						// On a tie the plain level is kept, so checks stay only where they
						// strictly improve the pair's mean.
						if (Math.abs((level + partner) / 2.0 - mean) >= Math.abs((PaletteEditor.snapToFourBitLevel(v)
								+ PaletteEditor.snapToFourBitLevel(u)) / 2.0 - mean))
							level = PaletteEditor.snapToFourBitLevel(v);
					}
					rgb = rgb << 8 | level;
				}
				out.setRGB(x, y, rgb);
			}
		return out;
	}

	/**
	 * The palette optimizer: each enabled base colour in turn (not a forced black entry 0) tries
	 * the colours one level up and down in each channel (extensive: two levels), DitherWorker
	 * threads scoring each by a HAM simulation of sample rows, and keeps the best. The colour in
	 * place is candidate 0 and is replaced only by a lower score, so the score never rises. False
	 * when the worker was interrupted.
	 */
	private boolean optimize(BufferedImage src, int[] pal, int n, boolean ham5, boolean ham6) {
		// At most 16 rows, spread evenly: for a height of 200 the rows are 0, 12, 25, 37 and so
		// on.
		int rows = Math.min(16, src.getHeight());
		BufferedImage sample = new BufferedImage(src.getWidth(), rows, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < src.getWidth(); x++)
				sample.setRGB(x, y, src.getRGB(x, y * src.getHeight() / rows));
		int reach = h.optimizerEffortCombo.getSelectedIndex() == 5 ? 2 : 1, side = 2 * reach + 1;
		// The step is one channel level, 17 for 4-bit HAM6 and 4 for HAM8, whose top of 252
		// matches level6.
		int count = side * side * side, step = ham6 ? 17 : 4, top = ham6 ? 255 : 252;
		int[] candidates = new int[count * 3];
		long[] results = new long[count];
		double[] maxErrors = new double[count];
		// With a black background, entry 0 stays black and is not optimized.
		for (int i = blackBackground ? 1 : 0; i < n; i++) {
			for (int k = 0; k < count; k++)
				for (int c = 0; c < 3; c++) {
					// k = 0 is the colour in place, then the offsets -reach..reach of each channel
					int d = ((k + count / 2) % count / (c == 0 ? 1 : c == 1 ? side : side * side) % side - reach) * step;
					candidates[k * 3 + c] = Math.max(0, Math.min(top, pal[i * 3 + c] + d));
				}
			// The ranges t * count / length cover 0..count without gaps: 27 candidates on 4
			// threads give 0-6, 6-13, 13-20 and 20-27.
			Runnable[] pool = new Runnable[Math.max(1, Math.min(threads, count))];
			for (int t = 0; t < pool.length; t++)
				pool[t] = new DitherWorker(Arrays.copyOf(pal, n * 3), candidates, i, sample, t * count / pool.length,
						(t + 1) * count / pool.length, 0, maxErrors, Double.MAX_VALUE, results, null, n, ham5, ham5);
			if (!EncoderJob.runAll(new boolean[1], pool))
				return false;
			int best = 0;
			// Strict comparison: on a tie the earlier candidate wins, so the colour in place (k =
			// 0) stays unless something scores lower.
			for (int k = 1; k < count; k++)
				if (results[k] < results[best])
					best = k;
			System.arraycopy(candidates, best * 3, pal, i * 3, 3);
		}
		return true;
	}
}
