import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test driver: starts Midlet in-process in MicroEmulator as its headless mode does (no window,
 * RecordStores in memory), presses keys through the display and reads the game's state. The game
 * classes live in MicroEmulator's MIDlet class loader, so they are reached by reflection.
 */
public final class Game {
   // Key codes as MicroEmulator sends them
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   /**
    * The MIDP key codes for '*' and '#', which are also their character codes.
    */
   public static final int STAR = 42, POUND = 35;

   /**
    * One offscreen display for the whole JVM; screen() reads what the game last painted into it.
    */
   private static final NoUiDisplayComponent SCREEN = new NoUiDisplayComponent();
   private static DisplayAccess display;
   private static ClassLoader loader;

   private static final EmulatorContext CONTEXT = new EmulatorContext() {
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
         return SCREEN;
      }

      public InputMethod getDeviceInputMethod() {
         return inputMethod;
      }

      public DeviceDisplay getDeviceDisplay() {
         return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
         return fontManager;
      }

      public InputStream getResourceAsStream(String name) {
         // Resources resolve against the running MIDlet's class, so they come from the MIDlet's
         // class loader.
         return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
         // The game can never open a URL here.
         return false;
      }
   };

   /** Starts the MIDlet once per JVM and waits until its first frames are painted. */
   public static synchronized void start() throws Exception {
      // The MIDlet runs once per JVM and is shared by every test class; tests reset the game
      // through toTitle and newGame instead of restarting it.
      if (display != null) {
         return;
      }
      Common common = new Common(CONTEXT);
      List<String> params = new ArrayList<String>(Arrays.asList(
            "--rms", "memory", "--resizableDevice", "240", "320", "Midlet"));
      common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
            J2SEDevice.class);
      common.initMIDlet(true);
      // type() has to resolve game classes through this loader, the one the MIDlet was loaded by.
      loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      // Polls for up to 200 x 50 ms = 10 s until a Displayable is current; a time-out raises
      // nothing here.
      for (int i = 0; i < 200 && (display == null || display.getCurrent() == null); i++) {
         display = MIDletBridge.getMIDletAccess().getDisplayAccess();
         Thread.sleep(50);
      }
      waitFrames(3);
   }

   public static Class<?> type(String name) throws Exception {
      // true runs the class's static initializer on first use.
      return Class.forName(name, true, loader);
   }

   private static Field field(Class<?> type, String name) throws Exception {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** Static field of a game class, or a field path such as "GameResources.sprites". */
   public static Object get(String typeName, String name) throws Exception {
      return field(type(typeName), name).get(null);
   }

   public static int getInt(String typeName, String name) throws Exception {
      // Going through Number lets byte, short and int fields all be read as int.
      return ((Number) get(typeName, name)).intValue();
   }

   public static boolean getBool(String typeName, String name) throws Exception {
      return ((Boolean) get(typeName, name)).booleanValue();
   }

   public static void set(String typeName, String name, Object value) throws Exception {
      // Field.set unboxes and widens but never narrows: a byte field such as musicMode needs a
      // Byte value, not an Integer.
      field(type(typeName), name).set(null, value);
   }

   /** Instance field of a game object. */
   public static Object of(Object target, String name) throws Exception {
      // getDeclaredField sees only the class's own fields, hence the walk up the superclasses
      // until one declares it.
      Class<?> type = target.getClass();
      while (true) {
         try {
            return field(type, name).get(target);
         } catch (NoSuchFieldException e) {
            type = type.getSuperclass();
            if (type == null) {
               throw e;
            }
         }
      }
   }

   public static int intOf(Object target, String name) throws Exception {
      return ((Number) of(target, name)).intValue();
   }

   /** Calls a static method, or an instance method when target is not a class name. */
   public static Object call(Object target, String name, Object... args) throws Exception {
      // A String target always means a static method of that class, so no String instance can be
      // the target of a call.
      Class<?> type = target instanceof String ? type((String) target) : target.getClass();
      for (Class<?> t = type; t != null; t = t.getSuperclass()) {
         for (Method m : t.getDeclaredMethods()) {
            // Methods match by name and argument count only; the first match is taken, and
            // getDeclaredMethods lists them in no fixed order.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               // Exceptions the game throws come back wrapped in InvocationTargetException.
               return m.invoke(target instanceof String ? null : target, args);
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** The sprite in slot i of the level. */
   public static Object sprite(int i) throws Exception {
      return ((Object[]) get("GameResources", "sprites"))[i];
   }

   public static int frame() throws Exception {
      return getInt("GameState", "frame");
   }

   public static void waitFrames(int frames) throws Exception {
      // Counts the game's own frames, not wall time; the poll budget is 10 ms x (40 per frame +
      // 100), e.g. 5 frames allow about 3 s.
      int end = frame() + frames;
      for (int i = 0; i < frames * 40 + 100 && frame() < end; i++) {
         Thread.sleep(10);
      }
      if (frame() < end) {
         throw new AssertionError("the game loop stopped at frame " + frame());
      }
   }

   /** Presses and releases a key, then lets two frames run. */
   public static void press(int keyCode) throws Exception {
      // Press and release both go in before any frame runs; the two frames afterwards give the
      // game time to act on it.
      display.keyPressed(keyCode);
      display.keyReleased(keyCode);
      waitFrames(2);
   }

   /** Holds a key down for the given frames. */
   public static void hold(int keyCode, int frames) throws Exception {
      display.keyPressed(keyCode);
      waitFrames(frames);
      display.keyReleased(keyCode);
      // One frame after the release so the game has seen it before the caller goes on.
      waitFrames(1);
   }

   /** Waits until the top-level scene is the given one, or fails. */
   public static void waitScene(int scene) throws Exception {
      // About 4 s (400 x 10 ms) at most.
      for (int i = 0; i < 400 && getInt("GameState", "sceneId") != scene; i++) {
         Thread.sleep(10);
      }
      if (getInt("GameState", "sceneId") != scene) {
         throw new AssertionError("scene " + getInt("GameState", "sceneId") + " instead of " + scene);
      }
   }

   /** Ends whatever game is running through the game-over scene, back to the title. */
   public static void toTitle() throws Exception {
      start();
      // Forcing scene 13, game over, with no modal box lets FIRE lead to the title; up to five
      // attempts.
      for (int i = 0; i < 5 && getInt("GameState", "sceneId") != 0; i++) {
         set("GameState", "modal", 0);
         set("GameState", "sceneId", 13);
         waitFrames(2);
         press(FIRE);
      }
      waitScene(0);
   }

   /** Title, New game, then confirms the boxes of level 0's first script block until the field. */
   public static void newGame() throws Exception {
      toTitle();
      set("GameState", "titleCursor", 0);
      press(FIRE);
      // Up to 40 rounds of 5 frames, confirming each box the first script block opens, until the
      // field shows with no box.
      for (int i = 0; i < 40 && !(getInt("GameState", "sceneId") == 10 && getInt("GameState", "modal") == 0); i++) {
         waitFrames(5);
         if (getInt("GameState", "modal") != 0) {
            press(FIRE);
         }
      }
      waitScene(10);
      // A few frames for the field to settle after its last box closes.
      waitFrames(12);
   }

   public static BufferedImage screen() {
      // The casts hold only for MicroEmulator's J2SE device set up in start().
      return (BufferedImage) ((J2SEMutableImage) SCREEN.getDisplayImage()).getImage();
   }

   /** Presses the keys one after another. */
   public static void keys(int... keyCodes) throws Exception {
      for (int keyCode : keyCodes) {
         press(keyCode);
      }
   }

   /** The text of the message box while it shows, else null. */
   public static String message() throws Exception {
      return getBool("MessageBox", "messageVisible") ? (String) get("MessageBox", "messageText") : null;
   }

   /** Lets the open message box finish opening, then confirms it away. */
   public static void dismiss() throws Exception {
      waitFrames(4);
      press(FIRE);
   }

   /** Puts the party (or the carpet) at (x, y) as a level load does, then lets two frames run. */
   public static void placeParty(int x, int y) throws Exception {
      set("GameData", "cursorX", x);
      set("GameData", "cursorY", y);
      call("GameData", "updateSelection", true);
      waitFrames(2);
   }

   /** Holds a key until the test holds or maxFrames have run; true if the test came to hold. */
   public static boolean holdUntil(int keyCode, int maxFrames, java.util.concurrent.Callable<Boolean> test) throws Exception {
      // The finally releases the key even when the test throws, so a held key never carries over
      // into the next step or test.
      display.keyPressed(keyCode);
      try {
         for (int i = 0; i < maxFrames; i++) {
            if (test.call()) {
               return true;
            }
            waitFrames(1);
         }
         // One last check after the final frame.
         return test.call();
      } finally {
         display.keyReleased(keyCode);
         waitFrames(1);
      }
   }

   /**
    * Another press of '*' or '#' typed with shift on a PC keyboard, as MicroEmulator passes it:
    * as a repeat, since the key's last release came under the digit's code, and so does this one.
    */
   public static void pressShiftedAgain(int keyCode, int digitCode) throws Exception {
      display.keyRepeated(keyCode);
      display.keyReleased(digitCode);
      waitFrames(2);
   }

   /** Sets an instance field of a game object. */
   public static void setOf(Object target, String name, Object value) throws Exception {
      // Unlike of(), only the object's own class is searched: a field declared in a superclass
      // throws NoSuchFieldException.
      field(target.getClass(), name).set(target, value);
   }

   private Game() {
   }
}
