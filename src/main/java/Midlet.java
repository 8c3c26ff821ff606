import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
   // Singleton instance
   public static Midlet instance;
   
   // Main game canvas
   public static GameState gameView;

   // Battle screen owned by the game view; released by GameResources.cleanupAll
   public BattleScreen activeScreen;

   public Midlet() {
      // Set in the constructor so the static reference exists before startApp is called.
      instance = this;
   }

   public void startApp() {
      // startApp runs again on every resume after pauseApp, so this guard keeps a single canvas
      // and a single game thread.
      if (gameView == null) {
         // Create and show the main game screen
         gameView = new GameState();
         Display.getDisplay(this).setCurrent(gameView);
         
         // Start the game thread
         Thread gameThread = new Thread(gameView);
         gameThread.start();
      }
   }

   public void pauseApp() {
      // Notify the system of app pause
      notifyPaused();
   }

   public void destroyApp(boolean unconditional) {
      // Hide the display
      Display.getDisplay(this).setCurrent(null);
      
      // Notify the system of app destruction
      notifyDestroyed();
      
      // Clean up resources
      gameView = null;
   }
}
