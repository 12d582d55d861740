/*
 * Keeps the placed display objects of a movie, rasterizes them with a scanline renderer and hands
 * the rows to a single ImageConsumer. Objects sit in a newest-first list and are placed through
 * their own matrix and then the view matrix from fit. Adds, removes and view changes grow a dirty
 * rectangle, and produce repaints only that area unless a full frame is asked for. Objects whose
 * character type is 2 read child records from the player's data and add or remove children as
 * their state bits change. setActive, findObjectAt and hitTest read the same records. produce
 * relies on setColorModel or setSize having set the size and a pixel buffer first.
 */
package com.lanvadex.flash;

import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;

/**
 * Holds one consumer at a time: addConsumer replaces the previous one instead of keeping a list,
 * and all drawing happens inside produce under this object's lock.
 */
final class DisplayList implements ImageProducer {
    /**
     * View matrix applied after each object's own matrix; fit replaces it only when the fitted
     * result differs.
     */
    private Matrix matrix;
    /**
     * Frame used for the background fill in produce; 0 skips that fill, and -1 is set at
     * construction and by a shallow clearObjects.
     */
    private int frameId;
    /**
     * Depth of the last accepted setFrame call; lower depths are ignored until clearObjects runs
     * while this is 1 or less.
     */
    private int frameDepth;
    /**
     * When true, object bounds, dirty rect and edges use a grid four times the pixel size, and
     * each output row is averaged from four subrows.
     */
    boolean scaled;
    /**
     * Area to repaint, in the same grid as object bounds; all four sides at Integer.MIN_VALUE mean
     * nothing is dirty.
     */
    private Rect dirtyRect;
    /**
     * Linked through next with the newest object first, since addObject prepends.
     */
    private SObject objects;
    private Flash flash;
    SObject activeObject;
    /**
     * Together with activeId, the state and id last given to setActive; addObject uses them to
     * restore that state when an object with the same id is placed again.
     */
    int activeState;
    private int activeId;
    /**
     * True for an indexed color model, where output goes to byteBuffer as palette indices instead
     * of to pixelBuffer.
     */
    boolean byteMode;
    ColorModel colorModel;
    int width;
    int height;
    /**
     * Pixel rectangle being repainted; clipScaled is the same area in the scaled grid, or the same
     * object when not scaled.
     */
    private Rect clip;
    private Rect clipScaled;
    /**
     * Length of whichever buffer is in use; rowsPerFlush is derived from it.
     */
    private int bufferLength;
    /**
     * Added to an absolute x to get the buffer index of that pixel in the current row.
     */
    private int bufferOffset;
    byte byteBuffer[];
    int pixelBuffer[];
    /**
     * X where the span of currentColor began; the span is drawn once a different color takes the
     * top.
     */
    private int colorStartX;
    private RColor currentColor;
    /**
     * Colors currently switched on along the scanline, linked through next; a color's mark flag is
     * set while it is in this list.
     */
    private RColor colorList;
    /**
     * Edges crossing the current scanline, sorted by x; only the first activeEdgeCount entries are
     * live.
     */
    private REdge activeEdges[];
    private int activeEdgeCount;
    private int activeEdgesCapacity;
    /**
     * Edges waiting to start, one chain per row indexed by start row minus clipScaled.yMin, linked
     * through bucketNext.
     */
    private REdge edgeBuckets[];
    private int bucketCount;
    private int scanY;
    /**
     * Output pixel row being written: scanY itself when unscaled, scanY / 4 when scaled.
     */
    int scanLine;
    /**
     * Head of the run list for the current output row in scaled mode; runTail is where fillRuns
     * resumes its search within the current subrow.
     */
    private RRun currentRun;
    private RRun runTail;
    /**
     * Runs kept for reuse from one output row to the next within a single produce call.
     */
    RRun freeRuns;
    /**
     * Color sum for the partly covered pixel at accumIndex, with each channel in its own 16-bit
     * lane of the long; accumCount is only tested for being nonzero.
     */
    private long accum;
    private int accumIndex;
    private int accumCount;
    private int spanWidth;
    /**
     * Output row at which the next flushRows call places its first buffered row.
     */
    private int outY;
    private int rowsBuffered;
    private int rowsPerFlush;
    /**
     * Set when an indexed model has too many white entries and RGB output is used instead; produce
     * then repaints full-width rows.
     */
    boolean tooManyColors = false;
    ImageConsumer consumer;
    /**
     * True until the current consumer has been sent dimensions, color model and hints.
     */
    boolean dimensionsPending;
    private int mapSize;
    private int palette[];
    /**
     * Palette index per color cell, indexed by the top four bits of red, green and blue.
     */
    private byte nearestIndex[];
    /**
     * Cells of nearestIndex not yet assigned while buildNearest runs.
     */
    private int remaining;
    /**
     * Best distance found so far per cell during buildNearest; 50000 marks an unassigned cell, and
     * the array is dropped when the build ends.
     */
    private int bestDistance[];

    DisplayList(Flash flash) {
        matrix = new Matrix();
        frameId = -1;
        scaled = false;
        dirtyRect = new Rect();
        this.flash = flash;
    }

    void clearObjects() {
        // Each removed object's area must be repainted, so its bounds are added to the dirty rect
        // before the list is dropped.
        for(SObject object = objects; object != null; object = object.next)
            dirtyRect.union(object.bounds);

        objects = null;
        activeObject = null;
        // At depth 1 or less the frame is forgotten too, so the next setFrame at any depth is
        // accepted; a deeper clear keeps both the frame and its depth.
        if(frameDepth <= 1) {
            frameId = -1;
            frameDepth = 0;
        }
    }

