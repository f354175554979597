package app;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.icafe4j.image.quant.WuQuant;

import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;

/**
 * The indexed Amiga modes (2 to 256 colours, EHB) and the Acorn Archimedes VIDC1 mode: a palette
 * from the palette source, then every pixel mapped to it, with the chosen dithering.
 */
final class IndexedConversion {

	private final HAM_convert h;
	private final int threads;
	private final boolean blackBackground;
	private final int[] keptPalette;

	/**
	 * keptPalette, when not null, is used as it is (the palette of the first picture of an EHB
	 * animation list).
	 */
	IndexedConversion(HAM_convert h, int threads, boolean blackBackground, int[] keptPalette) {
		this.h = h;
		this.threads = threads;
		this.blackBackground = blackBackground;
		this.keptPalette = keptPalette;
	}

	ConvertedImage convert(BufferedImage src) {
		boolean archimedes = h.mode == 38 && h.colors256;
		boolean ocs = h.colors2 || h.colors4 || h.colors8 || h.colors16 || h.colors32 || h.ehb;
		int base = h.ehb ? 32 : h.paletteSize;
		int entries = h.ehb ? 64 : base;
		// The spinner is the minimum palette index only while the window is in EHB mode; the
		// command line leaves the window in HAM6 mode, where it counts enabled colours.
		int minIndex = h.ehb && h.mode == 7 ? (Integer) h.paletteIndexSpinner.getValue() : 0;
		int[] pal;
		if (keptPalette != null)
			pal = keptPalette.clone();
		else if (archimedes)
			pal = vidcPalette(src, h.paletteSourceCombo.getSelectedIndex() == 1);
		else {
			// 768 ints leave room for 256 entries, and for halfBrite to write entries 32 to 63 of
			// an EHB palette.
			pal = Arrays.copyOf(basePalette(h, src, base, ocs, blackBackground), 768);
			if (h.ehb)
				halfBrite(pal);
			// The search runs only on an optimized palette with at most 64 base entries.
			if (h.paletteSourceCombo.getSelectedIndex() == 1 && h.paletteSearch && base <= 64)
				refine(src, pal, base, ocs, minIndex);
		}
		ConvertedImage out = new ConvertedImage();
		int mode = h.ditherCombo.getSelectedIndex();
		// Dither modes 0 to 5 and 10 (Ostromoukhov) diffuse here. Modes 6 to 9 are ordered and go
		// to EncoderJob, as does no dithering.
		if (h.ditherEnabled && (mode < 6 || mode == 10)) {
			out.codes = new int[src.getWidth()][src.getHeight()];
			double strength = ((Number) h.propagationSpinner.getValue()).doubleValue() / 100.0;
			out.image = diffuse(src, pal, entries, minIndex, h.ehb, mode == 10 ? Diffusion.OSTROMOUKHOV : mode,
					strength, out.codes);
			if (Thread.currentThread().isInterrupted())
				return null;
		} else {
			EncoderJob job = new EncoderJob();
			job.source = src;
			job.palette = Arrays.copyOf(pal, 768);
			job.paletteSize = entries;
			job.ditherMode = mode;
			job.ordered = h.ditherEnabled && mode >= 6 && mode <= 9;
			job.strength = ((Number) h.propagationSpinner.getValue()).doubleValue() / 100.0;
			job.alternateDistance = h.useAlternateDistance;
			job.ocs2 = h.colors2;
			job.ocs4 = h.colors4;
			job.ocs8 = h.colors8;
			job.ocs16 = h.colors16;
			job.ocs32 = h.colors32 || h.ehb;
			job.ehb = job.fastPath = h.ehb;
			job.aga64 = h.colors64;
			job.aga128 = h.colors128;
			job.aga256 = h.colors256 && !archimedes;
			job.archimedes = archimedes;
			job.minIndex = minIndex;
			if (!job.run(threads))
				return null;
			out.image = job.result;
			out.codes = job.codes;
		}
		out.palette = Arrays.copyOf(pal, entries * 3);
		out.paletteEntries = entries;
		// This is the bit count of the largest index: 64 entries need 6 planes, 32 need 5 and 2
		// need 1.
		out.planes = 32 - Integer.numberOfLeadingZeros(entries - 1);
		out.camg = h.ehb ? 0x80 : 0;
		// The suffix is, for example, "_ocs16" or "_aga256"; EHB and VIDC take fixed ones.
		out.suffix = archimedes ? "_vidc" : h.ehb ? "_ehb" : (ocs ? "_ocs" : "_aga") + base;
		return out;
	}

