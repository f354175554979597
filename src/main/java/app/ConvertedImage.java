package app;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One converted picture and what the worker writes from it beside the source image.
 */
final class ConvertedImage {
	/** The result picture, saved as PNG. */
	BufferedImage image;
	/** Short mode suffix of the output file names, e.g. "_ocs16". */
	String suffix;
	/** A second picture (interlaced: the even lines) and its own suffix, or null. */
	BufferedImage secondImage;
	/**
	 * Added to the same base name as suffix for the second PNG.
	 */
	String secondSuffix;
	/** Pixel codes [x][y] for the IFF BODY, as IffWriter.encodeBitplanes packs them; null: no IFF. */
	int[][] codes;
	/**
	 * Bitplane count, written to BMHD and used to pack the BODY.
	 */
	int planes;
	/** R, G, B ints of the IFF CMAP and the JASC palette, paletteEntries entries. */
	int[] palette;
	int paletteEntries;
	/** CAMG view modes: HAM 0x800, EHB 0x80, HIRES 0x8000, LACE 0x4. */
	int camg;
	/** Payload of a PCHG chunk (palette changes per line), or null. */
	byte[] pchg;
	/** DitherEncoder's step map (HAM modes), or null. */
	BufferedImage hamMap;

	/**
	 * The payload of an uncompressed PCHG chunk that sets, line by line, the registers whose
	 * colour differs from the line before (line 0 from the CMAP, which is linePalettes[0]).
	 * linePalettes[y] holds R, G, B ints of the registers of line y. Small changes (12-bit
	 * colours, registers below 32) for OCS, big changes (24-bit) otherwise.
	 */
	static byte[] pchg(int[][] linePalettes, int registers, boolean small) {
		int lines = linePalettes.length;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] mask = new int[(lines + 31) / 32];
		int changedLines = 0, maxChanges = 0, total = 0;
		ByteArrayOutputStream changes = new ByteArrayOutputStream();
		for (int y = 1; y < lines; y++) {
			List<Integer> changed = new ArrayList<Integer>();
			// Each changed register is listed once, in register order, however many of its
			// channels differ.
			for (int r = 0; r < registers; r++)
				for (int c = 0; c < 3; c++)
					if (linePalettes[y][r * 3 + c] != linePalettes[y - 1][r * 3 + c] && !changed.contains(r))
						changed.add(r);
			if (changed.isEmpty())
				continue;
			mask[y / 32] |= 1 << (31 - y % 32);
			changedLines++;
			maxChanges = Math.max(maxChanges, changed.size());
			total += changed.size();
			int[] p = linePalettes[y];
			if (small) {
				int low = 0;
				for (int r : changed)
					low += r < 16 ? 1 : 0;
				changes.write(low);
				changes.write(changed.size() - low);
				for (int r : changed) {
					// The low 4 bits of the register come first, then the top nibble of R, G and
					// B. Register 18 at (0xFF, 0x80, 0x00) gives 0x2F80 and counts among registers
					// 16 to 31.
					int word = (r & 15) << 12 | (p[r * 3] >> 4) << 8 | (p[r * 3 + 1] >> 4) << 4 | p[r * 3 + 2] >> 4;
					changes.write(word >> 8);
					changes.write(word);
				}
			} else {
				changes.write(changed.size() >> 8);
				changes.write(changed.size());
				// Per register: a 16-bit register number, a zero byte, then red, blue and green in
				// that order.
				for (int r : changed)
					for (int b : new int[] { r >> 8, r, 0, p[r * 3], p[r * 3 + 2], p[r * 3 + 1] })
						changes.write(b);
			}
		}
		int[] header = { 0, small ? 1 : 2, 0, lines, changedLines, 0, registers - 1, maxChanges };
		for (int v : header) {
			data.write(v >> 8);
			data.write(v);
		}
		for (int v : new int[] { total }) {
			data.write(v >> 24);
			data.write(v >> 16);
			data.write(v >> 8);
			data.write(v);
		}
		for (int m : mask)
			for (int shift = 24; shift >= 0; shift -= 8)
				data.write(m >> shift);
		byte[] tail = changes.toByteArray();
		data.write(tail, 0, tail.length);
		return data.toByteArray();
	}
}
