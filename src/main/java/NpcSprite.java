/**
 * An NPC sprite built from "key value" definition lines that walks on a tile grid, animates from
 * SpriteTable.animations and draws itself through Painter. Each tick, update() steers toward a
 * step count or a goal point, reserves the next tile (tileX/tileY) after collision checks, and
 * then slides posX/posY toward it by moveSpeed pixels. Action, facing and speed changes are queued
 * (nextAction, facing, queuedFacing, speedFrames) and only take effect when the sprite stands
 * exactly on its reserved tile. Scripts attach through setListener; when a step move, goal walk or
 * scripted action finishes, listener.advance(tag) is called, so a listener must be set before any
 * of those is started.
 */
public final class NpcSprite {

    /**
     * Builds the sprite from "key value" definition lines.
     */
    public NpcSprite(GameState game, String[] lines) {
        this.game = game;
        for(int i = 0; i < lines.length; i++) {
            // Each line is split on spaces into a key and a value; unknown keys are ignored, and
            // the order of keys does not matter because setup happens after the loop.
            String[] parts = EventScript.tokenize(lines[i], " ");
            if(parts[0].equals("npc")) {
                this.npcId = EventScript.toInt(parts[1]);
            }else if(parts[0].equals("name")) {
                this.name = parts[1];
            }else if(parts[0].equals("isMotion")) {
                this.isMotion = parts[1].equals("true");
            }else if(parts[0].equals("scriptVar")) {
                // "null" disables the saved-position lookup; otherwise the second part of the
                // array reference becomes the row index into GameData.npcInitPos.
                this.scriptVar = parts[1].equals("null") ? -1 : EventScript.toInt(EventScript.parseArrayRef(parts[1])[1]);
            }else if(parts[0].equals("attrib")) {
                // Entries are separated by "^" and each holds six comma-separated ints: column 0
                // is the type, 1 is x, 2 is y and 5 is the facing.
                String[] entries = EventScript.split(parts[1], "^");
                int count = entries.length;
                this.attribs = new int[count][6];
                for(int j = 0; j < count; j++) {
                    String[] values = EventScript.split(entries[j], ",");
                    this.attribs[j][0] = EventScript.toInt(values[0]);
                    this.attribs[j][1] = EventScript.toInt(values[1]);
                    this.attribs[j][2] = EventScript.toInt(values[2]);
                    this.attribs[j][3] = EventScript.toInt(values[3]);
                    this.attribs[j][4] = EventScript.toInt(values[4]);
                    this.attribs[j][5] = EventScript.toInt(values[5]);
                    // Column 2 becomes y minus column 4 plus 16; for example, "5,10,48,0,8,2"
                    // stores y = 48 - 8 + 16 = 56.
                    this.attribs[j][2] = this.attribs[j][2] - this.attribs[j][4] + 16;
                }
            }else if(parts[0].equals("defaultPos")) {
                this.defaultPos = EventScript.toInt(parts[1]);
            }else if(parts[0].equals("visible")) {
                this.visible = EventScript.toBoolean(parts[1]);
            }else if(parts[0].equals("isPass")) {
                this.passable = EventScript.toBoolean(parts[1]);
            }
        }
        // Needs an attrib line and a defaultPos inside its range. The byte type is looked up in
        // SpriteTable.typeIds, and its index becomes spriteType.
        byte type = (byte)this.attribs[this.defaultPos][0];
        this.spriteType = GameState.indexOf(type, SpriteTable.typeIds);
        // On a missing type, only a message is printed and every later field keeps its default.
        if(this.spriteType == -1) {
            System.out.println("not find the Sprtie`s type!!   :: " + type);
        }else {
            this.posX = this.attribs[this.defaultPos][1];
            this.posY = this.attribs[this.defaultPos][2];
            this.baseFacing = this.facing = this.attribs[this.defaultPos][5];
            this.action = -1;
            this.nextAction = this.action;
            this.animFrame = 0;
            this.imageIndex = GameState.findImage("s" + type);
            if(this.imageIndex == -1) {
                System.out.println("not find the Sprite`s imageIndex!!");
            }
            this.animLength = 4;
            this.frameDelay = 0;
            // a saved position overrides the default one
            if(this.scriptVar != -1 && (GameData.npcInitPos[this.scriptVar][0] != 0 || GameData.npcInitPos[this.scriptVar][1] != 0)) {
                this.posX = GameData.npcInitPos[this.scriptVar][0];
                this.posY = GameData.npcInitPos[this.scriptVar][1];
                this.baseFacing = this.facing = GameData.npcInitPos[this.scriptVar][2];
            }
            if(type == 35 && this.passable) {
                this.setAction(7);
            }
            this.activeSpeed = 4;
            this.speedFrames = 4;
            this.stepInterval = 1;
            this.stepCounter = 0;
            this.queuedFacing = this.lastFacing = this.baseFacing;
            // Reserves the current tile so the first update() finds the sprite on its tile.
            this.resetTarget();
        }
    }

