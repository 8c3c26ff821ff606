/*
 * Drives each paid offer through the real game via Game's reflection helpers: a test reaches the
 * trigger (a lost or won battle, a menu entry, a refused purchase or equip), sets Billing's paid
 * answer, confirms the offer box and checks what the declined or accepted path leaves behind. Most
 * tests run unpaid then paid in one loop, so the second pass starts from the state the first left;
 * the battle tests call battleMenu again for a fresh game. The emulator keeps running across
 * tests, so the paid answer is reset after each one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The paid offers: each opens as a modal box where it is triggered, the unpaid billing stand-in
 * sends it down its declined path, and only a paid answer set by the test takes the accepted one.
 */
public class OfferTest {
   /**
    * Runs even when a test fails, so a paid answer set through the static setPaid call never
    * carries into later tests in the same JVM.
    */
   @After
   public void unpaid() throws Exception {
      Game.call("Billing", "setPaid", false);
   }

   /**
    * The MIDlet's current screen; during a fight this is the battle screen whose state and
    * enemyStats the tests read and change.
    */
   private static Object battle() throws Exception {
      return Game.of(Game.get("Midlet", "instance"), "activeScreen");
   }

   /**
    * Battle phases as these tests use them: 0 before the first menu, 1 at an ally's action menu,
    * 11 after an instant win, 12 where the defeat offer holds the battle.
    */
   private static int state() throws Exception {
      return Game.intOf(battle(), "state");
   }

   private static boolean flag(int id) throws Exception {
      return (Boolean) Game.call("GameState", "isFlagSet", id);
   }

   /** A scripted battle against one preset enemy, up to the first ally's action menu. */
   private static void battleMenu() throws Exception {
      Game.newGame();
      // Both values are set before changeScene(7) so they are in place when the transition builds
      // the fight; scene 8 is the battle itself.
      Game.set("GameState", "battleStarting", true);
      Game.set("BattleScreen", "presetEnemyCount", (byte) 1);
      Game.call("GameState", "changeScene", 7);
      Game.waitScene(8);
      // Waits up to 40 rounds of two frames for state 0; the FIRE after it opens the first ally's
      // action menu.
      for (int i = 0; i < 40 && state() != 0; i++) {
         Game.waitFrames(2);
      }
      Game.press(Game.FIRE);
      assertEquals(1, state());
   }

   /** Confirms through the battle's choices until the offer opens. */
   private static void fightUntilOffer() throws Exception {
      // Stops as soon as any modal opens, or after 60 rounds. FIRE is pressed only in phases that
      // wait for a confirm; in any other phase the battle is animating, so two frames are let run
      // instead.
      for (int i = 0; i < 60 && Game.getInt("GameState", "modal") == 0; i++) {
         int s = state();
         if (s == 0 || s == 1 || s == 2 || s == 11 || s == 12) {
            Game.press(Game.FIRE);
         } else {
            Game.waitFrames(2);
         }
      }
   }

   /** The open offer, answered by confirm: the stand-in's answer decides. */
   private static void accept(int offer) throws Exception {
      // One FIRE answers the offer and closes the modal; the four frames let the resulting message
      // box finish opening so the second FIRE can close it.
      assertEquals(5, Game.getInt("GameState", "modal"));
      assertEquals(offer, Game.getInt("GameState", "offerId"));
      Game.press(Game.FIRE);
      assertEquals(0, Game.getInt("GameState", "modal"));
      Game.waitFrames(4);
      Game.press(Game.FIRE);
   }

