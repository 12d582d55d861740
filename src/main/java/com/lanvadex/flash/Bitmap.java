package com.lanvadex.flash;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
 * Holds an image either as 8-bit values in bytePixels or as 32-bit colors in intPixels, row-major
 * with index y*width + x. depth is 8 or 32 to say which array is in use.
 */
final class Bitmap implements ImageConsumer {
    int width, height, depth;
    byte[] bytePixels;
    int[] intPixels;
    ColorModel colorModel;
    DisplayList list;

    private boolean staticDone;
    private boolean waiting;
    private int flags;
    private ImageProducer producer;
    
    // bilinear weights for each of the 8x8 sub-pixel positions,
    // one weight per neighbouring pixel
    private static int[][][] blendWeights = new int [8][8][4];
    private static int[] rowBuffer = new int [256];
    private int runLength;

    private int[] cellWeights = new int [4];

    static {
        initBlendWeights();
    }
    
    /**
     * Blocks until the producer reports completion or the thread is interrupted, so the pixels are
     * in place when the constructor returns.
     */
    Bitmap(ImageProducer producer, DisplayList list) {
        this.producer = producer;
        this.list = list;
        producer.startProduction(this);
        await();
    }

    Bitmap(Image image, DisplayList list) {
        this(image.getSource(), list);
        // The delegated constructor has already waited for every pixel, so the image's resources
        // can be released here.
        image.flush();
    }

    Bitmap(int[] pixels, int width, int height, DisplayList list) {
        this.intPixels = pixels;
        this.width = width;
        this.height = height;
        this.list = list;
        this.depth = 32;
    }

    Bitmap(byte[] pixels, int width, int height, DisplayList list) {
        this.bytePixels = pixels;
        this.width = width;
        this.height = height;
        this.list = list;
        this.depth = 8;
    }

    /**
     * The loop guards against spurious wakeups, since only imageComplete clears waiting and
     * producer. After an interrupt the bitmap is left empty with width and height 0.
     */
    synchronized void await() {
       waiting = true;
       try {
         try {
             while (waiting && producer != null) {
                 wait();
             }
         } catch (InterruptedException e) {
             // stop the delivery and drop whatever was delivered so far
             if (producer != null) {
                 producer.removeConsumer(this);
             }
             bytePixels = null;
             intPixels = null;
             height = 0;
             width = 0;
             staticDone = false;
         }
       } finally {
         waiting = false;
         producer = null;

         // Only a STATICIMAGEDONE result on 32-bit pixels is forced opaque. SINGLEFRAMEDONE and
         // aborted images keep the alpha they were given.
         if (staticDone && intPixels != null) {
             // fill up opacity of all pixels with full opacity
             for (int i = width * height; i > 0; ) {
                 intPixels[--i] |= 0xff000000;
             }
         }
       }
    }

    public synchronized void imageComplete(int status) {
        // Any status ends the wait, not only success.
        staticDone = status == STATICIMAGEDONE;
        waiting = false;

        switch (status) {
          case SINGLEFRAMEDONE:
            flags |= 0x10;
            break;
          case STATICIMAGEDONE:
            flags |= 0x20;
            break;
          case IMAGEABORTED:
            flags |= 0x80;
            break;
          default:
            // Statuses other than the three above set both 0x80 and 0x40.
            flags |= 0xc0;
            break;
        }

        // Detaching first stops further callbacks before notify wakes await.
        if (producer != null) {
            producer.removeConsumer(this);
        }
        producer = null;
        notify();
    }

    public void setColorModel(ColorModel color) {
        colorModel = color;
    }

    public void setDimensions(int width, int height) {
        this.width = width; this.height = height;
    }

    // hints from the producer are ignored
    public void setHints(int hints) {
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model,
                          byte pixels[], int off, int scansize) {
        // 8-bit pixels are levels of the model they come with (a grayscale JPEG's), not indices
        // into the screen's palette, so they are kept as the 32-bit colours they stand for.
        int colors[] = new int[h * scansize];
        for (int row = 0; row < h; row++)
            for (int i = 0; i < w; i++)
                colors[row * scansize + i] = model.getRGB(pixels[off + row * scansize + i] & 0xff);
        setPixels(x, y, w, h, model, colors, 0, scansize);
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model,
                          int pixels[], int off, int scansize) {
        // The array is sized from the last setDimensions call, so that call must come before the
        // first pixels.
        if (intPixels == null) {
            intPixels = new int[width * height];
            depth = 32;
        }

        for (int row = 0; row < h; row++)
            System.arraycopy(pixels, off + row*scansize, intPixels, (y + row)*width + x, w);
    }

    // properties are ignored
    public void setProperties(Hashtable props) {}
    