    synchronized void fit(Rect rect, boolean scale, int mode, boolean redraw) {
        // Target area in the same grid as object bounds: the pixel size, times four when scaled.
        Rect view = new Rect(0, 0, width, height);
        if(scale) {
            view.xMax *= 4;
            view.yMax *= 4;
        }
        Matrix fitMatrix = new Matrix();
        // Scales are 16.16 fixed point, view size over rect size, with both sizes at least 16 so
        // the division never sees zero; a 400-unit view over an 8000-unit rect gives (400 << 16) /
        // 8000 = 3276, about 0.05.
        int viewSize = Math.max(view.xMax - view.xMin, 16);
        int rectSize = Math.max(rect.xMax - rect.xMin, 16);
        fitMatrix.scaleX = rectSize != 0 ? (int)(((long)viewSize << 16) / rectSize) : Integer.MAX_VALUE;
        viewSize = Math.max(view.yMax - view.yMin, 16);
        rectSize = Math.max(rect.yMax - rect.yMin, 16);
        fitMatrix.scaleY = rectSize != 0 ? (int)(((long)viewSize << 16) / rectSize) : Integer.MAX_VALUE;
        // low bits of mode: 1 fills the view, anything else fits inside it
        switch(mode & 0xf) {
        case 0:
        default:
            // The smaller scale on both axes keeps the whole rect inside the view.
            fitMatrix.scaleX = fitMatrix.scaleY = Math.min(fitMatrix.scaleX, fitMatrix.scaleY);
            break;

        case 1:
            // The larger scale on both axes covers the whole view and crops the rect on one axis.
            fitMatrix.scaleX = fitMatrix.scaleY = Math.max(fitMatrix.scaleX, fitMatrix.scaleY);
            break;
        }
        int srcX;
        int dstX;
        // Bits 0x10 and 0x20 pin the left or the right edges of rect and view together, and with
        // neither bit set their centers are matched; 0x40 and 0x80 do the same for top and bottom.
        if((mode & 0x10) != 0) {
            srcX = rect.xMin;
            dstX = view.xMin;
        } else
        if((mode & 0x20) != 0) {
            srcX = rect.xMax;
            dstX = view.xMax;
        } else {
            srcX = (rect.xMin + rect.xMax) / 2;
            dstX = (view.xMin + view.xMax) / 2;
        }
        int srcY;
        int dstY;
        if((mode & 0x40) != 0) {
            srcY = rect.yMin;
            dstY = view.yMin;
        } else
        if((mode & 0x80) != 0) {
            srcY = rect.yMax;
            dstY = view.yMax;
        } else {
            srcY = (rect.yMin + rect.yMax) / 2;
            dstY = (view.yMin + view.yMax) / 2;
        }
        // The translation puts the chosen source point on the chosen view point after scaling,
        // rounding the 16.16 product to the nearest unit.
        fitMatrix.tx = dstX - (int)(((long)srcX * fitMatrix.scaleX + 32768L) >> 16);
        fitMatrix.ty = dstY - (int)(((long)srcY * fitMatrix.scaleX + 32768L) >> 16);
        // Objects are rebuilt only when the transform or the scaled flag actually changes, because
        // rebuilding marks the whole view dirty.
        if(fitMatrix.scaleX != matrix.scaleX || fitMatrix.skewY != matrix.skewY || fitMatrix.skewX != matrix.skewX || fitMatrix.scaleY != matrix.scaleY || fitMatrix.tx != matrix.tx || fitMatrix.ty != matrix.ty || scaled != scale) {
            scaled = scale;
            matrix = fitMatrix;
            rebuildObjects();
        }
        // A left edge of Integer.MIN_VALUE marks the dirty rect as empty.
        if(redraw && dirtyRect.xMin != Integer.MIN_VALUE)
            produce(true);
    }

    /**
     * Marks the whole view dirty, in the scaled grid when scaled is set.
     */
    synchronized void resetDirty() {
        dirtyRect.yMin = dirtyRect.xMin = 0;
        dirtyRect.xMax = width;
        dirtyRect.yMax = height;
        if(scaled) {
            dirtyRect.xMax *= 4;
            dirtyRect.yMax *= 4;
        }
    }

    /**
     * Recomputes each object's placement and bounds for the new view matrix and clears its cached
     * edges so they are built again against that placement.
     */
    private void rebuildObjects() {
        resetDirty();
        for(SObject object = objects; object != null; object = object.next) {
            object.edges = null;
            object.placement = Matrix.multiply(object.matrix, matrix);
            object.bounds = object.placement.transform(object.character.bounds);
        }

    }

    synchronized void setFrame(int id, int depth) {
        // A lower-depth call never replaces the frame, and repeating the current id and depth
        // marks nothing dirty.
        if(depth < frameDepth)
            return;
        if(frameId == id && depth == frameDepth)
            return;
        resetDirty();
        frameId = id;
        frameDepth = depth;
    }

    /**
     * Prepends the new object, so later additions come first in the list.
     */
    synchronized void addObject(SCharacter character, int id, Matrix objectMatrix, ColorTransform cx) {
        SObject object = new SObject();
        object.next = objects;
        objects = object;
        object.list = this;
        object.character = character;
        object.id = id;
        object.matrix = objectMatrix;
        object.colorTransform = cx;
        // Type 2 objects draw nothing themselves: their bounds stay an empty Rect and applyState
        // places their children as separate objects. They start in state 1 unless this id was the
        // active one, in which case the saved activeState is restored.
        if(character.type == 2) {
            int state = 1;
            if(id == activeId) {
                activeObject = object;
                state = activeState;
            }
            applyState(object, state);
            object.bounds = new Rect();
        } else {
            // Other objects are placed through their own matrix and then the view matrix, and
            // their new area is marked dirty.
            object.placement = Matrix.multiply(object.matrix, matrix);
            object.bounds = object.placement.transform(character.bounds);
            dirtyRect.union(object.bounds);
        }
    }

    /**
     * Removes only the first object found with this id; addObject does not check ids, so a
     * duplicate further down stays in the list.
     */
    synchronized void removeObject(int id) {
        SObject previous = null;
        for(SObject object = objects; object != null; object = object.next) {
            if(object.id == id) {
                // An object with children is first moved to state 0, which removes its children,
                // and the call then repeats; with its state now 0 the second call takes the plain
                // path and unlinks it.
                if(object.state != 0) {
                    applyState(object, 0);
                    removeObject(id);
                    if(activeObject == object)
                        activeObject = null;
                } else {
                    // visible is set only by produce, so only objects that have been drawn mark
                    // their area dirty.
                    if(object.visible)
                        dirtyRect.union(object.bounds);
                    if(previous != null)
                        previous.next = object.next;
                    else
                        objects = object.next;
                }
                break;
            }
            previous = object;
        }

    }

