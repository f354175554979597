package app;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * Helpers of the tests: pictures made on the spot, the command line run as its own process, the
 * window driven through its listeners, and an IFF ILBM reader that decodes the pixels.
 */
final class TestSupport {

	private TestSupport() {
	}

	/** A temporary folder that also serves as the user's home (no settings file yet). */
	static File folder() throws IOException {
		File dir = Files.createTempDirectory("ham_convert").toFile();
		dir.deleteOnExit();
		return dir;
	}

	/** Writes a w x h PNG whose pixel x, y is rgb(x, y). */
	static File picture(File dir, String name, int w, int h, IntBinaryOperator rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, rgb.applyAsInt(x, y));
		File file = new File(dir, name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/** A colourful test picture: two gradients and a diagonal band. */
	static File photo(File dir, String name, int w, int h) throws IOException {
		// Red rises with x and green with y. Blue is 230 inside the band |x-y| < w/4, otherwise
		// (x*y) % 200.
		return picture(dir, name, w, h, (x, y) -> (x * 255 / w) << 16 | (y * 255 / h) << 8
				| (Math.abs(x - y) < w / 4 ? 230 : (x * y) % 200));
	}

	static BufferedImage read(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		assertTrue("missing or unreadable " + file, image != null);
		return image;
	}

	/** The outcome of a command-line run. */
	static final class Run {
		int exit;
		String output;
	}

	/** Runs the program with args in dir, as java -jar would, and waits for it to end. */
	static Run commandLine(File dir, String... args) throws Exception {
		// Under Surefire the test class path is in surefire.test.class.path; elsewhere
		// java.class.path is used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// The child's settings are read and written in dir, not in the real home.
		command.add("-Duser.home=" + dir.getPath());
		command.add("-cp");
		command.add(classPath);
		command.add("app.HAM_convert");
		for (String a : args)
			command.add(a);
		// Error output is merged so a single stream is read. It is drained to its end before
		// waitFor, so the child never blocks on a full pipe.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				text.write(buffer, 0, n);
		}
		assertTrue("the program did not end", p.waitFor(300, TimeUnit.SECONDS));
		Run run = new Run();
		run.exit = p.exitValue();
		run.output = text.toString("UTF-8");
		return run;
	}

