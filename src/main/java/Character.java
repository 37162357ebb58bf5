/*
 * Models one battle unit. loadUnit copies its stats, skills and starting equipment from the
 * SpriteTable rows found for an id. initStats rebuilds level-scaled stats and adds the bonuses of
 * equipped items through sumAttribute. stepAction advances the animation by one frame per call: it
 * picks a pose sequence and per-frame position deltas from unitKind and action, moves the unit
 * through updatePosition, then loops, holds the last frame, or switches action and snaps to
 * targetX and targetY. draw renders the current pose at drawX and drawY and queues status, shadow
 * and effect sprites. State is shared through static fields of GameState, GameScreen and Screen,
 * the static lastAction and targetPoints, and the game object given to the constructor.
 */
import java.lang.reflect.Array;

public final class Character {

    /**
     * Row index into SpriteTable.unitStats, growSpeed, unitNames and unitSkills, set by loadUnit
     * and -1 after a failed lookup. Indices 0 to 3 get starting equipment, a shadow and unhalved
     * stats; higher indices are halved on load and vanish at the end of action 4.
     */
    public byte unitIndex;

    /**
     * Starts at 1. loadUnit replaces it with entry 1 of the stats row. initStats multiplies each
     * growth rate by level minus 1 and passes level to game.expForLevel.
     */
    byte level = 1;

    /**
     * hp and mp are the current values. initStats lowers them to maxHp and maxMp but never raises
     * them. loadUnit fills them to the maximum, then halves hp for units past index 3.
     */
    int
            exp,
            mp,
            maxMp,
            hp,
            maxHp;

    /**
     * Each holds table base plus level growth plus the equipment sum after initStats. loadUnit
     * alone leaves the raw table values here.
     */
    short
            attack,
            magicAtk,
            defense,
            speed;

    static final byte
            MAX_LEVEL = 100;

    // 装备表：每行 { 是否装备, 0, 物品编号 }
    byte[][] attributeTable;

    /**
     * These are bytes, so the compound additions in initStats narrow the short equipment sum to a
     * byte. phaseMode picks the variant of action 4 that stepAction plays for kinds other than 0
     * to 3: 0 or 1. aiType comes from entry 19 of the stats row.
     */
    byte
            magicDefBonus,
            escapeFlag,
            rage,
            attackBonus,
            defenseBonus,
            critFlag,
            blockFlag,
            magicBonus,
            aiType,
            phaseMode;

    /**
     * loadUnit sets the resist and guard flags from table entries 14 to 17. initStats replaces
     * them and canCounter with equipment flags only: canCounter from item type 9, hasGuard 10,
     * resistPoison 11, resistConfuse 12, resistSleep 13.
     */
    boolean
            canCounter,
            hasGuard,
            critical,
            resistPoison,
            resistConfuse,
            resistSleep,
            targetable,
            turnDone;

    /**
     * Pose number for each frame of the current action. The cases of stepAction assign a new
     * array, and updatePosition copies the entry at frameIndex into facing.
     */
    public byte[] frameSequence;

    /**
     * posX and baseY are the logical position that frame deltas accumulate into. frameIndex is the
     * position in frameSequence; setAction zeroes it, and stepAction advances it.
     */
    public int
            posX,
            baseY,
            frameIndex;

    /**
     * Selects the case that stepAction plays. Changing it through setAction restarts the sequence
     * at frame 0.
     */
    public byte action;

    /**
     * Row 0 holds x deltas and row 1 holds y deltas, one per frame, added to posX and baseY on
     * every step. null means no movement. Each row must be at least as long as frameSequence.
     */
    public short[][] frameOffsets;

    /**
     * initStats sets moveTimer to 100 when an equipped item has type 14, else to defaultSpeed.
     * facing is the current pose number. unitKind, entry 0 of the stats row, selects the animation
     * tables, the sprite name and the drawing offsets.
     */
    byte
            moveTimer,
            facing,
            unitKind;

    /**
     * updatePosition recomputes drawX and drawY from posX and baseY on every step. Some attacks
     * then add a lift to drawY for that step only. targetX and targetY form the home point that
     * the hit, return and dodge sequences snap to. expNeeded comes from game.expForLevel(level).
     * gold is entry 18 of the stats row.
     */
    int
            drawX,
            drawY,
            targetX,
            targetY,
            expNeeded,
            gold;

    /**
     * Image handle that loadUnit finds by the name "f" followed by unitKind; kind 2 looks up "f2".
     * When it is -1, draw returns before drawing anything.
     */
    short spriteId;

    /**
     * loadUnit creates it as 8 rows of 2, all zero. draw treats a nonzero column 0 in rows 2 to 6
     * as an active status and emits that status's effect. It must exist before draw runs with hp
     * above 0.
     */
    short[][] statusEffects;

    short[] damages;

    /**
     * Negates the x deltas in updatePosition, selects column 1 instead of 0 of spriteOffsets, and
     * asks draw for a flipped sprite.
     */
    boolean
            facingLeft;

    /**
     * stepAction clears it at the start of each call, and only the blink of action 4 sets it.
     * While it is set, draw does not flip the sprite even when facingLeft is true.
     */
    public boolean isPassive;

    /**
     * loadUnit copies the table row into a new array, so edits to skills leave
     * SpriteTable.unitSkills unchanged. When the row is null, the previous array stays.
     */
    byte[] skills;

    String name;

    /**
     * setOrigin stores the end of an approach here. Approach and return sequences split the
     * distance between origin and target into frames. In action 4 with phaseMode 0 for kinds past
     * 3, the values act as a per-step drift instead.
     */
    short originX, originY;

    /**
     * Supplies itemsA, expForLevel and the effect helpers. It must be non-null before initStats,
     * sumAttribute, draw or stepAction run.
     */
    public GameState game;

    /**
     * Creates the equipment table as 3 zero-filled rows of 3. Column 0 is 0 in every row, so
     * sumAttribute adds nothing until loadUnit or other code marks a slot as equipped.
     */
    public Character(GameState game) {
        int[] dims = {3, 3};
        attributeTable = (byte[][]) Array.newInstance(byte.class, dims);
        this.game = game;
    }

    /**
     * Zeroing frameIndex keeps the index inside the next sequence, which may be shorter than the
     * old one. lastAction is static, so it holds the previous action of whichever unit last called
     * setAction, not of this unit.
     */
    public final void setAction(byte newAction) {
        frameIndex = 0;
        lastAction = action;
        this.action = newAction;
    }

