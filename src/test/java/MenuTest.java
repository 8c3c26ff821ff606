import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game menu the left soft key opens on the field: party, equipment, bag, the portable shop
 * and the system pages, played by key presses, then the bag and equipment rules they rest on.
 */
public class MenuTest {
   private static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT;
   private static final int FIRE = Game.FIRE, MENU = Game.SOFT_LEFT, BACK = Game.SOFT_RIGHT;

   private static int menu(String name) throws Exception {
      return Game.getInt("MenuScreen", name);
   }

   private static short[][] bag() throws Exception {
      return (short[][]) Game.get("GameData", "itemSlots");
   }

   private static int funds() throws Exception {
      return Game.getInt("GameData", "funds");
   }

   private static int add(int code, int count, boolean appraised) throws Exception {
      return (Integer) Game.call("GameData", "addItemById", code, count, appraised);
   }

   /** The offer box that is open, or 0. */
   private static int offer() throws Exception {
      // Modal 5 is the offer box; offer ids are negative.
      return Game.getInt("GameState", "modal") == 5 ? Game.getInt("GameState", "offerId") : 0;
   }

   @Test
   public void partyPageSwitchesHeroesAndBackReturnsToTheField() throws Exception {
      Game.newGame();
      Game.press(MENU);
      assertEquals(11, Game.getInt("GameState", "sceneId"));
      // FIRE opens the party page; RIGHT moves the cursor to hero 1.
      Game.keys(FIRE, RIGHT);
      assertEquals(1, menu("subState"));
      assertEquals(1, menu("itemCursor"));
      // The chosen hero's box is the light one.
      assertEquals(14732264, Game.screen().getRGB(64 + 40, 82) & 0xFFFFFF);
      assertEquals(4007228, Game.screen().getRGB(64, 82) & 0xFFFFFF);
      Game.keys(LEFT, LEFT);
      // Two LEFTs from 1 land on 2, so the cursor wraps around.
      assertEquals(2, menu("itemCursor"));
      // One BACK leaves the page, the second leaves the menu for the field.
      Game.keys(BACK, BACK);
      assertEquals(10, Game.getInt("GameState", "sceneId"));
   }

   @Test
   public void equipmentPageEquipsFromTheBagAboveTheLevelAndAppraises() throws Exception {
      Game.newGame();
      add(60, 1, true);    // hero 0's weapon, level 11, attack 25
      add(15, 1, false);   // anyone's weapon, level 3, not appraised
      short[] attack = ((short[][]) Game.get("GameData", "finalStats"))[0];
      int before = attack[0];
      Game.keys(MENU, DOWN, FIRE, FIRE);
      assertEquals(2, menu("subState"));
      Game.press(FIRE);
      assertEquals("等级不足", Game.message());
      // The limit offer answers unpaid and the piece stays in the bag.
      Game.dismiss();
      // -8 is the equipment-level offer; the FIRE below declines it unpaid.
      assertEquals(-8, offer());
      Game.press(FIRE);
      Game.dismiss();
      // Slot 5 is the first general bag slot, where the first piece added went.
      assertEquals(60, bag()[5][0]);
      ((byte[]) Game.get("GameData", "heroLevels"))[0] = 11;
      Game.press(FIRE);
      assertEquals(60, ((short[][][]) Game.get("GameData", "equipSlots"))[0][0][0]);
      // 63 is the starting weapon, moved into the slot the new piece left.
      assertEquals(63, bag()[5][0]);
      // The worn starting weapon (attack 40) is swapped for the one of attack 25.
      assertEquals(before - 15, attack[0]);
      Game.dismiss();
      Game.keys(RIGHT, FIRE, FIRE);
      // Appraising a level-3 piece costs 3 x 20 = 60 of the 500 start funds.
      assertEquals(500 - 3 * 20, funds());
      assertEquals(12, bag()[6][6]);
   }

