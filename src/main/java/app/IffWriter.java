package app;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple IFF/ILBM writer.
 *
 */
public final class IffWriter {

	/**
	 * Creates a chunk.
	 * 
	 * @param chunkType
	 *            4-character String for the type of chunk.
	 * @param chunkSize
	 *            Size in bytes of the payload.
	 * @param chunkDataBytes
	 *            The payload bytes.
	 * @return A byte array of the correctly generated chunk.
	 * @throws UnsupportedEncodingException
	 */
	public final byte[] makeChunk(String chunkType, long chunkSize, Byte[] chunkDataBytes) throws UnsupportedEncodingException {
		// The type must give at least four ASCII bytes; only the first four are copied into the
		// header.
		byte[] type_RAW = chunkType.getBytes("US-ASCII");
		// Leading zero bytes are dropped, so a size of 0 yields an empty array and the header size
		// field stays all zeros.
		byte[] size_RAW = toBigEndianBytes(chunkSize);
		byte[] size = new byte[4];
		// Header of 8 bytes plus the payload, padded to an even length.
		byte[] content = new byte[8 + chunkDataBytes.length + (chunkDataBytes.length % 2)];

		// Right-aligns the minimal big-endian bytes into the 4-byte field, e.g. 0x1F4 becomes 00
		// 00 01 F4; a size needing more than four bytes would overrun this field.
		for (int i = 0; i < size_RAW.length; i++)
			size[4 - i - 1] = size_RAW[size_RAW.length - i - 1];

		// Bytes 0-3 hold the type and bytes 4-7 the size, both in big-endian order.
		for (int i = 0; i < 4; i++) {
			content[i] = type_RAW[i];
			content[i + 4] = size[i];
		}
		// The pad byte added for an odd payload is left as zero because the array starts zeroed.
		for (int i = 0; i < chunkDataBytes.length; i++) {
			content[i + 8] = chunkDataBytes[i];
		}
		return content;
	}

	/**
	 * Simple array join method.
	 * 
	 * @param chunk1
	 *            First array of bytes.
	 * @param chunk2
	 *            Second array of bytes.
	 * @param chunk3
	 *            Third array of bytes.
	 * @return The joined array.
	 */
	public static Byte[] joinThree(byte[] chunk1, byte[] chunk2, byte[] chunk3) {
		// Boxed output, so any caller needing raw bytes must unbox it; a null element would fail
		// there.
		Byte[] chunk = new Byte[chunk1.length + chunk2.length + chunk3.length];
		for (int i = 0; i < chunk1.length; i++) {
			chunk[i] = chunk1[i];
		}
		for (int i = 0; i < chunk2.length; i++) {
			chunk[chunk1.length + i] = chunk2[i];
		}
		for (int i = 0; i < chunk3.length; i++) {
			chunk[chunk1.length + chunk2.length + i] = chunk3[i];
		}
		return chunk;
	}

	/**
	 * Simple array join method.
	 * 
	 * @param chunk1
	 *            First array of bytes.
	 * @param chunk2
	 *            Second array of bytes.
	 * @return The joined array.
	 */
	public static byte[] joinTwo(byte[] chunk1, byte[] chunk2) {
		byte[] chunk = new byte[chunk1.length + chunk2.length];
		for (int i = 0; i < chunk1.length; i++) {
			chunk[i] = chunk1[i];
		}
		for (int i = 0; i < chunk2.length; i++) {
			chunk[chunk1.length + i] = chunk2[i];
		}
		return chunk;
	}

	/**
	 * Creates an ILBM byte array from a BMHD, a CMAP, a CAMG and a BODY chunk.
	 * 
	 * @param BMHD
	 *            BMHD chunk.
	 * @param CMAP
	 *            CMAP chunk.
	 * @param CAMG
	 *            CAMG chunk.
	 * @param BODY
	 *            BODY chunk.
	 * @return The IFF/ILBM file content byte array.
	 * @throws UnsupportedEncodingException
	 */
	public static Byte[] buildIlbm(byte[] BMHD, byte[] CMAP, byte[] CAMG, byte[] BODY) throws UnsupportedEncodingException {
		// The form type comes first, with the chunks written after it in argument order and no
		// outer FORM header added here.
		byte[] prefix = "ILBM".getBytes("US-ASCII");
		// The chunks are copied unchanged, so each one must already carry its own even padding.
		Byte[] contents = new Byte[prefix.length + BMHD.length + CMAP.length + CAMG.length + BODY.length];
		for (int i = 0; i < prefix.length; i++)
			contents[i] = prefix[i];
		for (int i = 0; i < BMHD.length; i++)
			contents[i + 4] = BMHD[i];
		for (int i = 0; i < CMAP.length; i++)
			contents[4 + BMHD.length + i] = CMAP[i];
		for (int i = 0; i < CAMG.length; i++)
			contents[4 + BMHD.length + CMAP.length + i] = CAMG[i];
		for (int i = 0; i < BODY.length; i++)
			contents[4 + BMHD.length + CMAP.length + CAMG.length + i] = BODY[i];
		return contents;
	}

