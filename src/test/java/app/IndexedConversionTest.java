/*
 * Checks the indexed Amiga and Archimedes modes end to end. Command-line tests start the program
 * as its own process through TestSupport. Window tests build a HAM_convert, pick a mode and press
 * its buttons on the event thread. Most checks read the written IFF back, decode it as the machine
 * shows it, and require it to equal the PNG written beside it before they test header values,
 * palette entries or colour counts. Each test works in a fresh temporary folder, and the @After
 * hook disposes every window so later dialog and frame searches find nothing left over.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Test;

/** The indexed Amiga and Archimedes modes, from the command line and from the window. */
public class IndexedConversionTest {

	/**
	 * Runs after every test, failing ones included, so a dialog or frame left open cannot be found
	 * by the next test's searches.
	 */
	@After
	public void closeWindows() throws Exception {
		TestSupport.closeWindows();
	}

	/** The IFF decodes to the PNG's pixels; returns it. */
	private static TestSupport.Ilbm sameAsPng(File dir, String base) throws Exception {
		// Both files share the base name: base "in_ocs16" compares in_ocs16.iff with in_ocs16.png.
		// showsPng fails on a mismatch, so callers only get an IFF whose decoded pixels equal the
		// PNG's.
		return TestSupport.showsPng(new File(dir, base + ".iff"), new File(dir, base + ".png"));
	}

	@Test
	public void commandLineWritesEachIndexedFamily() throws Exception {
		File dir = TestSupport.folder();
		TestSupport.photo(dir, "in.png", 48, 32);
		// Each row holds the mode argument, the output suffix and the colour limit. The limit is a
		// power of two, so its trailing zero count is the plane count: 16 gives 4 planes and 64
		// gives 6.
		String[][] modes = { { "ocs16", "_ocs16", "16" }, { "ehb", "_ehb", "64" }, { "aga64", "_aga64", "64" } };
		for (String[] m : modes) {
			TestSupport.Run run = TestSupport.commandLine(dir, "in.png", m[0]);
			assertTrue(run.output, run.output.contains("Conversion finished."));
			TestSupport.Ilbm iff = sameAsPng(dir, "in" + m[1]);
			int colours = Integer.parseInt(m[2]);
			assertTrue(TestSupport.colours(TestSupport.read(new File(dir, "in" + m[1] + ".png"))) <= colours);
			assertEquals(Integer.numberOfTrailingZeros(colours), iff.planes);
			// aga64 also has 64 colours and 6 planes, but only ehb may set CAMG bit 0x80, which
			// tells the two 64-colour families apart.
			assertEquals(m[0].equals("ehb"), (iff.camg & 0x80) != 0);
			// Compression 1 is the run-length BODY that readIff unpacks; it is what a run without
			// norle writes.
			assertEquals(1, iff.compression);
		}
		for (String m : new String[] { "ocs4", "ehb" }) {
			TestSupport.commandLine(dir, "in.png", m, "black_bkd");
			// With black_bkd, the first palette entry's red, green and blue bytes must all be
			// zero.
			assertArrayEquals(new int[3], Arrays.copyOf(sameAsPng(dir, "in_" + m).cmap, 3));
		}
		// nopng suppresses the PNG and norle stores the BODY unpacked (compression 0), so the IFF
		// is read on its own with readIff rather than compared.
		TestSupport.commandLine(dir, "in.png", "ocs8", "nopng", "norle");
		assertFalse(new File(dir, "in_ocs8.png").exists());
		assertEquals(0, TestSupport.readIff(new File(dir, "in_ocs8.iff")).compression);
	}

	@Test
	public void commandLineConvertsEveryPictureOfAList() throws Exception {
		File dir = TestSupport.folder();
		TestSupport.photo(dir, "a.png", 16, 16);
		TestSupport.photo(dir, "b.png", 24, 8);
		// One full path a line; both pictures have different sizes, so the list does not depend on
		// matching dimensions.
		Files.write(new File(dir, "list.txt").toPath(), (new File(dir, "a.png") + "\n" + new File(dir, "b.png") + "\n").getBytes());
		// Passing the list instead of a picture converts each file it names, writing a_ehb and
		// b_ehb beside the sources.
		TestSupport.Run run = TestSupport.commandLine(dir, "list.txt", "ehb_animation");
		assertEquals(0, run.exit);
		// the animation profile keeps the first picture's palette for the others
		assertArrayEquals(sameAsPng(dir, "a_ehb").cmap, sameAsPng(dir, "b_ehb").cmap);
	}

