package com.lanvadex.flash;

import java.awt.Point;

/**
 * Horizontal span [startX, endX) covered by the same set of fills, kept in a linked list.
 */
final class RRun {

	static final int MAX_FILLS = 4;

	// X coordinates where this run starts and ends.
	int startX, endX;
	// Table of active colors, up to MAX_FILLS.
	RColor[] colors = new RColor[MAX_FILLS];

	// Number of used items in colors.
	int count;
	// Flag set iff there might be a non-NONE RColor type.
	boolean hasSpecial;
	// Set while every color added is the same one, so the sum
	// is just a multiple of its packed value.
	boolean uniform = true;

	// Adds the indicated fill to the combination at this pixel.
	final void add(RColor color) {
		
		// There is no bound check: a fifth add throws ArrayIndexOutOfBoundsException.
		colors[count++] = color;
		// On the first add, color is compared with itself, so uniform stays true.
		if (color != colors[0]) {
			uniform = false;
		}
		if (color.type != RColor.NONE) {
			hasSpecial = true;
		}
	}

	// Returns a pixel value that is the weighted sum of all
	// fills active at this location.
	final long sum(int x, int y) {
		if (hasSpecial) {
			// General case of adding up RColors.

			long sum = 0;
			RColor prev = null;
			long m = 0;
			for (int i = 0; i < count; i++) {
				RColor q = colors[i];
				if (q.type != RColor.NONE) {
					// Consecutive entries with the same special fill reuse the sample m, so it is
					// computed only once.
					if (prev != q) {
										
						switch (q.type) {
						case RColor.RAMP: {
							Point mp = new Point(x << 8, y << 8);
							// Compute position for sampling gradient.
							q.matrix.transform(mp);
							// The gradient matrix works on 8.8 input. Example: mp.x 0 gives u 128,
							// the middle of the table.
							int u = (mp.x >> 15) + 128;
							// Clamp to gradient size, which is scale invarient
							if (u > 256) {
								u = 256;
							} else if (u < 0) {
								u = 0;
							}					
							// Get pixel value from cache.
							int sample = q.table[u];
							
							// Remember source color for reuse.
							prev = q;
							// Unpacks the sample into the same 16-bit lanes as RColor.packed.
							long rr = sample & 0xff000000L;
							long gg = sample & 0x00ff0000L;
							long bb = sample & 0x0000ff00L;
							long aa = sample & 0x000000ffL;
							// Scale source to 16-bits blend into sum.
							m = (rr << 24)
									| (gg << 16)
									| (bb << 8)
							| (aa);
						
							break;
						}
						case RColor.RADIAL_RAMP: {
							 Point mpp = new Point(x<<8, y<<8);
							 q.matrix.transform(mpp);
							 // Distance from the gradient centre selects the entry.
							 int circRamp = Matrix.hypot(mpp.x,mpp.y)>>14;
							 if(circRamp>256)
							 	circRamp =256;
							 int circSample = q.table[circRamp];
							 long rr = circSample& 0xff000000L;
							 long gg = circSample& 0x00ff0000L;
							 long bb = circSample& 0x0000ff00L;
							 long aa = circSample& 0x000000ffL;
							 m = (rr << 24)
												| (gg << 16)
												| (bb << 8)
										| (aa);
							 prev=q;
							 break;
						}
						case RColor.BITS:
						case RColor.TILED_BITS:
						case RColor.CLIPPED_BITS: {
							int trgX, trgY;
							int sample;
							Bitmap bits = (Bitmap)q.source;
							Point out = new Point(x << 16, y << 16);
							// Compute position for sampling bitmap.							
							q.bitmapMatrix.transform(out);
							// Smooth sampling is offset by 0x8000 (half a pixel in 16.16). Tiled
							// and plain bitmaps wrap their coordinates instead.
							if (q.type == RColor.CLIPPED_BITS) {								
								if(q.smooth) {	
									sample = bits.interpolate(out.x - 0x00008000, out.y - 0x00008000);					
								}else {
									
									trgX = out.x >> 16;
									trgY = out.y >> 16;		
									sample = bits.pixelAt(trgX , trgY );
									
								}
								long rr = sample & 0xff000000L;
								long gg = sample & 0x00ff0000L;
								long bb = sample & 0x0000ff00L;
								long aa = sample & 0x000000ffL;
								// Scale source to 16-bits blend into sum.
								m = (rr << 24)
										| (gg << 16)
										| (bb << 8)
								| (aa);
								
							} else {
								trgX = Bitmap.wrap(out.x >> 16, bits.width);
								trgY = Bitmap.wrap(out.y >> 16, bits.height);	
								sample = bits.pixelAt(trgX, trgY);
								long rr = sample & 0xff000000L;
								long gg = sample & 0x00ff0000L;
								long bb = sample & 0x0000ff00L;
								long aa = sample & 0x000000ffL;
								// Scale source to 16-bits blend into sum.
								m = (rr << 24)
										| (gg << 16)
										| (bb << 8)
								| (aa);
								
							}
							prev = q;
							break;
						}
						// Other types leave m unchanged, so the previous sample, or 0, is added.
						default:
							break;
						}
					}
					
					// Up to MAX_FILLS 8-bit channels fit in each 16-bit lane.
					sum = (sum+m);
					
				} else {
					sum = (sum+q.packed);	
				}
			}
			
			return sum;
				
			
		} else if (uniform) {		
			// Gives the same value as the general line below.
			if(count==4)
				return 4*colors[0].packed;
			return count * colors[0].packed;
				
		} else {
			// Special case of all NONEs.
			// Therefore count > 1.

			long sum = 0;
			for (int i = 0; i < count; i++) {
				sum = sum + (colors[i].packed);
			}
			return sum ;
		}
	}

	// Splits this run at x and returns the new run to its right.
	final RRun split(DisplayList dl, int x) {

		// Reuses a run from the free list when one is available.
		RRun q = dl.freeRuns;
		if (q != null) {
			dl.freeRuns = q.next;
		} else {
			q = new RRun();
		}

		q.startX = x;
		q.endX = endX;
		// The new run takes [x, old endX) and this run keeps [startX, x). x should lie inside the
		// run.
		endX = x;
		q.next = next;
		next = q;
		// Both halves start with the same fill set and flags.
		q.colors[0] = colors[0];
		q.colors[1] = colors[1];
		q.colors[2] = colors[2];
		q.colors[3] = colors[3];
		q.count = count;
		q.hasSpecial = hasSpecial;
		q.uniform = uniform;
		return q;
	}

	// List structure and scalar data.
	RRun next;

}
