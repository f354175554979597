package app;
import java.awt.image.BufferedImage;

/**
 * Each pick method returns one palette index per pixel: it finds the best-scoring pair of entries
 * and then chooses between them by pixel position.
 */
public final class DitherEncoder implements Runnable {
    private Boolean ditherEnabled;

    // Palette and source data
    private BufferedImage paletteImage;
    private BufferedImage currentFrame;
    private int[] paletteRgb = new int[768]; // 256 * 3

    // Scoring options
    private boolean showProgress = false;
    private boolean ignoreLightness;
    private boolean ignoreChroma;
    private boolean ignoreHue;

    // 0 = Euclidean, 1 = CIE94; 2 = CIE94 and 3 = CIEDE2000 unless the full Lab comparison is requested,
    // which then uses the squared Euclidean distance
    private int metricMode;

    // Palette search configuration
    private int paletteSize;
    private boolean boundedSearch;

    /**
     * lab holds L, a and b of the target at indices 0 to 2. scratchLab is overwritten with the
     * palette colour's Lab on every path, so it needs at least three slots, and its contents on
     * entry are ignored.
     */
    private double computeColorDifference(double[] lab, int paletteR, int paletteG, int paletteB, boolean useFullLab, double[] scratchLab) {
        double result;
        if (metricMode == 1 || (metricMode >= 2 && !useFullLab)) {
            if (metricMode == 3) {
                toLab(paletteR, paletteG, paletteB, scratchLab);

                double avgChroma = (Math.sqrt(lab[1] * lab[1] + lab[2] * lab[2]) + Math.sqrt(scratchLab[1] * scratchLab[1] + scratchLab[2] * scratchLab[2])) / 2.0;
                double avgChromaCubed = avgChroma * avgChroma * avgChroma;
                double chromaPow7 = avgChromaCubed * (avgChromaCubed * avgChroma);
                // 6.103515625E9 is 25^7, and chromaPow7 is the average chroma to the 7th power,
                // built from the cube. At avgChroma 0, chromaAdjust is 0.5. At avgChroma 25 the
                // root is sqrt(0.5), about 0.707, so chromaAdjust is about 0.146.
                double chromaAdjust = 0.5 * (1.0 - Math.sqrt(chromaPow7 / (chromaPow7 + 6.103515625E9)));

                double adjustedA0 = (1.0 + chromaAdjust) * lab[1];
                double adjustedA1 = (1.0 + chromaAdjust) * scratchLab[1];

                double chroma0 = Math.sqrt(adjustedA0 * adjustedA0 + lab[2] * lab[2]);
                double chroma1 = Math.sqrt(adjustedA1 * adjustedA1 + scratchLab[2] * scratchLab[2]);

                // Hue is in degrees, folded into [0, 360) by adding 360 before the remainder.
                double hue0 = (Math.atan2(lab[2], adjustedA0) * 180.0 / Math.PI + 360.0) % 360.0;
                double hue1 = (Math.atan2(scratchLab[2], adjustedA1) * 180.0 / Math.PI + 360.0) % 360.0;

                double deltaL = scratchLab[0] - lab[0];
                double deltaC = chroma1 - chroma0;

                double deltaH;
                double hueDiff = Math.abs(hue0 - hue1);
                // When either chroma is 0 the hue is undefined, so the hue difference counts as 0.
                if (chroma0 * chroma1 == 0.0) {
                    deltaH = 0.0;
                }
                else if (hueDiff <= 180.0) {
                    deltaH = hue1 - hue0;
                }
                else if (hueDiff > 180.0 && hue1 <= hue0) {
                    deltaH = hue1 - hue0 + 360.0;
                }
                else {
                    deltaH = hue1 - hue0 - 360.0;
                }

                // deltaH is in degrees, and multiplying by PI / 360 gives half that angle in
                // radians.
                double deltaHTerm = 2.0 * Math.sqrt(chroma0 * chroma1) * Math.sin(deltaH * Math.PI / 360.0);

                double avgL = (lab[0] + scratchLab[0]) / 2.0;
                double avgC = (chroma0 + chroma1) / 2.0;
                double avgH;
                if (chroma0 * chroma1 == 0.0) {
                    avgH = 0.0;
                }
                else if (hueDiff <= 180.0) {
                    avgH = (hue0 + hue1) / 2.0;
                }
                else if (hueDiff > 180.0 && hue0 + hue1 < 360.0) {
                    avgH = (hue0 + hue1 + 360.0) / 2.0;
                }
                else {
                    avgH = (hue0 + hue1 - 360.0) / 2.0;
                }

                double avgLDelta = avgL - 50.0;
                double sL = 1.0 + 0.015 * (avgLDelta * avgLDelta) / Math.sqrt(20.0 + avgLDelta * avgLDelta);
                double sC = 1.0 + 0.045 * avgC;
                double t =
                    1.0
                    - 0.17 * Math.cos(toRadians(avgH - 30.0))
                    + 0.24 * Math.cos(toRadians(2.0 * avgH))
                    + 0.32 * Math.cos(toRadians(3.0 * avgH + 6.0))
                    - 0.2 * Math.cos(toRadians(4.0 * avgH - 63.0));
                double sH = 1.0 + t * 0.015 * avgC;

                double rotationArg = (avgH - 275.0) / 25.0;
                double rotationAngle = 30.0 * Math.exp(-rotationArg * rotationArg);
                double avgCCubed = avgC * avgC * avgC;
                double rotationDenom = Math.sqrt(avgCCubed * (avgCCubed * avgC) / (avgCCubed * (avgCCubed * avgC) + 6.103515625E9));
                double rt =
                    -Math.sin(toRadians(2.0 * rotationAngle))
                    * (2.0 * rotationDenom);

                // Any ignore flag resets only the lightness weight sL. The chroma and hue weights
                // and all terms stay in the sum.
                if (ignoreLightness || ignoreChroma || ignoreHue) {
                    sL = 1.0;
                }

                // This is a squared distance with no root taken. The sign of deltaL cancels, but
                // deltaC and deltaHTerm both take second minus first, which keeps the rt cross
                // term's sign consistent.
                result = deltaL / sL * (deltaL / sL)
                    + deltaC / sC * (deltaC / sC)
                    + deltaHTerm / sH * (deltaHTerm / sH)
                    + rt
                    * (deltaC / sC)
                    * (deltaHTerm / sH);
            }
            else {
                toLab(paletteR, paletteG, paletteB, scratchLab);

                double deltaL = lab[0] - scratchLab[0];
                double deltaA = lab[1] - scratchLab[1];
                double deltaB = lab[2] - scratchLab[2];
                double c1 = Math.sqrt(Math.pow(lab[1], 2.0) + Math.pow(lab[2], 2.0));
                double c2 = Math.sqrt(Math.pow(scratchLab[1], 2.0) + Math.pow(scratchLab[2], 2.0));
                double deltaC = c1 - c2;
                double deltaHSq = Math.pow(deltaA, 2.0) + Math.pow(deltaB, 2.0) - Math.pow(deltaC, 2.0);
                double deltaH;
                // Rounding can push deltaA² + deltaB² - deltaC² slightly below 0, and the square
                // root would then give NaN.
                if (deltaHSq < 0.0) {
                    deltaH = 0.0;
                }
                else {
                    deltaH = Math.sqrt(deltaHSq);
                }

                // Both weights use c1, the chroma of lab alone, so exchanging the two colours
                // changes the result.
                double deltaCTerm = 1.0 * (1.0 + 0.045 * c1);
                double deltaHTerm = 1.0 * (1.0 + 0.015 * c1);
                double termL = Math.pow(deltaL, 2.0);
                double termC = Math.pow(deltaC / deltaCTerm, 2.0);
                double termH = Math.pow(deltaH / deltaHTerm, 2.0);
                double value = termL + termC + termH;
                if (value < 0.0) {
                    value = 0.0;
                }

                result = value;
            }
        }
        else {
            toLab(paletteR, paletteG, paletteB, scratchLab);
            // This path is reached by mode 0, and by modes 2 and above when useFullLab is set.
            // Modes 1 to 3 return squared values and mode 0 returns an unsquared distance, so
            // scores only compare within one mode.
            if (metricMode != 0) {
                if (!showProgress) {
                    result =
                        (lab[0] - scratchLab[0]) * (lab[0] - scratchLab[0])
                        + (lab[1] - scratchLab[1]) * (lab[1] - scratchLab[1])
                        + (lab[2] - scratchLab[2]) * (lab[2] - scratchLab[2]);
                }
                else {
                    // showProgress switches to the a/b-plane distance plus |ΔL|. For example, Δa
                    // 3, Δb 4 and ΔL 2 give 5 + 2 = 7, squared to 49, against a squared Euclidean
                    // 29.
                    result =
                        Math.pow(
                            Math.sqrt(
                                (lab[1] - scratchLab[1]) * (lab[1] - scratchLab[1])
                                + (lab[2] - scratchLab[2]) * (lab[2] - scratchLab[2]))
                            + Math.abs(lab[0] - scratchLab[0]),
                            2.0);
                }
            }
            else if (!showProgress) {
                result = Math.sqrt(
                    (lab[0] - scratchLab[0]) * (lab[0] - scratchLab[0])
                    + (lab[1] - scratchLab[1]) * (lab[1] - scratchLab[1])
                    + (lab[2] - scratchLab[2]) * (lab[2] - scratchLab[2]));
            }
            else {
                // With Δa 3, Δb 4 and ΔL 2 this gives 7, where the Euclidean distance above gives
                // about 5.39.
                result =
                    Math.sqrt((lab[1] - scratchLab[1]) * (lab[1] - scratchLab[1])
                        + (lab[2] - scratchLab[2]) * (lab[2] - scratchLab[2]))
                    + Math.abs(lab[0] - scratchLab[0]);
            }
        }

        return result;
    }

