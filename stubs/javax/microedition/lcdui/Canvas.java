// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.lcdui;

import java.awt.image.BufferedImage;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** A 240x320 screen the game paints on, one frame per call to {@link #repaint()}. */
public abstract class Canvas {
    private static final int WIDTH = 240, HEIGHT = 320;

    private final BufferedImage work = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private volatile BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private final Queue<int[]> keys = new ConcurrentLinkedQueue<>();
    private volatile Runnable repaintListener;

    public abstract void paint(Graphics g);

    /**
     * Runs only inside repaint here, whereas a phone calls it as each key happens.
     */
    public void keyPressed(int code) {
    }

    public void keyReleased(int code) {
    }

    /**
     * Fixed at 240x320 in this stub; a phone reports its own display size.
     */
    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    /** Requests a paint; this host paints one frame at once: delivers queued keys, paints, publishes the frame, tells the listener. */
    public synchronized void repaint() {
        for (int[] k; (k = keys.poll()) != null; ) {
            if (k[1] != 0) keyPressed(k[0]);
            else keyReleased(k[0]);
        }
        Graphics g = new Graphics(work);
        try {
            paint(g);
        } finally {
            g.dispose();
        }
        // Publish a copy so a viewer never sees a half-painted frame.
        BufferedImage copy = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        copy.setData(work.getRaster());
        frame = copy;
        Runnable r = repaintListener;
        if (r != null) r.run();
    }

    /** The last painted frame (black before the first one). */
    public BufferedImage getFrame() {
        return frame;
    }

    /** Queues a key; it is delivered by the next {@link #repaint()}, before painting. */
    public void queueKey(int code, boolean pressed) {
        keys.add(new int[] {code, pressed ? 1 : 0});
    }

    public void setRepaintListener(Runnable r) {
        repaintListener = r;
    }
}
