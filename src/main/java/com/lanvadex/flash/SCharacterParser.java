/*
 * Reads one shape character from the player's byte data, starting at a given offset, and turns it
 * into a linked list of REdge records on shape.edges, in device coordinates produced by
 * shapeMatrix. parseShape drives the work: it reads the style tables (readStyles) or only the two
 * index widths, then loops over readRecord until an end record. Style-change records update the
 * current fills, edge type and stroke, and each edge record is passed to strokeSegment when a line
 * style is active and to addEdge when a fill is set. Strokes become filled outlines: widths up to
 * 3 are built from copies shifted by whole units (strokeStraight, strokeCurve), and wider ones
 * from offset curves with arc joins (strokeThick, addArc); finishStroke closes or caps each
 * stroke. shape must be assigned before parseShape, because parseShape reads shape.id.
 */
package com.lanvadex.flash;

import java.awt.Point;

final class SCharacterParser extends SParser
{
	/**
	 * Passed to every RColor built here; its colorModel and scaled flags decide bitmap setup,
	 * minimum stroke width and coordinate snapping.
	 */
	DisplayList		displayList;
	ScriptPlayer	player;				//  player supplying the shape data and characters

	ColorTransform	cx;				//  color transform to apply to all colors in the shape
	Matrix			shapeMatrix;		//  shape to device space translation matrix
	Point			penPosition;		//  position in shape space
    Point			devicePos;			//  position of anchor in device space
    Point			deviceControl;		//  position of control point in device space
    Point			deviceEnd;			//  position of end point in device space
    /**
     * Added to a style's table index to form the RColor id. parseShape sets it to shape.id << 16
     * (shape 3 gives 196608, so fill 2 gets id 196610), and readRecord advances it whenever a new
     * style block arrives.
     */
    int				fillBase;			//  base number for fill styles

    /**
     * Each style array has count+1 slots and leaves slot 0 empty, so a style index of 0 selects
     * nothing.
     */
    int				lineCount;			//  number of pen styles
    int				fillCount;			//  number of fill styles
    RColor			fillStyles[];		//  set of fill styles
    RColor			lineStyles[];		//  set of line styles
    int				lineWidths[];		//  set of line widths

    /**
     * Bit widths of the fill and line index fields in style-change records. Each is read as a
     * 4-bit value right after the style tables.
     */
    int				fillBits;			//  number of bits for fill style index
    int				lineBits;			//  number of bits for line style index

    /**
     * Current style indices, replaced by style-change records; 0 means no style.
     */
    int				lineStyle;
    int				fillStyle0;
    int				fillStyle1;

//  SWF constants

    final int		flagMove = 1;
    final int		flagFill0 = 2;
    final int		flagFill1 = 4;
    final int		flagLine = 8;
    final int		flagStyles = 16;
    final int		flagEnd = 128;

    /**
     * When true, an edge with a single fill is wound (WINDING) instead of toggling its left side.
     */
    boolean			glyph = false;

    /**
     * Depth of addEdge's splitting recursion. parseShape resets it, and addEdge drops the current
     * piece once the depth passes 16.
     */
    int				recursionDepth;

//  stroking vars

	SObject			shape;

	/**
	 * Edge kind and colors for fill edges, set at each fill change in parseShape and read by
	 * addEdge.
	 */
	int				edgeType;
	RColor			leftFill;
	RColor			rightFill;
	RColor			lineColor;

    /**
     * thickLine is true when lineWidth exceeds 3; that sends segments to the offset-and-arc path.
     */
    boolean			thickLine;
    int				lineWidth;

	/**
	 * hasStart tells whether the current stroke has recorded its first* points. curveDepth limits
	 * strokeThick to 5 levels of subdivision.
	 */
	boolean			hasStart;
	int 			curveDepth;

    /**
     * first* hold the left offset point, centerline point and right offset point where the stroke
     * starts. prev* hold the same three at the end of the latest segment; joins and finishStroke
     * connect them.
     */
    Point			firstLeft = new Point(0,0);
    Point			firstAnchor = new Point(0,0);
    Point			firstRight = new Point(0,0);
    Point			prevLeft = new Point(0,0);
    Point			prevAnchor = new Point(0,0);
    Point			prevRight = new Point(0,0);

    /**
     * End of the last stroked segment. Integer.MIN_VALUE means nothing has been stroked since
     * beginStroke.
     */
    Point			lastPoint = new Point(0,0);

//  ------------------------------------------------------------------------------------

	SCharacterParser(ScriptPlayer player, int idx,
					 Matrix shapeMatrix,
					 ColorTransform cx)
	{
		penPosition = new Point(0,0);
		devicePos = new Point(0,0);
	    deviceControl = new Point(0,0);
	    deviceEnd = new Point(0,0);

		this.shapeMatrix = shapeMatrix;
		this.cx = cx;

	    fillBase = 0;
	    fillCount = 0;
	    lineCount = 0;
	    fillStyle1 = 0;
	    fillStyle0 = 0;
	    lineStyle = 0;

	    penPosition.x = penPosition.y = 0;
	    // Maps the shape-space origin into devicePos, so an edge that comes before any move record
	    // still starts from a valid device point.
	    shapeMatrix.transform(penPosition, devicePos);

	    this.player = player;
	    displayList = player.displayList;
	    // data and pos are the inherited read cursor; idx is the byte offset where this
	    // character's stream begins.
	    data = this.player.data;
	    pos = idx;
	}

//  ------------------------------------------------------------------------------------

