package app;
import java.awt.image.BufferedImage;

public final class DitherEncoder implements Runnable {
    private Boolean colorFlag;
    private BufferedImage sourceImage;
    private BufferedImage currentFrame;
    private boolean[] activeMask;
    private int[] paletteRgb = new int[768];
    private int[] colorHistogram;
    private int paletteSize2;
    private boolean dithering;
    private boolean ignoreLightness;
    private boolean ignoreChroma;
    private boolean edgeEnhance;
    private boolean ignoreHue;
    private boolean clampChannels;
    private boolean clampValues;
    private boolean alphaBlend;
    private boolean keepAspect;
    private boolean swapOrder;
    private boolean reverseScan;
    private boolean altRoute;
    private boolean boundedSearch;
    private boolean compressed;
    private boolean flipVertical;
    private boolean groupOf23;
    private boolean compactGroups;
    private boolean groupOf64;
    private boolean groupOf529;
    private boolean remapPrimary;
    private boolean remapSecondary;
    private boolean errorDiffusion;
    private boolean lowMemory;
    private boolean fallbackDistance;
    private boolean paused = false;
    private boolean suspended = false;
    private boolean allowRetry = false;
    private boolean forceRedraw = false;
    private boolean reorderRuns = false;
    private boolean doubleCommit = false;
    private double errorWeight;
    private int metricMode;
    private int minRun;
    private int retryLevel;
    private int bitDepth;
    private BufferedImage[] frames;
    private BufferedImage[] debugFrames;

