/*
 * Converts pictures in the special modes through a single window created once for the class with
 * dithering switched on. Each test passes its mode label and settings to convert(), which applies
 * them on the event thread, runs Convert without the post-conversion dialog and reads back the
 * PNG. The tests then check the pixels against the mode's rule: channel cells, quantised levels, a
 * colour limit, split rows or shared YJK chroma. The window and its settings carry from test to
 * test, so each test sets every control its result depends on.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The special modes converted from the window: VGA fakemode, bit depth reducer, custom, interlaced, YJK. */
public class SpecialConversionTest {

	/**
	 * Shared by all tests of the class; JUnit fixes no order among them.
	 */
	private static File dir;
	private static HAM_convert h;

	@BeforeClass
	public static void window() throws Exception {
		dir = TestSupport.folder();
		h = TestSupport.window(dir);
		// doClick alone: TestSupport.click's mouse events already toggle a check box once
		TestSupport.onEdt(() -> {
			TestSupport.button(h.frame.getContentPane(), "Dithering").doClick();
			return null;
		});
		// Fails at once if the toggle left dithering off, since the dither settings below only
		// matter with it on.
		assertTrue("dithering on", h.ditherEnabled);
	}

	/**
	 * Selects the mode, runs settings on the event thread, converts the picture with Convert (no
	 * post-conversion dialog) and returns the output PNG with the given suffix.
	 */
	private static BufferedImage convert(String label, File picture, Runnable settings, String suffix)
			throws Exception {
		TestSupport.mode(h, label);
		TestSupport.onEdt(() -> {
			settings.run();
			return null;
		});
		TestSupport.convert(h, picture);
		// For example, vga.png with suffix "_vgafake" is read back as vga_vgafake.png.
		return TestSupport.read(new File(picture.getPath().replace(".png", suffix + ".png")));
	}

