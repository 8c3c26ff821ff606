/*
 * Runs a menu scene whose state is held entirely in static fields. open records the scene it
 * interrupts, switches to scene 11 and lets resetState choose the top-level entries for one of
 * four modes; leaveScene drops the loaded images and sprites and switches back. paintScreen draws
 * the scene behind, then either the top-level list (subState 0) or the page chosen by
 * menuItems[cursorIndex] with its dialog, popup and message layers; update handles input for that
 * same page. Dialog and quantity-popup input is read from inside their paint methods, which is why
 * update returns early while either is open. Pages read and write GameData's short rows in place:
 * column 0 is an item code split into category code/100 and entry code%100, and column 6 is a
 * quantity for the first five bag slots, while for later slots its units digit counts bonus pairs
 * and its tens digit marks appraisal.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one menu exists at a time and each field keeps its value between
 * openings unless resetState, leaveScene or a page entry overwrites it.
 */
public final class MenuScreen {
    /**
     * Scene id read by open before switching to scene 11; leaveScene returns to it, and
     * paintScreen skips drawing the world behind the menu when it is 8.
     */
    public static int previousScene;

    /**
     * Mode passed to open, from 0 to 3. It picks the top-level entries in resetState and is handed
     * to paintBag/updateBag as the bag mode (0 use, 1 sell, 2 pick an item and return).
     */
    private static int menuMode;

    /**
     * Page depth: 0 shows the top-level list, 1 a page, 2 an inner page (equipment grid or a
     * system sub-page). Modes 2 and 3 start at 1 and 2, so their top-level list is never shown.
     */
    public static int subState;

    /**
     * Index into menuItems; the id stored there picks which page paintScreen and update dispatch
     * to.
     */
    private static int cursorIndex;

    /**
     * Shared cursor whose meaning depends on the page: selected party member on the party and
     * equipment pages, cell 0..35 of the bag grid, cell 0..17 of the shop and buy grids, or entry
     * of mainMenuIds on the system page.
     */
    private static int itemCursor;

    /**
     * Equipment slot (0 or 1) on the equipment page; loadItemList uses it as the item category to
     * list. The story list page also resets it to 0.
     */
    private static int sideCursor;

    /**
     * Cell 0..35 in itemGrid on the equipment grid; cells at or beyond itemGridCount are shown
     * empty.
     */
    private static int gridIndex;

    /**
     * Dictionary ids of the top-level entries; the same ids are the case labels that select a page
     * in paintScreen and update.
     */
    private static int[] menuItems;

    private static int menuItemCount;

    public static Image panelImage;

    /**
     * Icon sheet loaded by resetState for modes 0 to 2 and cut into 16x16 cells by paintIcon. Mode
     * 3 does not load it, and its only page draws no icons.
     */
    public static Image iconSheet;

    /**
     * Counts 0..15, one step per update call while no message is shown; animTick >> 3 gives 0 for
     * eight calls and 1 for the next eight, driving the blinking corners and arrows.
     */
    private static byte animTick;

    /**
     * Multiplier on shop and buy prices. It starts at 1 and is changed only in mode 1 when a save
     * exists: 1 if flag 12 is set, otherwise 2. Without a save it keeps whatever value it last
     * had.
     */
    private static int priceScale;

    /**
     * Candidate rows for the equipment grid. loadItemList stores references to GameData.itemSlots
     * rows here rather than copies, so writing into itemGrid[gridIndex] changes the bag slot
     * itself.
     */
    private static short[][] itemGrid;

    private static int itemGridCount;

    /**
     * Dictionary ids of the stat labels on the party page, read in pairs: entries 2r and 2r+1
     * label the left and right columns of row r.
     */
    private static final int[] statIconIds = new int[] {23, 24, 26, 27, 25, 28};

    /**
     * finalStats columns drawn beside statIconIds; the label at position i goes with the column at
     * position i.
     */
    private static final byte[] statIndices;

    /**
     * Rows of the party stat table, rounded up from the label count; six labels give 3.
     */
    private static final int statRowCount;

    /**
     * First cell of the 18-cell window (three rows of six) shown over a 36-cell grid. The grid
     * movement code keeps it a multiple of 6, and vertical wrapping sets it to 0 or 18.
     */
    private static int scrollOffset;

    /**
     * Dictionary ids of the system page entries; the same ids are the case labels in
     * paintSystemPage and updateSystemPage.
     */
    private static final int[] mainMenuIds;

    /**
     * Set by saveGame and cleared by chooseLabel. While set, the save sub-page shows the save
     * result and only key mask 458784 leaves it, so a second press cannot start another save.
     */
    private static boolean textPanelOpen;

    /**
     * Dictionary id shown in the save box: 35 or 36 from chooseLabel before saving, 37 or 38 from
     * saveGame after the save succeeds or fails.
     */
    private static int labelIndex;

    /**
     * First line shown by paintList; kept between 0 and listLength - 1.
     */
    private static short listScroll;

    /**
     * Number of scroll positions, at least 1, as computed by initList.
     */
    private static short listLength;

    /**
     * Lines drawn per page: 6, or the whole text when it has fewer than six lines.
     */
    private static short listPageSize;

    private static boolean popupOpen;

    /**
     * Action taken on confirm: 0 removes the quantity from the bag slot under itemCursor, 1 pays
     * and adds the item, 2 credits the price and removes the quantity. It also indexes
     * popupTitleIds.
     */
    private static byte popupType;

    /**
     * Upper bound for popupQuantity, which wraps between 1 and this value; at 1 the side arrows
     * are hidden and left/right do nothing.
     */
    private static int popupMaxCount;

    private static int popupQuantity;

    private static int popupUnitPrice;

    private static int popupItemCode;

    /**
     * Bag slot returned by GameData.addItemById after a purchase, or -1. While it is set the shop
     * page shows that slot instead of the grid, and updateShop ignores input until
     * GameState.timerDone.
     */
    private static int lastBoughtIndex;

    /**
     * When set, a successful purchase in updatePopup also calls GameState.closeMenu; only the shop
     * page passes true.
     */
    private static boolean popupReturnToShop;

    /**
     * Title dictionary ids indexed by popupType.
     */
    private static int[] popupTitleIds;

    /**
     * True while any dialog layer is open. enhanceOpen, enhanceConfirmOpen and equipPickerOpen
     * choose which one, and with all three false it is the action list built by openDialog.
     */
    private static boolean dialogOpen;

    private static boolean equipPickerOpen;

    private static boolean enhanceOpen;

    private static boolean enhanceConfirmOpen;

    /**
     * -1 lets the hero picker move between all party members; otherwise it holds the owning hero
     * id, the picker lists only that hero and up/down are ignored.
     */
    private static int pickerLockedSlot;

    /**
     * Either dictionary ids of actions (from openDialog) or hero ids (from openHeroPicker);
     * pickerIndex selects one and pickerCount is its length.
     */
    private static int[] pickerOptions;

    private static int pickerIndex;

    private static int pickerCount;

    /**
     * Hero ids 0..2 of the current party in order, filled by loadParty; only the first partySize
     * entries are valid.
     */
    private static int[] partyIds;

    /**
     * Number of valid partyIds entries; leaveScene sets it to -1 after clearing the sprites.
     */
    private static int partySize;

    /**
     * Stat totals, indexed by stat kind, of the piece currently worn in the relevant slot, built
     * by buildStatTotals; paintItemStats compares previewStatsAfter against it.
     */
    private static int[] previewStatsBefore;

    /**
     * Stat totals of the candidate piece, recomputed as the grid cursor moves onto filled cells
     * and after every equip.
     */
    private static int[] previewStatsAfter;

    /**
     * Sprite copies, one per party member, created by loadParty(true) and positioned by
     * refreshPartySlots; paintParty draws them.
     */
    private static Sprite[] partySlots;

    /**
     * The current scene is stored before changing to scene 11 so leaveScene can switch back, and
     * resetState runs after the mode is stored because it branches on menuMode.
     */
    public static void open(int mode) {
        previousScene = GameState.sceneId;
        menuMode = mode;
        GameState.changeScene(11);
        resetState();
    }

    /**
     * Clears the cursors, overlays and purchase display, then builds the entries for menuMode.
     * Each of the four modes sets subState; any other value leaves menuItems and subState as they
     * were. Mode 3 goes straight to the save sub-page, because itemCursor 0 picks mainMenuIds[0]
     * (5) and chooseLabel prepares its text.
     */
    private static void resetState() {
        animTick = 0;
        dialogOpen = false;
        popupOpen = false;
        MessageBox.messageVisible = false;
        cursorIndex = 0;
        itemCursor = 0;
        sideCursor = 0;
        gridIndex = 0;
        scrollOffset = 0;
        lastBoughtIndex = -1;
        switch (menuMode) {
        case 0:
            menuItems = new int[] {0, 14, 2, 3, 4};
            menuItemCount = menuItems.length;
            subState = 0;
            iconSheet = GameResources.loadTexture("/u/p");
            loadParty(true);
            return;
        case 1:
            if (GameState.saveExists) {
                // The price multiplier is only recomputed when a save exists, so without a save
                // the shop uses the value left from an earlier opening, or the initial 1.
                if (GameState.isFlagSet(12)) priceScale = 1;
                else
                    priceScale = 2;
            }
            menuItems = new int[] {39, 44, 40, 41};
            menuItemCount = menuItems.length;
            subState = 0;
            iconSheet = GameResources.loadTexture("/u/p");
            return;
        case 2:
            menuItems = new int[] {82};
            menuItemCount = menuItems.length;
            subState = 1;
            iconSheet = GameResources.loadTexture("/u/p");
            // Mode 2 needs party ids for the hero picker but never draws the party row, so no
            // sprites are created.
            loadParty(false);
            break;
        case 3:
            menuItems = new int[] {4};
            menuItemCount = menuItems.length;
            subState = 2;
            chooseLabel();
            return;
        default:
            break;
        }
    }

    /**
     * Images are released and sprites cleared before leaving; partySize becomes -1, so any loop
     * over the party does nothing until loadParty runs again.
     */
    private static void leaveScene() {
        panelImage = null;
        iconSheet = null;
        for (int idx = 0; idx < partySize; ++idx) {
            partySlots[idx] = null;
        }
        partySize = -1;
        GameState.changeScene(previousScene);
    }