   @Test
   public void bagUsesAConsumableOnAHeroAppraisesAndDiscards() throws Exception {
      Game.newGame();
      add(200, 2, true);
      add(15, 1, false);
      short[] hero = ((short[][]) Game.get("GameData", "minStats"))[1];
      // Index 2 is HP: finalStats holds its maximum, minStats the current value.
      int max = ((short[][]) Game.get("GameData", "finalStats"))[1][2];
      hero[2] = 10;
      Game.keys(MENU, DOWN, DOWN, FIRE);
      // Use, then the second hero of the picker: 30% of the maximum is restored.
      Game.keys(FIRE, FIRE, DOWN, FIRE);
      // Integer division: e.g. a maximum of 95 restores 28, not 28.5.
      assertEquals(10 + max * 30 / 100, hero[2]);
      // The stack of two potions drops to one.
      assertEquals(1, bag()[0][6]);
      Game.dismiss();
      Game.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
      Game.keys(FIRE, FIRE, FIRE);
      assertEquals("鉴定成功", Game.message());
      // 500 - 60: the level-3 appraisal fee.
      assertEquals(440, funds());
      assertEquals(12, bag()[5][6]);
      Game.dismiss();
      Game.keys(FIRE, DOWN, FIRE, FIRE);
      // -1 in column 0 marks a slot as empty once the piece is thrown away.
      assertEquals(-1, bag()[5][0]);
   }

   @Test
   public void portableShopBuysSellsAndDipsOnlyOncePaid() throws Exception {
      Game.newGame();
      try {
         Game.keys(MENU, UP, UP, FIRE);
         // -9 is the shop offer; unpaid, confirming it fails and the menu stays in mode 0.
         assertEquals(-9, offer());
         Game.press(FIRE);
         assertEquals("购买失败", Game.message());
         Game.dismiss();
         assertEquals(0, menu("menuMode"));
         Game.call("Billing", "setPaid", true);
         Game.keys(FIRE, FIRE);
         Game.dismiss();
         Game.press(FIRE);
         assertEquals(1, menu("menuMode"));
         assertEquals(1, menu("priceScale"));
         // The equipment list: two of the first potion at 50.
         Game.keys(FIRE, FIRE, RIGHT, FIRE);
         // Two potions at 50 each: 500 - 100.
         assertEquals(400, funds());
         assertEquals(2, bag()[0][6]);
         Game.dismiss();
         // A 20000-gold piece is refused, and the gold offer answers unpaid.
         Game.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
         assertEquals("金币不足", Game.message());
         Game.dismiss();
         // -6 is the gold offer, shown after the refused purchase.
         assertEquals(-6, offer());
         Game.keys(BACK, BACK, DOWN, FIRE);
         assertEquals(400, funds());
         assertEquals(-1, bag()[5][0]);
         // The lucky dip: the piece bought shows until the timer runs out.
         Game.set("GameData", "funds", 1000);
         Game.keys(FIRE, FIRE);
         assertEquals(500, funds());
         assertEquals(5, menu("lastBoughtIndex"));
         Game.dismiss();
         // Still showing 10 frames after the dismiss, cleared by 24.
         Game.waitFrames(10);
         assertEquals(5, menu("lastBoughtIndex"));
         Game.waitFrames(14);
         assertEquals(-1, menu("lastBoughtIndex"));
         // Sell it for its level times 10, then leave the shop.
         Game.keys(BACK, DOWN, FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
         // The level-1 piece sells for 10: 500 + 10.
         assertEquals(510, funds());
         assertEquals(-1, bag()[5][0]);
         Game.keys(BACK, DOWN, FIRE);
         assertEquals(10, Game.getInt("GameState", "sceneId"));
      } finally {
         // Billing's paid answer is shared by every later test, so it is set back here even on
         // failure.
         Game.call("Billing", "setPaid", false);
      }
   }

   @Test
   public void systemPagesSaveSetTheVolumeShowHelpAndQuit() throws Exception {
      Game.newGame();
      try {
         Game.keys(MENU, UP, FIRE, FIRE);
         // -3 is the save offer; BACK leaves it without paying and the list stays on page 1.
         assertEquals(-3, offer());
         Game.press(BACK);
         assertEquals(1, menu("subState"));
         Game.call("Billing", "setPaid", true);
         Game.keys(FIRE, FIRE);
         Game.dismiss();
         Game.keys(FIRE, FIRE);
      } finally {
         Game.call("Billing", "setPaid", false);
      }
      assertEquals(37, menu("labelIndex"));
      // Saving wrote 1 into the first level row.
      assertEquals(1, ((int[][]) Game.get("GameState", "levelRows"))[0][4]);
      Game.keys(FIRE, DOWN, FIRE, RIGHT, RIGHT);
      // Two RIGHTs give volume 2 with a player; three LEFTs go down to 0, where the player is
      // dropped.
      assertEquals(2, Game.getInt("GameResources", "musicMode"));
      assertNotNull(Game.get("GameResources", "musicPlayer"));
      Game.keys(LEFT, LEFT, LEFT);
      assertEquals(0, Game.getInt("GameResources", "musicMode"));
      assertNull(Game.get("GameResources", "musicPlayer"));
      Game.keys(FIRE, DOWN, FIRE);
      // Holding DOWN for 6 frames scrolls the help list.
      Game.hold(DOWN, 6);
      assertTrue(menu("listScroll") > 0);
      Game.keys(FIRE, DOWN, FIRE, FIRE);
      // Quitting goes to game over (13), and FIRE from there to the title (0).
      assertEquals(13, Game.getInt("GameState", "sceneId"));
      Game.press(FIRE);
      assertEquals(0, Game.getInt("GameState", "sceneId"));
   }

   @Test
   public void bagRefusesAnAppraisalItCannotPayAndCompactsItsSlots() throws Exception {
      Game.newGame();
      // The first piece goes into slot 5 and the second into 6; removing the first leaves a gap in
      // front of the second.
      add(0, 1, true);
      add(15, 1, false);
      Game.call("GameData", "reduceItem", 5, 1);
      // One short of the 60 the level-3 appraisal costs.
      Game.set("GameData", "funds", 59);
      Game.keys(MENU, DOWN, DOWN, FIRE);
      // Entering the bag packs the piece into the gap; the slot it left is empty like any other.
      assertEquals(15, bag()[5][0]);
      assertEquals(-1, bag()[6][6]);
      // Appraising level 3 costs 60.
      Game.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE, FIRE);
      assertEquals("金币不足", Game.message());
      assertEquals(59, funds());
      // Refused appraisal: the funds and the piece's column 6 are unchanged.
      assertEquals(2, bag()[5][6]);
      Game.dismiss();
      Game.press(BACK);
      // Confirming the empty slot opens nothing, and the worn weapon stays on.
      Game.keys(RIGHT, DOWN, FIRE, FIRE, FIRE);
      // The cursor sits on slot 6, the one left empty.
      assertEquals(6, menu("itemCursor"));
      assertNull(Game.message());
      assertEquals(63, ((short[][][]) Game.get("GameData", "equipSlots"))[0][0][0]);
   }

