/*
 * JUnit cases for crashes and lives, junction choices, scoring, events, the level cycle with its
 * palettes, the cheat, and the helpers trackDistance, recolor, useCell and tryClaim. Most cases
 * start play through GameTestBase, place actors or tiles in the player's path and tick until the
 * rule applies. ahead() creates an actor on the player's track, and lightDrawn() renders a frame
 * to find out whether a lamp's light appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Crashes and lives, junctions, score and events, level end, the cheat
public class RulesTest extends GameTestBase {
   // an actor of the player's track just ahead of the player
   private static Actor ahead(int kind, int type) {
      // The offset (+16 * 32, -16 * 32) keeps x + y unchanged, so on the diagonal road the actor
      // stays on the same parallel as the player, ahead of it.
      Actor actor = Actor.allocate();
      actor.setType(kind, type);
      actor.setPath(Actor.player.path);
      actor.setPosition(Actor.player.posX + 16 * 32, Actor.player.posY - 16 * 32, false);
      return actor;
   }

   /**
    * Places a lamp post (type 31) 40 * 32 above the player and ticks once, then searches rows
    * 0-227 for 0xe0c040. That is colour(3), the flat colour MakeResources gives the light sheet,
    * since its shade factor is 255 for index 3.
    */
   private static boolean lightDrawn() {
      Actor light = Actor.allocate();
      light.setType(5, 31);
      light.setPosition(Actor.player.posX, Actor.player.posY - 40 * 32, false);
      ticks(1);
      Image image = Image.createImage(320, 240);
      game.render(image.getGraphics());
      int[] pixels = new int[320 * 228];
      image.getRGB(pixels, 0, 320, 0, 0, 320, 228);
      for (int pixel : pixels) {
         if ((pixel & 0xffffff) == 0xe0c040) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void crashesAndDeathsCostLivesRestartOnTheRoadAndEndTheGame() throws Exception {
      play();
      ticks(2);
      ahead(5, 23);
      ticks(8);
      // Hitting prop 23 moves the player to state 90, costs a life and counts one in hits[4].
      // After 40 more ticks it drives again within 64 of its track line.
      assertEquals(90, state(Actor.player));
      assertEquals(2, game.lives);
      assertEquals(1, game.hits[4]);
      ticks(40);
      assertEquals(10, state(Actor.player));
      assertEquals(0, Game.trackDistance(Actor.player.path, Actor.player.posX, Actor.player.posY, 0, 0), 64);
      ticks(20);
      assertEquals(10, state(Actor.player));
      // water ahead kills
      game.lives = 1;
      for (int step = 1; step < 12; ++step) {
         // Tile 8 is written along twice the velocity for eleven steps. It puts the player in
         // state 91 and takes the last life, and 40 ticks later the game is over.
         setTile(Actor.player.posX + step * 2 * Actor.player.velX, Actor.player.posY + step * 2 * Actor.player.velY, 8);
      }
      ticks(12);
      assertEquals(91, state(Actor.player));
      assertEquals(0, game.lives);
      ticks(40);
      assertEquals(Game.GAME_OVER, game.screen);
      press(-5);
      assertEquals(Game.MAIN_MENU, game.screen);
   }

   @Test
   public void aJunctionTurnsOntoTheChosenRoadAndStopsCrossTraffic() throws Exception {
      play();
      driveToJunction();
      // At the junction the player waits in state 11 and all cross traffic of type 56 stands
      // still.
      assertEquals(11, state(Actor.player));
      for (Actor traffic : actors(7, 56)) {
         assertEquals(0, traffic.velX);
      }
      // Choosing a direction within the wait turns the player onto track 1, with playerDir 1.
      press(-4);
      ticks(30);
      assertEquals(1, Actor.playerDir);
      assertEquals(1, Actor.player.path[0]);
      assertEquals(10, state(Actor.player));
      // with no key the player keeps on after about 2 s
      play();
      driveToJunction();
      // With no key the wait lasts 40 ticks. At tick 39 it is still state 11, and at tick 40 the
      // player drives on with playerDir 0.
      ticks(39);
      assertEquals(11, state(Actor.player));
      ticks(1);
      assertEquals(10, state(Actor.player));
      assertEquals(0, Actor.playerDir);
   }

   @Test
   public void powerupsRampsPickupsAndEventsScore() throws Exception {
      play();
      game.ghostMode = true;
      boolean jumped = false;
      // Drives in ghost mode up to y 960 * 32, passing a powerup, the ramp and a barrier, and
      // expects 40 ammo and 4 lives.
      while (Actor.player.posY > 960 * 32) {
         game.tickGame(50);
         jumped = jumped || Actor.player.height > 0;
      }
      assertTrue(jumped);
      assertEquals(40, game.ammo);
      assertEquals(4, game.lives);
      // powerup 500, the ramp 100, two tiles of the barrier 10 each
      assertEquals(620, game.score);
      // a pickup crashed into costs no life and gives one
      game.ghostMode = false;
      // A pickup (type 40) still causes the crash state 90, yet the life count rises from 4 to 5.
      ahead(5, 40);
      ticks(8);
      assertEquals(90, state(Actor.player));
      assertEquals(5, game.lives);
      game.triggerEvent(0);
      assertEquals(Game.SOUND_WARNING, game.playingIndex);
      // With events disabled, event 2 leaves the lives unchanged.
      game.eventsDisabled = true;
      game.triggerEvent(2);
      assertEquals(5, game.lives);
   }

   @Test
   public void levelsEndWithASummaryThenTheNextLevelInItsPaletteThenGameOverWithTheHighScore() throws Exception {
      play();
      // Adds 300 before the first level ends so that the final high score is non-zero.
      game.addScore(300);
      assertFalse(lightDrawn());
      Image level0 = ((Sprite[]) field(Actor.class, "drawSprites"))[0].image;
      for (int level = 0; level < 3; ++level) {
         assertEquals(level, Actor.levelIndex);
         game.triggerEvent(1);
         assertTrue(game.eventsDisabled);
         // Lives must still be 3 after event 2, since event 1 has already disabled events. The
         // summary appears on exactly the 60th tick.
         game.triggerEvent(2);
         assertEquals(3, game.lives);
         ticks(59);
         assertEquals(Game.PLAY, game.screen);
         ticks(1);
         assertEquals(Game.SUMMARY, game.screen);
         press(-5);
         if (level == 0) {
            // From the second level on, the lamp light is drawn, the body sprite uses image sheet
            // 1, and draw sprite 0 holds a new image.
            assertTrue(lightDrawn());
            assertSame(Actor.imageSheets[1], ((Sprite) field(Actor.class, "bodySprite")).image);
            assertNotSame(level0, ((Sprite[]) field(Actor.class, "drawSprites"))[0].image);
         }
      }
      assertEquals(Game.GAME_OVER, game.screen);
      assertEquals(game.score, game.highScore);
      byte[] record = GameScreen.loadRecord(0);
      // The record stores the score big-endian in bytes 5 to 8.
      assertEquals(game.score, (record[5] & 0xff) << 24 | (record[6] & 0xff) << 16 | (record[7] & 0xff) << 8 | record[8] & 0xff);
   }

   @Test
   public void theCheatSequenceTogglesGhostMode() {
      play();
      // Entering the four keys during play toggles ghost mode, and entering them again after a
      // stray key turns it off.
      int[] cheat = {'*', '1', '3', '*'};
      for (int key : cheat) {
         press(key);
      }
      assertTrue(game.ghostMode);
      press('1');
      for (int key : cheat) {
         press(key);
      }
      assertFalse(game.ghostMode);
   }

   @Test
   public void trackDistanceMeasuresTheNearerEdgeAcrossTheLine() {
      // On a horizontal track {1, 0, 1000} the plain distance is measured in y, so y 700 gives
      // 300. On the diagonal {0, 1000, 1000}, whose line is x + y = 2000, it is measured in x + y,
      // so (950, 950) gives 100. The other cases fix how the two trailing arguments change the
      // result.
      int[] level = {1, 0, 1000};
      assertEquals(300, Game.trackDistance(level, 50, 700, 0, 0));
      assertEquals(200, Game.trackDistance(level, 50, 700, 0, 200));
      assertEquals(0, Game.trackDistance(level, 50, 950, 0, 200));
      assertEquals(-200, Game.trackDistance(level, 50, 1300, 999, 200));
      int[] diagonal = {0, 1000, 1000};
      assertEquals(100, Game.trackDistance(diagonal, 950, 950, 0, 0));
      assertEquals(60, Game.trackDistance(diagonal, 950, 950, 80, 0));
      assertEquals(0, Game.trackDistance(diagonal, 1000, 1000, 80, 500));
   }

   @Test
   public void recolorScalesThePaletteAndKeepsThePngValid() throws Exception {
      GameScreen screen = game;
      // The light sheet is the fourth block of ui.bin.
      screen.openResource("/ui.bin");
      screen.readByteArray();
      screen.readByteArray();
      screen.readByteArray();
      byte[] light = screen.readByteArray();
      screen.closeResource();
      // The 8-byte signature and the 25-byte IHDR chunk take 33 bytes, and PLTE's length and type
      // add 8 more. Entry 1 therefore starts at plte + 3.
      int plte = 33 + 8;
      int red = light[plte + 3] & 0xff;
      int green = light[plte + 4] & 0xff;
      // Factors are in 256ths: red is halved and green doubled, capped at 255. The PLTE CRC must
      // then match again, and the image must still decode at width 24.
      Game.recolor(light, new int[]{128, 512, 256});
      assertEquals(red / 2, light[plte + 3] & 0xff);
      assertEquals(Math.min(255, green * 2), light[plte + 4] & 0xff);
      java.util.zip.CRC32 crc = new java.util.zip.CRC32();
      int length = light[plte - 5];
      crc.update(light, plte - 4, length + 4);
      int stored = (light[plte + length] & 0xff) << 24 | (light[plte + length + 1] & 0xff) << 16 | (light[plte + length + 2] & 0xff) << 8
            | light[plte + length + 3] & 0xff;
      assertEquals((int) crc.getValue(), stored);
      assertEquals(24, Image.createImage(light, 0, light.length).getWidth());
   }

   @Test
   public void cellsTargetsClaimsAndAmmoHaveTheirLimits() throws Exception {
      play();
      // A tile left of the map reads as 0, and at (0, 0) there is no cell.
      assertEquals(0, game.tileAt(-1, 10));
      assertEquals(null, game.cellInfo(0, 0));
      int[] cell = {0, 0, 1, 16, 16, 50, 1};
      int score = game.score;
      // useCell refuses a cell whose number differs. On the matching number it uses up the one
      // target and adds the 50 points.
      assertFalse(game.useCell(cell, 2));
      assertTrue(game.useCell(cell, 1));
      assertEquals(0, cell[6]);
      assertEquals(score + 50, game.score);
      assertFalse(game.tryClaim(-1));
      // With no ammo, firing creates no shot and leaves the ammo at 0.
      game.ammo = 0;
      press(-5);
      ticks(3);
      assertEquals(0, game.ammo);
      assertEquals(0, actors(1, 0).size());
   }
}
