package com.lanvadex.flash;

import java.awt.Toolkit;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;

/**
 * Produces the image held in data, the bytes of a JPEG file; is is a stream over the same bytes.
 */
final class ImageSource implements ImageProducer {
    byte data[];
    InputStream is;

    private ImageProducer decoder;

    /**
     * Made once, on first use, from data under the lock, so every consumer shares one decoder;
     * data must be set before the first consumer call.
     */
    private synchronized ImageProducer decoder() {
        if (decoder == null) {
            decoder = Toolkit.getDefaultToolkit().createImage(data).getSource();
        }
        return decoder;
    }

    public void addConsumer(ImageConsumer ic) {
        decoder().addConsumer(ic);
    }

    public boolean isConsumer(ImageConsumer ic) {
        return decoder().isConsumer(ic);
    }

    public void removeConsumer(ImageConsumer ic) {
        decoder().removeConsumer(ic);
    }

    public void startProduction(ImageConsumer ic) {
        decoder().startProduction(ic);
    }

    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        decoder().requestTopDownLeftRightResend(ic);
    }

    /*  Drops the bytes once the image has been produced.  */
    void release() {
        // Failures to close are ignored; both fields are cleared regardless.
        try {
            is.close();
        } catch (IOException e) { }
        is = null;
        data = null;
    }
}
