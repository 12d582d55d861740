/*
 * Drives the player as a user would: menu commands on a playing movie, the title while a movie is
 * still arriving, and the exit status and message when `main` is given a file that is not a movie.
 */
package com.lanvadex.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.Test;

public class ControlsTest {

    @Test
    public void menuStopsStepsRewindsSilencesAndPlays() {
        // Four frames play in a loop. Unchecking Play must end the thread before the rewind and
        // step checks run.
        Flash flash = new Movie(20, 20, 50).background(0).showFrame().showFrame().showFrame().showFrame().play();
        Movie.menu(flash, "Play", false);
        Movie.waitFor(flash, () -> flash.thread == null);
        Movie.menu(flash, "Rewind", true);
        assertEquals(0, flash.player.currentFrame);
        Movie.menu(flash, "Step Forward", true);
        Movie.menu(flash, "Step Forward", true);
        // Two steps forward from frame 0 land on frame 2, and one step back then gives frame 1.
        assertEquals(2, flash.player.currentFrame);
        Movie.menu(flash, "Step Back", true);
        assertEquals(1, flash.player.currentFrame);
        Movie.menu(flash, "Sound", false);
        assertTrue(flash.silent);
        Movie.menu(flash, "Play", true);
        // Checking Play again starts a fresh thread, which must reach the last frame.
        Movie.waitFor(flash, () -> flash.player.currentFrame == 3);
        Movie.close(flash);
    }

    @Test
    public void showsTheLoadPercentWhileLoading() throws Exception {
        // 200 padding bytes in tag 99 make sending half the movie leave loading partway, so the
        // title shows a percent between 0 and 100.
        byte[] movie = new Movie(20, 20, 50).showFrame().bytes(new byte[200]).tag(99).showFrame().toBytes();
        PipedOutputStream pipe = new PipedOutputStream();
        Flash flash = new Flash("test", new PipedInputStream(pipe, movie.length));
        pipe.write(movie, 0, movie.length / 2);
        assertEquals(null, flash.start());
        int percent = flash.player.getLoadPercent();
        assertTrue(percent > 0 && percent < 100);
        Movie.waitFor(flash, () -> flash.getTitle().equals("test (" + percent + "%)"));
        pipe.write(movie, movie.length / 2, movie.length - movie.length / 2);
        pipe.close();
        // Once the rest is sent and the pipe closed, the percent drops from the title.
        Movie.waitFor(flash, () -> flash.getTitle().equals("test"));
        Movie.close(flash);
    }

    @Test
    public void aFileThatIsNotAMovieGivesAMessageAndStatus1() throws Exception {
        File file = File.createTempFile("not-a-movie", ".fws");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("GIF89a, a picture and not a movie".getBytes());
        }
        // Runs `main` in a separate JVM so that its `System.exit` status can be read. Error output
        // is merged into the text checked.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "com.lanvadex.flash.Flash", file.getPath()).redirectErrorStream(true).start();
        String said = new String(java.getInputStream().readAllBytes());
        assertEquals(1, java.waitFor());
        assertEquals(file.getPath() + ": not a movie\n", said);
    }
}
