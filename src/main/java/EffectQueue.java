/*
 * Keeps one global list of short-lived animations. addEffect appends an entry at age zero. update,
 * called once per painted frame by the battle and map screens, ages each entry, queues its image
 * with Painter at the entry's depth, and removes it after LIFE frames. clear empties the list when
 * a battle ends.
 */
import java.util.ArrayList;
import java.util.List;

/**
 * Short animations (hits, sparks, ...) stepped and drawn every frame.
 */
public final class EffectQueue {
    /**
     * Each effect is drawn on LIFE frames: the frame that raises its age to LIFE still draws it
     * before it is removed.
     */
    private static final int LIFE = 8;
    /** Live effects: {x, y, type, flip, depth, age}. */
    private static final List<int[]> effects = new ArrayList<>();

    private EffectQueue() {
    }

    /** Queues an effect of the given type at world (x, y). */
    public static void addEffect(int x, int y, int type, int flip, int depth) {
        // The last field is the age; update increments it before drawing, so the first drawn frame
        // is age 1.
        effects.add(new int[] {x, y, type, flip, depth, 0});
    }

    /** Ages every effect by one frame, queues it for drawing and drops the finished ones. */
    public static void update() {
        for (int k = 0; k < effects.size(); k++) {
            int[] e = effects.get(k);
            e[5]++;
            // A name Painter does not know (-1) falls back to image id 20, so an unregistered type
            // still shows something.
            int id = Painter.register("e" + e[2]);
            Painter.drawImage(id == -1 ? 20 : id, e[0], e[1], 33, (byte) (e[3] == 1 ? 1 : 0), e[4]);
            // k-- keeps the index on the entry that slides into the removed place, so that entry
            // is not skipped this frame.
            if (e[5] >= LIFE) effects.remove(k--);
        }
    }

    /** Drops every effect. */
    public static void clear() {
        effects.clear();
    }
}