	@Test
	public void vgaFakemodeShowsEachPixelAsRedGreenBlueCellOfSixBitLevels() throws Exception {
		File picture = TestSupport.photo(dir, "vga.png", 32, 16);
		BufferedImage out = convert("VGA fakemode (fake 18-bit mode)", picture,
				() -> h.ditherCombo.setSelectedItem("3x1 triple width"), "_vgafake");
		int[][] src = TestSupport.pixels(TestSupport.read(picture)), px = TestSupport.pixels(out);
		// With "3x1 triple width", each source pixel becomes three output pixels, so 32 columns
		// become 96.
		assertEquals(96, out.getWidth());
		assertEquals(16, out.getHeight());
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 96; x++) {
				// x % 3 picks the cell's channel: 0 is red (shift 16), 1 green (shift 8), 2 blue
				// (shift 0).
				int shift = 16 - 8 * (x % 3), v = px[y][x] >> shift & 0xff;
				assertEquals("only the cell's own channel", 0, px[y][x] & ~(0xff << shift));
				// v must survive a round trip through 0..63: 130 gives round(32.35) = 32, and 32 *
				// 255 / 63 = 129.5 rounds back to 130.
				assertEquals("a 6-bit level", v, Math.round(Math.round(v * 63 / 255.0) * 255 / 63.0));
				// The cell must be within 2 of that channel of source pixel x / 3.
				assertTrue("the source pixel's channel", Math.abs(v - (src[y][x / 3] >> shift & 0xff)) <= 2);
			}
	}

	@Test
	public void bitDepthReducerUsesOnlyTheLevelsOfItsDepths() throws Exception {
		File picture = TestSupport.photo(dir, "reduce.png", 32, 16);
		BufferedImage out = convert("Color bit depth reducer", picture, () -> {
			h.redDepthSpinner.setValue(1);
			h.greenDepthSpinner.setValue(2);
			h.blueDepthSpinner.setValue(3);
			h.ditherCombo.setSelectedItem("Floyd\u2013Steinberg");
		}, "_reduced");
		int[] bits = { 1, 2, 3 };
		for (int[] row : TestSupport.pixels(out))
			for (int p : row)
				for (int c = 0; c < 3; c++) {
					// Depths 1, 2 and 3 give 1, 3 and 7 steps. For green, 85 * 3 / 255 = 1 step
					// maps back to 85, so it passes.
					int v = p >> (16 - 8 * c) & 0xff, levels = (1 << bits[c]) - 1;
					assertEquals(v, Math.round(Math.round(v * levels / 255.0) * 255.0 / levels));
				}
		// More than 4 colours shows that dithering mixes the levels rather than collapsing them.
		assertTrue(TestSupport.colours(out) > 4);
	}

	@Test
	public void customModeKeepsToItsColourLimit() throws Exception {
		File picture = TestSupport.photo(dir, "custom.png", 32, 16);
		BufferedImage out = convert("Custom mode", picture, () -> {
			h.colorLimitSpinner.setValue(6);
			h.ditherCombo.setSelectedItem("Bayer 8x8 (ordered)");
		}, "_custom");
		int colours = TestSupport.colours(out);
		// At least 2 and at most the 6 set on colorLimitSpinner.
		assertTrue(colours + " colours", colours >= 2 && colours <= 6);
	}

	@Test
	public void interlacedWritesTheOddAndTheEvenRows() throws Exception {
		// An odd height of 15 gives 8 even rows (0, 2 .. 14) and 7 odd ones (1 .. 13).
		File picture = TestSupport.photo(dir, "lace.png", 32, 15);
		// The returned "_interlaced" PNG holds the odd rows; the even ones are in a file with
		// "_even" appended.
		BufferedImage odd = convert("Interlaced - split to odd and even lines", picture, () -> {
		}, "_interlaced");
		BufferedImage even = TestSupport.read(new File(dir, "lace_interlaced_even.png"));
		int[][] src = TestSupport.pixels(TestSupport.read(picture));
		int[][] o = TestSupport.pixels(odd), e = TestSupport.pixels(even);
		assertEquals(7, o.length);
		assertEquals(8, e.length);
		for (int y = 0; y < 15; y++)
			assertEquals(java.util.Arrays.toString(src[y]), java.util.Arrays.toString((y % 2 == 1 ? o : e)[y / 2]));
	}

	@Test
	public void msxYjkGroupsOfFourShareJAndK() throws Exception {
		File picture = TestSupport.photo(dir, "yjk.png", 32, 8);
		int[][] px = TestSupport.pixels(convert("MSX2+ screen 12 - 19268-color YJK (experimental)", picture, () -> {
		}, "_yjk"));
		for (int y = 0; y < 8; y++)
			for (int x0 = 0; x0 < 32; x0 += 4) {
				boolean shared = false;
				// Tries every J and K in -32..31 until one pair fits all four pixels of the group;
				// the loops end at the first fit.
				for (int j = -32; j < 32 && !shared; j++)
					for (int k = -32; k < 32 && !shared; k++) {
						shared = true;
						for (int i = 0; i < 4 && shared; i++)
							shared = shows(px[y][x0 + i], j, k);
					}
				assertTrue("group at " + x0 + "," + y, shared);
			}
	}

	/** Whether some 5-bit Y gives the pixel with this J and K (R = Y+J, G = Y+K, B = 5/4 Y - J/2 - K/4). */
	private static boolean shows(int p, int j, int k) {
		// Scales each 8-bit channel to a 5-bit level: 255 becomes 31 and 128 becomes 16.
		int r = (int) Math.round((p >> 16 & 0xff) * 31 / 255.0), g = (int) Math.round((p >> 8 & 0xff) * 31 / 255.0),
				b = (int) Math.round((p & 0xff) * 31 / 255.0);
		for (int y = 0; y < 32; y++)
			if (r == Math.max(0, Math.min(31, y + j)) && g == Math.max(0, Math.min(31, y + k))
					&& b == Math.max(0, Math.min(31, (5 * y - 2 * j - k) >> 2)))
				return true;
		return false;
	}
}
