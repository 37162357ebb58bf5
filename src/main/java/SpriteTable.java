/**
 * The game's data tables: battle units, map sprite animations, skills, equipment and consumables.
 */
final class SpriteTable {

    // ---------------------------------------------------------------- battle units

    /** Unit ids; a unit's id is its index. */
    static byte[] unitIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    /**
     * Index i here, in unitIds, unitStats, growSpeed and unitSkills always describes the same
     * unit, so the tables must keep the same length and order, and a new unit needs a row in each.
     * Example: unit 6 is 野狼, with stats kind 6 and level 1, growth all zero, and skills {18, 22},
     * which are 撕咬 and 狼嚎. The kind column, not the index, selects the per-kind tables: 闻悟 is unit
     * 8 but has kind 0.
     */
    static String[] unitNames = {
            "东方羽",   // 0 hero, job 0 (sword)
            "叶啸兰",   // 1 hero, job 1 (darts)
            "司徒青",   // 2 hero, job 2 (scholar, healer)
            "石猛",     // 3 hero, job 3 (spear)
            "凌霜",     // 4 guest
            "山贼",     // 5 enemy
            "野狼",     // 6 enemy
            "毒蛇",     // 7 enemy
            "闻悟",     // 8 story battle 2's player unit
            "卫兵队长", // 9 story battle 0
            "上官申",   // 10 story battle 1
            "东华",     // 11 story battle 2's enemy
    };

    /**
     * Per unit: kind, level, maxHp, maxMp, exp, attack, magicAtk, defense, speed, attackBonus,
     * defenseBonus, escape%, crit%, block%, resistPoison, resistSleep, resistConfuse, hasGuard,
     * gold, aiType. loadUnit halves hp, attack and defense above index 3 and only initStats
     * rebuilds them: enemies and 闻悟 never pass through initStats, so their rows hold doubled
     * values; the guest (4) is rebuilt by initStats at a new game, so its row holds real values.
     */
    static short[][] unitStats = {
            //kind lv  hp    mp   exp  atk  matk def  spd  atk% def% esc crt blk psn slp cnf grd gold ai
            {0,  1,  150,  30,  0,   20,  14,  10,  15,  0,   0,   50, 0,  0,  0,  0,  0,  0,  0,   0}, // 东方羽
            {1,  1,  120,  40,  0,   16,  20,  8,   17,  0,   0,   50, 0,  0,  0,  0,  0,  0,  0,   0}, // 叶啸兰
            {2,  1,  105,  60,  0,   12,  24,  7,   12,  0,   0,   50, 0,  0,  0,  0,  0,  0,  0,   0}, // 司徒青
            {3,  1,  170,  20,  0,   22,  8,   12,  13,  0,   0,   50, 0,  0,  0,  0,  0,  0,  0,   0}, // 石猛
            {4,  5,  140,  40,  0,   22,  16,  11,  16,  0,   0,   50, 0,  0,  0,  0,  0,  0,  0,   0}, // 凌霜
            {5,  2,  140,  10,  6,   28,  8,   14,  11,  0,   0,   0,  5,  0,  0,  0,  0,  0,  8,   1}, // 山贼
            {6,  1,  110,  0,   5,   24,  6,   10,  19,  0,   0,   0,  10, 0,  0,  0,  0,  0,  3,   3}, // 野狼
            {7,  2,  90,   10,  5,   20,  12,  8,   13,  0,   0,   0,  0,  5,  1,  0,  0,  0,  4,   0}, // 毒蛇
            {0,  40, 3000, 300, 0,   240, 200, 200, 30,  0,   10,  0,  10, 10, 1,  1,  1,  1,  0,   0}, // 闻悟
            {9,  10, 2000, 50,  0,   32,  10,  240, 10,  0,   50,  0,  0,  30, 1,  1,  1,  1,  0,   5}, // 卫兵队长
            {10, 12, 1200, 120, 80,  80,  60,  60,  20,  0,   10,  0,  10, 10, 0,  1,  1,  1,  100, 5}, // 上官申
            {11, 25, 3000, 200, 200, 40,  20,  160, 25,  0,   10,  0,  10, 10, 1,  1,  1,  1,  150, 5}, // 东华
    };

