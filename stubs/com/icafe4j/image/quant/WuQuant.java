/*
 * Stand-in for icafe4j's WuQuant, which no registry here serves. Only the members that
 * DitherEncoder calls are present. It really quantizes: the colours (5 bits a channel) are split
 * into boxes, always cutting the box with the largest variance where the two halves' summed
 * variance is lowest, and each box gives the mean colour of its pixels.
 */
package com.icafe4j.image.quant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WuQuant {

	private final int[] pixels;
	private final int colors;

	public WuQuant(int[] argb, int colors) {
		this.pixels = argb;
		this.colors = colors;
	}

	/** Fills palette[0..colors) with 0xRRGGBB entries; opts[0] receives the number of boxes. */
	public void quantize(int[] palette, int[] opts) {
		long[] count = new long[32768];
		long[][] sum = new long[3][32768];
		for (int p : pixels) {
			int bin = (p >> 9 & 0x7c00) | (p >> 6 & 0x3e0) | (p >> 3 & 0x1f);
			count[bin]++;
			sum[0][bin] += p >> 16 & 0xff;
			sum[1][bin] += p >> 8 & 0xff;
			sum[2][bin] += p & 0xff;
		}
		List<int[]> boxes = new ArrayList<int[]>();
		int used = 0;
		int[] all = new int[32768];
		for (int bin = 0; bin < 32768; bin++)
			if (count[bin] > 0)
				all[used++] = bin;
		boxes.add(Arrays.copyOf(all, used));
		while (boxes.size() < colors) {
			int worst = -1;
			double worstVariance = 0;
			for (int i = 0; i < boxes.size(); i++) {
				double v = variance(prefixMoments(boxes.get(i), count, sum), 0, boxes.get(i).length);
				if (boxes.get(i).length > 1 && v > worstVariance) {
					worst = i;
					worstVariance = v;
				}
			}
			if (worst < 0)
				break;
			int[] box = boxes.get(worst);
			int[] bestOrder = null;
			int bestCut = 0;
			double bestSplit = Double.MAX_VALUE;
			for (int axis = 0; axis < 3; axis++) {
				int[] order = sortByAxis(box, axis, sum, count);
				double[][] prefix = prefixMoments(order, count, sum);
				for (int cut = 1; cut < order.length; cut++) {
					double split = variance(prefix, 0, cut) + variance(prefix, cut, order.length);
					if (split < bestSplit) {
						bestSplit = split;
						bestOrder = order;
						bestCut = cut;
					}
				}
			}
			boxes.set(worst, Arrays.copyOfRange(bestOrder, 0, bestCut));
			boxes.add(Arrays.copyOfRange(bestOrder, bestCut, bestOrder.length));
		}
		for (int i = 0; i < colors; i++) {
			palette[i] = 0;
			if (i < boxes.size()) {
				long n = 0, r = 0, g = 0, b = 0;
				for (int bin : boxes.get(i)) {
					n += count[bin];
					r += sum[0][bin];
					g += sum[1][bin];
					b += sum[2][bin];
				}
				palette[i] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
			}
		}
		if (opts != null && opts.length > 0)
			opts[0] = Math.min(boxes.size(), colors);
	}

	private static int[] sortByAxis(int[] box, final int axis, final long[][] sum, final long[] count) {
		Integer[] order = new Integer[box.length];
		for (int i = 0; i < box.length; i++)
			order[i] = box[i];
		Arrays.sort(order, (a, b) -> Double.compare(sum[axis][a] / (double) count[a], sum[axis][b] / (double) count[b]));
		int[] sorted = new int[box.length];
		for (int i = 0; i < box.length; i++)
			sorted[i] = order[i];
		return sorted;
	}

	/** Running totals of pixel count, channel sums and squared channel means over the bins. */
	private static double[][] prefixMoments(int[] bins, long[] count, long[][] sum) {
		double[][] prefix = new double[5][bins.length + 1];
		for (int i = 0; i < bins.length; i++) {
			int bin = bins[i];
			prefix[0][i + 1] = prefix[0][i] + count[bin];
			double squares = 0;
			for (int c = 0; c < 3; c++) {
				prefix[c + 1][i + 1] = prefix[c + 1][i] + sum[c][bin];
				double mean = sum[c][bin] / (double) count[bin];
				squares += mean * mean * count[bin];
			}
			prefix[4][i + 1] = prefix[4][i] + squares;
		}
		return prefix;
	}

	/** Summed squared distance of the pixels in bins [from, to) from their mean colour. */
	private static double variance(double[][] prefix, int from, int to) {
		double n = prefix[0][to] - prefix[0][from];
		if (n == 0)
			return 0;
		double total = 0;
		for (int c = 1; c <= 3; c++) {
			double channel = prefix[c][to] - prefix[c][from];
			total += channel * channel / n;
		}
		return prefix[4][to] - prefix[4][from] - total;
	}
}
