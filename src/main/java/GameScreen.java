/*
 * Draws and drives every screen from one Canvas. paint counts tick and switches on the static
 * screen id to the intro, menu, map, battle, shop, save or game-over view. It then draws the
 * one-frame banner and the popup, choice and dialog boxes, and hands the queued drawing to
 * Painter.flush. keyPressed routes keys with a fixed priority: the front-end screens, then an open
 * dialog, a choice, a popup, then the active screen's handler. The screen id, popup and choice
 * result are static so scripts and battle code reach them, and save/load serialise the party,
 * flags and inventory into one record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The canvas: GameMIDlet's loop calls repaint() once a frame, which paints the current screen. Holds the
 * menus, the map screen, the battle screen's panels, the shops, the save screen and the popups.
 */
public final class GameScreen extends Canvas {
    /**
     * Negative ids are the front-end screens. paint treats every id not named in its switch as a
     * map-type screen, and keyPressed treats every id from SCREEN_SELL upward as a shop.
     */
    static final byte SCREEN_INTRO = -21;
    static final byte SCREEN_MENU = -20;
    static final byte SCREEN_EXIT = -22;
    static final byte SCREEN_CHANNEL = -23;
    static final byte SCREEN_MORE = -24;
    static final byte SCREEN_MAP = 1;
    static final byte SCREEN_SAVE = 11;
    static final byte SCREEN_BATTLE_END = 15;
    static final byte SCREEN_BATTLE = 16;
    static final byte SCREEN_GAME_OVER = 17;
    static final byte SCREEN_SELL = 34;
    static final byte SCREEN_BUY_EQUIP = 36;
    static final byte SCREEN_BUY_ITEM = 38;
    static final String[] MENU = {"新游戏", "继续游戏", "更多游戏", "退出游戏"};

    static GameScreen instance;
    /**
     * Counts painted frames; its parity makes screenFlash blink.
     */
    static int tick;
    static int stepIndex;
    static MusicPlayer sound = new MusicPlayer();
    static byte screen = SCREEN_INTRO;
    /**
     * Set by OK on the map and cleared at the end of every updateMap, so it lasts until the map
     * update that follows the press.
     */
    static boolean okPressed;
    /**
     * Index of the option picked when a choice box closes, or -1 when a cancelable one was backed
     * out of.
     */
    static int choice;
    /**
     * Percent applied to buying prices; 100 is list price. Entering battle copies it to
     * savedPriceScale, and endBattle restores it.
     */
    static int priceScale = 100;
    static short shopIndex;
    /**
     * Lines of the message box; while set it pauses map updates and, outside battle, takes keys
     * until OK or back closes it.
     */
    static String[] popup;
    /**
     * Counts down once per drawn frame, but only on the battle screen does reaching zero close the
     * popup.
     */
    static int popupTime;
    /**
     * One highlight index shared by the menu, choice box, save prompt and shop grid; openChoice
     * and toMenu reset it.
     */
    int cursor;
    String[] choiceOptions;
    boolean choiceCancelable;
    String dialogSpeaker;
    String[] dialogLines;
    boolean dialogInBattle;
    String banner;
    /** Shop: 0 the list, 1 the quantity prompt; 2 the save screen's "saved" page. */
    int stage;
    byte[][] shopStock;
    /**
     * Rows of kind 0 filled by setSellStock; the item shop screen lists them, and the battle's
     * pending purchase buys from them.
     */
    byte[][] sellStock;
    byte[][] itemRows;
    byte[] itemSlots;
    /**
     * The highlighted row of drawItemList; drawMap copies cursor into it every frame.
     */
    byte partyCursor;
    /**
     * Columns of the goods grid; a vertical key moves the shop cursor by this many rows.
     */
    int gridCols = 4;
    byte itemCursor;
    int optionCount;
    boolean canUse;
    /**
     * Quantity in the shop prompt, kept in 1..9.
     */
    byte subCursor = 1;
    /**
     * 0 selects confirm and 1 cancel in the quantity prompt.
     */
    byte detailCursor;
    /**
     * When set, the next battle frame buys subCursor units of sellStock[partyCursor] once and
     * moves the battle to state 12.
     */
    boolean actionPending;
    int savedPriceScale;
    /** The panels' border: colour and width. */
    int[] panelFrames = {0x000000, 2};

