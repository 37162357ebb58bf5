/**
 * What the event scripts remember: event flags, the temp variable and the saved NPC positions.
 */
public final class GameData {
    /**
     * Indexed by flag number; newGame replaces it with a zeroed array of the same length, and save
     * and load walk every entry.
     */
    static short[] eventFlags = new short[200];
    static int temp;
    static int isRest;
    static boolean controlEnabled = true;
    /** Saved NPC places {x, y, facing} by script slot; {0, 0, 0} means none. */
    static short[][] npcInitPos = new short[50][3];
}
