import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The game view: a full-screen 240x320 canvas whose thread runs one frame every 50 ms (update,
 * paint, flush). It holds the top-level scene, the keys, the one flag store, the boxes the scene
 * script waits on, the paid offers and the save slots; the other classes reach it through its
 * static members.
 */
public class GameState extends GameCanvas implements Runnable {
   /**
    * Top-level scene: 0 title, 7 transition (map change or battle start), 8 battle, 9 script
    * event, 10 field, 11 menu, 13 game over, 15 ending. 14 asks to leave the battle.
    */
   public static int sceneId = 0;
   // Map and script number: /w/<levelId>.hy and /s/e<levelId>.hy
   public static int levelId;
   public static int currentStage;
   public static int stateParam;
   public static int triggerId;
   public static int selectedChoice;
   // Save slot of the save page: 0 is store "sup_l1", 1 is "sup_l2"
   public static int saveSlot = 0;
   // Per save slot: level, stage, x, y and leader level, or all -1 when the slot is empty
   public static int[][] levelRows = new int[2][5];
   public static String[] helpLines;
   public static int helpLineCount;
   // The four carpet flags always hold the same value (syncCarpet).
   public static boolean airborne, leaderMode, ghostMode, stackedDraw;
   public static boolean battleStarting, scripted, hitFlag;
   public static boolean messageActive, hideCommandBar;
   public static boolean startingNewGame, loadingSave, heroesReady;
   // The purchase checks are always in force.
   public static boolean saveExists = true, canRetreat = true, pendingAction = true;
   // Frames run so far
   public static int frame;

   // Key masks: confirm is '5', FIRE or the left soft key, back the right soft key, and each
   // direction its arrow or digit.
   private static final int CONFIRM_KEYS = 196640, BACK_KEYS = 262144;
   private static final int UP_KEYS = 16388, DOWN_KEYS = 33024, LEFT_KEYS = 4112, RIGHT_KEYS = 8256;
   // Steps per frame for directions 0 up, 1 down, 2 left, 3 right
   private static final int[] STEP_X = {0, 0, -3, 3};
   private static final int[] STEP_Y = {-3, 3, 0, 0};
   // New game: level 0 spawn point and facing
   private static final int START_X = 168, START_Y = 364;
   private static final byte START_FACING = 0;
   private static final String[] TITLE_ENTRIES = {"新游戏", "继续游戏", "帮助", "关于", "退出"};

   private static int keysHeld, keysNew, keysPressed;
   private static boolean running, released;
   private static boolean[] flags = new boolean[256];

   // Open box: 0 none, 1 text, 2 choice, 3 camera pan, 4 quest view, 5 offer
   private static int modal;
   private static String[] boxLines;
   private static String boxName;
   // Closing the box resumes the script
   private static boolean boxAdvances;
   private static int choiceCursor;
   private static int panX, panY, panStep;
   private static int offerId;
   private static int inputWait;
   private static int overlay = -1;
   private static int targetIndex = -1, targetHit;
   private static int facing = 1;
   private static int returnScene = 10;
   private static int transitionTick;
   private static String[] tipLines;
   private static int menuTimer;
   private static int titleCursor;
   private static String[] textPage;
   private static int textScroll;
   private static String rewardText;
   private static short[] rewardGlyphs;
   private static int rewardTick;

   public GameState() {
      super(false);
      setFullScreenMode(true);
   }

