package app;

/**
 * Scores each candidate color in [firstCandidate, endCandidate) by writing it into palette entry
 * slot and summing the squared distance from every sample to its match. The score for candidate z
 * goes to results[z]. The palette array is changed in place.
 */
public final class PaletteSearchTask implements Runnable
{
    private int[] palette;
    private int[] candidates = null;
    private int[] counts;
    private int[] samples;
    private int firstCandidate;
    private int endCandidate;
    private int slot;
    private int ht;
    private long err = 0;
    private double ed = 0.0D;
    /**
     * Number of palette colors searched. The palette needs at least paletteSize*3 ints, and
     * paletteSize may not exceed 256, the size of lValues, aValues and bValues.
     */
    private int paletteSize = 64;
    private long[] results;
    private boolean halfBrite;
    private boolean unweighted;
    private int minIndex;
    private double[] distances;
    private double[] lValues = new double[256];
    private double[] aValues = new double[256];
    private double[] bValues = new double[256];
    private double[] lab;

    /**
     * Default sizes are 16 palette colors (48 ints) and 160 samples, with three ints per sample in
     * samples.
     */
    public PaletteSearchTask()
    {
        palette = new int[48];
        counts = new int[160];
        samples = new int[480];
        firstCandidate = 0;
        endCandidate = palette.length;
        ht = 0;
        minIndex = 0;
    }

    /**
     * candidates holds R,G,B triples and needs at least endCandidate*3 ints. results needs at least
     * endCandidate entries. samples needs three ints for each entry of counts.
     */
    public PaletteSearchTask(int[] palette, int[] candidates, int slot, int[] counts, int[] samples,
            int firstCandidate, int endCandidate, int hte, int paletteSize, long[] results, boolean halfBrite,
            boolean unweighted, int minIndex)
    {
        this.palette = palette;
        this.candidates = candidates;
        this.slot = slot;
        this.counts = counts;
        this.samples = samples;
        this.firstCandidate = firstCandidate;
        this.endCandidate = endCandidate;
        ht = 0;
        this.paletteSize = paletteSize;
        this.results = results;
        this.halfBrite = halfBrite;
        this.unweighted = unweighted;
        this.minIndex = minIndex;
        // distances has one slot per palette color, indexed by palette index.
        distances = new double[this.paletteSize];
    }