	@Test
	public void convertThenTheDialogsChoices() throws Exception {
		File dir = TestSupport.folder();
		HAM_convert h = TestSupport.window(dir);
		TestSupport.mode(h, "Amiga OCS 16-color indexed");
		h.fileListModel.addElement(TestSupport.photo(dir, "in.png", 32, 16).getPath());
		TestSupport.click(h.convertButton);
		// The conversion runs on the worker thread, so this polls up to 20 s for the Completed
		// dialog.
		JDialog dialog = TestSupport.dialog("Completed");
		// The choices are changed on the event thread before OK, so saving sees IFF unticked and
		// palette ticked.
		TestSupport.onEdt(() -> {
			TestSupport.button(dialog, "Save as IFF").setSelected(false);
			TestSupport.button(dialog, "Save palette").setSelected(true);
			TestSupport.button(dialog, "OK").doClick();
			return null;
		});
		TestSupport.waitForWorker(h);
		assertTrue(new File(dir, "in_ocs16.png").exists());
		assertFalse(new File(dir, "in_ocs16.iff").exists());
		String pal = new String(Files.readAllBytes(new File(dir, "in_ocs16.pal").toPath()), "US-ASCII");
		// The palette file starts with the JASC-PAL header, version 0100 and the entry count 16,
		// each line ending in CRLF.
		assertTrue(pal.startsWith("JASC-PAL\r\n0100\r\n16\r\n"));
		// The button text goes back to Convert once the run is over.
		assertEquals("Convert", h.convertButton.getText());
	}

	@Test
	public void startBatchConvertsTheListAndCanBeStopped() throws Exception {
		File dir = TestSupport.folder();
		HAM_convert h = TestSupport.window(dir);
		TestSupport.mode(h, "Amiga OCS 8-color indexed");
		h.fileListModel.addElement(TestSupport.photo(dir, "a.png", 16, 16).getPath());
		h.fileListModel.addElement(TestSupport.photo(dir, "b.png", 16, 8).getPath());
		// Batch converts every list entry without the Completed dialog, giving a_ocs8 and b_ocs8.
		TestSupport.click(h.batchButton);
		TestSupport.waitForWorker(h);
		assertTrue(new File(dir, "a_ocs8.iff").exists() && new File(dir, "b_ocs8.iff").exists());

		for (String name : new String[] { "c.png", "d.png", "e.png" })
			h.fileListModel.addElement(TestSupport.photo(dir, name, 320, 256).getPath());
		TestSupport.click(h.batchButton);
		// Interrupting right after the click stops the batch before the last of the three 320x256
		// pictures is written, and the batch button must be usable again.
		h.worker.interrupt();
		TestSupport.waitForWorker(h);
		assertFalse(new File(dir, "e_ocs8.png").exists());
		assertTrue(TestSupport.enabled(h.batchButton));
	}

	/** The colours of the picture converted in the window with the current settings. */
	private static Set<Integer> convert(HAM_convert h, File picture, String suffix) throws Exception {
		TestSupport.convert(h, picture);
		// Turns dir/in.png into dir/in_ocs4 for suffix "_ocs4"; the output PNG is that base plus
		// ".png".
		String base = picture.getPath().replace(".png", suffix);
		Set<Integer> colours = new HashSet<Integer>();
		for (int[] row : TestSupport.pixels(TestSupport.read(new File(base + ".png"))))
			for (int p : row)
				colours.add(p);
		return colours;
	}

