/*
 * Tests saving at the booth, saving with '*', and Continue on the title, all driven through the
 * Game harness with key presses and frame waits. state() joins every saved field and the leader's
 * position into one string, so a save and a later Continue can be compared as text. The tests
 * share static game state, so each one starts with newGame or deleteSaves. The paid test resets
 * Billing in finally so that later tests see unpaid answers again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Saving at the phone booth and with '*', and Continue on the title.
 */
public class SaveTest {
   /**
    * Each entry is a class and a field joined by one dot; state() splits it there to read the
    * field.
    */
   private static final String[] SAVED = {"GameData.heroLevels", "GameData.heroExps", "GameData.partyIds",
         "GameData.partyLast", "GameData.funds", "GameData.minStats", "GameData.finalStats", "GameData.equipSlots",
         "GameData.itemSlots", "GameData.skillUsage", "GameState.levelId", "GameState.currentStage",
         "GameState.flags", "GameState.airborne", "GameState.facing", "GameResources.musicMode"};

   /** Everything a save holds, with the leader's spot, as one comparable text. */
   private static String state() throws Exception {
      StringBuilder text = new StringBuilder();
      for (String name : SAVED) {
         String[] part = name.split("\\.");
         // Wrapping the value in a one-element Object array makes deepToString print nested arrays
         // such as short[][] by content, so {{1,2}} prints as [[[1, 2]]] and equal saves give
         // equal text.
         text.append(name).append('=').append(Arrays.deepToString(new Object[] {Game.get(part[0], part[1])})).append('\n');
      }
      Object leader = Game.sprite(0);
      return text.append(Game.intOf(leader, "posX")).append(',').append(Game.intOf(leader, "posY")).toString();
   }

   private static void deleteSaves() throws Exception {
      // A store that does not exist throws, and that is ignored, so this works whether or not
      // anything was saved.
      for (String store : new String[] {"sup_l1", "sup_l2"}) {
         try {
            Game.call("javax.microedition.rms.RecordStore", "deleteRecordStore", store);
         } catch (Exception e) {
         }
      }
      Game.call("GameState", "readSaveRows");
   }

   private static void continueGame() throws Exception {
      Game.toTitle();
      // The cursor is set to 0 first, so DOWN always lands on the second entry whatever the title
      // last showed.
      Game.set("GameState", "titleCursor", 0);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
   }

   /**
    * Checks that a box is open with exactly this text, then closes it with FIRE so the next step
    * starts without it.
    */
   private static void assertMessage(String text) throws Exception {
      assertTrue(Game.getBool("MessageBox", "messageVisible"));
      assertEquals(text, Game.get("MessageBox", "messageText"));
      Game.waitFrames(4);
      Game.press(Game.FIRE);
   }

   @Test
   public void boothSaveThenContinueRestoresTheGame() throws Exception {
      Game.newGame();
      // A game that has moved on: levels and stats, funds, a wound, a bought item, a used skill,
      // a flag and the music level.
      Game.call("GameData", "addLevels", 0, 4);
      Game.call("GameData", "addExp", 1, 200);
      Game.call("GameData", "setFunds", 4321);
      ((short[][]) Game.get("GameData", "minStats"))[2][2] = 9;
      Game.call("GameData", "addItem", (byte) 0, (byte) 12, 1, true);
      ((int[][]) Game.get("GameData", "skillUsage"))[1][0] = 3;
      Game.call("GameState", "setFlag", 50);
      Game.set("GameResources", "musicMode", (byte) 3);
      // Walk to the booth and talk to it: it opens the save page, where confirm saves slot 1.
      Game.hold(Game.UP, 6);
      Game.hold(Game.RIGHT, 16);
      Game.press(Game.FIRE);
      assertEquals(11, Game.getInt("GameState", "sceneId"));
      // The snapshot is taken before confirming, because the confirm saves the game as it stands
      // here.
      String saved = state();
      Game.press(Game.FIRE);
      assertEquals(37, Game.getInt("MenuScreen", "labelIndex"));
      Game.press(Game.FIRE);
      assertEquals(10, Game.getInt("GameState", "sceneId"));
      // Play on, then Continue puts it all back on the same spot of the same level.
      Game.hold(Game.LEFT, 8);
      Game.call("GameData", "addLevels", 0, 2);
      Game.call("GameData", "setFunds", 0);
      Game.call("GameState", "clearFlag", 50);
      // Shows that playing on changed the snapshot, so the final equality proves Continue restored
      // the save rather than that nothing moved.
      assertNotEquals(saved, state());
      continueGame();
      Game.waitScene(10);
      assertEquals(saved, state());
      assertEquals(10, Game.getInt("GameState", "sceneId"));
   }

   @Test
   public void continueWithoutASaveSaysSoAndStaysOnTheTitle() throws Exception {
      deleteSaves();
      continueGame();
      Game.waitFrames(5);
      // Five frames on, the title is still showing because there was nothing to load.
      assertEquals(0, Game.getInt("GameState", "sceneId"));
      assertMessage("没有存档");
      assertEquals(0, Game.getInt("GameState", "sceneId"));
   }

   @Test
   public void starSaveIsAnOfferTheUnpaidStandInDeclines() throws Exception {
      Game.newGame();
      deleteSaves();
      Game.press(Game.STAR);
      assertEquals(-3, Game.getInt("GameState", "offerId"));
      Game.press(Game.FIRE);
      assertMessage("购买失败");
      // Flag 7 unset and row 0 still -1 mean the declined offer wrote nothing.
      assertFalse((Boolean) Game.call("GameState", "isFlagSet", 7));
      assertEquals(-1, ((int[][]) Game.get("GameState", "levelRows"))[0][0]);
      // Nothing passed the gate: '*' offers again.
      Game.press(Game.STAR);
      assertEquals(5, Game.getInt("GameState", "modal"));
      Game.press(Game.SOFT_RIGHT);
      assertEquals(0, Game.getInt("GameState", "modal"));
   }

   @Test
   public void starSavesOnceTheOfferIsPaid() throws Exception {
      Game.newGame();
      deleteSaves();
      // setPaid changes Billing's static answer for every later caller, hence the reset in
      // finally.
      Game.call("Billing", "setPaid", true);
      try {
         Game.press(Game.STAR);
         Game.press(Game.FIRE);
         assertMessage("购买成功");
         assertTrue((Boolean) Game.call("GameState", "isFlagSet", 7));
         Game.hold(Game.LEFT, 5);
         Game.press(Game.STAR);
         assertMessage("保存成功");
         Object leader = Game.sprite(0);
         // Arrays.toString gives a readable failure; the row holds 0, 1, the leader's x and y, and
         // 1.
         assertEquals(Arrays.toString(new int[] {0, 1, Game.intOf(leader, "posX"), Game.intOf(leader, "posY"), 1}),
               Arrays.toString(((int[][]) Game.get("GameState", "levelRows"))[0]));
      } finally {
         Game.call("Billing", "setPaid", false);
      }
   }
}