    /**
     * Each cell's four weights are rounded to eighths and then forced to sum to exactly 8. For x =
     * 2, y = 2 the products 36, 12, 12, 4 round to 5, 2, 2, 1, which sum to 10, so the largest
     * drops to 3.
     */
    private static void initBlendWeights() {
      for(int x = 0; x < 8; x++){
        for(int y = 0; y < 8; y++){
          //precalculate the bilinear interpolation weights
          //for each cell.  the products sum to 64 and
          //are rounded down to eighths below
          blendWeights[x][y][0] = (8-x)*(8-y);
          blendWeights[x][y][1] = x*(8-y);
          blendWeights[x][y][2] = (8-x)*y;
          blendWeights[x][y][3] = x*y;
          //determine the largest coefficient,
          //and set how far off we are from the desired total.
          //then, add that much to the largest,
          //so the weights will add to 8 exactly.
          int maxWeightIndex = 0;
          int weightSum = 0;
          for(int i = 0; i <= 3; i++){
            // round to the nearest eighth
            blendWeights[x][y][i] += 4;
            blendWeights[x][y][i] /= 8;
            weightSum += blendWeights[x][y][i];
            // The strict comparison keeps the first index when weights tie.
            if(blendWeights[x][y][i] > blendWeights[x][y][maxWeightIndex]) {
                maxWeightIndex = i;
            }
          }
          //now use the sum to make up the difference elsewhere
          blendWeights[x][y][maxWeightIndex] += 8 - weightSum;
        }
      }
    }

    // modulo that wraps negative values of m into the positive range
    static int wrap(int m, int n) {
        // wrap(-3, 10) gives 7, wrap(25, 10) gives 5 and wrap(-10, 10) gives 0. n must not be
        // zero.
        int floordiv;
        floordiv = m / n;
        if (m % n < 0) {
            floordiv--;
        }
        return m - floordiv * n;
    }
    
    // brings x back into range and shortens runLength to the number
    // of steps left before x leaves the range again
    private int wrapStep(int x, int step, int width) {
        // distance rounds up to the number of samples still inside. Width 100, x 90, step 3 gives
        // 4 samples at 90, 93, 96 and 99. runLength is only ever reduced, and a zero step leaves
        // both x and runLength unchanged.
        if (step > 0) {
            for (; x >= width; x -= width) {}
            int distance = ((width - x + step - 1) / step);
            if (runLength > distance) {
                runLength = distance;
            }
        } else if (step < 0) {
            for (; x < 0; x += width) {}
            // Mirror case: x 10 with step -3 gives 4 samples at 10, 7, 4 and 1.
            int distance = ((x - step) / -step);
            if (runLength > distance) {
                runLength = distance;
            }
        }
        return x;
    }
    
    /**
     * Coordinates are whole pixels and are clamped to the nearest edge, so the bitmap must be at
     * least 1x1.
     */
    int pixelAt(int x, int y){
         //Clamp!
            if(x < 0){ x = 0; }
            if(y < 0){ y = 0; }
            if(y >= this.height){ y = this.height - 1; }
            if(x >= this.width){ x = this.width - 1; }

        int index = (y * this.width);
        if (depth == 8) {
            return list.paletteColor(bytePixels[index+x]);
        } else {
            return intPixels[index + x];
        }
    }
    