    private int pickPaletteMatch(int r, int g, int b, int[] palette, int limit, int x, int y) {
        // Strict < means that with limit 0, or with every score NaN, index 0 is returned.
        double bestScore = Double.MAX_VALUE;
        int bestA = 0;
        int bestB = 0;

        int limitToUse = Math.min(limit, palette.length);
        for (int i = 0; i < limitToUse; i++) {
            // palette holds R, G, B triples, with entry k starting at index 3k.
            int ri = palette[3 * i];
            int gi = palette[3 * i + 1];
            int bi = palette[3 * i + 2];

            for (int j = 0; j < limitToUse; j++) {
                int rj = palette[3 * j];
                int gj = palette[3 * j + 1];
                int bj = palette[3 * j + 2];
                // i >= j visits each unordered pair once and includes i == j, so a single solid
                // entry competes with every two-entry mix.
                if (i >= j) {
                    // This is a 50/50 root-mean-square mix computed in double before truncation.
                    // For example, 0 and 255 give 180.
                    int rAvg = (int) Math.sqrt(0.5 * ri * ri + 0.5 * rj * rj);
                    int gAvg = (int) Math.sqrt(0.5 * gi * gi + 0.5 * gj * gj);
                    int bAvg = (int) Math.sqrt(0.5 * bi * bi + 0.5 * bj * bj);
                    double score = combinedColorDistance(r, g, b, rAvg, gAvg, bAvg, ri, gi, bi, rj, gj, bj);
                    if (score < bestScore) {
                        bestScore = score;
                        bestA = i;
                        bestB = j;
                    }
                }
            }
        }

        // Luma is read from paletteRgb rather than from the palette argument, so the order is only
        // meaningful when both arrays hold the same colour at each index. After this step bestA is
        // never brighter than bestB.
        double lumaB = 0.299 * paletteRgb[3 * bestB] + 0.587 * paletteRgb[3 * bestB + 1] + 0.114 * paletteRgb[3 * bestB + 2];
        double lumaA = 0.299 * paletteRgb[3 * bestA] + 0.587 * paletteRgb[3 * bestA + 1] + 0.114 * paletteRgb[3 * bestA + 2];
        if (lumaB < lumaA) {
            int temp = bestA;
            bestA = bestB;
            bestB = temp;
        }

        // Checkerboard: the darker bestA goes where x + y is odd and bestB where it is even. If
        // the best pair is one entry used twice, both cells get the same index.
        int pick = bestB;
        if (((x & 1) ^ (y & 1)) == 1) {
            pick = bestA;
        }

        return pick;
    }

