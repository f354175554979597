/*
 * Tests that drive a HAM_convert window through TestSupport and check its fields, labels, palette
 * arrays and the files a conversion writes. Work on Swing components runs on the event thread
 * through edt. A click that may open a modal dialog runs on its own thread, kept in pending. The
 * test then finds the dialog, acts on it and closes it, and joins pending, so the click has
 * finished before the test asserts anything. Each test builds its window on a fresh folder, and
 * closeWindows runs after each test.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

/** The window's own jobs: file list, Browse and size preview, swatches, external palette, links, news, toggles. */
public class WindowJobsTest {

	/** The thread of the last click that may have opened a modal dialog. */
	private Thread pending;

	/**
	 * Runs after every test, passed or failed, so no window or dialog from one test is still open
	 * when the next one starts.
	 */
	@After
	public void closeWindows() throws Exception {
		TestSupport.closeWindows();
	}

	private static void edt(Runnable code) throws Exception {
		// Wraps the Runnable as a value-returning call that yields null, so code with no result
		// can use the same onEdt helper.
		TestSupport.onEdt(() -> {
			code.run();
			return null;
		});
	}

	/** Clicks c on its own thread, as a click that opens a modal dialog returns only when it closes. */
	private void clickLater(Component c) {
		// The FutureTask catches any exception the click throws, so it stays inside the task and
		// does not end the thread with an uncaught error.
		pending = new Thread(new FutureTask<Object>(() -> {
			TestSupport.click(c);
			return null;
		}));
		pending.start();
	}

	/** True when a click on c returns at once, opening no modal dialog. */
	private boolean clickReturns(Component c) throws Exception {
		clickLater(c);
		// Waits at most two seconds; a thread still alive after that is taken to be blocked by a
		// modal dialog.
		pending.join(2000);
		return !pending.isAlive();
	}

	private static <T> T find(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			// Depth-first search in component order. A component of the wanted type is returned
			// without looking inside it. The result is null when nothing matches.
			T inner = type.isInstance(c) ? type.cast(c) : c instanceof Container ? find((Container) c, type) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	/** Clicks the button, picks the files in the file chooser it opens and approves; returns the chooser. */
	private JFileChooser choose(Component button, File... files) throws Exception {
		clickLater(button);
		// The dialog is looked up by the look and feel's own open-dialog title, so the lookup does
		// not depend on the language in use.
		JFileChooser chooser = find(TestSupport.dialog(UIManager.getString("FileChooser.openDialogTitleText")),
				JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFiles(files);
			// Approving closes the modal chooser, which lets the blocked click on the pending
			// thread return.
			chooser.approveSelection();
		});
		// Waits for the button's listener to finish handling the chosen files before the caller
		// asserts.
		pending.join(10000);
		return chooser;
	}

	/** Opens PaletteEditor with a click on the swatch. */
	private PaletteEditor editor(HAM_convert h, int swatch) throws Exception {
		// The editor is modal, so the swatch click must not run on the test thread.
		clickLater(h.paletteSwatches[swatch]);
		return (PaletteEditor) TestSupport.dialog("Palette editor");
	}

	private void close(JDialog dialog) throws Exception {
		// Disposing the modal editor releases the click that opened it; the join then waits for
		// that click's listener to finish.
		edt(dialog::dispose);
		pending.join(10000);
	}

	private static void type(JTextField field, String text) throws Exception {
		edt(() -> {
			field.setText(text);
			// setText alone fires no key event, so a synthetic KEY_RELEASED is sent to run the
			// field's key listeners as typing would. The key code is not what matters here.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, KeyEvent.CHAR_UNDEFINED));
		});
	}

	private static String size(HAM_convert h) {
		// Gives for example "64x48", or "-x-" when no picture is loaded.
		return h.newWidthLabel.getText() + "x" + h.newHeightLabel.getText();
	}

	private static void convert(HAM_convert h) throws Exception {
		h.interactiveCheck.setSelected(false);
		TestSupport.click(h.convertButton);
		TestSupport.waitForWorker(h);
	}