    /** Growth per level: maxHp, maxMp, attack, magicAtk, defense, speed. */
    static int[][] growSpeed = {
            {15, 3, 3, 3, 2, 1}, // 东方羽
            {12, 5, 3, 3, 2, 1}, // 叶啸兰
            {11, 6, 2, 4, 2, 1}, // 司徒青
            {18, 2, 4, 1, 3, 1}, // 石猛
            {14, 4, 3, 2, 2, 1}, // 凌霜
            {0, 0, 0, 0, 0, 0},  // 山贼
            {0, 0, 0, 0, 0, 0},  // 野狼
            {0, 0, 0, 0, 0, 0},  // 毒蛇
            {0, 0, 0, 0, 0, 0},  // 闻悟
            {0, 0, 0, 0, 0, 0},  // 卫兵队长
            {0, 0, 0, 0, 0, 0},  // 上官申
            {0, 0, 0, 0, 0, 0},  // 东华
    };

    /** Skill ids per unit; for enemies aiType picks an index into this list. */
    static byte[][] unitSkills = {
            {2},          // 东方羽: 运功疗伤
            {6},          // 叶啸兰: 蝶影针
            {10},         // 司徒青: 回春术
            {14},         // 石猛: 震山掌
            {31, 43},     // 凌霜: 连击, 治愈术
            {20, 31},     // 山贼: 劈砍, 连击
            {18, 22},     // 野狼: 撕咬, 狼嚎
            {19, 29},     // 毒蛇: 毒牙, 毒雾
            {4},          // 闻悟: 天剑破魔
            {20, 35, 26}, // 卫兵队长: 劈砍, 裂地斩, 重击
            {31, 35, 42}, // 上官申: 连击, 裂地斩, 追魂掌
            {23, 40, 41}, // 东华: 青木诀, 青龙剑, 东华紫气
    };

