/*
 * Starts the program the ways a user can: without arguments through CommandLineStartup, with every
 * entry of the mode list, with command lines it must refuse, and through Customizer's own main.
 * start() points user.home at a temporary folder, so the settings file written on the first start
 * decides where a second start opens.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.After;
import org.junit.Test;

/** Start: the window without arguments, every mode of the window, the refusals of the command line, Customizer. */
public class StartupTest {

	@After
	public void closeWindows() throws Exception {
		TestSupport.closeWindows();
	}

	/** The converter's frame shown by CommandLineStartup without arguments. */
	private static JFrame start(File home) throws Exception {
		// Set before the program runs, so the .ham_convert settings file is read from and written
		// to this folder.
		System.setProperty("user.home", home.getPath());
		return TestSupport.onEdt(() -> {
			new CommandLineStartup(new String[0]).run();
			// Returns the first showing frame whose title starts with HAM_convert, or null when
			// none does.
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f.getTitle().startsWith("HAM_convert"))
					return (JFrame) f;
			return null;
		});
	}

	private static JTabbedPane tabs(JFrame frame) {
		// The tab pane sits in the CENTER of the content pane's BorderLayout.
		return (JTabbedPane) ((java.awt.BorderLayout) frame.getContentPane().getLayout())
				.getLayoutComponent(java.awt.BorderLayout.CENTER);
	}

	@Test
	public void windowOpensCentredOnTheFirstTabOnlyTheFirstTime() throws Exception {
		File home = TestSupport.folder();
		JFrame first = start(home);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Point at = first.getLocation();
		// Centred on the screen to within one pixel.
		assertEquals((screen.width - first.getWidth()) / 2, at.x, 1);
		assertEquals((screen.height - first.getHeight()) / 2, at.y, 1);
		assertTrue(first.getContentPane().getWidth() >= 494 && first.getContentPane().getHeight() >= 639);
		assertEquals(0, tabs(first).getSelectedIndex());
		assertTrue(new File(home, ".ham_convert").exists());
		// Closing and starting again with the same home finds the settings file, so the second tab
		// opens.
		closeWindows();
		assertEquals(1, tabs(start(home)).getSelectedIndex());
	}

	@Test
	public void everyModeReconfiguresTheControls() throws Exception {
		HAM_convert h = TestSupport.window(TestSupport.folder());
		int modes = h.modeCombo.getItemCount();
		// 39 entries but 38 distinct mode numbers, so two labels share a number.
		assertEquals(39, modes);
		assertEquals("Amiga OCS Dynamic HiRes/PCHG software mode", h.modeCombo.getItemAt(12));
		java.util.Set<Integer> numbers = new java.util.HashSet<Integer>();
		for (int i = 0; i < modes; i++) {
			final int index = i;
			TestSupport.onEdt(() -> {
				h.modeCombo.setSelectedIndex(index);
				return null;
			});
			numbers.add(h.mode);
			// Modes 22, 34, 35 and 37 are the per-line ones; only they show lineColorsCombo.
			boolean perLine = h.mode == 22 || h.mode == 37 || h.mode == 34 || h.mode == 35;
			assertEquals(h.modeCombo.getItemAt(i), perLine, h.perLinePaletteMode);
			assertEquals(perLine, h.lineColorsCombo.isVisible());
			assertEquals(h.mode == 2, h.ham10);
			// Mode 2 is ham10, and it never has IFF saving enabled.
			assertFalse(h.iffSaveBox.isEnabled() && h.mode == 2);
		}
		assertEquals(38, numbers.size());
		// from Atari's "5 total" back to an Amiga per-line mode
		TestSupport.mode(h, "Atari 8-bit 5 colors per line");
		TestSupport.mode(h, "Amiga OCS Dynamic HiRes/PCHG software mode");
		assertEquals(22, h.mode);
	}

	@Test
	public void commandLineRefusesWhatItCannotDo() throws Exception {
		File dir = TestSupport.folder();
		TestSupport.photo(dir, "in.png", 16, 8);
		// The threads bound in the message is the machine's processor count.
		int cores = Runtime.getRuntime().availableProcessors();
		String[][] cases = { { "Mode parameter missing", "in.png" }, { "Unrecognized mode: ham7", "in.png", "ham7" },
				{ "Unrecognized parameter: sharpen", "in.png", "ocs16", "sharpen" },
				{ "Supported propagation values: 0-100", "in.png", "ocs16", "propagation_101" },
				{ "Supported CPU threads: 1-" + cores, "in.png", "ocs16", "threads_0" },
				{ "File missing.png not found.", "missing.png", "ocs16" } };
		for (String[] c : cases) {
			TestSupport.Run run = TestSupport.commandLine(dir, java.util.Arrays.copyOfRange(c, 1, c.length));
			assertTrue(run.output, run.output.contains(c[0]));
			// Each refusal is printed, yet the process still exits with 0.
			assertEquals(0, run.exit);
		}
		assertFalse(new File(dir, "in_ocs16.png").exists());
	}

	@Test
	public void customizerOpensItsOwnWindow() throws Exception {
		Customizer.main(new String[0]);
		// Polls 100 times at 100 ms, about 10 s, for a showing Customizer frame.
		for (int i = 0; i < 100; i++) {
			boolean shown = TestSupport.onEdt(() -> {
				for (Frame f : Frame.getFrames())
					if (f instanceof Customizer && f.isShowing())
						return true;
				return false;
			});
			if (shown)
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("no Customizer window");
	}
}
