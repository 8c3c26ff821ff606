import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The game starts as Midlet starts it, on its title.
 */
public class StartTest {
   @Test
   public void startsOnTheTitle() throws Exception {
      Game.start();
      assertEquals(0, Game.getInt("GameState", "sceneId"));
      // The selected entry is drawn as a light box (style 0) at the top of the list.
      assertEquals(14732264, Game.screen().getRGB(80, 112) & 0xFFFFFF);
      assertEquals(240, Game.screen().getWidth());
      assertEquals(320, Game.screen().getHeight());
   }
}
