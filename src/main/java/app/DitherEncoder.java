package app;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Holds the parameters for one run. run() hands the stored images, tables and settings to
 * ditherRows.
 */
public final class DitherEncoder implements Runnable {

    // Parameters for the run.
    // -------------------------------------------------------------------------------------------------------------------------------

    private Boolean colorFlag;           
    private BufferedImage sourceImage;   
    private int tileWidth, tileHeight, tileCount, paletteSize, startY;
    private BufferedImage paletteImage, currentFrame; 
    private int ditherLevel, offsetY, stride; 
    private long lastTick;
    private int[][] coeffTable, secondCoeffTable;
    private int[] indexMap;
    private double[] weights;

    private int[] colorHistogram;

    /**
     * The constructor always replaces this initial array with a copy of pal, so the final length
     * follows pal.
     */
    private int[] paletteRgb = new int[768];   
    private int paletteSize2;                                
    private boolean dithering, ignoreLightness, ignoreChroma,           
        edgeEnhance, ignoreHue, clampChannels, clampValues, fastMode, alphaBlend, 
        keepAspect, swapOrder, reverseScan, altRoute, boundedSearch, hasTransparency, 
        emitHeader, compressed, flipVertical, flipHorizontal, groupOf23, compactGroups, groupOf64, groupOf529, 
        noRemap, fastPath, strictMode, errorDiffusion, lowMemory, debugOutput, useLookahead; 
        private boolean[] activeMask;

    private double errorWeight;
    private int errorMode;

    private int minRun;
    private int metricMode;

    private double alphaWeight, betaWeight, gammaWeight;

    private BufferedImage[] frames;

    private BufferedImage[] debugFrames;

    /**
     * Holds each value 0 through 63 once, eight per row in row-major order.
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

    private int bitDepth;

    /**
     * These all start false. The constructor sets only forceRedraw, showProgress, reorderRuns and
     * allowRetry.
     */
    private boolean 
        cropped = false, 
        fallbackDistance = false, 
        paused = false, 
        allowRetry = false,
        forceRedraw = false,
        showProgress = false,
        reorderRuns = false,
        convertDone = false;

