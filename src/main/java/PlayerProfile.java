public final class PlayerProfile {
    public static final byte stateNone = 0;
    public static final byte statePaused = 1;
    public static final byte stateDone = 2;
    public static final byte stateActive = 3;
    public static final byte levelNone = 0;
    public static final byte levelBasic = 1;
    byte unitA;
    byte unitB;
    byte unitC;
    byte unitD;
    byte unitE;
    byte unitF;
    byte unitG;
    byte unitH;
    byte unitI;
    byte unitJ;
    byte unitK;
    byte unitL;
    byte unitM;
    byte unitN;
    short scoreA;
    short scoreB;
    short scoreC;
    byte countA;
    byte countB;
    short countC;
    String nameA;
    String nameB;
    boolean unlocked;
    GameState owner;

    public PlayerProfile(GameState gameState) {
        owner = gameState;
    }
}
