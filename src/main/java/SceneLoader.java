/*
 * Parses a scene's text line by line, splitting on spaces, and installs the result as the current
 * scene. The map and decorations go to Screen; sprites, events and the scene id go to GameState;
 * raw battle blocks stay here; then the music starts. loaded is false while this runs and is set
 * true only after everything is installed, so a throw partway through leaves it false.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a scene's text (/scene/N.txt): "map", "bg", "music" and "row" lines for the map,
 * "deco x,y,image,status" lines, "npc ... endNpc" blocks for the sprites, "event ... endEvent" blocks
 * for the map's scripts and "battle ... endBattle" blocks, kept apart for the battles that name them.
 */
public final class SceneLoader {
    static boolean loaded;
    /**
     * Each block runs from its opening line up to, but not including, its end line.
     */
    static String[][] battleBlocks;

    static void load(int sceneId) {
        loaded = false;
        String[] lines = EventScript.split(readText("/scene/" + sceneId + ".txt"), "\n");
        Vector rows = new Vector();
        Vector decos = new Vector();
        Vector npcs = new Vector();
        Vector events = new Vector();
        Vector battles = new Vector();
        int bg = 0;
        int music = -1;
        for (int i = 0; i < lines.length; i++) {
            String[] parts = EventScript.split(lines[i], " ");
            String key = parts[0];
            if (key.equals("row")) {
                rows.addElement(parts[1]);
            } else if (key.equals("bg")) {
                bg = EventScript.toInt(parts[1]);
            } else if (key.equals("music")) {
                music = EventScript.toInt(parts[1]);
            } else if (key.equals("deco")) {
                String[] v = EventScript.split(parts[1], ",");
                decos.addElement(new short[]{(short) EventScript.toInt(v[0]), (short) EventScript.toInt(v[1]), GameState.findImage(v[2]), (short) EventScript.toInt(v[3])});
            } else if (key.equals("npc") || key.equals("event") || key.equals("battle")) {
                // Capitalises the key's first letter by subtracting 32 from its ASCII code: npc
                // gives endNpc and battle gives endBattle.
                String end = "end" + (char) (key.charAt(0) - 32) + key.substring(1);
                int j = i;
                // A block with no end line runs past the last line and throws, which leaves loaded
                // false.
                while (!EventScript.split(lines[j], " ")[0].equals(end)) {
                    j++;
                }
                String[] block = new String[j - i];
                System.arraycopy(lines, i, block, 0, block.length);
                (key.equals("npc") ? npcs : key.equals("event") ? events : battles).addElement(block);
                i = j;
            }
        }
        String[] map = new String[rows.size()];
        rows.copyInto(map);
        // The map and decorations are installed before the NpcSprite and EventScript constructors
        // run.
        GameState.mapData = new Screen(map);
        GameState.mapData.bgIndex = bg;
        Screen.decorations = new short[decos.size()][];
        decos.copyInto(Screen.decorations);
        GameState.sprites = new NpcSprite[npcs.size()];
        for (int i = 0; i < npcs.size(); i++) {
            GameState.sprites[i] = new NpcSprite(GameState.game, (String[]) npcs.elementAt(i));
        }
        GameState.events = new EventScript[events.size()];
        for (int i = 0; i < events.size(); i++) {
            GameState.events[i] = new EventScript((String[]) events.elementAt(i));
        }
        battleBlocks = new String[battles.size()][];
        battles.copyInto(battleBlocks);
        GameState.sceneId = sceneId;
        GameState.cameraFixed = false;
        MusicPlayer.play(music, -1);
        loaded = true;
    }

    static String readText(String path) {
        try {
            InputStream in = SceneLoader.class.getResourceAsStream(path);
            String text = new String(in.readAllBytes(), "UTF-8");
            in.close();
            return text;
        } catch (Exception e) {
            // A missing resource gives a null stream, and the failure from using it lands here as
            // well.
            throw new IllegalStateException("no scene " + path, e);
        }
    }
}