    private int pickPaletteMatchByParity(int r, int g, int b, int[] palette, int limit, int x) {
        double bestScore = Double.MAX_VALUE;
        int bestA = 0;
        int bestB = 0;

        int limitToUse = Math.min(limit, palette.length);
        for (int i = 0; i < limitToUse; i++) {
            int ri = palette[3 * i];
            int gi = palette[3 * i + 1];
            int bi = palette[3 * i + 2];

            for (int j = 0; j < limitToUse; j++) {
                int rj = palette[3 * j];
                int gj = palette[3 * j + 1];
                int bj = palette[3 * j + 2];
                if (i >= j) {
                    int rAvg = (int) Math.sqrt(0.5 * ri * ri + 0.5 * rj * rj);
                    int gAvg = (int) Math.sqrt(0.5 * gi * gi + 0.5 * gj * gj);
                    int bAvg = (int) Math.sqrt(0.5 * bi * bi + 0.5 * bj * bj);
                    double score = combinedColorDistance(r, g, b, rAvg, gAvg, bAvg, ri, gi, bi, rj, gj, bj);
                    if (score < bestScore) {
                        bestScore = score;
                        bestA = i;
                        bestB = j;
                    }
                }
            }
        }

        double lumaB = 0.299 * paletteRgb[3 * bestB] + 0.587 * paletteRgb[3 * bestB + 1] + 0.114 * paletteRgb[3 * bestB + 2];
        double lumaA = 0.299 * paletteRgb[3 * bestA] + 0.587 * paletteRgb[3 * bestA + 1] + 0.114 * paletteRgb[3 * bestA + 2];
        if (lumaB < lumaA) {
            int temp = bestA;
            bestA = bestB;
            bestB = temp;
        }

        int pick = bestB;
        // This lays out column stripes instead of a checkerboard, with odd x taking bestA. x % 2
        // is -1 for negative odd x, so those columns take bestB.
        if (x % 2 == 1) {
            pick = bestA;
        }

        return pick;
    }