    /**
     * Compares the old and new state bits with each child record's flag byte and touches only
     * children whose membership changes; children present in both states stay where they are.
     */
    private void applyState(SObject button, int state) {
        int oldState = button.state;
        if(oldState == state)
            return;
        ScriptPlayer player = button.character.player;
        SParser parser = new SParser();
        // A positive param2 is the offset of a parallel stream with one color transform per child
        // record, read in step with the records.
        int cxOffset = button.character.param2;
        SParser cxParser = null;
        ColorTransform transform = null;
        if(cxOffset > 0)
            cxParser = new SParser();
        // first pass removes the children leaving the state, second pass adds the entering ones
        for(int pass = 0; pass < 2; pass++) {
            // Both passes restart at the first record, so the color-transform stream stays aligned
            // with the records in each pass.
            parser.data = player.data;
            parser.pos = button.character.offset;
            if(cxParser != null) {
                cxParser.data = player.data;
                cxParser.pos = cxOffset;
            }
            do {
                // A zero flag byte ends the records.
                int flags = parser.data[parser.pos++] & 0xff;
                if(flags != 0) {
                    int tag = parser.readUnsignedShort();
                    // Child depth is the record depth plus the low 16 bits of this object's id,
                    // and the child id packs the tag above it; tag 7 at record depth 2 under id 3
                    // gives depth 5 and id 0x00070005.
                    int depth = (button.id & 0xffff) + parser.readUnsignedShort();
                    Matrix childMatrix = parser.readMatrix();
                    int childId = tag << 16 | depth;
                    // A new transform is made for each record because addObject keeps the object
                    // it is given.
                    if(cxOffset > 0) {
                        transform = new ColorTransform(this);
                        cxParser.readColorTransform(transform);
                    }
                    boolean inNew = (flags & state) != 0;
                    boolean inOld = (flags & oldState) != 0;
                    // Removal runs in the earlier pass because removeObject drops the first object
                    // with an id and addObject prepends; if a leaving and an entering record
                    // shared tag and depth, removing after adding would take out the child just
                    // added.
                    if(pass == 1 && inNew && !inOld) {
                        // Records whose tag the player cannot find are skipped.
                        SCharacter child = player.findCharacter(tag);
                        if(child != null)
                            addObject(child, childId, Matrix.multiply(childMatrix, button.matrix), transform);
                    } else
                    if(pass == 0 && !inNew && inOld)
                        removeObject(childId);
                } else {
                    break;
                }
            } while(true);
            // oldState was captured before the loop, so setting the state after the first pass
            // does not change which records the second pass adds.
            button.state = state;
        }

    }

    /**
     * The previous active object goes back to state 1 and the new one gets state, with the
     * player's sounds synced before each change; returns whether any state changed.
     */
    synchronized boolean setActive(SObject object, int state) {
        boolean changed = false;
        if(object != activeObject) {
            if(activeObject != null) {
                activeObject.character.player.syncSounds(activeObject, 1);
                applyState(activeObject, 1);
                changed = true;
            }
            activeObject = object;
            if(activeObject != null) {
                activeObject.character.player.syncSounds(activeObject, state);
                applyState(activeObject, state);
                changed = true;
            }
        } else
        if(activeObject != null && activeObject.state != state) {
            activeObject.character.player.syncSounds(activeObject, state);
            applyState(activeObject, state);
            changed = true;
        }
        // The id and state are kept so an object placed again under the same id comes back in this
        // state; a null object clears the id to 0.
        if(activeObject != null) {
            activeState = state;
            activeId = activeObject.id;
        } else {
            activeId = 0;
        }
        return changed;
    }

    /**
     * Of the type 2 objects hit at this pixel, the one with the highest id wins, so the whole list
     * is scanned instead of stopping at the first hit.
     */
    synchronized SObject findObjectAt(int x, int y) {
        int topId = 0;
        SObject found = null;
        for(SObject object = objects; object != null; object = object.next) {
            if(object.character.type != 2)
                continue;
            if(object.id > topId && hitTest(object, x, y)) {
                topId = object.id;
                found = object;
            }
        }

        return found;
    }

    /**
     * Tests only children whose records have flag bit 8, placed as they would be under this
     * object; these temporary objects are never linked into the list. The point is in pixels and
     * is multiplied by four to match scaled bounds.
     */
    synchronized boolean hitTest(SObject button, int x, int y) {
        Point point = new Point(x, y);
        if(scaled) {
            point.x *= 4;
            point.y *= 4;
        }
        ScriptPlayer player = button.character.player;
        SParser parser = new SParser();
        parser.data = player.data;
        parser.pos = button.character.offset;
        do {
            int flags = parser.data[parser.pos++] & 0xff;
            if(flags != 0) {
                int tag = parser.readUnsignedShort();
                int depth = button.id + parser.readUnsignedShort();
                Matrix childMatrix = parser.readMatrix();
                int childId = tag << 16 | depth;
                if((flags & 8) != 0) {
                    SCharacter child = player.findCharacter(tag);
                    if(child != null) {
                        SObject hit = new SObject();
                        hit.list = this;
                        hit.character = child;
                        hit.id = childId;
                        hit.matrix = Matrix.multiply(childMatrix, button.matrix);
                        hit.placement = Matrix.multiply(hit.matrix, matrix);
                        hit.bounds = hit.placement.transform(child.bounds);
                        if(hit.hitTest(point))
                            return true;
                    }
                }
            } else {
                // Reaching the zero terminator without a hit means a miss.
                return false;
            }
        } while(true);
    }

