// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public class Manager {
    /** The most recently created player. */
    public static volatile Player last;

    private Manager() {
    }

    /** Reads the whole stream and keeps its bytes in a silent player. */
    public static Player createPlayer(InputStream in, String type) throws IOException, MediaException {
        if (in == null) throw new IllegalArgumentException("stream is null");
        // Any type is accepted here; MIDP throws MediaException for content it cannot play.
        Player p = new Player(in.readAllBytes(), type);
        last = p;
        return p;
    }
}
