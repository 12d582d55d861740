/*
 * Maps RGB colours through a per-channel linear transform: each 8-bit channel is scaled by an 8.8
 * fixed-point multiplier, has an offset added, and is clamped to 0..255. Pixel runs and single
 * pixels are looked up in 256-entry tables that buildTables fills from the current coefficients,
 * so it must run after ra..bb change. Solid colours and palettes are computed directly instead. A
 * mode of zero leaves every input untouched, and every result is fully opaque.
 */
package com.lanvadex.flash;

final class ColorTransform {
    int mode;
    // per channel: multiplier (8.8 fixed point) and offset
    int ra, rb;
    int ga, gb;
    int ba, bb;

    private byte[] redTable, greenTable, blueTable;

    private DisplayList list;
    
    ColorTransform(DisplayList list) {
        this.list = list;
    }

    /**
     * Fills table[i] with (add*256 + i*mul) >> 8 by adding mul to a running 8.8 value. For
     * example, mul 256 and add 10 give 10 at index 0 and 255 at index 245. From index 246 on the
     * value passes 65535 and clamps to 0xff, while negative values clamp to 0.
     */
    private static void buildTable(int mul, int add, byte[] table) {
        int value = add << 8;
        int count = 256;
        int i = 0;
        while (count-- != 0) {
            if ((value & ~0xffff) == 0) {
                table[i++] = (byte)(value >> 8);
            } else if (value > 0) {
                table[i++] = (byte)0xff;
            } else {
                table[i++] = 0x00;
            }
            value += mul;
        }
    }

    void buildTables() {
        redTable = new byte[256];
        greenTable = new byte[256];
        blueTable = new byte[256];

        if (redTable == null || greenTable == null || blueTable == null) {
            redTable = greenTable = blueTable = null;
            return;
        }
        buildTable(ra, rb, redTable);
        buildTable(ga, gb, greenTable);
        buildTable(ba, bb, blueTable);
    }

    void apply(int pixels[], int length) {
        if (mode == 0) {
            return;
        }
        // Until buildTables has run the tables are null, so pixels pass through unchanged.
        if (redTable == null) {
            return;
        }
        for (int i = 0; i < length; i++) {
            int rgb = pixels[i];
            pixels[i] =
              0xff000000
              | ((redTable[(rgb >> 16) & 0xff] & 0xff) << 16  )
              | ((greenTable[(rgb >> 8) & 0xff] & 0xff) << 8  )
              | ((blueTable[(rgb) & 0xff] & 0xff));
        }
    }

    int apply(int color) {
        if (mode == 0) {
            return color;
        }
        if (redTable == null) {
          return color;
        }
        return 0xff000000
            | ((redTable[(color >> 16) & 0xff] & 0xff) << 16  )
            | ((greenTable[(color >> 8) & 0xff] & 0xff) << 8  )
            | ((blueTable[(color) & 0xff] & 0xff));
    }

    void transformColor(RColor color) {
        if (mode == 0) {
            return;
        }

        int srcColor = color.colorValue;

        // This is the same arithmetic the tables hold, done once per colour: red 200 with ra 128
        // and rb 20 gives 100 + 20 = 120. A result with any bit of 0xff00 set clamps to 255 when
        // positive and to 0 when negative.
        int red = (((srcColor >> 16) & 0xff) * ra >> 8) + rb;
        red = ((red & 0xff00) == 0) ? red : (red > 0) ? 0xff : 0;

        int green = (((srcColor >> 8) & 0xff) * ga >> 8) + gb;
        green = ((green & 0xff00) == 0) ? green : (green > 0) ? 0xff : 0;

        int blue = ((srcColor & 0xff) * ba >> 8) + bb;
        blue = ((blue & 0xff00) == 0) ? blue : (blue > 0) ? 0xff : 0;

        int dstColor = 0xff000000 | (red << 16) | (green << 8) | blue;
        // reset receives the opaque result together with the display list.
        color.reset(list, dstColor);
    }

    void transformPalette(RColor color) {
        // Rewrites color.table in place, so applying it twice compounds the transform.
        if (mode == 0 || color.table == null) {
            return;
        }

        int pixels[] = color.table;
        for (int i = pixels.length-1; i >= 0; i--) {
            int red = (((pixels[i] >> 16) & 0xff) * ra >> 8) + rb;
            red = ((red & 0xff00) == 0) ? red : (red > 0) ? 0xff : 0;
    
            int green = (((pixels[i] >> 8) & 0xff) * ga >> 8) + gb;
            green = ((green & 0xff00) == 0) ? green : (green > 0) ? 0xff : 0;
    
            int blue = ((pixels[i] & 0xff) * ba >> 8) + bb;
            blue = ((blue & 0xff00) == 0) ? blue : (blue > 0) ? 0xff : 0;

            pixels[i] = 0xff000000 | (red << 16) | (green << 8) | blue;
        }
    }
}