	/**
	 * Creates an ILBM byte array from a BMHD, a CMAP, a CAMG, a PCHG and a BODY chunk.
	 * 
	 * @param BMHD
	 *            BMHD chunk.
	 * @param CMAP
	 *            CMAP chunk.
	 * @param CAMG
	 *            CAMG chunk.
	 * @param PCHG
	 *            PCHG chunk.
	 * @param BODY
	 *            BODY chunk.
	 * @return The IFF/ILBM file content byte array.
	 * @throws UnsupportedEncodingException
	 */
	public static Byte[] buildIlbmWithPchg(byte[] BMHD, byte[] CMAP, byte[] CAMG, byte[] PCHG, byte[] BODY) throws UnsupportedEncodingException {
		// Same layout as buildIlbm with the PCHG chunk between the CAMG and the BODY.
		byte[] prefix = "ILBM".getBytes("US-ASCII");
		Byte[] contents = new Byte[prefix.length + BMHD.length + CMAP.length + CAMG.length + PCHG.length + BODY.length];
		for (int i = 0; i < prefix.length; i++)
			contents[i] = prefix[i];
		for (int i = 0; i < BMHD.length; i++)
			contents[i + 4] = BMHD[i];
		for (int i = 0; i < CMAP.length; i++)
			contents[4 + BMHD.length + i] = CMAP[i];
		for (int i = 0; i < CAMG.length; i++)
			contents[4 + BMHD.length + CMAP.length + i] = CAMG[i];
		for (int i = 0; i < PCHG.length; i++)
			contents[4 + BMHD.length + CMAP.length + CAMG.length + i] = PCHG[i];
		for (int i = 0; i < BODY.length; i++)
			contents[4 + BMHD.length + CMAP.length + CAMG.length + PCHG.length + i] = BODY[i];
		return contents;
	}

	/**
	 * Transforms a matrix of colour indices into actual IFF/ILBM bitplanes.
	 * 
	 * @param codes
	 *            matrix of colour indices, [x][y].
	 * @param planes
	 *            Bits Per Pixel in output image.
	 * @param compression
	 *            Apply RLE compression if <code>true</code>.
	 * @return The array of bytes for the BODY chunk of the IFF/ILBM.
	 */
	public final Byte[] encodeBitplanes(int codes[][], int planes, Boolean compression) {

		int lineBytes = 0;
		byte line[] = null;
		byte compLine[] = null;
		Byte data[];
		int len = 0;

		// Columns are indexed first, so width is the column count and height the row count of the
		// index matrix.
		int width = codes.length;
		int height = codes[0].length;
		int d = planes;

		// Eight columns are packed into each byte, so width must be a multiple of 8 or the z+7 read
		// runs past the end; the extra term rounds an odd byte count up to even, e.g. width=24 gives
		// 3+1=4.
		lineBytes = width / 8 + (width / 8) % 2;
		int byteplaned[][] = new int[lineBytes][height * d];

		// Each output line i holds bit D of row y: i = y*d + D, so a row's d planes sit next to
		// each other.
		for (int i = 0; i < height * d; i++) {
			int y = i / d;
			int D = i % d;
			// Selects bit D of the colour index; values wider than d bits lose their higher bits.
			byte bit = (byte) Math.pow(2, D);
			for (int z = 0; z < width; z += 8) {
				// The leftmost column of each group of eight goes to the most significant bit.
				byteplaned[z / 8][i] = (byte) ((((codes[z + 7][y] & bit) >>> D) | ((codes[z + 6][y] & bit) >>> D) << 1 | ((codes[z + 5][y] & bit) >>> D) << 2 | ((codes[z + 4][y] & bit) >>> D) << 3 | ((codes[z + 3][y] & bit) >>> D) << 4 | ((codes[z + 2][y] & bit) >>> D) << 5 | ((codes[z + 1][y] & bit) >>> D) << 6 | ((codes[z][y] & bit) >>> D) << 7));
			}
		}

		// Uncompressed output is lineBytes bytes per plane row, stored in plane-row order.
		if (!compression) {
			data = new Byte[lineBytes * height * d];
			for (int i = 0; i < height * d; i++)
				for (int z = 0; z < lineBytes; z++)
					data[lineBytes * i + z] = (byte) byteplaned[z][i];
		} else {

			int i, z;
			List<Byte> dataArray = new ArrayList<Byte>();

			line = new byte[lineBytes];
			// Double size covers the worst case for the length that rleCompress writes.
			compLine = new byte[lineBytes * 2];

			for (i = 0; i < height * d; i++) {

				for (z = 0; z < lineBytes; z++)
					line[z] = (byte) byteplaned[z][i];

				len = rleCompress(line, lineBytes, compLine);

				// Store the line as one literal run when compression makes it longer.
				if (len - lineBytes >= 2 && lineBytes <= 128) {
					// A literal header of n-1 tells the reader to copy the next n bytes.
					dataArray.add((byte) (lineBytes - 1));
					for (z = 0; z < lineBytes; z++)
						dataArray.add(line[z]);
				} else {
					for (z = 0; z < len; z++)
						dataArray.add(compLine[z]);
				}
			}
			// The body is padded to an even length so the chunk ends on a word boundary.
			if (dataArray.size() % 2 == 1)
				dataArray.add((byte) 0);
			data = new Byte[dataArray.size()];
			data = dataArray.toArray(data);
		}
		return data;
	}

