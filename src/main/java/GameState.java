/*
 * Holds the whole game state in static fields. newGame rebuilds the heroes and the skill and goods
 * tables, and clears the inventory, money and script memory. A scene change goes through
 * spawnParty, which stages the position, then setScene; a battle goes through initEnemies, then
 * startBattle. Shared timers are counted down each frame: flashTime by paint, shakeTime by
 * updateCamera, effectTimer by tickGame. The single instance game carries the camera listener and
 * the battle effect calls, which set effectTimer and, when it runs out, let Battle.phaseTimer
 * advance.
 */
import java.util.Random;

/**
 * The world: the party, the goods, the current scene with its sprites and events, the camera and
 * the screen effects. One instance, game, is handed to the classes that keep a reference.
 */
public final class GameState {
    static GameState game;
    static Character[] heroes;
    static Action[] skills;
    static PlayerProfile[] itemsA;
    static PlayerProfile[] itemsB;
    /** Inventory slots {count, kind (0 item, 1 equipment), id}. */
    static byte[][] inventory;
    static int inventorySize = 16;
    static int money;
    static Screen mapData;
    static NpcSprite[] sprites;
    static EventScript[] events;
    /**
     * Index into sprites of the sprite the player controls; the camera and the key handlers use
     * it.
     */
    static byte playerIndex;
    static byte[] team = {0};
    static int teamIndex;
    static byte[] enemies;
    static int sceneId = -1;
    /**
     * newGame sets this to game; its listener is the script waiting for the view to reach its
     * target.
     */
    static GameState camera;
    /**
     * The target centre, used only while cameraFixed; otherwise the view follows the player's
     * sprite.
     */
    static int cameraX;
    static int cameraY;
    static boolean cameraFixed;
    EventScript listener;
    String listenerTag;
    static boolean musicOn = true;
    static boolean showGame = true;
    static boolean screenFlash;
    static boolean stopBomb;
    /**
     * Frames of shake left, counted down in updateCamera.
     */
    static int shakeTime;
    static int flashTime;
    static int flashColor;
    static boolean inBattle;
    static boolean mirrored;
    static Battle battle;
    /**
     * Frames left of a cast effect; while it is non-zero, castEffect and applyGlobalEffect add
     * nothing.
     */
    static int effectTimer;
    static Random random = new Random();
    /** Effect offsets from a unit's position for each facing frame: x row, then y row. */
    static short[][] hitOffsets = {
            {-14, -14, -16, -16, 14, 10, 12, 14, 16, 18, 20, -10, -12, 16, 18},
            {-20, -20, -22, -22, -18, -20, -20, -22, -24, -24, -20, -26, -24, -18, -16}};
    /** Enemy groups by initEmy number; 0-2 are the story battles' groups. */
    static byte[][] enemyGroups = {{9}, {10}, {11}, {5, 6}, {6, 7, 5}, {7, 7}};
    static int pendingX;
    static int pendingY;
    static int pendingDir;