   /**
    * Downs pick the menu entry: 1 is equipment, 3 the shop, 4 the system page, as the tests below
    * use them.
    */
   private static void openMenuItem(int downs) throws Exception {
      Game.press(Game.SOFT_LEFT);
      for (int i = 0; i < downs; i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
   }

   @Test
   public void defeatOfferDeclinedEndsTheGameAndPaidRevivesTheParty() throws Exception {
      for (boolean paid : new boolean[] {false, true}) {
         battleMenu();
         short[][] stats = (short[][]) Game.get("GameData", "minStats");
         // Stat 2 is current HP: leader at 1, the other two heroes at 0, so the fight ends in
         // defeat and the -2 offer opens.
         stats[0][2] = 1;
         stats[1][2] = 0;
         stats[2][2] = 0;
         fightUntilOffer();
         // The offer holds the battle: nothing under it moves on to game over.
         Game.waitFrames(20);
         assertEquals(12, state());
         Game.call("Billing", "setPaid", paid);
         accept(-2);
         // A paid revival shows as hero 0 at level 2 with current HP equal to its maximum.
         if (paid) {
            assertEquals(8, Game.getInt("GameState", "sceneId"));
            assertEquals(2, ((byte[]) Game.get("GameData", "heroLevels"))[0]);
            assertEquals(stats[0][2], ((short[][]) Game.get("GameData", "finalStats"))[0][2]);
         } else {
            Game.waitScene(13);
         }
      }
   }

   @Test
   public void instantWinOfferDeclinedReturnsToTheActionsAndPaidWins() throws Exception {
      battleMenu();
      // LEFT selects the instant-win action; declining returns to state 1, so the same FIRE
      // retries it once paid and the battle reaches state 11.
      Game.press(Game.LEFT);
      Game.press(Game.FIRE);
      accept(-7);
      assertEquals(1, state());
      Game.call("Billing", "setPaid", true);
      Game.press(Game.FIRE);
      accept(-7);
      assertEquals(11, state());
   }

   @Test
   public void levelCapOfferDeclinedPaysOnWithoutTheLevelAndPaidLiftsTheCap() throws Exception {
      for (boolean paid : new boolean[] {false, true}) {
         battleMenu();
         // Hero 0 goes from level 1 to 30, with experience one short of expForLevel(30); the
         // enemy's stat 2 is cut to 1 and restoreUnit applied, so the first attack wins and the
         // reward meets the level cap.
         Game.call("GameData", "addLevels", 0, 29);
         ((int[]) Game.get("GameData", "heroExps"))[0] = (Integer) Game.call("GameData", "expForLevel", 30) - 1;
         ((int[][]) Game.of(battle(), "enemyStats"))[0][2] = 1;
         Game.call(battle(), "restoreUnit", 0, false);
         Game.press(Game.FIRE);
         fightUntilOffer();
         assertTrue(Game.getBool("GameState", "canRetreat"));
         Game.call("Billing", "setPaid", paid);
         accept(-10);
         assertEquals(paid, flag(4));
         // Confirms through the result screens, at most 30 presses, until scene 8 is left.
         for (int i = 0; i < 30 && Game.getInt("GameState", "sceneId") == 8; i++) {
            Game.press(Game.FIRE);
         }
         assertEquals(paid ? 31 : 30, ((byte[]) Game.get("GameData", "heroLevels"))[0]);
      }
   }

   @Test
   public void shopOfferDeclinedStaysInTheMenuAndPaidOpensTheShop() throws Exception {
      Game.newGame();
      openMenuItem(3);
      accept(-9);
      // Declined: flag 12 stays clear and the menu stays on the shop entry in mode 0.
      assertFalse(flag(12));
      assertEquals(3, Game.getInt("MenuScreen", "cursorIndex"));
      assertEquals(0, Game.getInt("MenuScreen", "menuMode"));
      // A second try offers again; backing out never asks to pay.
      Game.call("Billing", "setPaid", true);
      // With paid set, FIRE reopens the offer but SOFT_RIGHT leaves it unanswered; flag 12 is
      // still clear, so only an accepted offer sets it.
      Game.press(Game.FIRE);
      Game.press(Game.SOFT_RIGHT);
      assertFalse(flag(12));
      Game.press(Game.FIRE);
      accept(-9);
      assertTrue(flag(12));
      Game.press(Game.FIRE);
      assertEquals(1, Game.getInt("MenuScreen", "menuMode"));
   }

   @Test
   public void systemSaveOfferDeclinedKeepsTheListAndPaidOpensTheSavePage() throws Exception {
      Game.newGame();
      openMenuItem(4);
      Game.press(Game.FIRE);
      // The offer is modal: the list under it does not move.
      Game.press(Game.DOWN);
      accept(-3);
      // itemCursor 0 shows the DOWN pressed while the offer was open was ignored.
      assertEquals(1, Game.getInt("MenuScreen", "subState"));
      assertEquals(0, Game.getInt("MenuScreen", "itemCursor"));
      assertFalse(flag(7));
      Game.call("Billing", "setPaid", true);
      Game.press(Game.FIRE);
      accept(-3);
      assertTrue(flag(7));
      Game.press(Game.FIRE);
      assertEquals(2, Game.getInt("MenuScreen", "subState"));
   }

   @Test
   public void goldOfferDeclinedKeepsTheFundsAndPaidAddsGold() throws Exception {
      Game.newGame();
      // Flag 12 lets the shop open without its -9 offer; zero funds make every purchase fail.
      Game.call("GameState", "setFlag", 12);
      Game.call("GameData", "setFunds", 0);
      openMenuItem(3);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      // Each pass buys again: closing the refusal box opens the gold offer -6; paid sets funds to
      // 10000 from 0, declined leaves 0, and both return to subState 1.
      for (boolean paid : new boolean[] {false, true}) {
         Game.press(Game.FIRE);
         Game.press(Game.FIRE);
         assertEquals("金币不足", Game.get("MessageBox", "messageText"));
         Game.waitFrames(4);
         Game.press(Game.FIRE);
         Game.call("Billing", "setPaid", paid);
         accept(-6);
         assertEquals(paid ? 10000 : 0, Game.call("GameData", "getFunds"));
         assertEquals(1, Game.getInt("MenuScreen", "subState"));
      }
   }

   @Test
   public void equipLevelOfferDeclinedLeavesTheGearAndPaidLiftsTheLimit() throws Exception {
      Game.newGame();
      // A level-3 weapon of hero 0 in the bag
      Game.call("GameData", "addItem", (byte) 0, (byte) 12, 1, true);
      openMenuItem(1);
      Game.press(Game.FIRE);
      // The equip is refused until flag 11 is set by the paid offer; weapon 63 stays worn through
      // both passes, and only the last FIRE puts piece 12 in the slot.
      for (boolean paid : new boolean[] {false, true}) {
         Game.press(Game.FIRE);
         assertEquals("等级不足", Game.get("MessageBox", "messageText"));
         Game.waitFrames(4);
         Game.press(Game.FIRE);
         Game.call("Billing", "setPaid", paid);
         accept(-8);
         assertEquals(paid, flag(11));
         assertEquals(63, ((short[][][]) Game.get("GameData", "equipSlots"))[0][0][0]);
      }
      Game.press(Game.FIRE);
      assertEquals(12, ((short[][][]) Game.get("GameData", "equipSlots"))[0][0][0]);
   }
}