    /**
     * 自动计算一些属性
     */
    public final void initStats() {
        // Rebuilds every aiType-based and equipment-based stat from the tables. Each stat is
        // reassigned from the base row before the equipment sum is added, so calling this again
        // after a aiType or equipment change does not add bonuses twice. Stat = base + growth *
        // (level - 1): base 120, growth 8 and aiType 5 give 120 + 8 * 4 = 152, and at aiType 1
        // only the base remains. Row entries 4 and 12 to 19 are not reread here.
        short[] baseStats = SpriteTable.unitStats[unitIndex];
        // Column order of growSpeed is maxHp, maxMp, attack, magicAtk, defense, speed. The
        // matching base columns of unitStats are 2, 3, 5, 6, 7 and 8.
        int[] growthStats = SpriteTable.growSpeed[unitIndex];

        maxHp = baseStats[2] + growthStats[0] * (level - 1);
        maxMp = baseStats[3] + growthStats[1] * (level - 1);
        // attack and defense are reassigned from the table, so the halving that loadUnit applies
        // to units past index 3 does not survive a call to initStats.
        attack = (short) (baseStats[5] + growthStats[2] * (level - 1));
        magicAtk = (short) (baseStats[6] + growthStats[3] * (level - 1));
        defense = (short) (baseStats[7] + growthStats[4] * (level - 1));
        speed = (short) (growthStats[5] * (level - 1) + baseStats[8]);

        // These three are reset to table entries 11, 9 and 10 before the equipment sums are added
        // below. Repeated calls therefore stay at the same totals.
        escapeFlag = (byte) baseStats[11];
        attackBonus = (byte) baseStats[9];
        defenseBonus = (byte) baseStats[10];
        // The equipment step below always reassigns moveTimer to 100 or defaultSpeed, so 60 never
        // survives the call.
        moveTimer = 60;

        // These start at zero, not at table entries 12 and 13 that loadUnit read, so after
        // initStats critFlag and blockFlag hold only equipment sums.
        critFlag = 0;
        blockFlag = 0;
        magicBonus = 0;
        magicDefBonus = 0;


        canCounter = false;
        hasGuard = false;
        resistConfuse = false;
        resistSleep = false;
        resistPoison = false;
        // 再次计算装备加成
        attack += sumAttribute((byte) 0);
        // sumAttribute is called once per key, and each call walks all three equipment slots
        // again, so one full rebuild makes 18 passes.
        magicAtk += sumAttribute((byte) 1);
        defense += sumAttribute((byte) 2);
        speed += sumAttribute((byte) 3);

        maxHp += sumAttribute((byte) 4);
        maxMp += sumAttribute((byte) 5);

        // Compound assignment narrows the short sum to a byte without a cast. A defenseBonus of
        // 100 plus an equipment sum of 50 gives 150, which is stored as -106.
        defenseBonus += sumAttribute((byte) 6);
        attackBonus += sumAttribute((byte) 7);
        critFlag += sumAttribute((byte) 8);

        blockFlag += sumAttribute((byte) 9);
        magicBonus += sumAttribute((byte) 10);
        magicDefBonus += sumAttribute((byte) 11);

        // 装备带来的特殊能力
        canCounter = sumAttribute((byte) 12) == 1;
        // Keys 12 to 17 return 1 when any equipped item carries the type and 0 otherwise.
        // Comparing with 1 turns the result into a flag, and two items of the same type still give
        // 1.
        hasGuard = sumAttribute((byte) 13) == 1;
        resistPoison = sumAttribute((byte) 14) == 1;
        resistSleep = sumAttribute((byte) 15) == 1;
        resistConfuse = sumAttribute((byte) 16) == 1;
        moveTimer = sumAttribute((byte) 17) == 1 ? (byte) 100 : Character.defaultSpeed;

        // Clamping happens after the bonuses, so a lower limit, such as after removing an item,
        // cannot leave current HP or mp above it. Neither value is raised when the limit
        // grows.
        hp = Math.min(hp, maxHp);
        // mp follows the same rule as hp: it is cut to a lowered maximum but not refilled.
        mp = Math.min(mp, maxMp);
        // Caps rage at 100 but sets no lower bound.
        rage = (byte) Math.min(rage, 100);
        // Recomputed on every call, so a level change followed by initStats updates the experience
        // needed.
        expNeeded = game.expForLevel(level);
        // GameState.mirrored is static and shared by all units, so each initStats call recomputes
        // it for everyone. The kind 0 animation and the masked draw of unit 0 read it.
        GameState.mirrored = GameState.computeMirror();

    }

