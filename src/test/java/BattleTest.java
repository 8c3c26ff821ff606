import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Battles as the player fights them: a roaming enemy or the level-0 guard starts one, every entry
 * of the action menu, the victory payout and defeat. Enemies are made weak or idle by reflection
 * so that each outcome is certain.
 */
public class BattleTest {
   // Menu entries right of the attack entry the menu opens on: skill 1, bag 2, escape 3
   private static final int SKILL = 1, BAG = 2, ESCAPE = 3;

   /**
    * The midlet's active screen still answers after the field is back (scene 10) and is null after
    * game over.
    */
   private static Object battle() throws Exception {
      return Game.of(Game.get("Midlet", "instance"), "activeScreen");
   }

   private static int state() throws Exception {
      return Game.intOf(battle(), "state");
   }

   /**
    * Index 2 is the current HP and 3 the current MP, as the potion and skill tests read them.
    */
   private static short[] ally(int hero) throws Exception {
      return ((short[][]) Game.get("GameData", "minStats"))[hero];
   }

   private static String message() throws Exception {
      return (String) Game.get("MessageBox", "messageText");
   }

   private static void randomBattle() throws Exception {
      Game.newGame();
      walkIntoEnemy();
   }

   /** From the start, walks up to the row of the roaming enemy and left into it. */
   private static void walkIntoEnemy() throws Exception {
      Game.hold(Game.UP, 16);
      // The walk stops as soon as the field, scene 10, is left; the 40-try cap ends it if the
      // enemy is never reached.
      for (int i = 0; i < 40 && Game.getInt("GameState", "sceneId") == 10; i++) {
         Game.hold(Game.LEFT, 2);
      }
      Game.waitScene(8);
   }

   /** Walks up to the guard from his left and talks to him. */
   private static void talkToGuard() throws Exception {
      Game.placeParty(196, 188);
      // Steps right two frames at a time until someone is in reach (targetIndex no longer
      // negative).
      for (int i = 0; i < 40 && Game.getInt("GameState", "targetIndex") < 0; i++) {
         Game.hold(Game.RIGHT, 2);
      }
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      Game.waitScene(8);
   }

   /** Enemies never act; with weak set, one hit kills each of them. */
   private static void tame(boolean weak) throws Exception {
      Object battle = battle();
      // Zero power keeps each enemy's gauge from filling; stats[i][2] is the HP one hit then
      // empties.
      int[] power = (int[]) Game.of(battle, "enemyPower");
      int[][] stats = (int[][]) Game.of(battle, "enemyStats");
      for (int i = 0; i < Game.intOf(battle, "enemyCount"); i++) {
         power[i] = 0;
         if (weak) {
            stats[i][2] = 1;
         }
      }
   }

   /** Presses confirm once the message box has opened, which closes it. */
   private static void closeMessage() throws Exception {
      // Waits at most 10 frames for the box to reach animFrame 4, so the confirm lands on an open
      // box.
      for (int i = 0; i < 10 && Game.getInt("MessageBox", "animFrame") < 4; i++) {
         Game.waitFrames(1);
      }
      Game.press(Game.FIRE);
   }

   /** Closes any message, then waits for an ally's turn and its magic particles. */
   private static void awaitTurn() throws Exception {
      // All four must hold at once: state 0, no skill running (-100), no box open and no particles
      // in flight (-1); the 200-frame cap turns a hang into the assertion below.
      for (int i = 0; i < 200 && !(state() == 0 && Game.getInt("BattleScreen", "skillId") == -100
            && !Game.getBool("MessageBox", "messageVisible") && Game.intOf(battle(), "arrivedParticles") == -1); i++) {
         if (Game.getBool("MessageBox", "messageVisible")) {
            closeMessage();
         }
         Game.waitFrames(1);
      }
      assertEquals(0, state());
   }

   /** On an ally's turn opens the action menu and confirms the entry that many steps right. */
   private static void choose(int rights) throws Exception {
      awaitTurn();
      // The menu opens on the attack entry; a negative count steps left instead, as the
      // instant-win test does with -1.
      Game.press(Game.FIRE);
      for (int i = 0; i < Math.abs(rights); i++) {
         Game.press(rights > 0 ? Game.RIGHT : Game.LEFT);
      }
      Game.press(Game.FIRE);
   }

