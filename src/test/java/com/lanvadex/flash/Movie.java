package com.lanvadex.flash;

import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Builds movie files for the tests, tag by tag, and plays them through Flash.
 */
final class Movie {
    /**
     * Body of the tag being built; tag() moves it into tags, take() hands it out.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Bits not yet written: acc holds accBits of them, fewer than eight, the oldest highest.
     */
    private int acc, accBits;
    private final ByteArrayOutputStream tags = new ByteArrayOutputStream();
    private final int width, height, rate;
    private int frames;

    /*  A stage of width by height pixels at rate frames a second.  */
    Movie(int width, int height, int rate) {
        this.width = width;
        this.height = height;
        this.rate = rate;
    }

    /**
     * Every byte write first pads pending bits to a byte boundary, so no byte field straddles
     * bits.
     */
    Movie u8(int v) {
        align();
        out.write(v);
        return this;
    }

    /**
     * Little-endian, as the file's integers are: 0x1234 gives 34 12. Higher bits are dropped.
     */
    Movie u16(int v) {
        return u8(v).u8(v >> 8);
    }

    Movie u32(int v) {
        return u16(v).u16(v >> 16);
    }

    /**
     * Unlike the integers, colours go red first: 0x336699 gives 33 66 99.
     */
    Movie rgb(int rgb) {
        return u8(rgb >> 16).u8(rgb >> 8).u8(rgb);
    }

    Movie bytes(byte[] b) {
        align();
        out.write(b, 0, b.length);
        return this;
    }

    Movie string(String s) {
        return bytes(s.getBytes()).u8(0);
    }

