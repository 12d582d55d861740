package com.lanvadex.flash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Four walkers share data, each with its own position. appendData fills data from the loader
 * thread. runTag plays from pos, peekTag walks ahead from streamStartPos for streamed sound, and
 * ensureFrames counts complete frames from scanPos.
 */
final class ScriptPlayer extends SParser implements Runnable {
    private Flash flash;

    byte header[] = new byte[8];
    boolean headerParsed;

    int version, headerLength, totalLength;
    int bytesLoaded;
    int errorCode;

    Rect stageRect;
    int frameRate, frameTime, frameCount;
    int bodyStart;
    int currentFrame;
    boolean stopped;
    
    Semaphore dataSignal = new Semaphore(false);

    DisplayList displayList;

    int[] frameOffsets = new int[16];
    int frameOffsetCount;
    SCharacter[] characters = new SCharacter[64];
    Sound soundList;
    
    int soundFormat;
    int sampleCount;
    boolean streaming;
    int soundFlags;
    boolean soundEnabled;
    
    private boolean ended;
    private int streamStartPos;
    private int streamStartFrame;
    private int streamDelay;
    private boolean soundPending;

    private SParser scanner = new SParser();

    private int jpegTablesPos;
    private int jpegTablesLength;

    private static int decoderKind;

    ScriptPlayer(Flash flash, DisplayList displayList) {
	this.flash = flash;
	this.displayList = displayList;

	stageRect = new Rect(0, 0, 600, 600);
	
	soundList = new Sound(0, 0, null, 0, flash);
	soundEnabled = true;
	// reset goes through rewind, which uses soundList and displayList, so both must be set before
	// this call.
	reset();
    }

    final boolean bufferingActive() {
	// True while playback has not yet reached streamDelay frames past the frame where the stream
	// started.
	if (currentFrame < streamStartFrame + streamDelay && streaming) {
	    return true;
	}
	return false;
    }

    final int streamAheadTime() {
	int n = currentFrame - (streamStartFrame + streamDelay);
	// Frames past that point times frameTime, e.g. 3 frames at 83 gives 249.
	return (n > 0 && streaming) ? n * frameTime : 0;
    }


