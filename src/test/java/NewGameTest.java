import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game on the title loads level 0, places the party and runs the level's first script block.
 */
public class NewGameTest {
   @Test
   public void newGameLoadsLevelZeroAndRunsItsFirstBlock() throws Exception {
      // start() only runs the MIDlet once per JVM, so this test relies on the title being the
      // current scene.
      Game.start();
      Game.press(Game.FIRE);
      // Scene 7 comes first, then scene 9 once the level is loaded.
      assertEquals(7, Game.getInt("GameState", "sceneId"));
      Game.waitScene(9);
      assertEquals(0, Game.getInt("GameState", "levelId"));
      assertEquals("0m", Game.get("Camera", "mapName"));
      // The party stands at the spawn point, the leader first.
      Object leader = Game.sprite(0);
      assertEquals(168, Game.intOf(leader, "posX"));
      assertEquals(364, Game.intOf(leader, "posY"));
      assertTrue((Boolean) Game.call(leader, "isActive"));
      // The stage-0 block runs: its narration waits in a box, then the new quest stage.
      Game.waitFrames(3);
      // Modal 1 is the narration box; two confirms reach the new quest stage.
      assertEquals(1, Game.getInt("GameState", "modal"));
      Game.press(Game.FIRE);
      Game.press(Game.FIRE);
      assertEquals(1, Game.getInt("GameState", "currentStage"));
      Game.press(Game.FIRE);
      // Scene 10 is the field, reached once the last box is confirmed.
      Game.waitScene(10);
      assertEquals(0, Game.getInt("GameState", "modal"));
   }
}
