/*
 * Turns a band of image rows into pixels limited by a palette, from startRow up to endRow. For
 * each row it may rebuild the palette, either from a palette image or by quantizing a preview of
 * the row. It then walks the row left to right and writes the chosen colour into resultImage[0], a
 * code into the index grid, a truncated error into the distance grid and a marker into stepMap[0].
 * In the ham modes each pixel is a palette entry or the left output pixel with one channel
 * replaced, chosen by summed costs that can look one to three pixels ahead. Other modes pick a
 * palette entry directly or through the ordered-dither pair and matrix helpers.
 */
package app;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import com.github.ajalt.colormath.model.ICtCp;
import com.github.ajalt.colormath.model.SRGB;
import com.icafe4j.image.quant.WuQuant;
import java.awt.Graphics2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;

/**
 * Keeps every setting of one pass in fields, so run() needs no arguments. A pass changes
 * paletteRgb, paletteSize, deferHam8Rounding and the replay state as it goes, so a second run() on
 * the same instance starts from whatever the first one left behind.
 */
public final class DitherEncoder implements Runnable {

    // Parameters for the run.
    // -------------------------------------------------------------------------------------------------------------------------------

    private Boolean perLine;           
    /**
     * Supplies the per-row palette only when perLine, perRowPalettes and ham6 are all set. Pixel
     * (p, y) becomes palette entry p for image row y, so the image must be at least paletteSize
     * pixels wide and cover every row processed.
     */
    private BufferedImage paletteImage;   
    /**
     * startRow and endRow bound the half-open range of rows this pass handles. width is the number
     * of columns read from each row and must not exceed the widths of the source, preview and
     * result images.
     */
    private int startRow, tileHeight, tileCount, width, endRow;
    /**
     * sourceImage gives the true colour of every pixel. snappedImage becomes the preview in
     * ditherRows. Without per-row palettes it is read by the flat-run test; with them, the local
     * preview is replaced by a freshly built image each row.
     */
    private BufferedImage sourceImage, snappedImage; 
    /**
     * costCount sizes the per-pixel cost array, except for ham6 with groupOf64, which needs 5888
     * slots. groupSize sizes the lookahead colour tables. ditherMode 6 to 9 selects an
     * ordered-dither helper when orderedDither is on, outside ham6.
     */
    private int costCount, groupSize, ditherMode; 
    private long lastTick;
    /**
     * Both grids are indexed [column][row]. codes receives a palette index or a channel-step code
     * per pixel. In the ham modes errors receives the truncated distance between the true colour
     * and the colour actually written.
     */
    private int[][] codes, errors;
    /**
     * rowCount[startRow] goes up by one for each row this pass finishes, so progress is counted
     * per band at the band's first row.
     */
    private int[] rowCount;
    /**
     * rowError[startRow] receives, after the last row, the largest distance stored into errors
     * during the pass; it is not touched before then.
     */
    private double[] rowError;

    /**
     * Receives a copy of the palette of image row 0, and only on the palette-image path; other
     * paths leave the array as given.
     */
    private int[] firstRowPalette;

    /**
     * Palette as packed R, G, B triples, with entry p at 3p to 3p + 2. The constructor replaces
     * this array with a copy of the given one, so that copy's length, not 768, bounds every
     * lookup.
     */
    private int[] paletteRgb = new int[768];   
    /**
     * Number of palette entries in use. The ehb path sets it to 32 before quantizing and to 64
     * after adding the half-brightness copies, so its value can change within a pass.
     */
    private int paletteSize;                                
    /**
     * Mode flags. deferHam8Rounding is not a constructor argument: ditherRows sets it equal to
     * ham8, so ham8 scoring keeps full 8-bit channels and rounds each finished row afterwards.
     */
    private boolean ham5, ham6, ham8,           
        deferHam8Rounding, ham10, aga64, aga128, aga256, ocs2, 
        ocs4, ocs8, ocs16, ocs32, ehb, hasTransparency, 
        emitHeader, perRowPalettes, pairRows, wuQuantizer, lookAhead3, compactGroups, groupOf64, lookAhead4, 
        noRemap, fastPath, strictMode, lookAhead1OrCiede, orderedDither, archimedes, useLookahead; 
        /**
         * Shared with the caller. ditherRows marks a row true when it starts on it and skips rows
         * already true, so rows marked through the same array elsewhere are not redone.
         */
        private boolean[] rowClaimed;

    /**
     * Passed as strength to the error-accumulating matrix helpers. Within [0, 1] the propagated
     * share is strength / 5, so 0.5 gives 0.1; outside that range 0.095 is used.
     */
    private double errorWeight;
    /**
     * Tested only for the value 1, which enables the ICtCp conversion in toLab and the Lab-based
     * branches of nearestDistance for ham6 and ham8.
     */
    private int errorMode;

    /**
     * Non-zero with ham6 replaces the chosen channel step with a fixed pattern: by row for minRun
     * 3, otherwise by column. It also blocks run replay, since every run test requires minRun 0.
     */
    private int minRun;
    /**
     * Selects the distance formula together with errorMode and the support flag, as resolved in
     * nearestDistance and computeColorDifference. The constructor takes it from denoiseMode and
     * forces 1 when retries are enabled.
     */
    private int metricMode;

    private double alphaWeight, betaWeight, gammaWeight;

    /**
     * resultImage[0] receives each output pixel and is read back as the left neighbour of the next
     * pixel, so a row must be produced strictly left to right.
     */
    private BufferedImage[] resultImage;

    /**
     * stepMap[0] receives one marker colour per pixel. The marker records whether the pixel is a
     * palette entry or which channel was stepped and, for palette, red and blue, whether the
     * decoded choice differs from the first guess.
     */
    private BufferedImage[] stepMap;

    /**
     * Holds the values 0 to 63, each exactly once, so every entry is a valid index into the
     * 64-element candidate array of the matrix helpers. The position (x & 7) + ((y & 7) << 3)
     * picks the entry for a pixel.
     */
    private int[] ditherMatrix = {  // Bayer 8x8
        0, 48, 12, 60, 3, 51, 15, 63,
        32, 16, 44, 28, 35, 19, 47, 31,
        8, 56, 4, 52, 11, 59, 7, 55,
        40, 24, 36, 20, 43, 27, 39, 23,
        2, 50, 14, 62, 1, 49, 13, 61,
        34, 18, 46, 30, 33, 17, 45, 29,
        10, 58, 6, 54, 9, 57, 5, 53,
        42, 26, 38, 22, 41, 25, 37, 21
    };

    /**
     * Lowest palette index that the bounded and offset searches consider. With ehb they also allow
     * entries from minPaletteIndex + 32 up; for example 10 admits 10 to 31 and 42 upward.
     */
    private int minPaletteIndex;

    /**
     * These all start false. The constructor sets only unrestrictedFirstColumn, hyabDistance, reorderRuns and
     * allowRetry.
     */
    private boolean 
        cropped = false, 
        fallbackDistance = false, 
        allowRetry = false,
        unrestrictedFirstColumn = false,
        hyabDistance = false,
        reorderRuns = false,
        convertDone = false;

    /**
     * Stores each argument in its field. denoiseMode is not kept itself: together with ham8 and
     * useLookahead it decides allowRetry and metricMode at the end.
     */
    public DitherEncoder(
        Boolean perLine,
        BufferedImage paletteImage,
        int[] firstRowPalette,
        int startRow, int tileHeight,
        int tileCount, int width,
        int endRow, BufferedImage sourceImage,
        BufferedImage snappedImage,
        int costCount, int groupSize, int ditherMode, long lastFrameMs,
        int[][] codes, int[][] errors, int[] rowCount, boolean[] rowClaimed, double[] rowError,
        int[] pal,
        int paletteSize,
        boolean ham5, boolean ham6, boolean ham8,
        boolean ham10, boolean aga64, boolean aga128, boolean aga256,
        boolean ocs2, boolean ocs4, boolean ocs8, boolean ocs16,
        boolean ocs32, boolean ehb, boolean hasTransparency,
        boolean emitHeader, boolean perRowPalettes, boolean pairRows,
        boolean wuQuantizer, boolean lookAhead3, boolean compactGroups, boolean groupOf64,
        boolean lookAhead4,
        BufferedImage[] resultImage, BufferedImage[] stepMap, boolean noRemap,
        boolean fastPath, boolean strictMode, boolean lookAhead1OrCiede, boolean orderedDither,
        boolean archimedes, int errorMode, int minRun, int denoiseMode,
        double errorWeight, int minPaletteIndex,
        boolean unrestrictedFirstColumn, boolean hyabDistance, boolean useLookahead, boolean reorderRuns,
        double alphaWeight, double betaWeight, double gammaWeight
    ) {
        this.perLine        = perLine;
        this.paletteImage      = paletteImage;
        this.firstRowPalette   = firstRowPalette;
        this.startRow        = startRow;
        this.tileHeight       = tileHeight;
        this.tileCount        = tileCount;
        this.width      = width;
        this.endRow           = endRow;
        this.sourceImage     = sourceImage;

        this.snappedImage        = snappedImage;
        this.costCount      = costCount;
        this.groupSize          = groupSize;
        this.ditherMode           = ditherMode;
        this.lastTick         = 0L;

        // Unlike the palette, these tables and row arrays are stored by reference.
        // Changes the caller makes before or during run() are seen here.
        this.codes            = codes;
        this.errors            = errors;
        this.rowCount         = rowCount;
        this.rowClaimed = rowClaimed;
        this.rowError        = rowError;

        // Arrays.copyOf with pal.length gives an independent array of the same size. It must hold
        // 3 × paletteSize values, 192 for ehb, whose rebuild writes entries up to 63, and 768 for
        // ham10, whose scoring reads 256 entries.
        this.paletteRgb   = Arrays.copyOf(pal, pal.length);
        this.paletteSize   = paletteSize;

        this.ham5           = ham5;
        this.ham6     = ham6;
        this.ham8        = ham8;
        this.ham10           = ham10;
        this.aga64       = aga64;
        this.aga128           = aga128;
        this.aga256         = aga256;
        this.ocs2        = ocs2;
        this.ocs4          = ocs4;
        this.ocs8           = ocs8;
        this.ocs16        = ocs16;
        this.ocs32         = ocs32;
        this.ehb    = ehb;
        this.hasTransparency     = hasTransparency;
        this.emitHeader             = emitHeader;
        this.perRowPalettes            = perRowPalettes;
        this.pairRows        = pairRows;
        this.wuQuantizer          = wuQuantizer;
        this.lookAhead3   = lookAhead3;
        this.compactGroups = compactGroups;
        this.groupOf64   = groupOf64;
        this.lookAhead4   = lookAhead4;

        this.resultImage           = resultImage;
        this.stepMap      = stepMap;

        this.noRemap  = noRemap;
        this.fastPath  = fastPath;
        this.strictMode  = strictMode;
        this.lookAhead1OrCiede  = lookAhead1OrCiede;
        this.orderedDither  = orderedDither;
        this.archimedes  = archimedes;

        this.errorMode  = errorMode;
        this.minRun  = minRun;
        this.errorWeight  = errorWeight;

        this.minPaletteIndex  = minPaletteIndex;
        this.unrestrictedFirstColumn  = unrestrictedFirstColumn;
        this.hyabDistance  = hyabDistance;
        this.useLookahead  = useLookahead;
        this.reorderRuns  = reorderRuns;

        // Retries of detected runs need ham8, useLookahead and a denoiseMode of 2 or more. When
        // they are enabled, toLab also passes its CIELAB results through rgbToLabLike while
        // convertDone is false.
        this.allowRetry = this.ham8 && this.useLookahead && denoiseMode >= 2;

        // When ham8 and useLookahead are both set and denoiseMode is 2 or more, metricMode
        // is forced to 1; otherwise it takes denoiseMode unchanged. For example, denoiseMode 3
        // gives metricMode 1 with both flags set, but 3 if either flag is clear.
        this.metricMode = (this.ham8) && (this.useLookahead) && (denoiseMode >= 2) ? 1 : denoiseMode;

        this.alphaWeight  = alphaWeight;
        this.betaWeight  = betaWeight;
        this.gammaWeight  = gammaWeight;
    }

    /**
     * Runs one pass over the band by handing the stored settings and shared arrays to ditherRows.
     * Results appear only in the shared images, grids and row arrays.
     */
    @Override
    public final void run() {
        Boolean perLine        = this.perLine;    
        BufferedImage paletteImage      = this.paletteImage;  
        int startRow           = this.startRow;   
        int tileHeight       = this.tileHeight; 
        int tileCount   = this.tileCount; 
        int width        = this.width;       
        int endRow       = this.endRow;      
        BufferedImage sourceImage     = this.sourceImage;
        BufferedImage snappedImage        = this.snappedImage;
        int costCount = this.costCount; 
        int groupSize = this.groupSize;
        int ditherMode = this.ditherMode;
        long lastTick            = this.lastTick;

        // codes, errors, rowCount and rowError are the caller's arrays, so the per-pixel grids and
        // the band totals land there directly.
        ditherRows(perLine, paletteImage, startRow, width, endRow, sourceImage, snappedImage, 
        costCount, groupSize, ditherMode, codes, errors, rowCount, rowError);
    }

    /**
     * True while the columns of a detected run are being scored a second time. Every run test
     * requires it to be false, so no new run can start during a replay. Its negation is passed to
     * every distance call as the support or useFullLab flag.
     */
    private boolean doubleCommit = false;

    private int retryLevel;

