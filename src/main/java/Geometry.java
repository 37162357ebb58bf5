/**
 * Overlap test where the first rectangle's right or bottom edge touching the second still counts.
 */
public final class Geometry {
    /** True when the rectangle x, y, w, h reaches into x2, y2, w2, h2; a 0 by 0 rectangle is a point. */
    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x + w >= x2 && x < x2 + w2 && y + h >= y2 && y < y2 + h2;
    }
}
