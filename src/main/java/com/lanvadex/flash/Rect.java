/*
 * Integer bounding box in which xMin set to Integer.MIN_VALUE marks it empty; union and include
 * grow it, and intersects and contains test inclusively against its edges.
 */
package com.lanvadex.flash;

import java.awt.Point;

final class Rect {
	
	Rect() {
		xMin = Integer.MIN_VALUE;
		xMax = Integer.MIN_VALUE;
		yMin = Integer.MIN_VALUE;
		yMax = Integer.MIN_VALUE;
	}
	
	Rect(Rect src) {
		xMin = src.xMin;
		yMin = src.yMin;
		xMax = src.xMax;
		yMax = src.yMax;
	}
	
	/**
	 * Sorts each pair, so (10, 0, 2, 5) yields xMin 2, xMax 10, yMin 0, yMax 5.
	 */
	Rect(int x0, int y0, int x1, int y1) {
		if(x0 < x1) {
			xMin = x0;
			xMax = x1;
		}
		else {
			xMin = x1;
			xMax = x0;
		}
		if(y0 < y1) {
			yMin = y0;
			yMax = y1;
		}
		else {
			yMin = y1;
			yMax = y0;
		}	
	}	
	
	final void union(Rect r) {
		// An empty r adds nothing, and an empty box takes r's corners outright rather than mixing
		// them with the MIN_VALUE markers.
		if(r.xMin != Integer.MIN_VALUE) {			
			if(xMin == Integer.MIN_VALUE) {
				xMin = r.xMin;
				xMax = r.xMax;
				yMin = r.yMin;
				yMax = r.yMax;
			}
			else {
				xMin = Math.min(xMin, r.xMin);
				xMax = Math.max(xMax, r.xMax);
				yMin = Math.min(yMin, r.yMin);
				yMax = Math.max(yMax, r.yMax);
			}
		}
	}
	
	final void include(Point p2) {
		if(xMin == Integer.MIN_VALUE) {
			xMin = p2.x;
			xMax = p2.x;
			yMin = p2.y;
			yMax = p2.y;
		}
		else {
			// Only one side per axis can move, since min never exceeds max once a point is in.
			if(p2.x < xMin) {
				xMin = p2.x;
			}
			else if(p2.x > xMax) {
				xMax = p2.x;
			}
			if(p2.y < yMin) {
				yMin = p2.y;
			}
			else if(p2.y > yMax) {
				yMax = p2.y;
			}
		}
	}
	
	final boolean intersects(Rect r) {
		if(xMin <= r.xMax 
		    && r.xMin <= xMax
			&& yMin <= r.yMax
			&& r.yMin <= yMax) {
			return true;
		}
		return false;
	}
	
	final boolean contains(Point p2) {
		if(xMin <= p2.x && p2.x <= xMax
		   && yMin <= p2.y && p2.y <= yMax) {
			return true;
		}
		return false;		
	}
	
	int xMin, yMin, xMax, yMax;

}
