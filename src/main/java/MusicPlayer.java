/*
 * Plays one MIDI resource at a time through a shared static Player. play closes any current
 * player, loads /mid/<id>.mid, applies the stored volume and starts it. start, stop, release and
 * setVolume act on that player only while currentTrack is not -1, and most errors are caught and
 * dropped.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private static Player player;
    private static int currentTrack = -1;
    private static int currentLoop = -1;
    public static byte typeNone = 0;
    public static byte typeIntro = 1;
    public static byte typeLoop = 2;
    public static byte typeBattle = 3;
    public static byte typeVictory = 4;
    public static byte typeMenu = 5;
    static int volume = 60;

    public static void start() {
        if (currentTrack != -1) {
            try {
                player.start();
            } catch (Exception error) {
                return;
            }
        }
    }

    /**
     * Clamps the level to 0..100 and keeps it even when no track is loaded, so play applies it to
     * the next player; a value of 150 is stored as 100.
     */
    public static void setVolume(int value) {
        volume = value;
        volume = Math.max(0, volume);
        volume = Math.min(100, volume);
        if (currentTrack != -1) {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(volume);
        }
    }

    public static void release() {
        if (currentTrack != -1) {
            try {
                player.close();
                currentTrack = -1;
            } catch (Exception error) {
                return;
            }
        }
    }

    public static void play(int trackId, int loopCount) {
        // Asking for the track that is already loaded does nothing, even if it was stopped, so it
        // does not restart.
        if (trackId == -1 || trackId == currentTrack) {
            return;
        }
        if (currentTrack != -1) {
            try {
                player.close();
            } catch (Exception error) {
            }
        }
        currentTrack = trackId;
        currentLoop = loopCount;
        String path = "/mid/" + trackId + ".mid";
        InputStream stream = MusicPlayer.class.getResourceAsStream(path);
        try {
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats without end and 1 plays once; the intro screen uses both.
            player.setLoopCount(loopCount);
        } catch (Exception error) {
            error.printStackTrace();
        }
        try {
            setVolume(volume);
            player.start();
        } catch (Exception error) {
            return;
        }
    }

    public static void stop() {
        if (currentTrack != -1) {
            try {
                player.stop();
            } catch (Exception error) {
                return;
            }
        }
    }
}
