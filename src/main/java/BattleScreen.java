/*
 * Runs one turn-based battle as a per-frame state machine: update() dispatches on `state` to input
 * handlers and action playback, and draw() renders the field, gauges and the panel for the current
 * phase. reset() builds the battle through initBattle (allies from the party, generated or preset
 * enemies, sprites and reward totals) and then enters phase -1. In phase -1, advanceTurn ticks
 * every unit's gauge until one reaches 1000, which either opens ally input (phases 0 to 3, 5 and
 * 10) or starts an enemy action in phase 7. executeSkill plays each action frame by frame and
 * hands back to phase -1 through consumeTurnMeter, or ends in victory (11) or defeat (12). Ally HP
 * and the skill resource live in GameData.minStats columns 2 and 3 and are changed in place, while
 * enemy state is kept in the parallel per-enemy arrays below.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Phase code, written only by setPhase: -1 ticks gauges, 0 waits or picks allies, 1 is the
     * action menu, 2 picks enemies, 3 is the skill list, 5 the bag, 6 returns to the menu, 7 plays
     * an action, 10 tries to flee, 11 is victory and 12 is defeat.
     */
    private int state;
    /** 当前行动类型（-100=无行动）*/
    public static int skillId;
    /** 当前选中的我方角色*/
    private int actorIndex = -1;
    /**
     * The ally whose turn it is, or on an enemy turn the ally being attacked; actorIndex is
     * overwritten while picking ally targets (100 means all), so the back key restores it from
     * here.
     */
    private int lastActorIndex = -1;
    /** 当前选中的敌方*/
    private int targetIndex = -1;
    /**
     * On enemy turns this is the acting enemy, so consumeTurnMeter(lastTargetIndex, false) drains
     * its gauge; on ally turns it saves the enemy cursor for the back key.
     */
    private int lastTargetIndex = -1;
    /**
     * Counts 0 to 15 in update, so animTick >> 3 alternates 0 and 1 every eight frames and drives
     * the bob of cursors and acting icons.
     */
    private int animTick = 0;
    private String statusText = "";
    /**
     * Number of skill slots per class, taken from row 0 of skillIdTable, so every class row needs
     * the same length.
     */
    private final byte skillSlotCount = (byte) GameData.skillIdTable[0].length;
    /**
     * Set on entering phase 3 by findLevelTier; slots from this index on are drawn and treated as
     * not yet learned.
     */
    private byte learnableCount;
    /**
     * First of the three skill rows shown; handleSkillMenuInput moves it to keep menuCursor
     * visible.
     */
    private byte scrollTop;
    private byte menuCursor;
    /** 选中的物品*/
    public static int pendingItem = -1;
    /** 当前行动的技能*/
    public int currentSkillId = -1;
    /** 我方头像栏的位次*/
    private static final int[] slotOrder = {1, 0, 2};
    /**
     * Counts hits within one action. Only the first hit (`turnStep == 0`) applies the effect.
     */
    private int turnStep = 0;
    /**
     * frameCounter and lastFrameMark limit the stat-row redraw in updateParticles to frames at
     * least two apart.
     */
    private int frameCounter = 0;
    private int lastFrameMark = 0;
    private int endX;// 状态增长小球飞向的目标x值
    private int endY;// 状态增长小球飞向的目标y值
    /**
     * -1 means no particle animation is running; otherwise it counts particles that have reached
     * the portrait, and it returns to -1 once all have.
     */
    private int arrivedParticles;
    /**
     * Set from column 7 of the acting ally's minStats, so each particle that lands adds one point
     * to column 3.
     */
    private int projectileCount;
    private int[][] projectiles;
    /**
     * Ally index that the current particles fly to and whose column 3 they raise.
     */
    private int slot;
    /**
     * Set to true when phase 11 is entered and cleared by reset; nothing inside this class reads
     * it.
     */
    public boolean finished = false;
    /**
     * Skill id learned at the level just applied during rewards, shown on the next confirm; -1
     * means none.
     */
    private byte pendingEquip = -1;
    /**
     * Level-ups still to apply, one per confirm, for the ally at itemCursor during rewards.
     */
    private byte equipCharges = -1;
    /**
     * Ally index held back by the level-cap message in handleItemMenu; recruitDeadUnit works on
     * this index.
     */
    private byte deadSlot = -1;
    /** 逃跑标志*/
    public static boolean retreatUsed = false;
    /**
     * Resource cost of the highlighted skill from refreshSkillCast; checked against minStats
     * column 3 before casting and subtracted in playSkillEffect(true).
     */
    private int skillCost = 0;
    /** 当前高亮的角色槽位索引*/
    private int highlightSlot = -1;
    /** 当前选中的菜单项*/
    private int menuIndex = 0;
    /** 上次确认的菜单项*/
    private int savedMenuIndex = 0;
    /**
     * Action code of each menu slot, matched in handleMenuInput and updateSkillLabel; the slot
     * with code 5 is drawn in a larger box and gets a larger cursor.
     */
    private static final byte[] menuActions = {5, 0, 1, 2, 4};// 秒杀在0位置
    /** 菜单图标横向偏移*/
    private static final int[] menuOffsetX = {-50, -15, 10, 35, 60};
    private static final byte menuCount = (byte) menuActions.length;
    /**
     * Centre level for generated enemies; generateEnemy varies it by -1 to 1 and clamps the result
     * to at least 1.
     */
    public static byte levelBase;
    /**
     * originX and originY are the world point for screen position (120, 160) when the battle
     * starts; allies stand at slot offsets added to the right of it and enemies at the same
     * offsets mirrored to the left.
     */
    private int originX;
    private int originY;
    /**
     * lowTier and highTier are random indices into GameData.extraBytes, and generateEnemy takes
     * each enemy's kind from one of the two at random.
     */
    private byte lowTier;
    private byte highTier;

    private int enemyCount;// 当前敌方人数
    private int allyCount;

    private Image backgroundImage;
    private Image[] heroImages = new Image[3];
    private Image floorImage;
    private Image bulletImage;
    /**
     * Entries 0 to 2 are per-class gauge icons and entry 3 is shared by all enemies on the gauge.
     */
    private Image[] classIcons = new Image[4];
    
    // ====== 敌方状态数组（[敌方索引]） ======
    /** 敌方兵种类型*/
    private byte[] enemyKind = new byte[3];
    /** 敌方等级*/
    private byte[] enemyLevel = new byte[3];
    /** 敌方行动速度*/
    private int[] enemyPower = new int[3];
    /** 敌方行动值*/
    private int[] enemyGauge = new int[3];
    // ====== 我方状态数组（[我方索引]） ======
    private int[] allySpeed = new int[3];
    // 我方行动值
    private int[] allyGauge = new int[3];
    // ====== 敌方其他属性 ======
    /** 敌方身高*/
    private byte[] enemyHeight = new byte[3];

    /**
     * Allies occupy [0, allyCount) and enemy e sits at allyCount + e, so enemy code always adds
     * allyCount when touching actors.
     */
    private Sprite[] actors;
    /**
     * Indices into actors in painting order; sortDrawOrder rebuilds it whenever units move.
     */
    private byte[] drawOrder;
    /** 伤害数字数组的下标*/
    private byte popupIndex = 0;
    /** 伤害数字是否为暴击*/
    private boolean[] critical = new boolean[10];

    /**
     * Ring of ten hit-effect sprites sharing popupIndex with popups, so effect i and popup i
     * belong to the same hit.
     */
    private Sprite[] effectSprites = new Sprite[10];
    /** 伤害数字：[0]=剩余帧数, [1]=数值, [2]/[3]=屏幕坐标*/
    private int[][] popups = new int[10][4];
    /** 我方buff数组 [buffIndex*2]=剩余回合, [buffIndex*2+1]=效果值*/
    private int[][] allyBuffs = new int[3][12];
    /**
     * Same layout as allyBuffs: pair 0 deals damage over time, pair 1 slows and pair 2 speeds
     * gauge gain, pair 3 raises defense by a percent, pair 4 lowers attack by a percent, and
     * counter [10] alone freezes the gauge; counters drop by one per gauge tick, not per turn.
     */
    private int[][] enemyBuffs = new int[3][12];
    /**
     * Non-null only between playSkillEffect(true) for a skill whose sprite id is 105 or more and
     * playSkillEffect(false); resolveAttack chooses whose animation timer ends the action by
     * testing it.
     */
    private Sprite skillEffect;
    private Sprite[] menuIcons = new Sprite[menuCount];
    /** 敌方名称*/
    private String[] unitNames = new String[3];
    /** 敌方属性 [敌方索引][属性索引]，[2]=当前HP*/
    private int[][] enemyStats = new int[3][];
    /** 敌方HP最大值*/
    private int[] enemyMaxHp = new int[3];
    /**
     * Base animation id added to every enemy animation; both assignments in this class set it to
     * 0.
     */
    private int[] enemyDirection = new int[3];
    /** 战利品：[0, 我方人数)=各角色所得, [我方人数]=共享奖励, 其后=掉落物品*/
    private int[] itemCounts;
    /**
     * Levels each ally will gain from its experience, from GameData.predictLevelGain; zeroed when
     * the ally falls, so fallen allies gain nothing.
     */
    private byte[] equipCounts;
    /**
     * Frozen at the final reward array length when spawnUnits ends; handleItemMenu leaves the
     * battle when itemCursor passes it.
     */
    private byte itemSlotCount;// 战利品项数
    /**
     * -1 shows the victory banner; each confirm moves it through allies, the shared gold entry and
     * then each drop.
     */
    private byte itemCursor;
    /**
     * Per-ally experience after class scaling, kept so restoreUnit can reinstate it after a revive
     * or an item.
     */
    private int[] initialItemCounts = new int[3];
    
    /**
     * Each ally's level as rewards are applied; handleItemMenu raises it once per level-up to find
     * skills learned at that exact level.
     */
    private byte[] equipLevel;
    /** 额外掉落概率*/
    private byte bonusChance = 0;
    /**
     * One 11-entry row per enemy kind: [0] and [2] are replaced by baseAttack and baseHp, [1] is
     * defense, [4] evasion chance, [5] gauge speed, [6] critical chance, [7] effect type for
     * normal attacks, [8] bar height, [9] sprite offset and [10] the normal-attack damage divisor.
     */
    private static final byte[][] unitTemplates = {{0, 0, 0, 0, 8, 32, 8, -1, 48, 3, 1}, {0, 0, 0, 0, 5, 30, 9, 0, 56, 9, 1},
            {0, 0, 0, 0, 10, 36, 10, 1, 56, 6, 1}, {0, 0, 0, 0, 3, 30, 8, -1, 44, 1, 1},
            {0, 0, 0, 0, 5, 32, 9, 0, 56, 10, 1}, {0, 0, 0, 0, 8, 40, 10, 6, 40, 7, 1},
            {0, 0, 0, 0, 4, 32, 8, -1, 32, 11, 1}, {0, 0, 0, 0, 9, 36, 9, 5, 48, 2, 1},
            {0, 0, 0, 0, 3, 30, 10, 6, 40, 8, 1}, {0, 0, 0, 0, 6, 33, 8, -1, 48, 0, 2},
            {0, 0, 0, 0, 5, 32, 9, 6, 44, 4, 1}, {0, 0, 0, 0, 7, 35, 10, 0, 48, 5, 1}};
    private static final byte templateWidth = (byte) unitTemplates[0].length;
    /**
     * Indexed by enemy kind in the same order as unitTemplates; generateEnemy clamps kinds to 11,
     * the last entry.
     */
    private static final String[] unitNameTable = {"宫廷士兵", "宫廷法师", "手套博士", "酷玛熊", "蜡烛人", "单车怪", "蓝蜘蛛", "幽灵", "大锤宝箱", "扑克兄弟", "蓝骷髅", "血魔"};
    /**
     * Random drops: the row is chosen by enemy level in steps of ten, capped at row 4, and the
     * column at random.
     */
    private static final short[][] dropTable = {{0, 5, 10, 0, 5, 10, 100, 200}, {1, 6, 11, 1, 6, 11, 101, 200}, {2, 7, 12, 2, 7, 12, 102, 201},{3, 8, 13, 3, 8, 13, 103, 201}, {4, 9, 14, 4, 9, 14, 104, 201}};
    private static byte dropTableWidth = (byte) dropTable[0].length;
    /** 预设模式名称*/
    private static String[] loadedNames;
    /** [unitType][statIndex]*/
    private static short[][] loadedStats;
    /** 属性个数*/
    private static int loadedStatCount;
    /** 兵种数量*/
    private static int loadedUnitCount;
    /** 预设单位槽位选择*/
    public static byte[] selectedUnits = new byte[3];
    /** 预设模式敌方数量*/
    public static byte presetEnemyCount = -1;
    /** 站位偏移：[人数-1][槽位]{x, y}*/
    private final byte[][][] slotPositions = {{{40, 50}}, {{50, 75}, {30, 25}}, {{40, 50}, {20, 0}, {60, 100}}};

    // ====== 技能升级选择 ======
    private int levelUpSkill = -1;
    /**
     * Highlighted option in the skill level-up box; levelUpSkill is -1 while no box is open.
     */
    private int levelUpChoice = -1;
    private static final String[] levelUpOptions = {"升至下一级", "升至满级", "暂不升级"};
    /** 参战我方角色ID */
    private int[] allyClassIds = new int[3];

    /**
     * Clears the message and level-up state, builds all units through initBattle and enters phase
     * -1 before the cursors are zeroed, so the first gauge tick starts from a fresh battle.
     */
    public final void reset() {
        MessageBox.messageVisible = false;
        finished = false;
        levelUpSkill = -1;
        initBattle();
        setPhase(-1);
        targetIndex = 0;
        actorIndex = 0;
        highlightSlot = -1;
        arrivedParticles = -1;
    }

    /**
     * Paints in layers each frame: background and status bar, units and popups, then gauge track,
     * the current phase's panel, the particle flight, and finally the level-up box on top of
     * everything.
     */
    public final void draw(Graphics g) {
        MessageBox.fillScreen(g, 4007228);
        g.drawImage(backgroundImage, 0, 275, 36);
        // 渲染战斗信息
        MessageBox.drawFramedPanel(g, 0, 0, 240, 30, 2);
        MessageBox.drawText(g, statusText, 6, 16 - Layout.halfLineHeight, 0, 14732264);
        drawField(g);
        // The gauge track runs along y = 50, just under the status bar.
        drawBattleBackdrop(g, 50);
        switch (state) {
            case 0:
                drawTargetMarkers(g, true, false);
                break;
            case 1:// 行动菜单
                MessageBox.drawFramedPanel(g, 40, 130, 160, 60, 0);
                for (int i = 0; i < menuIcons.length; i++) {
                    if (menuActions[i] == 5) {
                        MessageBox.drawStyledBox(g, 120 + menuOffsetX[i] - 20, 140, 40, 40, 5);
                    } else {
                        MessageBox.drawStyledBox(g, 120 + menuOffsetX[i] - 10, 150, 20, 20, 2);
                    }
                    menuIcons[i].draw(g);
                }
                // The cursor follows the box size of the selected slot: 50 pixels around the large
                // slot and 30 around the others.
                if (menuActions[menuIndex] == 5) {
                    MessageBox.drawCorners(g, 120 + menuOffsetX[menuIndex] - 25, 135, 50, 50, animTick >> 3);
                } else {
                    MessageBox.drawCorners(g, 120 + menuOffsetX[menuIndex] - 15, 145, 30, 30, animTick >> 3);
                }
                break;
            case 2:// 选敌
                drawTargetMarkers(g, false, true);
                break;
            case 3:// 技能菜单
                drawSkillMenu(g, actorIndex);
                break;
            case 11:// 战斗胜利
                drawResult(g);
                break;
            default:
                break;
        }
        // updateParticles also moves the particles and raises the stat, so the refill only
        // advances on frames that are drawn.
        updateParticles(g);
        if (levelUpSkill != -1) {
            drawLevelUp(g);
        }
    }

    /**
     * Open messages and the level-up box block all battle logic, so timers, gauges and input wait
     * until they close.
     */
    public final void update() {
        if (MessageBox.messageVisible) {
            return;
        }
        if (levelUpSkill != -1) {
            handleLevelUp();
            return;
        }
        animTick++;
        if (animTick > 15) {
            animTick = 0;
        }
        switch (state) {
            case -1:
                advanceTurn();
                return;
            case 0:
                handleTargetSelect();
                return;
            case 1:
                handleMenuInput();
                return;
            case 2:
                handleEnemySelect();
                return;
            case 3:
                handleSkillMenuInput();
                return;
            case 5:
                // pendingItem is set from outside while the bag is open; when set, the turn ends
                // and restoreUnit is called with pendingItem as the ally index, resetting that
                // ally's rewards and buffs.
                if (pendingItem != -1) {
                    setMenuFocus(false);
                    consumeTurnMeter(lastActorIndex, true);
                    restoreUnit(pendingItem, true);
                    pendingItem = -1;
                    return;
                }
                // Nothing was used, so the menu cursor returns to the last confirmed entry and the
                // action menu reopens.
                setMenuFocus(false);
                setPhase(1);
                return;
            case 6:
                setMenuFocus(false);
                setPhase(1);
                return;
            case 7:// 战斗中
                executeSkill();
                return;
            // Preset battles forbid fleeing and send the player back to phase 0; otherwise a roll
            // above 50 leaves for scene 14 and a failure spends the turn.
            case 10: {
                if (GameState.scripted) {
                    MessageBox.showMessage("无法逃跑", 3085102);
                    setPhase(0);
                    return;
                }
                if (Random.randomInRange(0, 100) > 50) {
                    MessageBox.showMessage("成功逃跑", 3085102);
                    GameState.changeScene(14);
                    return;
                }
                MessageBox.showMessage("逃跑失败", 3085102);
                consumeTurnMeter(lastActorIndex, true);
                return;
            }
            case 11:
                handleItemMenu();
                return;
            case 12:// 战斗失败
                handleRetreat();
                return;
            default:
                return;
        }
    }

    /** 绘制伤害气泡*/
    private void drawPopup(Graphics g, int i) {
        // Popup value -1 draws nothing, 0 draws the miss image, a negative value draws a heal icon
        // with its size, and a positive value draws its number plus the critical image when
        // flagged.
        if (popups[i][1] == -1) {
            return;
        }
        if (popups[i][1] == 0) {// 未命中
            // The vertical offset adds the remaining frames, so the text rises one pixel per
            // frame: 12 frames left puts it 20 pixels above its base and 1 frame left puts it 31
            // above.
            MessageBox.drawImageClipped(g, GameResources.numberedImages[0], 0, 0, 40, 22, 0, popups[i][2] - 20, popups[i][3] - 40 - 12 + popups[i][0]);
            return;
        }
        if (popups[i][1] < 0) {
            MessageBox.drawImageClipped(g, GameResources.numberedImages[1], 130, 0, 13, 18, 0, popups[i][2] - 35, popups[i][3] - 20 - 12 + popups[i][0]);
        } else if (critical[i]) {
            MessageBox.drawImageClipped(g, GameResources.numberedImages[0], 0, 22, 40, 22, 0, popups[i][2] - 20, popups[i][3] - 40 - 12 + popups[i][0]);
        }
        MessageBox.drawNumber(g, Math.abs(popups[i][1]), popups[i][2], popups[i][3] - 20 - 12 + popups[i][0], 1, 17);
    }

    /**
     * Draws units, enemy bars, then the ring of effects and popups, the skill sprite, and the
     * three portrait slots along the bottom.
     */
    private void drawField(Graphics g) {
        // Units are drawn in `drawOrder`, which `sortDrawOrder` keeps sorted by y so nearer units
        // overlap farther ones.
        for (int i = 0; i < allyCount + enemyCount; i++) {
            actors[drawOrder[i]].draw(g);
        }
        drawEnemyBars(g);
        for (int i = 0; i < 10; i++) {
            effectSprites[i].draw(g);
            // Once an effect's timer is done its flag goes back to false, undoing the
            // setStopped(true) that spawnPopup gave it.
            if (effectSprites[i].isTimerDone(1)) {
                effectSprites[i].setStopped(false);
            }
            // Only popups with frames left are drawn, and each drawing spends one frame, so a
            // popup lasts exactly its starting count.
            if (popups[i][0] > 0) {
                drawPopup(g, i);
                popups[i][0]--;
            }
        }
        if (skillEffect != null) {
            skillEffect.draw(g);
        }
        for (int i = 0; i < 3; i++) {
            if (i < allyCount) {
                // The highlighted ally's slot is raised 4 pixels and its style number lowered by
                // 2, so a living ally's style 2 becomes 0 and a fallen ally's 4 becomes 2.
                int offset = 0;
                if (highlightSlot == i) {
                    offset = 4;
                }
                MessageBox.drawStyledBox(g, 80 * slotOrder[i], 275 - offset, 80, 45 + offset, (GameData.minStats[allyClassIds[i]][2] > 0 ? 2 : 4) - (offset >> 1));
                g.drawImage(heroImages[i], 40 + 80 * slotOrder[i], 295 - offset, 33);
                MessageBox.drawIconRow(g, 3 + 80 * slotOrder[i], 295 - offset, allyClassIds[i], 58);
                // Buff icons share space with the action graphics, so they are skipped while phase
                // 7 plays an action.
                if (state != 7) {// 战斗中不画buff
                    drawBuffs(g, i);
                }
            } else {// 画空的边框即可
                MessageBox.drawStyledBox(g, 80 * slotOrder[i], 275, 80, 45, 4);
            }
        }
    }

    /** 按Y坐标排序（Y小的先画）*/
    private void sortDrawOrder(int target) {
        // Exchange sort on posY so units higher on screen paint first and nearer units overlap
        // them; temp and swapIndex keep the last comparison for the target step below.
        int swapIndex = 0;
        byte temp = 0;
        for (int i = 0; i < allyCount + enemyCount - 1; i++) {
            for (int j = i + 1; j < allyCount + enemyCount; j++) {
                if (actors[drawOrder[j]].posY < actors[drawOrder[i]].posY) {
                    swapIndex = i;
                    temp = drawOrder[i];
                    drawOrder[i] = drawOrder[j];
                    drawOrder[j] = temp;
                } else {
                    swapIndex = j;
                    temp = drawOrder[j];
                }
            }
        }
        // After sorting, temp holds the unit in the last draw position; a different target is
        // written to swapIndex near the end so it paints over the units around it, as used by an
        // ally dashing into the enemy group.
        if (target != -1) {// 把指定角色换到最后记录的位置
            for (int i = 0; i < allyCount + enemyCount; i++) {
                if (target == drawOrder[i] && target != temp) {
                    drawOrder[i] = temp;
                    drawOrder[swapIndex] = (byte) target;
                }
            }
        }
    }

    /** 生成伤害数字与命中特效*/
    private void spawnPopup(int index, int target, boolean useTargetPos, boolean silent, boolean spawnSprite, boolean firstHit) {
        // index is the ally involved (-1 for silent enemy deaths) and target the enemy;
        // useTargetPos places the effect at a random point on the enemy, otherwise on the ally
        // with effect kind 4.
        int posX = 0;
        int posY = 0;
        byte kind;
        if (!useTargetPos) {
            actors[index].resetAnim((byte) 2);
            posX = actors[index].posX + 10;
            posY = actors[index].posY - 15;
            kind = 4;
        } else {
            posX = actors[allyCount + target].posX + Random.randomInRange(-30, -10);
            posY = actors[allyCount + target].posY + Random.randomInRange(-40, -15);
            // Hits on enemies pick one of the effect kinds 0 to 3 at random for variety.
            kind = (byte) Random.randomInRange(0, 3);
        }
        // Silent spawns give the popup zero frames and effect kind 5 and never call computeDamage;
        // they are used when an enemy dies outside an attack.
        if (silent) {
            popups[popupIndex][0] = 0;
            kind = 5;
        } else {
            popups[popupIndex][0] = 12;// 飘字动画时长
            // computeDamage runs before popupIndex moves on, so the critical flag it sets lands in
            // the same ring slot that drawPopup reads.
            popups[popupIndex][1] = computeDamage(index, target, firstHit);
            popups[popupIndex][2] = posX - Camera.getCameraX();
            popups[popupIndex][3] = posY - Camera.getCameraY();
        }
        if (spawnSprite) {
            effectSprites[popupIndex].place(posX, posY, kind);
            effectSprites[popupIndex].setStopped(true);
        }
        // The ring wraps after ten entries, so an eleventh hit overwrites the oldest popup and
        // effect.
        popupIndex++;
        if (popupIndex >= 10) {
            popupIndex = 0;
        }
    }

    /**
     * Damage-over-time numbers last 10 frames and get no hit effect; ally numbers are offset 10 to
     * 30 pixels to the right and enemy numbers the same distance to the left.
     */
    private void addDotPopup(Sprite sprite, boolean fromAllySide, int value) {
        int posX;
        int posY;
        if (fromAllySide) {
            posX = sprite.posX - Random.randomInRange(-30, -10);
            posY = sprite.posY + Random.randomInRange(-40, -15);
        } else {
            posX = sprite.posX + Random.randomInRange(-30, -10);
            posY = sprite.posY + Random.randomInRange(-40, -15);
        }
        popups[popupIndex][0] = 10;
        popups[popupIndex][1] = value;
        popups[popupIndex][2] = posX - Camera.getCameraX();
        popups[popupIndex][3] = posY - Camera.getCameraY();
        popupIndex++;
        if (popupIndex >= 10) {
            popupIndex = 0;
        }
    }

    /** 绘制我方Buff*/
    private void drawBuffs(Graphics g, int index) {
        // Lays the active buffs in a row 16 pixels apart above the ally's field slot, each icon
        // cut 9 pixels wide from bulletImage by buff index and followed by its remaining counter.
        if (GameData.finalStats[allyClassIds[index]][2] > 0) {
            int offset = 0;
            for (int buff = 0; buff < 6; buff++) {
                if (allyBuffs[index][buff << 1] > 0) {
                    MessageBox.drawImageClipped(g, bulletImage, 9 * buff, 0, 9, 9, 0, 120 + slotPositions[allyCount - 1][index][0] + 6 + offset * 16, 160 + slotPositions[allyCount - 1][index][1] - 57);
                    MessageBox.drawNumber(g, allyBuffs[index][buff << 1], 120 + slotPositions[allyCount - 1][index][0] + 6 + offset * 16 + 7, 160 + slotPositions[allyCount - 1][index][1] - 57 + 3, 2, 0);
                    offset++;
                }
            }
        }
    }

    /** 我方回血*/
    private void healAlly(int index, int amount) {
        // Adds to current HP and clamps to finalStats column 2, so a heal of 200 on an ally at 450
        // of 500 leaves 500.
        GameData.minStats[allyClassIds[index]][2] += amount;
        if (GameData.minStats[allyClassIds[index]][2] > GameData.finalStats[allyClassIds[index]][2]) {
            GameData.minStats[allyClassIds[index]][2] = GameData.finalStats[allyClassIds[index]][2];
        }
    }

    /** 绘制敌方血条和buff*/
    private void drawEnemyBars(Graphics g) {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyStats[i][2] > 0) {
                // The bar is 30 pixels long and filled in proportion to HP, so 45 of 90 HP fills
                // 15 pixels; it sits above the enemy by its template height.
                MessageBox.drawButton(g, actors[allyCount + i].posX - Camera.getCameraX() - 38, actors[allyCount + i].posY - Camera.getCameraY() - enemyHeight[i] - 5, 5, Layout.palette[0], Layout.palette[1], 30 * enemyStats[i][2] / (enemyMaxHp[i]), 30);
                int offset = 0;
                for (int buff = 0; buff < 6; buff++) {
                    if (enemyBuffs[i][buff << 1] > 0) {
                        MessageBox.drawImageClipped(g, bulletImage, 9 * buff, 0, 9, 9, 0, actors[allyCount + i].posX - Camera.getCameraX() - 7 + offset * 16, actors[allyCount + i].posY - Camera.getCameraY() - enemyHeight[i] - 5);
                        MessageBox.drawNumber(g, enemyBuffs[i][buff << 1], actors[allyCount + i].posX - Camera.getCameraX() - 7 + offset * 16 + 7, actors[allyCount + i].posY - Camera.getCameraY() - enemyHeight[i] - 5 + 3, 2, 0);
                        offset++;
                    }
                }
            }
        }
    }

    /** 绘制行动条与头像*/
    private void drawBattleBackdrop(Graphics g, int y) {
        // Each living unit's icon moves along the track at 70 plus gauge/10, capped at 100, so
        // gauge 640 draws at x 134 and any full gauge at x 170, where the acting unit's bobbing
        // icon is drawn.
        MessageBox.clipToScreen(g);
        MessageBox.drawImageAt(g, floorImage, 0, 120, y, 3);
        int heroX = 0;
        for (int i = 0; i < allyCount; i++) {
            if (GameData.minStats[allyClassIds[i]][2] > 0) {
                heroX = allyGauge[i] / 10;
                MessageBox.drawImageAt(g, classIcons[allyClassIds[i]], 0, 70 + (heroX > 100 ? 100 : heroX), y, 33);
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            if (enemyStats[i][2] > 0) {
                heroX = enemyGauge[i] / 10;
                MessageBox.drawImageAt(g, classIcons[3], 0, 70 + (heroX > 100 ? 100 : heroX), y, 17);
            }
        }
        switch (state) {
            case 0:
                MessageBox.drawImageAt(g, classIcons[allyClassIds[lastActorIndex]], 0, 170, y - (animTick >> 3), 33);
                if (skillId != -100) {// 选中的我方头像闪烁
                    for (int i = 0; i < allyCount; i++) {
                        // actorIndex 100 marks an all-ally target, so every living ally's icon
                        // bobs together.
                        if (actorIndex == i || actorIndex == 100) {
                            heroX = allyGauge[i] / 10;
                            MessageBox.drawImageAt(g, classIcons[allyClassIds[i]], 0, 70 + (heroX > 100 ? 100 : heroX), y - (animTick >> 3), 33);
                        }
                    }
                }
                return;
            case 2:// 选敌
                MessageBox.drawImageAt(g, classIcons[allyClassIds[lastActorIndex]], 0, 170, y - (animTick >> 3), 33);
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyStats[i][2] > 0 && (targetIndex == i || targetIndex == 100)) {
                        heroX = enemyGauge[i] / 10;
                        MessageBox.drawImageAt(g, classIcons[3], 0, 70 + (heroX > 100 ? 100 : heroX), y + (animTick >> 3), 17);
                    }
                }
                return;
            default:
                return;
        }
    }

    /** 绘制选择指针*/
    private void drawTargetMarkers(Graphics g, boolean showAllies, boolean showEnemies) {
        // targetIndex or actorIndex past the unit count means a group target and puts a pointer on
        // every living unit; enemy pointers sit left of the slot and ally pointers are drawn with
        // transform 8192 on the right, all bobbing 4 pixels with animTick.
        MessageBox.clipToScreen(g);
        if (showEnemies) {
            if (targetIndex < enemyCount) {
                MessageBox.drawImageClipped(g, GameResources.cellImage, 0, 0, 14, 11, 0, 120 - slotPositions[enemyCount - 1][targetIndex][0] + 5 - ((animTick >> 3) << 2), 160 + slotPositions[enemyCount - 1][targetIndex][1] - 24);
            } else {// 群体技能
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyStats[i][2] > 0) {
                        MessageBox.drawImageClipped(g, GameResources.cellImage, 0, 0, 14, 11, 0, 120 - slotPositions[enemyCount - 1][i][0] + 5 - ((animTick >> 3) << 2), 160 + slotPositions[enemyCount - 1][i][1] - 24);
                    }
                }
            }
        }
        if (showAllies) {
            if (actorIndex < allyCount) {
                MessageBox.drawImageClipped(g, GameResources.cellImage, 0, 0, 14, 11, 8192, 120 + slotPositions[allyCount - 1][actorIndex][0] - 19 + ((animTick >> 3) << 2), 160 + slotPositions[allyCount - 1][actorIndex][1] - 24);
            } else {// 群体技能
                for (int i = 0; i < allyCount; i++) {
                    if (GameData.minStats[allyClassIds[i]][2] > 0) {
                        MessageBox.drawImageClipped(g, GameResources.cellImage, 0, 0, 14, 11, 8192, 120 + slotPositions[allyCount - 1][i][0] - 19 + ((animTick >> 3) << 2), 160 + slotPositions[allyCount - 1][i][1] - 24);
                    }
                }
            }
        }
    }

    /** 推进战斗时间，轮到某一方行动时进入相应阶段*/
    private void advanceTurn() {
        // Allies are ticked first, so when an ally and an enemy fill on the same tick the ally
        // acts; skillId -100 marks phase 0 as waiting for the confirm key.
        if (tickAllyTurns()) {
            setPhase(0);
            skillId = -100;
            return;
        }
        // A defeat on the allies' tick (phase 12) leaves no living ally for an enemy to pick.
        if (state == -1 && tickEnemyTurns()) {
            if (GameState.scripted) {
                // Only preset enemies can use a special skill; generated enemies always fall
                // through to a normal attack.
                if (Random.randomInRange(0, 100) < enemyStats[targetIndex][12]) {// [12]=发动技能概率
                    skillId = enemyStats[targetIndex][13];// [13]=发动的技能
                    switch (skillId) {
                        case 11:
                            // Skill 11 dashes the enemy in front of its chosen ally, using
                            // animation base + 4, and sorts it last so it paints on top.
                            actors[targetIndex + allyCount].place(actors[actorIndex].posX, actors[actorIndex].posY + 1, (byte) (enemyDirection[targetIndex] + 4));
                            sortDrawOrder(targetIndex + allyCount);
                            break;
                        case 12:
                            actorIndex = 100;// 攻击所有角色
                            // Skill 12 hits every ally from the centre slot of the three-ally
                            // formation, so actorIndex becomes the group marker 100.
                            actors[targetIndex + allyCount].place(originX + slotPositions[2][0][0], originY + slotPositions[2][0][1], (byte) (enemyDirection[targetIndex] + 4));
                            sortDrawOrder(-1);
                            break;
                        default:
                            break;
                    }
                } else {
                    // A normal attack places the enemy one pixel below the ally so the y sort
                    // draws it in front, with animation base + 1.
                    actors[targetIndex + allyCount].place(actors[actorIndex].posX, actors[actorIndex].posY + 1, (byte) (enemyDirection[targetIndex] + 1));
                    skillId = 10;// 普通攻击
                    sortDrawOrder(-1);
                }
            } else {
                actors[targetIndex + allyCount].place(actors[actorIndex].posX, actors[actorIndex].posY + 1, (byte) (enemyDirection[targetIndex] + 1));
                skillId = 10;// 普通攻击
                sortDrawOrder(-1);
            }
            // Entering phase 7 resets turnStep, so the first hit of the new action applies its
            // side effect.
            setPhase(7);
            return;
        }
    }

    /** 应用技能附带的buff/debuff效果*/
    private void applySkillEffect(boolean fromAlly, int skillPower, int allyIndex, int enemyIndex, boolean isN) {
        // skillPower indexes GameData.effectValues: ally skills pass the skill's level, enemies
        // pass level/10, so a level 27 enemy uses column 2.
        if (fromAlly) {// 我方技能
            if (currentSkillId > -1) {
                // Column 8 of the skill row picks the effect: 0, 1, 4 and 5 debuff the enemy, 2
                // and 3 buff the ally, and 6 cuts the enemy's gauge directly without a buff slot.
                if (GameData.skillTable[currentSkillId][8] == 0) {
                    enemyBuffs[enemyIndex][0] = GameData.effectRanges[0];// 剩余回合
                    enemyBuffs[enemyIndex][1] = GameData.effectValues[0][skillPower];// 效果值
                } else if (GameData.skillTable[currentSkillId][8] == 2) {
                    // Haste and slow exclude each other: setting pair 2 clears pair 1, and pair 1
                    // below clears pair 2.
                    allyBuffs[allyIndex][4] = GameData.effectRanges[2];
                    allyBuffs[allyIndex][5] = GameData.effectValues[2][skillPower];
                    allyBuffs[allyIndex][2] = 0;
                    allyBuffs[allyIndex][3] = 0;
                } else if (GameData.skillTable[currentSkillId][8] == 1) {
                    enemyBuffs[enemyIndex][2] = GameData.effectRanges[1];
                    enemyBuffs[enemyIndex][3] = GameData.effectValues[1][skillPower];
                    enemyBuffs[enemyIndex][4] = 0;
                    enemyBuffs[enemyIndex][5] = 0;
                } else if (GameData.skillTable[currentSkillId][8] == 3) {
                    allyBuffs[allyIndex][6] = GameData.effectRanges[3];
                    allyBuffs[allyIndex][7] = GameData.effectValues[3][skillPower];
                } else if (GameData.skillTable[currentSkillId][8] == 4) {
                    enemyBuffs[enemyIndex][8] = GameData.effectRanges[4];
                    enemyBuffs[enemyIndex][9] = GameData.effectValues[4][skillPower];
                } else if (GameData.skillTable[currentSkillId][8] == 5) {
                    // Effect 5 writes its value straight into counter [10], which then freezes the
                    // gauge for that many ticks.
                    enemyBuffs[enemyIndex][10] = GameData.effectValues[5][skillPower];
                } else if (GameData.skillTable[currentSkillId][8] == 6) {
                    // Values are scaled by 10 to gauge units, so a value of 30 removes 300 of the
                    // 1000 needed, clamped at 0.
                    enemyGauge[enemyIndex] -= GameData.effectValues[6][skillPower] * 10;// 减少行动值
                    if (enemyGauge[enemyIndex] < 0) {
                        enemyGauge[enemyIndex] = 0;
                    }
                }
            }
        } else {
            // Enemy normal attacks read the effect type from stat [7] and trigger on a roll below
            // 30; skills read [15] with a threshold of 110, above any roll from 0 to 100, so the
            // effect always applies.
            int slot = 7;
            int probability = 30;
            if (isN) {
                slot = 15;
                probability = 110;
            }
            if (Random.randomInRange(0, 100) < probability) {
                if (enemyStats[enemyIndex][slot] == 0) {
                    allyBuffs[allyIndex][0] = GameData.effectRanges[0];
                    allyBuffs[allyIndex][1] = GameData.effectValues[0][skillPower];
                } else if (enemyStats[enemyIndex][slot] == 2) {
                    enemyBuffs[enemyIndex][4] = GameData.effectRanges[2];
                    enemyBuffs[enemyIndex][5] = GameData.effectValues[2][skillPower];
                    enemyBuffs[enemyIndex][2] = 0;
                    enemyBuffs[enemyIndex][3] = 0;
                } else if (enemyStats[enemyIndex][slot] == 1) {
                    allyBuffs[allyIndex][2] = GameData.effectRanges[1];
                    allyBuffs[allyIndex][3] = GameData.effectValues[1][skillPower];
                    allyBuffs[allyIndex][4] = 0;
                    allyBuffs[allyIndex][5] = 0;
                } else if (enemyStats[enemyIndex][slot] == 3) {
                    enemyBuffs[enemyIndex][6] = GameData.effectRanges[3];
                    enemyBuffs[enemyIndex][7] = GameData.effectValues[3][skillPower];
                } else if (enemyStats[enemyIndex][slot] == 4) {
                    allyBuffs[allyIndex][8] = GameData.effectRanges[4];
                    allyBuffs[allyIndex][9] = GameData.effectValues[4][skillPower];
                } else if (enemyStats[enemyIndex][slot] == 5) {
                    allyBuffs[allyIndex][10] = GameData.effectValues[5][skillPower];
                } else if (enemyStats[enemyIndex][slot] == 6) {// 减少行动值
                    allyGauge[allyIndex] -= GameData.effectValues[6][skillPower] * 10;
                    if (allyGauge[allyIndex] < 0) {
                        allyGauge[allyIndex] = 0;
                    }
                }
            }
        }
    }

    /** 结束回合*/
    private void consumeTurnMeter(int index, boolean isAlly) {
        // Returns to gauge ticking first; subtracting only 1000 keeps any overflow, so a gauge of
        // 1085 starts the next round at 85.
        setPhase(-1);
        if (isAlly) {
            if (allyGauge[index] >= 1000) {
                allyGauge[index] -= 1000;
            }
        } else {
            if (enemyGauge[index] >= 1000) {
                enemyGauge[index] -= 1000;
            }
        }
    }

    /** 推进流程执行行动*/
    private void executeSkill() {
        // Called every frame of phase 7; skillId selects the playback: -1 and -2 target allies, 1
        // and 2 are ally skills on enemies, 10 is an enemy attack, 11 and 12 enemy skills, and any
        // other value, including 0, an ally's normal attack.
        switch (skillId) {
            case -2:
            case -1:
                resolveAttack(false);
                return;
            case 10:// 敌方普通攻击
                // Each frame GhostSteering.isAlignedToTile reports true for the attacker spawns a
                // hit, so an animation can hit several times; turnStep == 0 limits the side effect
                // to the first hit.
                if (GhostSteering.isAlignedToTile(actors[allyCount + targetIndex])) {
                    spawnPopup(actorIndex, targetIndex, false, false, true, turnStep == 0);
                    turnStep++;
                }
                // When the attack animation finishes, the enemy returns to its formation slot
                // before defeat is checked and its gauge is spent.
                if (actors[allyCount + targetIndex].isTimerDone(1)) {
                    actors[allyCount + targetIndex].place(originX - slotPositions[enemyCount - 1][targetIndex][0], slotPositions[enemyCount - 1][targetIndex][1] + originY, (byte) (enemyDirection[targetIndex] + 0));
                    sortDrawOrder(-1);
                    if (allAlliesDead()) {
                        setPhase(12);
                        return;
                    }
                    consumeTurnMeter(lastTargetIndex, false);
                    return;
                }
                return;
            case 1:
            case 2:
                resolveAttack(true);
                return;
            case 11:
            case 12:
                resolveSingleTarget(true);
                return;
            default:
                // Ally normal attack: hits are placed on the enemy, and actorIndex is the attacker
                // because phase 2 leaves it unchanged.
                if (GhostSteering.isAlignedToTile(actors[actorIndex])) {
                    spawnPopup(actorIndex, targetIndex, true, false, true, turnStep == 0);
                    turnStep++;
                }
                if (actors[actorIndex].isTimerDone(1)) {
                    for (byte b = 0; b < allyCount; b++) {
                        // Every ally goes back to its slot, fallen allies with animation 3, before
                        // victory is checked, so the next turn starts from the formation.
                        actors[b].place(slotPositions[allyCount - 1][b][0] + originX, slotPositions[allyCount - 1][b][1] + originY, GameData.minStats[allyClassIds[b]][2] > 0 ? (byte) 0 : (byte) 3);
                        actors[b].setStopped(true);
                    }
                    sortDrawOrder(-1);
                    if (allEnemiesDead()) {
                        setPhase(11);
                        return;
                    }
                    consumeTurnMeter(lastActorIndex, true);
                }
        }
    }

    /** 初始化状态增长粒子*/
    private void initParticles(int index) {
        // Particles burst from (170, 50), where the acting ally's full-gauge icon sits, and fly to
        // that ally's portrait at the bottom; endX follows slotOrder, so ally 0 in the centre slot
        // aims at x 93.
        frameCounter = 0;
        lastFrameMark = 0;
        arrivedParticles = 0;
        slot = index;
        endX = 13 + 80 * slotOrder[slot];
        endY = 315;
        projectileCount = GameData.minStats[allyClassIds[slot]][7];
        projectiles = new int[projectileCount][7];// [0]/[1]=坐标, [2]/[3]=速度, [4]=状态, [5]/[6]=加速方向
        for (int b = 0; b < projectileCount; b++) {
            // Each direction sign is -1 or 1, and the starting speed of 3 to 12 points the other
            // way, so adding the sign every frame slows the particle to zero.
            projectiles[b][5] = (Random.randomInRange(0, 1) << 1) - 1;
            projectiles[b][6] = (Random.randomInRange(0, 1) << 1) - 1;
            projectiles[b][0] = 170;
            projectiles[b][1] = 50;
            projectiles[b][2] = -projectiles[b][5] * Random.randomInRange(3, 12);
            projectiles[b][3] = -projectiles[b][6] * Random.randomInRange(3, 12);
            projectiles[b][4] = 0;
        }
    }

    /** 更新状态增长粒子动画*/
    private void updateParticles(Graphics g) {
        // Arrival is tested before moving: a particle lands when its remaining y distance is less
        // than its y speed, and each landing raises minStats column 3 by one up to finalStats
        // column 3.
        if (arrivedParticles >= 0) {
            frameCounter++;
            for (int b = 0; b < projectileCount; b++) {
                if (projectiles[b][4] > -1) {
                    if (endY - projectiles[b][1] < projectiles[b][3]) {// 到达头像
                        if (frameCounter - lastFrameMark > 1) {
                            lastFrameMark = frameCounter;
                            MessageBox.drawStatRow(g, 80 * slotOrder[slot] + 1, 303, allyClassIds[slot], GameData.minStats[allyClassIds[slot]][3], 62, 1);
                        }
                        projectiles[b][4] = -1;
                        arrivedParticles++;
                        if (GameData.minStats[allyClassIds[slot]][3] < GameData.finalStats[allyClassIds[slot]][3]) {
                            GameData.minStats[allyClassIds[slot]][3]++;
                        }
                    } else {

                        if (projectiles[b][4] == 0) {// 先减速，停下后转向目标
                            // The abs checks stop a component once it reaches zero while the other
                            // still slows, and the particle turns only after both are zero.
                            if (Math.abs(projectiles[b][2]) > 0) {
                                projectiles[b][2] += projectiles[b][5];
                            }
                            if (Math.abs(projectiles[b][3]) > 0) {
                                projectiles[b][3] += projectiles[b][6];
                            }
                            if (projectiles[b][2] == 0 && projectiles[b][3] == 0) {
                                projectiles[b][4] = 1;
                                // After stopping, the speed is one eighth of the remaining
                                // distance (integer division toward zero), plus one on y; from
                                // (140, 80) toward ally 0 that gives x speed -5 and y speed 30.
                                projectiles[b][2] = (endX - projectiles[b][0]) / 8;
                                projectiles[b][3] = ((endY - projectiles[b][1]) / 8) + 1;
                            }
                        }
                        projectiles[b][0] += projectiles[b][2];
                        projectiles[b][1] += projectiles[b][3];
                        MessageBox.drawStyledBox(g, projectiles[b][0], projectiles[b][1], 9, 9, 5);
                    }
                }
            }
            if (arrivedParticles >= projectileCount) {
                arrivedParticles = -1;
            }
        }
    }

    /**
     * Searches slots from last to first for a skill whose learn level (skillTable column 7) equals
     * talentLevel exactly, so a level with no new skill returns -1.
     */
    private byte findSkillLearnedAt(int unitType, byte talentLevel) {
        for (byte i = (byte) (skillSlotCount - 1); i >= 0; i--) {
            if (talentLevel == GameData.skillTable[GameData.skillIdTable[unitType][i]][7]) {// 恰好在该等级习得
                return GameData.skillIdTable[unitType][i];
            }
        }
        return -1;
    }

    /** 选择下一个活着的敌人*/
    private void advanceTarget(int currentIndex, int direction) {
        // Steps in direction with wrap-around until a living enemy is found, keeping currentIndex
        // if it is alive; callers need at least one living enemy or the loop does not end.
        while (enemyStats[currentIndex][2] <= 0) {
            if ((currentIndex = currentIndex + direction) < 0) {
                currentIndex = enemyCount - 1;
            } else if (currentIndex > enemyCount - 1) {
                currentIndex = 0;
            }
        }
        targetIndex = currentIndex;
    }

    /** 选择下一个活着的我方*/
    private void advanceActor(int currentIndex, int direction) {
        // Same walk over allies using minStats HP; at least one ally must be alive.
        while (GameData.minStats[allyClassIds[currentIndex]][2] <= 0) {
            if ((currentIndex = currentIndex + direction) < 0) {
                currentIndex = allyCount - 1;
            } else if (currentIndex > allyCount - 1) {
                currentIndex = 0;
            }
        }
        actorIndex = currentIndex;
    }

    /** 查找下一个阵亡的我方角色，没有则返回-1*/
    private int findFallenAlly(int startIndex, int direction) {
        // Returns startIndex at once if that ally has fallen; otherwise it walks with wrap-around
        // and returns -1 after a full circle of living allies.
        int origin = startIndex;
        while (GameData.minStats[allyClassIds[startIndex]][2] > 0) {
            if ((startIndex = startIndex + direction) < 0) {
                startIndex = allyCount - 1;
            } else if (startIndex > allyCount - 1) {
                startIndex = 0;
            }
            if (origin == startIndex) {
                return -1;
            }
        }
        return startIndex;
    }

    /** 推进我方行动值，轮到某个我方角色时返回true*/
    private boolean tickAllyTurns() {
        // One call is one gauge tick for every living ally: freeze, slow or haste change the gain,
        // damage over time applies, and buff counters drop; the first ally reaching 1000 returns
        // at once, so lower indices win ties and later allies skip that tick.
        for (byte b = 0; b < allyCount; b++) {
            if (GameData.minStats[allyClassIds[b]][2] > 0) {
                if (allyBuffs[b][10] > 0) {
                    allyGauge[b] += 0;
                } else if (allyBuffs[b][2] > 0) {
                    // Slow subtracts its value from the speed per tick and haste adds it; for
                    // example speed 40 with haste 10 gains 50 a tick and fills from 0 in 20 ticks.
                    allyGauge[b] += allySpeed[b] - allyBuffs[b][3];
                } else if (allyBuffs[b][4] > 0) {
                    allyGauge[b] += allySpeed[b] + allyBuffs[b][5];
                } else {
                    allyGauge[b] += allySpeed[b];
                }
                // Damage lands when the counter leaves remainder 1 by 10 before the decrement, so
                // a counter of 31 hurts at 31, 21, 11 and 1.
                if (allyBuffs[b][0] > 0 && allyBuffs[b][0] % 10 == 1) {// 持续伤害
                    addDotPopup(actors[b], true, allyBuffs[b][1]);
                    GameData.minStats[allyClassIds[b]][2] -= allyBuffs[b][1];
                    if (GameData.minStats[allyClassIds[b]][2] <= 0) {
                        GameData.minStats[allyClassIds[b]][2] = 0;
                        actors[b].resetAnim((byte) 3);
                        // A fallen ally's experience and level gains are zeroed, so it earns
                        // nothing from this battle.
                        itemCounts[b] = 0;
                        equipCounts[b] = 0;
                        allyBuffs[b][0] = 0;
                        allyBuffs[b][1] = 0;
                        if (allAlliesDead()) {
                            setPhase(12);
                            return (false);
                        }
                        // A fallen ally skips its counter decrement and the turn check for this
                        // tick.
                        continue;
                    }
                }
                for (int i = 0; i < 6; i++) {
                    if (allyBuffs[b][i << 1] > 0) {
                        allyBuffs[b][i << 1]--;
                    }
                }
                if (allyGauge[b] >= 1000) {
                    // Both ally indices point at the new actor, its portrait is raised, the first
                    // living enemy is preselected as a target, and the refill particles start.
                    actorIndex = b;
                    lastActorIndex = actorIndex;
                    highlightSlot = b;// 头像高亮索引
                    advanceTarget(0, 1);
                    initParticles(actorIndex);// 状态增长动画粒子
                    return (true);
                }
            }
        }
        return (false);
    }

    /** 推进敌方行动值，轮到某个敌人时返回true*/
    private boolean tickEnemyTurns() {
        // Mirror of tickAllyTurns for enemies, with the same buff rules and tie order.
        for (byte b = 0; b < enemyCount; b++) {
            if (enemyStats[b][2] > 0) {
                if (enemyBuffs[b][10] > 0) {
                    enemyGauge[b] += 0;
                } else if (enemyBuffs[b][2] > 0) {
                    enemyGauge[b] += enemyPower[b] - enemyBuffs[b][3];
                } else if (enemyBuffs[b][4] > 0) {
                    enemyGauge[b] += enemyPower[b] + enemyBuffs[b][5];
                } else {
                    enemyGauge[b] += enemyPower[b];
                }
                if (enemyBuffs[b][0] > 0 && enemyBuffs[b][0] % 10 == 1) {// 持续伤害
                    addDotPopup(actors[allyCount + b], false, enemyBuffs[b][1]);
                    enemyStats[b][2] -= enemyBuffs[b][1];
                    if (enemyStats[b][2] <= 0) {
                        enemyStats[b][2] = 0;
                        actors[allyCount + b].setStopped(false);
                        // A silent spawn plays the death effect on the enemy without a number and
                        // without calling computeDamage.
                        spawnPopup(-1, b, true, true, true, false);
                        enemyBuffs[b][0] = 0;
                        enemyBuffs[b][1] = 0;
                        if (allEnemiesDead()) {
                            setPhase(11);
                            return (false);
                        }
                        continue;
                    }
                }
                for (int i = 0; i < 6; i++) {
                    if (enemyBuffs[b][i << 1] > 0) {
                        enemyBuffs[b][i << 1]--;
                    }
                }
                if (enemyGauge[b] >= 1000) {
                    targetIndex = b;
                    lastTargetIndex = targetIndex;
                    // Starts at a random ally and walks forward to the first living one, then
                    // copies it to lastActorIndex so the attack and later code use the same ally.
                    advanceActor(Random.randomInRange(0, allyCount - 1), 1);// 随机选择我方目标
                    lastActorIndex = actorIndex;
                    return (true);
                }
            }
        }
        return (false);
    }

    /** 绘制技能菜单*/
    private void drawSkillMenu(Graphics g, int unitType) {
        // Three rows are visible from scrollTop; the progress panel shows the cursor position
        // among all skillSlotCount slots.
        MessageBox.drawStyledBox(g, 37, 73, 166, 174, 2);
        MessageBox.drawStyledBox(g, 42, 159, 156, 84, 2);
        MessageBox.drawProgressPanel(g, 186, 78, 73, skillSlotCount, menuCursor);
        // 每页显示3个技能槽
        for (int b = scrollTop; b < scrollTop + 3; b++) {
            MessageBox.drawStyledBox(g, 45, 78 + ((b - scrollTop) * 27), 136, 26, menuCursor == b ? 0 : 2);
            // Unlearned slots show the dictionary entry at index GameData.skillCount in grey
            // instead of the skill's own name.
            if (b >= learnableCount) {// 未习得
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.skillIds[GameData.skillCount]], 113, 92 + ((b - scrollTop) * 27), 0xAAAAAA, 3);
            } else {
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.skillIds[GameData.skillIdTable[allyClassIds[unitType]][b]]], 113, 95 + (27 * (b - scrollTop)), menuCursor == b ? 3085102 : 14732264, 33);
                drawSkillEntry(g, GameData.skillIdTable[allyClassIds[unitType]][b], 55, 96 + (27 * (b - scrollTop)));
            }
        }
        // An unlearned slot shows its learn level; a learned one shows the description lines that
        // refreshSkillCast built.
        if (menuCursor >= learnableCount) {
            MessageBox.drawText(g, new StringBuffer().append("习得等级:").append(GameData.skillTable[GameData.skillIdTable[allyClassIds[unitType]][menuCursor]][7]).append("级").toString(), 120, 203, 3, 14732264);
            return;
        }
        for (int i = 0; i < GameData.skillDescription.length; i++) {
            MessageBox.drawText(g, GameData.skillDescription[i], 120, 176 - Layout.halfLineHeight + i * 27, 17, 14732264);
        }
    }

    /** 绘制技能熟练度条与等级*/
    private static void drawSkillEntry(Graphics g, int skillIndex, int x, int y) {
        // The bar fills in proportion to uses toward the threshold triangularTable[level] * 10; if
        // that table gave 3 at the current level, 15 uses would fill half. Levels are stored from
        // 0 and shown plus one.
        MessageBox.drawButton(g, x, y, 5, 14130025, 0xffff00, 100 * GameData.skillUsage[skillIndex][1] / (GameData.triangularTable[GameData.skillUsage[skillIndex][0]] * 10), 100);
        MessageBox.drawImageClipped(g, GameResources.numberedImages[2], 75, 0, 8, 7, 0, x + 102, y - 1);
        MessageBox.drawNumber(g, GameData.skillUsage[skillIndex][0] + 1, x + 110, y, 2, 0);
        MessageBox.clipToScreen(g);
    }

    /** 处理技能菜单输入*/
    private void handleSkillMenuInput() {
        // Moving up scrolls once the cursor reaches the top row, and wrapping above slot 0 jumps
        // to the last slot and last page; with 5 slots that is cursor 4 and scrollTop 2.
        if (GameState.isPressed(16388)) {// 上
            menuCursor--;
            if (scrollTop > 0) {
                if (menuCursor - scrollTop < 1) {
                    scrollTop--;
                }
            }
            if (menuCursor < 0) {
                menuCursor = (byte) (skillSlotCount - 1);
                scrollTop = (byte) (skillSlotCount - 3);
                if (scrollTop < 0) {
                    scrollTop = 0;
                }
            }
            // Only learned slots refresh currentSkillId and skillCost, so on unlearned slots they
            // keep the last learned values; confirming an unlearned slot is refused anyway.
            if (menuCursor < learnableCount) {
                refreshSkillCast();
            }
            return;
        }
        // Moving down scrolls once the cursor is two rows below scrollTop while more slots remain,
        // and wrapping past the last slot returns to the top.
        if (GameState.isPressed(33024)) {// 下
            menuCursor++;
            if (scrollTop + 3 < skillSlotCount) {
                if (menuCursor - scrollTop >= 2) {
                    scrollTop++;
                }
            }
            if (menuCursor > skillSlotCount - 1) {
                menuCursor = 0;
                scrollTop = 0;
            }
            if (menuCursor < learnableCount) {
                refreshSkillCast();
            }
            return;
        }
        if (GameState.isPressed(196640)) {// 确认
            if (menuCursor < learnableCount) {
                // The cost is paid from minStats column 3, the same stat the particle flight
                // refills each turn.
                if (GameData.minStats[allyClassIds[actorIndex]][3] < skillCost) {
                    MessageBox.showMessage("魔法不足", (255) << 16);
                    return;
                }
                castSkill();
                return;
            }
            MessageBox.showMessage("技能尚未习得", (255) << 16);
            return;
        }
        if (GameState.isPressed(262144)) {// 返回
            actorIndex = lastActorIndex;
            targetIndex = lastTargetIndex;
            setMenuFocus(false);
            setPhase(1);
        }
    }

    /** 执行我方选中的技能*/
    private void castSkill() {
        // Column 0 of the skill row gives the target type: -2 all allies, -1 one ally, 1 one
        // enemy, 2 all enemies; the caster is saved in lastActorIndex and actorIndex then marks
        // the chosen ally.
        skillId = GameData.skillTable[currentSkillId][0];
        // Skill 10 revives: it needs a fallen ally and preselects one by searching backward from
        // the caster, so the caster is always skipped while alive.
        if (currentSkillId == 10) {// 复活技能
            if (findFallenAlly(0, 1) == -1) {
                MessageBox.showMessage("无复活对象", (255) << 16);
                return;
            }
            lastActorIndex = actorIndex;
            actorIndex = findFallenAlly(actorIndex, -1);
            setPhase(0);
            return;
        }
        lastActorIndex = actorIndex;
        lastTargetIndex = targetIndex;
        switch (skillId) {
            case -2:// 我方全体
                actorIndex = 100;
                setPhase(0);
                break;
            case -1:// 我方单体
                actorIndex = lastActorIndex;
                setPhase(0);
                return;
            case 1:// 敌方单体
                targetIndex = lastTargetIndex;
                setPhase(2);
                return;
            case 2:// 敌方全体
                targetIndex = 100;
                setPhase(2);
                return;
            default:
                break;
        }
    }

    /** 根据行动类型计算伤害值*/
    private int computeDamage(int actorIdx, int targetIdx, boolean firstHit) {
        // Returns the popup value: positive damage, negative healing, 0 for a miss; it also
        // applies the HP change and, on the first hit, the skill's side effect. For enemy actions
        // the first argument is the ally hit and the second the acting enemy.
        int damage = 0;
        critical[popupIndex] = false;
        switch (skillId) {
            case -2:
            case -1:
                // Healing is based on the receiving ally's maximum HP: 500 HP with effect 30 and
                // divisor 1 gives -1 - 150 = -151, healing 151; skills with no power heal only 1.
                if (GameData.skillTable[currentSkillId][2] > 0) {
                    damage = -1 - GameData.finalStats[allyClassIds[actorIdx]][2] * GameData.getSkillEffect(currentSkillId) / (100 * GameData.skillTable[currentSkillId][9]);// 负数回血
                } else {
                    damage = -1;
                }
                if (firstHit) {
                    applySkillEffect(true, GameData.skillUsage[currentSkillId][0], actorIdx, targetIdx, false);
                }
                healAlly(actorIdx, -damage);
                break;
            case 0:
                // Enemy stat [4] is a miss chance; a hit divides the damage by the attacker's
                // class entry in GameData.defaultLevels.
                if (Random.randomInRange(0, 100) < enemyStats[targetIdx][4]) {
                    damage = 0;
                } else {
                    damage = calcDamageByAlly(actorIdx, targetIdx) / (GameData.defaultLevels[allyClassIds[actorIdx]]);
                }
                damageEnemy(targetIdx, damage);
                break;
            case 1:
            case 2:
                // Skill damage scales the base hit by the skill effect over 10 times the skill's
                // divisor in column 9, so effect 30 with divisor 1 triples it.
                if (GameData.skillTable[currentSkillId][2] > 0) {
                    damage = calcDamageByAlly(actorIdx, targetIdx) * GameData.getSkillEffect(currentSkillId) / (10 * GameData.skillTable[currentSkillId][9]);
                } else {
                    damage = -1;
                }
                if (firstHit) {
                    applySkillEffect(true, GameData.skillUsage[currentSkillId][0], actorIdx, targetIdx, false);
                }
                damageEnemy(targetIdx, damage);
                break;
            case 10:
                // Ally stat column 4 is the miss chance against enemy attacks, and a miss also
                // skips the side effect.
                if (Random.randomInRange(0, 100) < GameData.minStats[allyClassIds[actorIdx]][4]) {
                    damage = 0;
                } else {
                    damage = calcDamageByEnemy(actorIdx, targetIdx) / (enemyStats[targetIdx][10]);
                    if (firstHit) {
                        applySkillEffect(false, enemyLevel[targetIdx] / 10, actorIdx, targetIdx, false);
                    }
                }
                damageAlly(actorIdx, damage);
                break;
            case 11:
            case 12:
                // Enemy skills scale the base hit by stat [14] over 10 times stat [16], and apply
                // their effect from stat [15].
                damage = calcDamageByEnemy(actorIdx, targetIdx) * (enemyStats[targetIdx][14]) / (10 * (enemyStats[targetIdx][16]));
                if (firstHit) {
                    applySkillEffect(false, enemyLevel[targetIdx] / 10, actorIdx, targetIdx, true);
                }
                damageAlly(actorIdx, damage);
                break;
            default:
                break;
        }
        return damage;
    }

    /** 计算我方对敌方的伤害*/
    private int calcDamageByAlly(int attackerIdx, int targetIdx) {
        // Base damage is (attack - defense) times a roll of 80 to 100, divided by 400, with a
        // floor of 4; attack 500 against defense 180 with roll 90 gives 72, and a critical doubles
        // it to 144.
        int attack = GameData.minStats[allyClassIds[attackerIdx]][0];
        int defense = enemyStats[targetIdx][1];
        // The target's defense buff raises defense by its value in percent, and the attacker's
        // attack-down debuff lowers attack by its value in percent, before the difference is
        // taken.
        if (enemyBuffs[targetIdx][6] > 0) {
            defense = (100 + enemyBuffs[targetIdx][7]) * defense / 100;
        }
        if (allyBuffs[attackerIdx][8] > 0) {
            attack = (100 - allyBuffs[attackerIdx][9]) * attack / 100;
        }
        int damage = (attack - defense) * Random.randomInRange(80, 100) / 400;
        if (damage < 4) {
            damage = 4;
        }
        if (Random.randomInRange(0, 100) < GameData.minStats[allyClassIds[attackerIdx]][6]) {
            damage *= 2;
            critical[popupIndex] = true;
        }
        return damage;
    }

    /** 计算敌方对我方的伤害*/
    private int calcDamageByEnemy(int allyIdx, int enemyIdx) {
        int attack = enemyStats[enemyIdx][0];
        int defense = GameData.minStats[allyClassIds[allyIdx]][1];
        if (allyBuffs[allyIdx][6] > 0) {
            defense = (100 + allyBuffs[allyIdx][7]) * defense / 100;
        }
        if (enemyBuffs[enemyIdx][8] > 0) {
            attack = (100 - enemyBuffs[enemyIdx][9]) * attack / 100;
        }
        int damage = (attack - defense) * Random.randomInRange(80, 100) / 400;
        if (damage < 4) {
            damage = 4;
        }
        // Enemy criticals multiply by 1.2 with integer rounding down, so 72 becomes 86.
        if (Random.randomInRange(0, 100) < enemyStats[enemyIdx][6]) {
            damage = damage * 12 / 10;
            critical[popupIndex] = true;
        }
        return damage;
    }

    /** 敌方是否全灭*/
    private boolean allEnemiesDead() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyStats[i][2] > 0) {
                return false;
            }
        }
        return true;
    }

    /** 我方是否全灭*/
    private boolean allAlliesDead() {
        for (int i = 0; i < allyCount; i++) {
            if (GameData.minStats[allyClassIds[i]][2] > 0) {
                return false;
            }
        }
        return true;
    }

    /** 我方伤害敌方*/
    private void damageEnemy(int targetIdx, int amount) {
        // HP stops at 0; a dead enemy's sprite flag is switched off, while a survivor replays its
        // base animation as a hit reaction.
        enemyStats[targetIdx][2] -= amount;
        if (enemyStats[targetIdx][2] <= 0) {
            enemyStats[targetIdx][2] = 0;
            actors[allyCount + targetIdx].setStopped(false);
            return;
        }
        actors[allyCount + targetIdx].resetAnim((byte) (enemyDirection[targetIdx] + 0));
    }

    /** 敌方伤害我方*/
    private void damageAlly(int actorIdx, int amount) {
        // A fallen ally loses its experience and level gains and plays animation 3; a survivor
        // plays animation 0.
        GameData.minStats[allyClassIds[actorIdx]][2] -= amount;
        if (GameData.minStats[allyClassIds[actorIdx]][2] <= 0) {
            GameData.minStats[allyClassIds[actorIdx]][2] = 0;
            itemCounts[actorIdx] = 0;
            equipCounts[actorIdx] = 0;
            actors[actorIdx].resetAnim((byte) 3);
            return;
        }
        actors[actorIdx].resetAnim((byte) 0);
    }

    /** 处理技能动画及其结算*/
    private void resolveAttack(boolean isPlayerAlly) {
        // Actions on enemies spawn hits on each aligned frame for every living target (targetIndex
        // 100 hits all) and end when the skill sprite's timer, or without one the caster's,
        // finishes.
        if (isPlayerAlly) {// 作用于敌方
            if (skillEffect != null) {
                if (GhostSteering.isAlignedToTile(skillEffect)) {
                    for (byte b = 0; b < enemyCount; b++) {
                        if (targetIndex == 100 || targetIndex == b) {
                            if (enemyStats[b][2] > 0) {
                                spawnPopup(lastActorIndex, b, true, false, isPlayerAlly, turnStep == 0);
                            }
                        }
                    }
                    turnStep++;
                }
                // The action ends here: allies return to formation, then victory is tested before
                // the turn is spent, so killing the last enemy goes straight to phase 11.
                if (skillEffect.isTimerDone(1)) {
                    playSkillEffect(false);
                    if (allEnemiesDead()) {
                        setPhase(11);
                        return;
                    }
                    consumeTurnMeter(lastActorIndex, true);
                    return;
                }
            } else {
                if (GhostSteering.isAlignedToTile(actors[lastActorIndex])) {
                    for (byte b = 0; b < enemyCount; b++) {
                        if (targetIndex == 100 || targetIndex == b) {
                            if (enemyStats[b][2] > 0) {
                                spawnPopup(lastActorIndex, b, true, false, isPlayerAlly, turnStep == 0);
                            }
                        }
                    }
                    turnStep++;
                }
                if (actors[lastActorIndex].isTimerDone(1)) {
                    playSkillEffect(false);
                    if (allEnemiesDead()) {
                        setPhase(11);
                        return;
                    }
                    consumeTurnMeter(lastActorIndex, true);
                    return;
                }
            }
        } else {// 作用于我方
            // Actions on allies resolve once, when the animation finishes: every targeted ally,
            // including a fallen one for skill 10, gets its healing popup at that moment.
            if (skillEffect != null) {
                if (skillEffect.isTimerDone(1)) {
                    for (byte b = 0; b < allyCount; b++) {
                        if (actorIndex == 100 || actorIndex == b) {
                            if (GameData.minStats[allyClassIds[b]][2] > 0 || currentSkillId == 10) {
                                spawnPopup(b, -1, false, false, isPlayerAlly, turnStep == 0);
                            }
                            // Reviving resets the ally's rewards and buffs through restoreUnit;
                            // this call is only made when the skill has its own effect sprite.
                            if (currentSkillId == 10) {
                                restoreUnit(b, true);
                            }
                        }
                    }
                    playSkillEffect(false);
                    consumeTurnMeter(lastActorIndex, true);
                    // turnStep rises after the turn is spent, so the action resolves only once
                    // even though phase -1 is already set.
                    turnStep++;
                    return;
                }
            } else {
                if (actors[lastActorIndex].isTimerDone(1)) {
                    for (byte b = 0; b < allyCount; b++) {
                        if (actorIndex == 100 || actorIndex == b) {
                            if (GameData.minStats[allyClassIds[b]][2] > 0 || currentSkillId == 10) {
                                spawnPopup(b, -1, false, false, isPlayerAlly, turnStep == 0);
                            }
                        }
                    }
                    playSkillEffect(false);
                    consumeTurnMeter(lastActorIndex, true);
                    turnStep++;
                    return;
                }
            }
        }
    }

    /** 敌方技能攻击*/
    private void resolveSingleTarget(boolean isPlayerAlly) {
        // Enemy skills 11 and 12 hit every living ally matching actorIndex (100 means all) on each
        // aligned frame of the acting enemy's animation.
        if (GhostSteering.isAlignedToTile(actors[allyCount + lastTargetIndex])) {
            for (byte b = 0; b < allyCount; b++) {
                if (actorIndex == 100 || actorIndex == b) {
                    if (GameData.minStats[allyClassIds[b]][2] > 0) {
                        spawnPopup(b, lastTargetIndex, false, false, isPlayerAlly, turnStep == 0);
                    }
                }
            }
            turnStep++;
        }
        if (actors[allyCount + lastTargetIndex].isTimerDone(1)) {
            // The enemy returns to its slot with animation 0 once its skill animation ends, and
            // defeat is checked before its gauge is spent.
            actors[allyCount + lastTargetIndex].place(originX - slotPositions[enemyCount - 1][lastTargetIndex][0], slotPositions[enemyCount - 1][lastTargetIndex][1] + originY, (byte) 0);
            if (allAlliesDead()) {
                setPhase(12);
                return;
            }

            consumeTurnMeter(lastTargetIndex, false);
        }
    }

    /** 处理我方目标选择*/
    private void handleTargetSelect() {
        // With skillId -100 phase 0 only waits for confirm, which opens the action menu with the
        // cursor on the second entry; otherwise it picks the ally target of a skill.
        if (skillId == -100) {
            if (GameState.isPressed(196640)) {
                setMenuFocus(true);
                setPhase(1);
            }
        } else {
            if (GameState.isPressed(41280)) {
                // A group target (actorIndex 100) cannot move, so left and right do nothing.
                if (actorIndex > allyCount) {
                    return;
                }
                actorIndex--;
                if (actorIndex < 0) {
                    actorIndex = allyCount - 1;
                }
                // Revive cycles through fallen allies, other skills through living ones;
                // setPhase(state) refreshes the status text for the new choice.
                if (currentSkillId == 10) {
                    actorIndex = findFallenAlly(actorIndex, -1);
                } else {
                    advanceActor(actorIndex, -1);
                }
                setPhase(state);
                return;
            }
            if (GameState.isPressed(20500)) {
                if (actorIndex > allyCount) {
                    return;
                }
                actorIndex++;
                if (actorIndex > allyCount - 1) {
                    actorIndex = 0;
                }
                if (currentSkillId == 10) {
                    actorIndex = findFallenAlly(actorIndex, 1);
                } else {
                    advanceActor(actorIndex, 1);
                }
                setPhase(state);
                return;
            }
            // Confirm starts the skill animation and pays its cost before playback in phase 7.
            if (GameState.isPressed(196640)) {
                playSkillEffect(true);
                setPhase(7);
                return;
            }
            if (GameState.isPressed(262144)) {
                actorIndex = lastActorIndex;
                targetIndex = lastTargetIndex;
                setMenuFocus(false);
                setPhase(1);
            }
        }
    }

    /** 处理敌方目标选择*/
    private void handleEnemySelect() {
        // Same cycling over living enemies; a group target (100) cannot move.
        if (GameState.isPressed(37136)) {
            if (targetIndex > enemyCount) {
                return;
            }
            targetIndex--;
            if (targetIndex < 0) {
                targetIndex = enemyCount - 1;
            }
            advanceTarget(targetIndex, -1);
            setPhase(state);
            return;
        }
        if (GameState.isPressed(24644)) {
            if (targetIndex > enemyCount) {
                return;
            }
            targetIndex++;
            if (targetIndex > enemyCount - 1) {
                targetIndex = 0;
            }
            advanceTarget(targetIndex, 1);
            setPhase(state);
            return;
        }
        if (GameState.isPressed(196640)) {
            switch (skillId) {
                // A normal attack dashes the attacker one pixel below the chosen enemy so the y
                // sort paints it in front, and switches off every other ally's sprite flag during
                // the attack.
                case 0:// 普通攻击：移动到敌人身前
                    actors[lastActorIndex].place(actors[allyCount + targetIndex].posX, actors[allyCount + targetIndex].posY + 1, (byte) 1);
                    for (int i = 0; i < allyCount; i++) {
                        if (i == lastActorIndex) {
                            continue;
                        }
                        actors[i].setStopped(false);
                    }
                    sortDrawOrder(-1);
                    break;
                case 1:
                case 2:
                    playSkillEffect(true);
                    break;
                default:
                    break;
            }
            setPhase(7);
            return;
        }
        if (GameState.isPressed(262144)) {
            actorIndex = lastActorIndex;
            targetIndex = lastTargetIndex;
            setMenuFocus(false);
            setPhase(1);
        }
    }

    /** 绘制结算界面*/
    private void drawResult(Graphics g) {
        // Before the first confirm a victory banner is shown; afterwards GameState draws the
        // reward being granted until the list ends.
        if (MessageBox.messageVisible) {
            return;
        }
        if (itemCursor < 0) {
            MessageBox.drawFramedPanel(g, 40, 160 - Layout.fontHeight - 6, 160, (Layout.fontHeight + 6) << 1, 2);
            MessageBox.drawText(g, "战斗胜利", 120, 160, 3, 14732264);
            return;
        }
        if (itemCursor < itemSlotCount) {
            GameState.drawOverlay(g);
        }
    }

    /** 逐项发放战斗奖励*/
    private void handleItemMenu() {
        // Each confirm does one step: show a skill learned at the last level, apply one pending
        // level-up, or move itemCursor to the next reward.
        if (GameState.isPressed(196640) && GameState.canConfirm()) {
            if (pendingEquip > -1) {
                GameState.showLearnedSkill(allyClassIds[itemCursor], pendingEquip);
                pendingEquip = -1;
                return;
            }
            // Level-ups go one per confirm so that a skill learned at each new level can be found
            // and shown before the next one.
            if (equipCharges > 0) {
                equipLevel[itemCursor]++;
                GameState.applyStatGain(allyClassIds[itemCursor], equipLevel[itemCursor]);
                pendingEquip = findSkillLearnedAt(allyClassIds[itemCursor], equipLevel[itemCursor]);
                equipCharges--;
                return;
            }
            itemCursor++;
            if (itemCursor < allyCount) {
                // When the level cap condition holds, the cursor steps back and deadSlot records
                // the ally, so the next confirm retries it; recruitDeadUnit zeroes that ally's
                // level gains, which lets the retry pass.
                if (!GameState.isFlagSet(4) && GameState.canRetreat && GameData.getLevel(allyClassIds[itemCursor]) >= 30 && equipCounts[itemCursor] > 0) {
                    MessageBox.showMessage("等级已到上限", (255) << 16);
                    deadSlot = itemCursor;
                    itemCursor--;
                    return;
                }
                GameState.applyLevelUp(allyClassIds[itemCursor], itemCounts[itemCursor]);
                if (equipCounts[itemCursor] > 0) {
                    equipCharges = equipCounts[itemCursor];
                    return;
                }
            } else if (itemCursor == allyCount) {
                // After the last ally comes the shared gold; preset battles whose first unit index
                // is above 11 also grant a relic indexed from 12.
                GameState.awardGold(itemCounts[itemCursor]);
                if (GameState.scripted && selectedUnits[0] > 11) {
                    GameState.awardRelic(selectedUnits[0] - 12);
                    return;
                }
            } else {
                if (itemCursor < itemSlotCount) {
                    // Items whose id divided by 100 equals 2 skip the bag-space check; other items
                    // wait on this entry until the bag has room.
                    if (itemCounts[itemCursor] / 100 != 2 && GameData.isFull(1)) {
                        MessageBox.showMessage("背包空间不足", 0xff0000);
                        return;
                    }
                    GameState.addItem(itemCounts[itemCursor], 1, false);
                    return;
                }
                // Past the last reward the battle leaves for scene 14 and every ally's column 3 is
                // raised to at least 80.
                GameState.changeScene(14);
                for (byte b = 0; b < allyCount; b++) {
                    if (GameData.minStats[allyClassIds[b]][3] < 80) {
                        GameData.minStats[allyClassIds[b]][3] = 80;
                    }
                }
            }
        }
    }

    /** 处理战斗失败*/
    private static void handleRetreat() {
        // The first defeat with GameState.canRetreat opens dialog -2 once; later defeats, or
        // battles without it, go to scene 13.
        if (GameState.canRetreat && !retreatUsed) {
            retreatUsed = true;
            GameState.openDialog(-2, true);
        } else {
            GameState.changeScene(13);
        }
    }

    /** 开始新一轮战斗*/
    public final void startRound() {
        // Spends the last enemy's gauge and returns to phase -1; allies under level 99 gain a
        // level and have rewards and buffs reset, while those at 99 get their experience, HP and
        // column 3 back to full.
        retreatUsed = false;
        consumeTurnMeter(lastTargetIndex, false);
        for (int i = 0; i < allyCount; i++) {
            if (GameData.getLevel(allyClassIds[i]) < 99) {
                GameData.addLevels(allyClassIds[i], 1);
                restoreUnit(i, false);
            } else {
                itemCounts[i] = initialItemCounts[i];
                GameData.minStats[allyClassIds[i]][2] = GameData.finalStats[allyClassIds[i]][2];
                GameData.minStats[allyClassIds[i]][3] = GameData.finalStats[allyClassIds[i]][3];
            }
            actors[i].resetAnim((byte) 0);
        }
    }

    /** 结束战斗：消灭所有敌人并进入胜利阶段*/
    public final void finishBattle() {
        // Kills every living enemy with the silent death effect and enters phase 11, which starts
        // reward handling.
        for (int i = 0; i < enemyCount; i++) {
            if (enemyStats[i][2] > 0) {
                enemyStats[i][2] = 0;
                actors[allyCount + i].setStopped(false);
                spawnPopup(-1, i, true, true, true, false);
            }
        }
        setPhase(11);
    }
    
    /**
     * Sets the ally's experience to one short of the next level's requirement and clears its level
     * gains; if the next level needs 1000 and it has 940, it gets 59.
     */
    public final void recruitDeadUnit() {
        equipLevel[deadSlot] = GameData.getLevel(allyClassIds[deadSlot]);
        itemCounts[deadSlot] = GameData.expForLevel(equipLevel[deadSlot]) - GameData.getExp(allyClassIds[deadSlot]) - 1;
        equipCounts[deadSlot] = 0;
    }

    /** 重置我方角色的结算数据与buff*/
    public final void restoreUnit(int index, boolean playAnim) {
        // Resets the ally's experience to its battle share, recomputes the levels that share
        // gives, snapshots the current level for reward handling and clears all twelve buff
        // entries.
        itemCounts[index] = initialItemCounts[index];
        equipCounts[index] = (byte) GameData.predictLevelGain(allyClassIds[index], itemCounts[index]);
        equipLevel[index] = GameData.getLevel(allyClassIds[index]);
        if (playAnim) {
            actors[index].resetAnim((byte) 0);
        }
        for (int i = 0; i < 12; i++) {
            allyBuffs[index][i] = 0;
        }
    }

    /** 更新当前选中的技能及其消耗*/
    private void refreshSkillCast() {
        // Cost is the base cost in column 1 plus GameData.skillTypes times the skill's level, so
        // base 20, factor 5 at level 3 costs 35; the description is rebuilt with that cost.
        currentSkillId = GameData.skillIdTable[allyClassIds[actorIndex]][menuCursor];
        skillCost = GameData.skillTable[currentSkillId][1] + GameData.skillTypes[currentSkillId] * GameData.skillUsage[currentSkillId][0];
        GameData.buildSkillDescription(currentSkillId, skillCost);
    }

    /** 生成敌人*/
    private void generateEnemy(int index) {
        // Level varies by one around levelBase with a floor of 1; the kind comes from one of the
        // two tiers and is clamped to 11 to stay inside the templates.
        enemyLevel[index] = (byte) (levelBase + Random.randomInRange(-1, 1));
        if (enemyLevel[index] < 1) {
            enemyLevel[index] = 1;
        }
        enemyKind[index] = GameData.extraBytes[Random.randomInRange(0, 1) == 0 ? lowTier : highTier];
        if (enemyKind[index] > 11) {
            enemyKind[index] = 11;
        }
        unitNames[index] = unitNameTable[enemyKind[index]];
        enemyStats[index] = new int[templateWidth];
        for (int j = 0; j < templateWidth; j++) {// 按等级计算属性，其余取模板
            if (j == 0) {
                enemyStats[index][j] = baseAttack(enemyKind[index], enemyLevel[index]);
            } else if (j == 2) {
                enemyStats[index][j] = baseHp(enemyKind[index], enemyLevel[index]);
            } else {
                enemyStats[index][j] = unitTemplates[enemyKind[index]][j];
            }
        }
        enemyDirection[index] = 0;
        int levelStep = enemyLevel[index] * 6;
        int diff = 0;
        for (int k = 0; k < allyCount; k++) {
            // Experience per ally depends on the level gap: more than 14 levels above gives 1,
            // otherwise 1 + 6 * level * (100 - gap * 20 / 3) / 100; a level 10 enemy gives 49 to a
            // level 13 ally and 73 to a level 7 ally.
            if ((diff = GameData.getLevel(allyClassIds[k]) - enemyLevel[index]) > 14) {// 等级差过大只得1点
                itemCounts[k]++;
            } else {
                itemCounts[k] += 1 + levelStep * (100 - diff * 20 / 3) / 100;
            }
        }
        // Each enemy adds twice its level to the shared gold before spawnUnits scales it.
        itemCounts[allyCount] += enemyLevel[index] << 1;
        // A roll up to bonusChance appends one drop; the row is (level - 1) / 10 capped at 4, so a
        // level 25 enemy draws from row 2.
        if (Random.randomInRange(0, 100) <= bonusChance) {// 追加一件掉落物品
            int[] counts;
            int length = (counts = itemCounts).length;
            itemCounts = new int[itemCounts.length + 1];
            System.arraycopy(counts, 0, itemCounts, 0, length);
            itemCounts[length] = dropTable[(enemyLevel[index] - 1) / 10 > 3 ? 4 : (enemyLevel[index] - 1) / 10][Random.randomInRange(0, dropTableWidth - 1)];
        }
    }

    /** 加载预设敌人*/
    private void loadPresetEnemy(int index) {
        // Preset enemies copy their row from the table loaded by loadUnitData, multiply HP by 10
        // and take their level from stat [11].
        enemyKind[index] = selectedUnits[index];
        unitNames[index] = loadedNames[selectedUnits[index]];
        enemyStats[index] = new int[loadedStatCount];
        for (int j = 0; j < loadedStatCount; j++) {
            enemyStats[index][j] = (loadedStats[selectedUnits[index]][j]);
            if (j == 2) {
                enemyStats[index][j] *= 10;
            }
        }
        enemyDirection[index] = 0;
        enemyLevel[index] = (byte) enemyStats[index][11];
    }

    /** 预设战斗奖励*/
    private void applyBossBonus() {
        // Rewards come from the first enemy's row: [17] experience for each ally, [18] times 10
        // gold, [19] drop chance, and up to three item ids in [20] to [22] when [20] is positive.
        for (int i = 0; i < allyCount; i++) {
            itemCounts[i] = enemyStats[0][17];
        }
        itemCounts[allyCount] = enemyStats[0][18] * 10;
        bonusChance = (byte) enemyStats[0][19];
        if (Random.randomInRange(0, 100) <= bonusChance && enemyStats[0][20] > 0) {
            int[] counts;
            int length = (counts = itemCounts).length;
            itemCounts = new int[itemCounts.length + 3];
            System.arraycopy(counts, 0, itemCounts, 0, length);
            itemCounts[length] = enemyStats[0][20];
            itemCounts[length + 1] = enemyStats[0][21];
            itemCounts[length + 2] = enemyStats[0][22];
        }
    }

    /** 战斗默认奖励概率*/
    private void setDefaultBonus() {
        bonusChance = 10;
    }

    /** 计算敌方属性[0]*/
    private static int baseAttack(int kind, int level) {
        // Three kind groups with different bases and slopes; kind 0 at level 11 has 120 + 10 * (30
        // + 3) = 450.
        switch (kind) {
            default:
            case 2:
            case 5:
            case 8:
            case 11:
                return 105 + (level - 1) * (27 + ((level - 1) * 3) / 10);
            case 0:
            case 3:
            case 6:
            case 10:
                return 120 + (level - 1) * (30 + ((level - 1) * 3) / 10);
            case 1:
            case 4:
            case 7:
            case 9:
                return 135 + (level - 1) * (33 + ((level - 1) * 3) / 10);
        }
    }

    /** 计算敌方HP（属性[2]）*/
    private static int baseHp(int kind, int level) {
        // Kind 0 at level 11 has 80 + 10 * (20 + 6) = 340 HP; the group with the highest attack
        // base has the lowest HP base.
        switch (kind) {
            default:
            case 2:
            case 5:
            case 8:
            case 11:
                return 88 + (level - 1) * (26 + ((level - 1) * 6) / 10);
            case 0:
            case 3:
            case 6:
            case 10:
                return 80 + (level - 1) * (20 + ((level - 1) * 6) / 10);
            case 1:
            case 4:
            case 7:
            case 9:
                return 72 + (level - 1) * (14 + ((level - 1) * 6) / 10);
        }
    }

    /** 加载预设模式的单位名称和属性表*/
    public static void loadUnitData(String fileName) {
        // Reads /d/<fileName>.hy: a byte unit count, that many UTF names, a byte stat count, then
        // a signed short per stat, row by row; an IOException is swallowed, so the tables keep
        // what was last set.
        try {
            DataInputStream dataInputStream = new DataInputStream(fileName.getClass().getResourceAsStream(new StringBuffer().append("/d/").append(fileName).append(".hy").toString()));
            loadedUnitCount = (dataInputStream.readByte());
            loadedNames = new String[loadedUnitCount];
            for (int i = 0; i < loadedUnitCount; i++) {
                loadedNames[i] = (dataInputStream.readUTF());
            }
            loadedStatCount = (dataInputStream.readByte());
            loadedStats = new short[loadedUnitCount][loadedStatCount];
            for (int i = 0; i < loadedUnitCount; i++) {
                for (int j = 0; j < loadedStatCount; j++) {
                    loadedStats[i][j] = (dataInputStream.readShort());
                }
            }
            dataInputStream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /** 加载参战我方角色（全部阵亡则回满HP）*/
    private void loadAllies() {
        // Only party entries with ids 0 to 2 fight; if none of them has HP left, all are healed to
        // full so the battle can start.
        allyCount = 0;
        for (int b = 0; b <= GameData.partyLast; b++) {
            if (GameData.partyIds[b] >= 0 && GameData.partyIds[b] <= 2) {
                allyClassIds[allyCount] = GameData.partyIds[b];
                allyCount++;
            }
        }
        if (needsFullHeal()) {
            for (int i = 0; i < allyCount; i++) {
                GameData.minStats[allyClassIds[i]][2] = GameData.finalStats[allyClassIds[i]][2];
            }
        }
    }

    /** 我方是否无一存活*/
    private boolean needsFullHeal() {
        for (int i = 0; i < allyCount; i++) {
            if (GameData.minStats[allyClassIds[i]][2] > 0) {
                return false;
            }
        }
        return true;
    }

    /** 初始化战斗*/
    private void initBattle() {
        // Fixes the battle origin from the camera, clears every buff, counts allies, decides the
        // enemy count and tiers, and sizes the reward arrays before spawnUnits adds enemy rewards
        // to them.
        originX = 120 + Camera.getCameraX();
        originY = 160 + Camera.getCameraY();
        for (int i = 0; i < 3; i++) {
            for (int b = 0; b < 12; b++) {
                enemyBuffs[i][b] = 0;
                allyBuffs[i][b] = 0;
            }
        }
        loadAllies();
        if (GameState.scripted) {
            enemyCount = presetEnemyCount;
        } else {
            setDefaultBonus();
            // Random battles have 1 or 2 enemies for a single ally and up to 3 otherwise; both
            // tiers fall in [0, GameData.phase - 1].
            enemyCount = Random.randomInRange(1, allyCount < 2 ? 2 : 3);
            lowTier = (byte) Random.randomInRange(0, GameData.phase - 1);
            highTier = (byte) Random.randomInRange(0, GameData.phase - 1);
        }
        itemCounts = new int[allyCount + 1];
        equipCounts = new byte[allyCount];
        equipLevel = new byte[allyCount];
        loadImages();
        spawnUnits();
    }

    /** 加载图片*/
    private void loadImages() {
        // Map "0m" reuses the background of "1m"; other maps load a background named after the
        // map.
        if (Camera.mapName.equals("0m")) {
            backgroundImage = GameResources.loadTexture("/f/1m");
        } else {
            backgroundImage = GameResources.loadTexture(new StringBuffer().append("/f/").append(Camera.mapName).toString());
        }
        for (int i = 0; i < classIcons.length; i++) {
            classIcons[i] = GameResources.loadTexture(new StringBuffer().append("/f/bh").append(i).toString());
        }
        GameResources.numberedImages[0] = GameResources.loadTexture("/f/n0");
        GameResources.numberedImages[1] = GameResources.loadTexture("/f/n1");
        bulletImage = GameResources.loadTexture("/f/b");
        floorImage = GameResources.loadTexture("/f/r");
        for (int i = 0; i < allyCount; i++) {
            heroImages[i] = GameResources.loadTexture(new StringBuffer().append("/f/h").append(allyClassIds[i]).toString());
        }
    }

    /** 释放战斗资源*/
    public final void releaseResources() {
        // Drops references to sprites and images so they can be collected; the last entry of
        // GameResources.numberedImages is kept.
        for (int i = 0; i < allyCount + enemyCount; i++) {
            actors[i] = null;
        }
        for (byte b = 0; b < 10; b++) {
            effectSprites[b] = null;
        }
        for (byte b = 0; b < menuIcons.length; b++) {
            menuIcons[b] = null;
        }
        skillEffect = null;
        for (int i = 0; i < GameResources.numberedImages.length - 1; i++) {
            GameResources.numberedImages[i] = null;
        }
        for (int i = 0; i < classIcons.length; i++) {
            classIcons[i] = null;
        }
        for (int i = 0; i < allyCount; i++) {
            heroImages[i] = null;
        }
        backgroundImage = null;
        floorImage = null;
        bulletImage = null;
        System.gc();
    }

    /** 生成所有单位*/
    private void spawnUnits() {
        // The first menu icon and the first effect sprite are loaded and the rest are copies of
        // them; ten effect sprites match the popup ring.
        for (byte b = 0; b < menuIcons.length; b++) {
            if (b == 0) {
                menuIcons[b] = GameResources.loadSprite(100);
            } else {
                menuIcons[b] = Sprite.copyOf(menuIcons[0]);
            }
            menuIcons[b].place(originX + menuOffsetX[b], originY, menuActions[b]);
            menuIcons[b].setStopped(true);
        }
        for (int i = 0; i < 10; i++) {
            for (int b = 0; b < popups[i].length; b++) {
                popups[i][b] = 0;
            }
            critical[i] = false;
        }
        popupIndex = 0;
        for (byte b = 0; b < 10; b++) {
            if (b == 0) {
                effectSprites[b] = GameResources.loadSprite(104);
            } else {
                effectSprites[b] = Sprite.copyOf(effectSprites[0]);
            }
            effectSprites[b].setStopped(false);
        }
        actors = new Sprite[allyCount + enemyCount];
        drawOrder = new byte[allyCount + enemyCount];
        for (byte b = 0; b < allyCount; b++) {
            // Starting gauges are random in 0 to 500, so the opening turn order differs each
            // battle.
            allyGauge[b] = Random.randomInRange(0, 500);
            allySpeed[b] = GameData.finalStats[allyClassIds[b]][5];
            actors[b] = GameResources.loadSprite(100 + allyClassIds[b] + 1);
            actors[b].place(slotPositions[allyCount - 1][b][0] + originX, slotPositions[allyCount - 1][b][1] + originY, GameData.minStats[allyClassIds[b]][2] > 0 ? (byte) 0 : (byte) 3);
            actors[b].setStopped(true);
            drawOrder[b] = b;
        }
        for (int enemyIndex = allyCount; enemyIndex < allyCount + enemyCount; enemyIndex++) {
            int e = enemyIndex - allyCount;
            enemyGauge[e] = Random.randomInRange(0, 500);
            if (GameState.scripted) {
                loadPresetEnemy(e);
            } else {
                generateEnemy(e);
            }
            enemyMaxHp[e] = enemyStats[e][2];
            enemyPower[e] = enemyStats[e][5];
            enemyHeight[e] = (byte) enemyStats[e][8];
            if (!isDuplicateSprite(enemyIndex)) {// 同类敌人复用已加载的精灵
                int spriteId;
                // The sprite id is template [9] plus 113, with 127, 125 and 130 remapped to 39, 40
                // and 41.
                if ((spriteId = enemyStats[e][9] + 113) == 127) {
                    spriteId = 39;
                } else if (spriteId == 125) {
                    spriteId = 40;
                } else if (spriteId == 130) {
                    spriteId = 41;
                }
                actors[enemyIndex] = GameResources.loadSprite(spriteId);
            }
            actors[enemyIndex].place(originX - slotPositions[enemyCount - 1][e][0], originY + slotPositions[enemyCount - 1][e][1], (byte) (enemyDirection[e] + 0));
            drawOrder[enemyIndex] = (byte) enemyIndex;
        }
        if (GameState.scripted) {
            applyBossBonus();
        }
        int total = 0;
        for (int i = 0; i < allyCount; i++) {
            total += GameData.unitStats[allyClassIds[i]][9];
        }
        // Shared gold is scaled by the average of the allies' unitStats column 9 in percent; two
        // allies with 100 and 120 multiply it by 220/200.
        itemCounts[allyCount] = (itemCounts[allyCount] * total) / ((allyCount) * 100);
        for (int i = 0; i < allyCount; i++) {
            // Each ally's experience is scaled by its own unitStats column 8 in percent, saved as
            // the battle share and turned into predicted level gains; allies already fallen get
            // none.
            itemCounts[i] = (GameData.unitStats[allyClassIds[i]][8] * itemCounts[i]) / 100;
            initialItemCounts[i] = itemCounts[i];
            restoreUnit(i, false);
            if (GameData.minStats[allyClassIds[i]][2] <= 0) {
                itemCounts[i] = 0;
                equipCounts[i] = 0;
            }
        }
        itemSlotCount = (byte) itemCounts.length;
        itemCursor = -1;
        sortDrawOrder(-1);
    }

    /** 判断是否已有相同造型精灵，有则复制*/
    private boolean isDuplicateSprite(int index) {
        // Looks back through earlier enemies for the same kind and copies its sprite instead of
        // loading another.
        for (int j = index - 1; j >= allyCount; j--) {
            if (enemyKind[index - allyCount] == enemyKind[j - allyCount]) {
                actors[index] = Sprite.copyOf(actors[j]);
                return (true);
            }
        }
        return (false);
    }

    /** 重置菜单光标：true时回到第二项并记住，否则恢复上次选择*/
    private void setMenuFocus(boolean isSkillSelect) {
        // true puts the cursor on the second entry and remembers it; false restores the last
        // confirmed entry.
        if (isSkillSelect) {
            menuIndex = 1;
            savedMenuIndex = 1;
            updateSkillLabel();
            return;
        }
        menuIndex = savedMenuIndex;
    }

    /** 更新菜单项标题*/
    private void updateSkillLabel() {
        switch (menuActions[menuIndex]) {
            case 0 :
                statusText = "攻击";
                return;
            case 1 :
                statusText = "技能";
                return;
            case 2 :
                statusText = "战斗背包";
                return;
            case 4 :
                statusText = "逃跑";
                break;
            case 5 :
                statusText = "秒杀";
                return;
            default:
                break;
        }
    }

    /**
     * Left and right wrap through the entries and refresh the label; confirm saves the cursors and
     * branches by action code, while the back key returns to the waiting state of phase 0.
     */
    private void handleMenuInput() {
        if (GameState.isPressed(4112)) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuCount - 1;
            }
            updateSkillLabel();
            return;
        }
        if (GameState.isPressed(8256)) {
            menuIndex++;
            if (menuIndex > menuCount - 1) {
                menuIndex = 0;
            }
            updateSkillLabel();
            return;
        }
        if (GameState.isPressed(196640)) {
            lastActorIndex = actorIndex;
            lastTargetIndex = targetIndex;
            savedMenuIndex = menuIndex;
            switch (menuActions[menuIndex]) {
                case 0 :
                    skillId = 0;
                    setPhase(2);
                    return;
                case 1 :
                    skillId = -100;
                    setPhase(3);
                    return;
                case 2 :
                    skillId = -100;
                    // The bag opens as a separate menu, and phase 5 then applies the chosen item
                    // or returns to this menu.
                    MenuScreen.open(2);
                    setPhase(5);
                    return;
                case 4 :
                    skillId = -100;
                    setPhase(10);
                    break;
                case 5 :
                    skillId = -100;
                    // Action code 5 only opens dialog -7; the phase stays 1.
                    GameState.openDialog(-7, true);
                    return;
                default:
                    break;
            }
            return;
        }
        if (GameState.isPressed(262144)) {
            skillId = -100;
            setPhase(0);
        }
    }

    /** 技能特效动画（true=启动, false=结束）*/
    private void playSkillEffect(boolean start) {
        // Start: skills with sprite id 105 or more load an effect placed by target type, column 5
        // chooses how the caster moves, and the cost is paid. End: the effect is dropped, allies
        // return to formation and the skill's use count grows.
        if (start) {
            if (GameData.skillTable[currentSkillId][3] >= 105) {
                skillEffect = GameResources.loadSprite(GameData.skillTable[currentSkillId][3]);
                switch (skillId) {
                    case -2 :
                        skillEffect.place(originX + slotPositions[2][0][0], originY + slotPositions[2][0][1], GameData.skillTable[currentSkillId][4]);
                        break;
                    case -1 :
                        skillEffect.place(actors[actorIndex].posX, actors[actorIndex].posY, GameData.skillTable[currentSkillId][4]);
                        break;
                    case 1:
                        skillEffect.place(actors[allyCount + targetIndex].posX, actors[allyCount + targetIndex].posY, GameData.skillTable[currentSkillId][4]);
                        break;
                    case 2:
                        skillEffect.place(originX - slotPositions[2][0][0], originY + slotPositions[2][0][1], GameData.skillTable[currentSkillId][4]);
                        break;
                    default:
                        break;
                }
                skillEffect.setStopped(true);
            }
            // Any movement mode other than 0 switches off every ally's sprite flag before the
            // caster's own setup.
            if (GameData.skillTable[currentSkillId][5] != 0) {
                for (byte b = 0; b < allyCount; b++) {
                    actors[b].setStopped(false);
                }
            }
            switch (GameData.skillTable[currentSkillId][5]) {
                case -1 :
                    sortDrawOrder(-1);
                    break;
                case 0 :
                    actors[lastActorIndex].resetAnim(GameData.skillTable[currentSkillId][6]);
                    actors[lastActorIndex].setStopped(true);
                    sortDrawOrder(-1);
                    break;
                case 1:
                    actors[lastActorIndex].place(actors[allyCount + targetIndex].posX, actors[allyCount + targetIndex].posY + 1, GameData.skillTable[currentSkillId][6]);
                    actors[lastActorIndex].setStopped(true);
                    sortDrawOrder(-1);
                    break;
                case 2:
                    // Mode 2 moves the caster to the centre slot of the three-enemy formation and
                    // sorts it to the end so it paints over the enemies.
                    actors[lastActorIndex].place(originX - slotPositions[2][0][0], originY + slotPositions[2][0][1] + 1, GameData.skillTable[currentSkillId][6]);
                    actors[lastActorIndex].setStopped(true);
                    sortDrawOrder(lastActorIndex);
                    break;
                default:
                    break;
            }
            GameData.minStats[allyClassIds[lastActorIndex]][3] -= skillCost;
            return;
        }
        if (skillEffect != null) {
            skillEffect.setStopped(false);
            skillEffect = null;
            System.gc();
        }
        for (byte b = 0; b < allyCount; b++) {
            actors[b].place(slotPositions[allyCount - 1][b][0] + originX, slotPositions[allyCount - 1][b][1] + originY, GameData.minStats[allyClassIds[b]][2] > 0 ? (byte) 0 : (byte) 3);
            actors[b].setStopped(true);
        }
        if (currentSkillId == 10) {// 复活收尾动作
            actors[actorIndex].resetAnim((byte) 0);
        }
        // Below level 9 each use adds one to the count, and reaching triangularTable[level] * 10
        // opens the level-up box.
        if (GameData.skillUsage[currentSkillId][0] < 9) {// 累计熟练度，满了弹出升级界面
            GameData.skillUsage[currentSkillId][1]++;
            if (GameData.skillUsage[currentSkillId][1] >= GameData.triangularTable[GameData.skillUsage[currentSkillId][0]] * 10) {
                levelUpSkill = currentSkillId;
                levelUpChoice = 0;
            }

        }
        sortDrawOrder(-1);
    }

    /** 绘制技能升级界面*/
    private void drawLevelUp(Graphics g) {
        // Option 0 costs oddTable[level] * 100 gold and option 1 a flat 25000; the player's funds
        // are shown at the bottom.
        MessageBox.drawStyledBox(g, 27, 60, 186, 200, 2);
        MessageBox.drawKeyHintsAt(g, true, true, 37, 60, 166, 200);
        MessageBox.drawText(g, new StringBuffer().append("技能[").append(GameData.skillNames[levelUpSkill]).append("]").toString(), 120, 77, 3, 0xffff00);
        MessageBox.drawText(g, "熟练度已满！", 120, 102, 3, 14732264);
        for (int i = 0; i < levelUpOptions.length; i++) {
            MessageBox.drawStyledBox(g, 47, 120 + i * 30, 146, 28, levelUpChoice == i ? 0 : 2);
            MessageBox.drawText(g, levelUpOptions[i], 120, 120 + i * 30 + 14, 3, levelUpChoice == i ? 3085102 : 14732264);
        }
        if (levelUpChoice == 0) {
            MessageBox.drawText(g, new StringBuffer().append("需金币：").append(GameData.oddTable[GameData.skillUsage[levelUpSkill][0]] * 100).toString(), 120, 210, 17, 0xffff00);
        } else if (levelUpChoice == 1) {
            MessageBox.drawText(g, "需金币：25000", 120, 210, 17, 0xffff00);
        }
        MenuScreen.paintButton(g, 235, GameData.getFunds());
    }

    /** 处理技能升级选择*/
    private void handleLevelUp() {
        // Upgrading one level costs the table price and resets the count; the max upgrade sets
        // level 9 and count 1.
        if (GameState.isPressed(196640)) {
            switch (levelUpChoice) {
                case 0 ://升至下一级
                    if (GameData.getFunds() >= GameData.oddTable[GameData.skillUsage[levelUpSkill][0]] * 100) {
                        GameData.addFunds(-GameData.oddTable[GameData.skillUsage[levelUpSkill][0]] * 100);
                        GameData.skillUsage[levelUpSkill][0]++;
                        GameData.skillUsage[levelUpSkill][1] = 0;
                        MessageBox.showMessage("技能升级成功", 3085102);
                        levelUpSkill = -1;
                    } else {
                        MessageBox.showMessage("金币不足", (255) << 16);
                    }
                    break;
                case 1:// 升至满级
                    if (GameData.getFunds() >= 25000) {
                        GameData.skillUsage[levelUpSkill][0] = 9;
                        GameData.skillUsage[levelUpSkill][1] = 1;
                        GameData.addFunds(-25000);
                        MessageBox.showMessage("技能升至满级", 3085102);
                        levelUpSkill = -1;
                    } else {
                        MessageBox.showMessage("金币不足", (255) << 16);
                    }
                    break;
                case 2:// 暂不升级
                    // Declining leaves the count at the threshold, so the next use passes it again
                    // and reopens the box.
                    GameData.skillUsage[levelUpSkill][1] = GameData.triangularTable[GameData.skillUsage[levelUpSkill][0]] * 10;
                    levelUpSkill = -1;
                    break;
                default:
                    break;
            }
            return;
        }
        if (GameState.isPressed(16388)) {
            levelUpChoice--;
            if (levelUpChoice < 0) {
                levelUpChoice = levelUpOptions.length - 1;
            }
        } else if (GameState.isPressed(33024)) {
            levelUpChoice++;
            if (levelUpChoice > levelUpOptions.length - 1) {
                levelUpChoice = 0;
            }
        } else if (GameState.isPressed(262144)) {
            GameData.skillUsage[levelUpSkill][1] = GameData.triangularTable[GameData.skillUsage[levelUpSkill][0]] * 10;
            levelUpSkill = -1;
        }
    }

    /** 设置战斗阶段*/
    private void setPhase(int newState) {
        // Sets the phase and its entry work: status text, clearing the action for -1 and 1,
        // loading the skill list for 3, resetting hits for 7, and resetting reward state for 11.
        state = newState;
        switch (state) {
            case -1 :
                currentSkillId = -1;
                highlightSlot = -1;
                statusText = "等待应战";
                return;
            case 0 :
                // A cursor past the unit count is the group marker 100, which shows a group label
                // instead of a name.
                if (actorIndex > allyCount) {
                    statusText = "群体技能";
                    return;
                }
                statusText = new StringBuffer().append(GameData.heroNames[allyClassIds[actorIndex]]).append("[等级: ").append(GameData.getLevel(allyClassIds[actorIndex])).append("]").toString();
                return;
            case 1:
                currentSkillId = -1;
                return;
            case 2 :// 选敌
                if (targetIndex > enemyCount) {
                    statusText = "群体技能";
                    return;
                }
                statusText = new StringBuffer().append(unitNames[targetIndex]).append("[等级:").append(enemyLevel[targetIndex]).append("]").toString();
                break;
            case 3 :
                scrollTop = 0;
                menuCursor = 0;
                learnableCount = findLevelTier(allyClassIds[actorIndex]);
                refreshSkillCast();
                statusText = "技能攻击";
                return;
            case 5 :
                statusText = "背包";
                pendingItem = -1;
                return;
            case 6 :
                statusText = "唐三妹";
                return;
            case 7 :
                turnStep = 0;
                statusText = "战斗中";
                return;
            case 11 :
                finished = true;
                equipCharges = -1;
                pendingEquip = -1;
                currentSkillId = -1;
                highlightSlot = -1;
                statusText = "战斗胜利";
                return;
            case 12 :
                retreatUsed = false;
                currentSkillId = -1;
                highlightSlot = -1;
                statusText = "战斗失败";
                MessageBox.showMessage("全军阵亡", 3085102);
                return;
            default:
                break;
        }
    }

    /** 返回已习得的技能数（最高已习得槽位+1）*/
    private byte findLevelTier(int unitType) {
        // Returns one more than the highest slot whose learn level the class has reached, so learn
        // levels 1, 5, 10 and 20 at level 12 give 3.
        for (byte i = (byte) (skillSlotCount - 1); i >= 0; i--) {
            if (GameData.getLevel(unitType) >= GameData.skillTable[GameData.skillIdTable[unitType][i]][7]) {
                return (byte) (i + 1);
            }
        }
        return 0;
    }
}
