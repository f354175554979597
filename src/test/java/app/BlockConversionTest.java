package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The block modes converted from the window: the colours of each block and where they come from. */
public class BlockConversionTest {

	private File dir;
	private HAM_convert h;
	private File picture;

	@Before
	public void setUp() throws Exception {
		dir = TestSupport.folder();
		h = TestSupport.window(dir);
		// colourful noise, so that every block wants more colours than it may have
		picture = TestSupport.picture(dir, "noise.png", 32, 16, BlockConversionTest::noise);
		TestSupport.onEdt(() -> {
			h.interactiveCheck.setSelected(false);
			// palette() reads the .pal file written beside each picture.
			h.savePaletteItem.setSelected(true);
			return null;
		});
	}

	private static int noise(int x, int y) {
		// Each channel mixes x and y differently modulo 256, so neighbouring pixels differ in all
		// three channels.
		return (x * 97 + y * 57) % 256 << 16 | (x * 31 + y * 113) % 256 << 8 | (x * y * 7 + y * 41) % 256;
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.onEdt(() -> {
			h.frame.dispose();
			return null;
		});
	}

	/**
	 * Converts the picture in the mode (null: the mode in use) with the dither list entry (-1: no
	 * dithering).
	 */
	private void convert(String mode, int dither) throws Exception {
		// null keeps the mode already chosen, as the second ZX conversion does after changing the
		// palette choice.
		if (mode != null)
			TestSupport.mode(h, mode);
		TestSupport.onEdt(() -> {
			// a plain click: TestSupport.click would toggle the check box twice
			if (dither >= 0 && !h.ditherEnabled)
				TestSupport.button(h.frame.getContentPane(), "Dithering").doClick(0);
			if (dither >= 0)
				h.ditherCombo.setSelectedIndex(dither);
			return null;
		});
		TestSupport.convert(h, picture);
	}

	/** The colours of the JASC palette written beside the picture. */
	private List<Integer> palette(String suffix) throws Exception {
		List<String> lines = Files.readAllLines(new File(dir, "noise" + suffix + ".pal").toPath());
		List<Integer> colours = new ArrayList<Integer>();
		for (String line : lines.subList(3, 3 + Integer.parseInt(lines.get(2).trim()))) {
			String[] rgb = line.trim().split(" ");
			colours.add(Integer.parseInt(rgb[0]) << 16 | Integer.parseInt(rgb[1]) << 8 | Integer.parseInt(rgb[2]));
		}
		return colours;
	}

	/** The colour sets of the bw x bh blocks of the picture (pixels [y][x]). */
	private static List<Set<Integer>> regions(int[][] px, int bw, int bh) {
		List<Set<Integer>> blocks = new ArrayList<Set<Integer>>();
		for (int by = 0; by < px.length; by += bh)
			for (int bx = 0; bx < px[0].length; bx += bw) {
				Set<Integer> colours = new HashSet<Integer>();
				// The min cuts the right and bottom blocks short when the size is not a multiple
				// of the block.
				for (int y = by; y < Math.min(px.length, by + bh); y++)
					for (int x = bx; x < Math.min(px[0].length, bx + bw); x++)
						colours.add(px[y][x]);
				blocks.add(colours);
			}
		return blocks;
	}

	private int[][] result(String suffix) throws Exception {
		return TestSupport.pixels(TestSupport.read(new File(dir, "noise" + suffix + ".png")));
	}

	/**
	 * The colour sets of the bw x bh blocks of the result, checking that each holds at most max
	 * colours, all from the palette written with it, and (wide) that pixels come in equal pairs.
	 */
	private List<Set<Integer>> blocks(String suffix, int paletteSize, int bw, int bh, int max, boolean wide)
			throws Exception {
		List<Integer> palette = palette(suffix);
		assertEquals(suffix, paletteSize, palette.size());
		int[][] px = result(suffix);
		for (int y = 0; y < px.length; y++)
			for (int x = 0; x < px[0].length; x++) {
				assertTrue(suffix + " colour not in the palette at " + x + "," + y, palette.contains(px[y][x]));
				// Pairs start at even columns, so each odd pixel must equal its left neighbour.
				if (wide && x % 2 == 1)
					assertEquals(suffix + " pixel pair at " + x + "," + y, px[y][x - 1], px[y][x]);
			}
		List<Set<Integer>> blocks = regions(px, bw, bh);
		for (Set<Integer> block : blocks)
			assertTrue(suffix + " block with " + block.size() + " colours", block.size() <= max);
		return blocks;
	}