   /** Only hero 0 gets turns. */
   private static void onlyHeroZeroActs() throws Exception {
      int[] speed = (int[]) Game.of(battle(), "allySpeed");
      int[] gauge = (int[]) Game.of(battle(), "allyGauge");
      // Heroes 1 and 2 keep a zero gauge that never grows, so every turn is hero 0's.
      speed[1] = speed[2] = gauge[1] = gauge[2] = 0;
   }

   /** Attacks until every enemy has fallen. */
   private static void win() throws Exception {
      // choose(0) picks attack and the extra confirm takes the target; a turn is only taken in
      // state 0 with no box open.
      for (int i = 0; i < 300 && state() != 11; i++) {
         if (state() == 0 && !Game.getBool("MessageBox", "messageVisible")) {
            choose(0);
            Game.press(Game.FIRE);
         }
         Game.waitFrames(1);
      }
      assertEquals(11, state());
   }

   /** Confirms the reward panels until the battle is left and returns their texts in order. */
   private static List<String> payOut() throws Exception {
      List<String> texts = new ArrayList<String>();
      Object shown = Game.get("GameState", "rewardGlyphs");
      String text = (String) Game.get("GameState", "rewardText");
      for (int i = 0; i < 100 && Game.getInt("GameState", "sceneId") == 8; i++) {
         if (Game.getBool("MessageBox", "messageVisible")) {
            closeMessage();
         } else {
            Game.press(Game.FIRE);
         }
         Game.waitFrames(3);
         // References are compared, not contents: a panel counts as new when either field gets a
         // new object, so two equal texts in a row are both kept.
         if (Game.get("GameState", "rewardText") != text || Game.get("GameState", "rewardGlyphs") != shown) {
            text = (String) Game.get("GameState", "rewardText");
            shown = Game.get("GameState", "rewardGlyphs");
            texts.add(text);
         }
      }
      return texts;
   }

   /** Confirms until the scene changes from the battle, waiting out the reward panels. */
   private static void confirmUntilLeft() throws Exception {
      for (int i = 0; i < 100 && Game.getInt("GameState", "sceneId") == 8; i++) {
         Game.press(Game.FIRE);
         Game.waitFrames(3);
      }
   }

   @Test
   public void winningPaysExperienceAndGoldThenReturnsToTheField() throws Exception {
      randomBattle();
      tame(true);
      int funds = Game.getInt("GameData", "funds");
      // Copied before the battle ends: entries 0 to 2 are the three heroes' experience and entry 3
      // the gold.
      int[] counts = ((int[]) Game.of(battle(), "itemCounts")).clone();
      win();
      assertTrue((Boolean) Game.of(battle(), "finished"));
      List<String> texts = payOut();
      assertEquals(10, Game.getInt("GameState", "sceneId"));
      assertEquals("刘小谦获得经验" + counts[0], texts.get(0));
      // Each hero got their share: a level costs 6n(n+1) points at level n, the rest is kept.
      int[] exps = (int[]) Game.get("GameData", "heroExps");
      byte[] levels = (byte[]) Game.get("GameData", "heroLevels");
      for (int hero = 0; hero < 3; hero++) {
         // Experience counts from 0 at level 1: a hero now at level 3 has paid 12 for level 1 and
         // 36 for level 2, so 60 points gained leave 12.
         int left = counts[hero];
         for (int level = 1; level < levels[hero]; level++) {
            left -= level * (level + 1) * 6;
         }
         assertEquals(left, exps[hero]);
         assertTrue(ally(hero)[3] >= 80);
      }
      assertTrue(texts.contains("获得金币" + counts[3]));
      assertEquals(funds + counts[3], Game.getInt("GameData", "funds"));
   }