    /** Per-row palette and dithering pass. */
    private void ditherRows(Boolean perLine, BufferedImage paletteImage, int startRow, int width, int endRow,
            BufferedImage srcImage, BufferedImage previewImage, int costCount, int groupSize, int ditherMode,
            int[][] indexGrid, int[][] distanceGrid, int[] rowProgress, double[] rowMaxDistance) {
        // Colour the chosen step would produce, recomputed for each pixel by the run test and
        // compared there with the left output and the target channels.
        int selR = 0;
        int selG = 0;
        int selB = 0;
        // Set to 1 when the scan jumps back to replay a run, so the pixel that ended the run is
        // not written in that iteration. It is cleared after every pixel.
        int skipWrite = 0;
        // runStartX is the first column of the tracked run, or −1 when none is tracked. runEndX is
        // the column at which the replay stops, exclusive, or −1.
        int runStartX = -1;
        int runEndX = -1;
        // Step kind written at the previous column: 0 palette, 1 red, 2 green, 3 blue, or −1
        // before the first write. The repeat test of run detection reads it.
        int lastPicked = -1;
        // Lab vectors: labScratch for conversions, labCurrent and labNext for the current and next
        // pixel in the one-pixel lookahead.
        double[] labScratch = new double[3];
        double[] labCurrent = new double[3];
        double[] labNext = new double[3];
        // Largest value stored into the distance grid over all rows of the pass; written to
        // rowMaxDistance at the end.
        double maxDistance = 0.0;
        // One cost per candidate; the layout depends on the mode. The one-pixel lookahead uses 48
        // + 3 × entries, so 96 for 16, and two-pixel ham6 uses 4 × 529 = 2116. costCount must
        // cover the evalCount of the active mode.
        double[] costs = new double[ham6 && groupOf64 ? 5888 : costCount];
        // Lab of the current pixel and of up to three following pixels, for the multi-pixel
        // lookahead.
        double[] labPixel0 = new double[3];
        double[] labPixel1 = new double[3];
        double[] labPixel2 = new double[3];
        double[] labPixel3 = new double[3];
        // Scratch vectors handed to the distance functions, which may overwrite them with Lab
        // values.
        double[] scratch1 = new double[3];
        double[] scratch2 = new double[3];
        double[] scratch3 = new double[3];
        double[] scratch4 = new double[3];
        // Staged lookahead costs. firstCosts has one cost per choice for the current pixel,
        // pairCosts one per choice pair of the current and next pixel, and secondCosts the next
        // pixel's cost per palette entry. They stay empty unless a multi-pixel lookahead is on.
        double[] firstCosts = new double[0];
        double[] pairCosts = new double[0];
        double[] secondCosts = new double[0];
        if (lookAhead3 || lookAhead4) {
            // Choice counts for one pixel: ham8 has 3 channel steps + 64 entries = 67, groupOf64
            // has 48 level steps + 16 entries = 64, and plain ham6 has 7 channel moves + 16
            // entries = 23.
            firstCosts = new double[ham8 ? 67 : groupOf64 ? 64 : 23];
            // Pair counts multiply the choices of two pixels: 67 × 67 = 4489 for ham8, or 67 × 4 =
            // 268 with compactGroups, where the next pixel has three steps and one palette colour.
            // ham6 uses 23 × 4 = 92, 64 × 23 = 1472 or 23 × 23 = 529.
            pairCosts = new double[ham8 ? 67 * (!compactGroups ? 67 : 4)
                    : compactGroups ? 92 : groupOf64 ? 1472 : 529];
            // One cost per palette entry for the next pixel: 64 for ham8 and 16 for ham6. Compact
            // mode needs a single value, because there only the next pixel's nearest entry is
            // tried.
            secondCosts = new double[ham8 && !compactGroups ? 64 : compactGroups ? 1 : 16];
        }
        int[] firstR = new int[0];
        int[] firstG = new int[0];
        int[] firstB = new int[0];
        int[] pairR = new int[0];
        int[] pairG = new int[0];
        int[] pairB = new int[0];
        // Colour of each candidate after the current pixel (first*) and after the current and next
        // pixel (pair*). The loops index up to 67 and 4489 for ham8 and up to 23 and 529 for ham6,
        // so groupSize must be at least the choice count of the active mode.
        if ((ham6 || ham8) && (lookAhead3 || lookAhead4)) {
            firstR = new int[ham6 && groupOf64 ? 64 : groupSize];
            firstG = new int[ham6 && groupOf64 ? 64 : groupSize];
            firstB = new int[ham6 && groupOf64 ? 64 : groupSize];
            // With groupOf64 the pair tables get groupSize × 64 slots; that holds 23 rows of 64
            // when groupSize is 23.
            pairR = new int[ham6 && groupOf64 ? groupSize * 64 : groupSize * groupSize];
            pairG = new int[ham6 && groupOf64 ? groupSize * 64 : groupSize * groupSize];
            pairB = new int[ham6 && groupOf64 ? groupSize * 64 : groupSize * groupSize];
        }
        int[] tripleR = new int[0];
        int[] tripleG = new int[0];
        int[] tripleB = new int[0];
        // Three-pixel colour table for the ham6 four-pixel lookahead: 23 × 23 × 23 = 12167 slots
        // when groupSize is 23.
        if (ham6 && lookAhead4) {
            tripleR = new int[groupSize * groupSize * groupSize];
            tripleG = new int[groupSize * groupSize * groupSize];
            tripleB = new int[groupSize * groupSize * groupSize];
        }
        // Kind of run being tracked, set to 1, 2 or 3 by the detection tests; only the value 2
        // changes where the run ends.
        int runType = -1;
        // Lab of each palette entry, so the CIEDE2000 searches convert only the pixel's own colour
        // per call.
        double[] perPaletteLabL = new double[this.paletteSize];
        double[] perPaletteLabA = new double[this.paletteSize];
        double[] perPaletteLabB = new double[this.paletteSize];
        // From here on deferHam8Rounding equals ham8. ham8 scoring therefore uses full 8-bit
        // channel values, and each finished row is rounded to multiples of 4 at its end.
        deferHam8Rounding = ham8;
        // With ehb, 64 entries are converted whatever paletteSize is, so the palette and these
        // per-entry arrays must hold 64 entries then.
        for (int p = 0; p < (ehb ? 64 : this.paletteSize); p++) {
            labScratch = new double[3];
            toLab(paletteRgb[3 * p], paletteRgb[3 * p + 1], paletteRgb[3 * p + 2], labScratch);
            perPaletteLabL[p] = labScratch[0];
            perPaletteLabA[p] = labScratch[1];
            perPaletteLabB[p] = labScratch[2];
        }
        // Rows are visited from startRow. The advance at the bottom skips rows already claimed, so
        // a band can be processed with gaps.
        int rowY = startRow;
        while (rowY < endRow) {
            // The row is claimed before any work on it, so another holder of the same array that
            // reaches this row afterwards skips it.
            rowClaimed[rowY] = true;
            // Rebuilds the palette for this row and refreshes the per-entry Lab values.
            if (perRowPalettes) {
                // The palette-image path is taken only for perLine with ham6 and a non-null
                // palette image; otherwise the row is quantized.
                if (perLine && paletteImage != null && ham6) {
                    // The palette is read from the palette image, one row per image row
                    for (int p = 0; p < this.paletteSize; p++) {
                        // Entry p is pixel (p, rowY) of the palette image, unpacked from ARGB with
                        // alpha dropped.
                        int rgb = paletteImage.getRGB(p, rowY);
                        paletteRgb[3 * p] = rgb >> 16 & 0xff;
                        paletteRgb[3 * p + 1] = rgb >> 8 & 0xff;
                        paletteRgb[3 * p + 2] = rgb & 0xff;
                        // Row 0 also fills firstRowPalette, giving the caller the palette of the
                        // first image row.
                        if (rowY == 0) {
                            firstRowPalette[3 * p] = rgb >> 16 & 0xff;
                            firstRowPalette[3 * p + 1] = rgb >> 8 & 0xff;
                            firstRowPalette[3 * p + 2] = rgb & 0xff;
                        }
                    }
                    // Zeroes the entries past paletteSize, so nothing from an earlier row survives
                    // in the tail.
                    for (int p = 3 * this.paletteSize; p < paletteRgb.length; p++) {
                        paletteRgb[p] = 0;
                    }
                } else {
                    // ehb quantizes 32 colours; the other 32 are derived below as half-brightness
                    // copies.
                    if (ehb) {
                        this.paletteSize = 32;
                    }
                    // Build a 256-row preview of the current row and extract its palette
                    previewImage = new BufferedImage(srcImage.getWidth(null), 256, BufferedImage.TYPE_3BYTE_BGR);
                    if (this.paletteSize < 64) {
                        for (int x = 0; x < width; x++) {
                            int rgb;
                            int r = (rgb = srcImage.getRGB(x, rowY)) >> 16 & 0xff;
                            int g = rgb >> 8 & 0xff;
                            int b = rgb & 0xff;
                            // Every line gets this column's pixel, so without pairRows the
                            // quantizer sees only this row's colours, repeated 256 times.
                            for (int dy = 0; dy < 256; dy++) {
                                previewImage.setRGB(x, dy, 0xff000000 | r << 16 | g << 8 | b);
                            }
                            if (pairRows && rowY + 1 < endRow) {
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
                            if (pairRows && rowY + 1 < endRow) {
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
                    // Returns 3 × paletteSize packed components for this row's preview.
                    int[] builtPalette = buildPalette(previewImage, this.paletteSize, 2);
                    for (int p = 0; p < builtPalette.length; p++) {
                        // Palettes under 64 entries are snapped to the 17-step grid, so a
                        // component of 100 becomes 102; larger palettes keep the quantizer's
                        // values.
                        if (this.paletteSize < 64) {
                            paletteRgb[p] = snapToBucket(builtPalette[p]);
                        } else {
                            paletteRgb[p] = builtPalette[p];
                        }
                    }
                    // Zeroes whatever lies beyond the new palette in the array.
                    for (int p = builtPalette.length; p < paletteRgb.length; p++) {
                        paletteRgb[p] = 0;
                    }
                    // For ehb, entry p + 32 is entry p snapped, halved with integer division, then
                    // snapped again. A component of 255 snaps to 255, halves to 127 and snaps to
                    // 119.
                    if (ehb) {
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
                        // From now on both halves take part, so the searches below scan all 64
                        // entries.
                        this.paletteSize = 64;
                    } else if (this.paletteSize < 64) {
                        // Replace duplicate palette entries by a darker variant
                        for (int p = 0; p < this.paletteSize; p++) {
                            int r = paletteRgb[3 * p];
                            int g = paletteRgb[3 * p + 1];
                            int b = paletteRgb[3 * p + 2];
                            for (int q = 0; q < this.paletteSize; q++) {
                                // When two entries have equal R, G and B, the later one found is
                                // changed. Each of its channels keeps only its low nibble, halved
                                // and copied into both nibbles, which stays on the 17-step grid:
                                // 119 (0x77) gives 7, then 3, then 0x33 = 51. Later comparisons in
                                // the same loop see the changed values.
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
                // Recomputes the Lab table for the new palette. The ehb path has already set
                // paletteSize to 64, so the half-brightness entries are converted too.
                for (int p = 0; p < this.paletteSize; p++) {
                    toLab(paletteRgb[3 * p], paletteRgb[3 * p + 1], paletteRgb[3 * p + 2], labScratch);
                    perPaletteLabL[p] = labScratch[0];
                    perPaletteLabA[p] = labScratch[1];
                    perPaletteLabB[p] = labScratch[2];
                }
            }
            // Palette entries in the candidate tables
            if (ham6 & lookAhead3) {
                if (!groupOf64) {
                    // In the 23-choice layout, slots 7 to 22 of the current pixel are palette
                    // entries 0 to 15. They depend only on the palette, so they are set once per
                    // row, while slots 0 to 6 are filled per pixel.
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
                        // In the 529-entry pair table, row k / 23 is the next pixel's choice. Rows
                        // 7 to 22 are palette entries whatever the current pixel did; for example
                        // k = 200 lies in row 8, entry 1.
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
                    // groupOf64 layout: slots 0 to 47 set one channel to one of 16 levels, and
                    // slots 48 to 63 are palette entries 0 to 15.
                    for (int k = 0; k < 64; k++) {
                        int slot;
                        if ((slot = k % 64) >= 48) {
                            int entry = slot - 48;
                            firstR[k] = paletteRgb[3 * entry];
                            firstG[k] = paletteRgb[3 * entry + 1];
                            firstB[k] = paletteRgb[3 * entry + 2];
                        }
                    }
                    // Pair table with 23 rows of 64 columns, row k / 64 % 23; rows 7 and up are
                    // palette entries. For example k = 500 lies in row 7, entry 0.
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
            if (ham8 & lookAhead3) {
                // ham8 layout of 67 choices: slots 0 to 2 step red, green or blue, and slots 3 to
                // 66 are palette entries 0 to 63.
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
                    // Rows 3 to 66 of the 4489-entry pair table, row k / 67, are the next pixel's
                    // palette entries and are set once per row.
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
            // The four-pixel ham6 lookahead also fills the triple table, whose layer k / 529 is
            // the third pixel's choice; layers 7 to 22 are palette entries.
            if (ham6 & lookAhead4) {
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
                // Layer 7 to 22 of the triple table is entry layer − 7; for example k = 5000 lies
                // in layer 9, entry 2.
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
            // Column loop. Its counter is moved back when a run is replayed, so some columns can
            // be visited twice.
            for (int rowX = 0; rowX < width; rowX++) {
                int rgb;
                // True colour of this pixel; alpha is ignored.
                int trueR = (rgb = srcImage.getRGB(rowX, rowY)) >> 16 & 0xff;
                int trueG = rgb >> 8 & 0xff;
                int trueB = rgb & 0xff;
                int leftR;
                int leftG;
                int leftB;
                // The left neighbour comes from the output already written, not from the source,
                // so each step builds on what was actually produced.
                if (rowX > 0) {
                    int leftRgb;
                    leftR = (leftRgb = resultImage[0].getRGB(rowX - 1, rowY)) >> 16 & 0xff;
                    leftG = leftRgb >> 8 & 0xff;
                    leftB = leftRgb & 0xff;
                } else {
                    // Column 0 has no left pixel, so palette entry 0 is the colour a step would
                    // modify there.
                    leftR = paletteRgb[0];
                    leftG = paletteRgb[1];
                    leftB = paletteRgb[2];
                }
                int paletteIndex;
                int palR;
                int palG;
                int palB;
                // Without noRemap or fastPath, the nearest entry over the whole palette becomes
                // this pixel's palette candidate.
                if (!noRemap && !fastPath) {
                    // CIEDE2000 on the precomputed palette Lab is used only outside the ham modes,
                    // and under ordered dither only for the ocs or ehb settings; otherwise
                    // nearestPaletteEntry decides.
                    if (lookAhead1OrCiede && !ham6 && !ham8 && !ham10
                            && (!orderedDither || ocs2 || ocs4 || ocs8 || ocs16 || ocs32
                                    || ehb)) {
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
                    // With noRemap or fastPath the metric is chosen the same way, but ehb limits
                    // the search to the minPaletteIndex ranges, and the result is snapped for ham6
                    // and the ocs settings.
                    if (lookAhead1OrCiede && !ham6 && !ham8 && !ham10
                            && (!orderedDither || ocs2 || ocs4 || ocs8 || ocs16 || ocs32
                                    || ehb)) {
                        // ehb keeps the CIEDE2000 search inside the ranges that start at
                        // minPaletteIndex.
                        if (ehb) {
                            paletteIndex = nearestIndexFrom(trueR, trueG, trueB, scratch1, scratch2, perPaletteLabL,
                                    perPaletteLabA, perPaletteLabB, minPaletteIndex);
                        } else {
                            paletteIndex = nearestIndex(trueR, trueG, trueB, scratch1, scratch2, perPaletteLabL,
                                    perPaletteLabA, perPaletteLabB);
                        }
                    } else if (ehb) {
                        paletteIndex = nearestPaletteEntryFrom(trueR, trueG, trueB, paletteRgb, !doubleCommit,
                                scratch1, scratch2, minPaletteIndex);
                    } else {
                        paletteIndex = nearestPaletteEntry(trueR, trueG, trueB, paletteRgb, !doubleCommit, scratch1,
                                scratch2);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                    // Snapping puts the palette candidate on the 17-step grid; for example an
                    // entry channel of 130 becomes 136.
                    if (ham6 || ocs2 || ocs4 || ocs8 || ocs16 || ocs32) {
                        palR = snapToBucket(palR);
                        palG = snapToBucket(palG);
                        palB = snapToBucket(palB);
                    }
                }
                // ditherMode 6 replaces the palette candidate with one entry of the best-mixing
                // pair, alternating in a checkerboard. This and the next three modes apply only
                // outside ham6, with fallbackDistance or an ocs, aga64 or aga128 setting.
                if (orderedDither && ditherMode == 6 && !ham6 && (fallbackDistance || ocs2 || ocs4
                        || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
                    if (ehb) {
                        // With ehb the pair search stays inside the minPaletteIndex ranges.
                        paletteIndex = pickPaletteMatchBounded(trueR, trueG, trueB, paletteRgb, this.paletteSize, rowX,
                                rowY, minPaletteIndex);
                    } else {
                        paletteIndex = pickPaletteMatch(trueR, trueG, trueB, paletteRgb, this.paletteSize, rowX,
                                rowY);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                }
                // ditherMode 7 also tries 25 and 75 percent mixes of each pair and lays them out
                // in a 2 × 2 pattern.
                if (orderedDither && ditherMode == 7 && !ham6 && (fallbackDistance || ocs2 || ocs4
                        || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
                    if (ehb) {
                        paletteIndex = pickDitherPairBounded(trueR, trueG, trueB, paletteRgb, this.paletteSize, rowX,
                                rowY, minPaletteIndex);
                    } else {
                        paletteIndex = pickDitherPair(trueR, trueG, trueB, paletteRgb, this.paletteSize, rowX, rowY);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                }
                // ditherMode 8 collects 64 error-accumulating picks and chooses one through the 8
                // × 8 threshold matrix.
                if (orderedDither && ditherMode == 8 && !ham6 && (fallbackDistance || ocs2 || ocs4
                        || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
                    // Inside this branch lookAhead1OrCiede is false, so the mode argument is 0 and
                    // weighted RGB is used. The precomputed variants below receive 1 and may use
                    // CIEDE2000.
                    if (!lookAhead1OrCiede) {
                        if (ehb) {
                            paletteIndex = matchDitheredIndexFrom(trueR, trueG, trueB, paletteRgb,
                                    this.paletteSize, rowX, rowY, lookAhead1OrCiede ? 1 : 0, errorWeight, minPaletteIndex);
                        } else {
                            paletteIndex = matchDitheredIndex(trueR, trueG, trueB, paletteRgb, this.paletteSize,
                                    rowX, rowY, lookAhead1OrCiede ? 1 : 0, errorWeight);
                        }
                    } else if (ehb) {
                        paletteIndex = matchDitheredIndexPrecomputedFrom(trueR, trueG, trueB, paletteRgb,
                                this.paletteSize, rowX, rowY, lookAhead1OrCiede ? 1 : 0, errorWeight, minPaletteIndex);
                    } else {
                        paletteIndex = matchDitheredIndexPrecomputed(trueR, trueG, trueB, paletteRgb,
                                this.paletteSize, rowX, rowY, lookAhead1OrCiede ? 1 : 0, errorWeight);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                }
                // ditherMode 9 alternates the two entries of the pair by row parity; the row
                // number goes where the helper expects x.
                if (orderedDither && ditherMode == 9 && !ham6 && (fallbackDistance || ocs2 || ocs4
                        || ocs8 || ocs16 || ocs32 || aga64 || aga128)) {
                    if (ehb) {
                        paletteIndex = pickPaletteMatchByParityBounded(trueR, trueG, trueB, paletteRgb, this.paletteSize,
                                rowY, minPaletteIndex);
                    } else {
                        paletteIndex = pickPaletteMatchByParity(trueR, trueG, trueB, paletteRgb, this.paletteSize,
                                rowY);
                    }
                    palR = paletteRgb[3 * paletteIndex];
                    palG = paletteRgb[3 * paletteIndex + 1];
                    palB = paletteRgb[3 * paletteIndex + 2];
                }
                // Channel-step modes: the pixel is either a palette entry or the left output pixel
                // with one channel replaced, and the cheapest candidate decides.
                if (ham6 || ham8 || ham10) {
                    int mergedR = trueR;
                    int mergedG = trueG;
                    int mergedB = trueB;
                    // For ham6 the target channels are snapped to the 17-step grid before scoring;
                    // ham8 and ham10 keep their true 8-bit values here.
                    if (!ham10 && !deferHam8Rounding) {
                        if (!ham6) {
                            mergedR = (mergedR & 0xfc) + (leftR & 3);
                            mergedG = (mergedG & 0xfc) + (leftG & 3);
                            mergedB = (mergedB & 0xfc) + (leftB & 3);
                        } else {
                            mergedR = snapToBucket(mergedR);
                            mergedG = snapToBucket(mergedG);
                            mergedB = snapToBucket(mergedB);
                        }
                    }
                    // Every slot starts at a large sentinel, so slots a layout does not fill can
                    // never be the minimum.
                    for (int k = 0; k < costs.length; k++) {
                        costs[k] = 9.99999999E08;
                    }
                    // Set when the pixel starts a run of identical preview pixels
                    int flatRun;
                    // Tested only for ham6 with multi-pixel lookahead and without per-row
                    // palettes, from column 1 on. The left output must equal the preview at x, and
                    // the preview must match at x + 1 and x + 2, clamped to the last column. A
                    // flat run takes the cheaper one-pixel scoring.
                    if (rowX > 0 && ham6 && (lookAhead3 || lookAhead4) && !perRowPalettes) {
                        flatRun = resultImage[0].getRGB(rowX - 1, rowY) == previewImage.getRGB(rowX, rowY)
                                && previewImage.getRGB(rowX, rowY) == previewImage
                                        .getRGB(rowX < width - 1 ? rowX + 1 : rowX, rowY)
                                && previewImage.getRGB(rowX < width - 1 ? rowX + 1 : rowX, rowY) == previewImage
                                        .getRGB(rowX < width - 2 ? rowX + 2 : rowX < width - 1 ? rowX + 1 : rowX, rowY)
                                                ? 1 : 0;
                    } else {
                        flatRun = 0;
                    }
                    // Number of candidates the minimum search scans. One-pixel layouts use 48 + 3
                    // × entries: 96 for 16, 240 for 64, 816 for 256. Multi-pixel layouts use 4 ×
                    // the pair count, as 4 × 4489 = 17956. Later tests override earlier ones.
                    int evalCount = 96;
                    if (ham8) {
                        evalCount = 240;
                    }
                    if (ham10) {
                        evalCount = 816;
                    }
                    // The two- and three-pixel counts apply only off a flat run; on a flat run the
                    // one-pixel count stays.
                    if (ham6 && lookAhead3 && flatRun == 0) {
                        evalCount = 2116;
                    }
                    if (ham8 && lookAhead3 && flatRun == 0) {
                        evalCount = 17956;
                    }
                    if (ham6 && lookAhead4 && flatRun == 0) {
                        evalCount = 48668;
                    }
                    // The compactGroups and groupOf64 counts are set whether or not the pixel
                    // starts a flat run.
                    if (ham6 && compactGroups) {
                        evalCount = 368;
                    }
                    if (ham6 && groupOf64) {
                        evalCount = 5888;
                    }
                    if (ham8 && compactGroups) {
                        evalCount = 1072;
                    }
                    // One 17-step either side of the target for red and blue, used only by ham6
                    // candidates. At 0 and 255 the value stays put, so a target of 0 gives rLow 0
                    // and rHigh 17.
                    int rLow = mergedR > 0 ? mergedR - 17 : mergedR;
                    int rHigh = mergedR < 255 ? mergedR + 17 : mergedR;
                    int bLow = mergedB > 0 ? mergedB - 17 : mergedB;
                    int bHigh = mergedB < 255 ? mergedB + 17 : mergedB;
                    // One-pixel lookahead: it needs lookAhead1OrCiede or a flat run, and ham6
                    // without multi-pixel lookahead (or on a flat run), or ham8, or ham10. Each
                    // candidate's cost is the current pixel's cost plus the cost of one follow-up
                    // for the next pixel.
                    if ((lookAhead1OrCiede || flatRun != 0) && (ham6 && (!lookAhead3 && !lookAhead4
                            || flatRun != 0) || ham8 || ham10)) {
                        int nextR;
                        int nextG;
                        int nextB;
                        // At the last column the pixel's own colour stands in for the next pixel.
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
                        // ham6 one-pixel layout. Index 4n + c pairs current choice c (0 palette, 1
                        // red, 2 green, 3 blue) with next choice n (0 nearest entry, 1 to 3 a
                        // channel snapped to its target). Index 48 + 3k + c' takes entry k now and
                        // steps channel c' next. Slots 16 to 47 keep the sentinel.
                        if (ham6) {
                            int snapNextR = ham6 ? snapToBucket(nextR) : nextR;
                            int snapNextG = ham6 ? snapToBucket(nextG) : nextG;
                            int snapNextB = ham6 ? snapToBucket(nextB) : nextB;
                            // The next pixel's nearest palette entry gives the follow-up cost when
                            // the next pixel is not stepped.
                            int nextIndex = nearestPaletteEntry(nextR, nextG, nextB, paletteRgb, !doubleCommit,
                                    scratch1, scratch2);
                            int nextPalR = paletteRgb[3 * nextIndex];
                            int nextPalG = paletteRgb[3 * nextIndex + 1];
                            int nextPalB = paletteRgb[3 * nextIndex + 2];
                            // metricMode 1 converts the current and next targets to Lab once, and
                            // each candidate colour is compared against those.
                            if (metricMode == 1) {
                                // The current target is the snapped merged colour; the next target
                                // is the snapped next source pixel.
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
                                // For example costs[1] is the red step to the target now plus the
                                // next pixel taking its nearest palette entry.
                                costs[0] = paletteCost + nextCost;
                                costs[1] = redCost + nextCost;
                                costs[2] = greenCost + nextCost;
                                costs[3] = blueCost + nextCost;
                                // Follow-up red step: the next pixel keeps the candidate's green
                                // and blue and takes the snapped next red.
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
                                // Palette entries 0 to 15 as the current choice, each followed by
                                // a red, green or blue step. The last slot is 48 + 3 × 15 + 2 =
                                // 95, inside the 96 scanned.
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
                                // Same layout scored with nearestDistance on RGB values instead of
                                // a precomputed Lab target.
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
                        } else if (ham8 && !deferHam8Rounding) {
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
                            // Here for ham8 and ham10: no snapping, and a follow-up step copies
                            // the next pixel's raw channel.
                            int nextIndex = nearestPaletteEntry(nextR, nextG, nextB, paletteRgb, !doubleCommit,
                                    scratch1, scratch2);
                            // Follow-up cost when the next pixel takes its own nearest palette
                            // entry.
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
                            // Same 4n + c layout as ham6, with raw next-pixel channels.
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
                            // ham8 tries its 64 entries and ham10 all 256, with slots up to 48 + 3
                            // × 255 + 2 = 815, inside the 816 scanned. ham10 therefore needs a
                            // 256-entry palette.
                            for (int k = 0; k < (deferHam8Rounding ? 64 : 256); k++) {
                                double entryCost = nearestDistance(trueR, trueG, trueB, paletteRgb[3 * k],
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                                // The follow-up red step keeps entry k's green and blue and takes
                                // the next pixel's raw red.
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
                    } else if (ham8 && lookAhead3 && !compactGroups) {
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
                        // The pixel two columns ahead, clamped to the last one available.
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
                        if (ham8) {
                            int nextMaskR;
                            int nextMaskG;
                            int nextMaskB;
                            if (!deferHam8Rounding) {
                                nextMaskR = nextR & 0xfc;
                                nextMaskG = nextG & 0xfc;
                                nextMaskB = nextB & 0xfc;
                            } else {
                                // Deferred rounding keeps the raw 8-bit channels as step targets.
                                nextMaskR = nextR;
                                nextMaskG = nextG;
                                nextMaskB = nextB;
                            }
                            int next2MaskR;
                            int next2MaskG;
                            int next2MaskB;
                            if (!deferHam8Rounding) {
                                next2MaskR = next2R & 0xfc;
                                next2MaskG = next2G & 0xfc;
                                next2MaskB = next2B & 0xfc;
                            } else {
                                next2MaskR = next2R;
                                next2MaskG = next2G;
                                next2MaskB = next2B;
                            }
                            if (!deferHam8Rounding) {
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
                                if (ham8 && metricMode == 1) {
                                    toLab(trueR, trueG, trueB, labPixel0);
                                    toLab(nextR, nextG, nextB, labPixel1);
                                    toLab(next2R, next2G, next2B, labPixel2);
                                }
                                for (int k = 0; k < 67; k++) {
                                    if (ham8 && metricMode == 1) {
                                        firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k],
                                                firstB[k], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    firstCosts[k] = nearestDistance(trueR, trueG, trueB, firstR[k], firstG[k],
                                            firstB[k], !doubleCommit, scratch1, scratch2);
                                }
                                for (int k = 0; k < 64; k++) {
                                    if (ham8 && metricMode == 1) {
                                        secondCosts[k] = computeColorDifference(labPixel1, paletteRgb[3 * k],
                                                paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    secondCosts[k] = nearestDistance(nextR, nextG, nextB, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                            scratch2);
                                }
                                for (int k = 0; k < 201; k++) {
                                    if (ham8 && metricMode == 1) {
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
                                    if (ham8 && metricMode == 1) {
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
                                    if (ham8 && metricMode == 1) {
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
                                    if (ham8 && metricMode == 1) {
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
                                // Channel choices for the current pixel: slot 0, 1 or 2 replaces
                                // red, green or blue of the left pixel with the target value.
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
                                // Rows 0 to 2 of the pair table step one channel of the current
                                // candidate to the next pixel's value; rows 3 and up are the
                                // palette colours set at the start of the row.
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
                                // The third pixel's nearest entry gives its cost when it takes a
                                // palette colour.
                                int next2Index = nearestPaletteEntry(next2R, next2G, next2B, paletteRgb,
                                        !doubleCommit, scratch1, scratch2);
                                int next2PalR = paletteRgb[3 * next2Index];
                                int next2PalG = paletteRgb[3 * next2Index + 1];
                                int next2PalB = paletteRgb[3 * next2Index + 2];
                                // Lab of the three source pixels, converted once for all candidate
                                // costs.
                                if (ham8 && metricMode == 1) {
                                    toLab(trueR, trueG, trueB, labPixel0);
                                    toLab(nextR, nextG, nextB, labPixel1);
                                    toLab(next2R, next2G, next2B, labPixel2);
                                }
                                // Costs of the current pixel's 67 choices against its true colour.
                                for (int k = 0; k < 67; k++) {
                                    if (ham8 && metricMode == 1) {
                                        firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k],
                                                firstB[k], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    firstCosts[k] = nearestDistance(trueR, trueG, trueB, firstR[k], firstG[k],
                                            firstB[k], !doubleCommit, scratch1, scratch2);
                                }
                                // The next pixel's cost for each of the 64 palette entries, which
                                // does not depend on the current choice.
                                for (int k = 0; k < 64; k++) {
                                    if (ham8 && metricMode == 1) {
                                        secondCosts[k] = computeColorDifference(labPixel1, paletteRgb[3 * k],
                                                paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    secondCosts[k] = nearestDistance(nextR, nextG, nextB, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                            scratch2);
                                }
                                // Only the first 3 × 67 = 201 pairs step a channel and need a new
                                // distance; the rest reuse secondCosts.
                                for (int k = 0; k < 201; k++) {
                                    if (ham8 && metricMode == 1) {
                                        pairCosts[k] = firstCosts[k % 67] + computeColorDifference(labPixel1,
                                                pairR[k], pairG[k], pairB[k], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    pairCosts[k] = firstCosts[k % 67] + nearestDistance(nextR, nextG, nextB,
                                            pairR[k], pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                                }
                                // For example k = 300 has current choice 300 % 67 = 32 and lies in
                                // row 4, palette entry 1, so its cost is firstCosts[32] +
                                // secondCosts[1].
                                for (int k = 201; k < 4489; k++) {
                                    pairCosts[k] = firstCosts[k % 67] + secondCosts[k / 67 - 3];
                                }
                                // Third pixel steps red, keeping the pair's green and blue; the
                                // next two blocks of 4489 step green and then blue.
                                for (int k = 0; k < 4489; k++) {
                                    if (ham8 && metricMode == 1) {
                                        costs[k] = pairCosts[k] + computeColorDifference(labPixel2, next2MaskR,
                                                pairG[k], pairB[k], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    costs[k] = pairCosts[k] + nearestDistance(next2R, next2G, next2B, next2MaskR,
                                            pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                                }
                                for (int k = 4489; k < 8978; k++) {
                                    if (ham8 && metricMode == 1) {
                                        costs[k] = pairCosts[k % 4489] + computeColorDifference(labPixel2,
                                                pairR[k % 4489], next2MaskG, pairB[k % 4489], !doubleCommit, scratch2);
                                        continue;
                                    }
                                    costs[k] = pairCosts[k % 4489] + nearestDistance(next2R, next2G, next2B,
                                            pairR[k % 4489], next2MaskG, pairB[k % 4489], !doubleCommit, scratch1,
                                            scratch2);
                                }
                                for (int k = 8978; k < 13467; k++) {
                                    if (ham8 && metricMode == 1) {
                                        costs[k] = pairCosts[k % 4489] + computeColorDifference(labPixel2,
                                                pairR[k % 4489], pairG[k % 4489], next2MaskB, !doubleCommit, scratch2);
                                        continue;
                                    }
                                    costs[k] = pairCosts[k % 4489] + nearestDistance(next2R, next2G, next2B,
                                            pairR[k % 4489], pairG[k % 4489], next2MaskB, !doubleCommit, scratch1,
                                            scratch2);
                                }
                                // Cost of the third pixel's nearest entry, shared by the last 4489
                                // slots because a palette colour does not depend on the pair.
                                double next2PaletteCost = nearestDistance(next2R, next2G, next2B, next2PalR,
                                        next2PalG, next2PalB, !doubleCommit, scratch1, scratch2);
                                // For example k = 13472 takes pair 5 with the third pixel on its
                                // nearest entry.
                                for (int k = 13467; k < 17956; k++) {
                                    costs[k] = pairCosts[k % 4489] + next2PaletteCost;
                                }
                            }
                        }
                    } else if (ham8 && compactGroups) {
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
                        if (!deferHam8Rounding) {
                            nextMaskR = nextR & 0xfc;
                            nextMaskG = nextG & 0xfc;
                            nextMaskB = nextB & 0xfc;
                        } else {
                            nextMaskR = nextR;
                            nextMaskG = nextG;
                            nextMaskB = nextB;
                        }
                        // The next pixel's nearest entry, the only palette colour it may take in
                        // compact mode.
                        int nextIndex = nearestPaletteEntry(nextR, nextG, nextB, paletteRgb, !doubleCommit, scratch1,
                                scratch2);
                        int nextPalR = paletteRgb[3 * nextIndex];
                        int nextPalG = paletteRgb[3 * nextIndex + 1];
                        int nextPalB = paletteRgb[3 * nextIndex + 2];
                        int next2MaskR;
                        int next2MaskG;
                        int next2MaskB;
                        if (!deferHam8Rounding) {
                            next2MaskR = next2R & 0xfc;
                            next2MaskG = next2G & 0xfc;
                            next2MaskB = next2B & 0xfc;
                        } else {
                            next2MaskR = next2R;
                            next2MaskG = next2G;
                            next2MaskB = next2B;
                        }
                        if (!deferHam8Rounding) {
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
                            if (ham8 && metricMode == 1) {
                                toLab(trueR, trueG, trueB, labPixel0);
                                toLab(nextR, nextG, nextB, labPixel1);
                                toLab(next2R, next2G, next2B, labPixel2);
                            }
                            for (int k = 0; k < 67; k++) {
                                if (ham8 && metricMode == 1) {
                                    firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                firstCosts[k] = nearestDistance(trueR, trueG, trueB, firstR[k], firstG[k], firstB[k],
                                        !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k <= 0; k++) {
                                if (ham8 && metricMode == 1) {
                                    secondCosts[k] = computeColorDifference(labPixel1, nextPalR, nextPalG, nextPalB,
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                secondCosts[k] = nearestDistance(nextR, nextG, nextB, nextPalR, nextPalG, nextPalB,
                                        !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k < 201; k++) {
                                if (ham8 && metricMode == 1) {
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
                                if (ham8 && metricMode == 1) {
                                    costs[k] = pairCosts[k] + computeColorDifference(labPixel2,
                                            next2MaskR + (pairR[k] & 3), pairG[k], pairB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k] + nearestDistance(next2R, next2G, next2B,
                                        next2MaskR + (pairR[k] & 3), pairG[k], pairB[k], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 268; k < 536; k++) {
                                if (ham8 && metricMode == 1) {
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
                                if (ham8 && metricMode == 1) {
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
                            // The same current choices as the full ham8 path, with raw 8-bit
                            // targets.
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
                            // Row 3 is the next pixel's nearest palette colour, so all 67 columns
                            // of that row share one colour.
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
                            if (ham8 && metricMode == 1) {
                                toLab(trueR, trueG, trueB, labPixel0);
                                toLab(nextR, nextG, nextB, labPixel1);
                                toLab(next2R, next2G, next2B, labPixel2);
                            }
                            for (int k = 0; k < 67; k++) {
                                if (ham8 && metricMode == 1) {
                                    firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                firstCosts[k] = nearestDistance(trueR, trueG, trueB, firstR[k], firstG[k], firstB[k],
                                        !doubleCommit, scratch1, scratch2);
                            }
                            // A single pass: secondCosts holds just the next pixel's nearest-entry
                            // cost.
                            for (int k = 0; k <= 0; k++) {
                                if (ham8 && metricMode == 1) {
                                    secondCosts[k] = computeColorDifference(labPixel1, nextPalR, nextPalG, nextPalB,
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                secondCosts[k] = nearestDistance(nextR, nextG, nextB, nextPalR, nextPalG, nextPalB,
                                        !doubleCommit, scratch1, scratch2);
                            }
                            // Only rows 0 to 2, 201 pairs, need distances.
                            for (int k = 0; k < 201; k++) {
                                if (ham8 && metricMode == 1) {
                                    pairCosts[k] = firstCosts[k % 67] + computeColorDifference(labPixel1, pairR[k],
                                            pairG[k], pairB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                pairCosts[k] = firstCosts[k % 67] + nearestDistance(nextR, nextG, nextB, pairR[k],
                                        pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                            }
                            // For example k = 210 has current choice 210 % 67 = 9 and lies in the
                            // palette row, so its cost is firstCosts[9] + secondCosts[0].
                            for (int k = 201; k < 268; k++) {
                                pairCosts[k] = firstCosts[k % 67] + secondCosts[0];
                            }
                            // The last distance is reused while the other two channels stay the same
                            int cachedG = -1;
                            int cachedB = -1;
                            double cachedCost = 0.0;
                            // Pairs are scanned in index order, so the cache hits only when
                            // consecutive pairs share green and blue. In the palette row, k 201 to
                            // 267, all 67 share the next pixel's entry, so one distance serves
                            // them all.
                            for (int k = 0; k < 268; k++) {
                                int candR = next2MaskR;
                                int candG = pairG[k % 268];
                                int candB = pairB[k % 268];
                                lookup: {
                                    if (cachedG != candG || cachedB != candB) {
                                        cachedG = candG;
                                        cachedB = candB;
                                        if (ham8 && metricMode == 1) {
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
                            // Same caching for the third pixel stepping green, keyed on red and
                            // blue.
                            for (int k = 268; k < 536; k++) {
                                int candR = pairR[k % 268];
                                int candG = next2MaskG;
                                int candB = pairB[k % 268];
                                lookup: {
                                    if (cachedR2 != candR || cachedB2 != candB) {
                                        cachedR2 = candR;
                                        cachedB2 = candB;
                                        if (ham8 && metricMode == 1) {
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
                            // And for blue, keyed on red and green.
                            for (int k = 536; k < 804; k++) {
                                int candR = pairR[k % 268];
                                int candG = pairG[k % 268];
                                int candB = next2MaskB;
                                lookup: {
                                    if (cachedR3 != candR || cachedG3 != candG) {
                                        cachedR3 = candR;
                                        cachedG3 = candG;
                                        if (ham8 && metricMode == 1) {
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
                            // Third pixel taking its nearest entry: one shared cost for the last
                            // 268 slots.
                            for (int k = 804; k < 1072; k++) {
                                costs[k] = pairCosts[k % 268] + next2PaletteCost;
                            }
                        }
                    } else if (ham6 && lookAhead3 && !compactGroups && !groupOf64) {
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
                        if (ham6) {
                            int snapNextR = ham6 ? snapToBucket(nextR) : nextR;
                            int snapNextG = ham6 ? snapToBucket(nextG) : nextG;
                            int snapNextB = ham6 ? snapToBucket(nextB) : nextB;
                            // Neighbouring grid levels of the next pixel's red and blue, clamped
                            // at both ends.
                            int nextRLow = snapNextR > 0 ? snapNextR - 17 : snapNextR;
                            int nextRHigh = snapNextR < 255 ? snapNextR + 17 : snapNextR;
                            int nextBLow = snapNextB > 0 ? snapNextB - 17 : snapNextB;
                            int nextBHigh = snapNextB < 255 ? snapNextB + 17 : snapNextB;
                            // Snapped colour of the third pixel, the target of its channel steps.
                            int snapNext2R = ham6 ? snapToBucket(next2R) : next2R;
                            int snapNext2G = ham6 ? snapToBucket(next2G) : next2G;
                            int snapNext2B = ham6 ? snapToBucket(next2B) : next2B;
                            // Slots 3 to 6 move red or blue one grid step below or above the
                            // target, so the search can overshoot or undershoot by 17. A target
                            // red of 102 gives 85 and 119.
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
                            // Row n of the pair table applies the same seven moves for the next
                            // pixel on top of current choice col.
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
                            // Nearest entry for the third pixel, searched with its snapped colour.
                            int next2Index = nearestPaletteEntry(snapNext2R, snapNext2G, snapNext2B, paletteRgb,
                                    !doubleCommit, scratch1, scratch2);
                            int next2PalR = paletteRgb[3 * next2Index];
                            int next2PalG = paletteRgb[3 * next2Index + 1];
                            int next2PalB = paletteRgb[3 * next2Index + 2];
                            if (ham6 && metricMode == 1) {
                                toLab(mergedR, mergedG, mergedB, labPixel0);
                                toLab(snapNextR, snapNextG, snapNextB, labPixel1);
                                toLab(snapNext2R, snapNext2G, snapNext2B, labPixel2);
                            }
                            for (int k = 0; k < 23; k++) {
                                if (ham6 && metricMode == 1) {
                                    firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                firstCosts[k] = nearestDistance(mergedR, mergedG, mergedB, firstR[k], firstG[k],
                                        firstB[k], !doubleCommit, scratch1, scratch2);
                            }
                            // Each of the 16 entries' cost for the next pixel, reused by rows 7 to
                            // 22.
                            for (int k = 0; k < 16; k++) {
                                if (ham6 && metricMode == 1) {
                                    secondCosts[k] = computeColorDifference(labPixel1, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    continue;
                                }
                                secondCosts[k] = nearestDistance(snapNextR, snapNextG, snapNextB, paletteRgb[3 * k],
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            // Only 7 × 23 = 161 pairs move a channel; rows 7 and up add
                            // secondCosts[row − 7] instead.
                            for (int k = 0; k < 161; k++) {
                                if (ham6 && metricMode == 1) {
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
                            // Third pixel, block by block: red set to its snapped target, then
                            // green, then blue, then its nearest entry.
                            for (int k = 0; k < 529; k++) {
                                if (ham6 && metricMode == 1) {
                                    costs[k] = pairCosts[k % 529] + computeColorDifference(labPixel2, snapNext2R,
                                            pairG[k % 529], pairB[k % 529], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 529] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        snapNext2R, pairG[k % 529], pairB[k % 529], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 529; k < 1058; k++) {
                                if (ham6 && metricMode == 1) {
                                    costs[k] = pairCosts[k % 529] + computeColorDifference(labPixel2, pairR[k % 529],
                                            snapNext2G, pairB[k % 529], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 529] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        pairR[k % 529], snapNext2G, pairB[k % 529], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 1058; k < 1587; k++) {
                                if (ham6 && metricMode == 1) {
                                    costs[k] = pairCosts[k % 529] + computeColorDifference(labPixel2, pairR[k % 529],
                                            pairG[k % 529], snapNext2B, !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 529] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        pairR[k % 529], pairG[k % 529], snapNext2B, !doubleCommit, scratch1, scratch2);
                            }
                            double next2PaletteCost;
                            lookup: {
                                if (ham6 && metricMode == 1) {
                                    next2PaletteCost = computeColorDifference(labPixel2, next2PalR, next2PalG,
                                            next2PalB, !doubleCommit, scratch2);
                                    break lookup;
                                }
                                next2PaletteCost = nearestDistance(snapNext2R, snapNext2G, snapNext2B, next2PalR,
                                        next2PalG, next2PalB, !doubleCommit, scratch1, scratch2);
                            }
                            // The last 529 slots share the third pixel's nearest-entry cost.
                            for (int k = 1587; k < 2116; k++) {
                                costs[k] = pairCosts[k % 529] + next2PaletteCost;
                            }
                        }
                    } else if (ham6 && lookAhead3 && groupOf64 && !compactGroups) {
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
                        if (ham6) {
                            int snapNextR = ham6 ? snapToBucket(nextR) : nextR;
                            int snapNextG = ham6 ? snapToBucket(nextG) : nextG;
                            int snapNextB = ham6 ? snapToBucket(nextB) : nextB;
                            int nextRLow = snapNextR > 0 ? snapNextR - 17 : snapNextR;
                            int nextRHigh = snapNextR < 255 ? snapNextR + 17 : snapNextR;
                            int nextBLow = snapNextB > 0 ? snapNextB - 17 : snapNextB;
                            int nextBHigh = snapNextB < 255 ? snapNextB + 17 : snapNextB;
                            int snapNext2R = ham6 ? snapToBucket(next2R) : next2R;
                            int snapNext2G = ham6 ? snapToBucket(next2G) : next2G;
                            int snapNext2B = ham6 ? snapToBucket(next2B) : next2B;
                            // Every level of each single channel
                            for (int k = 0; k < 16; k++) {
                                // Slot 3k + c sets channel c to level k × 17; slot 20, for
                                // example, is blue (20 % 3 = 2) at level 6, which is 102.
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
                            // Pair table of 23 rows by 64 columns: row k / 64 % 23, column k % 64.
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
                            if (ham6 && metricMode == 1) {
                                toLab(mergedR, mergedG, mergedB, labPixel0);
                                toLab(snapNextR, snapNextG, snapNextB, labPixel1);
                                toLab(snapNext2R, snapNext2G, snapNext2B, labPixel2);
                            }
                            for (int k = 0; k < 64; k++) {
                                if (ham6 && metricMode == 1) {
                                    firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                firstCosts[k] = nearestDistance(mergedR, mergedG, mergedB, firstR[k], firstG[k],
                                        firstB[k], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k < 16; k++) {
                                if (ham6 && metricMode == 1) {
                                    secondCosts[k] = computeColorDifference(labPixel1, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    continue;
                                }
                                secondCosts[k] = nearestDistance(snapNextR, snapNextG, snapNextB, paletteRgb[3 * k],
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            // 7 × 64 = 448 pairs move a channel of the next pixel; the rest use
                            // secondCosts.
                            for (int k = 0; k < 448; k++) {
                                if (ham6 && metricMode == 1) {
                                    pairCosts[k] = firstCosts[k % 64] + computeColorDifference(labPixel1, pairR[k],
                                            pairG[k], pairB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                pairCosts[k] = firstCosts[k % 64] + nearestDistance(snapNextR, snapNextG, snapNextB,
                                        pairR[k], pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                            }
                            // For example k = 500 lies in row 7, column 500 % 64 = 52, so its cost
                            // is firstCosts[52] + secondCosts[0].
                            for (int k = 448; k < 1472; k++) {
                                pairCosts[k] = firstCosts[k % 64] + secondCosts[k / 64 - 7];
                            }
                            // costs holds four blocks of 1472, 5888 in all: the third pixel
                            // stepping red, green or blue, then taking its nearest entry.
                            for (int k = 0; k < 1472; k++) {
                                if (ham6 && metricMode == 1) {
                                    costs[k] = pairCosts[k % 1472] + computeColorDifference(labPixel2, snapNext2R,
                                            pairG[k % 1472], pairB[k % 1472], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 1472] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        snapNext2R, pairG[k % 1472], pairB[k % 1472], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 1472; k < 2944; k++) {
                                if (ham6 && metricMode == 1) {
                                    costs[k] = pairCosts[k % 1472] + computeColorDifference(labPixel2,
                                            pairR[k % 1472], snapNext2G, pairB[k % 1472], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = pairCosts[k % 1472] + nearestDistance(snapNext2R, snapNext2G, snapNext2B,
                                        pairR[k % 1472], snapNext2G, pairB[k % 1472], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 2944; k < 4416; k++) {
                                if (ham6 && metricMode == 1) {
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
                                if (ham6 && metricMode == 1) {
                                    next2PaletteCost = computeColorDifference(labPixel2, next2PalR, next2PalG,
                                            next2PalB, !doubleCommit, scratch2);
                                    break lookup;
                                }
                                next2PaletteCost = nearestDistance(snapNext2R, snapNext2G, snapNext2B, next2PalR,
                                        next2PalG, next2PalB, !doubleCommit, scratch1, scratch2);
                            }
                            // The last 1472 slots share the third pixel's nearest-entry cost.
                            for (int k = 4416; k < 5888; k++) {
                                costs[k] = pairCosts[k % 1472] + next2PaletteCost;
                            }
                        }
                    } else if (ham6 && compactGroups && !groupOf64) {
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
                        // The next pixel's nearest entry, searched with its snapped colour.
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
                        // Pair row k / 23 % 4: rows 0 to 2 step a channel of the next pixel; row 3
                        // is its nearest entry.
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
                        if (ham6 && metricMode == 1) {
                            toLab(mergedR, mergedG, mergedB, labPixel0);
                            toLab(snapNextR, snapNextG, snapNextB, labPixel1);
                            toLab(snapNext2R, snapNext2G, snapNext2B, labPixel2);
                        }
                        for (int k = 0; k < 23; k++) {
                            if (ham6 && metricMode == 1) {
                                firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                        !doubleCommit, scratch2);
                                continue;
                            }
                            firstCosts[k] = nearestDistance(mergedR, mergedG, mergedB, firstR[k], firstG[k], firstB[k],
                                    !doubleCommit, scratch1, scratch2);
                        }
                        for (int k = 0; k <= 0; k++) {
                            if (ham6 && metricMode == 1) {
                                secondCosts[k] = computeColorDifference(labPixel1, nextPalR, nextPalG, nextPalB,
                                        !doubleCommit, scratch2);
                                continue;
                            }
                            secondCosts[k] = nearestDistance(snapNextR, snapNextG, snapNextB, nextPalR, nextPalG,
                                    nextPalB, !doubleCommit, scratch1, scratch2);
                        }
                        for (int k = 0; k < 69; k++) {
                            if (ham6 && metricMode == 1) {
                                pairCosts[k] = firstCosts[k % 23] + computeColorDifference(labPixel1, pairR[k],
                                        pairG[k], pairB[k], !doubleCommit, scratch2);
                                continue;
                            }
                            pairCosts[k] = firstCosts[k % 23] + nearestDistance(snapNextR, snapNextG, snapNextB,
                                    pairR[k], pairG[k], pairB[k], !doubleCommit, scratch1, scratch2);
                        }
                        // Only rows 0 to 2, 3 × 23 = 69 pairs, need distances; the palette row
                        // reuses secondCosts[0].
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
                                // A candidate equal to the snapped third pixel costs 0 without a
                                // call to a distance function, and it still updates the cache key.
                                if (candR == snapNext2R && candG == snapNext2G && candB == snapNext2B) {
                                    cachedG = candG;
                                    cachedB = candB;
                                    cachedCost = 0.0;
                                } else if (cachedG != candG || cachedB != candB) {
                                    cachedG = candG;
                                    cachedB = candB;
                                    if (ham6 && metricMode == 1) {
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
                        // Third pixel stepping green, with the same zero shortcut and a cache
                        // keyed on red and blue.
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
                                    if (ham6 && metricMode == 1) {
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
                        // And blue, keyed on red and green.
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
                                    if (ham6 && metricMode == 1) {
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
                        // Shared cost of the third pixel taking its nearest entry, added to the
                        // last 92 slots.
                        double next2PaletteCost = nearestDistance(snapNext2R, snapNext2G, snapNext2B, next2PalR,
                                next2PalG, next2PalB, !doubleCommit, scratch1, scratch2);
                        for (int k = 276; k < 368; k++) {
                            costs[k] = pairCosts[k % 92] + next2PaletteCost;
                        }
                    } else if (ham6 && lookAhead4) {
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
                        // The fourth pixel of the window, clamped like the others to the last
                        // column.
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
                        if (ham6) {
                            int snapNextR = ham6 ? snapToBucket(nextR) : nextR;
                            int snapNextG = ham6 ? snapToBucket(nextG) : nextG;
                            int snapNextB = ham6 ? snapToBucket(nextB) : nextB;
                            int nextRLow = snapNextR > 0 ? snapNextR - 17 : snapNextR;
                            int nextRHigh = snapNextR < 255 ? snapNextR + 17 : snapNextR;
                            int nextBLow = snapNextB > 0 ? snapNextB - 17 : snapNextB;
                            int nextBHigh = snapNextB < 255 ? snapNextB + 17 : snapNextB;
                            int snapNext2R = ham6 ? snapToBucket(next2R) : next2R;
                            int snapNext2G = ham6 ? snapToBucket(next2G) : next2G;
                            int snapNext2B = ham6 ? snapToBucket(next2B) : next2B;
                            // Grid neighbours of the third pixel's red and blue.
                            int next2RLow = snapNext2R > 0 ? snapNext2R - 17 : snapNext2R;
                            int next2RHigh = snapNext2R < 255 ? snapNext2R + 17 : snapNext2R;
                            int next2BLow = snapNext2B > 0 ? snapNext2B - 17 : snapNext2B;
                            int next2BHigh = snapNext2B < 255 ? snapNext2B + 17 : snapNext2B;
                            // Snapped colour of the fourth pixel of the window.
                            int snapNext3R = ham6 ? snapToBucket(next3R) : next3R;
                            int snapNext3G = ham6 ? snapToBucket(next3G) : next3G;
                            int snapNext3B = ham6 ? snapToBucket(next3B) : next3B;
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
                            // Layer k / 529 % 23 applies the third pixel's 23 moves to pair k %
                            // 529.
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
                            // Lab of all four pixels of the window, converted once.
                            if (ham6 && metricMode == 1) {
                                toLab(mergedR, mergedG, mergedB, labPixel0);
                                toLab(snapNextR, snapNextG, snapNextB, labPixel1);
                                toLab(snapNext2R, snapNext2G, snapNext2B, labPixel2);
                                toLab(snapNext3R, snapNext3G, snapNext3B, labPixel3);
                            }
                            // Allocated for every pixel; tripleCosts alone holds 12167 doubles.
                            double[] tripleCosts = new double[12167];
                            double[] thirdCosts = new double[16];
                            for (int k = 0; k < 23; k++) {
                                if (ham6 && metricMode == 1) {
                                    firstCosts[k] = computeColorDifference(labPixel0, firstR[k], firstG[k], firstB[k],
                                            !doubleCommit, scratch2);
                                    continue;
                                }
                                firstCosts[k] = nearestDistance(mergedR, mergedG, mergedB, firstR[k], firstG[k],
                                        firstB[k], !doubleCommit, scratch1, scratch2);
                            }
                            for (int k = 0; k < 16; k++) {
                                if (ham6 && metricMode == 1) {
                                    secondCosts[k] = computeColorDifference(labPixel1, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    continue;
                                }
                                secondCosts[k] = nearestDistance(snapNextR, snapNextG, snapNextB, paletteRgb[3 * k],
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            for (int k = 0; k < 161; k++) {
                                if (ham6 && metricMode == 1) {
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
                            // Costs of the 16 entries for the third pixel, reused by layers 7 to
                            // 22.
                            for (int k = 0; k < 16; k++) {
                                if (ham6 && metricMode == 1) {
                                    thirdCosts[k] = computeColorDifference(labPixel2, paletteRgb[3 * k],
                                            paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch2);
                                    continue;
                                }
                                thirdCosts[k] = nearestDistance(snapNext2R, snapNext2G, snapNext2B, paletteRgb[3 * k],
                                        paletteRgb[3 * k + 1], paletteRgb[3 * k + 2], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            // 7 × 529 = 3703 triples move a channel and need a distance.
                            for (int k = 0; k < 3703; k++) {
                                if (ham6 && metricMode == 1) {
                                    tripleCosts[k] = pairCosts[k % 529] + computeColorDifference(labPixel2,
                                            tripleR[k], tripleG[k], tripleB[k], !doubleCommit, scratch2);
                                    continue;
                                }
                                tripleCosts[k] = pairCosts[k % 529] + nearestDistance(snapNext2R, snapNext2G,
                                        snapNext2B, tripleR[k], tripleG[k], tripleB[k], !doubleCommit, scratch1,
                                        scratch2);
                            }
                            // For example k = 4000 lies in layer 7, so entry 0's cost is added to
                            // pairCosts[4000 % 529 = 297].
                            for (int k = 3703; k < 12167; k++) {
                                tripleCosts[k] = pairCosts[k % 529] + thirdCosts[k / 529 - 7];
                            }
                            // Fourth pixel steps red; the green and blue blocks of 12167 follow.
                            for (int k = 0; k < 12167; k++) {
                                if (ham6 && metricMode == 1) {
                                    costs[k] = tripleCosts[k % 12167] + computeColorDifference(labPixel3, snapNext3R,
                                            tripleG[k % 12167], tripleB[k % 12167], !doubleCommit, scratch2);
                                    continue;
                                }
                                costs[k] = tripleCosts[k % 12167] + nearestDistance(snapNext3R, snapNext3G,
                                        snapNext3B, snapNext3R, tripleG[k % 12167], tripleB[k % 12167], !doubleCommit,
                                        scratch1, scratch2);
                            }
                            for (int k = 12167; k < 24334; k++) {
                                if (ham6 && metricMode == 1) {
                                    costs[k] = tripleCosts[k % 12167] + computeColorDifference(labPixel3,
                                            tripleR[k % 12167], snapNext3G, tripleB[k % 12167], !doubleCommit,
                                            scratch2);
                                    continue;
                                }
                                costs[k] = tripleCosts[k % 12167] + nearestDistance(snapNext3R, snapNext3G,
                                        snapNext3B, tripleR[k % 12167], snapNext3G, tripleB[k % 12167], !doubleCommit,
                                        scratch1, scratch2);
                            }
                            for (int k = 24334; k < 36501; k++) {
                                if (ham6 && metricMode == 1) {
                                    costs[k] = tripleCosts[k % 12167] + computeColorDifference(labPixel3,
                                            tripleR[k % 12167], tripleG[k % 12167], snapNext3B, !doubleCommit,
                                            scratch2);
                                    continue;
                                }
                                costs[k] = tripleCosts[k % 12167] + nearestDistance(snapNext3R, snapNext3G,
                                        snapNext3B, tripleR[k % 12167], tripleG[k % 12167], snapNext3B, !doubleCommit,
                                        scratch1, scratch2);
                            }
                            // Nearest entry for the fourth pixel; its cost is shared by the last
                            // 12167 slots.
                            int next3Index = nearestPaletteEntry(snapNext3R, snapNext3G, snapNext3B, paletteRgb,
                                    !doubleCommit, scratch1, scratch2);
                            double next3PaletteCost = nearestDistance(snapNext3R, snapNext3G, snapNext3B,
                                    paletteRgb[3 * next3Index], paletteRgb[3 * next3Index + 1],
                                    paletteRgb[3 * next3Index + 2], !doubleCommit, scratch1, scratch2);
                            for (int k = 36501; k < 48668; k++) {
                                costs[k] = tripleCosts[k % 12167] + next3PaletteCost;
                            }
                        }
                    } else if (ham6) {
                        // metricMode 1 compares the four candidates with the Lab of the snapped
                        // target.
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
                        // Same four costs scored with nearestDistance on the true colour.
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
                    if (rowX == 0 && !unrestrictedFirstColumn) {
                        if (ham6 && (lookAhead3 || lookAhead4)) {
                            if (!groupOf64) {
                                for (int k = 0; k < costs.length; k++) {
                                    // In the 23-choice layouts, k % 23 is the current choice;
                                    // slots 0 to 6 move a channel of the left pixel and are
                                    // excluded.
                                    if (k % 23 < 7) {
                                        costs[k] = 9.99999999E08;
                                    }
                                }
                            } else {
                                for (int k = 0; k < costs.length; k++) {
                                    // groupOf64: k % 64 below 48 are level steps and are excluded.
                                    if (k % 64 < 48) {
                                        costs[k] = 9.99999999E08;
                                    }
                                }
                            }
                        } else if (ham8 && lookAhead3) {
                            for (int k = 0; k < costs.length; k++) {
                                // ham8: current choices 0 to 2 are channel steps and are excluded.
                                if (k % 67 < 3) {
                                    costs[k] = 9.99999999E08;
                                }
                            }
                        } else {
                            // Generic layout: the loop starts at 1, so slot 0 always stays, and
                            // only slots 4, 8, 12 and so on below 48 survive, where the current
                            // pixel takes its palette candidate.
                            for (int k = 1; k < costs.length; k++) {
                                if (k % 4 != 0 && k < 48 || k >= 48) {
                                    costs[k] = 9.99999999E08;
                                }
                            }
                        }
                    }
                    // Minimum search with strict <, so ties keep the lowest index.
                    int best = 0;
                    int stepChanged = 0;
                    int paletteChanged = 0;
                    // 4 covers exactly the palette candidate and the three channel steps, used
                    // when no lookahead or grouping layout is active; otherwise the mode's
                    // evalCount is scanned.
                    int limit = !lookAhead1OrCiede && (!ham6 || !compactGroups)
                            && (!ham6 || !groupOf64)
                            && (!ham6 && !ham8 || !lookAhead3 && !lookAhead4) ? 4 : evalCount;
                    for (int k = 0; k < limit; k++) {
                        if (costs[k] < costs[best]) {
                            // ham5 with one-pixel lookahead or a flat run rejects red or green as
                            // the current step and any follow-up red or green (slots 4 to 11).
                            // Slot 8 is rejected, slot 12 kept, and slots from 48 on are all
                            // allowed.
                            if (ham5 && (lookAhead1OrCiede || flatRun != 0) && (k >= 48
                                    || k < 48 && k % 4 != 1 && k % 4 != 2 && (k <= 3 || k >= 12))) {
                                best = k;
                                continue;
                            }
                            // ham5 without that lookahead allows only a palette or blue current
                            // step, where k % 4 is 0 or 3.
                            if (ham5 && !lookAhead1OrCiede && flatRun == 0 && k % 4 != 1 && k % 4 != 2) {
                                best = k;
                                continue;
                            }
                            // A rejected candidate leaves best unchanged, and later slots are
                            // still compared against the current best.
                            if (!ham5) {
                                best = k;
                            }
                        }
                    }
                    int baseR;
                    int baseG;
                    int baseB;
                    // Target channels as they would be stored, used later to tell whether a step
                    // reached its target.
                    if (ham8 && !deferHam8Rounding) {
                        baseR = mergedR & 0xfc;
                        baseG = mergedG & 0xfc;
                        baseB = mergedB & 0xfc;
                    } else {
                        baseR = mergedR;
                        baseG = mergedG;
                        baseB = mergedB;
                    }
                    // The raw index is kept because run detection reads the full candidate layout
                    // after best has been reduced to a step kind.
                    int bestRaw = best;
                    // Map the chosen candidate back to a step: 0 palette, 1 red, 2 green, 3 blue
                    if (!ham6 && !ham8 || !lookAhead3 && !lookAhead4 && !compactGroups && !groupOf64
                            || flatRun != 0) {
                        // Slots 16 to 47 would also shift all three target channels one grid step,
                        // up for 16 to 31 and down for 32 to 47, clamped. best % 4 then gives the
                        // step kind; 21, for example, gives +17 and red.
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
                        // For example 65 is 17 past 48, so entry 15 / 3 = 5 becomes the palette
                        // choice and the step kind is 0.
                        if (best >= 48) {
                            best -= 48;
                            int offset;
                            int entry = (offset = best - best % 3) / 3;
                            palR = paletteRgb[3 * entry];
                            palG = paletteRgb[3 * entry + 1];
                            palB = paletteRgb[3 * entry + 2];
                            // Marks that the lookahead picked a different entry than the
                            // nearest-match search.
                            if (paletteIndex != entry) {
                                paletteChanged = 1;
                            }
                            paletteIndex = entry;
                            best = 0;
                        }
                    } else if (ham6 && lookAhead3 && groupOf64) {
                        int slot;
                        // groupOf64: slot % 3 picks the channel and slot / 3 × 17 its level, and
                        // stepChanged records a level other than the target.
                        if ((slot = best % 64) < 48) {
                            if (slot % 3 == 0) {
                                best = 1;
                                int level;
                                // For example slot 20 is blue at level 102; stepChanged stays 0
                                // only if the snapped target blue is already 102.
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
                    } else if (ham6 && (lookAhead3 || lookAhead4)) {
                        int slot;
                        if ((slot = best % 23) == 0) {
                            best = 1;
                        } else if (slot == 1) {
                            best = 2;
                        } else if (slot == 2) {
                            best = 3;
                        } else if (slot == 3) {
                            // Slot 3 is red one grid step below the target, so 102 becomes 85.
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
                            // Slots 7 to 22 are palette entries 0 to 15.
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
                    } else if (ham8 & (lookAhead3 || lookAhead4)) {
                        int slot;
                        if ((slot = best % 67) == 0) {
                            best = 1;
                        } else if (slot == 1) {
                            best = 2;
                        } else if (slot == 2) {
                            best = 3;
                        } else if (slot >= 3) {
                            // Entry slot − 3; for example best 5000 gives slot 42 and entry 39.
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
                    if (ham6 && minRun != 0) {
                        // minRun 3 makes every pixel of a row step the same channel, red, green or
                        // blue by rowY % 3. This overrides any palette choice the search made.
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
                    if ((ham6 || deferHam8Rounding) && rowX > 0) {
                        selR = 0;
                        selG = 0;
                        selB = 0;
                        if (!ham6 && !deferHam8Rounding) {
                            if (ham8) {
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
                            // Colour the chosen step gives; for a channel step the other two
                            // channels come from the left output.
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
                        // Source colour one column left, to tell whether the left output differs
                        // from what it should show.
                        int srcLeftR = (srcLeftRgb = srcImage.getRGB(rowX > 0 ? rowX - 1 : rowX, rowY)) >> 16 & 0xff;
                        int srcLeftG = srcLeftRgb >> 8 & 0xff;
                        int srcLeftB = srcLeftRgb & 0xff;
                        int repeatMismatch = 0;
                        // Same step kind as the previous pixel, with a kept channel off its target
                        // while the left output also differs from its source in that channel.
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
                        // Type 1: the step leaves the colour equal to the left pixel but off
                        // target in some channel. It requires metricMode 1, retries enabled, no
                        // replay in progress, minRun 0 and a column before the last.
                        if (rowX != width - 1 && metricMode == 1 && (retryLevel >= 2 || allowRetry) && !doubleCommit
                                && minRun == 0 && selR == leftR && selG == leftG && selB == leftB
                                && (selR != baseR || selG != baseG || selB != baseB)) {
                            // Only the first column of a run is recorded; later members just keep
                            // it going.
                            if (runStartX == -1) {
                                runStartX = rowX;
                            }
                            // A type 1 run is being tracked.
                            runType = 1;
                        } else if (rowX != width - 1 && metricMode == 1 && (retryLevel >= 2 || allowRetry)
                                && !doubleCommit && minRun == 0 && ham6 && lookAhead3 && flatRun == 0
                                && bestRaw % 23 >= 7 && bestRaw / 23 % 23 >= 7 && bestRaw / 529 % 4 == 3) {
                            // Type 2 starts at the next column. The raw index shows palette
                            // choices for the current and next pixel and the nearest entry for the
                            // third, bestRaw / 529 % 4 being 3.
                            if (runStartX == -1) {
                                runStartX = rowX + 1;
                            }
                            runType = 2;
                        } else if (rowX != width - 1 && metricMode == 1 && retryLevel >= 3 && !doubleCommit
                                && minRun == 0 && ham6 && lookAhead3 && flatRun == 0 && selR != 0
                                && selG == 0 && selB == 0 && mergedG != 0 && mergedB != 0) {
                            if (runStartX == -1) {
                                runStartX = rowX + 1;
                            }
                            runType = 2;
                        } else if (rowX != width - 1 && metricMode == 1 && retryLevel >= 3 && !doubleCommit
                                && minRun == 0 && ham6 && lookAhead3 && flatRun == 0 && best == 0
                                && selG != mergedG) {
                            if (runStartX == -1) {
                                runStartX = rowX + 1;
                            }
                            runType = 2;
                        } else if (deferHam8Rounding && repeatMismatch != 0 && rowX > 1 && rowX != width - 1
                                && metricMode == 1 && (retryLevel >= 2 || allowRetry) && !doubleCommit && minRun == 0
                                && best == lastPicked
                                && dominantChannelIndex(selR, selG, selB, trueR, trueG, trueB) != best
                                && dominantChannelIndex(leftR, leftG, leftB, srcLeftR, srcLeftG, srcLeftB) != best) {
                            // Type 3, reachable only for ham8 through deferHam8Rounding: a
                            // repeated step whose channel differs from the strongest error channel
                            // of this pixel and of the left one.
                            if (runStartX == -1) {
                                runStartX = rowX;
                            }
                            runType = 3;
                        } else if (!doubleCommit && runStartX != -1) {
                            // A type 2 run that ends on a palette step with red and green off
                            // target includes this column; otherwise the run ends before it.
                            if (runType == 2 && best == 0 && selR != baseR && selG != baseG) {
                                runEndX = rowX + 1;
                            } else {
                                runEndX = rowX;
                            }
                            // Starts the replay; while it lasts no run test can fire, since each
                            // one requires doubleCommit to be false.
                            doubleCommit = true;
                            // The loop's increment follows, so scoring resumes at runStartX − 1. A
                            // run from 10 that ended at 14 sets runEndX to 14 and rescans columns
                            // 9 to 13.
                            rowX = runStartX - 2;
                            // The pixel that ended the run is not written in this iteration.
                            skipWrite = 1;
                        }
                        // When the replay reaches the column before runEndX, the run state is
                        // cleared and detection resumes at the next column.
                        if (rowX == runEndX - 1) {
                            runStartX = -1;
                            runEndX = -1;
                            doubleCommit = false;
                        }
                    }
                    // Skipped only in the iteration that starts a replay.
                    if (skipWrite == 0) {
                        // When the step changes nothing (target, left and chosen colour all
                        // equal), every channel gives the same colour, so the channel is rotated
                        // by column: rowX % 3 + 1, so 7 gives green.
                        if (reorderRuns && ham6 && rowX >= 2 && best != 0 && selR == leftR && selG == leftG
                                && selB == leftB && selR == mergedR && selG == mergedG && selB == mergedB) {
                            best = rowX % 3 + 1;
                        }
                        // Palette step: the code is the entry index, and the stored error is the
                        // truncated distance computed with support true.
                        if (best == 0) {
                            rgb = 0xff000000 | palR << 16 | palG << 8 | palB;
                            // The marker tells whether the entry differs from the nearest-match
                            // search.
                            if (paletteChanged == 0) {
                                stepMap[0].setRGB(rowX, rowY, -16777216);
                            } else {
                                stepMap[0].setRGB(rowX, rowY, -12303292);
                            }
                            if (ham6 || ham8) {
                                // Only ham6 and ham8 write the code grid here; for ham10 this
                                // pixel's code stays as it was.
                                indexGrid[rowX][rowY] = paletteIndex;
                            }
                            // Truncated to int before storing, and maxDistance tracks the stored
                            // value.
                            distanceGrid[rowX][rowY] = (int) nearestDistance(trueR, trueG, trueB, palR, palG, palB,
                                    true, scratch1, scratch2);
                            if (distanceGrid[rowX][rowY] > maxDistance) {
                                maxDistance = distanceGrid[rowX][rowY];
                            }
                            // Recorded for the repeat test at the next column.
                            lastPicked = 0;
                        } else if (best == 1) {
                            // Red step: the target red with the left pixel's green and blue.
                            rgb = 0xff000000 | mergedR << 16 | leftG << 8 | leftB;
                            if (stepChanged == 0) {
                                stepMap[0].setRGB(rowX, rowY, -65536);
                            } else {
                                stepMap[0].setRGB(rowX, rowY, -34953);
                            }
                            if (ham6) {
                                // ham6 red code: the level's low nibble with 0x20. Targets are
                                // multiples of 17, whose low nibble is the level, so 102 = 6 × 17
                                // gives 0x26.
                                indexGrid[rowX][rowY] = mergedR & 0xf | 0x20;
                            } else if (ham8) {
                                // ham8 red code: the top six bits of the channel with 0x80, so 200
                                // gives 50 | 0x80 = 178.
                                indexGrid[rowX][rowY] = mergedR >>> 2 | 0x80;
                            }
                            // Distance of the colour actually produced, not of the target.
                            distanceGrid[rowX][rowY] = (int) nearestDistance(trueR, trueG, trueB, mergedR, leftG,
                                    leftB, true, scratch1, scratch2);
                            if (distanceGrid[rowX][rowY] > maxDistance) {
                                maxDistance = distanceGrid[rowX][rowY];
                            }
                            lastPicked = 1;
                        } else if (best == 2) {
                            rgb = 0xff000000 | leftR << 16 | mergedG << 8 | leftB;
                            stepMap[0].setRGB(rowX, rowY, -16711936);
                            if (ham6) {
                                // Green uses 0x30 for ham6 and 0xc0 for ham8; blue below uses 0x10
                                // and 0x40.
                                indexGrid[rowX][rowY] = mergedG & 0xf | 0x30;
                            } else if (ham8) {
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
                                stepMap[0].setRGB(rowX, rowY, -16776961);
                            } else {
                                stepMap[0].setRGB(rowX, rowY, -8947713);
                            }
                            if (ham6) {
                                indexGrid[rowX][rowY] = mergedB & 0xf | 0x10;
                            } else if (ham8) {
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
                    // Palette-only modes write the chosen entry and its index; the distance grid
                    // is not touched for them.
                    rgb = 0xff000000 | palR << 16 | palG << 8 | palB;
                    indexGrid[rowX][rowY] = paletteIndex;
                }
                // A replay start skips this write, so the pixel is produced when the scan reaches
                // it again.
                if (skipWrite == 0) {
                    resultImage[0].setRGB(rowX, rowY, rgb);
                }
                skipWrite = 0;
            }
            // For ham8, rounds each channel of the finished row to the nearest multiple of 4, so
            // the codes and the image agree on a 6-bit scale.
            if (deferHam8Rounding) {
                for (int rowX = 0; rowX < width; rowX++) {
                    int rgb;
                    int r = (rgb = resultImage[0].getRGB(rowX, rowY)) >> 16 & 0xff;
                    int g = rgb >> 8 & 0xff;
                    int b = rgb & 0xff;
                    // For example 130 gives 128 on a tie and 131 gives 132.
                    int restoredR = nearestQuantizedLevel(r);
                    int restoredG = nearestQuantizedLevel(g);
                    int restoredB = nearestQuantizedLevel(b);
                    resultImage[0].setRGB(rowX, rowY, 0xff000000 | restoredR << 16 | restoredG << 8 | restoredB);
                }
            }
            // Counts finished rows at the band's first index, not per row.
            rowProgress[startRow]++;
            // Skip rows that are already marked as handled
            while (++rowY < endRow && rowClaimed[rowY]) {}
        }
        // Written once, after all rows; rows skipped because they were already claimed add
        // nothing.
        rowMaxDistance[startRow] = maxDistance;
    }

	/**
	 * Maps a channel to the nearest of the 16 levels 0, 17, …, 255, each band covering 17 values
	 * centred on its level: 100 lies in 94 to 110 and gives 102. Values below 0 give 0 and values
	 * above 255 give 255.
	 */
	private static int snapToBucket(final int value) {
		if (value <= 8) {
			return 0;
		} else if (value >= 9 && value <= 25) {
			return 17;
		} else if (value >= 26 && value <= 42) {
			return 34;
		} else if (value >= 43 && value <= 59) {
			return 51;
		} else if (value >= 60 && value <= 76) {
			return 68;
		} else if (value >= 77 && value <= 93) {
			return 85;
		} else if (value >= 94 && value <= 110) {
			return 102;
		} else if (value >= 111 && value <= 127) {
			return 119;
		} else if (value >= 128 && value <= 144) {
			return 136;
		} else if (value >= 145 && value <= 161) {
			return 153;
		} else if (value >= 162 && value <= 178) {
			return 170;
		} else if (value >= 179 && value <= 195) {
			return 187;
		} else if (value >= 196 && value <= 212) {
			return 204;
		} else if (value >= 213 && value <= 229) {
			return 221;
		} else if (value >= 230 && value <= 246) {
			return 238;
		} else if (value >= 247) {
			return 255;
		}
		return value;
	}

	/**
	 * Quantizes an image to colorNumber colours and returns them as packed R, G, B triples. With
	 * wuQuantizer it runs icafe4j's WuQuant on an ARGB copy; otherwise it runs JAI's NeuQuant
	 * operator on a BGR copy.
	 */
	private int[] buildPalette(final BufferedImage bi, final int colorNumber, final int mode) {
		if (wuQuantizer) {
			// WuQuant takes packed int pixels, so the image is redrawn into an INT_ARGB buffer
			// whose backing array can be read directly.
			final BufferedImage bi2 = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			Graphics2D big = bi2.createGraphics();
			big.drawImage(bi, 0, 0, null);
			big.dispose();

			// getData returns the raster's backing array, so the quantizer reads the pixels
			// without another copy.
			int[] imageData = ((DataBufferInt) bi2.getRaster().getDataBuffer()).getData();

			int[] opts = new int[2];
			int[] newPal = new int[colorNumber];
			int[] caretPal = new int[colorNumber * 3];
			final WuQuant quant = new WuQuant(imageData, colorNumber);
			// Fills newPal with colorNumber packed RGB values.
			quant.quantize(newPal, opts);
			
			// Unpacks each value into its three components; the mask drops anything above the 8
			// bits of each channel.
			for (int i = 0; i < colorNumber; i++) {
				caretPal[i * 3] = (newPal[i] >> 16) & 0x00ff;
				caretPal[i * 3 + 1] = (newPal[i] >> 8) & 0x0000ff;
				caretPal[i * 3 + 2] = newPal[i] & 0x000000ff;
			}
			
			return caretPal;
		}
		
		// The NeuQuant path works on a 3-byte BGR copy, which drops alpha.
		BufferedImage bi2 = new BufferedImage(bi.getWidth(null), bi.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D big = bi2.createGraphics();
		big.drawImage(bi, 0, 0, null);
		big.dispose();
		
		int[] caretPal = new int[colorNumber * 3];
		// NeuQuant with colorNumber colours; the other arguments are passed as shown.
		RenderedOp op = ColorQuantizerDescriptor.create(bi2, ColorQuantizerDescriptor.NEUQUANT, colorNumber, 300, null, null, null, null);
		
		bi2 = op.getAsBufferedImage(null, op.getColorModel());
		ColorModel dc = bi2.getColorModel();

		// Colours are read by index 0 to colorNumber − 1 from the colour model of the quantized
		// image.
		for (int i = 0; i < colorNumber; i++) {
			caretPal[i * 3] = dc.getRed(i);
			caretPal[i * 3 + 1] = dc.getGreen(i);
			caretPal[i * 3 + 2] = dc.getBlue(i);
		}
		
		return caretPal;
	}

	/**
	 * Converts an 8-bit RGB colour into the three components used for costs. The ham modes with
	 * errorMode 1, metricMode 1 and no HyAB use weighted ICtCp; all other cases go from sRGB to
	 * linear, to XYZ with the D50 matrix, to CIELAB. White gives L 100 and a = b = 0.
	 */
	private void toLab(final int r, final int g, final int b, final double lab[]) {
		if (ham6 == true || ham8 == true || ham10 == true) {
			// ICtCp from the colormath library. This early return also skips the scaling and the
			// remapping below.
			if (errorMode == 1 && metricMode == 1 && hyabDistance == false) {
				ICtCp ictcp = SRGB.INSTANCE.from255(r, g, b, 255).toICtCp();
				lab[0] = 2.55 * alphaWeight * ictcp.getI();
				lab[1] = betaWeight * ictcp.getCt();
				lab[2] = gammaWeight * ictcp.getCp();
				return;
			}
		}
		
		// Channels scaled to 0..1 as floats.
		final float sr = r / 255.0f;
		final float sg = g / 255.0f;
		final float sb = b / 255.0f;
		
		// sRGB transfer curve: linear below 0.04045, power 2.4 above.
		final float r0 = sr <= 0.04045 ? (float) (sr / 12.92) : (float) Math.pow(((sr + 0.055) / 1.055), 2.4);
		final float g0 = sg <= 0.04045 ? (float) (sg / 12.92) : (float) Math.pow(((sg + 0.055) / 1.055), 2.4);
		final float b0 = sb <= 0.04045 ? (float) (sb / 12.92) : (float) Math.pow(((sb + 0.055) / 1.055), 2.4);

		// The rows of this matrix sum to the D50 white, 0.964221, 1.0 and 0.825211, which the
		// divisions below bring to 1.
		float x = 0.436052025f * r0 + 0.385081593f * g0 + 0.143087414f * b0;
		float y = 0.222491598f * r0 + 0.716886060f * g0 + 0.060621486f * b0;
		float z = 0.013929122f * r0 + 0.097097002f * g0 + 0.714185470f * b0;
		
		// D50 white point
		x /= 0.964221f;
		z /= 0.825211f;

		// Cube root above the 0.008856 threshold, linear segment below it.
		x = x > 0.008856452f ? (float) Math.pow(x, 1.0 / 3.0) : (float) ((903.2963f * x + 16.0) / 116.0);
		y = y > 0.008856452f ? (float) Math.pow(y, 1.0 / 3.0) : (float) ((903.2963f * y + 16.0) / 116.0);
		z = z > 0.008856452f ? (float) Math.pow(z, 1.0 / 3.0) : (float) ((903.2963f * z + 16.0) / 116.0);

		// L comes from y alone; a and b come from the differences of the compressed values.
		lab[0] = 116.0f * y - 16.0f;
		lab[1] = 500.0f * (x - y);
		lab[2] = 200.0f * (y - z);
		
		// scaled and rounded only when none of these options is set
		if (archimedes == false && ocs2 == false && ocs4 == false && ocs8 == false
				&& ocs16 == false && ocs32 == false && ehb == false
				&& aga64 == false && aga128 == false && aga256 == false) {
			// Without any of these flags, L is stretched to 0..255 and each component is offset by
			// 0.5, so white becomes about 255.5, 0.5, 0.5.
			lab[0] = 2.55 * lab[0] + 0.5;
			lab[1] += 0.5;
			lab[2] += 0.5;
		}

		// With allowRetry, the Lab triple, not the RGB colour, is passed through rgbToLabLike and
		// replaced by its result.
		if (allowRetry == true && convertDone == false) {
			rgbToLabLike(lab[0], lab[1], lab[2], lab);
		}
	}

	/**
	 * Returns the index with the smallest CIEDE2000 value against the precomputed palette Lab
	 * arrays. The first minimum wins ties, and index 0 is returned when paletteSize is 0.
	 */
	private int nearestIndex(int r, int g, int b, double[] _tmp1, double[] _tmp2, double[] _palL, double[] _palA, double[] _palB) {
		double[] distance = new double[paletteSize];
		int index = 0;
		// Only the pixel is converted here; the palette's Lab values come from the arrays passed
		// in.
		toLab(r, g, b, _tmp1);
		for (int color = 0; color < paletteSize; color++) {
			_tmp2[0] = _palL[color];
			_tmp2[1] = _palA[color];
			_tmp2[2] = _palB[color];
			distance[color] = ciede2000(_tmp1, _tmp2);
		}
		for (int color = 0; color < paletteSize; color++) {
			if (distance[color] < distance[index]) {
				index = color;
			}
		}
		return index;
	}

	/**
	 * Like nearestIndex, but starting at offset. With ehb it considers entries offset to 31 and
	 * offset + 32 upward, so it skips the half-brightness copies of the entries below offset.
	 */
	private int nearestIndexFrom(int r, int g, int b, double[] _tmp1, double[] _tmp2, double[] _palL, double[] _palA, double[] _palB, int offset) {
		double[] distance = new double[paletteSize];
		int index = offset;

		toLab(r, g, b, _tmp1);
		for (int color = offset; color < paletteSize; color++) {
			_tmp2[0] = _palL[color];
			_tmp2[1] = _palA[color];
			_tmp2[2] = _palB[color];
			distance[color] = ciede2000(_tmp1, _tmp2);
		}
		for (int color = offset; color < paletteSize; color++) {
			if (ehb == true) {
				// For example, offset 10 admits 10 to 31 and 42 upward.
				if (color < 32 && color >= offset || color >= offset + 32) {
					if (distance[color] < distance[index]) {
						index = color;
					}
				}
			} else {
				if (distance[color] < distance[index]) {
					index = color;
				}
			}

		}
		return index;
	}

	/**
	 * CIEDE2000 with unit weights, returned as the squared sum times 100 rather than its square
	 * root. For the ham modes the lightness weight is set to 1. 25^7 appears here as Math.pow(25,
	 * 7) and as 6.103515625E9 in the other variants.
	 */
	private double ciede2000(double[] lab1, double[] lab2) {
		double c1 = Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]);
		double c2 = Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2]);

		double cb = (c1 + c2) / 2;
		// Chroma compensation from the mean unprimed chroma: 0.5 × (1 − sqrt(C^7 / (C^7 + 25^7))).
		double g = (1 - Math.sqrt(Math.pow(cb, 7) / (Math.pow(cb, 7) + Math.pow(25, 7)))) / 2;

		// Only a* is stretched; b* keeps its value.
		double a1 = (1 + g) * lab1[1];
		double a2 = (1 + g) * lab2[1];

		c1 = Math.sqrt(a1 * a1 + lab1[2] * lab1[2]);
		c2 = Math.sqrt(a2 * a2 + lab2[2] * lab2[2]);

		// Hue angles in degrees, 0 to 360.
		double h1 = ((Math.atan2(lab1[2], a1) * 180 / Math.PI) + 360) % 360;
		double h2 = ((Math.atan2(lab2[2], a2) * 180 / Math.PI) + 360) % 360;

		double dL = lab2[0] - lab1[0];
		double dC = c2 - c1;
		double hAbs = Math.abs(h1 - h2);
		double dh;
		// Hue difference: zero if either chroma is zero, otherwise wrapped into −180 to 180. Hues
		// 350 and 10 give 10 − 350 + 360 = 20.
		if (c1 * c2 == 0.0) {
			dh = 0.0;
		} else if (hAbs <= 180.0) {
			dh = h2 - h1;
		} else if (h2 <= h1) {
			dh = h2 - h1 + 360.0;
		} else {
			dh = h2 - h1 - 360.0;
		}
		// ΔH = 2·sqrt(C1·C2)·sin(Δh / 2); dividing by 360 and multiplying by π halves the angle
		// and turns degrees into radians.
		double dH = 2 * Math.sqrt(c1 * c2) * Math.sin(dh * Math.PI / 360);

		double lb = (lab1[0] + lab2[0]) / 2;
		double cb2 = (c1 + c2) / 2;
		double hb;
		// The mean hue uses the same wrap: 350 and 10 sum to 360, so hb = (360 − 360) / 2 = 0.
		if (c1 * c2 == 0.0) {
			hb = 0.0;
		} else if (hAbs <= 180.0) {
			hb = (h1 + h2) / 2;
		} else if (h1 + h2 < 360.0) {
			hb = (h1 + h2 + 360.0) / 2;
		} else {
			hb = (h1 + h2 - 360.0) / 2;
		}

		// cb2^7 built as cb2^3 · cb2^3 · cb2.
		double C3_16 = Math.pow(cb2, 3);
		double C3_7_16 = C3_16 * C3_16 * cb2;
		// Hue weighting T from the mean hue, in degrees.
		double T = 1 - 0.17 * Math.cos(toRadians(hb - 30)) + 0.24 * Math.cos(toRadians(2 * hb)) + 0.32 * Math.cos(toRadians(3 * hb + 6)) - 0.2 * Math.cos(toRadians(4 * hb - 63));
		double sqrt = Math.sqrt(C3_7_16 / (C3_7_16 + Math.pow(25, 7)));
		double hb25_2 = -Math.pow((hb - 275) / 25, 2);
		// The sine of 60·exp(...) degrees is the same angle as 2 × 30·exp(...) in
		// ciede2000Distance.
		double RT = -Math.sin(toRadians(60 * Math.exp(hb25_2))) * 2 * sqrt;
		
		// weight parameters set to 1
		double kL = 1;
		double kC = 1;
		double kH = 1;
		
		// Lightness weight from the mean L.
		double ll = Math.pow((lb - 50), 2);
		double sl = 1 + (0.015 * ll / Math.sqrt(20 + ll));

		double sc = 1 + (0.045 * cb2);
		double sh = 1 + (0.015 * cb2 * T);

		// The ham modes drop the lightness weighting, so lightness differences count unscaled.
		if (ham6 == true || ham8 == true || ham10 == true) {
			sl = 1.0;
		}
		
		double deltaE = Math.pow(dL / (kL * sl), 2) + Math.pow(dC / (kC * sc), 2) + Math.pow(dH / (kH * sh), 2) + RT * (dC / (kC * sc)) * (dH / (kH * sh));
		return deltaE * 100;
	}

	private static double toRadians(final double degrees) {
		return degrees * Math.PI / 180;
	}

	/**
	 * Returns the entry with the smallest nearestDistance, scanning 0 to paletteSize − 1 and
	 * keeping the first minimum; support is passed on and can change the formula.
	 */
	private int nearestPaletteEntry(int r, int g, int b, int[] _palette, boolean support, double[] _tmp1, double[] _tmp2) {
		final double[] distances = new double[paletteSize];
		int index = 0;
		
		for (int color = 0; color < paletteSize; color++) {
			distances[color] = nearestDistance(r, g, b, _palette[3 * color], _palette[3 * color + 1], _palette[3 * color + 2], support, _tmp1, _tmp2);
		}
		
		for (int color = 0; color < paletteSize; color++) {
			if (distances[color] < distances[index]) {
				index = color;
			}
		}
		
		return index;
	}

	/**
	 * Same search from offset, with the ehb range rule of nearestIndexFrom.
	 */
	private int nearestPaletteEntryFrom(int r, int g, int b, int[] _palette, boolean support, double[] _tmp1, double[] _tmp2, int offset) {
		final double[] distances = new double[paletteSize];
		int index = offset;

		for (int color = offset; color < paletteSize; color++) {
			distances[color] = nearestDistance(r, g, b, _palette[3 * color], _palette[3 * color + 1], _palette[3 * color + 2], support, _tmp1, _tmp2);
		}

		for (int color = offset; color < paletteSize; color++) {
			if (ehb == true) {
				if (color < 32 && color >= offset || color >= offset + 32) {
					if (distances[color] < distances[index]) {
						index = color;
					}
				}
			} else {
				if (distances[color] < distances[index]) {
					index = color;
				}
			}

		}

		return index;
	}

	/**
	 * Distance between two RGB colours under the current mode. ham10 always takes the Lab branch
	 * at the end. ham6 or ham8 with errorMode 1 also take it for metricMode 1, or 2 and up with
	 * support false; otherwise metricMode 2 gets a weighted Lab formula and ham6 metricMode 3 gets
	 * CIEDE2000 / 100. Every remaining case uses weighted RGB.
	 */
	private double nearestDistance(int r1, int g1, int b1, int r2, int g2, int b2, boolean support, double[] _tmp1, double[] _tmp2) {
		final boolean labDistance = (ham6 == true || ham8 == true) && errorMode == 1
				&& (metricMode == 1 || metricMode >= 2 && support == false);
		if (labDistance == false && ham10 == false) {
			// Weights 1 + 0.045·C1 and 1 + 0.015·C1 from the first colour's chroma; the result is
			// the squared sum.
			if ((ham6 == true || ham8 == true) && errorMode == 1 && metricMode == 2) {
				toLab(r1, g1, b1, _tmp1);
				toLab(r2, g2, b2, _tmp2);
				double deltaL = _tmp1[0] - _tmp2[0];
				double deltaa = _tmp1[1] - _tmp2[1];
				double deltab = _tmp1[2] - _tmp2[2];
				double c1 = Math.sqrt(Math.pow(_tmp1[1], 2.0d) + Math.pow(_tmp1[2], 2.0d));
				double c2 = Math.sqrt(Math.pow(_tmp2[1], 2.0d) + Math.pow(_tmp2[2], 2.0d));
				double deltac = c1 - c2;
				// Squared hue difference from the a/b difference minus the chroma difference;
				// rounding can make it negative, so it is clamped to 0.
				double deltah = Math.pow(deltaa, 2.0d) + Math.pow(deltab, 2.0d) - Math.pow(deltac, 2.0d);
				deltah = deltah < 0.0d ? 0.0d : Math.sqrt(deltah);
				double sc = 1.0d + 0.045d * c1;
				double sh = 1.0d + 0.015d * c1;
				double deltaLKlsl = deltaL / (1.0d);
				double deltaCkcsc = deltac / (sc * 1.0d);
				double deltaHkhsh = deltah / (sh * 1.0d);
				double i = deltaLKlsl * deltaLKlsl + deltaCkcsc * deltaCkcsc + deltaHkhsh * deltaHkhsh;
				return i < 0.0d ? 0.0d : i;
			}
			// ciede2000 divided by 100 gives the plain squared sum.
			if (ham6 == true && errorMode == 1 && metricMode == 3) {
				toLab(r1, g1, b1, _tmp1);
				toLab(r2, g2, b2, _tmp2);
				return ciede2000(_tmp1, _tmp2) / 100.0;
			}
			// weighted Euclidean RGB distance
			int rmean = (r1 + r2) / 2;
			int r = r1 - r2;
			int g = g1 - g2;
			int b = b1 - b2;
			if (ham6 == true) {
				// The red and blue weights depend on the mean red. Reds 255 and 0 with equal green
				// and blue give rmean 127 and sqrt((639 × 65025) >> 8) = sqrt(162308), about
				// 402.9.
				return Math.sqrt(((rmean + 512) * r * r >> 8) + 4 * g * g + ((767 - rmean) * b * b >> 8));
			} else {
				return Math.sqrt(((rmean + 512) * r * r >> 8) + 4 * g * g + ((767 - rmean) * b * b >> 8));
			}
		}

		// Lab branch: metricMode 0 without ham10 returns a true distance, every other case a
		// squared one.
		toLab(r1, g1, b1, _tmp1);
		toLab(r2, g2, b2, _tmp2);
		if (metricMode == 0 && ham10 == false) {
			if (hyabDistance == false) {
				// Plain Euclidean distance in Lab.
				return Math.sqrt((_tmp1[0] - _tmp2[0]) * (_tmp1[0] - _tmp2[0]) + (_tmp1[1] - _tmp2[1]) * (_tmp1[1] - _tmp2[1]) + (_tmp1[2] - _tmp2[2]) * (_tmp1[2] - _tmp2[2]));
			} else {
				// HyAB: the a/b-plane distance plus |ΔL|.
				return Math.sqrt((_tmp1[1] - _tmp2[1]) * (_tmp1[1] - _tmp2[1]) + (_tmp1[2] - _tmp2[2]) * (_tmp1[2] - _tmp2[2])) + Math.abs(_tmp1[0] - _tmp2[0]);
			}
		} else if (hyabDistance == false) {
			// Squared Euclidean distance, used for metricMode 1 and for the cases forced into Lab.
			return (_tmp1[0] - _tmp2[0]) * (_tmp1[0] - _tmp2[0]) + (_tmp1[1] - _tmp2[1]) * (_tmp1[1] - _tmp2[1]) + (_tmp1[2] - _tmp2[2]) * (_tmp1[2] - _tmp2[2]);
		} else {
			return Math.pow(Math.sqrt((_tmp1[1] - _tmp2[1]) * (_tmp1[1] - _tmp2[1]) + (_tmp1[2] - _tmp2[2]) * (_tmp1[2] - _tmp2[2])) + Math.abs(_tmp1[0] - _tmp2[0]), 2.0);
		}
	}

    private Boolean ditherEnabled;

    /**
     * Cost between a precomputed Lab target and an RGB candidate, whose Lab lands in scratchLab.
     * metricMode 1, or 2 and up with useFullLab false, uses the weighted formula, or CIEDE2000 for
     * metricMode 3. Otherwise it uses Euclidean or HyAB distance in Lab, squared unless metricMode
     * is 0.
     */
    private double computeColorDifference(double[] lab, int paletteR, int paletteG, int paletteB, boolean useFullLab, double[] scratchLab) {
        double result;
        if (metricMode == 1 || (metricMode >= 2 && !useFullLab)) {
            // Reached only with useFullLab false, since metricMode 3 fails the first half of the
            // test above.
            if (metricMode == 3) {
                toLab(paletteR, paletteG, paletteB, scratchLab);

                double avgChroma = (Math.sqrt(lab[1] * lab[1] + lab[2] * lab[2]) + Math.sqrt(scratchLab[1] * scratchLab[1] + scratchLab[2] * scratchLab[2])) / 2.0;
                double avgChromaCubed = avgChroma * avgChroma * avgChroma;
                double chromaPow7 = avgChromaCubed * (avgChromaCubed * avgChroma);
                // 6.103515625E9 is 25^7, so chromaAdjust matches g in ciede2000.
                double chromaAdjust = 0.5 * (1.0 - Math.sqrt(chromaPow7 / (chromaPow7 + 6.103515625E9)));

                double adjustedA0 = (1.0 + chromaAdjust) * lab[1];
                double adjustedA1 = (1.0 + chromaAdjust) * scratchLab[1];

                double chroma0 = Math.sqrt(adjustedA0 * adjustedA0 + lab[2] * lab[2]);
                double chroma1 = Math.sqrt(adjustedA1 * adjustedA1 + scratchLab[2] * scratchLab[2]);

                double hue0 = (Math.atan2(lab[2], adjustedA0) * 180.0 / Math.PI + 360.0) % 360.0;
                double hue1 = (Math.atan2(scratchLab[2], adjustedA1) * 180.0 / Math.PI + 360.0) % 360.0;

                double deltaL = scratchLab[0] - lab[0];
                double deltaC = chroma1 - chroma0;

                double deltaH;
                double hueDiff = Math.abs(hue0 - hue1);
                // Same hue wrap as ciede2000.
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
                // Full lightness weight here; it is reset to 1 below for the ham modes.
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
                // This equals sqrt(C^7 / (C^7 + 25^7)) of the mean primed chroma.
                double rotationDenom = Math.sqrt(avgCCubed * (avgCCubed * avgC) / (avgCCubed * (avgCCubed * avgC) + 6.103515625E9));
                double rt =
                    -Math.sin(toRadians(2.0 * rotationAngle))
                    * (2.0 * rotationDenom);

                // Any HAM mode resets only the lightness weight sL. The chroma and hue weights
                // and all terms stay in the sum.
                if (ham6 || ham8 || ham10) {
                    sL = 1.0;
                }

                // Unlike ciede2000, the sum is not multiplied by 100, so values from the two
                // methods are on different scales.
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
                // Clamped at 0 below, because rounding can make it negative.
                double deltaHSq = Math.pow(deltaA, 2.0) + Math.pow(deltaB, 2.0) - Math.pow(deltaC, 2.0);
                double deltaH;
                if (deltaHSq < 0.0) {
                    deltaH = 0.0;
                }
                else {
                    deltaH = Math.sqrt(deltaHSq);
                }

                // The weights use the target's chroma c1, as in the metricMode 2 branch of
                // nearestDistance.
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
            // metricMode 2 and up with useFullLab true land here and get squared values;
            // metricMode 0 gets plain distances.
            if (metricMode != 0) {
                if (!hyabDistance) {
                    result =
                        (lab[0] - scratchLab[0]) * (lab[0] - scratchLab[0])
                        + (lab[1] - scratchLab[1]) * (lab[1] - scratchLab[1])
                        + (lab[2] - scratchLab[2]) * (lab[2] - scratchLab[2]);
                }
                else {
                    // hyabDistance switches to the a/b-plane distance plus |ΔL|. For example, Δa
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
            else if (!hyabDistance) {
                // metricMode 0: plain Euclidean distance.
                result = Math.sqrt(
                    (lab[0] - scratchLab[0]) * (lab[0] - scratchLab[0])
                    + (lab[1] - scratchLab[1]) * (lab[1] - scratchLab[1])
                    + (lab[2] - scratchLab[2]) * (lab[2] - scratchLab[2]));
            }
            else {
                result =
                    Math.sqrt((lab[1] - scratchLab[1]) * (lab[1] - scratchLab[1])
                        + (lab[2] - scratchLab[2]) * (lab[2] - scratchLab[2]))
                    + Math.abs(lab[0] - scratchLab[0]);
            }
        }

        return result;
    }

    /**
     * Finds the pair of entries, a single entry counting as a pair with itself, whose channel-wise
     * quadratic mean is closest to the target, plus a 5 percent penalty for the pair's own spread.
     * The darker entry by 0.299/0.587/0.114 luma goes on pixels where x and y differ in parity,
     * the other entry on the rest.
     */
    private int pickPaletteMatch(int r, int g, int b, int[] palette, int limit, int x, int y) {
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
                // i ≥ j visits each unordered pair once, including i = j.
                if (i >= j) {
                    // Mix of the pair per channel, sqrt(0.5·ri² + 0.5·rj²), truncated; 0 and 255
                    // give 180.
                    int rAvg = (int) Math.sqrt(0.5 * ri * ri + 0.5 * rj * rj);
                    int gAvg = (int) Math.sqrt(0.5 * gi * gi + 0.5 * gj * gj);
                    int bAvg = (int) Math.sqrt(0.5 * bi * bi + 0.5 * bj * bj);
                    // Score: weighted RGB distance from the target to the mix, plus 0.05 × the
                    // distance between the two entries, so far-apart pairs pay for their spread.
                    double score = combinedColorDistance(r, g, b, rAvg, gAvg, bAvg, ri, gi, bi, rj, gj, bj);
                    // Strict <, so the first pair to reach a score keeps it.
                    if (score < bestScore) {
                        bestScore = score;
                        bestA = i;
                        bestB = j;
                    }
                }
            }
        }

        // Luma is read from paletteRgb, the same array every caller passes as palette.
        double lumaB = 0.299 * paletteRgb[3 * bestB] + 0.587 * paletteRgb[3 * bestB + 1] + 0.114 * paletteRgb[3 * bestB + 2];
        double lumaA = 0.299 * paletteRgb[3 * bestA] + 0.587 * paletteRgb[3 * bestA + 1] + 0.114 * paletteRgb[3 * bestA + 2];
        // Equal lumas leave the pair as found, with i ≥ j.
        if (lumaB < lumaA) {
            int temp = bestA;
            bestA = bestB;
            bestB = temp;
        }

        int pick = bestB;
        // Checkerboard: (x & 1) ^ (y & 1) is 1 on alternate pixels, so (1, 0) takes bestA, the
        // darker entry.
        if (((x & 1) ^ (y & 1)) == 1) {
            pick = bestA;
        }

        return pick;
    }

    /**
     * Same pair search as pickPaletteMatch, but the choice alternates on the parity of the x
     * argument, which the caller fills with the row number: odd rows take the darker entry.
     */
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
        if (x % 2 == 1) {
            pick = bestA;
        }

        return pick;
    }

    /**
     * pickPaletteMatch limited to entries from minPaletteIndex, and under ehb to the ranges
     * nearestIndexFrom also allows.
     */
    private int pickPaletteMatchBounded(int r, int g, int b, int[] palette, int limit, int x, int y, int minPaletteIndex) {
        double bestScore = Double.MAX_VALUE;
        // Both start at minPaletteIndex, which is returned if no allowed pair scores below
        // Double.MAX_VALUE.
        int bestA = minPaletteIndex;
        int bestB = minPaletteIndex;

        int limitToUse = Math.min(limit, palette.length);
        // Entries below minPaletteIndex never take part.
        for (int i = minPaletteIndex; i < limitToUse; i++) {
            int ri = palette[3 * i];
            int gi = palette[3 * i + 1];
            int bi = palette[3 * i + 2];

            for (int j = minPaletteIndex; j < limitToUse; j++) {
                // An EHB search only pairs entries below 32 (from the minimum on) or from minimum + 32 on
                if (i < j
                    || (ehb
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

        // Same checkerboard as pickPaletteMatch.
        int pick = bestB;
        if (((x & 1) ^ (y & 1)) == 1) {
            pick = bestA;
        }

        return pick;
    }

    /**
     * Bounded form of pickPaletteMatchByParity: the same ehb pair rule as pickPaletteMatchBounded,
     * with the choice alternating on the parity of x.
     */
    private int pickPaletteMatchByParityBounded(int r, int g, int b, int[] palette, int limit, int x, int minPaletteIndex) {
        double bestScore = Double.MAX_VALUE;
        int bestA = minPaletteIndex;
        int bestB = minPaletteIndex;

        int limitToUse = Math.min(limit, palette.length);
        for (int i = minPaletteIndex; i < limitToUse; i++) {
            int ri = palette[3 * i];
            int gi = palette[3 * i + 1];
            int bi = palette[3 * i + 2];

            for (int j = minPaletteIndex; j < limitToUse; j++) {
                // With ehb and minPaletteIndex 4, the allowed entries are 4 to 31 and 36
                // upward, and 32 to 35 are never used. With minPaletteIndex 32 or more, only
                // entries from minPaletteIndex + 32 on remain.
                if (i < j
                        || (ehb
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

    /**
     * Tries three mixes per pair, 50/50, 75/25 towards i and 25/75 towards j, limited to the
     * bounded ehb ranges. The winning pair's entries are spread over a 2 × 2 tile in the
     * proportion of the winning mix.
     */
    private int pickDitherPairBounded(int r, int g, int b, int[] palette, int limit, int x, int y, int minPaletteIndex) {
        double bestScore = Double.MAX_VALUE;
        int bestA = minPaletteIndex;
        int bestB = minPaletteIndex;
        // Mix of the winner: 25 means mostly bestA (i), 75 mostly bestB (j).
        int bestRatio = 50;

        for (int i = minPaletteIndex; i < limit; i++) {
            int ri = palette[3 * i];
            int gi = palette[3 * i + 1];
            int bi = palette[3 * i + 2];

            for (int j = minPaletteIndex; j < limit; j++) {
                if (i < j
                        || (ehb
                                && !((i < 32 && i >= minPaletteIndex || i >= minPaletteIndex + 32)
                                        && (j < 32 && j >= minPaletteIndex || j >= minPaletteIndex + 32)))) {
                    continue;
                }

                int rj = palette[3 * j];
                int gj = palette[3 * j + 1];
                int bj = palette[3 * j + 2];

                // Integer division comes before the square root: 0 and 255 give (0 + 65025) / 2 =
                // 32512, and sqrt gives 180.
                int r5 = (int) Math.sqrt((ri * ri + rj * rj) / 2);
                int g5 = (int) Math.sqrt((gi * gi + gj * gj) / 2);
                int b5 = (int) Math.sqrt((bi * bi + bj * bj) / 2);
                double score50 = weightedColorDistance(r, g, b, r5, g5, b5, ri, gi, bi, rj, gj, bj);

                // Weighted 3:1 towards i: 0 and 255 give sqrt(65025 / 4 = 16256) = 127.
                int r2 = (int) Math.sqrt((3 * ri * ri + rj * rj) / 4);
                int g2 = (int) Math.sqrt((3 * gi * gi + gj * gj) / 4);
                int b2 = (int) Math.sqrt((3 * bi * bi + bj * bj) / 4);
                double score25 = weightedColorDistance(r, g, b, r2, g2, b2, ri, gi, bi, rj, gj, bj);

                int r4 = (int) Math.sqrt((ri * ri + 3 * rj * rj) / 4);
                int g4 = (int) Math.sqrt((gi * gi + 3 * gj * gj) / 4);
                int b4 = (int) Math.sqrt((bi * bi + 3 * bj * bj) / 4);
                double score75 = weightedColorDistance(r, g, b, r4, g4, b4, ri, gi, bi, rj, gj, bj);

                // Checked in the order 50, 25, 75 with strict <, so on equal scores the 50 mix
                // wins.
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
        // After the swap bestA is the darker entry, and the ratio is mirrored so it still
        // describes the same share of each colour.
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

        // Ratio 25 puts bestB only where x and y are both even, one pixel in four. Ratio 75 puts
        // bestA only where x is odd and y is even, so bestB takes three in four. Ratio 50 puts
        // bestB where x + y is even.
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

    /**
     * The three-mix pair search over entries 0 to limit − 1, with no offset or ehb rule.
     */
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
                // j ≤ i: each unordered pair once, including an entry paired with itself, whose
                // three mixes all equal the entry.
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

	/**
	 * Makes 64 picks for one colour with error accumulation, then the pixel's matrix value selects
	 * one after sorting. Each pick targets the colour plus the accumulated error times propagate,
	 * clamped to 0..255, and takes the nearest entry by weighted RGB (mode 0) or CIEDE2000. The
	 * pick's error against the true colour is added for the next pick, so later picks offset
	 * earlier ones.
	 */
	private int matchDitheredIndex(int red, int green, int blue, int[] palette, int count, int x, int y, int mode, double strength) {
		Integer[] selection = new Integer[64];
		int[] lumas = new int[count];

		for (int i = 0; i < count; i++) {
			// Integer luma 299R + 587G + 114B, so white gives 255000; the sort's comparator
			// receives this table.
			lumas[i] = palette[3 * i] * 299 + palette[3 * i + 1] * 587 + palette[3 * i + 2] * 114;
		}

		// Strength 0.5 gives a propagate share of 0.1; a strength of 2 keeps 0.095.
		double propagate = 0.095;
		if (strength >= 0.0 && strength <= 1.0) {
			propagate = strength / 5.0;
		}

		int[] errState = new int[3];
		for (int i = 0; i < 64; i++) {
			// The accumulated error is never reduced between picks; only propagate scales its
			// influence.
			int[] decayed = new int[] {
				(int) (red + errState[0] * propagate),
				(int) (green + errState[1] * propagate),
				(int) (blue + errState[2] * propagate)
			};

			// Each channel is clamped to 0..255 so the distance functions see a valid colour.
			if (decayed[0] < 0) {
				decayed[0] = 0;
			} else if (decayed[0] > 255) {
				decayed[0] = 255;
			}
			if (decayed[1] < 0) {
				decayed[1] = 0;
			} else if (decayed[1] > 255) {
				decayed[1] = 255;
			}
			if (decayed[2] < 0) {
				decayed[2] = 0;
			} else if (decayed[2] > 255) {
				decayed[2] = 255;
			}

			double currentBestS = 1.0E99;
			// The starting value is replaced by the first entry whose distance is below 1.0E99.
			int idx = i % count;

			for (int p = 0; p < count; p++) {
				double currentS;
				// mode 0 uses weighted RGB; any other value uses CIEDE2000 through toLab on both
				// colours.
				if (mode == 0) {
					currentS = weightedRgbDistance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				} else {
					currentS = ciede2000Distance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				}

				// Strict <, so ties keep the lower index.
				if (currentS < currentBestS) {
					currentBestS = currentS;
					idx = p;
				}
			}

			// Pick i is stored; repeated picks are normal, and their count decides how many matrix
			// positions map to each entry.
			selection[i] = idx;

			// Accumulate the chosen color's error for the next candidate.
			errState[0] += red - palette[3 * idx];
			errState[1] += green - palette[3 * idx + 1];
			errState[2] += blue - palette[3 * idx + 2];
		}

		// Candidates sorted by luma; the 8x8 ordered-dither position picks one.
		Arrays.sort(selection, new PixelIndexComparator(this, lumas));
		return selection[ditherMatrix[(x & 7) + ((y & 7) << 3)]];
	}

	/**
	 * Same as matchDitheredIndex, but searching from offset and, with ehb, skipping entries 32 to
	 * offset + 31.
	 */
	private int matchDitheredIndexFrom(int red, int green, int blue, int[] palette, int count, int x, int y, int mode, double strength, int offset) {
		Integer[] selection = new Integer[64];
		int[] lumas = new int[count];

		for (int i = 0; i < count; i++) {
			lumas[i] = palette[3 * i] * 299 + palette[3 * i + 1] * 587 + palette[3 * i + 2] * 114;
		}

		double propagate = 0.095;
		if (strength >= 0.0 && strength <= 1.0) {
			propagate = strength / 5.0;
		}

		int[] errState = new int[3];
		for (int i = 0; i < 64; i++) {
			int[] decayed = new int[] {
				(int) (red + errState[0] * propagate),
				(int) (green + errState[1] * propagate),
				(int) (blue + errState[2] * propagate)
			};

			if (decayed[0] < 0) {
				decayed[0] = 0;
			} else if (decayed[0] > 255) {
				decayed[0] = 255;
			}
			if (decayed[1] < 0) {
				decayed[1] = 0;
			} else if (decayed[1] > 255) {
				decayed[1] = 255;
			}
			if (decayed[2] < 0) {
				decayed[2] = 0;
			} else if (decayed[2] > 255) {
				decayed[2] = 255;
			}

			double currentBestS = 1.0E99;
			int idx = i % count;

			for (int p = offset; p < count; p++) {
				// Offset 4 skips 32 to 35; with offset 0 nothing is skipped.
				if (ehb && (p >= 32 || p < offset) && p < offset + 32) {
					continue;
				}

				double currentS;
				if (mode == 0) {
					currentS = weightedRgbDistance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				} else {
					currentS = ciede2000Distance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				}

				if (currentS < currentBestS) {
					currentBestS = currentS;
					idx = p;
				}
			}

			selection[i] = idx;

			errState[0] += red - palette[3 * idx];
			errState[1] += green - palette[3 * idx + 1];
			errState[2] += blue - palette[3 * idx + 2];
		}

		Arrays.sort(selection, new PaletteIndexComparator(this, lumas));
		return selection[ditherMatrix[(x & 7) + ((y & 7) << 3)]];
	}

	/**
	 * matchDitheredIndex with each entry's Lab converted once per call instead of for every pick,
	 * and CIEDE2000 taken from ciede2000 on those arrays.
	 */
	private int matchDitheredIndexPrecomputed(int red, int green, int blue, int[] palette, int count, int x, int y, int mode, double strength) {
		Integer[] selection = new Integer[64];
		int[] lumas = new int[count];
		// Lab of each entry, filled only when CIEDE2000 is used.
		double[][] paletteLab = new double[count][3];
		double[] candidateLab = new double[3];
		// The value 0 selects CIEDE2000 when mode is non-zero, paletteSize is at most 128, and
		// either the result image is at most 360 wide or paletteSize is at most 32. Every other
		// case uses weightedRgbDistance. resultImage[0] is read only after the first two tests pass.
		int useRgbFallback = mode != 0 && paletteSize <= 128 && (resultImage[0].getWidth() <= 360 || paletteSize <= 32) ? 0 : 1;

		for (int i = 0; i < count; i++) {
			lumas[i] = palette[3 * i] * 299 + palette[3 * i + 1] * 587 + palette[3 * i + 2] * 114;
			if (useRgbFallback == 0) {
				toLab(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2], paletteLab[i]);
			}
		}

		double propagate = 0.095;
		if (strength >= 0.0 && strength <= 1.0) {
			propagate = strength / 5.0;
		}

		int[] errState = new int[3];
		for (int i = 0; i < 64; i++) {
			int[] decayed = new int[] {
				(int) (red + errState[0] * propagate),
				(int) (green + errState[1] * propagate),
				(int) (blue + errState[2] * propagate)
			};

			if (decayed[0] < 0) {
				decayed[0] = 0;
			} else if (decayed[0] > 255) {
				decayed[0] = 255;
			}
			if (decayed[1] < 0) {
				decayed[1] = 0;
			} else if (decayed[1] > 255) {
				decayed[1] = 255;
			}
			if (decayed[2] < 0) {
				decayed[2] = 0;
			} else if (decayed[2] > 255) {
				decayed[2] = 255;
			}

			// Lab of the pick's target, converted once and compared with every entry.
			if (useRgbFallback == 0) {
				toLab(decayed[0], decayed[1], decayed[2], candidateLab);
			}

			double currentBestS = 1.0E99;
			int idx = i % count;

			for (int p = 0; p < count; p++) {
				double currentS;
				if (useRgbFallback != 0) {
					currentS = weightedRgbDistance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				} else {
					currentS = ciede2000(paletteLab[p], candidateLab);
				}

				if (currentS < currentBestS) {
					currentBestS = currentS;
					idx = p;
				}
			}

			selection[i] = idx;

			errState[0] += red - palette[3 * idx];
			errState[1] += green - palette[3 * idx + 1];
			errState[2] += blue - palette[3 * idx + 2];
		}

		Arrays.sort(selection, new ValueIndexComparator(this, lumas));
		return selection[ditherMatrix[(x & 7) + ((y & 7) << 3)]];
	}

	/**
	 * Precomputed variant with the offset and ehb rules of matchDitheredIndexFrom.
	 */
	private int matchDitheredIndexPrecomputedFrom(int red, int green, int blue, int[] palette, int count, int x, int y, int mode, double strength, int offset) {
		Integer[] selection = new Integer[64];
		int[] lumas = new int[count];
		double[][] paletteLab = new double[count][3];
		double[] candidateLab = new double[3];
		// Same choice between CIEDE2000 and weighted RGB as matchDitheredIndexPrecomputed.
		int useRgbFallback = mode != 0 && paletteSize <= 128 && (resultImage[0].getWidth() <= 360 || paletteSize <= 32) ? 0 : 1;

		for (int i = 0; i < count; i++) {
			lumas[i] = palette[3 * i] * 299 + palette[3 * i + 1] * 587 + palette[3 * i + 2] * 114;
			if (useRgbFallback == 0) {
				toLab(palette[3 * i], palette[3 * i + 1], palette[3 * i + 2], paletteLab[i]);
			}
		}

		double propagate = 0.095;
		if (strength >= 0.0 && strength <= 1.0) {
			propagate = strength / 5.0;
		}

		int[] errState = new int[3];
		for (int i = 0; i < 64; i++) {
			int[] decayed = new int[] {
				(int) (red + errState[0] * propagate),
				(int) (green + errState[1] * propagate),
				(int) (blue + errState[2] * propagate)
			};

			if (decayed[0] < 0) {
				decayed[0] = 0;
			} else if (decayed[0] > 255) {
				decayed[0] = 255;
			}
			if (decayed[1] < 0) {
				decayed[1] = 0;
			} else if (decayed[1] > 255) {
				decayed[1] = 255;
			}
			if (decayed[2] < 0) {
				decayed[2] = 0;
			} else if (decayed[2] > 255) {
				decayed[2] = 255;
			}

			if (useRgbFallback == 0) {
				toLab(decayed[0], decayed[1], decayed[2], candidateLab);
			}

			double currentBestS = 1.0E99;
			int idx = i % count;

			for (int p = offset; p < count; p++) {
				// ehb skip rule as in matchDitheredIndexFrom.
				if (ehb && (p >= 32 || p < offset) && p < offset + 32) {
					continue;
				}

				double currentS;
				if (useRgbFallback != 0) {
					currentS = weightedRgbDistance(
						palette[3 * p],
						palette[3 * p + 1],
						palette[3 * p + 2],
						decayed[0],
						decayed[1],
						decayed[2]
					);
				} else {
					currentS = ciede2000(paletteLab[p], candidateLab);
				}

				if (currentS < currentBestS) {
					currentBestS = currentS;
					idx = p;
				}
			}

			selection[i] = idx;

			errState[0] += red - palette[3 * idx];
			errState[1] += green - palette[3 * idx + 1];
			errState[2] += blue - palette[3 * idx + 2];
		}

		Arrays.sort(selection, new RankIndexComparator(this, lumas));
		return selection[ditherMatrix[(x & 7) + ((y & 7) << 3)]];
	}

	/**
	 * Distance on a 0..1 scale: channel differences weighted 0.299, 0.587 and 0.114 and scaled by
	 * 0.75, plus the squared luma difference. Black against white gives 0.75 + 1 = 1.75.
	 */
	private static double weightedRgbDistance(int r1, int g1, int b1, int r2, int g2, int b2) {
		// The weights sum to 1000, so dividing by 255000 maps white's luma to 1.
		double dl = (r1 * 299 + g1 * 587 + b1 * 114) / 255000.0 - (r2 * 299 + g2 * 587 + b2 * 114) / 255000.0;
		double dr = (r1 - r2) / 255.0;
		double dg = (g1 - g2) / 255.0;
		double db = (b1 - b2) / 255.0;
		return (dr * dr * 0.299 + dg * dg * 0.587 + db * db * 0.114) * 0.75 + dl * dl;
	}

	/**
	 * CIEDE2000 from RGB inputs, converting both with toLab; like ciede2000, it returns the
	 * squared sum times 100 and drops the lightness weight in the ham modes.
	 */
	private double ciede2000Distance(int r1, int g1, int b1, int r2, int g2, int b2) {
		double[] lab1 = new double[3];
		double[] lab2 = new double[3];
		this.toLab(r1, g1, b1, lab1);
		this.toLab(r2, g2, b2, lab2);

		double chroma1 = Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]);
		double chroma2 = Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2]);
		double avgChroma = (chroma1 + chroma2) / 2.0;
		double chromaCube = avgChroma * avgChroma * avgChroma;
		double chromaPow7 = chromaCube * (chromaCube * avgChroma);
		// 6.103515625E9 equals 25^7.
		double gFactor = 0.5 * (1.0 - Math.sqrt(chromaPow7 / (chromaPow7 + 6.103515625E9)));
		double aPrime1 = (lab1[1] * (1.0 + gFactor));
		double aPrime2 = (lab2[1] * (1.0 + gFactor));
		chroma1 = Math.sqrt(aPrime1 * aPrime1 + lab1[2] * lab1[2]);
		chroma2 = Math.sqrt(aPrime2 * aPrime2 + lab2[2] * lab2[2]);

		double h1 = (Math.atan2(lab1[2], aPrime1) * 180.0 / Math.PI + 360.0) % 360.0;
		double h2 = (Math.atan2(lab2[2], aPrime2) * 180.0 / Math.PI + 360.0) % 360.0;

		double dL = lab2[0] - lab1[0];
		double dC = chroma2 - chroma1;
		double absHDiff = Math.abs(h1 - h2);

		double dhPrime;
		if (chroma1 * chroma2 == 0.0) {
			dhPrime = 0.0;
		} else {
			if (absHDiff <= 180.0) {
				dhPrime = h2 - h1;
			} else if (absHDiff > 180.0 && h2 <= h1) {
				dhPrime = h2 - h1 + 360.0;
			} else {
				dhPrime = h2 - h1 - 360.0;
			}
		}

		// Δh in degrees is halved and converted to radians inside the sine.
		double dH = 2.0 * Math.sqrt(chroma1 * chroma2) * Math.sin(dhPrime * Math.PI / 360.0);
		double avgL = (lab1[0] + lab2[0]) / 2.0;
		double avgC = (chroma1 + chroma2) / 2.0;

		double avgHPrime;
		if (chroma1 * chroma2 == 0.0) {
			avgHPrime = 0.0;
		} else {
			if (absHDiff <= 180.0) {
				avgHPrime = (h1 + h2) / 2.0;
			} else if (absHDiff > 180.0 && h1 + h2 < 360.0) {
				avgHPrime = (h1 + h2 + 360.0) / 2.0;
			} else {
				avgHPrime = (h1 + h2 - 360.0) / 2.0;
			}
		}

		double avgLMinus50 = avgL - 50.0;
		// Lightness weight from the mean L; it is replaced by 1 for the ham modes below.
		double sL = 1.0 + avgLMinus50 * avgLMinus50 * 0.015 / Math.sqrt(avgLMinus50 * avgLMinus50 + 20.0);
		double sC = 1.0 + 0.045 * avgC;
		double sH = 1.0 + (1.0 - 0.17 * Math.cos(this.toRadians(avgHPrime - 30.0))
				+ 0.24 * Math.cos(this.toRadians(2.0 * avgHPrime))
				+ 0.32 * Math.cos(this.toRadians(3.0 * avgHPrime + 6.0))
				- 0.2 * Math.cos(this.toRadians(4.0 * avgHPrime - 63.0))) * 0.015 * avgC;

		double hueOffset = (avgHPrime - 275.0) / 25.0;
		// Rotation angle in degrees, largest at a mean hue of 275.
		double dTheta = 30.0 * Math.exp(-(hueOffset * hueOffset));
		double avgCCube = avgC * avgC * avgC;
		double avgCPow7 = avgCCube * (avgCCube * avgC);
		double rC = 2.0 * Math.sqrt(avgCPow7 / (avgCPow7 + 6.103515625E9));
		double rT = -Math.sin(this.toRadians(2.0 * dTheta)) * rC;

		if (ham6 || ham8 || ham10) {
			sL = 1.0;
		}

		// Scaled by 100, as in ciede2000.
		return ((dL / sL) * (dL / sL) + (dC / sC) * (dC / sC) + (dH / sH) * (dH / sH) + rT * (dC / sC) * (dH / sH)) * 100.0;
	}

	/**
	 * Target-to-mix distance plus 5 percent of the distance between the two mixed entries.
	 */
	private double combinedColorDistance(int r1, int g1, int b1, int r2, int g2, int b2, int r3, int g3, int b3, int r4, int g4, int b4) {
		return weightedRgbDistance(r1, g1, b1, r2, g2, b2) * 1.0
				+ weightedRgbDistance(r3, g3, b3, r4, g4, b4) * 0.05;
	}

	/**
	 * Same formula as combinedColorDistance, used by the three-mix pair searches.
	 */
	private double weightedColorDistance(int r1, int g1, int b1, int r2, int g2, int b2, int r3, int g3, int b3, int r4, int g4, int b4) {
		return weightedRgbDistance(r1, g1, b1, r2, g2, b2) * 1.0
				+ weightedRgbDistance(r3, g3, b3, r4, g4, b4) * 0.05;
	}

	/**
	 * Returns 1, 2 or 3 for the channel with the largest squared difference, numbered like the
	 * step kinds red, green and blue.
	 */
	private static int dominantChannelIndex(int r1, int g1, int b1, int r2, int g2, int b2) {
		int bestIdx = 0;
		int[] diffs = new int[3];
		diffs[0] = (r1 - r2) * (r1 - r2);
		diffs[1] = (g1 - g2) * (g1 - g2);
		diffs[2] = (b1 - b2) * (b1 - b2);

		// Strict >, so ties keep the earlier channel: differences 16, 16 and 4 give 1.
		for (int i = 0; i < 3; i++) {
			if (diffs[i] > diffs[bestIdx]) {
				bestIdx = i;
			}
		}

		return bestIdx + 1;
	}

	/**
	 * Rounds to the nearer multiple of 4, ties going to the lower one: 130 gives 128, 131 gives
	 * 132.
	 */
	private static int nearestQuantizedLevel(int value) {
		int lower = value & 0xFC;
		int upper = lower + 4;
		// The upper choice is capped at 252, so 254 and 255 both give 252.
		if (upper >= 256) {
			upper = 252;
		}

		int[] candidates = new int[] { lower, upper };
		int[] dist = new int[candidates.length];
		for (int i = 0; i < candidates.length; i++) {
			dist[i] = Math.abs(value - candidates[i]);
		}

		int bestIdx = 0;
		for (int i = 0; i < dist.length; i++) {
			if (dist[i] < dist[bestIdx]) {
				bestIdx = i;
			}
		}

		return candidates[bestIdx];
	}

	/**
	 * Remaps a Lab-like triple, passed in as red, green and blue, into a log-compressed space.
	 * Lightness becomes scale × ln(1 + L × 0.0039). The a/b vector is rotated by 26 degrees, its
	 * second axis shrunk, its length log-compressed, then rotated back.
	 */
	private static void rgbToLabLike(double red, double green, double blue, double[] out) {
		// scale = 100 / ln 1.39, so an input lightness of 100 maps to exactly 100, since 100 ×
		// 0.0039 = 0.39.
		double scale = 100.0 / Math.log(1.39);
		double angle = Math.toRadians(26.0);
		double lStar = scale * Math.log(1.0 + red * 0.0039);
		double aStar = 0.0;
		double bStar = 0.0;

		// With a and b both zero, the rotation and compression are skipped and the output a and b
		// stay 0.
		if (green != 0.0 || blue != 0.0) {
			// Rotates (a, b) by −26 degrees.
			double projA = green * Math.cos(angle) + blue * Math.sin(angle);
			double projB = blue * Math.cos(angle) - green * Math.sin(angle);
			double gamma = 0.83;
			// Only the rotated second axis is shrunk, by 0.83.
			projB *= gamma;
			// Length compression ln(1 + 0.075·r) / 0.0435, which is 0 at r = 0.
			double magnitude = Math.log(1.0 + Math.sqrt(projA * projA + projB * projB) * 0.075) / 0.0435;
			// Adding the angle back undoes the rotation used to form projA and projB.
			double theta = Math.atan2(projB, projA) + angle;
			aStar = magnitude * Math.cos(theta);
			bStar = magnitude * Math.sin(theta);
		}

		out[0] = lStar;
		out[1] = aStar;
		out[2] = bStar;
	}
}