	@Test
	public void fileListAddsRemovesAndClearsOnlyWhileItsButtonsAreEnabled() throws Exception {
		File dir = TestSupport.folder();
		File a = TestSupport.photo(dir, "a.png", 8, 8), b = TestSupport.photo(dir, "b.png", 8, 8),
				c = TestSupport.photo(dir, "c.png", 8, 8);
		HAM_convert h = TestSupport.window(dir);
		choose(h.addButton, a, b);
		choose(h.addButton, c);
		// No row is selected yet, so Remove is expected to leave all three entries in place.
		TestSupport.click(h.removeButton);
		assertEquals(Arrays.asList(a.getPath(), b.getPath(), c.getPath()), Collections.list(h.fileListModel.elements()));
		h.fileList.setSelectedIndex(1);
		TestSupport.click(h.removeButton);
		assertEquals(Arrays.asList(a.getPath(), c.getPath()), Collections.list(h.fileListModel.elements()));
		// a running conversion disables the three buttons; their listeners still hear the mouse
		for (JButton button : new JButton[] { h.clearButton, h.addButton, h.removeButton })
			button.setEnabled(false);
		// The buttons are disabled but their listeners still run, so each listener must check the
		// enabled state itself.
		TestSupport.click(h.removeButton);
		TestSupport.click(h.clearButton);
		assertTrue("Add opened its chooser while disabled", clickReturns(h.addButton));
		assertEquals(2, h.fileListModel.size());
		h.clearButton.setEnabled(true);
		TestSupport.click(h.clearButton);
		assertTrue(h.fileListModel.isEmpty());
	}

	@Test
	public void browseLoadsThePictureAndTheSizeControlsPreviewTheOutput() throws Exception {
		File dir = TestSupport.folder();
		File text = new File(dir, "notes.png");
		Files.write(text.toPath(), "not a picture".getBytes());
		HAM_convert h = TestSupport.window(dir);
		choose(h.browseButton, text);
		// A file that cannot be read as a picture leaves both size labels at "-".
		assertEquals("-x-", size(h));
		choose(h.browseButton, TestSupport.photo(dir, "in.png", 64, 48));
		assertEquals("64x48", size(h));

		TestSupport.click(h.pixelSizeRadio);
		assertTrue(h.widthField.isEnabled() && !h.widthPercentField.isEnabled());
		// Switching to pixel size shows the values already in the width and height fields, 320 and
		// 256, not the picture's size.
		assertEquals("320x256", size(h));
		type(h.widthField, "32");
		// With the aspect ratio kept, the height follows the width: 32 * 48 / 64 = 24.
		assertEquals("24", h.heightField.getText());
		assertEquals("32x24", size(h));
		TestSupport.click(h.aspectCheck);
		type(h.heightField, "10");
		assertEquals("32x10", size(h));
		// "x" and " " both count as 1, giving 1x1.
		type(h.widthField, "x"); // empty, non-numeric or non-positive fields count as 1
		type(h.heightField, " ");
		assertEquals("1x1", size(h));

		TestSupport.click(h.percentSizeRadio);
		assertTrue(!h.widthField.isEnabled() && h.widthPercentField.isEnabled());
		TestSupport.click(h.aspectCheck);
		type(h.widthPercentField, "50");
		assertEquals("50", h.heightPercentField.getText());
		// 50 percent of 64x48 is 32x24. With the aspect check ticked again, the height percent
		// follows the width percent.
		assertEquals("32x24", size(h));
		type(h.heightPercentField, "150");
		// 150 percent, copied to both axes because of the aspect link, gives 96x72.
		assertEquals("96x72", size(h));
		// Convert takes the browsed picture at the previewed size
		TestSupport.mode(h, "Amiga OCS 16-color indexed");
		convert(h);
		java.awt.image.BufferedImage out = TestSupport.read(new File(dir, "in_ocs16.png"));
		assertEquals("96x72", out.getWidth() + "x" + out.getHeight());
		assertSame("Convert", h.convertButton.getText()); // the literal ConvertButtonListener compares
	}

