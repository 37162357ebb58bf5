/*
 * Builds the game the way the phone does, but with its frame thread stopped, so each repaint runs
 * one frame and keys are queued between frames. Every test goes through these helpers and shares
 * the midlet and screen kept in the static fields.
 */
import javax.microedition.midlet.MIDlet;

/** Starts the game as the phone does, without its frame thread, so a test steps frames and keys itself. */
final class Phone {
    static GameMIDlet midlet;
    static GameScreen screen;

    /** A fresh program on its intro, nothing recorded yet. */
    @SuppressWarnings("deprecation")
    static GameScreen boot() {
        // Requests and the destroy hook are static on MIDlet, so they are cleared before a new
        // program starts.
        MIDlet.requests.clear();
        MIDlet.onDestroy = null;
        midlet = new GameMIDlet();
        // The thread is stopped before startApp so that no frame runs except those a test asks
        // for.
        midlet.gameThread.stop();
        midlet.startApp();
        screen = midlet.engine;
        GameScreen.popup = null;
        GameScreen.screen = GameScreen.SCREEN_INTRO;
        return screen;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.repaint();
        }
    }

    /** Presses and releases a key between frames, then lets one frame run. */
    static void key(int code) {
        screen.queueKey(code, true);
        screen.queueKey(code, false);
        frames(1);
    }

    /** Walks one tile per press and waits for the step to finish. */
    static void walk(int code, int tiles) {
        for (int i = 0; i < tiles; i++) {
            key(code);
            // Six frames cover one tile step, which the map tests rely on when they check
            // positions right after walking.
            frames(6);
        }
    }

    /** The menu, as after the intro. */
    static GameScreen menu() {
        boot();
        GameScreen.setScreen(GameScreen.SCREEN_MENU);
        screen.cursor = 0;
        return screen;
    }

    /** Menu, new game: the first scene with the hero on the map. */
    static GameScreen newGame() {
        menu();
        // -5 is OK on the first menu entry, new game; two frames let the scene load.
        key(-5);
        frames(2);
        return screen;
    }

    static NpcSprite hero() {
        return GameState.sprites[GameState.playerIndex];
    }

    /** Closes every dialogue, choice (taking the first option) and popup that is open. */
    static void closeBoxes() {
        for (int i = 0; i < 50 && (screen.dialogLines != null || screen.choiceOptions != null || GameScreen.popup != null); i++) {
            key(-5);
            frames(2);
        }
    }
}