	/** Disposes every window the test left open. */
	static void closeWindows() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}

	/** Runs code on the event dispatch thread and returns its result. */
	static <T> T onEdt(Callable<T> code) throws Exception {
		// invokeAndWait takes a Runnable, so the result and any exception pass through one-element
		// arrays, and the exception is rethrown on the caller's thread. Calling this from the
		// event thread itself makes invokeAndWait throw an Error.
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			try {
				result[0] = code.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * Builds the window as the program does at start without arguments (home is the user's home
	 * folder) and shows it.
	 */
	static HAM_convert window(File home) throws Exception {
		System.setProperty("user.home", home.getPath());
		return onEdt(() -> {
			HAM_convert h = new HAM_convert();
			// Opens on tab 0 on a first run, otherwise tab 1, as the program's start does.
			h.tabs.setSelectedIndex(HAM_convert.isFirstRun ? 0 : 1);
			// Every window the tests build starts with these diversity, dither and triple-mode
			// settings.
			h.diversityCombo.setSelectedIndex(5);
			h.ditherCombo.setSelectedIndex(8);
			h.tripleModeBox.setSelected(true);
			h.frame.setVisible(true);
			return h;
		});
	}

	/**
	 * A left click (press, release, click) on the component, as a user's mouse gives it: buttons
	 * toggle and fire their actions, mouse listeners hear the release.
	 */
	static void click(Component c) throws Exception {
		onEdt(() -> {
			// The press carries BUTTON1_DOWN_MASK; the release and click carry none. All three
			// events land at 2,2 with click count 1.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
						id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0, 2, 2, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	/** Selects the mode label in modeCombo, which runs ModeComboListener. */
	static void mode(HAM_convert h, String label) throws Exception {
		onEdt(() -> {
			h.modeCombo.setSelectedItem(label);
			return null;
		});
	}

	/** Waits for the conversion worker to finish. */
	static void waitForWorker(HAM_convert h) throws Exception {
		// join waits up to 300 s. The empty onEdt call then lets events the worker queued run
		// before the test reads the window.
		h.worker.join(300000);
		assertTrue("the conversion did not end", !h.worker.isAlive());
		onEdt(() -> null);
	}

	/** The first showing dialog with the given title, waiting up to 20 s for it. */
	static JDialog dialog(String title) throws Exception {
		// 200 tries, 100 ms apart, make the 20 s.
		for (int i = 0; i < 200; i++) {
			JDialog found = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
						return (JDialog) w;
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** The button or check box with the given text inside the container. */
	static AbstractButton button(Container root, String text) {
		// Depth-first search; the first match in component order wins, and null means none.
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton inner = button((Container) c, text);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}

	/** Shorthand for a component's enabled state read on the event dispatch thread. */
	static boolean enabled(JComponent c) throws Exception {
		return onEdt(c::isEnabled);
	}

	/** An IFF ILBM file: its chunks, header values and decoded pixels. */
	static final class Ilbm {
		int width, height, planes, compression, camg;
		int[] cmap;
		List<String> chunks = new ArrayList<String>();
		byte[] pchg;
		/** Pixel codes [y][x] read from the bitplanes. */
		int[][] codes;

		/**
		 * The palette of each line (768 ints a line) after the PCHG changes, small (12-bit) or big
		 * (24-bit) ones, of an uncompressed PCHG chunk.
		 */
		int[] linePalettes() {
			int[] out = new int[height * 768];
			// Starts from CMAP, padded with zeros to 256 registers.
			int[] current = java.util.Arrays.copyOf(cmap, 768);
			// PCHG header: the flag word at 2 is 1 for small (12-bit) changes, the line count is
			// at 6, and a mask of one bit per line starts at 20, 32 lines to a long word, highest
			// bit first. The changes follow the mask: 32 lines take one long word and start at 24,
			// 33 lines take two and start at 28.
			boolean small = int16(pchg, 2) == 1;
			int lines = int16(pchg, 6), at = 20 + (lines + 31) / 32 * 4;
			for (int y = 0; y < height; y++) {
				if (y < lines && (int32(pchg, 20 + y / 32 * 4) >>> (31 - y % 32) & 1) != 0) {
					// A small line starts with two byte counts, first the changes to registers
					// 0-15, then those to 16-31. A big line starts with one 16-bit count.
					int count = small ? (pchg[at] & 0xff) + (pchg[at + 1] & 0xff) : int16(pchg, at);
					int low = pchg[at] & 0xff;
					at += 2;
					for (int k = 0; k < count; k++) {
						if (small) {
							// Small change: the top 4 bits name the register (plus 16 once past
							// the first count), then come 4 bits each of red, green and blue,
							// times 17, so 0xf gives 255.
							int word = int16(pchg, at), reg = (word >> 12) + (k < low ? 0 : 16);
							for (int c = 0; c < 3; c++)
								current[reg * 3 + c] = (word >> (8 - 4 * c) & 15) * 17;
							at += 2;
						} else {
							// Big change, 6 bytes: the register word, then red at +3, blue at +4
							// and green at +5.
							int reg = int16(pchg, at);
							current[reg * 3] = pchg[at + 3] & 0xff;
							current[reg * 3 + 1] = pchg[at + 5] & 0xff;
							current[reg * 3 + 2] = pchg[at + 4] & 0xff;
							at += 6;
						}
					}
				}
				// A line without its mask bit, or past the counted lines, keeps the previous
				// line's palette.
				System.arraycopy(current, 0, out, y * 768, 768);
			}
			return out;
		}

		/** The colour shown at x, y: the palette entry, its half-brite copy, or the HAM result. */
		int[][] rgb() {
			int[][] out = new int[height][width];
			boolean ham = (camg & 0x800) != 0, ehb = (camg & 0x80) != 0;
			int[] line = cmap.clone();
			int[] changes = pchg == null ? null : linePalettes();
			for (int y = 0; y < height; y++) {
				int[] cmap = changes == null ? line : java.util.Arrays.copyOfRange(changes, y * 768, y * 768 + 768);
				// Each row starts the HAM hold from register 0.
				int r = cmap[0], g = cmap[1], b = cmap[2];
				for (int x = 0; x < width; x++) {
					int v = codes[y][x];
					if (ham) {
						// HAM6 and HAM5 (whose sixth plane reads 0): 2 control bits over 4; HAM8: over 6
						boolean ham8 = planes == 8;
						// Control 0 loads the register, 1 sets blue, 2 red and 3 green, keeping
						// the other channels from the pixel to the left. HAM6 scales the 4-bit
						// value by 17; HAM8 shifts the 6-bit value left by 2 and keeps the old low
						// 2 bits.
						int bits = ham8 ? 6 : 4, control = v >> bits, value = v & ((1 << bits) - 1);
						int level = ham8 ? value << 2 : value * 17;
						if (control == 0) {
							r = cmap[value * 3];
							g = cmap[value * 3 + 1];
							b = cmap[value * 3 + 2];
						} else if (control == 1)
							b = level | (ham8 ? b & 3 : 0);
						else if (control == 2)
							r = level | (ham8 ? r & 3 : 0);
						else
							g = level | (ham8 ? g & 3 : 0);
					} else if (ehb && v >= 32) {
						// Codes 32-63 show register v-32 at half: its low nibble is halved and
						// scaled, so 0xff gives 7 * 17 = 119.
						r = ((cmap[(v - 32) * 3] & 0xf) >> 1) * 17;
						g = ((cmap[(v - 32) * 3 + 1] & 0xf) >> 1) * 17;
						b = ((cmap[(v - 32) * 3 + 2] & 0xf) >> 1) * 17;
					} else {
						r = cmap[v * 3];
						g = cmap[v * 3 + 1];
						b = cmap[v * 3 + 2];
					}
					out[y][x] = r << 16 | g << 8 | b;
				}
			}
			return out;
		}
	}

	/** Reads the IFF and checks that its pixels, as the machine shows them, are the PNG's. */
	static Ilbm showsPng(File iff, File png) throws IOException {
		Ilbm ilbm = readIff(iff);
		org.junit.Assert.assertArrayEquals(iff.getName(), pixels(read(png)), ilbm.rgb());
		return ilbm;
	}

	/** A single Convert of the picture in the window, without the post-conversion dialog. */
	static void convert(HAM_convert h, File picture) throws Exception {
		onEdt(() -> {
			h.interactiveCheck.setSelected(false);
			h.fileListModel.clear();
			h.fileListModel.addElement(picture.getPath());
			return null;
		});
		click(h.convertButton);
		waitForWorker(h);
	}

	static Ilbm readIff(File file) throws IOException {
		byte[] d = Files.readAllBytes(file.toPath());
		assertTrue("not a FORM ILBM", new String(d, 0, 4, "US-ASCII").equals("FORM")
				&& new String(d, 8, 4, "US-ASCII").equals("ILBM"));
		Ilbm iff = new Ilbm();
		byte[] body = null;
		// Chunks start after the 12-byte FORM header. Each is id, size, then data padded to an
		// even length.
		for (int at = 12; at + 8 <= d.length;) {
			String id = new String(d, at, 4, "US-ASCII");
			int size = int32(d, at + 4);
			iff.chunks.add(id);
			int p = at + 8;
			if (id.equals("BMHD")) {
				iff.width = int16(d, p);
				iff.height = int16(d, p + 2);
				iff.planes = d[p + 8] & 0xff;
				iff.compression = d[p + 10] & 0xff;
			} else if (id.equals("CMAP")) {
				iff.cmap = new int[size];
				for (int i = 0; i < size; i++)
					iff.cmap[i] = d[p + i] & 0xff;
			} else if (id.equals("CAMG"))
				iff.camg = int32(d, p);
			else if (id.equals("PCHG"))
				iff.pchg = java.util.Arrays.copyOfRange(d, p, p + size);
			else if (id.equals("BODY"))
				body = java.util.Arrays.copyOfRange(d, p, p + size);
			at = p + size + (size & 1);
		}
		// Every plane row is padded to whole 16-bit words: 48 pixels take 6 bytes, 50 take 8.
		int rowBytes = (iff.width + 15) / 16 * 2;
		byte[] raw = new byte[rowBytes * iff.planes * iff.height];
		if (iff.compression == 1) {
			for (int i = 0, o = 0; o < raw.length && i < body.length;) {
				// ByteRun1: n in 0..127 copies the next n+1 bytes, -127..-1 repeats the next byte
				// 1-n times, and -128 does nothing.
				int n = body[i++];
				if (n >= 0)
					for (int k = 0; k <= n; k++)
						raw[o++] = body[i++];
				else if (n != -128) {
					for (int k = 0; k < 1 - n; k++)
						raw[o++] = body[i];
					i++;
				}
			}
		} else
			raw = body;
		iff.codes = new int[iff.height][iff.width];
		// Rows interleave planes: plane 0, 1 and so on of row y follow each other. Bit 7 of a byte
		// is the leftmost pixel, and plane p gives bit p of the code.
		for (int y = 0; y < iff.height; y++)
			for (int p = 0; p < iff.planes; p++)
				for (int x = 0; x < iff.width; x++)
					if ((raw[(y * iff.planes + p) * rowBytes + (x >> 3)] >> (7 - (x & 7)) & 1) != 0)
						iff.codes[y][x] |= 1 << p;
		return iff;
	}

	private static int int16(byte[] d, int at) {
		return (d[at] & 0xff) << 8 | d[at + 1] & 0xff;
	}

	private static int int32(byte[] d, int at) {
		return (d[at] & 0xff) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | d[at + 3] & 0xff;
	}

	/** The pixels of a picture as [y][x] 0xRRGGBB. */
	static int[][] pixels(BufferedImage image) {
		int[][] out = new int[image.getHeight()][image.getWidth()];
		for (int y = 0; y < out.length; y++)
			for (int x = 0; x < out[y].length; x++)
				out[y][x] = image.getRGB(x, y) & 0xffffff;
		return out;
	}

	/** The number of distinct colours of the picture. */
	static int colours(BufferedImage image) {
		java.util.Set<Integer> set = new java.util.HashSet<Integer>();
		for (int[] row : pixels(image))
			for (int p : row)
				set.add(p);
		return set.size();
	}
}
