// Stand-in for the phone's MIDP runtime (host), not the real one: starts the game in a Swing window.

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        MIDlet.onDestroy = () -> System.exit(0);
        GameMIDlet midlet = new GameMIDlet();
        midlet.startApp();
        Canvas canvas = Display.getDisplay(midlet).getCurrent();
        if (canvas == null) throw new IllegalStateException("the game showed no canvas");
        SwingUtilities.invokeLater(() -> show(canvas));
    }

    private static void show(Canvas canvas) {
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                g.drawImage(canvas.getFrame(), 0, 0, null);
            }
        };
        panel.setPreferredSize(new Dimension(canvas.getWidth(), canvas.getHeight()));
        panel.setFocusable(true);
        panel.setFocusTraversalKeysEnabled(false);
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ev) {
                int code = phoneKey(ev);
                if (code != 0) canvas.queueKey(code, true);
            }

            @Override
            public void keyReleased(KeyEvent ev) {
                int code = phoneKey(ev);
                if (code != 0) canvas.queueKey(code, false);
            }
        });
        // A phone also repaints on its own, for instance when a screen is shown; this host draws
        // only when the game calls repaint.
        canvas.setRepaintListener(panel::repaint);

        JFrame frame = new JFrame("MIDP");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setResizable(false);
        frame.add(panel);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        panel.requestFocusInWindow();
    }

    /** The phone key code for a keyboard key, or 0 if it has none. */
    private static int phoneKey(KeyEvent ev) {
        int k = ev.getKeyCode();
        if (k >= KeyEvent.VK_0 && k <= KeyEvent.VK_9) return '0' + (k - KeyEvent.VK_0);
        // Soft-key and clear codes differ between handsets; this stub maps them to one fixed set
        // (-6, -7, -11).
        switch (k) {
            case KeyEvent.VK_UP: return -1;
            case KeyEvent.VK_DOWN: return -2;
            case KeyEvent.VK_LEFT: return -3;
            case KeyEvent.VK_RIGHT: return -4;
            case KeyEvent.VK_ENTER: return -5;
            case KeyEvent.VK_F1: case KeyEvent.VK_OPEN_BRACKET: return -6;
            case KeyEvent.VK_F2: case KeyEvent.VK_CLOSE_BRACKET: return -7;
            case KeyEvent.VK_BACK_SPACE: case KeyEvent.VK_ESCAPE: return -11;
            default: return 0;
        }
    }
}