    private int pickPaletteMatchBounded(int r, int g, int b, int[] palette, int limit, int x, int y, int minPaletteIndex) {
        double bestScore = Double.MAX_VALUE;
        // Starting at minPaletteIndex makes an empty or fully filtered search return that index.
        // Entries below it are never chosen.
        int bestA = minPaletteIndex;
        int bestB = minPaletteIndex;

        int limitToUse = Math.min(limit, palette.length);
        for (int i = minPaletteIndex; i < limitToUse; i++) {
            int ri = palette[3 * i];
            int gi = palette[3 * i + 1];
            int bi = palette[3 * i + 2];

            for (int j = minPaletteIndex; j < limitToUse; j++) {
                // A bounded search only pairs entries below 32 (from the minimum on) or from minimum + 32 on
                if (i < j
                    || (boundedSearch
                        && !((i < 32 && i >= minPaletteIndex || i >= minPaletteIndex + 32)
                            && (j < 32 && j >= minPaletteIndex || j >= minPaletteIndex + 32)))) {
                    continue;
                }

                int rj = palette[3 * j];
                int gj = palette[3 * j + 1];
                int bj = palette[3 * j + 2];
                int rAvg = (int) Math.sqrt(0.5 * ri * ri + 0.5 * rj * rj);
                int gAvg = (int) Math.sqrt(0.5 * gi * gi + 0.5 * gj * gj);
                int bAvg = (int) Math.sqrt(0.5 * bi * bi + 0.5 * bj * bj);
                double score = combinedColorDistance(r, g, b, rAvg, gAvg, bAvg, ri, gi, bi, rj, gj, bj);
                if (score < bestScore) {
                    bestScore = score;
                    bestA = i;
                    bestB = j;
                }
            }
        }

        double lumaB = 0.299 * paletteRgb[3 * bestB] + 0.587 * paletteRgb[3 * bestB + 1] + 0.114 * paletteRgb[3 * bestB + 2];
        double lumaA = 0.299 * paletteRgb[3 * bestA] + 0.587 * paletteRgb[3 * bestA + 1] + 0.114 * paletteRgb[3 * bestA + 2];
        if (lumaB < lumaA) {
            int temp = bestA;
            bestA = bestB;
            bestB = temp;
        }

        int pick = bestB;
        if (((x & 1) ^ (y & 1)) == 1) {
            pick = bestA;
        }

        return pick;
    }

