// Stand-in for the phone's MIDP runtime (host), not the real one.
package com.a.a.b;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

/** Image. */
public class i {
    private final BufferedImage image;

    private i(BufferedImage image) {
        this.image = image;
    }

    /** createImage from a classpath resource such as "/logo/bg.png". */
    public static i C(String path) throws IOException {
        URL url = i.class.getResource(path.startsWith("/") ? path : "/" + path);
        if (url == null) throw new IOException("image not found: " + path);
        BufferedImage read = ImageIO.read(url);
        if (read == null) throw new IOException("cannot decode image: " + path);
        BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = argb.createGraphics();
        g.drawImage(read, 0, 0, null);
        g.dispose();
        return new i(argb);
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
