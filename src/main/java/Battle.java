/*
 * Runs a turn-based fight between a party of heroes and a group of enemies, advancing one frame at
 * a time. setupTeams fills and places the two unit arrays. After that, updateFrame advances the
 * logic, drawBattle paints the scene (and also starts auto attacks and steps the result pages),
 * and handleKey routes input for the menus. Control moves through the byte state: 0 waits, 1 picks
 * the fastest unit yet to act, 6 settles its statuses, 2 or 3 chooses an action, 4 chooses a
 * target, and 5 or 9 plays it out before endTurn returns to 1. The static phaseTimer and
 * menuCursor are shared counters whose meaning changes with the state, and setState always zeros
 * menuCursor.
 */
import java.util.Vector;

/**
 * 战斗系统，包括战斗逻辑、战场展示等功能
 */
public final class Battle {

    /**
     * Compared with storyId at the top of updateFrame; while storyId equals it, no scripted
     * dialogue or scripted actions run.
     */
    protected static final byte NO_TARGET = -1;

    /**
     * Played on a caster at phaseTimer 0 of animation types 3, 4 and 5, before the effect lands,
     * and by applyTrainingGains when an item use starts.
     */
    protected static final byte ANIM_CAST = 12;

    /**
     * updateAction switches the attacker to this after its strike. For animation types 0 to 2 that
     * happens at phaseTimer 1; for casting types it happens at phaseTimer 3, and only when the
     * actor faces left.
     */
    protected static final byte ANIM_HIT = 6;

    protected static final byte ANIM_GUARD = 10;

    /**
     * setupTeams starts every unit on this. Casters return to it once their effect fires, and a
     * failed escape restores it together with the unit's home position.
     */
    protected static final byte ANIM_IDLE = 0;

    protected static final byte ANIM_MOVE = 3;

    protected static final byte ANIM_FLEE = 4;

    protected static final byte ANIM_READY = 2;

    /**
     * Played by an attacker with animation type 0 while setOrigin places it 40 units in front of
     * its first target, on the side given by that target's facingLeft.
     */
    protected static final byte ANIM_RUN = 5;

    protected static final byte ANIM_VICTORY = 13;

    /**
     * Set on the caster at phaseTimer 1 of animation types 4 and 5, the same frame their effect
     * and damage start.
     */
    protected static final byte ANIM_WALK = 1;

    /**
     * updateAction uses this id in two places. It plays on a single target of a targetMode 1 skill
     * that setupTargets left untargetable. It is also the escape animation, whose frameIndex times
     * the escape roll and the failure message.
     */
    protected static final byte ANIM_DEAD = 7;

    /**
     * 随机判定几率
     */
    public static final byte ROLL_ODDS = 40;

    static final byte ANIM_ATTACK = 5;

    protected static final byte ANIM_SUMMON = 9;

    protected static final byte ANIM_SPECIAL = 11;

    /**
     * 第一行Y坐标
     */
    public static final short ROW_FIRST_Y = 140;

    /**
     * 第二行Y坐标
     */
    public static final short ROW_MIDDLE_Y = 170;

    /**
     * 第三行Y坐标
     */
    public static final short ROW_THIRD_Y = 210;

    /**
     * 敌方X坐标
     */
    public static final short ENEMY_X = 65;

    public static final short MOVE_OFFSET = 40;

    static final byte ANIM_STEP = 3;

    static final byte MENU_SELECT = 10;

    /**
     * 当前阶段的帧计数
     */
    static int phaseTimer = 0;

    /**
     * 战斗菜单是否可选择逃跑
     */
    static boolean cursorWrap = true;
    /**
     * 是否为剧情演示战斗
     */
    static boolean storyMode;
    /**
     * 剧情战斗编号，-1 表示普通战斗
     */
    static byte storyId = -1;
    /**
     * 光标位置
     */
    static int menuCursor = 0;
    /**
     * 当前轮次
     */
    static int roundCount;
    /**
     * 剧情步进
     */
    static int eventStep;
    /**
     * 开关
     */
    static boolean unusedFlagA = false;
    static short unusedCounter = 0;
    /**
     * 战斗成功逃跑
     */
    static boolean fled = false;
    /**
     * 自动战斗
     */
    static boolean autoBattle;
    /**
     * 战斗背景图索引
     */
    public static final short[] backgroundTiles = {0, 1, 2, 4, 5};

    /**
     * Static, so constructing a new Battle replaces the reference for every instance. It supplies
     * castEffect, applyGlobalEffect, useItem and onSkillUsed, and is passed to new Character
     * objects.
     */
    static GameState game;
    /**
     * Phase code: 0 opening wait, 1 pick next actor, 2 hero command menu, 3 enemy AI, 4 target
     * choice, 5 action playback, 6 turn-start status upkeep, 7 item list, 9 item effect, 10 skill
     * list, 11 result pages, 12 sellStock grid, 13 its confirmation. Change it through setState so
     * that prevState and menuCursor stay in step.
     */
    byte state = 0;
    /**
     * Holds the phase that was active before the last setState. Target choice (state 4) reads it
     * to decide whether the picked target feeds a skill (2 or 10) or an item (7), and its cancel
     * keys return there.
     */
    byte prevState = 0;
    /**
     * 目标索引
     */
    byte targetIndex;
    /**
     * 当前技能的目标类别
     */
    private byte skillType;
    /**
     * 行动完毕
     */
    boolean actionDone;
    int messageTimer;
    /**
     * Lines for the centred result box. After their first frame, applyLevelUp and applyStudy read
     * null as "no more of this page type" and move menuCursor on to the next stage.
     */
    String[] messages;
    /**
     * 当前行动的目标单位
     */
    private Character[] actors;
    /**
     * 攻击帧计数
     */
    private int hitCounter;
    /**
     * 战斗结束后的结果
     */
    public static int nextScreen;

    /**
     * Entries whose id is 4 or less are the GameState.heroes objects themselves. HP, EXP, level
     * and status changes made here therefore remain on them after the battle.
     */
    Character[] playerUnits;

    /**
     * Built fresh by setupTeams for each battle. When one of these acts, its position i appears as
     * selectedIndex 10 + i.
     */
    Character[] enemyUnits;

    /**
     * A GameState.skills entry chosen by selectSkill. setupTargets, updateAction and
     * applyAttackResult all read it, so it must be selected before setupTargets runs.
     */
    private Action currentSkill;

    /**
     * Item data taken from GameState.itemsB when an item is confirmed in the item list.
     * applyTrainingGains reads its amounts, rates and useEffect.
     */
    private PlayerProfile currentTrick;

    /**
     * setState turns this back on. The hero command menu in handleKey ignores every key while it
     * is false.
     */
    private boolean inputEnabled = true;

    /**
     * 战斗胜利后经验增长倍率
     */
    byte expMultiplier = 3;
    /**
     * 战斗胜利后金币增长倍率
     */
    byte goldMultiplier = 3;

    /**
     * 当前行动单位索引，10 及以上为敌方
     */
    byte selectedIndex = 0;

    /**
     * Holds GameScreen.instance as it was when this Battle was constructed. Every banner, panel
     * and cursor field used by the menus goes through it.
     */
    GameScreen view;

    /** The scene's battle block that setBattle named, one step a frame; null when there is none or it ended. */
    EventScript script;

    /**
     * Writes the shared static game reference. view is captured here, so GameScreen.instance must
     * already exist before a Battle is built.
     */
    public Battle(GameState game) {
        Battle.game = game;
        view = GameScreen.instance;
    }

    /**
     * 剧情结束
     */
    private static void endStoryStep(int round, int step) {
        // updateFrame calls this every frame. Only while roundCount and eventStep both match does
        // it close the scripted battle, setting nextScreen to 2 before switching to
        // SCREEN_BATTLE_END.
        if (roundCount == round && eventStep == step) {
            nextScreen = 2;
            GameScreen.setScreen(GameScreen.SCREEN_BATTLE_END);
        }
    }

    /**
     * currentSkill ends up referring to the GameState.skills[skillId] object itself, not to a
     * copy. skillType caches that skill's target category, which buildTargets, canTarget and the
     * cursor logic then use.
     */
    private void selectSkill(int skillId) {
        currentSkill = null;
        currentSkill = new Action(game);
        currentSkill = GameState.skills[skillId];
        skillType = currentSkill.skillType;
    }

    /**
     * 设置当前行动目标
     */
    private void buildTargets(int skillType) {
        // Fills actors from skillType and targetIndex. "Own side" means playerUnits when
        // selectedIndex is below 10 and enemyUnits otherwise. Types 2 and 4 take every living unit
        // of one side, type 6 takes every unit including the dead, and any other value leaves
        // actors null, which setupTargets cannot handle.
        int targetPos, i;
        actors = null;
        switch (skillType) {
            case 0:
            case 1:
            case 5:
                actors = new Character[1];
                // Types 0, 1 and 5 pick one unit on the actor's own side. For an enemy using type
                // 0, findTargetIndex supplies its own index, so it targets itself.
                actors[0] = selectedIndex < 10 ? playerUnits[targetIndex] : enemyUnits[targetIndex];
                break;

            // 己方全体
            case 2:
                // The size comes from countAlive, so a side with nobody alive yields an empty
                // array.
                actors = new Character[countAlive(selectedIndex < 10 ? playerUnits : enemyUnits)];
                if (selectedIndex < 10) {
                    // A compaction loop: targetPos counts the dead units skipped so far, so j
                    // starts at the first index not yet scanned. With hp values 0, 5 and 7, the
                    // unit at index 0 is skipped (targetPos becomes 1), index 1 fills actors[0],
                    // and the next pass starts at 1 + 1 = 2 for actors[1].
                    for (i = targetPos = 0; i < actors.length; i++) {
                        for (int j = targetPos + i; j < playerUnits.length; j++) {
                            if (playerUnits[j].hp > 0) {
                                actors[i] = playerUnits[j];
                                break;
                            }
                            targetPos++;
                        }
                    }
                } else {
                    for (i = targetPos = 0; i < actors.length; i++) {
                        for (int j = targetPos + i; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].hp > 0) {
                                actors[i] = enemyUnits[j];
                                break;
                            }
                            targetPos++;
                        }
                    }
                }
                break;

            // 对方一个对象
            case 3:
                actors = new Character[1];
                actors[0] = selectedIndex < 10 ? enemyUnits[targetIndex] : playerUnits[targetIndex];
                break;

            // 对方全体
            case 4:
                actors = new Character[countAlive(selectedIndex < 10 ? enemyUnits : playerUnits)];
                if (selectedIndex < 10) {
                    // The same compaction with the roles swapped: targetPos is the output slot and
                    // i counts the dead units skipped so far.
                    for (targetPos = i = 0; targetPos < actors.length; targetPos++) {
                        for (int j = targetPos + i; j < enemyUnits.length; j++) {
                            if (enemyUnits[j].hp > 0) {
                                actors[targetPos] = enemyUnits[j];
                                break;
                            }
                            i++;
                        }
                    }
                } else {
                    for (targetPos = i = 0; targetPos < actors.length; targetPos++) {
                        for (int j = targetPos + i; j < playerUnits.length; j++) {
                            if (playerUnits[j].hp > 0) {
                                actors[targetPos] = playerUnits[j];
                                break;
                            }
                            i++;
                        }
                    }
                }
                break;

