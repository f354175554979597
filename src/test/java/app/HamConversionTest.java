/*
 * Checks the HAM conversions end to end. A class-level setup runs every command line once, in
 * parallel, and stores each run's folder and outcome by name; the command-line tests then only
 * read files from those folders through out(). Each written IFF is decoded and compared with the
 * PNG beside it, and its plane count and one CAMG bit are checked. The window tests build their
 * own window, convert into a fresh folder for each call and dispose the frame after their checks.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HAM modes through the program: the command-line runs are started together once (each in
 * its own folder, on a small picture) and each test checks one job's outputs; the window tests
 * drive the mode combo and the palette source.
 */
public class HamConversionTest {

	/**
	 * Each entry is both a run name and its single mode argument. The first test picks the output
	 * suffix from the prefix, so a name starting with neither ham6 nor ham8 is looked for under
	 * _ham10.
	 */
	static final String[] MODES = { "ham6", "ham6_normal", "ham6_q5", "ham6_q0", "ham6_ludicrous", "ham6_q1",
			"ham6_fastest", "ham6_q2", "ham6_faster", "ham6_q3", "ham6_fast", "ham6_q4", "ham6_normal_turbo",
			"ham6_tt", "ham6_q6", "ham6_slow", "ham6_q7", "ham6_slowest", "ham6_sliced", "ham8", "ham8_normal",
			"ham8_q2", "ham8_q0", "ham8_fastest", "ham8_q1", "ham8_fast", "ham8_q3", "ham8_slow", "ham8_tt",
			"ham8_q4", "ham8_slowest", "ham10" };

	/** Each run's folder and outcome, by its arguments after the input. */
	static final Map<String, File> dirs = new HashMap<String, File>();
	/**
	 * Both maps are static and are written only in the setup below, before any test reads them.
	 */
	static final Map<String, TestSupport.Run> runs = new HashMap<String, TestSupport.Run>();

	@BeforeClass
	public static void runCommandLines() throws Exception {
		// Maps each run name to its arguments. The extra runs reuse ham6 with an option. The
		// dither runs take list.txt, so one run converts two pictures; the single_ runs pass one
		// picture so the option is refused.
		Map<String, String[]> all = new HashMap<String, String[]>();
		for (String mode : MODES)
			all.put(mode, new String[] { "in.png", mode });
		all.put("rgbg_pal", new String[] { "in.png", "ham6", "rgbg_pal" });
		all.put("dither", new String[] { "list.txt", "ham6", "dither" });
		all.put("dither_temporal", new String[] { "list.txt", "ham6", "dither_temporal" });
		all.put("dither_masked", new String[] { "list.txt", "ham6", "dither_masked" });
		all.put("single_temporal", new String[] { "in.png", "ham6", "dither_temporal" });
		all.put("single_masked", new String[] { "in.png", "ham6", "dither_masked" });
		// Three threads run the jobs at once. Each job has its own folder, so no two runs write
		// the same files.
		ExecutorService pool = Executors.newFixedThreadPool(3);
		Map<String, Future<TestSupport.Run>> started = new HashMap<String, Future<TestSupport.Run>>();
		for (Map.Entry<String, String[]> e : all.entrySet()) {
			File dir = TestSupport.folder();
			dirs.put(e.getKey(), dir);
			// Every folder gets the same inputs whatever its arguments: a 24x8 photo, a copy of it
			// and a list naming both. The identical pictures make the two list outputs comparable.
			TestSupport.photo(dir, "in.png", 24, 8);
			// the list: the same picture twice
			Files.copy(new File(dir, "in.png").toPath(), new File(dir, "in2.png").toPath());
			Files.write(new File(dir, "list.txt").toPath(), Arrays.asList(new File(dir, "in.png").getPath(),
					new File(dir, "in2.png").getPath()));
			// dir and e are fresh in each iteration, so each job sees only its own folder and
			// arguments.
			started.put(e.getKey(), pool.submit(() -> TestSupport.commandLine(dir, e.getValue())));
		}
		// get() waits for each job in turn and rethrows a failed job as an ExecutionException,
		// which fails the setup and with it every test.
		for (Map.Entry<String, Future<TestSupport.Run>> e : started.entrySet())
			runs.put(e.getKey(), e.getValue().get());
		pool.shutdown();
	}