	/**
	 * Maps src to the palette entries from minIndex on (EHB: from minIndex in both halves) with
	 * the error diffusion kernel.
	 */
	private static BufferedImage diffuse(BufferedImage src, final int[] pal, final int entries, final int minIndex,
			boolean ehb, int kernel, double strength, final int[][] codes) {
		return Diffusion.diffuse(src, kernel, strength, (x, y, r, g, b) -> {
			int best = nearest(pal, minIndex, ehb ? 32 : entries, r, g, b);
			// Outside EHB, half equals best and the test below is false. In EHB the half-brite
			// half wins only when it is strictly closer.
			int half = ehb ? nearest(pal, minIndex + 32, entries, r, g, b) : best;
			if (distance(r, g, b, pal[half * 3], pal[half * 3 + 1], pal[half * 3 + 2]) < distance(r, g, b,
					pal[best * 3], pal[best * 3 + 1], pal[best * 3 + 2]))
				best = half;
			codes[x][y] = best;
			return pal[best * 3] << 16 | pal[best * 3 + 1] << 8 | pal[best * 3 + 2];
		});
	}

	/** The palette entry in [from, to) closest to r, g, b by the weighted RGB distance. */
	static int nearest(int[] pal, int from, int to, int r, int g, int b) {
		// An empty range (from >= to) returns from; ties keep the lowest index.
		int best = from;
		double bestDistance = Double.MAX_VALUE;
		for (int i = from; i < to; i++) {
			double d = distance(r, g, b, pal[i * 3], pal[i * 3 + 1], pal[i * 3 + 2]);
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}

	/** Red-mean weighted RGB distance, as the palette tasks use. */
	static double distance(int r1, int g1, int b1, int r2, int g2, int b2) {
		int rmean = (r1 + r2) / 2, r = r1 - r2, g = g1 - g2, b = b1 - b2;
		// Red weighs (512 + rmean) / 256 and blue (767 - rmean) / 256 against green's 4, floored
		// to integers; black to white comes out at about 765.
		return Math.sqrt(((512 + rmean) * r * r >> 8) + 4 * g * g + ((767 - rmean) * b * b >> 8));
	}

	/**
	 * The base palette of n entries from the palette source: 0 fixed, 1 optimized, 2 external
	 * file, 3 the swatches. OCS colours are snapped to 12 bits; with blackBackground entry 0 is
	 * black.
	 */
	static int[] basePalette(HAM_convert h, BufferedImage src, int n, boolean ocs, boolean blackBackground) {
		int source = h.paletteSourceCombo.getSelectedIndex();
		int[] pal;
		if (source == 0)
			pal = fixedPalette(n, ocs);
		else if (source == 2) {
			pal = new int[n * 3];
			try {
				int[] file = readPalette(h.externalPaletteField.getText());
				System.arraycopy(file, 0, pal, 0, Math.min(file.length, pal.length));
			} catch (IOException e) {
				h.log("Cannot read the external palette " + h.externalPaletteField.getText() + ": " + e.getMessage());
			}
			// The external palette is returned as read, with no 12-bit snapping and no black entry
			// 0. A short file leaves the rest black, and a read error leaves the whole palette
			// black.
			return pal;
		} else if (source == 3)
			pal = Arrays.copyOf(h.palette, n * 3);
		else
			pal = optimized(h, src, n, ocs);
		if (ocs)
			for (int i = 0; i < pal.length; i++)
				pal[i] = PaletteEditor.snapToFourBitLevel(pal[i]);
		if (blackBackground) {
			int darkest = 0;
			for (int i = 1; i < n; i++)
				if (luma(pal, i) < luma(pal, darkest))
					darkest = i;
			// The darkest colour's slot takes entry 0's old colour and entry 0 becomes black, so
			// the darkest colour itself is dropped in favour of black. Ties keep the lowest index.
			System.arraycopy(pal, 0, pal, darkest * 3, 3);
			pal[0] = pal[1] = pal[2] = 0;
		}
		return pal;
	}

	private static int luma(int[] pal, int i) {
		return pal[i * 3] * 299 + pal[i * 3 + 1] * 587 + pal[i * 3 + 2] * 114;
	}

	/** OCS: n evenly spaced 4-bit grey levels; AGA: the 4x5x3-level RGB cube, then greys. */
	static int[] fixedPalette(int n, boolean ocs) {
		int[] pal = new int[n * 3];
		int i = 0;
		if (!ocs)
			for (int r = 0; r < 4 && i < n; r++)
				for (int g = 0; g < 5 && i < n; g++)
					for (int b = 0; b < 3 && i < n; b++, i++) {
						pal[i * 3] = r * 255 / 3;
						pal[i * 3 + 1] = g * 255 / 4;
						pal[i * 3 + 2] = b * 255 / 2;
					}
		for (int k = i; k < n; k++) {
			// OCS greys are 4-bit levels: n = 16 gives 0, 17, ... 255, n = 2 gives black and
			// white, and a single grey is white. AGA with n = 256 keeps 60 cube colours and 196
			// greys from 0 to 255.
			int grey = n - i > 1 ? (k - i) * 15 / (n - i - 1) * 17 : 255;
			pal[k * 3] = pal[k * 3 + 1] = pal[k * 3 + 2] = ocs ? grey : (k - i) * 255 / Math.max(1, n - i - 1);
		}
		return pal;
	}

	/**
	 * The quantizer's palette of n colours (quantizerCombo: 0 NeuQuant, 1 Wu, 2 the better of both),
	 * with the palette diversity level: 0 keeps one quantization and makes duplicates darker; 1
	 * and higher quantize to fewer and fewer colours until no more than n distinct ones remain,
	 * level 2 and higher also merging similar colours (less at higher levels).
	 */
	static int[] optimized(HAM_convert h, BufferedImage src, int n, boolean ocs) {
		BufferedImage sample = sample(src);
		// Only OCS reaches the diversity search below; AGA always takes one quantization.
		int level = ocs || h.ham6 ? h.diversityLevel : 1;
		if (level == 0 || !ocs) {
			int[] pal = quantize(h, sample, n);
			if (ocs)
				for (int i = 0; i < pal.length; i++)
					pal[i] = PaletteEditor.snapToFourBitLevel(pal[i]);
			for (int i = 0; i < n; i++)
				for (int j = 0; j < i; j++)
					if (pal[i * 3] == pal[j * 3] && pal[i * 3 + 1] == pal[j * 3 + 1] && pal[i * 3 + 2] == pal[j * 3 + 2])
						for (int c = 0; c < 3; c++)
							pal[i * 3 + c] = ocs ? ((pal[i * 3 + c] & 0xf) >> 1) * 17 : pal[i * 3 + c] >> 1;
			return pal;
		}
		// Level 2 merges colours closer than about 45.3, level 9 closer than about 5.7. Level 1's
		// 0.5 removes only exact duplicates, as distinct 12-bit colours lie more than 24 apart.
		// From level 10 on the bound is 0 or less and nothing is removed, not even duplicates.
		double similar = level >= 2 ? 17.0 * (10 - level) / 3 : 0.5;
		// the largest source palette size (n to 4n) whose distinct colours still fit in n
		int[] best = distinct(quantize(h, sample, n), n, similar, n);
		for (int low = n + 1, high = 4 * n; low <= high;) {
			int k = (low + high) / 2;
			int[] pal = distinct(quantize(h, sample, k), k, similar, n);
			if (pal == null)
				high = k - 1;
			else {
				best = pal;
				low = k + 1;
			}
		}
		return best;
	}

	/**
	 * The k colours snapped to 12 bits with duplicates and colours closer than similar to a kept
	 * one removed, as n entries (the rest black); null when more than n remain.
	 */
	private static int[] distinct(int[] pal, int k, double similar, int n) {
		List<int[]> kept = new ArrayList<int[]>();
		for (int i = 0; i < k; i++) {
			int[] c = { PaletteEditor.snapToFourBitLevel(pal[i * 3]), PaletteEditor.snapToFourBitLevel(pal[i * 3 + 1]),
					PaletteEditor.snapToFourBitLevel(pal[i * 3 + 2]) };
			boolean near = false;
			for (int[] o : kept)
				near |= distance(c[0], c[1], c[2], o[0], o[1], o[2]) < similar;
			if (!near)
				kept.add(c);
		}
		if (kept.size() > n)
			return null;
		int[] out = new int[n * 3];
		for (int i = 0; i < kept.size(); i++)
			System.arraycopy(kept.get(i), 0, out, i * 3, 3);
		return out;
	}

	/** The source scaled down to at most 65536 pixels, for the quantizers. */
	private static BufferedImage sample(BufferedImage src) {
		int w = src.getWidth(), h = src.getHeight();
		// A 640 x 512 source gives f of about 0.447 and a 286 x 228 sample. Each sample pixel is
		// one source pixel, not an average.
		double f = Math.min(1.0, Math.sqrt(65536.0 / (w * (double) h)));
		int sw = Math.max(1, (int) (w * f)), sh = Math.max(1, (int) (h * f));
		BufferedImage out = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < sh; y++)
			for (int x = 0; x < sw; x++)
				out.setRGB(x, y, src.getRGB(x * w / sw, y * h / sh));
		return out;
	}