   @Test
   public void defeatOffersTheReviveThenEndsTheGame() throws Exception {
      randomBattle();
      // The heroes never get a turn and fall to the first blows.
      int[] speed = (int[]) Game.of(battle(), "allySpeed");
      int[] gauge = (int[]) Game.of(battle(), "allyGauge");
      for (int i = 0; i < 3; i++) {
         speed[i] = gauge[i] = 0;
         // HP 1 lets the first enemy blow finish each hero.
         ally(i)[2] = 1;
      }
      for (int i = 0; i < 300 && !Game.getBool("MessageBox", "messageVisible"); i++) {
         Game.waitFrames(1);
      }
      assertEquals("全军阵亡", message());
      closeMessage();
      Game.waitFrames(2);
      assertEquals(12, state());
      // -2 is the revive offer, asserted again after the second defeat.
      assertEquals(-2, Game.getInt("GameState", "offerId"));
      // Paid, the revive raises every hero a level with full HP and MP and the battle goes on.
      Game.call("Billing", "setPaid", true);
      try {
         Game.press(Game.FIRE);
      } finally {
         Game.call("Billing", "setPaid", false);
      }
      assertTrue(state() != 12);
      // Hero 1 starts at level 1, so the revive leaves him at 2.
      assertEquals(2, ((byte[]) Game.get("GameData", "heroLevels"))[1]);
      // MP equal to finalStats shows the refill.
      assertEquals(((short[][]) Game.get("GameData", "finalStats"))[1][3], ally(1)[3]);
      closeMessage();
      // The next defeat offers it again; declined, the game is over.
      for (int i = 0; i < 3; i++) {
         ally(i)[2] = 1;
      }
      // Waits for the offer to come up as a modal, closing any messages on the way.
      for (int i = 0; i < 300 && Game.getInt("GameState", "modal") == 0; i++) {
         if (Game.getBool("MessageBox", "messageVisible")) {
            closeMessage();
         }
         Game.waitFrames(1);
      }
      assertEquals(-2, Game.getInt("GameState", "offerId"));
      // The right soft key declines; scene 13 is game over and one confirm goes on to the title,
      // scene 0.
      Game.press(Game.SOFT_RIGHT);
      Game.waitScene(13);
      Game.press(Game.FIRE);
      Game.waitScene(0);
      assertNull(battle());
   }

   @Test
   public void theLastAllyFallingToABurnAsAnEnemyComesToActIsADefeat() throws Exception {
      randomBattle();
      tame(false);
      Object battle = battle();
      int[] speed = (int[]) Game.of(battle, "allySpeed");
      int[] gauge = (int[]) Game.of(battle, "allyGauge");
      int[][] burns = (int[][]) Game.of(battle, "allyBuffs");
      speed[0] = speed[1] = speed[2] = gauge[0] = gauge[1] = gauge[2] = 0;
      // With every gauge stopped no one has a turn, which is state -1.
      assertEquals(-1, state());
      // A shown message holds the battle still while the next tick is set up: every hero burns
      // to death on it, and the enemy's gauge reaches 1000 on it.
      Game.set("MessageBox", "messageVisible", true);
      for (int i = 0; i < 3; i++) {
         ally(i)[2] = 1;
         burns[i][0] = 1;
         // Entry 0 counts the burn steps left, as the skill test reads it, so each burn ends on
         // the next tick.
         burns[i][1] = 5;
      }
      ((int[]) Game.of(battle, "enemyGauge"))[0] = 999;
      ((int[]) Game.of(battle, "enemyPower"))[0] = 10;
      Game.set("MessageBox", "messageVisible", false);
      Game.waitFrames(3);
      assertEquals("全军阵亡", message());
      assertEquals(12, state());
   }

   @Test
   public void escapeWorksAboutHalfTheTime() throws Exception {
      randomBattle();
      tame(false);
      // Each failed escape spends the turn; at even odds, all 20 tries fail about once in a
      // million runs (2^-20).
      int tries = 0;
      while (Game.getInt("GameState", "sceneId") == 8 && tries < 20) {
         tries++;
         choose(ESCAPE);
         Game.waitFrames(2);
         assertTrue(message(), message().equals("成功逃跑") || message().equals("逃跑失败"));
      }
      Game.waitFrames(2);
      assertEquals(10, Game.getInt("GameState", "sceneId"));
      // Escaping leaves finished false, unlike the victory in the first test.
      assertFalse((Boolean) Game.of(battle(), "finished"));
   }

   @Test
   public void aScriptedBattleRefusesEscapeAndResumesItsScriptAfterVictory() throws Exception {
      Game.newGame();
      talkToGuard();
      assertTrue(Game.getBool("GameState", "scripted"));
      Object battle = battle();
      assertEquals(1, Game.intOf(battle, "enemyCount"));
      // The guard is unit 0 of /d/u.hy: its name, HP/10 and gauge speed.
      assertEquals("Gate Guard", ((String[]) Game.of(battle, "unitNames"))[0]);
      assertEquals(80, ((int[][]) Game.of(battle, "enemyStats"))[0][2]);
      assertEquals(30, ((int[]) Game.of(battle, "enemyPower"))[0]);
      // tame comes after the preset checks, since it overwrites the HP and power just read.
      tame(true);
      choose(ESCAPE);
      Game.waitFrames(2);
      assertEquals("无法逃跑", message());
      Game.press(Game.FIRE);
      choose(0);
      Game.press(Game.FIRE);
      for (int i = 0; i < 100 && state() != 11; i++) {
         Game.waitFrames(1);
      }
      confirmUntilLeft();
      // Back where the script started the battle, which goes on with the guard's last words.
      assertEquals(10, Game.getInt("GameState", "sceneId"));
      assertEquals(1, Game.getInt("GameState", "modal"));
      assertFalse(Game.getBool("GameState", "scripted"));
   }