	/**
	 * Writes a file and shows feedback in <code>stdout</code>.
	 * 
	 * @param file
	 *            The bytes to be written to the file.
	 * @param fileName
	 *            The file name of said file.
	 */
	public static void writeFile(byte[] file, String fileName) {
		System.out.println("Writing iff: " + fileName);
		try {
			OutputStream output = null;
			try {
				// The file is truncated or created; the finally block closes it even when the
				// write fails.
				output = new BufferedOutputStream(new FileOutputStream(fileName));
				output.write(file);
			} finally {
				if (output != null)
					output.close();
			}
		} catch (FileNotFoundException ex) {
			// Errors are only printed, so a caller cannot tell whether the write succeeded.
			System.out.println("File not found.");
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}
	
	/**
	 * Creates a big-endian byte array from a long, without leading zero bytes.
	 * @param value the long value to convert to big-endian bytes.
	 * @return the big-endian byte array. 
	 */
	private static byte[] toBigEndianBytes(long value) {
		long v = value;
		ArrayList<Byte> bytes = new ArrayList<Byte>();
		// Zero gives an empty array, and a negative value never reaches zero under the arithmetic
		// shift, so only non-negative values are supported.
		while (v != 0) {
			bytes.add((byte) (v % 256l));
			v >>= 8;
		}
		byte[] bigEndian = new byte[bytes.size()];
		for(int i = 0, y = bytes.size()-1; y >= 0; i++,y--) {
			bigEndian[i] = bytes.get(y);
		}
		return bigEndian;
	}

	/**
	 * Implements a common form of the RLE algorithm.
	 * 
	 * @param uncomp
	 *            Uncompressed byte array.
	 * @param len
	 *            Length of the array to compress.
	 * @param comp
	 *            Compressed byte array.
	 * @return The length of the compressed output.
	 */
	private static int rleCompress(byte uncomp[], int len, byte comp[]) {

		int i = 0;
		int ci = 0;

		for (int v = 0; i < len;) {

			// Check run.
			if (i < len - 2 && uncomp[i] == uncomp[i + 1] && uncomp[i] == uncomp[i + 2]) {

				v = 0;
				// Capping v at 126 limits a run to 128 bytes, whose header -(v+1) is then -127.
				while (i + v < len - 2 && uncomp[i + v] == uncomp[i + v + 1] && uncomp[i + v] == uncomp[i + v + 2] && v < 126) {
					v++;
				}
				// Header -(v+1) tells the reader to repeat the next byte v+2 times; e.g. five
				// equal bytes give v=3, header -4, and 5 bytes consumed.
				comp[ci] = (byte) -(v + 1);
				ci++;
				comp[ci] = uncomp[i + v];
				ci++;
				i += (v + 2);

			} else {

				v = 0;
				// The literal run stops just before three equal bytes start, so those bytes can
				// form a run.
				while (i + v < len - 2 && (uncomp[i + v] != uncomp[v + i + 1] || uncomp[i + v] != uncomp[v + i + 2]) && v < 128)
					v++;

				// The last two bytes can never start a run, so they join the literal run, within
				// the 128-byte cap.
				if (i + v == len - 2 && v < 128)
					v++;

				if (i + v == len - 1 && v < 128)
					v++;

				// Header v-1 marks v literal bytes, in the range 0 to 127.
				comp[ci] = (byte) (v - 1);
				ci++;
				for (int z = 0; z < v; z++, ci++)
					comp[ci] = uncomp[i + z];

				i += v;
			}
		}

		return ci;
	}
}