    @Override
    public final void run()
    {
        // for each pivot
        for (int z = firstCandidate; z < endCandidate; z++)
        {
            // set pivot
            palette[slot * 3] = candidates[z * 3];
            palette[slot * 3 + 1] = candidates[z * 3 + 1];
            palette[slot * 3 + 2] = candidates[z * 3 + 2];
            // half-brite: entries 96..191 are derived from 0..95
            if (halfBrite)
            {
                // When halfBrite is set, the palette must hold at least 192 ints.
                for (int f = 96; f < 192; f++)
                {
                    palette[f] = palette[f - 96];
                    // Only the low nibble of the source counts; it is halved and repeated in both
                    // nibbles. For example, 0x0B gives 5, which is stored as 0x55 (85).
                    palette[f] = (((palette[f] & 0xF) >> 1) | ((palette[f] & 0xF) >> 1) << 4);
                }
            }
            // copy palette to LAB
            for (int f = 0; f < paletteSize; f++)
            {
                lab =
                        new double[]
                            { 0, 0, 0 };
                int[] at =
                        new int[]
                            { 0, 0, 0 };
                at[0] = palette[f * 3];
                at[1] = palette[f * 3 + 1];
                at[2] = palette[f * 3 + 2];

                float r = at[0] / 255f;
                float g = at[1] / 255f;
                float b = at[2] / 255f;

                // 0.04045 is the sRGB cutoff between the linear segment and the 2.4 power curve.
                if (r > 0.04045)
                {
                    r = (float) Math.pow((r + 0.055) / (1 + 0.055), 2.4);
                }
                else
                { // convert R to linear RGB
                    r /= 12.92;
                }

                if (g > 0.04045)
                {
                    g = (float) Math.pow((g + 0.055) / (1 + 0.055), 2.4);
                }
                else
                { // convert G to linear RGB
                    g /= 12.92;
                }

                if (b > 0.04045)
                {
                    b = (float) Math.pow((b + 0.055) / (1 + 0.055), 2.4);
                }
                else
                { // convert B to linear RGB
                    b /= 12.92;
                }

                // sRGB
                float X = 0.43605202f * r + 0.3850816f * g + 0.14308742f * b;
                float Y = 0.22249159f * r + 0.71688604f * g + 0.060621485f * b;
                float Z = 0.013929122f * r + 0.097097f * g + 0.7141855f * b;

                // 0.964221 and 0.825211 are X and Z of the D50 white. That white has a Y of 1, so
                // yr is not divided.
                float xr = X / (0.964221f);
                float yr = Y;
                float zr = Z / (0.825211f);

                float fx, fy, fz;
                // 0.008856452 is (6/29)^3 and 903.2963 is 24389/27. Below the cutoff, the linear
                // segment replaces the cube root.
                if (xr > 0.008856452f)
                {
                    fx = (float) Math.pow(xr, 1.0 / 3.0);
                }
                else
                {
                    fx = (float) ((903.2963f * xr + 16.0) / 116.0);
                }
                if (yr > 0.008856452f)
                {
                    fy = (float) Math.pow(yr, 1.0 / 3.0);
                }
                else
                {
                    fy = (float) ((903.2963f * yr + 16.0) / 116.0);
                }
                if (zr > 0.008856452f)
                {
                    fz = (float) Math.pow(zr, 1.0 / 3.0);
                }
                else
                {
                    fz = (float) ((903.2963f * zr + 16.0) / 116.0);
                }

                float l = 116.0f * fy - 16.0f;
                float as = 500.0f * (fx - fy);
                float bs = 200.0f * (fy - fz);
                // L* runs from 0 to 100 and is scaled by 2.55 to the 0..255 range. a* and b* are
                // not scaled.
                lab[0] = 2.55 * l + 0.5;
                lab[1] = as + 0.5;
                lab[2] = bs + 0.5;

                lValues[f] = lab[0];
                aValues[f] = lab[1];
                bValues[f] = lab[2];
            }
            // Without halfBrite, every sample goes through the error-diffusion branch. With
            // halfBrite, every sample goes through the nearest-color branch.
            boolean diffusion = !halfBrite;
            int bestIdx = minIndex;
            double errorSum = 0.0;
            int[] match = new int[3]; // color matched to the current sample

            for (int f = 0; f < counts.length; f++)
            {
                // for each sample: f*3=R, f*3+1=G, f*3+2=B
                int sr = samples[f * 3];
                int sg = samples[f * 3 + 1];
                int sb = samples[f * 3 + 2];

                if (!diffusion)
                {
                    // Only palette indices from minIndex to paletteSize-1 take part. minIndex must be
                    // below paletteSize; otherwise the search is empty and color minIndex is used
                    // anyway.
                    for (int k = minIndex;
                            k < paletteSize; k++)
                    {
                        // weighted distance to each palette color
                        distances[k] =
                                diff(sr, sg, sb,
                                        palette[k * 3], palette[k * 3 + 1],
                                        palette[k * 3 + 2]);
                    }
                    int bestLocalIdx = minIndex;
                    for (int k = minIndex; k < paletteSize; k++)
                    {
                        // Strict less-than keeps the lowest index when distances are equal.
                        if (distances[k] < distances[bestLocalIdx])
                        {
                            bestLocalIdx = k;
                        }
                    }
                    bestIdx = bestLocalIdx;
                    match[0] = palette[(bestIdx) * 3];
                    match[1] = palette[(bestIdx) * 3 + 1];
                    match[2] = palette[(bestIdx) * 3 + 2];
                }
                else
                {
                    // error-diffusion search over 64 steps; the result is the
                    // RMS of the chosen palette colors
                    Integer[] px = new Integer[64];
                    int TR = 0; // total R error
                    int TG = 0;
                    int TB = 0;
                    int TRa = 0; // sum of squared R of the chosen colors
                    int TGa = 0;
                    int TBa = 0;

                    int[] dist = new int[paletteSize];
                    for (int f3 = 0; f3 < paletteSize; f3++)
                    {
                        dist[f3] = (palette[f3 * 3] * 299 + palette[f3 * 3 + 1] * 587 + palette[f3 * 3 + 2] * 114);
                    }

                    // Each step adds a fifth of the error accumulated so far. With sr = 100 and a
                    // first pick of red 80, TR becomes 20 and the next target red is 104.
                    double fall = 1 / 5d;
                    for (int g = 0; g < 64; g++)
                    {
                        int R = (int) (sr + TR * fall);
                        int G = (int) (sg + TG * fall);
                        int B = (int) (sb + TB * fall);

                        // The accumulated error can push the target outside 0..255, so each
                        // channel is clamped.
                        if (R < 0)
                        {
                            R = 0;
                        }
                        else if (R > 255)
                        {
                            R = 255;
                        }
                        if (G < 0)
                        {
                            G = 0;
                        }
                        else if (G > 255)
                        {
                            G = 255;
                        }
                        if (B < 0)
                        {
                            B = 0;
                        }
                        else if (B > 255)
                        {
                            B = 255;
                        }

                        int besto = g % paletteSize;
                        // Any finite h beats 1E99, so the start value of besto is always replaced.
                        double bests = 1E99;
                        for (int i = 0; i < paletteSize; i += 1)
                        {
                            double h;
                            // luma difference plus weighted channel difference
                            double dy = (palette[i * 3] * 299 + palette[i * 3 + 1] * 587
                                    + palette[i * 3 + 2] * 114) / 255000.0
                                    - (R * 299 + G * 587 + B * 114) / 255000.0;
                            double dr = (palette[i * 3] - R) / 255.0;
                            double dg = (palette[i * 3 + 1] - G) / 255.0;
                            double db = (palette[i * 3 + 2] - B) / 255.0;
                            h = (dr * dr * 0.299 + dg * dg * 0.587 + db * db * 0.114) * 0.75 + dy * dy;
                            if (h < bests)
                            {
                                bests = h;
                                besto = i;
                            }
                        }
                        px[g] = besto;
                        int r1 = palette[besto * 3];
                        int g1 = palette[besto * 3 + 1];
                        int b1 = palette[besto * 3 + 2];
                        TR += sr - r1;
                        TG += sg - g1;
                        TB += sb - b1;
                        // These sums stay within int range: at most 64 * 255 * 255 = 4,161,600.
                        TRa += r1 * r1;
                        TGa += g1 * g1;
                        TBa += b1 * b1;
                    }
                    // This is the per-channel root mean square of the 64 picks. For example, 32
                    // picks of 0 and 32 of 255 give sqrt(32512.5), truncated to 180.
                    match[0] = (int) Math.sqrt(TRa / 64.0);
                    match[1] = (int) Math.sqrt(TGa / 64.0);
                    match[2] = (int) Math.sqrt(TBa / 64.0);
                }

                // Both branches leave the color to compare in match.
                double d = diff(sr, sg, sb, match[0], match[1],
                        match[2]);

                // weight the error by the sample's usage count
                if (!unweighted)
                {
                    errorSum += d * d * counts[f];
                }
                // unweighted error
                else
                {
                    errorSum += d * d;
                }

            }
            // The cast truncates toward zero, so the fractional part of the error is dropped.
            err = (long) errorSum;
            results[z] = err;
        }
    }

    // weighted RGB distance; red and blue weights depend on the mean red
    private static double diff(int r1, int g1, int b1, int r2, int g2, int b2)
    {
        int rmean = (r1 + r2) / 2;
        int dr = r1 - r2;
        int dg = g1 - g2;
        int db = b1 - b2;
        return Math.sqrt(((rmean + 512) * dr * dr >> 8) + 4 * dg * dg
                + ((767 - rmean) * db * db >> 8));
    }
}
