/*
 * Drives the whole game through Phone, which boots a fresh program for each test and feeds it keys
 * and frames. It then checks the map, script, battle and sprite state held in static fields of
 * GameState, GameData, GameScreen, Battle and Screen. The map tests walk tile by tile, talk with
 * OK and let settle work through the dialogues and choices a script opens. The rule tests build
 * scripts with script and step them by hand. Every test starts with seed, because the random
 * source and several script and battle flags are static and would otherwise carry over from the
 * test before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;

/** The map: walking, talking, scripted scenes, scene changes, game over; the script interpreter's and the sprites' rules. */
public class MapTest {
    /**
     * Key codes as Phone passes them to the screen; the walking tests show that UP turns a sprite
     * to facing 0 and DOWN turns it to facing 2.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5;

    @Before
    public void seed() {
        // A fixed seed makes wandering and battle rolls come out the same on every run.
        GameState.random = new Random(3);
        // waitFrames and sceneSet are static on EventScript, so a value left by the last test
        // would carry into this one.
        EventScript.waitFrames = 0;
        EventScript.sceneSet = false;
        Battle.storyMode = false;           // a story battle left midway keeps it
    }

    private static GameScreen s() {
        return Phone.screen;
    }

    private static NpcSprite npc(int i) {
        return GameState.sprites[i];
    }

    /**
     * Sprite positions are kept in pixels, with y at the tile's bottom edge: tile (3,9) is x 48, y
     * 16*10 = 160.
     */
    private static void at(NpcSprite n, int col, int row) {
        assertEquals(n.name + " x", 16 * col, n.posX);
        assertEquals(n.name + " y", 16 * (row + 1), n.posY);
    }

    /**
     * Finds a loaded event by name, and fails the test with that name when none matches.
     */
    private static EventScript event(String name) {
        for (EventScript e : GameState.events) {
            if (e.eventName.equals(name)) {
                return e;
            }
        }
        throw new AssertionError(name);
    }

    /** Steps frames until no script runs, OKing every box (a choice takes option pick); returns the texts shown. */
    private static List<String> settle(int pick) {
        List<String> shown = new ArrayList<>();
        // The 600 passes bound a script that keeps opening boxes or never clears its trigger; each
        // pass either answers one box or steps one frame.
        for (int i = 0; i < 600; i++) {
            if (s().choiceOptions != null) {
                // Presses down one option at a time until the cursor reaches pick, so pick must be
                // an index the choice has.
                while (s().cursor != pick) {
                    Phone.key(DOWN);
                }
                Phone.key(OK);
            } else if (s().dialogLines != null || GameScreen.popup != null) {
                // A dialogue is recorded before a popup when both are open; its lines are joined
                // without separators, so a wrapped sentence reads as one string.
                shown.add(String.join("", s().dialogLines != null ? s().dialogLines : GameScreen.popup));
                Phone.key(OK);
            } else if (Arrays.stream(GameState.events).anyMatch(e -> e.triggered)) {
                Phone.frames(1);
            } else {
                return shown;
            }
        }
        throw new AssertionError("script never ends");
    }

    /** A script that fires at once (condition null) with these commands numbered from 1. */
    private static EventScript script(int id, String... commands) {
        // Three header lines come first, then command i+1 goes in slot i+3: commands {"a","b"}
        // with id 7 give "event t", "id 7", "condition null", "1. a", "2. b".
        String[] lines = new String[commands.length + 3];
        lines[0] = "event t";
        // The id is also the event flag that a complete command sets, as flag 150 shows in
        // scriptRunsOneCommandAFrameThroughNestedBlocks.
        lines[1] = "id " + id;
        lines[2] = "condition null";
        for (int i = 0; i < commands.length; i++) {
            lines[i + 3] = (i + 1) + ". " + commands[i];
        }
        return new EventScript(lines);
    }

    /** Runs a script once to its end, one update a frame. */
    private static void run(String... commands) {
        EventScript e = script(-1, commands);
        int n = 0;
        // The do-while gives the script at least one update, which is when the null condition
        // fires; 100 updates bound a script that never finishes.
        do {
            e.update();
            assertTrue("script never ends", ++n < 100);
        } while (e.triggered);
    }

