/*
 * Renders small movies and checks single pixels, exactly or near a colour. The movies cover solid,
 * gradient and bitmap fills, outlines, text, colour transforms, both qualities, a 256-colour
 * palette, window resizing, fill rules, and `DisplayList`'s palette lookup on its own. Stage units
 * divide by 20 into pixels, as `Flash.start` sizes the panel.
 */
package com.lanvadex.flash;

import static com.lanvadex.flash.Movie.assertNear;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Insets;
import java.awt.image.IndexColorModel;

import org.junit.Test;

public class DrawingTest {

    /**
     * The background colour, checked where nothing is drawn.
     */
    static final int BACK = 0x336699;

    @Test
    public void drawsFillsOutlinesAndObjectsPlacedAgain() {
        Movie m = new Movie(60, 40, 12).background(BACK);
        // The red box spans 200 to 600 units (pixels 10 to 30) with a 160-unit (8-pixel) black
        // line centred on its edges. The line covers pixels 6 to 14, so pixel 10 is black and
        // pixel 4 is background.
        m.u16(1).rect(0, 0, 1200, 800).u8(1).u8(0).rgb(0xff0000).u8(1).u16(160).rgb(0x000000).box(200, 200, 400, 400, 1).tag(2);
        m.u16(2).rect(0, 0, 1200, 800).u8(1).u8(0).rgb(0x00ff00).u8(1).u16(40).rgb(0xffff00).box(700, 100, 400, 300, 1).tag(2);
        m.place(1, 1, 0, 0).place(2, 2, 0, 0).stop().showFrame();
        // The second frame places box 2 again, 300 units (15 pixels) lower. After the step, its
        // old spot must show background.
        Flash flash = m.u16(2).u16(2).tag(5).place(2, 2, 0, 300).stop().showFrame().playTo(0);
        Movie.Screen screen = Movie.screen(flash);
        assertEquals(0xff0000, screen.pixel(20, 20));
        assertEquals(0x000000, screen.pixel(10, 20));
        assertEquals(BACK, screen.pixel(4, 20));
        assertEquals(0x00ff00, screen.pixel(45, 10));
        assertEquals(0xffff00, screen.pixel(45, 5));
        Movie.menu(flash, "Step Forward", true);
        assertEquals(BACK, screen.pixel(45, 8));
        assertEquals(0x00ff00, screen.pixel(45, 25));
        assertEquals(0xff0000, screen.pixel(20, 20));
        Movie.close(flash);
    }

    @Test
    public void fillsLinearAndRadialGradients() {
        Movie m = new Movie(80, 40, 12).background(BACK);
        // The first box goes from red at pixel 0 to blue at pixel 40, so pixel 20 should be near
        // the even mix 0x800080.
        m.shape(1, 0, 0, 800, 800).gradient(0x10, 0xff0000, 0x0000ff, 0, 0, 800, 800).endBox(0, 0, 800, 800);
        m.shape(2, 800, 0, 800, 800).gradient(0x12, 0xffffff, 0x008000, 800, 0, 800, 800).endBox(800, 0, 800, 800);
        Flash flash = m.place(1, 1, 0, 0).place(2, 2, 0, 0).stop().showFrame().playTo(0);
        assertNear(0xff0000, flash, 1, 20);
        assertNear(0x800080, flash, 20, 20);
        assertNear(0x0000ff, flash, 38, 20);
        assertNear(0xffffff, flash, 60, 20);
        assertNear(0x80c080, flash, 60, 30);
        assertNear(0x008000, flash, 41, 1);
        Movie.close(flash);
    }