    private void prepareFill(RColor fill)
	{
		// Fills already marked as prepared are left unchanged.
		if (fill.prepared)
			return;

        switch(fill.type)
        {
	        case RColor.BITS:
	        case RColor.CLIPPED_BITS:
	        case RColor.TILED_BITS:
            	// A bitmap fill without a source is downgraded to NONE, so nothing is drawn for
            	// it.
            	if (fill.source == null)
            	{
            		fill.type = RColor.NONE;

            		return;
            	}

            	// Without a color transform, pixels are copied directly. The step values come from
            	// the scaleX and skewY terms of the stored (inverted) bitmapMatrix.
            	fill.copyDirect = true;
	            fill.stepX = fill.bitmapMatrix.scaleX;
	            fill.stepY = fill.bitmapMatrix.skewY;

            	// With a color transform, its lookup tables are built and attached, and direct
            	// copying is turned off.
            	if (cx != null)
            	{
	            	cx.buildTables();

            		fill.colorTransform = cx;
            		fill.copyDirect = false;
            	}

            	break;
        }
	}

//  ------------------------------------------------------------------------------------

    boolean readStyles()
    {
	    int i;

    //  read the fill styles

	    fillCount = data[pos++] & 0xff;
	    if (fillCount == 0xff)
	    	fillCount = readUnsignedShort();

	    // Slot 0 stays null, so fillStyle(0) returns null and counts as "no fill".
	    fillStyles = new RColor[fillCount+1];

	    if (fillStyles == null)
	    	return false;

	    for (i = 1; i <= fillCount; i++)
	    {
	    	Matrix matrix;
	    	RColor fill = null;
		    SCharacter bitmap;

	        int count, type = data[pos++] & 0xff;

	    	// RAMP is tested before BITS, and any type with neither bit is read as a solid RGB
	    	// color.
	    	if ((type & RColor.RAMP) != 0)
	    	{
		        // Gradient layout: a matrix, a color count, then that many pairs of a ratio byte
		        // and an RGB color.
		        matrix = readMatrix();

		        count = data[pos++] & 0xff;
		        int colors[] = new int[count];
		        int ratios[] = new int[count];

				for (int j=0 ; j < count ; j++)
		        {
		        	ratios[j] = data[pos++] & 0xff;
		        	colors[j] = readRgb();
		        }

		        fill = new RColor(displayList, type, count, colors, ratios, matrix, shapeMatrix);

		        if (cx != null)
		        	cx.transformPalette(fill);
	        }
	        else
		    if ((type & RColor.BITS) != 0)
		    {
		        int id =  readUnsignedShort();
		        matrix = readMatrix();

		        // The placeholder color stays if the character is of type 1 but has no Bitmap
		        // payload. A missing character, or one of another type, gets the different
		        // placeholder set below.
		        fill = new RColor(displayList, 0xFFFF00FF);

	            bitmap = player.findCharacter(id);

	            if (bitmap != null && bitmap.type == 1)
	            {
	            	if (bitmap.payload != null && bitmap.payload instanceof Bitmap)
	            	{
	            		fill.source = bitmap.payload;
	            		fill.type = type;

	            		// bitmapMatrix is only built when the display list has a color model;
	            		// otherwise the fill keeps its source and type without one.
	            		if (displayList.colorModel != null)
	            		{
				        	Matrix m;

	            			// For scaled displays, shapeMatrix is combined with a scale of 16384
	            			// on both axes; otherwise a copy of shapeMatrix is used. Either way m
	            			// is a new matrix, so shapeMatrix itself is not altered.
	            			if (displayList.scaled)
	            			{
	            				m = new Matrix();
	        					m.setScale(16384, 16384);

	        					m = Matrix.multiply(shapeMatrix, m);
	        				}
	            			else
	            				m = new Matrix(shapeMatrix);

            				// Both translation terms are multiplied by 65536 before the matrices
            				// are combined. This changes the matrix just read from the stream in
            				// place.
            				matrix.tx <<= 16;
            				matrix.ty <<= 16;
            				m.tx <<= 16;
            				m.ty <<= 16;

	            			// The fill keeps the inverse of the combined matrix, and prepareFill
	            			// then derives its step values and color setup from it.
	            			fill.bitmapMatrix = Matrix.multiply(matrix, m).invert();

            				prepareFill(fill);
            			}
            		}
            	}
            	else
            	{
            		fill = new RColor(displayList, 0xFFFF0000);
            	}
            }
            else
            {
                fill = new RColor(displayList, readRgb());

		        if (cx != null)
		        	cx.transformColor(fill);
	        }

	        fillStyles[i] = fill;
	        // Fill ids run from fillBase+1 to fillBase+fillCount.
	        fill.id = fillBase+i;
        }

    //  read the line styles

	    lineCount = data[pos++] & 0xff;
	    if (lineCount == 0xff)
	    	lineCount = readUnsignedShort();

	    lineStyles = new RColor[lineCount+1];
		lineWidths = new int[lineCount+1];

	    if (lineStyles == null || lineWidths == null)
	    {
	    	lineStyles = null;
	    	lineWidths = null;
	    	return false;
	    }

	    for (i = 1; i <= lineCount; i++)
	    {
	        // Widths are stored already converted to device units by the shape matrix's scale.
	        lineWidths[i] = shapeMatrix.scale(readUnsignedShort());

	        RColor pen = new RColor(displayList, readRgb());

	        if (cx != null)
	        	cx.transformColor(pen);

	        lineStyles[i] = pen;
	        pen.id = fillBase + (i+fillCount);
	    }

	    // Clears the bit buffer, so the two 4-bit widths are read starting from the byte after the
	    // style tables.
	    bits = 0;
	    bitCount = 0;

	    fillBits = readBits(4);
	    lineBits = readBits(4);

	    return true;
    }

//  ------------------------------------------------------------------------------------

