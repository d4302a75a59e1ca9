import org.junit.Test;

public class ProbeTest extends GameTestBase {
   @Test
   public void probe() throws Exception {
      game.newGame(true);
      for (int t = 0; t < 400; ++t) {
         game.tickGame(50);
         if (t % 10 == 0 || game.screen != Game.DEMO) System.out.println("t=" + t + " pos " + Actor.player.posX/32 + "," + Actor.player.posY/32 + " dir " + Actor.playerDir + " speed " + Actor.speed + " state " + field(Actor.player, "state") + " screen " + game.screen + " lives " + game.lives + " score " + game.score + " ammo " + game.ammo + " jt " + game.junctionTimer);
         if (game.screen != Game.DEMO) break;
      }
   }
}