    /** Starts a new game: the party at level one, nothing owned, no flags. */
    public static void newGame() {
        game = new GameState();
        camera = game;
        // The skill and goods tables are rebuilt for each new game or load, together with five
        // heroes at full hp and mp.
        skills = SpriteTable.buildSkills(game);
        itemsA = SpriteTable.buildEquipment(game);
        itemsB = SpriteTable.buildItems(game);
        heroes = new Character[5];
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new Character(game);
            heroes[i].loadUnit((byte) i);
            heroes[i].initStats();
            heroes[i].hp = heroes[i].maxHp;
            heroes[i].mp = heroes[i].maxMp;
        }
        inventory = new byte[inventorySize][3];
        money = 0;
        team = new byte[]{0};
        playerIndex = 0;
        // Fresh zeroed arrays of the same sizes, which load relies on when it reads the save back.
        GameData.eventFlags = new short[GameData.eventFlags.length];
        GameData.npcInitPos = new short[GameData.npcInitPos.length][3];
        GameData.temp = 0;
        GameData.isRest = 0;
        GameData.controlEnabled = true;
        Battle.storyId = -1;
        sceneId = -1;
    }

    /** The camera: the script goes on once the view has reached its target. */
    final void setListener(EventScript script, String tag) {
        listener = script;
        listenerTag = tag;
    }

    /** Moves the view toward the camera target, 8 px a frame, and shakes it while shakeTime runs. */
    static void updateCamera() {
        // The view's top-left is the target minus half the screen; when not fixed, the target is
        // the player's sprite offset by +8, -8.
        int tx = cameraX - Screen.SCREEN_WIDTH / 2;
        int ty = cameraY - Screen.SCREEN_HEIGHT / 2;
        if (!cameraFixed) {
            tx = sprites[playerIndex].posX + 8 - Screen.SCREEN_WIDTH / 2;
            ty = sprites[playerIndex].posY - 8 - Screen.SCREEN_HEIGHT / 2;
        }
        // Clamped so the view never passes the map's edge; a map smaller than the screen gives 0,
        // because max is applied last.
        tx = Math.max(0, Math.min(tx, mapData.width * Screen.tileSize - Screen.SCREEN_WIDTH));
        ty = Math.max(0, Math.min(ty, mapData.height * Screen.tileSize - Screen.SCREEN_HEIGHT));
        // A negative camera means there is no previous position, so the view jumps. Otherwise each
        // axis moves at most 8 px a frame: from 100 toward 130 it goes 108, 116, 124, 130.
        int x = mapData.cameraX < 0 ? tx : mapData.cameraX + Math.max(-8, Math.min(8, tx - mapData.cameraX));
        int y = mapData.cameraY < 0 ? ty : mapData.cameraY + Math.max(-8, Math.min(8, ty - mapData.cameraY));
        mapData.cameraX = x;
        mapData.cameraY = y;
        // The listener fires once, on the first frame the unshaken view is on target. It is
        // cleared before advance, so advance may set a new one.
        if (x == tx && y == ty && camera.listener != null) {
            EventScript script = camera.listener;
            camera.listener = null;
            script.advance(camera.listenerTag);
        }
        // The shake is added after cameraX and cameraY are stored, so only the drawn view jitters,
        // by -3..3 px, and scrolling is unaffected.
        if (shakeTime > 0) {
            shakeTime--;
            x += randomRange(-3, 3);
            y += randomRange(-3, 3);
        }
        Screen.setView(x, y);
    }

    static void pauseMusic() {
        MusicPlayer.stop();
    }

    static void showDialog(int speakerId, int unused, int faceOrDuration, String speaker, String text, boolean inBattle) {
        GameScreen.instance.openDialog(speakerId, speaker, text, inBattle);
    }

    static void showChoice(String[] options, boolean cancelable) {
        GameScreen.instance.openChoice(options, cancelable);
    }

    /** The unit whose name this is, or -1. */
    static int findUnitId(String name) {
        for (int i = 0; i < SpriteTable.unitNames.length; i++) {
            if (SpriteTable.unitNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static void learnSkill(Character ch, int skillId) {
        if (!canLearn(ch, skillId)) {
            return;
        }
        // A known skill is ignored; otherwise the list is copied into an array one longer with the
        // new skill last.
        byte[] list = new byte[ch.skills == null ? 1 : ch.skills.length + 1];
        for (int i = 0; i < list.length - 1; i++) {
            list[i] = ch.skills[i];
        }
        list[list.length - 1] = (byte) skillId;
        ch.skills = list;
    }

    /** True while the unit may still learn the skill, that is, does not know it yet. */
    static boolean canLearn(Character ch, int skillId) {
        for (int i = 0; ch.skills != null && i < ch.skills.length; i++) {
            if (ch.skills[i] == skillId) {
                return false;
            }
        }
        return true;
    }

    /** Where the party stands when the next scene loads. */
    static void spawnParty(int x, int y, int dir, boolean keepMusic) {
        // Nothing moves here; setScene places the player's sprite at these values after the scene
        // loads.
        pendingX = x;
        pendingY = y;
        pendingDir = dir;
    }

    /** Loads the scene and places the party where spawnParty said. */
    static void setScene(int sceneId) {
        EventScript.sceneSet = false;
        SceneLoader.load(sceneId);
        // The position is applied after load, because the load builds the sprites array.
        sprites[playerIndex].setPosition(pendingX, pendingY, pendingDir);
        // A camera of -1 makes the next updateCamera jump to the player instead of scrolling.
        mapData.cameraX = -1;
        mapData.cameraY = -1;
        GameScreen.setScreen(GameScreen.SCREEN_MAP);
    }

    /** Starts the battle that setTeam, initEmy and setBattle prepared, with the scene's battle block of its story id. */
    static void startBattle(boolean canFlee, boolean unused) {
        // The canFlee flag is stored in Battle.cursorWrap.
        Battle.cursorWrap = canFlee;
        battle = new Battle(game);
        battle.setupTeams(team, enemies);
        // Every block is checked with no early exit, so the last block whose event name equals the
        // story id as text becomes the battle's script.
        for (int i = 0; i < SceneLoader.battleBlocks.length; i++) {
            EventScript script = new EventScript(SceneLoader.battleBlocks[i]);
            if (script.eventName.equals(String.valueOf(Battle.storyId))) {
                battle.script = script;
            }
        }
        // The battle draws from the view origin.
        Screen.setView(0, 0);
        GameScreen.setScreen(GameScreen.SCREEN_BATTLE);
    }

    static void initEnemies(int group) {
        // The group indexes enemyGroups directly, so a group outside 0..5 throws.
        enemies = enemyGroups[group];
    }

    static void gameOver() {
        GameScreen.setScreen(GameScreen.SCREEN_GAME_OVER);
    }

    static void refreshAll() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].hp = heroes[i].maxHp;
            heroes[i].mp = heroes[i].maxMp;
        }
    }

    static void addMoney(int amount) {
        // Money never drops below zero: 30 plus -50 leaves 0.
        money = Math.max(0, money + amount);
    }

    /** Adds to the slot already holding the goods, else to the first empty one; false when full. */
    static boolean addGoods(int kind, int id, int count) {
        int free = -1;
        // The scan runs from the last slot down, so free ends on the lowest-numbered empty slot,
        // while an existing stack anywhere is used first. Stacks cap at 99 and the excess is lost:
        // 95 + 10 gives 99.
        for (int i = inventorySize - 1; i >= 0; i--) {
            if (inventory[i][0] != 0 && inventory[i][1] == kind && inventory[i][2] == id) {
                inventory[i][0] = (byte) Math.min(99, inventory[i][0] + count);
                return true;
            }
            if (inventory[i][0] == 0) {
                free = i;
            }
        }
        if (free == -1) {
            return false;
        }
        inventory[free] = new byte[]{(byte) Math.min(99, count), (byte) kind, (byte) id};
        return true;
    }

    static void addItem(int id, int count) {
        addGoods(0, id, count);
    }

    static void addEquip(int id) {
        addGoods(1, id, 1);
    }

    /** Takes count goods from an inventory slot; an emptied slot is cleared. */
    final void useItem(int slot, int count, byte kind, boolean unused) {
        // A count larger than the slot holds takes it to zero or below; any non-positive count
        // resets the row to {0, 0, 0}, which every list reads as empty.
        inventory[slot][0] -= count;
        if (inventory[slot][0] <= 0) {
            inventory[slot] = new byte[3];
        }
    }

    /** A skill's cost. */
    final void onSkillUsed(Character ch, Action skill) {
        // No check is made here; drawCharacterPanel's canUse is where affordability is worked out.
        ch.mp -= skill.mpCost;
        ch.rage -= skill.rageCost;
    }

    static void tickGame() {
        // Only the frame on which the countdown reaches zero calls resetEffects; at zero nothing
        // happens.
        if (effectTimer > 0 && --effectTimer == 0) {
            game.resetEffects();
        }
    }

    /** The end of a move or an effect: the battle's action goes on to its next phase. */
    final void resetEffects() {
        effectTimer = 0;
        // phaseTimer is raised by one per finished effect and never past 2.
        if (Battle.phaseTimer < 2) {
            Battle.phaseTimer++;
        }
    }

    /** A spell's particles on each target; the action goes on when they are done. */
    final void castEffect(int type, Character[] targets) {
        if (effectTimer == 0) {
            // Twelve frames, and a second call while it runs adds nothing. Depth baseY + 31 sorts
            // the effect with its unit, and flip is 1 when the target faces right.
            effectTimer = 12;
            for (int i = 0; i < targets.length; i++) {
                EffectQueue.addEffect(targets[i].posX, targets[i].baseY, type, targets[i].facingLeft ? 0 : 1, targets[i].baseY + 31);
            }
        }
    }

    final void applyGlobalEffect(int type) {
        if (effectTimer == 0) {
            effectTimer = 12;
            // Placed at the centre of the view at depth 9000, above the units.
            EffectQueue.addEffect(Screen.viewX + Screen.SCREEN_WIDTH / 2, Screen.viewY + Screen.SCREEN_HEIGHT / 2, type, 0, 9000);
        }
    }

    /** Effect 1 cures poison, sleep and stun. */
    static void applyEffect(int effectId, Character ch) {
        if (effectId == 1) {
            // Status slots 2 to 4 become zeroed pairs; any other effect id does nothing.
            for (int i = 2; i <= 4; i++) {
                ch.statusEffects[i] = new short[2];
            }
        }
    }

    /** A fixed amount plus a percent of max. */
    static int damage(int amount, int max, int rate) {
        // The rate is a percent of max: damage(10, 200, 15) = 10 + 30 = 40.
        return amount + max * rate / 100;
    }

    static int expForLevel(int level) {
        // Level 3 needs 3 * 3 * 10 + 20 = 110.
        return level * level * 10 + 20;
    }

    /** A flash of the screen in rgb, one frame for each 50 of strength. */
    static void showBanner(int rgb, int strength) {
        // Strength 120 gives 2 frames; below 50 there are none, though flashColor still changes.
        flashScreen(strength / 50, rgb);
    }

    static void flashScreen(int frames, int rgb) {
        // The longer of the running and new durations wins, and the colour is always replaced.
        flashTime = Math.max(flashTime, frames);
        flashColor = rgb;
    }

    /** A streak of light across the view during a special move. */
    final void spawnSpark(int x1, int y1, int x2, int y2, int flip) {
        EffectQueue.addEffect(Screen.viewX + x1, Screen.viewY + y1, 3, flip, 9000);
        EffectQueue.addEffect(Screen.viewX + x2, Screen.viewY + y2, 3, flip, 9000);
    }

    final void shakeScreen() {
        // Ensures at least one frame of shake without shortening a longer one.
        shakeTime = Math.max(shakeTime, 1);
    }


    /** The special sword's glow. */
    final void spawnEffect(int x, int y, int depth) {
        EffectQueue.addEffect(x, y, 25, 0, depth);
    }

    final int directionIndex(int facing) {
        // Wraps a non-negative facing into the 15 offset columns, 0..14.
        return facing % hitOffsets[0].length;
    }

    /** Hero 0 holds the special sword in slot 0. */
    static boolean computeMirror() {
        // Hero 0's attribute row 0 is read as a goods row {count, kind, id}; the result is false
        // before the heroes exist.
        byte[] slot = heroes == null || heroes[0] == null ? null : heroes[0].attributeTable[0];
        return slot != null && slot[0] == 1 && (slot[2] == 5 || slot[2] == 6);
    }

    static void drawShadow(int x, int y, int w, int h, int color, int depth) {
        Painter.fillRect(x - w / 2, y - h / 2, w, h, color, depth);
    }

    /** NPC action 8: a burst at the sprite. */
    final void applyEffect(NpcSprite s) {
        EffectQueue.addEffect(s.posX + 8, s.posY - 8, 8, 0, s.posY + 31);
    }

    /** NPC action 9. */
    final void applyAltEffect(NpcSprite s) {
        EffectQueue.addEffect(s.posX + 8, s.posY - 8, 9, 0, s.posY + 31);
    }

    /** 0..n inclusive. */
    static int randomInt(int n) {
        // A non-positive n gives 0 without calling the generator.
        return n <= 0 ? 0 : random.nextInt(n + 1);
    }

    static int randomRange(int a, int b) {
        // Inclusive at both ends: (-3, 3) yields -3..3; b below a always gives a.
        return a + randomInt(b - a);
    }

    static byte indexOf(byte value, byte[] table) {
        // Returns the first matching index, or -1.
        for (int i = 0; i < table.length; i++) {
            if (table[i] == value) {
                return (byte) i;
            }
        }
        return -1;
    }

    static short findImage(String name) {
        return Painter.register(name);
    }

    /** The visible, solid sprite whose tile is at x, y, or -1. */
    static int spriteAt(int x, int y) {
        for (int i = 0; i < sprites.length; i++) {
            NpcSprite s = sprites[i];
            // Invisible or passable sprites never block; the first match in sprite order wins.
            if (s.visible && !s.passable && s.tileX == x && s.tileY == y) {
                return i;
            }
        }
        return -1;
    }
}