    int readRecord(Curve curve)
    {
    	int flags;
	    // The first bit separates edge records (1) from style-change or end records (0).
	    boolean isCurve = readBits(1) != 0;

	    if (!isCurve)
	    {
	        flags = readBits(5);

	        if (flags == 0)
	        	return flagEnd;

	        // A move record sets an absolute pen position, using its own 5-bit coordinate width.
	        // devicePos follows it, so the next edge starts there.
	        if ((flags & flagMove) != 0)
	        {
		        int bits = readBits(5);
	            penPosition.x = readSignedBits(bits);
	            penPosition.y = readSignedBits(bits);

	            shapeMatrix.transform(penPosition, devicePos);
	        }

	        if ((flags & flagFill0) != 0)
	            fillStyle0 = readBits(fillBits);

	        if ((flags & flagFill1) != 0)
	            fillStyle1 = readBits(fillBits);

	        if ((flags & flagLine) != 0)
	            lineStyle = readBits(lineBits);

	        if ((flags & flagStyles) != 0)
	        {
	            // The base advances by the previous block's fill and line counts before the new
	            // tables are read. For example, a base of 0 with 2 fills and 1 line becomes 3, so
	            // new ids start at 4 and cannot repeat earlier ones.
	            fillBase += fillCount+lineCount;

	            readStyles();
	        }

	    	// A nonzero return tells parseShape that this was a style change; edge records return
	    	// 0.
	    	return flags;
	    }

//  else it's a curve

	    curve.straight = readBits(1) != 0;

	    // The coordinate width is stored minus 2, so a field value of 0 means 2-bit deltas.
	    int bits = readBits(4)+2;

	    if (curve.straight)
	    {
	        // A general line carries both deltas. Otherwise a single flag picks whether the one
	        // delta applies to x or y.
	        boolean general = (readBits(1) != 0);

	        if (general)
	        {
	            penPosition.x += readSignedBits(bits);
	            penPosition.y += readSignedBits(bits);
	        }
	        else
	        {
	            boolean vert = (readBits(1) != 0);

	            if (!vert)
	                penPosition.x += readSignedBits(bits);
	            else
	            	penPosition.y += readSignedBits(bits);
	        }

	        shapeMatrix.transform(penPosition, deviceEnd);
	        curve.set(devicePos, deviceEnd);
	    }
	    else
	    {
	    	// Curve deltas are relative: the control point is offset from the current pen, and the
	    	// end point is offset from the control point.
	    	penPosition.x += readSignedBits(bits);
	        penPosition.y += readSignedBits(bits);

	        shapeMatrix.transform(penPosition, deviceControl);

	        penPosition.x += readSignedBits(bits);
	        penPosition.y += readSignedBits(bits);

	        shapeMatrix.transform(penPosition, deviceEnd);
	        curve.set(devicePos, deviceControl, deviceEnd);
	    }

	    // The anchor moves to this edge's end, so the next edge continues from it.
	    devicePos.x = deviceEnd.x;
	    devicePos.y = deviceEnd.y;

	    return 0;
	}

//  ------------------------------------------------------------------------------------

    void addEdge(Curve curve, boolean isStroke)
    {
	    REdge edge;

        edge = new REdge();

//      order the edge by y

	    if (curve.startY <= curve.endY)
	    {
	        edge.startX = curve.startX;
	        edge.startY = curve.startY;
	        edge.endX = curve.endX;
	        edge.endY = curve.endY;

	        // weight records the direction: 1 when the ends kept their order, -1 when they were
	        // swapped.
	        edge.weight = 1;
	    }
	    else
	    {
	        edge.startX = curve.endX;
	        edge.startY = curve.endY;
	        edge.endX = curve.startX;
	        edge.endY = curve.startY;

	        edge.weight = -1;
	    }

        edge.straight = curve.straight;
        edge.controlX = curve.controlX;
        edge.controlY = curve.controlY;

//      split the curve into smaller segments as necessary

	    if (!edge.straight)
	    {
	        // A control point whose y lies outside the start–end range means the curve is not
	        // monotonic in y, so it cannot be stored as one edge.
	        if (edge.controlY < edge.startY || edge.controlY > edge.endY)
	        {
	            // If the control point overshoots by less than 3 units, it is clamped to the
	            // nearer end instead of splitting the curve.
	            if (edge.controlY < edge.startY && edge.startY-edge.controlY < 3)
	            {
	            	edge.controlY = edge.startY;
				}
	            else
	            if (curve.controlY > edge.endY && curve.controlY-edge.endY < 3)
	            {
					edge.controlY = edge.endY;
	            }
	            else
	            {
	                // Split point as a 16.16 fraction, (startY-controlY)/(startY-2*controlY+endY). For 0, -10 and 10 this is
	                // 10/30, which gives 21845, about one third. A zero denominator gives
	                // Integer.MAX_VALUE instead of dividing.
	                int a = curve.startY-2*curve.controlY+curve.endY;
                	long param = (curve.startY-curve.controlY);

	                if (a != 0)
	                	param = (param << 16)/a;
	            	else
	                	param = Integer.MAX_VALUE;

					Curve child;

                    // Past 16 levels the piece is discarded, which bounds the recursion for
                    // degenerate input.
                    if (++recursionDepth > 16)
                    	return;

	                // child is a copy of the curve. split keeps one part in child and returns the
	                // other, and both parts go through addEdge again, down to monotonic pieces.
	                child = new Curve(curve);
	                curve = child.split((int)param);

	                addEdge(child, isStroke);
	                addEdge(curve, isStroke);

	                recursionDepth--;

	                return;
	            }
	        }

//          if the curve spans a large interval, split it into two half length curves

	        if (edge.endY-edge.startY > 256)
	        {
	            Curve child;

                if (++recursionDepth > 16)
                	return;

	            child = new Curve(curve);
	            curve = child.split(0x8000);

	            addEdge(child, isStroke);
	            addEdge(curve, isStroke);

	            recursionDepth--;

	            return;
	        }
	    }

	    // Horizontal edges add no crossings, so they are dropped.
	    if (edge.startY == edge.endY)
	    	return;

//  add the edge to the shape

	    if (isStroke)
	    {
	        // Stroke outlines get edge kind WINDING and only the line color. Fill edges take the
	        // current edge type and both fills.
	        edge.kind = REdge.WINDING;
	        edge.leftColor = lineColor;
	    }
	    else
	    {
	        edge.kind = edgeType;
	        edge.leftColor = leftFill;
	        edge.rightColor = rightFill;
    	}

        // New edges are pushed onto the front of the shape's list.
        edge.nextEdge = shape.edges;
        shape.edges = edge;
	}

//  ------------------------------------------------------------------------------------