    int interpolate(int x, int y) {
      int posX = x >> 16;
      int posY = y >> 16;
      
      // The top three fraction bits pick one of the 8 sub-pixel cells. A fraction of 0x6000 gives
      // cell 3.
      int xCoeff = (x&0xffff) >> 13;
      int yCoeff = (y&0xffff) >> 13;
      
      cellWeights[0] = blendWeights[xCoeff][yCoeff][0];
      cellWeights[1] = blendWeights[xCoeff][yCoeff][1];
      cellWeights[2] = blendWeights[xCoeff][yCoeff][2];
      cellWeights[3] = blendWeights[xCoeff][yCoeff][3];
      
      //at the edges, move the weights onto the pixels inside
      if(posX < 0){
        posX = 0;
        cellWeights[0] += cellWeights[1];
        cellWeights[1] = 0;
        cellWeights[2] += cellWeights[3];
        cellWeights[3] = 0;
      } else if(posX >= (this.width-1)) {
        // Using width - 2 keeps the right-hand column of the 2x2 block, at posX + 1, inside the
        // row, which needs a width of at least 2. Weights moved across an edge keep their total at
        // 8.
        posX = this.width - 2;
        cellWeights[1] += cellWeights[0];
        cellWeights[0] = 0;
        cellWeights[3] += cellWeights[2];
        cellWeights[2] = 0;
      }
      
      if(posY < 0){
        posY = 0;
        cellWeights[0] += cellWeights[2];
        cellWeights[2] = 0;
        cellWeights[1] += cellWeights[3];
        cellWeights[3] = 0;
      } else if(posY >= (this.height-1)) {
        posY = this.height - 2;
        cellWeights[2] += cellWeights[0];
        cellWeights[0] = 0;
        cellWeights[3] += cellWeights[1];
        cellWeights[1] = 0;
      }
      
      long result = 0;
      int rowStart = (posY * this.width);

      int triplet;
      if(depth != 8){
        int index = rowStart + posX;
        //unpack the RGB values, assuming 888
        triplet = (intPixels[index]&0xff0000)<<5;
        triplet |= (intPixels[index]&0xff00)<<2;
        triplet |= (intPixels[index]&0xff)>>>1;
        result += (long)triplet*cellWeights[0];
        triplet = ((intPixels[index+1])&0xff0000)<<5;
        triplet |= (intPixels[index+1]&0xff00)<<2;
        triplet |= (intPixels[index+1]&0xff)>>>1;
        result += (long)triplet*cellWeights[1];
        triplet = ((intPixels[index+width])&0xff0000)<<5;
        triplet |= ((intPixels[index+width])&0xff00)<<2;
        triplet |= ((intPixels[index+width])&0xff)>>>1;
        result += (long)triplet*cellWeights[2];
        triplet = ((intPixels[index+width+1])&0xff0000)<<5;
        triplet |= ((intPixels[index+width+1])&0xff00)<<2;
        triplet |= ((intPixels[index+width+1])&0xff)>>>1;
        result += (long)triplet*cellWeights[3];
      }

      //and pack the result:
      return ((int)result>>>8)&0xff0000 | ((int)result>>>5)&0xff00 | ((int)result>>>2)&0xff;
    }

    /**
     * Copies a run of samples starting at the 16.16 position in source, stepping by color.stepX in x
     * and color.stepY in y. It leaves source advanced past the run so the next run continues from
     * there. It reads intPixels, so the bitmap must hold 32-bit pixels.
     */
    void fillBytes(RColor color, Point source, int runLength, byte[] buffer, int offset) {
        if (color.stepY == 0) {
            int pixelOffset = (source.y >> 16) * this.width;
            //fastpath if scaling by 1 and the run stays in the row
            if(Math.abs(color.stepX - 65536) < 256 && (source.x >> 16) + runLength <= this.width) {
                int index = pixelOffset + (source.x >> 16);
                source.x += runLength * color.stepX;
                while (runLength-- > 0) {
                    buffer[offset++] = (byte)list.nearestFor(intPixels[index++]);
                }
            } else {
                while(runLength-- > 0) {
                    buffer[offset++] = (byte)list.nearestFor(intPixels[pixelOffset + (source.x >> 16)]);
                    source.x += color.stepX;
                }
            }
        } else {
            while (runLength-- > 0) {
                buffer[offset++] = (byte)list.nearestFor(intPixels[(source.y >> 16)*width + (source.x >> 16)]);
                source.x += color.stepX;
                source.y += color.stepY;
            }
        }
    }
    
    /**
     * Same as fillBytes, but stores the 32-bit values unchanged.
     */
    void fillInts(RColor color, Point source, int runLength, int[] buffer, int offset) {
        if (color.stepY == 0) {
            int pixelOffset = (source.y >> 16) * this.width;
            //fastpath if scaling by 1 and the run stays in the row
            if(Math.abs(color.stepX - 65536) < 256 && (source.x >> 16) + runLength <= this.width) {
                int index = pixelOffset + (source.x >> 16);
                source.x += runLength * color.stepX;
                while (runLength-- > 0) {
                    buffer[offset++] = intPixels[index++];
                }
            } else {
                while(runLength-- > 0) {
                    buffer[offset++] = intPixels[pixelOffset + (source.x >> 16)];
                    source.x += color.stepX;
                }
            }
        } else {
            while (runLength-- > 0) {
                buffer[offset++] = intPixels[(source.y >> 16)*width + (source.x >> 16)];
                source.x += color.stepX;
                source.y += color.stepY;
            }
        }
    }

    /**
     * Always writes from index 0 of buffer, so runLength must not exceed its length. rowBuffer is
     * static and shared by every Bitmap, so fills must not run concurrently.
     */
    private void fillRow(RColor color, Point source, int runLength, int[] buffer) {
        int offset = 0;
        if (color.stepY == 0) {
            int pixelOffset = (source.y >> 16) * width;
            for (int i = runLength; i > 0; i--) {
                buffer[offset] = intPixels[pixelOffset + (source.x >> 16)];
                offset++;
                source.x += color.stepX;
            }
        } else {
            for (int i = runLength; i > 0; i--) {
                buffer[offset] = intPixels[(source.y >> 16)*width + (source.x >> 16)];
                offset++;
                source.x += color.stepX;
                source.y += color.stepY;
            }
        }
    }