    void syncSounds(SObject o, int newState) {
	int oldState = o.state;
	// Runs only on a change to a higher state, or on a change to state 1 from any other.
	if (oldState != newState && !(newState != 1 && oldState > newState)) {
	    if (o.character.param1 > 0) {
		SParser scan = new SParser();
		scan.data = data;
		scan.pos = o.character.param1;
	
		/*  Skip the sound info of the lower states.  */
		for (int state = 1; state < newState; state <<= 1) {
		    int stateDataSize = scan.readUnsignedShort();
		    if (stateDataSize > 0) {
			scan.readSoundInfo(null, null, true);
		    }
		}
	    
		int id = scan.readUnsignedShort();
		if (id > 0) {
		    SCharacter ch = findCharacter(id);
		    /*  Type 5 is a sound.  */
		    if (ch != null && ch.type == 5) {
			Sound sound = (Sound)ch.payload;
			int[] loop = new int[1];
			int[] syncFlags = new int[1];
			
			scan.readSoundInfo(loop, syncFlags, false);
			if (sound.buildWav()) {
			    // Sync bit 1 stops the sound and bit 0 plays it only if idle; otherwise it is
			    // started.
			    if ((syncFlags[0] & 2) != 0) {
				sound.stop();
			    } else if ((syncFlags[0] & 1) != 0
				       && soundEnabled) {
				sound.playIfIdle(loop[0]);
			    } else if (soundEnabled) {
				sound.startMixer(loop[0]);
			    }
			}
		    }
		}
	    }
	}
    }
    
    
    void startStreamSound(int startPos) {
	if (!streaming) {
	    // On the first block, end is still the end of the current tag in runTag, so peekTag
	    // resumes after it. The stream counts from the next frame.
	    streamStartPos = end;
	    ended = false;
	    streamStartFrame = currentFrame + 1;
	}
	streaming = true;
	
	Sound sound = new Sound(soundFormat, sampleCount, data, startPos, flash);
	if (sound.getFlags() <= 16
	    && soundEnabled && sound.buildWav()) {
	    soundList.appendSound(sound, this);
	}
    }
    
    
    /*  Reads the next tag at the stream position and handles the sound
     * and control tags in it.  Returns 1 if more data is needed, 2 once
     * the end tag was seen, otherwise the error code.  */
    int peekTag() {
	if (data == null) {
	    return -3;
	}
	if (errorCode != 0) {
	    return errorCode;
	}
	if (ended) {
	    return 2;
	}
	if (bytesLoaded - streamStartPos < 2) {
	    return 1;
	}

	/*  Save the current position if we need to restart.  */
	int savePos = streamStartPos;
    
	/*  Set up the parser.  */
	scanner.data = data;
	scanner.pos = savePos;

	/*  Read tag code and length.  */
	int tag = scanner.readUnsignedShort();
	// The low 6 bits are the length and the rest the type; 0x3f means a 32-bit length follows.
	// Example: 0x0040 is type 1 with length 0.
	int byteLength = tag & 0x3f;
	if (byteLength == 0x3f) {
	    if (bytesLoaded - scanner.pos < 4) {
		// Returning 1 leaves streamStartPos on this tag, so the next call retries it once more
		// bytes arrive.
		streamStartPos = savePos;
		return 1;
	    }
	    byteLength = scanner.readInt();
	}
	
	int nextPos = scanner.pos + byteLength;
	if (nextPos > bytesLoaded) {
	    streamStartPos = savePos;
	    return 1;
	}

	/*  If it's a sound or control tag, do it now.  */
	switch (tag >> 6) {
	    case 0: /* end */
		ended = true;
		break;

	    case 1: /* show frame */
		if (!soundPending) {
		    soundList.appendSilence(this);
		}
		soundPending = false;
		break;

	    case 19: /* sound stream block */
		soundPending = true;
		startStreamSound(scanner.pos);
		break;

	    default:
		break;
	}
		   
	/*  Move to next tag.  */
	streamStartPos = nextPos;
	return errorCode;
    }

    
    /*  Sets how many frames after the stream start playback of the
     * streamed sound waits.  */
    void setStreamDelay(int delay) {
	streamDelay = delay;
    }
    

    /*  Requests the animation to stop and stops all sounds.  */
    void stop() {
	flash.stopRequested = true;
	stopSounds();
    }
    

    /*  Stops all the sounds, the stream among them, and leaves the
     * animation playing.  */
    void stopSounds() {
	streaming = false;
	
	/*  Stop all the sounds.  */
	soundList.stop();
	for (Sound s = soundList; s != null; s = s.next) {
	    s.stop();
	}
    }
    

    void startSound() {
	int id = readUnsignedShort();
	SCharacter ch = findCharacter(id);
	/*  Type 5 is a sound.  */
	if (ch != null && ch.type == 5) {
	    Sound sound = (Sound)ch.payload;
	    int[] loop = new int[1];
	    int[] syncFlags = new int[1];
	    
	    /*  Read sound use info.  */
	    readSoundInfo(loop, syncFlags, false);
	    if (sound.buildWav()) {
		// Same sync-flag handling as in syncSounds.
		if ((syncFlags[0] & 2) != 0) {
		    sound.stop();
		} else if ((syncFlags[0] & 1) != 0
			   && soundEnabled) {
		    sound.playIfIdle(loop[0]);
		} else if (soundEnabled) {
		    sound.startMixer(loop[0]);
		}
	    }
	}
    }
    
    
    /*  Jumps back to the beginning of the movie body.  Characters already
     * defined are kept.  */
    void rewind() {
	/*  Remove all characters from display list.  */
	if (displayList != null) {
	    displayList.clearObjects();
	}
	
	/*  Get all playing sounds and stop 'em.  */
	streaming = false;
	soundList.stop();
	// currentFrame is -1 so the first show-frame tag makes it 0. Characters stay defined, and
	// replayed define tags are skipped by the duplicate-id checks.
	pos = bodyStart;
	currentFrame = -1;
	stopped = false;
    }

    
    void reset() {
	// rewind runs first, while bodyStart still belongs to the old movie; pos is then set to 0 for
	// the new header.
	rewind();
	headerParsed = false;
	currentFrame = -1;
	stopped = false;
	headerLength = 0;
	bytesLoaded = 0;
	totalLength = -1;
	pos = 0;
	data = null;
	errorCode = 0;
	frameOffsetCount = 0;
    }
    
    
    SCharacter findCharacter(int id) {
	SCharacter ch;
	
	// Characters hash into 64 chains by the low 6 bits of the id, so ids 5 and 69 share a chain.
	// Returns null for an undefined id.
	for (ch = characters[id & 0x3f]; ch != null; ch = ch.next) {
	    if (ch.id == id) {
		break;
	    }
	}
	return ch;
    }
    
    