    void parseShape(boolean readStyles)
    {
        int flags;
        Curve curve = new Curve();
        boolean addStrokes = false;

		recursionDepth = 0;

	    // Ids for this shape's styles start at shape.id shifted left 16 bits.
	    fillBase = shape.id << 16;

		if (readStyles)
		{
			if (!readStyles())
				return;
		}
		else
		{
		    // Without style tables, the stream holds only the two 4-bit index widths. The style
		    // arrays are left as they are, so lookups use whatever this object already holds.
		    bits = 0;
		    bitCount = 0;

			fillBits = readBits(4);
			lineBits = readBits(4);
		}

		boolean hasfill0;

		hasfill0 = false;
		addStrokes = false;

		// Fill edges are not emitted until a fill-change record sets hasfill0.
		rightFill = leftFill = null;

	    do
	    {
		    flags = readRecord(curve);

            // The end record closes any open stroke before returning.
            if ((flags & flagEnd) != 0)
	        {
                if (addStrokes)
	            	finishStroke();

		        return;
	        }

	        if ((flags & (flagFill0|flagFill1)) != 0)
            {
            	leftFill = fillStyle(fillStyle0);
            	rightFill = fillStyle(fillStyle1);

	            // A lone right fill is moved into leftFill, so single-fill edges always carry
	            // their color on the left side and hasfill0 reflects any fill.
	            if (leftFill == null && rightFill != null)
	            {
	            	leftFill = rightFill;
	                rightFill = null;
	            }

			    // Two fills toggle both sides. A single fill winds in a glyph and toggles the left side
			    // otherwise.
			    edgeType = (rightFill != null) ? REdge.TOGGLE_BOTH : (glyph ? REdge.WINDING : REdge.TOGGLE_LEFT);
			    hasfill0 = leftFill != null;
	        }

	        // A new line style or a move ends the current stroke, closing its joins or caps. A new
	        // stroke starts only when the index is inside both tables; index 0 or an out-of-range
	        // index turns stroking off.
	        if ((flags & (flagLine|flagMove)) != 0)
	        {
	        	if (addStrokes)
            		finishStroke();

		    	if (lineStyle <= 0 || lineStyles == null || lineWidths == null
		    		|| lineStyle >= lineStyles.length || lineStyle >= lineWidths.length)
		    	{
		        	addStrokes = false;
	        	}
	        	else
	        	{
	            	beginStroke(lineWidths[lineStyle], lineStyles[lineStyle]);

	            	addStrokes = true;
				}
	        }

	    //  a style change record carries no edge

	        if (flags != 0)
	        	continue;

	        // One edge record can give both stroke outline edges and a fill edge from the same
	        // curve.
	        if (addStrokes)
	        	strokeSegment(curve);

	        if (hasfill0)
	        	addEdge(curve, false);
	    }
	    while (true);
    }

//  ------------------------------------------------------------------------------------

    private RColor fillStyle(int index)
    {
    	// Negative or out-of-range indices, or a missing table, return null, which is treated as
    	// no fill.
    	if (fillStyles == null || index < 0 || index >= fillStyles.length)
    		return null;

    	return fillStyles[index];
    }

//  ------------------------------------------------------------------------------------

    final void addLine(Point first, Point last)
    {
        REdge edge;

        // Horizontal lines add no crossings and are skipped.
        if (first.y == last.y)
        	return;

        edge = new REdge();

        // As in addEdge, lines are stored top to bottom, and weight -1 marks ones that were
        // reversed.
        if (first.y > last.y)
        {
	    	edge.weight = -1;
	    	edge.set(last, first);
        }
        else
        {
        	edge.weight = 1;
        	edge.set(first, last);
        }

	    // Stroke outlines are always wound and carry only the line color.
	    edge.kind = REdge.WINDING;
	    edge.leftColor = lineColor;

	    edge.nextEdge = shape.edges;
	    shape.edges = edge;
    }

//  ------------------------------------------------------------------------------------