            // 全体
            case 6:
                // Dead units are included here. setupTargets later marks them untargetable unless
                // skillType is 5, so hits pass over them.
                actors = new Character[playerUnits.length + enemyUnits.length];
                for (i = 0; i < playerUnits.length; i++) {
                    actors[i] = playerUnits[i];
                }
                for (i = playerUnits.length; i < actors.length; i++) {
                    actors[i] = enemyUnits[i - playerUnits.length];
                }
                break;

            default:
                break;
        }
    }

    /**
     * 取得角色普通攻击的技能编号
     */
    private static byte basicAttackSkill(Character ch) {
        // Job 0 attacks with skill 0 unless GameState.mirrored selects 46. Unknown jobs also get
        // 0.
        byte skillId = 0;
        switch (ch.unitKind) {
            case 0:
                if (GameState.mirrored) {
                    skillId = 46;
                }
                break;
            case 1:
                skillId = 5;
                break;
            case 2:
                skillId = 9;
                break;
            case 3:
                skillId = 13;
                break;
            default:
                break;
        }
        return skillId;
    }

    /**
     * 场上存活角色数量
     */
    private static byte countAlive(Character[] aliveUnits) {
        // Counts units with hp above 0. An empty array gives 0, and the result is a byte.
        byte aliveCount = 0;
        for (int i = 0; i < aliveUnits.length; i++) {
            if (aliveUnits[i].hp > 0) {
                aliveCount++;
            }
        }
        return aliveCount;
    }

    /**
     * 计算伤害：(攻击 - 防御 / 2) * 技能威力% * (100 - 减伤)%，暴击时加倍
     */
    private static int computeDamage(int attack, int defense, int reduction, int power, boolean critical) {
        // Each division truncates in the order written. Example: attack 100, defense 40, reduction
        // 20 and power 150 give (100 - 20) * 150 / 100 = 120, then 120 * 80 / 100 = 96. The result
        // is 192 when the flag passed as critical is set, and setupTargets passes
        // attacker.critical there. A defense above twice the attack gives a negative value, which
        // setupTargets raises to 1 when the power is non-zero.
        return (critical ? 2 : 1) * ((attack - defense / 2) * power / 100 * (100 - reduction) / 100);
    }

    /**
     * 绘制目标选择时的名称与光标
     */
    private void drawTeamLabels(int targetMode) {
        // Used only for a hero choosing a target. It marks the acting hero, then shows a banner
        // and cursor for the chosen category. Category 0 shows the actor, 1 and 5 the hero under
        // menuCursor, and 3 the enemy under menuCursor with its level. 2, 4 and 6 put cursors over
        // every living unit of the side or sides involved. Hero cursors sit 30 to the left and
        // enemy cursors 30 to the right.
        drawPanelFrame(playerUnits[selectedIndex].posX, playerUnits[selectedIndex].baseY);
        switch (targetMode) {
            case 0:
                view.drawTitleBanner(playerUnits[selectedIndex].name);
                drawHpBar(playerUnits[selectedIndex].posX - 30, playerUnits[selectedIndex].baseY - 15, true);
                break;

            case 1:
            case 5:
                view.drawTitleBanner(playerUnits[menuCursor].name);
                drawHpBar(playerUnits[menuCursor].posX - 30, playerUnits[menuCursor].baseY - 15, true);
                break;

            case 2:
                view.drawTitleBanner("我方全体");
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i].hp > 0) {
                        drawHpBar(playerUnits[i].posX - 30, playerUnits[i].baseY - 15, true);
                    }
                }
                break;

            case 3:
                view.drawTitleBanner(enemyUnits[menuCursor].name + " " + enemyUnits[menuCursor].level + "级");
                drawHpBar(enemyUnits[menuCursor].posX + 30, enemyUnits[menuCursor].baseY - 15, false);
                break;

            case 4:
                view.drawTitleBanner("敌方全体");
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].hp > 0) {
                        drawHpBar(enemyUnits[i].posX + 30, enemyUnits[i].baseY - 15, false);
                    }
                }
                break;

            case 6:
                view.drawTitleBanner("全部");
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].hp > 0) {
                        drawHpBar(enemyUnits[i].posX + 30, enemyUnits[i].baseY - 15, false);
                    }
                }
                for (int i = 0; i < playerUnits.length; i++) {
                    if (playerUnits[i].hp > 0) {
                        drawHpBar(playerUnits[i].posX - 30, playerUnits[i].baseY - 15, true);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 绘制当前行动角色的指示标记
     */
    private void drawPanelFrame(int posX, int posY) {
        // Cycles frames 0, 1, 2, 1 by GameScreen.tick, and each frame is 8 rows down sheet 10. At
        // tick 5 the index is 5 % 4 = 1, giving a source y of 8. The 22-by-8 marker is drawn
        // centred 11 left of posX and 4 below posY.
        byte[] frames = new byte[]{0, 1, 2, 1};
        Painter.drawSprite(10, posX - 11, posY + 4, 0, frames[GameScreen.tick % frames.length] * 8, 22, 8, 36, (byte) 0, 31);
    }

    /**
     * 加入浮动数字效果，包括伤害、回复
     */
    private void queueFloatingText(int value, int type, int x, int y) {
        // A value of zero queues nothing. Entries are {value, type, x, y, age}. drawBattle ages
        // each one per draw and removes it after nine draws, the length of floatOffsets[0]. Type 0
        // draws damage digits, 1 recovery digits, and 2 a single tile.
        if (value != 0) {
            floatTexts.addElement(new int[]{value, type, x, y, 0});
        }
    }

    /**
     * 在指定轮次与步进时显示剧情对话
     */
    private static void showStoryLine(int expectedRound, int expectedStep, int speakerTag, int duration, int volume, String speaker, String text) {
        // Checks roundCount and eventStep each frame, then shows the line. Unlike showDialogLine,
        // it does not require state 0 and does not reset phaseTimer.
        if (roundCount == expectedRound && eventStep == expectedStep) {
            GameState.showDialog(speakerTag, 0, 0, speaker, text, true);
        }
    }

    /**
     * Shows the line only during the opening wait (state 0) and at the matching eventStep.
     * Resetting phaseTimer holds that wait in place while the dialog is up.
     */
    private void showDialogLine(int expectedStep, int speakerTag, int duration, int volume, String speaker, String text) {
        if (state == 0 && eventStep == expectedStep) {
            phaseTimer = 0;
            GameState.showDialog(speakerTag, 0, 0, speaker, text, true);
        }
    }

    /**
     * Runs a scripted attack without the menus. The target is forced into a one-element actors
     * array, and buildTargets is bypassed, so the skill's own target category is ignored. Raising
     * eventStep lets the stepAction call for the next step pick the action up in the same frame.
     */
    private void performSkillTurn(int expectedStep, int skillIndex, Character actor, Character target) {
        if (eventStep == expectedStep) {
            selectSkill(skillIndex);
            actors = new Character[1];
            actors[0] = target;
            setupTargets(actor);
            phaseTimer = 0;
            eventStep++;
        }
    }

    /**
     * Plays the selected action one frame per call. updateAction clears actionDone at its start
     * and endTurn sets it, so eventStep moves on only in the frame the action finishes.
     */
    private void stepAction(int expectedStep, Character actor) {
        if (eventStep == expectedStep) {
            updateAction(actor);
            if (actionDone) {
                eventStep++;
            }
        }
    }

    /**
     * Skips setAction when the id already matches. Calling this every frame with the same id
     * therefore leaves the running action where it is.
     */
    private static void setAnimation(Character character, byte animation) {
        if (character.action != animation) {
            character.setAction(animation);
        }
    }

    /**
     * 受到伤害时解除睡眠状态
     */
    private static void resetStatusSlot(Character target, int damage) {
        // Any non-zero damage replaces slot 3 with a fresh zeroed pair, wiping both its count and
        // its value. Zero damage leaves it as it is.
        if (damage != 0 && target.statusEffects[3][0] != 0) {
            target.statusEffects[3] = new short[2];
        }
    }

    /**
     * Decides where the target cursor in handleKey may move. Only categories 1, 3 and 5 can move
     * at all. An index outside the array returns false instead of throwing, which lets callers
     * probe one and two steps away.
     */
    private boolean canTarget(byte skillType, int targetIndex) {
        boolean isUsed = false;
        switch (skillType) {
            case 1:         // 我方存活单位
                if (targetIndex >= 0 && targetIndex <= playerUnits.length - 1 && playerUnits[targetIndex].hp > 0) {
                    isUsed = true;
                }
                break;

            case 3:         // 敌方存活单位
                if (targetIndex >= 0 && targetIndex <= enemyUnits.length - 1 && enemyUnits[targetIndex].hp > 0) {
                    isUsed = true;
                }
                break;

            case 5:         // 我方阵亡单位
                if (targetIndex >= 0 && targetIndex <= playerUnits.length - 1 && playerUnits[targetIndex].hp <= 0) {
                    isUsed = true;
                }
                break;

            default:
                break;
        }
        return isUsed;
    }

    /**
     * Gives the unit a fresh 8-by-2 table of zeros, clearing every status. It runs at setup and on
     * every frame of the result phase, so statuses never carry over.
     */
    private static void initStatusArray(Character c) {
        c.statusEffects = new short[8][2];
    }

    /**
     * Used on confirm, unlike canTarget, which drives the moving cursor. Categories 0, 2, 4 and 6
     * accept any index, since buildTargets ignores it or the cursor cannot leave the actor.
     * Categories 1, 3 and 5 need an in-range index with the right life state, and unknown
     * categories are refused.
     */
    private boolean isValidTarget(byte skillType, int targetIndex) {
        boolean valid = true;
        switch (skillType) {
            case 0:
            case 2:
            case 4:
            case 6:
                break;

            case 1:             // 我方存活单位
                if (targetIndex >= 0 && targetIndex <= playerUnits.length - 1) {
                    if (playerUnits[targetIndex].hp <= 0) {
                        valid = false;
                    }
                    break;
                }
                valid = false;
                break;

            case 3:             // 敌方存活单位
                if (targetIndex >= 0 && targetIndex <= enemyUnits.length - 1) {
                    if (enemyUnits[targetIndex].hp <= 0) {
                        valid = false;
                    }
                    break;
                }
                valid = false;
                break;

            case 5:             // 我方阵亡单位
                if (targetIndex >= 0 && targetIndex <= playerUnits.length - 1) {
                    if (playerUnits[targetIndex].hp > 0) {
                        valid = false;
                    }
                    break;
                }
                valid = false;
                break;

            default:
                valid = false;
                break;
        }
        return valid;
    }

    /**
     * 战斗结束结算
     */
    private void resolveBattleResult() {
        // drawBattle calls this every frame in state 11, so statuses are wiped again each frame.
        // On defeat, menuCursor counts 10 frames before the end screen. On victory, menuCursor is
        // a page number advanced by handleKey: 0 is rewards, 1 to 49 level-ups, 50 to 99 new
        // skills, and 100 ends with nextScreen 1.
        int i;
        for (i = 0; i < enemyUnits.length; i++) {
            initStatusArray(enemyUnits[i]);
        }
        for (i = 0; i < playerUnits.length; i++) {
            initStatusArray(playerUnits[i]);
        }
        if (isDefeated()) {
            view.drawTitleBanner("战斗失败！");
            menuCursor++;
            if (menuCursor >= 10) {
                menuCursor = 0;
                if (hasNoSurvivors()) {
                    nextScreen = 0;
                } else {
                    nextScreen = 2;
                }
                GameScreen.setScreen(GameScreen.SCREEN_BATTLE_END);
            }
        } else {
            view.drawTitleBanner("战斗胜利！");
            if (menuCursor == 0) {
                if (phaseTimer == 0) {
                    // Rewards are added only at phaseTimer 0 of page 0, so they land once. Every
                    // living hero gets the full sum times the multiplier: enemies worth 10 and 15
                    // EXP give (10 + 15) * 3 = 75 each. Dead enemies count toward the sum as well.
                    GameState.money += sumEnemyGold() * goldMultiplier;
                    for (i = 0; i < playerUnits.length; i++) {
                        if (playerUnits[i].hp > 0) {
                            playerUnits[i].exp += sumEnemyExp() * expMultiplier;
                        }
                    }
                    messages = new String[]{
                            "战斗胜利",
                            "获得历练" + sumEnemyExp() * expMultiplier + "点",
                            "获得金钱" + sumEnemyGold() * goldMultiplier + "两"
                    };
                } else {
                    drawResultMessages();
                }
                phaseTimer++;
            } else if (menuCursor > 0 && menuCursor < 50) {
                applyLevelUp();
            } else if (menuCursor >= 50) {
                applyStudy();
            }
        }
        // Checked after applyStudy within the same call, so the frame in which it sets 100 also
        // leaves the battle.
        if (menuCursor >= 100) {
            phaseTimer = 0;
            nextScreen = 1;
            GameScreen.setScreen(GameScreen.SCREEN_BATTLE_END);
        }
    }

    /**
     * 当前角色对随机一个敌人发动普通攻击
     */
    private void startRandomAttack() {
        // Auto-battle's action: a basic attack on a random enemy, redrawn until that enemy is
        // alive. At least one enemy must be alive, or the loop never ends. Unlike a manual pick,
        // it does not call game.onSkillUsed, and moving to state 5 keeps it from running again.
        selectSkill(basicAttackSkill(playerUnits[selectedIndex]));
        targetIndex = (byte) GameState.randomInt(enemyUnits.length - 1);
        while (enemyUnits[targetIndex].hp <= 0) {
            targetIndex = (byte) GameState.randomInt(enemyUnits.length - 1);
        }
        buildTargets(skillType);
        setupTargets(playerUnits[selectedIndex]);
        setState((byte) 5);
        phaseTimer = 0;
    }

    /**
     * 应用升级，角色依次升级
     */
    private void applyLevelUp() {
        int i;
        // Each page raises the first eligible hero by one level, refills HP and MP, and stops. The
        // next keypress bumps menuCursor and resets phaseTimer, so this runs again; a hero with
        // EXP left over can level on the following page. Once no hero qualifies, messages stays
        // null, and on the next frame the code jumps to page 50.
        if (phaseTimer == 0) {
            messages = null;
            for (i = 0; i < playerUnits.length; i++) {
                if (playerUnits[i].exp >= playerUnits[i].expNeeded && playerUnits[i].level < Character.MAX_LEVEL) {
                    playerUnits[i].exp -= playerUnits[i].expNeeded;
                    playerUnits[i].level++;
                    playerUnits[i].level = (byte) Math.min(playerUnits[i].level, Character.MAX_LEVEL);
                    playerUnits[i].initStats();
                    playerUnits[i].hp = playerUnits[i].maxHp;
                    playerUnits[i].mp = playerUnits[i].maxMp;
                    messages = new String[]{
                            playerUnits[i].name + "升到" + playerUnits[i].level + "级"
                    };
                    break;
                }
            }
        } else if (messages == null) {
            menuCursor = 50;
            phaseTimer = 0;
            return;
        } else {
            drawResultMessages();
        }
        phaseTimer++;
    }

    /**
     * Clears per-action results on both sides: the critical flag, targetable, and the damages
     * arrays. endTurn calls this, so it must run only after every hit of the action has been
     * applied.
     */
    private void clearFlags() { // 清除标识
        int i;
        for (i = 0; i < playerUnits.length; i++) {
            playerUnits[i].critical = false;
            playerUnits[i].targetable = false;
            playerUnits[i].damages = null;
        }
        for (i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].critical = false;
            enemyUnits[i].targetable = false;
            enemyUnits[i].damages = null;
        }
    }

    /**
     * 应用学习，角色依等级习得招式
     */
    private void applyStudy() {
        // Works like applyLevelUp: one hero learns one skill per page, and a page with nothing to
        // learn jumps to 100. Pages repeat until pickSkillType gives -1 for every hero. That
        // depends on GameState.canLearn refusing a skill once learnSkill has taught it.
        if (phaseTimer == 0) {
            messages = null;
            for (int i = 0; i < playerUnits.length; i++) {
                if (pickSkillType(playerUnits[i]) != -1) {
                    byte skillId = pickSkillType(playerUnits[i]);
                    GameState.learnSkill(playerUnits[i], skillId);
                    messages = new String[]{
                            playerUnits[i].name + "学会" + GameState.skills[skillId].name
                    };
                    break;
                }
            }
        } else if (messages != null) {
            drawResultMessages();
        } else {
            menuCursor = 100;
            phaseTimer = 0;
            return;
        }
        phaseTimer++;
    }

    /**
     * 取得角色当前可习得的招式编号，没有则为 -1
     */
    private static byte pickSkillType(Character ch) {
        // Returns the skill id to teach. Job 0 offers skill 1 from level 3 before skill 4 from
        // level 20. Level alone is not enough: GameState.canLearn must also accept the id.
        switch (ch.unitKind) {
            case 0:
                if (ch.level >= 3 && GameState.canLearn(ch, 1)) {
                    return 1;
                }
                if (ch.level >= 20 && GameState.canLearn(ch, 4)) {
                    return 4;
                }
                break;

            case 1:
                if (ch.level >= 11 && GameState.canLearn(ch, 8)) {
                    return 8;
                }
                break;

            case 2:
                if (ch.level >= 19 && GameState.canLearn(ch, 12)) {
                    return 12;
                }
                break;

            case 3:
                if (ch.level >= 21 && GameState.canLearn(ch, 17)) {
                    return 17;
                }
                break;

            default:
                break;
        }
        return -1;
    }

    /**
     * 绘制目标光标
     */
    private void drawHpBar(int posX, int posY, boolean isUp) {
        // Draws the target cursor, not a bar. Frames 0, 0, 1, 1, 2, 2, 1, 1 hold each image for
        // two ticks and step 16 pixels across sheet 9. isUp picks flip flag 1 for heroes and 0 for
        // enemies.
        byte[] frames = {0, 0, 1, 1, 2, 2, 1, 1};
        Painter.drawSprite(9, posX - 8, posY + 9, frames[GameScreen.tick % frames.length] * 16, 0, 16, 13, 36,
                isUp ? (byte) 1 : (byte) 0, 31);
    }

    /**
     * 取得光标的初始位置
     */
    private int firstAliveIndex() {
        // Sets the cursor's starting index for target choice. Own-side categories start on the
        // acting hero. Categories 3 and 4 start on the first living enemy and fall through
        // harmlessly to default. With no living enemy the result is 0.
        byte targetIndex = 0;
        switch (skillType) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                targetIndex = this.selectedIndex;
                break;

            // 第一个存活的敌人
            case 3:
            case 4:
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].hp > 0) {
                        targetIndex = (byte) i;
                        break;
                    }
                }
            default:
                break;
        }
        return targetIndex;
    }

    /**
     * Adds up exp over every enemy, alive or dead, in a short, so a total above 32767 wraps.
     * sumEnemyGold below works the same way on gold.
     */
    private short sumEnemyExp() {
        short totalExp = 0;
        for (int i = 0; i < enemyUnits.length; i++) {
            totalExp += enemyUnits[i].exp;
        }
        return totalExp;
    }

    private short sumEnemyGold() {
        short totalGold = 0;
        for (int i = 0; i < enemyUnits.length; i++) {
            totalGold += enemyUnits[i].gold;
        }
        return totalGold;
    }

    /**
     * Any slot whose count in [0] has reached 0 is replaced by a zeroed pair, so its value in [1]
     * goes too. setupTargets reads slots 5 and 6 at [1] without checking the count, so a value
     * left behind would keep changing damage.
     */
    private static void ensureStatusSlots(Character ch) {
        for (int i = 0; i < ch.statusEffects.length; i++) {
            if (ch.statusEffects[i][0] == 0) {
                ch.statusEffects[i] = new short[2];
            }
        }
    }

    /**
     * 计算每个目标的命中与伤害
     */
    private void setupTargets(Character attacker) {
        // Rolls each target's hit state and stores one damage value per power entry in its damages
        // array; applyAttackResult applies them later. attacker.critical is overwritten for each
        // target. Each target's damages use its own roll, but applyAttackResult sees only the
        // value left by the last target.
        int actorIndex, skillIndex;
        boolean flag;
        for (actorIndex = 0; actorIndex < actors.length; actorIndex++) {
            actors[actorIndex].damages = new short[currentSkill.powers.length];
            // Outside targetMode 1 nothing can be dodged and there are no crits. A target counts
            // as hit if it is alive, or for skillType 5 even when dead.
            if (currentSkill.targetMode != 1) {
                actors[actorIndex].targetable = actors[actorIndex].hp > 0 || skillType == 5;
                flag = false;
            } else {
                // In targetMode 1, a target is hit unless its blockFlag roll succeeds, but slot 4
                // or slot 3 being active removes the chance to block. Dead targets are never hit.
                // The attacker's critFlag roll counts only against a target that was hit.
                actors[actorIndex].targetable = (!Painter.rollChance(actors[actorIndex].blockFlag) || actors[actorIndex].statusEffects[4][0] != 0 || actors[actorIndex].statusEffects[3][0] != 0) && actors[actorIndex].hp > 0;
                if (Painter.rollChance(attacker.critFlag) && actors[actorIndex].targetable) {
                    flag = true;
                } else {
                    flag = false;
                }
            }
            attacker.critical = flag;
            Action actionData = currentSkill;
            for (skillIndex = 0; skillIndex < actionData.powers.length; skillIndex++) {
                // targetMode 0 deals each power value as it stands.
                if (actionData.targetMode == 0) {
                    actors[actorIndex].damages[skillIndex] = (short) (actors[actorIndex].targetable ? actionData.powers[skillIndex] * (attacker.critical ? 2 : 1) : 0);
                    continue;
                }
                switch (actionData.targetMode) {
                    case 1:
                    case 2:
                        // Modes 1 and 2 scale attack by 100 + slot 5 value + attackBonus percent:
                        // attack 80 with 20 and 10 gives 80 * 130 / 100 = 104. The reduction is
                        // defenseBonus plus slot 6's value. The floor of 1 for non-zero power also
                        // covers targets that were not hit, but applyAttackResult skips those.
                        actors[actorIndex].damages[skillIndex] = (short) Math.max(actionData.powers[skillIndex] == 0 ? 0 : 1,
                                actors[actorIndex].targetable ? computeDamage((short) (attacker.attack * (attacker.statusEffects[5][1] + 100 + attacker.attackBonus) / 100), actors[actorIndex].defense, actors[actorIndex].defenseBonus + actors[actorIndex].statusEffects[6][1], actionData.powers[skillIndex], attacker.critical) : 0);
                        break;
                    case 3:
                        // Mode 3 uses magicAtk raised by magicBonus percent. The reduction is
                        // magicDefBonus, and the target's physical defense is still halved inside
                        // computeDamage.
                        actors[actorIndex].damages[skillIndex] = (short) Math.max(actionData.powers[skillIndex] == 0 ? 0 : 1,
                                actors[actorIndex].targetable ? computeDamage((short) (attacker.magicAtk * (attacker.magicBonus + 100) / 100), actors[actorIndex].defense, actors[actorIndex].magicDefBonus, actionData.powers[skillIndex], attacker.critical) : 0);
                        break;
                    case 4:
                        // Mode 4 is a share of the target's maxHp, which applyAttackResult adds as
                        // healing: maxHp 300 with power 20 gives 300 * 20 / 100 = 60.
                        actors[actorIndex].damages[skillIndex] = (short) (actors[actorIndex].targetable ? (attacker.critical ? 2 : 1) * (actors[actorIndex].maxHp * actionData.powers[skillIndex] / 100) : 0);
                        break;
                    default:
                        actors[actorIndex].damages[skillIndex] = 0;
                        break;
                }
            }
        }
    }

    /**
     * 动作完成（重置状态）
     */
    private void endTurn(Character ch) {
        // Marks the unit as done for the round and returns to actor selection. Clearing hitCounter
        // and phaseTimer lets the next action start from frame 0.
        actionDone = true;
        ch.turnDone = true;
        setState((byte) 1);
        hitCounter = 0;
        clearFlags();
        phaseTimer = 0;
    }

    /**
     * 执行角色的技能动作
     */
    private void updateAction(Character actor) {
        // Plays currentSkill by animationType. This method raises phaseTimer only once it is 2 or
        // more; until then the per-type branches key on 0 and 1. From 2 it applies statuses and
        // counts up to 8, where either an extra attack restarts the sequence or endTurn closes the
        // turn.
        int i, j;

        actionDone = false;
        switch (currentSkill.animationType) {
            case 0:
                // Types 0 to 2 call applyAttackResult on every frame of phaseTimer 0, so each hit
                // lands on the frame where hitCounter reaches its hitFrames entry.
                if (phaseTimer == 0) {
                    // 移动到目标身前
                    actor.setOrigin(actors[0].posX + (actors[0].facingLeft ? 40 : -40), actors[0].baseY);
                    setAnimation(actor, ANIM_RUN);

                    if (currentSkill.targetMode == 1 && !actors[0].targetable) {
                        setAnimation(actors[0], ANIM_DEAD);
                    }

                    applyAttackResult(actor);
                    view.drawTitleBanner(currentSkill.name);
                    break;
                }

                if (phaseTimer == 1) {
                    setAnimation(actor, ANIM_HIT);
                }
                break;

            case 1:
                if (phaseTimer == 0) {
                    // Type 1 stands 70 away from the first target instead of 40 and plays action
                    // 8.
                    actor.setOrigin(actors[0].posX + (actors[0].facingLeft ? 70 : -70), actors[0].baseY);
                    setAnimation(actor, (byte) 8);
                    applyAttackResult(actor);
                    view.drawTitleBanner(currentSkill.name);
                    break;
                }
                if (phaseTimer == 1) {
                    setAnimation(actor, ANIM_HIT);
                }
                break;

            case 2:
                if (phaseTimer == 0) {
                    // Type 2 plays from a fixed point at mid-screen width, height 170, whatever
                    // the target.
                    actor.setOrigin(Screen.SCREEN_WIDTH / 2, 170);
                    setAnimation(actor, (byte) 9);
                    applyAttackResult(actor);
                    view.drawTitleBanner(currentSkill.name);
                    break;
                }
                if (phaseTimer == 1) {
                    setAnimation(actor, ANIM_HIT);
                }
                break;
            case 3:
                // Casting types wait one phase. Particles on the targets and the damage begin at
                // phaseTimer 1, and applyAttackResult counts hit frames from there.
                if (phaseTimer == 0) {
                    setAnimation(actor, ANIM_CAST);
                    view.drawTitleBanner(currentSkill.name);
                    break;
                }
                if (phaseTimer == 1) {
                    setAnimation(actor, ANIM_IDLE);
                    if (currentSkill.particleType != 0) {
                        game.castEffect(currentSkill.particleType, actors);
                    }
                    applyAttackResult(actor);
                    view.drawTitleBanner(currentSkill.name);
                    break;
                }
                // Only a left-facing (enemy-side) caster plays the hit animation at phaseTimer 3;
                // others keep ANIM_IDLE.
                if (phaseTimer == 3 && actor.facingLeft) {
                    setAnimation(actor, ANIM_HIT);
                }
                break;

            // Types 4 and 5 differ only in where the effect goes: type 4 sends it to the targets
            // through castEffect, type 5 calls applyGlobalEffect. Both skip the per-target
            // particles in applyAttackResult.
            case 4:
            case 5:
                if (phaseTimer == 0) {
                    setAnimation(actor, ANIM_CAST);
                    view.drawTitleBanner(currentSkill.name);
                    break;
                }
                if (phaseTimer == 1) {
                    setAnimation(actor, ANIM_WALK);
                    if (currentSkill.particleType != 0) {
                        if (currentSkill.animationType == 4) {
                            game.castEffect(currentSkill.particleType, actors);
                        } else {
                            game.applyGlobalEffect(currentSkill.particleType);
                        }
                    }
                    applyAttackResult(actor);
                    view.drawTitleBanner(currentSkill.name);
                    break;
                }
                if (phaseTimer >= 2) {
                    if (!actor.facingLeft) {
                        setAnimation(actor, ANIM_IDLE);
                        break;
                    }
                    if (phaseTimer == 3) {
                        setAnimation(actor, ANIM_HIT);
                    }
                }
                break;

            case 6:             // 逃跑
                // Escape is timed on the fleeing unit's own animation frames. The roll happens at
                // frame 1. From frame 9, a failure shows the message once and, at the last frame,
                // restores the home position and sets phaseTimer to 3; a success ends the battle
                // with nextScreen 2.
                if (phaseTimer == 0) {
                    setAnimation(actor, ANIM_DEAD);
                    view.drawTitleBanner(currentSkill.name);
                    if (actor.frameIndex == 1) {
                        fled = Painter.rollChance(actor.escapeFlag);
                    }
                    if (actor.frameIndex >= 9) {
                        if (!fled) {
                            if (actor.frameIndex == 9) {
                                GameScreen.showMessage(new String[]{"逃跑失败！"});
                            }
                            if (actor.frameIndex >= actor.frameSequence.length - 1) {
                                actor.setAction(ANIM_IDLE);
                                actor.posX = actor.targetX;
                                actor.baseY = actor.targetY;
                                phaseTimer = 3;
                            }
                        } else {
                            actor.setAction(ANIM_IDLE);
                            nextScreen = 2;
                            GameScreen.setScreen(GameScreen.SCREEN_BATTLE_END);
                        }
                    }
                }
                break;

            default:
                break;
        }
        // Statuses are rolled once, at phaseTimer 2. A target must be hit and alive. The slot must
        // be empty, or its stored [1] must not exceed the new statusDuration. Slots 2, 3 and 4 can
        // be resisted by flag. The effect id is then applied to actors[0] only.
        if (phaseTimer >= 2) {
            if (phaseTimer == 2) {
                i = 0;
                Character[] targets = actors;
                for (j = 0; j < targets.length; j++) {
                    // 按几率给目标附加状态，已有更长持续的同类状态时不覆盖
                    if (currentSkill.statusSlot != 0 && targets[j].targetable && Painter.rollChance(currentSkill.statusChance)
                            && (targets[j].statusEffects[currentSkill.statusSlot][0] == 0 || targets[j].statusEffects[currentSkill.statusSlot][1] <= currentSkill.statusDuration) && targets[j].hp > 0) {
                        switch (currentSkill.statusSlot) {
                            case 2:
                                i = !targets[j].resistPoison ? 1 : 0;
                                break;
                            case 3:
                                i = !targets[j].resistSleep ? 1 : 0;
                                break;
                            case 4:
                                i = !targets[j].resistConfuse ? 1 : 0;
                                break;
                            default:
                                i = 1;
                        }
                    } else {
                        i = 0;
                    }
                    if (i == 0) {
                        continue;
                    }
                    targets[j].statusEffects[currentSkill.statusSlot][0] = (short) currentSkill.statusValue;
                    targets[j].statusEffects[currentSkill.statusSlot][1] = currentSkill.statusDuration;
                }
                GameState.applyEffect(currentSkill.effectId, actors[0]);
            }
            phaseTimer++;
        }
        // At phaseTimer 8, a single physical hit on a target that survived may earn another
        // strike. That needs actor.canCounter and a rollChance(0x1e). setupTargets rolls blocks
        // and crits again, the timers restart, and a type-2 marker appears over the attacker.
        if (phaseTimer >= 8) {
            if (currentSkill.targetMode == 1 &&
                    actor.canCounter &&
                    0 < actors[0].hp &&
                    actors[0].targetable &&
                    Painter.rollChance(0x1e)
            ) {
                // 追加一次攻击
                setupTargets(actor);
                phaseTimer = 0;
                hitCounter = 0;
                queueFloatingText(1, 2, actor.posX, actor.baseY);
            } else {
                endTurn(actor);
            }
        }
    }

    /**
     * 在命中帧对目标结算伤害或回复
     */
    private void applyAttackResult(Character attacker) {
        // Called once per animation frame; hitCounter counts the calls. When it equals
        // hitFrames[i], every target takes damages[i]. With hitFrames {2, 5}, the third call
        // applies damages[0] and the sixth applies damages[1]. hitFrames must not have more
        // entries than currentSkill.powers.
        int i;
        for (i = 0; i < currentSkill.hitFrames.length; i++) {
            if (hitCounter == currentSkill.hitFrames[i]) {
                for (int j = 0; j < actors.length; j++) {
                    // Mode 4 heals, capped at maxHp, and applies the skill effect to each healed
                    // target. Every other mode subtracts damage.
                    if (currentSkill.targetMode == 4) {
                        if (actors[j].targetable) {
                            actors[j].hp += actors[j].damages[i];
                            actors[j].hp = Math.min(actors[j].hp, actors[j].maxHp);
                            queueFloatingText(Math.abs(actors[j].damages[i]), 1, actors[j].posX, actors[j].baseY);
                            GameState.applyEffect(currentSkill.effectId, actors[j]);
                        }
                    } else {
                        if (actors[j].targetable) {
                            actors[j].hp -= actors[j].damages[i];

                            resetStatusSlot(actors[j], actors[j].damages[i]);
                            if (attacker.critical && currentSkill.targetMode == 1) {
                                EffectQueue.addEffect(actors[j].posX, actors[j].baseY, 2, actors[j].facingLeft ? 0 : 1, actors[j].baseY + 31);
                                GameState.showBanner(0xff0000, 250);
                            }

                            if (currentSkill.particleType != 0 && currentSkill.animationType != 4 && currentSkill.animationType != 5) {
                                EffectQueue.addEffect(actors[j].posX, actors[j].baseY, currentSkill.particleType, actors[j].facingLeft ? 0 : 1, actors[j].baseY + 31);
                            }
                            // A killed unit is clamped to 0 HP. Unless it is already playing
                            // action 4, it gets a random origin and action 4, and its number is
                            // shown. A survivor plays action 2 instead.
                            if (actors[j].hp <= 0) {
                                actors[j].hp = 0;
                                if (actors[j].action != 4) {
                                    actors[j].phaseMode = 0;
                                    queueFloatingText(Math.abs(actors[j].damages[i]), 0, actors[j].posX, actors[j].baseY);
                                    actors[j].setOrigin(GameState.randomRange(10, 12), GameState.randomInt(20) * (GameState.randomInt(1) == 0 ? -1 : 1));
                                    actors[j].setAction((byte) 4);
                                }
                            } else {
                                actors[j].setAction((byte) 2);
                                queueFloatingText(Math.abs(actors[j].damages[i]), 0, actors[j].posX, actors[j].baseY);
                            }
                        }
                    }
                    // Rage is granted only on the first hit frame. The attacker gains 5 (8 with
                    // hasGuard) when a single physical hit lands. Each hit target gains 3 (5 with
                    // hasGuard) unless the skill uses animation 4. Both are capped at 100.
                    if (i == 0) {
                        // 怒气累加
                        if (currentSkill.targetMode == 1 && actors[i].targetable) {
                            attacker.rage += (attacker.hasGuard ? 3 : 0) + 5;
                            attacker.rage = (byte) Math.min(100, attacker.rage);
                        }
                        if (actors[j].targetable && currentSkill.animationType != 4) {
                            actors[j].rage += (actors[j].hasGuard ? 2 : 0) + 3;
                            actors[j].rage = (byte) Math.min(100, actors[j].rage);
                        }
                    }
                }
            }
        }
        hitCounter++;
    }

    /**
     * 使用道具：依次回复HP、MP与怒气
     */
    private void applyTrainingGains(Character trainer) {
        // Item use timed by phaseTimer, which this method raises on every call. The cast starts at
        // 0, sparkles appear at 9, and HP, MP and rage are gained at 14, 18 and 22. At 26 the item
        // effect is applied and endTurn runs. A zero amount jumps to one frame before the next
        // stage, so targets that come later in actors skip that stage in the same frame.
        int i;
        if (phaseTimer == 0) {
            setAnimation(trainer, ANIM_CAST);
        }
        if (phaseTimer == 9) {
            setAnimation(trainer, ANIM_IDLE);
            for (i = 0; i < actors.length; i++) {
                EffectQueue.addEffect(actors[i].posX, actors[i].baseY, 13, 0, actors[i].baseY + 31);
            }
        }
        if (phaseTimer >= 14) {
            for (i = 0; i < actors.length; i++) {
                // HP回复
                if (phaseTimer == 14) {
                    short value = (short) GameState.damage(currentTrick.hpAmount, actors[i].maxHp, currentTrick.hpRate);
                    if (value != 0) {
                        queueFloatingText(value, 1, actors[i].posX, actors[i].baseY);
                        actors[i].hp += value;
                        actors[i].hp = Math.min(actors[i].hp, actors[i].maxHp);
                    } else {
                        phaseTimer = 17;
                    }
                }
                // MP回复
                if (phaseTimer == 18) {
                    short value = (short) GameState.damage(currentTrick.mpAmount, actors[i].maxMp, currentTrick.mpRate);
                    if (value != 0) {
                        queueFloatingText(value, 1, actors[i].posX, actors[i].baseY);
                        actors[i].mp += value;
                        actors[i].mp = Math.min(actors[i].mp, actors[i].maxMp);
                    } else {
                        phaseTimer = 21;
                    }
                }
                // 怒气回复
                if (phaseTimer == 22) {
                    short value = (short) GameState.damage(currentTrick.mpAmount, 100, currentTrick.rageRate);
                    if (value != 0) {
                        queueFloatingText(value, 1, actors[i].posX, actors[i].baseY);
                        actors[i].rage += value;
                        actors[i].rage = (byte) Math.min(actors[i].rage, 100);
                    } else {
                        phaseTimer = 25;
                    }
                }
            }
        }
        phaseTimer++;
        if (phaseTimer >= 26) {
            GameState.applyEffect(currentTrick.useEffect, actors[0]);
            endTurn(trainer);
        }
    }

    /**
     * 为敌方行动选择目标
     */
    private byte findTargetIndex(byte skillType) {
        // Target index for an enemy actor, seen from its own side. Category 0 is itself, 1 a
        // random living enemyUnits entry, and 3 a random living hero; other categories return 0.
        // Each draw repeats until it hits a living unit, so the chosen side must have one alive.
        byte targetIndex = 0;
        switch (skillType) {
            case 0:         // 指定本身
                targetIndex = (byte) (selectedIndex - 10);
                break;

            case 1:         // 随机存活的敌方单位
                for (targetIndex = (byte) GameState.randomInt(enemyUnits.length - 1); enemyUnits[targetIndex].hp <= 0; targetIndex = (byte) GameState.randomInt(enemyUnits.length - 1)) {

                }
                break;

            case 3:         // 随机存活的我方单位
                for (targetIndex = (byte) GameState.randomInt(playerUnits.length - 1); playerUnits[targetIndex].hp <= 0; targetIndex = (byte) GameState.randomInt(playerUnits.length - 1)) {

                }
                break;

            default:
                break;
        }
        return targetIndex;
    }

    /**
     * 绘制结果消息框
     */
    private void drawResultMessages() {
        // Draws a box 168 wide and 20 per line plus 4 tall, centred on screen, with each line
        // centred in it. The horizontal offset comes from phaseTimer, so the box slides in from
        // the right over four frames.
        if (messages != null) {
            int length = messages.length;
            int height = length * 20 + 4;
            short x = (short) ((Screen.SCREEN_WIDTH - 168) / 2);
            short y = (short) ((Screen.SCREEN_HEIGHT - height) / 2);
            // For a screen width of 240, x is (240 - 168) / 2 = 36 and the offsets are 102, 51, 25
            // and then 0 from phaseTimer 3 onward.
            int[] arr = {(Screen.SCREEN_WIDTH - x) / 2, (Screen.SCREEN_WIDTH - x) / 4, (Screen.SCREEN_WIDTH - x) / 8, 0};
            // 消息框从右侧滑入
            GameScreen.drawPanel((short) 200, view.panelFrames, Screen.viewX + x + arr[Math.min(phaseTimer, 3)], Screen.viewY + y, 168, height, 0xe5d56f, 9999, false);
            for (int i = 0; i < length; i++) {
                Painter.drawText((byte) 4, messages[i], Screen.viewX + x + 168 / 2 + arr[Math.min(phaseTimer, 3)], Screen.viewY + y + 12 + i * 20, 33, 0x000000, 9999);
            }
            if (++messageTimer >= arr.length) {
                messageTimer = arr.length - 1;
            }
        }
    }

    /**
     * 检测我方是否全部阵亡
     */
    private boolean isDefeated() {
        // True when no hero has HP above 0, which includes an empty party.
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 键盘操作
     */
    public final void handleKey(int keyCode) {
        // This key toggles auto-battle in every state, before state-specific handling.
        if (keyCode == 57) {
            autoBattle = !autoBattle;
        }
        switch (state) {
            // 战斗菜单
            case 2:
                if (inputEnabled) {
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            // Command entries in menu order: 0 attack, 1 skill list, 2 items, 3
                            // sellStock grid, 4 escape.
                            switch (menuCursor) {
                                case 0:             // 普通攻击
                                    selectSkill(basicAttackSkill(playerUnits[selectedIndex]));
                                    // setState zeros menuCursor, so firstAliveIndex has to be
                                    // assigned after it.
                                    setState((byte) 4);
                                    menuCursor = firstAliveIndex();
                                    break;

                                case 1:
                                    setState((byte) 10);
                                    view.itemCursor = 0;
                                    break;

                                case 2:
                                    view.partyCursor = 0;
                                    view.buildInventory();
                                    setState((byte) 7);
                                    break;

                                case 3:
                                    // The grid opens with stock 0 to 16 and priceScale 150 set
                                    // before the state changes.
                                    view.setSellStock(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
                                    view.partyCursor = 0;
                                    GameScreen.priceScale = 150;
                                    setState((byte) 12);
                                    break;

                                case 4:             // 逃跑
                                    // Escape runs as skill 21 through updateAction. fled is
                                    // cleared so that case 6 only sees this attempt's roll.
                                    selectSkill(21);
                                    setState((byte) 5);
                                    phaseTimer = 0;
                                    fled = false;
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case -4:
                        case 54:
                            // With cursorWrap set the cursor can reach entry 4 (escape). Otherwise
                            // it stops at 3, and drawBattle covers the fifth icon.
                            if (cursorWrap) {
                                menuCursor = menuCursor == 4 ? 4 : menuCursor + 1;
                                break;
                            }
                            menuCursor = menuCursor == 3 ? 3 : menuCursor + 1;
                            break;
                        case -3:
                        case 52:
                            menuCursor = menuCursor == 0 ? 0 : menuCursor - 1;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                break;

            // 选择目标
            case 4:
                switch (keyCode) {
                    case -7:
                    case -11:
                        // Returns to the menu that opened target choice; after this, prevState
                        // holds 4.
                        setState(prevState);
                        break;

                    case -5:
                    case -6:
                    case 53:
                        // Confirm runs only for a valid target, which validation checks; otherwise
                        // a message is shown. Skills go to playback (state 5) with damages already
                        // rolled. Items go to state 9 without setupTargets, since
                        // applyTrainingGains works out its own amounts.
                        switch (prevState) {
                            case 2:
                            case 10:
                                if (isValidTarget(skillType, menuCursor)) {
                                    targetIndex = (byte) menuCursor;
                                    buildTargets(skillType);
                                    setupTargets(playerUnits[selectedIndex]);
                                    setState((byte) 5);
                                    phaseTimer = 0;
                                    game.onSkillUsed(playerUnits[selectedIndex], currentSkill);
                                    break;
                                }
                                GameScreen.showMessage(new String[]{"目标不符合"});
                                break;

                            case 7:             // 道具选目标
                                if (isValidTarget(skillType, menuCursor)) {
                                    targetIndex = (byte) menuCursor;
                                    buildTargets(skillType);
                                    phaseTimer = 0;
                                    game.useItem(view.itemSlots[view.partyCursor], 1, (byte) 0, false);
                                    setState((byte) 9);
                                    break;
                                }
                                GameScreen.showMessage(new String[]{"目标不符合"});
                                break;

                            default:
                                break;
                        }
                        break;

                    case -1:
                    case 50:
                        // Moves to the nearest valid target one or two steps away. Among enemies
                        // that are alive, dead and alive, moving from 0 skips the dead one and
                        // lands on 2; two dead units in a row block the cursor.
                        if (canTarget(skillType, menuCursor - 1)) {
                            menuCursor--;
                            break;
                        }
                        if (canTarget(skillType, menuCursor - 2)) {
                            menuCursor -= 2;
                        }
                        break;

                    case -2:
                    case 56:
                        if (canTarget(skillType, menuCursor + 1)) {
                            menuCursor++;
                            break;
                        }
                        if (canTarget(skillType, menuCursor + 2)) {
                            menuCursor += 2;
                        }
                        break;

                    default:
                        break;
                }
                break;

            // 道具
            case 7:
                switch (keyCode) {
                    case -7:
                    case -11:
                        setState((byte) 2);
                        break;

                    case -5:
                    case -6:
                    case 53:
                        if (view.canUse) {
                            // The inventory row's third column indexes GameState.itemsB. The
                            // item's targetType becomes skillType, and the target cursor starts at
                            // 0 because firstAliveIndex is not called here.
                            byte skillId = GameState.inventory[view.itemSlots[view.partyCursor]][2];
                            currentTrick = null;
                            currentTrick = new PlayerProfile(game);
                            currentTrick = GameState.itemsB[skillId];
                            skillType = currentTrick.targetType;
                            setState((byte) 4);
                        }
                        break;

                    case -1:
                    case 50:
                        // Grid moves: up and down step by gridCols, left and right by 1. A move
                        // that would leave 0 to inventorySize - 1 leaves the cursor where it is.
                        view.partyCursor = (byte) (view.partyCursor - view.gridCols >= 0 ? view.partyCursor - view.gridCols : view.partyCursor);
                        break;

                    case -2:
                    case 56:
                        view.partyCursor = (byte) (view.partyCursor + view.gridCols < GameState.inventorySize ? view.partyCursor + view.gridCols : view.partyCursor);
                        break;

                    case -3:
                    case 52:
                        view.partyCursor = (byte) (view.partyCursor - 1 >= 0 ? view.partyCursor - 1 : view.partyCursor);
                        break;

                    case -4:
                    case 54:
                        view.partyCursor = (byte) (view.partyCursor + 1 < GameState.inventorySize ? view.partyCursor + 1 : view.partyCursor);
                        break;

                    default:
                        break;
                }
                break;

            // 技能列表
            case 10:
                switch (keyCode) {
                    case -7:
                    case -11:
                        setState((byte) 2);
                        break;

                    case -5:
                    case -6:
                    case 53:
                        // view.itemCursor indexes the acting hero's skill id list. view.canUse
                        // must allow the choice.
                        if (playerUnits[selectedIndex].skills != null && view.canUse) {
                            selectSkill(playerUnits[selectedIndex].skills[view.itemCursor]);
                            setState((byte) 4);
                            menuCursor = firstAliveIndex();
                        }
                        break;

                    case -2:
                    case 56:
                        view.itemCursor = (byte) (view.itemCursor == view.optionCount - 1 ? view.optionCount - 1 : view.itemCursor + 1);
                        break;

                    case -1:
                    case 50:
                        view.itemCursor = (byte) (view.itemCursor == 0 ? 0 : view.itemCursor - 1);
                        break;
                    default:
                        break;
                }
                break;

            case 12:
                switch (keyCode) {
                    case -7:
                    case -11:
                        setState((byte) 2);
                        break;

                    case -5:
                    case -6:
                    case 53:
                        // Only entries whose first column is non-zero open the confirmation, with
                        // subCursor starting at 1.
                        if (view.sellStock[view.partyCursor][0] != 0) {
                            view.subCursor = 1;
                            setState((byte) 13);
                        }
                        break;

                    case -2:
                    case 56:
                        view.partyCursor = (byte) (view.partyCursor + view.gridCols < GameState.inventorySize ? view.partyCursor + view.gridCols : view.partyCursor);
                        break;

                    case -1:
                    case 50:
                        view.partyCursor = (byte) (view.partyCursor - view.gridCols >= 0 ? view.partyCursor - view.gridCols : view.partyCursor);
                        break;

                    case -4:
                    case 54:
                        view.partyCursor = (byte) (view.partyCursor + 1 < GameState.inventorySize ? view.partyCursor + 1 : view.partyCursor);
                        break;

                    case -3:
                    case 52:
                        view.partyCursor = (byte) (view.partyCursor - 1 >= 0 ? view.partyCursor - 1 : view.partyCursor);
                        break;

                    default:
                        break;
                }
                break;

            // 战斗结算，按键翻页
            case 11:
                // Any key turns the page once the current page has shown for at least 3 frames.
                // phaseTimer and messageTimer are reset so the next box slides in again.
                if (phaseTimer >= 3) {
                    menuCursor++;
                    phaseTimer = 0;
                    messageTimer = 0;
                }
                break;

            // 确认二级菜单
            case 13:
                switch (keyCode) {
                    case -7:
                        setState((byte) 12);
                        break;

                    case -6:
                    case -5:
                    case 53:
                        switch (view.detailCursor) {
                            case 0:
                                view.actionPending = true;
                                break;
                            case 1:
                                setState((byte) 12);
                                break;
                            default:
                                break;
                        }
                        break;

                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        // Left and right toggle detailCursor between 0 and 1.
                        view.detailCursor = (byte) (view.detailCursor != 0 ? 0 : 1);
                        break;

                    case -2:
                    case 56:
                        // subCursor wraps within 1 to 9: down from 1 goes to 9, and up from 9 goes
                        // to 1.
                        view.subCursor = (byte) (view.subCursor == 1 ? 9 : view.subCursor - 1);
                        break;

                    case -1:
                    case 50:
                        view.subCursor = (byte) (view.subCursor != 9 ? view.subCursor + 1 : 1);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 初始化敌我方单位与站位
     */
    public final void setupTeams(byte[] playerUnitIds, byte[] enemyUnitIds) {
        // Must run before updateFrame or drawBattle, since both read the arrays built here.
        int i;
        playerUnits = new Character[playerUnitIds.length];

        // 加载我方单位
        for (i = 0; i < playerUnitIds.length; i++) {
            // Ids 0 to 4 use the GameState.heroes objects; other ids build a new Character through
            // loadUnit.
            if (playerUnitIds[i] <= 4) {
                playerUnits[i] = GameState.heroes[playerUnitIds[i]];
            } else {
                playerUnits[i] = new Character(game);
                playerUnits[i].loadUnit(playerUnitIds[i]);
            }
        }

        // 加载敌方单位
        enemyUnits = new Character[enemyUnitIds.length];
        for (i = 0; i < enemyUnitIds.length; i++) {
            enemyUnits[i] = new Character(game);
            enemyUnits[i].loadUnit(enemyUnitIds[i]);
        }

        // 根据单位数量布阵
        switch (playerUnits.length) {
            case 1:
                playerUnits[0].posX = Screen.SCREEN_WIDTH - 65;
                playerUnits[0].baseY = 170;
                break;
            case 2:
                playerUnits[0].posX = Screen.SCREEN_WIDTH - 65;
                playerUnits[0].baseY = 140;
                playerUnits[1].posX = Screen.SCREEN_WIDTH - 65;
                playerUnits[1].baseY = 210;
                break;
            case 3:
                playerUnits[0].posX = Screen.SCREEN_WIDTH - 65;
                playerUnits[0].baseY = 140;
                playerUnits[1].posX = Screen.SCREEN_WIDTH - 40;
                playerUnits[1].baseY = 170;
                playerUnits[2].posX = Screen.SCREEN_WIDTH - 65;
                playerUnits[2].baseY = 210;
                break;
            default:
                break;
        }
        switch (enemyUnits.length) {
            case 1:
                enemyUnits[0].posX = ENEMY_X;
                enemyUnits[0].baseY = 170;
                break;
            case 2:
                enemyUnits[0].posX = ENEMY_X;
                enemyUnits[0].baseY = 140;
                enemyUnits[1].posX = ENEMY_X;
                enemyUnits[1].baseY = 210;
                break;
            case 3:
                enemyUnits[0].posX = ENEMY_X;
                enemyUnits[0].baseY = 140;
                enemyUnits[1].posX = ENEMY_X - 25;
                enemyUnits[1].baseY = 170;
                enemyUnits[2].posX = ENEMY_X;
                enemyUnits[2].baseY = 210;
                break;
            default:
                break;
        }
        // targetX and targetY record the home position that a failed escape restores.
        for (i = 0; i < playerUnits.length; i++) {
            playerUnits[i].targetX = playerUnits[i].posX;
            playerUnits[i].targetY = playerUnits[i].baseY;
            playerUnits[i].critical = false;
            playerUnits[i].targetable = false;
            playerUnits[i].damages = null;
            // Heroes face right and enemies left. updateAction and the status phase use facingLeft
            // to tell the sides apart.
            playerUnits[i].facingLeft = false;
            playerUnits[i].turnDone = false;
            playerUnits[i].setAction(ANIM_IDLE);
            // A random starting frame keeps the heroes' idle animations out of step with each
            // other.
            playerUnits[i].frameIndex = GameState.randomInt(7);
            initStatusArray(playerUnits[i]);
        }

        // 敌方角色
        for (i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].targetX = enemyUnits[i].posX;
            enemyUnits[i].targetY = enemyUnits[i].baseY;
            enemyUnits[i].critical = false;
            enemyUnits[i].targetable = false;
            enemyUnits[i].damages = null;
            enemyUnits[i].facingLeft = true;
            enemyUnits[i].turnDone = false;
            enemyUnits[i].setAction(ANIM_IDLE);
            initStatusArray(enemyUnits[i]);
        }
        clearFlags();
        autoBattle = false;
        fled = false;
        // state, storyId, storyMode, script and floatTexts are not touched here.
        GameState.inBattle = true;
        roundCount = 0;
        eventStep = 0;
        actionDone = false;
    }

    /**
     * 是否为当前行动的我方单位
     */
    final boolean isCurrent(int i) {
        // True for hero index i while it is the acting unit, except during the opening wait.
        return state != 0 && selectedIndex <= 10 && selectedIndex == i;
    }

    /**
     * 每帧更新战斗逻辑
     */
    public final void updateFrame() {
        // The local skillType is an index into an enemy's skills list chosen by its AI, not the
        // target category held in the field of the same name. The order here: drop a finished
        // script, handle breakBattle, run story steps, tick the game, step every unit's animation,
        // then run the state machine unless storyMode is set.
        int i, skillType;
        boolean allDead;

        if (script != null && script.isFinished()) {
            script = null;
        }
        // breakBattle ends the battle at once as won.
        if (EventScript.breakBattlePending) {
            // The flag is cleared before the switch so the battle end fires once.
            EventScript.breakBattlePending = false;
            GameScreen.setScreen(GameScreen.SCREEN_BATTLE_END);
            return;
        }
        // 剧情
        if (state >= 0 && storyId != NO_TARGET) {
            // Story scripts are keyed by roundCount and eventStep. Lines that need the opening
            // wait use showDialogLine; the others use showStoryLine.
            switch (storyId) {
                case 0:
                    showDialogLine(0, GameState.findUnitId("东方羽"), 0, 0, "东方羽", "你们也忒蛮横了…");
                    showDialogLine(1, -1, 0, 0, "卫兵队长", "嘿,不给你一点颜色看,看来你是不会乖乖束手就擒…");
                    showStoryLine(3, 2, -1, 0, 0, "卫兵队长", "你们的招数我都看穿啦。下面看我的啦！");
                    showStoryLine(7, 3, GameState.findUnitId("东方羽"), 0, 0, "东方羽", "呃…可恶!根本伤不了他…");
                    showStoryLine(7, 4, -1, 0, 0, "卫兵队长", "你们还不投降？");
                    showStoryLine(7, 5, GameState.findUnitId("叶啸兰"), 0, 0, "叶啸兰", "…这么下去也不是办法，只有用那招了…羽弟，一会你先…");
                    showStoryLine(7, 6, GameState.findUnitId("东方羽"), 0, 0, "东方羽", "……");
                    showStoryLine(7, 7, GameState.findUnitId("叶啸兰"), 0, 0, "叶啸兰", "羽弟…羽弟，你怎么了？");
                    endStoryStep(7, 8);
                    break;

                case 1:
                    showDialogLine(0, -1, 0, 0, "上官申", "我原本就不想和你们动手，既然你们执意要和我打，那我也拿点本事出来吧。");
                    showDialogLine(1, GameState.findUnitId("东方羽"), 0, 0, "东方羽", "多谢上官堡主赏脸，不过我们绝对不会输的。");
                    showDialogLine(2, -1, 0, 0, "上官申", "哈哈，有趣，有趣啊。好个东方小子，我更加欣赏你了。你的智慧和胆识是不错，就让我试试你的身手吧，来接这招！");
                    break;

                case 2:
                    // Scene 2 sets storyMode every frame, which skips the state machine below, so
                    // the scripted performSkillTurn and stepAction calls drive the fight. At
                    // eventStep 1, performSkillTurn raises the step to 2, and stepAction(2) starts
                    // playing skill 23 in the same frame.
                    storyMode = true;
                    showStoryLine(0, 0, -1, 0, 0, "东华", "闻祭使,得罪了");
                    performSkillTurn(1, 23, enemyUnits[0], playerUnits[0]);
                    stepAction(2, enemyUnits[0]);
                    showStoryLine(0, 3, GameState.findUnitId("东方羽"), 0, 0, "闻悟", "看来这么多年来，你还是疏忽修炼啊。");
                    performSkillTurn(4, 40, enemyUnits[0], playerUnits[0]);
                    stepAction(5, enemyUnits[0]);
                    showStoryLine(0, 6, GameState.findUnitId("东方羽"), 0, 0, "闻悟", "拿出真本事出来，我知道你不可能就这么点斤两。");
                    showStoryLine(0, 7, -1, 0, 0, "东华", "……好吧，祭使您小心。");
                    performSkillTurn(8, 41, enemyUnits[0], playerUnits[0]);
                    stepAction(9, enemyUnits[0]);
                    showStoryLine(0, 10, GameState.findUnitId("东方羽"), 0, 0, "闻悟", "哈哈，好！看我的！");
                    performSkillTurn(11, 4, playerUnits[0], enemyUnits[0]);
                    stepAction(12, playerUnits[0]);
                    endStoryStep(0, 13);
                    break;

                default:
                    break;
            }
        }
        GameState.tickGame();
        for (i = 0; i < playerUnits.length; i++) {
            playerUnits[i].stepAction();
        }
        for (i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].stepAction();
        }
        // In storyMode, units still animate but no turns are chosen.
        if (storyMode) {
            return;
        }
        switch (state) {
            // 战斗开始前等待
            case 0:
                // menuCursor counts frames here: ten frames after entering state 0, actor
                // selection begins.
                menuCursor++;
                if (menuCursor >= 10) {
                    setState((byte) 1);
                }
                break;

            // 选出下一个行动的单位
            case 1:
                // Defeat is checked before an enemy wipe. Both lead to the result pages in state
                // 11.
                if (!isDefeated()) {
                    // 检测敌方全员死亡
                    allDead = true;
                    for (i = 0; i < enemyUnits.length; i++) {
                        if (enemyUnits[i].hp > 0) {
                            allDead = false;
                            break;
                        }
                    }
                    if (allDead) {
                        setState((byte) 11);
                        phaseTimer = 0;
                        break;
                    }

                    boolean roundOver = true;
                    for (i = 0; i < playerUnits.length; i++) {
                        if (!playerUnits[i].turnDone && playerUnits[i].hp > 0) {
                            roundOver = false;
                            break;
                        }
                    }
                    for (i = 0; i < enemyUnits.length; i++) {
                        if (!enemyUnits[i].turnDone && enemyUnits[i].hp > 0) {
                            roundOver = false;
                            break;
                        }
                    }

                    // 所有存活单位都已行动，进入下一回合
                    if (roundOver) {
                        // Once every living unit has acted, the round counter advances and every
                        // turnDone is cleared, dead units included.
                        roundCount++;
                        for (i = 0; i < playerUnits.length; i++) {
                            playerUnits[i].turnDone = false;
                        }
                        for (i = 0; i < enemyUnits.length; i++) {
                            enemyUnits[i].turnDone = false;
                        }
                    }
                    // Starting at -1 lets any speed of 0 or more qualify. Because the test is a
                    // strict greater-than and heroes are scanned first, ties go to heroes and then
                    // to lower indexes. Speeds 12 and 9 against an enemy at 12 pick hero 0; next,
                    // the enemy at 12 beats hero 1 and becomes selectedIndex 10.
                    int maxSpeed = -1;
                    byte speedIndex = 0;
                    // 选出速度最大的未行动单位
                    for (i = 0; i < playerUnits.length; i++) {
                        if (!playerUnits[i].turnDone && playerUnits[i].hp > 0 && playerUnits[i].speed > maxSpeed) {
                            maxSpeed = playerUnits[i].speed;
                            speedIndex = (byte) i;
                        }
                    }
                    for (i = 0; i < enemyUnits.length; i++) {
                        if (!enemyUnits[i].turnDone && enemyUnits[i].hp > 0 && enemyUnits[i].speed > maxSpeed) {
                            maxSpeed = enemyUnits[i].speed;
                            speedIndex = (byte) (10 + i);
                        }
                    }
                    Screen.setView(0, 0);
                    selectedIndex = speedIndex;
                    // Every turn passes through state 6 status upkeep before the actor chooses.
                    setState((byte) 6);
                    phaseTimer = 0;
                } else {
                    setState((byte) 11);
                    phaseTimer = 0;
                }
                phaseTimer = 0;
                break;

            // 我方选择行动
            case 2:
                if (autoBattle) {
                    startRandomAttack();
                }
                break;

            // 敌方选择行动
            case 3:
                byte enemyIndex = (byte) (selectedIndex - 10);
                Character c = enemyUnits[enemyIndex];
                // Each aiType maps roundCount to a skill slot. Type 7 at round 12 gives 12 % 10 =
                // 2, so slot 1; at round 19 it gives slot 2; otherwise slot 0. Type 6 at round 7
                // gives 7 % 5 = 2, so slot 3, and otherwise either slot 0 on a ROLL_ODDS roll or
                // slot 1 or 2.
                switch (c.aiType) {
                    case 0:
                        skillType = Painter.rollChance(ROLL_ODDS) ? 0 : GameState.randomInt(c.skills.length - 1);
                        break;

                    case 1:
                        skillType = roundCount % 5 == 1 ? 1 : 0;
                        break;

                    case 2:
                        skillType = roundCount % 99 == 0 ? 5 : 0;
                        break;

                    case 3:
                        skillType = roundCount % 5 == 1 ? 1 : 0;
                        break;

                    case 4:
                        if (roundCount % 99 == 1) {
                            skillType = 2;
                        } else if (Painter.rollChance(ROLL_ODDS)) {
                            skillType = 0;
                        } else {
                            skillType = 1;
                        }
                        break;

                    case 5:
                        if (roundCount % 5 == 2) {
                            skillType = 2;
                        } else if (Painter.rollChance(ROLL_ODDS)) {
                            skillType = 0;
                        } else {
                            skillType = 1;
                        }
                        break;

                    case 6:
                        skillType = roundCount % 5 == 2 ? 3 : (Painter.rollChance(ROLL_ODDS) ? 0 : GameState.randomRange(1, 2));
                        break;

                    case 7:
                        if (roundCount % 10 == 2) {
                            skillType = 1;
                        } else if (roundCount % 10 == 9) {
                            skillType = 2;
                        } else {
                            skillType = 0;
                        }
                        break;

                    case 8:
                        if (roundCount % 5 == 3) {
                            skillType = 1;
                        } else if (roundCount % 5 == 2) {
                            skillType = 2;
                        } else {
                            skillType = 0;
                        }
                        break;

                    case 9:
                        if (roundCount % 5 == 1) {
                            skillType = 1;
                        } else if (roundCount % 5 == 3) {
                            skillType = 2;
                        } else {
                            skillType = 0;
                        }
                        break;

                    case 10:
                        // For type 10, the checks modulo 14 come first. Round 25 gives 25 % 14 =
                        // 11, matches none of them, and reaches 25 % 25 = 0, so slot 3.
                        if (roundCount % 14 == 0) {
                            skillType = 1;
                        } else if (roundCount % 14 == 3) {
                            skillType = 2;
                        } else if (roundCount % 14 == 6) {
                            skillType = 1;
                        } else if (roundCount % 14 == 9) {
                            skillType = 2;
                        } else if (roundCount % 25 == 0) {
                            skillType = 3;
                        } else {
                            skillType = 0;
                        }
                        break;

                    case 11:
                        if (roundCount % 5 == 1) {
                            skillType = 2;
                        } else {
                            skillType = Painter.rollChance(ROLL_ODDS) ? 0 : 1;
                        }
                        break;

                    default:
                        skillType = 0;
                }
                // A slot beyond this enemy's skills list is logged to the console and replaced by
                // slot 0.
                if (skillType > c.skills.length - 1) {
                    System.out.println(c.name + " skillType: " + skillType + "   出错！！！");
                    skillType = 0;
                }
                // selectSkill sets the skillType field to the skill's target category, and
                // findTargetIndex and buildTargets use that field.
                selectSkill(c.skills[skillType]);
                targetIndex = findTargetIndex(this.skillType);
                buildTargets(this.skillType);
                setupTargets(enemyUnits[enemyIndex]);
                phaseTimer = 0;
                setState((byte) 5);
                break;

            // 执行动作
            case 5:
                updateAction(selectedIndex < 10 ? playerUnits[selectedIndex] : enemyUnits[selectedIndex - 10]);
                break;

            // 回合开始时的状态结算（中毒、昏迷、睡眠及状态持续回合）
            case 6:
                // Status upkeep is timed by phaseTimer. Poison uses frames 0 to 14, the stun or
                // sleep banner 15 to 21, and at 22 the turn is either lost or passed on to the
                // command phase.
                Character unit = selectedIndex < 10 ? playerUnits[selectedIndex] : enemyUnits[selectedIndex - 10];
                if (phaseTimer < 15) {
                    // Without poison, the poison frames are skipped by jumping straight to 15.
                    if (unit.statusEffects[2][0] == 0) { // 无中毒
                        phaseTimer = 15;
                    } else {
                        view.drawTitleBanner(unit.name + "毒发");
                        if (phaseTimer == 1) {
                            EffectQueue.addEffect(unit.posX, unit.baseY, 21, 0, unit.baseY + 31);
                        }
                        if (phaseTimer == 4) {
                            // Poison takes slot 2's value as a percent of maxHp, at least 1: maxHp
                            // 250 and value 8 give 250 * 8 / 100 = 20, while maxHp 50 and value 1
                            // give 0, raised to 1. This damage also wakes a sleeper through
                            // resetStatusSlot.
                            short poisonDamage = (short) Math.max(1, unit.maxHp * unit.statusEffects[2][1] / 100);
                            unit.hp -= poisonDamage;
                            queueFloatingText(poisonDamage, 0, unit.posX, unit.baseY);
                            setAnimation(unit, (byte) 2);
                            resetStatusSlot(unit, poisonDamage);
                            // Each poison tick uses up one count of slot 2.
                            unit.statusEffects[2][0]--;
                            if (unit.hp <= 0) { // 中毒后死亡
                                unit.setOrigin(GameState.randomRange(10, 12), GameState.randomInt(20) * (GameState.randomInt(1) == 0 ? -1 : 1));
                                setAnimation(unit, (byte) 4);
                                unit.hp = 0;
                                // A poison kill ends the turn at once. State moves to 1, so the
                                // rest of this phase does nothing further.
                                endTurn(unit);
                            } else {
                                setAnimation(unit, (byte) 2);
                            }
                        }
                    }
                }
                if (phaseTimer >= 15) {
                    // 角色昏迷/睡眠
                    if (unit.statusEffects[4][0] > 0) {
                        view.drawTitleBanner(unit.name + "昏迷中");
                    } else if (unit.statusEffects[3][0] > 0) {
                        view.drawTitleBanner(unit.name + "睡眠中");
                    } else {
                        // With neither status active, the banner frames are skipped.
                        phaseTimer = 22;
                    }
                }
                // Stun (slot 4) is checked before sleep (slot 3). Each one costs one count and
                // forfeits the turn.
                if (phaseTimer >= 22) {
                    if (unit.statusEffects[4][0] > 0) {
                        unit.statusEffects[4][0]--;
                        ensureStatusSlots(unit);
                        endTurn(unit);
                    } else if (unit.statusEffects[3][0] > 0) {
                        unit.statusEffects[3][0]--;
                        ensureStatusSlots(unit);
                        endTurn(unit);
                    } else {
                        // Slots 6 and 5, which setupTargets reads as defense and attack modifiers,
                        // lose a count only on turns the unit actually gets to act.
                        if (unit.statusEffects[6][0] > 0) {
                            unit.statusEffects[6][0]--;
                        }
                        if (unit.statusEffects[5][0] > 0) {
                            unit.statusEffects[5][0]--;
                        }
                        // Clears every slot whose count reached 0 so its value stops applying.
                        ensureStatusSlots(unit);
                        // A right-facing unit opens the hero menu (state 2); a left-facing one
                        // runs enemy AI (state 3).
                        setState(!unit.facingLeft ? (byte) 2 : (byte) 3);
                        phaseTimer = 0;
                    }
                }
                phaseTimer++;
                break;

            // 使用道具
            case 9:
                applyTrainingGains(playerUnits[selectedIndex]);
                break;

            default:
                break;
        }
    }

    /**
     * 释放内存
     */
    public final void release() {
        // After this, updateFrame and drawBattle would fail until setupTeams builds new arrays.
        playerUnits = null;
        enemyUnits = null;
        currentSkill = null;
        currentTrick = null;
    }

    /**
     * 我方是否无人存活
     */
    final boolean hasNoSurvivors() {
        // Same test as isDefeated: true when no hero has HP above 0.
        boolean allDead = true;
        for (int i = 0; i < playerUnits.length; i++) {
            if (playerUnits[i].hp > 0) {
                allDead = false;
                break;
            }
        }
        return allDead;
    }

    /**
     * 浮动数字的逐帧偏移
     */
    byte[][] floatOffsets = {{0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -8, -15, -20, -23, -24, -25, -25, -25}};
    /**
     * Holds int[5] entries from queueFloatingText. drawBattle ages them and removes each one when
     * its age reaches floatOffsets[0].length.
     */
    Vector floatTexts = new Vector();

    /**
     * 绘制战斗场景
     */
    public final void drawBattle() {
        // GameState.mapData.bgIndex has to stay within 0 to 4 to index backgroundTiles.
        short background = backgroundTiles[GameState.mapData.bgIndex];
        Painter.drawTile(background, Screen.viewX, Screen.viewY, 20, (byte) 0, 2);
        GameState.showBanner(0, 1);
        // Background tile 2 gets two extra animated sprites, one tick out of step with each other.
        if (background == 2) {
            Painter.drawSprite(3, Screen.viewX + 14, Screen.viewY + 66, GameScreen.tick % 3 * 14, 0, 14, 22, 36, (byte) 0, 2);
            Painter.drawSprite(3, Screen.viewX + 156, Screen.viewY + 85, (GameScreen.tick + 1) % 3 * 14, 0, 14, 22, 36, (byte) 0, 2);
        }
        Painter.drawTile(15, Screen.viewX, Screen.viewY + Screen.SCREEN_HEIGHT, 36, (byte) 0, 620);
        Painter.drawTile(15, Screen.viewX + Screen.SCREEN_WIDTH / 2, Screen.viewY + Screen.SCREEN_HEIGHT, 36, (byte) 1, 620);

        // Story battles hide the party panels and the blinking auto-battle label.
        if (!storyMode) {
            if (autoBattle && GameScreen.tick % 6 < 3) {
                Painter.drawText((byte) 4, "自动", Screen.viewX + Screen.SCREEN_WIDTH / 2, Screen.viewY + 50, 33, 0x000000, 0xff0000, 9999);
            }
            Painter.drawTile(11, Screen.viewX + 3, Screen.viewY + Screen.SCREEN_HEIGHT - 2, 36, (byte) 0, 620);
            Painter.drawTile(11, Screen.viewX + 215, Screen.viewY + Screen.SCREEN_HEIGHT - 2, 36, (byte) 1, 620);
            int posX = Screen.viewX;            // 显示我方数据
            int posY = Screen.viewY + Screen.SCREEN_HEIGHT - 66;
            for (int i = 0; i < playerUnits.length; i++) {
                view.drawPartyMember(playerUnits[i], posX + 38 + i * 57, posY, i, 620);
            }
        }

        // 绘制浮动信息
        for (int i = 0; i < floatTexts.size(); i++) {
            // Type 0 and type 1 are 13-by-17 digits from different sources; type 2 is one 36-wide
            // tile.
            int[] text = (int[]) floatTexts.elementAt(i);
            int dl = 13;
            int dh = 17;
            int sl = 0;
            switch (text[1]) {
                case 0:
                    sl = 0x11;
                    dl = 13;
                    dh = 17;
                    break;
                case 1:
                    sl = 0x12;
                    dl = 13;
                    dh = 17;
                    break;
                case 2:
                    sl = 0x85;
                    dl = 36;
                    dh = 18;
                    break;
                default:
                    break;
            }
            if (text[1] != 2) {
                byte digitCount = (byte) Painter.digitCount(text[0]);
                // Digits are centred on x: for 125, if digitCount gives 3, the width is 13 * 3 + 2
                // gaps = 41, so drawing starts at x - 20. The number rises by
                // floatOffsets[1][age], reaching -25 by the sixth draw.
                Painter.drawDigits(text[0], sl, text[2] - (dl * digitCount + (digitCount - 1)) / 2 + floatOffsets[0][text[4]], text[3] + floatOffsets[1][text[4]], dl, dh, 1, 3, text[3] + 31);
            } else {
                Painter.drawTile(sl, text[2] - dl / 2, text[3] + floatOffsets[1][text[4]], 36, (byte) 0, text[3] + 31);
            }
            // The index is stepped back after removal so the entry that shifts into this slot is
            // still drawn this frame.
            if (++text[4] >= floatOffsets[0].length) {
                floatTexts.removeElementAt(i);
                i--;
            }
        }

        // Enemies are drawn before heroes.
        for (int i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].draw();
        }
        for (int i = 0; i < playerUnits.length; i++) {
            playerUnits[i].draw();
        }
        if (storyMode) {
            GameState.showBanner(0, 1);
        }
        switch (state) {
            case 0:
                if (!storyMode) {
                    view.drawTitleBanner("战斗即将开始！");
                }
                break;

            case 2:
                // Auto-battle also starts its attack from the draw path, so it can begin before
                // the next updateFrame.
                if (autoBattle) {
                    startRandomAttack();
                    break;
                }
                drawPanelFrame(playerUnits[selectedIndex].posX, playerUnits[selectedIndex].baseY);
                int posX = Screen.viewX;
                int posY = Screen.viewY + Screen.SCREEN_HEIGHT - 66;
                Painter.drawTile(8, posX, posY, 36, (byte) 0, 620);
                Painter.drawTile(8, posX + Screen.SCREEN_WIDTH / 2, posY, 36, (byte) 1, 620);

                // Five command icons, 26 by 13, 29 apart; the one under menuCursor comes from the
                // second sprite row.
                for (int i = 0; i < 5; i++) {
                    Painter.drawSprite(0x10, posX + 50 + i * 29, posY - 3, i * 26, (i == menuCursor) ? 13 : 0, 26, 13, 36, (byte) 0, 620);
                }
                // When escape is not allowed, tile 150 is drawn over the fifth icon.
                if (!cursorWrap) {
                    Painter.drawTile(150, posX + 50 + 116, posY - 3, 36, (byte) 0, 620);
                }
                view.drawTitleBanner(playerUnits[selectedIndex].name + "行动中");
                break;

            case 4:
                switch (prevState) {
                    case 2:
                    case 7:
                    case 10:
                        // Target labels are drawn only when target choice came from a menu that
                        // has them.
                        drawTeamLabels(skillType);
                        break;
                    default:
                        break;
                }
                break;

            case 7:
                view.drawItemList(Screen.viewX + 32, Screen.viewY + 58, view.itemRows, 800);
                GameScreen.drawArrows(Screen.viewY + 58 + 3, 1, 800);
                // canUse is worked out here while drawing. handleKey in state 7 reads it, so
                // confirming relies on the most recent draw.
                view.canUse = view.itemRows[view.partyCursor][0] != 0;
                break;

            case 10:
                Character c = playerUnits[selectedIndex];
                view.drawSkillPanel(Screen.viewX + 32, Screen.viewY + 58, 800);
                view.drawCharacterPanel(c, Screen.viewX + 32, Screen.viewY + 58, 800, true);
                break;

            case 11:
                // Result pages advance only from this draw call, never from updateFrame.
                resolveBattleResult();
                break;

            case 12:
                view.drawShopGrid(Screen.viewX, Screen.viewY, view.sellStock, 800);
                break;

            case 13:            // 确认二级菜单
                view.drawShopGrid(Screen.viewX, Screen.viewY, view.sellStock, 800);
                view.drawSellPrompt(Screen.viewX, Screen.viewY, 810);
                break;

            default:
                break;
        }
    }

    /**
     * 变换状态，同时刷新光标到第一项
     */
    public final void setState(byte newState) {
        // Every phase change resets menuCursor to 0, so callers that need another cursor value
        // assign it afterwards.
        menuCursor = 0;
        prevState = this.state;
        this.state = newState;
        inputEnabled = true;
    }
}
