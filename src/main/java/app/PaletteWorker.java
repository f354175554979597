package app;

/**
 * Evaluates palette candidates. For each palette code in its range it builds
 * the palette, computes CIELAB values for it and stores the total color error
 * of the pixels against that palette in the results array.
 */
public final class PaletteWorker implements Runnable {
  private int[] palette;

  private int[] weights;
  private int[] pixels;
  private int firstCode;
  private int endCode;
  private int offset;
  private int step  = 0;
  private long result;
  private double total = 0;
  private int paletteSize = 64;
  private long[] results;
  private boolean weighted;
  private boolean randomized;
  private int startPos = 0;
 
  // Distances from the current pixel to each palette entry
  private double[] distances;
  private double[] lValues = new double[256];
  private double[] aValues = new double[256];
  private double[] bValues = new double[256];

  private double[] labBuffer;

  /**
   * Construct without parameters
   */
  public PaletteWorker() {
    palette     = new int[48];
    weights     = new int[48 * 3 + 16];
    pixels      = new int[480];
    firstCode   = 0;
    endCode     = palette.length;
    step=0;
    startPos=0;
  }

  /**
   * Construct with parameters
   * <br> pal : A reference to the palette
   * <br> off : Offset for the palette code
   * <br> wts : A reference to the weights array
   * <br> px : A reference to the array containing the pixels
   * <br> lo : First palette code to evaluate
   * <br> hi : End of the palette codes to evaluate (exclusive)
   * <br>
   */
  public PaletteWorker(int[] pal, int off, int[] wts, int[] px, int lo, int hi, int p,
                       int pal_siz, long[] res, boolean wt, boolean ran, int startp) {
    palette         = pal;
    offset          = off;
    weights         = wts;
    pixels          = px;
    firstCode       = lo;
    endCode         = hi;
    step=0;
    paletteSize     = pal_siz;
    results         = res;
    weighted        = wt;
    randomized      = ran;
    startPos        = startp;
    distances     = new double[paletteSize];

  }
  
