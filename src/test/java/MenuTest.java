/*
 * JUnit cases on the game field inherited from GameTestBase that drive the menus by key codes and
 * check the screen, the selection, the option flags, the sound state and what gets drawn. drawnIn
 * renders a whole frame into a fresh 320x240 image and looks for a white pixel in a rectangle.
 * White is the only opaque colour of the font strip that MakeResources writes. Some options live
 * in static fields of Actor, so the persistence case clears those fields before building a second
 * Game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Start, menus, options, help, pause and resume, sound and vibration
public class MenuTest extends GameTestBase {
   /**
    * Renders the current screen at full size, then copies only the requested rectangle out of it,
    * so the result depends on nothing outside that area.
    */
   private static boolean drawnIn(int x, int y, int width, int height) {
      Image image = Image.createImage(320, 240);
      game.render(image.getGraphics());
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, x, y, width, height);
      for (int pixel : pixels) {
         // getRGB returns ARGB, so the alpha byte is masked off before the comparison.
         if ((pixel & 0xffffff) == 0xffffff) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void startOpensTheMainMenuWithItsMusicLooping() throws Exception {
      assertEquals(Game.MAIN_MENU, startScreen);
      assertEquals(Game.SOUND_MUSIC, startSound);
      assertEquals("Play", game.items[0]);
      assertNotNull(game.player);
      // a resource stream that hands out one byte a read, as a jar entry may
      game.resourceStream = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(new byte[]{0, 0, 0, 2, 7, 9, 5})) {
         public int read(byte[] bytes, int offset, int length) throws IOException {
            return super.read(bytes, offset, Math.min(length, 1));
         }
      });
      // The stream holds the length 2 as a four-byte int, then 7 and 9. The trailing 5 must still
      // be unread afterwards, so readByteArray has to keep reading until it has exactly the
      // declared length, even though each read hands out one byte.
      assertArrayEquals(new byte[]{7, 9}, game.readByteArray());
      assertEquals(5, game.resourceStream.read());
   }

   @Test
   public void menusWrapConfirmGoBackAndLabelTheSoftKeys() {
      // One step back from index 0 wraps to 4, the last of the five main items, and one step
      // forward wraps back to 0.
      press(-1);
      assertEquals(4, game.selectedIndex);
      press(-2);
      assertEquals(0, game.selectedIndex);
      assertTrue(drawnIn(0, 226, 30, 14));
      assertFalse(drawnIn(280, 226, 40, 14));
      // Two steps from index 0 reach index 2, the third main item, which opens OPTIONS.
      press(-2);
      press(-2);
      press(-5);
      assertEquals(Game.OPTIONS, game.screen);
      assertEquals(1, game.findKeyByGroup(1));
      assertTrue(drawnIn(280, 226, 40, 14));
      press(-7);
      assertEquals(Game.MAIN_MENU, game.screen);
      // the left soft key confirms like select
      game.selectedIndex = 3;
      press(-6);
      assertEquals(Game.HELP, game.screen);
   }

   @Test
   public void optionsToggleAndPersistAcrossARestart() throws Exception {
      // Index 2 opens Options. There, two steps down and a confirm toggle the third entry, whose
      // label then ends in "on".
      game.selectedIndex = 2;
      press(-5);
      press(-2);
      press(-2);
      press(-5);
      assertTrue(Actor.autoSteer);
      assertTrue(game.items[2].endsWith("on"));
      // Two more steps reach the fifth entry, and three steps up from there land on the second
      // entry, which switches vibration off.
      press(-2);
      press(-2);
      press(-5);
      assertTrue(Actor.hardMode);
      press(-1);
      press(-1);
      press(-1);
      press(-5);
      assertFalse(game.vibrationEnabled);
      press(-7);
      // The statics are cleared so that the assertions below can only pass if the restarted Game
      // reads the settings back from storage.
      Actor.autoSteer = false;
      Actor.hardMode = false;
      Game restarted = new Game(GameMIDlet.current);
      restarted.running = false;
      restarted.run();
      GameMIDlet.current.game = restarted;
      assertTrue(Actor.autoSteer);
      assertTrue(Actor.hardMode);
      // Auto speed was never toggled, so it must come back off.
      assertFalse(Actor.autoMove);
      assertFalse(restarted.vibrationEnabled);
      assertEquals(40, restarted.soundVolume);
   }

   @Test
   public void helpWrapsBreaksScrollsWithHoldRepeatAndGoesBack() throws Exception {
      // Index 3 opens Help, whose text is taller than the visible area.
      game.selectedIndex = 3;
      press(-5);
      assertEquals(2, game.state);
      assertTrue(game.textHeight > game.visibleHeight);
      // Line records of four ints start at index 2 and end at a negative entry. Each line must fit
      // the 280 width, and at least one pair of neighbouring lines must sit two line spacings
      // apart, which is the gap a break leaves.
      int[] layout = (int[]) field(game, "layout");
      boolean breakLine = false;
      for (int index = 2; layout[index + 4] >= 0; index += 4) {
         assertTrue(layout[index] <= 280);
         breakLine = breakLine || layout[index + 5] - layout[index + 1] == 2 * game.font.lineSpacing;
      }
      assertTrue(breakLine);
      // a layout sized for its one line: four entries plus three
      game.drawText(Image.createImage(320, 240).getGraphics(), "Help", game.layoutText("Help", 280, new int[7]), 0, 0, 20);
      // At the top only direction 2 is reported. After one step both directions (3) are reported,
      // and after a 60-tick hold reaches the end only direction 1 remains.
      assertEquals(2, game.getScrollDirections());
      press(-2);
      ticks(4);
      assertEquals(3, game.getScrollDirections());
      hold(-2, 60);
      ticks(4);
      assertEquals(1, game.getScrollDirections());
      press(-7);
      assertEquals(Game.MAIN_MENU, game.screen);
   }

   @Test
   public void pauseAndResumeWithTheMusicResumed() {
      // The MIDlet's pauseApp hides the game and stops the sound, and startApp shows it again with
      // the music back.
      ticks(1);
      GameMIDlet.current.pauseApp();
      assertFalse(Game.isShown);
      assertEquals(-1, game.currentSound);
      GameMIDlet.current.startApp();
      assertTrue(Game.isShown);
      assertEquals(Game.SOUND_MUSIC, game.currentSound);
      play();
      // While paused for five ticks the player must not move.
      int y = Actor.player.posY;
      press(-7);
      assertEquals(Game.PAUSE, game.screen);
      ticks(5);
      assertEquals(y, Actor.player.posY);
      press(-5);
      assertEquals(Game.PLAY, game.screen);
      // pauseApp during play also switches the game to the PAUSE screen.
      GameMIDlet.current.pauseApp();
      assertEquals(Game.PAUSE, game.screen);
      GameMIDlet.current.startApp();
      // The second pause entry leads back to the main menu.
      press(-2);
      press(-5);
      assertEquals(Game.MAIN_MENU, game.screen);
   }

   @Test
   public void soundAndVibrationSwitchOff() {
      game.selectedIndex = 2;
      // The first options entry turns sound off. That drops the player to null, and playSound then
      // creates none; confirming it again restarts the music.
      press(-5);
      press(-5);
      assertEquals(0, game.soundVolume);
      assertNull(game.player);
      game.playSound(Game.SOUND_CRASH, 1);
      assertNull(game.player);
      press(-5);
      assertEquals(Game.SOUND_MUSIC, game.currentSound);
      // One step down, the second entry turns vibration off.
      press(-2);
      press(-5);
      assertFalse(game.vibrationEnabled);
   }
}