    /** Per-row palette and dithering pass. */
    private void ditherRows(Boolean colorMode, BufferedImage paletteImage, int startRow, int width, int endRow,
            BufferedImage srcImage, BufferedImage previewImage, int costCount, int groupSize, int ditherMode,
            int[][] indexGrid, int[][] distanceGrid, int[] rowProgress, double[] rowMaxDistance) {
        int selR = 0;
        int selG = 0;
        int selB = 0;
        int skipWrite = 0;
        int runStartX = -1;
        int runEndX = -1;
        int lastPicked = -1;
        double[] labScratch = new double[3];
        double[] labCurrent = new double[3];
        double[] labNext = new double[3];
        double maxDistance = 0.0;
        double[] costs = new double[ignoreLightness && groupOf64 ? 5888 : costCount];
        double[] labPixel0 = new double[3];
        double[] labPixel1 = new double[3];
        double[] labPixel2 = new double[3];
        double[] labPixel3 = new double[3];
        double[] scratch1 = new double[3];
        double[] scratch2 = new double[3];
        double[] scratch3 = new double[3];
        double[] scratch4 = new double[3];
        double[] firstCosts = new double[0];
        double[] pairCosts = new double[0];
        double[] secondCosts = new double[0];
        if (groupOf23 || groupOf529) {
            firstCosts = new double[ignoreChroma ? 67 : groupOf64 ? 64 : 23];
            pairCosts = new double[ignoreChroma ? 67 * (!compactGroups ? 67 : 4)
                    : compactGroups ? 92 : groupOf64 ? 1472 : 529];
            secondCosts = new double[ignoreChroma && !compactGroups ? 64 : compactGroups ? 1 : 16];
        }
        int[] firstR = new int[0];
        int[] firstG = new int[0];
        int[] firstB = new int[0];
        int[] pairR = new int[0];
        int[] pairG = new int[0];
        int[] pairB = new int[0];
        if ((ignoreLightness || ignoreChroma) && groupOf23) {
            firstR = new int[ignoreLightness && groupOf64 ? 64 : groupSize];
            firstG = new int[ignoreLightness && groupOf64 ? 64 : groupSize];
            firstB = new int[ignoreLightness && groupOf64 ? 64 : groupSize];
            pairR = new int[ignoreLightness && groupOf64 ? groupSize * 64 : groupSize * groupSize];
            pairG = new int[ignoreLightness && groupOf64 ? groupSize * 64 : groupSize * groupSize];
            pairB = new int[ignoreLightness && groupOf64 ? groupSize * 64 : groupSize * groupSize];
        }
        int[] tripleR = new int[0];
        int[] tripleG = new int[0];
        int[] tripleB = new int[0];
        if (ignoreLightness && groupOf529) {
            tripleR = new int[groupSize * groupSize * groupSize];
            tripleG = new int[groupSize * groupSize * groupSize];
            tripleB = new int[groupSize * groupSize * groupSize];
        }
        int runType = -1;
        double[] perPaletteLabL = new double[this.paletteSize2];
        double[] perPaletteLabA = new double[this.paletteSize2];
        double[] perPaletteLabB = new double[this.paletteSize2];
        edgeEnhance = ignoreChroma;
        for (int p = 0; p < (boundedSearch ? 64 : this.paletteSize2); p++) {
            labScratch = new double[3];
            toLab(paletteRgb[3 * p], paletteRgb[3 * p + 1], paletteRgb[3 * p + 2], labScratch);
            perPaletteLabL[p] = labScratch[0];
            perPaletteLabA[p] = labScratch[1];
            perPaletteLabB[p] = labScratch[2];
        }
        int rowY = startRow;
        while (rowY < endRow) {
            activeMask[rowY] = true;
            if (compressed) {
                if (colorMode && paletteImage != null && ignoreLightness) {
                    // The palette is read from the palette image, one row per image row
                    for (int p = 0; p < this.paletteSize2; p++) {
                        int rgb = paletteImage.getRGB(p, rowY);
                        paletteRgb[3 * p] = rgb >> 16 & 0xff;
                        paletteRgb[3 * p + 1] = rgb >> 8 & 0xff;
                        paletteRgb[3 * p + 2] = rgb & 0xff;
                        if (rowY == 0) {
                            colorHistogram[3 * p] = rgb >> 16 & 0xff;
                            colorHistogram[3 * p + 1] = rgb >> 8 & 0xff;
                            colorHistogram[3 * p + 2] = rgb & 0xff;
                        }
                    }
                    for (int p = 3 * this.paletteSize2; p < paletteRgb.length; p++) {
                        paletteRgb[p] = 0;
                    }
                } else {
                    if (boundedSearch) {
                        this.paletteSize2 = 32;
                    }
                    // Build a 256-row preview of the current row and extract its palette
                    previewImage = new BufferedImage(srcImage.getWidth(null), 256, BufferedImage.TYPE_3BYTE_BGR);
                    if (this.paletteSize2 < 64) {
                        for (int x = 0; x < width; x++) {
                            int rgb;
                            int r = (rgb = srcImage.getRGB(x, rowY)) >> 16 & 0xff;
                            int g = rgb >> 8 & 0xff;
                            int b = rgb & 0xff;
                            for (int dy = 0; dy < 256; dy++) {
                                previewImage.setRGB(x, dy, 0xff000000 | r << 16 | g << 8 | b);
                            }
                            if (flipVertical && rowY + 1 < endRow) {
                                int belowRgb;
                                int belowR = (belowRgb = srcImage.getRGB(x, rowY + 1)) >> 16 & 0xff;
                                int belowG = belowRgb >> 8 & 0xff;
                                int belowB = belowRgb & 0xff;
                                for (int dy = 0; dy < 256; dy += 2) {
                                    previewImage.setRGB(x, dy, 0xff000000 | belowR << 16 | belowG << 8 | belowB);
                                }
                            }
                        }
                    } else {
                        for (int x = 0; x < width; x++) {
                            int rgb;
                            int r = (rgb = srcImage.getRGB(x, rowY)) >> 16 & 0xff;
                            int g = rgb >> 8 & 0xff;
                            int b = rgb & 0xff;
                            for (int dy = 0; dy < 256; dy++) {
                                previewImage.setRGB(x, dy, 0xff000000 | r << 16 | g << 8 | b);
                            }
                            if (flipVertical && rowY + 1 < endRow) {
                                int belowRgb;
                                int belowR = (belowRgb = srcImage.getRGB(x, rowY + 1)) >> 16 & 0xff;
                                int belowG = belowRgb >> 8 & 0xff;
                                int belowB = belowRgb & 0xff;
                                for (int dy = 0; dy < 256; dy += 2) {
                                    previewImage.setRGB(x, dy, 0xff000000 | belowR << 16 | belowG << 8 | belowB);
                                }
                            }
                        }
                    }
                    int[] builtPalette = buildPalette(previewImage, this.paletteSize2, 2);
                    for (int p = 0; p < builtPalette.length; p++) {
                        if (this.paletteSize2 < 64) {
                            paletteRgb[p] = snapToBucket(builtPalette[p]);
                        } else {
                            paletteRgb[p] = builtPalette[p];
                        }
                    }
                    for (int p = builtPalette.length; p < paletteRgb.length; p++) {
                        paletteRgb[p] = 0;
                    }
                    if (boundedSearch) {
                        // Extend the 32 colours with their half-brightness variants
                        for (int p = 0; p < 32; p++) {
                            int r = paletteRgb[3 * p];
                            int g = paletteRgb[3 * p + 1];
                            int b = paletteRgb[3 * p + 2];
                            int snappedR = snapToBucket(r);
                            int snappedG = snapToBucket(g);
                            int snappedB = snapToBucket(b);
                            int halfR = snapToBucket(snappedR / 2);
                            int halfG = snapToBucket(snappedG / 2);
                            int halfB = snapToBucket(snappedB / 2);
                            paletteRgb[3 * (p + 32)] = halfR;
                            paletteRgb[3 * (p + 32) + 1] = halfG;
                            paletteRgb[3 * (p + 32) + 2] = halfB;
                        }
                        this.paletteSize2 = 64;
                    } else if (this.paletteSize2 < 64) {
                        // Replace duplicate palette entries by a darker variant
                        for (int p = 0; p < this.paletteSize2; p++) {
                            int r = paletteRgb[3 * p];
                            int g = paletteRgb[3 * p + 1];
                            int b = paletteRgb[3 * p + 2];
                            for (int q = 0; q < this.paletteSize2; q++) {
                                if (q != p && r == paletteRgb[3 * q] && g == paletteRgb[3 * q + 1]
                                        && b == paletteRgb[3 * q + 2]) {
                                    int lowR;
                                    int halfR;
                                    int nudgedR = (halfR = (lowR = r & 0xf) >> 1) | halfR << 4;
                                    int lowG;
                                    int halfG;
                                    int nudgedG = (halfG = (lowG = g & 0xf) >> 1) | halfG << 4;
                                    int lowB;
                                    int halfB;
                                    int nudgedB = (halfB = (lowB = b & 0xf) >> 1) | halfB << 4;
                                    paletteRgb[3 * q] = nudgedR;
                                    paletteRgb[3 * q + 1] = nudgedG;
                                    paletteRgb[3 * q + 2] = nudgedB;
                                }
                            }
                        }
                    }
                }
                for (int p = 0; p < this.paletteSize2; p++) {
                    toLab(paletteRgb[3 * p], paletteRgb[3 * p + 1], paletteRgb[3 * p + 2], labScratch);
                    perPaletteLabL[p] = labScratch[0];
                    perPaletteLabA[p] = labScratch[1];
                    perPaletteLabB[p] = labScratch[2];
                }
            }
            // Palette entries in the candidate tables
            if (ignoreLightness & groupOf23) {
                if (!groupOf64) {
                    for (int k = 0; k < 23; k++) {
                        int slot;
                        if ((slot = k % 23) >= 7) {
                            int entry = slot - 7;
                            firstR[k] = paletteRgb[3 * entry];
                            firstG[k] = paletteRgb[3 * entry + 1];
                            firstB[k] = paletteRgb[3 * entry + 2];
                        }
                    }
                    if (!compactGroups) {
                        for (int k = 0; k < 529; k++) {
                            int slot;
                            if ((slot = k / 23 % 23) >= 7) {
                                int entry = slot - 7;
                                pairR[k] = paletteRgb[3 * entry];
                                pairG[k] = paletteRgb[3 * entry + 1];
                                pairB[k] = paletteRgb[3 * entry + 2];
                            }
                        }
                    }
                } else {
                    for (int k = 0; k < 64; k++) {
                        int slot;
                        if ((slot = k % 64) >= 48) {
                            int entry = slot - 48;
                            firstR[k] = paletteRgb[3 * entry];
                            firstG[k] = paletteRgb[3 * entry + 1];
                            firstB[k] = paletteRgb[3 * entry + 2];
                        }
                    }
                    for (int k = 0; k < 1472; k++) {
                        int slot;
                        if ((slot = k / 64 % 23) >= 7) {
                            int entry = slot - 7;
                            pairR[k] = paletteRgb[3 * entry];
                            pairG[k] = paletteRgb[3 * entry + 1];
                            pairB[k] = paletteRgb[3 * entry + 2];
                        }
                    }
                }
            }
            if (ignoreChroma & groupOf23) {
                for (int k = 0; k < 67; k++) {
                    int slot;
                    if ((slot = k % 67) >= 3) {
                        int entry = slot - 3;
                        firstR[k] = paletteRgb[3 * entry];
                        firstG[k] = paletteRgb[3 * entry + 1];
                        firstB[k] = paletteRgb[3 * entry + 2];
                    }
                }
                if (!compactGroups) {
                    for (int k = 0; k < 4489; k++) {
                        int slot;
                        if ((slot = k / 67 % 67) >= 3) {
                            int entry = slot - 3;
                            pairR[k] = paletteRgb[3 * entry];
                            pairG[k] = paletteRgb[3 * entry + 1];
                            pairB[k] = paletteRgb[3 * entry + 2];
                        }
                    }
                }
            }
            if (ignoreLightness & groupOf529) {
                for (int k = 0; k < 23; k++) {
                    int slot;
                    if ((slot = k % 23) >= 7) {
                        int entry = slot - 7;
                        firstR[k] = paletteRgb[3 * entry];
                        firstG[k] = paletteRgb[3 * entry + 1];
                        firstB[k] = paletteRgb[3 * entry + 2];
                    }
                }
                for (int k = 0; k < 529; k++) {
                    int slot;
                    if ((slot = k / 23 % 23) >= 7) {
                        int entry = slot - 7;
                        pairR[k] = paletteRgb[3 * entry];
                        pairG[k] = paletteRgb[3 * entry + 1];
                        pairB[k] = paletteRgb[3 * entry + 2];
                    }
                }
                for (int k = 0; k < 12167; k++) {
                    int slot;
                    if ((slot = k / 529 % 23) >= 7) {
                        int entry = slot - 7;
                        tripleR[k] = paletteRgb[3 * entry];
                        tripleG[k] = paletteRgb[3 * entry + 1];
                        tripleB[k] = paletteRgb[3 * entry + 2];
                    }
                }
            }
            for (int rowX = 0; rowX < width; rowX++) {
                int rgb;
                int trueR = (rgb = srcImage.getRGB(rowX, rowY)) >> 16 & 0xff;
                int trueG = rgb >> 8 & 0xff;
                int trueB = rgb & 0xff;
                int leftR;
                int leftG;
                int leftB;
                if (rowX > 0) {
                    int leftRgb;
                    leftR = (leftRgb = frames[0].getRGB(rowX - 1, rowY)) >> 16 & 0xff;
                    leftG = leftRgb >> 8 & 0xff;
                    leftB = leftRgb & 0xff;
                } else {
                    leftR = paletteRgb[0];
                    leftG = paletteRgb[1];
                    leftB = paletteRgb[2];
                }
                int paletteIndex;
                int palR;
                int palG;
                int palB;
                if (!remapPrimary && !remapSecondary) {
                    if (errorDiffusion && !ignoreLightness && !ignoreChroma && !ignoreHue
                            && (!lowMemory || alphaBlend || keepAspect || swapOrder || reverseScan || altRoute
                                    || boundedSearch)) {
                        paletteIndex = nearestIndex(trueR, trueG, trueB, scratch1, scratch2, perPaletteLabL,
                                perPaletteLabA, perPaletteLabB);
                    } else {
                        paletteIndex = nearestPaletteEntry(trueR, trueG, trueB, paletteRgb, !doubleCommit, scratch1,
                                scratch2);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                } else {
                    if (errorDiffusion && !ignoreLightness && !ignoreChroma && !ignoreHue
                            && (!lowMemory || alphaBlend || keepAspect || swapOrder || reverseScan || altRoute
                                    || boundedSearch)) {
                        if (boundedSearch) {
                            paletteIndex = nearestIndexFrom(trueR, trueG, trueB, scratch1, scratch2, perPaletteLabL,
                                    perPaletteLabA, perPaletteLabB, bitDepth);
                        } else {
                            paletteIndex = nearestIndex(trueR, trueG, trueB, scratch1, scratch2, perPaletteLabL,
                                    perPaletteLabA, perPaletteLabB);
                        }
                    } else if (boundedSearch) {
                        paletteIndex = nearestPaletteEntryFrom(trueR, trueG, trueB, paletteRgb, !doubleCommit,
                                scratch1, scratch2, bitDepth);
                    } else {
                        paletteIndex = nearestPaletteEntry(trueR, trueG, trueB, paletteRgb, !doubleCommit, scratch1,
                                scratch2);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                    if (ignoreLightness || alphaBlend || keepAspect || swapOrder || reverseScan || altRoute) {
                        palR = snapToBucket(palR);
                        palG = snapToBucket(palG);
                        palB = snapToBucket(palB);
                    }
                }
                if (lowMemory && ditherMode == 6 && !ignoreLightness && (fallbackDistance || alphaBlend || keepAspect
                        || swapOrder || reverseScan || altRoute || clampChannels || clampValues)) {
                    if (boundedSearch) {
                        paletteIndex = pickPaletteMatchFrom(trueR, trueG, trueB, paletteRgb, this.paletteSize2, rowX,
                                rowY, bitDepth);
                    } else {
                        paletteIndex = pickPaletteMatch(trueR, trueG, trueB, paletteRgb, this.paletteSize2, rowX,
                                rowY);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                }
                if (lowMemory && ditherMode == 7 && !ignoreLightness && (fallbackDistance || alphaBlend || keepAspect
                        || swapOrder || reverseScan || altRoute || clampChannels || clampValues)) {
                    if (boundedSearch) {
                        paletteIndex = pickPaletteMatchSimple(trueR, trueG, trueB, paletteRgb, this.paletteSize2, rowX,
                                rowY, bitDepth);
                    } else {
                        paletteIndex = pickDitherPair(trueR, trueG, trueB, paletteRgb, this.paletteSize2, rowX, rowY);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                }
                if (lowMemory && ditherMode == 8 && !ignoreLightness && (fallbackDistance || alphaBlend || keepAspect
                        || swapOrder || reverseScan || altRoute || clampChannels || clampValues)) {
                    if (!errorDiffusion) {
                        if (boundedSearch) {
                            paletteIndex = pickDitherPairBoundedFrom(trueR, trueG, trueB, paletteRgb,
                                    this.paletteSize2, rowX, rowY, errorDiffusion ? 1 : 0, errorWeight, bitDepth);
                        } else {
                            paletteIndex = pickDitherPairBounded(trueR, trueG, trueB, paletteRgb, this.paletteSize2,
                                    rowX, rowY, errorDiffusion ? 1 : 0, errorWeight);
                        }
                    } else if (boundedSearch) {
                        paletteIndex = matchDitheredIndexPrecomputedFrom(trueR, trueG, trueB, paletteRgb,
                                this.paletteSize2, rowX, rowY, errorDiffusion ? 1 : 0, errorWeight, bitDepth);
                    } else {
                        paletteIndex = matchDitheredIndexPrecomputed(trueR, trueG, trueB, paletteRgb,
                                this.paletteSize2, rowX, rowY, errorDiffusion ? 1 : 0, errorWeight);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                }
                if (lowMemory && ditherMode == 9 && !ignoreLightness && (fallbackDistance || alphaBlend || keepAspect
                        || swapOrder || reverseScan || altRoute || clampChannels || clampValues)) {
                    if (boundedSearch) {
                        paletteIndex = pickPaletteMatchBounded(trueR, trueG, trueB, paletteRgb, this.paletteSize2,
                                rowY, bitDepth);
                    } else {
                        paletteIndex = pickPaletteMatchByParity(trueR, trueG, trueB, paletteRgb, this.paletteSize2,
                                rowY);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                }
                if (ignoreLightness || ignoreChroma || ignoreHue) {
                    int mergedR = trueR;
                    int mergedG = trueG;
                    int mergedB = trueB;
                    if (!ignoreHue && !edgeEnhance) {
                        if (!ignoreLightness) {
                            mergedR = (mergedR & 0xfc) + (leftR & 3);
                            mergedG = (mergedG & 0xfc) + (leftG & 3);
                            mergedB = (mergedB & 0xfc) + (leftB & 3);
                        } else {
                            mergedR = snapToBucket(mergedR);
                            mergedG = snapToBucket(mergedG);
                            mergedB = snapToBucket(mergedB);
                        }
                    }
                    for (int k = 0; k < costs.length; k++) {
                        costs[k] = 9.99999999E08;
                    }
                    // Set when the pixel starts a run of identical preview pixels
                    int flatRun;
                    if (rowX > 0 && ignoreLightness && (groupOf23 || groupOf529) && !compressed) {
                        flatRun = frames[0].getRGB(rowX - 1, rowY) == previewImage.getRGB(rowX, rowY)
                                && previewImage.getRGB(rowX, rowY) == previewImage
                                        .getRGB(rowX < width - 1 ? rowX + 1 : rowX, rowY)
                                && previewImage.getRGB(rowX < width - 1 ? rowX + 1 : rowX, rowY) == previewImage
                                        .getRGB(rowX < width - 2 ? rowX + 2 : rowX < width - 1 ? rowX + 1 : rowX, rowY)
                                                ? 1 : 0;
                    } else {
                        flatRun = 0;
                    }
                    int evalCount = 96;
                    if (ignoreChroma) {
                        evalCount = 240;
                    }
                    if (ignoreHue) {
                        evalCount = 816;
                    }
                    if (ignoreLightness && groupOf23 && flatRun == 0) {
                        evalCount = 2116;
                    }
                    if (ignoreChroma && groupOf23 && flatRun == 0) {
                        evalCount = 17956;
                    }
                    if (ignoreLightness && groupOf529 && flatRun == 0) {
                        evalCount = 48668;
                    }
                    if (ignoreLightness && compactGroups) {
                        evalCount = 368;
                    }
                    if (ignoreLightness && groupOf64) {
                        evalCount = 5888;
                    }
                    if (ignoreChroma && compactGroups) {
                        evalCount = 1072;
                    }
                    int rLow = mergedR > 0 ? mergedR - 17 : mergedR;
                    int rHigh = mergedR < 255 ? mergedR + 17 : mergedR;
                    int bLow = mergedB > 0 ? mergedB - 17 : mergedB;
                    int bHigh = mergedB < 255 ? mergedB + 17 : mergedB;
                    if ((errorDiffusion || flatRun != 0) && (ignoreLightness && (!groupOf23 && !groupOf529
                            || flatRun != 0) || ignoreChroma || ignoreHue)) {
                        int nextR;
                        int nextG;
                        int nextB;
                        if (rowX < width - 1) {
                            int nextRgb;
                            nextR = (nextRgb = srcImage.getRGB(rowX + 1, rowY)) >> 16 & 0xff;
                            nextG = nextRgb >> 8 & 0xff;
                            nextB = nextRgb & 0xff;
                        } else {
                            nextR = trueR;
                            nextG = trueG;
                            nextB = trueB;
                        }
                        if (ignoreLightness) {
                            int snapNextR = ignoreLightness ? snapToBucket(nextR) : nextR;
                            int snapNextG = ignoreLightness ? snapToBucket(nextG) : nextG;
                            int snapNextB = ignoreLightness ? snapToBucket(nextB) : nextB;
                            int nextIndex = nearestPaletteEntry(nextR, nextG, nextB, paletteRgb, !doubleCommit,
                                    scratch1, scratch2);
                            int nextPalR = paletteRgb[3 * nextIndex];
                            int nextPalG = paletteRgb[3 * nextIndex + 1];
                            int nextPalB = paletteRgb[3 * nextIndex + 2];
                            if (metricMode == 1) {
                                toLab(mergedR, mergedG, mergedB, labCurrent);
                                toLab(snapNextR, snapNextG, snapNextB, labNext);
                                double nextCost = computeColorDifference(labNext, nextPalR, nextPalG, nextPalB,
                                        !doubleCommit, scratch2);
                                double paletteCost = computeColorDifference(labCurrent, palR, palG, palB,
                                        !doubleCommit, scratch2);
                                double redCost = computeColorDifference(labCurrent, mergedR, leftG, leftB,
                                        !doubleCommit, scratch2);
                                double greenCost = computeColorDifference(labCurrent, leftR, mergedG, leftB,
                                        !doubleCommit, scratch2);
                                double blueCost = computeColorDifference(labCurrent, leftR, leftG, mergedB,
                                        !doubleCommit, scratch2);
                                costs[0] = paletteCost + nextCost;
                                costs[1] = redCost + nextCost;
                                costs[2] = greenCost + nextCost;
                                costs[3] = blueCost + nextCost;
                                costs[4] = paletteCost + computeColorDifference(labNext, snapNextR, palG, palB,
                                        !doubleCommit, scratch4);
                                costs[5] = redCost + computeColorDifference(labNext, snapNextR, leftG, leftB,
                                        !doubleCommit, scratch4);
                                costs[6] = greenCost + computeColorDifference(labNext, snapNextR, mergedG, leftB,
                                        !doubleCommit, scratch4);
                                costs[7] = blueCost + computeColorDifference(labNext, snapNextR, leftG, mergedB,
                                        !doubleCommit, scratch4);
                                costs[8] = paletteCost + computeColorDifference(labNext, palR, snapNextG, palB,
                                        !doubleCommit, scratch4);
                                costs[9] = redCost + computeColorDifference(labNext, mergedR, snapNextG, leftB,
                                        !doubleCommit, scratch4);
                                costs[10] = greenCost + computeColorDifference(labNext, leftR, snapNextG, leftB,
                                        !doubleCommit, scratch4);
                                costs[11] = blueCost + computeColorDifference(labNext, leftR, snapNextG, mergedB,
                                        !doubleCommit, scratch4);
                                costs[12] = paletteCost + computeColorDifference(labNext, palR, palG, snapNextB,
                                        !doubleCommit, scratch4);
                                costs[13] = redCost + computeColorDifference(labNext, mergedR, leftG, snapNextB,
                                        !doubleCommit, scratch4);
                                costs[14] = greenCost + computeColorDifference(labNext, leftR, mergedG, snapNextB,
                                        !doubleCommit, scratch4);
                                costs[15] = blueCost + computeColorDifference(labNext, leftR, leftG, snapNextB,
                                        !doubleCommit, scratch4);
                                for (int k = 0; k < 16; k++) {
                                    double entryCost = computeColorDifference(labCurrent, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    costs[48 + 3 * k] = entryCost + computeColorDifference(labNext, snapNextR,
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    costs[49 + 3 * k] = entryCost + computeColorDifference(labNext, paletteRgb[3 * k],
                                            snapNextG, paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    costs[50 + 3 * k] = entryCost + computeColorDifference(labNext, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], snapNextB, !doubleCommit, scratch2);
                                }
                            } else {
                                double nextCost = nearestDistance(snapNextR, snapNextG, snapNextB, nextPalR, nextPalG,
                                        nextPalB, !doubleCommit, scratch1, scratch2);
                                double paletteCost = nearestDistance(mergedR, mergedG, mergedB, palR, palG, palB,
                                        !doubleCommit, scratch1, scratch2);
                                double redCost = nearestDistance(mergedR, mergedG, mergedB, mergedR, leftG, leftB,
                                        !doubleCommit, scratch1, scratch2);
                                double greenCost = nearestDistance(mergedR, mergedG, mergedB, leftR, mergedG, leftB,
                                        !doubleCommit, scratch1, scratch2);
                                double blueCost = nearestDistance(mergedR, mergedG, mergedB, leftR, leftG, mergedB,
                                        !doubleCommit, scratch1, scratch2);
                                costs[0] = paletteCost + nextCost;
                                costs[1] = redCost + nextCost;
                                costs[2] = greenCost + nextCost;
                                costs[3] = blueCost + nextCost;
                                costs[4] = paletteCost + nearestDistance(snapNextR, snapNextG, snapNextB, snapNextR,
                                        palG, palB, !doubleCommit, scratch3, scratch4);
                                costs[5] = redCost + nearestDistance(snapNextR, snapNextG, snapNextB, snapNextR,
                                        leftG, leftB, !doubleCommit, scratch3, scratch4);
                                costs[6] = greenCost + nearestDistance(snapNextR, snapNextG, snapNextB, snapNextR,
                                        mergedG, leftB, !doubleCommit, scratch3, scratch4);
                                costs[7] = blueCost + nearestDistance(snapNextR, snapNextG, snapNextB, snapNextR,
                                        leftG, mergedB, !doubleCommit, scratch3, scratch4);
                                costs[8] = paletteCost + nearestDistance(snapNextR, snapNextG, snapNextB, palR,
                                        snapNextG, palB, !doubleCommit, scratch3, scratch4);
                                costs[9] = redCost + nearestDistance(snapNextR, snapNextG, snapNextB, mergedR,
                                        snapNextG, leftB, !doubleCommit, scratch3, scratch4);
                                costs[10] = greenCost + nearestDistance(snapNextR, snapNextG, snapNextB, leftR,
                                        snapNextG, leftB, !doubleCommit, scratch3, scratch4);
                                costs[11] = blueCost + nearestDistance(snapNextR, snapNextG, snapNextB, leftR,
                                        snapNextG, mergedB, !doubleCommit, scratch3, scratch4);
                                costs[12] = paletteCost + nearestDistance(snapNextR, snapNextG, snapNextB, palR,
                                        palG, snapNextB, !doubleCommit, scratch3, scratch4);
                                costs[13] = redCost + nearestDistance(snapNextR, snapNextG, snapNextB, mergedR,
                                        leftG, snapNextB, !doubleCommit, scratch3, scratch4);
                                costs[14] = greenCost + nearestDistance(snapNextR, snapNextG, snapNextB, leftR,
                                        mergedG, snapNextB, !doubleCommit, scratch3, scratch4);
                                costs[15] = blueCost + nearestDistance(snapNextR, snapNextG, snapNextB, leftR,
                                        leftG, snapNextB, !doubleCommit, scratch3, scratch4);
                                for (int k = 0; k < 16; k++) {
                                    double entryCost = nearestDistance(mergedR, mergedG, mergedB, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                            scratch2);
                                    costs[48 + 3 * k] = entryCost + nearestDistance(snapNextR, snapNextG, snapNextB,
                                            snapNextR, paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit,
                                            scratch1, scratch2);
                                    costs[49 + 3 * k] = entryCost + nearestDistance(snapNextR, snapNextG, snapNextB,
                                            paletteRgb[3 * k], snapNextG, paletteRgb[3 * k + 2], !doubleCommit,
                                            scratch1, scratch2);
                                    costs[50 + 3 * k] = entryCost + nearestDistance(snapNextR, snapNextG, snapNextB,
                                            paletteRgb[3 * k], paletteRgb[3 * k + 1], snapNextB, !doubleCommit,
                                            scratch1, scratch2);
                                }
                            }
                        } else if (ignoreChroma && !edgeEnhance) {
                            int nextIndex = nearestPaletteEntry(nextR, nextG, nextB, paletteRgb, !doubleCommit,
                                    scratch1, scratch2);
                            int nextPalR = paletteRgb[3 * nextIndex];
                            int nextPalG = paletteRgb[3 * nextIndex + 1];
                            int nextPalB = paletteRgb[3 * nextIndex + 2];
                            if (metricMode == 1) {
                                toLab(trueR, trueG, trueB, labCurrent);
                                toLab(nextR, nextG, nextB, labNext);
                                double nextCost = computeColorDifference(labNext, nextPalR, nextPalG, nextPalB,
                                        !doubleCommit, scratch2);
                                double paletteCost = computeColorDifference(labCurrent, palR, palG, palB,
                                        !doubleCommit, scratch2);
                                double redCost = computeColorDifference(labCurrent, mergedR, leftG, leftB,
                                        !doubleCommit, scratch2);
                                double greenCost = computeColorDifference(labCurrent, leftR, mergedG, leftB,
                                        !doubleCommit, scratch2);
                                double blueCost = computeColorDifference(labCurrent, leftR, leftG, mergedB,
                                        !doubleCommit, scratch2);
                                costs[0] = paletteCost + nextCost;
                                costs[1] = redCost + nextCost;
                                costs[2] = greenCost + nextCost;
                                costs[3] = blueCost + nextCost;
                                costs[4] = paletteCost + computeColorDifference(labNext, palR & 3 | nextR & 0xfc, palG,
                                        palB, !doubleCommit, scratch4);
                                costs[5] = redCost + computeColorDifference(labNext, mergedR & 3 | nextR & 0xfc, leftG,
                                        leftB, !doubleCommit, scratch4);
                                costs[6] = greenCost + computeColorDifference(labNext, leftR & 3 | nextR & 0xfc,
                                        mergedG, leftB, !doubleCommit, scratch4);
                                costs[7] = blueCost + computeColorDifference(labNext, leftR & 3 | nextR & 0xfc, leftG,
                                        mergedB, !doubleCommit, scratch4);
                                costs[8] = paletteCost + computeColorDifference(labNext, palR, palG & 3 | nextG & 0xfc,
                                        palB, !doubleCommit, scratch4);
                                costs[9] = redCost + computeColorDifference(labNext, mergedR, leftG & 3 | nextG & 0xfc,
                                        leftB, !doubleCommit, scratch4);
                                costs[10] = greenCost + computeColorDifference(labNext, leftR,
                                        mergedG & 3 | nextG & 0xfc, leftB, !doubleCommit, scratch4);
                                costs[11] = blueCost + computeColorDifference(labNext, leftR, leftG & 3 | nextG & 0xfc,
                                        mergedB, !doubleCommit, scratch4);
                                costs[12] = paletteCost + computeColorDifference(labNext, palR, palG,
                                        palB & 3 | nextB & 0xfc, !doubleCommit, scratch4);
                                costs[13] = redCost + computeColorDifference(labNext, mergedR, leftG,
                                        leftB & 3 | nextB & 0xfc, !doubleCommit, scratch4);
                                costs[14] = greenCost + computeColorDifference(labNext, leftR, mergedG,
                                        leftB & 3 | nextB & 0xfc, !doubleCommit, scratch4);
                                costs[15] = blueCost + computeColorDifference(labNext, leftR, leftG,
                                        mergedB & 3 | nextB & 0xfc, !doubleCommit, scratch4);
                                for (int k = 0; k < 64; k++) {
                                    double entryCost = computeColorDifference(labCurrent, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    costs[48 + 3 * k] = entryCost + computeColorDifference(labNext,
                                            paletteRgb[3 * k] & 3 | nextR & 0xfc, paletteRgb[3 * k + 1],
                                            paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    costs[49 + 3 * k] = entryCost + computeColorDifference(labNext, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1] & 3 | nextG & 0xfc, paletteRgb[3 * k + 2],
                                            !doubleCommit, scratch2);
                                    costs[50 + 3 * k] = entryCost + computeColorDifference(labNext, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2] & 3 | nextB & 0xfc,
                                            !doubleCommit, scratch2);
                                }
                            } else {
                                double nextCost = nearestDistance(nextR, nextG, nextB, nextPalR, nextPalG, nextPalB,
                                        !doubleCommit, scratch1, scratch2);
                                double paletteCost = nearestDistance(trueR, trueG, trueB, palR, palG, palB,
                                        !doubleCommit, scratch1, scratch2);
                                double redCost = nearestDistance(trueR, trueG, trueB, mergedR, leftG, leftB,
                                        !doubleCommit, scratch1, scratch2);
                                double greenCost = nearestDistance(trueR, trueG, trueB, leftR, mergedG, leftB,
                                        !doubleCommit, scratch1, scratch2);
                                double blueCost = nearestDistance(trueR, trueG, trueB, leftR, leftG, mergedB,
                                        !doubleCommit, scratch1, scratch2);
                                costs[0] = paletteCost + nextCost;
                                costs[1] = redCost + nextCost;
                                costs[2] = greenCost + nextCost;
                                costs[3] = blueCost + nextCost;
                                costs[4] = paletteCost + nearestDistance(nextR, nextG, nextB,
                                        palR & 3 | nextR & 0xfc, palG, palB, !doubleCommit, scratch3, scratch4);
                                costs[5] = redCost + nearestDistance(nextR, nextG, nextB,
                                        mergedR & 3 | nextR & 0xfc, leftG, leftB, !doubleCommit, scratch3, scratch4);
                                costs[6] = greenCost + nearestDistance(nextR, nextG, nextB,
                                        leftR & 3 | nextR & 0xfc, mergedG, leftB, !doubleCommit, scratch3, scratch4);
                                costs[7] = blueCost + nearestDistance(nextR, nextG, nextB,
                                        leftR & 3 | nextR & 0xfc, leftG, mergedB, !doubleCommit, scratch3, scratch4);
                                costs[8] = paletteCost + nearestDistance(nextR, nextG, nextB, palR,
                                        palG & 3 | nextG & 0xfc, palB, !doubleCommit, scratch3, scratch4);
                                costs[9] = redCost + nearestDistance(nextR, nextG, nextB, mergedR,
                                        leftG & 3 | nextG & 0xfc, leftB, !doubleCommit, scratch3, scratch4);
                                costs[10] = greenCost + nearestDistance(nextR, nextG, nextB, leftR,
                                        mergedG & 3 | nextG & 0xfc, leftB, !doubleCommit, scratch3, scratch4);
                                costs[11] = blueCost + nearestDistance(nextR, nextG, nextB, leftR,
                                        leftG & 3 | nextG & 0xfc, mergedB, !doubleCommit, scratch3, scratch4);
                                costs[12] = paletteCost + nearestDistance(nextR, nextG, nextB, palR, palG,
                                        palB & 3 | nextB & 0xfc, !doubleCommit, scratch3, scratch4);
                                costs[13] = redCost + nearestDistance(nextR, nextG, nextB, mergedR, leftG,
                                        leftB & 3 | nextB & 0xfc, !doubleCommit, scratch3, scratch4);
                                costs[14] = greenCost + nearestDistance(nextR, nextG, nextB, leftR, mergedG,
                                        leftB & 3 | nextB & 0xfc, !doubleCommit, scratch3, scratch4);
                                costs[15] = blueCost + nearestDistance(nextR, nextG, nextB, leftR, leftG,
                                        mergedB & 3 | nextB & 0xfc, !doubleCommit, scratch3, scratch4);
                                for (int k = 0; k < 64; k++) {
                                    double entryCost = nearestDistance(trueR, trueG, trueB, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                            scratch2);
                                    costs[48 + 3 * k] = entryCost + nearestDistance(nextR, nextG, nextB,
                                            paletteRgb[3 * k] & 3 | nextR & 0xfc, paletteRgb[3 * k + 1],
                                            paletteRgb[3 * k + 2], !doubleCommit, scratch1, scratch2);
                                    costs[49 + 3 * k] = entryCost + nearestDistance(nextR, nextG, nextB,
                                            paletteRgb[3 * k], paletteRgb[3 * k + 1] & 3 | nextG & 0xfc,
                                            paletteRgb[3 * k + 2], !doubleCommit, scratch1, scratch2);
                                    costs[50 + 3 * k] = entryCost + nearestDistance(nextR, nextG, nextB,
                                            paletteRgb[3 * k], paletteRgb[3 * k + 1],
                                            paletteRgb[3 * k + 2] & 3 | nextB & 0xfc, !doubleCommit, scratch1,
                                            scratch2);
                                }
                            }
                        } else {
                            int nextIndex = nearestPaletteEntry(nextR, nextG, nextB, paletteRgb, !doubleCommit,
                                    scratch1, scratch2);
                            double nextCost = nearestDistance(nextR, nextG, nextB, paletteRgb[3 * nextIndex],
                                    paletteRgb[3 * nextIndex + 1], paletteRgb[3 * nextIndex + 2], !doubleCommit,
                                    scratch1, scratch2);
                            double paletteCost = nearestDistance(trueR, trueG, trueB, palR, palG, palB, !doubleCommit,
                                    scratch1, scratch2);
                            double redCost = nearestDistance(trueR, trueG, trueB, mergedR, leftG, leftB, !doubleCommit,
                                    scratch1, scratch2);
                            double greenCost = nearestDistance(trueR, trueG, trueB, leftR, mergedG, leftB,
                                    !doubleCommit, scratch1, scratch2);
                            double blueCost = nearestDistance(trueR, trueG, trueB, leftR, leftG, mergedB,
                                    !doubleCommit, scratch1, scratch2);
                            costs[0] = paletteCost + nextCost;
                            costs[1] = redCost + nextCost;
                            costs[2] = greenCost + nextCost;
                            costs[3] = blueCost + nextCost;
                            costs[4] = paletteCost + nearestDistance(nextR, nextG, nextB, nextR, palG, palB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[5] = redCost + nearestDistance(nextR, nextG, nextB, nextR, leftG, leftB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[6] = greenCost + nearestDistance(nextR, nextG, nextB, nextR, mergedG, leftB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[7] = blueCost + nearestDistance(nextR, nextG, nextB, nextR, leftG, mergedB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[8] = paletteCost + nearestDistance(nextR, nextG, nextB, palR, nextG, palB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[9] = redCost + nearestDistance(nextR, nextG, nextB, mergedR, nextG, leftB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[10] = greenCost + nearestDistance(nextR, nextG, nextB, leftR, nextG, leftB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[11] = blueCost + nearestDistance(nextR, nextG, nextB, leftR, nextG, mergedB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[12] = paletteCost + nearestDistance(nextR, nextG, nextB, palR, palG, nextB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[13] = redCost + nearestDistance(nextR, nextG, nextB, mergedR, leftG, nextB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[14] = greenCost + nearestDistance(nextR, nextG, nextB, leftR, mergedG, nextB,
                                    !doubleCommit, scratch3, scratch4);
                            costs[15] = blueCost + nearestDistance(nextR, nextG, nextB, leftR, leftG, nextB,
                                    !doubleCommit, scratch3, scratch4);
                            for (int k = 0; k < (edgeEnhance ? 64 : 256); k++) {
                                double entryCost = nearestDistance(trueR, trueG, trueB, paletteRgb[3 * k],
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                                costs[48 + 3 * k] = entryCost + nearestDistance(nextR, nextG, nextB, nextR,
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                                costs[49 + 3 * k] = entryCost + nearestDistance(nextR, nextG, nextB,
                                        paletteRgb[3 * k], nextG, paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                                costs[50 + 3 * k] = entryCost + nearestDistance(nextR, nextG, nextB,
                                        paletteRgb[3 * k], paletteRgb[3 * k + 1], nextB, !doubleCommit, scratch1,
                                        scratch2);
                            }
                        }
                    } else if (ignoreChroma && groupOf23 && !compactGroups) {
                        int nextR;
                        int nextG;
                        int nextB;
                        if (rowX < width - 1) {
                            int nextRgb;
                            nextR = (nextRgb = srcImage.getRGB(rowX + 1, rowY)) >> 16 & 0xff;
                            nextG = nextRgb >> 8 & 0xff;
                            nextB = nextRgb & 0xff;
                        } else {
                            nextR = trueR;
                            nextG = trueG;
                            nextB = trueB;
                        }
                        int next2R;
                        int next2G;
                        int next2B;
                        if (rowX < width - 2) {
                            int next2Rgb;
                            next2R = (next2Rgb = srcImage.getRGB(rowX + 2, rowY)) >> 16 & 0xff;
                            next2G = next2Rgb >> 8 & 0xff;
                            next2B = next2Rgb & 0xff;
                        } else {
                            next2R = nextR;
                            next2G = nextG;
                            next2B = nextB;
                        }
                        if (ignoreChroma) {
                            int nextMaskR;
                            int nextMaskG;
                            int nextMaskB;
                            if (!edgeEnhance) {
                                nextMaskR = nextR & 0xfc;
                                nextMaskG = nextG & 0xfc;
                                nextMaskB = nextB & 0xfc;
                            } else {
                                nextMaskR = nextR;
                                nextMaskG = nextG;
                                nextMaskB = nextB;
                            }
                            int next2MaskR;
                            int next2MaskG;
                            int next2MaskB;
                            if (!edgeEnhance) {
                                next2MaskR = next2R & 0xfc;
                                next2MaskG = next2G & 0xfc;
                                next2MaskB = next2B & 0xfc;
                            } else {
                                next2MaskR = next2R;
                                next2MaskG = next2G;
                                next2MaskB = next2B;
                            }
                            if (!edgeEnhance) {
                                for (int k = 0; k < 67; k++) {
                                    int slot;
                                    if ((slot = k % 67) == 0) {
                                        firstR[k] = mergedR + (leftR & 3);
                                        firstG[k] = leftG;
                                        firstB[k] = leftB;
                                    } else if (slot == 1) {
                                        firstR[k] = leftR;
                                        firstG[k] = mergedG + (leftG & 3);
                                        firstB[k] = leftB;
                                    } else if (slot == 2) {
                                        firstR[k] = leftR;
                                        firstG[k] = leftG;
                                        firstB[k] = mergedB + (leftB & 3);
                                    }
                                }
                                for (int k = 0; k < 4489; k++) {
                                    int row = k / 67 % 67;
                                    int col = k % 67;
                                    if (row == 0) {
                                        pairR[k] = nextMaskR + (firstR[col] & 3);
                                        pairG[k] = firstG[col];
                                        pairB[k] = firstB[col];
                                    } else if (row == 1) {
                                        pairR[k] = firstR[col];
                                        pairG[k] = nextMaskG + (firstG[col] & 3);
                                        pairB[k] = firstB[col];
                                    } else if (row == 2) {
                                        pairR[k] = firstR[col];
                                        pairG[k] = firstG[col];
                                        pairB[k] = nextMaskB + (firstB[col] & 3);
                                    }
                                }
                                int next2Index = nearestPaletteEntry(next2R, next2G, next2B, paletteRgb,
                                        !doubleCommit, scratch1, scratch2);
                                int next2PalR = paletteRgb[3 * next2Index];
                                int next2PalG = paletteRgb[3 * next2Index + 1];
                                int next2PalB = paletteRgb[3 * next2Index + 2];
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    toLab(trueR, trueG, trueB, labPixel0);
                                    toLab(nextR, nextG, nextB, labPixel1);
                                    toLab(next2R, next2G, next2B, labPixel2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k],
                                                firstB[k], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    firstCosts[k] = nearestDistance(trueR, trueG, trueB, firstR[k], firstG[k],
                                            firstB[k], !doubleCommit, scratch1, scratch2);
                                }
                                for (int k = 0; k < 64; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        secondCosts[k] = computeColorDifference(labPixel1, paletteRgb[3 * k],
                                                paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    secondCosts[k] = nearestDistance(nextR, nextG, nextB, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                            scratch2);
                                }
                                for (int k = 0; k < 201; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        pairCosts[k] = firstCosts[k % 67] + computeColorDifference(labPixel1,
                                                pairR[k], pairG[k], pairB[k], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    pairCosts[k] = firstCosts[k % 67] + nearestDistance(nextR, nextG, nextB,
                                            pairR[k], pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                                }
                                for (int k = 201; k < 4489; k++) {
                                    pairCosts[k] = firstCosts[k % 67] + secondCosts[k / 67 - 3];
                                }
                                for (int k = 0; k < 4489; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        costs[k] = pairCosts[k] + computeColorDifference(labPixel2,
                                                next2MaskR + (pairR[k] & 3), pairG[k], pairB[k], !doubleCommit,
                                                scratch2);
                                        continue;
                                    }
                                    costs[k] = pairCosts[k] + nearestDistance(next2R, next2G, next2B,
                                            next2MaskR + (pairR[k] & 3), pairG[k], pairB[k], !doubleCommit, scratch1,
                                            scratch2);
                                }
                                for (int k = 4489; k < 8978; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        costs[k] = pairCosts[k % 4489] + computeColorDifference(labPixel2,
                                                pairR[k % 4489], next2MaskG + (pairG[k % 4489] & 3), pairB[k % 4489],
                                                !doubleCommit, scratch2);
                                        continue;
                                    }
                                    costs[k] = pairCosts[k % 4489] + nearestDistance(next2R, next2G, next2B,
                                            pairR[k % 4489], next2MaskG + (pairG[k % 4489] & 3), pairB[k % 4489],
                                            !doubleCommit, scratch1, scratch2);
                                }
                                for (int k = 8978; k < 13467; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        costs[k] = pairCosts[k % 4489] + computeColorDifference(labPixel2,
                                                pairR[k % 4489], pairG[k % 4489], next2MaskB + (pairB[k % 4489] & 3),
                                                !doubleCommit, scratch2);
                                        continue;
                                    }
                                    costs[k] = pairCosts[k % 4489] + nearestDistance(next2R, next2G, next2B,
                                            pairR[k % 4489], pairG[k % 4489], next2MaskB + (pairB[k % 4489] & 3),
                                            !doubleCommit, scratch1, scratch2);
                                }
                                double next2PaletteCost = nearestDistance(next2R, next2G, next2B, next2PalR,
                                        next2PalG, next2PalB, !doubleCommit, scratch1, scratch2);
                                for (int k = 13467; k < 17956; k++) {
                                    costs[k] = pairCosts[k % 4489] + next2PaletteCost;
                                }
                            } else {
                                for (int k = 0; k < 67; k++) {
                                    int slot;
                                    if ((slot = k % 67) == 0) {
                                        firstR[k] = mergedR;
                                        firstG[k] = leftG;
                                        firstB[k] = leftB;
                                    } else if (slot == 1) {
                                        firstR[k] = leftR;
                                        firstG[k] = mergedG;
                                        firstB[k] = leftB;
                                    } else if (slot == 2) {
                                        firstR[k] = leftR;
                                        firstG[k] = leftG;
                                        firstB[k] = mergedB;
                                    }
                                }
                                for (int k = 0; k < 4489; k++) {
                                    int row = k / 67 % 67;
                                    int col = k % 67;
                                    if (row == 0) {
                                        pairR[k] = nextMaskR;
                                        pairG[k] = firstG[col];
                                        pairB[k] = firstB[col];
                                    } else if (row == 1) {
                                        pairR[k] = firstR[col];
                                        pairG[k] = nextMaskG;
                                        pairB[k] = firstB[col];
                                    } else if (row == 2) {
                                        pairR[k] = firstR[col];
                                        pairG[k] = firstG[col];
                                        pairB[k] = nextMaskB;
                                    }
                                }
                                int next2Index = nearestPaletteEntry(next2R, next2G, next2B, paletteRgb,
                                        !doubleCommit, scratch1, scratch2);
                                int next2PalR = paletteRgb[3 * next2Index];
                                int next2PalG = paletteRgb[3 * next2Index + 1];
                                int next2PalB = paletteRgb[3 * next2Index + 2];
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    toLab(trueR, trueG, trueB, labPixel0);
                                    toLab(nextR, nextG, nextB, labPixel1);
                                    toLab(next2R, next2G, next2B, labPixel2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k],
                                                firstB[k], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    firstCosts[k] = nearestDistance(trueR, trueG, trueB, firstR[k], firstG[k],
                                            firstB[k], !doubleCommit, scratch1, scratch2);
                                }
                                for (int k = 0; k < 64; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        secondCosts[k] = computeColorDifference(labPixel1, paletteRgb[3 * k],
                                                paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    secondCosts[k] = nearestDistance(nextR, nextG, nextB, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                            scratch2);
                                }
                                for (int k = 0; k < 201; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        pairCosts[k] = firstCosts[k % 67] + computeColorDifference(labPixel1,
                                                pairR[k], pairG[k], pairB[k], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    pairCosts[k] = firstCosts[k % 67] + nearestDistance(nextR, nextG, nextB,
                                            pairR[k], pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                                }
                                for (int k = 201; k < 4489; k++) {
                                    pairCosts[k] = firstCosts[k % 67] + secondCosts[k / 67 - 3];
                                }
                                for (int k = 0; k < 4489; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        costs[k] = pairCosts[k] + computeColorDifference(labPixel2, next2MaskR,
                                                pairG[k], pairB[k], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    costs[k] = pairCosts[k] + nearestDistance(next2R, next2G, next2B, next2MaskR,
                                            pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                                }
                                for (int k = 4489; k < 8978; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        costs[k] = pairCosts[k % 4489] + computeColorDifference(labPixel2,
                                                pairR[k % 4489], next2MaskG, pairB[k % 4489], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    costs[k] = pairCosts[k % 4489] + nearestDistance(next2R, next2G, next2B,
                                            pairR[k % 4489], next2MaskG, pairB[k % 4489], !doubleCommit, scratch1,
                                            scratch2);
                                }
                                for (int k = 8978; k < 13467; k++) {
                                    if (!ignoreChroma) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        costs[k] = pairCosts[k % 4489] + computeColorDifference(labPixel2,
                                                pairR[k % 4489], pairG[k % 4489], next2MaskB, !doubleCommit, scratch2);
                                        continue;
                                    }
                                    costs[k] = pairCosts[k % 4489] + nearestDistance(next2R, next2G, next2B,
                                            pairR[k % 4489], pairG[k % 4489], next2MaskB, !doubleCommit, scratch1,
                                            scratch2);
                                }
                                double next2PaletteCost = nearestDistance(next2R, next2G, next2B, next2PalR,
                                        next2PalG, next2PalB, !doubleCommit, scratch1, scratch2);
                                for (int k = 13467; k < 17956; k++) {
                                    costs[k] = pairCosts[k % 4489] + next2PaletteCost;
                                }
                            }
                        }
                    } else if (ignoreChroma && compactGroups) {
                        int nextR;
                        int nextG;
                        int nextB;
                        if (rowX < width - 1) {
                            int nextRgb;
                            nextR = (nextRgb = srcImage.getRGB(rowX + 1, rowY)) >> 16 & 0xff;
                            nextG = nextRgb >> 8 & 0xff;
                            nextB = nextRgb & 0xff;
                        } else {
                            nextR = trueR;
                            nextG = trueG;
                            nextB = trueB;
                        }
                        int next2R;
                        int next2G;
                        int next2B;
                        if (rowX < width - 2) {
                            int next2Rgb;
                            next2R = (next2Rgb = srcImage.getRGB(rowX + 2, rowY)) >> 16 & 0xff;
                            next2G = next2Rgb >> 8 & 0xff;
                            next2B = next2Rgb & 0xff;
                        } else {
                            next2R = nextR;
                            next2G = nextG;
                            next2B = nextB;
                        }
                        int nextMaskR;
                        int nextMaskG;
                        int nextMaskB;
                        if (!edgeEnhance) {
                            nextMaskR = nextR & 0xfc;
                            nextMaskG = nextG & 0xfc;
                            nextMaskB = nextB & 0xfc;
                        } else {
                            nextMaskR = nextR;
                            nextMaskG = nextG;
                            nextMaskB = nextB;
                        }
                        int nextIndex = nearestPaletteEntry(nextR, nextG, nextB, paletteRgb, !doubleCommit, scratch1,
                                scratch2);
                        int nextPalR = paletteRgb[3 * nextIndex];
                        int nextPalG = paletteRgb[3 * nextIndex + 1];
                        int nextPalB = paletteRgb[3 * nextIndex + 2];
                        int next2MaskR;
                        int next2MaskG;
                        int next2MaskB;
                        if (!edgeEnhance) {
                            next2MaskR = next2R & 0xfc;
                            next2MaskG = next2G & 0xfc;
                            next2MaskB = next2B & 0xfc;
                        } else {
                            next2MaskR = next2R;
                            next2MaskG = next2G;
                            next2MaskB = next2B;
                        }
                        if (!edgeEnhance) {
                            for (int k = 0; k < 67; k++) {
                                int slot;
                                if ((slot = k % 67) == 0) {
                                    firstR[k] = mergedR + (leftR & 3);
                                    firstG[k] = leftG;
                                    firstB[k] = leftB;
                                } else if (slot == 1) {
                                    firstR[k] = leftR;
                                    firstG[k] = mergedG + (leftG & 3);
                                    firstB[k] = leftB;
                                } else if (slot == 2) {
                                    firstR[k] = leftR;
                                    firstG[k] = leftG;
                                    firstB[k] = mergedB + (leftB & 3);
                                }
                            }
                            for (int k = 0; k < 268; k++) {
                                int row = k / 67 % 4;
                                int col = k % 67;
                                if (row == 0) {
                                    pairR[k] = nextMaskR + (firstR[col] & 3);
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 1) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = nextMaskG + (firstG[col] & 3);
                                    pairB[k] = firstB[col];
                                } else if (row == 2) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = nextMaskB + (firstB[col] & 3);
                                } else if (row == 3) {
                                    pairR[k] = nextPalR;
                                    pairG[k] = nextPalG;
                                    pairB[k] = nextPalB;
                                }
                            }
                            int next2Index = nearestPaletteEntry(next2R, next2G, next2B, paletteRgb, !doubleCommit,
                                    scratch1, scratch2);
                            int next2PalR = paletteRgb[3 * next2Index];
                            int next2PalG = paletteRgb[3 * next2Index + 1];
                            int next2PalB = paletteRgb[3 * next2Index + 2];
                            if (!ignoreChroma) {
                                boolean ignored = paused;
                            } else if (metricMode == 1) {
                                toLab(trueR, trueG, trueB, labPixel0);
                                toLab(nextR, nextG, nextB, labPixel1);
                                toLab(next2R, next2G, next2B, labPixel2);
                            }
                            for (int k = 0; k < 67; k++) {
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                firstCosts[k] = nearestDistance(trueR, trueG, trueB, firstR[k], firstG[k], firstB[k],
                                        !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k <= 0; k++) {
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    secondCosts[k] = computeColorDifference(labPixel1, nextPalR, nextPalG, nextPalB,
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                secondCosts[k] = nearestDistance(nextR, nextG, nextB, nextPalR, nextPalG, nextPalB,
                                        !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k < 201; k++) {
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    pairCosts[k] = firstCosts[k % 67] + computeColorDifference(labPixel1, pairR[k],
                                            pairG[k], pairB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                pairCosts[k] = firstCosts[k % 67] + nearestDistance(nextR, nextG, nextB, pairR[k],
                                        pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 201; k < 268; k++) {
                                pairCosts[k] = firstCosts[k % 67] + secondCosts[0];
                            }
                            for (int k = 0; k < 268; k++) {
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = pairCosts[k] + computeColorDifference(labPixel2,
                                            next2MaskR + (pairR[k] & 3), pairG[k], pairB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k] + nearestDistance(next2R, next2G, next2B,
                                        next2MaskR + (pairR[k] & 3), pairG[k], pairB[k], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 268; k < 536; k++) {
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = pairCosts[k % 268] + computeColorDifference(labPixel2, pairR[k % 268],
                                            next2MaskG + (pairG[k % 268] & 3), pairB[k % 268], !doubleCommit,
                                            scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 268] + nearestDistance(next2R, next2G, next2B,
                                        pairR[k % 268], next2MaskG + (pairG[k % 268] & 3), pairB[k % 268],
                                        !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 536; k < 804; k++) {
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = pairCosts[k % 268] + computeColorDifference(labPixel2, pairR[k % 268],
                                            pairG[k % 268], next2MaskB + (pairB[k % 268] & 3), !doubleCommit,
                                            scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 268] + nearestDistance(next2R, next2G, next2B,
                                        pairR[k % 268], pairG[k % 268], next2MaskB + (pairB[k % 268] & 3),
                                        !doubleCommit, scratch1, scratch2);
                            }
                            double next2PaletteCost = nearestDistance(next2R, next2G, next2B, next2PalR, next2PalG,
                                    next2PalB, !doubleCommit, scratch1, scratch2);
                            for (int k = 804; k < 1072; k++) {
                                costs[k] = pairCosts[k % 268] + next2PaletteCost;
                            }
                        } else {
                            for (int k = 0; k < 67; k++) {
                                int slot;
                                if ((slot = k % 67) == 0) {
                                    firstR[k] = mergedR;
                                    firstG[k] = leftG;
                                    firstB[k] = leftB;
                                } else if (slot == 1) {
                                    firstR[k] = leftR;
                                    firstG[k] = mergedG;
                                    firstB[k] = leftB;
                                } else if (slot == 2) {
                                    firstR[k] = leftR;
                                    firstG[k] = leftG;
                                    firstB[k] = mergedB;
                                }
                            }
                            for (int k = 0; k < 268; k++) {
                                int row = k / 67 % 4;
                                int col = k % 67;
                                if (row == 0) {
                                    pairR[k] = nextMaskR;
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 1) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = nextMaskG;
                                    pairB[k] = firstB[col];
                                } else if (row == 2) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = nextMaskB;
                                } else if (row == 3) {
                                    pairR[k] = nextPalR;
                                    pairG[k] = nextPalG;
                                    pairB[k] = nextPalB;
                                }
                            }
                            int next2Index = nearestPaletteEntry(next2R, next2G, next2B, paletteRgb, !doubleCommit,
                                    scratch1, scratch2);
                            int next2PalR = paletteRgb[3 * next2Index];
                            int next2PalG = paletteRgb[3 * next2Index + 1];
                            int next2PalB = paletteRgb[3 * next2Index + 2];
                            if (!ignoreChroma) {
                                boolean ignored = paused;
                            } else if (metricMode == 1) {
                                toLab(trueR, trueG, trueB, labPixel0);
                                toLab(nextR, nextG, nextB, labPixel1);
                                toLab(next2R, next2G, next2B, labPixel2);
                            }
                            for (int k = 0; k < 67; k++) {
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                firstCosts[k] = nearestDistance(trueR, trueG, trueB, firstR[k], firstG[k], firstB[k],
                                        !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k <= 0; k++) {
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    secondCosts[k] = computeColorDifference(labPixel1, nextPalR, nextPalG, nextPalB,
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                secondCosts[k] = nearestDistance(nextR, nextG, nextB, nextPalR, nextPalG, nextPalB,
                                        !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k < 201; k++) {
                                if (!ignoreChroma) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    pairCosts[k] = firstCosts[k % 67] + computeColorDifference(labPixel1, pairR[k],
                                            pairG[k], pairB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                pairCosts[k] = firstCosts[k % 67] + nearestDistance(nextR, nextG, nextB, pairR[k],
                                        pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 201; k < 268; k++) {
                                pairCosts[k] = firstCosts[k % 67] + secondCosts[0];
                            }
                            // The last distance is reused while the other two channels stay the same
                            int cachedG = -1;
                            int cachedB = -1;
                            double cachedCost = 0.0;
                            for (int k = 0; k < 268; k++) {
                                int candR = next2MaskR;
                                int candG = pairG[k % 268];
                                int candB = pairB[k % 268];
                                lookup: {
                                    if (cachedG != candG || cachedB != candB) {
                                        cachedG = candG;
                                        cachedB = candB;
                                        if (!ignoreChroma) {
                                            boolean ignored = paused;
                                        } else if (metricMode == 1) {
                                            cachedCost = computeColorDifference(labPixel2, candR, candG, candB,
                                                    !doubleCommit, scratch2);
                                            break lookup;
                                        }
                                        cachedCost = nearestDistance(next2R, next2G, next2B, candR, candG, candB,
                                                !doubleCommit, scratch1, scratch2);
                                    }
                                }
                                costs[k] = pairCosts[k % 268] + cachedCost;
                            }
                            int cachedR2 = -1;
                            int cachedB2 = -1;
                            double cachedCost2 = 0.0;
                            for (int k = 268; k < 536; k++) {
                                int candR = pairR[k % 268];
                                int candG = next2MaskG;
                                int candB = pairB[k % 268];
                                lookup: {
                                    if (cachedR2 != candR || cachedB2 != candB) {
                                        cachedR2 = candR;
                                        cachedB2 = candB;
                                        if (!ignoreChroma) {
                                            boolean ignored = paused;
                                        } else if (metricMode == 1) {
                                            cachedCost2 = computeColorDifference(labPixel2, candR, candG, candB,
                                                    !doubleCommit, scratch2);
                                            break lookup;
                                        }
                                        cachedCost2 = nearestDistance(next2R, next2G, next2B, candR, candG, candB,
                                                !doubleCommit, scratch1, scratch2);
                                    }
                                }
                                costs[k] = pairCosts[k % 268] + cachedCost2;
                            }
                            int cachedR3 = -1;
                            int cachedG3 = -1;
                            double cachedCost3 = 0.0;
                            for (int k = 536; k < 804; k++) {
                                int candR = pairR[k % 268];
                                int candG = pairG[k % 268];
                                int candB = next2MaskB;
                                lookup: {
                                    if (cachedR3 != candR || cachedG3 != candG) {
                                        cachedR3 = candR;
                                        cachedG3 = candG;
                                        if (!ignoreChroma) {
                                            boolean ignored = paused;
                                        } else if (metricMode == 1) {
                                            cachedCost3 = computeColorDifference(labPixel2, candR, candG, candB,
                                                    !doubleCommit, scratch2);
                                            break lookup;
                                        }
                                        cachedCost3 = nearestDistance(next2R, next2G, next2B, candR, candG, candB,
                                                !doubleCommit, scratch1, scratch2);
                                    }
                                }
                                costs[k] = pairCosts[k % 268] + cachedCost3;
                            }
                            double next2PaletteCost = nearestDistance(next2R, next2G, next2B, next2PalR, next2PalG,
                                    next2PalB, !doubleCommit, scratch1, scratch2);
                            for (int k = 804; k < 1072; k++) {
                                costs[k] = pairCosts[k % 268] + next2PaletteCost;
                            }
                        }
                    } else if (ignoreLightness && groupOf23 && !compactGroups && !groupOf64) {
                        int nextR;
                        int nextG;
                        int nextB;
                        if (rowX < width - 1) {
                            int nextRgb;
                            nextR = (nextRgb = srcImage.getRGB(rowX + 1, rowY)) >> 16 & 0xff;
                            nextG = nextRgb >> 8 & 0xff;
                            nextB = nextRgb & 0xff;
                        } else {
                            nextR = trueR;
                            nextG = trueG;
                            nextB = trueB;
                        }
                        int next2R;
                        int next2G;
                        int next2B;
                        if (rowX < width - 2) {
                            int next2Rgb;
                            next2R = (next2Rgb = srcImage.getRGB(rowX + 2, rowY)) >> 16 & 0xff;
                            next2G = next2Rgb >> 8 & 0xff;
                            next2B = next2Rgb & 0xff;
                        } else {
                            next2R = nextR;
                            next2G = nextG;
                            next2B = nextB;
                        }
                        if (ignoreLightness) {
                            int snapNextR = ignoreLightness ? snapToBucket(nextR) : nextR;
                            int snapNextG = ignoreLightness ? snapToBucket(nextG) : nextG;
                            int snapNextB = ignoreLightness ? snapToBucket(nextB) : nextB;
                            int nextRLow = snapNextR > 0 ? snapNextR - 17 : snapNextR;
                            int nextRHigh = snapNextR < 255 ? snapNextR + 17 : snapNextR;
                            int nextBLow = snapNextB > 0 ? snapNextB - 17 : snapNextB;
                            int nextBHigh = snapNextB < 255 ? snapNextB + 17 : snapNextB;
                            int snapNext2R = ignoreLightness ? snapToBucket(next2R) : next2R;
                            int snapNext2G = ignoreLightness ? snapToBucket(next2G) : next2G;
                            int snapNext2B = ignoreLightness ? snapToBucket(next2B) : next2B;
                            for (int k = 0; k < 23; k++) {
                                int slot;
                                if ((slot = k % 23) == 0) {
                                    firstR[k] = mergedR;
                                    firstG[k] = leftG;
                                    firstB[k] = leftB;
                                } else if (slot == 1) {
                                    firstR[k] = leftR;
                                    firstG[k] = mergedG;
                                    firstB[k] = leftB;
                                } else if (slot == 2) {
                                    firstR[k] = leftR;
                                    firstG[k] = leftG;
                                    firstB[k] = mergedB;
                                } else if (slot == 3) {
                                    firstR[k] = rLow;
                                    firstG[k] = leftG;
                                    firstB[k] = leftB;
                                } else if (slot == 4) {
                                    firstR[k] = leftR;
                                    firstG[k] = leftG;
                                    firstB[k] = bLow;
                                } else if (slot == 5) {
                                    firstR[k] = rHigh;
                                    firstG[k] = leftG;
                                    firstB[k] = leftB;
                                } else if (slot == 6) {
                                    firstR[k] = leftR;
                                    firstG[k] = leftG;
                                    firstB[k] = bHigh;
                                }
                            }
                            for (int k = 0; k < 529; k++) {
                                int row = k / 23 % 23;
                                int col = k % 23;
                                if (row == 0) {
                                    pairR[k] = snapNextR;
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 1) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = snapNextG;
                                    pairB[k] = firstB[col];
                                } else if (row == 2) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = snapNextB;
                                } else if (row == 3) {
                                    pairR[k] = nextRLow;
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 4) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = nextBLow;
                                } else if (row == 5) {
                                    pairR[k] = nextRHigh;
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 6) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = nextBHigh;
                                }
                            }
                            int next2Index = nearestPaletteEntry(snapNext2R, snapNext2G, snapNext2B, paletteRgb,
                                    !doubleCommit, scratch1, scratch2);
                            int next2PalR = paletteRgb[3 * next2Index];
                            int next2PalG = paletteRgb[3 * next2Index + 1];
                            int next2PalB = paletteRgb[3 * next2Index + 2];
                            if (!ignoreLightness) {
                                boolean ignored = paused;
                            } else if (metricMode == 1) {
                                toLab(mergedR, mergedG, mergedB, labPixel0);
                                toLab(snapNextR, snapNextG, snapNextB, labPixel1);
                                toLab(snapNext2R, snapNext2G, snapNext2B, labPixel2);
                            }
                            for (int k = 0; k < 23; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                firstCosts[k] = nearestDistance(mergedR, mergedG, mergedB, firstR[k], firstG[k],
                                        firstB[k], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k < 16; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    secondCosts[k] = computeColorDifference(labPixel1, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    continue;
                                }
                                secondCosts[k] = nearestDistance(snapNextR, snapNextG, snapNextB, paletteRgb[3 * k],
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 0; k < 161; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    pairCosts[k] = firstCosts[k % 23] + computeColorDifference(labPixel1, pairR[k],
                                            pairG[k], pairB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                pairCosts[k] = firstCosts[k % 23] + nearestDistance(snapNextR, snapNextG, snapNextB,
                                        pairR[k], pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 161; k < 529; k++) {
                                pairCosts[k] = firstCosts[k % 23] + secondCosts[k / 23 - 7];
                            }
                            for (int k = 0; k < 529; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = pairCosts[k % 529] + computeColorDifference(labPixel2, snapNext2R,
                                            pairG[k % 529], pairB[k % 529], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 529] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        snapNext2R, pairG[k % 529], pairB[k % 529], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 529; k < 1058; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = pairCosts[k % 529] + computeColorDifference(labPixel2, pairR[k % 529],
                                            snapNext2G, pairB[k % 529], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 529] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        pairR[k % 529], snapNext2G, pairB[k % 529], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 1058; k < 1587; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = pairCosts[k % 529] + computeColorDifference(labPixel2, pairR[k % 529],
                                            pairG[k % 529], snapNext2B, !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 529] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        pairR[k % 529], pairG[k % 529], snapNext2B, !doubleCommit, scratch1, scratch2);
                            }
                            double next2PaletteCost;
                            lookup: {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    next2PaletteCost = computeColorDifference(labPixel2, next2PalR, next2PalG,
                                            next2PalB, !doubleCommit, scratch2);
                                    break lookup;
                                }
                                next2PaletteCost = nearestDistance(snapNext2R, snapNext2G, snapNext2B, next2PalR,
                                        next2PalG, next2PalB, !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 1587; k < 2116; k++) {
                                costs[k] = pairCosts[k % 529] + next2PaletteCost;
                            }
                        }
                    } else if (ignoreLightness && groupOf23 && groupOf64 && !compactGroups) {
                        int nextR;
                        int nextG;
                        int nextB;
                        if (rowX < width - 1) {
                            int nextRgb;
                            nextR = (nextRgb = srcImage.getRGB(rowX + 1, rowY)) >> 16 & 0xff;
                            nextG = nextRgb >> 8 & 0xff;
                            nextB = nextRgb & 0xff;
                        } else {
                            nextR = trueR;
                            nextG = trueG;
                            nextB = trueB;
                        }
                        int next2R;
                        int next2G;
                        int next2B;
                        if (rowX < width - 2) {
                            int next2Rgb;
                            next2R = (next2Rgb = srcImage.getRGB(rowX + 2, rowY)) >> 16 & 0xff;
                            next2G = next2Rgb >> 8 & 0xff;
                            next2B = next2Rgb & 0xff;
                        } else {
                            next2R = nextR;
                            next2G = nextG;
                            next2B = nextB;
                        }
                        if (ignoreLightness) {
                            int snapNextR = ignoreLightness ? snapToBucket(nextR) : nextR;
                            int snapNextG = ignoreLightness ? snapToBucket(nextG) : nextG;
                            int snapNextB = ignoreLightness ? snapToBucket(nextB) : nextB;
                            int nextRLow = snapNextR > 0 ? snapNextR - 17 : snapNextR;
                            int nextRHigh = snapNextR < 255 ? snapNextR + 17 : snapNextR;
                            int nextBLow = snapNextB > 0 ? snapNextB - 17 : snapNextB;
                            int nextBHigh = snapNextB < 255 ? snapNextB + 17 : snapNextB;
                            int snapNext2R = ignoreLightness ? snapToBucket(next2R) : next2R;
                            int snapNext2G = ignoreLightness ? snapToBucket(next2G) : next2G;
                            int snapNext2B = ignoreLightness ? snapToBucket(next2B) : next2B;
                            // Every level of each single channel
                            for (int k = 0; k < 16; k++) {
                                firstR[3 * k] = k * 17;
                                firstG[3 * k] = leftG;
                                firstB[3 * k] = leftB;
                                firstR[3 * k + 1] = leftR;
                                firstG[3 * k + 1] = k * 17;
                                firstB[3 * k + 1] = leftB;
                                firstR[3 * k + 2] = leftR;
                                firstG[3 * k + 2] = leftG;
                                firstB[3 * k + 2] = k * 17;
                            }
                            for (int k = 0; k < 1472; k++) {
                                int row = k / 64 % 23;
                                int col = k % 64;
                                if (row == 0) {
                                    pairR[k] = snapNextR;
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 1) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = snapNextG;
                                    pairB[k] = firstB[col];
                                } else if (row == 2) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = snapNextB;
                                } else if (row == 3) {
                                    pairR[k] = nextRLow;
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 4) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = nextBLow;
                                } else if (row == 5) {
                                    pairR[k] = nextRHigh;
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 6) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = nextBHigh;
                                }
                            }
                            int next2Index = nearestPaletteEntry(snapNext2R, snapNext2G, snapNext2B, paletteRgb,
                                    !doubleCommit, scratch1, scratch2);
                            int next2PalR = paletteRgb[3 * next2Index];
                            int next2PalG = paletteRgb[3 * next2Index + 1];
                            int next2PalB = paletteRgb[3 * next2Index + 2];
                            if (!ignoreLightness) {
                                boolean ignored = paused;
                            } else if (metricMode == 1) {
                                toLab(mergedR, mergedG, mergedB, labPixel0);
                                toLab(snapNextR, snapNextG, snapNextB, labPixel1);
                                toLab(snapNext2R, snapNext2G, snapNext2B, labPixel2);
                            }
                            for (int k = 0; k < 64; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                firstCosts[k] = nearestDistance(mergedR, mergedG, mergedB, firstR[k], firstG[k],
                                        firstB[k], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k < 16; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    secondCosts[k] = computeColorDifference(labPixel1, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    continue;
                                }
                                secondCosts[k] = nearestDistance(snapNextR, snapNextG, snapNextB, paletteRgb[3 * k],
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 0; k < 448; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    pairCosts[k] = firstCosts[k % 64] + computeColorDifference(labPixel1, pairR[k],
                                            pairG[k], pairB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                pairCosts[k] = firstCosts[k % 64] + nearestDistance(snapNextR, snapNextG, snapNextB,
                                        pairR[k], pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 448; k < 1472; k++) {
                                pairCosts[k] = firstCosts[k % 64] + secondCosts[k / 64 - 7];
                            }
                            for (int k = 0; k < 1472; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = pairCosts[k % 1472] + computeColorDifference(labPixel2, snapNext2R,
                                            pairG[k % 1472], pairB[k % 1472], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 1472] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        snapNext2R, pairG[k % 1472], pairB[k % 1472], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 1472; k < 2944; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = pairCosts[k % 1472] + computeColorDifference(labPixel2,
                                            pairR[k % 1472], snapNext2G, pairB[k % 1472], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 1472] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        pairR[k % 1472], snapNext2G, pairB[k % 1472], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 2944; k < 4416; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = pairCosts[k % 1472] + computeColorDifference(labPixel2,
                                            pairR[k % 1472], pairG[k % 1472], snapNext2B, !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 1472] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        pairR[k % 1472], pairG[k % 1472], snapNext2B, !doubleCommit, scratch1,
                                        scratch2);
                            }
                            double next2PaletteCost;
                            lookup: {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    next2PaletteCost = computeColorDifference(labPixel2, next2PalR, next2PalG,
                                            next2PalB, !doubleCommit, scratch2);
                                    break lookup;
                                }
                                next2PaletteCost = nearestDistance(snapNext2R, snapNext2G, snapNext2B, next2PalR,
                                        next2PalG, next2PalB, !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 4416; k < 5888; k++) {
                                costs[k] = pairCosts[k % 1472] + next2PaletteCost;
                            }
                        }
                    } else if (ignoreLightness && compactGroups && !groupOf64) {
                        int nextR;
                        int nextG;
                        int nextB;
                        if (rowX < width - 1) {
                            int nextRgb;
                            nextR = (nextRgb = srcImage.getRGB(rowX + 1, rowY)) >> 16 & 0xff;
                            nextG = nextRgb >> 8 & 0xff;
                            nextB = nextRgb & 0xff;
                        } else {
                            nextR = trueR;
                            nextG = trueG;
                            nextB = trueB;
                        }
                        int next2R;
                        int next2G;
                        int next2B;
                        if (rowX < width - 2) {
                            int next2Rgb;
                            next2R = (next2Rgb = srcImage.getRGB(rowX + 2, rowY)) >> 16 & 0xff;
                            next2G = next2Rgb >> 8 & 0xff;
                            next2B = next2Rgb & 0xff;
                        } else {
                            next2R = nextR;
                            next2G = nextG;
                            next2B = nextB;
                        }
                        int snapNextR = snapToBucket(nextR);
                        int snapNextG = snapToBucket(nextG);
                        int snapNextB = snapToBucket(nextB);
                        int nextIndex = nearestPaletteEntry(snapNextR, snapNextG, snapNextB, paletteRgb, !doubleCommit,
                                scratch1, scratch2);
                        int nextPalR = paletteRgb[3 * nextIndex];
                        int nextPalG = paletteRgb[3 * nextIndex + 1];
                        int nextPalB = paletteRgb[3 * nextIndex + 2];
                        int snapNext2R = snapToBucket(next2R);
                        int snapNext2G = snapToBucket(next2G);
                        int snapNext2B = snapToBucket(next2B);
                        for (int k = 0; k < 23; k++) {
                            int slot;
                            if ((slot = k % 23) == 0) {
                                firstR[k] = mergedR;
                                firstG[k] = leftG;
                                firstB[k] = leftB;
                            } else if (slot == 1) {
                                firstR[k] = leftR;
                                firstG[k] = mergedG;
                                firstB[k] = leftB;
                            } else if (slot == 2) {
                                firstR[k] = leftR;
                                firstG[k] = leftG;
                                firstB[k] = mergedB;
                            } else if (slot == 3) {
                                firstR[k] = rLow;
                                firstG[k] = leftG;
                                firstB[k] = leftB;
                            } else if (slot == 4) {
                                firstR[k] = leftR;
                                firstG[k] = leftG;
                                firstB[k] = bLow;
                            } else if (slot == 5) {
                                firstR[k] = rHigh;
                                firstG[k] = leftG;
                                firstB[k] = leftB;
                            } else if (slot == 6) {
                                firstR[k] = leftR;
                                firstG[k] = leftG;
                                firstB[k] = bHigh;
                            }
                        }
                        for (int k = 0; k < 92; k++) {
                            int row = k / 23 % 4;
                            int col = k % 23;
                            if (row == 0) {
                                pairR[k] = snapNextR;
                                pairG[k] = firstG[col];
                                pairB[k] = firstB[col];
                            } else if (row == 1) {
                                pairR[k] = firstR[col];
                                pairG[k] = snapNextG;
                                pairB[k] = firstB[col];
                            } else if (row == 2) {
                                pairR[k] = firstR[col];
                                pairG[k] = firstG[col];
                                pairB[k] = snapNextB;
                            } else if (row == 3) {
                                pairR[k] = nextPalR;
                                pairG[k] = nextPalG;
                                pairB[k] = nextPalB;
                            }
                        }
                        int next2Index = nearestPaletteEntry(snapNext2R, snapNext2G, snapNext2B, paletteRgb,
                                !doubleCommit, scratch1, scratch2);
                        int next2PalR = paletteRgb[3 * next2Index];
                        int next2PalG = paletteRgb[3 * next2Index + 1];
                        int next2PalB = paletteRgb[3 * next2Index + 2];
                        if (!ignoreLightness) {
                            boolean ignored = paused;
                        } else if (metricMode == 1) {
                            toLab(mergedR, mergedG, mergedB, labPixel0);
                            toLab(snapNextR, snapNextG, snapNextB, labPixel1);
                            toLab(snapNext2R, snapNext2G, snapNext2B, labPixel2);
                        }
                        for (int k = 0; k < 23; k++) {
                            if (!ignoreLightness) {
                                boolean ignored = paused;
                            } else if (metricMode == 1) {
                                firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                        !doubleCommit, scratch2);
                                continue;
                            }
                            firstCosts[k] = nearestDistance(mergedR, mergedG, mergedB, firstR[k], firstG[k], firstB[k],
                                    !doubleCommit, scratch1, scratch2);
                        }
                        for (int k = 0; k <= 0; k++) {
                            if (!ignoreLightness) {
                                boolean ignored = paused;
                            } else if (metricMode == 1) {
                                secondCosts[k] = computeColorDifference(labPixel1, nextPalR, nextPalG, nextPalB,
                                        !doubleCommit, scratch2);
                                continue;
                            }
                            secondCosts[k] = nearestDistance(snapNextR, snapNextG, snapNextB, nextPalR, nextPalG,
                                    nextPalB, !doubleCommit, scratch1, scratch2);
                        }
                        for (int k = 0; k < 69; k++) {
                            if (!ignoreLightness) {
                                boolean ignored = paused;
                            } else if (metricMode == 1) {
                                pairCosts[k] = firstCosts[k % 23] + computeColorDifference(labPixel1, pairR[k],
                                        pairG[k], pairB[k], !doubleCommit, scratch2);
                                continue;
                            }
                            pairCosts[k] = firstCosts[k % 23] + nearestDistance(snapNextR, snapNextG, snapNextB,
                                    pairR[k], pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                        }
                        for (int k = 69; k < 92; k++) {
                            pairCosts[k] = firstCosts[k % 23] + secondCosts[0];
                        }
                        // The last distance is reused while the other two channels stay the same
                        int cachedG = -1;
                        int cachedB = -1;
                        double cachedCost = 0.0;
                        for (int k = 0; k < 92; k++) {
                            int candR = snapNext2R;
                            int candG = pairG[k % 92];
                            int candB = pairB[k % 92];
                            lookup: {
                                if (candR == snapNext2R && candG == snapNext2G && candB == snapNext2B) {
                                    cachedG = candG;
                                    cachedB = candB;
                                    cachedCost = 0.0;
                                } else if (cachedG != candG || cachedB != candB) {
                                    cachedG = candG;
                                    cachedB = candB;
                                    if (!ignoreLightness) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        cachedCost = computeColorDifference(labPixel2, candR, candG, candB,
                                                !doubleCommit, scratch2);
                                        break lookup;
                                    }
                                    cachedCost = nearestDistance(snapNext2R, snapNext2G, snapNext2B, candR, candG,
                                            candB, !doubleCommit, scratch1, scratch2);
                                }
                            }
                            costs[k] = pairCosts[k % 92] + cachedCost;
                        }
                        int cachedR2 = -1;
                        int cachedB2 = -1;
                        double cachedCost2 = 0.0;
                        for (int k = 92; k < 184; k++) {
                            int candR = pairR[k % 92];
                            int candG = snapNext2G;
                            int candB = pairB[k % 92];
                            lookup: {
                                if (candR == snapNext2R && candG == snapNext2G && candB == snapNext2B) {
                                    cachedR2 = candR;
                                    cachedB2 = candB;
                                    cachedCost2 = 0.0;
                                } else if (cachedR2 != candR || cachedB2 != candB) {
                                    cachedR2 = candR;
                                    cachedB2 = candB;
                                    if (!ignoreLightness) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        cachedCost2 = computeColorDifference(labPixel2, candR, candG, candB,
                                                !doubleCommit, scratch2);
                                        break lookup;
                                    }
                                    cachedCost2 = nearestDistance(snapNext2R, snapNext2G, snapNext2B, candR, candG,
                                            candB, !doubleCommit, scratch1, scratch2);
                                }
                            }
                            costs[k] = pairCosts[k % 92] + cachedCost2;
                        }
                        int cachedR3 = -1;
                        int cachedG3 = -1;
                        double cachedCost3 = 0.0;
                        for (int k = 184; k < 276; k++) {
                            int candR = pairR[k % 92];
                            int candG = pairG[k % 92];
                            int candB = snapNext2B;
                            lookup: {
                                if (candR == snapNext2R && candG == snapNext2G && candB == snapNext2B) {
                                    cachedR3 = candR;
                                    cachedG3 = candG;
                                    cachedCost3 = 0.0;
                                } else if (cachedR3 != candR || cachedG3 != candG) {
                                    cachedR3 = candR;
                                    cachedG3 = candG;
                                    if (!ignoreLightness) {
                                        boolean ignored = paused;
                                    } else if (metricMode == 1) {
                                        cachedCost3 = computeColorDifference(labPixel2, candR, candG, candB,
                                                !doubleCommit, scratch2);
                                        break lookup;
                                    }
                                    cachedCost3 = nearestDistance(snapNext2R, snapNext2G, snapNext2B, candR, candG,
                                            candB, !doubleCommit, scratch1, scratch2);
                                }
                            }
                            costs[k] = pairCosts[k % 92] + cachedCost3;
                        }
                        double next2PaletteCost = nearestDistance(snapNext2R, snapNext2G, snapNext2B, next2PalR,
                                next2PalG, next2PalB, !doubleCommit, scratch1, scratch2);
                        for (int k = 276; k < 368; k++) {
                            costs[k] = pairCosts[k % 92] + next2PaletteCost;
                        }
                    } else if (ignoreLightness && groupOf529) {
                        int nextR;
                        int nextG;
                        int nextB;
                        if (rowX < width - 1) {
                            int nextRgb;
                            nextR = (nextRgb = srcImage.getRGB(rowX + 1, rowY)) >> 16 & 0xff;
                            nextG = nextRgb >> 8 & 0xff;
                            nextB = nextRgb & 0xff;
                        } else {
                            nextR = trueR;
                            nextG = trueG;
                            nextB = trueB;
                        }
                        int next2R;
                        int next2G;
                        int next2B;
                        if (rowX < width - 2) {
                            int next2Rgb;
                            next2R = (next2Rgb = srcImage.getRGB(rowX + 2, rowY)) >> 16 & 0xff;
                            next2G = next2Rgb >> 8 & 0xff;
                            next2B = next2Rgb & 0xff;
                        } else {
                            next2R = nextR;
                            next2G = nextG;
                            next2B = nextB;
                        }
                        int next3R;
                        int next3G;
                        int next3B;
                        if (rowX < width - 3) {
                            int next3Rgb;
                            next3R = (next3Rgb = srcImage.getRGB(rowX + 3, rowY)) >> 16 & 0xff;
                            next3G = next3Rgb >> 8 & 0xff;
                            next3B = next3Rgb & 0xff;
                        } else {
                            next3R = next2R;
                            next3G = next2G;
                            next3B = next2B;
                        }
                        if (ignoreLightness) {
                            int snapNextR = ignoreLightness ? snapToBucket(nextR) : nextR;
                            int snapNextG = ignoreLightness ? snapToBucket(nextG) : nextG;
                            int snapNextB = ignoreLightness ? snapToBucket(nextB) : nextB;
                            int nextRLow = snapNextR > 0 ? snapNextR - 17 : snapNextR;
                            int nextRHigh = snapNextR < 255 ? snapNextR + 17 : snapNextR;
                            int nextBLow = snapNextB > 0 ? snapNextB - 17 : snapNextB;
                            int nextBHigh = snapNextB < 255 ? snapNextB + 17 : snapNextB;
                            int snapNext2R = ignoreLightness ? snapToBucket(next2R) : next2R;
                            int snapNext2G = ignoreLightness ? snapToBucket(next2G) : next2G;
                            int snapNext2B = ignoreLightness ? snapToBucket(next2B) : next2B;
                            int next2RLow = snapNext2R > 0 ? snapNext2R - 17 : snapNext2R;
                            int next2RHigh = snapNext2R < 255 ? snapNext2R + 17 : snapNext2R;
                            int next2BLow = snapNext2B > 0 ? snapNext2B - 17 : snapNext2B;
                            int next2BHigh = snapNext2B < 255 ? snapNext2B + 17 : snapNext2B;
                            int snapNext3R = ignoreLightness ? snapToBucket(next3R) : next3R;
                            int snapNext3G = ignoreLightness ? snapToBucket(next3G) : next3G;
                            int snapNext3B = ignoreLightness ? snapToBucket(next3B) : next3B;
                            for (int k = 0; k < 23; k++) {
                                int slot;
                                if ((slot = k % 23) == 0) {
                                    firstR[k] = mergedR;
                                    firstG[k] = leftG;
                                    firstB[k] = leftB;
                                } else if (slot == 1) {
                                    firstR[k] = leftR;
                                    firstG[k] = mergedG;
                                    firstB[k] = leftB;
                                } else if (slot == 2) {
                                    firstR[k] = leftR;
                                    firstG[k] = leftG;
                                    firstB[k] = mergedB;
                                } else if (slot == 3) {
                                    firstR[k] = rLow;
                                    firstG[k] = leftG;
                                    firstB[k] = leftB;
                                } else if (slot == 4) {
                                    firstR[k] = leftR;
                                    firstG[k] = leftG;
                                    firstB[k] = bLow;
                                } else if (slot == 5) {
                                    firstR[k] = rHigh;
                                    firstG[k] = leftG;
                                    firstB[k] = leftB;
                                } else if (slot == 6) {
                                    firstR[k] = leftR;
                                    firstG[k] = leftG;
                                    firstB[k] = bHigh;
                                }
                            }
                            for (int k = 0; k < 529; k++) {
                                int row = k / 23 % 23;
                                int col = k % 23;
                                if (row == 0) {
                                    pairR[k] = snapNextR;
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 1) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = snapNextG;
                                    pairB[k] = firstB[col];
                                } else if (row == 2) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = snapNextB;
                                } else if (row == 3) {
                                    pairR[k] = nextRLow;
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 4) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = nextBLow;
                                } else if (row == 5) {
                                    pairR[k] = nextRHigh;
                                    pairG[k] = firstG[col];
                                    pairB[k] = firstB[col];
                                } else if (row == 6) {
                                    pairR[k] = firstR[col];
                                    pairG[k] = firstG[col];
                                    pairB[k] = nextBHigh;
                                }
                            }
                            for (int k = 0; k < 12167; k++) {
                                int row = k / 529 % 23;
                                int col = k % 529;
                                if (row == 0) {
                                    tripleR[k] = snapNext2R;
                                    tripleG[k] = pairG[col];
                                    tripleB[k] = pairB[col];
                                } else if (row == 1) {
                                    tripleR[k] = pairR[col];
                                    tripleG[k] = snapNext2G;
                                    tripleB[k] = pairB[col];
                                } else if (row == 2) {
                                    tripleR[k] = pairR[col];
                                    tripleG[k] = pairG[col];
                                    tripleB[k] = snapNext2B;
                                } else if (row == 3) {
                                    tripleR[k] = next2RLow;
                                    tripleG[k] = pairG[col];
                                    tripleB[k] = pairB[col];
                                } else if (row == 4) {
                                    tripleR[k] = pairR[col];
                                    tripleG[k] = pairG[col];
                                    tripleB[k] = next2BLow;
                                } else if (row == 5) {
                                    tripleR[k] = next2RHigh;
                                    tripleG[k] = pairG[col];
                                    tripleB[k] = pairB[col];
                                } else if (row == 6) {
                                    tripleR[k] = pairR[col];
                                    tripleG[k] = pairG[col];
                                    tripleB[k] = next2BHigh;
                                }
                            }
                            if (!ignoreLightness) {
                                boolean ignored = paused;
                            } else if (metricMode == 1) {
                                toLab(mergedR, mergedG, mergedB, labPixel0);
                                toLab(snapNextR, snapNextG, snapNextB, labPixel1);
                                toLab(snapNext2R, snapNext2G, snapNext2B, labPixel2);
                                toLab(snapNext3R, snapNext3G, snapNext3B, labPixel3);
                            }
                            double[] tripleCosts = new double[12167];
                            double[] thirdCosts = new double[16];
                            for (int k = 0; k < 23; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                firstCosts[k] = nearestDistance(mergedR, mergedG, mergedB, firstR[k], firstG[k],
                                        firstB[k], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k < 16; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    secondCosts[k] = computeColorDifference(labPixel1, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    continue;
                                }
                                secondCosts[k] = nearestDistance(snapNextR, snapNextG, snapNextB, paletteRgb[3 * k],
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 0; k < 161; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    pairCosts[k] = firstCosts[k % 23] + computeColorDifference(labPixel1, pairR[k],
                                            pairG[k], pairB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                pairCosts[k] = firstCosts[k % 23] + nearestDistance(snapNextR, snapNextG, snapNextB,
                                        pairR[k], pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 161; k < 529; k++) {
                                pairCosts[k] = firstCosts[k % 23] + secondCosts[k / 23 - 7];
                            }
                            for (int k = 0; k < 16; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    thirdCosts[k] = computeColorDifference(labPixel2, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    continue;
                                }
                                thirdCosts[k] = nearestDistance(snapNext2R, snapNext2G, snapNext2B, paletteRgb[3 * k],
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 0; k < 3703; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    tripleCosts[k] = pairCosts[k % 529] + computeColorDifference(labPixel2,
                                            tripleR[k], tripleG[k], tripleB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                tripleCosts[k] = pairCosts[k % 529] + nearestDistance(snapNext2R, snapNext2G,
                                        snapNext2B, tripleR[k], tripleG[k], tripleB[k], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 3703; k < 12167; k++) {
                                tripleCosts[k] = pairCosts[k % 529] + thirdCosts[k / 529 - 7];
                            }
                            for (int k = 0; k < 12167; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = tripleCosts[k % 12167] + computeColorDifference(labPixel2, snapNext2R,
                                            tripleG[k % 12167], tripleB[k % 12167], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = tripleCosts[k % 12167] + nearestDistance(snapNext2R, snapNext2G,
                                        snapNext2B, snapNext2R, tripleG[k % 12167], tripleB[k % 12167], !doubleCommit,
                                        scratch1, scratch2);
                            }
                            for (int k = 12167; k < 24334; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = tripleCosts[k % 12167] + computeColorDifference(labPixel2,
                                            tripleR[k % 12167], snapNext2G, tripleB[k % 12167], !doubleCommit,
                                            scratch2);
                                    continue;
                                }
                                costs[k] = tripleCosts[k % 12167] + nearestDistance(snapNext2R, snapNext2G,
                                        snapNext2B, tripleR[k % 12167], snapNext2G, tripleB[k % 12167], !doubleCommit,
                                        scratch1, scratch2);
                            }
                            for (int k = 24334; k < 36501; k++) {
                                if (!ignoreLightness) {
                                    boolean ignored = paused;
                                } else if (metricMode == 1) {
                                    costs[k] = tripleCosts[k % 12167] + computeColorDifference(labPixel2,
                                            tripleR[k % 12167], tripleG[k % 12167], snapNext2B, !doubleCommit,
                                            scratch2);
                                    continue;
                                }
                                costs[k] = tripleCosts[k % 12167] + nearestDistance(snapNext2R, snapNext2G,
                                        snapNext2B, tripleR[k % 12167], tripleG[k % 12167], snapNext2B, !doubleCommit,
                                        scratch1, scratch2);
                            }
                            double blackCost = nearestDistance(snapNext2R, snapNext2G, snapNext2B, 0, 0, 0,
                                    !doubleCommit, scratch1, scratch2);
                            for (int k = 36501; k < 48668; k++) {
                                costs[k] = tripleCosts[k % 12167] + blackCost;
                            }
                        }
                    } else if (ignoreLightness) {
                        if (metricMode == 1) {
                            toLab(mergedR, mergedG, mergedB, labCurrent);
                            costs[0] = computeColorDifference(labCurrent, palR, palG, palB, !doubleCommit, scratch2);
                            costs[1] = computeColorDifference(labCurrent, mergedR, leftG, leftB, !doubleCommit,
                                    scratch2);
                            costs[2] = computeColorDifference(labCurrent, leftR, mergedG, leftB, !doubleCommit,
                                    scratch2);
                            costs[3] = computeColorDifference(labCurrent, leftR, leftG, mergedB, !doubleCommit,
                                    scratch2);
                        } else {
                            costs[0] = nearestDistance(mergedR, mergedG, mergedB, palR, palG, palB, !doubleCommit,
                                    scratch1, scratch2);
                            costs[1] = nearestDistance(mergedR, mergedG, mergedB, mergedR, leftG, leftB, !doubleCommit,
                                    scratch1, scratch2);
                            costs[2] = nearestDistance(mergedR, mergedG, mergedB, leftR, mergedG, leftB, !doubleCommit,
                                    scratch1, scratch2);
                            costs[3] = nearestDistance(mergedR, mergedG, mergedB, leftR, leftG, mergedB, !doubleCommit,
                                    scratch1, scratch2);
                        }
                    } else if (metricMode == 1) {
                        toLab(trueR, trueG, trueB, labCurrent);
                        costs[0] = computeColorDifference(labCurrent, palR, palG, palB, !doubleCommit, scratch2);
                        costs[1] = computeColorDifference(labCurrent, mergedR, leftG, leftB, !doubleCommit, scratch2);
                        costs[2] = computeColorDifference(labCurrent, leftR, mergedG, leftB, !doubleCommit, scratch2);
                        costs[3] = computeColorDifference(labCurrent, leftR, leftG, mergedB, !doubleCommit, scratch2);
                    } else {
                        costs[0] = nearestDistance(trueR, trueG, trueB, palR, palG, palB, !doubleCommit, scratch1,
                                scratch2);
                        costs[1] = nearestDistance(trueR, trueG, trueB, mergedR, leftG, leftB, !doubleCommit, scratch1,
                                scratch2);
                        costs[2] = nearestDistance(trueR, trueG, trueB, leftR, mergedG, leftB, !doubleCommit, scratch1,
                                scratch2);
                        costs[3] = nearestDistance(trueR, trueG, trueB, leftR, leftG, mergedB, !doubleCommit, scratch1,
                                scratch2);
                    }
                    // In the first column only candidates without a left neighbour stay allowed
                    if (rowX == 0 && !forceRedraw) {
                        if (ignoreLightness && (groupOf23 || groupOf529)) {
                            if (!groupOf64) {
                                for (int k = 0; k < costs.length; k++) {
                                    if (k % 23 < 7) {
                                        costs[k] = 9.99999999E08;
                                    }
                                }
                            } else {
                                for (int k = 0; k < costs.length; k++) {
                                    if (k % 64 < 48) {
                                        costs[k] = 9.99999999E08;
                                    }
                                }
                            }
                        } else if (ignoreChroma && groupOf23) {
                            for (int k = 0; k < costs.length; k++) {
                                if (k % 67 < 3) {
                                    costs[k] = 9.99999999E08;
                                }
                            }
                        } else {
                            for (int k = 1; k < costs.length; k++) {
                                if (k % 4 != 0 && k < 48 || k >= 48) {
                                    costs[k] = 9.99999999E08;
                                }
                            }
                        }
                    }
                    int best = 0;
                    int stepChanged = 0;
                    int paletteChanged = 0;
                    int limit = !errorDiffusion && (!ignoreLightness || !compactGroups)
                            && (!ignoreLightness || !groupOf64)
                            && (!ignoreLightness && !ignoreChroma || !groupOf23 && !groupOf529) ? 4 : evalCount;
                    for (int k = 0; k < limit; k++) {
                        if (costs[k] < costs[best]) {
                            if (!dithering) {
                                boolean ignored = suspended;
                            } else if ((errorDiffusion || flatRun != 0) && (k >= 48
                                    || k < 48 && k % 4 != 1 && k % 4 != 2 && (k <= 3 || k >= 12))) {
                                best = k;
                                continue;
                            }
                            if (!dithering) {
                                boolean ignored = suspended;
                            } else if (!errorDiffusion && flatRun == 0 && k % 4 != 1 && k % 4 != 2) {
                                best = k;
                                continue;
                            }
                            if (!dithering) {
                                boolean ignored = suspended;
                                best = k;
                            }
                        }
                    }
                    int baseR;
                    int baseG;
                    int baseB;
                    if (ignoreChroma && !edgeEnhance) {
                        baseR = mergedR & 0xfc;
                        baseG = mergedG & 0xfc;
                        baseB = mergedB & 0xfc;
                    } else {
                        baseR = mergedR;
                        baseG = mergedG;
                        baseB = mergedB;
                    }
                    int bestRaw = best;
                    // Map the chosen candidate back to a step: 0 palette, 1 red, 2 green, 3 blue
                    if (!ignoreLightness && !ignoreChroma || !groupOf23 && !groupOf529 && !compactGroups && !groupOf64
                            || flatRun != 0) {
                        if (best > 3 && best < 48) {
                            if (best >= 16 && best <= 31) {
                                mergedR = mergedR <= 238 ? mergedR + 17 : mergedR;
                                mergedG = mergedG <= 238 ? mergedG + 17 : mergedG;
                                mergedB = mergedB <= 238 ? mergedB + 17 : mergedB;
                            }
                            if (best >= 32) {
                                mergedR = mergedR >= 17 ? mergedR - 17 : mergedR;
                                mergedG = mergedG >= 17 ? mergedG - 17 : mergedG;
                                mergedB = mergedB >= 17 ? mergedB - 17 : mergedB;
                            }
                            best %= 4;
                        }
                        if (best >= 48) {
                            best -= 48;
                            int offset;
                            int entry = (offset = best - best % 3) / 3;
                            palR = paletteRgb[3 * entry];
                            palG = paletteRgb[3 * entry + 1];
                            palB = paletteRgb[3 * entry + 2];
                            if (paletteIndex != entry) {
                                paletteChanged = 1;
                            }
                            paletteIndex = entry;
                            best = 0;
                        }
                    } else if (ignoreLightness && groupOf23 && groupOf64) {
                        int slot;
                        if ((slot = best % 64) < 48) {
                            if (slot % 3 == 0) {
                                best = 1;
                                int level;
                                if ((level = slot / 3 * 17) != mergedR) {
                                    stepChanged = 1;
                                }
                                mergedR = level;
                            } else if (slot % 3 == 1) {
                                best = 2;
                                int level;
                                if ((level = slot / 3 * 17) != mergedG) {
                                    stepChanged = 1;
                                }
                                mergedG = level;
                            } else if (slot % 3 == 2) {
                                best = 3;
                                int level;
                                if ((level = slot / 3 * 17) != mergedB) {
                                    stepChanged = 1;
                                }
                                mergedB = level;
                            }
                        } else if (slot >= 48) {
                            int entry = slot - 48;
                            palR = paletteRgb[3 * entry];
                            palG = paletteRgb[3 * entry + 1];
                            palB = paletteRgb[3 * entry + 2];
                            if (paletteIndex != entry) {
                                paletteChanged = 1;
                            }
                            paletteIndex = entry;
                            best = 0;
                        }
                    } else if (ignoreLightness && (groupOf23 || groupOf529)) {
                        int slot;
                        if ((slot = best % 23) == 0) {
                            best = 1;
                        } else if (slot == 1) {
                            best = 2;
                        } else if (slot == 2) {
                            best = 3;
                        } else if (slot == 3) {
                            best = 1;
                            mergedR = rLow;
                            stepChanged = 1;
                        } else if (slot == 4) {
                            best = 3;
                            mergedB = bLow;
                            stepChanged = 1;
                        } else if (slot == 5) {
                            best = 1;
                            mergedR = rHigh;
                            stepChanged = 1;
                        } else if (slot == 6) {
                            best = 3;
                            mergedB = bHigh;
                            stepChanged = 1;
                        } else if (slot >= 7) {
                            int entry = slot - 7;
                            palR = paletteRgb[3 * entry];
                            palG = paletteRgb[3 * entry + 1];
                            palB = paletteRgb[3 * entry + 2];
                            if (paletteIndex != entry) {
                                paletteChanged = 1;
                            }
                            paletteIndex = entry;
                            best = 0;
                        }
                    } else if (ignoreChroma & (groupOf23 || groupOf529)) {
                        int slot;
                        if ((slot = best % 67) == 0) {
                            best = 1;
                        } else if (slot == 1) {
                            best = 2;
                        } else if (slot == 2) {
                            best = 3;
                        } else if (slot >= 3) {
                            int entry = slot - 3;
                            palR = paletteRgb[3 * entry];
                            palG = paletteRgb[3 * entry + 1];
                            palB = paletteRgb[3 * entry + 2];
                            if (paletteIndex != entry) {
                                paletteChanged = 1;
                            }
                            paletteIndex = entry;
                            best = 0;
                        }
                    }
                    // Fixed step patterns by row or column
                    if (ignoreLightness && minRun != 0) {
                        if (minRun == 3) {
                            switch (rowY % 3) {
                                case 0:
                                    best = 1;
                                    break;
                                case 1:
                                    best = 2;
                                    break;
                                case 2:
                                    best = 3;
                                    break;
                                default:
                                    break;
                            }
                        } else if (rowY % 2 != 0 && minRun != 1) {
                            switch (rowX % 4) {
                                case 0:
                                    best = 3;
                                    break;
                                case 1:
                                    best = 2;
                                    break;
                                case 2:
                                    best = 1;
                                    break;
                                case 3:
                                    best = 2;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (rowX % 4) {
                                case 0:
                                    best = 1;
                                    break;
                                case 1:
                                    best = 2;
                                    break;
                                case 2:
                                    best = 3;
                                    break;
                                case 3:
                                    best = 2;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Detect runs that are redone with a second pass from their start
                    if ((ignoreLightness || edgeEnhance) && rowX > 0) {
                        selR = 0;
                        selG = 0;
                        selB = 0;
                        if (!ignoreLightness && !edgeEnhance) {
                            if (ignoreChroma) {
                                if (best == 0) {
                                    selR = palR & 0xfc;
                                    selG = palG & 0xfc;
                                    selB = palB & 0xfc;
                                } else if (best == 1) {
                                    selR = mergedR & 0xfc;
                                    selG = leftG & 0xfc;
                                    selB = leftB & 0xfc;
                                } else if (best == 2) {
                                    selR = leftR & 0xfc;
                                    selG = mergedG & 0xfc;
                                    selB = leftB & 0xfc;
                                } else if (best == 3) {
                                    selR = leftR & 0xfc;
                                    selG = leftG & 0xfc;
                                    selB = mergedB & 0xfc;
                                }
                            }
                        } else if (best == 0) {
                            selR = palR;
                            selG = palG;
                            selB = palB;
                        } else if (best == 1) {
                            selR = mergedR;
                            selG = leftG;
                            selB = leftB;
                        } else if (best == 2) {
                            selR = leftR;
                            selG = mergedG;
                            selB = leftB;
                        } else if (best == 3) {
                            selR = leftR;
                            selG = leftG;
                            selB = mergedB;
                        }
                        int srcLeftRgb;
                        int srcLeftR = (srcLeftRgb = srcImage.getRGB(rowX > 0 ? rowX - 1 : rowX, rowY)) >> 16 & 0xff;
                        int srcLeftG = srcLeftRgb >> 8 & 0xff;
                        int srcLeftB = srcLeftRgb & 0xff;
                        int repeatMismatch = 0;
                        if (best == lastPicked) {
                            if (best == 1 && (selG != baseG && leftG != srcLeftG || selB != baseB && leftB != srcLeftB)) {
                                repeatMismatch = 1;
                            }
                            if (best == 3 && (selG != baseG && leftG != srcLeftG || selR != baseR && leftR != srcLeftR)) {
                                repeatMismatch = 1;
                            }
                            if (best == 2 && (selR != baseR && leftR != srcLeftR || selB != baseB && leftB != srcLeftB)) {
                                repeatMismatch = 1;
                            }
                        }
                        if (rowX != width - 1 && metricMode == 1 && (retryLevel >= 2 || allowRetry) && !doubleCommit
                                && minRun == 0 && selR == leftR && selG == leftG && selB == leftB
                                && (selR != baseR || selG != baseG || selB != baseB)) {
                            if (runStartX == -1) {
                                runStartX = rowX;
                            }
                            runType = 1;
                        } else if (rowX != width - 1 && metricMode == 1 && (retryLevel >= 2 || allowRetry)
                                && !doubleCommit && minRun == 0 && ignoreLightness && groupOf23 && flatRun == 0
                                && bestRaw % 23 >= 7 && bestRaw / 23 % 23 >= 7 && bestRaw / 529 % 4 == 3) {
                            if (runStartX == -1) {
                                runStartX = rowX + 1;
                            }
                            runType = 2;
                        } else if (rowX != width - 1 && metricMode == 1 && retryLevel >= 3 && !doubleCommit
                                && minRun == 0 && ignoreLightness && groupOf23 && flatRun == 0 && selR != 0
                                && selG == 0 && selB == 0 && mergedG != 0 && mergedB != 0) {
                            if (runStartX == -1) {
                                runStartX = rowX + 1;
                            }
                            runType = 2;
                        } else if (rowX != width - 1 && metricMode == 1 && retryLevel >= 3 && !doubleCommit
                                && minRun == 0 && ignoreLightness && groupOf23 && flatRun == 0 && best == 0
                                && selG != mergedG) {
                            if (runStartX == -1) {
                                runStartX = rowX + 1;
                            }
                            runType = 2;
                        } else if (edgeEnhance && repeatMismatch != 0 && rowX > 1 && rowX != width - 1
                                && metricMode == 1 && (retryLevel >= 2 || allowRetry) && !doubleCommit && minRun == 0
                                && best == lastPicked
                                && dominantChannelIndex(selR, selG, selB, trueR, trueG, trueB) != best
                                && dominantChannelIndex(leftR, leftG, leftB, srcLeftR, srcLeftG, srcLeftB) != best) {
                            if (runStartX == -1) {
                                runStartX = rowX;
                            }
                            runType = 3;
                        } else if (!doubleCommit && runStartX != -1) {
                            if (runType == 2 && best == 0 && selR != baseR && selG != baseG) {
                                runEndX = rowX + 1;
                            } else {
                                runEndX = rowX;
                            }
                            doubleCommit = true;
                            rowX = runStartX - 2;
                            skipWrite = 1;
                        }
                        if (rowX == runEndX - 1) {
                            runStartX = -1;
                            runEndX = -1;
                            doubleCommit = false;
                        }
                    }
                    if (skipWrite == 0) {
                        if (reorderRuns && ignoreLightness && rowX >= 2 && best != 0 && selR == leftR && selG == leftG
                                && selB == leftB && selR == mergedR && selG == mergedG && selB == mergedB) {
                            best = rowX % 3 + 1;
                        }
                        if (best == 0) {
                            rgb = 0xff000000 | palR << 16 | palG << 8 | palB;
                            if (paletteChanged == 0) {
                                debugFrames[0].setRGB(rowX, rowY, -16777216);
                            } else {
                                debugFrames[0].setRGB(rowX, rowY, -12303292);
                            }
                            if (ignoreLightness || ignoreChroma) {
                                indexGrid[rowX][rowY] = paletteIndex;
                            }
                            distanceGrid[rowX][rowY] = (int) nearestDistance(trueR, trueG, trueB, palR, palG, palB,
                                    true, scratch1, scratch2);
                            if (distanceGrid[rowX][rowY] > maxDistance) {
                                maxDistance = distanceGrid[rowX][rowY];
                            }
                            lastPicked = 0;
                        } else if (best == 1) {
                            rgb = 0xff000000 | mergedR << 16 | leftG << 8 | leftB;
                            if (stepChanged == 0) {
                                debugFrames[0].setRGB(rowX, rowY, -65536);
                            } else {
                                debugFrames[0].setRGB(rowX, rowY, -34953);
                            }
                            if (ignoreLightness) {
                                indexGrid[rowX][rowY] = mergedR & 0xf | 0x20;
                            } else if (ignoreChroma) {
                                indexGrid[rowX][rowY] = mergedR >>> 2 | 0x80;
                            }
                            distanceGrid[rowX][rowY] = (int) nearestDistance(trueR, trueG, trueB, mergedR, leftG,
                                    leftB, true, scratch1, scratch2);
                            if (distanceGrid[rowX][rowY] > maxDistance) {
                                maxDistance = distanceGrid[rowX][rowY];
                            }
                            lastPicked = 1;
                        } else if (best == 2) {
                            rgb = 0xff000000 | leftR << 16 | mergedG << 8 | leftB;
                            debugFrames[0].setRGB(rowX, rowY, -16711936);
                            if (ignoreLightness) {
                                indexGrid[rowX][rowY] = mergedG & 0xf | 0x30;
                            } else if (ignoreChroma) {
                                indexGrid[rowX][rowY] = mergedG >>> 2 | 0xc0;
                            }
                            distanceGrid[rowX][rowY] = (int) nearestDistance(trueR, trueG, trueB, leftR, mergedG,
                                    leftB, true, scratch1, scratch2);
                            if (distanceGrid[rowX][rowY] > maxDistance) {
                                maxDistance = distanceGrid[rowX][rowY];
                            }
                            lastPicked = 2;
                        } else if (best == 3) {
                            rgb = 0xff000000 | leftR << 16 | leftG << 8 | mergedB;
                            if (stepChanged == 0) {
                                debugFrames[0].setRGB(rowX, rowY, -16776961);
                            } else {
                                debugFrames[0].setRGB(rowX, rowY, -8947713);
                            }
                            if (ignoreLightness) {
                                indexGrid[rowX][rowY] = mergedB & 0xf | 0x10;
                            } else if (ignoreChroma) {
                                indexGrid[rowX][rowY] = mergedB >>> 2 | 0x40;
                            }
                            distanceGrid[rowX][rowY] = (int) nearestDistance(trueR, trueG, trueB, leftR, leftG,
                                    mergedB, true, scratch1, scratch2);
                            if (distanceGrid[rowX][rowY] > maxDistance) {
                                maxDistance = distanceGrid[rowX][rowY];
                            }
                            lastPicked = 3;
                        }
                    }
                } else {
                    rgb = 0xff000000 | palR << 16 | palG << 8 | palB;
                    indexGrid[rowX][rowY] = paletteIndex;
                }
                if (skipWrite == 0) {
                    frames[0].setRGB(rowX, rowY, rgb);
                }
                skipWrite = 0;
            }
            if (edgeEnhance) {
                for (int rowX = 0; rowX < width; rowX++) {
                    int rgb;
                    int r = (rgb = frames[0].getRGB(rowX, rowY)) >> 16 & 0xff;
                    int g = rgb >> 8 & 0xff;
                    int b = rgb & 0xff;
                    int restoredR = restoreChannel(r);
                    int restoredG = restoreChannel(g);
                    int restoredB = restoreChannel(b);
                    frames[0].setRGB(rowX, rowY, 0xff000000 | restoredR << 16 | restoredG << 8 | restoredB);
                }
            }
            rowProgress[startRow]++;
            // Skip rows that are already marked as handled
            while (++rowY < endRow && activeMask[rowY]) {}
        }
        rowMaxDistance[startRow] = maxDistance;
    }
}
