/*
 * Holds the whole persistent game state as static fields, together with the routines that change
 * it: three leveled heroes plus a fixed fourth, a party line-up with follower trails, a 36-slot
 * inventory, two equipment slots per hero, funds, and skill tables. prepareGame loads item records
 * from a resource through loadData, then either seeds a new game (slots, party, heroes) or
 * reapplies level growth for a loaded save. Stats flow one way: unitStats plus equipment fields
 * give finalStats through recalcStats, and minStats indexes 2 and 3 hold current amounts capped by
 * finalStats. Party methods move GameResources sprites, using formationOffsets while airborne and
 * the history trail on foot.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData
{
    /**
     * Cursor position and frame that updateSelection uses to place the party; both coordinates
     * start at -1 in the static block.
     */
    public static int cursorX;
    public static int cursorY;
    public static byte cursorFrame;
    public static final byte[] heroOrder = { 9, 11, 10, 12 };
    public static final String[] heroNames = { "\u5218\u5c0f\u8c26", "\u71d5\u7199", "\u6653\u827e", "\u4e22\u4e22\u5154" };
    /**
     * Indexes 0 to 2 are the leveled heroes; initHeroes fixes index 3 at level 99.
     */
    public static byte[] heroLevels;
    /**
     * Experience toward the next level, not a running total: tryLevelUp subtracts each level's
     * cost as it is spent.
     */
    public static int[] heroExps;
    /**
     * Hero ids of the party in order, with -1 for empty. Entries 0 to partyLast are occupied and
     * kept ascending, so entry 0 is the leader whose sprite the history and camera follow.
     */
    public static byte[] partyIds;
    public static byte partyLast;
    private static int funds;
    /**
     * Per hero (rows 0 to 2), ten stats. unitStats are base values grown by level, and finalStats
     * add equipment. minStats mirror finalStats except at indexes 2 and 3, which recalcStats only
     * lowers to the cap.
     */
    public static short[][] unitStats;
    public static short[][] minStats;
    public static short[][] finalStats;
    public static int statCount;
    /**
     * Per hero, the amount added to each of the first three stats for every level gained;
     * growthCount is 3, so stats 3 to 9 never grow.
     */
    public static final byte[][] growthRates;
    private static final byte growthCount;
    /**
     * Rows 0 to 4 are reserved stacks with their count in column 6; rows 5 to 35 are general
     * slots. Column 0 holds category * 100 + index, or -1 when empty. Column 4 names a stat and
     * column 5 its bonus. Column 6 holds the rarity, plus 10 when appraised. From column 7 onward
     * come kind/value pairs of extra effects.
     */
    public static short[][] itemSlots;
    /**
     * Per hero, rows 0 and 1 hold the equipped items of category 0 and 1 in the same 15-column
     * layout as itemSlots, so swapSlots can exchange rows directly.
     */
    public static short[][][] equipSlots;
    public static final short[][] shopItems;
    public static final int shopItemCount;
    /**
     * Indexed by partyLast, then by member: row partyLast holds partyLast + 1 offsets from the
     * carrier sprite.
     */
    private static final byte[][][] formationOffsets;
    /**
     * A four-step trail per follower link, indexed [step][link], with step 0 newest. Link n
     * records the path of member n that member n + 1 replays.
     */
    private static short[][] xHistory;
    private static short[][] yHistory;
    private static byte[][] facingHistory;
    public static final short[][] specialMoves;
    public static final int specialMoveCount;
    /**
     * Filled by loadData and dropped by unloadData; indexed by category 0 to 2, then by item
     * index.
     */
    public static short[][][] itemData;
    public static short[][][] itemDataRaw;
    public static final int[] tileIndices;
    public static final byte[][] skillEffectKinds;
    public static final int skillEffectKindCount;
    public static final byte[][] skillIdTable;
    public static final byte[] defaultLevels;
    public static final byte[][] effectValues;
    public static final byte[] effectRanges;
    public static final byte[][] skillTable;
    public static final byte[] skillTypes;
    public static final String[] skillDescription;
    public static final String[] skillNames;
    public static final int[] skillIds;
    public static final byte skillCount;
    public static final byte[] triangularTable;
    public static final byte[] oddTable;
    /**
     * Per skill, column 0 is the level index used by getSkillEffect and as a column into
     * effectValues, so it must stay between 0 and 9.
     */
    public static int[][] skillUsage;
    public static byte[] extraBytes;
    public static byte phase;
    
    public static void prepareGame() {
        loadData("i");
        // initSlots reads itemData, which loadData has just filled. Hero 3, fixed at level 99 by
        // initHeroes, gets 6 * 99 * 100 = 59400 exp.
        if (GameState.startingNewGame) {
            initSlots();
            initParty();
            heroExps[3] = expForLevel(heroLevels[3]);
            setFunds(500);
        }
        else if (GameState.loadingSave) {
            for (byte b = 0; b < 3; ++b) {
                applyGrowth(b, heroLevels[b] - 1);
                recalcStats(b);
            }
        }
    }
    
    /**
     * Builds three separate copies of the same base rows so that growth, equipment and current
     * amounts can change independently; statCount becomes 10.
     */
    public static void initStats() {
        unitStats = new short[][] { { 40, 20, 60, 100, 15, 30, 10, 10, 100, 100 }, { 36, 24, 56, 100, 15, 27, 10, 10, 100, 100 }, { 44, 16, 64, 100, 15, 24, 10, 10, 100, 100 } };
        minStats = new short[][] { { 40, 20, 60, 100, 15, 30, 10, 10, 100, 100 }, { 36, 24, 56, 100, 15, 27, 10, 10, 100, 100 }, { 44, 16, 64, 100, 15, 24, 10, 10, 100, 100 } };
        finalStats = new short[][] { { 40, 20, 60, 100, 15, 30, 10, 10, 100, 100 }, { 36, 24, 56, 100, 15, 27, 10, 10, 100, 100 }, { 44, 16, 64, 100, 15, 24, 10, 10, 100, 100 } };
        statCount = GameData.unitStats[0].length;
    }
    
    private static void initParty() {
        GameData.partyIds[0] = 0;
        GameData.partyIds[1] = 1;
        GameData.partyIds[2] = 2;
        GameData.partyIds[3] = 3;
        GameData.partyLast = 3;
        initHeroes(true);
        // Clears both usage columns of every skill, so all skills start at level index 0.
        for (int i = 0; i < GameData.skillCount; ++i) {
            for (int j = 0; j < 2; ++j) {
                GameData.skillUsage[i][j] = 0;
            }
        }
    }
    
    public static void initHeroes(final boolean reset) {
        if (reset) {
            // Equips item 63 + hero in category 0 and item 135 (category 1, index 35), copying
            // each record after the id column. Growth for level 1 adds zero levels, and
            // recalcFinalStats fills indexes 2 and 3 to the full value.
            for (byte b2 = 0; b2 < 3; ++b2) {
                final byte b3 = (byte)(63 + b2);
                GameData.heroLevels[b2] = 1;
                GameData.equipSlots[b2][0][0] = b3;
                GameData.equipSlots[b2][1][0] = 135;
                System.arraycopy(GameData.itemData[0][b3], 0, GameData.equipSlots[b2][0], 1, GameData.itemData[0][b3].length);
                System.arraycopy(GameData.itemData[1][35], 0, GameData.equipSlots[b2][1], 1, GameData.itemData[1][35].length);
                GameData.heroExps[b2] = 0;
                applyGrowth(b2, GameData.heroLevels[b2] - 1);
                recalcFinalStats(b2);
            }
            GameData.heroLevels[3] = 99;
        }
        // The flag mirrors the argument, so initHeroes(false) only clears it.
        GameState.heroesReady = reset;
    }
    
    /**
     * With placeAtCursor, the party or the carrier is first placed at the cursor and the camera is
     * centred, offset by 120 and 160.
     */
    public static void updateSelection(final boolean placeAtCursor) {
        // While airborne the carrier sprite stands in for the party: moveParty lays the members
        // out around it with direction 1, which gives facing 9.
        if (GameState.airborne) {
            if (placeAtCursor) {
                GameResources.animSpriteB.place(GameData.cursorX, GameData.cursorY, (byte)0);
                resetHistory();
                Camera.setCamera(GameData.cursorX - 120, GameData.cursorY - 160);
            }
            GameResources.animSpriteB.setStopped(true);
            moveParty((byte)1, true);
            GameResources.animSpriteB.stateId = -1;
            MessageBox.steerTowards(GameResources.animSpriteB);
        }
        else {
            // On foot every member is stacked on the cursor with the same frame. resetHistory then
            // starts the trail at that point, so followers do not jump back to an old path.
            for (byte b2 = 0; b2 <= GameData.partyLast; ++b2) {
                if (placeAtCursor) {
                    GameResources.sprites[GameData.partyIds[b2]].place(GameData.cursorX, GameData.cursorY, GameData.cursorFrame);
                }
                GameResources.sprites[GameData.partyIds[b2]].setStopped(true);
            }
            if (placeAtCursor) {
                resetHistory();
                Camera.setCamera(GameData.cursorX - 120, GameData.cursorY - 160);
            }
            GameResources.sprites[GameData.partyIds[0]].stateId = -1;
            MessageBox.steerTowards(GameResources.sprites[GameData.partyIds[0]]);
        }
    }
    
    /**
     * Does nothing if the hero is already listed or all three follower entries are taken. For
     * example, adding hero 1 to {0, 2} gives {0, 1, 2} with partyLast 2.
     */
    public static void addToParty(final byte heroId) {
        if (!isNotInParty(heroId)) {
            return;
        }
        for (byte b2 = 1; b2 < 4; ++b2) {
            if (GameData.partyIds[b2] == -1) {
                GameData.partyIds[b2] = heroId;
                GameResources.sprites[heroId].setStopped(true);
                ++GameData.partyLast;
                sortParty();
                return;
            }
        }
    }
    
    /**
     * An exchange sort over entries 0 to partyLast; -1 entries beyond partyLast are left alone.
     */
    private static void sortParty() {
        for (int i = 0; i < GameData.partyLast; ++i) {
            for (int j = i + 1; j <= GameData.partyLast; ++j) {
                if (GameData.partyIds[j] < GameData.partyIds[i]) {
                    final byte b = GameData.partyIds[j];
                    GameData.partyIds[j] = GameData.partyIds[i];
                    GameData.partyIds[i] = b;
                }
            }
        }
    }
    
    private static boolean isNotInParty(final byte b) {
        for (byte b2 = 0; b2 <= GameData.partyLast; ++b2) {
            if (GameData.partyIds[b2] == b) {
                return false;
            }
        }
        return true;
    }
    
    public static void removeFromParty(final byte heroId, final boolean stopped) {
        // Scans downward, so compactParty shifting later entries toward the front never disturbs
        // entries still to be checked; each match lowers partyLast by one.
        for (byte b2 = GameData.partyLast; b2 >= 0; --b2) {
            if (GameData.partyIds[b2] == heroId) {
                GameData.partyIds[b2] = -1;
                GameResources.sprites[heroId].setStopped(stopped);
                compactParty(b2);
                --GameData.partyLast;
            }
        }
    }
    
    /**
     * Shifts the entries after b one place toward the front, so the freed -1 ends up at the back.
     */
    private static void compactParty(final byte b) {
        for (byte b2 = b; b2 < 3; ++b2) {
            GameData.partyIds[b2] = GameData.partyIds[b2 + 1];
            GameData.partyIds[b2 + 1] = -1;
        }
    }
    
    /**
     * With place set, members are placed facing direction % 4 + 8, synced to the carrier's frame.
     * Otherwise only their coordinates follow the carrier.
     */
    public static void moveParty(final byte direction, final boolean place) {
        if (place) {
            for (byte b3 = 0; b3 <= GameData.partyLast; ++b3) {
                GameResources.sprites[GameData.partyIds[b3]].place(GameResources.animSpriteB.posX + GameData.formationOffsets[GameData.partyLast][b3][0], GameResources.animSpriteB.posY + GameData.formationOffsets[GameData.partyLast][b3][1], (byte)(direction % 4 + 8));
                // Copying frameIndex keeps the members' animation in step with the carrier.
                GameResources.sprites[GameData.partyIds[b3]].frameIndex = GameResources.animSpriteB.frameIndex;
                GameResources.sprites[GameData.partyIds[b3]].setStopped(true);
            }
        }
        else {
            for (byte b4 = 0; b4 <= GameData.partyLast; ++b4) {
                GameResources.sprites[GameData.partyIds[b4]].setX(GameResources.animSpriteB.posX + GameData.formationOffsets[GameData.partyLast][b4][0]);
                GameResources.sprites[GameData.partyIds[b4]].setY(GameResources.animSpriteB.posY + GameData.formationOffsets[GameData.partyLast][b4][1]);
            }
        }
    }
    
    public static void takeOff() {
        GameState.airborne = true;
        // Snaps to 16-pixel tiles: >> 4 finds the leader's tile, and the carrier goes to its
        // centre, 4 lower in y. For example, posX 37 is tile 2, giving x 40.
        final int x = GameResources.sprites[GameData.partyIds[0]].posX >> 4;
        final int y = GameResources.sprites[GameData.partyIds[0]].posY >> 4;
        GameResources.animSpriteB.place((x << 4) + 8, (y << 4) + 8 + 4, (byte)0);
        moveParty((byte)1, true);
        GameResources.animSpriteB.stateId = -1;
        GameResources.animSpriteB.setStopped(true);
    }
    
    public static void tryLand() {
        // A blocked tile keeps the party airborne and shows a message instead of landing.
        if (GhostSteering.isBlocked(GameResources.animSpriteB)) {
            GameState.airborne = true;
            MessageBox.showMessage("\u8fd9\u91cc\u4e0d\u80fd\u964d\u843d", 3085102);
            return;
        }
        GameState.airborne = false;
        for (byte b = 0; b <= GameData.partyLast; ++b) {
            if (GameData.partyIds[b] != -1) {
                // Each member lands on the carrier's tile centre, computed as in takeOff, facing
                // 1.
                GameResources.sprites[GameData.partyIds[b]].place((GameResources.animSpriteB.posX >> 4 << 4) + 8, (GameResources.animSpriteB.posY >> 4 << 4) + 8 + 4, (byte)1);
                GameResources.sprites[GameData.partyIds[b]].setStopped(true);
            }
        }
        resetHistory();
        GameResources.sprites[GameData.partyIds[0]].stateId = -1;
        GameResources.animSpriteB.setStopped(false);
    }
    
    public static void cancelMove() {
        // Unlike tryLand there is no blocking check and no tile snapping: members take the
        // carrier's exact position.
        GameState.airborne = false;
        GameResources.animSpriteB.setStopped(false);
        for (byte b = 0; b <= GameData.partyLast; ++b) {
            GameResources.sprites[GameData.partyIds[b]].place(GameResources.animSpriteB.posX, GameResources.animSpriteB.posY, (byte)1);
            GameResources.sprites[GameData.partyIds[b]].setStopped(true);
        }
        resetHistory();
        GameResources.sprites[GameData.partyIds[0]].stateId = -1;
    }
    
    public static void undoMoves() {
        // The cases fall through, so partyLast 3 runs links 2, 1 and 0, and partyLast 0 moves
        // nobody. Running from the back records member 2's position before link 1 moves member 2.
        switch (GameData.partyLast) {
            case 3: {
                applyHistory(2);
            }
            case 2: {
                applyHistory(1);
            }
            case 1: {
                applyHistory(0);
                break;
            }
        }
    }
    
    /**
     * Ages link n's trail by one step and records member n's current position and facing as
     * newest. It then moves member n + 1 to the entry pushed to step 3, so a follower trails three
     * calls behind. The animation resets only when the facing differs, so an unchanged facing
     * keeps playing.
     */
    private static void applyHistory(final int n) {
        for (byte b = 3; b > 0; --b) {
            GameData.xHistory[b][n] = GameData.xHistory[b - 1][n];
            GameData.yHistory[b][n] = GameData.yHistory[b - 1][n];
            GameData.facingHistory[b][n] = GameData.facingHistory[b - 1][n];
        }
        GameData.xHistory[0][n] = GameResources.sprites[GameData.partyIds[n]].posX;
        GameData.yHistory[0][n] = GameResources.sprites[GameData.partyIds[n]].posY;
        GameData.facingHistory[0][n] = GameResources.sprites[GameData.partyIds[n]].animId;
        GameResources.sprites[GameData.partyIds[n + 1]].setX(GameData.xHistory[3][n]);
        GameResources.sprites[GameData.partyIds[n + 1]].setY(GameData.yHistory[3][n]);
        if (GameResources.sprites[GameData.partyIds[n + 1]].animId != GameData.facingHistory[3][n]) {
            GameResources.sprites[GameData.partyIds[n + 1]].resetAnim(GameData.facingHistory[3][n]);
        }
    }
    
    /**
     * Fills every step of every link with the leader's position and facing, so followers converge
     * on the leader instead of replaying an old path.
     */
    public static void resetHistory() {
        for (byte b = 0; b < 4; ++b) {
            for (byte b2 = 0; b2 < 3; ++b2) {
                GameData.xHistory[b][b2] = GameResources.sprites[GameData.partyIds[0]].posX;
                GameData.yHistory[b][b2] = GameResources.sprites[GameData.partyIds[0]].posY;
                GameData.facingHistory[b][b2] = GameResources.sprites[GameData.partyIds[0]].animId;
            }
        }
    }
    
    public static void deselect(final Sprite sprite) {
        if (!sprite.isState((byte)(-1))) {
            sprite.stateId = -1;
        }
    }
    
    /**
     * Each equipped row adds column 5 to the stat named by column 4, plus column 6 % 10 extra
     * pairs read from columns 7 and 8 onward. For example, column 6 of 12 means pairs (7, 8) and
     * (9, 10). Rows with id -1 are skipped.
     */
    public static void recalcStats(final int hero) {
        for (int i = 0; i < GameData.statCount; ++i) {
            GameData.finalStats[hero][i] = GameData.unitStats[hero][i];
        }
        for (int j = 0; j < 2; ++j) {
            if (GameData.equipSlots[hero][j][0] > -1) {
                GameData.finalStats[hero][GameData.equipSlots[hero][j][4]] += GameData.equipSlots[hero][j][5];
                if (GameData.equipSlots[hero][j][6] > 0) {
                    for (int k = 0; k < GameData.equipSlots[hero][j][6] % 10; ++k) {
                        GameData.finalStats[hero][GameData.equipSlots[hero][j][7 + (k << 1)]] += GameData.equipSlots[hero][j][8 + (k << 1)];
                    }
                }
            }
        }
        for (int l = 0; l < GameData.statCount; ++l) {
            // Indexes 2 and 3 only shrink to a lower cap, so a current amount survives when
            // equipment raises the cap; every other index copies finalStats.
            if ((l != 2 && l != 3) || GameData.minStats[hero][l] > GameData.finalStats[hero][l]) {
                GameData.minStats[hero][l] = GameData.finalStats[hero][l];
            }
        }
    }
    
    /**
     * Used after level changes: once recalculated, indexes 2 and 3 are refilled to the full final
     * value.
     */
    private static void recalcFinalStats(final int n) {
        recalcStats(n);
        GameData.minStats[n][2] = GameData.finalStats[n][2];
        GameData.minStats[n][3] = GameData.finalStats[n][3];
    }
    
    private static void applyGrowth(final int n, final int n2) {
        for (int i = 0; i < GameData.growthCount; ++i) {
            GameData.unitStats[n][i] += GameData.growthRates[n][i] * n2;
        }
    }
    
    /**
     * Spends exp level by level. For example, level 1 with 50 exp pays 12 (level 2, 38 left), then
     * 36 (level 3, 2 left), and stops because 72 exceeds 2. It applies two levels of growth and
     * returns 2. At 99, exp is pinned to that level's cost.
     */
    private static int tryLevelUp(final int n) {
        if (GameData.heroLevels[n] >= 99) {
            GameData.heroLevels[n] = 99;
            GameData.heroExps[n] = expForLevel(GameData.heroLevels[n]);
            return 0;
        }
        final byte b = GameData.heroLevels[n];
        while (getExp(n) >= expForLevel(GameData.heroLevels[n])) {
            GameData.heroExps[n] -= expForLevel(GameData.heroLevels[n]);
            ++GameData.heroLevels[n];
        }
        if (b < GameData.heroLevels[n]) {
            applyGrowth(n, GameData.heroLevels[n] - b);
            recalcFinalStats(n);
            return GameData.heroLevels[n] - b;
        }
        return 0;
    }
    
    public static void addExp(final int hero, final int exp) {
        GameData.heroExps[hero] += exp;
        tryLevelUp(hero);
    }
    
    /**
     * Runs the same spending loop on local copies, reporting the levels addExp(n, n2) would give
     * without changing any state.
     */
    public static int predictLevelGain(final int n, int n2) {
        if (GameData.heroLevels[n] >= 99) {
            return 0;
        }
        byte n3 = GameData.heroLevels[n];
        n2 += GameData.heroExps[n];
        while (n2 >= expForLevel(n3)) {
            n2 -= expForLevel(n3);
            ++n3;
        }
        if (n3 > GameData.heroLevels[n]) {
            return n3 - GameData.heroLevels[n];
        }
        return 0;
    }
    
    /**
     * The cost to leave a level is 6 * level * (level + 1): 12 at level 1, 36 at level 2, and 59400
     * at level 99.
     */
    public static int expForLevel(final int level) {
        return level * (level + 1) * 6;
    }
    
    public static int getExp(final int hero) {
        return GameData.heroExps[hero];
    }
    
    public static byte getLevel(final int hero) {
        return GameData.heroLevels[hero];
    }
    
    /**
     * Grows stats by the given number of levels and refills indexes 2 and 3; exp is left as it is.
     */
    public static void addLevels(final int hero, final int levels) {
        GameData.heroLevels[hero] += levels;
        applyGrowth(hero, levels);
        recalcFinalStats(hero);
    }
    
    /**
     * Clears all 36 slots, then seeds the five reserved stacks with ids 200 to 204, the first five
     * fields of category 2 records 0 to 4, and a count of 0.
     */
    private static void initSlots() {
        for (int i = 0; i < 36; ++i) {
            for (int j = 0; j < 15; ++j) {
                GameData.itemSlots[i][j] = -1;
            }
        }
        for (int k = 0; k < 5; ++k) {
            GameData.itemSlots[k][0] = (short)(200 + k);
            GameData.itemSlots[k][1] = GameData.itemData[2][k][0];
            GameData.itemSlots[k][2] = GameData.itemData[2][k][1];
            GameData.itemSlots[k][3] = GameData.itemData[2][k][2];
            GameData.itemSlots[k][4] = GameData.itemData[2][k][3];
            GameData.itemSlots[k][5] = GameData.itemData[2][k][4];
            GameData.itemSlots[k][6] = 0;
        }
    }
    
    /**
     * Splits a combined id: 135 becomes category 1, index 35.
     */
    public static int addItemById(final int id, final int count, final boolean appraised) {
        return addItem((byte)(id / 100), (byte)(id % 100), count, appraised);
    }
    
    public static void swapSlots(final int hero, final int slot) {
        // The category comes from the slot's id and indexes the two equipment rows, so the slot
        // must hold a category 0 or 1 item. The old equipment moves into the inventory slot.
        final int category = GameData.itemSlots[slot][0] / 100;
        final short[] saved = new short[15];
        System.arraycopy(GameData.equipSlots[hero][category], 0, saved, 0, saved.length);
        System.arraycopy(GameData.itemSlots[slot], 0, GameData.equipSlots[hero][category], 0, GameData.equipSlots[hero][category].length);
        System.arraycopy(saved, 0, GameData.itemSlots[slot], 0, GameData.itemSlots[slot].length);
        recalcStats(hero);
    }
    
    public static void applyItemEffect(final int n, final int n2) {
        // Only reserved slots apply. One unit is consumed first; useItem leaves a reserved slot's
        // id and fields in place, so columns 4 and 5 are still readable. Kind 12 sets index 2 to a
        // share of the cap, while kinds 10 and 11 add a share to index 2 or 3 and clip at the cap.
        // For example, a cap of 60 with column 5 of 30 adds 18.
        if (n2 >= 5) {
            return;
        }
        useItem(n2);
        if (GameData.itemSlots[n2][4] == 12) {
            GameData.minStats[n][2] = (short)(GameData.finalStats[n][2] * GameData.itemSlots[n2][5] / 100);
        }
        else if (GameData.itemSlots[n2][4] == 10) {
            GameData.minStats[n][2] += GameData.finalStats[n][2] * GameData.itemSlots[n2][5] / 100;
            if (GameData.minStats[n][2] > GameData.finalStats[n][2]) {
                GameData.minStats[n][2] = GameData.finalStats[n][2];
            }
        }
        else if (GameData.itemSlots[n2][4] == 11) {
            GameData.minStats[n][3] += GameData.finalStats[n][3] * GameData.itemSlots[n2][5] / 100;
            if (GameData.minStats[n][3] > GameData.finalStats[n][3]) {
                GameData.minStats[n][3] = GameData.finalStats[n][3];
            }
        }
    }
    
    /**
     * There are 31 general slots (5 to 35). The result is true when count exceeds the free count.
     * For example, with 29 slots occupied, 2 are free, so count = 3 reports full.
     */
    public static boolean isFull(final int count) {
        int free = 31;
        if (count > 31) {
            return true;
        }
        for (int i = 5; i < 36; ++i) {
            if (GameData.itemSlots[i][0] > -1) {
                --free;
            }
        }
        return count > free;
    }
    
    public static int addItem(final byte b, final byte b2, final int n, final boolean b3) {
        // b is the category, b2 the index, n the count and b3 the appraised flag. Category 2 only
        // adds n to a matching reserved stack and returns its slot, or -1 if none matches. Other
        // categories take one general slot whatever n is, returning it, or -1 when all 31 are
        // used.
        if (b2 < 0 || b < 0 || n <= 0) {
            return -1;
        }
        if (b == 2) {
            for (int i = 0; i < 5; ++i) {
                if (b2 == GameData.itemSlots[i][0] % 100) {
                    GameData.itemSlots[i][6] += n;
                    return i;
                }
            }
        }
        else {
            // Compacting first means the first empty slot found lies after every occupied one,
            // which keeps the inventory contiguous.
            compactSlots();
            for (int j = 5; j < 36; ++j) {
                if (GameData.itemSlots[j][0] < 0) {
                    // A record with a non-negative field 5 is copied as a fixed item; a negative
                    // field 5 means the item's values are rolled.
                    if (GameData.itemData[b][b2][5] >= 0) {
                        GameData.itemSlots[j][0] = (short)(b * 100 + b2);
                        System.arraycopy(GameData.itemData[b][b2], 0, GameData.itemSlots[j], 1, GameData.itemData[b][b2].length);
                    }
                    else {
                        final byte rollRarity = rollRarity();
                        GameData.itemSlots[j][0] = (short)(b * 100 + b2);
                        GameData.itemSlots[j][1] = GameData.itemData[b][b2][0];
                        GameData.itemSlots[j][2] = GameData.itemData[b][b2][1];
                        GameData.itemSlots[j][3] = GameData.itemData[b][b2][2];
                        GameData.itemSlots[j][4] = GameData.itemData[b][b2][3];
                        // Column 5 becomes field 4 scaled by randomPriceRate. For example, field 4
                        // of 100 at rarity 4 lands between 110 and 130.
                        GameData.itemSlots[j][5] = (short)(GameData.itemData[b][b2][4] * randomPriceRate(rollRarity) / 100);
                        GameData.itemSlots[j][6] = (short)(rollRarity + (b3 ? 10 : 0));
                        // Rarity 0 unappraised would leave 0; 10 is stored instead, which
                        // recalcStats still reads as 10 % 10 = 0 extra effects.
                        if (GameData.itemSlots[j][6] == 0) {
                            GameData.itemSlots[j][6] = 10;
                        }
                        applySkillEffects(j, rollRarity, b);
                    }
                    return j;
                }
            }
        }
        return -1;
    }
    
    /**
     * Reserved slots lose count from their stack, floored at 0, and keep their id. A general slot
     * is cleared entirely, whatever count is.
     */
    public static void reduceItem(final int slot, final int count) {
        if (slot < 5) {
            GameData.itemSlots[slot][6] -= count;
            if (GameData.itemSlots[slot][6] < 0) {
                GameData.itemSlots[slot][6] = 0;
            }
        }
        else {
            for (int i = 0; i < 15; ++i) {
                GameData.itemSlots[slot][i] = -1;
            }
        }
    }
    
    /**
     * Same as reduceItem with a count of 1.
     */
    private static void useItem(final int n) {
        if (n < 5) {
            --GameData.itemSlots[n][6];
            if (GameData.itemSlots[n][6] < 0) {
                GameData.itemSlots[n][6] = 0;
            }
        }
        else {
            for (int i = 0; i < 15; ++i) {
                GameData.itemSlots[n][i] = -1;
            }
        }
    }
    
    /**
     * Walks slots 5 to 34, pulling the next occupied later slot into each empty one, and stops
     * once nothing occupied remains ahead. For example, {A, -1, B, -1, C} becomes {A, B, C, -1,
     * -1}.
     */
    public static void compactSlots() {
        for (int i = 5; i < 35; ++i) {
            if (!fillEmptySlot(i)) {
                return;
            }
        }
    }
    
    /**
     * Returns false only when slot n is empty and no occupied slot follows it; an occupied n
     * returns true so the walk continues.
     */
    private static boolean fillEmptySlot(final int n) {
        if (GameData.itemSlots[n][0] == -1) {
            for (int i = n + 1; i < 36; ++i) {
                if (GameData.itemSlots[i][0] > -1) {
                    for (int j = 0; j < 15; ++j) {
                        GameData.itemSlots[n][j] = GameData.itemSlots[i][j];
                        GameData.itemSlots[i][j] = -1;
                    }
                    GameData.itemSlots[i][0] = -1;
                    return true;
                }
                if (i == 35) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public static boolean addFunds(final int amount) {
        // A withdrawal that would leave funds negative is undone and reported as false; for
        // example, 100 with -150 stays 100. Deposits always return true.
        GameData.funds += amount;
        if (amount < 0 && GameData.funds < 0) {
            GameData.funds -= amount;
            return false;
        }
        return true;
    }
    
    public static int getFunds() {
        return GameData.funds;
    }
    
    public static void setFunds(final int funds) {
        GameData.funds = funds;
    }
    
    private static int randomPriceRate(final int n) {
        // Maps rarity to a percentage: 0 and anything above 4 give 70 to 90, 1 and 2 give 80 to
        // 100, 3 gives 90 to 115, and 4 gives 110 to 130. The result scales both column 5 and the
        // effect values.
        switch (n) {
            case 1:
            case 2: {
                return Random.randomInRange(80, 100);
            }
            case 3: {
                return Random.randomInRange(90, 115);
            }
            case 4: {
                return Random.randomInRange(110, 130);
            }
            default: {
                return Random.randomInRange(70, 90);
            }
        }
    }
    
    /**
     * Maps a roll of 0 to 100 inclusive to rarity tiers: 30 values each for 0, 1, 2; 10 for 3; 1 for 4.
     */
    private static byte rollRarity() {
        int i = Random.randomInRange(0, 100);
        if (i <= 29) {
            return 0;
        }
        if (i <= 59) {
            return 1;
        }
        if (i <= 89) {
            return 2;
        }
        if (i <= 99) {
            return 3;
        }
        return 4;
    }
    
    /**
     * Adds one effect per rarity level, each a kind drawn from the category's row of
     * skillEffectKinds. n3 is only 0 or 1 here, because addItem handles category 2 separately. The
     * same kind can be drawn twice, and recalcStats then adds both. Pairs fill columns 7 and 8, 9
     * and 10, and so on, the layout recalcStats reads.
     */
    private static void applySkillEffects(final int n, final int n2, final int n3) {
        for (int i = 0; i < n2; ++i) {
            final int nextInt = Random.randomInRange(0, GameData.skillEffectKindCount - 1);
            GameData.itemSlots[n][6 + (i << 1) + 1] = GameData.skillEffectKinds[n3][nextInt];
            GameData.itemSlots[n][6 + (i << 1) + 2] = calcEffectValue(GameData.skillEffectKinds[n3][nextInt], GameData.itemSlots[n][2], randomPriceRate(n2));
        }
    }
    
    /**
     * n is the kind, n2 the record's field 1 copied into column 2, and n3 a percentage. For
     * example, kind 0 with n2 5 at 100 gives 4 * 10 + 40 = 80, and kind 4 with n2 18 gives (2 + 1)
     * * 3 = 9. Kind 3 returns 0 but appears in neither row of skillEffectKinds.
     */
    private static short calcEffectValue(final int n, final int n2, final int n3) {
        switch (n) {
            case 0: {
                return (short)(((n2 - 1) * 10 + 40) * n3 / 100);
            }
            case 1: {
                return (short)(((n2 - 1) * 5 + 20) * n3 / 100);
            }
            case 2: {
                return (short)(((n2 - 1) * 4 + 15) * n3 / 100);
            }
            case 4: {
                return (short)((n2 / 9 + 1) * 3 * n3 / 100);
            }
            case 5:
            case 6: {
                return (short)((n2 / 9 + 1) * 2 * n3 / 100);
            }
            case 7: {
                return (short)(((n2 / 9 + 1) * 2 + 2) * n3 / 100);
            }
            case 8: {
                return (short)((n2 / 9 + 1) * 5 * n3 / 100);
            }
            case 9: {
                return (short)((n2 / 9 + 1) * 4 * n3 / 100);
            }
            default: {
                return 0;
            }
        }
    }
    
    private static void loadData(final String s) {
        try {
            // Reads "/d/" + s + ".hy"; the leading slash makes the lookup absolute from the
            // classpath root. Both tables of a category share the count read first.
            final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream("/d/" + s + ".hy"));
            GameData.itemData = new short[3][][];
            GameData.itemDataRaw = new short[3][][];
            // Each of the three categories holds a block of short-counted tables followed by byte-counted records
            for (int i = 0; i < 3; ++i) {
                final int n3 = dataInputStream.readUnsignedByte();
                GameData.itemDataRaw[i] = new short[n3][];
                for (int j = 0; j < n3; ++j) {
                    // Raw records carry a signed short length, while the item records below carry
                    // an unsigned byte length.
                    final int n4 = dataInputStream.readShort();
                    GameData.itemDataRaw[i][j] = new short[n4];
                    for (int k = 0; k < n4; ++k) {
                        GameData.itemDataRaw[i][j][k] = dataInputStream.readShort();
                    }
                }
                GameData.itemData[i] = new short[n3][];
                for (int l = 0; l < n3; ++l) {
                    final int n5 = dataInputStream.readUnsignedByte();
                    GameData.itemData[i][l] = new short[n5];
                    for (int n6 = 0; n6 < n5; ++n6) {
                        GameData.itemData[i][l][n6] = dataInputStream.readShort();
                    }
                }
            }
            dataInputStream.close();
            System.gc();
        }
        catch (final IOException ex) {}
    }
    
    /**
     * After this, anything reading itemData, such as addItem, initHeroes or initSlots, needs
     * loadData to run again.
     */
    public static void unloadData() {
        GameData.itemData = null;
        GameData.itemDataRaw = null;
    }
    
    public static int getSkillEffect(final int skill) {
        // The result is base field 2 plus field 10 per usage level. For example, skill 0 at level
        // 2 gives 20 + 6 * 2 = 32. A negative base, as in skills 9, 13 and 16, yields 0.
        if (GameData.skillTable[skill][2] < 0) {
            return 0;
        }
        return GameData.skillTable[skill][10] * GameData.skillUsage[skill][0] + GameData.skillTable[skill][2];
    }
    
    public static void buildSkillDescription(final int n, final int n2) {
        switch (n) {
            case 0:
            case 5:
            case 6:
            case 12: {
                GameData.skillDescription[0] = "\u5355\u4f53\u653b\u51fb\u6280\u80fd";
                GameData.skillDescription[1] = "\u653b\u51fb\u4f24\u5bb3\uff1a" + getSkillEffect(n) * 10 + "%";
                break;
            }
            case 1:
            case 8: {
                GameData.skillDescription[0] = "\u5355\u4f53\u56de\u590d\u6280\u80fd";
                GameData.skillDescription[1] = "\u6062\u590d\u751f\u547d\uff1a" + getSkillEffect(n) + "%";
                break;
            }
            case 2: {
                GameData.skillDescription[0] = "\u7fa4\u653b" + getSkillEffect(n) * 10 + "%\u4f24\u5bb3";
                GameData.skillDescription[1] = "\u5e76\u51fb\u9000" + GameData.effectValues[GameData.skillTable[n][8]][GameData.skillUsage[n][0]] * 10 + "\u6b65";
                break;
            }
            case 3: {
                GameData.skillDescription[0] = "\u5355\u653b" + getSkillEffect(n) * 10 + "%\u4f24\u5bb3";
                GameData.skillDescription[1] = "\u5e76" + GameData.effectRanges[GameData.skillTable[n][8]] + "\u6b65\u5185\u70e7\u4f24" + GameData.effectValues[GameData.skillTable[n][8]][GameData.skillUsage[n][0]];
                break;
            }
            case 4: {
                GameData.skillDescription[0] = "\u7fa4\u4f53\u56de\u590d\u6280\u80fd";
                GameData.skillDescription[1] = "\u6062\u590d\u751f\u547d\uff1a" + getSkillEffect(n) + "%";
                break;
            }
            case 7: {
                GameData.skillDescription[0] = "\u7fa4\u653b" + getSkillEffect(n) * 10 + "%\u4f24\u5bb3";
                GameData.skillDescription[1] = "\u5e76" + GameData.effectRanges[GameData.skillTable[n][8]] + "\u6b65\u5185\u51cf\u901f" + GameData.effectValues[GameData.skillTable[n][8]][GameData.skillUsage[n][0]];
                break;
            }
            case 9: {
                GameData.skillDescription[0] = "\u5355\u4f53\u51cf\u653b\u6280\u80fd";
                GameData.skillDescription[1] = "" + GameData.effectRanges[GameData.skillTable[n][8]] + "\u6b65\u5185\u51cf\u653b" + GameData.effectValues[GameData.skillTable[n][8]][GameData.skillUsage[n][0]] + "%";
                break;
            }
            case 10: {
                GameData.skillDescription[0] = "\u5355\u4f53\u590d\u6d3b\u6280\u80fd";
                GameData.skillDescription[1] = "\u590d\u6d3b\u751f\u547d\uff1a" + getSkillEffect(n) + "%";
                break;
            }
            case 11:
            case 17: {
                GameData.skillDescription[0] = "\u7fa4\u4f53\u653b\u51fb\u6280\u80fd";
                GameData.skillDescription[1] = "\u653b\u51fb\u4f24\u5bb3\uff1a" + getSkillEffect(n) * 10 + "%";
                break;
            }
            case 13: {
                GameData.skillDescription[0] = "\u5355\u4f53\u52a0\u901f\u6280\u80fd";
                GameData.skillDescription[1] = "" + GameData.effectRanges[GameData.skillTable[n][8]] + "\u6b65\u5185\u52a0\u901f" + GameData.effectValues[GameData.skillTable[n][8]][GameData.skillUsage[n][0]];
                break;
            }
            case 14: {
                GameData.skillDescription[0] = "\u7fa4\u653b" + getSkillEffect(n) * 10 + "%\u4f24\u5bb3";
                GameData.skillDescription[1] = "\u5e76" + GameData.effectRanges[GameData.skillTable[n][8]] + "\u6b65\u5185\u70e7\u4f24" + GameData.effectValues[GameData.skillTable[n][8]][GameData.skillUsage[n][0]];
                break;
            }
            case 15: {
                GameData.skillDescription[0] = "\u5355\u653b" + getSkillEffect(n) * 10 + "%\u4f24\u5bb3";
                GameData.skillDescription[1] = "\u5e76\u4f7f\u5176\u6655\u7729" + GameData.effectValues[GameData.skillTable[n][8]][GameData.skillUsage[n][0]] + "\u6b65";
                break;
            }
            case 16: {
                GameData.skillDescription[0] = "\u7fa4\u4f53\u52a0\u9632\u6280\u80fd";
                GameData.skillDescription[1] = "" + GameData.effectRanges[GameData.skillTable[n][8]] + "\u6b65\u5185\u52a0\u9632" + GameData.effectValues[GameData.skillTable[n][8]][GameData.skillUsage[n][0]] + "%";
                break;
            }
        }
        GameData.skillDescription[2] = "\u6d88\u8017\u9b54\u529b\uff1a" + n2;
    }
    
    static {
        GameData.heroLevels = new byte[4];
        GameData.heroExps = new int[4];
        GameData.partyIds = new byte[4];
        // One row per hero, three columns for stats 0 to 2.
        growthRates = new byte[][] { { 10, 5, 15 }, { 9, 6, 14 }, { 11, 4, 16 } };
        growthCount = (byte)GameData.growthRates[0].length;
        GameData.itemSlots = new short[36][15];
        GameData.equipSlots = new short[3][2][15];
        // Each pair starts with an item id in category * 100 + index form; 200 to 204 match the
        // reserved stacks.
        shopItems = new short[][] { { 200, 50 }, { 201, 125 }, { 202, 200 }, { 203, 250 }, { 204, 500 }, { 15, 20000 }, { 16, 20000 }, { 17, 20000 }, { 105, 20000 }, { 106, 20000 }, { 107, 20000 }, { 66, 200 }, { 67, 400 }, { 68, 200 }, { 69, 400 }, { 70, 200 }, { 71, 400 } };
        shopItemCount = GameData.shopItems.length;
        GameData.cursorX = -1;
        GameData.cursorY = -1;
        GameData.cursorFrame = 1;
        GameData.partyLast = 0;
        formationOffsets = new byte[][][] { { { 0, -28 } }, { { -13, -28 }, { 13, -28 } }, { { 0, -30 }, { -17, -26 }, { 17, -26 } }, { { 6, -34 }, { -20, -27 }, { 20, -27 }, { -6, -24 } } };
        GameData.xHistory = new short[4][3];
        GameData.yHistory = new short[4][3];
        GameData.facingHistory = new byte[4][3];
        specialMoves = new short[][] { { 45, 500, 0, 0 }, { 46, 500, 1, 6 }, { 47, 500, 2, 12 }, { 48, 500, -1, 18 } };
        specialMoveCount = GameData.specialMoves.length;
        tileIndices = new int[] { 23, 24, 20, 21, 26, 27, 25, 28, 22, 30, 29, 28, 31 };
        skillEffectKinds = new byte[][] { { 0, 7, 6, 8, 2, 9 }, { 1, 4, 5, 8, 2, 9 } };
        skillEffectKindCount = GameData.skillEffectKinds[0].length;
        skillIdTable = new byte[][] { { 0, 1, 2, 3, 4, 5 }, { 6, 7, 8, 9, 10, 11 }, { 12, 13, 14, 15, 16, 17 } };
        defaultLevels = new byte[] { 1, 1, 1 };
        effectValues = new byte[][] { { 5, 10, 15, 20, 25, 30, 35, 40, 45, 50 }, { 8, 10, 12, 14, 16, 18, 20, 22, 24, 26 }, { 12, 15, 18, 21, 24, 27, 30, 33, 36, 39 }, { 14, 18, 22, 26, 30, 34, 38, 42, 46, 50 }, { 12, 16, 18, 22, 26, 30, 34, 38, 42, 46 }, { 20, 25, 30, 35, 40, 45, 50, 55, 60, 65 }, { 20, 28, 36, 44, 52, 60, 68, 76, 84, 92 } };
        effectRanges = new byte[] { 50, 50, 100, 100, 100, -1 };
        // Eighteen rows, one per skill, with eleven fields each; getSkillEffect reads fields 2 and
        // 10, and buildSkillDescription reads field 8.
        skillTable = new byte[][] { { 1, 30, 20, 106, 0, -1, 0, 1, -1, 3, 6 }, { -1, 40, 40, 105, 0, 0, 4, 2, -1, 1, 1 }, { 2, 27, 9, 109, 0, 2, 6, 5, 6, 3, 3 }, { 1, 25, 15, 108, 0, 1, 6, 8, 0, 1, 6 }, { -2, 60, 34, 105, 1, 0, 5, 11, -1, 1, 4 }, { 1, 36, 26, 107, 0, 1, 7, 14, -1, 4, 7 }, { 1, 32, 22, -1, 0, 1, 5, 1, -1, 2, 6 }, { 2, 24, 8, -1, 0, 2, 8, 4, 1, 1, 3 }, { -1, 40, 50, 105, 0, 0, 6, 7, -1, 1, 4 }, { 1, 60, -30, -1, 0, 1, 4, 10, 4, 1, 3 }, { -1, 40, 1, 105, 2, 0, 7, 13, -1, 1, 1 }, { 2, 35, 14, -1, 0, 2, 9, 16, -1, 4, 3 }, { 1, 34, 24, -1, 0, 1, 4, 1, -1, 1, 6 }, { -1, 30, -11, 111, 1, 0, 0, 3, 2, 1, 3 }, { 2, 27, 9, 111, 2, 0, 0, 6, 0, 3, 6 }, { 1, 30, 20, -1, 0, 1, 5, 9, 5, 1, 6 }, { -2, 50, -32, 111, 0, 0, 0, 12, 3, 1, 2 }, { 2, 35, 15, 112, 0, -1, 0, 15, -1, 1, 3 } };
        skillTypes = new byte[] { 0, 0, 2, 1, 2, 2, 0, 2, 2, 0, 0, 2, 0, 2, 2, 1, 0, 2 };
        skillDescription = new String[3];
        skillNames = new String[] { "\u7a7f\u8d8a\u957f\u57ce", "\u7231\u5fc3\u751c\u7b52", "\u897f\u73ed\u7259\u6597\u725b", "\u4eba\u95f4\u5927\u70ae", "\u7231\u5fc3\u86cb\u7cd5", "\u5927\u53d8\u6d3b\u4eba", "\u4e22\u4e22\u8fdb\u653b", "\u5343\u65a4\u538b\u9876", "\u56de\u590d\u9b54\u672f", "\u865a\u5f31\u672f", "\u590d\u6d3b\u672f", "\u4e22\u4e22\u94bb\u706b\u5708", "\u9b54\u7bad\u7a7f\u5fc3", "\u52a0\u901f\u8001\u864e\u673a", "\u70b8\u5f39\u8001\u864e\u673a", "\u795e\u9b3c\u68ad\u54c8", "\u9632\u5fa1\u8001\u864e\u673a", "\u6b7b\u795e\u9570\u5200" };
        skillIds = new int[] { 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80 };
        skillCount = (byte)GameData.skillNames.length;
        triangularTable = new byte[] { 1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 1 };
        oddTable = new byte[] { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 0 };
        // Sized by skillCount, which is 18 from skillNames.
        GameData.skillUsage = new int[GameData.skillCount][2];
        GameData.phase = 0;
    }
}
