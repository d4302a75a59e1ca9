/*
 * Simulates, collides and draws a level's moving objects: a pool of 400 reusable actors plus the
 * player, whose steering state lives in static fields. Positions are in world units, 32 to a
 * pixel. Each frame tickPlayer clears the draw list and ticks the player, then tickActors ticks
 * the pool, and each actor found visible inserts itself into a depth-sorted list that renderAll
 * paints after the trail lines. Scripted actors run byte-coded rows of their frame data, which
 * pickScript chooses for first sight, meeting the player's track, being shot or being hit, and
 * runScript interprets. The player's heading is one of 22 poses on a ring, routeIndex plus
 * stepOffset, which sets its velocity through the trig tables and the points used for tile probes
 * and swept-box collisions.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
   public static final int[] ANIM_IDS_A = new int[]{24, 25};
   /**
    * Sprite frame offset for kinds 0 to 4; setType copies it into baseFrame and drawing adds
    * animIndex to it, so a kind 2 actor with animIndex 3 draws sprite frame 9 + 3 = 12.
    */
   public static final byte[] BASE_FRAME = new byte[]{0, 6, 9, 13, 21};
   /**
    * Pixel offsets from an actor's position to the top-left of its sprite, indexed by kind and
    * then type for kinds below 5; render and tick subtract them, while setPosition with
    * applyOffset adds them scaled by 32 to turn a top-left placement into a position.
    */
   public static final byte[][] SPRITE_DX = new byte[][]{{8, 8, 10, 8, 16, 16, 16}, {5}, {4, 12}, {10, 10, 5, 4}, {6, 6, 6}};
   /**
    * Vertical counterpart of SPRITE_DX, used in the same places.
    */
   public static final byte[][] SPRITE_DY = new byte[][]{{8, 18, 10, 16, 20, 20, 20}, {5}, {15, 16}, {21, 21, 14, 14}, {14, 14, 14}};
   /**
    * Collision body size in pixels for kinds 0 to 4 except kind 3, read by computeBounds as width,
    * height and slant depth and scaled by 32; a zero depth gives an upright rectangle.
    */
   public static final byte[] BOX_W = new byte[]{0, 0, 5, 0, 11};
   public static final byte[] BOX_H = new byte[]{0, 0, 5, 0, 0};
   public static final byte[] BOX_D = new byte[]{0, 0, 0, 0, 7};
   /**
    * Collision body sizes for kind 3 actors, indexed by type, in the same layout as BOX_W, BOX_H
    * and BOX_D.
    */
   public static final byte[] ITEM_BOX_W = new byte[]{21, 11, 11, 5};
   public static final byte[] ITEM_BOX_H = new byte[]{3, 0, 2, 0};
   public static final byte[] ITEM_BOX_D = new byte[]{0, 8, 0, 6};
   /**
    * The four per-pose tables below hold 22 pixel entries each, one for every index into
    * POSE_ANGLES. HIT_OFFSET is the point probed for front tiles and aimed at by collisions, PIVOT
    * is the sprite point the player's position stands for; differences between them, scaled by 32,
    * give world offsets.
    */
   public static final byte[] HIT_OFFSET_X = new byte[]{11, 13, 17, 20, 22, 23, 25, 27, 25, 24, 19, 17, 14, 10, 8, 6, 3, 3, 0, 2, 3, 9};
   public static final byte[] HIT_OFFSET_Y = new byte[]{21, 20, 21, 22, 23, 26, 27, 32, 33, 35, 34, 35, 35, 35, 34, 33, 33, 33, 32, 29, 27, 22};
   public static final byte[] PIVOT_X = new byte[]{17, 14, 12, 10, 8, 6, 6, 5, 5, 6, 10, 11, 14, 16, 19, 20, 20, 22, 23, 22, 21, 19};
   public static final byte[] PIVOT_Y = new byte[]{35, 35, 35, 35, 35, 34, 33, 32, 30, 29, 24, 22, 20, 22, 23, 23, 26, 27, 32, 33, 34, 34};
   /**
    * Muzzle point per pose in sprite pixels; fireShot subtracts the pivot of the same pose to
    * place a new shot relative to the player.
    */
   private static final byte[] SHOT_X = new byte[]{5, 6, 7, 6, 7, 8, 16, 19, 24, 25, 0, 4, 3, 6, 3, 4, 4, 7, 8, 15, 21, 0};
   private static final byte[] SHOT_Y = new byte[]{12, 9, 9, 7, 6, 6, 6, 7, 8, 10, 0, 15, 13, 9, 9, 8, 8, 6, 6, 6, 6, 0};
   /**
    * Index into cosTable and sinTable for each of the 22 poses, which form a ring; routeIndex +
    * stepOffset selects the pose, and velocity is cos * speed >> 6 horizontally and -(sin * speed
    * >> 6) vertically.
    */
   private static final int[] POSE_ANGLES = new int[]{69, 0, 3, 6, 9, 12, 15, 18, 21, 24, 29, 33, 36, 39, 42, 45, 48, 51, 54, 57, 60, 65};
   private static final int ROUTE_LENGTH = POSE_ANGLES.length;
   /**
    * First pose of each direction's window of seven poses; stepOffset runs from 0 to 6 within it
    * and 4 is straight ahead. For direction 1 the window is poses 3 to 9 and the neutral pose is
    * 7.
    */
   private static final int[] ROUTE_START = new int[]{0, 3, 11, 14};
   /**
    * Lowest stepOffset canTurn allows for each direction, so directions 1 and 3 cannot turn below
    * step 2.
    */
   private static final int[] ROUTE_LIMIT_LO = new int[]{0, 2, 0, 2};
   /**
    * Trig table index of the shot direction for each playerDir; shots move at speed 180 along it.
    */
   private static final int[] SHOT_ANGLE = new int[]{60, 6, 54, 66};
   /**
    * Unit vector of travel per direction: 0 is up (negative y), 1 right, 2 down, 3 left.
    * directionDistance and cullActors project offsets onto it.
    */
   private static final int[] DIR_DX = new int[]{0, 1, 0, -1};
   private static final int[] DIR_DY = new int[]{-1, 0, 1, 0};
   /**
    * Per-facing step vectors for moveForward; the distance is multiplied by them, so facing 0
    * moves one unit right and one up per unit of distance.
    */
   private static final int[] STRIDE_X = new int[]{1, 1, -1, -1};
   private static final int[] STRIDE_Y = new int[]{-1, 0, 1, 0};
   /**
    * Indexed by the player's direction and an actor's heading: 1 when they match, -1 when
    * opposite, 0 when perpendicular. pickScript uses the sign to choose a reaction row.
    */
   private static final byte[][] TURN_TABLE = new byte[][]{{1, 0, -1, 0}, {0, 1, 0, -1}, {-1, 0, 1, 0}, {0, -1, 0, 1}};
   /**
    * Pixel shift per octant for the first, shadow-coloured segment of a trail, looked up through
    * octantOf.
    */
   private static final int[] SHADOW_X = new int[]{-1, 0, -1, 0, -2, -1, -2, -1};
   private static final int[] SHADOW_Y = new int[]{-1, -2, -1, -2, 0, -1, 0, -1};
   /**
    * Velocity per steer heading before scaling by speedScale >> 4; with speedScale 40, heading 1
    * gives velX 16 * 40 >> 4 = 40 and velY 0. Diagonals use 11 instead of 16.
    */
   private static final int[] STEER_X = new int[]{11, 16, -11, -16, 0, 11, 0, -11};
   private static final int[] STEER_Y = new int[]{-11, 0, 11, 0, -16, 11, 16, -11};
   /**
    * Next steer heading after one right or left turn; TURN_LEFT undoes TURN_RIGHT, and eight right
    * turns lead through 0, 1, 5, 6, 2, 3, 7, 4 back to 0.
    */
   private static final int[] TURN_RIGHT = new int[]{1, 5, 3, 7, 0, 6, 2, 4};
   private static final int[] TURN_LEFT = new int[]{4, 0, 6, 2, 7, 1, 5, 3};
   /**
    * Added by alignToGrid after a position is rounded down to a multiple of 32, indexed by
    * playerDir; in direction 2 an x of 1000 becomes 992 + 31 = 1023.
    */
   public static final int[] OFFSET_X_BY_DIR = new int[]{0, 0, 31, 31};
   public static final int[] OFFSET_Y_BY_DIR = new int[]{31, 15, 0, 15};
   /**
    * Turns a raw input index into changes of steerX and steerY relative to playerDir, so one input
    * steers differently per direction; in direction 0, input 0 adds 1 to steerX and input 2
    * subtracts 1 from steerY.
    */
   private static final int[][] STEER_DX_TABLE = new int[][]{{1, -1, 0, 0}, {0, 0, -1, 1}, {-1, 1, 0, 0}, {0, 0, 1, -1}};
   private static final int[][] STEER_DY_TABLE = new int[][]{{0, 0, -1, 1}, {-1, 1, 0, 0}, {0, 0, 1, -1}, {1, -1, 0, 0}};
   /**
    * Frame sequences for the player's layer animations and for shots; playEffectAnim and the
    * finish code choose among the effect sets.
    */
   private static final byte[] PICKUP_FRAMES = new byte[]{0, 1};
   private static final byte[] EFFECT_FRAMES_TURNED = new byte[]{0, 1};
   private static final byte[] EFFECT_FRAMES_AHEAD = new byte[]{0, 1, 2};
   private static final byte[] EFFECT_FRAMES_SERVED = new byte[]{0, 1};
   private static final byte[] EFFECT_FRAMES_UNSERVED = new byte[]{0, 1};
   private static final byte[] SHOT_FRAMES = new byte[]{0, 1, 2};
   /**
    * Frame lists of the 17 shared animators built in loadAssets, each played at the matching
    * ANIM_SPEED rate; script op 20 attaches one of them to an actor.
    */
   private static final byte[][] ANIM_TABLE = new byte[][]{{0, 1}, {0, 1}, {0, 1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 4, 5}, {4, 5}, {0, 1, 2, 3, 4}, {6, 7, 8, 9, 10}, {0, 1, 0, 2}, {3, 4, 5}, {1, 2}, {1, 2, 3}, {2, 3, 4}, {3, 4, 5}};
   private static final byte[] ANIM_SPEED = new byte[]{4, 2, 1, 2, 1, 2, 1, 2, 3, 2, 2, 2, 3, 2, 3, 3, 3};
   /**
    * Horizontal pixel offset of a spawned effect from its source, indexed by effect type.
    */
   private static final int[] SPAWN_DX = new int[]{0, -1, 0, 0, 0, 0};
   /**
    * Indexed by fireCooldown while firing: values 1 and 2 pick sprite set 7, values 3 and 4 pick
    * set 6.
    */
   private static final byte[] FIRE_FRAME = new byte[]{1, 1, 1, 0, 0};
   /**
    * Lifetime in ticks of each effect type; spawn stores it in delay and tick marks the effect
    * dead when it runs out.
    */
   private static final int[] SPAWN_TIMER = new int[]{15, 15, 5, 20, 8, 20};
   /**
    * Ticks to wait before the next repeated turn step, indexed by how many steps the current
    * steering input has made: the first two wait 2, later ones 1.
    */
   private static final int[] TURN_DELAY = new int[]{2, 2, 1, 1, 1, 1};
   /**
    * Palettes per sprite variant; variant 0 has none, so its image is built from the data as read.
    */
   private static int[][] PALETTES = new int[][]{null, {160, 220, 256}, {256, 240, 200}};
   /**
    * Colors cycled across consecutive trail segments; the first entry is drawn shifted as a
    * shadow.
    */
   private static final int[] LINE_COLORS = new int[]{-10263709, -14010329, -11182509};
   /**
    * Number of live pool entries; actors[0] to actors[actorCount - 1] are live and the rest are
    * spare objects that allocate hands out again.
    */
   public static int actorCount;
   /**
    * Fixed pool of 400 actors created in loadAssets; removal swaps a dead actor behind the live
    * range instead of freeing it.
    */
   private static Actor[] actors = new Actor[400];
   /**
    * The player is not in the pool; tickPlayer ticks it, and resetAll gives it kind -1.
    */
   public static Actor player = new Actor();
   /**
    * Player reference point, 14 and 28 pixels from the top-left of the player sprite, set in
    * update and measured against by evalCondition.
    */
   private static int cameraX;
   private static int cameraY;
   private static Game engine;
   /**
    * World size in world units; update marks an actor dead once it leaves 0 to worldWidth - 1 or 0
    * to worldHeight - 1.
    */
   public static int worldWidth;
   public static int worldHeight;
   /**
    * Player and shot animations: effectAnim drives the player's moving and finish layers,
    * pickupAnim toggles an overlay layer, shotAnim is shared by shots through setType.
    */
   private static Animation effectAnim = new Animation();
   private static Animation pickupAnim = new Animation();
   private static Animation shotAnim = new Animation();
   private static Animation[] animators = new Animation[17];
   /**
    * Sprites per set and variant: 13 player layer sets and one body, wing and digit sprite per
    * variant, filled by loadLevelSprites and picked for the level by setLevel.
    */
   private static Sprite[][] spriteSets = new Sprite[13][3];
   private static Sprite[] bodySprites = new Sprite[3];
   private static Sprite[] digitSprites = new Sprite[3];
   private static Sprite[] wingSprites = new Sprite[3];
   /**
    * Frame layouts attached to sprite sets 0 to 11 and to the body and wing sprites when they
    * load.
    */
   public static FrameData[] frameDataTable = new FrameData[13];
   public static FrameData bodyFrameData;
   public static FrameData wingFrameData;
   /**
    * Sprites of the current level chosen by setLevel; drawSprites holds the player's 13 layer
    * sets.
    */
   private static Sprite[] drawSprites;
   private static Sprite bodySprite;
   private static Sprite wingSprite;
   private static Sprite digitSprite;
   public static Image lightImage;
   /**
    * Signed trig tables indexed by the values of POSE_ANGLES and SHOT_ANGLE; products with a speed
    * are shifted right by 6.
    */
   public static byte[] cosTable;
   public static byte[] sinTable;
   /**
    * Head of the draw list, singly linked through nextDrawable, cleared at the start of tickPlayer
    * and rebuilt as each visible actor ticks.
    */
   public static Actor firstDrawable;
   /**
    * Scratch box of the moving actor, filled by computeCollision and trimmed per row by
    * computeSlice; boxHalf is its half size before stretching.
    */
   private static int boxLeft;
   private static int boxTop;
   private static int boxWidth;
   private static int boxHeight;
   private static int boxHalf;
   /**
    * Offset from the moving actor to the point its box is stretched toward.
    */
   private static int aimX;
   private static int aimY;
   /**
    * Result of computeSlice for one row.
    */
   private static int sliceLeft;
   private static int sliceWidth;
   /**
    * Scratch body of the actor being tested, filled by computeBounds in world units.
    */
   private static int bodyX;
   private static int bodyY;
   private static int bodyW;
   private static int bodyH;
   private static int bodyD;
   /**
    * Result of computeSpan for one row.
    */
   private static int spanLeft;
   private static int spanWidth;
   /**
    * Current level and variant set by setLevel; variant also picks among reaction choices in
    * pickScript.
    */
   public static int levelIndex;
   public static int variant;
   public static boolean hardMode;
   /**
    * Band of signed distance from the track that the player may drift within, set by setLevel.
    */
   private static int maxLateral;
   private static int minLateral;
   /**
    * With autoMove and no speed input the player drifts to speed 60; with autoSteer and no turn
    * input it steers back to the neutral pose. Neither applies during a replay.
    */
   public static boolean autoMove;
   public static boolean autoSteer;
   /**
    * Player travel direction, 0 to 3, indexing the per-direction tables.
    */
   public static int playerDir;
   /**
    * First pose of the player's current window; the pose in use is routeIndex + stepOffset.
    */
   public static int routeIndex;
   /**
    * Turn input being repeated, its repeat timer and the number of steps it has made; all three
    * restart when steerY changes.
    */
   public static int lastTurn;
   public static int turnTimer;
   public static int turnCount;
   /**
    * After canTurn refuses a step, or a forced step from the lateral band, further steps toward
    * lastTurnDir wait turnCooldown ticks.
    */
   public static int turnCooldown;
   public static int lastTurnDir;
   /**
    * Direction being turned to while the player is in state 12.
    */
   public static int targetDir;
   /**
    * Pose within the direction's window, 0 to 6, with 4 straight ahead.
    */
   public static int stepOffset;
   /**
    * Goal of the automatic steering: a stepOffset in states 10 and 11, a route pose in state 12,
    * or -1 for none.
    */
   public static int turnTarget;
   /**
    * Player speed, kept between 20 and 120 while steering freely.
    */
   public static int speed;
   /**
    * Speed the player is driven toward, or -1 to follow input.
    */
   public static int targetSpeed;
   /**
    * Speed stored by enterJunction and restored when the junction is left.
    */
   public static int savedSpeed;
   /**
    * Steering input for this tick, summed by applySteer or read from the replay and cleared after
    * each tick; steerX changes speed and steerY turns.
    */
   public static int steerX;
   public static int steerY;
   public static boolean fireFlag;
   /**
    * Set while speed input slows the player; it keeps trails going and starts the braking sound.
    */
   private static boolean braking;
   private static boolean routeChanged;
   /**
    * Set by updateShot for the shot being updated once it has flown 14 ticks; read when that
    * shot's hits are scored.
    */
   private static boolean longShot;
   /**
    * Counts down from 4 after firing; the shot appears when it reaches 2.
    */
   private static int fireCooldown;
   /**
    * Counts down 5 ticks after landing from a jump and awards 100 points when it reaches 0.
    */
   private static int landingTimer;
   /**
    * Pose held while braking through a turn at speed 60 or more, or while a direction change runs;
    * movement averages its velocity with the current pose's. -1 when unused.
    */
   private static int lockedRoute;
   /**
    * 0 while playing, 1 or 2 after finishLevel for a served or unserved finish.
    */
   private static int finishMode;
   /**
    * Replay data is pairs of tick number and input word; an input of 256 is followed by a command
    * and 257 ends the replay.
    */
   private static int replayTick;
   private static short[] replay = new short[256];
   private static int replayIndex;
   public static boolean replaying;
   /**
    * Four trail buffers of 34 ints: slot 1 holds the point count and points follow from slot 2 as
    * x, y pairs.
    */
   private static int[][] trails = new int[4][34];
   private static int[] currentTrail;
   /**
    * Number of trail buffers in use, cleared by cullActors and resetAll.
    */
   private static int trailCount;
   /**
    * Track and along-track distance recorded when a chasing actor starts; once the player reaches
    * that distance on that track, event 0 fires and trackingFlag is cleared.
    */
   private static int[] lastTrack;
   private static int lastTrackDist;
   private static boolean trackingFlag;
   /**
    * Frame data per actor type: row 0 is a header and the other rows hold scripts or choice lists.
    */
   public static byte[][][] actorFrames = new byte[69][][];
   /**
    * Frame data for kind 8 actors, indexed by type.
    */
   public static byte[][][] playerFrames = new byte[8][][];
   /**
    * Kind selects behaviour: -1 the player, 0 effects, 1 shots, 2 to 4 table-driven objects, 5 to
    * 7 scripted actors and 8 actors using playerFrames; type selects the entry within the kind.
    */
   public int type;
   public int kind;
   /**
    * Header bytes read here: 1 kind of a spawned child, 2 body width, 3 and 4 body height and
    * depth, 5 and 6 draw offset, 7 base frame, 8 hit row, 11 heading.
    */
   public byte[][] frames;
   /**
    * Behaviour state: 0 to 2 for scripted actors, 10 to 15 for the player, 20 and 21 for shots, 40
    * for an object already hit, and 90 and above once finished.
    */
   private int state;
   /**
    * Ticks a shot has flown, used to aim its collision box.
    */
   private int stateTimer;
   /**
    * Ticks left before the actor is removed, or 0 for no limit.
    */
   private int delay;
   public int posX;
   public int posY;
   /**
    * Height above ground in world units; drawing lifts the sprite by it.
    */
   public int height;
   public int velX;
   public int velY;
   public int velZ;
   /**
    * Animator whose frame is drawn instead of animIndex while set.
    */
   private Animation pendingAnim;
   private int baseFrame;
   /**
    * Frame within the sprite, added to baseFrame; -1 hides the actor and keeps it out of
    * collisions.
    */
   private int animIndex;
   /**
    * Movement speed of scripted actors, set by op 12 in steps of 10.
    */
   private int speedScale;
   /**
    * Current heading into STEER_X and STEER_Y.
    */
   private int steerIndex;
   /**
    * Calls left before runScript resumes the script.
    */
   private int waitTicks;
   private byte[] script;
   private int scriptPosition;
   /**
    * World point last passed to engine.tileAt, used to break the tile found there.
    */
   private int probeX;
   private int probeY;
   /**
    * Track the actor belongs to: element 0 is the facing and elements 1 and 2 the start point.
    */
   public int[] path;
   public int facing;
   public int pixelX;
   public int pixelY;
   /**
    * Bits for the 4096-unit cell holding the actor and both neighbours on each axis; overlap with
    * the player's masks decides inView.
    */
   private int colMaskX;
   private int colMaskY;
   /**
    * Set when the last tick found the sprite on screen; only visible actors join the draw list.
    */
   private boolean visible;
   /**
    * Near the player: cells at most two apart on both axes. Scripted actors also count as in view
    * while activeFlag is set.
    */
   private boolean inView;
   /**
    * Set by cullActors for actors in view and on spawned children; updateNpc treats it as in view,
    * and update clears it once the actor is in view by its cells.
    */
   private boolean activeFlag;
   /**
    * True when the actor's track is the player's, compared by reference.
    */
   private boolean sameTrack;
   /**
    * Position changed since the last update, so derived values must be recomputed.
    */
   private boolean dirty;
   /**
    * Set after script ops 17 and 18; once set, update no longer recomputes the cell masks.
    */
   private boolean framePending;
   /**
    * Marks the actor for swap removal from the pool.
    */
   private boolean dead;
   /**
    * Turns into dead at the next cullActors.
    */
   private boolean removeNext;
   /**
    * Actor that spawned this one with op 60; actors with an owner spawn nothing.
    */
   public Actor owner;
   private Actor nextDrawable;
   /**
    * Map cell info from engine.cellInfo for kind 2 and kinds 5 and above, refreshed by
    * setPosition.
    */
   public int[] cell;
   /**
    * Value passed to engine.tryClaim when a kind 2 actor is shot, and the number drawn on kind 5
    * type 27 signs; setType resets it to -1.
    */
   public int score;
   public static Image[] imageSheets;

   /**
    * Returns the header row of an actor type's frame data, used to read a spawned child's kind.
    */
   public static final byte[] getActorHeader(int index) {
      return actorFrames[index][0];
   }

   /**
    * Asks the engine for the distance between the track and this actor's body, passing the
    * header's width and combined height and depth in world units.
    */
   private int distanceToTrack() {
      byte[] header = this.frames[0];
      int width = header[2] * 32;
      int depth = (header[3] + header[4]) * 32;
      return Game.trackDistance(this.path, this.posX, this.posY, width, depth);
   }

   /**
    * Distance of this actor along its track from the track's start, positive ahead.
    */
   public final int computeDistance() {
      return directionDistance(this.path, this.posX, this.posY);
   }

   /**
    * Projects the offset from the track start onto the track direction; for track {1, 100, 50} and
    * x = 400 the result is (400 - 100) * 1 = 300, whatever y is.
    */
   public static int directionDistance(int[] track, int x, int y) {
      int startX = track[1];
      int startY = track[2];
      int dir = track[0];
      return (x - startX) * DIR_DX[dir] + (y - startY) * DIR_DY[dir];
   }

   /**
    * Places the actor the given distance from its track start along its facing's stride, then
    * snaps it through setPosition.
    */
   public final void moveForward(int distance) {
      int startX = this.path[1];
      int startY = this.path[2];
      this.posX = startX + distance * STRIDE_X[this.facing];
      this.posY = startY + distance * STRIDE_Y[this.facing];
      this.setPosition(this.posX, this.posY, false);
   }

   /**
    * Chooses which row of the frame data runs for a situation: slot 0 on first sight, 1 on the
    * player's track, 2 when shot, 3 on collision with the player. Returns null when the actor has
    * no row for it.
    */
   private byte[] pickScript(int slot) {
      byte frameIndex = -1;
      if (this.kind == 7) {
         switch (slot) {
         case 1: {
            // Kind 7 picks by its heading against the player's: the same heading gives row 2 and
            // the opposite row 3, both only while visible; a crossing heading uses row 5, one
            // choice per variant, when the actor has a cell, else row 4.
            byte heading = this.frames[0][11];
            byte turn;
            if ((turn = TURN_TABLE[playerDir][heading]) > 0) {
               if (this.visible) {
                  frameIndex = 2;
               }
               break;
            }
            if (turn < 0) {
               if (this.visible) {
                  frameIndex = 3;
               }
               break;
            }
            if (this.cell != null) {
               frameIndex = this.frames[5][variant];
               break;
            }
            frameIndex = 4;
            break;
         }
         case 2:
         case 3:
            // Header byte 8 names the hit row; values 0 and 1 mean none.
            if ((frameIndex = this.frames[0][8]) <= 1) {
               frameIndex = -1;
            }
            break;
         default:
            break;
         }
      } else {
         switch (slot) {
         case 0:
            // Other kinds start with row 1 if present.
            if (this.frames.length > 1) {
               frameIndex = 1;
            }
            break;
         case 1: {
            byte[] choices;
            // Reaction rows: row 3 lists choices for facings 1 and 3, row 4 for the others; a
            // single entry serves every variant.
            if (this.facing != 1 && this.facing != 3) {
               choices = this.frames[4];
            } else {
               choices = this.frames[3];
            }
            if (choices.length == 1) {
               frameIndex = choices[0];
               break;
            }
            frameIndex = choices[variant];
            break;
         }
         case 2:
            // Row 2 holds the shot and crash row numbers; the state is set even without one,
            // marking the actor finished, 92 when shot and 90 after a crash.
            if (this.frames.length > 2) {
               frameIndex = this.frames[2][0];
            }
            this.state = 92;
            break;
         case 3:
            if (this.frames.length > 2) {
               frameIndex = this.frames[2][1];
            }
            this.state = 90;
            break;
         default:
            break;
         }
      }
      if (frameIndex >= 0) {
         return this.frames[frameIndex];
      }
      return null;
   }

   /**
    * True when the crash row starts with op 80, which raises an engine event, and events are
    * enabled; crash then skips its hit scoring. Through pickScript it also sets the state of kinds
    * other than 7 to 90.
    */
   private boolean hasPickup() {
      byte[] crashScript = this.pickScript(3);
      return !engine.eventsDisabled && crashScript != null && crashScript[0] == 80;
   }

   /**
    * Restarts execution at the start of a row with no pending wait.
    */
   private void setScript(byte[] script) {
      this.script = script;
      this.scriptPosition = 0;
      this.waitTicks = 0;
   }

   /**
    * Selects and runs the row for a slot at once; with no row it returns false and leaves script
    * null.
    */
   private boolean startScript(int slot) {
      this.script = this.pickScript(slot);
      if (this.script == null) {
         return false;
      }
      this.setScript(this.script);
      this.runScript(false, false);
      return true;
   }

   // Evaluates one script condition; returns the position after it when it holds, else the start position.
   private int evalCondition(byte[] code, int start, boolean peek) {
      // The body size is read because ops 36 and 37 compare the actor's near and far edges with
      // the reference point.
      byte[] header = this.frames[0];
      int width = header[2] * 32;
      int depth = (header[3] + header[4]) * 32;
      int centerY = this.posY - (depth >> 1);
      int dx = this.posX - cameraX;
      int dy = centerY - cameraY;
      // dist feeds op 16's normalisation, absDx and absDy the range tests, all in world units
      // while operands are pixels.
      int dist = approxDistance(dx, dy);
      int absDx = dx > 0 ? dx : -dx;
      int absDy = dy > 0 ? dy : -dy;
      int pos = start;
      byte op = code[pos++];
      boolean passed = true;
      switch (op) {
      case 16:
         // head toward the player's reference point
         if (!peek && dist > 0) {
            // Velocity has length about speedScale: for dx = -300, dy = -400, dist = 400 + (5 *
            // 300 >> 4) = 493, so speedScale 40 gives velX = 12000 / 493 = 24 and velY = 32.
            this.velX = -(dx * this.speedScale) / dist;
            this.velY = -(dy * this.speedScale) / dist;
         }
         break;
      case 33: {
         // Op 33 passes when the reference point is within range pixels on both axes; ops 34 and
         // 35 test one axis, and 38 and 39 pass when out of range.
         int range = code[pos++] * 32;
         passed = absDx < range && absDy < range;
         break;
      }
      case 34:
         passed = absDx < code[pos++] * 32;
         break;
      case 35:
         passed = absDy < code[pos++] * 32;
         break;
      case 36:
      case 37:
         // Ops 36 and 37 only pass on the player's track. along is the actor's distance ahead of
         // the reference point in the player's direction; op 36 passes when its near edge is at or
         // ahead of the point, op 37 when its far edge is at or behind it.
         if (this.sameTrack) {
            int edge;
            if (this.facing != 1 && this.facing != 3) {
               int along = playerDir == 0 ? -dy : dy;
               if (op == 36) {
                  edge = along - (depth >> 1);
               } else {
                  edge = along + (depth >> 1);
               }
            } else {
               int along = playerDir == 1 ? dx : -dx;
               if (op == 36) {
                  edge = along - (width >> 1);
               } else {
                  edge = along + (width >> 1);
               }
            }
            if (op == 36 ? edge >= 0 : edge <= 0) {
               break;
            }
         }
         passed = false;
         break;
      case 38:
         passed = absDx >= code[pos++] * 32;
         break;
      case 39:
         passed = absDy >= code[pos++] * 32;
         break;
      case 40:
         // Op 40 tests slot 6 of the actor's cell info; op 41 passes within 1800 units of the
         // track.
         passed = this.cell[6] > 0;
         break;
      case 41:
         passed = this.distanceToTrack() < 1800;
         break;
      default:
         pos = -1;
         break;
      }
      // A failing test returns start unchanged, which callers read as false.
      if (passed) {
         return pos;
      }
      return start;
   }

   // Interprets the actor's byte script until it waits, halts or ends.
   private void runScript(boolean paused, boolean skipJumps) {
      if (this.script == null) {
         return;
      }
      Actor spawned = null;
      // A pending wait uses up this call and counts down only when not paused; otherwise ops run
      // until one halts.
      if (this.waitTicks > 0) {
         if (!paused) {
            --this.waitTicks;
         }
      } else {
         boolean halt = false;
         while (!halt && this.scriptPosition < this.script.length) {
            byte op;
            switch (op = this.script[this.scriptPosition++]) {
            // Ops ending in continue run on in the same call; ops 17 and 18 break out of the
            // switch and set framePending before the loop goes on.
            case 0:
               continue;
            // Op 10 stops the actor; op 11 moves it along its heading at speedScale.
            case 10:
               this.resetVelocity();
               continue;
            case 11:
               this.velX = STEER_X[this.steerIndex] * this.speedScale >> 4;
               this.velY = STEER_Y[this.steerIndex] * this.speedScale >> 4;
               continue;
            case 12:
               // Op 12 sets speedScale to its operand times 10, op 13 sets the heading, ops 14 and
               // 15 turn right or left the given number of times.
               this.speedScale = this.script[this.scriptPosition++] * 10;
               continue;
            case 13:
               this.steerIndex = this.script[this.scriptPosition++];
               continue;
            case 14: {
               int turns = this.script[this.scriptPosition++];
               while (--turns >= 0) {
                  this.steerIndex = TURN_RIGHT[this.steerIndex];
               }
               continue;
            }
            case 15: {
               int turns = this.script[this.scriptPosition++];
               while (--turns >= 0) {
                  this.steerIndex = TURN_LEFT[this.steerIndex];
               }
               continue;
            }
            case 17:
               // Op 17 nudges the position by its operands times 10.
               this.posX += this.script[this.scriptPosition++] * 10;
               this.posY += this.script[this.scriptPosition++] * 10;
               this.dirty = true;
               break;
            case 18:
               break;
            case 19:
               // Op 19 applies gravity of 8 per call; until the actor lands it rewinds onto itself
               // and halts, so it repeats on later calls.
               this.velZ -= 8;
               if (this.height <= 0) {
                  this.height = 0;
                  this.velZ = 0;
                  continue;
               }
               --this.scriptPosition;
               halt = true;
               continue;
            case 20:
               // Op 20 shows a shared animator, op 21 freezes that animator's current frame, op 22
               // sets a fixed frame.
               this.pendingAnim = animators[this.script[this.scriptPosition++]];
               continue;
            case 21:
               this.animIndex = this.pendingAnim.frame;
               this.pendingAnim = null;
               continue;
            case 22:
               this.animIndex = this.script[this.scriptPosition++];
               this.pendingAnim = null;
               continue;
            case 32:
               // Op 32 waits; the current call counts as one, so operand 3 skips the next two
               // unpaused calls and runs on the third.
               this.waitTicks = this.script[this.scriptPosition++] - 1;
               halt = true;
               continue;
            case 50:
               // Op 50 jumps to the absolute position in its operand; with skipJumps it is stepped
               // over so the row runs straight on.
               if (skipJumps) {
                  ++this.scriptPosition;
                  continue;
               }
               this.scriptPosition = this.script[this.scriptPosition];
               continue;
            // Op 51 halts with the position after it.
            case 51:
               halt = true;
               continue;
            case 52:
            case 53: {
               // Op 52 switches to the named row; op 53 only does so when its level operand
               // matches levelIndex.
               int level = op == 53 ? this.script[this.scriptPosition++] : levelIndex;
               byte target = this.script[this.scriptPosition++];
               if (level == levelIndex) {
                  this.script = this.frames[target];
                  this.scriptPosition = 0;
               }
               continue;
            }
            case 60:
            case 61: {
               // Ops 60 and 61 spawn a child of the given type, offset by two pixel operands. A
               // kind 7 child spawned from row 4 takes no offset operands; op 60 then places it
               // 650 units further along the axis of this actor's facing.
               byte childType = this.script[this.scriptPosition++];
               byte childKind = getActorHeader(childType)[1];
               int offsetX = 0;
               int offsetY = 0;
               if (childKind == 7 && this.script == this.frames[4]) {
                  if (op == 60) {
                     if (this.facing != 1 && this.facing != 3) {
                        offsetY = 650;
                     } else {
                        offsetX = 650;
                     }
                  }
               } else {
                  offsetX = this.script[this.scriptPosition++] * 32;
                  offsetY = this.script[this.scriptPosition++] * 32;
               }
               // Actors with an owner consume the operands but spawn nothing.
               if (this.owner != null) {
                  continue;
               }
               (spawned = allocate()).setType(childKind, childType);
               spawned.setPath(this.path);
               spawned.setPosition(this.posX + offsetX, this.posY + offsetY, false);
               spawned.activeFlag = true;
               spawned.update(true);
               if (op == 60) {
                  // Only op 60 records this actor as the owner.
                  spawned.owner = this;
               }
               continue;
            }
            case 62: {
               // Op 62 needs a child spawned earlier in the same call: the child enters state 2,
               // runs its row 1 without jumps and then the named row.
               byte slot = this.script[this.scriptPosition++];
               spawned.state = 2;
               spawned.setScript(spawned.frames[1]);
               spawned.runScript(false, true);
               spawned.setScript(spawned.frames[slot]);
               spawned.runScript(false, false);
               continue;
            }
            case 70:
               // Op 70 removes the actor at the next cullActors, op 72 stops and removes it at
               // once, op 73 removes it only when off screen.
               this.removeNext = true;
               continue;
            case 71: {
               // Op 71 scores its operand times 10: 25 gives 250, at least 200, so bonus 0 shows.
               // A zero or negative amount shows bonus 1, and positive scores during a long shot
               // also register hit 0.
               int points = this.script[this.scriptPosition++] * 10;
               engine.addScore(points);
               if (points > 0) {
                  if (points >= 200) {
                     engine.showBonus(0);
                  }
                  if (longShot) {
                     engine.registerHit(0);
                  }
                  continue;
               }
               engine.showBonus(1);
               continue;
            }
            case 72:
               halt = true;
               this.dead = true;
               continue;
            case 73:
               if (!this.visible) {
                  this.dead = true;
               }
               continue;
            case 74:
               // Op 74 lines the actor up by its header heading; op 80 raises the engine event
               // named by its operand.
               Game.alignActor(this, this.frames[0][11]);
               continue;
            case 80:
               engine.triggerEvent(this.script[this.scriptPosition++]);
               continue;
            case 90:
               switch (this.script[this.scriptPosition++]) {
               case 0: {
                  // hand the rest of this script over to the paired actor
                  Actor partner;
                  if (this.type == 48) {
                     partner = this.findNearest(6, 49);
                  } else {
                     partner = this.findNearest(6, 48);
                  }
                  // With no partner in view, or one in state 90 or above, which is finished, the
                  // script is not handed on.
                  if (partner != null && partner.state < 90) {
                     partner.script = this.script;
                     partner.scriptPosition = this.scriptPosition;
                     partner.waitTicks = 0;
                  }
                  this.script = null;
                  halt = true;
                  continue;
               }
               case 1:
                  // Sub-op 1 hides the actor and reports it with its cell to the engine.
                  this.animIndex = -1;
                  engine.onActorEvent(this, this.cell);
                  continue;
               default:
                  continue;
               }
            default: {
               int next;
               // Any other byte starts a condition: the position is rewound onto it, and a failing
               // condition halts there so it is tested again on the next call.
               if ((next = this.evalCondition(this.script, --this.scriptPosition, false)) == this.scriptPosition) {
                  halt = true;
                  continue;
               }
               this.scriptPosition = next;
               continue;
            }
            }
            // Reached only from ops 17 and 18.
            this.framePending = true;
         }
      }
      // Only the last child spawned in this call is ticked now, with the same pause flag.
      if (spawned != null) {
         spawned.tick(paused);
      }
   }

   /**
    * Reinitialises a pool entry for a kind and type, resetting motion, flags, links, cell and
    * script so nothing carries over from its last use; position is left for the caller to set.
    */
   public final void setType(int kind, int type) {
      this.kind = kind;
      this.type = type;
      if (kind == 8) {
         this.frames = playerFrames[type];
      } else if (kind >= 5) {
         this.frames = actorFrames[type];
      }
      this.path = null;
      this.facing = -1;
      this.velZ = 0;
      this.velY = 0;
      this.velX = 0;
      this.height = 0;
      this.delay = 0;
      this.visible = false;
      this.sameTrack = false;
      this.activeFlag = false;
      this.inView = false;
      this.dirty = true;
      this.framePending = false;
      this.removeNext = false;
      this.dead = false;
      this.owner = null;
      this.score = -1;
      this.cell = null;
      this.script = null;
      if (kind == 8) {
         // Kind 8 starts at header byte 7; kinds 5 to 7 at 24 plus it, masked to 0 to 255 after
         // the addition, so byte 10 gives 34; kinds 0 to 4 use BASE_FRAME.
         this.baseFrame = this.frames[0][7] & 0xff;
      } else if (kind >= 5) {
         this.baseFrame = 24 + this.frames[0][7] & 0xff;
      } else if (kind >= 0) {
         this.baseFrame = BASE_FRAME[kind];
      }
      this.animIndex = 0;
      this.pendingAnim = null;
      switch (kind) {
      case 0:
      case 4:
         // Kinds 0 and 4 show frame type; kinds 2 and 3 use two frames per type, the second after
         // a hit; shots draw from shotAnim and start 240 units high.
         this.animIndex = type;
         break;
      case 1:
         this.pendingAnim = shotAnim;
         this.height = 240;
         break;
      case 2:
      case 3:
         this.animIndex = type << 1;
         break;
      case 7:
         this.steerIndex = this.frames[0][11];
         break;
      default:
         break;
      }
      this.stateTimer = 0;
      this.state = 0;
   }

   public final void setPosition(int x, int y, boolean applyOffset) {
      // With applyOffset the given point is a top-left tile position and the draw offset, scaled
      // by 32, is added. Kind 6 type 30 is raised 700 units while its ground point moves down by
      // as much, so it is drawn where placed.
      if (applyOffset) {
         if (this.kind < 5) {
            x += SPRITE_DX[this.kind][this.type] * 32;
            y += SPRITE_DY[this.kind][this.type] * 32;
         } else {
            x += this.frames[0][5] * 32;
            y += this.frames[0][6] * 32;
         }
         if (this.kind == 6 && this.type == 30) {
            this.height = 700;
            y += 700;
         }
      }
      this.posX = x;
      this.posY = y;
      if (this.kind == 2 || this.kind >= 5) {
         this.cell = engine.cellInfo(x, y);
      }
      if (this.kind == 5 && this.type == 27) {
         // A sign shows level and cell: level 0 with cell slot 2 equal to 4 shows 105.
         this.score = (levelIndex + 1) * 100 + this.cell[2] + 1;
      }
      // The snap runs after the cell lookup, so the cell comes from the unsnapped point.
      this.alignToGrid();
      this.dirty = true;
   }

   public final void setPath(int[] path) {
      this.path = path;
      if (path != null) {
         this.facing = path[0];
      }
   }

   /**
    * Rounds down to a multiple of 32 and adds the direction's offset, so positions sit at a fixed
    * point within their pixel for the current playerDir.
    */
   private void alignToGrid() {
      this.posX &= ~0x1f;
      this.posY &= ~0x1f;
      this.posX += OFFSET_X_BY_DIR[playerDir];
      this.posY += OFFSET_Y_BY_DIR[playerDir];
   }

   private void resetVelocity() {
      this.velY = 0;
      this.velX = 0;
   }

   /**
    * Undoes a shot's last step and makes it drop: velZ -8, animation frozen, motion stopped, state
    * 21. Needs pendingAnim set, which setType does for shots.
    */
   private void cancelMove() {
      this.posX -= this.velX;
      this.posY -= this.velY;
      this.velZ = -8;
      this.animIndex = this.pendingAnim.frame;
      this.pendingAnim = null;
      this.resetVelocity();
      this.state = 21;
   }

   /**
    * Allows one step of stepOffset when it stays inside the window and the side tile at the
    * position predicted for the new pose does not slope against it; tiles 1 and 2 matter in
    * directions 1 and 3, tiles 3 and 4 in directions 0 and 2.
    */
   private boolean canTurn(int step) {
      int nextStep;
      if ((nextStep = stepOffset + step) >= ROUTE_LIMIT_LO[playerDir] && nextStep <= 6) {
         int angle = POSE_ANGLES[routeIndex + nextStep];
         int x = this.posX + (cosTable[angle] * speed >> 6);
         int y = this.posY - (sinTable[angle] * speed >> 6);
         boolean allowed = true;
         // In direction 1 on tile 1, a step down to 5 or above is allowed, a step down to 4 or
         // below refused, and a step up allowed.
         switch (this.probeAt(x, y, routeIndex + nextStep, 1)) {
         case 1:
            if (playerDir == 1) {
               allowed = nextStep > 4 || step > 0;
               break;
            }
            if (playerDir == 3) {
               allowed = nextStep < 4 || step < 0;
            }
            break;
         case 2:
            if (playerDir == 1) {
               allowed = nextStep < 4 || step < 0;
               break;
            }
            if (playerDir == 3) {
               allowed = nextStep > 4 || step > 0;
            }
            break;
         case 3:
         case 4:
            if (playerDir == 0) {
               allowed = nextStep > 4 || step > 0;
               break;
            }
            if (playerDir == 2) {
               allowed = nextStep < 4 || step < 0;
            }
            break;
         default:
            break;
         }
         return allowed;
      }
      return false;
   }

   /**
    * Spawns a shot at the muzzle of the current pose, moving at speed 180 along the direction's
    * shot angle, and plays sound 12.
    */
   private void fireShot() {
      Actor shot = allocate();
      shot.setType(1, 0);
      int pose = routeIndex + stepOffset;
      shot.posX = this.posX + (SHOT_X[pose] - PIVOT_X[routeIndex + stepOffset]) * 32 - shot.velX;
      shot.posY = this.posY + (SHOT_Y[pose] - PIVOT_Y[routeIndex + stepOffset]) * 32 - shot.velY;
      int angle = SHOT_ANGLE[playerDir];
      shot.velX = cosTable[angle] * 180 >> 6;
      shot.velY = -(sinTable[angle] * 180 >> 6);
      shot.state = 20;
      engine.playSound(12, 1);
   }

   /**
    * Launch speed grows with speed and the speed rises 60 percent of the way to 120: at speed 20,
    * velZ is 80 and speed becomes 80; at 120, velZ is 120 and speed stays 120.
    */
   private void jump() {
      this.velZ = 80 + 40 * (speed - 20) / 100;
      speed += 60 * (120 - speed) / 100;
      this.state = 13;
   }

   /**
    * Moves the position to the reference point so effect 5 spawns there, then ends the run; state
    * 91 hides the player.
    */
   private void die() {
      int pose = routeIndex + stepOffset;
      this.posX += (14 - PIVOT_X[pose]) * 32;
      this.posY += (28 - PIVOT_Y[pose]) * 32;
      spawn(this, 5);
      this.resetVelocity();
      this.state = 91;
      engine.onPlayerDeath();
   }

   /**
    * Ends the run on a tile (target null) or an actor; debris spawns halfway between them. Kinds 2
    * and 3 are not treated as targets. Unless the target's crash row raises an event, a hit is
    * registered by the target's kind.
    */
   private void crash(Actor target) {
      int pose = routeIndex + stepOffset;
      this.posX += (14 - PIVOT_X[pose]) * 32;
      this.posY += (28 - PIVOT_Y[pose]) * 32;
      Actor debris = spawn(this, 3);
      if (target != null) {
         debris.posX += target.posX - this.posX >> 1;
         debris.posY += target.posY - this.posY >> 1;
      }
      if (target != null && (target.kind == 2 || target.kind == 3)) {
         target = null;
      }
      boolean triggersEvent = target != null && target.hasPickup();
      this.resetVelocity();
      this.state = 90;
      this.dirty = true;
      // update recomputes pixel coordinates and the reference point for the moved position before
      // the engine is told.
      this.update(false);
      engine.onCrash(target, !triggersEvent);
      if (target == null) {
         engine.registerHit(4);
      } else {
         target.startScript(3);
         switch (target.kind) {
         case 5:
            if (!triggersEvent) {
               engine.registerHit(4);
            }
            break;
         case 6:
            target.removeNext = true;
            if (!triggersEvent) {
               engine.registerHit(5);
            }
            break;
         case 7:
            target.resetVelocity();
            target.script = null;
            target.removeNext = true;
            if (!triggersEvent) {
               engine.registerHit(4);
            }
            break;
         default:
            break;
         }
      }
      // Tracking stops, and in-view kind 7 actors running rows 2, 3 or 4 stop and are removed at
      // the next cull.
      trackingFlag = false;
      int index = actorCount;
      while (--index >= 0) {
         Actor other;
         if ((other = actors[index]).inView && other != target && other.kind == 7
               && (other.script == other.frames[3] || other.script == other.frames[2] || other.script == other.frames[4])) {
            other.resetVelocity();
            other.script = null;
            other.removeNext = true;
         }
      }
   }

   private int probe(int mode) {
      return this.probeAt(this.posX, this.posY, routeIndex + stepOffset, mode);
   }

   /**
    * Only the player converts its position: modes 0 and 1 first go to the sprite's top-left, then
    * mode 0 adds the pose's hit point and mode 1 the fixed point 14, 28 pixels (448, 896 units);
    * mode 2 uses the raw position. The point is kept for breakTile.
    */
   private int probeAt(int x, int y, int pose, int mode) {
      if (this == player) {
         if (mode != 2) {
            x -= PIVOT_X[pose] * 32;
            y -= PIVOT_Y[pose] * 32;
         }
         if (mode == 1) {
            x += 448;
            y += 896;
         } else if (mode == 0) {
            x += HIT_OFFSET_X[pose] * 32;
            y += HIT_OFFSET_Y[pose] * 32;
         }
      }
      this.probeX = x;
      this.probeY = y;
      return engine.tileAt(x, y);
   }

   /**
    * Nearest in-view actor of a kind and type by Manhattan distance; on ties the one found first,
    * scanning from the end of the pool, wins.
    */
   private Actor findNearest(int kind, int type) {
      Actor nearest = null;
      int bestDistance = 0;
      int index = actorCount;
      while (--index >= 0) {
         Actor candidate;
         if (!(candidate = actors[index]).inView || candidate.kind != kind || candidate.type != type) {
            continue;
         }
         int dx = this.posX - candidate.posX;
         int dy = this.posY - candidate.posY;
         int distance = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
         if (nearest != null && distance >= bestDistance) {
            continue;
         }
         nearest = candidate;
         bestDistance = distance;
      }
      return nearest;
   }

   /**
    * Fills the body fields with this actor's shape in world units: width centred on the position,
    * bottom 32 units below it, height grown by the slant depth, then widened over its last step so
    * fast movers are not missed. For width 11 the left edge is posX + 16 - 176.
    */
   private void computeBounds() {
      bodyX = this.posX;
      bodyY = this.posY;
      if (this.kind == 3) {
         bodyW = ITEM_BOX_W[this.type];
         bodyH = ITEM_BOX_H[this.type];
         bodyD = ITEM_BOX_D[this.type];
      } else if (this.kind < 5) {
         bodyW = BOX_W[this.kind];
         bodyH = BOX_H[this.kind];
         bodyD = BOX_D[this.kind];
      } else {
         bodyW = this.frames[0][2];
         bodyH = this.frames[0][3];
         bodyD = this.frames[0][4];
      }
      bodyW *= 32;
      bodyH *= 32;
      bodyD *= 32;
      int absDepth = bodyD >= 0 ? bodyD : -bodyD;
      bodyH += absDepth;
      bodyX += 16 - (bodyW >> 1);
      bodyY += 32 - bodyH;
      if (bodyD != 0) {
         // With a slant the top and bottom rows are offset by the depth, so the bounding width
         // grows by the depth less 32 units.
         bodyW += absDepth - 32;
      }
      if (bodyD < 0) {
         bodyX -= absDepth;
      }
      if (this.dirty) {
         bodyX -= this.velX;
         bodyY -= this.velY;
      }
      if (this.velX > 0) {
         bodyW += this.velX;
      } else if (this.velX < 0) {
         bodyX += this.velX;
         bodyW -= this.velX;
      }
      if (this.velY > 0) {
         bodyH += this.velY;
      } else if (this.velY < 0) {
         bodyY += this.velY;
         bodyH -= this.velY;
      }
   }

   /**
    * Builds the moving actor's swept box: a square 120 units wide for the player, 180 for others,
    * centred on the position and stretched toward aimX, aimY. The player reaches toward its pose's
    * hit point.
    */
   private void computeCollision() {
      boxHalf = this == player ? 60 : 90;
      boxLeft = this.posX - boxHalf;
      boxTop = this.posY - boxHalf;
      boxWidth = boxHalf << 1;
      boxHeight = boxHalf << 1;
      int pose = routeIndex + stepOffset;
      aimX = (HIT_OFFSET_X[pose] - PIVOT_X[pose]) * 32;
      aimY = (HIT_OFFSET_Y[pose] - PIVOT_Y[pose]) * 32;
      if (this != player) {
         if (this.stateTimer <= 1) {
            // While the timer is 0 or 1, a shot's aim points three quarters of the way toward the
            // player's mid hit point. After that it sweeps back along its own velocity.
            aimX = (player.posX + (aimX >> 1) - this.posX) * 3 >> 2;
            aimY = (player.posY + (aimY >> 1) - this.posY) * 3 >> 2;
         } else {
            aimX = -this.velX;
            aimY = -this.velY;
         }
      }
      if (aimX < 0) {
         boxLeft += aimX;
         boxWidth -= aimX;
      } else {
         boxWidth += aimX;
      }
      if (aimY < 0) {
         boxTop += aimY;
         boxHeight -= aimY;
      } else {
         boxHeight += aimY;
      }
   }

   // Horizontal extent of the target body at the given row, taking its slant into account.
   private static void computeSpan(int row) {
      spanWidth = bodyW;
      spanLeft = bodyX;
      if (bodyD > 0) {
         // With positive depth the left edge is depth units right of bodyX on the top row and
         // moves left one unit per unit down.
         spanLeft += bodyD + bodyY - row;
         spanWidth -= bodyD;
      } else if (bodyD < 0) {
         spanLeft += row - bodyY;
         spanWidth += bodyD;
      }
   }

   // Horizontal extent of the swept collision box at the given row.
   private static void computeSlice(int row) {
      sliceWidth = boxWidth;
      sliceLeft = boxLeft;
      // extra is the stretch along x and span along y. When the aim runs along the main diagonal,
      // rows below the start square lose width from the left and rows above the end square from
      // the right, in proportion, so the box becomes a band along the motion; the other diagonal
      // trims the opposite sides.
      int extra = sliceWidth - boxHalf;
      int span = boxHeight - boxHalf;
      if (aimX < 0 && aimY < 0 || aimX > 0 && aimY > 0) {
         int below;
         if ((below = row - (boxTop + boxHalf)) > 0) {
            int cut = below * extra / span;
            sliceWidth -= cut;
            sliceLeft += cut;
         }
         int above;
         if ((above = boxTop + span - row) > 0) {
            int cut = above * extra / span;
            sliceWidth -= cut;
         }
      } else {
         int above;
         if ((above = boxTop + span - row) > 0) {
            int cut = above * extra / span;
            sliceWidth -= cut;
            sliceLeft += cut;
         }
         int below;
         if ((below = row - (boxTop + boxHalf)) > 0) {
            int cut = below * extra / span;
            sliceWidth -= cut;
         }
      }
   }

   /**
    * Returns an in-view, live, drawn actor whose kind bit is set in kindMask and whose body meets
    * the box from computeCollision, or null. Mask 16 is kind 4, 236 kinds 2, 3, 5, 6 and 7, 256
    * kind 8. Shots ignore actors in state 90 or above.
    */
   private Actor findCollider(int kindMask) {
      Actor hit = null;
      int index = actorCount;
      while (--index >= 0) {
         Actor other;
         if (!(other = actors[index]).inView || other.dead || other.animIndex < 0 || (1 << other.kind & kindMask) == 0
               || this.kind == 1 && other.state >= 90) {
            continue;
         }
         other.computeBounds();
         // Bounding boxes must overlap first; then the slanted shapes are compared on the top and
         // bottom rows the two share.
         if (boxLeft >= bodyX + bodyW || bodyX >= boxLeft + boxWidth || boxTop >= bodyY + bodyH || bodyY >= boxTop + boxHeight) {
            continue;
         }
         int boxBottom = boxTop + boxHeight;
         int bodyBottom = bodyY + bodyH;
         int topRow = boxTop < bodyY ? bodyY : boxTop;
         computeSpan(topRow);
         computeSlice(topRow);
         if (sliceLeft < spanLeft + spanWidth && spanLeft < sliceLeft + sliceWidth) {
            hit = other;
            break;
         }
         int bottomRow = boxBottom < bodyBottom ? boxBottom : bodyBottom;
         computeSpan(bottomRow);
         computeSlice(bottomRow);
         if (sliceLeft < spanLeft + spanWidth && spanLeft < sliceLeft + sliceWidth) {
            hit = other;
            break;
         }
      }
      return hit;
   }

   /**
    * Draws at pixel coordinates. Other actors draw one frame, kind 8 from the wing sprite and the
    * rest from the body sprite, plus digits on signs and a light on type 31 in level 1. The player
    * is drawn as stacked layers from drawSprites chosen by state.
    */
   private void render(Graphics graphics) {
      int x = this.pixelX;
      int y = this.pixelY;
      if (this.kind != -1) {
         int drawX;
         int drawY;
         if (this.kind < 5) {
            drawX = x - SPRITE_DX[this.kind][this.type];
            drawY = y - SPRITE_DY[this.kind][this.type];
         } else {
            drawX = x - this.frames[0][5];
            drawY = y - this.frames[0][6];
         }
         int frame = this.animIndex;
         if (this.pendingAnim != null) {
            frame = this.pendingAnim.frame;
         }
         // A hidden frame draws nothing.
         if (frame < 0) {
            return;
         }
         int spriteFrame = frame + this.baseFrame;
         if (this.kind == 8) {
            wingSprite.draw(graphics, drawX, drawY, spriteFrame);
         } else {
            bodySprite.draw(graphics, drawX, drawY, spriteFrame);
         }
         if (this.kind == 5 && this.type == 27) {
            // three-digit number drawn on the sign
            drawX += 5;
            drawY += 6;
            int digits = 3;
            int divisor = 100;
            int remaining = this.score;
            // Three digits from hundreds down, 4 pixels apart: 105 draws 1, 0 and 5.
            while (--digits >= 0) {
               int digit = remaining / divisor;
               digitSprite.draw(graphics, drawX, drawY, digit);
               remaining -= digit * divisor;
               drawX += 4;
               divisor /= 10;
            }
            return;
         }
         if (this.kind == 5 && this.type == 31 && levelIndex == 1) {
            // The clip is reset to the 320 by 228 view before the light image.
            graphics.setClip(Sprite.viewX, Sprite.viewY, 320, 228);
            graphics.drawImage(lightImage, drawX - 4, drawY - 2, Graphics.TOP | Graphics.LEFT);
         }
         return;
      }
      int pose = routeIndex + stepOffset;
      // Until finished, the player's layers are placed relative to the pose's pivot.
      if (this.state < 90) {
         x -= PIVOT_X[pose];
         y -= PIVOT_Y[pose];
      }
      // States 10 to 13 draw the full stack, 14 and 15 a finish layer from sets 8 to 11 by
      // effectAnim, 90 the crash set 12; other states draw nothing.
      if (this.state != 10 && this.state != 12 && this.state != 11 && this.state != 13) {
         if (this.state != 14 && this.state != 15) {
            if (this.state == 90) {
               drawSprites[12].draw(graphics, x, y, 0);
            }
            return;
         }
         drawSprites[0].draw(graphics, x, y, pose);
         if (pickupAnim.frame > 0 && speed > 0) {
            drawSprites[1].draw(graphics, x, y, pose);
         }
         int base = this.state == 14 ? 8 : 10;
         drawSprites[base + effectAnim.frame].draw(graphics, x, y, pose);
         return;
      }
      drawSprites[0].draw(graphics, x, y, pose);
      if (pickupAnim.frame > 0 && !braking) {
         drawSprites[1].draw(graphics, x, y, pose);
      }
      if (fireCooldown > 0) {
         drawSprites[6 + FIRE_FRAME[fireCooldown]].draw(graphics, x, y, pose);
      } else {
         drawSprites[5].draw(graphics, x, y, pose);
      }
      // The layer from set 2 onward follows effectAnim but holds frame 0 while braking, at speed
      // 20 or while jumping.
      int flap = !braking && speed != 20 && this.state != 13 ? effectAnim.frame : 0;
      drawSprites[2 + flap].draw(graphics, x, y, pose);
   }

   /**
    * Moves by velocity unless paused, then refreshes derived values if anything moved: leaving the
    * world kills the actor, and cell masks, pixel coordinates and, for the player, the reference
    * point are updated. Nearness and track are tested on every call.
    */
   public final void update(boolean paused) {
      if (!paused) {
         this.posX += this.velX;
         this.posY += this.velY;
         this.height += this.velZ;
         this.dirty = this.dirty || this.velX != 0 || this.velY != 0 || this.velZ != 0;
      }
      if (this.dirty) {
         if (this.posX < 0 || this.posY < 0 || this.posX >= worldWidth || this.posY >= worldHeight) {
            this.dead = true;
            return;
         }
         if (!this.framePending) {
            // Cells are 4096 units, 128 pixels; the mask marks the cell and both neighbours, so
            // two actors count as near when their cells differ by at most 2 on each axis.
            int cellX = this.posX / 4096;
            int cellY = this.posY / 4096;
            this.colMaskX = 1 << cellX + 1 | 1 << cellX | 1 << cellX - 1;
            this.colMaskY = 1 << cellY + 1 | 1 << cellY | 1 << cellY - 1;
         }
         this.pixelX = this.posX / 32;
         this.pixelY = (this.posY - this.height) / 32;
         if (this == player) {
            cameraX = this.posX + (14 - PIVOT_X[routeIndex + stepOffset]) * 32;
            cameraY = this.posY + (28 - PIVOT_Y[routeIndex + stepOffset]) * 32;
         }
      }
      this.inView = (player.colMaskX & this.colMaskX) != 0 && (player.colMaskY & this.colMaskY) != 0;
      if (this.inView) {
         this.activeFlag = false;
      }
      this.sameTrack = player.path == this.path;
      this.dirty = false;
   }

   /**
    * Per-tick entry for every actor: counts down a lifetime, runs the kind's update, decides
    * visibility and links visible actors into the draw list.
    */
   private void tick(boolean paused) {
      if (!paused && this.delay > 0 && --this.delay <= 0) {
         this.dead = true;
         return;
      }
      switch (this.kind) {
      case -1:
         this.updatePlayer(paused);
         break;
      case 1:
         this.updateShot(paused);
         break;
      case 5:
      case 6:
      case 7:
         this.updateNpc(paused);
         break;
      case 8:
         this.updateItem(paused);
         break;
      default:
         this.update(paused);
         break;
      }
      if (this.kind == -1) {
         this.visible = this.state != 91;
      } else {
         if (this.dead || !this.inView && !paused) {
            this.visible = false;
            return;
         }
         int drawX;
         int drawY;
         if (this.kind < 5) {
            drawX = this.pixelX - SPRITE_DX[this.kind][this.type];
            drawY = this.pixelY - SPRITE_DY[this.kind][this.type];
         } else {
            drawX = this.pixelX - this.frames[0][5];
            drawY = this.pixelY - this.frames[0][6];
         }
         int frame = this.animIndex;
         if (this.pendingAnim != null) {
            frame = this.pendingAnim.frame;
         }
         int spriteFrame = frame + this.baseFrame;
         // The draw call is made with no Graphics, and its result decides visibility.
         this.visible = bodySprite.draw(null, drawX, drawY, spriteFrame);
      }
      if (this.visible) {
         // insert into the depth-sorted draw list
         Actor previous = null;
         Actor current = firstDrawable;
         int order = 0;
         while (true) {
            if (current != null) {
               // Within the draw list, effects come after other actors and moving actors after static
               // ones. An actor is inserted before the first entry it should precede, so later entries
               // are painted on top.
               if (this.isEffect() && !current.isEffect() || !this.isStatic() && current.isStatic()) {
                  order = 1;
               } else if (!this.isEffect() && current.isEffect() || this.isStatic() && !current.isStatic()) {
                  order = -1;
               } else if (playerDir != 0 && playerDir != 2) {
                  order = 0;
               } else {
                  // For directions 0 and 2 actors sort by x + y, otherwise by y alone. This actor
                  // at (100, 50) against one at (60, 80) gives 40 - 30 = 10, so it goes after.
                  order = this.posX - current.posX + (this.posY - current.posY);
               }
               if (order == 0) {
                  order = this.posY - current.posY;
               }
            }
            // Insertion stops at the first entry this actor must precede, so equal keys go after
            // existing entries.
            if (current == null || order < 0) {
               break;
            }
            previous = current;
            current = current.nextDrawable;
         }
         this.nextDrawable = current;
         if (previous == null) {
            firstDrawable = this;
            return;
         }
         previous.nextDrawable = this;
      }
   }

   /**
    * Static actors are drawn before moving ones.
    */
   private boolean isStatic() {
      return this.kind == 8 || this.kind == 5 && (this.type == 23 || this.type == 28 || this.type == 29);
   }

   private boolean isEffect() {
      return this.kind == 0;
   }

   /**
    * Starts playing a recorded input list; resetAll has set its reading position and tick counter
    * to 0.
    */
   public static void startReplay(short[] script) {
      replay = script;
      replaying = true;
   }

   /**
    * Runs one player tick: replay input, steering and speed by state, two movement substeps, trail
    * recording, landing score and firing. Paused ticks only refresh view data, and finished states
    * do nothing.
    */
   private void updatePlayer(boolean paused) {
      if (paused) {
         this.update(true);
         return;
      }
      if (this.state >= 90) {
         return;
      }
      boolean wasBraking = braking;
      boolean startTrail = false;
      braking = false;
      routeChanged = false;
      int startX = this.posX;
      int startY = this.posY;
      if (replaying) {
         // recorded input: a tick number followed by an input word or a command
         steerY = 0;
         steerX = 0;
         fireFlag = false;
         // An input word packs fire in bit 0 and steerY + 1 and steerX + 1 in two bits each: 13
         // means fire, steerY 1 and steerX 0.
         if (replay[replayIndex] == replayTick) {
            short input;
            if ((input = replay[++replayIndex]) == 256) {
               engine.replayCommand(replay[++replayIndex]);
            } else {
               if (input == 257) {
                  engine.finishReplay();
                  return;
               }
               fireFlag = (input & 1) != 0;
               steerY = (input >> 1 & 3) - 1;
               steerX = (input >> 3 & 3) - 1;
            }
            ++replayIndex;
         }
         ++replayTick;
      }
      switch (this.state) {
      case 10:
      case 11:
      case 14:
      case 15: {
         // Braking at speed 60 or more while turning holds the current pose, so movement keeps
         // half its old direction.
         if (lockedRoute < 0 && steerX < 0 && speed >= 60 && steerY != 0) {
            lockedRoute = routeIndex + stepOffset;
            startTrail = true;
         }
         if (steerX < 0 && speed >= 60) {
            startTrail = true;
         }
         int turnStep = 0;
         int aimStep = turnTarget;
         // With auto steer and no vertical input, the player is steered back to the neutral pose 4.
         if (!replaying && autoSteer && steerY == 0 && aimStep < 0) {
            aimStep = 4;
         }
         if (aimStep >= 0) {
            if (stepOffset < aimStep) {
               steerY = 1;
            } else if (stepOffset > aimStep) {
               steerY = -1;
            } else {
               steerY = 0;
            }
         }
         if (steerY != lastTurn) {
            lastTurn = steerY;
            turnTimer = 0;
            turnCount = 0;
         }
         // A turn steps when the repeat timer expires. A refused turn starts a 5-tick cooldown for
         // that direction, while a turn the other way passes at once.
         if (lastTurn != 0 && --turnTimer <= 0) {
            if (this.canTurn(lastTurn)) {
               if (lastTurn != lastTurnDir || --turnCooldown <= 0) {
                  turnStep = lastTurn;
               }
            } else {
               turnCooldown = 5;
               lastTurnDir = lastTurn;
            }
         }
         // Speed moves by +9 or -14 per tick (-10 while a pose is held) within 20 to 120, or up or
         // down to the goal when one is set: from 55 toward 60 it gains 9 and is capped at 60.
         int accel = 0;
         int minSpeed = 20;
         int maxSpeed = 120;
         int speedGoal = targetSpeed;
         if (targetSpeed < 0) {
            if (!replaying && autoMove && steerX == 0) {
               speedGoal = 60;
            }
         } else if (this.state == 10 && finishMode == 0 && steerX != 0) {
            targetSpeed = -1;
         }
         if (speedGoal >= 0) {
            if (speed < speedGoal) {
               accel = 9;
               maxSpeed = speedGoal;
            } else {
               accel = -14;
               minSpeed = speedGoal;
            }
         } else if (steerX > 0) {
            accel = 9;
         } else if (steerX < 0) {
            braking = true;
            accel = -14;
            if (lockedRoute >= 0) {
               accel = -10;
            }
         }
         speed += accel;
         if (speed > maxSpeed) {
            speed = maxSpeed;
         } else if (speed < minSpeed) {
            braking = false;
            speed = minSpeed;
         }
         if (!braking) {
            if (currentTrail != null) {
               currentTrail = null;
            }
            if (lockedRoute >= 0) {
               lockedRoute = -1;
            }
         }
         // With a held pose the step keeps the hit point in place.
         if (turnStep != 0) {
            this.advanceRoute(turnStep, lockedRoute >= 0);
            lastTurnDir = 0;
            turnTimer = TURN_DELAY[turnCount];
            playEffectAnim();
            routeChanged = true;
            ++turnCount;
         }
         // A finish waits for the neutral pose, then plays the finish animation and switches to
         // state 14 or 15.
         if (this.state == 10) {
            if (finishMode == 1) {
               if (stepOffset == 4) {
                  effectAnim.play(EFFECT_FRAMES_SERVED, 5);
                  this.state = 14;
               }
               break;
            }
            if (finishMode == 2) {
               if (stepOffset == 4) {
                  effectAnim.play(EFFECT_FRAMES_UNSERVED, 3, 1);
                  this.state = 15;
               }
               break;
            }
            // Reached goals are cleared so input takes over again.
            if (turnTarget == stepOffset) {
               turnTarget = -1;
            }
            if (speed == targetSpeed) {
               targetSpeed = -1;
            }
         }
         break;
      }
      case 12: {
         // In state 12 the route turns one pose each tick, the shorter way round the ring.
         if (--turnTimer > 0) {
            break;
         }
         turnTimer = 1;
         startTrail = true;
         braking = true;
         int gap;
         if ((gap = turnTarget - routeIndex) < 0) {
            gap += ROUTE_LENGTH;
         }
         int direction = gap <= ROUTE_LENGTH >> 1 ? 1 : -1;
         // step around the route until a valid resting pose is reached
         do {
            // stepOffset is zeroed after each step, so routeIndex alone names the pose; only poses
            // whose bit is set in the mask end the loop.
            routeIndex = this.advanceRoute(direction, true);
            stepOffset = 0;
         } while ((1 << routeIndex & 0x57aaf5) <= 0);
         routeChanged = true;
         // On arrival the new direction's window is entered at its neutral pose, the saved speed
         // becomes the goal and the engine is told.
         if (routeIndex == turnTarget) {
            playerDir = targetDir;
            routeIndex = ROUTE_START[playerDir];
            stepOffset = 4;
            targetSpeed = savedSpeed;
            lockedRoute = -1;
            turnTarget = -1;
            currentTrail = null;
            engine.onDirectionChanged(playerDir);
            this.state = 10;
         }
         playEffectAnim();
         break;
      }
      case 13:
         // Jump: gravity 24 per tick until landing, and 100 points 5 ticks later.
         this.velZ -= 24;
         if (this.height <= 0 && this.velZ <= 0) {
            landingTimer = 5;
            this.height = 0;
            this.velZ = 0;
            this.state = 10;
         }
         break;
      default:
         break;
      }
      // Movement runs twice per tick, each substep a full velocity step with its own collision
      // tests.
      this.updateMovement();
      this.updateMovement();
      if (routeChanged) {
         // After a pose change the position is snapped again.
         this.alignToGrid();
      }
      if (this.state >= 90) {
         return;
      }
      // While tracking, reaching the recorded distance raises event 0 once.
      if (this.path != null) {
         int distance = this.computeDistance();
         if (trackingFlag && distance >= lastTrackDist) {
            engine.triggerEvent(0);
            trackingFlag = false;
         }
      }
      if (braking && !wasBraking) {
         engine.playSound(19, 1);
      }
      // Trail buffers are reused as a ring of four: with all in use the oldest is rotated to the
      // end and restarted.
      if (startTrail && currentTrail == null) {
         if (trailCount < 4) {
            currentTrail = trails[trailCount++];
         } else {
            currentTrail = trails[0];
            for (int index = 0; index < 3; ++index) {
               trails[index] = trails[index + 1];
            }
            trails[3] = currentTrail;
         }
         currentTrail[0] = 0;
         currentTrail[1] = 0;
      }
      if (currentTrail != null) {
         int points;
         // A new trail starts at the position before this tick's movement.
         if ((points = currentTrail[1]) == 0) {
            currentTrail[2 + (points << 1)] = startX;
            currentTrail[3 + (points << 1)] = startY;
            ++points;
         }
         currentTrail[2 + (points << 1)] = this.posX;
         currentTrail[3 + (points << 1)] = this.posY;
         ++points;
         currentTrail[1] = points;
      }
      if (landingTimer > 0 && --landingTimer <= 0) {
         engine.addScore(100);
      }
      // Firing sets the cooldown to 4; it reaches 2 two ticks later, when the shot appears.
      if (fireCooldown > 0) {
         --fireCooldown;
      } else if (fireFlag && engine.tryFire()) {
         fireCooldown = 4;
      }
      if (fireCooldown == 2) {
         this.fireShot();
      }
      fireFlag = false;
   }

   /**
    * One movement substep: velocity from the pose, averaged with the held pose's, a position
    * update, then in states 10 and 13 a check against the lateral band and, in state 10 only, tile
    * and actor collisions.
    */
   private void updateMovement() {
      if (this.state >= 90) {
         return;
      }
      int angle = POSE_ANGLES[routeIndex + stepOffset];
      this.velX = cosTable[angle] * speed >> 6;
      this.velY = -(sinTable[angle] * speed >> 6);
      if (lockedRoute >= 0) {
         int lockedAngle = POSE_ANGLES[lockedRoute];
         int lockedX = cosTable[lockedAngle] * speed >> 6;
         int lockedY = -(sinTable[lockedAngle] * speed >> 6);
         this.velX = (this.velX >> 1) + (lockedX >> 1);
         this.velY = (this.velY >> 1) + (lockedY >> 1);
      }
      this.update(false);
      if (this.state != 10 && this.state != 13) {
         return;
      }
      int shift = 0;
      if (this.path != null) {
         // lateral is the signed distance from the track line; leaving the band in state 10
         // requests a pose step back toward it.
         int lateral = Game.trackDistance(this.path, this.posX, this.posY, 0, 0);
         if (this.state == 10) {
            if (lateral < minLateral) {
               shift = -1;
            } else if (lateral > maxLateral) {
               shift = 1;
            }
         } else if (lateral < minLateral) {
            // While bouncing (state 13), the player is clamped horizontally back inside the lateral
            // band instead of being shifted.
            this.posX += lateral - minLateral;
         } else if (lateral > maxLateral) {
            this.posX += lateral - maxLateral;
         }
      }
      if (this.state != 10) {
         return;
      }
      this.computeCollision();
      Actor powerup;
      if ((powerup = this.findCollider(16)) != null) {
         engine.collectPowerup(powerup.type);
         powerup.dead = true;
      }
      // The side probe at the reference point also requests steps on sloped tiles 1 to 4 and kills
      // on tiles 8 to 12 and 19.
      int sideTile = this.probe(1);
      if (shift == 0) {
         switch (sideTile) {
         case 1:
            shift = 1;
            break;
         case 2:
            shift = -1;
            break;
         case 3:
         case 4:
            shift = 1;
            break;
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 19:
            this.die();
            return;
         default:
            break;
         }
      }
      // Directions 2 and 3 mirror the sense of a step.
      if (playerDir == 2 || playerDir == 3) {
         shift = -shift;
      }
      // A step that would move further from the neutral pose 4 is dropped; otherwise the position
      // is pulled back along y by this substep's motion.
      if (shift < 0) {
         if (stepOffset < 4) {
            shift = 0;
         } else if (playerDir != 1 && playerDir != 3) {
            this.posY -= this.velX + this.velY;
         } else {
            this.posY -= this.velY;
         }
      } else if (shift > 0) {
         if (stepOffset > 4) {
            shift = 0;
         } else if (playerDir != 1 && playerDir != 3) {
            this.posY -= this.velX + this.velY;
         } else {
            this.posY -= this.velY;
         }
      }
      // A forced step blocks turning straight back for 5 ticks and restarts the turn repeat.
      if (shift != 0) {
         turnCooldown = 5;
         lastTurnDir = -shift;
         stepOffset += shift;
         turnCount = 0;
         playEffectAnim();
         routeChanged = true;
      }
      // Front probe: tiles 0 and 1 pass, 2 to 7 crash only when travelling in the direction each
      // one faces, 8 to 12 and 19 kill, 18 breaks and any other tile crashes. ghostMode makes tile
      // 14 passable.
      int frontTile = this.probe(0);
      if (engine.ghostMode && frontTile == 14) {
         frontTile = 0;
      }
      switch (frontTile) {
      case 0:
      case 1:
         break;
      case 2:
         if (playerDir == 2) {
            this.crash(null);
         }
         break;
      case 3:
      case 4:
         if (playerDir == 3) {
            this.crash(null);
         }
         break;
      case 5:
      case 6:
         if (playerDir == 1) {
            this.crash(null);
         }
         break;
      case 7:
         if (playerDir == 0) {
            this.crash(null);
         }
         break;
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 19:
         this.die();
         return;
      case 18:
         engine.breakTile(this.probeX, this.probeY, 1);
         break;
      default:
         this.crash(null);
         return;
      }
      // A last probe at the raw position kills on the same deadly tiles; then actors are checked:
      // obstacles crash the player unless ghostMode, kind 8 type 0 launches a jump and type 1
      // kills.
      switch (this.probe(2)) {
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 19:
         this.die();
         return;
      default: {
         Actor obstacle = this.findCollider(236);
         if (engine.ghostMode) {
            obstacle = null;
         }
         if (obstacle != null) {
            this.crash(obstacle);
            return;
         }
         Actor bonus;
         if ((bonus = this.findCollider(256)) != null) {
            switch (bonus.type) {
            case 0:
               this.jump();
               return;
            case 1:
               this.die();
               break;
            default:
               break;
            }
         }
         return;
      }
      }
   }

   /**
    * Moves the pose one step around the 22-pose ring, wrapping at both ends, and returns the new
    * pose; stepOffset changes by the same step. With keepPivot the position shifts so the hit
    * point stays put: from pose 4 to 5, x shifts by 22 + 6 - (23 + 8) = -3 pixels, -96 units.
    */
   private int advanceRoute(int step, boolean keepPivot) {
      int current = routeIndex + stepOffset;
      int next;
      if ((next = current + step) < 0) {
         next = ROUTE_LENGTH - 1;
      } else if (next >= ROUTE_LENGTH) {
         next = 0;
      }
      if (keepPivot) {
         int shiftX = HIT_OFFSET_X[current] + PIVOT_X[next] - (HIT_OFFSET_X[next] + PIVOT_X[current]);
         int shiftY = HIT_OFFSET_Y[current] + PIVOT_Y[next] - (HIT_OFFSET_Y[next] + PIVOT_Y[current]);
         this.posX += shiftX * 32;
         this.posY += shiftY * 32;
      }
      stepOffset += step;
      return next;
   }

   /**
    * Moves a shot and ends it outside view. In state 21 it falls until landing, then rests in
    * state 0; in state 20 it probes the tile at its position and, on open ground, tests actors.
    */
   private void updateShot(boolean paused) {
      this.update(paused);
      if (!this.inView) {
         this.dead = true;
      }
      if (this.dead || paused) {
         return;
      }
      if (this.state == 21) {
         this.velZ -= 8;
         if (this.height <= 0) {
            this.height = 0;
            this.velZ = 0;
            this.state = 0;
         }
      }
      if (this.state != 20) {
         return;
      }
      // Shots older than 13 ticks set longShot, which makes the hits they cause register as extra
      // hits.
      longShot = ++this.stateTimer >= 14;
      // Tile 13, and tile 16 when its cell cannot be used, lead to the bounce at the end.
      switch (this.probe(0)) {
      case 13:
         break;
      case 17:
         engine.breakTile(this.probeX, this.probeY, 0);
         // fall through
      case 15:
         this.dead = true;
         return;
      // Using a tile 16 cell places effect 0 there and makes the shot drop.
      case 16: {
         int[] cell = engine.cellInfo(this.posX, this.posY);
         if (engine.useCell(cell, 1)) {
            Game.placeActor(spawn(null, 0), cell);
            if (longShot) {
               engine.registerHit(1);
            }
            this.cancelMove();
            return;
         }
         break;
      }
      default: {
         this.computeCollision();
         Actor target;
         // Scripted targets whose header byte 8 is 0 do not stop shots.
         if ((target = this.findCollider(236)) != null && target.kind >= 5 && target.frames[0][8] == 0) {
            target = null;
         }
         if (target != null) {
            boolean bounce = true;
            // Kind 2 objects are claimed once (state 40) and advance to their hit frame; kind 3
            // objects are collected but still bounce the shot; kind 7 actors absorb it when they
            // have a hit row; other kinds absorb it, run their hit row and spawn effect 4.
            if (target.kind == 2) {
               if (target.state != 40 && engine.tryClaim(target.score)) {
                  spawn(target, 1);
                  if (longShot) {
                     engine.registerHit(2);
                  }
                  ++target.animIndex;
                  target.state = 40;
                  bounce = false;
               }
            } else if (target.kind == 3) {
               if (target.state != 40) {
                  engine.collectItem(target.type);
                  ++target.animIndex;
                  target.state = 40;
               }
            } else if (target.kind == 7) {
               if (target.startScript(2)) {
                  spawn(target, 4);
                  bounce = false;
               }
            } else {
               spawn(target, 4);
               target.startScript(2);
               if (target.kind == 6) {
                  target.removeNext = true;
               }
               if (!target.hasPickup()) {
                  engine.playSound(17, 1);
               }
               bounce = false;
            }
            if (bounce) {
               engine.playSound(17, 1);
               this.cancelMove();
               return;
            }
            this.dead = true;
         }
         return;
      }
      }
      engine.playSound(17, 1);
      this.cancelMove();
   }

   /**
    * Kind 8 actors run their first row once, on first coming into view.
    */
   private void updateItem(boolean paused) {
      this.update(paused);
      if (this.state == 0 && this.inView) {
         this.startScript(0);
         this.state = 1;
      }
   }

   /**
    * Scripted actors: state 0 waits for view and starts row 1; state 1 waits for the player's
    * track, then switches to the reaction row; state 2 ends the actor on leaving view. The current
    * row then runs.
    */
   private void updateNpc(boolean paused) {
      boolean skipJumps = false;
      this.update(paused);
      this.inView = this.inView || this.activeFlag;
      switch (this.state) {
      case 0:
         if (!this.inView) {
            return;
         }
         this.startScript(0);
         this.state = 1;
         // fall through
      case 1:
         if (!this.inView) {
            return;
         }
         if (this.sameTrack) {
            if (this.kind != 5) {
               byte[] reaction;
               if ((reaction = this.pickScript(1)) == null) {
                  break;
               }
               // While the start row still runs, the reaction's first condition is only peeked; if
               // it holds, this call skips jumps. The reaction waits and the state stays 1 until
               // the row ends.
               if (this.script != null && this.scriptPosition < this.script.length) {
                  if (this.evalCondition(reaction, 0, true) != 0) {
                     skipJumps = true;
                  }
                  break;
               }
               if (this.kind == 7 && reaction == this.frames[4]) {
                  // A kind 7 chaser on row 4 records a point 1500 units short of itself along the
                  // track; on the same track, while tracking, only a nearer point replaces the old
                  // one, and otherwise it must lie more than 6000 units beyond.
                  int distance = this.computeDistance() - 1500;
                  boolean track = true;
                  if (this.path == lastTrack) {
                     if (!trackingFlag) {
                        if (distance <= lastTrackDist + 6000) {
                           track = false;
                        }
                     } else if (distance > lastTrackDist) {
                        track = false;
                     }
                  }
                  if (track) {
                     lastTrack = this.path;
                     lastTrackDist = distance;
                     trackingFlag = true;
                  }
               }
               this.setScript(reaction);
            }
            this.state = 2;
         }
         break;
      case 2:
         if (!this.inView) {
            // A chasing kind 7 on row 4 keeps running out of view while on the player's track.
            if (this.kind == 7 && this.sameTrack && this.script == this.frames[4]) {
               this.inView = true;
               break;
            }
            this.dead = true;
            return;
         }
         break;
      default:
         break;
      }
      this.runScript(paused, skipJumps);
   }

   private static void resetSteer() {
      steerY = 0;
      steerX = 0;
   }

   /**
    * Must precede tickActors each frame: clears the draw list so the player is inserted first,
    * ticks it and clears the steering input.
    */
   public static void tickPlayer(boolean paused) {
      if (!paused) {
         effectAnim.tick();
      }
      firstDrawable = null;
      player.tick(paused);
      if (!paused) {
         resetSteer();
      }
   }

   /**
    * Steers to neutral and slows to 16, or 0 in hard mode; the finish animation starts in state 10
    * once the neutral pose is reached.
    */
   public static void finishLevel(boolean served) {
      turnTarget = 4;
      targetSpeed = hardMode ? 0 : 16;
      finishMode = served ? 1 : 2;
   }

   /**
    * Inputs add up, so opposite inputs in one tick cancel.
    */
   public static void applySteer(int input) {
      steerX += STEER_DX_TABLE[playerDir][input];
      steerY += STEER_DY_TABLE[playerDir][input];
   }

   /**
    * Puts the player at the neutral pose of the starting direction at speed 60 in state 10, then
    * refreshes its derived values without moving.
    */
   public static void startLevel(int dir) {
      playerDir = dir;
      routeIndex = ROUTE_START[dir];
      lockedRoute = -1;
      lastTurn = 0;
      turnCooldown = 0;
      turnCount = 0;
      stepOffset = 4;
      turnTarget = -1;
      speed = 60;
      targetSpeed = -1;
      resetSteer();
      braking = false;
      fireFlag = false;
      landingTimer = 0;
      fireCooldown = 0;
      finishMode = 0;
      playEffectAnim();
      player.state = 10;
      player.update(true);
   }

   /**
    * Saves speed and steers to neutral at speed 40 in state 11; in-view type 56 actors of kinds 5
    * and above stop and drop their scripts.
    */
   public static void enterJunction() {
      savedSpeed = speed;
      targetSpeed = 40;
      turnTarget = 4;
      player.state = 11;
      int index = actorCount;
      while (--index >= 0) {
         Actor other;
         if (!(other = actors[index]).inView || other.kind < 5 || other.type != 56) {
            continue;
         }
         other.resetVelocity();
         other.script = null;
      }
   }

   /**
    * Leaves a junction: going on the same way restores speed and state 10; otherwise the current
    * pose is held and state 12 turns the route to the neutral pose of the new direction at speed
    * 32.
    */
   public static void changeDirection(int dir) {
      player.path = null;
      player.facing = -1;
      targetDir = dir;
      if (targetDir == playerDir) {
         targetSpeed = savedSpeed;
         turnTarget = -1;
         engine.onDirectionChanged(playerDir);
         player.state = 10;
         return;
      }
      // routeIndex absorbs stepOffset so it names the pose, and lockedRoute takes the same value.
      lockedRoute = routeIndex += stepOffset;
      stepOffset = 0;
      turnTarget = ROUTE_START[targetDir] + 4;
      speed = 32;
      turnTimer = 0;
      player.state = 12;
      playEffectAnim();
   }

   /**
    * The neutral pose plays the three-frame set at rate 2, turned poses the two-frame set at rate
    * 3.
    */
   private static void playEffectAnim() {
      byte[] frames = stepOffset == 4 ? EFFECT_FRAMES_AHEAD : EFFECT_FRAMES_TURNED;
      int rate = stepOffset == 4 ? 2 : 3;
      effectAnim.play(frames, rate);
   }

   /**
    * Skips 13 arrays of the resource and builds two image sheets from the 14th, the second
    * recolored with palette 1, then fills the pool and the shared animators. Load failures are
    * ignored and the pool and animators are still set up.
    */
   public static void loadAssets(Game game) {
      try {
         game.openResource("/actors.bin");
         for (int index = 0; index < 12; ++index) {
            game.readByteArray();
         }
         game.readByteArray();
         GameScreen.collectGarbage();
         byte[] data = game.readByteArray();
         game.closeResource();
         GameScreen.collectGarbage();
         imageSheets = new Image[2];
         imageSheets[0] = Image.createImage(data, 0, data.length);
         Game.recolor(data, PALETTES[1]);
         imageSheets[1] = Image.createImage(data, 0, data.length);
      } catch (Error | Exception ignored) {
      }
      engine = game;
      int index = 400;
      while (--index >= 0) {
         actors[index] = new Actor();
      }
      pickupAnim.play(PICKUP_FRAMES, 1);
      shotAnim.play(SHOT_FRAMES, 1);
      int animIndex = 17;
      while (--animIndex >= 0) {
         animators[animIndex] = new Animation();
         animators[animIndex].play(ANIM_TABLE[animIndex], ANIM_SPEED[animIndex]);
      }
   }

   /**
    * Takes the next spare pool entry and counts it live; callers set its type before use.
    */
   public static Actor allocate() {
      return actors[actorCount++];
   }

   /**
    * Effect actor of the given type placed 1 pixel below its source, shifted by SPAWN_DX, and
    * removed after SPAWN_TIMER ticks. Without a source its position is whatever the pool entry
    * last held, for the caller to set.
    */
   public static Actor spawn(Actor source, int type) {
      Actor spawned = allocate();
      spawned.setType(0, type);
      if (source != null) {
         spawned.posX = source.posX + SPAWN_DX[type] * 32;
         spawned.posY = source.posY + 32;
      }
      spawned.delay = SPAWN_TIMER[type];
      return spawned;
   }

   /**
    * Empties the pool, trails, replay and tracking, and makes the player kind -1; returns it for
    * the caller to place.
    */
   public static Actor resetAll() {
      actorCount = 0;
      trailCount = 0;
      replayIndex = 0;
      replayTick = 0;
      replaying = false;
      lastTrack = null;
      trackingFlag = false;
      player.setType(-1, 0);
      return player;
   }

   /**
    * Advances shared animators unless paused, then ticks live actors from the end of the pool, so
    * the entry swapped in for a dead one has either been ticked already or was spawned during this
    * loop and waits for the next call.
    */
   public static void tickActors(boolean paused) {
      if (!paused) {
         pickupAnim.tick();
         shotAnim.tick();
         int animIndex = 17;
         while (--animIndex >= 0) {
            animators[animIndex].tick();
         }
      }
      int index = actorCount;
      while (--index >= 0) {
         Actor actor = actors[index];
         actor.tick(paused);
         if (actor.dead) {
            actors[index] = actors[--actorCount];
            actors[actorCount] = actor;
         }
      }
   }

   /**
    * Clears trails, drops actors flagged removeNext and scripted actors on the player's track
    * within 1200 units of the track and between 800 behind and 3300 ahead of the player, and marks
    * surviving in-view actors active.
    */
   public static void cullActors() {
      trailCount = 0;
      int index = actorCount;
      while (--index >= 0) {
         Actor actor;
         if ((actor = actors[index]).removeNext) {
            actor.dead = true;
         } else if (actor.kind >= 5 && actor.path == player.path) {
            int distance = actor.distanceToTrack();
            int ahead = DIR_DX[playerDir] * (actor.posX - player.posX) + DIR_DY[playerDir] * (actor.posY - player.posY);
            if (distance <= 1200 && ahead >= -800 && ahead < 3300) {
               actor.dead = true;
            }
         }
         if (actor.dead) {
            actors[index] = actors[--actorCount];
            actors[actorCount] = actor;
            continue;
         }
         if (actor.inView) {
            actor.activeFlag = true;
         }
      }
   }

   // Maps a direction vector to one of eight octants.
   private static int octantOf(int dx, int dy) {
      int absX = dx < 0 ? -dx : dx;
      int absY = dy < 0 ? -dy : dy;
      int octant;
      if (dx < 0) {
         if (dy < 0) {
            // An axis wins when it exceeds 2.5 times the other, otherwise the diagonal octant is
            // used; for dx 10, dy -2, 10 > 5 gives octant 1.
            if (absX > 5 * absY >> 1) {
               octant = 3;
            } else if (absY > 5 * absX >> 1) {
               octant = 4;
            } else {
               octant = 7;
            }
         } else if (absX > 5 * absY >> 1) {
            octant = 3;
         } else if (absY > 5 * absX >> 1) {
            octant = 6;
         } else {
            octant = 2;
         }
      } else if (dy < 0) {
         if (absX > 5 * absY >> 1) {
            octant = 1;
         } else if (absY > 5 * absX >> 1) {
            octant = 4;
         } else {
            octant = 0;
         }
      } else if (absX > 5 * absY >> 1) {
         octant = 1;
      } else if (absY > 5 * absX >> 1) {
         octant = 6;
      } else {
         octant = 5;
      }
      return octant;
   }

   /**
    * Clips to the view, draws each trail as a polyline in pixel coordinates with colors cycling
    * per segment, then paints the draw list in order, so later entries cover earlier ones.
    */
   public static void renderAll(Graphics graphics) {
      graphics.setClip(Sprite.viewX, Sprite.viewY, 320, 228);
      int trailIndex = trailCount;
      while (--trailIndex >= 0) {
         int[] trail = trails[trailIndex];
         int points = trail[1];
         int offset = 2;
         int segments = points - 1;
         int colorIndex = 0;
         while (--segments >= 0) {
            int x1 = trail[offset] / 32;
            int y1 = trail[offset + 1] / 32;
            int x2 = trail[offset + 2] / 32;
            int y2 = trail[offset + 3] / 32;
            graphics.setColor(LINE_COLORS[colorIndex]);
            if (colorIndex == 0) {
               int octant = octantOf(x2 - x1, y2 - y1);
               graphics.drawLine(x1 + SHADOW_X[octant], y1 + SHADOW_Y[octant], x2 + SHADOW_X[octant], y2 + SHADOW_Y[octant]);
            } else {
               graphics.drawLine(x1, y1, x2, y2);
            }
            ++colorIndex;
            if (colorIndex >= LINE_COLORS.length) {
               colorIndex = 0;
            }
            offset += 2;
         }
      }
      for (Actor actor = firstDrawable; actor != null; actor = actor.nextDrawable) {
         actor.render(graphics);
      }
   }

   /**
    * Reads the next array from the open resource and builds a sprite for each requested variant,
    * all three when onlyVariant is negative. Body sprites use the image sheets from loadAssets
    * instead of the data just read, variant 1 the recolored one. Returns false on failure.
    */
   private static boolean loadSprites(Sprite[] sprites, int onlyVariant, int frameWidth, int frameHeight, int colShift) {
      for (int index = 0; index < 3; ++index) {
         sprites[index] = null;
      }
      GameScreen.collectGarbage();
      try {
         byte[] data = engine.readByteArray();
         for (int index = 0; index < 3; ++index) {
            if (onlyVariant < 0 || index == onlyVariant) {
               Image image;
               if (sprites == bodySprites) {
                  image = imageSheets[index == 1 ? 1 : 0];
               } else {
                  int[] palette;
                  if ((palette = PALETTES[index]) != null) {
                     Game.recolor(data, palette);
                  }
                  image = Image.createImage(data, 0, data.length);
               }
               sprites[index] = new Sprite(image, frameWidth, frameHeight, colShift);
            }
         }
         return true;
      } catch (Exception e) {
         return false;
      } catch (Error e) {
         return false;
      }
   }

   /**
    * Loads one variant, or all when negative, unless that variant's body sprite exists. Arrays are
    * read in file order, 16 in all: sets 0 to 11, set 12 with 30 by 25 frames, bodies, wings and 3
    * by 5 digits; frame layouts are attached afterwards.
    */
   public static void loadLevelSprites(int onlyVariant) throws IOException {
      if (onlyVariant >= 0 && bodySprites[onlyVariant] != null) {
         return;
      }
      drawSprites = null;
      bodySprite = null;
      wingSprite = null;
      digitSprite = null;
      GameScreen.collectGarbage();
      engine.openResource("/actors.bin");
      for (int set = 0; set < 12; ++set) {
         loadSprites(spriteSets[set], onlyVariant, 0, 0, 0);
      }
      loadSprites(spriteSets[12], onlyVariant, 30, 25, 0);
      loadSprites(bodySprites, onlyVariant, 0, 0, 0);
      loadSprites(wingSprites, onlyVariant, 0, 0, 0);
      loadSprites(digitSprites, onlyVariant, 3, 5, 0);
      for (int variantIndex = 0; variantIndex < 3; ++variantIndex) {
         if (onlyVariant < 0 || variantIndex == onlyVariant) {
            for (int set = 0; set < 13; ++set) {
               if (set == 12) {
                  // Set 12 is drawn 16 pixels up and left of the given point.
                  spriteSets[set][variantIndex].offsetX = -16;
                  spriteSets[set][variantIndex].offsetY = -16;
               } else {
                  spriteSets[set][variantIndex].frameData = frameDataTable[set];
               }
            }
            bodySprites[variantIndex].frameData = bodyFrameData;
            wingSprites[variantIndex].frameData = wingFrameData;
         }
      }
      engine.closeResource();
      GameScreen.collectGarbage();
   }

   /**
    * Stores level settings and the lateral band, hard -6000 to 4500 and normal -1800 to 6000, then
    * selects the current sprites indexed by level.
    */
   public static void setLevel(int level, int variantValue, boolean hard) {
      levelIndex = level;
      variant = variantValue;
      hardMode = hard;
      minLateral = hard ? -6000 : -1800;
      maxLateral = hard ? 4500 : 6000;
      drawSprites = new Sprite[13];
      for (int set = 0; set < 13; ++set) {
         drawSprites[set] = spriteSets[set][level];
      }
      bodySprite = bodySprites[level];
      wingSprite = wingSprites[level];
      digitSprite = digitSprites[level];
   }

   // Cheap distance estimate: longer axis plus 5/16 of the shorter one.
   private static int approxDistance(int dx, int dy) {
      if (dx < 0) {
         dx = -dx;
      }
      if (dy < 0) {
         dy = -dy;
      }
      if (dy < dx) {
         int swap = dx;
         dx = dy;
         dy = swap;
      }
      // For (300, 400) this gives 400 + 93 = 493 against a true 500.
      return dy + (5 * dx >> 4);
   }
}