    private int pickPaletteMatchSimple(int r, int g, int b, int[] palette, int limit, int x, int minPaletteIndex) {
        double bestScore = Double.MAX_VALUE;
        int bestA = minPaletteIndex;
        int bestB = minPaletteIndex;

        int limitToUse = Math.min(limit, palette.length);
        for (int i = minPaletteIndex; i < limitToUse; i++) {
            int ri = palette[3 * i];
            int gi = palette[3 * i + 1];
            int bi = palette[3 * i + 2];

            for (int j = minPaletteIndex; j < limitToUse; j++) {
                // With boundedSearch and minPaletteIndex 4, the allowed entries are 4 to 31 and 36
                // upward, and 32 to 35 are never used. With minPaletteIndex 32 or more, only
                // entries from minPaletteIndex + 32 on remain.
                if (i < j
                        || (boundedSearch
                                && !((i < 32 && i >= minPaletteIndex || i >= minPaletteIndex + 32)
                                        && (j < 32 && j >= minPaletteIndex || j >= minPaletteIndex + 32)))) {
                    continue;
                }

                int rj = palette[3 * j];
                int gj = palette[3 * j + 1];
                int bj = palette[3 * j + 2];
                int rAvg = (int) Math.sqrt(0.5 * ri * ri + 0.5 * rj * rj);
                int gAvg = (int) Math.sqrt(0.5 * gi * gi + 0.5 * gj * gj);
                int bAvg = (int) Math.sqrt(0.5 * bi * bi + 0.5 * bj * bj);
                double score = combinedColorDistance(r, g, b, rAvg, gAvg, bAvg, ri, gi, bi, rj, gj, bj);
                if (score < bestScore) {
                    bestScore = score;
                    bestA = i;
                    bestB = j;
                }
            }
        }

        double lumaB = 0.299 * paletteRgb[3 * bestB] + 0.587 * paletteRgb[3 * bestB + 1] + 0.114 * paletteRgb[3 * bestB + 2];
        double lumaA = 0.299 * paletteRgb[3 * bestA] + 0.587 * paletteRgb[3 * bestA + 1] + 0.114 * paletteRgb[3 * bestA + 2];
        if (lumaB < lumaA) {
            int temp = bestA;
            bestA = bestB;
            bestB = temp;
        }

        int pick = bestB;
        if (x % 2 == 1) {
            pick = bestA;
        }

        return pick;
    }