    /* sample pixels from this image
       put into the byte or ints array for [from, to) at offset off
       the type of the offset buffer is determined by the
       DisplayList model for which this operation is performed
       */
    void fill(int off, int from, int to, RColor color) {
        Point source = new Point(0, 0);
        byte[] bbuffer = list.byteBuffer;
        int[] ibuffer = list.pixelBuffer;

        /* transform the fill start point
           into bitmap coordinates */
        source.x = from << 16;  // convert to 16.16 fixed-point
        source.y = list.scanLine << 16;  // convert to 16.16 fixed-point
        color.bitmapMatrix.transform(source, source);

        int effectiveWidth = width << 16;
        int effectiveHeight = height << 16;

        // special case for clamping to edge
        if (color.type == RColor.CLIPPED_BITS) {
            int maxX = width;
            int maxY = height;
            if(color.smooth) {
                // bilinear sampling reads one pixel further
                --maxX;
                --maxY;
            }
            Point dest = new Point(0, 0);
            // handle clamped pixels at the start of the run
            int delta = to - from;
            dest.x = source.x + delta*color.stepX;
            dest.y = source.y + delta*color.stepY;
            do {
                int x = source.x >> 16;
                int y = source.y >> 16;
                // from >= to ends the loops once clamping has used up the whole run.
                if ((x >= 0 && y >= 0 && x < maxX && y < maxY) || from >= to) {
                    // have not clamped
                    // handle clamped pixels at the end of the run
                    do {
                        x = dest.x >> 16;
                        y = dest.y >> 16;
                        if ((x >= 0 && y >= 0 && x < maxX && y < maxY)
                            || from >= to) {
                            // have not clamped
                            break;
                        }
                    
                        int value;
                        if(color.smooth) {
                            value = interpolate(dest.x, dest.y);
                        } else {
                            value = pixelAt(x, y);
                        }
                        // apply color transform
                        if (color.colorTransform != null) {
                            value = color.colorTransform.apply(value);
                        }
                        if(bbuffer != null){
                            bbuffer[--to + off] = (byte)list.nearestFor(value);
                        } else{
                            ibuffer[--to + off] = value;
                        }
                        dest.x -= color.stepX;
                        dest.y -= color.stepY;
                    } while (true);
                    // Leaves the outer loop, so the remaining [from, to) is all in range and goes
                    // to the run loops below.
                    break;
                }

                int value;
                if(color.smooth) {
                    value = interpolate(source.x, source.y);
                } else {
                    value = pixelAt(x, y);
                }
                // apply color transform
                if (color.colorTransform != null) {
                    value = color.colorTransform.apply(value);
                }
                if(bbuffer != null){
                    bbuffer[from + off] = (byte)list.nearestFor(value);
                } else{
                    ibuffer[from + off] = value;
                }
                source.x += color.stepX;
                source.y += color.stepY;
                from++;
            } while (true);
        } else {
            //bring the start point into the range the bitmap is interested in
            source.x = wrap(source.x, effectiveWidth);
            source.y = wrap(source.y, effectiveHeight);
        }

        // copy samples straight into the destination,
        // otherwise go through the row buffer and the color transform
        if (color.copyDirect) {
            while (from < to) {
                // Chunks match the 256-entry rowBuffer. wrapStep may shorten a chunk further so
                // that no sample in it crosses the bitmap edge, and the loop then takes more
                // passes.
                runLength = Math.min(to - from, 256);

                source.x = wrapStep(source.x, color.stepX, effectiveWidth);
                source.y = wrapStep(source.y, color.stepY, effectiveHeight);
                if (bbuffer != null) {
                    fillBytes(color, source, runLength, bbuffer, from + off);
                } else {
                    fillInts(color, source, runLength, ibuffer, from + off);
                }
                from += runLength;
            }
        } else {
            while (from < to) {
                runLength = Math.min(to - from, 256);

                source.x = wrapStep(source.x, color.stepX, effectiveWidth);
                source.y = wrapStep(source.y, color.stepY, effectiveHeight);

                fillRow(color, source, runLength, rowBuffer);
                
                // apply color transform
                if (color.colorTransform != null) {
                    color.colorTransform.apply(rowBuffer, runLength);
                }
                
                // copy buffer to specified offset
                if (bbuffer != null) {
                  for(int i = runLength, j = from + off, k = 0; i > 0; i--, j++, k++) {
                    bbuffer[j] = (byte)list.nearestFor(rowBuffer[k]);
                  }
                } else {
                  for(int i = runLength, j = from + off, k = 0; i > 0; i--, j++, k++) {
                    ibuffer[j] = rowBuffer[k];
                  }
                }

                from += runLength;
            }
        }
    }
}
