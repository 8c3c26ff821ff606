import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Confirm next to people and objects, the script hooks their events run, and the doors between
 * level 0 and level 1.
 */
public class EventTest {
   private static int scene() throws Exception {
      return Game.getInt("GameState", "sceneId");
   }

   private static int modal() throws Exception {
      return Game.getInt("GameState", "modal");
   }

   private static String box() throws Exception {
      // Lines are joined with no separator, so a startsWith check may span a line break.
      return String.join("", (String[]) Game.get("GameState", "boxLines"));
   }

   /** Walks left into the person or object standing at (x, y) and confirms. */
   private static void confirmAt(int x, int y) throws Exception {
      // Placed 20 pixels right of the target, the party walks left at most 8 frames until someone
      // is in reach.
      Game.placeParty(x + 20, y);
      Game.holdUntil(Game.LEFT, 8, () -> Game.getInt("GameState", "targetIndex") >= 0);
      Game.press(Game.FIRE);
   }

   /** Confirms box after box until the field has control again. */
   private static void confirmToField() throws Exception {
      // 20 confirms at most; control is back only with the field shown (scene 10) and no modal.
      for (int i = 0; i < 20 && !(scene() == 10 && modal() == 0); i++) {
         Game.press(Game.FIRE);
      }
      assertEquals(0, modal());
   }

   /** Takes door A at the top of level 0 into level 1. */
   private static void toLevelOne() throws Exception {
      Game.placeParty(160, 40);
      // Scene 7 is the passage between levels; the party lands in the field, scene 10, and 12
      // frames pass before the next key.
      assertTrue(Game.holdUntil(Game.UP, 20, () -> scene() == 7));
      Game.waitScene(10);
      Game.waitFrames(12);
      assertEquals(1, Game.getInt("GameState", "levelId"));
   }

   /** Talks to the villager and takes the given answer of his two-way choice. */
   private static void answerVillager(int choice) throws Exception {
      Game.newGame();
      confirmAt(104, 140);
      Game.press(Game.FIRE);
      // Modal 2 is the two-way choice after the first text.
      assertEquals(2, modal());
      if (choice == 1) {
         Game.press(Game.DOWN);
      }
      confirmToField();
   }

   @Test
   public void confirmNextToThePersonRunsHisEvent() throws Exception {
      Game.newGame();
      confirmAt(104, 140);
      assertEquals(10, Game.getInt("GameState", "triggerId"));
      assertEquals(1, modal());
      assertTrue(box().startsWith("Villager: Strange lights"));
      assertTrue(Game.getBool("GameState", "messageActive"));
      Game.press(Game.FIRE);
      // The text closed: the script went on to the two-way choice.
      assertEquals(2, modal());
      assertFalse(Game.getBool("GameState", "messageActive"));
      confirmToField();
      // His event moved the quest on: stage 2 and its target, the east gate.
      assertEquals(2, Game.getInt("GameState", "currentStage"));
      assertEquals(304, Game.getInt("MessageBox", "targetX"));
   }

   @Test
   public void theTwoAnswersJumpToDifferentOutcomes() throws Exception {
      // The first answer gives the leader 100 experience, enough for a level.
      answerVillager(0);
      assertTrue(((byte[]) Game.get("GameData", "heroLevels"))[0] > 1);
      assertFalse((Boolean) Game.call("GameState", "isFlagSet", 21));
      answerVillager(1);
      assertEquals(1, ((byte[]) Game.get("GameData", "heroLevels"))[0]);
      assertEquals(0, ((int[]) Game.get("GameData", "heroExps"))[0]);
      // The second answer sets flag 21 instead of giving experience.
      assertTrue((Boolean) Game.call("GameState", "isFlagSet", 21));
   }

   @Test
   public void theChestGivesItsGoldOnce() throws Exception {
      Game.newGame();
      int funds = (Integer) Game.call("GameData", "getFunds");
      confirmAt(56, 60);
      assertTrue((Boolean) Game.call("GameState", "isFlagSet", 20));
      assertEquals(funds + 300, Game.call("GameData", "getFunds"));
      // Sprite 6, the chest, is off once opened.
      assertFalse((Boolean) Game.call(Game.sprite(6), "isActive"));
      Game.waitFrames(4);
      // Confirming again at the same spot finds no chest, so the funds stay.
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      assertEquals(funds + 300, Game.call("GameData", "getFunds"));
   }