   @Test
   public void aPotionFromTheBagHealsAnAllyAndSpendsTheTurn() throws Exception {
      randomBattle();
      tame(false);
      // Stocks the potion held in slot 0 so that one use leaves its count, potion[6], at 1.
      Game.call("GameData", "addItem", (byte) 2, (byte) 0, 2, false);
      awaitTurn();
      // HP drops to 10 only once the turn has come, so the 30% heal shows in full.
      ally(0)[2] = ally(1)[2] = ally(2)[2] = 10;
      choose(BAG);
      // The bag is scene 11; the two confirms pick the potion and the ally, then the battle comes
      // back.
      assertEquals(11, Game.getInt("GameState", "sceneId"));
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      Game.waitScene(8);
      assertEquals("使用成功", message());
      short[] potion = ((short[][]) Game.get("GameData", "itemSlots"))[0];
      assertEquals(1, potion[6]);
      // Potion 200 heals 30% of the most HP.
      short[] max = ((short[][]) Game.get("GameData", "finalStats"))[0];
      // Integer division rounds down: a most-HP of 155 heals 46, giving 56.
      assertEquals(10 + max[2] * 30 / 100, ally(0)[2]);
      // The turn is spent: the gauges run again, held still here so no one else acts.
      int[] speed = (int[]) Game.of(battle(), "allySpeed");
      speed[0] = speed[1] = speed[2] = 0;
      closeMessage();
      Game.waitFrames(2);
      assertEquals(-1, state());
   }

