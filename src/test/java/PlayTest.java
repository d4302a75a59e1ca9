/*
 * JUnit cases that start play through GameTestBase and tick the game to check driving, the two
 * auto options, shots against each kind of target, and the actors the map places with their
 * scripts. Targets are made with Actor.allocate and placed three shot steps along the shot's
 * velocity, so they lie in its path within the few ticks each assertion waits. fire() counts the
 * actors of kind 1, type 0 before and after a press and returns the newest one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

// Driving, firing, and the world acting by its scripts
public class PlayTest extends GameTestBase {
   // fires and returns the new shot once it has left the player
   private static Actor fire() throws Exception {
      // Exactly one new shot must appear, so a failed fire shows up here and not as a wrong target
      // later.
      int before = actors(1, 0).size();
      press(-5);
      ticks(2);
      List<Actor> shots = actors(1, 0);
      assertEquals(before + 1, shots.size());
      return shots.get(shots.size() - 1);
   }

   @Test
   public void drivesAcceleratesBrakesWithSkidTrailsAndSteersWithinTheRoad() throws Exception {
      play();
      int y = Actor.player.posY;
      ticks(5);
      // Driving forward lowers posY, because the player starts heading up the map.
      assertTrue(Actor.player.posY < y);
      hold(-1, 10);
      // Holding the key for ten ticks must reach the speed cap of 120; braking afterwards lowers
      // it and leaves skid trails counted in Actor.
      assertEquals(120, Actor.speed);
      hold(-2, 4);
      assertTrue(Actor.speed < 120);
      assertTrue((Integer) field(Actor.class, "trailCount") > 0);
      // With ghostMode set, each steering key is held for 40 ticks. The player must stay in state
      // 10 and keep its offset from the track within the road's range plus a margin of 400 on
      // either side.
      game.ghostMode = true;
      for (int key = -3; key >= -4; --key) {
         hold(key, 40);
         assertEquals(10, state(Actor.player));
         int offset = Game.trackDistance(Actor.player.path, Actor.player.posX, Actor.player.posY, 0, 0);
         assertTrue(offset <= 6000 + 400 && offset >= -1800 - 400);
      }
   }

   @Test
   public void autoSteerAndAutoSpeedTakeOverWhenSet() {
      play();
      hold(-3, 2);
      hold(-1, 10);
      ticks(10);
      // After manual steering the step offset is off 4. Once both auto flags are set, 15 ticks
      // must bring it back to 4 and the speed down to 60.
      assertNotEquals(4, Actor.stepOffset);
      assertEquals(120, Actor.speed);
      Actor.autoSteer = true;
      Actor.autoMove = true;
      ticks(15);
      assertEquals(4, Actor.stepOffset);
      assertEquals(60, Actor.speed);
   }

   @Test
   public void shotsUseAmmoClaimBlocksCollectItemsBreakWindowsServeTargetsAndBounce() throws Exception {
      play();
      int ammo = game.ammo;
      Actor shot = fire();
      assertEquals(ammo - 1, game.ammo);
      // the shot's sound plays once, not in a loop
      assertEquals(-1, game.currentSound);
      // a block with points is claimed
      Actor block = Actor.allocate();
      block.setType(2, 0);
      block.score = 150;
      // The block's own score of 150 is what the claim must add.
      block.setPosition(shot.posX + 3 * shot.velX, shot.posY + 3 * shot.velY, false);
      int score = game.score;
      ticks(5);
      assertEquals(score + 150, game.score);
      // an item is collected
      shot = fire();
      Actor item = Actor.allocate();
      item.setType(3, 1);
      item.setPosition(shot.posX + 3 * shot.velX, shot.posY + 3 * shot.velY, false);
      score = game.score;
      ticks(5);
      // Collecting the item adds 100.
      assertEquals(score + 100, game.score);
      // a window breaks
      shot = fire();
      int x = shot.posX + 3 * shot.velX;
      int y = shot.posY + 3 * shot.velY;
      setTile(x, y, 17);
      score = game.score;
      ticks(4);
      // A window tile (17) is cleared to 0 and scores 20.
      assertEquals(0, game.tileAt(x, y));
      assertEquals(score + 20, game.score);
      // a cell's target is served
      shot = fire();
      x = shot.posX + 3 * shot.velX;
      y = shot.posY + 3 * shot.velY;
      setTile(x, y, 16);
      // Cell 0 is moved so that it spans 64 either side of x / 32 and y / 32. Its x and y go to
      // entries 0-1 and its width and height to 3-4, skipping the cell number at 2, in the order
      // of the CELLS comment in MakeResources.
      int[] cell = ((int[][]) field(game, "cells"))[0];
      int[] rect = new int[]{x / 32 - 64, y / 32 - 64, 128, 128};
      System.arraycopy(rect, 0, cell, 0, 2);
      System.arraycopy(rect, 2, cell, 3, 2);
      int count = cell[6];
      score = game.score;
      ticks(4);
      // Serving one target lowers the count at entry 6 by one and adds the cell's points from
      // entry 5.
      assertEquals(count - 1, cell[6]);
      assertEquals(score + cell[5], game.score);
      // a wall bounces the shot back
      shot = fire();
      setTile(shot.posX + 3 * shot.velX, shot.posY + 3 * shot.velY, 13);
      ticks(4);
      // A bouncing wall (13) turns the shot back, so it stays alive with its horizontal velocity
      // at 0.
      assertEquals(0, shot.velX);
      assertTrue(actors(1, 0).contains(shot));
   }

   @Test
   public void shotsHitVehiclesWhichScoreWithABonus() throws Exception {
      play();
      Actor shot = fire();
      Actor truck = Actor.allocate();
      truck.setType(7, 60);
      truck.setPosition(shot.posX + 3 * shot.velX, shot.posY + 3 * shot.velY, false);
      int score = game.score;
      ticks(5);
      // The truck is worth 200, starts the bonus timer and is removed from the actors.
      assertEquals(score + 200, game.score);
      assertTrue((Integer) field(game, "bonusTimer") > 0);
      assertFalse(actors(7, 60).contains(truck));
   }

   @Test
   public void propsVehiclesFlyersPartnersAndItemsActBySignsShowNumbers() throws Exception {
      play();
      for (Actor sign : actors(5, 27)) {
         // A sign's score is 100 plus its cell's number plus one; a sign in cell 3 shows 104.
         assertEquals(100 + sign.cell[2] + 1, sign.score);
      }
      Actor flyer = actors(6, 30).get(0);
      Actor partner = actors(6, 49).get(0);
      int flyerX = flyer.posX;
      int partnerY = partner.posY;
      game.ghostMode = true;
      boolean jumped = false;
      // Runs at most 150 ticks of 50 ms, stopping once the junction timer starts, and records
      // whether the player left the ground on the ramp.
      for (int tick = 0; tick < 150 && game.junctionTimer == 0; ++tick) {
         game.tickGame(50);
         jumped = jumped || Actor.player.height > 0;
      }
      assertTrue(jumped);
      assertTrue(flyer.posX != flyerX);
      assertTrue(partner.posY < partnerY);
      // Exactly one car of type 61 exists, the one that the script of truck 60 spawns on approach.
      assertEquals(1, actors(7, 61).size());
   }

   @Test
   public void aPartnerOutOfViewTakesNoScript() throws Exception {
      play();
      Actor partner = actors(6, 49).get(0);
      // the partner stands at the far end of the world, out of view
      partner.setPosition(partner.posX, 32, false);
      int partnerY = partner.posY;
      // Its position must be unchanged after the drive.
      driveToJunction();
      assertEquals(partnerY, partner.posY);
   }
}
