package app;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The values of one DitherEncoder run over a whole picture. run() splits the rows into bands, one
 * DitherEncoder per band, on the given number of threads; all bands share the output arrays.
 */
final class EncoderJob {
	// The picture: the true-colour source and its 12-bit snapped copy (HAM6 look-ahead).
	BufferedImage source, snapped;
	// Per-line palettes: one row of lineImage holds the palette of that picture row.
	boolean perLine;
	BufferedImage lineImage;
	/** The palette: R, G, B ints, paletteSize entries (768 ints, EHB 192 used). */
	int[] palette = new int[768];
	int paletteSize;
	/** When set, each row y is encoded alone with its own palette rowPalettes[y]. */
	int[][] rowPalettes;
	/** Receives the first row's palette in the per-line path. */
	int[] firstRowPalette = new int[768];
	int costCount = 1, groupSize = 23, ditherMode;
	// Mode flags, by what DitherEncoder does with them. alternateDistance is the Dual switch in the
	// HAM modes (1-pixel look-ahead) and the CIEDE switch in the others.
	boolean ham5, ham6, ham8, ham10, ehb, perRowPalettes, pairRows, wuQuantizer;
	boolean ocs2, ocs4, ocs8, ocs16, ocs32, aga64, aga128, aga256, archimedes;
	boolean alternateDistance, lookahead3, compactGroups, groupOf64, lookahead4, noRemap, fastPath, ordered;
	boolean lookaheadTweak, reorderRuns;
	int errorMode, minRun, denoiseMode, minIndex;
	double strength;
	// Outputs, filled by run().
	BufferedImage result, stepMap;
	int[][] codes, errors;

	/** Runs the encoders; false when the calling thread was interrupted, which stops the bands. */
	boolean run(int threads) {
		// Every output array is replaced on each run.
		final int w = source.getWidth(), h = source.getHeight();
		result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		stepMap = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		codes = new int[w][h];
		errors = new int[w][h];
		// These arrays are shared: every band's encoder gets the same instances.
		final int[] rowCount = new int[h];
		final boolean[] claimed = new boolean[h];
		final double[] rowError = new double[h];
		// With per-row palettes each encoder takes the single palette rowPalettes[startRow], so a
		// band must be one row. Otherwise bands are 4 rows.
		final int band = rowPalettes != null ? 1 : 4;
		// getAndAdd hands out each start row once. With h = 10 the bands start at 0, 4 and 8, and
		// the last is 2 rows high.
		final AtomicInteger next = new AtomicInteger();
		final boolean[] stop = new boolean[1];
		// At least one thread, even when threads is 0 or less.
		Runnable[] pool = new Runnable[Math.max(1, threads)];
		for (int t = 0; t < pool.length; t++) {
			pool[t] = () -> {
				int start;
				// stop is only looked at between bands, so a band already begun runs to its end.
				while (!stop[0] && (start = next.getAndAdd(band)) < h)
					encoder(start, Math.min(h, start + band), rowCount, claimed, rowError).run();
			};
		}
		return runAll(stop, pool);
	}

	/**
	 * Runs each task on a thread of its own and waits for all of them. When the calling thread
	 * is interrupted meanwhile, stop[0] is set (tasks that look at it end early) and false is
	 * returned once every task has ended.
	 */
	static boolean runAll(boolean[] stop, Runnable... tasks) {
		Thread[] threads = new Thread[tasks.length];
		for (int i = 0; i < tasks.length; i++) {
			threads[i] = new Thread(tasks[i]);
			threads[i].start();
		}
		boolean interrupted = false;
		for (Thread t : threads) {
			// join is retried after an interrupt, so no task is still running when runAll returns.
			// The caught interrupt shows only in the return value; the thread's flag stays
			// cleared.
			while (t.isAlive()) {
				try {
					t.join();
				} catch (InterruptedException e) {
					interrupted = true;
					stop[0] = true;
				}
			}
		}
		return !interrupted;
	}

	/**
	 * Each band's encoder spans the full width from startRow to endRow. Without a snapped copy,
	 * the source is passed in its place.
	 */
	private DitherEncoder encoder(int startRow, int endRow, int[] rowCount, boolean[] claimed, double[] rowError) {
		return new DitherEncoder(perLine, lineImage, firstRowPalette, startRow, 0, 0, source.getWidth(), endRow,
				source, snapped == null ? source : snapped, costCount, groupSize, ditherMode, 0L, codes, errors,
				rowCount, claimed, rowError, rowPalettes != null ? rowPalettes[startRow] : palette, paletteSize, ham5, ham6, ham8, ham10, aga64, aga128, aga256,
				ocs2, ocs4, ocs8, ocs16, ocs32, ehb, false, false, perRowPalettes, pairRows, wuQuantizer,
				lookahead3, compactGroups, groupOf64, lookahead4, new BufferedImage[] { result },
				new BufferedImage[] { stepMap }, noRemap, fastPath, false, alternateDistance, ordered, archimedes,
				errorMode, minRun, denoiseMode, strength, minIndex, false, false, lookaheadTweak, reorderRuns,
				// ICtCp in ITP units: 720 * (I, Ct / 2, Cp)
				720 / 2.55, 360, 720);
	}
}