	private static File out(String run, String name) {
		return new File(dirs.get(run), name);
	}

	/** The IFF's HAM decoding gives the PNG's pixels. */
	private static TestSupport.Ilbm decodesToPng(File iff, File png, int planes) throws Exception {
		TestSupport.Ilbm ilbm = TestSupport.showsPng(iff, png);
		assertEquals(iff.getName(), planes, ilbm.planes);
		// Only bit 0x800 of CAMG is compared, so other mode bits may vary.
		assertEquals(0x800, ilbm.camg & 0x800);
		return ilbm;
	}

	@Test
	public void everyHamModeWritesPngAndIffThatDecodesToIt() throws Exception {
		for (String mode : MODES) {
			// For example ham6_q5 maps to _ham6 and ham8_tt to _ham8. The ham10 run writes only a
			// PNG, so its IFF must be absent.
			String suffix = mode.startsWith("ham6") ? "_ham6" : mode.startsWith("ham8") ? "_ham8" : "_ham10";
			File png = out(mode, "in" + suffix + ".png"), iff = out(mode, "in" + suffix + ".iff");
			assertTrue(mode + ": " + runs.get(mode).output, png.exists());
			if (mode.equals("ham10"))
				assertFalse(iff.exists());
			else
				decodesToPng(iff, png, mode.startsWith("ham6") ? 6 : 8);
		}
		// sliced HAM6: the palette changes from row to row (PCHG)
		TestSupport.Ilbm sliced = TestSupport.readIff(out("ham6_sliced", "in_ham6.iff"));
		assertTrue(sliced.chunks.contains("PCHG"));
	}

	@Test
	public void paletteOptimizerChangesTheBasePaletteWithoutRaisingTheError() throws Exception {
		int[] plain = TestSupport.readIff(out("ham6", "in_ham6.iff")).cmap;
		long plainError = error("ham6");
		for (String mode : new String[] { "ham6_q6", "ham6_q7" }) {
			// Each optimized run must pick a different CMAP than plain ham6, yet its squared error
			// on the same source must not be larger.
			assertFalse(mode, Arrays.equals(plain, TestSupport.readIff(out(mode, "in_ham6.iff")).cmap));
			assertTrue(mode + " " + error(mode) + " > " + plainError, error(mode) <= plainError);
		}
	}

	/** Squared differences between the source and the result. */
	private static long error(String run) throws Exception {
		int[][] a = TestSupport.pixels(TestSupport.read(out(run, "in.png")));
		int[][] b = TestSupport.pixels(TestSupport.read(out(run, "in_ham6.png")));
		long sum = 0;
		for (int y = 0; y < a.length; y++)
			for (int x = 0; x < a[y].length; x++)
				for (int s = 0; s < 24; s += 8) {
					int d = (a[y][x] >> s & 0xff) - (b[y][x] >> s & 0xff);
					sum += d * d;
				}
		return sum;
	}

	@Test
	public void rgbgPalGivesTheFixedStepPattern() throws Exception {
		TestSupport.Ilbm ilbm = decodesToPng(out("rgbg_pal", "in_ham6.iff"), out("rgbg_pal", "in_ham6.png"), 6);
		// A CMAP of 48 zero values.
		assertArrayEquals(new int[48], ilbm.cmap);
		// Shifting the code right by 4 keeps the top two of its six bits. x % 4 picks from 2, 3,
		// 1, 3, so x = 5 expects 3.
		for (int y = 0; y < ilbm.height; y++)
			for (int x = 0; x < ilbm.width; x++)
				assertEquals("x " + x + " y " + y, new int[] { 2, 3, 1, 3 }[x % 4], ilbm.codes[y][x] >> 4);
	}

