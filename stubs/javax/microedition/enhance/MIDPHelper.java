// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.enhance;

import java.io.InputStream;

public class MIDPHelper {
    private MIDPHelper() {
    }

    /** The classpath resource as a stream, or null if absent. */
    public static InputStream B(String path) {
        return MIDPHelper.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
    }
}