	@Test
	public void swatchUpdateStoresTheColourAndItsHalfBriteCopyForTheConversion() throws Exception {
		File dir = TestSupport.folder();
		HAM_convert h = TestSupport.window(dir);
		TestSupport.mode(h, "Amiga OCS 64-color EHB");
		PaletteEditor editor = editor(h, 1);
		edt(() -> {
			editor.redSpinner.setValue(0x88);
			editor.greenSpinner.setValue(0x44);
			editor.blueSpinner.setValue(0xff);
		});
		TestSupport.click(TestSupport.button(editor, "Update"));
		close(editor);
		// Palette entry n sits at indices 3n to 3n+2, so swatch 1 uses 3..5. Its half-brite copy,
		// swatch 33, uses 99..101.
		assertArrayEquals(new int[] { 0x88, 0x44, 0xff, 0x44, 0x22, 0x77 },
				new int[] { h.palette[3], h.palette[4], h.palette[5], h.palette[99], h.palette[100], h.palette[101] });
		assertEquals(new Color(0x442277), h.paletteSwatches[33].getBackground());
		// Saving a colour with Update moves the palette source combo to entry 3.
		assertEquals(3, h.paletteSourceCombo.getSelectedIndex());

		h.fileListModel.addElement(TestSupport.photo(dir, "in.png", 32, 16).getPath());
		convert(h);
		int[] cmap = TestSupport.readIff(new File(dir, "in_ehb.iff")).cmap;
		// The written CMAP holds the updated colour as its second entry, at bytes 3..5.
		assertArrayEquals(new int[] { 0x88, 0x44, 0xff }, Arrays.copyOfRange(cmap, 3, 6));
	}

	@Test
	public void editorStepsFollowThePaletteDepthAndClosingWithoutUpdateKeepsThePalette() throws Exception {
		HAM_convert h = TestSupport.window(TestSupport.folder());
		String[] modes = { "Amiga OCS 16-color indexed", "Amiga AGA 64-color indexed" };
		// In the 16-colour OCS mode the spinner steps by 17, and the stored 100 is shown as 0x66
		// (102 = 6 * 17). In the AGA mode the step is 1 and 100 is shown unchanged.
		int[][] valueAndStep = { { 0x66, 17 }, { 100, 1 } };
		for (int m = 0; m < modes.length; m++) {
			TestSupport.mode(h, modes[m]);
			h.palette[6] = 100;
			PaletteEditor editor = editor(h, 2);
			assertEquals(modes[m], valueAndStep[m][0], editor.redSpinner.getValue());
			assertEquals(modes[m], valueAndStep[m][1], ((SpinnerNumberModel) editor.redSpinner.getModel()).getStepSize());
			close(editor);
			// Closing the editor without Update leaves both the palette value and the source
			// selection as they were.
			assertEquals(100, h.palette[6]);
			assertEquals(1, h.paletteSourceCombo.getSelectedIndex());
		}
	}

	@Test
	public void swatchesPastTheModesColourCountStayShut() throws Exception {
		HAM_convert h = TestSupport.window(TestSupport.folder());
		// Each number is the first swatch past what the mode lets the user edit. The EHB mode
		// allows only its 32 base colours, and VIDC1 allows none, so even swatch 0 stays shut.
		Object[][] cases = { { "Amiga OCS 2-color indexed", 2 }, { "Amiga OCS 16-color indexed", 16 },
				{ "Amiga OCS 64-color EHB", 32 }, { "Amiga AGA 128-color indexed", 128 },
				{ "Acorn Archimedes VIDC1 256-color indexed", 0 } };
		for (Object[] c : cases) {
			TestSupport.mode(h, (String) c[0]);
			assertTrue(c[0] + " opened swatch " + c[1], clickReturns(h.paletteSwatches[(Integer) c[1]]));
		}
		TestSupport.mode(h, "Amiga OCS 16-color indexed");
		// With Convert disabled, no swatch opens, not even swatch 0.
		h.convertButton.setEnabled(false); // as during a batch
		assertTrue(clickReturns(h.paletteSwatches[0]));
	}