    final void addArc(Point first, Point last, Point center)
    {
    	// Ends no more than 3 units apart, by Matrix.alphaMaxLength, are joined by a single line.
    	if (Matrix.alphaMaxLength(first.x-last.x, first.y-last.y) > 3)
    	{
	    	double c;
	    	double d;

	        c = Math.atan2(first.y-center.y, first.x-center.x);
	        d = Math.atan2(last.y-center.y, last.x-center.x);

	        // c is raised by whole turns until it is at least d, so sweep lies in [0, 2π) and
	        // measures the turn from last's angle up to first's angle. Points are then produced by
	        // stepping c down from first toward last.
	        while (c < d)
	        	c += 2 * Math.PI;

	        double sweep = c - d;

	        // Only sweeps between 0.1 and π radians are drawn as arcs. Smaller or larger sweeps
	        // fall through to a single line.
	        if (sweep > 0.1 && sweep <= Math.PI)
	        {
	        	double r = lineWidth/2;

	            // Roughly one step for every 3 units of arc length, at most 16. For lineWidth 20,
	            // r = 10 and sweep π/2 give (int)15.7/3 = 5 steps: 4 intermediate points, then a
	            // final line to last, making 5 segments.
	            int steps = (int)(r*sweep)/3;

	            Point p = new Point(first.x, first.y);
	            Point q = new Point(0,0);

				if (steps > 1)
	            {
	                if (steps > 16)
	                	steps = 16;

	                d = -sweep/steps;
	                c += d;

	                // Intermediate points lie on a circle of radius r around center, whatever the
	                // actual distance of first and last from center.
	                for (--steps; steps-- > 0; c+=d)
	                {
	                	q.x = (int)(r*Math.cos(c))+center.x;
	                	q.y = (int)(r*Math.sin(c))+center.y;

	                	addLine(p, q);

	                	p.x = q.x;
	                	p.y = q.y;
	                }
	            }

	            addLine(p, last);

	            return;
	        }
	    }

    	addLine(first, last);
	}

//  ------------------------------------------------------------------------------------

    static final Curve offsetCurve(Curve curve, Point first, Point last)
    {
        // v1 is the old chord, v2 runs from start to control, and v3 runs from end to control.
        int v1x = curve.startX-curve.endX;
        int v1y = curve.startY-curve.endY;

        int v2x = curve.controlX-curve.startX;
        int v2y = curve.controlY-curve.startY;

        int v3x = curve.controlX-curve.endX;
        int v3y = curve.controlY-curve.endY;

        int k;
        long ratio;

        // ratio is the new chord length over the old one, in 16.16, and a zero-length old chord
        // gives 1.0. For an old chord of 100 and a new one of 110, ratio = 72089, and v2x = 40
        // becomes (72089*40 + 0x8000) >> 16 = 44.
        int l = Matrix.hypot(v1x, v1y);

        if (l > 0)
        {
            int lx = Matrix.hypot(first.x-last.x, first.y-last.y);

            if (l != 0)
            	ratio = (int)(((long)lx << 16)/l);
        	else
            	ratio = Integer.MAX_VALUE;
		}
        else
        	ratio = 0x10000;

        curve = new Curve();

	    curve.startX = first.x;
	    curve.startY = first.y;
	    curve.endX = last.x;
	    curve.endY = last.y;

	    // The longer of the two control vectors is scaled and added to its matching new endpoint,
	    // to place the new control point.
	    if (Matrix.alphaMaxLength(v2x, v2y) > Matrix.alphaMaxLength(v3x, v3y))
	    {
	    	k = (int)((ratio*v2x+0x8000) >> 16);
	    	curve.controlX = k+first.x;

	        k = (int)((ratio*v2y+0x8000) >> 16);
	        curve.controlY = k+first.y;
	    }
	    else
	    {
	    	k = (int)((ratio*v3x+0x8000) >> 16);
	    	curve.controlX = k+last.x;

	    	k = (int)((ratio*v3y+0x8000) >> 16);
	        curve.controlY = k+last.y;
	    }

	    return curve;
	}

//  ------------------------------------------------------------------------------------

    static final Curve reverseCurve(Curve curve)
    {
    	Curve child;

        // Reverses the direction by swapping the ends while keeping the control point. Used so the
        // two offset sides of a stroke run in opposite directions.
        child = new Curve();

        child.straight = curve.straight;

        child.startX = curve.endX;
        child.startY = curve.endY;

        child.controlX = curve.controlX;
        child.controlY = curve.controlY;

        child.endX = curve.startX;
        child.endY = curve.startY;

    	return child;
	}

//  ------------------------------------------------------------------------------------