	@Test
	public void paletteSourcesGiveThePaletteTheyName() throws Exception {
		File dir = TestSupport.folder();
		File in = TestSupport.photo(dir, "in.png", 32, 16);
		HAM_convert h = TestSupport.window(dir);
		TestSupport.mode(h, "Amiga OCS 4-color indexed");
		TestSupport.onEdt(() -> {
			// Palette source 0 must give greys only: the loop below requires red, green and blue
			// to be equal in every pixel.
			h.paletteSourceCombo.setSelectedIndex(0);
			return null;
		});
		for (int p : convert(h, in, "_ocs4"))
			assertTrue((p >> 16) == (p & 0xff) && (p >> 8 & 0xff) == (p & 0xff));

		File pal = new File(dir, "four.pal");
		// Four entries; for example, 10 20 30 is 0x0a141e and 250 250 5 is 0xfafa05 in the set
		// below.
		Files.write(pal.toPath(), "JASC-PAL\r\n0100\r\n4\r\n10 20 30\r\n200 10 10\r\n10 200 10\r\n250 250 5\r\n".getBytes());
		TestSupport.onEdt(() -> {
			h.paletteSourceCombo.setSelectedIndex(2);
			h.externalPaletteField.setText(pal.getPath());
			return null;
		});
		// Choosing source 2 enables the path field.
		assertTrue(h.externalPaletteField.isEnabled());
		Set<Integer> external = new HashSet<Integer>(Arrays.asList(0x0a141e, 0xc80a0a, 0x0ac80a, 0xfafa05));
		// containsAll lets the output use fewer colours than the palette, but none outside it.
		assertTrue(external.containsAll(convert(h, in, "_ocs4")));

		int[] swatches = { 0x11, 0x22, 0x33, 0xff, 0xee, 0xdd, 0x00, 0x88, 0x00, 0x44, 0x00, 0xcc };
		// Twelve ints are four RGB triples written into the start of h.palette, which source 3
		// uses; 0x11 0x22 0x33 becomes 0x112233.
		System.arraycopy(swatches, 0, h.palette, 0, swatches.length);
		TestSupport.onEdt(() -> {
			h.paletteSourceCombo.setSelectedIndex(3);
			return null;
		});
		Set<Integer> edited = new HashSet<Integer>(Arrays.asList(0x112233, 0xffeedd, 0x008800, 0x4400cc));
		assertTrue(edited.containsAll(convert(h, in, "_ocs4")));
	}

	@Test
	public void ditheringKeepsTheAverageBrightness() throws Exception {
		File dir = TestSupport.folder();
		// A flat 0x606060 grey, level 96 in each channel.
		File grey = TestSupport.picture(dir, "grey.png", 32, 32, (x, y) -> 0x606060);
		HAM_convert h = TestSupport.window(dir);
		TestSupport.mode(h, "Amiga OCS 2-color indexed");
		TestSupport.onEdt(() -> {
			h.paletteSourceCombo.setSelectedIndex(0);
			return null;
		});
		// Without dithering, a flat picture maps to a single colour.
		assertEquals(1, convert(h, grey, "_ocs2").size());
		// The mouse click toggles the check box on, and index 1 then picks a dithering method.
		TestSupport.click(TestSupport.button(h.frame.getContentPane(), "Dithering"));
		TestSupport.onEdt(() -> {
			h.ditherCombo.setSelectedIndex(1);
			return null;
		});
		convert(h, grey, "_ocs2");
		long sum = 0;
		for (int[] row : TestSupport.pixels(TestSupport.read(new File(dir, "grey_ocs2.png"))))
			for (int p : row)
				sum += p & 0xff;
		// The mean over the 32 * 32 = 1024 pixels must stay within 8 of 96.
		assertEquals(0x60, sum / (32 * 32), 8);
	}

	@Test
	public void archimedesUsesItsTintPattern() throws Exception {
		File dir = TestSupport.folder();
		HAM_convert h = TestSupport.window(dir);
		TestSupport.mode(h, "Acorn Archimedes VIDC1 256-color indexed");
		TestSupport.convert(h, TestSupport.photo(dir, "in.png", 32, 16));
		TestSupport.Ilbm iff = sameAsPng(dir, "in_vidc");
		for (int i = 0; i < 256; i++) {
			// The upper four bits of the index are the tint. Each entry / 17 is a 4-bit level
			// whose high bits carry it: tint bit 0 goes to red bit 3, bits 1 and 2 go to green
			// bits 2 and 3, and bit 3 goes to blue bit 3. For index 0x90, tint 9 sets red bit 3
			// and blue bit 3 and clears green's.
			int tint = i >> 4;
			assertEquals((tint & 1) << 3, iff.cmap[i * 3] / 17 & 8);
			assertEquals((tint & 6) << 1, iff.cmap[i * 3 + 1] / 17 & 12);
			assertEquals(tint & 8, iff.cmap[i * 3 + 2] / 17 & 8);
		}
	}
}