    /**
     * Writes the low n bits of v, highest first; a negative v comes out in two's complement, so
     * bits(-2, 3) writes 110.
     */
    Movie bits(int v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            acc = acc << 1 | (v >> i & 1);
            if (++accBits == 8) {
                out.write(acc);
                acc = accBits = 0;
            }
        }
        return this;
    }

    Movie align() {
        if (accBits > 0) {
            bits(0, 8 - accBits);
        }
        return this;
    }

    /**
     * Fewest bits holding every value as a signed number, at least one: 400 needs 10 (-512 to
     * 511), 0 and -1 need 1.
     */
    static int size(int... values) {
        int n = 1;
        for (int v : values) {
            while (v >= 1 << (n - 1) || v < -(1 << (n - 1))) {
                n++;
            }
        }
        return n;
    }

    /*  A rectangle in twips.  */
    Movie rect(int xMin, int yMin, int xMax, int yMax) {
        // Written in the file's order xMin, xMax, yMin, yMax, not the order of the arguments; one
        // five-bit count serves all four.
        int n = size(xMin, xMax, yMin, yMax);
        return bits(n, 5).bits(xMin, n).bits(xMax, n).bits(yMin, n).bits(yMax, n).align();
    }

    /*  A matrix with 16.16 scale and twip translation.  */
    Movie matrix(int scaleX, int scaleY, int tx, int ty) {
        // Scale 65536 on both axes is 1.0, so the scale fields are left out; no rotation, and the
        // translation is always written, one bit each for 0, 0.
        if (scaleX == 65536 && scaleY == 65536) {
            bits(0, 1);
        } else {
            int n = size(scaleX, scaleY);
            bits(1, 1).bits(n, 5).bits(scaleX, n).bits(scaleY, n);
        }
        int n = size(tx, ty);
        return bits(0, 1).bits(n, 5).bits(tx, n).bits(ty, n).align();
    }

    Movie translate(int tx, int ty) {
        return matrix(65536, 65536, tx, ty);
    }

    /*  A colour transform: multipliers (256 is one), then offsets, per channel.  */
    Movie cxform(int ra, int ga, int ba, int rb, int gb, int bb) {
        // Both flags set, so multipliers and offsets follow; the count has four bits, so every
        // value must lie in -16384 to 16383.
        int n = size(ra, ga, ba, rb, gb, bb);
        return bits(3, 2).bits(n, 4).bits(ra, n).bits(ga, n).bits(ba, n).bits(rb, n).bits(gb, n).bits(bb, n).align();
    }

    /*  Ends the tag whose body was written since the last tag.  */
    Movie tag(int code) {
        align();
        byte[] body = out.toByteArray();
        out.reset();
        int head = code << 6;
        // From 63 bytes the long form is needed, since 0x3f in the short field means a 32-bit
        // length follows. An empty ShowFrame gives 40 00.
        if (body.length < 0x3f) {
            head |= body.length;
            tags.write(head);
            tags.write(head >> 8);
        } else {
            head |= 0x3f;
            tags.write(head);
            tags.write(head >> 8);
            for (int i = 0; i < 32; i += 8) {
                tags.write(body.length >> i);
            }
        }
        tags.write(body, 0, body.length);
        if (code == 1) {
            frames++;
        }
        return this;
    }

    Movie showFrame() {
        return tag(1);
    }

    /*  Shape records: the bit counts, then records (moveTo, lines), then the end.  */
    Movie styleBits(int fillBits, int lineBits) {
        // Four bits each; moveTo writes each style index one bit wide, so it needs 1 here.
        return bits(fillBits, 4).bits(lineBits, 4);
    }

    Movie moveTo(int fill0, int fill1, int line, int x, int y) {
        int n = size(x, y);
        // Style change record: type 0, flags 01111 for line style, fill style 1, fill style 0 and
        // move; the one-bit indexes match styleBits(1, 1).
        return bits(0, 1).bits(15, 5).bits(n, 5).bits(x, n).bits(y, n).bits(fill0, 1).bits(fill1, 1).bits(line, 1);
    }

    Movie lineTo(int dx, int dy) {
        // The field holds the count less two, so 2 to 17 bits; the general-line flag makes dx and
        // dy both follow.
        int n = Math.max(size(dx, dy), 2);
        return bits(1, 1).bits(1, 1).bits(n - 2, 4).bits(1, 1).bits(dx, n).bits(dy, n);
    }

    Movie curveTo(int cx, int cy, int ax, int ay) {
        // Counts as in lineTo; control deltas come before anchor deltas.
        int n = Math.max(size(cx, cy, ax, ay), 2);
        return bits(1, 1).bits(0, 1).bits(n - 2, 4).bits(cx, n).bits(cy, n).bits(ax, n).bits(ay, n);
    }

    Movie endShape() {
        return bits(0, 6).align();
    }

    /*  A rectangle path filled by fill style 1 (fill1) and stroked by line style line.  */
    Movie box(int x, int y, int w, int h, int line) {
        // Clockwise from x, y with y growing down: right, down, left, up, ending where it began.
        return styleBits(1, 1).moveTo(0, 1, line, x, y).lineTo(w, 0).lineTo(0, h).lineTo(-w, 0).lineTo(0, -h).endShape();
    }

    /*  DefineShape with one solid fill filling the box x, y, w, h (twips).  */
    Movie solidBox(int id, int rgb, int x, int y, int w, int h) {
        // Id, bounds, one fill style (type 0, solid, then its colour) and no line styles.
        u16(id).rect(x, y, x + w, y + h).u8(1).u8(0).rgb(rgb).u8(0);
        return box(x, y, w, h, 0).tag(2);
    }

    /*  DefineShape's id, bounds and one fill style, whose type and data follow.  */
    Movie shape(int id, int x, int y, int w, int h) {
        return u16(id).rect(x, y, x + w, y + h).u8(1);
    }

    /*  Ends a shape begun by shape(): no line style, the box filled by fill style 1.  */
    Movie endBox(int x, int y, int w, int h) {
        return u8(0).box(x, y, w, h, 0).tag(2);
    }

    /*  A gradient fill of type 0x10 or 0x12 from c0 to c1 over the box x, y, w, h.  */
    Movie gradient(int type, int c0, int c1, int x, int y, int w, int h) {
        // The gradient square is 32768 twips wide, so scale w / 32768 fits the box: w 400 gives
        // 800, 400 / 32768 in 16.16. Centred on the box; stops at ratio 0 and 255. w must stay
        // under 32768 or w * 65536 overflows.
        return u8(type).matrix(w * 65536 / 32768, h * 65536 / 32768, x + w / 2, y + h / 2)
            .u8(2).u8(0).rgb(c0).u8(255).rgb(c1);
    }

    /*  A square path filled by fill style 1 on the left, for shapes with no line styles.  */
    Movie square(int x, int y, int size) {
        int n = size(x, y);
        // Flags 00011 set fill style 0 and a move; index 1 puts fill style 1 on the left, which
        // needs styleBits(1, 0).
        return bits(0, 1).bits(3, 5).bits(n, 5).bits(x, n).bits(y, n).bits(1, 1)
            .lineTo(size, 0).lineTo(0, size).lineTo(-size, 0).lineTo(0, -size);
    }

    /*  DefineFont: glyph 0 a square, glyph 1 two overlapping squares drawn the same way round,
     * in the 1024 units of the em square above the baseline.  */
    Movie font(int id) {
        // g only gathers glyph bytes: take() empties it between glyphs, so each glyph begins with
        // its own bit counts.
        Movie g = new Movie(0, 0, 0);
        byte[] square = g.styleBits(1, 0).square(100, -900, 800).endShape().take();
        byte[] squares = g.styleBits(1, 0).square(0, -1000, 600).square(400, -600, 600).endShape().take();
        // Offset table of two 16-bit entries, so glyph 0 starts at 4 and glyph 1 right after it.
        return u16(id).u16(4).u16(4 + square.length).bytes(square).bytes(squares).tag(10);
    }

    /*  DefineText: one record in the font, colour, offsets and height given, of the glyphs
     * given, each advancing by advance twips.  */
    Movie text(int id, int font, int rgb, int x, int y, int height, int advance, int... glyphs) {
        // Bounds 0 to 8000 twips, identity matrix, one bit per glyph index (only glyphs 0 and 1)
        // and 16 per advance; 0x8f is a style record with font, colour and both offsets. At most
        // 255 glyphs.
        u16(id).rect(0, 0, 8000, 8000).translate(0, 0).u8(1).u8(16)
            .u8(0x8f).u16(font).rgb(rgb).u16(x).u16(y).u16(height).u8(glyphs.length);
        for (int glyph : glyphs) {
            bits(glyph, 1).bits(advance, 16);
        }
        return align().u8(0).tag(11);
    }

    /*  count samples of a sine tone of the given frequency, 11025 a second, coded in ADPCM with
     * 4-bit codes as DefineSound and the stream blocks hold them.  */
    static byte[] adpcm(int count, int frequency) {
        // The code size less two: 2 means 4-bit codes.
        Movie w = new Movie(0, 0, 0).bits(2, 2);
        int predictor = 0;
        int index = 0;
        for (int i = 0; i < count; i++) {
            int sample = (int) (12000 * Math.sin(2 * Math.PI * frequency * i / 11025));
            // Every 4096 samples a block starts with a raw 16-bit sample and the step index; that
            // sample gets no code.
            if (i % 4096 == 0) {
                predictor = sample;
                // A block's head holds the step index in 6 bits.
                index = Math.min(index, 63);
                w.bits(sample, 16).bits(index, 6);
                continue;
            }
            // Sign in bit 8, magnitude in bits 4, 2 and 1 against step, step / 2 and step / 4.
            int diff = sample - predictor;
            int code = diff < 0 ? 8 : 0;
            int step = Sound.STEP_TABLE[index];
            int change = 0;
            diff = Math.abs(diff);
            for (int bit = 4; bit != 0; bit >>= 1, step >>= 1) {
                if (diff >= step) {
                    code |= bit;
                    diff -= step;
                    change += step;
                }
            }
            // After three halvings step is an eighth of the table step; adding it rounds as IMA
            // ADPCM decoding does, and predictor follows the decoded value so errors do not build
            // up.
            change += step;
            predictor = Math.max(-32768, Math.min(32767, predictor + (code >= 8 ? -change : change)));
            // Index kept within 0 to 88.
            index = Math.max(0, Math.min(88, index + Sound.INDEX_ADJUST_4[code & 7]));
            w.bits(code, 4);
        }
        return w.take();
    }

    /*  DefineSound: a 1000 Hz tone of count samples, 11025 a second, ADPCM.  */
    Movie sound(int id, int count) {
        return u16(id).u8(0x12).u32(count).bytes(adpcm(count, 1000)).tag(14);
    }

    /*  How much the sound device has written to audio.out.  */
    static long heardLength() {
        // Taken before playing, it marks where a new tone starts. Needs the audio.out property, as
        // new File(null) throws.
        return new File(System.getProperty("audio.out")).length();
    }

    /*  Waits until the device has written a tone after the mark and then some quiet; returns the
     * tone's length in bytes (16000 a second), its frequency and the longest quiet inside it.  */
    static int[] heard(Flash flash, long mark) {
        // A one-element array lets the lambda hand back the tone it found.
        int[][] tone = new int[1][];
        waitFor(flash, () -> (tone[0] = tone(mark)) != null);
        return tone[0];
    }

    private static int[] tone(long mark) {
        byte[] heard;
        try (RandomAccessFile file = new RandomAccessFile(System.getProperty("audio.out"), "r")) {
            // Everything written after mark; the file keeps growing while the device plays.
            heard = new byte[(int) (file.length() - mark)];
            file.seek(mark);
            file.readFully(heard);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        int first = -1, last = -1, crossings = 0, sign = 0, quiet = 0, longestQuiet = 0;
        for (int i = 0; i < heard.length; i++) {
            // Mu-law decoding as in the device's linear().
            int u = ~heard[i] & 0xff;
            int v = ((((u & 0x0f) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;
            v = (u & 0x80) != 0 ? -v : v;
            if (Math.abs(v) < 2000) {
                quiet++;
                continue;
            }
            if (first < 0) {
                first = i;
            }
            // A quiet run counts only once a loud byte ends it, so quiet before and after the tone
            // is left out.
            longestQuiet = Math.max(longestQuiet, last < 0 ? 0 : quiet);
            quiet = 0;
            last = i;
            if (Integer.signum(v) != sign) {
                // Sign changes between loud bytes, two per cycle.
                crossings += sign == 0 ? 0 : 1;
                sign = Integer.signum(v);
            }
        }
        // Null until a tone has come and 3200 bytes (0.2 s) of quiet follow it, so waitFor keeps
        // polling while it plays.
        if (first < 0 || heard.length - last < 3200) {
            return null;
        }
        int length = last - first + 1;
        // crossings / 2 cycles over (length - longestQuiet) / 16000 seconds: 200 crossings in 1600
        // bytes give 1000 Hz. Only the longest gap is taken out.
        return new int[] {length, (int) (crossings * 8000L / (length - longestQuiet)), longestQuiet};
    }

    /*  The colours of jpeg's quarters: top left, top right, bottom left, bottom right.  */
    static int[] quarters(boolean gray) {
        // y / 8 * 2 + x / 8 indexes these in reading order.
        return gray ? new int[] {0x202020, 0x707070, 0xc0c0c0, 0xffffff} : new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffffff};
    }

    /*  A 16 by 16 image of four quarters, as a JPEG file: red, green, blue and white, or four
     * grey levels in a grayscale file of one component.  */
    static byte[] jpeg(boolean gray) {
        BufferedImage image = new BufferedImage(16, 16, gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        int[] colors = quarters(gray);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                if (gray) {
                    // The grey levels repeat one byte per channel, so the low byte is the level.
                    image.getRaster().setSample(x, y, 0, colors[y / 8 * 2 + x / 8] & 0xff);
                } else {
                    image.setRGB(x, y, colors[y / 8 * 2 + x / 8]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /*  Splits a JPEG file into its tables (SOI, quantization and Huffman tables, EOI), as
     * JPEGTables holds them, and the rest (SOI, frame, scan, EOI), as DefineBits does.  */
    static byte[][] splitJpeg(byte[] jpeg) {
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        tables.write(jpeg, 0, 2);
        image.write(jpeg, 0, 2);
        for (int p = 2; ; ) {
            int marker = jpeg[p + 1] & 0xff;
            // Each segment is FF, marker, then a big-endian length counting itself but not the
            // marker bytes: 00 43 gives 69. The walk needs a scan segment to stop.
            int length = ((jpeg[p + 2] & 0xff) << 8 | jpeg[p + 3] & 0xff) + 2;
            // Scan data carries no length, so the scan and all after it, EOI included, go to the
            // image.
            if (marker == 0xda) {
                image.write(jpeg, p, jpeg.length - p);
                break;
            }
            (marker == 0xdb || marker == 0xc4 ? tables : image).write(jpeg, p, length);
            p += length;
        }
        tables.write(0xff);
        tables.write(0xd9);
        return new byte[][] {tables.toByteArray(), image.toByteArray()};
    }

    Movie background(int rgb) {
        return rgb(rgb).tag(9);
    }

    Movie place(int id, int depth, int tx, int ty) {
        // Translation in twips, 20 a pixel.
        return u16(id).u16(depth).translate(tx, ty).tag(4);
    }

    /*  PlaceObject with a colour transform.  */
    Movie place(int id, int depth, int tx, int ty, int ra, int ga, int ba, int rb, int gb, int bb) {
        return u16(id).u16(depth).translate(tx, ty).cxform(ra, ga, ba, rb, gb, bb).tag(4);
    }

    /*  A frame action list holding only stop.  */
    Movie stop() {
        // The stop action, then the end of the action list.
        return u8(0x07).u8(0).tag(12);
    }

    /*  What was written since the last tag, taken out.  */
    byte[] take() {
        align();
        byte[] b = out.toByteArray();
        out.reset();
        return b;
    }

    byte[] toBytes() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Movie header = new Movie(0, 0, 0);
        // Stage in twips: 40 by 30 gives 800 by 600. The rate is 8.8 fixed point, so 12 is 0x0c00.
        // frames counts ShowFrame tags, so call this after the last.
        header.rect(0, 0, width * 20, height * 20).u16(rate << 8).u16(frames);
        byte[] h = header.out.toByteArray();
        // Covers the whole file: 8 bytes of signature, version and length, the header, the tags
        // and the 2-byte end tag. A body not yet ended by tag() is left out.
        int length = 8 + h.length + tags.size() + 2;
        file.write('F');
        file.write('W');
        file.write('S');
        file.write(3);
        for (int i = 0; i < 32; i += 8) {
            file.write(length >> i);
        }
        file.write(h, 0, h.length);
        byte[] t = tags.toByteArray();
        file.write(t, 0, t.length);
        file.write(0);
        file.write(0);
        return file.toByteArray();
    }

    /*  Opens the movie in Flash as the program does and waits for its first frame.  */
    Flash play() {
        Flash flash = new Flash("test", new ByteArrayInputStream(toBytes()));
        // Anything but null from start() is taken as failure.
        if (flash.start() != null) {
            throw new AssertionError("not started");
        }
        waitFor(flash, () -> flash.player.currentFrame >= 0 && flash.displayList.width > 0);
        return flash;
    }

    static void close(Flash flash) {
        flash.stopRequested = true;
        flash.dispose();
    }

    interface Condition {
        boolean holds();
    }

    /*  Waits until the condition holds; fails after a generous while.  */
    static void waitFor(Flash flash, Condition condition) {
        // 1000 tries 10 ms apart, at least 10 s; the last check lets a condition that turns true
        // during the final sleep pass.
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out");
        }
    }

    /*  Stands where the screen's image would: takes the display list's pixels as they are
     * drawn, whole at first and then only where something changed.  */
    static final class Screen implements ImageConsumer {
        int width;
        int[] pixels;

        public void setDimensions(int width, int height) {
            this.width = width;
            // setPixels needs width, so this must come first.
            pixels = new int[width * height];
        }

        public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] p, int off, int scan) {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    // Byte pixels are colour model indexes, hence & 0xff.
                    pixels[(y + j) * width + x + i] = model.getRGB(p[off + j * scan + i] & 0xff);
                }
            }
        }

        public void setPixels(int x, int y, int w, int h, ColorModel model, int[] p, int off, int scan) {
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    pixels[(y + j) * width + x + i] = model.getRGB(p[off + j * scan + i]);
                }
            }
        }

        public void setProperties(Hashtable<?, ?> props) { }

        public void setColorModel(ColorModel model) { }

        public void setHints(int hints) { }

        public void imageComplete(int status) { }

        int pixel(int x, int y) {
            return pixels[y * width + x] & 0xffffff;
        }
    }

    /*  Puts a screen in the place of the window's image.  */
    static Screen screen(Flash flash) {
        Screen screen = new Screen();
        onEventThread(() -> flash.displayList.startProduction(screen));
        return screen;
    }

    /*  Runs the call on the event thread, as the toolkit runs paints, pointer events and the
     * menu, so that the test thread never draws beside a paint.  */
    static void onEventThread(Runnable call) {
        try {
            EventQueue.invokeAndWait(call);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int pixel(Flash flash, int x, int y) {
        Screen screen = screen(flash);
        // Reads what startProduction delivered; the consumer is removed first so later drawing
        // cannot change it.
        flash.displayList.removeConsumer(screen);
        return screen.pixel(x, y);
    }

    /*  A button record: the states it shows in (1 up, 2 over, 4 down, 8 hit), its character
     * and depth, at the button's place.  */
    Movie buttonRecord(int states, int character, int depth) {
        return u8(states).u16(character).u16(depth).translate(0, 0);
    }

    /*  Sends panel a mouse event of the given id (moved, pressed, released) at x, y.  */
    static void mouse(Flash flash, int id, int x, int y) {
        boolean moved = id == MouseEvent.MOUSE_MOVED;
        // Moves carry no button; presses and releases carry button 1 held.
        onEventThread(() -> flash.panel.dispatchEvent(new MouseEvent(flash.panel, id, System.currentTimeMillis(),
            moved ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, moved ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1)));
    }

    /*  Chooses the item of Flash's menu with the given label, checking it or not.  */
    static void menu(Flash flash, String label, boolean on) {
        for (int i = 0; i < flash.menu.getItemCount(); i++) {
            MenuItem item = flash.menu.getItem(i);
            if (!item.getLabel().equals(label)) {
                continue;
            }
            onEventThread(() -> {
                // setState fires no item event, so Flash's listener is called by hand.
                if (item instanceof CheckboxMenuItem) {
                    ((CheckboxMenuItem) item).setState(on);
                    flash.itemStateChanged(new ItemEvent((CheckboxMenuItem) item, ItemEvent.ITEM_STATE_CHANGED,
                        label, on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
                } else {
                    flash.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                }
            });
            return;
        }
        throw new AssertionError("no menu item " + label);
    }

    /*  Plays the movie until a stop action has stopped it on the given frame.  */
    Flash playTo(int frame) {
        Flash flash = play();
        // thread null with the frame reached is taken as stopped there.
        waitFor(flash, () -> flash.thread == null && flash.player.currentFrame == frame);
        return flash;
    }

    /*  Fails unless each channel of the pixel at x, y is within 24 of the colour's.  */
    static void assertNear(int rgb, Flash flash, int x, int y) {
        assertNear(rgb, pixel(flash, x, y), x, y);
    }

    static void assertNear(int rgb, int got, int x, int y) {
        for (int shift = 0; shift < 24; shift += 8) {
            // Up to 24 per channel passes; the shifts cover blue, green and red.
            if (Math.abs((rgb >> shift & 0xff) - (got >> shift & 0xff)) > 24) {
                throw new AssertionError(String.format("at %d, %d: expected %06x, got %06x", x, y, rgb, got));
            }
        }
    }
}
