/*
 * Loads a movie from a stream and plays it in a window. `main` opens the file and builds the
 * window, which wires up the popup menu and the pointer listeners before starting the load.
 * `start` then polls until the header is in, sizes the panel to the stage and calls `play`, whose
 * thread runs `run`. `run` advances one frame at a time and hands each frame to the event thread
 * through `showFrame`, which runs the collected action records with `doActions`. `stopRequested`
 * is shared by the frame loop, the actions, `goTo` and the menu, and `thread` changes only under
 * this object's lock.
 */
package com.lanvadex.flash;

import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;

/**
 * The player's window: loads a movie, shows its stage on panel and plays its frames on a thread
 * of its own. The right button opens the menu of user controls.
 */
public final class Flash extends Frame implements Runnable, ActionListener, ItemListener {
    // The component the movie is drawn on.
    final Canvas panel;
    /**
     * Set by a stop action, by every `goTo` and by the menu. The frame loop checks it once per
     * frame, and `play` clears it.
     */
    volatile boolean stopRequested;
    boolean largeBuffers;
    /**
     * Set by the stop-sounds action and never cleared here; `silent` follows the Sound menu item.
     */
    volatile boolean soundStopped;
    volatile boolean silent;
    boolean highQuality = true;

    final DisplayList displayList;
    final ScriptPlayer player;
    final PopupMenu menu = new PopupMenu();

    private final String name;
    private Image image;
    /**
     * Non-null while the frame loop runs. It is set in `play` and cleared in `run`, both under
     * this object's lock.
     */
    Thread thread;
    private final CheckboxMenuItem playItem = new CheckboxMenuItem("Play", true);
    private final CheckboxMenuItem qualityItem = new CheckboxMenuItem("High Quality", true);

