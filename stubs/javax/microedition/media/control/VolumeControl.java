// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.media.control;

/**
 * MIDP's setMute and isMuted are absent here.
 */
public interface VolumeControl {
    /** Sets the level, clamped to 0..100, and returns the level set. */
    int setLevel(int level);

    int getLevel();
}