    @Test
    public void fillsWithTiledAndClippedBitmaps() {
        // Both the colour and the grey picture must give the same quarter layout at both
        // qualities.
        for (boolean gray : new boolean[] {false, true}) {
            int[] c = Movie.quarters(gray);
            byte[] picture = Movie.jpeg(gray);
            byte[][] jpeg = Movie.splitJpeg(picture);
            Movie m = new Movie(40, 60, 12).background(0xeeeeee).bytes(jpeg[0]).tag(8).u16(10).bytes(jpeg[1]).tag(6)
                .u16(11).u8(0xff).u8(0xd8).u8(0xff).u8(0xd9).bytes(picture).tag(21);
            // Shapes 1 and 2 fill with bitmaps 10 and 11 through the same matrix. The second shape
            // is placed 600 units (30 pixels) lower.
            m.shape(1, 0, 0, 800, 600).u8(0x40).u16(10).matrix(20 << 16, 20 << 16, 0, 0).endBox(0, 0, 800, 600);
            m.shape(2, 0, 0, 800, 600).u8(0x41).u16(11).matrix(20 << 16, 20 << 16, 0, 0).endBox(0, 0, 800, 600);
            Flash flash = m.place(1, 1, 0, 0).place(2, 2, 0, 600).stop().showFrame().playTo(0);
            for (boolean high : new boolean[] {true, false}) {
                Movie.menu(flash, "High Quality", high);
                assertNear(c[0], flash, 4, 4);
                assertNear(c[1], flash, 12, 4);
                assertNear(c[0], flash, 20, 4);
                assertNear(c[3], flash, 28, 12);
                assertNear(c[2], flash, 36, 28);
                assertNear(c[2], flash, 4, 42);
                assertNear(c[1], flash, 39, 34);
                assertNear(c[3], flash, 39, 59);
                assertNear(c[2], flash, 0, 59);
            }
            Movie.close(flash);
        }
    }

    @Test
    public void tilesBitmapsAtOnePixelAStepAndMirrored() {
        int[] c = Movie.quarters(false);
        byte[][] jpeg = Movie.splitJpeg(Movie.jpeg(false));
        // 1310640 makes the step exactly one pixel at this stage's scale.
        Movie m = new Movie(40, 40, 12).background(0xeeeeee).bytes(jpeg[0]).tag(8).u16(10).bytes(jpeg[1]).tag(6);
        m.shape(1, 0, 0, 800, 400).u8(0x40).u16(10).matrix(1310640, 1310640, 0, 0).endBox(0, 0, 800, 400);
        // A negative x scale mirrors the tiles within the right-hand part of the second shape.
        m.shape(2, 320, 400, 480, 400).u8(0x40).u16(10).matrix(-1310640, 1310640, 0, 0).endBox(320, 400, 480, 400);
        Flash flash = m.place(1, 1, 0, 0).place(2, 2, 0, 0).stop().showFrame().playTo(0);
        assertNear(c[0], flash, 4, 4);
        assertNear(c[1], flash, 28, 4);
        assertNear(c[0], flash, 36, 4);
        assertNear(c[2], flash, 36, 12);
        assertNear(c[1], flash, 20, 22);
        assertNear(c[0], flash, 28, 22);
        assertNear(c[3], flash, 36, 28);
        assertNear(c[2], flash, 28, 31);
        Movie.close(flash);
    }

    @Test
    public void drawsTheLinesOfANewStyleGroupOverItsFills() {
        Movie m = new Movie(80, 40, 12).background(0xffffff);
        m.u16(1).rect(0, 0, 1600, 800).u8(1).u8(0).rgb(0x00ff00).u8(2).u16(20).rgb(0).u16(20).rgb(0).styleBits(2, 2);
        m.bits(0, 1).bits(29, 5).bits(12, 5).bits(900, 12).bits(100, 12).bits(2, 2).bits(1, 2).align();
        m.u8(2).u8(0).rgb(0xff0000).u8(0).rgb(0x0000ff).u8(1).u16(160).rgb(0).styleBits(2, 2);
        m.lineTo(600, 0).lineTo(0, 600).lineTo(-600, 0).lineTo(0, -600).endShape().tag(2);
        Flash flash = m.place(1, 1, 0, 0).stop().showFrame().playTo(0);
        // The second style group's 8-pixel black outline must cover its fill near the edge at
        // pixel 45. The blue fill shows further in, at pixel 55.
        assertEquals(0x000000, Movie.pixel(flash, 43, 20));
        assertEquals(0x000000, Movie.pixel(flash, 47, 20));
        assertEquals(0x0000ff, Movie.pixel(flash, 55, 20));
        Movie.close(flash);
    }

    @Test
    public void drawsTextInItsFontColourOffsetsAndHeight() {
        Movie m = new Movie(60, 40, 12).background(BACK).font(5);
        // Checks the text colour at two glyph positions, and the background above, between and
        // after the glyphs.
        Flash flash = m.text(6, 5, 0x800080, 200, 600, 400, 400, 0, 0).place(6, 1, 0, 0).stop().showFrame().playTo(0);
        assertEquals(0x800080, Movie.pixel(flash, 12, 22));
        assertEquals(BACK, Movie.pixel(flash, 12, 29));
        assertEquals(BACK, Movie.pixel(flash, 30, 22));
        assertEquals(0x800080, Movie.pixel(flash, 35, 22));
        assertEquals(BACK, Movie.pixel(flash, 49, 22));
        Movie.close(flash);
    }

