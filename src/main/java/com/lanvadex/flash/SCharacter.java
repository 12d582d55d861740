package com.lanvadex.flash;

final class SCharacter {
	
	// Character types handled by SObject.buildEdges.
	static final int SHAPE = 0;
	/**
	 * buildEdges handles only SHAPE and TEXT; any other type builds no edges.
	 */
	static final int TEXT = 4;
	
	// SCharacter objects form a linked list.
    SCharacter next;

    // ScriptPlayer owning this character's cache data.
    ScriptPlayer player;

    int id;
    
    // Identifies type of this character.
    int type;
  
    // Offset into ScriptPlayer data for character content.
    int offset;
    
    // Bounding Rect for character in twips.
    Rect bounds; 

    // Depends on character subtype.
    int param1;
    int param2;
    
    // Depends on character subtype.
    Object payload;
	

}
