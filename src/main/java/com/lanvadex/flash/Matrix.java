package com.lanvadex.flash;

import java.awt.Point;

/**
 * Fixed-point 2D affine matrix. Scale and skew fields are 16.16, so 65536 means 1.0; tx and ty are
 * plain twips.
 */
final class Matrix {
   
    Matrix(){
    	// create an identity matrix
    	scaleX = 65536;
    	scaleY = 65536;	    	
    }
	
    // Constructs a new Matrix as a copy of src.
    Matrix(Matrix src) {
    	scaleX = src.scaleX;
    	skewY = src.skewY;
    	skewX = src.skewX;
    	scaleY = src.scaleY;
    	tx = src.tx;
    	ty = src.ty;
    }
	
	// Applies the Flash matrix to a twip value and
	// return the resulting twip.
	final void transform(Point src, Point dst) {
		// Products are widened to long so no int overflow occurs, and adding 0x8000 before >>16
		// rounds to nearest. Example: scaleX 98304 (1.5) and x 3 give (294912 + 32768) >> 16 = 5.
		int x = tx 
		+ (int) (((long) scaleX * src.x + 0x8000) >> 16);
		if(skewX != 0) {
			x += (int) (((long) skewX * src.y + 0x8000) >> 16);
		}
		int y = ty
		+ (int) (((long) scaleY * src.y + 0x8000) >> 16);
		if(skewY != 0) {
			y += (int) (((long) skewY * src.x + 0x8000) >> 16);
		}
		// Both results are computed before either is stored, so src and dst may be the same Point.
		dst.x = x;
		dst.y = y;
	}
	
	// Applies the Flash matrix to a twip value and
	// return the resulting twip.
	final void transform(Point p) {		
		// In-place form. p.x and p.y are both read before either is overwritten.
		int x = tx 
				  + (int) (((long) scaleX * p.x + 0x8000) >> 16);
		if(skewX != 0) {
			x += (int) (((long) skewX * p.y + 0x8000) >> 16);
		}
		int y = ty
		          + (int) (((long) scaleY * p.y + 0x8000) >> 16);
		if(skewY != 0) {
			y += (int) (((long) skewY * p.x + 0x8000) >> 16);
		}
		p.x = x;
		p.y = y;
	}

	/**
	 * Replaces the whole matrix with a pure scale; skew and translation are cleared.
	 */
	final void setScale(int x, int y) {
		scaleX = x;
		scaleY = y;
		skewX = skewY = tx = ty = 0;
	}
	
	// Applies the Flash matrix to a twip vector and
	// return the resulting twip.
	final void deltaTransform(Point p) { 		
		// Same as transform but without tx and ty, for vectors and lengths.
		int x = (int) (((long) scaleX * p.x + 0x8000) >> 16);
		if(skewX != 0) {
			x += (int) (((long) skewX * p.y + 0x8000) >> 16);
		}		
		int y = (int) (((long) scaleY * p.y + 0x8000) >> 16);
		if(skewY != 0) {
			y += (int) (((long) skewY * p.x + 0x8000) >> 16);
		}
		
		p.x = x;
		p.y = y;
	}
	
	// Applies the Flash matrix to a twip rectangle and
	// return the twip bounding box that encloses
	// the resulting quadrilateral.
	final Rect transform(Rect bounds) {
		Rect newBounds = new Rect();
		// An empty Rect (xMin is MIN_VALUE) gives an empty result instead of transforming the
		// sentinel.
		if(bounds.xMin != Integer.MIN_VALUE) {
			// All four corners are visited, because under skew any corner can become an extreme.
			Point p = new Point(bounds.xMin, bounds.yMin);
			Point p2 = new Point(0,0);
			transform(p, p2);
			newBounds.include(p2);
			p.x = bounds.xMax;
			transform(p, p2);
			newBounds.include(p2);
			p.y = bounds.yMax;
			transform(p, p2);
			newBounds.include(p2);
			p.x = bounds.xMin;
			transform(p, p2);
			newBounds.include(p2);
		}
		return newBounds;
	}
	