    @Test
    public void drawsTheGlyphsAfterATextRecordOfNone() {
        Movie m = new Movie(60, 40, 12).background(BACK).font(5);
        m.u16(6).rect(0, 0, 8000, 8000).translate(0, 0).u8(1).u8(16).u8(0x8f).u16(5).rgb(0x800080).u16(200).u16(600)
            .u16(400).u8(0).u8(0x81).u16(200).u8(2).bits(0, 1).bits(400, 16).bits(0, 1).bits(400, 16).align().u8(0).tag(11);
        Flash flash = m.place(6, 1, 0, 0).stop().showFrame().playTo(0);
        assertEquals(0x800080, Movie.pixel(flash, 12, 22));
        assertEquals(0x800080, Movie.pixel(flash, 35, 22));
        assertEquals(BACK, Movie.pixel(flash, 49, 22));
        Movie.close(flash);
    }

    @Test
    public void transformsSolidGradientAndBitmapColours() {
        byte[][] jpeg = Movie.splitJpeg(Movie.jpeg(false));
        Movie m = new Movie(60, 20, 12).background(BACK).bytes(jpeg[0]).tag(8).u16(10).bytes(jpeg[1]).tag(6);
        m.shape(1, 0, 0, 400, 400).u8(0).rgb(0xff0000).endBox(0, 0, 400, 400);
        m.shape(2, 0, 0, 400, 400).gradient(0x10, 0xff0000, 0x0000ff, 0, 0, 400, 400).endBox(0, 0, 400, 400);
        m.shape(3, 0, 0, 320, 320).u8(0x40).u16(10).matrix(20 << 16, 20 << 16, 0, 0).endBox(0, 0, 320, 320);
        // Each placement carries colour-transform values. The test expects red turned into blue,
        // the gradient shifted toward green and cyan, and the bitmap's colours changed as the
        // asserts list.
        m.place(1, 1, 0, 0, 0, 0, 0, 0, 0, 255).place(2, 2, 400, 0, 0, 256, 256, 0, 255, 0);
        Flash flash = m.place(3, 3, 800, 0, -256, -256, -256, 255, 255, 255).stop().showFrame().playTo(0);
        assertEquals(0x0000ff, Movie.pixel(flash, 10, 10));
        assertNear(0x00ff00, flash, 21, 10);
        assertNear(0x00ff80, flash, 30, 10);
        assertNear(0x00ffff, flash, 42, 2);
        assertNear(0xff00ff, flash, 52, 4);
        assertNear(0xffff00, flash, 42, 12);
        Movie.close(flash);
    }

    @Test
    public void drawsAntialiasedAndPlain() {
        Movie m = new Movie(40, 40, 12).background(0xffffff);
        m.shape(1, 0, 0, 800, 800).u8(0).rgb(0xff0000).endBox(210, 200, 400, 400);
        Flash flash = m.place(1, 1, 0, 0).stop().showFrame().playTo(0);
        // The box starts at 210 units, or pixel 10.5, so pixel 10 is half covered. At high quality
        // it blends toward 0xff8080; in plain mode it must be fully red or fully white.
        int edge = Movie.pixel(flash, 10, 20);
        assertNear(0xff8080, edge, 10, 20);
        Movie.menu(flash, "High Quality", false);
        edge = Movie.pixel(flash, 10, 20);
        assertEquals(true, edge == 0xff0000 || edge == 0xffffff);
        assertEquals(0xff0000, Movie.pixel(flash, 11, 20));
        Movie.close(flash);
    }

