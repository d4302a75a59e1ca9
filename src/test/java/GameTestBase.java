import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator's headless mode, stops its thread and drives its ticks.
public abstract class GameTestBase {
   protected static Game game;
   protected static int startScreen;
   protected static int startSound;

   @BeforeClass
   public static void startHost() throws Exception {
      // The emulator starts once per JVM; current stays set, so later test classes reuse the same
      // game.
      if (GameMIDlet.current == null) {
         Headless.main(new String[]{"--usesystemclassloader", "GameMIDlet"});
         // Waits up to 200 times 50 ms, ten seconds, for the main menu and its music.
         for (int wait = 0; wait < 200 && (GameMIDlet.current == null || GameMIDlet.current.game.screen != Game.MAIN_MENU || GameMIDlet.current.game.currentSound < 0); ++wait) {
            Thread.sleep(50);
         }
         startScreen = GameMIDlet.current.game.screen;
         startSound = GameMIDlet.current.game.currentSound;
         // stop the game's own thread as destroyApp does
         GameMIDlet.current.game.running = false;
         // Lets the loop finish its last sleep of at most 50 ms and exit, so only the tests drive
         // ticks.
         Thread.sleep(300);
      }
   }

   @Before
   public void toMenu() {
      game = GameMIDlet.current.game;
      // Options carry over between tests and Actor's flags are static, so each test starts from
      // the same values.
      game.soundVolume = 40;
      game.vibrationEnabled = true;
      Actor.autoSteer = false;
      Actor.autoMove = false;
      Actor.hardMode = false;
      game.escapeStep = 0;
      game.showMainMenu();
      game.clearKeys();
   }

   protected static void ticks(int count) {
      for (int tick = 0; tick < count; ++tick) {
         // 50 ms per tick, the game loop's own frame period.
         game.tickGame(50);
      }
   }

   // drives in ghost mode until a junction is reached
   protected static void driveToJunction() {
      game.ghostMode = true;
      for (int tick = 0; tick < 300 && game.junctionTimer == 0; ++tick) {
         game.tickGame(50);
      }
      assertTrue(game.junctionTimer > 0);
   }

   // a key pressed for one tick
   protected static void press(int keyCode) {
      // Down for exactly one tick so it counts as one new press.
      game.keyPressed(keyCode);
      game.tickGame(50);
      game.keyReleased(keyCode);
   }

   // a key held down for the given ticks
   protected static void hold(int keyCode, int count) {
      game.keyPressed(keyCode);
      ticks(count);
      game.keyReleased(keyCode);
   }

   protected static Object field(Object owner, String name) throws Exception {
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
   }

   // a new game started from the menu, with the game's thread stopped
   protected static void play() {
      game.showMainMenu();
      press(-5);
   }

   // the live actors of the given kind and type
   protected static java.util.List<Actor> actors(int kind, int type) throws Exception {
      Actor[] all = (Actor[]) field(Actor.class, "actors");
      java.util.List<Actor> found = new java.util.ArrayList<Actor>();
      // Only the first actorCount entries of the array are live.
      for (int index = 0; index < Actor.actorCount; ++index) {
         if (all[index].kind == kind && (type < 0 || all[index].type == type)) {
            found.add(all[index]);
         }
      }
      return found;
   }

   // sets the map tile holding the world point
   protected static void setTile(int x, int y, int code) throws Exception {
      ((byte[]) field(game, "tiles"))[y / 512 * (Actor.worldWidth / 512) + x / 512] = (byte) code;
   }

   protected static int state(Actor actor) throws Exception {
      return (Integer) field(actor, "state");
   }
}
