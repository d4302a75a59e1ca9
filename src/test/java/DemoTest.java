/*
 * Checks that selecting the second main menu entry starts a replay that turns to direction 1
 * without the player's state reaching 90 and returns to the main menu within 400 ticks, and that a
 * key pressed during a later demo also ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The demo replays level 0 through the junction and returns to the menu
public class DemoTest extends GameTestBase {
   @Test
   public void theDemoPlaysThroughTheJunctionAndReturnsToTheMenu() throws Exception {
      game.selectedIndex = 1;
      press(-5);
      assertEquals(Game.DEMO, game.screen);
      assertTrue(Actor.replaying);
      boolean crashed = false;
      boolean turned = false;
      for (int tick = 0; tick < 400 && game.screen == Game.DEMO; ++tick) {
         game.tickGame(50);
         turned = turned || Actor.playerDir == 1;
         crashed = crashed || state(Actor.player) >= 90;
      }
      assertTrue(turned);
      assertFalse(crashed);
      assertEquals(Game.MAIN_MENU, game.screen);
      // any key ends it early
      game.selectedIndex = 1;
      press(-5);
      ticks(5);
      press('7');
      assertEquals(Game.MAIN_MENU, game.screen);
   }
}