    final void strokeThick(Curve curve)
    {
    	Point i;
    	Point j;
    	Point k;
    	Point l;
    	int len,x,y,m,n,dist;

		// Curves flatter than the limit, or ones whose flatness is no more than half their chord,
		// are offset as one piece; others are halved, down to 5 levels.
		if (!curve.straight && curveDepth < 5)
		{
	        int flatLen = curve.flatness();

	    	if (flatLen > 6)
	        {
	            len = Matrix.alphaMaxLength(curve.startX-curve.endX, curve.startY-curve.endY);

	            if (2*flatLen > len)
	        	{
	                Curve anchor = new Curve(curve);
	                Curve child = anchor.split(0x8000);

	                curveDepth++;
	                strokeThick(anchor);
	                strokeThick(child);
	                curveDepth--;

	                return;
	    	    }
	        }
	    }

    //  offset vectors of half the line width, perpendicular to the curve at both ends

        len = lineWidth/2;

        // (controlY-startY, startX-controlX) is the start tangent turned a quarter turn. When the
        // control point sits on the start point, the chord is used instead.
        x = curve.controlY-curve.startY;
        y = curve.startX-curve.controlX;

        if (x == 0 && y == 0)
        {
        	x = curve.endY-curve.startY;
        	y = curve.startX-curve.endX;
        }

        dist = Matrix.hypot(x, y);

        if (dist > 0)
        {
			int scale;

            // Scales the vector to length len in 16.16 with rounding. For len 10 and vector (0,
            // 20), scale = 32768 and y = (32768*20 + 0x8000) >> 16 = 10.
            if (dist != 0)
            	scale = (int)(((long)len << 16)/dist);
        	else
            	scale = Integer.MAX_VALUE;

            x = (int)(((long)scale*x + 0x8000) >> 16);
            y = (int)(((long)scale*y + 0x8000) >> 16);
        }

        // A straight segment has the same normal at both ends, so the start offset is reused.
        if (curve.straight)
        {
        	m = x;
        	n = y;
        }
        else
        {
            m = curve.endY-curve.controlY;
            n = curve.controlX-curve.endX;

            if (m == 0 && n == 0)
            {
            	m = curve.endY-curve.startY;
            	n = curve.startX-curve.endX;
            }

            dist = Matrix.hypot(m, n);

            if (dist > 0)
            {
				int scale;

	            if (dist != 0)
	            	scale = (int)(((long)len << 16)/dist);
	        	else
	            	scale = Integer.MAX_VALUE;

	            m = (int)(((long)scale*m + 0x8000) >> 16);
	            n = (int)(((long)scale*n + 0x8000) >> 16);
	        }
	    }

        // i and j are one side's start and end; k and l are the other side's.
        i = new Point(curve.startX+x, curve.startY+y);
        j = new Point(curve.endX+m, curve.endY+n);

    	k = new Point(curve.startX-x, curve.startY-y);
    	l = new Point(curve.endX-m, curve.endY-n);

    	// The sides are emitted in opposite directions (j to i, then k to l), so together with the
    	// joins they wind around the stroke area.
    	if (curve.straight)
    	{
	        addLine(j, i);
	        addLine(k, l);
    	}
    	else
    	{
    		addEdge(reverseCurve(offsetCurve(curve, i, j)), true);
    		addEdge(offsetCurve(curve, k, l), true);
        }

    //  check for arc joins

    	if (!hasStart)
		{
        	firstLeft.x = i.x;
        	firstLeft.y = i.y;

        	firstAnchor.x = curve.startX;
            firstAnchor.y = curve.startY;

        	firstRight.x = k.x;
        	firstRight.y = k.y;

			hasStart = true;
		}
		else
		{
        	addArc(i, prevLeft, prevAnchor);
        	addArc(prevRight, k, prevAnchor);
        }

        prevLeft.x = j.x;
        prevLeft.y = j.y;

        prevAnchor.x = curve.endX;
        prevAnchor.y = curve.endY;

        prevRight.x = l.x;
        prevRight.y = l.y;
    }

//  ------------------------------------------------------------------------------------

    final void strokeStraight(Curve curve)
    {
    	Point i;
    	Point j;
    	Point k;
    	Point l;
    	// (x, y) is the chord turned a quarter turn, so x is the chord's dy and y is minus its dx.
    	int x = curve.endY-curve.startY;
    	int y = curve.startX-curve.endX;
    	int m;

    	i = new Point(curve.startX,curve.startY);
    	j = new Point(curve.startX,curve.startY);
    	k = new Point(curve.endX,curve.endY);
    	l = new Point(curve.endX,curve.endY);

    	// steep picks which axis to offset along, by comparing the magnitudes of the two deltas.
    	boolean steep = ((x > 0 ? x : -x) > (y > 0 ? y : -y));

        switch(lineWidth)
        {
            // Width 1: only one side moves, by one unit in the positive direction. Either i and k
            // move by +1, or j and l move by -m, which is also +1. A zero-length axis gives m = 0
            // and a zero-width band.
            case 1:
                if (steep)
                {
                	if (x < 0)
	                	m = -1;
					else if (x > 0)
					    m = 1;
		         	else
		         		m = 0;

					if (m > 0)
					{
	                	i.x += m;
	                	k.x += m;
					}
					else
					{
	                	j.x -= m;
	                	l.x -= m;
					}
                }
                else
                {
                	if (y < 0)
                		m = -1;
					else if (y > 0)
					    m = 1;
				    else
				    	m = 0;

					if (m > 0)
					{
	                	i.y += m;
	                	k.y += m;
					}
					else
					{
	                	j.y -= m;
	                	l.y -= m;
	            	}
                }
                break;

            // Width 2: the two sides move one unit in opposite directions.
            case 2:
                if (steep)
                {
                    if (x < 0)
                    	m = -1;
					else if (x > 0)
					    m = 1;
				    else
				    	m = 0;

                	i.x += m;
                	k.x += m;

                	j.x -= m;
                	l.x -= m;
               	}
                else
                {
                    if (y < 0)
                    	m = -1;
					else if (y > 0)
					    m = 1;
				    else
				    	m = 0;

                	i.y += m;
                	k.y += m;

                	j.y -= m;
                	l.y -= m;
                }
                break;

            // Width 3: one side moves by m and the other by -2m. For a downward vertical line, x
            // goes from +1 to -2, giving a band 3 units wide.
            case 3:
                if (steep)
                {
                    if (x < 0)
                    	m = -1;
					else if (x > 0)
					    m = 1;
				    else
				    	m = 0;

                	i.x += m;
                	k.x += m;

                	m *= 2;

                	j.x -= m;
                	l.x -= m;
                }
                else
                {
                    if (y < 0)
                    	m = -1;
					else if (y > 0)
					    m = 1;
				    else
				    	m = 0;

                	i.y += m;
                	k.y += m;

                	m *= 2;

                	j.y -= m;
                	l.y -= m;
                }
                break;
        }

    //  emit the actual stroke lines

        addLine(k, i);
        addLine(j, l);

    //  check for rectangular join segments

        if (!hasStart)
		{
        	firstLeft.x = i.x;
        	firstLeft.y = i.y;

        	firstAnchor.x = curve.startX;
            firstAnchor.y = curve.startY;

        	firstRight.x = j.x;
        	firstRight.y = j.y;

			hasStart = true;
		}
        else
        {
        	addLine(i, prevLeft);
        	addLine(prevRight, j);
        }

        prevLeft.x = k.x;
        prevLeft.y = k.y;

        prevAnchor.x = curve.endX;
        prevAnchor.y = curve.endY;

        prevRight.x = l.x;
        prevRight.y = l.y;
    }

//  ------------------------------------------------------------------------------------

