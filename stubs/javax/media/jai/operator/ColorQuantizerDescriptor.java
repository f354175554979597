/*
 * Stand-in for JAI's ColorQuantizerDescriptor, which no registry here serves. Only the members
 * that DitherEncoder calls are present. It really quantizes, with a plain median cut whatever the
 * algorithm asked for: the box of pixels with the widest channel range is halved at its median
 * until there are as many boxes as colours, each box gives its mean colour, and every pixel is
 * mapped to the nearest of them.
 */
package javax.media.jai.operator;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.jai.RenderedOp;

public class ColorQuantizerDescriptor {

	public static final String NEUQUANT = "NEUQUANT";

	/**
	 * Unlike JAI, which takes any RenderedImage and uses upperBound, roi, xPeriod and yPeriod,
	 * this stub needs a BufferedImage and ignores those arguments.
	 */
	public static RenderedOp create(RenderedImage source, String algorithm, Integer maxColorNum,
			Integer upperBound, Object roi, Integer xPeriod, Integer yPeriod, Object hints) {
		BufferedImage src = (BufferedImage) source;
		int w = src.getWidth(), h = src.getHeight();
		int[] pixels = src.getRGB(0, 0, w, h, null, 0, w);
		int[] sortedPixels = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++)
			sortedPixels[i] = pixels[i] & 0xffffff;
		Arrays.sort(sortedPixels);
		int distinct = 0;
		int[] colors = new int[pixels.length];
		int[] counts = new int[pixels.length];
		for (int i = 0; i < sortedPixels.length; i++) {
			if (i == 0 || sortedPixels[i] != sortedPixels[i - 1])
				colors[distinct++] = sortedPixels[i];
			counts[distinct - 1]++;
		}
		List<int[]> boxes = new ArrayList<int[]>();
		boxes.add(Arrays.copyOf(colors, distinct));
		while (boxes.size() < maxColorNum) {
			int widest = -1, widestRange = 0, axis = 0;
			for (int i = 0; i < boxes.size(); i++) {
				for (int c = 0; c < 3; c++) {
					int range = range(boxes.get(i), 16 - 8 * c);
					if (range > widestRange) {
						widest = i;
						widestRange = range;
						axis = 16 - 8 * c;
					}
				}
			}
			if (widest < 0)
				break;
			int[] box = boxes.get(widest);
			long[] key = new long[box.length];
			for (int i = 0; i < box.length; i++)
				key[i] = (long) (box[i] >> axis & 0xff) << 32 | box[i];
			Arrays.sort(key);
			long total = 0, half = 0;
			for (int i = 0; i < box.length; i++) {
				box[i] = (int) key[i];
				total += counts[Arrays.binarySearch(colors, 0, distinct, box[i])];
			}
			// cut after the colour that holds the median pixel, never inside one channel value
			int cut = 0;
			while (cut < box.length - 1 && (half < total / 2 || cut > 0 && (box[cut] >> axis & 0xff) == (box[cut - 1] >> axis & 0xff))) {
				half += counts[Arrays.binarySearch(colors, 0, distinct, box[cut])];
				cut++;
			}
			boxes.set(widest, Arrays.copyOfRange(box, 0, cut));
			boxes.add(Arrays.copyOfRange(box, cut, box.length));
		}
		byte[][] map = new byte[3][maxColorNum];
		for (int i = 0; i < boxes.size(); i++) {
			long[] total = new long[3];
			long n = 0;
			for (int p : boxes.get(i)) {
				int count = counts[Arrays.binarySearch(colors, 0, distinct, p)];
				n += count;
				for (int c = 0; c < 3; c++)
					total[c] += (p >> (16 - 8 * c) & 0xff) * (long) count;
			}
			for (int c = 0; c < 3; c++)
				map[c][i] = (byte) (total[c] / n);
		}
		IndexColorModel model = new IndexColorModel(8, maxColorNum, map[0], map[1], map[2]);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, model);
		out.setRGB(0, 0, w, h, pixels, 0, w);
		return new RenderedOp(out);
	}

	private static int range(int[] box, int shift) {
		int low = 255, high = 0;
		for (int p : box) {
			low = Math.min(low, p >> shift & 0xff);
			high = Math.max(high, p >> shift & 0xff);
		}
		return high - low;
	}
}