	// Given a length, applies the scale of the
	// current matrix and returns the scaled length.
	// A positive length will never scale to zero.
	int scale(int a) {
		// The diagonal (a, a) lets both axes and skew contribute. For the identity the result is
		// about a.
		Point p = new Point(a, a);
		deltaTransform(p);
		
		// We approximate the hypotenuse of (p.x, p.y), divided by sqrt(2).
		int scaled = (int) (((long) 46341 * hypot(p.x, p.y) + 0x8000) >> 16);
		// Positive lengths are kept at least 1 pixel; zero and negative lengths pass through
		// unchanged.
		if(a > 0) {
			scaled = Math.max(1, scaled);
		}
		
		return scaled;
	}	

	// Generates a new Matrix that is the inverse of
	// the current Flash matrix.
	final Matrix invert() {
		Matrix m = new Matrix();

		// Without skew each axis inverts on its own: 2^32 / scale is 1/scale in 16.16, so 131072
		// (2.0) becomes 32768 (0.5). A zero scale maps to Integer.MAX_VALUE instead of dividing by
		// zero.
		if(skewY == 0 && skewX == 0) {
			
			m.scaleX = scaleX != 0 ? (int) (0x100000000L / scaleX) : Integer.MAX_VALUE;
			m.scaleY = scaleY != 0 ? (int) (0x100000000L / scaleY) : Integer.MAX_VALUE;
			m.tx = -(int) (((long) m.scaleX * tx + 0x8000) >> 16);
			m.ty = -(int) (((long) m.scaleY * ty + 0x8000) >> 16);
		}
		else {
			
	        // Determinant in floating point. When it is zero, m is returned as the identity.
	        double x = (scaleX / 65536.0)
	        * (scaleY / 65536.0)
	            - (skewY / 65536.0) * (skewX / 65536.0);
	        if(x != 0) {
		        x = 1 / x;
		        m.scaleX =  (int) ((scaleY / 65536.0) * x * 65536.0);
		        m.skewY =  -(int) ((skewY / 65536.0) * x * 65536.0);
		        m.skewX = -(int) ((skewX / 65536.0) * x * 65536.0);
		        m.scaleY = (int) ((scaleX / 65536.0) * x * 65536.0);
		        // The inverse translation is the inverse linear part applied to (tx, ty), negated.
		        // m.tx and m.ty are still zero here, so only the linear part matters.
		        Point p = new Point(tx, ty);
		        m.deltaTransform(p);
		        m.tx = -p.x;
		        m.ty = -p.y;
	        }
		}
		
		return m;
	}

	// Returns the matrix the would result from
	// a series of two consecutive transformations
	// by a and b.
	static final Matrix multiply(Matrix a, Matrix b) {

		// The result applies a first and then b: a.tx is scaled by b before b.tx is added.
		Matrix c = new Matrix();

		c.scaleX = (int) (((long) a.scaleX * b.scaleX + 0x8000) >> 16);
		c.scaleY = (int) (((long) a.scaleY * b.scaleY + 0x8000) >> 16);
		c.tx = (int) (((long) a.tx * b.scaleX + 0x8000) >> 16)
				+ b.tx;
		c.ty = (int) (((long) a.ty * b.scaleY + 0x8000) >> 16)
				+ b.ty;

				
		// Cross terms are needed only when either operand has skew. Otherwise the scale and
		// translation products above are already complete.
		if (a.skewY != 0 || a.skewX != 0 || b.skewY != 0
				|| b.skewX != 0) {
			
			c.scaleX += (int) (((long) a.skewY * b.skewX + 0x8000) >> 16);
			c.scaleY += (int) (((long) a.skewX * b.skewY + 0x8000) >> 16);
			c.skewY = (int) (((long) a.scaleX * b.skewY + 0x8000) >> 16)
					+ (int) (((long) a.skewY * b.scaleY + 0x8000) >> 16);
			c.skewX = (int) (((long) a.skewX * b.scaleX + 0x8000) >> 16)
					+ (int) (((long) a.scaleY * b.skewX + 0x8000) >> 16);
			c.tx += (int) (((long) a.ty * b.skewX + 0x8000) >> 16);
			c.ty += (int) (((long) a.tx * b.skewY + 0x8000) >> 16);
		}

		return c;
	}