    private SCharacter newCharacter(int id) {
	SCharacter ch = new SCharacter();
	
	if (ch != null) {
	    // New characters go to the head of their chain.
	    ch.next = characters[id & 0x3f];
	    characters[id & 0x3f] = ch;
	    ch.player = this;
	    ch.id = id;
	}
	return ch;
    }
    
    
    /*  Characters are not actually removed.  */
    private void discard(int id) {
    }
    
    
    private void defineShape() {
	int id = readUnsignedShort();
	// The first definition of an id wins; later ones are skipped.
	if (findCharacter(id) != null) {
	    return;
	}
	SCharacter ch = newCharacter(id);
	ch.type = SCharacter.SHAPE;
	ch.bounds = readRect();
	ch.offset = pos;
    }
    
    
    private void placeObject() {
	int id = readUnsignedShort();
	int depth = readUnsignedShort();
	SCharacter ch = findCharacter(id);
	Matrix xform = readMatrix();
	
	// end is the end of this tag as set by runTag. The color transform is present only if bytes
	// remain.
	if (pos < end) {
	    ColorTransform cxform = new ColorTransform(displayList);
	    readColorTransform(cxform);
	    // The key packs id above depth: id 3 at depth 2 gives 0x30002, so removal needs the same
	    // id and depth.
	    displayList.addObject(ch, (id << 16) | depth, xform, cxform);
	} else {
	    displayList.addObject(ch, (id << 16) | depth, xform, null);
	}
    }
    
    
    private void removeObject() {
	int id = readUnsignedShort();
	int depth = readUnsignedShort();
	displayList.removeObject((id << 16) | depth);
    }
    
    
    private void defineButton() {
	int id = readUnsignedShort();
	if (findCharacter(id) != null) {
	    return;
	}
	SCharacter ch = newCharacter(id);
	ch.type = 2;
	ch.offset = pos;
	ch.bounds = new Rect();
    }
    
    
    /*  Remembers the data position of a tag belonging to a button.  */
    void markRange(boolean isStart) {
	SCharacter ch;
	int id = readUnsignedShort();
	ch = findCharacter(id);
	/*  Type 2 is a button.  */
	if (ch != null && ch.type == 2) {
	    if (isStart) {
		// pos is just after the id; syncSounds reads the per-state sound records from param1.
		ch.param1 = pos;
	    } else {
		ch.param2 = pos;
	    }
	}
    }
    
    
    void defineSound(int byteLength) {
	int id = readUnsignedShort();
	if (findCharacter(id) != null) {
	    return;
	}
	SCharacter ch = newCharacter(id);
	if (ch == null) {
	    return;
	}
	ch.type = 5;
	int format = data[pos++] & 0xff;
	int count = readInt();
	ch.payload = new Sound(format, count, data, pos, flash);
	if (ch.payload == null) {
	    discard(id);
	    return;
	}
	ch.offset = pos;
	Sound sound = (Sound)ch.payload;
	// A sound whose getFlags exceeds 16 keeps its character but is not linked into soundList, so
	// stopSounds never reaches it. Linked sounds go right after the head.
	if (sound.getFlags() > 16) {
	    discard(id);
	} else {
	    sound.characterId = id;
	    sound.next = soundList.next;
	    soundList.next = sound;
	}
    }
    
    
    private void defineSprite() {
	int id = readUnsignedShort();
	if (findCharacter(id) != null) {
	    return;
	}
	SCharacter ch = newCharacter(id);
	ch.type = 3;
	ch.bounds = new Rect();
	ch.offset = pos;
    }
    
    
    private void defineText() {
	int id = readUnsignedShort();
	if (findCharacter(id) != null) {
	    return;
	}
	SCharacter ch = newCharacter(id);
	ch.type = SCharacter.TEXT;
	ch.bounds = readRect();
	ch.offset = pos;
    }
    
