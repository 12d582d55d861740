package com.lanvadex.flash;

import static com.lanvadex.flash.Movie.assertNear;

import org.junit.Test;

public class DrawingTest {

    @Test
    public void fillsWithTiledAndClippedBitmaps() {
        byte[][] jpeg = Movie.splitJpeg(Movie.jpeg());
        Movie m = new Movie(40, 60, 12).background(0xeeeeee).bytes(jpeg[0]).tag(8).u16(10).bytes(jpeg[1]).tag(6)
            .u16(11).u8(0xff).u8(0xd8).u8(0xff).u8(0xd9).bytes(Movie.jpeg()).tag(21);
        m.shape(1, 0, 0, 800, 600).u8(0x40).u16(10).matrix(20 << 16, 20 << 16, 0, 0).endBox(0, 0, 800, 600);
        m.shape(2, 0, 0, 800, 600).u8(0x41).u16(11).matrix(20 << 16, 20 << 16, 0, 0).endBox(0, 0, 800, 600);
        Flash flash = m.place(1, 1, 0, 0).place(2, 2, 0, 600).stop().showFrame().playTo(0);
        assertNear(0xff0000, flash, 4, 4);
        assertNear(0x00ff00, flash, 12, 4);
        assertNear(0xff0000, flash, 20, 4);
        assertNear(0xffffff, flash, 28, 12);
        assertNear(0x0000ff, flash, 36, 28);
        assertNear(0x0000ff, flash, 4, 30 + 12);
        assertNear(0x00ff00, flash, 36, 30 + 4);
        assertNear(0xffffff, flash, 36, 30 + 26);
        Movie.close(flash);
    }
}
