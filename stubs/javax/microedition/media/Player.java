// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

/** A player that keeps its state but plays nothing: the phone's audio device is not rebuilt. */
public class Player {
    public static final int CLOSED = 0, UNREALIZED = 100, REALIZED = 200, PREFETCHED = 300, STARTED = 400;

    final byte[] data;
    final String type;
    private int state = UNREALIZED;
    private int loopCount = 1;
    private final VolumeControl volume = new VolumeControl() {
        private int level = 100;

        public int setLevel(int l) {
            return level = Math.max(0, Math.min(100, l));
        }

        public int getLevel() {
            return level;
        }
    };

    Player(byte[] data, String type) {
        this.data = data;
        this.type = type;
    }

    private void checkOpen() {
        if (state == CLOSED) throw new IllegalStateException("player is closed");
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state < REALIZED) state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        checkOpen();
        if (state < PREFETCHED) state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        checkOpen();
        // Stays STARTED until stopped, since nothing plays; a real player goes back to PREFETCHED
        // when its loops end.
        state = STARTED;
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) state = PREFETCHED;
    }

    public synchronized void close() {
        state = CLOSED;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (state == STARTED) throw new IllegalStateException("player is started");
        if (count == 0) throw new IllegalArgumentException("loop count 0");
        loopCount = count;
    }

    public synchronized int getLoopCount() {
        return loopCount;
    }

    public synchronized Object getControl(String name) {
        if (state == CLOSED || state == UNREALIZED) throw new IllegalStateException("player not realized");
        // A null name gives null here; MIDP throws IllegalArgumentException.
        return "VolumeControl".equals(name) || VolumeControl.class.getName().equals(name) ? volume : null;
    }
}
