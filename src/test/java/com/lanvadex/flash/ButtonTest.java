/*
 * Places buttons built from solid boxes, sends mouse events to the panel and checks the pixels,
 * the frame and which button is active. This covers state changes, clicks, hit areas and
 * per-record colour transforms.
 */
package com.lanvadex.flash;

import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ButtonTest {

    /**
     * The background colour that the boxes are drawn over.
     */
    static final int BACK = 0x336699;

    /*  Boxes 1 red, 2 green, 3 blue, 4 white at the top left, 5 yellow at the right.  */
    static Movie boxes() {
        return new Movie(60, 40, 12).background(BACK).solidBox(1, 0xff0000, 0, 0, 400, 400)
            .solidBox(2, 0x00ff00, 0, 0, 400, 400).solidBox(3, 0x0000ff, 0, 0, 400, 400)
            .solidBox(4, 0xffffff, 0, 0, 200, 200).solidBox(5, 0xffff00, 800, 0, 400, 400);
    }

    @Test
    public void pointerChangesTheStateAndAClickRunsTheActions() {
        // Button 10's actions jump to frame 1. The test expects red at rest, green under the
        // pointer and blue while pressed; releasing over the button runs the jump, and frame 1
        // places the yellow box.
        Movie m = boxes().u16(10).buttonRecord(1, 1, 1).buttonRecord(2, 2, 1).buttonRecord(4, 3, 1)
            .buttonRecord(8, 1, 2).u8(0).u8(0x81).u16(2).u16(1).u8(0).tag(7);
        Flash flash = m.place(10, 1, 0, 0).stop().showFrame().place(5, 2, 0, 0).stop().showFrame().playTo(0);
        Movie.Screen screen = Movie.screen(flash);
        assertEquals(0xff0000, screen.pixel(10, 10));
        Movie.mouse(flash, MOUSE_MOVED, 10, 10);
        assertEquals(0x00ff00, screen.pixel(10, 10));
        Movie.mouse(flash, MOUSE_PRESSED, 10, 10);
        assertEquals(0x0000ff, screen.pixel(10, 10));
        assertEquals(0, flash.player.currentFrame);
        Movie.mouse(flash, MOUSE_RELEASED, 10, 10);
        assertEquals(0x00ff00, screen.pixel(10, 10));
        assertEquals(1, flash.player.currentFrame);
        assertEquals(0xffff00, screen.pixel(50, 10));
        // Moving the pointer off the button returns it to its red resting look.
        Movie.mouse(flash, MOUSE_MOVED, 30, 30);
        assertEquals(0xff0000, screen.pixel(10, 10));
        Movie.close(flash);
    }

    @Test
    public void hitAreaComesFromHitRecordsAndTheHighestIdWins() {
        // Buttons 10 and 11 overlap, each with its own hit records. The asserts expect 10 at (15,
        // 15), 11 at (5, 5), and no button at (50, 10), where only box 5 is drawn.
        Movie m = boxes().u16(10).buttonRecord(1, 1, 1).buttonRecord(2, 2, 1).buttonRecord(8, 1, 1).u8(0).u8(0).tag(7)
            .u16(11).buttonRecord(1, 3, 1).buttonRecord(2, 2, 1).buttonRecord(8, 4, 1).u8(0).u8(0).tag(7);
        Flash flash = m.place(10, 1, 0, 0).place(11, 2, 0, 0).place(5, 3, -600, 0).stop().showFrame().playTo(0);
        Movie.mouse(flash, MOUSE_MOVED, 15, 15);
        assertEquals(10, flash.displayList.activeObject.character.id);
        Movie.mouse(flash, MOUSE_MOVED, 5, 5);
        assertEquals(11, flash.displayList.activeObject.character.id);
        Movie.mouse(flash, MOUSE_MOVED, 50, 10);
        assertEquals(null, flash.displayList.activeObject);
        Movie.close(flash);
    }

    @Test
    public void colourTransformsStayInStepWithTheRecords() {
        // Tag 23 gives button 10 three colour transforms, one for each of its records. Only the
        // second one turns red into blue, and the hover assert checks that this second record gets
        // it.
        Movie m = boxes().u16(10).buttonRecord(1, 1, 1).buttonRecord(2, 1, 1).buttonRecord(8, 1, 2).u8(0).u8(0).tag(7)
            .u16(10).cxform(256, 256, 256, 0, 0, 0).cxform(0, 0, 0, 0, 0, 255).cxform(256, 256, 256, 0, 0, 0).tag(23);
        Flash flash = m.place(10, 1, 0, 0).stop().showFrame().playTo(0);
        assertEquals(0xff0000, Movie.pixel(flash, 10, 10));
        Movie.mouse(flash, MOUSE_MOVED, 10, 10);
        assertEquals(0x0000ff, Movie.pixel(flash, 10, 10));
        Movie.close(flash);
    }
}