	/**
	 * Integer.MIN_VALUE is returned unchanged, since negating it overflows.
	 */
	static final int abs(int a) {
		return a > 0 ? a : -a;
	}

	/**
	 * Approximates sqrt(x*x + y*y) as x + y - min/2. Example: (3, 4) gives 7 - 1 = 6.
	 */
	static final int alphaMaxLength(int x, int y) {
		x = x > 0 ? x : -x;
		y = y > 0 ? y : -y;
		return x + y - ((x < y ? x : y) >> 1);
	}


	/**
	 * hypot reads entries at indices up to 65.
	 */
	private static final int[] hypotTable = { 1073741824, 1073872888,
			1074265984, 1074920825, 1075836932, 1077013639,
			1078450093, 1080145258, 1082097918, 1084306681,
			1086769986, 1089486107, 1092453157, 1095669100,
			1099131748, 1102838780, 1106787739, 1110976045,
			1115401003, 1120059807, 1124949552, 1130067241,
			1135409791, 1140974043, 1146756771, 1152754686,
			1158964447, 1165382668, 1172005924, 1178830760,
			1185853694, 1193071229, 1200479854, 1208076055,
			1215856315, 1223817123, 1231954981, 1240266402,
			1248747921, 1257396097, 1266207514, 1275178788,
			1284306569, 1293587545, 1303018442, 1312596028,
			1322317116, 1332178565, 1342177280, 1352310217,
			1362574382, 1372966831, 1383484673, 1394125071,
			1404885240, 1415762448, 1426754019, 1437857331,
			1449069814, 1460388955, 1471812291, 1483337417,
			1494961978, 1506683672, 1518500250, 1518500250,
	};

	// Fast, reasonably accurate hypotenuse calculator.
	//
	// The ratio of the smaller to the larger argument, in 16.16, selects
	// a table entry by its high bits; the low ten bits interpolate linearly
	// between neighbouring entries. The result is scaled by the larger argument.
	//
	static final int hypot(int a, int b) {
		a = a > 0 ? a : -a;
		b = b > 0 ? b : -b;
		
		int t;
		if (a > b) {
			t = a;
			a = b;
			b = t;
		} // a is smaller of the two
		// Both inputs zero: return before dividing by b.
		if (b == 0) {
			return 0;
		}
		
		// a <= b here, so the 16.16 ratio lies in 0..65536. Example: a == b gives 65536, which is
		// index 64 with zero interpolation weight.
		int table_index = (b != 0) ? (int) (((long) a << 16) / b) : Integer.MAX_VALUE;
		int linear_interp = (table_index & 0x003ff) << 6; // int between 0 and 65536
		table_index >>=10; // int between 0 and 64
		// Blends two neighbouring entries by the 16-bit weight. The >>14 brings the result to a
		// 16.16 factor applied to b below.
		t = ((int) (((long) (0x10000 - linear_interp) * hypotTable[table_index] + 0x8000) >> 16)
				+ (int) (((long) linear_interp * hypotTable[table_index + 1] + 0x8000) >> 16)) >> 14;

		return (int) (((long) b * t + 0x8000) >> 16);
	}

	// Members of Matrix.
	
	// A "Fixed16_16".
	int scaleX, skewY;
	// A "Fixed16_16".
	int skewX, scaleY;
	// In twips.
	int tx, ty;

}