	/** A minimal IFF file: FORM ILBM with only a CMAP chunk (an even count of bytes). */
	private static File lbm(File dir, int... rgb) throws Exception {
		File file = new File(dir, "pal.lbm");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeBytes("FORM");
			// The FORM size counts "ILBM", "CMAP", the 4-byte chunk length and the colour bytes.
			// For example, 12 colour bytes give 4 + 4 + 4 + 12 = 24.
			out.writeInt(12 + rgb.length);
			out.writeBytes("ILBMCMAP");
			out.writeInt(rgb.length);
			for (int v : rgb)
				out.writeByte(v);
		}
		return file;
	}

	private static HAM_convert externalPaletteWindow(File dir) throws Exception {
		HAM_convert h = TestSupport.window(dir);
		TestSupport.mode(h, "Amiga OCS 4-color indexed");
		// The external palette file is then picked with externalPaletteButton.
		edt(() -> h.paletteSourceCombo.setSelectedIndex(2));
		return h;
	}

	@Test
	public void externalPaletteChooserTakesPalIffAndLbmAndTheConversionUsesTheCmap() throws Exception {
		File dir = TestSupport.folder();
		File pal = new File(dir, "two.pal");
		// A JASC-PAL text file: header, version line, a colour count of 2, then one "R G B" line
		// for each colour.
		Files.write(pal.toPath(), "JASC-PAL\r\n0100\r\n2\r\n10 20 30\r\n200 10 10\r\n".getBytes());
		HAM_convert h = externalPaletteWindow(dir);
		JFileChooser chooser = choose(h.externalPaletteButton, pal);
		assertEquals(pal.getPath(), h.externalPaletteField.getText());
		// Only the first three names, which sort before "d", may pass. The filter accepts .pal,
		// .iff and .lbm in any letter case, and rejects .png and a name that only contains ".pal".
		for (String name : new String[] { "a.PAL", "b.iff", "c.Lbm", "d.png", "e.pal.txt" })
			assertEquals(name, name.compareTo("d") < 0, chooser.getFileFilter().accept(new File(dir, name)));

		// Four colours: black, red, green and light grey, the same as the list checked below.
		choose(h.externalPaletteButton, lbm(dir, 0, 0, 0, 0xff, 0, 0, 0, 0xff, 0, 0xf0, 0xf0, 0xf0));
		h.fileListModel.addElement(TestSupport.photo(dir, "in.png", 32, 16).getPath());
		convert(h);
		List<Integer> cmap = Arrays.asList(0x000000, 0xff0000, 0x00ff00, 0xf0f0f0);
		for (int[] row : TestSupport.pixels(TestSupport.read(new File(dir, "in_ocs4.png"))))
			for (int p : row)
				assertTrue(Integer.toHexString(p), cmap.contains(p));
		for (int i = 0; i < 4; i++)
			assertEquals(new Color(cmap.get(i)), h.paletteSwatches[i].getBackground());
	}

	@Test
	public void choosingAnExternalPaletteShowsItInTheSwatches() throws Exception {
		File dir = TestSupport.folder();
		HAM_convert h = externalPaletteWindow(dir);
		// Six bytes hold two colours; the first one is 0x123456.
		choose(h.externalPaletteButton, lbm(dir, 0x12, 0x34, 0x56, 0, 0, 0));
		// Running an empty task on the event thread lets work already queued there finish before
		// the swatch is read.
		edt(() -> { });
		assertArrayEquals(new int[] { 0x12, 0x34, 0x56 }, Arrays.copyOf(h.palette, 3));
		assertEquals(new Color(0x123456), h.paletteSwatches[0].getBackground());
	}

	@Test
	public void aMalformedPaletteIsReportedAndTheConversionGoesOn() throws Exception {
		File dir = TestSupport.folder();
		File pal = new File(dir, "short.pal");
		// The header promises 4 colours but only one colour line follows.
		Files.write(pal.toPath(), "JASC-PAL\r\n0100\r\n4\r\n1 2 3\r\n".getBytes());
		HAM_convert h = externalPaletteWindow(dir);
		choose(h.externalPaletteButton, pal);
		h.fileListModel.addElement(TestSupport.photo(dir, "in.png", 32, 16).getPath());
		convert(h);
		assertTrue(new File(dir, "in_ocs4.png").exists());
		// The Batch button being enabled again shows that the conversion ran to its end despite
		// the bad palette.
		assertTrue(h.batchButton.isEnabled());
	}

	/**
	 * The timeout turns a blocking link click into a failure instead of a hung test run.
	 */
	@Test(timeout = 30000)
	public void linksNeitherThrowNorBlock() throws Exception {
		HAM_convert h = TestSupport.window(TestSupport.folder());
		// Every credits component is treated as a label. The one that mentions news is skipped
		// because it opens a modal dialog.
		for (Component c : h.creditsTab.getComponents())
			if (!((JLabel) c).getText().contains("news"))
				TestSupport.click(c);
		TestSupport.click(h.statusLabel);
	}

	/** The message of the News dialog, which is then closed. */
	private static String news() throws Exception {
		JDialog dialog = TestSupport.dialog("News");
		// The option pane's message is read on the event thread.
		String text = TestSupport.onEdt(() -> find(dialog, JOptionPane.class).getMessage().toString());
		edt(dialog::dispose);
		return text;
	}

	@Test
	public void newsCheckShowsTheTextAtTheNewsAddressOrWhyItFailed() throws Exception {
		HAM_convert h = TestSupport.window(TestSupport.folder());
		try {
			// The news address is read from this system property, here pointing at a local file.
			System.setProperty("ham_convert.news", new File("stubs/news.txt").toURI().toString());
			TestSupport.click(h.creditsTab.getComponent(5));
			assertTrue(news().contains("No news today."));
			// Nothing is expected to listen on port 1 of the loopback address, so the read fails
			// and the failure text is shown.
			System.setProperty("ham_convert.news", "http://127.0.0.1:1/news");
			// The first item of the fourth menu starts the same news check as the credits label.
			TestSupport.click(h.frame.getJMenuBar().getMenu(3).getItem(0));
			assertTrue(news().startsWith("News check failed: http://127.0.0.1:1/news cannot be read"));
		} finally {
			// Cleared so that later tests use the default news address.
			System.clearProperty("ham_convert.news");
		}
	}

	@Test
	public void togglesKeepTheirFlagsAndShowBoldWhileSelected() throws Exception {
		HAM_convert h = TestSupport.window(TestSupport.folder());
		// Each pass clicks every toggle once: the first pass switches them from their start state,
		// the second switches them back. The IFF switch starts selected, so its flag runs opposite
		// to the others.
		for (boolean on : new boolean[] { true, false }) {
			for (AbstractButton b : new AbstractButton[] { h.alphaCheck, h.gammaCheck, h.extensiveCheck, h.hamMapBox,
					h.iffSaveBox, h.hiresBox, h.laceBox })
				TestSupport.click(b);
			assertArrayEquals(new boolean[] { on, on, on, on, !on },
					new boolean[] { h.alphaFlag, h.gammaFlag, h.extensiveFlag, h.saveHamMap, h.saveIff });
			for (AbstractButton b : new AbstractButton[] { h.hamMapBox, h.hiresBox, h.laceBox })
				assertEquals(b.getText(), on, b.getFont().isBold());
			assertEquals(!on, h.iffSaveBox.getFont().isBold());
		}
		// In this mode the IFF switch is disabled, so clicking it must not change saveIff, which
		// the second pass left true.
		TestSupport.mode(h, "Amiga AAA HAM10"); // writes no IFF: the disabled IFF switch keeps its flag
		TestSupport.click(h.iffSaveBox);
		assertTrue(h.saveIff);
	}
}
