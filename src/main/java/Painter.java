/*
 * Collects draw calls as closures tagged with a depth, then paints them all when flush runs,
 * lowest depth first, so tiles, sprites and text can be issued in any order within a frame. Each
 * draw turns world coordinates into screen coordinates by subtracting Screen.viewX and viewY at
 * the moment it is queued, so the view must be set before that frame's draws. Images are found by
 * id through getImage: ids under 1000 are numbered files, and ids from 1000 are names added by
 * register. Every lookup result is cached, and all state is static and shared.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Queued drawing in world coordinates, painted by depth when the frame flushes, plus the image cache.
 */
public final class Painter {
    /**
     * Entries are {Integer depth, Consumer<Graphics>}; only queue adds to this list and only flush
     * empties it.
     */
    private static final List<Object[]> queue = new ArrayList<>();
    /**
     * Keyed by image id; a missing image is stored as null so its file is looked up only once.
     */
    private static final HashMap<Integer, Image> images = new HashMap<>();
    /**
     * A name's index plus 1000 is its id; names are never removed, so ids stay valid for the whole
     * run.
     */
    private static final List<String> names = new ArrayList<>();
    private static final Random random = new Random();

    private Painter() {
    }

    /** Queues a draw (already in screen coordinates) at the given depth. */
    private static void queue(int depth, Consumer<Graphics> draw) {
        queue.add(new Object[] {depth, draw});
    }

    /** The drawRegion transform for a Painter transform byte (non-zero mirrors horizontally). */
    private static int regionTransform(int transform) {
        // Any non-zero byte, such as the 1 a flip flag produces, maps to the same mirror value, so
        // no rotation is ever requested.
        return transform != 0 ? 2 : 0;
    }

    /** Registers a named image "/img/name.png"; returns its id (1000 + index) or -1 if missing. */
    public static short register(String name) {
        int index = names.indexOf(name);
        if (index < 0) {
            // Checked before adding, so a null or unknown name never takes an index.
            if (name == null || Painter.class.getResource("/img/" + name + ".png") == null) return -1;
            names.add(name);
            index = names.size() - 1;
        }
        // Example: the third distinct name registered sits at index 2 and gets id 1002.
        return (short) (1000 + index);
    }

    /** Loads (once) and returns image id, or null if it is missing. */
    public static Image getImage(int id) {
        // Uses containsKey rather than a null test, so a cached miss returns null without another
        // load attempt.
        if (images.containsKey(id)) return images.get(id);
        // Ids under 1000 are the file name themselves, so 7 loads /img/7.png; an id past the
        // registered names has no name.
        String name = id < 1000 ? String.valueOf(id) : id - 1000 < names.size() ? names.get(id - 1000) : null;
        Image img = null;
        // Negative ids, like the -1 that register returns for a missing name, are never loaded and
        // are cached as null.
        if (name != null && id >= 0) {
            try {
                img = Image.createImage("/img/" + name + ".png");
            } catch (Exception e) {
                img = null;
            }
        }
        images.put(id, img);
        return img;
    }

    /** Same as getImage (the battle units' name for it). */
    public static Image loadSprite(int id) {
        return getImage(id);
    }

    /** Draws a whole image. */
    public static void drawImage(int id, int x, int y, int anchor, byte transform, int depth) {
        Image img = getImage(id);
        if (img == null) return;
        drawSprite(id, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor, transform, depth);
    }

    /** Same as drawImage. */
    public static void drawTile(int id, int x, int y, int anchor, byte transform, int depth) {
        drawImage(id, x, y, anchor, transform, depth);
    }

    /** Same as drawImage. */
    public static void drawSprite(int id, int x, int y, int anchor, byte transform, int depth) {
        drawImage(id, x, y, anchor, transform, depth);
    }

    /** Draws a region of an image, clamped to its bounds. */
    public static void drawSprite(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor,
            byte transform, int depth) {
        Image img = getImage(id);
        if (img == null) return;
        // Example: srcX -4 and w 20 on a 10 px wide image give sx 0 and cw min(10, 16) - 0 = 10; a
        // region wholly outside the image queues nothing.
        int sx = Math.max(0, srcX), sy = Math.max(0, srcY);
        int cw = Math.min(img.getWidth(), srcX + w) - sx, ch = Math.min(img.getHeight(), srcY + h) - sy;
        if (cw <= 0 || ch <= 0) return;
        // The view is read now, so moving it later does not shift draws that are already queued.
        int px = x - Screen.viewX, py = y - Screen.viewY, t = regionTransform(transform);
        queue(depth, g -> g.drawRegion(img, sx, sy, cw, ch, t, px, py, anchor));
    }

    /** Draws the region frame = {srcX, srcY, w, h} (null: whole image). */
    public static void drawSpriteFrame(int id, int x, int y, short[] frame, int anchor, byte transform, int depth) {
        if (frame == null || frame.length < 4) drawImage(id, x, y, anchor, transform, depth);
        else drawSprite(id, x, y, frame[0], frame[1], frame[2], frame[3], anchor, transform, depth);
    }

    /** Same as drawSpriteFrame. */
    public static void drawFrame(int id, int x, int y, short[] frame, int anchor, byte transform, int depth) {
        drawSpriteFrame(id, x, y, frame, anchor, transform, depth);
    }