	@Test
	public void eachPlatformKeepsEveryBlockToItsColoursFromItsPalette() throws Exception {
		// mode, suffix, palette size, block width and height in pixels, colours per block, and one
		// colour of the platform's published palette
		Object[][] modes = { { "C64 - 2 colors per 8x1 block", "_c64", 16, 8, 1, 2, 0x68372B },
				{ "Commodore Plus/4 - 2 colors per 8x2 block", "_plus4", 121, 8, 2, 2, 0x6C6CDE },
				{ "Commodore Plus/4 - 4 colors per 4x8 block", "_plus4", 121, 8, 8, 4, 0x6C6CDE },
				{ "MSX screen 2 - 2 colors per 8x1 block", "_msx", 15, 8, 1, 2, 0x21C842 },
				{ "Robotron KC85/4  - 2 colors per 8x1 block", "_kc85", 16, 8, 1, 2, 0xA000FF },
				{ "Oric - 2 colors per 6x1 block", "_oric", 8, 6, 1, 2, 0xFF00FF } };
		for (Object[] m : modes) {
			String suffix = (String) m[1];
			int bw = (Integer) m[3], bh = (Integer) m[4], max = (Integer) m[5];
			convert((String) m[0], -1);
			// max == 4 marks the 4-colour modes, whose pixels are double width: a 4x8 block is 8
			// picture pixels wide, hence bw 8.
			blocks(suffix, (Integer) m[2], bw, bh, max, max == 4);
			assertTrue(suffix + " palette", palette(suffix).contains(m[6]));
			// each block has its own colours: taller cells gather more
			int most = 0;
			// This counts colours over 8-line cells whatever the block height. Where blocks are
			// fewer than 8 lines, a cell spans several blocks with their own colours and should
			// hold more than max; for 8-line blocks the check passes without it.
			for (Set<Integer> cell : regions(result(suffix), bw, 8))
				most = Math.max(most, cell.size());
			assertTrue(suffix + " blocks are " + bh + " lines high", bh == 8 || most > max);
		}
	}

	/** A ZX Spectrum colour at BRIGHT 1 has a full channel; BRIGHT 0 ones stop at 0xD7. */
	private static boolean bright(int rgb) {
		return (rgb >> 16 & 0xff) == 0xff || (rgb >> 8 & 0xff) == 0xff || (rgb & 0xff) == 0xff;
	}

	@Test
	public void zxBlocksNeverMixBrightAndFollowTheZxPaletteChoice() throws Exception {
		// the top blocks hold bright red beside dark blue, nearest to blue at BRIGHT 0
		picture = TestSupport.picture(dir, "noise.png", 32, 16,
				(x, y) -> y >= 8 ? noise(x, y) : x % 8 < 4 ? 0xFF0000 : 0x0000C0);
		convert("ZX Spectrum 8x2", 2);
		int mixed = 0;
		for (Set<Integer> block : blocks("_zx", 15, 8, 2, 2, false)) {
			boolean normal = false, brightOnes = false;
			for (int c : block) {
				// Black counts as neither brightness, so a block of black and one other colour
				// passes.
				normal |= c != 0 && !bright(c);
				brightOnes |= bright(c);
			}
			assertTrue("a block mixes BRIGHT 0 and 1: " + block, !(normal && brightOnes));
			mixed += block.size() == 2 ? 1 : 0;
		}
		assertTrue("Floyd-Steinberg used two colours in some blocks", mixed > 0);

		TestSupport.onEdt(() -> {
			// This is the ZX palette choice the loop below checks: only black and BRIGHT 1 colours
			// may remain.
			h.diversityCombo.setSelectedIndex(2);
			return null;
		});
		convert(null, 2);
		for (Set<Integer> block : blocks("_zx", 15, 8, 2, 2, false))
			for (int c : block)
				assertTrue("bright1 only, found " + Integer.toHexString(c), c == 0 || bright(c));
	}

	@Test
	public void c64MulticolourSharesOneBackgroundAndDoublesPixels() throws Exception {
		convert("C64 - 4 colors per 4x8 block", 0);
		List<Set<Integer>> blocks = blocks("_c64", 16, 8, 8, 4, true);
		boolean shared = false;
		// Each palette colour is tried as the common background; one fits when every block has at
		// most 3 colours besides it.
		for (int background : palette("_c64")) {
			boolean fits = true;
			for (Set<Integer> block : blocks) {
				Set<Integer> own = new HashSet<Integer>(block);
				own.remove(background);
				fits &= own.size() <= 3;
			}
			shared |= fits;
		}
		assertTrue("no colour serves as the background of every block", shared);
		int four = 0;
		for (Set<Integer> block : blocks)
			four += block.size() == 4 ? 1 : 0;
		assertTrue("the blocks use their 4 colours", four > 0);
	}
}