   public void run() {
      Graphics g = getGraphics();
      GameResources.loadImages();
      GameResources.loadDictionary();
      BattleScreen.loadUnitData("u");
      readSaveRows();
      running = true;
      while (running) {
         long start = System.currentTimeMillis();
         latchKeys();
         update();
         paintScene(g);
         flushGraphics();
         frame++;
         // Time left in the 50 ms frame; a frame that took 38 ms sleeps 12. It never sleeps less
         // than 1 ms, so an overlong frame still yields to the event thread.
         long rest = 50 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 1 ? rest : 1);
         } catch (InterruptedException e) {
         }
      }
   }

   protected void hideNotify() {
      GameResources.pauseMusic();
   }

   protected void showNotify() {
      if (sceneId != 0) {
         GameResources.playMusic(GameResources.currentMusicId);
      }
   }

   // ------------------------------------------------------------------ keys

   protected void keyPressed(int keyCode) {
      released = false;
      setKey(keyBit(keyCode), true);
   }

   protected void keyReleased(int keyCode) {
      released = true;
      setKey(keyBit(keyCode), false);
   }

   /**
    * '*' and '#' typed with shift are released under the digit's code, so MicroEmulator takes
    * their next press for a repeat of a key still down: a repeat after a release is a press.
    */
   protected void keyRepeated(int keyCode) {
      if (released && (keyCode == 42 || keyCode == 35)) {
         keyPressed(keyCode);
      }
   }

   /**
    * Digits 0-9 are bits 0-9, '*' 10, '#' 11, LEFT/RIGHT/UP/DOWN 12-15, FIRE 16, left soft key 17,
    * right soft key 18. Digits go by key code, since not every phone gives them a game action.
    */
   private int keyBit(int keyCode) {
      if (keyCode >= 48 && keyCode <= 57) {
         // Shift binds looser than minus, so this is 1 << (keyCode - 48): '5' (53) gives bit 5,
         // value 32, which is part of CONFIRM_KEYS.
         return 1 << keyCode - 48;
      }
      switch (keyCode) {
         case 42:
            return 1 << 10;
         case 35:
            return 1 << 11;
         case -6:
            return 1 << 17;
         case -7:
            return 1 << 18;
      }
      // getGameAction throws IllegalArgumentException for a code that is not a key; such a key
      // maps to 0, which setKey neither sets nor clears.
      try {
         switch (getGameAction(keyCode)) {
            case LEFT:
               return 1 << 12;
            case RIGHT:
               return 1 << 13;
            case UP:
               return 1 << 14;
            case DOWN:
               return 1 << 15;
            case FIRE:
               return 1 << 16;
         }
      } catch (IllegalArgumentException e) {
      }
      return 0;
   }

   /**
    * Key callbacks run on the event thread while latchKeys runs on the game thread, so both lock
    * the class.
    */
   private static synchronized void setKey(int bit, boolean down) {
      if (down) {
         keysHeld |= bit;
         keysNew |= bit;
      } else {
         // A release clears only keysHeld. keysNew keeps the press, so a tap pressed and released
         // within one frame is still latched.
         keysHeld &= ~bit;
      }
   }

   /**
    * A press stays latched for the whole frame, so update and the input handled during paint
    * both see it.
    */
   private static synchronized void latchKeys() {
      // Presses since the last latch become this frame's presses, and collecting starts again.
      keysPressed = keysNew;
      keysNew = 0;
   }

   public static boolean isPressed(int mask) {
      return (keysPressed & mask) != 0;
   }

   /**
    * A key counts as held while it is down, and in the frame its press is latched.
    */
   public static boolean isHeld(int mask) {
      return ((keysHeld | keysPressed) & mask) != 0;
   }

   public static void resetKeys() {
      // Drops the presses latched for this frame so no later handler in the same frame acts on
      // them; presses still pending in keysNew stay.
      keysPressed = 0;
   }

   // ------------------------------------------------------------------ scenes

   public static void changeScene(int scene) {
      switch (scene) {
         case 7:
            // returnScene keeps the scene that was left, so a second changeScene(7) during a
            // transition does not overwrite it with 7.
            if (sceneId != 7) {
               returnScene = sceneId;
            }
            transitionTick = 0;
            tipLines = wrap(Layout.getTip(Random.randomInRange(0, 24)), 200);
            break;
         case 14:
            Midlet.instance.activeScreen.releaseResources();
            scripted = false;
            // Scene 14 is never stored: leaving the battle lands on the scene that was active
            // before the transition.
            scene = returnScene;
            break;
         case 15:
            // The ending shows the credits, and closing them returns to the title.
            openTextPage(Layout.creditLines);
            break;
      }
      sceneId = scene;
   }

   private static void update() {
      // While a box is open no scene is updated. While a message is also visible, even the box
      // waits.
      if (modal != 0) {
         if (!MessageBox.messageVisible) {
            updateModal();
         }
         return;
      }
      switch (sceneId) {
         case 0:
            updateTitle();
            break;
         case 7:
            updateTransition();
            break;
         case 8:
            Midlet.instance.activeScreen.update();
            break;
         case 9:
         case 10:
            updateField();
            break;
         case 11:
            if (menuTimer > 0 && !MessageBox.messageVisible) {
               menuTimer--;
            }
            MenuScreen.update();
            break;
         case 13:
            if (isPressed(CONFIRM_KEYS)) {
               endGame();
            }
            break;
         case 15:
            updateTextPage();
            break;
      }
   }

   private void paintScene(Graphics g) {
      switch (sceneId) {
         case 0:
            paintTitle(g);
            break;
         case 7:
            if (hitFlag || battleStarting) {
               paintField(g);
            } else {
               MessageBox.fillScreen(g, 0);
               // Centres the tip block on y = 120. For example, 4 lines at a spacing of 20 start
               // at 120 - 40 = 80.
               paintLines(g, tipLines, 120 - (tipLines.length * Layout.lineSpacing >> 1), 14732264);
            }
            break;
         case 8:
            Midlet.instance.activeScreen.draw(g);
            break;
         case 9:
         case 10:
            paintField(g);
            break;
         case 11:
            MenuScreen.paintScreen(g);
            break;
         case 13:
            MessageBox.fillScreen(g, 0);
            MessageBox.drawText(g, "游戏结束", 120, 160, 3, 16711680);
            break;
         case 15:
            paintTextPage(g);
            break;
      }
      paintModal(g);
      MessageBox.drawMessage(g);
   }

   // ------------------------------------------------------------------ title and text pages

   private static void updateTitle() {
      if (textPage != null) {
         updateTextPage();
         return;
      }
      if (MessageBox.messageVisible) {
         return;
      }
      if (isPressed(UP_KEYS)) {
         // Adding length - 1 instead of subtracting 1 keeps the remainder non-negative: from entry
         // 0 the cursor wraps to 4.
         titleCursor = (titleCursor + TITLE_ENTRIES.length - 1) % TITLE_ENTRIES.length;
      } else if (isPressed(DOWN_KEYS)) {
         titleCursor = (titleCursor + 1) % TITLE_ENTRIES.length;
      } else if (isPressed(CONFIRM_KEYS)) {
         switch (titleCursor) {
            case 0:
               newGame();
               break;
            case 1:
               // Continue always reads store "sup_l1", the store of slot 0.
               if (!load("sup_l1")) {
                  MessageBox.showMessage("没有存档", 3085102);
               }
               break;
            case 2:
               openTextPage(Layout.storyLines);
               break;
            case 3:
               openTextPage(Layout.creditLines);
               break;
            default:
               // The loop ends after the frame that is running.
               running = false;
               Midlet.instance.destroyApp(true);
               break;
         }
      }
   }

   private static void paintTitle(Graphics g) {
      if (textPage != null) {
         paintTextPage(g);
         return;
      }
      MessageBox.fillScreen(g, 4007228);
      for (int i = 0; i < TITLE_ENTRIES.length; i++) {
         boolean selected = i == titleCursor;
         MessageBox.drawStyledBox(g, 70, 100 + i * 32, 100, 26, selected ? 0 : 2);
         MessageBox.drawText(g, TITLE_ENTRIES[i], 120, 113 + i * 32, 3, selected ? 3085102 : 14732264);
      }
   }

   private static void openTextPage(String[] lines) {
      textPage = lines;
      textScroll = 0;
   }

   /**
   * Up and down scroll while held; confirm or back closes the page, and in the ending it returns
   * to the title.
   */
   private static void updateTextPage() {
      // Held keys scroll one line per frame. The last line can scroll up to the top, but no
      // further.
      if (isHeld(UP_KEYS) && textScroll > 0) {
         textScroll--;
      } else if (isHeld(DOWN_KEYS) && textScroll < textPage.length - 1) {
         textScroll++;
      } else if (isPressed(CONFIRM_KEYS | BACK_KEYS)) {
         textPage = null;
         if (sceneId == 15) {
            endGame();
         }
      }
   }

   private static void paintTextPage(Graphics g) {
      MessageBox.fillScreen(g, 0);
      MessageBox.drawStyledBox(g, 20, 20, 200, 280, 2);
      // At most 16 lines are drawn, starting from the scroll line. Anchor 17 is TOP | HCENTER.
      for (int i = 0; i < 16 && textScroll + i < textPage.length; i++) {
         MessageBox.drawText(g, textPage[textScroll + i], 120, 30 + i * Layout.lineSpacing, 17, 14732264);
      }
   }

   // ------------------------------------------------------------------ new game, levels, battles

   private static void newGame() {
      startingNewGame = true;
      loadingSave = false;
      GameData.initStats();
      GameData.prepareGame();
      for (int i = 0; i < flags.length; i++) {
         flags[i] = false;
      }
      currentStage = 0;
      levelId = 0;
      stateParam = 0;
      // resetSession runs before the spawn point is set, since it clears the carpet and the open
      // box.
      resetSession();
      GameData.cursorX = START_X;
      GameData.cursorY = START_Y;
      GameData.cursorFrame = START_FACING;
      changeScene(7);
   }

   private static void resetSession() {
      airborne = false;
      syncCarpet();
      battleStarting = scripted = hitFlag = false;
      messageActive = hideCommandBar = false;
      MessageBox.messageVisible = false;
      Sounds.resetAll();
      modal = 0;
      overlay = -1;
      targetIndex = -1;
      inputWait = 0;
   }

   /**
    * Shows a tip for a second around the load: the tip is painted from the first frame, the level
    * loads on the next, and the script starts in scene 9, whose first block picks 9 or 10.
    */
   private static void updateTransition() {
      // Tick 1, on the frame after the tip first shows, loads the level. Tick 21 starts the
      // script, about 21 × 50 ms ≈ 1 s in.
      transitionTick++;
      if (hitFlag || battleStarting) {
         // The encounter effect plays over the field first.
         if (transitionTick > 8) {
            startBattle();
         }
         return;
      }
      if (transitionTick == 1) {
         loadLevel();
      } else if (transitionTick > 20) {
         sceneId = 9;
      }
   }

   private static void loadLevel() {
      GameResources.releaseLevel();
      GameResources.loadGameData();
      GameResources.loadMap();
      GameResources.initLevel();
      GameResources.loadScene();
      GameData.updateSelection(true);
      // Only the low two bits of cursorFrame give the facing, 0 to 3.
      facing = GameData.cursorFrame & 3;
      GameResources.playMusic((byte) 2);
      targetIndex = -1;
      Sounds.advance();
   }

   private static void startBattle() {
      // scripted is true only for a battle the script started, not for one started by touching an
      // enemy.
      scripted = battleStarting;
      battleStarting = false;
      hitFlag = false;
      // One BattleScreen is created and then reused; reset prepares it for each battle.
      if (Midlet.instance.activeScreen == null) {
         Midlet.instance.activeScreen = new BattleScreen();
      }
      Midlet.instance.activeScreen.reset();
      sceneId = 8;
   }

   /**
    * Game over, quit and the ending all release the whole game and go back to the title.
    */
   private static void endGame() {
      GameResources.pauseMusic();
      GameResources.cleanupAll();
      resetSession();
      sceneId = 0;
      titleCursor = 0;
   }

   // ------------------------------------------------------------------ field

   private static Sprite leader() {
      return GameResources.sprites[GameData.partyIds[0]];
   }

   private static void updateField() {
      if (sceneId == 10 && !MessageBox.messageVisible) {
         if (inputWait > 0) {
            inputWait--;
         } else {
            fieldInput();
         }
         // Enemies patrol, get pushed and touch the party only while it walks on foot.
         if (sceneId == 10 && !airborne) {
            GhostSteering.reactAll(leader());
         }
      }
      // The script systems run in scenes 9 and 10 even while a message is visible; only field
      // input waits for it.
      if (sceneId == 9 || sceneId == 10) {
         Sounds.updateTimer();
         Sounds.updatePan();
         Sounds.updateCameraMove();
         Sounds.updateSmoothMove();
         Sounds.updateGroupMove();
         Sounds.pollWaitTarget();
         Sounds.pollBubbleAnim();
         Sounds.pollFlashAnim();
         Sounds.runScript();
         // Runs after the script so the carpet flags follow any change made to airborne during the
         // frame.
         syncCarpet();
      }
   }

   private static void fieldInput() {
      // On the carpet the carpet sprite is what moves and is saved, not the leader.
      Sprite mover = airborne ? GameResources.animSpriteB : leader();
      // Only the first of these keys is handled in a frame, in this order: '*' save, '0' quest,
      // '#' carpet, confirm on a target, left soft key menu. Any of them stops the walk for that
      // frame.
      if (isPressed(1 << 10)) {
         quickSave();
         return;
      } else if (isPressed(1)) {
         openQuest();
         return;
      } else if (isPressed(1 << 11)) {
         if (airborne) {
            GameData.tryLand();
         } else {
            GameData.takeOff();
         }
         syncCarpet();
         return;
      } else if (isPressed(CONFIRM_KEYS) && targetIndex >= 0) {
         GameData.deselect(mover);
         interact(GameResources.sprites[targetIndex]);
         return;
      } else if (isPressed(1 << 17)) {
         GameData.deselect(mover);
         MenuScreen.open(0);
         return;
      }
      // When several directions are held, up wins over down, down over left, and left over right.
      int dir = isHeld(UP_KEYS) ? 0 : isHeld(DOWN_KEYS) ? 1 : isHeld(LEFT_KEYS) ? 2 : isHeld(RIGHT_KEYS) ? 3 : -1;
      if (dir < 0) {
         // Walkers stop in the standing animation of the way they face.
         for (int i = 0; i <= GameData.partyLast && !airborne; i++) {
            Sprite member = GameResources.sprites[GameData.partyIds[i]];
            // Walking animations 4 to 7 become standing animations 0 to 3 with the same facing.
            if (member.animId >= 4 && member.animId < 8) {
               member.resetAnim((byte) (member.animId - 4));
            }
         }
         GameData.deselect(mover);
         return;
      }
      facing = dir;
      mover.stateId = (byte) dir;
      // Flying uses animations 0 to 3 and walking uses 4 to 7. resetAnim runs only when hasAnimId
      // reports false.
      byte anim = (byte) (airborne ? dir : 4 + dir);
      if (!mover.hasAnimId(anim)) {
         mover.resetAnim(anim);
      }
      // The target is dropped on every step; GhostSteering reports a target again through
      // setTarget.
      targetIndex = -1;
      // Collisions are resolved ahead of the step: a blocked sprite is already put against
      // what stops it and does not take the step.
      if (!GhostSteering.steerAndMove(mover, 3)) {
         // STEP_X and STEP_Y move 3 px per frame, about 60 px a second.
         mover.moveX(STEP_X[dir]);
         mover.moveY(STEP_Y[dir]);
      }
      if (airborne) {
         GameData.moveParty((byte) dir, true);
      } else {
         GameData.undoMoves();
      }
      Camera.followTarget(mover);
   }

   /**
    * The sprite GhostSteering reported last: 8 is a person or object with a script event, 32 an
    * object gated by a flag (a chest), 64 a zone whose cue starts a cutscene. A zone's report was
    * checked against its flag, which its cutscene may set, so it is used up like a chest's.
    */
   private static void interact(Sprite sprite) {
      switch (targetHit) {
         case 8:
            triggerId = sprite.getActorId();
            Sounds.triggerEnterEvent();
            break;
         case 32:
            openChest(sprite);
            break;
         case 64:
            targetIndex = -1;
            Sounds.finishByCue(sprite.extraParam);
            break;
      }
   }

   /**
    * paramA and paramB are the item category and index (none when paramA is negative), paramC the
    * gold in hundreds. The flag keeps the chest empty for good.
    */
   private static void openChest(Sprite chest) {
      // When the item does not fit, nothing is taken: no gold, no flag, and the chest stays as it
      // was.
      if (chest.paramA >= 0 && GameData.addItem(chest.paramA, chest.paramB, 1, false) < 0) {
         MessageBox.showMessage("背包空间不足", 16711680);
         return;
      }
      // paramC 5 gives 500 gold. Zero or a negative paramC gives none.
      int gold = chest.paramC > 0 ? chest.paramC * 100 : 0;
      GameData.addFunds(gold);
      setFlag(chest.getFlagId());
      chest.setStopped(false);
      targetIndex = -1;
      MessageBox.showMessage("获得宝物和" + gold + "金币", 3085102);
   }

   private static void syncCarpet() {
      leaderMode = ghostMode = stackedDraw = airborne;
   }

   private static void paintField(Graphics g) {
      Camera.draw(g, Camera.getCameraX(), Camera.getCameraY());
      Random.sortActiveByY(GameResources.spriteIndexMap);
      MessageBox.drawObjects(g);
      if (overlay >= 0) {
         // Overlay 0 gives alpha 63 and overlay 3 gives 255.
         MessageBox.fadeScreen(g, 0, overlay * 64 + 63);
      }
      // The command bar is hidden while an offer box is open, since that box draws its own labels.
      if (sceneId == 10 && !hideCommandBar && modal != 5) {
         MessageBox.clipToScreen(g);
         MessageBox.drawLabels(g, "菜单", "", 16777215);
      }
   }

   public static void setTarget(int spriteIndex, int hitType) {
      targetIndex = spriteIndex;
      targetHit = hitType;
   }

   /**
    * A cue's item or zone can be used while the flag of the same id is clear.
    */
   public static boolean canSpend(int itemId) {
      return !isFlagSet(itemId);
   }

   // ------------------------------------------------------------------ flags

   public static boolean isFlagSet(int id) {
      // Ids wrap into the 256 flags: 257 maps to flag 1 and -1 to flag 255.
      return flags[id & 255];
   }

   public static void setFlag(int id) {
      flags[id & 255] = true;
   }

   public static void clearFlag(int id) {
      flags[id & 255] = false;
   }

   // ------------------------------------------------------------------ script hooks

   /**
    * Called on every pass of the script loop: field input waits this many frames after the
    * script stops, so the key that closed its last box does not act again on the field.
    */
   public static void setWaitState(int frames) {
      inputWait = frames;
   }

   /**
    * Styles 0 to 3 name the hero who speaks; other styles are narration.
    */
   public static void showDialog(String text, int style, int extra) {
      openBox(1, wrap(text, 212), style >= 0 && style < 4 ? GameData.heroNames[style] : null, true);
   }

   public static void showDialogLines(String[] lines) {
      openBox(2, lines, null, true);
      choiceCursor = 0;
   }

   /**
    * A new quest stage: its two quest texts are shown until confirmed.
    */
   public static void setQuestStage(int stage) {
      currentStage = stage;
      openBox(1, questLines(), "任务", true);
   }

   /**
    * The hero (decoded like party ids) gains the value as experience.
    */
   public static void awardExp(int hero, int value) {
      GameData.addExp(hero, value);
      openBox(1, wrap(GameData.heroNames[hero] + "获得经验" + value, 212), null, true);
   }

   /**
    * Pans the camera to the actor's sprite, then the script goes on.
    */
   public static void focusActor(int actorId) {
      for (int i = 0; i < GameResources.spriteCount; i++) {
         if (GameResources.sprites[i].getActorId() == actorId) {
            startPan(GameResources.sprites[i].posX, GameResources.sprites[i].posY, 8, true);
            return;
         }
      }
      // When no sprite has the actor, the pan targets the current screen centre. The box then
      // closes within a frame or so, and the script goes on.
      startPan(Camera.getCameraX() + 120, Camera.getCameraY() + 160, 8, true);
   }

   /**
    * Pans the camera to the centre of tile (col, row) at speed pixels a frame; with notify set the
    * script goes on when it arrives.
    */
   public static void panToTile(int col, int row, int speed, boolean notify) {
      // Tiles are 16 px, so column 3 centres at 56. A speed of 0 or less becomes 1, since a step
      // of 0 would never reach the target.
      startPan((col << 4) + 8, (row << 4) + 8, speed > 0 ? speed : 1, notify);
   }

   private static void startPan(int x, int y, int speed, boolean notify) {
      modal = 3;
      // The pan target is a camera top-left that puts the point at the centre of the 240x320
      // screen, clamped to the map.
      panX = Camera.clampX(x - 120);
      panY = Camera.clampY(y - 160);
      panStep = speed;
      boxAdvances = notify;
   }

   public static void showActor(int actorId) {
      setActorsActive(actorId, true);
   }

   public static void hideActor(int actorId) {
      setActorsActive(actorId, false);
   }

   private static void setActorsActive(int actorId, boolean active) {
      for (int i = 0; i < GameResources.spriteCount; i++) {
         if (GameResources.sprites[i].getActorId() == actorId) {
            GameResources.sprites[i].setStopped(active);
         }
      }
   }

   /**
    * Overlay n veils the field in black at alpha 64n + 63; 3 is opaque.
    */
   public static void showOverlay(int id) {
      overlay = id & 3;
   }

   public static void hideOverlay(int id) {
      if (overlay == (id & 3)) {
         overlay = -1;
      }
   }

   private static String[] questLines() {
      // A stage out of range gives no lines, so the box shows only its name.
      if (currentStage < 0 || currentStage >= Sounds.stageCount) {
         return new String[0];
      }
      // Each stage owns two texts: stage 3 uses texts 6 and 7.
      String[] first = wrap(Sounds.dialogTexts[currentStage << 1], 212);
      String[] second = wrap(Sounds.dialogTexts[(currentStage << 1) + 1], 212);
      String[] lines = new String[first.length + second.length];
      System.arraycopy(first, 0, lines, 0, first.length);
      System.arraycopy(second, 0, lines, first.length, second.length);
      return lines;
   }

   private static void openQuest() {
      GameData.deselect(airborne ? GameResources.animSpriteB : leader());
      openBox(4, questLines(), "任务", false);
   }

   // ------------------------------------------------------------------ boxes

   private static void openBox(int kind, String[] lines, String name, boolean advances) {
      modal = kind;
      boxLines = lines;
      boxName = name;
      boxAdvances = advances;
      resetKeys();
   }

   /**
    * A box the script waits on clears messageActive and resumes the script when it closes.
    */
   private static void closeBox() {
      modal = 0;
      hideCommandBar = false;
      // The flag is cleared before Sounds.advance, so a box the script opens during advance keeps
      // its own boxAdvances.
      if (boxAdvances) {
         boxAdvances = false;
         messageActive = false;
         Sounds.advance();
      }
   }

   private static void updateModal() {
      switch (modal) {
         case 1:
            if (isPressed(CONFIRM_KEYS)) {
               closeBox();
            }
            break;
         case 2:
            if (isPressed(UP_KEYS)) {
               choiceCursor = (choiceCursor + boxLines.length - 1) % boxLines.length;
            } else if (isPressed(DOWN_KEYS)) {
               choiceCursor = (choiceCursor + 1) % boxLines.length;
            } else if (isPressed(CONFIRM_KEYS)) {
               selectedChoice = choiceCursor;
               closeBox();
            }
            break;
         case 3:
            int x = Camera.getCameraX();
            int y = Camera.getCameraY();
            // Each axis moves at most panStep per frame. The clamp makes the last step land
            // exactly on the target, so the equality test ends the pan.
            x += Random.clamp(panX - x, -panStep, panStep);
            y += Random.clamp(panY - y, -panStep, panStep);
            Camera.setCamera(x, y);
            if (x == panX && y == panY) {
               closeBox();
            }
            break;
         case 4:
            // Bit 0 is '0', the key that opened the quest view, so it also closes it.
            if (isPressed(CONFIRM_KEYS | BACK_KEYS | 1)) {
               closeBox();
            }
            break;
         case 5:
            if (isPressed(CONFIRM_KEYS)) {
               answerOffer(true);
            } else if (isPressed(BACK_KEYS)) {
               answerOffer(false);
            }
            break;
      }
   }

   private static void paintModal(Graphics g) {
      switch (modal) {
         case 1:
            paintBox(g, 228);
            break;
         case 2:
            for (int i = 0; i < boxLines.length; i++) {
               boolean selected = i == choiceCursor;
               MessageBox.drawStyledBox(g, 40, 200 + i * 28, 160, 24, selected ? 0 : 2);
               MessageBox.drawText(g, boxLines[i], 120, 212 + i * 28, 3, selected ? 3085102 : 14732264);
            }
            break;
         case 4:
            MessageBox.drawTarget(g);
            paintBox(g, 228);
            break;
         case 5:
            MessageBox.drawFramedPanel(g, 20, 100, 200, 120, 0);
            paintLines(g, boxLines, 112, 3085102);
            MessageBox.drawLabels(g, "确定", "返回", 16777215);
            break;
      }
   }

   private static void paintBox(Graphics g, int top) {
      // The panel runs from top to 4 px above the screen bottom: with top 228 its height is 88.
      MessageBox.drawFramedPanel(g, 4, top, 232, 320 - top - 4, 0);
      if (boxName != null) {
         MessageBox.drawStyledBox(g, 8, top - 22, 80, 24, 2);
         MessageBox.drawText(g, boxName, 48, top - 10, 3, 14732264);
      }
      // At most five lines fit the box; any further lines are not drawn.
      for (int i = 0; i < boxLines.length && i < 5; i++) {
         MessageBox.drawText(g, boxLines[i], 14, top + 8 + i * Layout.lineSpacing, 20, 3085102);
      }
   }

   private static void paintLines(Graphics g, String[] lines, int top, int color) {
      for (int i = 0; i < lines.length; i++) {
         MessageBox.drawText(g, lines[i], 120, top + i * Layout.lineSpacing, 17, color);
      }
   }

   /**
    * Breaks text into lines no wider than width pixels in the game font.
    */
   private static String[] wrap(String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      // Each line takes at least one character, so a character wider than width still advances.
      // Empty text gives no lines.
      while (start < text.length()) {
         int end = start + 1;
         // end + 1 - start is the length of the line with the next character added.
         while (end < text.length() && Layout.defaultFont.substringWidth(text, start, end + 1 - start) <= width) {
            end++;
         }
         lines.addElement(text.substring(start, end));
         start = end;
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   // ------------------------------------------------------------------ offers

   /**
    * Opens paid offer id as a box over the caller, which is not updated while it is open. Every
    * caller goes back to where it was once the offer is answered.
    */
   public static void openDialog(int id, boolean returnToCaller) {
      offerId = id;
      openBox(5, wrap(offerText(id), 180), null, false);
   }

   private static String offerText(int id) {
      switch (id) {
         case -2:
            return Layout.getTip(22);
         case -3:
            return Layout.getTip(4);
         case -6:
            return "金币不足，购买10000金币";
         case -7:
            return Layout.getTip(21);
         case -8:
            return Layout.getTip(23);
         case -9:
            return Layout.getTip(1);
         default:
            return Layout.getTip(18);
      }
   }

   /**
    * Accepting asks the billing service; an unpaid answer takes the declined path.
    */
   private static void answerOffer(boolean accept) {
      // The box closes first, so the caller resumes on the next frame whatever the answer.
      modal = 0;
      BattleScreen battle = Midlet.instance.activeScreen;
      // Billing.pay is asked only when the offer is accepted.
      if (accept && Billing.pay(offerId)) {
         switch (offerId) {
            case -2:
               battle.startRound();
               break;
            case -3:
               setFlag(7);
               break;
            case -6:
               GameData.addFunds(10000);
               break;
            case -7:
               battle.finishBattle();
               break;
            case -8:
               setFlag(11);
               break;
            case -9:
               setFlag(12);
               break;
            case -10:
               setFlag(4);
               break;
         }
         MessageBox.showMessage("购买成功", 3085102);
         return;
      }
      if (accept) {
         MessageBox.showMessage("购买失败", 16711680);
      }
      // Offer -10 paid sets flag 4; declined or unpaid, it recruits the dead unit.
      if (offerId == -10) {
         battle.recruitDeadUnit();
      }
   }

   // ------------------------------------------------------------------ menu

   /**
    * Starts the time the shop shows a bought item.
    */
   public static void closeMenu() {
      // 20 frames is about one second. The timer counts down only while no message is visible.
      menuTimer = 20;
   }

   public static boolean timerDone() {
      return menuTimer == 0;
   }

   // ------------------------------------------------------------------ battle rewards

   private static void showReward(String text, short[] glyphs) {
      rewardText = text;
      rewardGlyphs = glyphs;
      rewardTick = 0;
   }

   /**
    * The reward panel opens over four frames; the next step can be confirmed once it is open.
    */
   public static void drawOverlay(Graphics g) {
      if (rewardText == null) {
         return;
      }
      if (rewardTick < 4) {
         rewardTick++;
      }
      // The panel grows 50 px a frame around x = 120: at tick 2 it starts at 70 and is 100 wide,
      // and when open it is 200 wide.
      MessageBox.drawFramedPanel(g, 120 - rewardTick * 25, 140, rewardTick * 50, 40, 2);
      if (rewardTick == 4) {
         // Text and glyphs are centred together, each glyph counting 12 px. The text is
         // left-anchored at the left edge (anchor 6 is VCENTER | LEFT). The glyphs are
         // right-anchored at the right edge (10 is VCENTER | RIGHT).
         int width = Layout.defaultFont.stringWidth(rewardText) + (rewardGlyphs == null ? 0 : rewardGlyphs.length * 12);
         MessageBox.drawText(g, rewardText, 120 - (width >> 1), 160, 6, 14732264);
         if (rewardGlyphs != null) {
            MessageBox.drawPixelString(g, rewardGlyphs, 120 + (width >> 1), 160, 14732264, 10);
         }
      }
   }

   public static boolean canConfirm() {
      return rewardText == null || rewardTick == 4;
   }

   public static void applyLevelUp(int hero, int exp) {
      GameData.addExp(hero, exp);
      showReward(GameData.heroNames[hero] + "获得经验" + exp, null);
   }

   /**
    * Shown once per level gained; applyLevelUp has already raised the level and stats.
    */
   public static void applyStatGain(int hero, int level) {
      showReward(GameData.heroNames[hero] + "升到" + level + "级", null);
   }

   public static void showLearnedSkill(int hero, int skillId) {
      showReward(GameData.heroNames[hero] + "学会" + GameData.skillNames[skillId], null);
   }

   public static void awardGold(int gold) {
      GameData.addFunds(gold);
      showReward("获得金币" + gold, null);
   }

   /**
    * A boss leaves a piece of the 20000-gold set of the shop list: entries 5 and on. It comes in
    * the same step as the gold, so the panel shows both.
    */
   public static void awardRelic(int id) {
      // addItem replaces rewardText through showReward, so the gold text is kept first and joined
      // back in front; the panel reopens from tick 0.
      String gold = rewardText;
      addItem(GameData.shopItems[5 + id][0], 1, true);
      rewardText = gold + "，" + rewardText;
   }

   public static void addItem(int code, int count, boolean appraised) {
      GameData.addItemById(code, count, appraised);
      // An item code holds category and index: 305 is itemDataRaw[3][5].
      showReward("获得", GameData.itemDataRaw[code / 100][code % 100]);
   }

   // ------------------------------------------------------------------ saves

   private static String slotName(int slot) {
      // Slot 0 is "sup_l1" and slot 1 is "sup_l2".
      return "sup_l" + (slot + 1);
   }

   /**
    * The save page writes the slot of the given store name and reports whether it worked.
    */
   public static boolean saveTo(String store) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         Sprite mover = airborne ? GameResources.animSpriteB : leader();
         // These five ints open the record and are what readSaveRows shows per slot. saveTo and
         // load must keep the same field order.
         int[] row = {levelId, currentStage, mover.posX, mover.posY, GameData.heroLevels[0]};
         for (int i = 0; i < row.length; i++) {
            out.writeInt(row[i]);
         }
         out.writeByte(facing);
         out.writeInt(stateParam);
         for (int i = 0; i < flags.length; i++) {
            out.writeBoolean(flags[i]);
         }
         out.writeBoolean(airborne);
         out.writeByte(GameResources.musicMode);
         for (int i = 0; i < 4; i++) {
            out.writeByte(GameData.heroLevels[i]);
            out.writeInt(GameData.heroExps[i]);
            out.writeByte(GameData.partyIds[i]);
         }
         out.writeByte(GameData.partyLast);
         out.writeInt(GameData.getFunds());
         for (int i = 0; i < 3; i++) {
            out.writeShort(GameData.minStats[i][2]);
            out.writeShort(GameData.minStats[i][3]);
            writeShorts(out, GameData.equipSlots[i][0]);
            writeShorts(out, GameData.equipSlots[i][1]);
         }
         for (int i = 0; i < GameData.itemSlots.length; i++) {
            writeShorts(out, GameData.itemSlots[i]);
         }
         for (int i = 0; i < GameData.skillUsage.length; i++) {
            out.writeInt(GameData.skillUsage[i][0]);
            out.writeInt(GameData.skillUsage[i][1]);
         }
         byte[] data = bytes.toByteArray();
         RecordStore records = RecordStore.openRecordStore(store, true);
         // Each store holds one record. In a new store the first record added gets id 1, which
         // setRecord and getRecord use.
         if (records.getNumRecords() == 0) {
            records.addRecord(data, 0, data.length);
         } else {
            records.setRecord(1, data, 0, data.length);
         }
         records.closeRecordStore();
         // Refreshes the slot rows so the save page shows the new data.
         readSaveRows();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static void writeShorts(DataOutputStream out, short[] values) throws java.io.IOException {
      for (int i = 0; i < values.length; i++) {
         out.writeShort(values[i]);
      }
   }

   private static void readShorts(DataInputStream in, short[] values) throws java.io.IOException {
      for (int i = 0; i < values.length; i++) {
         values[i] = in.readShort();
      }
   }

   /**
    * '*' saves like the save page, behind the same offer.
    */
   private static void quickSave() {
      GameData.deselect(airborne ? GameResources.animSpriteB : leader());
      // Flag 7 is set once offer -3 is paid; until then '*' opens that offer instead of saving.
      if (saveExists && !isFlagSet(7)) {
         openDialog(-3, true);
      } else if (saveTo(slotName(saveSlot))) {
         MessageBox.showMessage("保存成功", 3085102);
      } else {
         MessageBox.showMessage("保存失败", 16711680);
      }
   }

   private static DataInputStream openSave(String store) throws Exception {
      RecordStore records = RecordStore.openRecordStore(store, false);
      byte[] data = records.getRecord(1);
      records.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
   }

   private static void readSaveRows() {
      for (int slot = 0; slot < levelRows.length; slot++) {
         // A slot stays all -1 when its store is missing or too short to read.
         for (int i = 0; i < 5; i++) {
            levelRows[slot][i] = -1;
         }
         try {
            DataInputStream in = openSave(slotName(slot));
            for (int i = 0; i < 5; i++) {
               levelRows[slot][i] = in.readInt();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Continue: stats are rebuilt by initStats, the saved arrays put back, then prepareGame
    * reapplies level growth before the level loads at the saved spot.
    */
   private static boolean load(String store) {
      try {
         DataInputStream in = openSave(store);
         levelId = in.readInt();
         currentStage = in.readInt();
         GameData.cursorX = in.readInt();
         GameData.cursorY = in.readInt();
         // The leader level is only for the save page; the hero levels are read below.
         in.readInt();
         GameData.cursorFrame = in.readByte();
         stateParam = in.readInt();
         for (int i = 0; i < flags.length; i++) {
            flags[i] = in.readBoolean();
         }
         // resetSession clears airborne, so it runs before the saved carpet state is read.
         resetSession();
         airborne = in.readBoolean();
         syncCarpet();
         GameResources.musicMode = in.readByte();
         // initStats runs before the saved arrays are read back, so it does not overwrite them.
         GameData.initStats();
         for (int i = 0; i < 4; i++) {
            GameData.heroLevels[i] = in.readByte();
            GameData.heroExps[i] = in.readInt();
            GameData.partyIds[i] = in.readByte();
         }
         GameData.partyLast = in.readByte();
         GameData.setFunds(in.readInt());
         for (int i = 0; i < 3; i++) {
            GameData.minStats[i][2] = in.readShort();
            GameData.minStats[i][3] = in.readShort();
            readShorts(in, GameData.equipSlots[i][0]);
            readShorts(in, GameData.equipSlots[i][1]);
         }
         for (int i = 0; i < GameData.itemSlots.length; i++) {
            readShorts(in, GameData.itemSlots[i]);
         }
         for (int i = 0; i < GameData.skillUsage.length; i++) {
            GameData.skillUsage[i][0] = in.readInt();
            GameData.skillUsage[i][1] = in.readInt();
         }
         startingNewGame = false;
         loadingSave = true;
         GameData.prepareGame();
         changeScene(7);
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