    final void strokeCurve(Curve curve)
    {
    	Curve anchor;
    	Curve child;

    	boolean misaligned;
    	boolean uturn;
    	int dy,m,x,y;
    	boolean steep;

        // Curves that are not nearly flat are halved when the dominant axis differs between the
        // start and end tangents, or when the tangent reverses on an axis. Each remaining piece
        // can then be widened by one constant shift.
        if (!curve.straight && curve.flatness() > 2)
        {
	         y = curve.controlY-curve.startY;
	         x = curve.startX-curve.controlX;

	         dy = curve.endY-curve.controlY;
	         m = curve.controlX-curve.endX;

	         steep = (y > 0 ? y : -y) > (x > 0 ? x : -x);

	         boolean steepAtEnd = (dy > 0 ? dy : -dy) > (m > 0 ? m : -m);

			 misaligned = steep != steepAtEnd;
			 uturn = false;

	         if (!misaligned)
	         {
	             if (y == 0)
	             	uturn = false;
				 else if (y > 0)
				 	uturn = dy < 0;
				 else
					uturn = dy > 0;

	             if (!uturn)
	             {
	                 if (x == 0)
	                 	uturn = false;
					 else if (x > 0)
					 	uturn = m < 0;
				     else
				     	uturn = m > 0;
                }
            }

             if (misaligned || uturn)
             {
                 child = new Curve(curve);
                 anchor = child.split(0x8000);

                 strokeCurve(child);
                 strokeCurve(anchor);

                 return;
	         }
	     }

         // After any splitting, the chord decides the shift axis, and the same width rules as
         // strokeStraight move whole copies of the curve.
         dy = curve.endY-curve.startY;
         x = curve.startX-curve.endX;

         anchor = new Curve(curve);
         child = new Curve(curve);

         steep = (dy > 0 ? dy : -dy) > (x > 0 ? x : -x);

         switch(lineWidth)
         {
        	    case 2:
	                if (steep)
	                {
	                     if (dy < 0)
	                     	m = -1;
						 else if (dy > 0)
						    m = 1;
					     else
					     	m = 0;

	                     anchor.startX += m;
	                     anchor.controlX += m;
	                     anchor.endX += m;

	                     child.startX -= m;
	                     child.controlX -= m;
	                     child.endX -= m;
	                } else
	                {
	                     if (x < 0)
	                     	m = -1;
						 else if (x > 0)
						    m = 1;
					     else
					     	m = 0;

	                     anchor.startY += m;
	                     anchor.controlY += m;
	                     anchor.endY += m;

	                     child.startY -= m;
	                     child.controlY -= m;
	                     child.endY -= m;
	                }
	                break;

	         case 1:
	                if (steep)
	                {
	                	 if (dy < 0)
	                     	m = -1;
						 else if (dy > 0)
						    m = 1;
					     else
					     	m = 0;

					     if (m > 0)
	                     {
	                          anchor.startX += m;
	                          anchor.controlX += m;
	                          anchor.endX += m;
	                     } else
	                     {
	                          child.startX -= m;
	                          child.controlX -= m;
	                          child.endX -= m;
	                 }
	                } else
	                {
	                	 if (x < 0)
	                     	m = -1;
						 else if (x > 0)
						    m = 1;
					     else
					     	m = 0;

					     if (m > 0)
	                     {
	                          anchor.startY += m;
	                          anchor.controlY += m;
	                          anchor.endY += m;
	                     } else
	                     {
	                          child.startY -= m;
	                          child.controlY -= m;
	                          child.endY -= m;
	                    }
	                }
	                break;

     		case 3:
                if (steep)
                {
                	if (dy < 0)
                     	m = -1;
					else if (dy > 0)
					    m = 1;
				    else
				    	m = 0;

                    anchor.startX += m;
                    anchor.controlX += m;
                    anchor.endX += m;

                    m *= 2;

                    child.startX -= m;
                    child.controlX -= m;
                    child.endX -= m;
                 } else
                 {
                 	if (x < 0)
                     	m = -1;
					else if (x > 0)
					    m = 1;
				    else
				    	m = 0;

	                anchor.startY += m;
	                anchor.controlY += m;
	                anchor.endY += m;

	                m *= 2;

	                child.startY -= m;
	                child.controlY -= m;
	                child.endY -= m;
	            }
	            break;
           }

     //  emit the actual edges

          addEdge(reverseCurve(anchor), true);
		  addEdge(child, true);

     //  check for join segments


         if (!hasStart)
         {
          	firstLeft.x = anchor.startX;
          	firstLeft.y = anchor.startY;

           	firstAnchor.x = curve.startX;
            firstAnchor.y = curve.startY;

           	firstRight.x = child.startX;
           	firstRight.y = child.startY;

	        hasStart = true;
		}
        else
        {
        	addLine(new Point(anchor.startX,anchor.startY), prevLeft);
        	addLine(prevRight, new Point(child.startX,child.startY));
		}

        prevLeft.x = anchor.endX;
        prevLeft.y = anchor.endY;

        prevAnchor.x = curve.endX;
        prevAnchor.y = curve.endY;

        prevRight.x = child.endX;
        prevRight.y = child.endY;
    }

//  ------------------------------------------------------------------------------------