   @Test
   public void doorsLeadBothWaysWithATipOnTheWay() throws Exception {
      Game.newGame();
      Game.placeParty(160, 40);
      assertTrue(Game.holdUntil(Game.UP, 20, () -> scene() == 7));
      // The tip shown on the way must be one of the 25 the layout holds, 0 to 24.
      String tip = String.join("", (String[]) Game.get("GameState", "tipLines"));
      boolean known = false;
      for (int i = 0; i <= 24; i++) {
         known |= tip.equals(Game.call("Layout", "getTip", i));
      }
      assertTrue(tip, known);
      Game.waitScene(10);
      assertEquals(1, Game.getInt("GameState", "levelId"));
      assertEquals("1m", Game.get("Camera", "mapName"));
      assertEquals(144, Game.intOf(Game.sprite(0), "posX"));
      assertEquals(348, Game.intOf(Game.sprite(0), "posY"));
      Game.waitFrames(12);
      // With flag 21 set the load of level 0 puts the villager by the east gate (checkFlag).
      Game.call("GameState", "setFlag", 21);
      // Placed below the arrival point, so walking down takes the door back.
      Game.placeParty(144, 360);
      assertTrue(Game.holdUntil(Game.DOWN, 20, () -> scene() == 7));
      Game.waitScene(10);
      assertEquals(0, Game.getInt("GameState", "levelId"));
      // Back in level 0 just under door A, at (160, 44).
      assertEquals(160, Game.intOf(Game.sprite(0), "posX"));
      assertEquals(44, Game.intOf(Game.sprite(0), "posY"));
      // The villager, sprite 4, now stands at the east gate.
      assertEquals(280, Game.intOf(Game.sprite(4), "posX"));
   }

   @Test
   public void theEastDoorOpensFromItsStageOn() throws Exception {
      Game.newGame();
      // Stage 1: below the door's stage 2 the script after its marker runs instead.
      Game.placeParty(290, 288);
      assertTrue(Game.holdUntil(Game.RIGHT, 20, () -> modal() == 1));
      assertTrue(box().startsWith("The east gate is barred"));
      // Level stays 0: the barred gate runs its text, not the move.
      confirmToField();
      assertEquals(0, Game.getInt("GameState", "levelId"));
      Game.set("GameState", "currentStage", 2);
      Game.waitFrames(12);
      // The party still stands at the gate; with stage 2 the same walk goes through.
      assertTrue(Game.holdUntil(Game.RIGHT, 20, () -> scene() == 7));
      Game.waitScene(10);
      assertEquals(1, Game.getInt("GameState", "levelId"));
      assertEquals(232, Game.intOf(Game.sprite(0), "posX"));
   }

   @Test
   public void theKeeperRunsTheOtherScriptHooks() throws Exception {
      Game.newGame();
      Game.call("GameState", "setFlag", 20);
      Game.call("GameState", "setFlag", 21);
      toLevelOne();
      // Kept before the talk to check that the keeper's script hides and shows sprite 5.
      Object sage = Game.sprite(5);
      confirmAt(88, 140);
      assertTrue(box().startsWith("Keeper: Watch my friend"));
      Game.press(Game.FIRE);
      // hideActor, a 10-frame wait, showActor, then the black veil under the next text
      assertFalse((Boolean) Game.call(sage, "isActive"));
      Game.waitFrames(12);
      assertTrue((Boolean) Game.call(sage, "isActive"));
      assertEquals(0, Game.getInt("GameState", "overlay"));
      assertEquals(1, modal());
      Game.press(Game.FIRE);
      assertEquals(-1, Game.getInt("GameState", "overlay"));
      // panToTile pans to tile (9,2), focusActor to the sage, then back to the leader.
      assertEquals(3, modal());
      // Waits up to 200 frames for the camera moves to end and the next text (modal 1) to open.
      for (int i = 0; i < 200 && modal() != 1; i++) {
         Game.waitFrames(1);
      }
      // checkCondition: flag 20 is set, so the keeper speaks of the chest.
      assertTrue(box(), box().startsWith("Keeper: I see you opened"));
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      // checkSwitch: flag 21 is set, so the script goes on past it and clears it.
      assertTrue(box().startsWith("Keeper: The villager told you"));
      assertEquals(2, Game.getInt("GameState", "stateParam"));
      confirmToField();
      assertFalse((Boolean) Game.call("GameState", "isFlagSet", 21));
      // setWaitState: the field waits a few frames before it takes keys again.
      assertTrue(Game.getInt("GameState", "inputWait") > 0);
   }

