/*
 * Holds one placed display object and lazily turns its character data into an edge list for hit
 * testing. buildEdges reads the player's data at the character's offset: shapes go straight to
 * SCharacterParser, while text is walked record by record and each glyph's shape is parsed with
 * the combined glyph and placement matrix. hitTest checks bounds, builds edges if needed, then
 * counts crossings into the winding fields of the edges' RColors, which it reads and clears to
 * zero again.
 */
package com.lanvadex.flash;

import java.awt.Point;

final class SObject {
	
	// Members of SObject.
    
    DisplayList list;
    SCharacter character;
    int id;
    int state;    
    
    // Bounding Rect for character in twips.
    Rect bounds;

    // Matrix for transforming the character coordinate of character to
    // stage coordinates.
    Matrix matrix, placement;

    ColorTransform colorTransform;

    SObject next;
    boolean visible;
    REdge edges;	
	    
    final void buildEdges() {
        ScriptPlayer player = character.player;
        // Runs once: existing edges or a nonzero player error code leave the list as it is.
        if (edges == null && player.errorCode == 0) {
            switch (character.type) {
            	case SCharacter.SHAPE : {
					SCharacterParser p = new SCharacterParser(player, character.offset, placement, colorTransform);
					p.shape = this;					
					p.parseShape(true);
			    }
				break;
				case SCharacter.TEXT : {
		            SParser p = new SParser();
		            p.data = player.data;
		            p.pos = character.offset;
		            // The text's own matrix is read first and then combined with placement, so
		            // glyph coordinates pass through both.
		            Matrix matrix = Matrix.multiply(p.readMatrix(), placement);
		            int glyphBits = p.data[p.pos++] & 0xff;
		            int advanceBits = p.data[p.pos++] & 0xff;
		            // Color ids start at the object id shifted into the high bits.
		            int colorId = id << 16;
		            int glyphsLeft = 0;
		            RColor color = null;
		            Matrix textMatrix = new Matrix();
		            SCharacter font = null;
		            // glyphsLeft of 0 means the next byte starts a record, and a flags byte of 0
		            // there ends the text.
		            while (true) {
		                if (glyphsLeft == 0) {
		                    // Start of a new text record.
		                    int flags = p.data[p.pos++] & 0xff;
		                    if (flags == 0) {
		                        break;
		                    }
		                    if ((flags & 8) != 0) {
		                        font = player.findCharacter(p.readUnsignedShort());
		                    }
		                    if ((flags & 4) != 0) {
		                        color = new RColor(list, p.readRgb());		                        
		                        color.id = colorId++;
		                        if (colorTransform != null) {
		                            colorTransform.transformColor(color);
		                        }
		                    }
		                    if ((flags & 1) != 0) {
		                        textMatrix.tx = p.readSignedShort();
		                    }
		                    if ((flags & 2) != 0) {
		                        textMatrix.ty = p.readSignedShort();
		                    }
		                    if ((flags & 8) != 0) {
		                    	// Same flag as the font id; height times 64 makes a 16.16 scale,
		                    	// so 1024 gives 65536, that is 1.0.
		                    	textMatrix.scaleX = textMatrix.scaleY = p.readUnsignedShort()*64;
		                    }
		                    glyphsLeft = p.data[p.pos++]& 0xff;
		                    // Glyph entries are bit-packed; clearing the bit reader makes them
		                    // start at the next whole byte.
		                    p.bitCount = 0;
		                    p.bits = 0;
		                    if (glyphsLeft == 0) {
		                        continue;
		                    }
		                }
		                int index = p.readBits(glyphBits);
		                int advance = p.readSignedBits(advanceBits);
		                if (font != null) {		                    		            			                    
		                    // The font holds a table of 16-bit glyph offsets.
		                    int offset = font.offset + 2 * index;
		                    // Keeps both offset bytes inside data; the entry is little-endian, so
		                    // bytes 0x10, 0x02 give 0x0210, that is 528 bytes past font.offset.
		                    if (offset >= 0 && offset + 1 < player.data.length) {
		                        int shape = player.data[offset]& 0xff 
		                        		| ((player.data[offset + 1]& 0xff) << 8);
		                        SCharacterParser glyphParser = new SCharacterParser(player, 
		                        		font.offset + shape,
		                                Matrix.multiply(textMatrix, matrix),
		                                colorTransform);
		                        glyphParser.glyph = true;
		                        glyphParser.shape = this;
		                        // Fill index 1 of each glyph maps to the current record's color,
		                        // and slot 0 is left null.
		                        glyphParser.fillCount = 1;
		                        glyphParser.fillStyles = new RColor[2];
		                        glyphParser.fillStyles[1] = color;
		                        glyphParser.parseShape(false);
		                    }
		                }
		                // The pen moves by the advance even when no font is set, which keeps later
		                // glyphs in place.
		                textMatrix.tx += advance;
		                glyphsLeft -= 1;
		            }
				}
				break;
            }
        }
    }
    
    // Builds an edge list, if necessary.  Return true if the indicated point is
    // within the shape.
    boolean hitTest(Point p) {
        if (bounds != null && bounds.contains(p)) {
            if (edges == null) {
                buildEdges();
            }
            boolean inside = false;
            boolean hit = false;
            for (REdge edge = edges; edge != null; edge = edge.nextEdge) {
                // The half-open span makes a vertex shared by two edges count once.
                if (edge.startY <= p.y && p.y < edge.endY) {
                    int side = edge.crossings(p, 0);
                    if (side > 0) {
                        hit = true;
                        // Toggle kinds flip parity on one or both colors; WINDING adds the edge
                        // weight to the left color only.
                        switch (edge.kind) {
                        case REdge.TOGGLE_BOTH:
                            edge.leftColor.winding ^= 1;
                            edge.rightColor.winding ^= 1;
                            break;
                        case REdge.TOGGLE_LEFT:
                            edge.leftColor.winding ^= 1;
                            break;
                        case REdge.WINDING:
                            edge.leftColor.winding += edge.weight;
                            break;
                        }
                    }
                }
            }
            // Without a hit no winding changed, so there is nothing to read or clear; otherwise
            // each color is checked and zeroed, leaving all at 0 for the next test.
            if (hit) {
                for (REdge edge = edges; edge != null; edge = edge.nextEdge) {
                    if (edge.leftColor != null) {
                        inside = inside || edge.leftColor.winding != 0; 
                        edge.leftColor.winding = 0;
                    }
                    if (edge.rightColor != null) {
                        inside = inside || edge.rightColor.winding != 0;
                        edge.rightColor.winding = 0;
                    }
                }
            }
            return inside;
        }
        return false;
    }
    
}
