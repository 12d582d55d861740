/*
 * Tracks where an edge crosses each scanline, as a rounded x. Call init with the first row, then
 * advance once for each later row: straight edges add a 16.16 slope, and curves step the quadratic
 * by forward differencing.
 */
package com.lanvadex.flash;

final class REdge extends Curve {
	
	// Edge kinds; they select how a crossing changes the fill windings.
	static final int TOGGLE_BOTH = 0;
	static final int TOGGLE_LEFT = 1;
	static final int WINDING = 2;
	int weight = 1;
	
	REdge nextEdge, bucketNext;
	RColor leftColor, rightColor;
	int kind;
	
	// Below are used by REdge.init and REdge.advance.
	int dx, dy;
	int ddx, ddy;
	int x, xFixed, yFixed;
	int remaining;
	
	final void init(int y) {
		if(this.straight == true) {
			// Slope in 16.16 per row; endY must differ from startY. Example: (0,0) to (10,4) gives
			// 163840, so at y = 2 xFixed is 327680 and x is 5.
			dx = ((endX - startX) << 16) / (endY - startY);
			xFixed = startX << 16;
			int dy = y - startY;
			if(dy != 0) {
				xFixed += dx * dy;
			}
			x = (xFixed + 0x00008000) >> 16;
		}else {
			int ax = startX - 2 * controlX + endX;
			int bx = 2 * (controlX - startX);
			int ay = startY - 2 * controlY + endY;
			int by = 2 * (controlY - startY);
			// k is 1/remaining in 8.24, so the derivatives carry 24 fraction bits; advance shifts
			// them right by 8 before adding them into the 16.16 positions.
			remaining = 2 * (endY - startY);
			int k = 0x01000000 / remaining;
			int k2 = (int) ((((long) k * k) >> 24));
			dx = bx * k;
			ddx = 2 * ax * k2;
			dy = by * k;
			ddy = 2 * ay * k2;
			xFixed = startX << 16;
			yFixed = startY << 16;
			x = startX;
			if(y > startY) {
				advance(y);
			}								
		}
	}
	
	final void advance(int y) {		
		if(straight == true) {			
			xFixed += dx;
			x = (xFixed + 0x00008000) >> 16;
		}else{
			y <<= 16;
			while(yFixed < y && remaining >= 0) {
				yFixed += dy >> 8;
				dy += ddy;
				xFixed += dx >> 8;
				dx += ddx;
				remaining--;
			}
			x = (xFixed + 0x00008000) >> 16;
		}
	}

}
