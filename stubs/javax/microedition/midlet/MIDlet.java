// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.midlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The program's entry class; the host constructs it, then calls {@link #startApp()}. */
public abstract class MIDlet {
    /** Run when the program ends itself (the launcher exits the JVM; tests leave it null). */
    public static Runnable onDestroy;
    /** Every URL passed to {@link #platformRequest}, in order. */
    public static List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private volatile boolean destroyed;

    /**
     * Public here, with no pauseApp or destroyApp, so the host never pauses the program or asks it
     * to end.
     */
    public abstract void startApp();

    /** The program has ended. */
    public final void notifyDestroyed() {
        destroyed = true;
        Runnable hook = onDestroy;
        if (hook != null) hook.run();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Asks the phone to open a URL; here it is only recorded and printed. */
    public final boolean platformRequest(String url) throws Exception {
        requests.add(url);
        System.out.println("platformRequest: " + url);
        return false;
    }
}