    public DitherEncoder(
        Boolean aColorFlag,
        BufferedImage aOriginal,
        int[] colorHistogram,
        int width, int height,
        int pOLD_count, int palSize,
        int yStart, BufferedImage opal,
        BufferedImage canvas,
        int DITHER_LEVEL, int channels, int stride, long lastFrameMs,
        int[][] mOut, int[][] clut, int[] bayer, boolean[] ditherMask, double[] errBuf,
        int[] pal,
        int paletteSize2,
        boolean dithering, boolean ignoreLightness, boolean ignoreChroma,
        boolean ignoreHue, boolean clampChannels, boolean clampValues, boolean fastMode,
        boolean alphaBlend, boolean keepAspect, boolean swapOrder, boolean reverseScan,
        boolean altRoute, boolean boundedSearch, boolean hasTransparency,
        boolean emitHeader, boolean compressed, boolean flipVertical,
        boolean flipHorizontal, boolean groupOf23, boolean compactGroups, boolean groupOf64,
        boolean groupOf529,
        BufferedImage[] rawFrames, BufferedImage[] decodedFrames, boolean noRemap,
        boolean fastPath, boolean strictMode, boolean errorDiffusion, boolean lowMemory,
        boolean debugOutput, int errorMode, int minRun, int denoiseMode,
        double errorWeight, int bitDepth,
        boolean forceRedraw, boolean showProgress, boolean useLookahead, boolean reorderRuns,
        double alphaWeight, double betaWeight, double gammaWeight
    ) {
        // The flag is boxed and may be null. It is stored and passed on without unboxing.
        this.colorFlag        = aColorFlag;
        this.sourceImage      = aOriginal;
        this.colorHistogram   = colorHistogram;
        this.tileWidth        = width;
        this.tileHeight       = height;
        this.tileCount        = pOLD_count;
        this.paletteSize      = palSize;
        this.startY           = yStart;
        this.paletteImage     = opal;

        this.currentFrame        = canvas;
        this.ditherLevel      = DITHER_LEVEL;
        this.offsetY          = channels;
        this.stride           = stride;
        this.lastTick         = 0L;

        // Unlike the palette, these tables, the mask and the weights are stored by reference.
        // Changes the caller makes before or during run() are seen here.
        this.coeffTable            = mOut;
        this.secondCoeffTable            = clut;
        this.indexMap         = bayer;
        this.activeMask = ditherMask;
        this.weights        = errBuf;

        // The palette is copied, so later edits to the caller's array do not reach this run. A
        // null pal throws NullPointerException here.
        this.paletteRgb   = Arrays.copyOf(pal, pal.length);
        this.paletteSize2   = paletteSize2;

        this.dithering           = dithering;
        this.ignoreLightness     = ignoreLightness;
        this.ignoreChroma        = ignoreChroma;
        this.ignoreHue           = ignoreHue;
        this.clampChannels       = clampChannels;
        this.clampValues           = clampValues;
        this.fastMode         = fastMode;
        this.alphaBlend        = alphaBlend;
        this.keepAspect          = keepAspect;
        this.swapOrder           = swapOrder;
        this.reverseScan        = reverseScan;
        this.altRoute         = altRoute;
        this.boundedSearch    = boundedSearch;
        this.hasTransparency     = hasTransparency;
        this.emitHeader             = emitHeader;
        this.compressed            = compressed;
        this.flipVertical        = flipVertical;
        this.flipHorizontal          = flipHorizontal;
        this.groupOf23   = groupOf23;
        this.compactGroups = compactGroups;
        this.groupOf64   = groupOf64;
        this.groupOf529   = groupOf529;

        this.frames           = rawFrames;
        this.debugFrames      = decodedFrames;

        this.noRemap  = noRemap;
        this.fastPath  = fastPath;
        this.strictMode  = strictMode;
        this.errorDiffusion  = errorDiffusion;
        this.lowMemory  = lowMemory;
        this.debugOutput  = debugOutput;

        this.errorMode  = errorMode;
        this.minRun  = minRun;
        this.errorWeight  = errorWeight;

        this.bitDepth  = bitDepth;
        this.forceRedraw  = forceRedraw;
        this.showProgress  = showProgress;
        this.useLookahead  = useLookahead;
        this.reorderRuns  = reorderRuns;

        // True exactly when the override below applies. metricMode can still be 1 while this is
        // false, if denoiseMode is 1.
        this.allowRetry = this.ignoreChroma && this.useLookahead && denoiseMode >= 2;

        // When ignoreChroma and useLookahead are both set and denoiseMode is 2 or more, metricMode
        // is forced to 1; otherwise it takes denoiseMode unchanged. For example, denoiseMode 3
        // gives metricMode 1 with both flags set, but 3 if either flag is clear.
        this.metricMode = (this.ignoreChroma) && (this.useLookahead) && (denoiseMode >= 2) ? 1 : denoiseMode;

        this.alphaWeight  = alphaWeight;
        this.betaWeight  = betaWeight;
        this.gammaWeight  = gammaWeight;
    }

    @Override
    public final void run() {
        // Fields are read once into locals when run() starts. The arrays passed below are still
        // the shared instances.
        Boolean colorFlag        = this.colorFlag;    
        BufferedImage sourceImage      = this.sourceImage;  
        int tileWidth           = this.tileWidth;   
        int tileHeight       = this.tileHeight; 
        int tileCount   = this.tileCount; 
        int paletteSize        = this.paletteSize;       
        int startY       = this.startY;      
        BufferedImage paletteImage     = this.paletteImage;
        BufferedImage currentFrame        = this.currentFrame;
        int ditherLevel = this.ditherLevel; 
        int offsetY = this.offsetY;
        int stride = this.stride;
        long lastTick            = this.lastTick;

        ditherRows(colorFlag, sourceImage, tileWidth, paletteSize, startY, paletteImage, currentFrame, 
        ditherLevel, offsetY, stride, coeffTable, secondCoeffTable, indexMap, weights);
    }
}