    private int pickDitherPairBounded(int r, int g, int b, int[] palette, int limit, int x, int y, int minPaletteIndex) {
        double bestScore = Double.MAX_VALUE;
        int bestA = minPaletteIndex;
        int bestB = minPaletteIndex;
        int bestRatio = 50;

        // The limit is not clamped here, so the palette must hold at least 3 * limit values.
        for (int i = minPaletteIndex; i < limit; i++) {
            int ri = palette[3 * i];
            int gi = palette[3 * i + 1];
            int bi = palette[3 * i + 2];

            for (int j = minPaletteIndex; j < limit; j++) {
                if (i < j
                        || (boundedSearch
                                && !((i < 32 && i >= minPaletteIndex || i >= minPaletteIndex + 32)
                                        && (j < 32 && j >= minPaletteIndex || j >= minPaletteIndex + 32)))) {
                    continue;
                }

                int rj = palette[3 * j];
                int gj = palette[3 * j + 1];
                int bj = palette[3 * j + 2];

                // The mix is the root mean square of the two channel values, with integer division
                // before the root. For 0 and 255 this gives 65025 / 2 = 32512, whose root 180.3
                // truncates to 180 rather than 127. The largest sum, 3 * 255 * 255 = 195075, stays
                // well inside int.
                int r5 = (int) Math.sqrt((ri * ri + rj * rj) / 2);
                int g5 = (int) Math.sqrt((gi * gi + gj * gj) / 2);
                int b5 = (int) Math.sqrt((bi * bi + bj * bj) / 2);
                double score50 = weightedColorDistance(r, g, b, r5, g5, b5, ri, gi, bi, rj, gj, bj);

                // Weighting 3:1 toward entry i gives entry j a 25% share of the mix. The next
                // block weights 1:3, which gives j a 75% share.
                int r2 = (int) Math.sqrt((3 * ri * ri + rj * rj) / 4);
                int g2 = (int) Math.sqrt((3 * gi * gi + gj * gj) / 4);
                int b2 = (int) Math.sqrt((3 * bi * bi + bj * bj) / 4);
                double score25 = weightedColorDistance(r, g, b, r2, g2, b2, ri, gi, bi, rj, gj, bj);

                int r4 = (int) Math.sqrt((ri * ri + 3 * rj * rj) / 4);
                int g4 = (int) Math.sqrt((gi * gi + 3 * gj * gj) / 4);
                int b4 = (int) Math.sqrt((bi * bi + 3 * bj * bj) / 4);
                double score75 = weightedColorDistance(r, g, b, r4, g4, b4, ri, gi, bi, rj, gj, bj);

                // The three checks run in order against a best score the earlier ones may have
                // just lowered, so on equal scores 50 wins over 25 and 25 over 75. Strict < also
                // keeps the earliest pair on ties.
                if (score50 < bestScore) {
                    bestScore = score50;
                    bestA = i;
                    bestB = j;
                    bestRatio = 50;
                }
                if (score25 < bestScore) {
                    bestScore = score25;
                    bestA = i;
                    bestB = j;
                    bestRatio = 25;
                }
                if (score75 < bestScore) {
                    bestScore = score75;
                    bestA = i;
                    bestB = j;
                    bestRatio = 75;
                }
            }
        }

        double lumaB = 0.299 * paletteRgb[3 * bestB] + 0.587 * paletteRgb[3 * bestB + 1] + 0.114 * paletteRgb[3 * bestB + 2];
        double lumaA = 0.299 * paletteRgb[3 * bestA] + 0.587 * paletteRgb[3 * bestA + 1] + 0.114 * paletteRgb[3 * bestA + 2];
        if (lumaB < lumaA) {
            int temp = bestA;
            bestA = bestB;
            bestB = temp;
            // Swapping A and B turns a 25% share for bestB into 75% and back, so after this step
            // bestRatio always gives the share of cells that get bestB, the entry that is never
            // darker than bestA.
            if (bestRatio == 25) {
                bestRatio = 75;
            }
            else if (bestRatio == 75) {
                bestRatio = 25;
            }
        }

        // Cells per 2x2 block that take bestB: 25 gives only even x with even y (1 of 4), 75 gives
        // all but odd x with even y (3 of 4), 50 gives cells where x + y is even (2 of 4). This
        // holds for non-negative x and y.
        int pick = bestA;
        if (bestRatio == 25) {
            if (x % 2 == 0 && y % 2 == 0) {
                pick = bestB;
            }
        }
        else if (bestRatio == 75) {
            if (x % 2 != 1 || y % 2 != 0) {
                pick = bestB;
            }
        }
        else if (((x ^ y) & 1) != 1) {
            pick = bestB;
        }

        return pick;
    }