    /**
     * Gathers coverage for one partly covered output pixel over several calls and writes the
     * previous pixel once x moves on. Dividing by 16 averages the 4 by 4 subsamples, and the
     * unpacking takes each channel from its own 16-bit lane of the long.
     */
    private final void accumulate(long color, int weight, int x, int coverage) {
        if(accumIndex != x) {
            if(accumCount > 0) {
                long sum = accum / 16L;
                int pixel = (int)(sum >> 24) & 0xff000000 | (int)(sum >> 16) & 0xff0000 | (int)(sum >> 8) & 0xff00 | (int)sum & 0xff;
                putPixel(accumIndex, pixel);
                accum = 0L;
                accumCount = 0;
            }
            accumIndex = x;
        }
        // Coverage is the number of covered subcolumns in this pixel, so a run covering 3 of the 4
        // adds its color three times.
        accum += (long)coverage * color;
        accumCount += coverage * weight;
    }

    /**
     * x is absolute and bufferOffset maps it into the current row; byte mode stores the nearest
     * palette index instead of the color.
     */
    private final void putPixel(int x, int rgb) {
        if(byteMode)
            byteBuffer[x + bufferOffset] = (byte)nearestFor(rgb);
        else
            pixelBuffer[x + bufferOffset] = rgb;
    }

    /**
     * Draws [left, right) on the current output row in one fill, after clamping to the clip.
     */
    private final void fillSpan(int left, int right, RColor color) {
        if(left < clip.xMin)
            left = clip.xMin;
        if(right > clip.xMax)
            right = clip.xMax;
        switch(color.type) {
        case RColor.NONE:
            int index = left + bufferOffset;
            int count = right - left;
            // A span that would run past the buffer end is skipped whole.
            if(index + count > bufferLength)
                break;
            if(byteMode) {
                while(count-- > 0)
                    byteBuffer[index++] = color.paletteIndex;
            } else {
                while(count-- > 0)
                    pixelBuffer[index++] = color.colorValue;
            }
            break;

        // Linear gradient: the pixel position in 8-bit fixed point goes through the fill matrix
        // and then steps by the matrix's x column per pixel. The table index is x shifted right by
        // 15 plus 128, clamped to 0..256, so x of 0 picks entry 128 and x of 1 << 22 picks entry
        // 256.
        case RColor.RAMP:
            Point point = new Point(left << 8, scanLine << 8);
            color.matrix.transform(point);
            int dx = color.matrix.scaleX >> 8;
            int dy = color.matrix.skewY >> 8;
            for(int x = left; x < right; x++) {
                int ratio = (point.x >> 15) + 128;
                if(ratio > 256)
                    ratio = 256;
                else
                if(ratio < 0)
                    ratio = 0;
                putPixel(x, color.table[ratio]);
                point.x += dx;
                point.y += dy;
            }

            break;

        // Radial gradient: the table index is the distance from the fill origin in the transformed
        // space, clamped to 256.
        case RColor.RADIAL_RAMP:
            Point radialPoint = new Point(left << 8, scanLine << 8);
            color.matrix.transform(radialPoint);
            int radialDx = color.matrix.scaleX >> 8;
            int radialDy = color.matrix.skewY >> 8;
            int step = 0;
            // Only the first pixel's radius comes from hypot; each later pixel starts from the
            // previous radius plus its last change and is corrected by the loop below, which takes
            // few steps because the radius changes little between neighbors.
            int radius = Matrix.hypot(radialPoint.x, radialPoint.y) >> 14;
            if(radius > 256)
                radius = 256;
            for(int x = left; x < right; x++) {
                int distSq = (radialPoint.x >> 14) * (radialPoint.x >> 14) + (radialPoint.y >> 14) * (radialPoint.y >> 14);
                int lastRadius = radius;
                radius += step;
                if(radius < 0)
                    radius = 0;
                else
                if(radius > 256)
                    radius = 256;
                // walk the radius until it brackets the exact distance
                do {
                    // Stops once radius squared is at most distSq and distSq is at most (radius +
                    // 1) squared, or once the radius reaches 256.
                    if(distSq < radius * radius)
                        radius--;
                    else
                    if(distSq > (radius + 1) * (radius + 1) && radius < 256)
                        radius++;
                    else
                        break;
                } while(true);
                step = radius - lastRadius;
                putPixel(x, color.table[radius]);
                radialPoint.x += radialDx;
                radialPoint.y += radialDy;
            }

            break;

        // Bitmap fills write themselves into the buffer, given bufferOffset and the span.
        case RColor.BITS:
        case RColor.CLIPPED_BITS:
        case RColor.TILED_BITS:
            ((Bitmap)color.source).fill(bufferOffset, left, right, color);
            break;
        }
    }

    /**
     * Runs when the current color switches off at x: unlinks each color with zero winding from
     * colorList and clears its mark, then takes the highest id left as the new top. If the top
     * changed, the finished span from colorStartX to x is drawn, or added to the runs in scaled
     * mode.
     */
    private final void updateCurrentColor(int x) {
        RColor top = null;
        RColor last = null;
        for(RColor color = colorList; color != null; color = color.next)
            if(color.winding != 0) {
                // A higher id is drawn above a lower one.
                if(top == null || color.id > top.id)
                    top = color;
                last = color;
            } else {
                if(last != null)
                    last.next = color.next;
                else
                    colorList = color.next;
                color.mark = false;
            }

        if(currentColor != top) {
            if(currentColor != null) {
                if(scaled)
                    fillRuns(colorStartX, x);
                else
                    fillSpan(colorStartX, x, currentColor);
            }
            currentColor = top;
            colorStartX = x;
        }
    }

    /**
     * A color switching on at x replaces the current one only if its id is higher; a lower one
     * just joins colorList so it can take over when the colors above it end.
     */
    private final void pushColor(RColor color, int x) {
        if(currentColor != null) {
            if(color.id > currentColor.id) {
                if(scaled)
                    fillRuns(colorStartX, x);
                else
                    fillSpan(colorStartX, x, currentColor);
                currentColor = color;
                colorStartX = x;
            }
        } else {
            currentColor = color;
            colorStartX = x;
        }
        // mark keeps a color from being linked into colorList twice.
        if(color.mark == false) {
            color.mark = true;
            color.next = colorList;
            colorList = color;
        }
    }