    public GameScreen() {
        // Publishes itself for the static helpers, which dereference instance, so the canvas must
        // exist before setScreen, showDialog or showChoice run.
        instance = this;
        IntroScreen.loadImages();
    }

    /**
     * Every switch restarts stage at 0, so a shop opens on its list and the save screen on its
     * question.
     */
    static void setScreen(byte id) {
        screen = id;
        instance.stage = 0;
        if (id == SCREEN_BATTLE) {
            // Remembered here so endBattle can restore any price change made during the battle.
            instance.savedPriceScale = priceScale;
        }
    }

    public void paint(Graphics g) {
        tick++;
        g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
        switch (screen) {
            // Intro and menu return early, skipping the shared banner, overlay, flush and flash
            // steps; drawMenu does its own overlay and flush.
            case SCREEN_INTRO:
                IntroScreen.render(g);
                return;
            case SCREEN_MENU:
                drawMenu(g);
                return;
            case SCREEN_EXIT:
                IntroScreen.drawExitPrompt(g);
                break;
            case SCREEN_CHANNEL:
                IntroScreen.drawChannelPrompt(g);
                break;
            case SCREEN_MORE:
                IntroScreen.drawMorePrompt(g);
                break;
            case SCREEN_BATTLE:
                // The battle only advances while no dialog is open, but it is still drawn, so the
                // field stays visible behind the box.
                if (dialogLines == null) {
                    GameState.battle.updateFrame();
                }
                // The flag is cleared before buying so the purchase happens on exactly one frame.
                if (actionPending) {
                    actionPending = false;
                    buy(sellStock[partyCursor], subCursor);
                    GameState.battle.setState((byte) 12);
                }
                // Checked again because the steps above may have left the battle screen; if they
                // did, the battle is not drawn this frame.
                if (screen == SCREEN_BATTLE) {
                    GameState.battle.drawBattle();
                }
                EffectQueue.update();
                break;
            // Teardown runs on a single frame and switches to the map or game-over screen.
            case SCREEN_BATTLE_END:
                endBattle();
                break;
            case SCREEN_GAME_OVER:
                g.setColor(0);
                g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                Painter.drawText((byte) 4, "游戏结束", Screen.viewX + 120, Screen.viewY + 160, 17, 0xffffff, 9000);
                // stage counts frames from 0, so the screen shows for 61 frames before returning
                // to the menu; OK returns sooner.
                if (++stage > 60) {
                    toMenu();
                }
                break;
            // Every other id, including the save and shop screens, steps the map and draws it
            // together with its box.
            default:
                updateMap();
                drawMap();
                break;
        }
        // The banner is cleared right after drawing, so drawTitleBanner must be called on every
        // frame that should show it.
        if (banner != null) {
            drawPanel((short) 0, panelFrames, Screen.viewX + 20, Screen.viewY + 6, 200, 22, 0x203060, 9500, false);
            Painter.drawText((byte) 4, banner, Screen.viewX + 120, Screen.viewY + 10, 17, 0xffffff, 9501);
            banner = null;
        }
        drawOverlays();
        Painter.flush(g);
        // flashTime frames of flashColor, or white on every even tick while screenFlash is on.
        // screenFlash also turns a timed flash white. It is drawn after flush, so it covers
        // everything; for example, flashTime 3 gives three frames of colour.
        if (GameState.flashTime > 0 || GameState.screenFlash && tick % 2 == 0) {
            GameState.flashTime = Math.max(0, GameState.flashTime - 1);
            g.setColor(GameState.screenFlash ? 0xffffff : GameState.flashColor);
            g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
        }
    }

