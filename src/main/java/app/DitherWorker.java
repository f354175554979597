package app;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Scores palette candidates. For each candidate color in its range it puts that
 * color into the palette at the given index, maps the image onto the palette
 * and stores the accumulated color error and the largest single error.
 */
public final class DitherWorker implements Runnable {
  private int[] candidates;
  private int index;
  private long score;
  private long[] results;
  // Largest error found for each candidate
  private double [] maxErrors;
  private double total           = 0;
  // Error above which a candidate is penalized
  private double errorThreshold  = 0.0;
  private int mode;  // Error mode: 2 and above sums squared errors
  private BufferedImage image;
  private boolean weighted;
  private int[] palette;
  private int paletteSize;
  private int firstCandidate;
  private int endCandidate;
  private int[] weights;
  private boolean limited;
  
  /**
   * Construct without parameters
   */
  public DitherWorker() {
    palette     = new int[48];
    image       = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    firstCandidate = 0;
    endCandidate   = palette.length;
    mode        = 0;
  }

  /**
   * Construct with parameters
   * <br> pal - A reference to the palette
   * <br> cands - A reference to the array of candidate colors
   * <br> ix - Palette index that receives the candidate color
   * <br> img - A reference to the image to map onto the palette
   * <br> lo - First candidate to evaluate
   * <br> hi - End of the candidates to evaluate (exclusive)
   * <br> dth - Error mode
   * <br> ls - Array for writing the largest error of each candidate into
   * <br> ms - Maximum deviation accepted
   * <br> res - Reference to an array for writing results into
   */
  public DitherWorker(int[] pal, int[] cands, int ix, BufferedImage img,int lo, int hi,int dth,double[] ls,
                      double ms, long[] res, int[] wei, int psize,boolean weigh, boolean limit) {
    palette     = pal;
    candidates  = cands;
    index       = ix;
    image       = img;
    firstCandidate = lo;
    endCandidate   = hi;
    
    mode    = dth;
    maxErrors   = ls;
    errorThreshold = ms;
    results     = res;
    weights     = wei;
    weighted    = weigh;
    limited     = limit;
    paletteSize = psize;
  }
  