    /**
     * Adds currentColor to the runs covering subpixel range [start, end) on the current subrow,
     * splitting runs so their edges meet start and end. Spans on one subrow arrive left to right,
     * so the search resumes at runTail and leaves it where end falls; runTail becomes null when no
     * run reaches start.
     */
    private final void fillRuns(int start, int end) {
        RRun run = runTail;
        if(run != null && run.startX < end) {
            do {
                if(run.endX >= start) {
                    if(run.startX < start)
                        run = run.split(this, start);
                    for(; run != null && run.startX < end; run = run.next)
                        if(run.endX > end) {
                            runTail = run.split(this, end);
                            run.add(currentColor);
                            return;
                        } else {
                            run.add(currentColor);
                        }

                    runTail = run;
                    return;
                }
                run = run.next;
            } while(run != null);
            runTail = null;
        }
    }

    // Averages the four subsampled rows into one output row
    private final void flushRun() {
        // Runs are in subpixels, so each pixel is 4 subcolumns wide and this row's pixels come
        // from subrows 4 * scanLine through 4 * scanLine + 3.
        scanLine = scanY / 4;
        accum = 0L;
        accumCount = 0;
        // An index no pixel can have, so the first accumulate call starts a fresh pixel.
        accumIndex = -32000;
        RRun last;
        for(RRun run = currentRun;; run = run.next) {
            if(run.count > 0) {
                // Neighboring runs that are uniform with count 4 and share their first color are
                // merged, so the solid fill below covers them as one span.
                if(run.uniform && run.count == 4) {
                    do {
                        RRun following = run.next;
                        if(following == null || !following.uniform || following.colors[0] != run.colors[0] || following.count < 4)
                            break;
                        run.endX = following.endX;
                        run.next = following.next;
                    } while(true);
                }
                // Splits the run into a partly covered first pixel, whole middle pixels and a
                // partly covered last pixel; for startX 9 and endX 22, pixel 2 gets 3 subcolumns,
                // pixels 3 and 4 are whole, and pixel 5 gets 2.
                int x = run.startX / 4;
                int startSub = run.startX & 3;
                int endX = run.endX / 4;
                int endSub = run.endX & 3;
                long color = run.sum(x, scanLine);
                // A run inside one pixel: startX 9 and endX 11 give pixel 2 with coverage 2.
                if(x == endX) {
                    accumulate(color, run.count, x, endSub - startSub);
                } else {
                    if(startSub > 0) {
                        accumulate(color, run.count, x, 4 - startSub);
                        x++;
                    }
                    if(x < endX)
                        if(run.uniform && run.count == 4) {
                            fillSpan(x, endX, run.colors[0]);
                        } else
                        if(run.hasSpecial) {
                            // Runs marked hasSpecial are summed again at each pixel; the factor 4
                            // stands for the four subcolumns before the division by 16.
                            for(int px = x; px < endX; px++) {
                                long sum = (run.sum(px, scanLine) * 4L) / 16L;
                                int pixel = (int)(sum >> 24) & 0xff000000 | (int)(sum >> 16) & 0xff0000 | (int)(sum >> 8) & 0xff00 | (int)sum & 0xff;
                                putPixel(px, pixel);
                            }

                        } else {
                            // Otherwise the run's sum is the same at every pixel, so one value
                            // serves the whole stretch.
                            long total = 4L * color;
                            for(int px = x; px < endX; px++) {
                                long sum = total / 16L;
                                int pixel = (int)(sum >> 24) & 0xff000000 | (int)(sum >> 16) & 0xff0000 | (int)(sum >> 8) & 0xff00 | (int)sum & 0xff;
                                putPixel(px, pixel);
                            }

                        }
                    if(endSub > 0) {
                        // For hasSpecial runs the last pixel's sum is taken at its own x, not at
                        // the first pixel's.
                        if(run.hasSpecial)
                            color = run.sum(endX, scanLine);
                        accumulate(color, run.count, endX, endSub);
                    }
                }
            }
            if(run.next != null)
                continue;
            last = run;
            break;
        }
        // The finished run list is chained onto freeRuns for the next output row.
        last.next = freeRuns;
        freeRuns = currentRun;
        currentRun = null;
        // The last partly covered pixel is still pending in the accumulator and is written here.
        if(accumCount > 0) {
            long sum = accum / 16L;
            int pixel = (int)(sum >> 24) & 0xff000000 | (int)(sum >> 16) & 0xff0000 | (int)(sum >> 8) & 0xff00 | (int)sum & 0xff;
            putPixel(accumIndex, pixel);
            accum = 0L;
            accumCount = 0;
        }
    }

    /**
     * Files each edge that overlaps the clip's rows under the row where it starts; an edge
     * starting above the clip goes under the first row, where it is already crossing. The bucket
     * array has one slot more than there are rows, so an edge starting exactly at yMax still fits.
     */
    private final void addEdges(REdge list) {
        for(REdge edge = list; edge != null; edge = edge.nextEdge)
            if(edge.startY <= clipScaled.yMax && edge.endY > clipScaled.yMin) {
                int bucket = edge.startY - clipScaled.yMin;
                if(bucket < 0)
                    bucket = 0;
                edge.bucketNext = edgeBuckets[bucket];
                edgeBuckets[bucket] = edge;
            }

    }

    /**
     * Prepares to write from the clip's first row; rowsPerFlush is how many clip-wide rows fit,
     * for example 50000 / 640 = 78.
     */
    private final void initBuffer() {
        bufferOffset = -clip.xMin;
        spanWidth = clip.xMax - clip.xMin;
        rowsBuffered = 0;
        rowsPerFlush = bufferLength / spanWidth;
        outY = clip.yMin;
    }

    private final void nextRow() {
        // When the buffer is full its rows go to the consumer and rowsBuffered drops to 0, so the
        // next row starts at the buffer's beginning.
        rowsBuffered++;
        if(rowsBuffered >= rowsPerFlush)
            flushRows();
        // Subtracting clip.xMin lets callers index by absolute x. With clip.xMin 10 and spanWidth
        // 100, x = 10 on buffered row 2 lands at 200.
        bufferOffset = rowsBuffered * spanWidth - clip.xMin;
    }