   @Test
   public void fundsBagSpaceAndWornBonusesFollowTheirRules() throws Exception {
      Game.newGame();
      // A debit beyond the funds is refused whole.
      assertFalse((Boolean) Game.call("GameData", "addFunds", -501));
      assertEquals(500, funds());
      // A worn piece adds its main stat and bonus pairs; current HP is not raised with the maximum.
      short[] unit = ((short[][]) Game.get("GameData", "unitStats"))[1];
      short[] total = ((short[][]) Game.get("GameData", "finalStats"))[1];
      short[] now = ((short[][]) Game.get("GameData", "minStats"))[1];
      add(4, 1, true);   // attack 5, pairs: HP +3 and stat 9 +4
      Game.call("GameData", "swapSlots", 1, 5);
      assertEquals(unit[0] + 5, total[0]);
      assertEquals(unit[2] + 3, total[2]);
      assertEquals(unit[9] + 4, total[9]);
      // Current HP stays at its old value while the maximum rises by 3.
      assertEquals(unit[2], now[2]);
      // Taking it off lowers a full HP to the smaller maximum.
      now[2] = total[2];
      Game.call("GameData", "swapSlots", 1, 5);
      // Full HP of unit + 3 is cut back to the unit maximum.
      assertEquals(unit[2], now[2]);
      // 31 general slots: a full bag takes no more gear, while potions still stack in theirs.
      for (int i = 5; i < 36; i++) {
         bag()[i][0] = 0;
      }
      // -1 means refused; the potion still lands at 0.
      assertEquals(-1, add(15, 1, true));
      assertEquals(0, add(200, 1, true));
   }
}