    private int pickDitherPair(int r, int g, int b, int[] palette, int limit, int x, int y) {
        double bestScore = Double.MAX_VALUE;
        int bestA = 0;
        int bestB = 0;
        int bestRatio = 50;

        for (int i = 0; i < limit; i++) {
            int ri = palette[3 * i];
            int gi = palette[3 * i + 1];
            int bi = palette[3 * i + 2];

            for (int j = 0; j < limit; j++) {
                if (i < j) {
                    continue;
                }

                int rj = palette[3 * j];
                int gj = palette[3 * j + 1];
                int bj = palette[3 * j + 2];

                int r5 = (int) Math.sqrt((ri * ri + rj * rj) / 2);
                int g5 = (int) Math.sqrt((gi * gi + gj * gj) / 2);
                int b5 = (int) Math.sqrt((bi * bi + bj * bj) / 2);
                double score50 = weightedColorDistance(r, g, b, r5, g5, b5, ri, gi, bi, rj, gj, bj);

                int r2 = (int) Math.sqrt((3 * ri * ri + rj * rj) / 4);
                int g2 = (int) Math.sqrt((3 * gi * gi + gj * gj) / 4);
                int b2 = (int) Math.sqrt((3 * bi * bi + bj * bj) / 4);
                double score25 = weightedColorDistance(r, g, b, r2, g2, b2, ri, gi, bi, rj, gj, bj);

                int r4 = (int) Math.sqrt((ri * ri + 3 * rj * rj) / 4);
                int g4 = (int) Math.sqrt((gi * gi + 3 * gj * gj) / 4);
                int b4 = (int) Math.sqrt((bi * bi + 3 * bj * bj) / 4);
                double score75 = weightedColorDistance(r, g, b, r4, g4, b4, ri, gi, bi, rj, gj, bj);

                if (score50 < bestScore) {
                    bestScore = score50;
                    bestA = i;
                    bestB = j;
                    bestRatio = 50;
                }
                if (score25 < bestScore) {
                    bestScore = score25;
                    bestA = i;
                    bestB = j;
                    bestRatio = 25;
                }
                if (score75 < bestScore) {
                    bestScore = score75;
                    bestA = i;
                    bestB = j;
                    bestRatio = 75;
                }
            }
        }

        double lumaB = 0.299 * paletteRgb[3 * bestB] + 0.587 * paletteRgb[3 * bestB + 1] + 0.114 * paletteRgb[3 * bestB + 2];
        double lumaA = 0.299 * paletteRgb[3 * bestA] + 0.587 * paletteRgb[3 * bestA + 1] + 0.114 * paletteRgb[3 * bestA + 2];
        if (lumaB < lumaA) {
            int temp = bestA;
            bestA = bestB;
            bestB = temp;
            if (bestRatio == 25) {
                bestRatio = 75;
            }
            else if (bestRatio == 75) {
                bestRatio = 25;
            }
        }

        // Cells per 2x2 block that take bestB: 25 gives only even x with even y (1 of 4), 75 gives
        // all but odd x with even y (3 of 4), 50 gives cells where x + y is even (2 of 4). This
        // holds for non-negative x and y, since % returns -1 for negative odd values.
        int pick = bestA;
        if (bestRatio == 25) {
            if (x % 2 == 0 && y % 2 == 0) {
                pick = bestB;
            }
        }
        else if (bestRatio == 75) {
            if (x % 2 != 1 || y % 2 != 0) {
                pick = bestB;
            }
        }
        else if (((x ^ y) & 1) != 1) {
            pick = bestB;
        }

        return pick;
    }
}
