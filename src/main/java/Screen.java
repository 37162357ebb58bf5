/**
 * The tile map of the current scene and the view (camera) onto it. Rows of characters: '#' is a
 * wall, any other character floor. Decorations {x, y, image, status} stand on the map while
 * their status is not 0, and block the tile they stand on.
 */
public final class Screen {
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * Pixels per tile; every conversion from pixel to tile in this class divides by it.
     */
    public static int tileSize = 16;
    public static int viewX;
    public static int viewY;
    static boolean redraw;
    /**
     * Shared by all Screen instances and replaced wholesale by SceneLoader.load.
     */
    static short[][] decorations;
    String[] rows;
    int width;
    int height;
    /** Battle background 0-4. */
    int bgIndex;
    int cameraX = -1;
    int cameraY = -1;

    Screen(String[] rows) {
        this.rows = rows;
        height = rows.length;
        // Width comes from the first row, so every row must be at least that long or charAt
        // throws.
        width = rows[0].length();
    }

    public static void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /** 0 where a wall or the map's edge is at pixel x, y, -1 where one can walk. */
    static int blockAt(int x, int y) {
        // Reads the current GameState map, not this instance; with no map, every pixel counts as a
        // wall.
        Screen map = GameState.mapData;
        if (map == null || !map.inBounds(x, y)) {
            return 0;
        }
        // Example with 16 px tiles: pixel 40, 17 is row 1, column 2.
        return map.rows[y / tileSize].charAt(x / tileSize) == '#' ? 0 : -1;
    }

    final boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < width * tileSize && y < height * tileSize;
    }

    /** The standing decoration on the tile at pixel x, y, or -1. */
    final int objectAt(int x, int y) {
        // A status of 0 hides a decoration; when two decorations share a tile, the lower index
        // wins.
        for (int i = 0; decorations != null && i < decorations.length; i++) {
            if (decorations[i][3] != 0 && decorations[i][0] / tileSize == x / tileSize && decorations[i][1] / tileSize == y / tileSize) {
                return i;
            }
        }
        return -1;
    }

    /** Queues the visible tiles and the standing decorations. */
    final void draw() {
        short floor = GameState.findImage("t0");
        short wall = GameState.findImage("t1");
        // Example: viewY 40 draws rows 2 through 22, the last row whose top is above 360.
        for (int r = Math.max(0, viewY / tileSize); r < height && r * tileSize < viewY + SCREEN_HEIGHT; r++) {
            for (int c = Math.max(0, viewX / tileSize); c < width && c * tileSize < viewX + SCREEN_WIDTH; c++) {
                Painter.drawTile(rows[r].charAt(c) == '#' ? wall : floor, c * tileSize, r * tileSize, 20, (byte) 0, -1000);
            }
        }
        for (int i = 0; decorations != null && i < decorations.length; i++) {
            if (decorations[i][3] != 0) {
                // Depth y + tileSize + 30 paints decorations lower on the map over higher ones;
                // for example, y 32 gives depth 78.
                Painter.drawImage(decorations[i][2], decorations[i][0], decorations[i][1] + tileSize, 36, (byte) 0, decorations[i][1] + tileSize + 30);
            }
        }
        redraw = false;
    }
}