    /**
     * Draws bottom-up: the world behind (unless the menu came from scene 8), a fade, then either
     * the top-level list or the page with its overlays. The dialog and popup paint methods also
     * read input, so their order here is also the order their keys are handled in.
     */
    public static void paintScreen(Graphics graphics) {
        switch (previousScene) {
        case 8:
            break;
        default:
            Camera.draw(graphics, Camera.getCameraX(), Camera.getCameraY());
            MessageBox.drawObjects(graphics);
            MessageBox.fadeScreen(graphics, 0, 136);
            break;
        }
        if (subState == 0) {
            switch (menuMode) {
            case 0:
                // The highlight bar slides with the cursor; rows are anchored to the bottom of a
                // 320-pixel-high area, so row r of n starts at y = 320 - (n - r) * iconHeight. For
                // 5 entries and cursor 2 the bar is at 320 - 3 * iconHeight.
                MessageBox.drawImageAt(graphics, GameResources.bgImage, 0, 24 + GameResources.iconWidth, 320 - (menuItemCount - cursorIndex) * GameResources.iconHeight, 40);
                for (int row = 0; row < menuItemCount; ++row) {
                    MessageBox.drawImageAt(graphics, GameResources.iconImage, 0, cursorIndex == row ? 20 : 0, 320 - (menuItemCount - row) * GameResources.iconHeight, 0);
                    // The selected row's text shifts 20 pixels right along with its icon, and
                    // entry id 3 is always drawn in a different colour from the others.
                    MessageBox.drawPixelString(graphics, GameResources.dictionaryShorts[menuItems[row]], (cursorIndex == row ? (GameResources.iconWidth >> 1) + 20 : GameResources.iconWidth >> 1) + 1, 320 - (menuItemCount - row) * GameResources.iconHeight + (GameResources.iconHeight >> 1) + 1, menuItems[row] == 3 ? 16711680 : 3085102, 3);
                }
                break;
            case 1:
                // The box is centred on y 160: with 4 entries it starts at 160 - 48 - 10 = 102 and
                // is 112 high, and the tabs sit at y 112, 136, 160 and 184.
                MessageBox.drawStyledBox(graphics, 80, 160 - (menuItemCount * 24 >> 1) - 10, 80, menuItemCount * 24 + 16, 2);
                for (int row = 0; row < menuItemCount; ++row) {
                    paintTab(graphics, 94, 160 - (menuItemCount * 24 >> 1) + row * 24, 52, menuItems[row], row == cursorIndex);
                }
                break;
            default:
                break;
            }
        } else {
            MessageBox.drawDialog(graphics);
            paintPageTitle(graphics, menuItems[cursorIndex]);
            switch (menuItems[cursorIndex]) {
            case 0:
                paintPartyPage(graphics);
                break;
            case 2:
            case 82:
                paintBagPage(graphics);
                break;
            case 4:
                paintSystemPage(graphics);
                break;
            case 14:
                paintEquipPage(graphics);
                break;
            case 39:
                paintBuyPage(graphics);
                break;
            case 40:
                paintSellPage(graphics);
                break;
            case 44:
                paintShop(graphics);
                break;
            default:
                break;
            }
            paintDialog(graphics);
            paintPopup(graphics);
            MessageBox.drawMessage(graphics);
        }
    }

    /**
     * A visible message freezes everything, including the blink counter. Open dialogs and popups
     * are handled from paintDialog and paintPopup, so this method returns before page input would
     * see the same key.
     */
    public static void update() {
        if (MessageBox.messageVisible) return;
        animTick++;
        if (animTick > 15) animTick = 0;
        if (dialogOpen) return;
        if (popupOpen) return;
        if (subState == 0) {
            if (GameState.isPressed(262144)) {
                leaveScene();
                return;
            }
            if (GameState.isPressed(16388)) {
                --cursorIndex;
                // Up and down wrap around: from 0, up goes to the last entry.
                if (cursorIndex < 0) cursorIndex = menuItemCount - 1;
                return;
            } else if (GameState.isPressed(33024)) {
                ++cursorIndex;
                if (cursorIndex > menuItemCount - 1) cursorIndex = 0;
                return;
            } else if (GameState.isPressed(196640)) {
                // Entries 0 and 14 re-place the party sprites highlighting the first member,
                // matching itemCursor being reset to 0 below; entry 2 compacts the bag slots
                // first. Entries 3 and 41 leave instead of entering a page.
                switch (menuItems[cursorIndex]) {
                case 0:
                case 14:
                    refreshPartySlots(0);
                    break;
                case 2:
                    GameData.compactSlots();
                    break;
                case 3:
                    // With a save and flag 12 clear, this opens an offer and stays in the menu
                    // instead of opening the shop.
                    if (GameState.saveExists) {
                        if (!GameState.isFlagSet(12)) {
                            GameState.openDialog(-9, true);
                            return;
                        }
                    }
                    leaveScene();
                    open(1);
                    return;
                case 41:
                    leaveScene();
                    return;
                default:
                    break;
                }
                // Entering a page resets every page cursor and the window offset, so pages never
                // inherit a cursor from another page.
                subState = 1;
                itemCursor = 0;
                sideCursor = 0;
                gridIndex = 0;
                scrollOffset = 0;
                lastBoughtIndex = -1;
            }
        } else {
            switch (menuItems[cursorIndex]) {
            case 0:
                updatePartyCursor();
                return;
            case 2:
            case 82:
                updateBagPage();
                return;
            case 4:
                updateSystemPage();
                return;
            case 14:
                updateEquipPage();
                return;
            case 39:
                updateBuyPage();
                return;
            case 40:
                updateSellPage();
                return;
            case 44:
                updateShop();
                // Uses break rather than return, but nothing follows the switch, so the effect is
                // the same.
                break;
            default:
                return;
            }
        }
    }

    /**
     * At subState 2 draws the candidate grid with the selected entry's details above the money
     * bar; otherwise draws the worn piece of the selected slot, the party row and both slots of
     * the selected hero.
     */
    private static void paintEquipPage(Graphics g) {
        MessageBox.drawKeyHints(g, true, true);
        if (subState == 2) {
            paintMoneyBar(g);
            MessageBox.drawFramedPanel(g, 42, 155, 156, 80, 0);
            paintEntry(g, gridIndex, 47, 160);
            if (dialogOpen) return;
            for (int slot = scrollOffset; slot < 18 + scrollOffset; ++slot) {
                int x = 42 + (slot - scrollOffset) % 6 * 24;
                int y = 83 + (slot - scrollOffset) / 6 * 24;
                // Blank rows hold 0 in column 0, which passes the > -1 test, so the count check is
                // what keeps rows beyond itemGridCount (blank or left from an earlier list) from
                // being drawn as items.
                if ((itemGrid[slot][0] > -1) && (slot < itemGridCount)) {
                    MessageBox.drawStyledBox(g, x, y, 20, 20, 0);
                    paintIcon(g, itemGrid[slot][3], x + 10, y + 10);
                } else MessageBox.drawStyledBox(g, x, y, 20, 20, 2);
            }
            MessageBox.drawProgressPanel(g, 188, 83, 62, 6, gridIndex / 6);
            // The frame sits 4 pixels outside the 20-pixel cell; for gridIndex 20 with
            // scrollOffset 18 the local cell is 2, giving x 38 + 48 = 86 and y 79.
            paintIfVisible(g, 38 + (gridIndex - scrollOffset) % 6 * 24, 79 + (gridIndex - scrollOffset) / 6 * 24, 28, 28, -(animTick >> 3));
        } else {
            MessageBox.drawFramedPanel(g, 42, 193, 156, 50, 0);
            paintStatsRow(g, GameData.equipSlots[partyIds[itemCursor]][sideCursor], 47, 198);
            paintParty(g);
            for (int i = 0; i < 2; ++i) {
                paintItemSlot(g, 80, 150 + i * 22, partyIds[itemCursor], i);
            }
            paintIfVisible(g, 96, 147 + sideCursor * 22, 68, 26, -(animTick >> 3));
        }
    }

