/*
 * Builds movies whose frames carry action records, plays them and checks the frame reached, the
 * flags, the quality setting and what was printed. They cover stop, play, frame jumps, waiting for
 * frames, URLs and skipping unknown codes.
 */
package com.lanvadex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ActionTest {

    @Test
    public void aStopActionKeepsTheMovieOnItsFrame() throws InterruptedException {
        // Frame 1 carries a stop, so after 200 ms the movie must still be on frame 1 with
        // `stopRequested` set.
        Flash flash = new Movie(20, 20, 50).showFrame().stop().showFrame().showFrame().playTo(1);
        Thread.sleep(200);
        assertEquals(1, flash.player.currentFrame);
        assertTrue(flash.stopRequested);
        Movie.close(flash);
    }

    @Test
    public void goesToFramesAndRunsTheActionsOfEach() {
        Movie m = new Movie(20, 20, 50).solidBox(1, 0xffff00, 0, 0, 400, 400);
        // Frame 0 jumps to frame 2, whose step-back lands on frame 1. There the quality is toggled
        // off once and the yellow box is placed, which is what the asserts expect.
        m.u8(0x81).u16(2).u16(2).u8(0).tag(12).showFrame();
        m.u8(0x08).u8(0).tag(12).place(1, 1, 0, 0).showFrame();
        Flash flash = m.u8(0x05).u8(0).tag(12).showFrame().playTo(1);
        assertFalse(flash.highQuality);
        assertEquals(0xffff00, Movie.pixel(flash, 10, 10));
        Movie.close(flash);
    }

    @Test
    public void nextFrameStopsAndPlayGoesOn() {
        Movie m = new Movie(20, 20, 50).u8(0x04).u8(0).tag(12).showFrame().u8(0x06).u8(0).tag(12).showFrame();
        Flash flash = m.showFrame().stop().showFrame().showFrame().playTo(3);
        Movie.close(flash);
    }

    @Test
    public void waitsForAFrameAndGetsTheURL() throws Exception {
        // The wait asks for frame 1 and skips one action if it is missing. When it is loaded, the
        // URL action prints "loaded"; otherwise only the stop that follows still runs.
        Movie m = new Movie(20, 20, 50).u8(0x8a).u16(3).u16(1).u8(1).u8(0x83).u16(8).string("loaded").u8(0).u8(0x07).u8(0).tag(12);
        byte[] movie = m.showFrame().showFrame().toBytes();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The first pass leaves the last 4 bytes unsent, so the wait fails and nothing is
            // printed. The second pass sends every byte, and the URL is printed.
            for (int part : new int[] {movie.length - 4, movie.length}) {
                PipedOutputStream pipe = new PipedOutputStream();
                Flash flash = new Flash("test", new PipedInputStream(pipe, movie.length));
                pipe.write(movie, 0, part);
                assertEquals(null, flash.start());
                Movie.waitFor(flash, () -> flash.stopRequested);
                assertEquals(part == movie.length ? "loaded\n" : "", printed.toString());
                pipe.close();
                Movie.close(flash);
            }
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void skipsUnknownCodesByTheirLengthAndRunsEachFrameOnce() {
        // Unknown code 0x96 has a length of 3 covering three stop codes, so they are skipped
        // rather than run. The quality toggle after them leaves high quality off only if the frame
        // ran an odd number of times.
        Movie m = new Movie(20, 20, 50).u8(0x96).u16(3).u8(0x07).u8(0x07).u8(0x07).u8(0x08).u8(0).tag(12).showFrame();
        Flash flash = m.showFrame().stop().showFrame().playTo(2);
        assertFalse(flash.highQuality);
        Movie.close(flash);
    }
}