    final void beginStroke(int width, RColor color)
    {
    	// Each stroke starts without a recorded start point, so its first segment sets the first*
    	// points.
    	hasStart = false;

    	// The width is at least 4 when displayList.scaled is set, and at least 1 otherwise. Widths
    	// above 3 use the offset-and-arc path.
    	lineWidth = Math.max(displayList.scaled ? 4 : 1, width);
    	thickLine = lineWidth > 3;
    	lineColor = color;

    	// The sentinel marks that no segment has been seen yet.
    	lastPoint.y = lastPoint.x = Integer.MIN_VALUE;
    }

//  ------------------------------------------------------------------------------------

    final void strokeSegment(Curve curve)
    {
        // lastPoint is recorded even for a zero-length segment, so finishStroke can still draw a
        // dot for a stroke made only of such segments.
        lastPoint.x = curve.endX;
		lastPoint.y = curve.endY;

		// A segment whose start, control and end all coincide produces no outline.
		if ((curve.startX == curve.endX && curve.startY == curve.endY && curve.startX == curve.controlX && curve.startY == curve.controlY))
			return;

		if (!thickLine)
	    {
	        if (curve.straight)
	        	strokeStraight(curve);
	        else
	          	strokeCurve(curve);

	        return;
	    }

		// On scaled displays, axis-aligned straight lines longer than 12 units are moved onto a
		// 4-unit grid.
		boolean snap = displayList.scaled && curve.straight;

		if (snap && (lineWidth == 4 || lineWidth == 12))
	    {
	    	  curve = new Curve(curve);

       	      // For widths 4 and 12 the coordinate is cleared to a multiple of 4 and then moved by
       	      // 2, so 13 becomes 12 and then 14.
       	      if (curve.startX == curve.endX)
       	      {
           		  int length = curve.startY-curve.endY;

                  if (((length > 0 ? length : -length) > 12))
                  {
                      int xo = curve.startX;

                      xo &= ~3;
                      xo += 2;

                      curve.startX = xo;
                      curve.endX = xo;
                      strokeThick(curve);

                      return;
                  }
       		  }

              if (curve.startY == curve.endY)
        	  {
           		  int length = curve.startX-curve.endX;

                  if (((length > 0 ? length : -length) > 12))
                  {
                  	int yo = curve.startY;

                  	yo &= ~3;
                  	yo += 2;

                  	curve.startY = yo;
                  	curve.endY = yo;
                  }
              }

              strokeThick(curve);
        }
        else if (snap && lineWidth == 8)
        {
	          // For width 8 the coordinate is rounded to the nearest multiple of 4, adding 2
	          // before clearing the low bits: 13 gives 15, then 12, and 14 gives 16.
	          curve = new Curve(curve);

	          if ((curve.startX == curve.endX))
        	  {
			  		int length = curve.startY-curve.endY;

			  		if (((length > 0 ? length : -length) > 12))
			  		{
						  int xo = curve.startX;

						  xo += 2;
						  xo &= ~3;

						  curve.endX = curve.startX = xo;

			  		}
				}

	           if ((curve.startY == curve.endY))
	           {
			  		int length = curve.startX-curve.endX;

			  		if (((length > 0 ? length : -length) > 12))
			  		{
			  			int yo = curve.startY;

				  		yo += 2;
				  		yo &= ~3;

				  		curve.startY = curve.endY = yo;
				  	}
				}
				strokeThick(curve);

	            return;
	    }
		else
		{
			strokeThick(curve);
		}
    }

//  ------------------------------------------------------------------------------------

    final void finishStroke()
    {
        // With no start recorded, the only thing to draw is a dot at the last degenerate segment's
        // end. A box or a round dot lineWidth tall is centered there, spanning y-d to
        // y+lineWidth-d; for width 3 that is y-1 to y+2.
        if (!hasStart)
        {
            if (lastPoint.x != Integer.MIN_VALUE)
            {
                int d = lineWidth/2;

                Point i;
                Point j;

                i = new Point(lastPoint.x, lastPoint.y);
                j = new Point(lastPoint.x, lastPoint.y);

                i.y -= d;
                j.y += lineWidth-d;

                // Thin strokes draw the dot as a square: one line down its left side and one back
                // up its right side, lineWidth apart.
                if (!thickLine)
                {
                    i.x -= d;
                    j.x -= d;

                    addLine(i, j);

	                i.x += lineWidth;
	                j.x += lineWidth;

	                addLine(j,i);
                } else
                {
                	// Thick strokes draw two half circles around lastPoint, one from each end of
                	// the vertical span.
                	addArc(i, j, lastPoint);
                	addArc(j, i, lastPoint);
                }
            }

            return;
        }

        // When the path ends where it began, the last segment is joined to the first instead of
        // being capped.
        if (firstAnchor.x == prevAnchor.x && firstAnchor.y == prevAnchor.y)
        {
            if (!thickLine)
            {
            	addLine(firstLeft, prevLeft);
            	addLine(prevRight, firstRight);
            } else
            {
            	addArc(firstLeft, prevLeft, prevAnchor);
            	addArc(prevRight, firstRight, prevAnchor);
            }

            return;
        }

        // Open strokes get a cap at each end: a straight line across for thin strokes and a
        // half-circle arc for thick ones.
        if (!thickLine)
        {
        	addLine(firstLeft, firstRight);
        	addLine(prevRight, prevLeft);
        }
		else
        {
        	addArc(firstLeft, firstRight, firstAnchor);
        	addArc(prevRight, prevLeft, prevAnchor);
        }
    }
}