    /**
     * Draws the name coloured by the units digit of column 6 and the required level. Column 6
     * values 1..9 (tens digit 0) show dictionary entry 32 instead of the stat comparison; all
     * others show the comparison against previewStatsBefore.
     */
    private static void paintEntry(Graphics g, int index, int x, int y) {
        if (index >= itemGridCount) return;
        short itemCode;
        if ((itemCode = itemGrid[index][0]) > -1) {
            MessageBox.drawPixelString(g, GameData.itemDataRaw[itemCode / 100][itemCode % 100], x, y, colorOf(itemGrid[index][6] % 10), 0);
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[18], 120, y, 3085102, 20);
            paintNumber(g, identity(itemGrid[index][2]), 180, y, 0);
            if ((itemGrid[index][6] > 0) && (itemGrid[index][6] < 10)) {
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[32], x, y + 14, 16711680, 0);
            } else {
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[55], x, y + 14, 3085102, 0);
                paintItemStats(g, itemCode, x, y + 28);
            }
        }
    }

    /**
     * An empty slot shows a placeholder icon: icon 18 for slot 1, and group * 6 for slot 0, so
     * each hero gets its own placeholder.
     */
    private static void paintItemSlot(Graphics g, int x, int y, int group, int slot) {
        MessageBox.drawStyledBox(g, x, y, 20, 20, 0);
        MessageBox.drawStyledBox(g, x + 20, y, 60, 20, 0);
        short code;
        if ((code = GameData.equipSlots[group][slot][0]) > -1) {
            paintIcon(g, GameData.equipSlots[group][slot][3], x + 10, y + 10);
            MessageBox.drawPixelString(g, GameData.itemDataRaw[code / 100][code % 100], x + 20 + 30, y + 5, colorOf(GameData.equipSlots[group][slot][6] % 10), 17);
        } else {
            paintIcon(g, (slot == 1) ? 18 : group * 6, x + 10, y + 10);
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[54], x + 20 + 30, y + 5, 3085102, 17);
        }
    }

    /**
     * Draws the main stat (kinds from column 4, value from column 5), the level from column 2,
     * then row[6] % 10 bonus pairs starting at column 7, two per line. With x = 47, pair 0 is
     * drawn at 47 and pair 1 at 47 + (120 - 47) = 120, after which the line advances 14 pixels.
     */
    private static void paintStatsRow(Graphics g, short[] row, int x, int y) {
        if (row[0] > -1) {
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.tileIndices[row[4]]], x, y, 3085102, 0);
            paintNumber(g, row[5], x + 36, y, 1);
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[18], 120, y, 3085102, 20);
            paintNumber(g, identity(row[2]), 180, y, 0);
            if (row[6] > 0) {
                int rowY = 14;
                for (int pair = 0; pair < row[6] % 10; ++pair) {
                    MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.tileIndices[row[7 + (pair << 1)]]], x + (120 - x) * (pair % 2), y + rowY, 3085102, 0);
                    paintNumber(g, row[8 + (pair << 1)], x + (120 - x) * (pair % 2) + 36, y + rowY, bonusNumberStyle(row[7 + (pair << 1)]));
                    if (pair % 2 != 0) rowY += 14;
                }
            }
        }
    }

    /**
     * subState 2 handles the candidate grid; any other value handles choosing a hero and a slot,
     * then fills the grid with loadItemList on key mask 196640.
     */
    private static void updateEquipPage() {
        if (subState == 2) {
            if (GameState.isPressed(262144)) {
                subState = 1;
                return;
            }
            if (GameState.isPressed(196640)) {
                if (gridIndex < itemGridCount) {
                    if (itemGrid[gridIndex][0] > -1) {
                        // An entry with 1..9 in column 6 cannot be equipped; it opens the cost
                        // dialog with enhanceConfirm set, which appraises itemGrid[gridIndex]
                        // instead.
                        if ((itemGrid[gridIndex][6] > 0) && (itemGrid[gridIndex][6] < 10)) {
                            openDialog(new int[] {15}, true);
                            return;
                        } else if ((itemGrid[gridIndex][2] <= GameData.getLevel(partyIds[itemCursor])) || GameState.isFlagSet(11)) {
                            // swap the worn piece with the selected bag entry
                            short[] temp = new short[15];
                            System.arraycopy(GameData.equipSlots[partyIds[itemCursor]][sideCursor], 0, temp, 0, temp.length);
                            // Because itemGrid rows alias bag rows, these three copies move the
                            // candidate into the hero's slot and the previously worn piece into
                            // the same bag slot, all 15 columns at once.
                            System.arraycopy(itemGrid[gridIndex], 0, GameData.equipSlots[partyIds[itemCursor]][sideCursor], 0, GameData.equipSlots[partyIds[itemCursor]][sideCursor].length);
                            System.arraycopy(temp, 0, itemGrid[gridIndex], 0, itemGrid[gridIndex].length);
                            GameData.recalcStats(partyIds[itemCursor]);
                            MessageBox.showMessage("\u88c5\u5907\u6210\u529f", 3085102);
                            // Both previews are rebuilt from the rows after the swap, so the
                            // comparison shows the piece now in the grid cell against the piece
                            // now worn.
                            previewStatsBefore = buildStatTotals(GameData.equipSlots[partyIds[itemCursor]][sideCursor]);
                            previewStatsAfter = buildStatTotals(itemGrid[gridIndex]);
                            return;
                        } else
                            MessageBox.showMessage("\u7b49\u7ea7\u4e0d\u8db3", 16711680);
                    }
                }

            } else if (GameState.isPressed(16388)) {
                // Moving up by a row wraps from the top row to the bottom of the 36 cells and
                // jumps the window to its second half; for example gridIndex 3 becomes 33 with
                // scrollOffset 18.
                gridIndex -= 6;
                if (gridIndex < 0) {
                    gridIndex += 36;
                    scrollOffset = 18;
                } else if (gridIndex - scrollOffset < 0) scrollOffset -= 6;
                if (gridIndex < itemGridCount) {
                    if (itemGrid[gridIndex][0] > -1) {
                        previewStatsAfter = buildStatTotals(itemGrid[gridIndex]);
                        return;
                    }
                }
            } else if (GameState.isPressed(33024)) {
                gridIndex += 6;
                if (gridIndex > 35) {
                    gridIndex -= 36;
                    scrollOffset = 0;
                } else if (gridIndex - scrollOffset > 17) scrollOffset += 6;
                if (gridIndex < itemGridCount) {
                    if (itemGrid[gridIndex][0] > -1) {
                        previewStatsAfter = buildStatTotals(itemGrid[gridIndex]);
                        return;
                    }
                }
            } else if (GameState.isPressed(4112)) {
                // Left wraps within the row: from 12 the value 11 has remainder 5 and becomes 17.
                // From 0, Java gives -1 % 6 = -1, so the first test fails and the second turns -1
                // into 5.
                --gridIndex;
                if (gridIndex % 6 == 5) gridIndex += 6;
                else if (gridIndex < 0) gridIndex += 6;
                if (gridIndex < itemGridCount) {
                    if (itemGrid[gridIndex][0] > -1) {
                        previewStatsAfter = buildStatTotals(itemGrid[gridIndex]);
                        return;
                    }
                }
            } else if (GameState.isPressed(8256)) {
                ++gridIndex;
                // Right wraps within the row: 5 becomes 6, whose remainder is 0, so it goes back
                // to 0.
                if (gridIndex % 6 == 0) gridIndex -= 6;
                if (gridIndex < itemGridCount) {
                    if (itemGrid[gridIndex][0] > -1) {
                        previewStatsAfter = buildStatTotals(itemGrid[gridIndex]);
                        return;
                    }
                }
            }
        } else {
            updatePartyCursor();
            if (GameState.isPressed(196640)) {
                loadItemList(sideCursor, partyIds[itemCursor]);
                return;
            }
            // Key mask 49412 toggles between the two slots: 0 becomes 1, and 1 becomes 0.
            if (GameState.isPressed(49412)) sideCursor = ++sideCursor % 2;
        }
    }

    /**
     * Lists bag slots 5..35 whose category (code / 100) equals the slot kind and whose owner in
     * column 1 is this hero or -1 (none). The first five slots are never candidates. With nothing
     * found, a message is shown and the page stays at subState 1.
     */
    private static void loadItemList(int kind, int owner) {
        itemGridCount = 0;
        for (int idx = 5; idx < 36; ++idx) {
            if ((GameData.itemSlots[idx][0] > -1) && (GameData.itemSlots[idx][0] / 100 == kind) && ((GameData.itemSlots[idx][1] == owner) || (GameData.itemSlots[idx][1] == -1))) {
                itemGrid[itemGridCount] = GameData.itemSlots[idx];
                ++itemGridCount;
            }
        }

        if (itemGridCount == 0) {
            MessageBox.showMessage("\u65e0\u53ef\u7528\u88c5\u5907", 3085102);
            return;
        }
        // The worn piece of the chosen slot is compared with the first candidate, matching
        // gridIndex being reset to 0 below.
        previewStatsBefore = buildStatTotals(GameData.equipSlots[owner][kind]);
        previewStatsAfter = buildStatTotals(itemGrid[0]);
        subState = 2;
        gridIndex = 0;
    }

    private static void paintPartyPage(Graphics g) {
        MessageBox.drawKeyHints(g, false, true);
        paintMoneyBar(g);
        paintParty(g);
        paintPartyStats(g, 47, 180);
    }

    /**
     * Draws the selected hero's portrait, level bar and a two-column stat table. Row r uses labels
     * statIconIds[2r] and [2r+1] with finalStats columns statIndices[2r] and [2r+1]; for row 1
     * these are labels 26 and 27 with columns 4 and 5, and column 4 is drawn with the style-2
     * suffix glyph.
     */
    private static void paintPartyStats(Graphics g, int x, int y) {
        MessageBox.drawIconRow(g, x + 20, y - 30, partyIds[itemCursor], 90);
        MessageBox.drawFramedPanel(g, x - 5, y - 5, 156, 63, 0);
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[22], x, y, 3085102, 0);
        MessageBox.drawLevelBar(g, x + 36, y, partyIds[itemCursor]);
        for (int row = 0; row < statRowCount; ++row) {
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[statIconIds[row << 1]], x, y + (row + 1) * 14, 3085102, 0);
            paintNumber(g, GameData.finalStats[partyIds[itemCursor]][statIndices[row << 1]], x + 36, y + (row + 1) * 14, iconOffset(statIndices[row << 1]));
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[statIconIds[(row << 1) + 1]], 120, y + (row + 1) * 14, 3085102, 0);
            paintNumber(g, GameData.finalStats[partyIds[itemCursor]][statIndices[(row << 1) + 1]], 156, y + (row + 1) * 14, iconOffset(statIndices[(row << 1) + 1]));
        }
    }

    /**
     * Shared by the party and equipment pages: key mask 262144 returns to the top-level list; left
     * and right wrap over the party and re-place the sprites so the selected one gets pose 5.
     */
    private static void updatePartyCursor() {
        if (GameState.isPressed(262144)) {
            subState = 0;
            return;
        } else if (GameState.isPressed(4112)) {
            --itemCursor;
            if (itemCursor < 0) itemCursor = partySize - 1;
            refreshPartySlots(itemCursor);
            return;
        } else if (GameState.isPressed(8256)) {
            ++itemCursor;
            if (itemCursor > partySize - 1) itemCursor = 0;
            refreshPartySlots(itemCursor);
        }
    }

    /**
     * After a purchase, the bought bag slot is shown in place of the grid until the message closes
     * and updateShop clears lastBoughtIndex. Otherwise the grid shows specialMoves entries in the
     * first specialMoveCount of 18 cells.
     */
    private static void paintShop(Graphics g) {
        MessageBox.drawKeyHints(g, true, true);
        paintMoneyBar(g);
        if ((lastBoughtIndex != -1) && (!MessageBox.messageVisible)) {
            MessageBox.drawFramedPanel(g, 42, 83, 156, 152, 0);
            paintTab(g, 80, 93, 80, 51, false);
            paintBagEntry(g, lastBoughtIndex, 47, 123, 0);
        } else {
            MessageBox.drawFramedPanel(g, 42, 155, 156, 80, 0);
            paintShopItem(g, itemCursor, 47, 160);
            if ((popupOpen) || (enhanceOpen)) return;
            for (int slot = 0; slot < 18; ++slot) {
                int x = 42 + slot % 6 * 24;
                int y = 83 + slot / 6 * 24;
                if (slot < GameData.specialMoveCount) {
                    MessageBox.drawStyledBox(g, x, y, 20, 20, 0);
                    paintIcon(g, GameData.specialMoves[slot][3], x + 10, y + 10);
                } else MessageBox.drawStyledBox(g, x, y, 20, 20, 2);
            }
            MessageBox.drawProgressPanel(g, 188, 83, 62, 3, itemCursor / 6);
            paintIfVisible(g, 38 + itemCursor % 6 * 24, 79 + itemCursor / 6 * 24, 28, 28, -(animTick >> 3));
        }
    }

    /**
     * The price is the stored base price times priceScale, the same value updateShop charges. A
     * column 2 value above -1 is a hero id, whose name is drawn next to dictionary entry 17.
     */
    private static void paintShopItem(Graphics g, int index, int x, int y) {
        if (index >= GameData.specialMoveCount) return;
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[43], 120, y, 13762815, 0);
        MessageBox.drawNumber(g, GameData.specialMoves[index][1] * priceScale, 156, y + 3, 2, 0);
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.specialMoves[index][0]], x, y, 3085102, 0);
        if (GameData.specialMoves[index][2] > -1) {
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.heroOrder[GameData.specialMoves[index][2]]], x + 176 - 30 - 24, y + 14, 3085102, 24);
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[17], x + 176 - 30, y + 14, 3085102, 24);
        }
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[49], x, y + 14, 16711680, 20);
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[50], 120, y + 42, 255, 17);
    }

    /**
     * While a purchase is being shown, input is ignored until GameState.timerDone reports true.
     */
    private static void updateShop() {
        if (lastBoughtIndex != -1) {
            if (GameState.timerDone()) lastBoughtIndex = -1;
            return;
        }
        if (GameState.isPressed(262144)) {
            subState = 0;
            return;
        } else if (GameState.isPressed(196640)) {
            if (itemCursor < GameData.specialMoveCount) {
                // The popup allows a quantity of only 1, the item code is chosen by randomItemCode
                // from the cell index, and the purchase closes the menu through popupReturnToShop.
                openPopup((byte) 1, 1, randomItemCode(itemCursor), GameData.specialMoves[itemCursor][1] * priceScale, true);
            }
        } else if (GameState.isPressed(16388)) {
            itemCursor -= 6;
            // The 18-cell grid wraps vertically: from cell 2, up gives -4, which becomes 14.
            if (itemCursor < 0) itemCursor += 18;
        } else if (GameState.isPressed(33024)) {
            itemCursor += 6;
            if (itemCursor > 17) itemCursor -= 18;
        } else if (GameState.isPressed(4112)) {
            --itemCursor;
            if (itemCursor % 6 == 5) itemCursor += 6;
            else if (itemCursor < 0) itemCursor += 6;
        } else if (GameState.isPressed(8256)) {
            ++itemCursor;
            if (itemCursor % 6 == 0) itemCursor -= 6;
        }
    }

    private static void paintSellPage(Graphics g) {
        paintBag(g, menuMode);
    }

    private static void updateSellPage() {
        updateBag(menuMode);
    }

    private static void paintBuyPage(Graphics g) {
        paintBuyList(g, menuMode);
    }

    private static void updateBuyPage() {
        updateBuyList();
    }

    /**
     * Same 18-cell layout as the shop, filled from GameData.shopItems, with icons taken from
     * column 2 of each item's itemData row.
     */
    private static void paintBuyList(Graphics g, int mode) {
        MessageBox.drawKeyHints(g, true, true);
        paintMoneyBar(g);
        MessageBox.drawFramedPanel(g, 42, 155, 156, 80, 0);
        paintBuyEntry(g, itemCursor, 47, 160);
        if ((popupOpen) || (enhanceOpen)) return;
        for (int idx = 0; idx < 18; ++idx) {
            int x = 42 + idx % 6 * 24;
            int y = 83 + idx / 6 * 24;
            if (idx < GameData.shopItemCount) {
                MessageBox.drawStyledBox(g, x, y, 20, 20, 0);
                short code = GameData.shopItems[idx][0];
                paintIcon(g, GameData.itemData[code / 100][code % 100][2], x + 10, y + 10);
            } else MessageBox.drawStyledBox(g, x, y, 20, 20, 2);
        }
        MessageBox.drawProgressPanel(g, 188, 83, 62, 3, itemCursor / 6);
        paintIfVisible(g, 38 + itemCursor % 6 * 24, 79 + itemCursor / 6 * 24, 28, 28, -(animTick >> 3));
    }

    /**
     * itemData rows carry no code column, so their columns sit one lower than in bag rows: 0 hero,
     * 1 level, 3/4 main stat, 5 count and appraisal, and pairs from 6. Category 2 codes show only
     * the name and their main value.
     */
    private static void paintBuyEntry(Graphics g, int index, int x, int y) {
        if (index >= GameData.shopItemCount) return;
        short code = GameData.shopItems[index][0];
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[43], 120, y, 13762815, 0);
        MessageBox.drawNumber(g, GameData.shopItems[index][1] * priceScale, 156, y + 3, 2, 0);
        int rowY = 14;

        if (code / 100 == 2) {
            MessageBox.drawPixelString(g, GameData.itemDataRaw[code / 100][code % 100], x, y, 3085102, 0);
            paintBuyItemInfo(g, index, x, y + 14);
        } else {
            MessageBox.drawPixelString(g, GameData.itemDataRaw[code / 100][code % 100], x, y, colorOf(GameData.itemData[code / 100][code % 100][5] % 10), 0);
            if (GameData.itemData[code / 100][code % 100][0] > -1) {
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.heroOrder[GameData.itemData[code / 100][code % 100][0]]], x + 176 - 30 - 24, y + 14, 3085102, 24);
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[17], x + 176 - 30, y + 14, 3085102, 24);
            }
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[18], x, y + 14, 3085102, 20);
            paintNumber(g, GameData.itemData[code / 100][code % 100][1], x + 60, y + 14, 0);
            rowY += 14;
            if (GameData.itemData[code / 100][code % 100][5] > 0) {
                if (GameData.itemData[code / 100][code % 100][5] < 10) MessageBox.drawPixelString(g, GameResources.dictionaryShorts[32], x, y + 28, 16711680, 0);
                else {
                    paintBuyItemInfo(g, index, x, y + 28);
                    rowY += 14;
                    for (int k = 0; k < (GameData.itemData[code / 100][code % 100][5] % 10); ++k) {
                        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.tileIndices[GameData.itemData[code / 100][code % 100][6 + (k << 1)]]], x + (120 - x) * (k % 2), y + rowY, 3085102, 0);
                        paintNumber(g, GameData.itemData[code / 100][code % 100][7 + (k << 1)], x + (120 - x) * (k % 2) + 36, y + rowY, bonusNumberStyle(GameData.itemData[code / 100][code % 100][6 + (k << 1)]));
                        if (k % 2 != 0) rowY += 14;
                    }
                }
            } else paintBuyItemInfo(g, index, x, y + 28);
        }
    }

    private static void updateBuyList() {
        if (GameState.isPressed(262144)) {
            subState = 0;
            return;
        } else if (GameState.isPressed(196640)) {
            if (itemCursor < GameData.shopItemCount) {
                // The first five cells may be bought up to 9 at a time; later cells only one at a
                // time.
                openPopup((byte) 1, (itemCursor < 5) ? 9 : 1, GameData.shopItems[itemCursor][0], GameData.shopItems[itemCursor][1] * priceScale, false);
            }
        } else if (GameState.isPressed(16388)) {
            itemCursor -= 6;
            if (itemCursor < 0) itemCursor += 18;
        } else if (GameState.isPressed(33024)) {
            itemCursor += 6;
            if (itemCursor > 17) itemCursor -= 18;
        } else if (GameState.isPressed(4112)) {
            --itemCursor;
            if (itemCursor % 6 == 5) itemCursor += 6;
            else if (itemCursor < 0) itemCursor += 6;
        } else if (GameState.isPressed(8256)) {
            ++itemCursor;
            if (itemCursor % 6 == 0) itemCursor -= 6;
        }
    }

    private static void paintBagPage(Graphics g) {
        paintBag(g, menuMode);
    }

    private static void updateBagPage() {
        updateBag(menuMode);
    }

    /**
     * Mode 2 shows only the first five slots, with their quantities, and draws the remaining cells
     * as blank boxes; other modes draw all cells, adding quantities for the first five and icons
     * for filled later slots.
     */
    private static void paintBag(Graphics g, int mode) {
        MessageBox.drawKeyHints(g, true, true);
        paintMoneyBar(g);
        MessageBox.drawFramedPanel(g, 42, 155, 156, 80, 0);
        if (!equipPickerOpen) paintBagEntry(g, itemCursor, 47, 160, mode);
        if ((popupOpen) || (enhanceOpen)) return;
        if (mode == 2) {
            for (int slot = scrollOffset; slot < 18 + scrollOffset; ++slot) {
                int x = 42 + (slot - scrollOffset) % 6 * 24;
                int y = 83 + (slot - scrollOffset) / 6 * 24;
                if (slot < 5) {
                    MessageBox.drawStyledBox(g, x, y, 20, 20, 0);
                    paintIcon(g, GameData.itemSlots[slot][3], x + 10, y + 10);
                    MessageBox.drawNumber(g, GameData.itemSlots[slot][6], x + 20, y + 20, 2, 40);
                } else MessageBox.drawStyledBox(g, x, y, 20, 20, 2);
            }
        } else {
            for (int slot = scrollOffset; slot < 18 + scrollOffset; ++slot) {
                int x = 42 + (slot - scrollOffset) % 6 * 24;
                int y = 83 + (slot - scrollOffset) / 6 * 24;
                MessageBox.drawStyledBox(g, x, y, 20, 20, 0);
                if (slot < 5) {
                    paintIcon(g, GameData.itemSlots[slot][3], x + 10, y + 10);
                    MessageBox.drawNumber(g, GameData.itemSlots[slot][6], x + 20, y + 20, 2, 40);
                } else if (GameData.itemSlots[slot][0] > -1) {
                    paintIcon(g, GameData.itemSlots[slot][3], x + 10, y + 10);
                }
            }
        }
        MessageBox.drawProgressPanel(g, 188, 83, 62, 6, itemCursor / 6);
        paintIfVisible(g, 38 + (itemCursor - scrollOffset) % 6 * 24, 79 + (itemCursor - scrollOffset) / 6 * 24, 28, 28, -(animTick >> 3));
    }

    /**
     * Mode 2 ignores slots 5 and up. Mode 1 adds a sell price of column 2 times 10, the amount
     * updateBag passes to the sell popup. Slots 0..4 show only their name and main value; later
     * slots also show owner, level and either the unappraised label or the bonus pairs.
     */
    private static void paintBagEntry(Graphics g, int index, int x, int y, int mode) {
        if (mode == 2) {
            if (index >= 5) return;
        }
        short code;
        if ((code = GameData.itemSlots[index][0]) > -1) {
            if (mode == 1) {
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[43], 120, y, 13762815, 0);
                MessageBox.drawNumber(g, GameData.itemSlots[index][2] * 10, 156, y + 3, 2, 0);
            }
            int rowY = 14;
            if (index < 5) {
                MessageBox.drawPixelString(g, GameData.itemDataRaw[code / 100][code % 100], x, y, 3085102, 0);
                paintItemInfo(g, index, x, y + 14);
            } else {
                MessageBox.drawPixelString(g, GameData.itemDataRaw[code / 100][code % 100], x, y, colorOf(GameData.itemSlots[index][6] % 10), 0);
                if (GameData.itemSlots[index][1] > -1) {
                    MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.heroOrder[GameData.itemSlots[index][1]]], x + 176 - 30 - 24, y + 14, 3085102, 24);
                    MessageBox.drawPixelString(g, GameResources.dictionaryShorts[17], x + 176 - 30, y + 14, 3085102, 24);
                }
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[18], x, y + 14, 3085102, 20);
                paintNumber(g, identity(GameData.itemSlots[index][2]), x + 60, y + 14, 0);
                rowY += 14;
                if (GameData.itemSlots[index][6] > 0) {
                    if (GameData.itemSlots[index][6] < 10) MessageBox.drawPixelString(g, GameResources.dictionaryShorts[32], x, y + 28, 16711680, 0);
                    else {
                        paintItemInfo(g, index, x, y + 28);
                        rowY += 14;
                        for (int k = 0; k < (GameData.itemSlots[index][6] % 10); ++k) {
                            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.tileIndices[GameData.itemSlots[index][7 + (k << 1)]]], x + (120 - x) * (k % 2), y + rowY, 3085102, 0);
                            paintNumber(g, GameData.itemSlots[index][8 + (k << 1)], x + (120 - x) * (k % 2) + 36, y + rowY, bonusNumberStyle(GameData.itemSlots[index][7 + (k << 1)]));
                            if (k % 2 != 0) rowY += 14;
                        }
                    }
                } else paintItemInfo(g, index, x, y + 28);
            }
        }
    }

    /**
     * Key mask 262144 leaves the whole scene in mode 2 and returns to the top-level list
     * otherwise. Key mask 196640 acts on the slot under itemCursor according to the mode, and the
     * other masks move over 36 cells with the same wrapping as the equipment grid.
     */
    private static void updateBag(int mode) {
        if (GameState.isPressed(262144)) {
            if (mode == 2) {
                leaveScene();
                return;
            } else {
                subState = 0;
                return;
            }
        } else if (GameState.isPressed(196640)) {
            switch (mode) {
            case 0:
                if (itemCursor < 5) {
                    if (GameData.itemSlots[itemCursor][6] > 0) {
                        // A quantity above 0 offers actions 13 and 16; an empty quantity only
                        // shows a message.
                        openDialog(new int[] {13, 16}, false);
                    } else {
                        MessageBox.showMessage("\u8bf7\u5148\u8d2d\u4e70", 16711680);
                    }
                } else {
                    // A later slot holding 0 in column 6 is first set to 10, so it then counts as
                    // appraised with no bonus pairs.
                    if (GameData.itemSlots[itemCursor][6] == 0) GameData.itemSlots[itemCursor][6] = 10;
                    if (GameData.itemSlots[itemCursor][6] > 0) {
                        // tens digit of column 6 marks an appraised item
                        if (GameData.itemSlots[itemCursor][6] / 10 == 0) openDialog(new int[] {15, 16}, false);
                        else openDialog(new int[] {14, 16}, false);
                    }
                }
                break;
            case 1:
                if (GameData.itemSlots[itemCursor][0] > -1) {
                    if (itemCursor < 5) {
                        // The first five slots can be sold up to their whole quantity, later slots
                        // one at a time; the unit price is column 2 times 10.
                        if (GameData.itemSlots[itemCursor][6] > 0) openPopup((byte) 2, GameData.itemSlots[itemCursor][6], GameData.itemSlots[itemCursor][0], GameData.itemSlots[itemCursor][2] * 10, false);
                    } else {
                        openPopup((byte) 2, 1, GameData.itemSlots[itemCursor][0], GameData.itemSlots[itemCursor][2] * 10, false);
                    }
                }
                break;
            case 2:
                if (itemCursor < 5) {
                    if (GameData.itemSlots[itemCursor][6] > 0) {
                        openHeroPicker();
                    } else {
                        // With a zero quantity, the buy popup for the matching shop cell opens at
                        // the unscaled base price and a message is shown above it.
                        openPopup((byte) 1, (itemCursor < 5) ? 9 : 1, GameData.shopItems[itemCursor][0], GameData.shopItems[itemCursor][1], false);
                        MessageBox.showMessage("\u8bf7\u5148\u8d2d\u4e70", 16711680);
                    }
                }
                break;
            default:
                break;
            }
        } else if (GameState.isPressed(16388)) {
            itemCursor -= 6;
            if (itemCursor < 0) {
                itemCursor += 36;
                scrollOffset = 18;
            } else if (itemCursor - scrollOffset < 0) scrollOffset -= 6;
        } else if (GameState.isPressed(33024)) {
            itemCursor += 6;
            if (itemCursor > 35) {
                itemCursor -= 36;
                scrollOffset = 0;
            } else if (itemCursor - scrollOffset > 17) scrollOffset += 6;
        } else if (GameState.isPressed(4112)) {
            --itemCursor;
            if (itemCursor % 6 == 5) itemCursor += 6;
            else if (itemCursor < 0) itemCursor += 6;
        } else if (GameState.isPressed(8256)) {
            ++itemCursor;
            if (itemCursor % 6 == 0) itemCursor -= 6;
        }
    }

    /**
     * At subState 1 draws the four entries as tabs 38 pixels apart; at subState 2 draws the chosen
     * entry's sub-page.
     */
    private static void paintSystemPage(Graphics g) {
        if (subState == 1) {
            MessageBox.drawKeyHints(g, true, true);
            for (int i = 0; i < mainMenuIds.length; ++i) {
                paintTab(g, 75, 98 + i * 38, 90, mainMenuIds[i], i == itemCursor);
            }
            paintIfVisible(g, 73, 94 + itemCursor * 38, 94, 28, -(animTick >> 3));
        } else {
            switch (mainMenuIds[itemCursor]) {
            case 5:
                MessageBox.drawKeyHints(g, true, true);
                MessageBox.drawStyledBox(g, 40, 130, 160, 60, 0);
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[labelIndex], 120, 160, 3085102, 3);
                break;
            case 6:
                MessageBox.drawKeyHints(g, true, false);
                paintVolumeBar(g);
                break;
            case 7:
                MessageBox.drawKeyHints(g, true, true);
                paintList(g);
                break;
            case 8:
                MessageBox.drawKeyHints(g, true, true);
                MessageBox.drawStyledBox(g, 40, 130, 160, 60, 0);
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[33], 120, 160, 3085102, 3);
                break;
            default:
                return;
            }
        }
    }

    private static void updateSystemPage() {
        if (subState == 1) {
            if (GameState.isPressed(262144)) {
                subState = 0;
                return;
            } else if (GameState.isPressed(196640)) {
                // subState is set to 2 before the switch so entry-specific code can set it back;
                // the save entry returns it to 1 when it opens the offer dialog.
                subState = 2;
                switch (mainMenuIds[itemCursor]) {
                case 5:
                    // With a save and flag 7 clear, the page is refused and an offer opens
                    // instead.
                    if (GameState.saveExists) {
                        if (GameState.isFlagSet(7)) chooseLabel();
                        else {
                            subState = 1;
                            GameState.openDialog(-3, true);
                        }
                    } else chooseLabel();
                    break;
                case 7:
                    initList();
                    sideCursor = 0;
                    break;
                default:
                    break;
                }
            } else if (GameState.isPressed(16388)) {
                --itemCursor;
                if (itemCursor < 0) itemCursor = mainMenuIds.length - 1;
            } else if (GameState.isPressed(33024)) {
                ++itemCursor;
                if (itemCursor > mainMenuIds.length - 1) itemCursor = 0;
            }
        } else {
            switch (mainMenuIds[itemCursor]) {
            case 5:
                if (textPanelOpen) {
                    // After a save only key mask 458784 is handled; it leaves the scene in mode 3
                    // and otherwise returns to the entry list.
                    if (GameState.isPressed(458784)) {
                        if (menuMode == 3) leaveScene();
                        else
                            subState = 1;
                        return;
                    }
                } else if (GameState.isPressed(196640)) saveGame((byte) GameState.saveSlot);
                else if (GameState.isPressed(262144)) {
                    if (menuMode == 3) leaveScene();
                    else
                        subState = 1;
                    return;
                }
                break;
            case 6:
                if (GameState.isPressed(196640)) subState = 1;
                else if (GameState.isPressed(8256)) {
                    // musicMode ranges 0..8 and doubles as the volume level; the current track is
                    // restarted so the change is heard at once.
                    if (GameResources.musicMode < 8) {
                        ++GameResources.musicMode;
                        GameResources.playMusic(GameResources.currentMusicId);
                        return;
                    }
                } else if (GameState.isPressed(4112)) {
                    if (GameResources.musicMode > 0) {
                        --GameResources.musicMode;
                        GameResources.playMusic(GameResources.currentMusicId);
                        return;
                    }
                }
                break;
            case 7:
                // Held rather than pressed keys are used here, so keeping a key down keeps
                // scrolling, one line per call, until the limit.
                if (GameState.isHeld(16388)) {
                    if (listScroll > 0) --listScroll;
                } else if (GameState.isHeld(33024)) {
                    if (listScroll < listLength - 1) ++listScroll;
                } else if (GameState.isPressed(458784)) subState = 1;
                break;
            case 8:
                if (GameState.isPressed(262144)) {
                    subState = 1;
                    return;
                } else if (GameState.isPressed(196640)) {
                    // Confirming entry 8 changes straight to scene 13 without calling leaveScene,
                    // so the icon sheet and sprites are not cleared.
                    GameState.changeScene(13);
                }
                break;
            default:
                return;
            }
        }
    }

    /**
     * textPanelOpen is set first, so the next confirm closes the panel. Slots other than 0 and 1
     * leave labelIndex unchanged.
     */
    private static void saveGame(byte slot) {
        textPanelOpen = true;
        GameState.resetKeys();
        switch (slot) {
        case 0:
            if (GameState.saveTo("sup_l1")) labelIndex = 37;
            else labelIndex = 38;
            break;
        case 1:
            if (GameState.saveTo("sup_l2")) labelIndex = 37;
            else labelIndex = 38;
            break;
        default:
            return;
        }
    }

    /**
     * helpLineCount is the number of 6-line windows over the text: 10 lines give 10 - 6 + 1 = 5
     * scroll positions (0..4). With fewer than 6 lines, for example 4, the count is -1, so one
     * position is used and all 4 lines are drawn.
     */
    private static void initList() {
        GameState.helpLines = Layout.storyLines;
        listScroll = 0;
        GameState.helpLineCount = (GameState.helpLines.length - 6) + 1;
        if (GameState.helpLineCount > 0) {
            listLength = (short) GameState.helpLineCount;
            listPageSize = 6;
        } else {
            listLength = 1;
            listPageSize = (short) GameState.helpLines.length;
        }
    }

    /**
     * Draws listPageSize lines starting at listScroll, 24 pixels apart, after clipping to the
     * screen; initList keeps listScroll + listPageSize within the line count.
     */
    private static void paintList(Graphics g) {
        MessageBox.drawProgressPanel(g, 189, 81, 154, listLength, listScroll);
        MessageBox.clipToScreen(g);
        for (int idx = 0; idx < listPageSize; ++idx) {
            MessageBox.drawText(g, GameState.helpLines[idx + listScroll], 112, 88 + idx * 24, 17, 14732264);
        }
    }

    public static void paintVolumeBar(Graphics g) {
        MessageBox.drawStyledBox(g, 50, 130, 140, 60, 0);
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[6], 120, 158, 3085102, 33);
        for (int idx = 0; idx < 8; ++idx) {
            // All bars end at y 177: bar i starts at 175 - 2i and is 2 + 2i high. Bars below
            // musicMode use the lit colour and the rest use 0.
            MessageBox.fillRect(g, 80 + (idx * 10), 161 + (7 - idx) * 2, 9, (1 + idx) * 2, (idx < GameResources.musicMode) ? 16776960 : 0);
        }
        MessageBox.drawSideArrows(g, 70, 160, 100, animTick >> 3, false);
    }

    /**
     * Closes any dialog, since the discard action opens this popup from inside a dialog, and
     * starts the quantity at 1. Keys are reset so the press that opened the popup is not read
     * again by updatePopup.
     */
    private static void openPopup(byte type, int count, int itemCode, int unitPrice, boolean returnToShop) {
        dialogOpen = false;
        popupOpen = true;
        popupType = type;
        popupQuantity = 1;
        popupMaxCount = count;
        popupItemCode = itemCode;
        popupUnitPrice = unitPrice;
        lastBoughtIndex = -1;
        popupReturnToShop = returnToShop;
        GameState.resetKeys();
    }

    /**
     * The price line shows the unit price times the quantity, for example 3 at 40 shows 120; type
     * 0 has no price. Input is handled here through updatePopup, after drawing.
     */
    private static void paintPopup(Graphics g) {
        if (!popupOpen) return;
        MessageBox.drawStyledBox(g, 42, 83, 156, 72, 0);
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[popupTitleIds[popupType]], 120, 90, 3085102, 24);
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[42], 120, 90, 3085102, 20);
        MessageBox.drawNumber(g, popupQuantity, 120, 111, 2, 17);
        if (popupMaxCount > 1) MessageBox.drawSideArrows(g, 100, 108, 40, animTick >> 3, false);
        if (popupType != 0) {
            paintButton(g, 126, popupUnitPrice * popupQuantity);
        }
        updatePopup();
    }

    private static void updatePopup() {
        if (MessageBox.messageVisible) return;
        if (GameState.isPressed(262144)) {
            popupOpen = false;
            return;
        } else if (GameState.isPressed(4112)) {
            if (popupMaxCount > 1) {
                --popupQuantity;
                // The quantity wraps: at 1, left goes to popupMaxCount; past popupMaxCount, right
                // goes back to 1.
                if (popupQuantity < 1) popupQuantity = popupMaxCount;
            }
        } else if (GameState.isPressed(8256)) {
            if (popupMaxCount > 1) {
                ++popupQuantity;
                if (popupQuantity > popupMaxCount) popupQuantity = 1;
            }
        } else if (GameState.isPressed(196640)) {
            // The popup closes before the action, so a failing purchase still closes it and leaves
            // only the message.
            popupOpen = false;
            switch (popupType) {
            case 0:
                // Types 0 and 2 act on the bag slot under itemCursor, which must still be the slot
                // the popup was opened for.
                GameData.reduceItem(itemCursor, popupQuantity);
                break;
            case 1:
                if (popupUnitPrice * popupQuantity <= GameData.getFunds()) {
                    // Items of category 2 skip the bag space check; other items need room for the
                    // whole quantity before any funds are taken.
                    if ((popupItemCode / 100 != 2) && (GameData.isFull(popupQuantity))) MessageBox.showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", 16711680);
                    else {
                        GameData.addFunds(-(popupUnitPrice * popupQuantity));
                        // The returned slot makes the shop page show the new item until its timer
                        // ends.
                        lastBoughtIndex = GameData.addItemById(popupItemCode, popupQuantity, true);
                        MessageBox.showMessage("\u8d2d\u4e70\u6210\u529f", 3085102);
                        if (popupReturnToShop) GameState.closeMenu();
                    }
                } else MessageBox.showMessage("\u91d1\u5e01\u4e0d\u8db3", 16711680);
                break;
            case 2:
                GameData.addFunds(popupUnitPrice * popupQuantity);
                GameData.reduceItem(itemCursor, popupQuantity);
                return;
            default:
                return;
            }
        }
    }

    /**
     * Opens the action list: options are dictionary ids drawn as tabs. enhanceConfirm switches to
     * the cost dialog that appraises itemGrid[gridIndex] instead. The picker lock is cleared, so
     * up and down move freely.
     */
    private static void openDialog(int[] options, boolean enhanceConfirm) {
        dialogOpen = true;
        equipPickerOpen = false;
        enhanceOpen = false;
        enhanceConfirmOpen = enhanceConfirm;
        pickerIndex = 0;
        pickerOptions = options;
        pickerCount = pickerOptions.length;
        pickerLockedSlot = -1;
        GameState.resetKeys();
    }

    /**
     * An item owned by a hero outside the party is refused. Otherwise the picker lists the whole
     * party (owner -1) or only the owner. For equipment slots (5 and up) the previews compare the
     * first listed hero's worn piece of the item's category with the item.
     */
    private static void openHeroPicker() {
        if (isPartyMember(GameData.itemSlots[itemCursor][1])) {
            equipPickerOpen = true;
            dialogOpen = true;
            pickerIndex = 0;
            pickerLockedSlot = GameData.itemSlots[itemCursor][1];
            if (pickerLockedSlot == -1) {
                pickerOptions = new int[partySize];
                for (int idx = 0; idx < partySize; ++idx) {
                    pickerOptions[idx] = partyIds[idx];
                }
            } else {
                pickerOptions = new int[] {pickerLockedSlot};
            }
            pickerCount = pickerOptions.length;
            if (itemCursor >= 5) {
                previewStatsBefore = buildStatTotals(GameData.equipSlots[pickerOptions[pickerIndex]][GameData.itemSlots[itemCursor][0] / 100]);
                previewStatsAfter = buildStatTotals(GameData.itemSlots[itemCursor]);
            }
            GameState.resetKeys();
            return;
        } else
            MessageBox.showMessage("\u65e0\u53ef\u88c5\u5907\u5bf9\u8c61", 16711680);
    }

    /**
     * Four layouts, checked in order: appraisal cost for a bag slot, appraisal cost for an
     * equipment candidate, hero picker with item details, then the action list. The cost is the
     * level in column 2 times 20, the amount updateDialog charges. Input is handled here after
     * drawing.
     */
    private static void paintDialog(Graphics g) {
        if (!dialogOpen) return;
        if (enhanceOpen) {
            MessageBox.drawStyledBox(g, 42, 83, 156, 72, 0);
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[52], 120, 93, 3085102, 17);
            paintButton(g, 111, GameData.itemSlots[itemCursor][2] * 20);
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[53], 120, 138, 255, 17);
        } else if (enhanceConfirmOpen) {
            MessageBox.drawStyledBox(g, 42, 83, 156, 72, 0);
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[52], 120, 93, 3085102, 17);
            paintButton(g, 111, itemGrid[gridIndex][2] * 20);
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[53], 120, 138, 255, 17);
        } else if (equipPickerOpen) {
            // The hero list is centred on y 120: with three heroes the box starts at 120 - 46 =
            // 74, is 88 high, and the tabs sit at 84, 108 and 132.
            MessageBox.drawStyledBox(g, 80, 120 - (pickerCount * 12 + 10), 80, pickerCount * 24 + 16, 2);
            for (int idx = 0; idx < pickerCount; ++idx) {
                paintTab(g, 90, 120 - pickerCount * 12 + idx * 24, 60, GameData.heroOrder[pickerOptions[idx]], pickerIndex == idx);
            }
            MessageBox.drawCorners(g, 86, 120 - pickerCount * 12 + pickerIndex * 24 - 4, 68, 28, -(animTick >> 3));
            paintPickerItem(g, itemCursor, 47, 160);
        } else {
            MessageBox.drawStyledBox(g, 90, 125 - (pickerCount * 12 + 10), 60, pickerCount * 24 + 16, 2);
            for (int idx = 0; idx < pickerCount; ++idx) {
                paintTab(g, 100, 125 - pickerCount * 12 + idx * 24, 40, pickerOptions[idx], pickerIndex == idx);
            }
            MessageBox.drawCorners(g, 96, 125 - pickerCount * 12 + pickerIndex * 24 - 4, 48, 28, -(animTick >> 3));
        }
        updateDialog();
    }

    private static void updateDialog() {
        if (MessageBox.messageVisible) return;
        if (enhanceOpen) {
            if (GameState.isPressed(262144)) {
                dialogOpen = false;
                enhanceOpen = false;
                return;
            } else if (GameState.isPressed(196640)) {
                dialogOpen = false;
                enhanceOpen = false;
                // Appraisal costs level times 20, for example 100 at level 5; on success adding 10
                // sets the tens digit of column 6, which marks the item appraised.
                if (GameData.getFunds() >= GameData.itemSlots[itemCursor][2] * 20) {
                    GameData.addFunds(-(GameData.itemSlots[itemCursor][2] * 20));
                    GameData.itemSlots[itemCursor][6] += 10;
                    MessageBox.showMessage("\u9274\u5b9a\u6210\u529f", 3085102);
                    return;
                } else
                    MessageBox.showMessage("\u91d1\u5e01\u4e0d\u8db3", 16711680);
                return;
            }
        } else if (enhanceConfirmOpen) {
            if (GameState.isPressed(262144)) {
                dialogOpen = false;
                enhanceConfirmOpen = false;
                return;
            } else if (GameState.isPressed(196640)) {
                dialogOpen = false;
                enhanceConfirmOpen = false;
                // Same charge as the bag case, but on the grid row; since that row is a bag row,
                // the bag item itself becomes appraised.
                if (GameData.getFunds() >= itemGrid[gridIndex][2] * 20) {
                    GameData.addFunds(-(itemGrid[gridIndex][2] * 20));
                    itemGrid[gridIndex][6] += 10;
                    MessageBox.showMessage("\u9274\u5b9a\u6210\u529f", 3085102);
                    return;
                } else
                    MessageBox.showMessage("\u91d1\u5e01\u4e0d\u8db3", 16711680);
                return;
            }
        } else if (equipPickerOpen) {
            if (GameState.isPressed(262144)) {
                dialogOpen = false;
                equipPickerOpen = false;
                return;
            } else if (GameState.isPressed(196640)) {
                dialogOpen = false;
                equipPickerOpen = false;
                if (itemCursor >= 5) {
                    // Equipment uses the same level rule as the equipment grid, checked against
                    // the chosen hero; GameData.swapSlots exchanges the bag slot with the hero's
                    // worn piece.
                    if ((GameData.itemSlots[itemCursor][2] <= GameData.getLevel(pickerOptions[pickerIndex])) || GameState.isFlagSet(11)) {
                        int category = GameData.itemSlots[itemCursor][0] / 100;
                        GameData.swapSlots(pickerOptions[pickerIndex], itemCursor);
                        MessageBox.showMessage("\u88c5\u5907\u6210\u529f", 3085102);
                        previewStatsBefore = buildStatTotals(GameData.equipSlots[pickerOptions[pickerIndex]][category]);
                        previewStatsAfter = buildStatTotals(GameData.itemSlots[itemCursor]);
                    } else
                        MessageBox.showMessage("\u7b49\u7ea7\u4e0d\u8db3", 16711680);
                    return;
                } else if ((GameData.minStats[pickerOptions[pickerIndex]][2] > 0) || (GameData.itemSlots[itemCursor][4] == 12)) {
                    GameData.applyItemEffect(pickerOptions[pickerIndex], itemCursor);
                    MessageBox.showMessage("\u4f7f\u7528\u6210\u529f", 3085102);
                    if (menuMode == 2) {
                        // In mode 2 the picker position, not the hero id, is passed to
                        // BattleScreen, and the scene closes right after the first use.
                        BattleScreen.pendingItem = pickerIndex;
                        leaveScene();
                        return;
                    }
                } else
                    MessageBox.showMessage("\u9635\u4ea1\u4eba\u7269\u65e0\u6cd5\u4f7f\u7528", 16711680);
                return;
            } else if (GameState.isPressed(16388)) {
                if (pickerLockedSlot != -1) return;
                --pickerIndex;
                if (pickerIndex < 0) pickerIndex = pickerCount - 1;
                // partyIds is indexed by pickerIndex here; this matches the option only because an
                // unlocked picker's options are partyIds in the same order.
                if (itemCursor >= 5) previewStatsBefore = buildStatTotals(GameData.equipSlots[partyIds[pickerIndex]][GameData.itemSlots[itemCursor][0] / 100]);
                return;
            } else if (GameState.isPressed(33024)) {
                if (pickerLockedSlot != -1) return;
                ++pickerIndex;
                if (pickerIndex > pickerCount - 1) pickerIndex = 0;
                if (itemCursor >= 5) previewStatsBefore = buildStatTotals(GameData.equipSlots[partyIds[pickerIndex]][GameData.itemSlots[itemCursor][0] / 100]);
                return;
            }
        } else {
            // Key mask 262144 falls through to close the list. Options 13 and 14 open the hero
            // picker and 15 opens the appraisal cost, both keeping dialogOpen set; option 16 opens
            // the discard popup, which has already cleared dialogOpen.
            if (!GameState.isPressed(262144)) {
                if (GameState.isPressed(16388)) {
                    if (pickerLockedSlot != -1) return;
                    --pickerIndex;
                    if (pickerIndex < 0) pickerIndex = pickerCount - 1;
                    return;
                } else if (GameState.isPressed(33024)) {
                    if (pickerLockedSlot != -1) return;
                    ++pickerIndex;
                    if (pickerIndex > pickerCount - 1) pickerIndex = 0;
                    return;
                } else if (GameState.isPressed(196640)) {
                    switch (pickerOptions[pickerIndex]) {
                    case 13:
                    case 14:
                        openHeroPicker();
                        return;
                    case 15:
                        enhanceOpen = true;
                        return;
                    case 16:
                        openPopup((byte) 0, (itemCursor < 5) ? GameData.itemSlots[itemCursor][6] : 1, GameData.itemSlots[itemCursor][0], 0, false);
                        break;
                    default:
                        break;
                    }
                } else
                    return;
            }
            dialogOpen = false;
        }
    }

    /**
     * For slots 0..4 shows the hero's current values and their values after use, as drawStatRow
     * rows 0 and 1. For equipment it shows the level requirement and the stat comparison against
     * the hero's worn piece.
     */
    private static void paintPickerItem(Graphics g, int index, int x, int y) {
        short code;
        if ((code = GameData.itemSlots[index][0]) > -1) {
            if (index < 5) {
                MessageBox.drawPixelString(g, GameData.itemDataRaw[code / 100][code % 100], x, y, 3085102, 0);
                int base;
                // Heroes whose minStats column 2 is 0 or less get dictionary entry 58 instead of a
                // preview, except for kind 12, which is shown as usable.
                if (((base = GameData.minStats[partyIds[pickerIndex]][2]) <= 0) && (GameData.itemSlots[index][4] != 12)) {
                    MessageBox.drawPixelString(g, GameResources.dictionaryShorts[58], x, y + 14, 16711680, 0);
                } else {
                    int extra = GameData.minStats[partyIds[pickerIndex]][3];
                    short bonusA = GameData.finalStats[partyIds[pickerIndex]][2];
                    short bonusB = GameData.finalStats[partyIds[pickerIndex]][3];
                    MessageBox.drawPixelString(g, GameResources.dictionaryShorts[56], x, y + 14, 3085102, 0);
                    MessageBox.drawStatRow(g, x + 36, y + 14, partyIds[pickerIndex], base, 70, 0);
                    MessageBox.drawStatRow(g, x + 24, y + 26, partyIds[pickerIndex], extra, 70, 1);
                    switch (GameData.itemSlots[index][4]) {
                    case 10:
                        // Kinds 10 and 11 add a percentage of the hero's finalStats value: with
                        // finalStats 200 and column 5 of 30, base rises by 200 * 30 / 100 = 60.
                        // Kind 12 sets base to the full finalStats value.
                        base += (bonusA * GameData.itemSlots[index][5]) / 100;
                        break;
                    case 11:
                        extra += (bonusB * GameData.itemSlots[index][5]) / 100;
                        break;
                    case 12:
                        base = bonusA;
                        break;
                    default:
                        break;
                    }
                    MessageBox.drawPixelString(g, GameResources.dictionaryShorts[57], x, y + 42, 3085102, 0);
                    MessageBox.drawStatRow(g, x + 48, y + 42, partyIds[pickerIndex], base, 70, 0);
                    MessageBox.drawStatRow(g, x + 36, y + 54, partyIds[pickerIndex], extra, 70, 1);
                }
            } else {
                MessageBox.drawPixelString(g, GameData.itemDataRaw[code / 100][code % 100], x, y, colorOf(GameData.itemSlots[index][6] % 10), 0);
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[18], 120, y, 3085102, 20);
                paintNumber(g, identity(GameData.itemSlots[index][2]), 180, y, 0);
                MessageBox.drawPixelString(g, GameResources.dictionaryShorts[55], x, y + 14, 3085102, 0);
                paintItemStats(g, code, x, y + 28);
            }
        }
    }

    /**
     * For each stat kind the category can carry, draws an arrow cell from cellImage and the size
     * of the change: after 15 and before 10 draws the cell at x 14 and 5; equal totals draw the
     * cell at x 36 and 0. Kinds are laid out two per line like the bonus pairs.
     */
    private static void paintItemStats(Graphics g, int code, int x, int y) {
        int rowY = 0;
        for (int stat = 0; stat < GameData.skillEffectKindCount; ++stat) {
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.tileIndices[GameData.skillEffectKinds[code / 100][stat]]], x + (120 - x) * (stat % 2), y + rowY, 3085102, 0);
            byte statKind = GameData.skillEffectKinds[code / 100][stat];
            // arrow icon: up, down or unchanged compared with the worn piece
            if (previewStatsAfter[statKind] > previewStatsBefore[statKind]) {
                MessageBox.drawImageClipped(g, GameResources.cellImage, 14, 0, 11, 11, 0, x + (120 - x) * (stat % 2) + 36, y + rowY);
                paintNumber(g, previewStatsAfter[statKind] - previewStatsBefore[statKind], x + (120 - x) * (stat % 2) + 48, y + rowY, iconOffset(statKind));
            } else if (previewStatsAfter[statKind] < previewStatsBefore[statKind]) {
                MessageBox.drawImageClipped(g, GameResources.cellImage, 25, 0, 11, 11, 0, x + (120 - x) * (stat % 2) + 36, y + rowY);
                paintNumber(g, previewStatsBefore[statKind] - previewStatsAfter[statKind], x + (120 - x) * (stat % 2) + 48, y + rowY, iconOffset(statKind));
            } else {
                MessageBox.drawImageClipped(g, GameResources.cellImage, 36, 0, 11, 11, 0, x + (120 - x) * (stat % 2) + 36, y + rowY);
                paintNumber(g, 0, x + (120 - x) * (stat % 2) + 48, y + rowY, iconOffset(statKind));
            }
            if (stat % 2 != 0) rowY += 14;
        }
    }

    private static int identity(int value) {
        return value;
    }

    private static void paintLevelBox(Graphics g, int x, int y, int heroId) {
        MessageBox.drawStyledBox(g, x, y, 60, 20, 0);
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[19], x + 5, y + 5, 3085102, 0);
        paintNumber(g, GameData.getLevel(heroId), x + 5 + 36, y + 5, 0);
    }

    /**
     * Tab id 44 always uses one fixed text colour, so only its box shows selection; other tabs
     * change both box and text colour.
     */
    private static void paintTab(Graphics g, int x, int y, int width, int icon, boolean selected) {
        if (icon == 44) {
            MessageBox.drawStyledBox(g, x, y, width, 20, selected ? 0 : 2);
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[icon], x + (width >> 1), y + 11, 56069, 3);
        } else {
            MessageBox.drawStyledBox(g, x, y, width, 20, selected ? 0 : 2);
            MessageBox.drawPixelString(g, GameResources.dictionaryShorts[icon], x + (width >> 1), y + 11, selected ? 3085102 : 14732264, 3);
        }
    }

    /**
     * The main stat of a bag slot: slots 0..3 draw the value with the suffix glyph, slot 4 draws
     * it 96 pixels to the right with the suffix, and slots 5 and up draw it with the prefix glyph.
     */
    private static void paintItemInfo(Graphics g, int index, int x, int y) {
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.tileIndices[GameData.itemSlots[index][4]]], x, y, 3085102, 0);
        if (index < 4) {
            paintNumber(g, GameData.itemSlots[index][5], x + 36, y, 2);
            return;
        }
        if (index > 4) {
            paintNumber(g, GameData.itemSlots[index][5], x + 36, y, 1);
            return;
        }
        paintNumber(g, GameData.itemSlots[index][5], x + 96, y, 2);
    }

    /**
     * Category 2 entries with index below 4 draw their value with the suffix glyph and higher
     * indexes draw only the label; other categories draw the value with the prefix glyph.
     */
    private static void paintBuyItemInfo(Graphics g, int index, int x, int y) {
        short code = GameData.shopItems[index][0];
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[GameData.tileIndices[GameData.itemData[code / 100][code % 100][3]]], x, y, 3085102, 0);
        if (code / 100 == 2) {
            if (code % 100 < 4) {
                paintNumber(g, GameData.itemData[code / 100][code % 100][4], x + 36, y, 2);
            }
        } else {
            paintNumber(g, GameData.itemData[code / 100][code % 100][4], x + 36, y, 1);
        }
    }

    private static void paintMoneyBar(Graphics g) {
        MessageBox.drawStyledBox(g, 80, 238, 80, 20, 0);
        MessageBox.drawImageAt(g, GameResources.monsterImage, 0, 90, 242, 0);
        MessageBox.drawNumber(g, GameData.getFunds(), 130, 252, 2, 33);
    }

    public static void paintButton(Graphics g, int y, int amount) {
        MessageBox.drawStyledBox(g, 80, y, 80, 20, 0);
        MessageBox.drawImageAt(g, GameResources.monsterImage, 0, 90, y + 4, 0);
        MessageBox.drawNumber(g, amount, 130, y + 14, 2, 33);
    }

    private static void paintParty(Graphics g) {
        for (int idx = 0; idx < partySize; ++idx) {
            // Boxes are 40 pixels wide and centred on x 120: with three members they start at 60,
            // 100 and 140. loadParty places each sprite at the centre of its box.
            MessageBox.drawStyledBox(g, 120 - partySize * 20 + idx * 40, 78, 40, 50, itemCursor == idx ? 0 : 2);
            partySlots[idx].draw(g);
        }
        if (partySize > 1) MessageBox.drawSideArrows(g, 57, 95, 126, animTick >> 3, false);
        paintTab(g, 60, 128, 60, GameData.heroOrder[partyIds[itemCursor]], true);
        paintLevelBox(g, 120, 128, partyIds[itemCursor]);
    }

    /**
     * Cell n of the sheet is at column n % 6 and row n / 6, 16 pixels each, drawn centred on (x,
     * y); icon 14 comes from (32, 32).
     */
    private static void paintIcon(Graphics g, int icon, int x, int y) {
        // icons are 16x16 cells, six per row in the sheet
        MessageBox.drawImageClipped(g, iconSheet, icon % 6 << 4, icon / 6 << 4, 16, 16, 0, x - 8, y - 8);
    }

    /**
     * Drops the text 3 pixels to line up with the labels. Style 1 puts a glyph from x 65 of
     * numberedImages[2] before the number, style 2 puts the glyph from x 70 after it, and style 3
     * does both. The return value of drawNumber is taken as a count of 5-pixel digits, so for 123
     * the suffix goes at x + 1 + 15.
     */
    private static void paintNumber(Graphics g, int value, int x, int y, int style) {
        y += 3;
        switch (style) {
        case 1:
            MessageBox.drawImageClipped(g, GameResources.numberedImages[2], 65, 0, 5, 7, 0, x, y);
            MessageBox.drawNumber(g, value, x + 6, y, 2, 0);
            break;
        case 2:
            int width = MessageBox.drawNumber(g, value, x, y, 2, 0);
            MessageBox.drawImageClipped(g, GameResources.numberedImages[2], 70, 0, 5, 7, 0, x + 1 + width * 5, y);
            break;
        case 3:
            MessageBox.drawImageClipped(g, GameResources.numberedImages[2], 65, 0, 5, 7, 0, x, y);
            width = MessageBox.drawNumber(g, value, x + 6, y, 2, 0);
            MessageBox.drawImageClipped(g, GameResources.numberedImages[2], 70, 0, 5, 7, 0, x + 7 + width * 5, y);
            break;
        default:
            MessageBox.drawNumber(g, value, x, y, 2, 0);
            break;
        }
    }

    /**
     * The cursor corners are hidden while any overlay is shown, so only one blinking frame is
     * visible at a time.
     */
    private static void paintIfVisible(Graphics g, int x, int y, int w, int h, int shade) {
        if (MessageBox.messageVisible) return;
        if (dialogOpen) return;
        if (popupOpen) return;
        MessageBox.drawCorners(g, x, y, w, h, shade);
    }

    private static void paintPageTitle(Graphics g, int index) {
        MessageBox.drawImageAt(g, GameResources.iconImage, 0, 120, 58, 17);
        MessageBox.drawPixelString(g, GameResources.dictionaryShorts[index], 121, 58 + (GameResources.iconHeight >> 1) + 1, 3085102, 3);
    }

    /**
     * Stat kinds 4, 6, 8 and 9 get style 3 (prefix and suffix glyphs); all others get style 1.
     * iconOffset gives the matching choice (style 2 or 0) for values without the prefix.
     */
    private static int bonusNumberStyle(int code) {
        switch (code) {
        case 4:
        case 6:
        case 8:
        case 9:
            return 3;
        default:
            return 1;
        }
    }

    private static int iconOffset(int code) {
        switch (code) {
        case 4:
        case 6:
        case 8:
        case 9:
            return 2;
        default:
            return 0;
        }
    }

    /**
     * Maps the units digit of column 6 to a name colour; 0 and digits above 4 get the default text
     * colour.
     */
    private static int colorOf(int kind) {
        switch (kind) {
        case 1:
            return 218862;
        case 2:
            return 16743936;
        case 3:
            return 830464;
        case 4:
            return 13762815;
        default:
            return 3085102;
        }
    }

    /**
     * The tier is the first party member's level / 10, shifted by -1, 0 or +1 and clamped to 0..4.
     * Cells 0..2 give category 0 codes kind * 5 + tier and cell 3 gives 100 + tier; any other cell
     * gives 0. For example, level 27 with a shift of -1 gives tier 1, so cell 2 yields 11.
     */
    private static int randomItemCode(int kind) {
        int level = (GameData.getLevel(partyIds[0]) / 10) + Random.randomInRange(-1, 1);
        if (level < 0) level = 0;
        else if (level >= 5)
            level = 4;
        switch (kind) {
        case 0:
        case 1:
        case 2:
            return (kind * 5) + level;
        case 3:
            return level + 100;
        }
        return 0;
    }

    /**
     * Picks the pre-save text from column 4 of the current save slot's row (-1 gives 35, anything
     * else 36) and closes the result panel so key mask 196640 can save again.
     */
    private static void chooseLabel() {
        if (GameState.levelRows[GameState.saveSlot][4] != -1) labelIndex = 36;
        else
            labelIndex = 35;
        textPanelOpen = false;
    }

    /**
     * Keeps only ids 0..2 from GameData.partyIds[0..partyLast], in order; partyIds has room for
     * three, so at most three such entries may appear. With withSprites, each member gets a sprite
     * copy placed in its box, the first one in pose 5.
     */
    private static void loadParty(boolean withSprites) {
        partySize = 0;
        for (int idx = 0; idx <= GameData.partyLast; ++idx) {
            if ((GameData.partyIds[idx] >= 0) && (GameData.partyIds[idx] <= 2)) {
                partyIds[partySize] = GameData.partyIds[idx];
                ++partySize;
            }
        }
        if (!withSprites) return;
        for (int idx = 0; idx < partySize; ++idx) {
            partySlots[idx] = Sprite.copyOf(GameResources.sprites[partyIds[idx]]);
            partySlots[idx].place(Camera.getCameraX() + 120 - partySize * 20 + idx * 40 + 20, Camera.getCameraY() + 83 - 9 + 50, (idx == 0) ? (byte) 5 : (byte) 1);
        }
    }

    /**
     * Places every sprite at the centre of its party box, 124 pixels below the camera's top,
     * giving pose 5 to the selected member and pose 1 to the rest.
     */
    private static void refreshPartySlots(int selected) {
        for (int idx = 0; idx < partySize; ++idx) {
            partySlots[idx].place(Camera.getCameraX() + 120 - partySize * 20 + idx * 40 + 20, Camera.getCameraY() + 83 - 9 + 50, (idx == selected) ? (byte) 5 : (byte) 1);
        }
    }

    /**
     * Owner -1 counts as a member, so items with no owner can be used by anyone in the party.
     */
    private static boolean isPartyMember(int id) {
        if (id == -1) return true;
        for (int idx = 0; idx < partySize; ++idx) {
            if (partyIds[idx] == id) return true;
        }
        return false;
    }

    /**
     * An empty row (code -1) gives all zeros. With row[4] = 1, row[5] = 8 and row[6] = 12, kind 1
     * gets 8 and the pairs at columns 7/8 and 9/10 are added; every stat kind must be below 13.
     */
    private static int[] buildStatTotals(short[] row) {
        // column 4/5: main stat kind and value; pairs from column 7 hold the extra bonuses
        int[] totals = new int[13];
        if (row[0] > -1) {
            totals[row[4]] += row[5];
            for (int idx = 0; idx < row[6] % 10; ++idx) {
                totals[row[7 + (idx << 1)]] += row[8 + (idx << 1)];
            }
        }
        return totals;
    }

    static {
        previousScene = -1;
        menuMode = -1;
        subState = -1;
        cursorIndex = 0;
        itemCursor = 0;
        sideCursor = 0;
        gridIndex = 0;
        animTick = 0;
        priceScale = 1;
        // Blank starting rows hold 0 in every column, including column 0; loadItemList replaces
        // them with references to bag rows.
        itemGrid = new short[36][15];
        itemGridCount = 0;
        statIndices = new byte[] {0, 1, 4, 5, 6, 7};
        // (6 + 1) >> 1 = 3 rows, rounding up so an odd label count would still get a last row.
        statRowCount = (statIconIds.length + 1) >> 1;
        scrollOffset = 0;
        mainMenuIds = new int[] {5, 6, 7, 8};
        textPanelOpen = false;
        listScroll = 0;
        listLength = 0;
        listPageSize = 0;
        popupOpen = false;
        popupType = -1;
        // Only a starting value; openPopup sets the real maximum each time a popup opens.
        popupMaxCount = 99;
        popupQuantity = 1;
        popupUnitPrice = 1;
        popupItemCode = 1;
        lastBoughtIndex = -1;
        popupReturnToShop = false;
        // Popup title ids in popupType order: 16, 39 and 40 for types 0, 1 and 2.
        popupTitleIds = new int[] {16, 39, 40};
        dialogOpen = false;
        equipPickerOpen = false;
        enhanceOpen = false;
        enhanceConfirmOpen = false;
        pickerLockedSlot = -1;
        partyIds = new int[3];
        partySize = 0;
        partySlots = new Sprite[3];
    }
}