    /** Draws frames[facing] anchored bottom-left, then mask[facing] on top if it is a region. */
    public static void drawSpriteMasked(int id, short[][] mask, short[][] frames, int x, int y, int facing,
            boolean flip, int depth) {
        byte t = (byte) (flip ? 1 : 0);
        if (frames != null && frames.length > 0) {
            // floorMod wraps any facing into range, negatives included: facing -1 with 4 frames
            // uses frame 3.
            short[] f = frames[Math.floorMod(facing, frames.length)];
            if (f != null && f.length >= 4) drawSpriteFrame(id, x, y, f, 36, t, depth);
        }
        // The mask is queued after the frame at the same depth, and the stable sort in flush keeps
        // it painted on top.
        if (mask != null && mask.length > 0) {
            short[] m = mask[Math.floorMod(facing, mask.length)];
            if (m != null && m.length >= 4) drawSpriteFrame(id, x, y, m, 36, t, depth);
        }
    }

    /** Draws the modules {srcX, srcY, w, h, dx, dy} listed by frames[frameIndex] at (x + dx, y + dy). */
    public static void drawModules(int id, short[][] modules, short[][] frames, int x, int y, int frameIndex,
            boolean flip, int depth) {
        if (modules == null || frames == null || frameIndex < 0 || frameIndex >= frames.length
                || frames[frameIndex] == null) return;
        for (short index : frames[frameIndex]) {
            if (index < 0 || index >= modules.length || modules[index] == null || modules[index].length < 6) continue;
            short[] m = modules[index];
            // Flipping mirrors the module about x: dx 4 with width 10 becomes -14, so it covers x
            // - 14 to x - 4 instead of x + 4 to x + 14.
            int dx = flip ? -m[4] - m[2] : m[4];
            // Anchor 20 is Graphics.TOP | LEFT, so the module's top-left corner lands at the
            // offset point.
            drawSprite(id, x + dx, y + m[5], m[0], m[1], m[2], m[3], 20, (byte) (flip ? 1 : 0), depth);
        }
    }

    /** Draws a string in one colour (font ignored). */
    public static void drawText(byte font, String s, int x, int y, int anchor, int color, int depth) {
        if (s == null || s.isEmpty()) return;
        int px = x - Screen.viewX, py = y - Screen.viewY;
        // The colour is set inside the closure because all queued draws share one Graphics when
        // flush runs.
        queue(depth, g -> {
            g.setColor(color);
            g.drawString(s, px, py, anchor);
        });
    }

    /** Draws a string outlined 1 px in outlineColor, filled in color (font ignored). */
    public static void drawText(byte font, String s, int x, int y, int anchor, int outlineColor, int color,
            int depth) {
        if (s == null || s.isEmpty()) return;
        int px = x - Screen.viewX, py = y - Screen.viewY;
        queue(depth, g -> {
            g.setColor(outlineColor);
            g.drawString(s, px - 1, py, anchor);
            g.drawString(s, px + 1, py, anchor);
            g.drawString(s, px, py - 1, anchor);
            g.drawString(s, px, py + 1, anchor);
            g.setColor(color);
            g.drawString(s, px, py, anchor);
        });
    }

    /** Draws the digits of |value| from image id (digit d at (d * digitW, 0)); y is their vertical centre. */
    public static void drawDigits(int value, int id, int x, int y, int digitW, int digitH, int gap, int anchor,
            int depth) {
        // The value is widened to long first, because Math.abs of Integer.MIN_VALUE stays negative
        // as an int; -305 gives "305".
        String digits = Long.toString(Math.abs((long) value));
        for (int k = 0; k < digits.length(); k++) {
            // Digit d is cut from x = d * digitW, so with digitW 8 a 3 comes from x 24; each digit
            // sits digitW + gap to the right of the one before.
            drawSprite(id, x + k * (digitW + gap), y - digitH / 2, (digits.charAt(k) - '0') * digitW, 0,
                    digitW, digitH, 20, (byte) 0, depth);
        }
    }

    /** Number of decimal digits of |value| (0 has 1). */
    public static int digitCount(int value) {
        return Long.toString(Math.abs((long) value)).length();
    }

    /** True with probability percent / 100. */
    public static boolean rollChance(int percent) {
        if (percent <= 0) return false;
        // nextInt(100) returns 0 to 99, so percent 30 succeeds on 30 of the 100 values; 100 or
        // more succeeds without drawing a number.
        return percent >= 100 || random.nextInt(100) < percent;
    }

    /** Queues a filled rectangle. */
    public static void fillRect(int x, int y, int w, int h, int color, int depth) {
        int px = x - Screen.viewX, py = y - Screen.viewY;
        queue(depth, g -> {
            g.setColor(color);
            g.fillRect(px, py, w, h);
        });
    }

    /** Paints everything queued in depth order (stable) and clears the queue. */
    @SuppressWarnings("unchecked")
    public static void flush(Graphics g) {
        // Painting a copy lets the queue be cleared first, so anything queued while these draws
        // run waits for the next flush.
        List<Object[]> draws = new ArrayList<>(queue);
        queue.clear();
        // List.sort is stable, so equal depths paint in the order they were queued, and lower
        // depths paint first, underneath.
        draws.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
        for (Object[] d : draws) ((Consumer<Graphics>) d[1]).accept(g);
    }
}
