package app;

import java.awt.image.BufferedImage;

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
	String secondSuffix;
	/** Pixel codes [x][y] for the IFF BODY, as IffWriter.encodeBitplanes packs them; null: no IFF. */
	int[][] codes;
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
}
