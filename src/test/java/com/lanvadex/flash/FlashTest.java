/*
 * Plays a red box over a background and checks screen pixels both on and off the box.
 */
package com.lanvadex.flash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FlashTest {

    @Test
    public void playsAShapeOnTheBackground() {
        // Twips 200 to 400 are pixels 10 to 20, which hold 15,15 but not 5,5 or 25,15.
        Flash flash = new Movie(40, 30, 12).background(0x336699)
            .solidBox(1, 0xff0000, 200, 200, 200, 200).place(1, 1, 0, 0).showFrame().play();
        assertEquals(0xff0000, Movie.pixel(flash, 15, 15));
        assertEquals(0x336699, Movie.pixel(flash, 5, 5));
        assertEquals(0x336699, Movie.pixel(flash, 25, 15));
        Movie.close(flash);
    }
}