	/** n colours (R, G, B ints) from the quantizer that quantizerCombo selects. */
	static int[] quantize(HAM_convert h, BufferedImage img, int n) {
		int choice = h.quantizerCombo.getSelectedIndex();
		if (choice == 2) {
			int[] neu = neuQuant(img, n), wu = wu(img, n);
			return error(img, neu, n) <= error(img, wu, n) ? neu : wu;
		}
		return choice == 1 ? wu(img, n) : neuQuant(img, n);
	}

	private static int[] wu(BufferedImage img, int n) {
		int[] argb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		int[] colors = new int[n];
		new WuQuant(argb, n).quantize(colors, new int[2]);
		int[] pal = new int[n * 3];
		for (int i = 0; i < n; i++) {
			pal[i * 3] = colors[i] >> 16 & 0xff;
			pal[i * 3 + 1] = colors[i] >> 8 & 0xff;
			pal[i * 3 + 2] = colors[i] & 0xff;
		}
		return pal;
	}

	private static int[] neuQuant(BufferedImage img, int n) {
		RenderedOp op = ColorQuantizerDescriptor.create(img, ColorQuantizerDescriptor.NEUQUANT, n, 300, null, null,
				null, null);
		ColorModel model = op.getAsBufferedImage(null, op.getColorModel()).getColorModel();
		int[] pal = new int[n * 3];
		for (int i = 0; i < n; i++) {
			pal[i * 3] = model.getRed(i);
			pal[i * 3 + 1] = model.getGreen(i);
			pal[i * 3 + 2] = model.getBlue(i);
		}
		return pal;
	}