    /**
     * Sends the buffered rows as one block at outY, each spanWidth wide, then moves outY past
     * them.
     */
    private final void flushRows() {
        if(rowsBuffered > 0)
            if(byteMode)
                consumer.setPixels(clip.xMin, outY, spanWidth, rowsBuffered, colorModel, byteBuffer, 0, spanWidth);
            else
                consumer.setPixels(clip.xMin, outY, spanWidth, rowsBuffered, colorModel, pixelBuffer, 0, spanWidth);
        outY += rowsBuffered;
        rowsBuffered = 0;
    }

    /**
     * Walks each row of the clip, or each subrow in scaled mode: adds edges that start there,
     * keeps the active list sorted, switches colors at each crossing to draw spans, and drops
     * edges that end. An output row is sent after every row, or after every fourth subrow when
     * scaled.
     */
    private final void scanConvert() {
        initBuffer();
        for(scanY = clipScaled.yMin; scanY < clipScaled.yMax; scanY++) {
            // New edges are set up at this row and insertion-sorted into place; the array doubles
            // when full.
            for(REdge edge = edgeBuckets[scanY - clipScaled.yMin]; edge != null; edge = edge.bucketNext) {
                edge.init(scanY);
                if(activeEdgeCount == activeEdgesCapacity) {
                    activeEdgesCapacity *= 2;
                    REdge grown[] = new REdge[activeEdgesCapacity];
                    System.arraycopy(activeEdges, 0, grown, 0, activeEdgeCount);
                    activeEdges = grown;
                }
                int pos;
                for(pos = activeEdgeCount; pos != 0 && activeEdges[pos - 1].x >= edge.x; pos--)
                    activeEdges[pos] = activeEdges[pos - 1];

                activeEdges[pos] = edge;
                activeEdgeCount++;
            }

            // keep the active edges sorted by x
            for(int last = activeEdgeCount - 1; last > 0;) {
                boolean unsorted = false;
                for(int n = 0; n < last; n++) {
                    if(activeEdges[n].x <= activeEdges[n + 1].x)
                        continue;
                    REdge swap = activeEdges[n];
                    activeEdges[n] = activeEdges[n + 1];
                    activeEdges[n + 1] = swap;
                    if(unsorted == false && n > 0 && activeEdges[n - 1].x > activeEdges[n].x)
                        unsorted = true;
                }

                if(--last == 0 || !unsorted)
                    break;
            }

            if(scaled) {
                // Each output row starts with one run spanning the clip's scaled width, taken from
                // freeRuns and reset when one is available.
                if(currentRun == null) {
                    if(freeRuns != null) {
                        currentRun = freeRuns;
                        freeRuns = freeRuns.next;
                        currentRun.next = null;
                        currentRun.count = 0;
                        currentRun.hasSpecial = false;
                        currentRun.uniform = true;
                    } else {
                        currentRun = new RRun();
                    }
                    currentRun.startX = clipScaled.xMin;
                    currentRun.endX = clipScaled.xMax;
                }
                // Every subrow restarts the fillRuns cursor at the row's first run.
                runTail = currentRun;
            } else {
                scanLine = scanY;
            }
            int kept = 0;
            int nextY = scanY + 1;
            // Edges are visited left to right, so a color switched on at one edge and off at a
            // later one draws the span between them.
            for(int n = 0; n < activeEdgeCount; n++) {
                REdge edge = activeEdges[n];
                // TOGGLE_BOTH toggles the colors on both sides, TOGGLE_LEFT toggles only the left
                // color, and WINDING adds direction to a winding count so the color stays on while
                // the count is nonzero.
                switch(edge.kind) {
                case REdge.TOGGLE_BOTH:
                    RColor color = edge.leftColor;
                    if(color.winding != 0) {
                        color.winding = 0;
                        if(color == currentColor)
                            updateCurrentColor(edge.x);
                    } else {
                        color.winding = 1;
                        pushColor(color, edge.x);
                    }
                    color = edge.rightColor;
                    if(color.winding != 0) {
                        color.winding = 0;
                        if(color == currentColor)
                            updateCurrentColor(edge.x);
                    } else {
                        color.winding = 1;
                        pushColor(color, edge.x);
                    }
                    break;

                case REdge.TOGGLE_LEFT:
                    color = edge.leftColor;
                    if(color.winding != 0) {
                        color.winding = 0;
                        if(color == currentColor)
                            updateCurrentColor(edge.x);
                    } else {
                        color.winding = 1;
                        pushColor(color, edge.x);
                    }
                    break;

                case REdge.WINDING:
                    color = edge.leftColor;
                    if(color.winding == 0) {
                        color.winding += edge.weight;
                        pushColor(color, edge.x);
                    } else {
                        color.winding += edge.weight;
                        if(color.winding == 0) {
                            if(color == currentColor)
                                updateCurrentColor(edge.x);
                        }
                    }
                    break;
                }
                // Edges still crossing the next row are advanced and packed toward the front in
                // the same order; the rest are dropped.
                if(edge.endY > nextY) {
                    edge.advance(nextY);
                    activeEdges[kept] = edge;
                    kept++;
                }
            }

            activeEdgeCount = kept;
            if(scaled) {
                // After the fourth subrow of a pixel row, the runs become one output row.
                if((scanY & 3) == 3) {
                    flushRun();
                    // While produce holds the lock only a consumer callback on this thread can
                    // clear consumer, so it is checked again before every row.
                    if(consumer == null)
                        return;
                    nextRow();
                }
            } else {
                if(consumer == null)
                    return;
                nextRow();
            }
        }

        // Rows still in the buffer are sent.
        if(consumer != null)
            flushRows();
        // Recycled runs are not kept past this frame.
        freeRuns = null;
    }

    final int paletteColor(int index) {
        return palette[index];
    }

    // palette index for the top four bits of each channel
    final int nearestFor(int rgb) {
        // For 0xFF3366 the index is 0xF00 + 0x30 + 0x6 = 0xF36.
        return nearestIndex[((rgb & 0xf00000) >> 12) + ((rgb & 0xf000) >> 8) + ((rgb & 0xf0) >> 4)] & 0xff;
    }

