package com.lanvadex.flash;

/**
 * A fill: a solid color, a gradient ramp or a bitmap, selected by type.
 */
final class RColor {

	static final int NONE = 0x00;
	static final int RAMP = 0x10;
	static final int RADIAL_RAMP = 0x12;
	static final int BITS = 0x40;
	static final int CLIPPED_BITS = 0x41;
	static final int TILED_BITS = 0x42;

	RColor(DisplayList dl, int rgba) {
		type = NONE;
		colorValue = rgba;
		if(dl.byteMode) {
			paletteIndex = (byte) dl.nearestFor(colorValue);
		}
		// Spread each 8-bit channel into its own 16-bit lane.
		packed = (colorValue & 0xff000000L) << 24;
		packed |= (colorValue & 0x00ff0000L) << 16;
		packed |= (colorValue & 0x0000ff00L) << 8;
		packed |= colorValue & 0x000000ffL;
	}

	RColor(DisplayList dl, int type, int n, int[] colors, int[] ratios,
			Matrix localMatrix, Matrix matrix) {

		this.type = type;

		// NOTE: gradient matrix has 8.8 translation components.
		Matrix m = new Matrix(matrix);

		// Divide by 4 in low precision mode.
		if (dl.scaled) {
			m.scaleX /= 4;
			m.scaleY /= 4;
			m.skewY /= 4;
			m.skewX /= 4;
			m.tx /= 4;
			m.ty /= 4;
		}

		Matrix lm = new Matrix(localMatrix);

		// Translations are moved to 8.8, as the note above requires, before the multiply and the
		// invert.
		m.tx <<= 8;
		m.ty <<= 8;
		lm.tx <<= 8;
		lm.ty <<= 8;

		// Maps object space back into gradient space.
		this.matrix = Matrix.multiply(lm, m).invert();
		// Lookup table for gradient fill parameter.
		table = new int[257];
		int r0 = 0;
		int r1 = ratios[0];
		int c1;
		int c0 = c1 = colors[0];
		int stop = 1;
		for (int i = 0; i <= 256; i++) {
			// Move on to the next pair of stops once past r1.
			if (i > r1) {
				r0 = r1;
				c0 = c1;
				if (stop < n && stop < ratios.length && stop < colors.length) {
					r1 = ratios[stop];
					c1 = colors[stop];
					stop++;
				} else {
					r1 = 256;
				}
			}

			// Blend between adjacent ratios and colors.
			int w0 = (r1 - i) / 8;
			int w1 = (i - r0) / 8;
			int sum = w0 + w1;

			if (sum > 0) {
				int b = (((c0 >> 16) & 0x000000ff) * w0 + ((c1 >> 16) & 0x000000ff)
						* w1)
						/ sum;
				int g = (((c0 >> 8) & 0x000000ff) * w0 + ((c1 >> 8) & 0x000000ff)
						* w1)
						/ sum;
				int r = ((c0 & 0x000000ff) * w0 + (c1 & 0x000000ff) * w1) / sum;
				// Alpha is forced to 0xff; the other three channels keep their bit positions from
				// the input color.
				int argb = 0xff000000 | b << 16 | g << 8 | r;
				table[i] = argb;
			} else {
				table[i] = c0;
			}

		}

	}

	void reset(DisplayList dl, int rgba) {
		type = NONE;
		colorValue = rgba;
		if(dl.byteMode) {
			paletteIndex = (byte) dl.nearestFor(colorValue);
		}
		packed = (colorValue & 0xff000000L) << 24;
		packed |= (colorValue & 0x00ff0000L) << 16;
		packed |= (colorValue & 0x0000ff00L) << 8;
		packed |= colorValue & 0x000000ffL;
	}

	int id;
	int winding;
	int colorValue;
	int type;
	int stepX;
	RColor next;
	int stepY;
	// Inverse gradient matrix.
	Matrix matrix;
	ColorTransform colorTransform;
	boolean copyDirect;
	boolean prepared;
	Object source;
	boolean mark;
	int[] table;
	long packed;
	byte paletteIndex;
	Matrix bitmapMatrix;
	boolean smooth;

}
