import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The field of level 0 as a player walks it: the party, walls and sprites, the roaming enemy, the
 * flying carpet, the quest view and the music.
 */
public class FieldTest {
   // Level 0 slots: heroes 0-3, villager 4, guard 5, chest 6, enemy 7
   private static final int ENEMY = 7;

   /**
    * Game.intOf walks up the superclasses, so these work whichever sprite class declares the
    * position fields.
    */
   private static int x(Object sprite) throws Exception {
      return Game.intOf(sprite, "posX");
   }

   private static int y(Object sprite) throws Exception {
      return Game.intOf(sprite, "posY");
   }

   private static boolean flag(String name) throws Exception {
      return Game.getBool("GameState", name);
   }

   @Test
   public void walkingAnimatesTheLeaderAndTheFollowersTrail() throws Exception {
      // newGame first sends whatever game is running through game over and the title, so each test
      // starts from a fresh level 0 regardless of order.
      Game.newGame();
      Object leader = Game.sprite(0);
      int camera = (Integer) Game.call("Camera", "getCameraX");
      // It walks left in the walk animation facing left (4 + 2), and then stands facing left.
      assertTrue(Game.holdUntil(Game.LEFT, 40, () -> x(leader) < 100 && Game.intOf(leader, "animId") == 6));
      // holdUntil has released the key and run one more frame by now, so the leader has dropped
      // from the walk animation (6) to standing (2).
      assertEquals(2, Game.intOf(leader, "animId"));
      Object follower = Game.sprite(1);
      // The walk is purely horizontal from the spawn row 364, so the follower keeps that row and
      // trails on the right, behind the leader.
      assertEquals(364, y(follower));
      assertTrue(x(follower) > x(leader) && x(follower) < 160);
      assertTrue((Integer) Game.call("Camera", "getCameraX") < camera);
   }

   @Test
   public void wallsAndSolidSpritesStopTheLeader() throws Exception {
      Game.newGame();
      Object leader = Game.sprite(0);
      // The border wall on the right (x 304 on): the body, 7 px either side, stops short of it.
      Game.holdUntil(Game.RIGHT, 60, () -> false);
      // 320 - 16 - 8 = 296 is 8 px short of the wall at 304; the lower bound shows the leader
      // actually walked there.
      assertTrue(x(leader) <= 320 - 16 - 8 && x(leader) > 280);
      // The villager at (104,140) blocks the way and is reported as a person to talk to.
      Game.placeParty(124, 140);
      Game.holdUntil(Game.LEFT, 3, () -> false);
      // 104 + 7 + 8 = 119: the leader's centre stays at least 15 px right of the villager's.
      assertTrue(x(leader) >= 104 + 7 + 8);
      assertEquals(4, Game.getInt("GameState", "targetIndex"));
      assertEquals(8, Game.getInt("GameState", "targetHit"));
   }

   @Test
   public void touchingTheRoamingEnemyStartsABattle() throws Exception {
      Game.newGame();
      Object enemy = Game.sprite(ENEMY);
      // Thirty px right of the enemy on its row: walking left reaches it well inside 20 frames.
      Game.placeParty(x(enemy) + 30, y(enemy));
      assertTrue(Game.holdUntil(Game.LEFT, 20, () -> flag("hitFlag")));
      // Scene 7 hands over to scene 8, the battle; waiting for it leaves the game settled before
      // the next newGame.
      assertEquals(7, Game.getInt("GameState", "sceneId"));
      assertEquals(2, Game.getInt("BattleScreen", "levelBase"));
      assertFalse((Boolean) Game.call(enemy, "isActive"));
      Game.waitScene(8);
   }

   @Test
   public void enemiesPatrolAndComeBackAfterABattle() throws Exception {
      Game.newGame();
      Object enemy = Game.sprite(ENEMY);
      int seen = x(enemy);
      Game.waitFrames(5);
      // Five frames are enough for the patrol to move the enemy at all.
      assertTrue(x(enemy) != seen);
      // Moved off its patrol (stepCounter -1), it walks home and patrols from there.
      Game.call(enemy, "moveY", 20);
      java.lang.reflect.Field step = enemy.getClass().getDeclaredField("stepCounter");
      step.setByte(enemy, (byte) -1);
      Game.waitFrames(30);
      // 316 is the enemy's home row; stepCounter back at 0 shows it is patrolling from home again.
      assertEquals(316, y(enemy));
      assertEquals(0, Game.intOf(enemy, "stepCounter"));
      // Once beaten it stays away for 384 ticks, then patrols from home again.
      Game.call(enemy, "setStopped", false);
      java.lang.reflect.Field timer = enemy.getClass().getDeclaredField("timer");
      timer.setAccessible(true);
      // With 380 of 384 ticks already gone, it is still away 3 frames later and back within 4
      // more.
      timer.setInt(enemy, 380);
      Game.waitFrames(3);
      assertFalse((Boolean) Game.call(enemy, "isActive"));
      Game.waitFrames(4);
      assertTrue((Boolean) Game.call(enemy, "isActive"));
      // Home x is 88; the 6 px allow for the patrol steps taken since it reappeared.
      assertTrue(Math.abs(x(enemy) - 88) < 6);
   }

