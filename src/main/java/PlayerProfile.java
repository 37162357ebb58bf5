/**
 * Holds byte, short, string and flag fields together with the GameState passed to the constructor.
 * Nothing here sets or reads those fields apart from storing that owner, and the byte constants
 * define two small code sets, 0 to 3 and 0 to 1.
 */
public final class PlayerProfile {
    public static final byte stateNone = 0;
    public static final byte statePaused = 1;
    public static final byte stateDone = 2;
    public static final byte stateActive = 3;
    public static final byte levelNone = 0;
    public static final byte levelBasic = 1;
    byte typeA;
    byte valueA;
    byte typeB;
    byte valueB;
    byte targetType;
    byte hpRate;
    byte mpRate;
    byte rageRate;
    byte useEffect;
    byte unitJ;
    byte unitK;
    byte unitL;
    byte unitM;
    byte unitN;
    short attackGain;
    short magicGain;
    short defenseGain;
    byte countA;
    byte countB;
    short speedGain;
    String name;
    String info;
    boolean unlocked;
    short hpAmount;
    short mpAmount;
    short price;
    GameState owner;

    public PlayerProfile(GameState gameState) {
        owner = gameState;
    }
}