	private static double error(BufferedImage img, int[] pal, int n) {
		double sum = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int p = img.getRGB(x, y), r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
				int i = nearest(pal, 0, n, r, g, b);
				sum += distance(r, g, b, pal[i * 3], pal[i * 3 + 1], pal[i * 3 + 2]);
			}
		return sum;
	}

	/** Entries 32 to 63: the half-brite copies of 0 to 31, as the EHB hardware shows them. */
	static void halfBrite(int[] pal) {
		for (int f = 96; f < 192; f++)
			pal[f] = ((pal[f - 96] & 0xF) >> 1) * 17;
	}

	/**
	 * The most used colours of the picture (12 bits for OCS, 15 bits otherwise), at most max of
	 * them: R, G, B ints in [0], their pixel counts in [1].
	 */
	private static int[][] samples(BufferedImage src, boolean ocs, int max) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int y = 0; y < src.getHeight(); y++)
			for (int x = 0; x < src.getWidth(); x++) {
				int p = src.getRGB(x, y) & 0xffffff;
				int key = ocs ? PaletteEditor.snapToFourBitLevel(p >> 16 & 0xff) << 16 | PaletteEditor.snapToFourBitLevel(p >> 8 & 0xff) << 8
						| PaletteEditor.snapToFourBitLevel(p & 0xff) : p & 0xf8f8f8 | p >> 5 & 0x070707;
				counts.merge(key, 1, Integer::sum);
			}
		List<Map.Entry<Integer, Integer>> sorted = new ArrayList<Map.Entry<Integer, Integer>>(counts.entrySet());
		sorted.sort((a, b) -> b.getValue() - a.getValue());
		int n = Math.min(max, sorted.size());
		int[][] s = { new int[n * 3], new int[n] };
		for (int i = 0; i < n; i++) {
			int c = sorted.get(i).getKey();
			s[0][i * 3] = c >> 16 & 0xff;
			s[0][i * 3 + 1] = c >> 8 & 0xff;
			s[0][i * 3 + 2] = c & 0xff;
			s[1][i] = sorted.get(i).getValue();
		}
		return s;
	}

	/**
	 * Refines the optimized palette: each entry from minIndex on (past entry 0 while the
	 * background is forced black) tries its neighbours one level up and down in each channel,
	 * PaletteSearchTask threads scoring them against the picture's colours, and keeps the best.
	 */
	private void refine(BufferedImage src, int[] pal, int n, boolean ocs, int minIndex) {
		int entries = h.ehb ? 64 : n;
		// 64 entries sample 64 colours, 32 entries take 128, and 16 or fewer take 256.
		int[][] s = samples(src, ocs, Math.max(16, Math.min(256, 4096 / entries)));
		int step = ocs ? 17 : 4;
		int[] candidates = new int[27 * 3];
		long[] results = new long[27];
		// EHB refines only the 32 base entries; halfBrite below keeps the copies matching after
		// each one.
		for (int hs = Math.max(minIndex, blackBackground ? 1 : 0); hs < n; hs++) {
			for (int k = 0; k < 27; k++)
				for (int c = 0; c < 3; c++) {
					// k holds the red, green and blue steps as base-3 digits (k % 3, k / 3 % 3, k
					// / 9 % 3), each minus 1. So k = 13 is the unchanged colour and k = 0 is one
					// step down in all three channels.
					int delta = (k / (c == 0 ? 1 : c == 1 ? 3 : 9) % 3 - 1) * step;
					candidates[k * 3 + c] = Math.max(0, Math.min(255, pal[hs * 3 + c] + delta));
				}
			// There are at most 27 tasks, never more than one per candidate. With 4 threads the
			// candidates split as 0-6, 6-13, 13-20 and 20-27.
			Runnable[] pool = new Runnable[Math.max(1, Math.min(threads, 27))];
			for (int t = 0; t < pool.length; t++)
				pool[t] = new PaletteSearchTask(Arrays.copyOf(pal, Math.max(pal.length, 192)), candidates, hs, s[1], s[0],
						t * 27 / pool.length, (t + 1) * 27 / pool.length, 0, entries, results, h.ehb, false, minIndex);
			// A stop sets the interrupt flag again and leaves the entries from hs on unrefined.
			if (!EncoderJob.runAll(new boolean[1], pool)) {
				Thread.currentThread().interrupt();
				return;
			}
			// Starting from the unchanged colour, an entry moves only when some candidate scores
			// strictly lower.
			int best = 13;
			for (int k = 0; k < 27; k++)
				if (results[k] < results[best])
					best = k;
			System.arraycopy(candidates, best * 3, pal, hs * 3, 3);
			if (h.ehb)
				halfBrite(pal);
		}
	}

	/**
	 * The VIDC1 256-colour palette: entry reg + 16 * t has the tint bits t (red bit 3, green
	 * bits 2 and 3, blue bit 3) over the 8-bit code of register reg (red bits 0-2, green 0-1,
	 * blue 0-2). The default codes spread a 2-bit grey tint; optimize searches each register's
	 * code with PaletteWorker threads.
	 */
	private int[] vidcPalette(BufferedImage src, boolean optimize) {
		int[] pal = new int[768];
		int[] codes = new int[16];
		for (int reg = 0; reg < 16; reg++) {
			int t = reg & 3;
			// Red gets reg bit 2 over t, green gets t, and blue gets reg bit 3 over t. For
			// example, reg 5 (t = 1) gives red 5, green 1, blue 1, which is code 45.
			codes[reg] = (reg & 4 | t) | t << 3 | ((reg & 8) >> 1 | t) << 5;
			setVidc(pal, reg, codes[reg]);
		}
		if (!optimize)
			return pal;
		int[][] s = samples(src, true, 256);
		long[] results = new long[256];
		for (int reg = 0; reg < 16; reg++) {
			Runnable[] pool = new Runnable[Math.max(1, threads)];
			for (int t = 0; t < pool.length; t++)
				pool[t] = new PaletteWorker(Arrays.copyOf(pal, 768), reg * 16, s[1], s[0], t * 256 / pool.length,
						(t + 1) * 256 / pool.length, 0, 256, results, false, false, 0);
			if (!EncoderJob.runAll(new boolean[1], pool)) {
				Thread.currentThread().interrupt();
				return pal;
			}
			// Registers are searched in order 0 to 15, each against the ones already chosen. A
			// code replaces the current one only when it scores strictly lower.
			int best = codes[reg];
			for (int code = 0; code < 256; code++)
				if (results[code] < results[best])
					best = code;
			setVidc(pal, reg, best);
		}
		return pal;
	}

	private static void setVidc(int[] pal, int reg, int code) {
		for (int y = 0; y < 16; y++) {
			int i = reg + y * 16;
			// Each channel is 4 bits scaled by 17; reg 5 with code 45 at tint 15 (entry 245) gives
			// 221, 221, 153.
			pal[i * 3] = 17 * ((y & 1) << 3 | code & 7);
			pal[i * 3 + 1] = 17 * ((code & 0x18) >> 3 | (y & 6) << 1);
			pal[i * 3 + 2] = 17 * ((code & 0xe0) >> 5 | y & 8);
		}
	}

	/** Reads a JASC .pal file or the CMAP of an IFF image: R, G, B ints. */
	static int[] readPalette(String path) throws IOException {
		byte[] data = Files.readAllBytes(new File(path).toPath());
		if (data.length > 12 && new String(data, 0, 4, "US-ASCII").equals("FORM")) {
			for (int at = 12; at + 8 <= data.length;) {
				String id = new String(data, at, 4, "US-ASCII");
				int size = (data[at + 4] & 0xff) << 24 | (data[at + 5] & 0xff) << 16 | (data[at + 6] & 0xff) << 8
						| data[at + 7] & 0xff;
				if (id.equals("CMAP")) {
					int[] pal = new int[size];
					for (int i = 0; i < size; i++)
						pal[i] = data[at + 8 + i] & 0xff;
					return pal;
				}
				// IFF chunk sizes are big-endian, and an odd-sized chunk carries a pad byte.
				// Chunks start at 12, after FORM, its size and the form type.
				at += 8 + size + (size & 1);
			}
			throw new IOException("no CMAP chunk");
		}
		// The split swallows spaces and blank lines around each line break, so blank lines don't
		// count as entries. lines[1] is not checked.
		String[] lines = new String(data, "US-ASCII").trim().split("\\s*\\r?\\n\\s*");
		if (lines.length < 3 || !lines[0].equals("JASC-PAL"))
			throw new IOException("not a JASC palette");
		try {
			int n = Integer.parseInt(lines[2].trim());
			int[] pal = new int[n * 3];
			for (int i = 0; i < n; i++) {
				String[] rgb = lines[3 + i].trim().split("\\s+");
				for (int c = 0; c < 3; c++)
					pal[i * 3 + c] = Integer.parseInt(rgb[c]);
			}
			return pal;
		} catch (RuntimeException e) {
			// Any parse failure, such as a short line or a missing entry line, becomes an
			// IOException.
			throw new IOException("not a JASC palette (" + e.getMessage() + ")");
		}
	}
}