    /**
     * reverse turns the sprite 180 degrees, for example facing 3 gives (3+2)%4 = 1. Completion is
     * detected in update() once stepsLeft is 0 and the sprite lands on its tile.
     */
    public final void startMove(boolean reverse, int steps) {
        if(reverse) {
            this.facing = (this.baseFacing + 2) % 4;
        }
        this.stepsLeft = steps;
        this.setAction(-2);
        this.hasTarget = true;
    }

    /**
     * tileY is kept one less than posY; every "on tile" test compares posY with tileY + 1.
     */
    public final void resetTarget() {
        this.tileX = this.posX;
        this.tileY = this.posY - 1;
    }

    public final void update() {
        // A step move takes priority over a goal walk; a goal is only steered while no step move
        // is active.
        if(this.hasTarget) {
            if(this.stepsLeft == 0 && this.posX == this.tileX && this.posY == this.tileY + 1) {
                this.setAction(-1);
                this.hasTarget = false;
                // Restores the facing queued before the move, undoing a reverse turn.
                this.facing = this.lastFacing;
                this.releaseListener();
            }
        }else if(this.hasGoal) {
            // Steers horizontally first and then vertically, using facings 1 = right, 3 = left, 2
            // = down and 0 = up; exact arrival on the goal ends the walk.
            if(this.posX < this.goalX) {
                this.setFacing(1);
            }else if(this.posX > this.goalX) {
                this.setFacing(3);
            }else if(this.posY < this.goalY) {
                this.setFacing(2);
            }else if(this.posY > this.goalY) {
                this.setFacing(0);
            }else {
                this.setAction(-1);
                this.hasGoal = false;
                this.releaseListener();
            }
        }
        this.pendingSteps = 0;
        this.totalX = 0;
        this.totalY = 0;
        // Queued changes are committed only here, at a tile boundary, so a walk never changes
        // direction or speed partway across a tile.
        this.onTile = this.posX == this.tileX && this.posY == this.tileY + 1;
        if(this.onTile) {
            // A stop requested through requestStop turns a free walk idle. Goal and step walks
            // ignore it until they end.
            if(this.action == -2 && this.paused && !this.hasGoal && !this.hasTarget) {
                this.setAction(-1);
                this.paused = false;
                this.animFrame = 0;
            }
            this.action = this.nextAction;
            this.baseFacing = this.facing;
            this.lastFacing = this.queuedFacing;
            this.activeSpeed = this.speedFrames;
        }
        // Integer division: with activeSpeed 4 the sprite moves a quarter of a tile per moving
        // tick.
        this.moveSpeed = Screen.tileSize / this.activeSpeed;
        switch(this.action) {
            case -2: {
                // Walk rows are 4 for up, 3 for down and 5 for left; right reuses row 5 mirrored.
                switch(this.lastFacing) {
                    case 0:
                        this.loadFrame((byte)4, false);
                        break;

                    case 2:
                        this.loadFrame((byte)3, false);
                        break;

                    case 3:
                        this.loadFrame((byte)5, false);
                        break;

                    case 1:
                        this.loadFrame((byte)5, true);
                        break;
                }
                // Maps baseFacing to a unit vector, for example 1 to (1,0) and 0 to (0,-1).
                this.dirX = this.baseFacing != 1 ? this.baseFacing != 3 ? 0 : -1 : 1;
                this.dirY = this.baseFacing != 2 ? this.baseFacing != 0 ? 0 : -1 : 1;
                if(this.onTile) {
                    // Tile coordinates are in pixels, so one step is tileSize in the facing
                    // direction.
                    int ltx = this.dirX * Screen.tileSize;
                    int lty = this.dirY * Screen.tileSize;
                    Screen map = GameState.mapData;
                    int levelX = this.tileX + ltx;
                    int levelY = this.tileY + lty;
                    // sprite type 40 moves without collision checks
                    if(this.spriteType != 40) {
                        if(map.inBounds(levelX, levelY)) {
                            if(GameState.spriteAt(levelX, levelY) == -1) {
                                if(map.objectAt(levelX, levelY) == -1) {
                                    if(Screen.blockAt(levelX, levelY) >= 0) {
                                        this.canMove = false;
                                    }else {
                                        this.tileX += ltx;
                                        this.tileY += lty;
                                        this.canMove = true;
                                    }
                                }else {
                                    this.canMove = false;
                                }
                            }else {
                                this.canMove = false;
                            }
                        }else {
                            this.canMove = false;
                        }
                    }else {
                        this.tileX += ltx;
                        this.tileY += lty;
                        this.canMove = true;
                    }
                    // A tile boundary uses up a step even when the move was blocked, so a blocked
                    // step move still ends.
                    if(this.stepsLeft > 0) {
                        this.stepsLeft--;
                    }
                }
                if(this.canMove) {
                    // Pixel movement happens only on ticks where stepCounter is 0; with
                    // stepInterval 1 that is every tick.
                    if(this.stepCounter == 0) {
                        this.posX += this.dirX * this.moveSpeed;
                        this.posY += this.dirY * this.moveSpeed;
                    }
                }
                // A frame shows for its delay in ticks: a delay of 3 is loaded as 3, counts down
                // to 2, 1 and 0, and then the frame advances. The walk cycle wraps after
                // animLength frames.
                if(++this.stepCounter >= this.stepInterval) {
                    this.stepCounter = 0;
                    this.frameDelay--;
                    if(this.frameDelay <= 0) {
                        this.animFrame++;
                    }
                    if(this.animFrame == this.animLength) {
                        this.animFrame = 0;
                        this.frameDelay = 0;
                    }
                }
                break;
            }

            case -1: {
                // Idle rows are 1 for up, 0 for down and 2 for left; right reuses row 2 mirrored.
                switch(this.lastFacing) {
                    case 0:
                        this.loadFrame((byte)1, false);
                        break;

                    case 2:
                        this.loadFrame((byte)0, false);
                        break;

                    case 3:
                        this.loadFrame((byte)2, false);
                        break;

                    case 1:
                        this.loadFrame((byte)2, true);
                        break;
                }
                this.paused = false;
                this.frameDelay--;
                if(this.frameDelay <= 0) {
                    this.animFrame++;
                }
                // The idle animation wraps at row 0's length, not at animLength.
                if(this.animFrame == (SpriteTable.animations[this.spriteType] != null ? SpriteTable.animations[this.spriteType][0].length : 0)) {
                    this.animFrame = 0;
                    this.frameDelay = 0;
                }
                break;
            }

            default: {
                this.loadFrame(this.action, false);
                // A non-walk, non-idle action plays its own row once per cycle, or row 0's length
                // when it has no row (frameValue then shows row 0's first frame). A scripted action
                // releases its listener at the end of its first cycle only.
                if(++this.animFrame >= (SpriteTable.animations[this.spriteType] != null ? SpriteTable.animations[this.spriteType][this.action] == null ? SpriteTable.animations[this.spriteType][0].length : SpriteTable.animations[this.spriteType][this.action].length : 0)) {
                    switch(this.action) {
                        case 10:
                            // action 10 stays on its last frame
                            this.animFrame = (SpriteTable.animations[this.spriteType] != null ? SpriteTable.animations[this.spriteType][this.action] == null ? SpriteTable.animations[this.spriteType][0].length : SpriteTable.animations[this.spriteType][this.action].length : 0) - 1;
                            break;

                        default:
                            this.animFrame = 0;
                            break;
                    }
                    if(this.scripted) {
                        this.releaseListener();
                        this.scripted = false;
                    }
                }
                break;
            }
        }
        // totalX/totalY were zeroed above, so they end each tick equal to the position.
        this.totalX += this.posX;
        this.totalY += this.posY;
        // NPCs with isMotion wander around on their own
        if(this.isMotion) {
            // Index 1 of speedTable is 8, so wandering NPCs take twice as many moves per tile as
            // the default 4.
            this.setSpeed(1);
            // Wandering decisions are made only at the start of an animation cycle.
            if(this.animFrame == 0) {
                switch(this.action) {
                    case -2: {
                        // setAction restarts the walk cycle, so the walk lasts waitTicks more
                        // cycles before the NPC turns idle for defaultWait cycles.
                        if(this.waitTicks > 0) {
                            this.waitTicks--;
                            this.setAction(-2);
                        }else {
                            this.setAction(-1);
                            this.waitTicks = this.defaultWait;
                        }
                        break;
                    }
                    case -1:
                        if(this.waitTicks > 0) {
                            this.waitTicks--;
                        }else {
                            // The actions table lists idle three times and walk twice; the range
                            // of the pick depends on GameState.randomInt.
                            byte faceDirs[] = {
                                0, 2, 3, 1
                            };
                            byte     actions[]  = {
                                -1, -1, -1, -2, -2
                            };
                            this.setFacing(faceDirs[GameState.randomInt(faceDirs.length - 1)]);
                            this.setAction(actions[GameState.randomInt(actions.length - 1)]);
                            // A chosen walk waits one cycle; a chosen idle waits defaultWait
                            // cycles.
                            this.waitTicks = this.nextAction != ACTION_WALK ? this.defaultWait : 1;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Only marks the stop; update() applies it at the next tile boundary.
     */
    public final void requestStop() {
        if(SceneLoader.loaded) {
            this.paused = true;
        }
    }

    public final void draw() {
        // spriteType values 33 to 42 draw no shadow; the others get a 16x8 shadow under the
        // sprite.
        if(this.visible && this.imageIndex != -1) {
            boolean hasShadow = true;
            switch(this.spriteType) {
                case 33: 
                case 34: 
                case 35: 
                case 36: 
                case 37: 
                case 38: 
                case 39: 
                case 40: 
                case 41: 
                case 42: 
                    hasShadow = false;
                    break;
            }
            int screenX = 0;
            int screenY = -4;
            if(hasShadow) {
                GameState.drawShadow(this.posX + 16 / 2, (this.posY - 4) - 4, 16, 8, 0, 30);
            }
            // Without a frame table, the whole image is drawn; spriteType 33 also adds an effect
            // on every third tick.
            if(SpriteTable.frames[this.spriteType] == null) {
                if(this.spriteType == 33 && GameScreen.tick % 3 == 0) {
                    EffectQueue.addEffect(this.posX + 8, this.posY - 8, 34, 0, this.posY + 29);
                }
                if(this.spriteType == 6) {
                    Painter.drawImage(imageIndex, (screenX + posX + offsetX), (screenY + posY + offsetY), 36, (byte)0, (posY + 30));
                }else if(this.spriteType == 41) {
                    Painter.drawImage(imageIndex, posX - 16, posY + 1, 36, (byte)0, (posY + 30));
                }else if(this.spriteType == 40) {
                    Painter.drawImage(imageIndex, posX, posY, 36, (byte)0, 2000);
                }else {
                    // Centres the image in a 16-pixel cell, for example an image 10 pixels wide
                    // gets (16-10)/2 = 3.
                    Painter.drawImage(imageIndex, (screenX + posX + (16 - Painter.getImage(imageIndex).getWidth()) / 2), (screenY + posY), 36, (byte)0, (posY + 30));
                }
            }else if(SpriteTable.modules[spriteType] == null) {
                // Types with frames but no modules draw a single frame, and any nonzero flipped
                // value mirrors it.
                Painter.drawFrame(imageIndex, (screenX + posX + offsetX + 8), (screenY + posY + offsetY + -4), SpriteTable.frames[spriteType][frameIndex], 36, flipped == 0 ? (byte)0 : (byte)1, posY + 30);
            }else {
                // Actions 8 and 9 call GameState effects on every draw while they are active.
                if(action == 8) {
                    game.applyEffect(this);
                    game.shakeScreen();
                }else if(action == 9) {
                    game.applyAltEffect(this);
                }else if(action == 8) {
                    game.shakeScreen();
                }
                Painter.drawModules(imageIndex, SpriteTable.modules[spriteType], SpriteTable.frames[spriteType], (screenX + posX + offsetX + 8), (screenY + posY + offsetY + -4), frameIndex, flipped != 0, this.posY + 30);
            }
        }
    }

    public final int getTileX() {
        return this.tileX;
    }

    /**
     * Returns the posY-aligned value, matching the tileY + 1 convention.
     */
    public final int getTileYEnd() {
        return this.tileY + 1;
    }

    /**
     * Setting all four facing fields leaves no queued turn, and the target is reset so the sprite
     * sits on its new tile.
     */
    public final void setPosition(int posX, int posY, int facing) {
        this.visible = true;
        this.facing = facing;
        this.queuedFacing = facing;
        this.baseFacing = facing;
        this.lastFacing = facing;
        this.posX = posX;
        this.posY = posY;
        this.resetTarget();
    }

    /**
     * Walks until posX/posY equal the goal exactly, then turns idle and releases the listener.
     */
    public final void setGoal(int x, int y) {
        this.goalX = x;
        this.goalY = y;
        this.setAction(-2);
        this.hasGoal = true;
    }

    /**
     * baseFacing and lastFacing catch up at the next tile boundary.
     */
    public final void setFacing(int facing) {
        this.facing = facing;
        this.queuedFacing = facing;
    }

    /**
     * The action is only queued; update() commits it at a tile boundary. Resetting the delay and
     * frame makes the new animation start at its first frame.
     */
    public final void setAction(int action) {
        this.nextAction = (byte)action;
        this.frameDelay = 0;
        this.animFrame = 0;
    }

    /**
     * Marks the action so the listener is released after its first full cycle.
     */
    public final void startScripted(int action) {
        this.scripted = true;
        this.setAction(action);
    }

    /**
     * An index past the table is ignored. The stored value takes effect at the next tile boundary;
     * a larger index moves faster, for example index 3 gives tileSize/2 per tick.
     */
    public final void setSpeed(int index) {
        if(index < speedTable.length) {
            this.speedFrames = speedTable[index];
        }
    }

    public final void hide() {
        this.visible = false;
    }

    public final void setListener(EventScript listener, String tag) {
        this.listener = listener;
        this.listenerTag = tag;
    }

    /**
     * Sends the stored tag to the listener and clears both, so each registration is advanced once.
     */
    private void releaseListener() {
        this.listener.advance(this.listenerTag);
        this.listener = null;
        this.listenerTag = null;
    }

    /**
     * Entry columns are 0 frame index, 1 flip flag, 2 delay, 3 x offset, 4 mirrored x offset and 5
     * y offset; offsets are negated. Mirroring flips the flag, so flag 0 becomes 1.
     */
    private void loadFrame(byte row, boolean mirror) {
        this.frameIndex = this.frameValue(row, (byte)0);
        this.flipped = (byte)(mirror ? this.frameValue(row, (byte)1) ^ 1 : this.frameValue(row, (byte)1));
        this.offsetX = (byte)(this.frameValue(row, mirror ? (byte)4 : (byte)3) * -1);
        this.offsetY = (byte)(this.frameValue(row, (byte)5) * -1);
        // A new delay is loaded only after the previous one has run out.
        if(this.frameDelay <= 0) {
            this.frameDelay = this.frameValue(row, (byte)2);
        }
    }

    private byte frameValue(byte row, byte col) {
        // Gives 0 for a type without animations and falls back to row 0's first entry when the row
        // is missing.
        return SpriteTable.animations[this.spriteType] != null ? SpriteTable.animations[this.spriteType][row] != null ? SpriteTable.animations[this.spriteType][row][this.animFrame][col] : SpriteTable.animations[this.spriteType][0][0][col] : 0;
    }

    /**
     * Names map to their facing index, "up" 0 to "left" 3; any other string is parsed as a number,
     * so "down" and "2" both give 2.
     */
    public static int parseDirection(String s) {
        for(int i = 0; i < directionNames.length; i++) {
            if(s.equals(directionNames[i])) {
                return i;
            }
        }

        return EventScript.toInt(s);
    }

    /**
     * Restarts the idle animation so a key press shows a fresh cycle.
     */
    private void resetIdle() {
        this.paused = false;
        if(this.action == -1) {
            this.animFrame = 0;
        }
    }

    /**
     * Input is ignored during goal, step or scripted movement, or before the scene is loaded. Key
     * -1 or '2' faces 0, -3 or '4' faces 3, -4 or '6' faces 1, and -2 or '8' faces 2, each
     * starting a walk.
     */
    public final void onKey(int keyCode) {
        if(!this.hasGoal && !this.scripted && !this.hasTarget && SceneLoader.loaded) {
            switch(keyCode) {
                case -1: 
                case 50: //'2'
                    this.setAction(-2);
                    this.setFacing(0);
                    this.resetIdle();
                    break;

                case -3: 
                case 52: //'4'
                    this.setAction(-2);
                    this.setFacing(3);
                    this.resetIdle();
                    break;

                case -4: 
                case 54: //'6'
                    this.setAction(-2);
                    this.setFacing(1);
                    this.resetIdle();
                    break;

                case -2: 
                case 56: //'8'
                    this.setAction(-2);
                    this.setFacing(2);
                    this.resetIdle();
                    break;

                default: break;
            }
        }
    }

    short frameSize = 16;
    short spriteHeight = 16;
    int dirX = 0;
    int dirY = 0;
    boolean isMotion = false;
    GameState game;
    int spriteType;
    int npcId;
    String name;
    int attribs[][];
    int defaultPos;
    boolean passable;
    int posX;
    int posY;
    int facing;
    int baseFacing;
    byte action;
    byte nextAction;
    int animFrame;
    short imageIndex;
    byte animLength;
    int scriptVar = -1;
    boolean visible = true;
    byte frameIndex;
    byte frameDelay = 0;
    byte flipped;
    byte offsetX;
    byte offsetY;
    boolean canMove;
    byte defaultWait = 3;
    int goalX;
    int goalY;
    boolean hasGoal;
    boolean hasTarget;
    /**
     * The reserved tile in pixels; tileY sits one below posY's value.
     */
    int tileX;
    int tileY;
    int totalX;
    int totalY;
    int pendingSteps;
    /**
     * Animation cycles left before a wandering NPC changes state.
     */
    byte waitTicks;
    boolean onTile;
    int stepsLeft;
    boolean paused;
    boolean scripted;
    int speedFrames;
    int activeSpeed;
    int moveSpeed;
    int stepInterval;
    int stepCounter;
    int lastFacing;
    int queuedFacing;
    EventScript listener;
    String listenerTag;
    static final int FLAG_ONE = 1;
    public static final byte ACTION_TWO = 2;
    public static final byte ACTION_TWELVE = 12;
    public static final byte ACTION_EIGHT = 8;
    public static final byte ACTION_FOUR = 4;
    public static final byte ACTION_ELEVEN = 11;
    public static final byte ACTION_TWO_ALT = 2;
    public static final byte ACTION_SIX = 6;
    public static final byte DIR_UP = 0;
    public static final byte ACTION_NEG_FOUR = -4;
    public static final byte ACTION_SEVEN = 7;
    public static final byte ACTION_THREE = 3;
    public static final byte ACTION_TWO_B = 2;
    public static final byte ACTION_NINE = 9;
    public static final byte ACTION_WALK = -2;
    public static final byte ACTION_ZERO = 0;
    public static final byte ACTION_ONE = 1;
    public static final byte ACTION_SIX_B = 6;
    public static final byte DIR_ZERO = 0;
    public static final byte DIR_ONE = 1;
    public static final byte DIR_THREE = 3;
    public static final byte DIR_FIVE = 5;
    public static final byte ACTION_ONE_B = 1;
    public static final byte ACTION_TEN = 10;
    public static final byte ACTION_THIRTEEN = 13;
    public static final byte ACTION_ZERO_B = 0;
    public static final byte ACTION_IDLE = -1;
    public static final byte ACTION_THREE_B = 3;
    public static final byte ACTION_FOUR_B = 4;
    public static final byte ACTION_FIVE = 5;
    /**
     * The indices match the facing values used for movement: 0 up, 1 right, 2 down and 3 left.
     */
    public static final String directionNames[] = {
        "up", "right", "down", "left"
    };
    /**
     * Moves per tile by setSpeed index; moveSpeed is tileSize divided by the chosen value.
     */
    static byte speedTable[] = {
        16, 8, 4, 2, 1
    };
    static byte altSpeedTable[] = {
        5, 4, 3, 2, 1
    };

}