  @Override
  public final void run() {
      for (int palCode = firstCode; palCode < endCode; palCode++) {
        // Build the palette for this code
        for (int y = 0; y < 16; y++) {
          // Each y sets one of 16 entries at stride 16 from offset/16; red takes palCode bits 0-2
          // plus y bit 0 as bit 3, times 17, so channels land on 0..255 in steps of 17.
          palette[3 * (offset / 16 + y * 16                )] = (17 * (((y & 1) << 3) | (palCode & 7)));

          // Green takes palCode bits 3-4 as its low two bits and y bits 1-2 as bits 2-3; e.g.
          // palCode 8, y 2 gives (1|4)*17 = 85.
          palette[3 * (offset / 16 + y * 16                ) + 1] = (17 * (((palCode & (0x03 << 3)) >> 3) | (y & 6) << 1));

          // Blue takes palCode bits 5-7 and y bit 3; palCode above 255 adds bits beyond 15, giving
          // values over 255.
          palette[3 * (offset / 16 + y * 16                ) + 2] = (17 * (((palCode & (0x07 << 5)) >> 5) | (y & 8)));
        }

        // CALCULATE CIELAB VALUES FOR THE PALETTE (sRGB, D50 white point)
        for (int p = 0; p < paletteSize; p++) {
          labBuffer = new double[3];
          int  xr = palette[p * 3 + 0];
          int  xg = palette[p * 3 + 1];
          int  xb = palette[p * 3 + 2];

            float var_R = ( xr / 255.0f );    //RGB from 0 to 255
            float var_G = ( xg / 255.0f );
            float var_B = ( xb / 255.0f );

            // sRGB linearization: below 0.04045 the curve is linear, above it a 2.4 power.
            if ( var_R > 0.04045 ) var_R = (float )Math.pow( ( var_R + 0.055 ) / 1.055, 2.4 );
            else                   var_R = (float )( var_R / 12.92 );
            if ( var_G > 0.04045 ) var_G = (float )Math.pow( ( var_G + 0.055 ) / 1.055, 2.4 );
            else                   var_G = (float )( var_G / 12.92 );
            if ( var_B > 0.04045 ) var_B = (float )Math.pow( ( var_B + 0.055 ) / 1.055, 2.4 );
            else                   var_B = (float )( var_B / 12.92 );

            // Linear RGB to XYZ with a D50-adapted matrix; the divisors below are the D50 white X
            // and Z.
            float X = 0.43605202f * var_R + 0.3850816f * var_G + 0.14308742f * var_B;
            float Y = 0.22249159f * var_R + 0.71688604f * var_G + 0.060621485f * var_B;
            float Z = 0.013929122f * var_R + 0.097097f * var_G + 0.7141855f * var_B;

            float var_X = X / 0.964221f;
            float var_Y = Y;
            float var_Z = Z / 0.825211f;

            // Cube root above the CIE epsilon, linear segment below so L stays continuous near
            // black.
            if ( var_X > 0.008856452f ) var_X = (float )Math.pow( var_X, 0.3333333333333333 );
            else                   var_X = (float )( ( 903.2963f * var_X + 16.0 ) / 116.0 );
            if ( var_Y > 0.008856452f ) var_Y = (float )Math.pow( var_Y, 0.3333333333333333 );
            else                   var_Y = (float )( ( 903.2963f * var_Y + 16.0 ) / 116.0 );
            if ( var_Z > 0.008856452f ) var_Z = (float )Math.pow( var_Z, 0.3333333333333333 );
            else                   var_Z = (float )( ( 903.2963f * var_Z + 16.0 ) / 116.0 );

            float CIE_L = ( 116.0f * var_Y ) - 16.0f;
            float CIE_a = 500.0f * ( var_X - var_Y );
            float CIE_b = 200.0f * ( var_Y - var_Z );
            
            // L is scaled from 0..100 to about 0..255; the 0.5 on all three looks like rounding
            // but nothing truncates here.
            labBuffer[0] = 2.55 * CIE_L + 0.5;
            labBuffer[1] = CIE_a + 0.5;
            labBuffer[2] = CIE_b + 0.5;
            
            lValues[p] = labBuffer[0];
            aValues[p] = labBuffer[1];
            bValues[p] = labBuffer[2];
        }
        
        // CALCULATE ERROR (sum of squared color distances)
        int red,gre,blu;
        int bestPos;

        int[] chosen=new int[3];
        double errorSum = 0;

        // LOOP FOR EACH PIXEL IN THE IMAGE
        for (int z = 0; z < weights.length; z++) {
          red = pixels[z*3];
          gre = pixels[z*3+1];
          blu = pixels[z*3+2];

          // The randomized flag picks the diffusion branch; else the nearest entry is taken.
          if (randomized) {
            // Error diffusion over 64 passes; the result is the RMS of the chosen colors
            int[] vec = new int[3];

            int sumr = 0;
            int sumg = 0;
            int sumb = 0;

            int[] cent = new int[paletteSize];
            for (int i=0;i<paletteSize;i++) {
                cent[i] = palette[0+i*3] * 299 + palette[1+i*3] * 587 + palette[2+i*3] * 114;
            }

            Integer[] index = new Integer[64];

            for (int i=0; i<64; i++) {
              // Pixel plus a fifth of the accumulated error, clamped to 0..255
              int[] target = new int[] {(int) (red + vec[0] * 0.2), (int) (gre + vec[1] * 0.2),
                                        (int) (blu + vec[2] * 0.2)};
              if (target[0] < 0) {
                  target[0] = 0;
              } else if (target[0] > 255) {
                  target[0] = 255;
              }
              if (target[1] < 0) {
                  target[1] = 0;
              } else if (target[1] > 255) {
                  target[1] = 255;
              }
              if (target[2] < 0) {
                  target[2] = 0;
              } else if (target[2] > 255) {
                  target[2] = 255;
              }

              int r2,g2,b2;
              double bestDist = 1.0E99;
              bestPos = i % paletteSize;

              for (int y = 0; y < paletteSize; y++) {
                  r2 = palette[0+y*3];
                  g2 = palette[1+y*3];
                  b2 = palette[2+y*3];

                  // Luminance difference
                  double dl = (r2 * 299 + g2 * 587 + b2 * 114) / 255000.0
                          - (target[0] * 299 + target[1] * 587 + target[2] * 114) / 255000.0;

                  double dr = (r2 - target[0]) / 255.0;
                  double dg = (g2 - target[1]) / 255.0;
                  double db = (b2 - target[2]) / 255.0;
                  // Weighted channel distance combined with the luminance difference
                  double tempLen = (dr * dr * 0.299 + dg * dg * 0.587 + db * db * 0.114) * 0.75 + dl * dl;

                  if (tempLen < bestDist) {
                    bestDist = tempLen;
                    bestPos = y;
                  }
              }

              index[i] = bestPos;

              r2 = palette[0+bestPos*3];
              g2 = palette[1+bestPos*3];
              b2 = palette[2+bestPos*3];

              vec[0] += red-r2;
              vec[1] += gre-g2;
              vec[2] += blu-b2;

              sumr += (r2*r2);
              sumg += (g2*g2);
              sumb += (b2*b2);
            }

            chosen[0] = (int) Math.sqrt(sumr / 64.0);
            chosen[1] = (int) Math.sqrt(sumg / 64.0);
            chosen[2] = (int) Math.sqrt(sumb / 64.0);
          } else {
            // for each element in the palette, calculate distance and keep the nearest one
            for (int y=startPos;y<paletteSize;y++) {
              distances[y]=colorDistance(red, gre, blu, palette[y*3],palette[y*3+1],palette[y*3+2]);
            }
            // On ties the lowest index wins, since only a strictly smaller distance replaces
            // bestPos.
            bestPos=startPos;
            for (int y=startPos;y<paletteSize;y++) {
              if (distances[y]<distances[bestPos]) {
                bestPos=y;
              }
            }
            chosen[0] = palette[bestPos*3];
            chosen[1] = palette[bestPos*3+1];
            chosen[2] = palette[bestPos*3+2];
          }
          // APPLY
          double tempLen=colorDistance(red, gre, blu, chosen[0],chosen[1],chosen[2]);
          // With randomized set every pixel counts once and weights are ignored.
          if (!this.randomized) errorSum = errorSum + (tempLen * tempLen * weights[z]);
          else errorSum = errorSum + (tempLen * tempLen);
        }
        // Truncated to long per palette code; results must be at least endCode long.
        result = (long)errorSum;
        results[palCode] = result;
      }
  }
  
  /**
   * Red-mean weighted RGB distance; for equal colors it is 0, and for black against white it is
   * about 765.
   */
  private static double colorDistance(int r1, int g1, int b1, int r2, int g2, int b2) {
      final int rmean = (r1 + r2) / 2;
      int r = r1 - r2;
      int g = g1 - g2;
      int b = b1 - b2;
      return Math.sqrt( (((512+rmean)*r*r)>>8)  +  4 * g * g  +  (((767-rmean)*b*b)>>8) ); 
  }
}
