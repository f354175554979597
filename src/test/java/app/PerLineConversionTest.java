/*
 * Checks the per-line palette modes, where each row may have its own colours. The Amiga modes
 * write an IFF with a PCHG chunk of palette changes, while Atari writes only a PNG. check() gives
 * the shared verdict: colours per row, Atari colours only, and an Amiga IFF that, decoded with its
 * line palettes, equals the PNG. The window test also walks every line's palette from linePalettes
 * to bound how many registers change between lines, keep the locked ones fixed, and tell 12-bit
 * from 24-bit colour.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The per-line palette modes (Amiga OCS/AGA Dynamic HiRes/PCHG, Atari 8-bit), from the command line and the window. */
public class PerLineConversionTest {

	@After
	public void closeWindows() throws Exception {
		// Disposes the frames on the event thread after each test, so the next test's window is
		// the only one.
		TestSupport.onEdt(() -> {
			for (Frame f : Frame.getFrames())
				f.dispose();
			return null;
		});
	}

	/**
	 * Checks the PNG base.png: at most count colours a row, only Atari colours for Atari. The
	 * Amiga modes' IFF, with its PCHG changes applied, shows the PNG's pixels; returns it (Atari:
	 * no IFF, null).
	 */
	private static TestSupport.Ilbm check(File dir, String base, int count, boolean atari) throws Exception {
		Set<Integer> atariColours = new HashSet<Integer>();
		// The allowed Atari colours; any row colour outside this set fails an Atari check.
		for (int c : PerLineConversion.ATARI)
			atariColours.add(c);
		int[][] png = TestSupport.pixels(TestSupport.read(new File(dir, base + ".png")));
		for (int y = 0; y < png.length; y++) {
			Set<Integer> row = new HashSet<Integer>();
			for (int p : png[y])
				row.add(p);
			assertTrue(base + " row " + y + " has " + row.size() + " colours", row.size() <= count);
			assertTrue(base + " row " + y, !atari || atariColours.containsAll(row));
		}
		File file = new File(dir, base + ".iff");
		// An IFF must exist exactly for the Amiga modes, so base is the message when one is
		// missing or unexpected.
		assertEquals(base, !atari, file.exists());
		if (atari)
			return null;
		TestSupport.Ilbm iff = TestSupport.showsPng(file, new File(dir, base + ".png"));
		assertTrue(iff.chunks.contains("PCHG"));
		return iff;
	}

	@Test
	public void commandLineGivesEachRowItsOwnPalette() throws Exception {
		File dir = TestSupport.folder();
		TestSupport.photo(dir, "in.png", 48, 32);
		for (String mode : new String[] { "dhires", "atari8" })
			for (String dither : new String[] { null, "dither", "dither_fs", "dither_bayer8x8" }) {
				TestSupport.Run run = dither == null ? TestSupport.commandLine(dir, "in.png", mode)
						: TestSupport.commandLine(dir, "in.png", mode, dither);
				assertTrue(run.output, run.output.contains("Conversion finished."));
				boolean atari = mode.equals("atari8");
				// Atari rows allow 5 colours and Dynamic HiRes rows 16, written as 4 planes.
				TestSupport.Ilbm iff = check(dir, atari ? "in_atari" : "in_dhires", atari ? 5 : 16, atari);
				if (iff != null)
					assertEquals(4, iff.planes);
			}
	}

	@Test
	public void blackBackgroundKeepsRegisterZeroBlackOnEveryLine() throws Exception {
		File dir = TestSupport.folder();
		TestSupport.photo(dir, "in.png", 32, 24);
		TestSupport.commandLine(dir, "in.png", "dhires", "black_bkd", "quant_wu");
		// linePalettes gives 768 ints a line, 256 registers of 3 bytes, so y * 768 is register 0
		// of line y. The OR of its three bytes is 0 only when all three are.
		int[] lines = check(dir, "in_dhires", 16, false).linePalettes();
		for (int y = 0; y < 24; y++)
			assertEquals("line " + y, 0, lines[y * 768] | lines[y * 768 + 1] | lines[y * 768 + 2]);
	}

	@Test
	public void windowModesKeepTheirColoursAndLimits() throws Exception {
		File dir = TestSupport.folder();
		File in = TestSupport.photo(dir, "in.png", 48, 32);
		HAM_convert h = TestSupport.window(dir);
		String ocs = "Amiga OCS Dynamic HiRes/PCHG software mode", aga = "Amiga AGA Dynamic HiRes/PCHG software mode";
		// mode label, colours-per-line index (-1: as the mode sets it), colours a line, suffix
		Object[][] cases = { { ocs, 0, 4, "_dhires" }, { ocs, 4, 64, "_dhires" }, { ocs, 2, 16, "_dhires" },
				{ aga, 0, 4, "_agadhires" }, { aga, 2, 16, "_agadhires" },
				{ "Atari 8-bit 5 colors per line", -1, 5, "_atari" }, { "Atari 8-bit 4 colors per line", -1, 4, "_atari" } };
		for (Object[] c : cases) {
			TestSupport.mode(h, (String) c[0]);
			// Index -1 leaves lineColorsCombo as the mode sets it; the Atari rows rely on this.
			int index = (Integer) c[1], count = (Integer) c[2];
			TestSupport.onEdt(() -> {
				if (index >= 0)
					h.lineColorsCombo.setSelectedIndex(index);
				h.interactiveCheck.setSelected(false);
				h.fileListModel.clear();
				h.fileListModel.addElement(in.getPath());
				return null;
			});
			// Read after the mode is set: the index 5 set by TestSupport.window allows 6 changed
			// registers a line, and locked is the number of registers that may never change.
			int modifications = h.diversityCombo.getSelectedIndex() + 1, locked = h.lockedColorsCombo.getSelectedIndex();
			TestSupport.click(h.convertButton);
			TestSupport.waitForWorker(h);
			String what = c[0] + ", " + count + " colours";
			TestSupport.Ilbm iff = check(dir, "in" + c[3], count, index < 0);
			if (iff == null)
				continue;
			boolean ehb = count == 64;
			// 64 colours a line is EHB: the upper 32 are half-brite copies of the first 32, so
			// only 32 registers are compared.
			int registers = ehb ? 32 : count;
			assertEquals(what, Integer.numberOfTrailingZeros(count), iff.planes);
			assertEquals(what, ehb, (iff.camg & 0x80) != 0);
			// at most `modifications` registers change from a line to the next, the locked ones never
			int[] lines = iff.linePalettes();
			boolean twelveBit = true;
			for (int y = 0; y < 32; y++) {
				int changed = 0;
				for (int r = 0; r < registers; r++) {
					boolean same = true;
					for (int k = 0; k < 3; k++) {
						int v = lines[y * 768 + r * 3 + k];
						// A channel is 12-bit when it is a 4-bit level times 17, such as 0x88 = 8
						// * 17; one value outside that clears the flag for the whole file.
						twelveBit &= v % 17 == 0;
						same &= y == 0 || v == lines[(y - 1) * 768 + r * 3 + k];
						if (r < locked)
							assertEquals(what + " locked register " + r, lines[r * 3 + k], v);
					}
					changed += same ? 0 : 1;
				}
				assertTrue(what + " line " + y + " changes " + changed, changed <= modifications);
			}
			// OCS and EHB colours have 12 bits, AGA's 24
			assertEquals(what, c[0] == ocs || ehb, twelveBit);
		}
	}
}
