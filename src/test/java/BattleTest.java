/*
 * Drives a whole battle the way a player would, sending key codes through Phone.key and advancing
 * time through Phone.frames, then checks Battle and GameState afterwards; other tests call
 * Battle's private rules directly through reflection. Every test begins in newGame, which reseeds
 * both random sources so the fights repeat the same way. Next, start runs the same setup steps as
 * the scene script and caches the battle and its two heroes in fields. The waiting helpers until,
 * menuFor and resultPages keep advancing frames until Battle reaches a given state, and assertions
 * then read the result.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;

/** The battle: keys through Phone.key into GameScreen, frames through Phone.frames. */
public class BattleTest {
    /**
     * The battle and its first two player units; start sets them, and h1 is null when the team has
     * one member.
     */
    private Battle b;
    private Character h0, h1;

    @Before
    public void newGame() throws Exception {
        // Both GameState.random and Painter's private static random get seed 11, so damage rolls,
        // AI choices and drawing stay the same on every run; the Painter seed is only reachable
        // through reflection.
        Phone.newGame();
        GameState.random = new Random(11);
        Field f = Painter.class.getDeclaredField("random");
        f.setAccessible(true);
        ((Random) f.get(null)).setSeed(11);
        // Battle keeps nextScreen, storyMode and effectTimer in static fields, so a value left by
        // the previous test would leak into this one without these resets.
        Battle.nextScreen = 0; // as on a fresh launch
        Battle.storyMode = false;
        GameState.effectTimer = 0;
    }

    /** setTeam / initEmy / setBattle as the scene script does them. */
    private Battle start(int group, int story, boolean canFlee, byte... team) {
        // An empty team means the default pair {0, 1}; start(2, 2, false, (byte) 0) gives a
        // one-hero team instead.
        GameState.team = team.length == 0 ? new byte[]{0, 1} : team;
        GameState.initEnemies(group);
        Battle.storyId = (byte) story;
        GameState.startBattle(canFlee, false);
        b = GameState.battle;
        h0 = b.playerUnits[0];
        // With a one-member team there is no second player unit, so h1 stays null.
        h1 = b.playerUnits.length > 1 ? b.playerUnits[1] : null;
        return b;
    }

    private Battle start(int group) {
        // A story id of -1 marks an ordinary fight, and fleeing is allowed.
        return start(group, -1, true);
    }

    /** Enemies act last, so 叶啸兰 (speed 17) has the first turn, then 东方羽 (15). */
    private void slowEnemies() {
        for (Character e : b.enemyUnits) {
            // With speed 0 every enemy acts after both heroes, so each test opens on the heroes'
            // command menu.
            e.speed = 0;
        }
    }

