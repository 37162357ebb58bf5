// Stand-in for the phone's MIDP runtime (host), not the real one.
package javax.microedition.lcdui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

/**
 * Loads an image from the classpath with ImageIO, adding a leading slash to relative paths, and
 * redraws it into ARGB pixels.
 */
public class Image {
    private final BufferedImage image;

    private Image(BufferedImage image) {
        this.image = image;
    }

    /** Creates an image from a classpath resource such as "/logo/bg.png". */
    public static Image createImage(String path) throws IOException {
        URL url = Image.class.getResource(path.startsWith("/") ? path : "/" + path);
        if (url == null) throw new IOException("image not found: " + path);
        BufferedImage read = ImageIO.read(url);
        if (read == null) throw new IOException("cannot decode image: " + path);
        BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = argb.createGraphics();
        g.drawImage(read, 0, 0, null);
        g.dispose();
        return new Image(argb);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    BufferedImage image() {
        return image;
    }
}
