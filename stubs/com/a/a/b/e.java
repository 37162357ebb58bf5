// Stand-in for the phone's MIDP runtime (host), not the real one.
package com.a.a.b;

import java.util.HashMap;
import java.util.Map;
import javax.microedition.midlet.MIDlet;

/** Display: which canvas a midlet shows. */
public class e {
    private static final Map<MIDlet, e> DISPLAYS = new HashMap<>();
    private volatile Canvas current;

    private e() {
    }

    /** getDisplay: one Display per midlet. */
    public static synchronized e a(MIDlet m) {
        return DISPLAYS.computeIfAbsent(m, k -> new e());
    }

    /** setCurrent. */
    public void a(Canvas c) {
        current = c;
    }

    public Canvas getCurrent() {
        return current;
    }
}
