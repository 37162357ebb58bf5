// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Graphics over a BufferedImage, with MIDP anchors (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64). */
public class Graphics {
    private static final Font FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
    private static final FontMetrics METRICS =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(FONT);

    private final Graphics2D g;
    private int color;
    private int clipW, clipH;

    public Graphics(BufferedImage target) {
        g = target.createGraphics();
        g.setFont(FONT);
        setColor(0);
        setClip(0, 0, target.getWidth(), target.getHeight());
    }

    void dispose() {
        g.dispose();
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        clipW = w;
        clipH = h;
    }

    public int getClipWidth() {
        return clipW;
    }

    public int getClipHeight() {
        return clipH;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
        g.setColor(new Color(color));
    }

    public int getColor() {
        return color;
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        // A null image is skipped here; MIDP throws NullPointerException.
        if (img == null) return;
        g.drawImage(img.image(), left(x, img.getWidth(), anchor), top(y, img.getHeight(), anchor), null);
    }

    public void drawString(String s, int x, int y, int anchor) {
        int ascent = METRICS.getAscent();
        int top = (anchor & 64) != 0 ? y - ascent : top(y, ascent + METRICS.getDescent(), anchor);
        g.drawString(s, left(x, stringWidth(s), anchor), top + ascent);
    }

    /** Draws part of an image; transform 0 none, 1 flip vertical, 2 mirror, 3 rotate 180. */
    public void drawRegion(Image img, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        if (img == null) return;
        // Only four of MIDP's eight transforms work here; 4 to 7 are valid on a phone but throw in
        // this stub.
        if (transform < 0 || transform > 3) throw new IllegalArgumentException("unsupported transform " + transform);
        int dx = left(x, w, anchor), dy = top(y, h, anchor);
        boolean mirror = (transform & 2) != 0, flip = (transform & 1) != 0;
        g.drawImage(img.image(),
                mirror ? dx + w : dx, flip ? dy + h : dy, mirror ? dx : dx + w, flip ? dy : dy + h,
                srcX, srcY, srcX + w, srcY + h, null);
    }

    /**
     * Measured with one fixed Dialog 12 font; MIDP measures text with Font.stringWidth.
     */
    public static int stringWidth(String s) {
        return METRICS.stringWidth(s);
    }

    private static int left(int x, int w, int anchor) {
        return (anchor & 1) != 0 ? x - w / 2 : (anchor & 8) != 0 ? x - w : x;
    }

    private static int top(int y, int h, int anchor) {
        return (anchor & 2) != 0 ? y - h / 2 : (anchor & 32) != 0 ? y - h : y;
    }
}
