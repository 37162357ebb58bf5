/**
 * A skill: what it targets, how hard it hits, how it is animated and what status it leaves.
 */
public final class Action {
    String name;
    /** Target category: 0 self, 1 one living ally, 2 all allies, 3 one enemy, 4 all enemies, 5 one fallen ally, 6 everyone. */
    byte skillType;
    /** Damage formula: 0 fixed, 1 and 2 physical, 3 magic, 4 heal by percent of maxHp. */
    byte targetMode;
    short[] powers;
    byte[] hitFrames;
    byte animationType;
    byte particleType;
    byte statusSlot;
    short statusValue;
    short statusDuration;
    byte statusChance;
    byte effectId;
    /**
     * mpCost and rageCost are both deducted by GameState.onSkillUsed, and drawCharacterPanel greys
     * out and refuses the skill unless the user has at least both.
     */
    short mpCost;
    byte rageCost;
    GameState game;

    public Action(GameState game) {
        this.game = game;
    }
}