    private final int absDiff(int a, int b) {
        int diff = a - b;
        if(diff < 0)
            return -diff;
        return diff;
    }

    /**
     * Offers one palette color to each cell within radius cells of its own cell on every axis. A
     * cell's level is its four bits shifted back up, with 15 meaning 255, and distance is the sum
     * of the three channel differences. A cell keeps the first color with a strictly smaller
     * distance, so on a tie the earlier radius or lower index wins.
     */
    private final void fillNearest(int rgb, int index, int radius) {
        int red = (rgb >> 16) & 0xff;
        int green = (rgb >> 8) & 0xff;
        int blue = rgb & 0xff;
        int redCell = red >> 4;
        int greenCell = green >> 4;
        int blueCell = blue >> 4;
        int minRed = Math.max(0, redCell - radius);
        int maxRed = Math.min(15, redCell + radius);
        int minGreen = Math.max(0, greenCell - radius);
        int maxGreen = Math.min(15, greenCell + radius);
        int minBlue = Math.max(0, blueCell - radius);
        int maxBlue = Math.min(15, blueCell + radius);
        for(int r = minRed; r <= maxRed; r++) {
            int redLevel = r == 15 ? 255 : r << 4;
            int redDist = absDiff(redLevel, red);
            for(int g = minGreen; g <= maxGreen; g++) {
                int greenLevel = g == 15 ? 255 : g << 4;
                int rgDist = redDist + absDiff(greenLevel, green);
                int rgCell = (r << 8) + (g << 4);
                for(int b = minBlue; b <= maxBlue; b++) {
                    int blueLevel = b == 15 ? 255 : b << 4;
                    int dist = rgDist + absDiff(blueLevel, blue);
                    int cell = rgCell + b;
                    if(dist < bestDistance[cell]) {
                        // The first assignment of a cell lowers remaining, which lets buildNearest
                        // stop once every cell has a color.
                        if(bestDistance[cell] == 50000)
                            remaining--;
                        bestDistance[cell] = dist;
                        nearestIndex[cell] = (byte)index;
                    }
                }

            }

        }

    }

    /**
     * Fills nearestIndex by widening a box around every palette color from radius 3 up to 15 until
     * no cell is left. bestDistance is dropped at the end, so each call allocates both arrays anew
     * and starts every cell at index 0; with an empty palette every cell stays at 0.
     */
    private final void buildNearest() {
        if(nearestIndex == null || bestDistance == null) {
            nearestIndex = new byte[4096];
            bestDistance = new int[4096];
        }
        for(int cell = 0; cell < 4096; cell++)
            bestDistance[cell] = 50000;

        remaining = 4096;
        for(int radius = 3; radius < 16 && remaining > 0; radius++) {
            int index = 0;
            while(index < mapSize)  {
                fillNearest(palette[index], index, radius);
                index++;
            }
        }

        bestDistance = null;
    }

    /**
     * Returns true when the size changed, after reapplying the current color model at the new
     * size, which also marks the whole view dirty.
     */
    synchronized boolean setSize(int newWidth, int newHeight) {
        if(newWidth == width && newHeight == height) {
            return false;
        } else {
            setColorModel(newWidth, newHeight, colorModel);
            return true;
        }
    }

    /**
     * Sets size and model and marks everything dirty; an indexed model switches to byte output
     * with a palette and nearest-color table, and any other model is replaced by the default RGB
     * model.
     */
    synchronized void setColorModel(int newWidth, int newHeight, ColorModel model) {
        colorModel = model;
        width = newWidth;
        height = newHeight;
        resetDirty();
        if(colorModel instanceof IndexColorModel) {
            IndexColorModel indexModel = (IndexColorModel)colorModel;
            mapSize = indexModel.getMapSize();
            byte rs[] = new byte[mapSize];
            byte gs[] = new byte[mapSize];
            byte bs[] = new byte[mapSize];
            indexModel.getReds(rs);
            indexModel.getGreens(gs);
            indexModel.getBlues(bs);
            palette = new int[mapSize];
            int whiteCount = 0;
            for(int n = 0; n < mapSize; n++) {
                // Palette entries are stored as opaque ARGB.
                palette[n] = 0xff000000 | (rs[n] & 0xff) << 16 | (gs[n] & 0xff) << 8 | bs[n] & 0xff;
                if(palette[n] == 0xffffffff)
                    whiteCount++;
            }

            // More than 100 pure white entries send the call back through with the default RGB
            // model and tooManyColors set.
            if(whiteCount > 100) {
                tooManyColors = true;
                setColorModel(newWidth, newHeight, ColorModel.getRGBdefault());
                return;
            }
            byteMode = true;
            buildNearest();
            // An existing buffer is reused unless it holds fewer than four rows of the new width.
            // A new one holds the full frame up to 100000 bytes unless largeBuffers is set, so 640
            // by 480, which needs 307200, is capped.
            if(byteBuffer == null || bufferLength < 4 * width) {
                bufferLength = width * height;
                if(bufferLength > 100000 && !flash.largeBuffers)
                    bufferLength = 100000;
                byteBuffer = new byte[bufferLength];
                pixelBuffer = null;
            }
        } else {
            colorModel = ColorModel.getRGBdefault();
            byteMode = false;
            if(pixelBuffer == null || bufferLength < 4 * width) {
                bufferLength = width * height;
                // The int buffer follows the same rule, with a cap of 50000 entries.
                if(bufferLength > 50000 && !flash.largeBuffers)
                    bufferLength = 50000;
                byteBuffer = null;
                pixelBuffer = new int[bufferLength];
            }
            palette = null;
            nearestIndex = null;
        }
    }

