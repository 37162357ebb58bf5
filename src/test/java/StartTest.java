/*
 * Drives the game through the Phone harness from boot to the intro's sound prompt, the menu, the
 * more-games screen and exit, checking screens through GameScreen's static fields and sound
 * through the newest stub Player and MusicPlayer's private currentTrack. Game state lives in
 * static fields that all tests share, so each test first resets it, through toSoundPrompt,
 * Phone.menu or MusicPlayer.release.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** The start: intro, sound prompt, menu, more games, exit; and the music player's rules. */
public class StartTest {
    /**
     * Expected platformRequest URL, from both the more-games screen and the exit flow, compared as
     * an exact string.
     */
    private static final String CHANNEL = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";

    /**
     * Reads a static field, so getInt takes null; release sets it to -1.
     */
    static int track() throws Exception {
        Field f = MusicPlayer.class.getDeclaredField("currentTrack");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /**
     * In the stub this throws IllegalStateException if the newest player is closed or unrealized.
     */
    private static int level() {
        return ((VolumeControl) Manager.last.getControl("VolumeControl")).getLevel();
    }

    /** The program from its first frame to the sound prompt, with the logo checked on the way. */
    private static void toSoundPrompt() {
        Phone.boot();
        // Clears music state that earlier tests left in static fields.
        MusicPlayer.release();
        MusicPlayer.setVolume(60);
        IntroScreen.showIntro = true;
        IntroScreen.promptVisible = true;
        IntroScreen.showGame = true;
        IntroScreen.frameCounter = 0;
        IntroScreen.loadImages();
        GameScreen.stepIndex = 0;
        Phone.frames(5);
        // The frame is TYPE_INT_RGB, whose getRGB puts 0xff in the top byte, so the mask leaves
        // only the colour at the screen centre.
        assertEquals(0xc83c28, Phone.screen.getFrame().getRGB(120, 160) & 0xffffff);
        // After thirty more frames with no key, the prompt must still be waiting on the intro
        // screen.
        Phone.frames(30);
        assertTrue(IntroScreen.promptVisible);
        assertEquals(GameScreen.SCREEN_INTRO, GameScreen.screen);
    }

    private static void playLogoToMenu() throws Exception {
        // Track 6 plays once (loop count 1). After 80 frames the menu's track 0 loops forever (-1)
        // on a new player, and the jingle's player is closed.
        assertEquals(6, track());
        assertEquals(1, Manager.last.getLoopCount());
        Player jingle = Manager.last;
        Phone.frames(80);
        assertEquals(GameScreen.SCREEN_MENU, GameScreen.screen);
        assertEquals(0, track());
        assertEquals(-1, Manager.last.getLoopCount());
        assertEquals(Player.STARTED, Manager.last.getState());
        assertEquals(Player.CLOSED, jingle.getState());
    }

    @Test
    public void startKeepsSoundPlaysTheJingleThenTheMenuMusic() throws Exception {
        toSoundPrompt();
        // -6 (F1 in Launcher) keeps the level of 60 set in toSoundPrompt.
        Phone.key(-6);
        assertEquals(60, level());
        playLogoToMenu();
    }

    @Test
    public void rightSoftKeyMutesTheGame() throws Exception {
        toSoundPrompt();
        Phone.key(-7);
        assertEquals(0, level());
        playLogoToMenu();
        // The level is still 0 on the menu's new player, so the mute outlives the track change.
        assertEquals(0, level());
    }

    @Test
    public void moreGamesOpensTheChannelAndBackReturns() {
        Phone.menu();
        // Two downs (-2) and a select (-5) from the menu reach the more-games screen.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(GameScreen.SCREEN_MORE, GameScreen.screen);
        Phone.key(-5);
        assertEquals(1, MIDlet.requests.size());
        assertEquals(CHANNEL, MIDlet.requests.get(0));
        // -11 (Backspace or Escape in Launcher) goes back to the menu.
        Phone.key(-11);
        assertEquals(GameScreen.SCREEN_MENU, GameScreen.screen);
    }

    @Test
    public void exitAsksTwiceAndEndsTheProgram() {
        Phone.menu();
        Phone.key(-1);
        Phone.key(-5);
        assertEquals(GameScreen.SCREEN_EXIT, GameScreen.screen);
        // On the exit screen, -7 backs out to the menu.
        Phone.key(-7);
        assertEquals(GameScreen.SCREEN_MENU, GameScreen.screen);
        Phone.key(-5);
        Phone.key(-6);
        assertEquals(GameScreen.SCREEN_CHANNEL, GameScreen.screen);
        // Kept before the last key, since ending the program sets GameMIDlet.instance to null.
        GameMIDlet program = Phone.midlet;
        Phone.key(-6);
        assertEquals(CHANNEL, MIDlet.requests.get(0));
        assertTrue(program.isDestroyed());
        assertEquals(null, GameMIDlet.instance);

        // Second round: answering the second question with -7 ends the program without opening the
        // channel.
        Phone.menu();
        Phone.key(-1);
        Phone.key(-5);
        Phone.key(-6);
        Phone.key(-7);
        assertTrue(Phone.midlet.isDestroyed());
        assertTrue(MIDlet.requests.isEmpty());
    }

    @Test
    public void musicPlayerRules() throws Exception {
        MusicPlayer.release();
        MusicPlayer.play(1, -1);
        Player first = Manager.last;
        // -1 as a track is ignored, and asking again for the playing track keeps the same Player
        // even though the loop count differs.
        MusicPlayer.play(-1, 1);
        MusicPlayer.play(1, 1);
        assertSame(first, Manager.last);
        assertEquals(1, track());
        // Out-of-range volumes are clamped: 150 gives 100 and -5 gives 0, both in the field and on
        // the player.
        MusicPlayer.setVolume(150);
        assertEquals(100, MusicPlayer.volume);
        assertEquals(100, level());
        MusicPlayer.setVolume(-5);
        assertEquals(0, level());
        MusicPlayer.stop();
        assertFalse(first.getState() == Player.STARTED);
        MusicPlayer.start();
        assertEquals(Player.STARTED, first.getState());
        // A new track closes the old player. Release then closes the new one and resets the track
        // to -1.
        MusicPlayer.play(2, 1);
        assertNotSame(first, Manager.last);
        assertEquals(Player.CLOSED, first.getState());
        MusicPlayer.release();
        assertEquals(Player.CLOSED, Manager.last.getState());
        assertEquals(-1, track());
        // Restores the level toSoundPrompt expects, since the field is static.
        MusicPlayer.setVolume(60);
    }
}