   @Test
   public void walkingIntoTheDriftingLightRunsItsCueOnce() throws Exception {
      Game.newGame();
      Object light = Game.sprite(9);
      Game.placeParty(Game.intOf(light, "posX") + 40, Game.intOf(light, "posY"));
      // Touching the light opens its text without a confirm, in scene 9.
      assertTrue(Game.holdUntil(Game.LEFT, 40, () -> modal() == 1));
      assertEquals(9, scene());
      assertTrue(box().startsWith("A pale blue light"));
      confirmToField();
      assertTrue((Boolean) Game.call("GameState", "isFlagSet", 22));
      // Its flag is set: walking through it again runs nothing.
      Game.placeParty(Game.intOf(light, "posX") + 40, Game.intOf(light, "posY"));
      // The false condition makes this a plain 30-frame walk left.
      Game.holdUntil(Game.LEFT, 30, () -> false);
      assertEquals(10, scene());
      assertEquals(0, modal());
   }

   @Test
   public void theZoneOpensFromItsStageAndRunsOnce() throws Exception {
      Game.newGame();
      // Stage 1, below the zone's stage 2: standing in it and confirming does nothing.
      Game.placeParty(40, 240);
      // A two-frame step up only enters the zone; below its stage nothing is in reach.
      Game.holdUntil(Game.UP, 2, () -> false);
      assertEquals(-1, Game.getInt("GameState", "targetIndex"));
      Game.press(Game.FIRE);
      assertEquals(0, modal());
      Game.set("GameState", "currentStage", 2);
      Game.holdUntil(Game.UP, 2, () -> false);
      assertEquals(10, Game.getInt("GameState", "targetIndex"));
      assertEquals(64, Game.getInt("GameState", "targetHit"));
      Game.press(Game.FIRE);
      assertTrue(box().startsWith("Lantern stones"));
      confirmToField();
      assertTrue((Boolean) Game.call("GameState", "isFlagSet", 23));
      // Once its flag is set, neither confirming again nor walking in reopens it.
      Game.waitFrames(12);
      Game.press(Game.FIRE);
      assertEquals(0, modal());
      // Stepping down out of the zone leaves nothing in reach.
      Game.holdUntil(Game.DOWN, 2, () -> false);
      assertEquals(-1, Game.getInt("GameState", "targetIndex"));
   }

   @Test
   public void commandsThatRunNothingAreStepsPast() throws Exception {
      Game.newGame();
      byte[][] commands = (byte[][]) Game.get("Sounds", "commands");
      int place = 0;
      // The first command 37 in the table is the load-time one; the villager's block follows it.
      while (commands[place][0] != 37) {
         place++;
      }
      // The load-time 37 and the villager's block marker behind it lead on to his first text.
      Game.set("Sounds", "pc", place);
      Game.set("Sounds", "running", true);
      Game.waitFrames(2);
      assertTrue(box(), box().startsWith("Villager: Strange lights"));
      confirmToField();
      // So does a sprite command that names an actor id no sprite has.
      commands[place + 1] = new byte[] {9, 99, -1};
      Game.set("Sounds", "pc", place + 1);
      Game.set("Sounds", "running", true);
      Game.waitFrames(2);
      assertTrue(box(), box().startsWith("Villager: Strange lights"));
   }

   /** Talks to the sage in level 1 and takes answer choice: 0 finish, 1 not yet, 2 give up. */
   private static void answerSage(int choice) throws Exception {
      Game.newGame();
      toLevelOne();
      confirmAt(184, 140);
      Game.press(Game.FIRE);
      // The sage's choice has three lines, one per answer.
      assertEquals(3, ((String[]) Game.get("GameState", "boxLines")).length);
      for (int i = 0; i < choice; i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
   }

   @Test
   public void theSageEndsTheGameOrSendsThePartyHome() throws Exception {
      // The ending: the credits, then the title
      answerSage(0);
      Game.waitScene(15);
      // assertEquals(Object, Object) relies on equals, which for arrays is identity, so the page
      // must be the credit array itself.
      assertEquals(Game.get("Layout", "creditLines"), Game.get("GameState", "textPage"));
      Game.press(Game.FIRE);
      Game.waitScene(0);
      // Not yet: a REACTIVATE command takes the party back to level 0.
      answerSage(1);
      Game.waitScene(7);
      Game.waitScene(10);
      assertEquals(0, Game.getInt("GameState", "levelId"));
      // Sent home, the party arrives in level 0 at y 300.
      assertEquals(300, Game.intOf(Game.sprite(0), "posY"));
      // Giving up is game over, then the title.
      answerSage(2);
      Game.waitScene(13);
      Game.press(Game.FIRE);
      Game.waitScene(0);
   }
}