    private static int calc(String expr) {
        // The set command evaluates the expression and writes it to temp, which is read back.
        run("set temp," + expr);
        return GameData.temp;
    }

    /** From a new game to scene 1 through the exit at (10,21). */
    private static void toScene1() {
        Phone.newGame();
        Phone.walk(RIGHT, 6);
        Phone.walk(DOWN, 16);
        Phone.walk(LEFT, 1);
        // Checks that the hero stands on the tile above the exit before the last step down, so a
        // changed route fails here rather than later.
        at(Phone.hero(), 10, 21);
        Phone.walk(DOWN, 1);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void walkBlockScrollWanderAndDrawInDepthOrder() {
        // A new game places the hero on (5,5), as the single step left ending on (4,5) shows.
        Phone.newGame();
        NpcSprite hero = Phone.hero();
        NpcSprite villager = npc(1);
        Phone.walk(LEFT, 1);
        at(hero, 4, 5);
        Phone.walk(DOWN, 4);
        Phone.walk(LEFT, 1);
        Phone.walk(UP, 1);
        at(hero, 3, 9);                      // the elder on (3,8) blocks
        // The blocked step still turns the hero to face up.
        assertEquals(0, hero.facing);

        // The hero, lower, overlaps the elder above him; his shadow goes under him.
        List<String> log = new ArrayList<>();
        // Paints one frame into a recording Graphics that logs each fill and each image draw with
        // its screen position, tagging draws of the hero's image, so the order of floor, shadow
        // and body can be read from the log.
        s().paint(new javax.microedition.lcdui.Graphics(new BufferedImage(Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, BufferedImage.TYPE_INT_RGB)) {
            @Override
            public void fillRect(int x, int y, int w, int h) {
                log.add("fill " + x + "," + y + "," + w + "," + h + "," + getColor());
                super.fillRect(x, y, w, h);
            }

            @Override
            public void drawRegion(javax.microedition.lcdui.Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
                log.add((img == Painter.getImage(hero.imageIndex) ? "hero " : "image ") + x + "," + y);
                super.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
            }
        });
        int vx = Screen.viewX, vy = Screen.viewY;
        // Screen positions are map pixels minus the view offset. His tile (3,9) has its top at y
        // 144. The 16x8 fill in colour 0 starts 12 pixels above his base at y 160, and his body is
        // drawn 4 pixels above that base. lastIndexOf takes the last floor draw at that spot, so a
        // floor drawn over him would break the order.
        int floor = log.lastIndexOf("image " + (48 - vx) + "," + (144 - vy));    // his tile
        int shadow = log.indexOf("fill " + (48 - vx) + "," + (160 - 12 - vy) + ",16,8,0");
        int body = log.indexOf("hero " + (48 - vx) + "," + (160 - 4 - vy));
        assertTrue(log.toString(), floor >= 0 && shadow > floor && body > shadow);
        Phone.frames(1);
        // Map point (56,136) is moved to screen space by the view offset; masking with 0xffffff
        // drops the alpha byte so only the RGB is compared.
        assertEquals(0x2850c8, s().getFrame().getRGB(56 - Screen.viewX, 136 - Screen.viewY) & 0xffffff);

        Phone.walk(LEFT, 3);
        at(hero, 1, 9);                      // the wall
        // At row 9 the view has not moved yet.
        assertEquals(0, Screen.viewY);
        // Three steps down put the hero on (1,12), posY 16*13 = 208, and the view then sits at 208
        // - 8 - 160 = 40.
        Phone.walk(DOWN, 3);
        assertEquals(208 - 8 - 160, Screen.viewY);   // the view follows
        Phone.walk(DOWN, 2);
        // Two more rows would push the view past the bottom, so it stops at 23 rows (368 pixels)
        // less the screen height.
        assertEquals(23 * 16 - Screen.SCREEN_HEIGHT, Screen.viewY);   // up to the map's edge
        Phone.walk(UP, 2);
        // Back to row 12, across to column 13, then up to row 10.
        Phone.walk(RIGHT, 12);
        Phone.walk(UP, 2);
        Phone.walk(RIGHT, 1);
        at(hero, 13, 10);                    // the decoration on (14,10)
        // The villager (sprite 1) has left pixel spot (208,64), tile (13,3), during the frames
        // walked, so it moves on its own.
        assertTrue(villager.posX != 208 || villager.posY != 64);
    }

    @Test
    public void talkToTheElderAndChoose() {
        Phone.newGame();
        // The amount appears in the elder's first line, which proves the text is filled in from
        // GameState.money.
        GameState.money = 250;
        // From (5,5), two steps left and three down end on (3,7) facing down; the third step is
        // blocked by the elder on (3,8).
        Phone.walk(LEFT, 2);
        Phone.walk(DOWN, 3);
        Phone.key(OK);
        assertEquals("村长", s().dialogSpeaker);
        assertEquals("你有250两银子。要听听村子的事吗？", String.join("", s().dialogLines));
        Phone.key(OK);
        // The choice opens one frame after the dialogue closes.
        Phone.frames(1);
        assertNull(s().dialogLines);
        assertArrayEquals(new String[]{"听", "不听"}, s().choiceOptions);
        Phone.key(DOWN);
        assertEquals(1, s().cursor);
        Phone.key(OK);
        // The picked index reaches GameScreen.choice a frame later; option 1 takes the branch that
        // leaves flag 20 at 0.
        Phone.frames(1);
        assertEquals(1, GameScreen.choice);
        assertEquals(Arrays.asList("那就下次吧。"), settle(0).subList(0, 1));
        assertEquals(0, GameData.eventFlags[20]);

        // The hero still faces the elder, so OK talks again. This time settle(0) takes option 0,
        // the answer is the second text shown, and flag 20 becomes 1.
        Phone.key(OK);
        assertEquals("村南的守卫最近很不安。", settle(0).get(1));
        assertEquals(1, GameData.eventFlags[20]);
        // On a third talk the third text shown carries the count 2, so the script keeps a tally
        // across talks.
        Phone.key(OK);
        assertEquals("你已经问过2次了。", settle(0).get(2));
    }

    @Test
    public void cutsceneRunsToItsEnd() {
        Phone.newGame();
        // Six steps right and nine down end on (11,14); the step left enters the cutscene's area
        // and takes control from the player at once.
        Phone.walk(RIGHT, 6);
        Phone.walk(DOWN, 9);
        Phone.walk(LEFT, 1);
        assertFalse(GameData.controlEnabled);
        assertEquals(Arrays.asList("远处传来一声巨响", "循环3次"), settle(0));
        at(Phone.hero(), 11, 14);            // stepped back beside the merchant's walk
        at(npc(3), 16, 5);
        at(npc(6), 16, 14);
        assertEquals(3, npc(6).facing);
        // The script cleared decoration [0][3] and wrote new start data into npcInitPos[1]. It
        // also ran a three-pass loop that leaves temp at 3, and flag 3 marks the scene as played.
        assertEquals(0, Screen.decorations[0][3]);
        assertArrayEquals(new short[]{80, 176, 2}, GameData.npcInitPos[1]);
        assertEquals(3, GameData.temp);
        assertTrue(GameData.controlEnabled);
        assertEquals(1, GameData.eventFlags[3]);

        Phone.walk(LEFT, 1);                 // back into the area: done, it stays quiet
        assertTrue(GameData.controlEnabled);
        assertFalse(event("cutscene").triggered);
        // Reloading scene 0 places sprite 2 at (80,176) from npcInitPos[1], so that table is
        // indexed one below the sprite index.
        SceneLoader.load(0);
        assertEquals(80, npc(2).posX);
        assertEquals(176, npc(2).posY);
    }

    @Test
    public void sceneChangeThereAndBack() {
        toScene1();
        assertEquals(1, GameState.sceneId);
        // The hero arrives on (5,1) of scene 1 facing down; going back through the top returns him
        // to the exit tile facing up.
        at(Phone.hero(), 5, 1);
        assertEquals(2, Phone.hero().facing);
        // Screen pixel (200,300) must be black.
        assertEquals(0, s().getFrame().getRGB(200, 300) & 0xffffff);   // outside the room: plain, not scene 0
        Phone.walk(UP, 1);
        assertEquals(0, GameState.sceneId);
        at(Phone.hero(), 10, 21);
        assertEquals(0, Phone.hero().facing);
    }

    @Test
    public void donghuaStartsStoryBattleTwo() {
        toScene1();
        Phone.walk(DOWN, 1);
        Phone.walk(LEFT, 2);
        Phone.walk(DOWN, 3);
        Phone.key(OK);
        assertEquals("祭使，请指教。", String.join("", s().dialogLines));
        Phone.key(OK);
        // Three frames let the script start the story battle once the dialogue closes.
        Phone.frames(3);
        assertEquals(GameScreen.SCREEN_BATTLE, GameScreen.screen);
        assertEquals("东方羽", GameState.battle.playerUnits[0].name);
        assertEquals(0, GameState.playerIndex);    // the map's hero stays sprite 0
    }

    /** From a new game to the guard on (10,17), his choice open. */
    private static void talkToGuard() {
        Phone.newGame();
        Phone.walk(RIGHT, 6);
        Phone.walk(DOWN, 13);
        Phone.walk(LEFT, 1);
        Phone.key(OK);
    }

    @Test
    public void guardsFightIsWonWithRewardsThenHeSaysSo() {
        talkToGuard();
        Phone.key(OK);                       // 战斗
        Phone.frames(3);
        assertEquals(GameScreen.SCREEN_BATTLE, GameScreen.screen);
        List<String> pages = new ArrayList<>();
        // Each pass presses one key, up to 4000 presses. pages keeps each new message block once
        // and skips repeats of the last block while it stays on screen.
        for (int i = 0; i < 4000 && GameScreen.screen == GameScreen.SCREEN_BATTLE; i++) {
            String[] m = GameState.battle.messages;
            if (m != null && (pages.isEmpty() || !pages.get(pages.size() - 1).equals(String.join("/", m)))) {
                pages.add(String.join("/", m));
            }
            Phone.key(pages.isEmpty() && !Battle.autoBattle ? 57 : OK);   // the heroes fight by themselves
        }
        // The first page recorded must be the victory page with its rewards.
        assertTrue(pages.toString(), !pages.isEmpty() && pages.get(0).startsWith("战斗胜利/获得历练"));
        Phone.frames(3);
        // nextScreen 1 marks the battle as won, and the guard's script resumes with its next line
        // on the map.
        assertEquals(1, Battle.nextScreen);
        assertEquals("你赢了。", String.join("", s().dialogLines));
    }

    @Test
    public void guardsBattleBlockTalksHoldsTheFightAndBreaksItAsWon() {
        talkToGuard();
        // Set beforehand, so the later check shows the battle left the menu cursor alone while the
        // block held it.
        Battle.menuCursor = 0;
        // Two presses down move the guard's choice to option 2.
        Phone.key(DOWN);
        Phone.key(DOWN);
        Phone.key(OK);                       // 过招
        // Waits up to ten frames for the battle to open and its scripted block to show the guard's
        // line.
        for (int i = 0; i < 10 && s().dialogLines == null; i++) {
            Phone.frames(1);
        }
        assertEquals(GameScreen.SCREEN_BATTLE, GameScreen.screen);
        assertEquals("守卫:看招！", s().dialogSpeaker + ":" + String.join("", s().dialogLines));
        // storyMode holds the battle while the block's dialogue is up, and the OK that closes the
        // dialogue releases it.
        assertTrue(Battle.storyMode);
        assertEquals(0, Battle.menuCursor);  // held: the opening count has not started
        Phone.key(OK);
        assertFalse(Battle.storyMode);
        // Presses 57 until auto battle is on, then only steps frames, until the block speaks
        // again.
        for (int i = 0; i < 4000 && s().dialogLines == null; i++) {
            if (Battle.autoBattle) {
                Phone.frames(1);
            } else {
                Phone.key(57);               // the heroes fight by themselves
            }
        }
        assertEquals("好了，不打了。", String.join("", s().dialogLines));
        // roundCount 1 shows the block broke the fight off after the first round; nextScreen 1
        // shows it ended as won.
        assertEquals(1, Battle.roundCount);
        Phone.key(OK);
        Phone.frames(3);
        assertEquals(1, Battle.nextScreen);
        assertEquals(GameScreen.SCREEN_MAP, GameScreen.screen);
        assertEquals("你赢了。", String.join("", s().dialogLines));   // the guard's script goes on
    }

    @Test
    public void aBattleBlockDoesNotRunOnTheMap() {
        Phone.newGame();
        // Five idle frames after a new game must open no dialogue and leave storyMode off.
        Phone.frames(5);
        assertNull(s().dialogLines);
        assertFalse(Battle.storyMode);
    }

    @Test
    public void hermitsFirstOptionIsGameOverThenMenu() {
        toScene1();
        Phone.walk(DOWN, 6);
        Phone.key(OK);
        // The hermit stands six steps below the arrival tile; option 0 of his choice ends the
        // game.
        assertArrayEquals(new String[]{"跳下悬崖", "算了"}, s().choiceOptions);
        Phone.key(OK);
        Phone.frames(1);
        assertEquals(GameScreen.SCREEN_GAME_OVER, GameScreen.screen);
        // The game-over screen holds for 60 frames: it is still shown after 1 + 59 frames and
        // replaced by the menu on the next one.
        Phone.frames(59);
        assertEquals(GameScreen.SCREEN_GAME_OVER, GameScreen.screen);
        Phone.frames(1);
        assertEquals(GameScreen.SCREEN_MENU, GameScreen.screen);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void scriptRunsOneCommandAFrameThroughNestedBlocks() {
        Phone.newGame();
        // temp is 1 and flag 151 is 0, so the inner else sets flag 152 to temp*10 = 10. The loop
        // raises temp from 1 to 5. The sync block sets flags 153 and 154 together. complete 1 sets
        // flag 150, the script's id, and ends the script.
        EventScript e = script(150,
                "set temp,1",
                "if temp=1",
                "if event[151]=1",
                "set event[152],9",
                "else",
                "set event[152],temp*10",
                "endIf",
                "else",
                "set event[152],99",
                "endIf",
                "loop temp<5",
                "set temp,temp+1",
                "endLoop",
                "sync",
                "set event[153],temp",
                "set event[154],2",
                "endSync",
                "complete 1");
        // The first update runs only the first command, so flag 152 is still 0.
        e.update();
        assertEquals(1, GameData.temp);
        assertEquals(0, GameData.eventFlags[152]);
        // Steps until flag 153 appears, at most 40 updates; 154 must already be set by the same
        // update.
        for (int i = 0; i < 40 && GameData.eventFlags[153] == 0; i++) {
            e.update();
        }
        assertEquals(2, GameData.eventFlags[154]);   // side by side with 153
        // Five further updates are enough to reach complete and clear triggered.
        for (int i = 0; i < 5; i++) {
            e.update();
        }
        assertEquals(10, GameData.eventFlags[152]);
        assertEquals(5, GameData.temp);
        assertEquals(5, GameData.eventFlags[153]);
        assertEquals(1, GameData.eventFlags[150]);
        assertFalse(e.triggered);
    }

    @Test
    public void conditionsAndExpressions() {
        Phone.newGame();
        assertFalse(EventScript.evalBool("false&false@true"));   // a&(b@c): no precedence
        assertTrue(EventScript.evalBool("!(true&false)"));
        assertFalse(EventScript.evalBool("!(1=1)"));
        assertTrue(EventScript.evalBool("!!(1=1)"));
        assertTrue(EventScript.evalBool("!false&(1<2@2<1)"));
        GameData.eventFlags[3] = 2;
        // ~ tests inequality, so with flag 3 at 2 all three comparisons hold.
        assertTrue(EventScript.evalBool("event[3]=2&event[3]~1&3>event[3]"));
        // Arithmetic also groups from the right: 10-2-3 is 10-(2-3) = 11, and 2*3+4 is 2*(3+4) =
        // 14.
        assertEquals(11, calc("10-2-3"));
        assertEquals(14, calc("2*3+4"));
        // ^ negates: ^(2+3) is -5, and ^(2)+3 is -2+3 = 1.
        assertEquals(-5, calc("^(2+3)"));
        assertEquals(-4, calc("^5+1"));      // the sign stays with the first value
        assertEquals(1, calc("^(2)+3"));
    }

    @Test
    public void splitDropsEmptiesAndCarriageReturns() {
        // Empty pieces between separators are dropped and a trailing \r is removed, so CRLF text
        // splits like plain lines; an empty input gives no pieces.
        assertArrayEquals(new String[]{"a", "b"}, EventScript.split("a,,b", ","));
        assertArrayEquals(new String[]{"row #", "row ."}, EventScript.split("row #\r\nrow .\r\n", "\n"));
        assertEquals(0, EventScript.split("", ",").length);
    }

    @Test
    public void spriteMovesEndAndAdvanceTheirScript() {
        Phone.newGame();
        NpcSprite hero = Phone.hero();
        NpcSprite merchant = npc(3);
        hero.setPosition(16, 32, 0);                 // (1,1) facing the wall
        // The hero's blocked step comes before set temp,7; then sprite 3 moves to pixel (224,112),
        // tile (14,6), and temp becomes 8 once it arrives.
        EventScript e = script(-1, "step 0,false,1,false", "set temp,7", "move 3,224,112", "set temp,8");
        // The script and both sprites are updated by hand each frame, up to 60 frames, since
        // nothing else runs them here.
        for (int i = 0; i < 60 && GameData.temp != 8; i++) {
            e.update();
            hero.update();
            merchant.update();
            // The merchant starts at y 144 and finishes x before changing y, so on every frame
            // either x is already 224 or y is still 144.
            assertTrue("x first", merchant.posX == 224 || merchant.posY == 144);
            if (i == 4) {
                assertEquals(7, GameData.temp);      // the blocked step ended
            }
        }
        at(hero, 1, 1);
        at(merchant, 14, 6);
        assertEquals(8, GameData.temp);
    }

    @Test
    public void anActionWithNoRowPlaysRowZerosLength() {
        Phone.newGame();
        NpcSprite chest = npc(4);
        // The animation table is static and shared by every sprite of this type, so the removed
        // row is put back in finally for later tests.
        byte[][][] rows = SpriteTable.animations[chest.spriteType];
        byte[][] opening = rows[7];
        rows[7] = null;
        try {
            // With row 7 null the action plays row 0's frames, and updating row 0's length times
            // brings animFrame back to 0.
            chest.setAction(7);
            for (int i = 0; i < rows[0].length; i++) {
                chest.update();
            }
            assertEquals(0, chest.animFrame);    // one cycle of row 0's four frames
        } finally {
            rows[7] = opening;
        }
    }

    @Test
    public void pointInsideOnEdgeOutside() {
        // Boxes are half open: the left and top edges at 0 count as inside, the right and bottom
        // at 10 do not, and -1 lies outside.
        assertTrue(Geometry.intersects(5, 5, 0, 0, 0, 0, 10, 10));
        assertTrue(Geometry.intersects(0, 0, 0, 0, 0, 0, 10, 10));
        assertFalse(Geometry.intersects(10, 5, 0, 0, 0, 0, 10, 10));
        assertFalse(Geometry.intersects(5, 10, 0, 0, 0, 0, 10, 10));
        assertFalse(Geometry.intersects(-1, 5, 0, 0, 0, 0, 10, 10));
    }
}