    private static void until(BooleanSupplier done) {
        // Advances at most 4000 frames, then fails with "timed out" if the condition still does
        // not hold, so a stuck battle cannot hang the suite.
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            Phone.frames(1);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void menuFor(int hero) {
        // State 2 is where a hero waits for a command; selectedIndex tells which hero is choosing.
        until(() -> b.state == 2);
        assertEquals(hero, b.selectedIndex);
    }

    private static void keys(int... codes) {
        for (int c : codes) {
            Phone.key(c);
        }
    }

    /** Pages through the result box; returns each page's lines. */
    private List<String> resultPages() {
        List<String> pages = new ArrayList<>();
        String[] last = null;
        for (int i = 0; i < 100 && GameScreen.screen == GameScreen.SCREEN_BATTLE; i++) {
            Phone.frames(4);
            // A new page is found by array identity, not content: each page is a new messages
            // array, so two identical pages in a row still count twice.
            if (b.messages != null && b.messages != last) {
                last = b.messages;
                pages.add(String.join("/", last));
            }
            if (GameScreen.screen == GameScreen.SCREEN_BATTLE) {
                // Key -5 advances to the next page; the check avoids sending a key after the
                // battle screen has closed.
                Phone.key(-5);
            }
        }
        return pages;
    }

    /**
     * Finds the first declared method of Battle whose name and argument count match; boxed
     * arguments such as Integer are unboxed by invoke to fit int parameters.
     */
    private static Object call(Object on, String name, Object... args) throws Exception {
        for (Method m : Battle.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(on, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Writes the field only when a value is passed, and always returns its value afterwards, so a
     * single call can both set a field and read it back.
     */
    private static Object field(Object on, String name, Object... value) throws Exception {
        Field f = Battle.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value.length > 0) {
            f.set(on, value[0]);
        }
        return f.get(on);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void attackRunsInHitsTheChosenLivingEnemyAndComesHome() {
        start(4); // 野狼, 毒蛇, 山贼
        slowEnemies();
        // With h1 slowed as well, 东方羽 is the first to act.
        h1.speed = 0;
        // With 毒蛇 dead, the cursor has to skip index 1: -2 moves it from 0 straight to 2.
        b.enemyUnits[1].hp = 0;
        Character bandit = b.enemyUnits[2];
        int hp = bandit.hp, wolf = b.enemyUnits[0].hp;
        menuFor(0);
        Phone.key(-5);
        assertEquals(4, b.state);
        assertEquals(0, Battle.menuCursor);
        Phone.key(-2); // over the dead 毒蛇
        assertEquals(2, Battle.menuCursor);
        Phone.key(-5);
        assertEquals(5, b.state);
        int minX = h0.posX;
        boolean reachedRow = false;
        List<int[]> numbers = new ArrayList<>();
        // State 5 lasts for the whole action; each frame records how far left the hero got,
        // whether he reached the bandit's row, and every floating number.
        while (b.state == 5) {
            Phone.frames(1);
            minX = Math.min(minX, h0.posX);
            reachedRow |= h0.baseY == bandit.baseY;
            for (Object o : b.floatTexts) {
                // contains compares int[] arrays by identity, so each floating text is counted
                // once, however many frames it stays on screen.
                if (!numbers.contains(o)) {
                    numbers.add((int[]) o);
                }
            }
        }
        assertTrue("ran in to the target", minX <= bandit.posX + 40 && reachedRow);
        assertTrue(bandit.hp < hp);
        assertEquals(wolf, b.enemyUnits[0].hp);
        assertEquals("one number per hit of 玄天剑法", 2, numbers.size());
        // The two floating numbers together equal the bandit's lost hp, so every hit has its own
        // number.
        assertEquals(hp - bandit.hp, numbers.get(0)[0] + numbers.get(1)[0]);
        // Once the action ends the hero is back at his home position.
        assertEquals(h0.targetX, h0.posX);
        assertEquals(h0.targetY, h0.baseY);
    }

    @Test
    public void skillsCostMpOrRageHitEveryLivingEnemyAndHealUpToMaxHp() {
        start(4);
        slowEnemies();
        b.enemyUnits[1].hp = 0;
        GameState.learnSkill(h1, 8); // 天女散花, rage 50, all enemies
        // With mp 4, the skill that costs 5 is refused and the skill list (state 10) stays open.
        h1.mp = 4; // 蝶影针 needs 5
        int e0 = b.enemyUnits[0].hp, e2 = b.enemyUnits[2].hp;
        menuFor(1);
        keys(-4, -5);
        assertEquals(10, b.state);
        Phone.key(-5);
        assertEquals("too little mp", 10, b.state);
        keys(-2, -5);
        assertEquals(4, b.state);
        Phone.key(-5);
        assertEquals(5, b.state);
        // The value 50 equals the rage cost of 天女散花.
        assertEquals(50, h1.rage);
        menuFor(0);
        assertTrue(b.enemyUnits[0].hp < e0);
        assertTrue(b.enemyUnits[2].hp < e2);
        assertEquals(0, b.enemyUnits[1].hp);
        // A hero 5 hp short of maxHp is healed by 30% of maxHp but ends at exactly maxHp, so the
        // heal stops at the cap; it costs 东方羽 6 mp.
        h1.hp = h1.maxHp - 5;
        int mp = h0.mp;
        keys(-4, -5, -5, -2); // 运功疗伤 (30% of maxHp) on 叶啸兰
        assertEquals(1, Battle.menuCursor);
        Phone.key(-5);
        until(() -> b.state != 5);
        assertEquals(h1.maxHp, h1.hp);
        assertEquals(mp - 6, h0.mp);
    }

    @Test
    public void potionHealsTheHeroAndIsUsedUp() {
        start(3);
        slowEnemies();
        GameState.addItem(0, 2); // 金创药 +50
        // 90 + 50 from the potion = 140; the stack count goes from 2 to 1.
        h0.hp = 90;
        menuFor(1);
        keys(-4, -4, -5);
        assertEquals(7, b.state);
        keys(-5, -5); // the potion, on 东方羽 (cursor 0)
        assertEquals(9, b.state);
        until(() -> b.state != 9);
        assertEquals(140, h0.hp);
        assertEquals(1, GameState.inventory[0][0]);
        assertEquals(0, GameState.inventory[0][2]);
    }

    @Test
    public void fleeFailsWithEscapeZeroAndLeavesToTheMapWithHundred() {
        start(3);
        slowEnemies();
        // An escapeFlag of 0 makes 叶啸兰's flee fail with a popup; 100 makes 东方羽's succeed.
        h1.escapeFlag = 0;
        h0.escapeFlag = 100;
        menuFor(1);
        keys(-4, -4, -4, -4, -4);
        assertEquals(4, Battle.menuCursor);
        Phone.key(-5);
        until(() -> GameScreen.popup != null);
        assertArrayEquals(new String[]{"逃跑失败！"}, GameScreen.popup);
        until(() -> b.state != 5);
        // After a failed flee the hero still walks back to his home spot before the next turn.
        assertEquals(h1.targetX, h1.posX);
        assertEquals(h1.targetY, h1.baseY);
        menuFor(0);
        keys(-4, -4, -4, -4, -5);
        until(() -> GameScreen.screen != GameScreen.SCREEN_BATTLE);
        // One more frame lets the screen change finish before the check.
        Phone.frames(1);
        assertEquals(GameScreen.SCREEN_MAP, GameScreen.screen);
    }

    @Test
    public void enemiesPickSkillsByAiTypeAndHitLivingHeroes() {
        start(3); // 山贼 aiType 1, 野狼 aiType 3 (speed 19, first)
        // With 东方羽 down, every enemy hit must land on 叶啸兰.
        h0.hp = 0;
        int hp = h1.hp;
        menuFor(1); // 野狼 bit with 撕咬 in round 0
        assertTrue(h1.hp < hp);
        assertEquals(0, h0.hp);
        hp = h1.hp;
        keys(-5, -5);
        menuFor(1); // 山贼 hit with 劈砍; in round 1 野狼 howled (狼嚎, attack +25% for 3 turns)
        assertEquals(1, Battle.roundCount);
        assertTrue(h1.hp < hp);
        // Status slot 5 holds {turns, value}: 3 turns of +25% attack.
        assertArrayEquals(new short[]{3, 25}, b.enemyUnits[1].statusEffects[5]);
    }

    @Test
    public void poisonSleepAndStunAtTurnStartInSpeedOrder() {
        start(3);
        h1.speed = 40;
        h0.speed = 30;
        b.enemyUnits[1].speed = 20;
        b.enemyUnits[0].speed = 10;
        // statusEffects entries are {turns left, value}; slot 4 stun, 2 poison (value in percent
        // of maxHp), 3 sleep.
        h1.statusEffects[4] = new short[]{1, 0}; // stunned one turn
        h0.statusEffects[2] = new short[]{2, 10}; // poisoned, 10% of maxHp
        b.enemyUnits[1].statusEffects[3] = new short[]{2, 0}; // asleep two turns
        List<Integer> order = new ArrayList<>();
        int[] prev = {-1};
        // Logs selectedIndex each time state 6 is entered (a unit's turn begins) and stops once a
        // hero's menu opens; enemies are numbered from 10.
        BooleanSupplier watch = () -> {
            if (b.state == 6 && prev[0] != 6) {
                order.add((int) b.selectedIndex);
            }
            prev[0] = b.state;
            return b.state == 2;
        };
        until(watch);
        // Speeds 40, 30 run 叶啸兰 (1) and then 东方羽 (0); the stunned 叶啸兰 loses his turn, and the
        // poison tick leaves 东方羽 at his menu.
        assertEquals(Arrays.asList(1, 0), order);
        // One poison tick at 10%: with maxHp 150, hp drops to 150 - 15 = 135, and 2 turns left
        // become 1.
        assertEquals(h0.maxHp - h0.maxHp / 10, h0.hp);
        assertEquals(1, h0.statusEffects[2][0]);
        assertTrue(h1.turnDone);
        assertArrayEquals(new short[2], h1.statusEffects[4]);
        keys(-5, -5);
        prev[0] = b.state;
        until(watch);
        // Round continues with speeds 20 then 10, giving 11 then 10, and the next round opens
        // again with 叶啸兰 (1); the sleeping enemy's sleep goes from 2 turns to 1.
        assertEquals(Arrays.asList(1, 0, 11, 10, 1), order);
        assertEquals(1, b.enemyUnits[1].statusEffects[3][0]);
    }

    @Test
    public void autoBattleAttacksWithoutKeysUntilToggledOff() {
        start(3);
        int hp = b.enemyUnits[0].hp + b.enemyUnits[1].hp;
        // Key 57 toggles autoBattle on and off.
        Phone.key(57);
        assertTrue(Battle.autoBattle);
        until(() -> h0.turnDone && h1.turnDone);
        assertTrue(b.enemyUnits[0].hp + b.enemyUnits[1].hp < hp);
        Phone.key(57);
        assertFalse(Battle.autoBattle);
        menuFor(1);
        Phone.frames(20);
        // With autoBattle off, the menu stays in state 2 for 20 frames with no key pressed.
        assertEquals("waits for the player", 2, b.state);
    }

    @Test
    public void victoryPaysGoldAndExpAndLevelsUpWithCarriedExp() {
        start(3); // 山贼 6 exp 8 gold, 野狼 5 exp 3 gold
        slowEnemies();
        b.enemyUnits[0].hp = 0;
        b.enemyUnits[1].hp = 1;
        // A fallen hero gets no exp at all, so all of the exp goes to 东方羽.
        h1.hp = 0; // the fallen gain nothing
        h0.exp = 60;
        h0.hp = 10;
        int money = GameState.money;
        menuFor(0);
        keys(-5, -5);
        until(() -> b.state == 11);
        List<String> pages = resultPages();
        assertEquals(Arrays.asList("战斗胜利/获得历练33点/获得金钱33两", "东方羽升到2级", "东方羽升到3级",
                "东方羽学会剑气纵横"), pages);
        assertEquals(money + 33, GameState.money);
        assertEquals(3, h0.level);
        // Trace: 60 + 33 = 93 exp; reaching level 2 uses 30 and level 3 uses 60, which leaves 3;
        // each level adds 15 maxHp to the base of 150, and a level-up refills hp and mp.
        assertEquals(93 - 30 - 60, h0.exp);
        assertEquals(150 + 2 * 15, h0.maxHp);
        assertEquals(h0.maxHp, h0.hp);
        assertEquals(h0.maxMp, h0.mp);
        assertEquals(1, h0.skills[h0.skills.length - 1]);
        assertEquals(0, h1.exp);
        // nextScreen 1 marks a won fight, 0 a lost one, and 2 the end of a scripted story fight.
        assertEquals(1, Battle.nextScreen);
        assertEquals(GameScreen.SCREEN_MAP, GameScreen.screen);
    }

    @Test
    public void defeatShowsTheBannerAndEndsTheGame() throws Exception {
        start(3);
        h1.hp = 0;
        h0.hp = 1; // 野狼 moves first
        until(() -> b.state == 11);
        assertEquals(0, h0.hp);
        // The banner is set only while drawing, so drawBattle is called here to get the frame's
        // banner.
        b.drawBattle(); // what paint draws this frame
        assertEquals("战斗失败！", Phone.screen.banner);
        until(() -> GameScreen.screen != GameScreen.SCREEN_BATTLE);
        Phone.frames(1);
        assertEquals(0, Battle.nextScreen);
        assertEquals(GameScreen.SCREEN_GAME_OVER, GameScreen.screen);
    }

    /** Plays a story battle, closing each dialogue with OK; returns "speaker:text" per line. */
    private List<String> playStory(boolean auto) {
        List<String> lines = new ArrayList<>();
        // Up to 20000 iterations: open dialogues are recorded and closed with -5; when auto is
        // set, autoBattle is switched on each time it is found off, otherwise frames just advance.
        for (int i = 0; i < 20000 && GameScreen.screen == GameScreen.SCREEN_BATTLE; i++) {
            if (Phone.screen.dialogLines != null) {
                lines.add(Phone.screen.dialogSpeaker + ":" + String.join("", Phone.screen.dialogLines));
                Phone.key(-5);
            } else if (auto && !Battle.autoBattle) {
                Phone.key(57); // the heroes fight by themselves
            } else {
                Phone.frames(1);
            }
        }
        // One more frame lets the switch away from the battle screen finish.
        Phone.frames(1);
        return lines;
    }

    @Test
    public void storyZeroEndsAfterRoundSeven() {
        start(0, 0, false);
        List<String> lines = playStory(true);
        assertEquals(8, lines.size());
        assertEquals("卫兵队长:你们的招数我都看穿啦。下面看我的啦！", lines.get(2));
        assertEquals("卫兵队长:你们还不投降？", lines.get(4));
        // A story fight ends after its scripted round even though nobody has lost, which gives
        // nextScreen 2.
        assertEquals(7, Battle.roundCount);
        assertEquals(2, Battle.nextScreen);
        assertEquals(GameScreen.SCREEN_MAP, GameScreen.screen);
    }

    @Test
    public void storyOneTalksThenFightsToAVictory() {
        start(1, 1, true);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            until(() -> Phone.screen.dialogLines != null);
            lines.add(Phone.screen.dialogSpeaker);
            Phone.key(-5);
        }
        assertEquals(Arrays.asList("上官申", "东方羽", "上官申"), lines);
        // With 1 hp, speed 0 and no block chance, one attack from 东方羽 is enough to finish the
        // fight.
        b.enemyUnits[0].hp = 1;
        b.enemyUnits[0].speed = 0;
        b.enemyUnits[0].blockFlag = 0;
        until(() -> b.state == 2);
        keys(-5, -5);
        until(() -> b.state == 11);
        resultPages();
        assertEquals(1, Battle.nextScreen);
        assertEquals(GameScreen.SCREEN_MAP, GameScreen.screen);
    }

    @Test
    public void storyTwoPlaysItselfInStoryMode() {
        start(2, 2, false, (byte) 0); // 东方羽 against 东华
        Character foe = b.enemyUnits[0];
        int heroHp = h0.hp, foeHp = foe.hp;
        // Keys are not needed: storyMode plays both sides, and storyMode is off again once the
        // fight ends.
        List<String> lines = playStory(false);
        assertEquals(5, lines.size());
        assertEquals("东华:闻祭使,得罪了", lines.get(0));
        assertTrue(h0.hp < heroHp);
        assertTrue(foe.hp < foeHp);
        assertEquals(2, Battle.nextScreen);
        assertFalse(Battle.storyMode);
        assertEquals(GameScreen.SCREEN_MAP, GameScreen.screen);
    }

    @Test
    public void aTargetTheActionCannotTakeIsRefusedAndTheChoiceStays() {
        start(3);
        slowEnemies();
        GameState.addItem(4, 1); // 还魂丹: a fallen ally only
        menuFor(1);
        keys(-4, -4, -5, -5);
        assertEquals(4, b.state);
        Phone.key(-5); // on 东方羽, alive
        // An invalid target shows the 目标不符合 popup and keeps state 4; the item is not used.
        assertArrayEquals(new String[]{"目标不符合"}, GameScreen.popup);
        assertEquals(4, b.state);
        assertEquals(1, GameState.inventory[0][0]);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void computeDamageFollowsItsWorkedExample() throws Exception {
        // Worked values from computeDamage: the true flag doubles the result (96 to 192), and a
        // small first argument can give a negative result (-10).
        assertEquals(96, call(null, "computeDamage", 100, 40, 20, 150, false));
        assertEquals(192, call(null, "computeDamage", 100, 40, 20, 150, true));
        assertEquals(-10, call(null, "computeDamage", 10, 40, 0, 100, false));
    }

    private short[] hit(Character attacker, int skill, Character... targets) throws Exception {
        // Mirrors one action: pick the skill, set the actor list, then let setupTargets fill each
        // target's damages, with index 0 as the first hit.
        call(b, "selectSkill", skill);
        field(b, "actors", (Object) targets);
        call(b, "setupTargets", attacker);
        return targets[0].damages;
    }

    @Test
    public void setupTargetsByDamageModeWithCriticalAndBlock() throws Exception {
        start(4);
        Character[] e = b.enemyUnits;
        // mode 1: a critical doubles; a block or death makes a target untargetable; the asleep cannot block
        h0.attack = 80;
        h0.critFlag = 100;
        e[0].defense = 40;
        e[1].blockFlag = 100;
        e[2].blockFlag = 100;
        e[2].statusEffects[3][0] = 1;
        assertEquals(2 * 60, hit(h0, 20, e[0], e[1], e[2])[0]);
        assertFalse(e[1].targetable);
        assertTrue(e[2].targetable);
        e[0].hp = 0;
        hit(h0, 20, e[0]);
        assertFalse(e[0].targetable);
        // The critical flag is set again on every setup, so with no living target it ends false.
        assertFalse(h0.critical);
        e[0].hp = 50;
        // mode 2: attack up by slot 5 and attackBonus, reduction by defenseBonus and slot 6, no critical
        h0.statusEffects[5][1] = 20;
        h0.attackBonus = 10;
        e[0].defenseBonus = 10;
        e[0].statusEffects[6][1] = 10;
        // Here the bonuses cancel out: +20% and +10 attack against +10 defense and 10 in slot 6
        // still give 60.
        assertEquals(60, hit(h0, 19, e[0])[0]);
        // mode 3: magicAtk with magicBonus against defense and magicDefBonus
        h0.magicAtk = 50;
        h0.magicBonus = 20;
        e[0].magicDefBonus = 50;
        assertEquals(24, hit(h0, 23, e[0])[0]);
        // a defense beyond twice the attack still does 1
        e[0].defense = 1000;
        // Defense 1000 far exceeds twice the attack, yet damage never goes below 1.
        assertEquals(1, hit(h0, 19, e[0])[0]);
        // mode 4: percent of the target's maxHp; mode 0: the fixed power
        h1.maxHp = 300;
        // Mode 4 takes a percentage of the target's maxHp: 90 from maxHp 300 is 30%; a dead target
        // takes 0.
        assertEquals(90, hit(h0, 2, h1)[0]);
        assertEquals(30, hit(b.enemyUnits[0], 32, h0)[0]);
        h1.hp = 0;
        assertEquals(0, hit(h0, 2, h1)[0]);
    }

    private List<Character> targets(int actor, int target, int mode) throws Exception {
        // selectedIndex is the actor (heroes from 0, enemies from 10) and targetIndex the chosen
        // slot; buildTargets puts the list in actors.
        field(b, "selectedIndex", (byte) actor);
        field(b, "targetIndex", (byte) target);
        call(b, "buildTargets", mode);
        return Arrays.asList((Character[]) field(b, "actors"));
    }

    @Test
    public void buildTargetsSkipsTheDeadInGroupModes() throws Exception {
        start(4);
        Character[] e = b.enemyUnits;
        e[1].hp = 0;
        h0.hp = 0;
        // From a hero, mode 4 picks the living enemies, mode 2 the living heroes, mode 3 the enemy
        // at targetIndex and mode 1 the hero at targetIndex; mode 6 picks every unit, dead ones
        // too.
        assertEquals(Arrays.asList(e[0], e[2]), targets(0, 0, 4));
        assertEquals(Arrays.asList(h1), targets(0, 0, 2));
        assertEquals(Arrays.asList(e[2]), targets(0, 2, 3));
        assertEquals(Arrays.asList(h1), targets(0, 1, 1));
        assertEquals(Arrays.asList(h0, h1, e[0], e[1], e[2]), targets(0, 0, 6));
        // From an enemy the sides swap: mode 4 picks the living heroes and mode 2 the living
        // enemies.
        assertEquals(Arrays.asList(h1), targets(10, 0, 4));
        assertEquals(Arrays.asList(e[0], e[2]), targets(10, 0, 2));
        assertEquals(Arrays.asList(e[2]), targets(12, 2, 1));
        assertEquals(Arrays.asList(h1), targets(12, 1, 3));
        e[0].hp = 0;
        e[1].hp = 5;
        // The list follows whoever is alive right now, not the units alive when the fight began.
        assertEquals(Arrays.asList(e[1], e[2]), targets(0, 0, 4));
    }

    @Test
    public void statusRulesAtTurnStart() {
        start(3);
        h1.speed = 40;
        h0.speed = 30;
        Character wolf = b.enemyUnits[1];
        wolf.speed = 20;
        b.enemyUnits[0].speed = 10;
        h1.statusEffects[4] = new short[]{1, 0};
        h1.statusEffects[3] = new short[]{1, 0};
        h1.statusEffects[6] = new short[]{1, 30};
        h0.statusEffects[2] = new short[]{1, 10};
        h0.statusEffects[3] = new short[]{3, 0};
        h0.statusEffects[5] = new short[]{1, 20};
        wolf.hp = 1;
        wolf.statusEffects[2] = new short[]{3, 10};
        // 叶啸兰 (40) is stunned, then 东方羽 (30) gets his turn, so the checks run once 东方羽's menu is
        // open.
        menuFor(0);
        // stun goes first: sleep and the defense buff wait for a turn the unit really gets
        assertArrayEquals(new short[]{0, 0}, h1.statusEffects[4]);
        assertArrayEquals(new short[]{1, 0}, h1.statusEffects[3]);
        assertArrayEquals(new short[]{1, 30}, h1.statusEffects[6]);
        // the poison tick wakes the sleeper; his spent poison and attack buff are cleared
        assertArrayEquals(new short[]{0, 0}, h0.statusEffects[3]);
        assertArrayEquals(new short[]{0, 0}, h0.statusEffects[2]);
        assertArrayEquals(new short[]{0, 0}, h0.statusEffects[5]);
        int hp = h0.hp;
        keys(-5, -5);
        until(() -> b.selectedIndex == 10);
        // the poison killed the wolf at its turn start, so it never acted
        assertEquals(0, wolf.hp);
        assertTrue(wolf.turnDone);
        assertEquals(hp, h0.hp);
    }

    @Test
    public void aGroupStatusLandsOnEveryTargetThatDoesNotResist() {
        start(5); // two 毒蛇
        Character snake = b.enemyUnits[0];
        snake.speed = 100;
        b.enemyUnits[1].speed = 0;
        snake.skills = new byte[]{29}; // 毒雾: all heroes, poison 3 turns at 5%
        // statusChance 100 removes the random roll, so only resistPoison decides who gets
        // poisoned.
        GameState.skills[29].statusChance = 100;
        h0.resistPoison = true;
        until(() -> b.state == 2); // 叶啸兰's turn: the poison has ticked once
        assertArrayEquals(new short[2], h0.statusEffects[2]);
        // 叶啸兰 took 3 turns at 5%, and the tick at his turn start left 2.
        assertArrayEquals(new short[]{2, 5}, h1.statusEffects[2]);
    }

    @Test
    public void initStatsAddsEquipment() {
        Character c = GameState.heroes[0];
        // 玄天剑: atk 60 matk 10 spd 2, crit 10, counter; 软猬甲: def 20, block 8; 怒虎腰带: attack 10%, guard
        c.attributeTable = new byte[][]{{1, 0, 5}, {1, 0, 26}, {1, 0, 47}};
        // Called twice to show that equipment is not added twice; each call rebuilds the stats
        // from base values.
        c.initStats();
        c.initStats();
        // Base values are attack 20, magicAtk 14, defense 10, speed 15 and maxHp 150; the
        // equipment adds on top of them.
        assertEquals(20 + 60, c.attack);
        assertEquals(14 + 10, c.magicAtk);
        assertEquals(10 + 20, c.defense);
        assertEquals(15 + 2, c.speed);
        assertEquals(10, c.critFlag);
        assertEquals(8, c.blockFlag);
        assertEquals(10, c.attackBonus);
        assertTrue(c.canCounter && c.hasGuard);
        assertFalse(c.resistPoison || c.resistSleep || c.resistConfuse);
        assertTrue(GameState.mirrored);
        // 虎皮袄: maxHp +30 and 定神珠 (no confusion); the unequipped 避毒珠 row counts for nothing
        c.attributeTable = new byte[][]{{1, 0, 32}, {1, 0, 45}, {0, 0, 43}};
        c.initStats();
        assertEquals(150 + 30, c.maxHp);
        assertEquals(10 + 12, c.defense);
        assertTrue(c.resistConfuse);
        assertFalse(c.resistPoison || c.resistSleep || c.canCounter);
        assertFalse(GameState.mirrored);
        // 银狐裘 (no sleep), 避毒珠 (no poison), 疾风靴 (move timer 100)
        c.attributeTable = new byte[][]{{1, 0, 34}, {1, 0, 43}, {1, 0, 46}};
        c.initStats();
        assertTrue(c.resistSleep && c.resistPoison);
        assertFalse(c.resistConfuse);
        assertEquals(100, c.moveTimer);
        // maxHp is back to 150, so the earlier 虎皮袄 bonus did not carry over after the rebuild.
        assertEquals(150, c.maxHp);
    }

    @Test
    public void stepActionRunsOutToTheOriginAndBackHome() {
        start(3);
        // a hero (kind 0) facing right: out to (105, 210) and a 4 px lunge, then home
        h0.setOrigin(105, 210);
        // Action 5 takes nine steps to reach the origin and lunge 4 px past it, to x 101; action 6
        // takes five steps home and resets action to 0.
        h0.setAction((byte) 5);
        for (int i = 0; i < 9; i++) {
            h0.stepAction();
        }
        assertEquals(105 - 4, h0.posX);
        assertEquals(210, h0.baseY);
        h0.setAction((byte) 6);
        for (int i = 0; i < 5; i++) {
            h0.stepAction();
        }
        assertEquals(0, h0.action);
        assertEquals(h0.targetX, h0.posX);
        assertEquals(h0.targetY, h0.baseY);
        // an enemy steps 25 px out toward the heroes and back
        Character e = b.enemyUnits[0];
        // An enemy's action 5 ends 25 px to the right of its home after ten steps, and action 6
        // brings it back in four.
        e.setAction((byte) 5);
        for (int i = 0; i < 10; i++) {
            e.stepAction();
        }
        assertEquals(e.targetX + 25, e.posX);
        e.setAction((byte) 6);
        for (int i = 0; i < 4; i++) {
            e.stepAction();
        }
        assertEquals(0, e.action);
        assertEquals(e.targetX, e.posX);
    }
}