	@Test
	public void temporalAndMaskedDitheringRunOnAListOnly() throws Exception {
		// Both list pictures are copies of one photo, so without temporal dithering their outputs
		// match. This first output is the reference for the checks below.
		int[][] first = TestSupport.pixels(TestSupport.read(out("dither", "in_ham6.png")));
		assertArrayEquals(first, TestSupport.pixels(TestSupport.read(out("dither", "in2_ham6.png"))));
		// temporal: the checks flip from the first picture to the second
		for (String run : new String[] { "dither_temporal", "dither_masked" })
			for (String name : new String[] { "in", "in2" })
				decodesToPng(out(run, name + "_ham6.iff"), out(run, name + "_ham6.png"), 6);
		// Temporal dithering leaves the first picture as the plain run has it and changes only the
		// second.
		assertArrayEquals(first, TestSupport.pixels(TestSupport.read(out("dither_temporal", "in_ham6.png"))));
		assertFalse(Arrays.deepEquals(first, TestSupport.pixels(TestSupport.read(out("dither_temporal", "in2_ham6.png")))));
		// masked: the checks are left out where they do not help
		assertFalse(Arrays.deepEquals(first, TestSupport.pixels(TestSupport.read(out("dither_masked", "in_ham6.png")))));
		// A single picture with a batch-only option prints a notice and writes no PNG.
		assertTrue(runs.get("single_temporal").output.contains("Temporal dithering only available in HAM6 batch mode."));
		assertTrue(runs.get("single_masked").output.contains("Reduced visibility dithering only available in HAM6 batch mode."));
		assertFalse(out("single_temporal", "in_ham6.png").exists() || out("single_masked", "in_ham6.png").exists());
	}

	/** Converts in.png of a new folder with Convert after choosing the mode. */
	private static File convertInWindow(HAM_convert h, String mode, int paletteSource) throws Exception {
		File dir = TestSupport.folder();
		File in = TestSupport.photo(dir, "in.png", 24, 8);
		TestSupport.mode(h, mode);
		TestSupport.onEdt(() -> {
			// -1 keeps the window's current palette source.
			if (paletteSource >= 0)
				h.paletteSourceCombo.setSelectedIndex(paletteSource);
			return null;
		});
		TestSupport.convert(h, in);
		return dir;
	}

	@Test
	public void ham5AndHam8ChosenInTheWindowConvert() throws Exception {
		HAM_convert h = TestSupport.window(TestSupport.folder());
		File dir = convertInWindow(h, "Amiga OCS HAM5 (experimental)", -1);
		// HAM5: 5 planes, palette entries and blue steps only
		TestSupport.Ilbm ham5 = decodesToPng(new File(dir, "in_ham5.iff"), new File(dir, "in_ham5.png"), 5);
		// Every code must fit in five bits.
		for (int[] row : ham5.codes)
			for (int v : row)
				assertTrue(v < 0x20);
		dir = convertInWindow(h, "Amiga AGA HAM8", -1);
		decodesToPng(new File(dir, "in_ham8.iff"), new File(dir, "in_ham8.png"), 8);
		TestSupport.onEdt(() -> {
			h.frame.dispose();
			return null;
		});
	}

	@Test
	public void paletteSources5And6GiveTheirFixedStepPatterns() throws Exception {
		HAM_convert h = TestSupport.window(TestSupport.folder());
		// 5: RGBG on even rows, BGRG on odd ones; 6: red, green, blue steps by row
		int[][][] controls = { { { 2, 3, 1, 3 }, { 1, 3, 2, 3 } }, { { 2 }, { 3 }, { 1 } } };
		for (int source = 5; source <= 6; source++) {
			File dir = convertInWindow(h, "Amiga OCS HAM6", source);
			TestSupport.Ilbm ilbm = decodesToPng(new File(dir, "in_ham6.iff"), new File(dir, "in_ham6.png"), 6);
			int[][] pattern = controls[source - 5];
			// For source 5 the rows alternate between two patterns: y = 1, x = 2 picks {1, 3, 2,
			// 3}[2] = 2. Source 6 has one-element rows, so y = 4 gives 4 % 3 = 1 and expects 3 at
			// every x.
			for (int y = 0; y < ilbm.height; y++)
				for (int x = 0; x < ilbm.width; x++)
					assertEquals("source " + source + " x " + x + " y " + y,
							pattern[y % pattern.length][x % pattern[y % pattern.length].length], ilbm.codes[y][x] >> 4);
		}
		// Both sources share one window, so it is disposed only after both are checked. A failed
		// assertion skips this step.
		TestSupport.onEdt(() -> {
			h.frame.dispose();
			return null;
		});
	}
}