    /**
     * Kinds 0-3: per facing frame {x offset facing right, x offset facing left, 0, y offset}.
     * Facing frames up to 18 occur in the kinds' sequences.
     */
    static short[][][] spriteOffsets = {
            { // kind 0, facings 0-18
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}},
            { // kind 1
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}},
            { // kind 2
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}},
            { // kind 3
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0},
                    {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}},
    };

    /** Per kind 0-11: none, so each unit is drawn whole from its image "f" + kind. */
    static short[][][] facingFrames = {null, null, null, null, null, null, null, null, null, null, null, null};

    /**
     * Holds one entry per kind 0-11, like facingFrames, so a new kind needs an entry in both.
     */
    static short[][][] maskFrames = {null, null, null, null, null, null, null, null, null, null, null, null};

    // ---------------------------------------------------------------- map sprites

    /** Raw NPC types: 0 the hero, 1-3 villagers, 35 a treasure chest. */
    static byte[] typeIds = {0, 1, 2, 3, 35};

    /**
     * [type][row][frame] = {frame, flip, delay, x offset, mirrored x offset, y offset}. Rows: 0 idle
     * down, 1 idle up, 2 idle sideways, 3 walk down, 4 walk up, 5 walk sideways; the chest also 6
     * (closed) and 7 (opening).
     */
    static final byte[][] IDLE = {{0, 0, 2, 0, 0, 0}, {1, 0, 2, 0, 0, 0}, {2, 0, 2, 0, 0, 0}, {3, 0, 2, 0, 0, 0}};
    /**
     * Uses the same four frames as IDLE, with a delay column of 1 instead of 2.
     */
    static final byte[][] WALK = {{0, 0, 1, 0, 0, 0}, {1, 0, 1, 0, 0, 0}, {2, 0, 1, 0, 0, 0}, {3, 0, 1, 0, 0, 0}};
    /**
     * Rows share the IDLE and WALK arrays themselves rather than copies, so editing one frame
     * changes it in every row and type that uses it; final only fixes the reference.
     */
    static final byte[][][] PERSON = {IDLE, IDLE, IDLE, WALK, WALK, WALK};
    /**
     * Indexed by a type's position in typeIds, not by its raw number: the chest, type 35, is entry
     * 4. Its eight rows add 6 as IDLE and 7 as a three-frame sequence with delay 2.
     */
    static byte[][][][] animations = {PERSON, PERSON, PERSON, PERSON,
            {IDLE, IDLE, IDLE, WALK, WALK, WALK, IDLE, {{0, 0, 2, 0, 0, 0}, {1, 0, 2, 0, 0, 0}, {2, 0, 2, 0, 0, 0}}}}; // 35: 7 opening

    /** Per type: none, so the whole image "s" + type is drawn. */
    static short[][][] frames = {null, null, null, null, null};

    /**
     * When passed to Painter.drawModules, a null entry makes it return before drawing anything.
     */
    static short[][][] modules = {null, null, null, null, null};

    // ---------------------------------------------------------------- skills

    /** GameState.skills, ids 0-46. */
    static Action[] buildSkills(GameState game) {
        // target: 0 self, 1 ally, 2 all allies, 3 enemy, 4 all enemies, 5 fallen ally.
        // mode: 0 fixed, 1 physical rolled, 2 physical, 3 magic, 4 heal % maxHp.
        // anim: 0 run-in, 1 long special, 2 central special, 3 cast, 4 group cast, 5 screen, 6 flee.
        // status: 2 poison, 3 sleep, 4 stun, 5 attack up, 6 defense up; turns; strength %; chance %.
        Object[][] table = {
                //name        target mode powers                     hit frames                anim part st trn str chc eff mp  rage
                {"剑击",       3, 1, new short[]{100},              new byte[]{6},             0, 6,  0, 0, 0,  0,   0, 0,  0},   // 0 job 0 attack
                {"剑气纵横",   4, 3, new short[]{120},              new byte[]{0},             4, 9,  0, 0, 0,  0,   0, 10, 0},   // 1 job 0, level 3
                {"运功疗伤",   1, 4, new short[]{30},               new byte[]{0},             3, 13, 0, 0, 0,  0,   0, 6,  0},   // 2 东方羽's heal
                {"连环剑",     3, 1, new short[]{60, 70},           new byte[]{5, 6},          0, 6,  0, 0, 0,  0,   0, 8,  0},   // 3
                {"天剑破魔",   3, 2, new short[]{60, 80, 100, 160}, new byte[]{8, 13, 17, 22}, 1, 4,  0, 0, 0,  0,   0, 0,  100}, // 4 job 0 special, level 20
                {"飞镖",       3, 1, new short[]{100},              new byte[]{6},             0, 6,  0, 0, 0,  0,   0, 0,  0},   // 5 job 1 attack
                {"蝶影针",     3, 2, new short[]{80},               new byte[]{0},             3, 14, 2, 3, 5,  60,  0, 5,  0},   // 6 叶啸兰's poison
                {"流星镖",     3, 2, new short[]{150},              new byte[]{0},             3, 5,  0, 0, 0,  0,   0, 8,  0},   // 7
                {"天女散花",   4, 2, new short[]{70, 90},           new byte[]{17, 28},        2, 6,  0, 0, 0,  0,   0, 0,  50},  // 8 job 1, level 11
                {"扇击",       3, 1, new short[]{100},              new byte[]{5},             0, 6,  0, 0, 0,  0,   0, 0,  0},   // 9 job 2 attack
                {"回春术",     2, 4, new short[]{20},               new byte[]{0},             4, 13, 0, 0, 0,  0,   0, 12, 0},   // 10 司徒青's heal-all
                {"清心咒",     1, 4, new short[]{10},               new byte[]{0},             3, 13, 0, 0, 0,  0,   1, 5,  0},   // 11 heal and cure
                {"五雷轰顶",   4, 3, new short[]{180},              new byte[]{0},             5, 12, 0, 0, 0,  0,   0, 30, 0},   // 12 job 2, level 19
                {"枪击",       3, 1, new short[]{100},              new byte[]{6},             0, 6,  0, 0, 0,  0,   0, 0,  0},   // 13 job 3 attack
                {"震山掌",     3, 1, new short[]{130},              new byte[]{6},             0, 6,  4, 1, 0,  25,  0, 6,  0},   // 14 石猛's stun
                {"金刚护体",   0, 4, new short[]{0},                new byte[]{0},             3, 30, 6, 3, 30, 100, 0, 8,  0},   // 15 defense up
                {"狮子吼",     2, 4, new short[]{0},                new byte[]{0},             4, 29, 5, 3, 30, 100, 0, 10, 0},   // 16 attack up
                {"旋风破阵",   4, 2, new short[]{80, 140},          new byte[]{12, 21},        2, 6,  0, 0, 0,  0,   0, 0,  80},  // 17 job 3, level 21
                {"撕咬",       3, 1, new short[]{110},              new byte[]{6},             0, 6,  0, 0, 0,  0,   0, 0,  0},   // 18
                {"毒牙",       3, 2, new short[]{90},               new byte[]{6},             0, 14, 2, 3, 5,  60,  0, 0,  0},   // 19
                {"劈砍",       3, 1, new short[]{100},              new byte[]{6},             0, 6,  0, 0, 0,  0,   0, 0,  0},   // 20
                {"逃跑",       0, 0, new short[]{0},                new byte[]{0},             6, 0,  0, 0, 0,  0,   0, 0,  0},   // 21 flee
                {"狼嚎",       0, 4, new short[]{0},                new byte[]{0},             3, 29, 5, 3, 25, 100, 0, 0,  0},   // 22
                {"青木诀",     3, 3, new short[]{120},              new byte[]{0},             3, 11, 0, 0, 0,  0,   0, 10, 0},   // 23 东华
                {"迷魂香",     4, 3, new short[]{40},               new byte[]{0},             4, 15, 3, 2, 0,  40,  0, 10, 0},   // 24
                {"横扫",       4, 2, new short[]{70},               new byte[]{6},             0, 6,  0, 0, 0,  0,   0, 0,  0},   // 25
                {"重击",       3, 1, new short[]{160},              new byte[]{6},             0, 6,  4, 1, 0,  30,  0, 0,  0},   // 26
                {"火球术",     3, 3, new short[]{130},              new byte[]{0},             3, 10, 0, 0, 0,  0,   0, 8,  0},   // 27
                {"烈焰焚天",   4, 3, new short[]{90},               new byte[]{0},             5, 31, 0, 0, 0,  0,   0, 20, 0},   // 28
                {"毒雾",       4, 3, new short[]{30},               new byte[]{0},             4, 14, 2, 3, 5,  50,  0, 6,  0},   // 29
                {"疗伤",       0, 4, new short[]{25},               new byte[]{0},             3, 13, 0, 0, 0,  0,   0, 6,  0},   // 30
                {"连击",       3, 1, new short[]{60, 60},           new byte[]{5, 6},          0, 6,  0, 0, 0,  0,   0, 0,  0},   // 31
                {"落石",       4, 0, new short[]{30},               new byte[]{0},             5, 18, 0, 0, 0,  0,   0, 10, 0},   // 32
                {"暗影击",     3, 3, new short[]{110},              new byte[]{0},             3, 20, 0, 0, 0,  0,   0, 8,  0},   // 33
                {"铁壁",       0, 4, new short[]{0},                new byte[]{0},             3, 30, 6, 3, 40, 100, 0, 6,  0},   // 34
                {"裂地斩",     4, 1, new short[]{90},               new byte[]{6},             0, 6,  4, 1, 0,  20,  0, 0,  0},   // 35
                {"寒冰刺",     3, 3, new short[]{140},              new byte[]{0},             3, 11, 3, 2, 0,  25,  0, 10, 0},   // 36
                {"雷击",       3, 3, new short[]{150},              new byte[]{0},             3, 12, 0, 0, 0,  0,   0, 12, 0},   // 37
                {"狂风术",     4, 3, new short[]{80},               new byte[]{0},             4, 16, 0, 0, 0,  0,   0, 14, 0},   // 38
                {"鼓舞",       2, 4, new short[]{0},                new byte[]{0},             4, 29, 5, 3, 30, 100, 0, 10, 0},   // 39
                {"青龙剑",     3, 2, new short[]{100, 100},         new byte[]{5, 6},          0, 6,  0, 0, 0,  0,   0, 0,  0},   // 40 东华
                {"东华紫气",   3, 3, new short[]{100, 100, 150},    new byte[]{0, 3, 6},       5, 33, 0, 0, 0,  0,   0, 30, 0},   // 41 东华's strongest
                {"追魂掌",     3, 1, new short[]{180},              new byte[]{6},             0, 6,  4, 1, 0,  25,  0, 0,  0},   // 42
                {"治愈术",     2, 4, new short[]{20},               new byte[]{0},             4, 13, 0, 0, 0,  0,   0, 10, 0},   // 43
                {"毒针",       3, 2, new short[]{70},               new byte[]{0},             3, 14, 2, 4, 8,  70,  0, 6,  0},   // 44
                {"催眠曲",     3, 3, new short[]{20},               new byte[]{0},             3, 15, 3, 2, 0,  60,  0, 8,  0},   // 45
                {"玄天剑法",   3, 1, new short[]{75, 75},           new byte[]{5, 6},          0, 6,  0, 0, 0,  0,   0, 0,  0},   // 46 special sword attack
        };
        // A row's index is the skill id, so rows may be added only at the end; unitSkills refers
        // to them by id, for example 凌霜's {31, 43} are 连击 and 治愈术.
        Action[] skills = new Action[table.length];
        // Each Action is stored at its row's index, so id and position stay equal.
        for (int i = 0; i < table.length; i++) {
            // Every numeric literal in the table boxes to Integer, which the (int) casts below
            // need; an entry written as a short or a byte would box differently and throw
            // ClassCastException.
            Object[] r = table[i];
            // Creates a new Action for each row, each given the same game.
            Action a = new Action(game);
            a.name = (String) r[0];
            // skillType takes the table's target column, 0 self up to 5 fallen ally; for example,
            // 剑气纵横 has 4, all enemies.
            a.skillType = (byte) (int) r[1];
            // targetMode takes the mode column, 0 fixed to 4 heal % of maxHp; 运功疗伤 has 4 with
            // power 30.
            a.targetMode = (byte) (int) r[2];
            // The powers and hitFrames arrays are the table's own, assigned without copying, and
            // they pair up by position: 天剑破魔 hits for 60, 80, 100 and 160 at frames 8, 13, 17 and
            // 22.
            a.powers = (short[]) r[3];
            // Every row keeps powers and hitFrames the same length, from one hit for most skills
            // up to four for 天剑破魔.
            a.hitFrames = (byte[]) r[4];
            // Takes the anim column: 0 for run-in attacks such as 剑击, and 6 only for 逃跑.
            a.animationType = (byte) (int) r[5];
            // particleType takes the part column; for example, 13 is shared by the heals 运功疗伤,
            // 回春术, 清心咒, 疗伤 and 治愈术.
            a.particleType = (byte) (int) r[6];
            // statusSlot takes the st column, which is 0 when the skill inflicts nothing; 蝶影针 has
            // 2, poison.
            a.statusSlot = (byte) (int) r[7];
            // statusValue takes the str column as a percent: 金刚护体 gives defense up at 30 for 3
            // turns.
            a.statusValue = (short) (int) r[8];
            // statusDuration takes the trn column in turns, and it is 1 for every stun (status 4)
            // in the table.
            a.statusDuration = (short) (int) r[9];
            // statusChance takes the chc column as a percent; the buffs 金刚护体, 狮子吼, 狼嚎, 铁壁 and 鼓舞
            // all use 100.
            a.statusChance = (byte) (int) r[10];
            // effectId takes the eff column, which only 清心咒 sets, to 1.
            a.effectId = (byte) (int) r[11];
            // mpCost is a short; rows with 0 cost nothing, such as the basic attacks 0, 5, 9 and
            // 13.
            a.mpCost = (short) (int) r[12];
            // rageCost is a byte, so a value above 127 would wrap negative; the highest in the
            // table is 天剑破魔's 100.
            a.rageCost = (byte) (int) r[13];
            skills[i] = a;
        }
        // Each call builds the table again, so two calls share no Action and no array.
        return skills;
    }

    // ---------------------------------------------------------------- items

    /** GameState.itemsA: 0-19 weapons, 20-39 armour, 40-50 accessories. */
    static PlayerProfile[] buildEquipment(GameState game) {
        // Typed bonus: 1 maxHp, 2 maxMp, 3 defense%, 4 attack%, 5 crit%, 6 block%, 7 magic%,
        // 8 magic defense%, 9 counter, 10 guard, 11 no poison, 12 no confusion, 13 no sleep,
        // 14 faster move timer.
        Object[][] table = {
                //name       info                 price atk matk def spd typeA valA typeB valB
                {"铁剑",     "普通的铁剑",         200,  12, 0,  0,  0,  0,  0,  0,  0},  // 0
                {"青钢剑",   "青钢打造的长剑",     450,  18, 0,  0,  0,  0,  0,  0,  0},  // 1
                {"寒光剑",   "剑光如霜，易出会心", 800,  26, 0,  0,  0,  5,  5,  0,  0},  // 2
                {"龙泉剑",   "名匠所铸的宝剑",     1300, 35, 0,  0,  0,  5,  8,  0,  0},  // 3
                {"紫电剑",   "剑气凌厉，攻击提升", 2000, 45, 0,  0,  0,  4,  10, 0,  0},  // 4
                {"玄天剑",   "传说中的神剑",       2000, 60, 10, 0,  2,  5,  10, 9,  1},  // 5 special sword
                {"青锋剑",   "东方羽的佩剑",       80,   8,  0,  0,  0,  0,  0,  0,  0},  // 6 东方羽's sword
                {"柳叶镖",   "轻巧的飞镖",         60,   6,  0,  0,  0,  0,  0,  0,  0},  // 7 叶啸兰's darts
                {"飞燕镖",   "快如飞燕",           350,  14, 0,  0,  2,  0,  0,  0,  0},  // 8
                {"孔雀翎",   "暗器中的极品",       900,  24, 0,  0,  0,  5,  8,  0,  0},  // 9
                {"竹扇",     "书生用的竹扇",       70,   4,  6,  0,  0,  0,  0,  0,  0},  // 10 司徒青's fan
                {"玉骨扇",   "玉骨制成的折扇",     500,  10, 16, 0,  0,  0,  0,  0,  0},  // 11
                {"白蜡枪",   "白蜡杆的长枪",       90,   10, 0,  0,  0,  0,  0,  0,  0},  // 12 石猛's spear
                {"虎头枪",   "沉重的虎头枪",       600,  22, 0,  0,  0,  0,  0,  0,  0},  // 13
                {"判官笔",   "点穴用的铁笔",       400,  14, 10, 0,  0,  0,  0,  0,  0},  // 14
                {"铁鞭",     "精铁打造的钢鞭",     300,  16, 0,  0,  0,  0,  0,  0,  0},  // 15
                {"流星锤",   "威力大但笨重",       700,  28, 0,  0,  -2, 0,  0,  0,  0},  // 16
                {"七星刀",   "刀身嵌有七星",       1100, 32, 0,  0,  0,  5,  6,  0,  0},  // 17
                {"方天画戟", "猛将所用的长戟",     1600, 40, 0,  0,  0,  0,  0,  0,  0},  // 18
                {"鱼肠剑",   "短小锋利的刺剑",     1500, 30, 0,  0,  0,  5,  15, 0,  0},  // 19
                {"布衣",     "粗布衣裳",           50,   0,  0,  3,  0,  0,  0,  0,  0},  // 20
                {"皮甲",     "兽皮缝制的护甲",     150,  0,  0,  6,  0,  0,  0,  0,  0},  // 21
                {"锁子甲",   "铁环串成的甲",       400,  0,  0,  10, -1, 0,  0,  0,  0},  // 22
                {"鳞甲",     "鱼鳞般的甲片",       700,  0,  0,  14, 0,  0,  0,  0,  0},  // 23
                {"铁甲",     "厚重的铁甲",         900,  0,  0,  18, -2, 0,  0,  0,  0},  // 24
                {"金丝甲",   "金丝织就，减少伤害", 1400, 0,  0,  22, 0,  3,  5,  0,  0},  // 25
                {"软猬甲",   "满布倒刺，易于格挡", 1600, 0,  0,  20, 0,  6,  8,  0,  0},  // 26
                {"玄武甲",   "坚如龟甲",           2000, 0,  0,  30, 0,  3,  8,  0,  0},  // 27
                {"道袍",     "增加内力",           300,  0,  5,  5,  0,  2,  20, 0,  0},  // 28
                {"八卦袍",   "可抵御法术",         900,  0,  10, 10, 0,  8,  10, 0,  0},  // 29
                {"短打劲装", "石猛的衣服",         100,  0,  0,  5,  0,  0,  0,  0,  0},  // 30 石猛's armour
                {"护心镜",   "护住心口",           250,  0,  0,  8,  0,  0,  0,  0,  0},  // 31
                {"虎皮袄",   "增加体力",           600,  0,  0,  12, 0,  1,  30, 0,  0},  // 32
                {"云锦衣",   "轻便的锦衣",         500,  0,  0,  8,  2,  0,  0,  0,  0},  // 33
                {"银狐裘",   "不会昏睡",           1000, 0,  0,  15, 0,  13, 1,  0,  0},  // 34
                {"避毒衣",   "不会中毒",           700,  0,  0,  9,  0,  11, 1,  0,  0},  // 35
                {"天蚕衣",   "天蚕丝所织",         1800, 0,  0,  25, 0,  8,  15, 0,  0},  // 36
                {"翠衣",     "叶啸兰的衣裳",       90,   0,  0,  4,  0,  0,  0,  0,  0},  // 37 叶啸兰's armour
                {"紫绫衣",   "轻柔的绫衣",         650,  0,  0,  12, 2,  0,  0,  0,  0},  // 38
                {"书生长衫", "司徒青的长衫",       80,   0,  0,  3,  0,  2,  10, 0,  0},  // 39 司徒青's armour
                {"护身符",   "增加体力",           150,  0,  0,  0,  0,  1,  30, 0,  0},  // 40
                {"玉佩",     "增加内力",           150,  0,  0,  0,  0,  2,  20, 0,  0},  // 41
                {"铁护腕",   "易于格挡",           300,  0,  0,  3,  0,  6,  5,  0,  0},  // 42
                {"避毒珠",   "不会中毒",           400,  0,  0,  0,  0,  11, 1,  0,  0},  // 43
                {"清心玉",   "不会昏睡",           400,  0,  0,  0,  0,  13, 1,  0,  0},  // 44
                {"定神珠",   "不会混乱",           400,  0,  0,  0,  0,  12, 1,  0,  0},  // 45
                {"疾风靴",   "行动更快",           800,  0,  0,  0,  5,  14, 1,  0,  0},  // 46
                {"怒虎腰带", "攻击提升，易积怒气", 1200, 0,  0,  0,  0,  4,  10, 10, 1},  // 47
                {"檀木手串", "司徒青的手串",       80,   0,  3,  0,  0,  2,  10, 0,  0},  // 48 司徒青's accessory
                {"铜护腕",   "石猛的护腕",         70,   0,  0,  2,  0,  6,  3,  0,  0},  // 49 石猛's accessory
                {"金刚镯",   "可以反击",           2000, 0,  0,  6,  0,  3,  6,  9,  1},  // 50
        };
        // The table has 51 rows, and the index is the item id, so inserting a row shifts every
        // later id and its category range.
        PlayerProfile[] items = new PlayerProfile[table.length];
        for (int i = 0; i < table.length; i++) {
            Object[] r = table[i];
            // Creates a new PlayerProfile per row; the consumable fields that buildItems fills are
            // not assigned here.
            PlayerProfile p = new PlayerProfile(game);
            p.name = (String) r[0];
            p.info = (String) r[1];
            // Prices are shorts, so 32767 is the most a row can hold; the dearest rows here cost
            // 2000.
            p.price = (short) (int) r[2];
            // attackGain comes from the atk column, which only the weapons 0-19 set.
            p.attackGain = (short) (int) r[3];
            // magicGain comes from matk, set by a few weapons such as 玄天剑 10, 竹扇 6, 玉骨扇 16 and 判官笔
            // 10, and by some armour and accessories.
            p.magicGain = (short) (int) r[4];
            // defenseGain comes from def, which some armour and accessories set but no weapon
            // does.
            p.defenseGain = (short) (int) r[5];
            // speedGain may be negative for heavy gear: 流星锤 -2, 锁子甲 -1 and 铁甲 -2.
            p.speedGain = (short) (int) r[6];
            // typeA and valueA form one typed bonus, a code from the key above plus its amount;
            // 寒光剑 has type 5, crit%, at 5.
            p.typeA = (byte) (int) r[7];
            // valueA is a byte; the largest here is 30, the maxHp bonus of 虎皮袄 and 护身符.
            p.valueA = (byte) (int) r[8];
            // typeB holds a second bonus used only by 玄天剑, 怒虎腰带 and 金刚镯, each with value 1; it is
            // 0 in every other row.
            p.typeB = (byte) (int) r[9];
            p.valueB = (byte) (int) r[10];
            items[i] = p;
        }
        return items;
    }

    /** GameState.itemsB: consumables, ids 0-16. */
    static PlayerProfile[] buildItems(GameState game) {
        // target: 1 one living ally, 2 all allies, 5 one fallen ally. Battle adds rage as
        // mpAmount + rageRate, so mp items also give rage.
        Object[][] table = {
                //name          info                   price tgt hp   hp%  mp  mp%  rage% effect
                {"金创药",     "恢复50点体力",         20,   1,  50,  0,   0,  0,   0,    0}, // 0
                {"回春丹",     "恢复150点体力",        60,   1,  150, 0,   0,  0,   0,    0}, // 1
                {"凝神丹",     "恢复30点内力",         40,   1,  0,   0,   30, 0,   0,    0}, // 2
                {"怒气丹",     "增加50点怒气",         80,   1,  0,   0,   0,  0,   50,   0}, // 3
                {"还魂丹",     "复活并恢复三成体力",   200,  5,  0,   30,  0,  0,   0,    0}, // 4
                {"回天散",     "全体恢复80点体力",     150,  2,  80,  0,   0,  0,   0,    0}, // 5
                {"灵芝",       "恢复一半体力",         120,  1,  0,   50,  0,  0,   0,    0}, // 6
                {"人参",       "恢复300点体力",        200,  1,  300, 0,   0,  0,   0,    0}, // 7
                {"雪莲",       "体力全满",             350,  1,  0,   100, 0,  0,   0,    0}, // 8
                {"清神丸",     "恢复80点内力",         120,  1,  0,   0,   80, 0,   0,    0}, // 9
                {"玉露丸",     "内力全满",             300,  1,  0,   0,   0,  100, 0,    0}, // 10
                {"金疮膏",     "恢复100点体力",        40,   1,  100, 0,   0,  0,   0,    0}, // 11
                {"八珍汤",     "恢复体力和内力",       150,  1,  120, 0,   40, 0,   0,    0}, // 12
                {"龙虎丹",     "怒气全满",             300,  1,  0,   0,   0,  0,   100,  0}, // 13
                {"九转还魂丹", "复活并恢复全部体力",   500,  5,  0,   100, 0,  0,   0,    0}, // 14
                {"回春露",     "全体恢复三成体力",     250,  2,  0,   30,  0,  0,   0,    0}, // 15
                {"太乙仙丹",   "全体体力内力全满",     500,  2,  0,   100, 0,  100, 0,    0}, // 16
        };
        // The table has 17 rows indexed by consumable id, in an array separate from the equipment,
        // so consumable 0 and weapon 0 are different items.
        PlayerProfile[] items = new PlayerProfile[table.length];
        for (int i = 0; i < table.length; i++) {
            Object[] r = table[i];
            PlayerProfile p = new PlayerProfile(game);
            // Uses the same Integer-unboxing casts as buildEquipment, so any entry that is not an
            // Integer throws ClassCastException.
            p.name = (String) r[0];
            p.info = (String) r[1];
            p.price = (short) (int) r[2];
            // targetType takes the tgt column; 5 is used only by the revive items 还魂丹 and 九转还魂丹.
            p.targetType = (byte) (int) r[3];
            // hpAmount is a flat amount and hpRate a percent, and a row may set either one: 灵芝
            // sets rate 50, while 人参 sets amount 300.
            p.hpAmount = (short) (int) r[4];
            p.hpRate = (byte) (int) r[5];
            // mp works the same way; 八珍汤 sets both, with hp 120 and mp 40 as flat amounts.
            p.mpAmount = (short) (int) r[6];
            p.mpRate = (byte) (int) r[7];
            // rageRate comes from the rage% column: 50 for 怒气丹 and 100 for 龙虎丹.
            p.rageRate = (byte) (int) r[8];
            // useEffect is 0 in every row.
            p.useEffect = (byte) (int) r[9];
            items[i] = p;
        }
        return items;
    }
}
