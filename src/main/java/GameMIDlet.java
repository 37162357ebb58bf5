/*
 * Boots the application: the constructor stores a static instance, builds the GameScreen canvas
 * and starts a thread that repaints it every frameDelay milliseconds without end, while startApp
 * makes that canvas the current display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    GameScreen engine;
    Thread gameThread;
    static short frameDelay = 55;
    static GameMIDlet instance;

    public GameMIDlet() {
        instance = this;
        engine = new GameScreen();
        gameThread = new Thread(this);
        gameThread.start();
    }

    public static void releaseInstance() {
        instance.notifyDestroyed();
        instance = null;
    }

    public final void openChannelUrl() {
        try {
            platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void startApp() {
        Display.getDisplay(this).setCurrent(engine);
    }

    @Override
    public void run() {
        while (true) {
            try {
                // At 55 ms this is about 18 repaints a second; an exception from the sleep or the
                // repaint is ignored, so the loop keeps running.
                Thread.sleep(frameDelay);
                engine.repaint();
            } catch (Exception e) {
            }
        }
    }
}
