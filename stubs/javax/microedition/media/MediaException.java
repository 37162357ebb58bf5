// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.media;

public class MediaException extends Exception {
    public MediaException() {
    }

    public MediaException(String message) {
        super(message);
    }
}
