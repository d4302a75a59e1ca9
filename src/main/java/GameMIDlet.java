/*
 * The first startApp records the MIDlet in current, shows a new Game canvas and runs its loop on a
 * new thread; later starts and pauses pass show and hide notices, and destroy ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
   public static GameMIDlet current;
   public Game game;

   protected final void startApp() {
      if (this.game == null) {
         current = this;
         this.game = new Game(this);
         Display.getDisplay(this).setCurrent(this.game);
         new Thread(this.game).start();
      } else {
         this.game.showNotify();
      }
   }

   protected final void pauseApp() {
      this.game.hideNotify();
   }

   protected final void destroyApp(boolean unconditional) {
      if (this.game != null) {
         this.game.running = false;
      }
   }
}