  @Override
  public final void run() {
      for (int q = firstCandidate; q < endCandidate; q++) {

        // Put the candidate color into the palette at the searched index
        palette[index*3 + 0]      = candidates[q*3 + 0];
        palette[index*3 + 1]      = candidates[q*3 + 1];
        palette[index*3 + 2]      = candidates[q*3 + 2];

        // Always false, so the threshold penalty depends only on mode and maxDistance.
        Boolean limit = false;
        int lastRow = image.getHeight() - 1;

        int counter = 0;
        double errorSum = 0.0;
        double maxDistance = 0.0;

        int width = image.getWidth(null);
        int height = image.getHeight(null);
        WritableRaster srcRaster = image.getRaster();
        // A fresh output per candidate, so the left neighbour always comes from this candidate's
        // own mapping.
        BufferedImage dstBuff = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        WritableRaster dstRaster = dstBuff.getRaster();

        int[] curColor = new int[]{255, 255, 255, 255};
        int[] neighColor = new int[]{255, 255, 255, 255};
        int[] farNeighColor = new int[]{255, 255, 255, 255};

        for (int y = 0; y <= lastRow; y++) {
          for (int x = 0; x < width; x++) {
            srcRaster.getPixel(x, y, curColor);
            srcRaster.getPixel(x < width - 1 ? x + 1 : x, y, farNeighColor);

            int r = curColor[0];
            int g = curColor[1];
            int b = curColor[2];

            // Left neighbour in the output image (the pixel itself in the first column)
            dstRaster.getPixel(x > 0 ? x - 1 : x, y, neighColor);

            int nr = neighColor[0];
            int ng = neighColor[1];
            int nb = neighColor[2];

            r = quantize(r);
            g = quantize(g);
            b = quantize(b);

            // Nearest palette entry
            double[] distances = new double[paletteSize];
            for (int z = 0; z < paletteSize; z++) {
              distances[z] = colorDistance(r, g, b, palette[z * 3], palette[z * 3 + 1], palette[z * 3 + 2]);
            }

            int nearest = 0;
            for (int z = 0; z < paletteSize; z++) {
              if (distances[z] < distances[nearest]) {
                nearest = z;
              }
            }

            int R = palette[nearest * 3 + 0];
            int G = palette[nearest * 3 + 1];
            int B = palette[nearest * 3 + 2];

            // Candidates: the palette color, or the left neighbour with one channel taken from this pixel
            double[] costs = new double[4];
            // With both flags, only the palette color and the blue-from-pixel candidate stay;
            // MAX_VALUE keeps the others from winning.
            if (limited && weighted) {
              for (int ja = 0; ja < costs.length; ja++) {
                costs[ja] = Double.MAX_VALUE;
              }
            }
            costs[0] = colorDistance(r, g, b, R, G, B);
            if (!limited || !weighted) {
              costs[1] = colorDistance(r, g, b, r, ng, nb);
              costs[2] = colorDistance(r, g, b, nr, g, nb);
            }
            costs[3] = colorDistance(r, g, b, nr, ng, b);

            int choice = 0;
            if (!limited || !weighted) {
              for (int k = 0; k < 4; k++) {
                if (costs[k] < costs[choice]) {
                  choice = k;
                }
              }
            } else if (costs[3] < costs[0]) {
              choice = 3;
            } else {
              choice = 0;
            }
            // In column 0 the "neighbour" is this pixel's unset output, so only the palette color
            // is used.
            if (x == 0) {
              choice = 0;
            }

            double err = costs[choice];
            // Counts pixels with nonzero error; the squared-error mode divides by this count.
            if (err > 0.0) {
              counter++;
            }

            int outR = 0;
            int outG = 0;
            int outB = 0;
            if (choice == 0) {
              outR = R;
              outG = G;
              outB = B;
            } else if (choice == 1) {
              outR = r;
              outG = ng;
              outB = nb;
            } else if (choice == 2) {
              outR = nr;
              outG = g;
              outB = nb;
            } else if (choice == 3) {
              outR = nr;
              outG = ng;
              outB = b;
            }

            // Store processed pixel in destination image
            curColor[0] = outR;
            curColor[1] = outG;
            curColor[2] = outB;
            dstRaster.setPixel(x, y, curColor);

            if (err > maxDistance) {
              maxDistance = err;
            }
            if (mode >= 2) {
              errorSum = errorSum + (err * err);
            } else {
              errorSum = errorSum + err;
            }
          }
        }

        // Penalize candidates whose largest error exceeds the threshold
        if (mode <= 1 && !limit && maxDistance > errorThreshold) {
          errorSum *= 100.0;
        }
        // Mean squared error over erroring pixels; with counter 0 the sum is already 0 and is
        // kept.
        if (counter > 0 && mode >= 2) {
          errorSum /= counter;
        }
        score = (long) errorSum;
        results[q] = score;
        maxErrors[q] = maxDistance;
      }
  }

  /**
   * Snaps a channel value to the nearest multiple of 17.
   */
  private static int quantize(int inval) 
  {
    // Values above 246 get 255; each step is centred on a multiple of 17, e.g. 25 gives 17 and 26
    // gives 34.
    if (inval<0)   return 0;
    if (inval>255) return 255;
            if (inval<=8) return 0;                     
    else if (inval<=9+16)     return 17;           
    else if (inval<=26+16)    return 34;      
    else if (inval<=43+16)    return 51;      
    else if (inval<=60+16)    return 68;      
    else if (inval<=77+16)    return 85;      
    else if (inval<=94+16)    return 102;      
    else if (inval<=111+16)    return 119;      
    else if (inval<=128+16)    return 136;      
    else if (inval<=145+16)    return 153;      
    else if (inval<=162+16)    return 170;    
    else if (inval<=179+16)    return 187;    
    else if (inval<=196+16)    return 204;    
    else if (inval<=213+16)    return 221;    
    else if (inval<=230+16)    return 238;    
    else if (inval>=247)    return 255;  
       
    return 255;
  }
  
  // Weighted RGB distance; both branches use the same formula
  private double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2) {
      final int rmean = (r1 + r2) / 2;
      int r = r1 - r2;
      int g = g1 - g2;
      int b = b1 - b2;
      if (weighted) {
        return Math.sqrt( (((512+rmean)*r*r)>>8)  +  4 * g * g  +  (((767-rmean)*b*b)>>8) );
      }
      return Math.sqrt( (((512+rmean)*r*r)>>8)  +  4 * g * g  +  (((767-rmean)*b*b)>>8) );
  }
}