    @Test
    public void drawsOnA256ColourScreenWithTheNearestColours() {
        // A 6×6×6 colour cube in steps of 51. 0xcc3300 and the background 0x336699 are exact
        // entries, and 0x0e0e0e is nearest to black.
        byte[] r = new byte[216], g = new byte[216], b = new byte[216];
        for (int i = 0; i < 216; i++) {
            r[i] = (byte) (i / 36 * 51);
            g[i] = (byte) (i / 6 % 6 * 51);
            b[i] = (byte) (i % 6 * 51);
        }
        Movie m = new Movie(40, 40, 12).background(BACK);
        m.shape(1, 0, 0, 800, 800).u8(0).rgb(0xcc3300).endBox(200, 200, 400, 400);
        m.shape(2, 0, 0, 800, 800).u8(0).rgb(0x0e0e0e).endBox(0, 0, 100, 100);
        Flash flash = m.place(1, 1, 0, 0).place(2, 2, 0, 0).stop().showFrame().playTo(0);
        // Installing an indexed model and then refitting through the menu must switch the list
        // into byte mode.
        flash.displayList.setColorModel(40, 40, new IndexColorModel(8, 216, r, g, b));
        Movie.menu(flash, "High Quality", false);
        assertEquals(true, flash.displayList.byteMode);
        Movie.Screen screen = Movie.screen(flash);
        assertEquals(0xcc3300, screen.pixel(20, 20));
        assertEquals(BACK, screen.pixel(35, 35));
        assertEquals(0x000000, screen.pixel(2, 2));
        Movie.close(flash);
    }

    @Test
    public void refitsTheStageToTheResizedWindow() {
        // The red box covers pixels 20 to 40 of a 40-pixel stage. Doubling the window to 80 by 60
        // moves it to pixels 40 to 80 and 0 to 30, so (60, 10) turns red while (30, 10) and (60,
        // 40) stay background.
        Movie m = new Movie(40, 30, 12).background(BACK);
        Flash flash = m.solidBox(1, 0xff0000, 400, 0, 400, 300).place(1, 1, 0, 0).stop().showFrame().playTo(0);
        assertEquals(BACK, Movie.pixel(flash, 10, 10));
        Insets insets = flash.getInsets();
        flash.setSize(80 + insets.left + insets.right, 60 + insets.top + insets.bottom);
        flash.validate();
        Movie.waitFor(flash, () -> flash.displayList.width == 80 && Movie.pixel(flash, 60, 10) == 0xff0000);
        assertEquals(BACK, Movie.pixel(flash, 30, 10));
        assertEquals(BACK, Movie.pixel(flash, 60, 40));
        Movie.close(flash);
    }

    @Test
    public void fillsEvenOddForShapesAndByWindingForGlyphs() {
        Movie m = new Movie(100, 60, 12).background(BACK).font(5);
        // The squares span pixels 0 to 20 and 10 to 30. Under the even-odd rule their overlap is
        // left unfilled, so pixel 15 is background while pixels 5 and 25 are red.
        m.u16(1).rect(0, 0, 800, 800).u8(1).u8(0).rgb(0xff0000).u8(0).styleBits(1, 0)
            .square(0, 0, 400).square(200, 200, 400).endShape().tag(2);
        m.text(2, 5, 0x00ff00, 0, 0, 1024, 0, 1).place(1, 1, 0, 0);
        Flash flash = m.place(2, 2, 1000, 1100).stop().showFrame().playTo(0);
        assertEquals(0xff0000, Movie.pixel(flash, 5, 5));
        assertEquals(BACK, Movie.pixel(flash, 15, 15));
        assertEquals(0xff0000, Movie.pixel(flash, 25, 25));
        assertEquals(0x00ff00, Movie.pixel(flash, 55, 10));
        assertEquals(0x00ff00, Movie.pixel(flash, 75, 30));
        assertEquals(0x00ff00, Movie.pixel(flash, 90, 50));
        Movie.close(flash);
    }

    @Test
    public void picksTheNearestPaletteEntry() {
        DisplayList dl = new DisplayList(null);
        byte[] levels = {0x00, 0x40, (byte) 0xff};
        dl.setColorModel(4, 4, new IndexColorModel(8, 3, levels, levels, levels));
        // 0x30 (48) is 16 from 0x40 and 48 from 0, so entry 1 is chosen. 0x1a (26) is 26 from 0
        // and 38 from 0x40, so entry 0 is chosen.
        assertEquals(1, dl.nearestFor(0x303030));
        assertEquals(0, dl.nearestFor(0x1a1a1a));
        // 0xc0 (192) is 63 from 0xff and 128 from 0x40, giving entry 2. 0x70 (112) is 48 from 0x40
        // but 143 from 0xff, so it must not map to entry 2.
        assertEquals(2, dl.nearestFor(0xc0c0c0));
        assertNotEquals(2, dl.nearestFor(0x707070));
    }
}
