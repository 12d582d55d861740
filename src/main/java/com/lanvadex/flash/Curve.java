/*
 * Holds a quadratic Bézier segment as start, control and end points, and stores a straight line
 * with its control at the midpoint of its ends so one code path serves both. split cuts a segment
 * in two at a 16.16 parameter, and flatness measures how far the control lies from the chord's
 * midpoint. crossings counts passes across a horizontal ray from a point towards larger x, halving
 * the segment until each piece can be judged by its chord.
 */
package com.lanvadex.flash;

import java.awt.Point;

class Curve {
    int startX;
    int startY;
    int controlX;
    int controlY;
    int endX;
    int endY;
    boolean straight = false;

    Curve() {}

    Curve(Curve curve) {
        startX = curve.startX;
        startY = curve.startY;
        endX = curve.endX;
        endY = curve.endY;
        controlX = curve.controlX;
        controlY = curve.controlY;
        straight = curve.straight;
    }

    final void set(Point start, Point end) {
        startX = start.x;
        startY = start.y;
        endX = end.x;
        endY = end.y;
        // Halving start plus end puts the control on the chord, so the offset that flatness
        // measures is zero.
        controlX = (startX + endX) / 2;
        controlY = (startY + endY) / 2;
        straight = true;
    }

    final void set(Point start, Point control, Point end) {
        startX = start.x;
        startY = start.y;
        endX = end.x;
        endY = end.y;
        controlX = control.x;
        controlY = control.y;
        straight = false;
    }

    // subdivide this curve into two parts
    // at given parameter value (16.16 fixed point), return part from
    // param to end; this curve keeps the part up to param
    final Curve split(int param) {
        // One de Casteljau step: new controls sit at param along start-to-control and
        // control-to-end, and the shared end sits at param between them. With param 32768 and x
        // values 0, 100, 200, the halves become 0, 50, 100 and 100, 150, 200.
        Curve subParts = new Curve();

        subParts.endX = endX;
        subParts.endY = endY;

        // rounded 16.16 fixed-point multiplies by param
        subParts.controlX =
            endX - controlX;
        subParts.controlX =
            (int) ((long) param * subParts.controlX + 32768L >> 16);
        subParts.controlX += controlX;
        subParts.controlY =
            endY - controlY;
        subParts.controlY =
            (int) ((long) param * subParts.controlY + 32768L >> 16);
        subParts.controlY += controlY;

        controlX = controlX - startX;
        controlX = (int) ((long) param * controlX + 32768L >> 16);
        controlX += startX;
        controlY = controlY - startY;
        controlY = (int) ((long) param * controlY + 32768L >> 16);
        controlY += startY;

        endX = subParts.controlX - controlX;
        endX = (int) ((long) param * endX + 32768L >> 16);
        endX += controlX;
        endY = subParts.controlY - controlY;
        endY = (int) ((long) param * endY + 32768L >> 16);
        endY += controlY;
        subParts.startX = endX;
        subParts.startY = endY;
        subParts.straight = straight;

        return subParts;
    }

   final int flatness() {
        return Matrix.alphaMaxLength(controlX - (startX + endX) / 2,
                                      controlY - (startY + endY) / 2);
    }

   final int crossings(Point aPoint, int recurCount) {

        // The box starts from the two ends and is widened to take in the control point, which
        // bounds the whole curve.
        Rect bounds = new Rect(startX, startY, endX, endY);

        if (controlX < bounds.xMin) {
            bounds.xMin = controlX;
        } else if (controlX > bounds.xMax) {
            bounds.xMax = controlX;
        }

        if (controlY < bounds.yMin) {
            bounds.yMin = controlY;
        } else if (controlY > bounds.yMax) {
            bounds.yMax = controlY;
        }

        /* totally left of point, or not spanning the point's row */
        if (bounds.xMax < aPoint.x
         || bounds.yMin > aPoint.y
         || bounds.yMax <= aPoint.y) {
            return 0;
        }

       /* bounding rectangle straddles horizontal line */

       if (!bounds.contains(aPoint)
              || recurCount >= 12
              || Matrix.alphaMaxLength(bounds.xMax - bounds.xMin,
                                    bounds.yMax - bounds.yMin) <= 4) {
           // bounding rectangle small enough,
           // use straight line divider
           // bounding rectangle not stradling, so use this as test line

           int y1;
           int y2;

           y1 = startY;
           y2 = endY;

           // A horizontal chord cannot cross the ray.
           if (y1 == y2) {
               // skip horizontal segments
               return 0;
           }

           if (y1 > y2) {
               int t = y1;
                  y1 = y2;
                  y2 = t;
           }

           // The range includes the smaller y and excludes the larger, so a row through a joint
           // where the path keeps rising or falling is counted once.
           if (aPoint.y >= y1 && aPoint.y < y2) {
               return 1;
           }
           return 0;
        }

        /* subdivide into two parts */
        Curve subParts = new Curve(this);

        // Halves at 0.5: subParts keeps the first half and newPart the second, and recurCount caps
        // the recursion at 12 levels.
        Curve newPart = subParts.split(32768);

        recurCount++;
        return
            subParts.crossings(aPoint, recurCount)
            + newPart.crossings(aPoint, recurCount);
    }
}