   @Test
   public void aSkillCostsMagicHitsItsTargetAndLeavesItsEffect() throws Exception {
      randomBattle();
      tame(false);
      onlyHeroZeroActs();
      // At level 8 hero 0 knows skill 3, a strike that burns for 50 steps.
      ((byte[]) Game.get("GameData", "heroLevels"))[0] = 8;
      int[][] stats = (int[][]) Game.of(battle(), "enemyStats");
      int hp = stats[0][2];
      choose(SKILL);
      assertEquals(3, state());
      int mp = ally(0)[3];
      // Three steps down from the first skill reach skill 3.
      for (int i = 0; i < 3; i++) {
         Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      // Skill 3 costs 25 MP, paid when the target is confirmed.
      assertEquals(mp - 25, ally(0)[3]);
      // State 7 lasts while the strike plays; damage and burn are read after it.
      for (int i = 0; i < 100 && state() == 7; i++) {
         Game.waitFrames(1);
      }
      assertTrue(stats[0][2] < hp);
      int[] burn = ((int[][]) Game.of(battle(), "enemyBuffs"))[0];
      // Some of the 50 burn steps have passed by now.
      assertTrue(burn[0] > 40);
      assertEquals(5, burn[1]);
      assertEquals(1, ((int[][]) Game.get("GameData", "skillUsage"))[3][1]);
   }

   @Test
   public void theInstantWinIsAnOfferThatWinsOnlyWhenPaid() throws Exception {
      randomBattle();
      tame(false);
      choose(-1);
      assertEquals(-7, Game.getInt("GameState", "offerId"));
      Game.press(Game.FIRE);
      assertEquals("购买失败", message());
      closeMessage();
      Game.waitFrames(2);
      // Unpaid, state 1 is back and nothing is won.
      assertEquals(1, state());
      Game.call("Billing", "setPaid", true);
      try {
         Game.press(Game.FIRE);
         Game.press(Game.FIRE);
      } finally {
         Game.call("Billing", "setPaid", false);
      }
      assertEquals("购买成功", message());
      assertEquals(11, state());
      payOut();
      assertEquals(10, Game.getInt("GameState", "sceneId"));
   }

   @Test
   public void fullProficiencyOffersTheNextLevelOrTheTopForGold() throws Exception {
      randomBattle();
      tame(false);
      onlyHeroZeroActs();
      int[][] usage = (int[][]) Game.get("GameData", "skillUsage");
      // One more use brings proficiency to 10, which opens the level-up offer.
      usage[0][1] = 9;
      choose(SKILL);
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      for (int i = 0; i < 100 && Game.intOf(battle(), "levelUpSkill") == -1; i++) {
         Game.waitFrames(1);
      }
      assertEquals(10, usage[0][1]);
      // The top level costs 25000: not enough gold, and the gold offer is declined.
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals("金币不足", message());
      closeMessage();
      // Declining the gold offer closes the modal.
      Game.press(Game.SOFT_RIGHT);
      assertEquals(0, Game.getInt("GameState", "modal"));
      // The next level costs 100.
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      assertEquals("技能升级成功", message());
      // 400 left after the 100-gold level means a new game starts with 500 gold.
      assertEquals(400, Game.getInt("GameData", "funds"));
      assertEquals(1, usage[0][0]);
      assertEquals(0, usage[0][1]);
      assertEquals(-1, Game.intOf(battle(), "levelUpSkill"));
   }

   @Test
   public void bossRewardsComeInOrderWithTheRelicAndDropsUntilTheBagIsFull() throws Exception {
      Game.newGame();
      // At stage 2 the guard brings his captain, preset unit 12, a boss.
      Game.set("GameState", "currentStage", 2);
      talkToGuard();
      Object battle = battle();
      assertEquals(2, Game.intOf(battle, "enemyCount"));
      tame(true);
      // The captain's experience and gold, then two drops: an axe and a potion.
      int[] counts = {45, 45, 45, 150, 5, 200};
      // The captain's preset is checked before the counts are replaced: three experience shares,
      // the gold, then the two item ids.
      assertEquals(45, ((int[]) Game.of(battle, "itemCounts"))[0]);
      Game.setOf(battle, "itemCounts", counts);
      // The slot count follows the new array's length of 6.
      Game.setOf(battle, "itemSlotCount", (byte) counts.length);
      // The relic takes the last free place in the bag.
      short[][] slots = (short[][]) Game.get("GameData", "itemSlots");
      for (int i = 6; i < 36; i++) {
         slots[i][0] = 0;
      }
      win();
      List<String> texts = payOut();
      assertEquals(java.util.Arrays.asList("刘小谦获得经验45", "刘小谦升到2级", "刘小谦学会爱心甜筒", "燕熙获得经验45", "燕熙升到2级",
            "晓艾获得经验45", "晓艾升到2级", "获得金币150，获得", "获得"), texts);
      // The relic is in the bag; then it was full, so the axe stayed behind but the potion stacked.
      int relics = 0, axes = 0;
      for (int i = 5; i < 36; i++) {
         relics += slots[i][0] == 15 ? 1 : 0;
         axes += slots[i][0] == 5 ? 1 : 0;
      }
      assertEquals(1, relics);
      assertEquals(0, axes);
      assertEquals("背包空间不足", message());
      assertEquals(1, slots[0][6]);
      // The starting 500 gold plus the captain's 150.
      assertEquals(650, Game.getInt("GameData", "funds"));
   }

   @Test
   public void aHeroAtLevel30StopsShortUnlessTheLimitIsBroken() throws Exception {
      Game.newGame();
      byte[] levels = (byte[]) Game.get("GameData", "heroLevels");
      int[] exps = (int[]) Game.get("GameData", "heroExps");
      levels[0] = 30;
      // 30 * 31 * 6 = 5580 is the cost of level 30, so 5579 leaves hero 0 one point short of 31.
      exps[0] = 30 * 31 * 6 - 1;
      walkIntoEnemy();
      tame(true);
      win();
      Game.press(Game.FIRE);
      assertEquals("等级已到上限", message());
      closeMessage();
      // -10 is the offer to break the limit; declining it lets the payout go on.
      assertEquals(-10, Game.getInt("GameState", "offerId"));
      Game.press(Game.SOFT_RIGHT);
      Game.press(Game.FIRE);
      Game.waitFrames(3);
      // Declined: hero 0 gets just enough to stay one point short of level 31.
      assertEquals("刘小谦获得经验0", Game.get("GameState", "rewardText"));
      assertEquals(30, levels[0]);
      assertEquals(30 * 31 * 6 - 1, exps[0]);
      payOut();
      assertEquals(10, Game.getInt("GameState", "sceneId"));
   }
}