    private void readHeader() {
	if (errorCode != 0 || headerParsed) {
	    return;
	}
	// 21 bytes cover the largest rect, 5 + 4 x 31 = 129 bits in 17 bytes, plus the rate and count
	// shorts.
	if (bytesLoaded < 21) {
	    return;
	}
    
	stageRect = readRect();
	// This gives frameTime = 256000 / F for the 16-bit field F; e.g. F = 3072 gives 83.
	frameRate = readUnsignedShort() << 8;
	frameTime = 1000 * 65536 / frameRate;
	frameCount = readUnsignedShort();
    
	scanPos = bodyStart = pos;
    
	currentFrame = -1;
	headerParsed = true;
    }
    
    void appendData(byte data[], int length) {
	if (errorCode != 0) {
	    return;
	}
    
	// This local pos shadows the field. data here is the caller's buffer, and this.data is the
	// movie body.
	int pos = 0;
    
	/*  Scan the header.  */
	if (totalLength < 0) {
	    // Header bytes may arrive split across calls and are collected in header until all 8 are
	    // present.
	    int n = Math.min(8 - headerLength, length);
	    System.arraycopy(data, pos, header, headerLength, n);
	    pos += n;
	    length -= n;
	    headerLength += n;
	    if (headerLength != 8) {
		/* incomplete */
		return;
	    }
	
	    if ((header[0] != 'F') || (header[1] != 'W') || (header[2] != 'S')) {
		errorCode = -1;
		return;
	    }
	
	    /*  Fetch length.  */
	    version = header[3];
	    totalLength = ((header[4] & 0xff) | ((header[5] & 0xff) << 8) 
			   | ((header[6] & 0xff) << 16) 
			   | ((header[7] & 0xff) << 24));
    
	    /*  Subtract header length.  */
	    totalLength -= 8;

	    if (totalLength < 0) {
		errorCode = -1;
		return;
	    }
    
	    try {
		this.data = new byte[totalLength];
	    } catch (OutOfMemoryError e) {
		this.data = null;
	    }
	    if (this.data == null) {
		errorCode = -2;
		return;
	    }
	}

	/*  Try to fill the buffer now.  */
	if (bytesLoaded + length > totalLength) {
	    length = Math.min(length, totalLength - bytesLoaded);
	}
	System.arraycopy(data, pos, this.data, bytesLoaded, length);
	bytesLoaded += length;

	/*  If we haven't parsed the header yet, we might get around to it.  */
	if (!headerParsed) {
	    readHeader();
	}
	/*  Let the player know there may be more frames.  */
	dataSignal.signal();
    }
    
    
    private int getDecoderKind() {
	if (decoderKind == 0) {
	    String v = System.getProperty("java.version");
	    // The prefix makes only a match at the start count: "1.0.2" matches and "11.0.2" does not.
	    // The result is cached in a static, where 0 means not yet decided.
	    v = "SLAV" + v; /* match only versions that start with 1.0 */
	    if (v.indexOf("SLAV1.0") == -1) {
		decoderKind = 1;
	    } else {
		decoderKind = 3;
		try {
		    Class.forName("sun.awt.image.ImageDecoder");
		    decoderKind = 2;
		} catch (ClassNotFoundException e) { }
	    }
	}
	return decoderKind;
    }
    
    
    private void defineImage(int byteLength, int tag) {
	int id = readUnsignedShort();
	
	/*  A tag may carry its own jpeg header followed by the image data,
	 * which starts after a further 0xffd8 marker.  */
	int start = 0, length = 0, headerStart = 0, headerLength = 0;
    
	if (findCharacter(id) != null) {
	    return;
	}
	SCharacter ch = newCharacter(id);
	if (ch == null) {
	    return;
	}
	ch.type = 1;
    
	ch.offset = pos - 8;
    
	if (tag != 6) {
	    /*
	     *  First, find the header.
	     */
	    headerStart = pos;
	
	    // The header length excludes the ffd9 marker; it stays 0 if none is found.
	    for (int i = headerStart; i < end; i++) {
		/*  Find EOI marker (ffd9).  */
		if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0xd9) {
		    headerLength = i - headerStart;
		    break;
		}
	    }
	
	    /*
	     *  Second, skip the header and find the image data.
	     */
	    for (int i = headerStart + headerLength; i < end; i++) {
		if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xff) == 0xd8) {
		    start = i + 2;
		    length = byteLength - 6 - headerLength; /* 6 is id(2), end(2), start(2) */
		    break;
		}
	    }
	} else {
	    /* use the shared jpeg tables */
	    start = pos + 2; /* skip the start marker */
	    length = byteLength - 4; /* remove image id and start marker */
	    headerStart = jpegTablesPos;
	    headerLength = jpegTablesLength;
	}
    
	byte jpegData[] = new byte[headerLength + length];
	if (jpegData != null) {
	    System.arraycopy(data, headerStart, jpegData, 0, headerLength);
	    System.arraycopy(data, start, jpegData, headerLength, length);
	
	    int decoder = getDecoderKind();
	    switch (decoder) {
		case 2:
		    try {
			Object is = Class.forName("ImageSource").newInstance();
			if (is == null) {
			    return;
			}
			((ImageSource)is).data = jpegData;
			((ImageSource)is).is = new ByteArrayInputStream(((ImageSource)is).data);
			Bitmap img = new Bitmap((ImageSource)is, displayList);
			((ImageSource)is).release();
			ch.payload = img;
		    } catch (Exception e) {
			ch.payload = null;
		    }
		    break;
		case 1:
		    ch.payload = new Bitmap(flash.getToolkit().createImage(jpegData), displayList);
		    break;
		default:
		    ch.payload = null;
	    }
	} else {
	    ch.payload = null;
	}
    }
    
    
    /**
     * Returns 0 to continue, 1 when the whole tag is not loaded yet with pos restored, 2 once
     * stopped, or a negative error code.
     */
    private int runTag() {
	if (data == null) {
	    return -3;
	}
	if (errorCode != 0) {
	    return errorCode;
	}
	if (stopped) {
	    return 2;
	}
	if (bytesLoaded - pos < 2) {
	    return 1;
	}
    
	/*  Remember the current position in case we need to restart.  */
	int savePos = pos;
    
	/*  Read tag code and length.  */
	int tag = readUnsignedShort();
	int byteLength = tag & 0x3f;
	if (byteLength == 0x3f) {
	    if (bytesLoaded - pos < 4) {
		pos = savePos;
		return 1;
	    }
	    byteLength = readInt();
	}
	
	int nextStart = pos + byteLength;
	// end is set before the loaded check so handlers can bound their reads to this tag.
	end = nextStart;
	if (nextStart > bytesLoaded) {
	    pos = savePos;
	    return 1;
	}
    
	/*  Dispatch to tag handler.  */
	switch (tag >> 6) {
	    case 0: /* end */
		stopped = true;
		break;

	    case 1: /* show frame */
	        currentFrame++;
	        break;
	
	    case 2:
	    case 22:
		defineShape();
		break;

	    case 3:
		discard(readUnsignedShort());
		break;
		
	    case 4:
	        placeObject();
	        break;
	
	    case 5:
	    case 28:
	        removeObject();
	        break;
	
	    case 6:
	    case 21:
	        defineImage(byteLength, tag >> 6);
	        break;
	
	    case 7:
	        defineButton();
	        break;
	
	    case 8:
	        /*  Remember the jpeg tables for future use.  */
	        jpegTablesLength = byteLength - 2;
	        jpegTablesPos = pos;
	        break;
	
	    case 9:
	        displayList.setFrame(readRgb(), 3);
	        break;
	
	    case 10:
	        defineSprite();
	        break;
	
	    case 11:
	        defineText();
	        break;

	    case 12:
		// At most 16 positions are kept; later ones are dropped.
		if (frameOffsetCount < 16) {
		    frameOffsets[frameOffsetCount] = pos;
		    frameOffsetCount++;
		}
		break;

	    case 14:
		defineSound(byteLength);
		break;
	
	    case 15:
	        startSound();
	        break;
	
	    case 17:
	        markRange(true);
	        break;

	    case 18: /* sound stream head */
	        // Stored for later stream blocks, whose sounds are built from these values.
	        soundFlags = data[pos++] & 0xff;
	        soundFormat = data[pos++] & 0xff;
	        sampleCount = readUnsignedShort();
	        break;

	    case 19: /* sound stream block: the first one starts the stream */
	        if (!streaming && soundEnabled) {
	            soundPending = true;
	            startStreamSound(pos);
	        }
	        break;
	
	    case 23:
	        markRange(false);
	        break;
	
	    default:
	        break;
	}

	/*  Move to next tag.  */
	pos = nextStart;
	return errorCode;
    }

    
    /*  Runs tags until the given frame is reached.  Returns non-zero if the
     * player stops before playing the given frame.  */
    int playTo(int frame) {
	if (errorCode != 0) {
	    return errorCode;
	}
	if (!headerParsed) {
	    return 1;
	}
    
	/*  Rewind to the start if we've played past the point.  */
	if (currentFrame > frame) {
	    rewind();
	}
    
	int err = 0;
	while (currentFrame < frame && err == 0) {
	    err = runTag();
	}
	return err;
    }


    private int parsedFrames;
    private int scanPos;
    private InputStream input;
    private boolean inputDone;

    /*  Returns true once at least n frames have been loaded or the input
     * has been read completely.  */
    boolean ensureFrames(int n) {
	if (parsedFrames >= n) {
	    return true;
	}
	if (inputDone) {
	    return true;
	}
	if (data == null || errorCode != 0) {
	    return false;
	}
    
	/*  Scan the frames that haven't been.  */
	SParser scan = new SParser();
	scan.data = data;
	scan.pos = scanPos;
    
	// scanPos moves only past complete tags, so a partial tag is rescanned on the next call.
	while (bytesLoaded - scan.pos >= 2) {
	    /*  Read tag code and length.  */
	    int tag = scan.readUnsignedShort();
	    int byteLength = tag & 0x3f;
	    if (byteLength == 0x3f) {
	        if (bytesLoaded - scan.pos < 4) {
	            return false;
	        }
	        byteLength = scan.readInt();
	    }
	    scan.pos += byteLength;
	    if (scan.pos > bytesLoaded) {
	        return false;
	    }
	    scanPos = scan.pos;
	    if (tag >> 6 == 1) {
	        parsedFrames++;
	        if (parsedFrames >= n) {
	            return true;
	        }
	    }
	}
	return false;
    }
    

    void load(InputStream is) {
	reset();
	input = is;

	Thread t = new Thread(this);
	// MIN_PRIORITY is 1, so this is priority 6.
	t.setPriority(Thread.MIN_PRIORITY + 5);
	t.start();
    }

    public void run() {
	try {
	    byte[] b = new byte[512];
	    int bytesRead;
	    
	    while ((bytesRead = input.read(b)) >= 0) {
		appendData(b, bytesRead);
	    }
	    input.close();
	} catch (IOException e) {
	    
	}
	input = null;
	// This is set even when reading fails, so ensureFrames then returns true and getLoadPercent
	// 100.
	inputDone = true;
    }

    int getLoadPercent() {
	if (inputDone
	    || (bytesLoaded >= totalLength && data != null)) {
	    return 100;
	}
	// long keeps bytesLoaded * 100 from overflowing past 21,474,836 bytes. Before the header is
	// read bytesLoaded is 0, giving 0.
	return (int)((long)bytesLoaded * 100 / totalLength);
    }
}