   @Test
   public void theCarpetFliesOverObstaclesAndPastEnemies() throws Exception {
      Game.newGame();
      // '#' takes off on the carpet and sets all four flags together; landing clears them
      // together.
      Game.press(Game.POUND);
      for (String name : new String[] {"airborne", "leaderMode", "ghostMode", "stackedDraw"}) {
         assertTrue(name, flag(name));
      }
      Object carpet = Game.get("GameResources", "animSpriteB");
      Object leader = Game.sprite(0);
      // Across the obstacle at tiles (3-4, 21-22) and on to the left wall, the party riding along
      assertTrue(Game.holdUntil(Game.LEFT, 60, () -> x(carpet) < 40));
      assertEquals(10, Game.intOf(leader, "animId"));
      // Over the enemy's patrol: no battle
      Object enemy = Game.sprite(ENEMY);
      Game.placeParty(x(enemy) + 40, y(enemy));
      Game.holdUntil(Game.LEFT, 30, () -> false);
      assertFalse(flag("hitFlag"));
      // Scene 10 is still the field: no hand-over to the battle scene 7 happened.
      assertEquals(10, Game.getInt("GameState", "sceneId"));
      // Landing with '#' as a PC keyboard types it (shift + 3)
      Game.pressShiftedAgain(Game.POUND, '3');
      for (String name : new String[] {"airborne", "leaderMode", "ghostMode", "stackedDraw"}) {
         assertFalse(name, flag(name));
      }
      assertTrue((Boolean) Game.call(leader, "isActive"));
      assertFalse((Boolean) Game.call(carpet, "isActive"));
   }

   @Test
   public void landingIsRefusedOnObstaclesAndSprites() throws Exception {
      Game.newGame();
      Game.press(Game.POUND);
      // One spot on the obstacle and one on the villager; both must be refused the same way.
      for (int[] spot : new int[][] {{72, 348}, {104, 140}}) {
         Game.placeParty(spot[0], spot[1]);
         Game.press(Game.POUND);
         // A refused landing leaves every carpet flag set: the party is still airborne.
         assertTrue(flag("airborne") && flag("ghostMode") && flag("leaderMode") && flag("stackedDraw"));
         assertTrue(Game.getBool("MessageBox", "messageVisible"));
         assertEquals("这里不能降落", Game.get("MessageBox", "messageText"));
         // The box takes four frames to open before it can be closed.
         Game.waitFrames(4);
         Game.press(Game.FIRE);
         assertFalse(Game.getBool("MessageBox", "messageVisible"));
      }
   }

   @Test
   public void zeroShowsTheStageQuestAndItsArrow() throws Exception {
      Game.newGame();
      Game.press('0');
      // Modal 4 is the quest view that '0' opens; the second '0' below closes it back to 0.
      assertEquals(4, Game.getInt("GameState", "modal"));
      String[] texts = (String[]) Game.get("Sounds", "dialogTexts");
      String[] lines = (String[]) Game.get("GameState", "boxLines");
      // The stage's two quest lines are dialogTexts 2 and 3, in that order.
      assertEquals(texts[2], lines[0]);
      assertEquals(texts[3], lines[1]);
      // Stage 1 points at the villager (104,140), up and left of the party at (168,364).
      Object arrow = Game.get("GameResources", "animSpriteD");
      assertEquals(104, Game.getInt("MessageBox", "targetX"));
      // 364 - 40 = 324: the arrow floats 40 px above the party's row.
      assertEquals(364 - 40, y(arrow));
      // The arrow has moved from the party (168) toward targetX 104 but is still on the party's
      // side of 140.
      assertTrue(x(arrow) < 168 && x(arrow) > 140);
      Game.press('0');
      assertEquals(0, Game.getInt("GameState", "modal"));
   }

   @Test
   public void levelMusicPlaysAndPausesWhileHidden() throws Exception {
      // Set before newGame so loading the level starts the music; reset in finally because the
      // setting is static and shared by every later test.
      Game.set("GameResources", "musicMode", (byte) 3);
      try {
         Game.newGame();
         assertEquals(1, Game.getInt("GameResources", "currentMusicId"));
         assertTrue(Game.get("GameResources", "musicPlayer") != null);
         Object view = Game.get("Midlet", "gameView");
         // Hiding the view drops the player altogether, and showing it builds a new one.
         Game.call(view, "hideNotify");
         assertEquals(null, Game.get("GameResources", "musicPlayer"));
         Game.call(view, "showNotify");
         assertTrue(Game.get("GameResources", "musicPlayer") != null);
      } finally {
         Game.set("GameResources", "musicMode", (byte) 0);
      }
   }
}
