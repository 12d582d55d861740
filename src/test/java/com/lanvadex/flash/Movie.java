package com.lanvadex.flash;

import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Builds movie files for the tests, tag by tag, and plays them through Flash.
 */
final class Movie {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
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

    Movie u8(int v) {
        align();
        out.write(v);
        return this;
    }

    Movie u16(int v) {
        return u8(v).u8(v >> 8);
    }

    Movie u32(int v) {
        return u16(v).u16(v >> 16);
    }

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
        int n = size(xMin, xMax, yMin, yMax);
        return bits(n, 5).bits(xMin, n).bits(xMax, n).bits(yMin, n).bits(yMax, n).align();
    }

    /*  A matrix with 16.16 scale and twip translation.  */
    Movie matrix(int scaleX, int scaleY, int tx, int ty) {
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

    /*  A colour transform: multipliers (256 is one) and offsets per channel.  */
    Movie cxform(int r, int g, int b, int ra, int ga, int ba) {
        int n = size(r, g, b, ra, ga, ba);
        return bits(3, 2).bits(n, 4).bits(r, n).bits(g, n).bits(b, n).bits(ra, n).bits(ga, n).bits(ba, n).align();
    }

    /*  Ends the tag whose body was written since the last tag.  */
    Movie tag(int code) {
        align();
        byte[] body = out.toByteArray();
        out.reset();
        int head = code << 6;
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
        return bits(fillBits, 4).bits(lineBits, 4);
    }

    Movie moveTo(int fill0, int fill1, int line, int x, int y) {
        int n = size(x, y);
        return bits(0, 1).bits(15, 5).bits(n, 5).bits(x, n).bits(y, n).bits(fill0, 1).bits(fill1, 1).bits(line, 1);
    }

    Movie lineTo(int dx, int dy) {
        int n = Math.max(size(dx, dy), 2);
        return bits(1, 1).bits(1, 1).bits(n - 2, 4).bits(1, 1).bits(dx, n).bits(dy, n);
    }

    Movie curveTo(int cx, int cy, int ax, int ay) {
        int n = Math.max(size(cx, cy, ax, ay), 2);
        return bits(1, 1).bits(0, 1).bits(n - 2, 4).bits(cx, n).bits(cy, n).bits(ax, n).bits(ay, n);
    }

    Movie endShape() {
        return bits(0, 6).align();
    }

    /*  A rectangle path filled by fill style 1 (fill1) and stroked by line style line.  */
    Movie box(int x, int y, int w, int h, int line) {
        return styleBits(1, 1).moveTo(0, 1, line, x, y).lineTo(w, 0).lineTo(0, h).lineTo(-w, 0).lineTo(0, -h).endShape();
    }

    /*  DefineShape with one solid fill filling the box x, y, w, h (twips).  */
    Movie solidBox(int id, int rgb, int x, int y, int w, int h) {
        u16(id).rect(x, y, x + w, y + h).u8(1).u8(0).rgb(rgb).u8(0);
        return box(x, y, w, h, 0).tag(2);
    }

    Movie background(int rgb) {
        return rgb(rgb).tag(9);
    }

    Movie place(int id, int depth, int tx, int ty) {
        return u16(id).u16(depth).translate(tx, ty).tag(4);
    }

    byte[] toBytes() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Movie header = new Movie(0, 0, 0);
        header.rect(0, 0, width * 20, height * 20).u16(rate << 8).u16(frames);
        byte[] h = header.out.toByteArray();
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

    /*  The pixels the display list draws for the whole stage, as the screen gets them.  */
    static int[] pixels(Flash flash) {
        DisplayList dl = flash.displayList;
        int[] pixels = new int[dl.width * dl.height];
        PixelGrabber grabber = new PixelGrabber(dl, 0, 0, dl.width, dl.height, pixels, 0, dl.width);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return pixels;
    }

    static int pixel(Flash flash, int x, int y) {
        return pixels(flash)[y * flash.displayList.width + x] & 0xffffff;
    }
}