    Flash(String name, InputStream in) {
        super(name);
        this.name = name;
        // `update` is overridden to paint without clearing the background first, because the image
        // already covers everything it redraws.
        panel = new Canvas() {
            public void update(Graphics g) {
                paint(g);
            }

            public void paint(Graphics g) {
                if (image != null) {
                    g.drawImage(image, 0, 0, this);
                }
            }
        };
        add(panel);
        displayList = new DisplayList(this);
        player = new ScriptPlayer(this, displayList);

        menu.add(playItem);
        menu.add(new MenuItem("Rewind"));
        menu.add(new MenuItem("Step Forward"));
        menu.add(new MenuItem("Step Back"));
        menu.add(qualityItem);
        menu.add(new CheckboxMenuItem("Sound", true));
        // Every item gets the action listener, and checkbox items also get the item listener.
        // `actionPerformed` ignores any command other than its three.
        for (int i = 0; i < menu.getItemCount(); i++) {
            menu.getItem(i).addActionListener(this);
            if (menu.getItem(i) instanceof CheckboxMenuItem) {
                ((CheckboxMenuItem)menu.getItem(i)).addItemListener(this);
            }
        }
        panel.add(menu);

        panel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // The check states are refreshed from the flags before showing the menu,
                    // because actions and `goTo` change those flags without touching the menu.
                    playItem.setState(!stopRequested);
                    qualityItem.setState(highQuality);
                    menu.show(panel, e.getX(), e.getY());
                } else if (e.getButton() == MouseEvent.BUTTON1) {
                    // A left press hands the pointer over with state 4, which `mouseReleased`
                    // looks for.
                    pointer(e.getX(), e.getY(), 4);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    // The pressed button counts only if it still holds state 4. The click runs
                    // only when the release lands on that same button, so dragging off it cancels
                    // the click.
                    SObject pressed = displayList.activeState == 4 ? displayList.activeObject : null;
                    if (pointer(e.getX(), e.getY(), 2) == pressed && pressed != null) {
                        doActions(buttonActions(pressed));
                        showFrame();
                    }
                }
            }
        });
        panel.addMouseMotionListener(new MouseAdapter() {
            public void mouseMoved(MouseEvent e) {
                pointer(e.getX(), e.getY(), 2);
            }
        });
        panel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                layoutStage();
            }
        });
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        // Loading begins here. `start` must be called afterwards to wait for the header and open
        // the window.
        player.load(in);
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: java -jar flash.jar movie-file");
            System.exit(1);
        }
        Flash flash;
        try {
            flash = new Flash(new File(args[0]).getName(), new FileInputStream(args[0]));
        } catch (IOException e) {
            System.err.println(args[0] + ": can't be read: " + e.getMessage());
            System.exit(1);
            return;
        }
        String error = flash.start();
        if (error != null) {
            System.err.println(args[0] + ": " + error);
            System.exit(1);
        }
    }

    /*  Waits for the movie's header, then opens the window sized to the stage and starts
     * playing.  Returns why the movie can't be played, or null.  */
    String start() {
        // Polls every 20 ms, updating the title with the load percent until the header has been
        // parsed.
        while (!player.headerParsed) {
            if (player.errorCode != 0) {
                return "not a movie";
            }
            // Every byte has arrived and there is still no header.
            if (player.getLoadPercent() == 100) {
                return "not a movie (too short)";
            }
            showProgress();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return "interrupted";
            }
        }
        Rect stage = player.stageRect;
        // Stage coordinates are divided by 20 to get pixels; for example, a stage from 0 to 1200
        // wide gives a 60-pixel panel.
        panel.setPreferredSize(new Dimension((stage.xMax - stage.xMin) / 20, (stage.yMax - stage.yMin) / 20));
        pack();
        setVisible(true);
        play();
        return null;
    }

    private void showProgress() {
        int percent = player.getLoadPercent();
        String title = percent < 100 ? name + " (" + percent + "%)" : name;
        if (!title.equals(getTitle())) {
            setTitle(title);
        }
    }

    synchronized void play() {
        // The flag is cleared before checking `thread`. If the loop has not yet seen a stop
        // request, it simply keeps running, and no second thread is started.
        stopRequested = false;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /*  The frame loop: one frame every frameTime milliseconds, kept in step with a
     * streaming sound, back to the first frame after the last.  Each frame is shown on the
     * event thread, where paints and pointer events draw too.  */
    public void run() {
        while (true) {
            // This check runs under the same lock as `play`. Either `play` clears the flag first,
            // or the loop exits and nulls `thread` so that the next `play` starts a new thread.
            synchronized (this) {
                if (stopRequested) {
                    thread = null;
                    return;
                }
            }
            long start = System.currentTimeMillis();
            showProgress();
            // A result of 2 wraps to frame 0 and is then shown. Any result other than 0 or 2 skips
            // drawing but still waits out the frame time.
            int result = displayList.getFrame(player, player.currentFrame + 1);
            if (result == 2) {
                displayList.gotoFrame(player, 0);
                result = 0;
            }
            if (result == 0) {
                try {
                    // `invokeAndWait` holds the frame loop until the frame has been drawn on the
                    // event thread.
                    EventQueue.invokeAndWait(this::showFrame);
                } catch (InterruptedException e) {
                    return;
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
            // Worked example: with `frameTime` 83 and 10 ms spent on the frame, the loop sleeps 73
            // ms plus `streamAheadTime`. While buffering it does not sleep at all.
            long wait = player.frameTime - (System.currentTimeMillis() - start);
            if (player.bufferingActive()) {
                wait = 0;
            } else {
                wait += player.streamAheadTime();
            }
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /*  Runs the actions collected for the frame shown, then draws what changed.  */
    void showFrame() {
        while (player.frameOffsetCount > 0) {
            int count = player.frameOffsetCount;
            // The offsets are copied and the count reset before any of them run. If running them
            // collects new offsets, the next pass of the loop runs those too.
            int[] offsets = player.frameOffsets.clone();
            player.frameOffsetCount = 0;
            for (int i = 0; i < count; i++) {
                doActions(offsets[i]);
            }
        }
        displayList.update();
    }

    /*  Runs the action records at pos, up to the zero code that ends them.  */
    void doActions(int pos) {
        SParser p = new SParser();
        p.data = player.data;
        p.pos = pos;
        int code;
        // A zero code ends the list. Codes of 0x80 and above carry a 16-bit length for their data.
        while ((code = p.data[p.pos++] & 0xff) != 0) {
            int length = code >= 0x80 ? p.readUnsignedShort() : 0;
            // The position is reset to `next` after every case, so unread data and unknown codes
            // are skipped by their length.
            int next = p.pos + length;
            switch (code) {
                case 0x04:
                    goTo(player.currentFrame + 1);
                    break;
                case 0x05:
                    // Stepping back never goes below frame 0.
                    goTo(Math.max(0, player.currentFrame - 1));
                    break;
                case 0x06:
                    play();
                    break;
                case 0x07:
                    // This only raises the flag. The frame loop stops at its next check, and the
                    // current frame stays shown.
                    stopRequested = true;
                    break;
                case 0x08:
                    setQuality(!highQuality);
                    break;
                case 0x09:
                    soundStopped = true;
                    player.stopSounds();
                    break;
                case 0x81:
                    goTo(p.readUnsignedShort());
                    break;
                case 0x83:
                    getURL(p.readString());
                    break;
                case 0x8A:
                    int frame = p.readUnsignedShort();
                    int skip = p.data[p.pos++] & 0xff;
                    // If the frames up to `frame` can't be ensured, the next `skip` actions are
                    // skipped. Each skipped action takes one byte if its code is below 0x80, or
                    // code, length and data otherwise, and skipping stops early at the ending
                    // zero.
                    if (!player.ensureFrames(frame + 1)) {
                        for (p.pos = next; skip > 0 && p.data[p.pos] != 0; skip--) {
                            if ((p.data[p.pos++] & 0xff) >= 0x80) {
                                length = p.readUnsignedShort();
                                p.pos += length;
                            }
                        }
                        next = p.pos;
                    }
                    break;
                default:
                    break;
            }
            p.pos = next;
        }
    }

    /*  A button's actions follow the zero byte that ends its records.  */
    int buttonActions(SObject button) {
        SParser p = new SParser();
        p.data = player.data;
        // Each record starts with a nonzero byte, followed by four bytes and a matrix. The zero
        // byte that ends the records is consumed, so the returned position is the first action.
        p.pos = button.character.offset;
        while (p.data[p.pos++] != 0) {
            p.pos += 4;
            p.readMatrix();
        }
        return p.pos;
    }

    private void goTo(int frame) {
        // Every jump stops playback, so the movie stays on the frame jumped to.
        stopRequested = true;
        displayList.gotoFrame(player, frame);
    }

    private void getURL(String url) {
        try {
            // When browsing is unsupported, or any step throws, the URL is printed to standard
            // output instead.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception e) {
        }
        System.out.println(url);
    }

    private void setQuality(boolean high) {
        highQuality = high;
        displayList.fit(player.stageRect, highQuality, 0, true);
    }

    /*  Hands the pointer at panel's x, y to the buttons: the one under it takes the state,
     * any other goes back up.  Returns the button under the pointer.  */
    SObject pointer(int x, int y, int state) {
        // The state is passed through unchanged; the panel is redrawn only when `setActive`
        // reports a change.
        SObject target = displayList.findObjectAt(x, y);
        if (displayList.setActive(target, state)) {
            displayList.update();
        }
        return target;
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (command.equals("Rewind")) {
            // Rewind and the steps go through `goTo`, so they also stop playback.
            goTo(0);
        } else if (command.equals("Step Forward")) {
            goTo(player.currentFrame + 1);
        } else if (command.equals("Step Back")) {
            goTo(Math.max(0, player.currentFrame - 1));
        } else {
            return;
        }
        // The new frame's actions run and it is drawn at once, without waiting for the frame loop.
        showFrame();
    }

    public void itemStateChanged(ItemEvent e) {
        boolean on = e.getStateChange() == ItemEvent.SELECTED;
        String item = (String)e.getItem();
        if (item.equals("Play")) {
            if (on) {
                play();
            } else {
                // Unchecking Play calls `player.stop` rather than setting `stopRequested`
                // directly.
                player.stop();
            }
        } else if (item.equals("High Quality")) {
            setQuality(on);
        } else if (item.equals("Sound")) {
            silent = !on;
        }
    }

    /*  Gives the display list panel's new size and refits the stage into it.  */
    void layoutStage() {
        Dimension size = panel.getSize();
        // The panel can report a zero size before it is laid out, and nothing can be built for
        // that.
        if (size.width <= 0 || size.height <= 0) {
            return;
        }
        // The first usable size sets the colour model. After that, a `false` from `setSize` leaves
        // the image and fit as they are.
        if (displayList.colorModel == null) {
            displayList.setColorModel(size.width, size.height, panel.getColorModel());
        } else if (!displayList.setSize(size.width, size.height)) {
            return;
        }
        if (image != null) {
            image.flush();
        }
        // The one-argument `createImage` takes an `ImageProducer`, so the display list feeds the
        // panel's image. The old image is flushed first.
        image = panel.createImage(displayList);
        displayList.fit(player.stageRect, highQuality, 0, true);
    }

    /*  Repaints the part of panel that the display list has drawn.  */
    void updateRegion(boolean drawn, int x, int y, int width, int height) {
        // The `drawn` flag is not used; the given rectangle is always repainted.
        panel.repaint(x, y, width, height);
    }
}
