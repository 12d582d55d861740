/*
 * Reads little-endian integers, NUL-terminated strings and bit-packed records from a byte array,
 * advancing pos as it goes. Bit fields are read most significant bit first through bits and
 * bitCount, which keep the unread low bits of the last fetched byte. Each record reader clears
 * them first, so its fields start on a byte boundary.
 */
package com.lanvadex.flash;

class SParser {
    byte data[];
    int pos, end;
    
    /**
     * Bits left over from the byte last fetched by readBits, and how many of them are still
     * unread.
     */
    int bits, bitCount;

    final int readUnsignedShort() {
	// Low byte comes first: bytes 0x34, 0x12 give 0x1234.
	int i = (data[pos] & 0xff) | ((data[pos+1] & 0xff) << 8);
	pos += 2;
	return i;
    }

    final int readSignedShort() {
	int i = readUnsignedShort();
	// Sign-extends from bit 15, so 0xFFFE becomes -2.
	if ((i & 0x8000) != 0) {
	    i |= 0xFFFF0000;
	}
	return i;
    }

    final int readInt() {
	int i = ((data[pos] & 0xff) | ((data[pos+1] & 0xff) << 8)
		 | ((data[pos+2] & 0xff) << 16) | ((data[pos+3] & 0xff) << 24));
	pos += 4;
	return i;
    }
    
    void readColorTransform(ColorTransform x) {
	int scale;
	
	// Drops leftover bits so the fields start at the next whole byte.
	bitCount = 0;
	bits = 0;
	x.mode = readBits(2);
	scale = readBits(4);
	
	// Mode bit 0 selects the multiply terms and bit 1 the add terms; an absent group gets 256 or
	// 0.
	if ((x.mode & 1) != 0) {
	    x.ra = readSignedBits(scale);
	    x.ga = readSignedBits(scale);
	    x.ba = readSignedBits(scale);
	} else {
	    x.ba = x.ga = x.ra = 256;
	}
	
	if ((x.mode & 2) != 0) {
	    x.rb = readSignedBits(scale);
	    x.gb = readSignedBits(scale);
	    x.bb = readSignedBits(scale);
	} else {
	    x.bb = x.gb = x.rb = 0;
	}
    }

    final int readRgb() {
	// Three bytes, red first, with the top byte forced to 0xff.
	return (0xff000000
		| ((data[pos++] & 0xff) << 16)
		| ((data[pos++] & 0xff) << 8)
		| (data[pos++] & 0xff));
    }
    
    final Rect readRect() {
	Rect r;
	int nbits;

	bitCount = 0;
	bits = 0;
	// The 5-bit width gives the size of each of the four signed fields that follow.
	nbits = readBits(5);
	r = new Rect();
	r.xMin = readSignedBits(nbits);
	r.xMax = readSignedBits(nbits);
	r.yMin = readSignedBits(nbits);
	r.yMax = readSignedBits(nbits);
	return r;
    }
    
    final Matrix readMatrix() {
	Matrix x;
	int nbits;

	bitCount = 0;
	bits = 0;
	x = new Matrix();
    
	// Scale and skew each sit behind a one-bit flag; the translation is always read.
	if (readBits(1) != 0) {
	    nbits = readBits(5);
	    x.scaleX = readSignedBits(nbits);
	    x.scaleY = readSignedBits(nbits);
	} else {
	    x.scaleX = x.scaleY = 65536;
	}
	
	if (readBits(1) != 0) {
	    nbits = readBits(5);
	    x.skewY = readSignedBits(nbits);
	    x.skewX = readSignedBits(nbits);
	} else {
	    x.skewY = x.skewX = 0;
	}
	
	nbits = readBits(5);
	x.tx = readSignedBits(nbits);
	x.ty = readSignedBits(nbits);
	
	return x;
    }
    
    final String readString() {
	int len = 0;
	int p = pos;
	char c;
	
	// The first pass counts bytes up to the NUL. The second pass copies them, widening each byte
	// to a char, and also consumes the NUL, so pos ends just after it.
	while ((c = (char)(data[pos++] & 0xff)) != '\0') {
	    len++;
	} ;
	
	pos = p;
	char buf[] = new char[len];
	int i = 0;
	
	do {
	    c = (char)(data[pos++] & 0xff);
	    if (i == len) {
		break;
	    }
	    buf[i++] = c;
	} while (true);

	return new String(buf);
    }

    /*  Fetches the given number of bits.  */
    final int readBits(int n) {
	int acc = 0;

	/*  Go read a byte if necessary.  */
	for (int diff; (diff = (n - bitCount)) > 0;) {
	    // Shifts the leftover bits up to make room for the diff bits still needed. For example,
	    // three left bits 101 with n = 5 become 10100, and then the top two bits of the next byte
	    // fill the low end.
	    acc |= bits << diff;
	    n -= bitCount;
	    bits = data[pos++] & 0xff;
	    bitCount = 8;
	}
	acc |= bits >>> (- (n - bitCount));
	bitCount -= n;

	/*  Clear unwanted bits in accumulator byte.  */
	bits &= (0xff >>> (8 - bitCount));
	return acc;
    }

    /*  Same, but we sign-extend the result.  */
    final int readSignedBits(int n) {
	int acc = readBits(n);

	// Tests the top bit of the n-bit field and fills all higher bits with ones.
	if ((acc & (1 << (n - 1))) != 0) {
	    acc |= (0xFFFFFFFF << n);
	}
	return acc;
    }

    final void readSoundInfo(int[] loopCount, int[] syncFlags,
			     boolean isButton) {
	int flags = data[pos++] & 0xff;
	    
	// For buttons the fields are only skipped, and the output arrays are never touched, so they
	// may be null.
	if (isButton) {
	    if ((flags & 1) != 0) {
		int inPoint = readInt();
	    }
	    if ((flags & 2) != 0) {
		int outPoint = readInt();
	    }
	    if ((flags & 4) != 0) {
		/* loop count */
		int n = readUnsignedShort();
	    }
	    if ((flags & 8) != 0) {
		int n = data[pos++] & 0xff;
		for (int i = 0; i < n; i++) {
		    /*  Read envelope point data.  */
		    int mark44 = readInt();
		    int left = readUnsignedShort();
		    int right = readUnsignedShort();
		}
	    }
	} else {
	    // The upper four flag bits become the sync flags; without the loop-count flag the loop
	    // count is 1.
	    syncFlags[0] = (flags >> 4);
	    if ((flags & 1) != 0) {
		int inPoint = readInt();
	    }
	    if ((flags & 2) != 0) {
		int outPoint = readInt();
	    }
	    if ((flags & 4) != 0) {
		loopCount[0] = readUnsignedShort();
	    } else {
		loopCount[0] = 1;
	    }
	    if ((flags & 8) != 0) {
		int n = data[pos++] & 0xff;
		for (int i = 0; i < n; i++) {
		    int mark44 = readInt();
		    int left = readUnsignedShort();
		    int right = readUnsignedShort();
		}
	    }
	}
    }

}