    /**
     * Repaints only the dirty area and reports whether there was one.
     */
    boolean update() {
        if(dirtyRect.xMin != Integer.MIN_VALUE) {
            produce(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops current sounds and plays up to the frame before the target with sound disabled, so
     * sound is enabled only for the last playTo step, which reaches the target frame.
     */
    synchronized void gotoFrame(ScriptPlayer player, int frame) {
        player.streaming = false;
        player.soundList.stop();
        player.soundEnabled = false;
        player.frameOffsetCount = 0;
        player.playTo(frame - 1);
        player.soundEnabled = true;
        player.frameOffsetCount = 0;
        player.playTo(frame);
    }

    synchronized int getFrame(ScriptPlayer player, int frame) {
        return player.playTo(frame);
    }

    /**
     * A new consumer replaces the old one and is sent dimensions, model and hints on the next
     * produce.
     */
    public synchronized void addConsumer(ImageConsumer imageConsumer) {
        if(imageConsumer != consumer) {
            consumer = imageConsumer;
            dimensionsPending = true;
        }
    }

    public boolean isConsumer(ImageConsumer imageConsumer) {
        return consumer == imageConsumer;
    }

    public synchronized void removeConsumer(ImageConsumer imageConsumer) {
        if(consumer == imageConsumer)
            consumer = null;
    }

    /**
     * A consumer that starts production gets a full frame, not just the dirty area.
     */
    public void startProduction(ImageConsumer imageConsumer) {
        addConsumer(imageConsumer);
        produce(false);
    }

    /**
     * Frames are always sent top-down and left to right, so a resend request needs no extra work.
     */
    public void requestTopDownLeftRightResend(ImageConsumer imageConsumer) {
    }

    /**
     * Rasterizes the dirty area, or the whole view when dirtyOnly is false, and sends it; without
     * a consumer it only asks the panel to repaint.
     */
    private synchronized void produce(boolean dirtyOnly) {
        if(consumer == null) {
            flash.panel.repaint();
            return;
        }
        if(dimensionsPending) {
            // Each consumer call can remove the consumer from this thread, so it is checked after
            // each one.
            consumer.setDimensions(width, height);
            if(consumer == null)
                return;
            consumer.setColorModel(colorModel);
            if(consumer == null)
                return;
            // Matches the row order scanConvert delivers.
            consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.SINGLEPASS);
            dimensionsPending = false;
        }
        if(consumer == null)
            return;
        if(dirtyOnly == false) {
            clip = new Rect(0, 0, width, height);
        } else {
            // The dirty rect is converted to pixels, grown by 2 on every side and clamped to the
            // view; scaled dirty x from 41 to 83 becomes pixels 10 to 20, then 8 to 22.
            clip = new Rect(dirtyRect);
            if(scaled) {
                clip.xMin /= 4;
                clip.yMin /= 4;
                clip.xMax /= 4;
                clip.yMax /= 4;
            }
            clip.xMin -= 2;
            clip.xMax += 2;
            clip.yMin -= 2;
            clip.yMax += 2;
            clip.xMin = Math.max(clip.xMin, 0);
            clip.xMax = Math.min(clip.xMax, width);
            clip.yMin = Math.max(clip.yMin, 0);
            clip.yMax = Math.min(clip.yMax, height);
            // An empty clip is marked with Integer.MIN_VALUE, the same way as an empty dirty rect.
            if(clip.xMin >= clip.xMax || clip.yMin >= clip.yMax)
                clip.xMin = clip.xMax = clip.yMin = clip.yMax = Integer.MIN_VALUE;
        }
        // The dirty rect is used up before drawing starts, so later changes build a fresh one for
        // the next call.
        dirtyRect.xMin = dirtyRect.xMax = dirtyRect.yMin = dirtyRect.yMax = Integer.MIN_VALUE;
        if(clip.xMin == Integer.MIN_VALUE)
            return;
        // In fallback RGB mode whole rows are repainted.
        if(tooManyColors) {
            clip.xMin = 0;
            clip.xMax = width;
        }
        if(scaled) {
            clipScaled = new Rect(clip);
            clipScaled.xMin *= 4;
            clipScaled.xMax *= 4;
            clipScaled.yMin *= 4;
            clipScaled.yMax *= 4;
        } else {
            clipScaled = clip;
        }
        // One bucket per row of the scaled clip, plus one for edges starting at yMax.
        bucketCount = (clipScaled.yMax - clipScaled.yMin) + 1;
        edgeBuckets = new REdge[bucketCount];
        // The active edge array is kept between calls and only grows.
        if(activeEdges == null) {
            activeEdgesCapacity = 250;
            activeEdges = new REdge[activeEdgesCapacity];
        }
        activeEdgeCount = 0;
        colorList = null;
        currentColor = null;
        colorStartX = 0;
        // Only objects meeting the clip are turned into edges; visible records that an object has
        // been drawn, which removeObject checks before marking its area dirty.
        for(SObject object = objects; object != null; object = object.next)
            if(object.bounds.intersects(clipScaled)) {
                object.buildEdges();
                object.visible = true;
                addEdges(object.edges);
            }

        // background fill spanning the whole clip
        if(frameId != 0) {
            REdge leftEdge = new REdge();
            REdge rightEdge = new REdge();
            // Id 0 keeps the background under every color with a higher id.
            RColor background = new RColor(this, frameId);
            background.id = 0;
            leftEdge.nextEdge = rightEdge;
            Point top = new Point(clipScaled.xMin, clipScaled.yMin);
            Point bottom = new Point(clipScaled.xMin, clipScaled.yMax);
            leftEdge.set(top, bottom);
            top.x = bottom.x = clipScaled.xMax;
            rightEdge.set(top, bottom);
            // TOGGLE_LEFT on both edges switches the background on at the clip's left side and off
            // at its right.
            rightEdge.kind = leftEdge.kind = REdge.TOGGLE_LEFT;
            rightEdge.leftColor = leftEdge.leftColor = background;
            // Only the left edge is passed in; addEdges follows nextEdge to reach the right one.
            addEdges(leftEdge);
        }
        scanConvert();
        consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        // Reports the repainted pixel area to flash, with one extra pixel added to width and
        // height.
        flash.updateRegion(true, clip.xMin, clip.yMin, clip.xMax - clip.xMin + 1, clip.yMax - clip.yMin + 1);
    }
}
