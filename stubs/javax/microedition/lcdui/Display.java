// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.lcdui;

import java.util.HashMap;
import java.util.Map;
import javax.microedition.midlet.MIDlet;

/** Which canvas a midlet shows. */
public class Display {
    private static final Map<MIDlet, Display> DISPLAYS = new HashMap<>();
    private volatile Canvas current;

    private Display() {
    }

    /** One Display per midlet. */
    public static synchronized Display getDisplay(MIDlet m) {
        return DISPLAYS.computeIfAbsent(m, k -> new Display());
    }

    /**
     * Takes only a Canvas here, where MIDP accepts any Displayable.
     */
    public void setCurrent(Canvas c) {
        current = c;
    }

    public Canvas getCurrent() {
        return current;
    }
}
