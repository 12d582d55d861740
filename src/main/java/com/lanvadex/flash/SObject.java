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
        if (edges == null && player.errorCode == 0) {
            switch (character.type) {
            	case SCharacter.SHAPE : {
					SCharacterParser p = new SCharacterParser(player, character.offset, placement, colorTransform);
					p.shape = this;					
					p.parseShape(true);
			    }
				break;
				case SCharacter.TEXT : {
				    // Text().
		            SParser p = new SParser();
		            p.data = player.data;
		            p.pos = character.offset;
		            Matrix matrix = Matrix.multiply(p.readMatrix(), placement);
		            int glyphBits = p.data[p.pos++] & 0xff;
		            int advanceBits = p.data[p.pos++] & 0xff;
		            // Color ids start at the object id shifted into the high bits.
		            int colorId = id << 16;
		            int nUsable = 0;
		            RColor color = null;
		            Matrix textMatrix = new Matrix();
		            SCharacter font = null;
		            while (true) {
		                if (nUsable == 0) {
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
		                    	textMatrix.scaleX = textMatrix.scaleY = p.readUnsignedShort()*64;
		                    }
		                    nUsable = p.data[p.pos++]& 0xff;
		                    p.bitCount = 0;
		                    p.bits = 0;
		                    if (nUsable == 0) {
		                        continue;
		                    }
		                }
		                int index = p.readBits(glyphBits);
		                int advance = p.readSignedBits(advanceBits);
		                if (font != null) {		                    		            			                    
		                    // The font holds a table of 16-bit glyph offsets.
		                    int offset = font.offset + 2 * index;
		                    if (offset >= 0 && offset + 1 < player.data.length) {
		                        int shape = player.data[offset]& 0xff 
		                        		| ((player.data[offset + 1]& 0xff) << 8);
		                        SCharacterParser glyepp = new SCharacterParser(player, 
		                        		font.offset + shape,
		                                Matrix.multiply(textMatrix, matrix),
		                                colorTransform);
		                        glyepp.morph = true;
		                        glyepp.shape = this;
		                        glyepp.fillCount = 1;
		                        glyepp.fillStyles = new RColor[2];
		                        glyepp.fillStyles[1] = color;
		                        glyepp.parseShape(false);
		                    }
		                }
		                textMatrix.tx += advance;
		                nUsable -= 1;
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
            boolean ava = false;
            boolean hit = false;
            for (REdge p2 = edges; p2 != null; p2 = p2.nextEdge) {
                if (p2.startY <= p.y && p.y < p2.endY) {
                    int side = p2.crossings(p, 0);
                    if (side > 0) {
                        hit = true;
                        switch (p2.kind) {
                        case REdge.LaLb:
                            p2.leftColor.winding ^= 1;
                            p2.rightColor.winding ^= 1;
                            break;
                        case REdge.LaRa:
                            p2.leftColor.winding ^= 1;
                            break;
                        case REdge.LbRb:
                            p2.leftColor.winding += p2.weight;
                            break;
                        }
                    }
                }
            }
            if (hit) {
                for (REdge p2 = edges; p2 != null; p2 = p2.nextEdge) {
                    if (p2.leftColor != null) {
                        ava = ava || p2.leftColor.winding != 0; 
                        p2.leftColor.winding = 0;
                    }
                    if (p2.rightColor != null) {
                        ava = ava || p2.rightColor.winding != 0;
                        p2.rightColor.winding = 0;
                    }
                }
            }
            return ava;
        }
        return false;
    }
    
}