    private void drawMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
        // The view is reset to the origin so the menu's fixed coordinates land on the screen.
        Screen.setView(0, 0);
        for (int i = 0; i < MENU.length; i++) {
            // Options are 30 px apart from y 120; the cursor's option is yellow.
            Painter.drawText((byte) 4, MENU[i], 120, 120 + i * 30, 17, i == cursor ? 0xffff00 : 0xffffff, 10);
        }
        drawOverlays();
        Painter.flush(g);
    }

    private static void toMenu() {
        setScreen(SCREEN_MENU);
        instance.cursor = 0;
        MusicPlayer.play(0, -1);
    }

    /** Steps the map: scripts (unless a box is open or a wait runs), sprites and the camera. */
    private void updateMap() {
        // Any open box freezes scripts and sprites, but the camera below still runs.
        boolean paused = dialogLines != null || choiceOptions != null || popup != null;
        if (!paused) {
            // A script wait uses up frames before any event updates.
            if (EventScript.waitFrames > 0) {
                EventScript.waitFrames--;
            } else {
                EventScript[] events = GameState.events;
                boolean running = false;
                // The loop stops early if an event replaced GameState.events by loading a scene or
                // left the map screen, so events of a discarded scene are not updated.
                for (int i = 0; i < events.length && events == GameState.events && screen == SCREEN_MAP; i++) {
                    events[i].update();
                    running |= events[i].triggered;
                }
                // Music restarts on the first frame where no event reports triggered, after it had
                // been turned off.
                if (!running && !GameState.musicOn) {
                    GameState.musicOn = true;
                    MusicPlayer.start();
                }
            }
            for (int i = 0; i < GameState.sprites.length; i++) {
                GameState.sprites[i].update();
            }
        }
        if (screen == SCREEN_MAP) {
            GameState.updateCamera();
        }
        // Cleared whether or not the map was paused, so a press is seen by at most one update.
        okPressed = false;
    }

    private void drawMap() {
        // Only the map, save and shop screens draw the world.
        if (screen != SCREEN_MAP && screen != SCREEN_SAVE && screen < SCREEN_SELL) {
            return;
        }
        // The black fill at depth -2000 lies beneath the map and sprites.
        Painter.fillRect(Screen.viewX, Screen.viewY, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, 0, -2000);
        if (GameState.showGame) {
            GameState.mapData.draw();
            for (int i = 0; i < GameState.sprites.length; i++) {
                GameState.sprites[i].draw();
            }
            EffectQueue.update();
        }
        if (screen == SCREEN_SAVE) {
            String[] lines = stage == 2 ? new String[]{"已保存", "", "返回"} : new String[]{"保存游戏吗？", "确定", "取消"};
            drawBox(lines, 60, 120, 120, stage == 2 ? 2 : 1 + cursor);
        } else if (screen >= SCREEN_SELL) {
            // The grid highlights partyCursor, so this makes it follow the shop's cursor.
            partyCursor = (byte) cursor;
            drawShopGrid(Screen.viewX, Screen.viewY, shopRows(), 800);
            if (stage == 1) {
                drawSellPrompt(Screen.viewX, Screen.viewY, 810);
            }
        }
    }

    /** The rows the open shop lists: {available or count, kind, id}. */
    private byte[][] shopRows() {
        // SCREEN_SELL lists the party's own inventory, which is why sell treats cursor as an
        // inventory slot.
        return screen == SCREEN_BUY_EQUIP ? shopStock : screen == SCREEN_BUY_ITEM ? sellStock : GameState.inventory;
    }

    private void drawOverlays() {
        if (popup != null) {
            drawBox(popup, 30, 130, 180, -1);
            // Off the battle screen the counter only runs down, and those popups wait for a key in
            // keyPressed.
            if (--popupTime <= 0 && screen == SCREEN_BATTLE) {
                popup = null;
            }
        }
        if (choiceOptions != null) {
            drawBox(choiceOptions, 50, 120, 140, cursor);
        }
        if (dialogLines != null) {
            // The speaker's name becomes the first line, followed by the wrapped text.
            String[] lines = new String[dialogLines.length + 1];
            lines[0] = dialogSpeaker + ":";
            System.arraycopy(dialogLines, 0, lines, 1, dialogLines.length);
            drawBox(lines, 8, 220, 224, -1);
        }
    }

    /** A panel of text lines at screen x, y; line highlight is drawn in yellow. */
    private void drawBox(String[] lines, int x, int y, int w, int highlight) {
        // Height is 18 px per line plus 8; three lines make a 62 px box. Coordinates are relative
        // to the view, and highlight -1 marks no line.
        int h = lines.length * 18 + 8;
        drawPanel((short) 0, panelFrames, Screen.viewX + x, Screen.viewY + y, w, h, 0x102040, 9700, false);
        for (int i = 0; i < lines.length; i++) {
            Painter.drawText((byte) 4, lines[i], Screen.viewX + x + 6, Screen.viewY + y + 5 + i * 18, 20, i == highlight ? 0xffff00 : 0xffffff, 9701);
        }
    }

    public void keyPressed(int key) {
        // Each action has several key codes; 53, 50, 56, 52 and 54 are the number keys 5, 2, 8, 4
        // and 6.
        boolean ok = key == -5 || key == 53 || key == -6;
        boolean back = key == -7 || key == -11;
        int vertical = key == -1 || key == 50 ? -1 : key == -2 || key == 56 ? 1 : 0;
        int horizontal = key == -3 || key == 52 ? -1 : key == -4 || key == 54 ? 1 : 0;
        if (screen == SCREEN_INTRO) {
            IntroScreen.handleKey(key);
        } else if (screen == SCREEN_MENU) {
            // On the menu a popup closes on OK or back without choosing anything.
            if (popup != null) {
                popup = ok || back ? null : popup;
            } else if (vertical != 0) {
                cursor = (cursor + vertical + MENU.length) % MENU.length;
            } else if (ok) {
                chooseMenu();
            }
        } else if (screen == SCREEN_EXIT) {
            // Only these two codes act on the exit prompt; every other key is ignored.
            if (key == -6) {
                setScreen(SCREEN_CHANNEL);
            } else if (key == -7) {
                setScreen(SCREEN_MENU);
            }
        } else if (screen == SCREEN_CHANNEL) {
            if (key == -6) {
                GameMIDlet.instance.openChannelUrl();
            }
            // Either code ends the app after the channel prompt, and -6 opens the channel URL
            // first.
            if (key == -6 || key == -7) {
                MusicPlayer.release();
                GameMIDlet.releaseInstance();
            }
        } else if (screen == SCREEN_MORE) {
            if (key == -5 || key == 53) {
                GameMIDlet.instance.openChannelUrl();
            } else if (back) {
                setScreen(SCREEN_MENU);
            }
        } else if (dialogLines != null) {
            if (ok) {
                dialogLines = null;
                if (dialogInBattle) {
                    Battle.eventStep++;
                }
            }
        } else if (choiceOptions != null) {
            if (vertical != 0) {
                cursor = (cursor + vertical + choiceOptions.length) % choiceOptions.length;
            } else if (ok || back && choiceCancelable) {
                choice = ok ? cursor : -1;
                choiceOptions = null;
            }
        } else if (popup != null && screen != SCREEN_BATTLE) {
            popup = ok || back ? null : popup;
        } else if (screen == SCREEN_BATTLE) {
            GameState.battle.handleKey(key);
        } else if (screen == SCREEN_SAVE) {
            saveKey(ok, back, vertical);
        } else if (screen >= SCREEN_SELL) {
            shopKey(ok, back, vertical, horizontal);
        } else if (screen == SCREEN_MAP && GameData.controlEnabled) {
            if (ok) {
                okPressed = true;
            } else {
                GameState.sprites[GameState.playerIndex].onKey(key);
            }
        } else if (screen == SCREEN_GAME_OVER && ok) {
            toMenu();
        }
    }

    public void keyReleased(int key) {
        // Any release asks the player's sprite to stop; the null check covers releases before any
        // scene has loaded.
        if (screen == SCREEN_MAP && GameState.sprites != null) {
            GameState.sprites[GameState.playerIndex].requestStop();
        }
    }

    private void chooseMenu() {
        switch (cursor) {
            case 0:
                // All game state is reset before scene 0 loads.
                GameState.newGame();
                SceneLoader.load(0);
                setScreen(SCREEN_MAP);
                break;
            case 1:
                // A failed load stays on the menu and shows a popup instead.
                if (!load()) {
                    showMessage(new String[]{"没有存档"});
                }
                break;
            case 2:
                setScreen(SCREEN_MORE);
                break;
            default:
                setScreen(SCREEN_EXIT);
                break;
        }
    }

    /** Screen 15: 0 game over, otherwise back to the map. */
    private void endBattle() {
        GameState.inBattle = false;
        Battle.storyMode = false;
        // Restores the price scale saved when the battle began, then frees the battle and any
        // effects still queued.
        priceScale = savedPriceScale;
        GameState.battle.release();
        EffectQueue.clear();
        if (Battle.nextScreen == 0) {
            GameState.gameOver();
        } else {
            // A camera of -1 makes updateCamera jump straight to its target instead of scrolling
            // from the battle's view.
            GameState.mapData.cameraX = -1;
            GameState.mapData.cameraY = -1;
            setScreen(SCREEN_MAP);
            // Map music restarts from the beginning after the battle's music is released.
            MusicPlayer.release();
            MusicPlayer.play(0, -1);
        }
    }

    void openDialog(int speakerId, String speaker, String text, boolean inBattle) {
        dialogSpeaker = speaker;
        // Text is cut into 12-character lines: 30 characters give lines of 12, 12 and 6.
        dialogLines = wrapText(text, 12);
        dialogInBattle = inBattle;
    }

    void openChoice(String[] options, boolean cancelable) {
        choiceOptions = options;
        choiceCancelable = cancelable;
        // The highlight starts on the first option every time a choice opens.
        cursor = 0;
    }

    static void showMessage(String[] lines) {
        popup = lines;
        // The 20 frames only count on the battle screen; elsewhere the popup stays until a key
        // closes it.
        popupTime = 20;
    }

    static void showPopup(String[] lines) {
        showMessage(lines);
    }

    /** Cuts text into lines of at most n characters. */
    static String[] wrapText(String text, int n) {
        // The line count is length / n rounded up, and never below one. With 25 characters and n
        // 12, that gives 3 lines of 12, 12 and 1 characters, because substring bounds are clamped
        // to the length.
        String[] lines = new String[Math.max(1, (text.length() + n - 1) / n)];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = text.substring(Math.min(text.length(), i * n), Math.min(text.length(), i * n + n));
        }
        return lines;
    }

    void setShopStock(byte[] ids) {
        // Kind 1 marks these rows as equipment, which goods looks up in itemsA.
        shopStock = stockRows(ids, 1);
    }

    void setSellStock(byte[] ids) {
        // Kind 0 marks these rows as items, which goods looks up in itemsB.
        sellStock = stockRows(ids, 0);
    }

    private static byte[][] stockRows(byte[] ids, int kind) {
        // At least inventorySize rows, so the grid is as big as the inventory. Unfilled rows stay
        // {0, 0, 0}, which the grid draws empty and OK refuses; listed rows have count 1, meaning
        // available.
        byte[][] rows = new byte[Math.max(ids.length, GameState.inventorySize)][3];
        for (int i = 0; i < ids.length; i++) {
            rows[i] = new byte[]{1, (byte) kind, ids[i]};
        }
        return rows;
    }

    private static PlayerProfile goods(byte[] row) {
        // Kind 1 reads itemsA, and any other kind reads itemsB.
        return (row[1] == 1 ? GameState.itemsA : GameState.itemsB)[row[2]];
    }

    /** Buys count of a stock row at priceScale; too little money is refused and changes nothing. */
    static boolean buy(byte[] row, int count) {
        // Scaling is applied to the unit price with integer division before multiplying: price 15
        // at scale 90 gives 1350 / 100 = 13 each, so 3 cost 39.
        int total = goods(row).price * priceScale / 100 * count;
        if (GameState.money < total) {
            showMessage(new String[]{"金钱不足"});
            return false;
        }
        // Money is taken once for the total, then the goods are added one unit per call.
        GameState.money -= total;
        for (int i = 0; i < count; i++) {
            GameState.addGoods(row[1], row[2], 1);
        }
        return true;
    }

    /** Sells count from an inventory slot for half the price each. */
    static boolean sell(int slot, int count) {
        byte[] row = GameState.inventory[slot];
        if (row[0] <= 0) {
            showMessage(new String[]{"没有物品"});
            return false;
        }
        // The count is capped at what the slot holds: asking 9 of a slot of 4 sells 4.
        count = Math.min(count, row[0]);
        // Half price is rounded down per unit: price 15 sells at 7 each, so 4 bring 28.
        GameState.money += goods(row).price / 2 * count;
        GameState.game.useItem(slot, count, row[1], true);
        return true;
    }

    private void shopKey(boolean ok, boolean back, int vertical, int horizontal) {
        byte[][] rows = shopRows();
        if (stage == 0) {
            if (back) {
                setScreen(SCREEN_MAP);
            } else if (ok && rows[cursor][0] != 0) {
                stage = 1;
                subCursor = 1;
                detailCursor = 0;
            } else if (ok) {
                showMessage(new String[]{"没有物品"});
            } else {
                // The grid moves as a flat index: left and right step 1, up and down step
                // gridCols. A move outside 0 to rows.length - 1 is ignored, so the cursor never
                // wraps; from 2, up gives -2 and nothing moves.
                int next = cursor + horizontal + vertical * gridCols;
                cursor = next >= 0 && next < rows.length ? next : cursor;
            }
        } else if (back) {
            stage = 0;
        } else if (ok) {
            // Only confirm buys or sells, and either answer closes the prompt.
            if (detailCursor == 0) {
                if (screen == SCREEN_SELL) {
                    sell(cursor, subCursor);
                } else {
                    buy(rows[cursor], subCursor);
                }
            }
            stage = 0;
        } else if (horizontal != 0) {
            detailCursor = (byte) (1 - detailCursor);
        } else if (vertical != 0) {
            // The quantity cycles 1..9. Up from 9 gives (9 - 1 + 1 + 9) % 9 + 1 = 1, and down from
            // 1 gives (1 - 1 - 1 + 9) % 9 + 1 = 9.
            subCursor = (byte) ((subCursor - 1 - vertical + 9) % 9 + 1);
        }
    }

    private void saveKey(boolean ok, boolean back, int vertical) {
        // The saved page leaves on any key, and cursor 1 is cancel; cursor is not reset on entry,
        // so it keeps the value from the last screen that set it.
        if (stage == 2 || back || ok && cursor == 1) {
            setScreen(SCREEN_MAP);
        } else if (ok) {
            save();
            stage = 2;
        } else if (vertical != 0) {
            // Vertical keys toggle between confirm (0) and cancel (1).
            cursor = 1 - cursor;
        }
    }

    /** Writes what continuing needs into the record store "save". */
    static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            NpcSprite hero = GameState.sprites[GameState.playerIndex];
            // Layout, read back in the same order by load: scene, hero x, y and facing, money,
            // temp and isRest as ints; the team's length byte then the team; every event flag and
            // NPC position as shorts; each inventory row; then per hero: level byte, exp, hp and
            // mp ints, skill count and skills, and every attribute row.
            out.writeInt(GameState.sceneId);
            out.writeInt(hero.posX);
            out.writeInt(hero.posY);
            out.writeInt(hero.facing);
            out.writeInt(GameState.money);
            out.writeInt(GameData.temp);
            out.writeInt(GameData.isRest);
            // The length goes ahead of the team so load can size the array before reading it.
            out.write(GameState.team.length);
            out.write(GameState.team);
            for (int i = 0; i < GameData.eventFlags.length; i++) {
                out.writeShort(GameData.eventFlags[i]);
            }
            for (int i = 0; i < GameData.npcInitPos.length; i++) {
                for (int j = 0; j < 3; j++) {
                    out.writeShort(GameData.npcInitPos[i][j]);
                }
            }
            for (int i = 0; i < GameState.inventorySize; i++) {
                out.write(GameState.inventory[i]);
            }
            for (int i = 0; i < GameState.heroes.length; i++) {
                Character c = GameState.heroes[i];
                out.write(c.level);
                out.writeInt(c.exp);
                out.writeInt(c.hp);
                out.writeInt(c.mp);
                out.write(c.skills == null ? 0 : c.skills.length);
                out.write(c.skills == null ? new byte[0] : c.skills);
                // Attribute rows are written without their lengths, so load reads them into the
                // arrays the fresh heroes already have.
                for (int j = 0; j < c.attributeTable.length; j++) {
                    out.write(c.attributeTable[j]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // Only one record is kept: the first save adds it, and later saves overwrite record id
            // 1, the first id RMS assigns.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Restores the save and starts its scene where it was left; false when there is none. */
    static boolean load() {
        byte[] data;
        try {
            // Opening without create fails when no store exists, and that is reported as no save.
            RecordStore store = RecordStore.openRecordStore("save", false);
            data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // newGame runs first so everything the save does not hold starts fresh, and so the
            // arrays the reads fill have the right sizes.
            GameState.newGame();
            int scene = in.readInt();
            // Position and facing are only staged here; setScene applies them once the scene is
            // loaded.
            GameState.spawnParty(in.readInt(), in.readInt(), in.readInt(), false);
            GameState.money = in.readInt();
            GameData.temp = in.readInt();
            GameData.isRest = in.readInt();
            GameState.team = new byte[in.read()];
            in.readFully(GameState.team);
            for (int i = 0; i < GameData.eventFlags.length; i++) {
                GameData.eventFlags[i] = in.readShort();
            }
            for (int i = 0; i < GameData.npcInitPos.length; i++) {
                for (int j = 0; j < 3; j++) {
                    GameData.npcInitPos[i][j] = in.readShort();
                }
            }
            for (int i = 0; i < GameState.inventorySize; i++) {
                in.readFully(GameState.inventory[i]);
            }
            for (int i = 0; i < GameState.heroes.length; i++) {
                Character c = GameState.heroes[i];
                c.level = in.readByte();
                c.exp = in.readInt();
                c.hp = in.readInt();
                c.mp = in.readInt();
                c.skills = new byte[in.read()];
                in.readFully(c.skills);
                for (int j = 0; j < c.attributeTable.length; j++) {
                    in.readFully(c.attributeTable[j]);
                }
                // hp and mp are kept aside around initStats so the saved values survive it.
                int hp = c.hp;
                int mp = c.mp;
                c.initStats();
                c.hp = hp;
                c.mp = mp;
            }
            // The scene loads last, after every other field is in place.
            GameState.setScene(scene);
            return true;
        } catch (Exception e) {
            // A read error after newGame returns false, with the game state already reset.
            e.printStackTrace();
            return false;
        }
    }

    /** The battle's title line for this frame. */
    final void drawTitleBanner(String text) {
        banner = text;
    }

    /** A flat panel with a border of panelFrames' colour and width. */
    static void drawPanel(short type, int[] frames, int x, int y, int w, int h, int color, int depth, boolean unused) {
        // The border is a rectangle frames[1] px larger on each side at the same depth as the
        // body; {0, 2} around a 200 x 22 panel fills 204 x 26.
        Painter.fillRect(x - frames[1], y - frames[1], w + 2 * frames[1], h + 2 * frames[1], frames[0], depth);
        Painter.fillRect(x, y, w, h, color, depth);
    }

    /** One party member's box in the battle panel: name, hp, mp and rage. */
    final void drawPartyMember(Character c, int x, int y, int index, int depth) {
        boolean current = GameState.battle.isCurrent(index);
        // The 54 px panel starts 26 px left of x, so it is centred on the name; the acting member
        // gets a lighter fill.
        drawPanel((short) 0, panelFrames, x - 26, y + 6, 54, 56, current ? 0x405080 : 0x203050, depth, false);
        Painter.drawText((byte) 4, c.name, x, y + 8, 17, c.hp > 0 ? 0xffffff : 0x808080, depth + 1);
        Painter.drawText((byte) 4, String.valueOf(c.hp), x, y + 24, 17, 0xff8080, depth + 1);
        Painter.drawText((byte) 4, String.valueOf(c.mp), x, y + 38, 17, 0x80a0ff, depth + 1);
        // The bar is 44 px at 100 rage and scales linearly, so 50 rage draws 22 px.
        Painter.fillRect(x - 22, y + 55, 44 * c.rage / 100, 4, 0xffa000, depth + 1);
    }

    /** Lists the inventory's consumables: itemSlots holds their slots, itemRows their rows. */
    final void buildInventory() {
        itemRows = new byte[GameState.inventorySize][3];
        itemSlots = new byte[GameState.inventorySize];
        int n = 0;
        for (int i = 0; i < GameState.inventorySize; i++) {
            // Only non-empty rows of kind 0 are listed. n fills the front of both arrays, and the
            // rest stay zeroed. Each itemRows entry is the inventory's own row array, not a copy.
            if (GameState.inventory[i][0] > 0 && GameState.inventory[i][1] == 0) {
                itemSlots[n] = (byte) i;
                itemRows[n++] = GameState.inventory[i];
            }
        }
    }

    /** A grid of goods rows {count, kind, id}, gridCols wide, partyCursor highlighted. */
    final void drawItemList(int x, int y, byte[][] rows, int depth) {
        // 30 px per grid row, with rows rounded up, plus margins; 16 rows at 4 columns give 4 +
        // 120 + 22 = 146 px.
        drawPanel((short) 0, panelFrames, x, y, 176, 4 + (rows.length + gridCols - 1) / gridCols * 30 + 22, 0x203050, depth, false);
        for (int i = 0; i < rows.length; i++) {
            // Cells are 43 px apart across and 30 px down.
            int cx = x + 4 + i % gridCols * 43;
            int cy = y + 4 + i / gridCols * 30;
            if (i == partyCursor) {
                Painter.fillRect(cx, cy, 42, 28, 0x806020, depth + 1);
            }
            if (rows[i][0] != 0) {
                // Filled cells show the first two characters of the name and the count; empty rows
                // show only the highlight.
                Painter.drawText((byte) 4, goods(rows[i]).name.substring(0, Math.min(2, goods(rows[i]).name.length())), cx + 21, cy + 1, 17, 0xffffff, depth + 2);
                Painter.drawText((byte) 4, String.valueOf(rows[i][0]), cx + 21, cy + 14, 17, 0xc0c0c0, depth + 2);
            }
        }
        // The full name goes below the grid; the bounds check covers a partyCursor beyond a
        // shorter list.
        if (partyCursor < rows.length && rows[partyCursor][0] != 0) {
            Painter.drawText((byte) 4, goods(rows[partyCursor]).name, x + 88, y + 6 + (rows.length + gridCols - 1) / gridCols * 30, 17, 0xffff00, depth + 2);
        }
    }

    /** Arrow marks beside a list at y. */
    static void drawArrows(int y, int count, int depth) {
        for (int i = 0; i < count; i++) {
            // One pair per row, 30 px apart to match the grid's rows.
            Painter.drawText((byte) 4, "◀", Screen.viewX + 22, y + i * 30, 20, 0xffffff, depth + 3);
            Painter.drawText((byte) 4, "▶", Screen.viewX + 210, y + i * 30, 20, 0xffffff, depth + 3);
        }
    }

    /** The skill list's panel. */
    final void drawSkillPanel(int x, int y, int depth) {
        drawPanel((short) 0, panelFrames, x, y, 176, 170, 0x203050, depth, false);
    }

    /** A unit's skills with their cost; sets optionCount and whether the highlighted one can be used. */
    final void drawCharacterPanel(Character c, int x, int y, int depth, boolean showCost) {
        optionCount = c.skills == null ? 0 : c.skills.length;
        canUse = false;
        for (int i = 0; i < optionCount; i++) {
            Action skill = GameState.skills[c.skills[i]];
            // Both the MP and rage costs must be covered.
            boolean affordable = c.mp >= skill.mpCost && c.rage >= skill.rageCost;
            // canUse reflects only the highlighted skill; if itemCursor is past the list, it stays
            // false.
            if (i == itemCursor) {
                canUse = affordable;
                Painter.fillRect(x + 4, y + 4 + i * 20, 168, 18, 0x806020, depth + 1);
            }
            Painter.drawText((byte) 4, skill.name, x + 8, y + 5 + i * 20, 20, affordable ? 0xffffff : 0x808080, depth + 2);
            if (showCost) {
                // A skill with a rage cost shows that cost; otherwise it shows its MP cost.
                String cost = skill.rageCost > 0 ? "怒" + skill.rageCost : "MP" + skill.mpCost;
                Painter.drawText((byte) 4, cost, x + 168, y + 5 + i * 20, 24, affordable ? 0xffffff : 0x808080, depth + 2);
            }
        }
    }

    /** The shop's goods with their prices at priceScale, and the party's money. */
    final void drawShopGrid(int x, int y, byte[][] rows, int depth) {
        drawItemList(x + 32, y + 40, rows, depth);
        if (partyCursor < rows.length && rows[partyCursor][0] != 0) {
            int price = goods(rows[partyCursor]).price;
            // The sell screen shows half price, and the others show the scaled price, rounded the
            // same way as sell and buy.
            price = screen == SCREEN_SELL ? price / 2 : price * priceScale / 100;
            Painter.drawText((byte) 4, "价格 " + price, x + 170, y + 20, 17, 0xffffff, depth + 2);
        }
        Painter.drawText((byte) 4, "金钱 " + GameState.money, x + 70, y + 20, 17, 0xffffff, depth + 2);
    }

    /** The quantity prompt: count subCursor, its total, confirm or cancel. */
    final void drawSellPrompt(int x, int y, int depth) {
        // In battle the prompt prices the sellStock row that actionPending will buy; elsewhere it
        // prices the open shop's row.
        byte[][] rows = screen == SCREEN_BATTLE ? sellStock : shopRows();
        int price = goods(rows[partyCursor]).price;
        // The total matches what buy or sell will charge, because it uses the same per-unit
        // rounding.
        int total = (screen == SCREEN_SELL ? price / 2 : price * priceScale / 100) * subCursor;
        drawBox(new String[]{"数量 " + subCursor, "合计 " + total, detailCursor == 0 ? "[确定] 取消" : "确定 [取消]"}, 60, 130, 120, -1);
    }
}
