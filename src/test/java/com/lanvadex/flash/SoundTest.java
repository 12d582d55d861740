/*
 * Plays small movies with sounds and judges each by the tone the sound device appends to the file
 * named by audio.out: its length in bytes at 16000 a second, its pitch and its longest quiet.
 * Samples run 11025 a second, so 1103 samples make about 1600 bytes.
 */
package com.lanvadex.flash;

import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    /*  Plays the movie and returns the tone it makes: length, frequency, longest quiet.  */
    static int[] hear(Movie movie) {
        // Taking the file's length before play keeps earlier tests' sound out of the measure.
        long mark = Movie.heardLength();
        Flash flash = movie.play();
        int[] tone = Movie.heard(flash, mark);
        Movie.close(flash);
        return tone;
    }

    @Test
    public void playsAnEventSoundAtItsPitch() {
        int[] tone = hear(new Movie(20, 20, 50).background(0).sound(1, 1103).u16(1).u8(0).tag(15).stop().showFrame());
        assertEquals(1600, tone[0], 100);
        assertEquals(1000, tone[1], 50);
    }

    @Test
    public void loopsStopsAndPlaysNoMultipleAsTheSoundInfoSays() {
        Movie sound = new Movie(20, 20, 50).background(0).sound(1, 1103);
        // Flag 0x04 brings a loop count, so three plays of 1600 bytes make 4800.
        assertEquals(4800, hear(sound.u16(1).u8(0x04).u16(3).tag(15).stop().showFrame())[0], 150);
        Movie twice = new Movie(20, 20, 50).background(0).sound(1, 1103).u16(1).u8(0x04).u16(10).tag(15);
        // With 0x10 the second start is ignored while the first plays, so all ten loops (16000
        // bytes) run.
        assertTrue(hear(twice.showFrame().showFrame().showFrame().u16(1).u8(0x10).tag(15).stop().showFrame())[0] > 12000);
        Movie stopped = new Movie(20, 20, 50).background(0).sound(1, 1103).u16(1).u8(0x04).u16(10).tag(15);
        // Flag 0x20 stops the looping sound, which then ends far short of its ten loops.
        assertTrue(hear(stopped.showFrame().showFrame().showFrame().u16(1).u8(0x20).tag(15).stop().showFrame())[0] < 8000);
    }

    @Test
    public void theStopSoundsActionSilencesThePlayingSoundsButNotALaterOne() {
        Movie m = new Movie(20, 20, 50).background(0).sound(1, 33075).u16(1).u8(0).tag(15).showFrame();
        m.u8(0x09).u8(0).tag(12).showFrame().u16(2).u8(0x12).u32(5512).bytes(Movie.adpcm(5512, 2000)).tag(14);
        int[] tone = hear(m.u16(2).u8(0).tag(15).stop().showFrame());
        assertEquals(8000, tone[0], 2400);
        assertEquals(2000, tone[1], 200);
    }

    @Test
    public void playsAButtonsStateSound() {
        Movie m = new Movie(20, 20, 50).background(0).sound(1, 1103).solidBox(2, 0xff0000, 0, 0, 400, 400)
            .u16(3).buttonRecord(1, 2, 1).buttonRecord(8, 2, 2).u8(0).u8(0).tag(7)
            .u16(3).u16(0).u16(1).u8(0).u16(0).u16(0).tag(17);
        long mark = Movie.heardLength();
        Flash flash = m.place(3, 1, 0, 0).stop().showFrame().playTo(0);
        // Pixel 10,10 lies inside the 20-pixel box, so the move takes the button to over and
        // starts sound 1.
        Movie.mouse(flash, MOUSE_MOVED, 10, 10);
        int[] tone = Movie.heard(flash, mark);
        assertEquals(1600, tone[0], 100);
        Movie.close(flash);
    }

    @Test
    public void streamsBlocksInStepWithTheFramesAndSilenceForAFrameWithout() {
        Movie m = new Movie(20, 20, 10).background(0).u8(0x02).u8(0x12).u16(1102).tag(18);
        for (int frame = 0; frame < 4; frame++) {
            if (frame != 2) {
                m.bytes(Movie.adpcm(1102, 1000)).tag(19);
            }
            m.showFrame();
        }
        int[] tone = hear(m.stop().showFrame());
        // At 10 frames a second each block of 1102 samples fills one frame, about 1600 bytes. Four
        // frames therefore span 6400 bytes, and the third frame, which has no block, gives 1600
        // bytes of quiet.
        assertEquals(4 * 1600, tone[0], 200);
        assertEquals(1000, tone[1], 50);
        assertEquals(1600, tone[2], 200);
    }
}