    /**
     * 增加装备的加成
     */
    private short sumAttribute(byte key) {
        // Each addition is cast back to short, so totals beyond 32767 wrap to negative values.
        short bonus = 0;
        // Walks every row of attributeTable, which has three rows wherever this class builds it.
        // Column 0 marks the slot as equipped, and column 2 indexes game.itemsA.
        for (int rank = 0; rank < attributeTable.length; rank++) {
            byte equipped = attributeTable[rank][0];
            // The item index is read before the equipped check but used only for equipped rows. An
            // empty row such as {0, 0, 0} never touches itemsA.
            byte itemKey = attributeTable[rank][2];
            if (equipped == 0) {
                continue;
            }
            // Keys 0 to 3 add a dedicated gain field of each equipped item. An equipped item 6
            // with attackGain 5 plus an empty slot gives key 0 a result of 5.
            switch (key) {
                case 0:
                    bonus = (short) (bonus + game.itemsA[itemKey].attackGain);
                    break;
                case 1:
                    bonus = (short) (bonus + game.itemsA[itemKey].magicGain);
                    break;
                case 2:
                    bonus = (short) (bonus + game.itemsA[itemKey].defenseGain);
                    break;
                case 3:
                    bonus = (short) (bonus + game.itemsA[itemKey].speedGain);
                    break;
                // Keys 4 to 11 match item type key minus 3 (key 4 matches type 1, key 11 matches
                // type 8) in typeA and typeB separately. An item with typeA 1 value 30 and typeB 1
                // value 20 adds 50 to key 4, and a second item with typeB 1 value 10 raises it to
                // 60.
                case 4:
                    if (game.itemsA[itemKey].typeA == 1) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueA);
                    }
                    if (game.itemsA[itemKey].typeB == 1) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueB);
                    }
                    break;
                case 5:
                    if (game.itemsA[itemKey].typeA == 2) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueA);
                    }
                    if (game.itemsA[itemKey].typeB == 2) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueB);
                    }
                    break;
                case 6:
                    if (game.itemsA[itemKey].typeA == 3) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueA);
                    }
                    if (game.itemsA[itemKey].typeB == 3) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueB);
                    }
                    break;
                case 7:
                    if (game.itemsA[itemKey].typeA == 4) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueA);
                    }
                    if (game.itemsA[itemKey].typeB == 4) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueB);
                    }
                    break;
                case 8:
                    if (game.itemsA[itemKey].typeA == 5) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueA);
                    }
                    if (game.itemsA[itemKey].typeB == 5) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueB);
                    }
                    break;
                case 9:
                    if (game.itemsA[itemKey].typeA == 6) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueA);
                    }
                    if (game.itemsA[itemKey].typeB == 6) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueB);
                    }
                    break;
                case 10:
                    if (game.itemsA[itemKey].typeA == 7) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueA);
                    }
                    if (game.itemsA[itemKey].typeB == 7) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueB);
                    }
                    break;
                case 11:
                    if (game.itemsA[itemKey].typeA == 8) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueA);
                    }
                    if (game.itemsA[itemKey].typeB == 8) {
                        bonus = (short) (bonus + game.itemsA[itemKey].valueB);
                    }
                    break;
                // Keys 12 to 17 assign 1 instead of adding, so the result is 0 or 1 however many
                // items share the type.
                case 12:
                    if (game.itemsA[itemKey].typeA == 9
                            || game.itemsA[itemKey].typeB == 9) {
                        bonus = 1;
                    }
                    break;
                case 13:
                    if (game.itemsA[itemKey].typeA == 10
                            || game.itemsA[itemKey].typeB == 10) {
                        bonus = 1;
                    }
                    break;
                case 14:
                    if (game.itemsA[itemKey].typeA == 11
                            || game.itemsA[itemKey].typeB == 11) {
                        bonus = 1;
                    }
                    break;
                case 15:
                    // Keys 15 and 16 map to types 13 and 12, out of ascending order. In initStats
                    // key 15 feeds resistSleep and key 16 feeds resistConfuse.
                    if (game.itemsA[itemKey].typeA == 13
                            || game.itemsA[itemKey].typeB == 13) {
                        bonus = 1;
                    }
                    break;
                case 16:
                    if (game.itemsA[itemKey].typeA == 12
                            || game.itemsA[itemKey].typeB == 12) {
                        bonus = 1;
                    }
                    break;
                case 17:
                    if (game.itemsA[itemKey].typeA == 14
                            || game.itemsA[itemKey].typeB == 14) {
                        bonus = 1;
                    }
                    break;
                // Any key outside 0 to 17 returns 0.
                default:
                    break;

            }
        }
        return bonus;
    }

    /**
     * 根据当前帧更新位置和绘制坐标
     */
    private void updatePosition() {
        // Uses the entry at the current frameIndex, before stepAction increments it, so frameIndex
        // must be below frameSequence.length here.
        facing = frameSequence[frameIndex];

        // A null frameOffsets gives zero deltas on both axes, leaving the position unchanged.
        int offsetX = (frameOffsets == null) ? 0 : frameOffsets[0][frameIndex];

        // Only x is mirrored. A delta of 5 moves right when facingLeft is false and left when it
        // is true, while y deltas keep their sign.
        int deltaX = ((facingLeft ? -1 : 1) * offsetX);

        // Deltas accumulate in posX and baseY. A sequence whose deltas sum to zero ends where it
        // began: the hit shake {0, 5, -2, 4, 0, -5, -2} nets 0.
        posX += deltaX;

        int deltaY = (frameOffsets == null) ? 0 : frameOffsets[1][frameIndex];

        baseY += deltaY;

        // Kinds 0 to 3 subtract a per-pose offset from spriteOffsets, using column 1 when
        // facingLeft and column 0 otherwise, and add column 3 to y. Other kinds centre on the
        // sprite width.
        if (unitKind < 4) {
            drawX = posX - SpriteTable.spriteOffsets[unitKind][facing][facingLeft ? 1 : 0];
            drawY = baseY + SpriteTable.spriteOffsets[unitKind][facing][3];
        } else {
            // 以图片宽度居中
            drawX = posX - Painter.loadSprite(spriteId).getWidth() / 2;
            drawY = baseY;
        }
    }

    /**
     * 到达指定帧时在屏幕坐标上添加特效
     */
    private void drawFrameAt(
            int frameNumber,
            int offsetX,
            int offsetY,
            int particleType,
            int flip,
            int depth) {

        // Compares with frameIndex before the step's increment, so frameNumber means the frame
        // that updatePosition has just shown. Offsets are added to Screen.viewX and Screen.viewY,
        // and the effect is queued with flag 0. When a sequence is held on frameNumber, the effect
        // is queued again on every step.
        if (frameIndex == frameNumber) {
            EffectQueue.addEffect(
                    Screen.viewX + offsetX,
                    Screen.viewY + offsetY,
                    particleType, 0, depth);
        }
    }

    /**
     * Fills the unit from SpriteTable rows without applying equipment or level growth; those come
     * only from a later initStats call.
     */
    public final void loadUnit(byte index) {
        // The field is written before the check, so a miss leaves unitIndex at -1 and every other
        // field unchanged.
        unitIndex = GameState.indexOf(index, SpriteTable.unitIds);
        if (unitIndex == -1) {
            System.out.println("找不到战斗人物：： " + index);
            return;
        }
        name = SpriteTable.unitNames[unitIndex];
        unitKind = (byte) SpriteTable.unitStats[unitIndex][0];
        // Builds the image name from the kind number just read, so unitKind must be set before
        // this lookup.
        spriteId = GameState.findImage("f" + unitKind);
        level = (byte) SpriteTable.unitStats[unitIndex][1];
        // Copies raw base values without growth. A row whose level is 5 still holds base stats
        // here until initStats adds growth times 4.
        maxHp = SpriteTable.unitStats[unitIndex][2];
        maxMp = SpriteTable.unitStats[unitIndex][3];
        exp = SpriteTable.unitStats[unitIndex][4];
        attack = SpriteTable.unitStats[unitIndex][5];
        magicAtk = SpriteTable.unitStats[unitIndex][6];
        defense = SpriteTable.unitStats[unitIndex][7];
        speed = SpriteTable.unitStats[unitIndex][8];

        attackBonus = (byte) SpriteTable.unitStats[unitIndex][9];
        defenseBonus = (byte) SpriteTable.unitStats[unitIndex][10];
        escapeFlag = (byte) SpriteTable.unitStats[unitIndex][11];
        critFlag = (byte) SpriteTable.unitStats[unitIndex][12];

        blockFlag = (byte) SpriteTable.unitStats[unitIndex][13];
        // Any nonzero entry counts as true. initStats later overwrites these flags from equipment
        // alone.
        resistPoison = SpriteTable.unitStats[unitIndex][14] != 0;
        resistSleep = SpriteTable.unitStats[unitIndex][15] != 0;
        resistConfuse = SpriteTable.unitStats[unitIndex][16] != 0;
        hasGuard = SpriteTable.unitStats[unitIndex][17] != 0;
        gold = SpriteTable.unitStats[unitIndex][18];

        aiType = (byte) SpriteTable.unitStats[unitIndex][19];
        // A null skill row skips the copy and keeps whatever skills held before.
        if (SpriteTable.unitSkills[unitIndex] != null) {
            // 技能
            skills = new byte[SpriteTable.unitSkills[unitIndex].length];
            for (int i = 0; i < skills.length; i++) {
                skills[i] = SpriteTable.unitSkills[unitIndex][i];
            }
        }
        // Records the previous action in lastAction and points the unit at the idle sequence.
        setAction(actionReset);
        // Replaces the zero that setAction wrote with GameState.randomInt(7), so the idle loops of
        // units loaded together can start on different frames.
        frameIndex = GameState.randomInt(7);
        critical = false;

        int[] dims = {8, 2};
        // A fresh zeroed table, so reloading a unit clears every status it had.
        statusEffects = (short[][]) Array.newInstance(short.class, dims);

        // Current HP starts full. Units above index 3 then lose half of hp, attack and
        // defense, rounded in their favour: 75 becomes 75 - 37 = 38. maxHp is not halved, so
        // such units start below their limit.
        hp = maxHp;
        mp = maxMp;
        // Starts rage at 100, the highest value initStats allows.
        rage = 100;
        if (unitIndex > 3) {
            hp = hp - hp / 2;
            attack = (short) (attack - attack / 2);
            defense = (short) (defense - defense / 2);
        }
        // 前四名英雄的初始装备
        switch (unitIndex) {
            // Each case builds a new table of rows {equipped, 0, item}. Unit 2 has items 10, 39
            // and 48 all equipped, while unit 0 has only item 6 and two empty slots.
            case 0:
                attributeTable = new byte[][]{{1, 0, 6}, {0, 0, 0}, {0, 0, 0}};
                break;
            case 1:
                attributeTable = new byte[][]{{1, 0, 7}, {1, 0, 37}, {0, 0, 0}};
                break;
            case 2:
                attributeTable = new byte[][]{{1, 0, 10}, {1, 0, 39}, {1, 0, 48}};
                break;
            case 3:
                attributeTable = new byte[][]{{1, 0, 12}, {1, 0, 30}, {1, 0, 49}};
                break;
            // Units past index 3 keep the table already in the object, which is the constructor's
            // all-zero table unless other code changed it.
            default:
                break;

        }
    }

    /**
     * Narrows to short, so coordinates outside the short range wrap. The approach sequences call
     * this when they finish, and the return sequence later measures its distance from this point.
     */
    final void setOrigin(int x, int y) {
        originX = ((short) x);
        originY = ((short) y);
    }

    /**
     * Several names share a value: 0 is actionNone and actionReset; 2 is actionIdleA, actionMoveB
     * and actionPrepare; 4 is actionRecover, actionFinish, actionCast and actionDefend. stepAction
     * handles only codes 0 to 9 and 12, so 11, 13, 14 and 16 leave a unit's frame and position
     * untouched. Hit sequences switch to 4 (actionCast) when hp is 0 or less.
     */
    public static final byte actionIdleA = 2, actionNone = 0,
            actionGuard = 8, actionRecover = 4,
            actionSkillB = 6, actionMoveB = 2, actionSkillD = 12,
            actionStart = 1, actionHitD = 3, actionReset = 0,
            actionLimit = 16, actionSkillE = 6, actionSkillF = 11,
            actionSkillG = 14, actionHitA = 7, actionHitB = 5,
            actionHitC = 5, actionSkillC = 12, actionHitE = 7,
            actionHitF = 8, actionFinish = 4, actionBegin = 1,
            actionSkillH = 13, actionPrepare = 2, actionMove = 3,
            actionCast = 4, actionDefend = 4, actionFall = 9;

    public static final byte stateUp = 1;
    public static final byte stateDown = 2;

    public static final byte maxFrame = 17;

    public final void draw() {
        // Sprite lookup failed, so neither the body, the status effects nor the shadow is queued.
        if (spriteId == -1) {
            return;
        }
        // Units past index 3 disappear on the last frame of action 4. With phaseMode 0 the
        // sequence has 17 frames, so drawing stops once frameIndex reaches 16, and it stays
        // stopped because stepAction holds the index there.
        if (unitIndex >= 4 && action == actionCast
                && frameIndex >= frameSequence.length - 1) {
            return;
        }
        // Status effects are emitted only while the unit has HP. Each row of statusEffects has its
        // own rate: row 3 every 4 ticks, row 4 every 6, rows 5 and 6 every 8, row 2 every 15.
        if (hp > 0) {
            if (statusEffects[2][0] != 0 && GameScreen.tick % 15 == 0) {
                // Rows 2 and 3 pass facingLeft, so their effects mirror with the unit. Rows 4 to 6
                // always pass 0. All status effects sit at depth baseY plus 29 or 31, beside the
                // body's baseY plus 30.
                EffectQueue.addEffect(posX, baseY,
                        17,
                        facingLeft ? 1 : 0, baseY + 31);
            }
            if (statusEffects[3][0] != 0 && GameScreen.tick % 4 == 0) {
                EffectQueue.addEffect(posX, baseY,
                        23,
                        facingLeft ? 1 : 0, baseY + 31);
            }
            if (statusEffects[4][0] != 0 && GameScreen.tick % 6 == 0) {
                EffectQueue.addEffect(posX, baseY,
                        24,
                        0, baseY + 31);
            }
            if (statusEffects[5][0] != 0 && GameScreen.tick % 8 == 0) {
                // Rows 5 and 6 are placed 15 pixels above baseY.
                EffectQueue.addEffect(posX, baseY - 15,
                        29,
                        0, baseY + 29);
            }
            if (statusEffects[6][0] != 0 && GameScreen.tick % 8 == 0) {
                EffectQueue.addEffect(posX, baseY - 15,
                        30,
                        0, baseY + 29);
            }
        }
        // There are three drawing paths. A kind without facing frames draws the whole sprite, a
        // kind without mask frames draws one facing frame, and the rest use the masked draw.
        // Flipping follows facingLeft unless isPassive is set for this step.
        if (SpriteTable.facingFrames[unitKind] == null) {
            Painter.drawSprite(
                    spriteId,
                    drawX,
                    drawY,
                    36,
                    (facingLeft && !isPassive) ? (byte) 1 : (byte) 0,
                    baseY + 30);
        } else if (SpriteTable.maskFrames[unitKind] == null) {
            Painter.drawSpriteFrame(
                    spriteId,
                    drawX, drawY,
                    SpriteTable.facingFrames[unitKind][facing],
                    36,
                    (facingLeft && !isPassive) ? (byte) 1 : (byte) 0,
                    baseY + 30);
        } else {
            // Only unit 0 spawns this effect, and only while GameState.mirrored is set. For kind
            // 0, stepAction has already added 15 to facing in that state, so directionIndex
            // receives the shifted pose.
            if (GameState.mirrored && unitIndex == 0) {
                game.spawnEffect(
                        posX + GameState.hitOffsets[0][game.directionIndex(facing)],
                        baseY + GameState.hitOffsets[1][game.directionIndex(facing)],
                        baseY + 31);
            }
            Painter.drawSpriteMasked(
                    spriteId,
                    SpriteTable.maskFrames[unitKind],
                    SpriteTable.facingFrames[unitKind],
                    drawX,
                    drawY,
                    facing,
                    (facingLeft && !isPassive),
                    baseY + 30);
        }
        // Units 0 to 3 queue a shadow on every draw call, whatever their HP.
        if (unitIndex < 4) {
            GameState.drawShadow(posX, baseY,
                    24,
                    6, 0, 30);
        }
    }

    /**
     * Each value equals the number in its name. They serve as pose numbers inside frameSequence
     * arrays, so stateThree, stateThreeB and stateThreeC all select pose 3.
     */
    public static final byte stateOne = 1;
    public static final byte stateThree = 3;
    public static final byte stateFive = 5;
    public static final byte stateZero = 0;
    public static final byte stateOneB = 1;
    public static final byte stateThreeB = 3;
    public static final byte stateZeroB = 0;
    public static final byte stateThreeC = 3;
    public static final byte stateZeroC = 0;
    public static final byte stateOneC = 1;
    public static final byte stateTwo = 2;
    public static final byte stateNine = 9;
    public static final byte stateEleven = 11;
    public static final byte stateThirty = 30;
    public static final byte stateSix = 6;
    public static final byte stateSeven = 7;
    public static final byte stateTen = 10;
    public static final byte stateFifteen = 15;

    /***
     * 按单位类型和当前动作推进动画帧
     */
    public final void stepAction() {
        // Cleared first so that the blink in action 4 is the only way this step can end with
        // isPassive set.
        isPassive = false;
        // Kinds 0 to 3 have hand-built tables. Every other kind falls to the default branch.
        // Within a case, the frame is always positioned before frameIndex is incremented and
        // tested against the length.
        switch (unitKind) {
            case 0:
                switch (action) {
                    // Ten frames, five of pose 0 then five of pose 1, with no movement, looping
                    // forever.
                    case actionReset:
                        frameSequence = new byte[]{0, 0, 0, 0, 0,
                                stateOne, stateOne, stateOne, stateOne, stateOne};
                        frameOffsets = null;
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;
                    // Actions 1 and 12 share frames, and effect type 1 is queued on frame 0.
                    // Action 1 loops and queues it on each pass. Action 12 holds frame 7, and
                    // because each later step increments back to 8, resetEffects runs on every
                    // held step.
                    case 1:
                    case 12:
                        frameSequence = new byte[]{stateTwo, stateTwo, stateTwo, stateTwo, stateTwo, stateTwo, stateTwo, stateTwo};
                        frameOffsets = null;
                        updatePosition();
                        if (frameIndex == 0) {
                            EffectQueue.addEffect(posX, baseY,
                                    1, 0, baseY + 30);
                        }
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            if (action == 12) {
                                frameIndex = frameSequence.length - 1;
                                game.resetEffects();
                            } else {
                                frameIndex = 0;
                            }
                        }
                        break;
                    // Seven frames whose x deltas net 0. At the end the unit switches to action 4
                    // if hp is 0 or less, otherwise to idle, and in both cases snaps to targetX
                    // and targetY.
                    case 2:
                        frameSequence = new byte[]{stateThreeB, stateThreeB, stateThreeB, stateThreeB, stateThreeB, stateZeroB, stateZeroB};
                        frameOffsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            if (hp <= 0) {
                                setAction(actionCast);
                            } else {
                                setAction(actionReset);
                            }
                            posX = targetX;
                            baseY = targetY;
                        }
                        break;
                    // Four frames that shift x by 1, 0, -1, 0, netting zero, looping.
                    case 3:
                        frameSequence = new byte[]{stateThree, stateThree, stateThree, stateThree};
                        frameOffsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;
                    // A single held pose. frameIndex is never incremented, so the frame stays
                    // until the action changes.
                    case 4:
                        frameSequence = new byte[]{4};
                        frameOffsets = null;
                        updatePosition();
                        break;
                    // Moves from the home point toward origin. The first four x deltas are -(xDist
                    // - 8), -5, -3 and 0, summing to exactly -xDist: with originX 60 and targetX
                    // 200, xDist is 140 and the deltas are -132, -5, -3, 0. The later frames add
                    // -10, 3, 2, 1, 0, netting 4 more.
                    case 5: {
                        frameSequence = new byte[]{5, 5, 5, 5,
                                7, 8, 9, 10, 10};
                        // xDist is an absolute value, so only facingLeft decides the direction.
                        // Facing right, the approach moves toward smaller x.
                        short xDist = (short) Math.abs(originX - targetX);
                        short yDist = (short) (originY - targetY);
                        // The first three y deltas always total yDist, even below 8: a yDist of 4
                        // gives -4, 5 and 3. With originY 100 and targetY 130, yDist is -30 and
                        // the deltas -22, -5, -3 carry baseY from 130 to 100.
                        frameOffsets = new short[][]{
                                {
                                        (short) -(xDist - 8), -5, -3, 0,
                                        -10, 3, 2, 1, 0
                                },
                                {
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * (Math.abs(yDist) - 8)),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 5),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 3),
                                        0, 0, 0, 0, 0, 0
                                }
                        };
                        updatePosition();
                        frameIndex++;
                        // Holds the last frame and records the final position as the new origin,
                        // so the return sequence covers the whole distance back. While held,
                        // setOrigin and resetEffects repeat on every step.
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                            setOrigin(posX, baseY);
                        }
                        break;
                    }
                    // The x deltas 3, 5, xDist - 16, 5 and 3 total xDist: for 140 they are 3, 5,
                    // 124, 5, 3. y uses the same split with signs, then the unit snaps to target
                    // and returns to idle.
                    case 6: {
                        frameSequence = new byte[]{6, 6, 6, 6, 0};
                        // The subtraction order is reversed from the approach, so the y signs
                        // carry the unit from origin back to target. x still depends on facingLeft
                        // and is positive when facing right.
                        short xDist = (short) Math.abs(targetX - originX);
                        short yDist = (short) (targetY - originY);
                        frameOffsets = new short[][]{
                                {3, 5, (short) (xDist - 16), 5, 3},
                                {
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 3),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 5),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * (Math.abs(yDist) - 16)),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 5),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 3)
                                }
                        };
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            posX = targetX;
                            baseY = targetY;
                            setAction(actionReset);
                            game.resetEffects();
                        }
                        break;
                    }
                    // Fourteen frames: a 26-pixel step out (23, 2, 1), a pause in pose 6, then 26
                    // back. The unit then snaps to target and returns to idle.
                    case 7:
                        frameSequence = new byte[]{0, 0, 0, 0,
                                6, 6, 6, 6, 6, 6, 0, 0, 0, 0};
                        frameOffsets = new short[][]{
                                {0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0},
                                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            setAction(actionReset);
                            posX = targetX;
                            baseY = targetY;
                        }
                        break;
                    // Twenty-seven frames. The first four repeat the approach split of action 5
                    // and the rest move the unit on its own path, with the final origin recorded
                    // as in action 5.
                    case 8: {
                        frameSequence = new byte[]{5, 5, 5, 5,
                                5, 5, 5, 6, 6,
                                0, 0,
                                7, 8, 9, 10, 6, 6, 11,
                                11, 11, 11, 11, 12, 13,
                                14, 14, 14};
                        short xDist = (short) Math.abs(originX - targetX);
                        short yDist = (short) (originY - targetY);
                        frameOffsets = new short[][]{
                                {
                                        (short) -(xDist - 8), -5, -3, 0, -51,
                                        -3, -1,
                                        11, 12,
                                        6, 0,
                                        -6, 3, 2, 1,
                                        16, 2, 8, 0,
                                        0, 0, 0, -77, -2, -1, 0, 0
                                },
                                {
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * (Math.abs(yDist) - 8)),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 5),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 3),
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                                }
                        };
                        updatePosition();
                        // Added after updatePosition, so the lift of 19 and 8 pixels on frames 7
                        // and 8 changes only the drawn y of that step, not baseY. The table has
                        // one entry per frame.
                        drawY += new byte[]
                        {0, 0, 0, 0, 0, 0, 0, -19, -8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}[frameIndex];
                        // The banner is requested on every step from frame 17 to 21.
                        if (frameIndex >= 17 && frameIndex <= 21) {
                            game.showBanner(0, 15);
                        }
                        // Frame 17 queues two effects at x 0 and 120 from the view origin with
                        // fixed depth 20. Frame 22 queues one at the unit's position plus the view
                        // offset.
                        drawFrameAt(17, 0, baseY - 21, 3, 0, 20);
                        drawFrameAt(17, 120, baseY - 21, 3, 0, 20);
                        drawFrameAt(22, posX, baseY, 4, 0, baseY + 29);
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                            setOrigin(posX, baseY);
                        }
                        break;
                    }
                    // Forty-eight frames with the same approach split on the first four. After
                    // that only the effects below change, because all remaining deltas are zero.
                    case 9: {
                        frameSequence = new byte[]{5, 5, 5, 5, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 11, 11, 11,
                                11, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14,
                                14, 14, 14, 14, 14};
                        short xDist = (short) Math.abs(originX - targetX);
                        short yDist = (short) (originY - targetY);
                        frameOffsets = new short[][]{
                                {
                                        (short) -(xDist - 8), -5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0
                                },
                                {
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * (Math.abs(yDist) - 8)),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 5),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 3),
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0
                                }
                        };
                        updatePosition();
                        // frameIndex is held at the last frame once the sequence ends, so this
                        // condition stays true. showBanner and shakeScreen therefore run on every
                        // step from frame 4 until the action is changed.
                        if (frameIndex >= 4) {
                            game.showBanner(0, 15);
                            game.shakeScreen();
                        }
                        // Each spark fires on the step that shows its frame. Frames 29 and 38 fire
                        // several sparks at once, and none of these frames is the held last frame
                        // 47.
                        if (frameIndex == 25) {
                            game.spawnSpark(150, 220, 20, 190, 0);
                        }
                        if (frameIndex == 26) {
                            game.spawnSpark(21, 135, 140, 135, 1);
                        }
                        if (frameIndex == 29) {
                            game.spawnSpark(30, 190, 120, 130, 1);
                        }
                        if (frameIndex == 29) {
                            game.spawnSpark(145, 130, 0, 180, 0);
                        }
                        if (frameIndex == 30) {
                            game.spawnSpark(120, 170, 16, 200, 0);
                        }
                        if (frameIndex == 31) {
                            game.spawnSpark(16, 150, 145, 210, 1);
                        }
                        if (frameIndex == 38) {
                            game.spawnSpark(144, 130, 10, 170, 0);
                        }
                        if (frameIndex == 38) {
                            game.spawnSpark(110, 170, 10, 170, 0);
                        }
                        if (frameIndex == 38) {
                            game.spawnSpark(144, 210, 10, 170, 0);
                        }
                        // The effects at frames 4, 12 and 20 are placed from the view origin, and
                        // the pair at frame 20 mirrors those of action 8.
                        drawFrameAt(4, posX, baseY, 1, 0, baseY + 31);
                        drawFrameAt(12, posX, baseY - 100, 26, 0, baseY + 31);
                        drawFrameAt(20, 0, baseY - 21, 3, 0, 20);
                        drawFrameAt(20, 120, baseY - 21, 3, 0, 20);
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                            setOrigin(posX, baseY);
                        }
                        break;
                    }
                    default:
                        break;

                }
                // Applied after updatePosition, so spriteOffsets was read with the unshifted pose
                // while draw receives the pose plus 15; pose 6 becomes 21. It runs for every
                // action code of kind 0.
                if (GameState.mirrored) {
                    facing += 15;
                }

                break;
            // Same structure as kind 0 with different poses. There is no case 8, so action 8
            // neither moves nor advances a kind 1 unit.
            case 1:
                switch (action) {
                    case actionReset:
                        frameSequence = new byte[]{0, 0, 0, 0,
                                0, stateOne, stateOne, stateOne, stateOne, stateOne};
                        frameOffsets = null;
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;
                    case 1:
                    case 12:
                        // Poses alternate in pairs, 2, 2, 3, 3.
                        frameSequence = new byte[]{stateTwo, stateTwo, stateThree, stateThree, stateTwo, stateTwo, stateThree, stateThree};
                        frameOffsets = null;
                        updatePosition();
                        if (frameIndex == 0) {
                            EffectQueue.addEffect(posX, baseY,
                                    1, 0,
                                    baseY + 30);
                        }
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            if (action == 12) {
                                frameIndex = frameSequence.length - 1;
                                game.resetEffects();
                            } else {
                                frameIndex = 0;
                            }
                        }
                        break;
                    case 2:
                        // Hit sequence shown in pose 4, with the same net-zero shake and end rule
                        // as kind 0.
                        frameSequence = new byte[]{4, 4, 4, 4, 4, stateZeroC, stateZeroC};
                        frameOffsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            if (hp <= 0) {
                                setAction(actionCast);
                            } else {
                                setAction(actionReset);
                            }
                            posX = targetX;
                            baseY = targetY;
                        }
                        break;
                    case 3:
                        frameSequence = new byte[]{4, 4, 4, 4};
                        frameOffsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;
                    case 4:
                        frameSequence = new byte[]{stateFive};
                        frameOffsets = null;
                        updatePosition();
                        break;
                    // Twelve frames. After the approach split, the deltas -14, 3, 2, 0, -10, 3, 2,
                    // 0 move 14 pixels further before the origin is recorded.
                    case 5: {
                        frameSequence = new byte[]{6, 6, 6, 6,
                                8, 9, 10, 10, 11, 12, 13, 13};
                        short xDist = (short) Math.abs(originX - targetX);
                        short yDist = (short) (originY - targetY);
                        frameOffsets = new short[][]{
                                {
                                        (short) -(xDist - 8), -5, -3, 0,
                                        -14, 3, 2, 0, -10, 3, 2, 0
                                },
                                {
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * (Math.abs(yDist) - 8)),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 5),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 3),
                                        0, 0, 0, 0, 0, 0, 0, 0, 0
                                }
                        };
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                            setOrigin(posX, baseY);
                        }
                        break;
                    }
                    case 6: {
                        frameSequence = new byte[]{7, 7, 7, 7, 0};
                        short xDist = (short) Math.abs(targetX - originX);
                        short yDist = (short) (targetY - originY);
                        frameOffsets = new short[][]{
                                {3, 5, (short) (xDist - 16), 5, 3},
                                {
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 3),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 5),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * (Math.abs(yDist) - 16)),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 5),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 3)
                                }
                        };
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            posX = targetX;
                            baseY = targetY;
                            setAction(actionReset);
                            game.resetEffects();
                        }
                        break;
                    }
                    case 7:
                        frameSequence = new byte[]{0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0};
                        frameOffsets = new short[][]{
                                {0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0},
                                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            setAction(actionReset);
                            posX = targetX;
                            baseY = targetY;
                        }
                        break;
                    // Thirty-six frames. After the approach, x moves 36, 10, 3, 2, then 2, -2, -2,
                    // netting 49 beyond the approach point (mirrored by facingLeft), which
                    // setOrigin records at the end.
                    case 9: {
                        frameSequence = new byte[]{6, 6, 6, 6, 14, 14, 14, 14, 14, 14, 14, 15, 15, 15, 15, 14, 14, 14, 14, 0,
                                0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1};
                        short xDist = (short) Math.abs(originX - targetX);
                        short yDist = (short) (originY - targetY);
                        frameOffsets = new short[][]{
                                {
                                        (short) -(xDist - 8), -5, -3, 0, 36, 10, 3, 2, 0, 0, 0, 2, -2, -2, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                                },
                                {
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * (Math.abs(yDist) - 8)),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 5),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 3),
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                                }
                        };
                        updatePosition();
                        // A drawing-only lift from frame 4 to 18, peaking at 65 pixels on frames 7
                        // to 10 and back to 0 from frame 19. baseY stays put.
                        drawY += new byte[]{0, 0, 0, 0, -39, -57, -60, -65, -65, -65, -65, -59, -57, -55, -55, -54, -51,
                                -48, -32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}[frameIndex];
                        // Requested on every step from frame 3, including while the last frame is
                        // held.
                        if (frameIndex >= 3) {
                            game.showBanner(0, 15);
                        }
                        if (frameIndex == 29) {
                            game.showBanner(0xFF0000, 16);
                        }
                        drawFrameAt(4, posX, baseY - 39, 7, 0, baseY + 29);
                        // Reads the eleven static targetPoints in order, one effect per listed
                        // frame, with three effects on frame 17. Each point is offset by the view
                        // origin.
                        drawFrameAt(13, targetPoints[0][0], targetPoints[0][1], 5, 0, baseY + 29);
                        drawFrameAt(15, targetPoints[1][0], targetPoints[1][1], 5, 0, baseY + 29);
                        drawFrameAt(16, targetPoints[2][0], targetPoints[2][1], 5, 0, baseY + 29);
                        drawFrameAt(17, targetPoints[3][0], targetPoints[3][1], 5, 0, baseY + 29);
                        drawFrameAt(17, targetPoints[4][0], targetPoints[4][1], 5, 0, baseY + 29);
                        drawFrameAt(17, targetPoints[5][0], targetPoints[5][1], 5, 0, baseY + 29);
                        drawFrameAt(18, targetPoints[6][0], targetPoints[6][1], 5, 0, baseY + 29);
                        drawFrameAt(19, targetPoints[7][0], targetPoints[7][1], 5, 0, baseY + 29);
                        drawFrameAt(20, targetPoints[8][0], targetPoints[8][1], 5, 0, baseY + 29);
                        drawFrameAt(21, targetPoints[9][0], targetPoints[9][1], 5, 0, baseY + 29);
                        drawFrameAt(22, targetPoints[10][0], targetPoints[10][1], 5, 0, baseY + 29);
                        // Frame 28 queues five type 6 effects at fixed points from the view
                        // origin.
                        drawFrameAt(28, 52, 170, 6, 0, baseY + 31);
                        drawFrameAt(28, 24, 140, 6, 0, baseY + 31);
                        drawFrameAt(28, 24, 210, 6, 0, baseY + 31);
                        drawFrameAt(28, 80, 140, 6, 0, baseY + 31);
                        drawFrameAt(28, 80, 210, 6, 0, baseY + 31);
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                            setOrigin(posX, baseY);
                        }
                        break;
                    }
                    default:
                        break;

                }
                break;
            // Kind 2 has no cases 3, 8 or 9, and its action 5 plays without moving.
            case 2:
                switch (action) {
                    case actionReset:
                        frameSequence = new byte[]{0, 0, 0, 0,
                                0, stateOne, stateOne, stateOne, stateOne, stateOne};
                        frameOffsets = null;
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;
                    case 1:
                    case 12:
                        // Poses rise from 2 to 5 and fall back, symmetric around the middle.
                        frameSequence = new byte[]{stateTwo, stateThreeC, 4, stateFive, stateFive, 4, stateThreeC, stateTwo};
                        frameOffsets = null;
                        updatePosition();
                        if (frameIndex == 0) {
                            EffectQueue.addEffect(posX, baseY,
                                    1, 0,
                                    baseY + 30);
                        }
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            if (action == 12) {
                                frameIndex = frameSequence.length - 1;
                                game.resetEffects();
                            } else {
                                frameIndex = 0;
                            }
                        }
                        break;
                    // Hit sequence shown in pose 6, with the same shake and end rule as kind 0.
                    case 2:
                        frameSequence = new byte[]{stateSix,
                                stateSix, stateSix, stateSix, stateSix, stateZeroC, stateZeroC};
                        frameOffsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            if (hp <= 0) {
                                setAction(actionCast);
                            } else {
                                setAction(actionReset);
                            }
                            posX = targetX;
                            baseY = targetY;
                        }
                        break;
                    case 4:
                        frameSequence = new byte[]{stateSeven};
                        frameOffsets = null;
                        updatePosition();
                        break;
                    // Same poses as action 1 with no offsets. It holds the last frame and calls
                    // resetEffects but never calls setOrigin, so the origin is unchanged.
                    case 5:
                        frameSequence = new byte[]{stateTwo, stateThreeC,
                                4, stateFive, stateFive, 4, stateThreeC, stateTwo};
                        frameOffsets = null;
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                        }
                        break;
                    // Four frames of pose 1, then idle and resetEffects, with no snap to target.
                    case 6:
                        frameSequence = new byte[]{stateOneC, stateOneC, stateOneC, stateOneC};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            setAction(actionReset);
                            game.resetEffects();
                        }
                        break;
                    // The dodge deltas of kinds 0 and 1 with pose 0 throughout.
                    case 7:
                        frameSequence = new byte[]{0, 0, 0, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0, 0};
                        frameOffsets = new short[][]{
                                {0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0},
                                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            setAction(actionReset);
                            posX = targetX;
                            baseY = targetY;
                        }
                        break;
                    default:
                        break;

                }
                break;
            case 3:
                switch (action) {
                    case actionReset:
                        frameSequence = new byte[]{0, 0, 0, 0,
                                0, stateOne, stateOne, stateOne, stateOne, stateOne};
                        frameOffsets = null;
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;
                    case 1:
                    case 12:
                        frameSequence = new byte[]{stateTwo, stateTwo, stateTwo, stateTwo, stateTwo, stateTwo, stateTwo, stateTwo};
                        frameOffsets = null;
                        updatePosition();
                        if (frameIndex == 0) {
                            EffectQueue.addEffect(posX, baseY,
                                    1, 0, baseY + 30);
                        }
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            if (action == 12) {
                                frameIndex = frameSequence.length - 1;
                                game.resetEffects();
                            } else {
                                frameIndex = 0;
                            }
                        }
                        break;
                    case 2:
                        frameSequence = new byte[]{stateThree, stateThree, stateThree, stateThree, stateThree, stateZeroC, stateZeroC};
                        frameOffsets = new short[][]{{0, 5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            if (hp <= 0) {
                                setAction(actionCast);
                            } else {
                                setAction(actionReset);
                            }
                            posX = targetX;
                            baseY = targetY;
                        }
                        break;
                    case 3:
                        frameSequence = new byte[]{stateThree, stateThree, stateThree, stateThree};
                        frameOffsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;
                    case 4:
                        frameSequence = new byte[]{4};
                        frameOffsets = null;
                        updatePosition();
                        break;
                    // Eleven frames. After the approach split, the deltas -2, -1, 3, 2, 1 net +3
                    // before the origin is recorded.
                    case 5: {
                        frameSequence = new byte[]{5, 5, 5, 5,
                                7, 8, 9, 10, 10, 10, 10};
                        short xDist = (short) Math.abs(originX - targetX);
                        short yDist = (short) (originY - targetY);
                        frameOffsets = new short[][]{
                                {
                                        (short) -(xDist - 8), -5, -3, 0, -2,
                                        -1,
                                        3, 2, 1,
                                        0,
                                        0
                                },
                                {
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * (Math.abs(yDist) - 8)),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 5),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 3),
                                        0, 0, 0, 0, 0, 0, 0, 0
                                }
                        };
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                            setOrigin(posX, baseY);
                        }
                        break;
                    }
                    case 6: {
                        frameSequence = new byte[]{stateSix, stateSix, stateSix, stateSix, stateZero};
                        short xDist = (short) Math.abs(targetX - originX);
                        short yDist = (short) (targetY - originY);
                        frameOffsets = new short[][]{
                                {3, 5, (short) (xDist - 16), 5, 3},
                                {
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 3),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 5),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * (Math.abs(yDist) - 16)),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 5),
                                        (short) ((yDist == 0)
                                                ? 0 : (yDist > 0 ? 1 : -1) * 3)
                                }
                        };
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            posX = targetX;
                            baseY = targetY;
                            setAction(actionReset);
                            game.resetEffects();
                        }
                        break;
                    }
                    case 7:
                        frameSequence = new byte[]{0, 0, 0, 0, 6, 6, 6, 6, 6, 6, 0, 0, 0, 0};
                        frameOffsets = new short[][]{
                                {0, 0, 0, 0, 23, 2, 1, 0, 0, 0, -23, -2, -1, 0},
                                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            setAction(actionReset);
                            posX = targetX;
                            baseY = targetY;
                        }
                        break;
                    // Twenty frames. After the approach split, x moves a further 50 pixels through
                    // -19, -8, -3, -2, 0, -3, -4, -3, -8.
                    case 8: {
                        frameSequence = new byte[]{5, 5, 5, 5,
                                11, 11, 11, 11, 11, 11,
                                11, 11, 12, 13,
                                14, 14, 14, 14, 14, 14};
                        short xDist = (short) Math.abs(originX - targetX);
                        short yDist = (short) (originY - targetY);
                        frameOffsets = new short[][]{
                                {
                                        (short) -(xDist - 8), -5, -3, 0, -19,
                                        -8, -3, -2, 0, -3, -4, -3,
                                        -8,
                                        0, 0, 0, 0, 0, 0, 0
                                },
                                {
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * (Math.abs(yDist) - 8)),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 5),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 3),
                                        0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0
                                }
                        };
                        updatePosition();
                        // A drawing-only lift on frames 4 to 11, peaking at 53 pixels and ending
                        // at 0 on frame 12.
                        drawY += new byte[]{
                                0, 0, 0, 0, -38, -48,
                                -51, -53, -53, -51,
                                -48,
                                -38, 0, 0, 0, 0,
                                0, 0, 0, 0
                        }[frameIndex];
                        if (frameIndex >= 4) {
                            game.showBanner(0, 15);
                        }
                        // Sets the static GameState.shakeTime directly, unlike kind 0, which calls
                        // game.shakeScreen.
                        if (frameIndex == 12) {
                            GameState.shakeTime = 5;
                        }
                        drawFrameAt(4, posX, baseY - 38, 8, 0, baseY + 29);
                        drawFrameAt(12, posX - 20, baseY, 6, 0, baseY + 31);
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                            setOrigin(posX, baseY);
                        }
                        break;
                    }
                    // Thirty-six frames. Frames 4 to 19 cycle poses 15 to 18 four times while the
                    // deltas trace a closed loop: each set of eight x deltas (-7, -17, -17, -7, 7,
                    // 17, 17, 7) and y deltas (-11, -5, 5, 11, 11, 5, -5, -11) sums to 0, ending
                    // where the approach stopped.
                    case 9: {
                        frameSequence = new byte[]{
                                5, 5, 5, 5, 15, 16, 17, 18,
                                15, 16, 17, 18,
                                15, 16, 17, 18,
                                15, 16, 17, 18,
                                5, 5, 5, 5,
                                5, 5, 5, 5, 5,
                                5, 5, 5, 5, 5,
                                5, 5};
                        short xDist = (short) Math.abs(originX - targetX);
                        short yDist = (short) (originY - targetY);
                        frameOffsets = new short[][]{
                                {
                                        (short) -(xDist - 8), -5, -3, 0, -7,
                                        -17, -17, -7, 7, 17, 17, 7, -7,
                                        -17, -17, -7, 7, 17, 17, 7,
                                        0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0,
                                        0
                                },
                                {
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * (Math.abs(yDist) - 8)),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 5),
                                        (short) ((yDist == 0) ? 0 : (yDist > 0 ? 1 : -1)
                                                * 3),
                                        0, -11, -5, 5, 11, 11, 5, -5,
                                        -11, -11, -5, 5, 11, 11, 5, -5, -11,
                                        0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0
                                }
                        };
                        updatePosition();
                        if (frameIndex >= 4) {
                            game.showBanner(0, 15);
                        }
                        // Three type 27 effects on frame 21. Each depth is its y plus 31: 140
                        // gives 171, 170 gives 201, 210 gives 241.
                        drawFrameAt(21, 15, 140, 27, 0, 171);
                        drawFrameAt(21, -10, 170, 27, 0, 201);
                        drawFrameAt(21, 30, 210, 27, 0, 241);
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                            setOrigin(posX, baseY);
                        }
                        break;
                    }
                    default:
                        break;

                }
                break;
            // For any other kind, new byte[n] fills every frame with pose 0, so actions differ
            // only in length, deltas and effects.
            default:
                switch (action) {
                    // Idle has no increment and no loop, so frameIndex stays where it is. Any
                    // index below 8 shows the same pose 0.
                    case actionReset:
                        frameSequence = new byte[8];
                        frameOffsets = null;
                        updatePosition();
                        break;
                    case 1:
                        frameSequence = new byte[8];
                        frameOffsets = null;
                        updatePosition();
                        if (frameIndex == 0) {
                            EffectQueue.addEffect(posX, baseY,
                                    1, 0, baseY + 30);
                        }
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;
                    // Six frames netting zero. Unlike kinds 0 to 3, this always returns to idle
                    // with no hp check, then snaps to target.
                    case 2:
                        frameSequence = new byte[6];
                        frameOffsets = new short[][]{{5, -2, 4, 0, -5, -2}, {0, 0, 0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            setAction(actionReset);
                            posX = targetX;
                            baseY = targetY;
                        }
                        break;
                    case 3:
                        frameSequence = new byte[4];
                        frameOffsets = new short[][]{{1, 0, -1, 0}, {0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;
                    // Phase 0 lasts 17 frames. The first five frames move 16 pixels (10, 3, 2, 1,
                    // 0), and each later frame adds originX and originY, so an originX of 2 drifts
                    // 2 pixels per step, mirrored by facingLeft. Only the first 17 of the 18
                    // entries are read, and the held frame 16 keeps adding the origin on every
                    // step.
                    case 4:
                        if (phaseMode == 0) {
                            frameSequence = new byte[17];
                            frameOffsets = new short[][]{
                                    {10, 3, 2, 1, 0, originX, originX, originX, originX, originX, originX, originX, originX, originX, originX, originX, originX, 0},
                                    {0, 0, 0, 0, 0, originY, originY, originY, originY, originY, originY, originY, originY, originY, originY, originY, originY, 0}};
                            // 闪烁：奇数帧不翻转绘制
                            if (frameIndex >= 5 && frameIndex % 2 == 1) {
                                // Set on frames 5, 7, 9, 11, 13 and 15, so the flip toggles on
                                // alternate steps. The held frame 16 is even and is drawn flipped
                                // as usual.
                                isPassive = true;
                            }
                        } else if (phaseMode == 1) {
                            // Phase 1 is a seven-frame shake netting zero, with effect type 32
                            // queued on frame 5.
                            frameSequence = new byte[7];
                            frameOffsets = new short[][]{{5, -2, 4, 0, -5, -2, 0}, {0, 0, 0, 0, 0, 0, 0}};
                            drawFrameAt(5, posX, baseY, 32, 0, baseY + 31);
                        }
                        updatePosition();
                        frameIndex++;
                        // Holds the last frame without calling resetEffects. For units past index
                        // 3, draw stops drawing on this frame.
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                        }
                        break;
                    // Ten frames that move 25 pixels (-15, -4, -3, -2, -1) and then hold with
                    // resetEffects.
                    case 5:
                        frameSequence = new byte[10];
                        frameOffsets = new short[][]{{-15, -4, -3, -2, -1, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                        }
                        break;
                    // Moves 25 pixels the other way (20, 3, 2), matching action 5, then snaps to
                    // target and returns to idle.
                    case 6:
                        frameSequence = new byte[4];
                        frameOffsets = new short[][]{{20, 3, 2, 0}, {0, 0, 0, 0}};
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            setAction(actionReset);
                            posX = targetX;
                            baseY = targetY;
                            game.resetEffects();
                        }
                        break;
                    // A 21-pixel step out and back (18, 2, 1 and -18, -2, -1), then snap and idle.
                    case 7:
                        frameSequence = new byte[14];
                        frameOffsets = new short[][]{
                                {0, 0, 0, 0, 18, 2, 1, 0, 0, 0, -18, -2, -1, 0},
                                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                        };
                        updatePosition();
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            setAction(actionReset);
                            posX = targetX;
                            baseY = targetY;
                        }
                        break;
                    // Same 25-pixel movement as action 5 over 13 frames, with effect type 1 queued
                    // on frame 5 and the last frame held.
                    case 12:
                        frameSequence = new byte[13];
                        frameOffsets = new short[][]{{-15, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0, 0},
                                {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
                        updatePosition();
                        if (frameIndex == 5) {
                            EffectQueue.addEffect(posX, baseY,
                                    1, 0,
                                    baseY + 30);
                        }
                        frameIndex++;
                        if (frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            game.resetEffects();
                        }
                        break;
                    default:
                        break;

                }
                break;

        }
    }

    /**
     * Eleven screen points read only by kind 1 action 9, one effect each on frames 13 to 22. The
     * array is static and not final, so it is shared by every unit.
     */
    static short[][] targetPoints = new short[][]{
            {88, 224},
            {20, 235},
            {35, 190},
            {64, 228},
            {84, 176},
            {64, 160},
            {26, 166},
            {90, 138},
            {75, 144},
            {40, 207},
            {35, 150}};

    /**
     * moveTimer value used by initStats when no equipped item has type 14.
     */
    static final byte defaultSpeed = 55;

    /**
     * Written by setAction on every instance, so it holds the action that the most recently
     * changed unit had before its change.
     */
    public static byte lastAction;

    static byte defaultDamage = 40;
}
