/*
 * Runs the game: a thread loop ticks it about every 50 ms while shown, and the screen field
 * selects menus, text pages, play, demo replay, summary or game over. load reads strings, font,
 * tiles, sounds, Actor tables and saved settings from resources. startLevel reads a level's map,
 * tracks, cells and actors and puts the player on the first track. tickGame passes keys to the
 * inherited tick, steers the player, advances Actor, counts down the junction, bonus, death and
 * end timers and moves the camera. The public rule methods keep score, ammo and lives and set the
 * timers that tickGame counts down.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends GameScreen implements Runnable {
   // screens
   public static final int MAIN_MENU = 0;
   public static final int OPTIONS = 1;
   public static final int HELP = 2;
   public static final int PLAY = 3;
   public static final int PAUSE = 4;
   public static final int SUMMARY = 5;
   public static final int GAME_OVER = 6;
   public static final int DEMO = 7;
   // string indices in /strings.bin
   private static final int STR_MAIN = 0;
   private static final int STR_OPTIONS = 5;
   private static final int STR_ON = 10;
   private static final int STR_OFF = 11;
   private static final int STR_SOFT_KEYS = 12;
   private static final int STR_PAUSE = 15;
   private static final int STR_HELP = 17;
   private static final int STR_HUD = 18;
   private static final int STR_BONUS = 19;
   private static final int STR_SUMMARY = 21;
   private static final int STR_GAME_OVER = 22;
   private static final int STR_JUNCTION = 23;
   // sound ids in /sounds.bin
   public static final int SOUND_MUSIC = 0;
   public static final int SOUND_CRASH = 1;
   public static final int SOUND_WARNING = 2;
   public static final int SOUND_BONUS = 3;
   public static final int SOUND_LEVEL_END = 4;
   public static final int SOUND_GAME_OVER = 5;
   private static final int[] SOUND_TYPES = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
   /**
    * Points for collectItem, indexed by item type 0 to 3; any other type throws.
    */
   private static final int[] ITEM_POINTS = new int[]{50, 100, 150, 200};
   /**
    * Points for breakTile, indexed by its how argument, 0 or 1.
    */
   private static final int[] BREAK_POINTS = new int[]{20, 10};
   /**
    * Filled by the static block below; recolor uses it to rewrite PNG chunk checksums.
    */
   private static final int[] CRC_TABLE = new int[256];
   // the key bits of up, down, left and right, in Actor.applySteer's order
   private static final int[] STEER_KEYS = new int[]{0x400, 0x800, 0x1000, 0x2000};
   /**
    * run ticks the game only while this is true; frames are still flushed otherwise.
    */
   public static boolean isShown;
   public static int deviceType;
   /**
    * While true, triggerEvent ignores every id; the demo sets it, and so does the level end event
    * so that it fires once; showMainMenu and startLevel clear it.
    */
   public boolean eventsDisabled;
   public boolean ghostMode;
   /**
    * Written from other threads (destroyApp, the quit item) and read by the loop in run, hence
    * volatile.
    */
   public volatile boolean running = true;
   /**
    * Stays -1 until run shows the main menu; render then draws only the black background.
    */
   public int screen = -1;
   public int level;
   public int lives;
   public int score;
   public int ammo;
   public int highScore;
   /**
    * Per-kind hit counters for the six kinds, shown on the summary as values %2 to %7.
    */
   public int[] hits = new int[6];
   /**
    * Ticks left to pick a direction at a junction; while above 0, arrow presses choose a direction
    * instead of steering.
    */
   public int junctionTimer;
   /**
    * Ticks after a crash until the player restarts; onCrash sets 40.
    */
   private int deathTimer;
   /**
    * Ticks from the level end event until the summary; set to 60.
    */
   private int endTimer;
   private int bonusKind;
   private int bonusTimer;
   private MIDlet midlet;
   private String[] strings;
   private Sprite tileSprite;
   private int mapWidth;
   private int mapHeight;
   private byte[] tiles;
   private int[][] tracks;
   private int[][] cells;
   private short[] demo;
   private int[] layout = new int[600];

   static {
      // The standard CRC-32 table with the reflected polynomial 0xedb88320, the checksum PNG
      // chunks use.
      for (int index = 0; index < 256; ++index) {
         int crc = index;
         for (int bit = 0; bit < 8; ++bit) {
            crc = (crc & 1) != 0 ? 0xedb88320 ^ crc >>> 1 : crc >>> 1;
         }
         CRC_TABLE[index] = crc;
      }
   }

   public Game(MIDlet midlet) {
      super(midlet);
      this.midlet = midlet;
      String type = midlet.getAppProperty("Device-Type");
      // A Device-Type attribute that is not a number makes parseInt throw, and construction fails.
      deviceType = type == null ? 0 : Integer.parseInt(type.trim());
   }

   public final void run() {
      try {
         // Resources load on the game thread before the first menu; an I/O failure becomes an
         // unchecked exception that ends this thread.
         this.load();
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
      this.showMainMenu();
      long last = System.currentTimeMillis();
      while (this.running) {
         long now = System.currentTimeMillis();
         if (isShown) {
            this.tickGame((int) (now - last));
         }
         // last advances even while hidden, so the first tick after showing again is not handed
         // the whole hidden interval.
         last = now;
         this.flushFrame();
         // Sleeps what remains of 50 ms, at least 1 ms; e.g. a pass taking 12 ms sleeps 38.
         long wait = 50 - (System.currentTimeMillis() - now);
         try {
            Thread.sleep(wait > 1 ? wait : 1);
         } catch (InterruptedException e) {
         }
      }
   }

   private void load() throws IOException {
      this.strings = this.readStringArray("/strings.bin");
      // Each resource is read strictly in stream order, so these reads must follow the file
      // layout; reordering them misreads every later field.
      this.openResource("/ui.bin");
      this.font = new BitmapFont(this.readImage(), this.readByteArray());
      this.tileSprite = new Sprite(this.readImage(), 16, 16, 0);
      Actor.lightImage = this.readImage();
      this.closeResource();
      this.openResource("/sounds.bin");
      this.loadSounds(SOUND_TYPES, 0, SOUND_TYPES.length);
      this.closeResource();
      this.openResource("/data.bin");
      Actor.cosTable = this.readByteArray();
      Actor.sinTable = this.readByteArray();
      // Fourteen frame sets follow, each a count-prefixed int array and then x and y offset
      // arrays: sets 0 to 11 go to frameDataTable, 12 to the body and 13 to the wing.
      for (int set = 0; set < 14; ++set) {
         FrameData data = new FrameData();
         data.cells = new int[this.resourceStream.readInt()];
         for (int index = 0; index < data.cells.length; ++index) {
            data.cells[index] = this.resourceStream.readInt();
         }
         data.xOffsets = this.readOffsets();
         data.yOffsets = this.readOffsets();
         if (set < 12) {
            Actor.frameDataTable[set] = data;
         } else if (set == 12) {
            Actor.bodyFrameData = data;
         } else {
            Actor.wingFrameData = data;
         }
      }
      this.readTypes(Actor.actorFrames);
      this.readTypes(Actor.playerFrames);
      this.closeResource();
      this.openResource("/demo.bin");
      this.demo = this.readShortArray();
      this.closeResource();
      Actor.loadAssets(this);
      // Record 0 holds nine bytes as saveSettings writes them: five on/off flags, then the high
      // score big-endian (1000 is 0, 0, 3, 232); without the record the defaults stay.
      byte[] settings = loadRecord(0);
      if (settings != null) {
         // Only on or off is stored, so sound on always comes back as volume 40.
         this.soundVolume = settings[0] != 0 ? 40 : 0;
         this.vibrationEnabled = settings[1] != 0;
         Actor.autoSteer = settings[2] != 0;
         Actor.autoMove = settings[3] != 0;
         Actor.hardMode = settings[4] != 0;
         this.highScore = (settings[5] & 0xff) << 24 | (settings[6] & 0xff) << 16 | (settings[7] & 0xff) << 8 | settings[8] & 0xff;
      }
   }

   private byte[] readOffsets() throws IOException {
      byte[] offsets = this.readByteArray();
      // An empty array becomes null, the marker for a set with no offsets.
      return offsets.length == 0 ? null : offsets;
   }

   /**
    * For each type, a count followed by that many byte arrays; a count of 0 or less leaves the
    * slot as it was.
    */
   private void readTypes(byte[][][] types) throws IOException {
      for (int type = 0; type < types.length; ++type) {
         int count = this.resourceStream.readInt();
         if (count > 0) {
            types[type] = new byte[count][];
            for (int index = 0; index < count; ++index) {
               types[type][index] = this.readByteArray();
            }
         }
      }
   }

   public final void saveSettings() {
      int high = this.highScore;
      saveRecord(0, new byte[]{(byte) (this.soundVolume > 0 ? 1 : 0), (byte) (this.vibrationEnabled ? 1 : 0), (byte) (Actor.autoSteer ? 1 : 0),
            (byte) (Actor.autoMove ? 1 : 0), (byte) (Actor.hardMode ? 1 : 0), (byte) (high >> 24), (byte) (high >> 16), (byte) (high >> 8), (byte) high});
   }

   private void showMenu(int screen, int menuType, String[] items, int[] keys) {
      this.screen = screen;
      this.setItems(menuType, items);
      this.setActiveKeys(keys);
   }

   public final void showMainMenu() {
      String[] items = new String[5];
      // The main menu items are strings 0 to 4, in the order onAction's cases expect.
      System.arraycopy(this.strings, STR_MAIN, items, 0, 5);
      this.showMenu(MAIN_MENU, MAIN_MENU, items, new int[]{0});
      this.eventsDisabled = false;
      this.playSound(SOUND_MUSIC, 0);
   }

   private void showOptions(int selected) {
      boolean[] values = new boolean[]{this.soundVolume > 0, this.vibrationEnabled, Actor.autoSteer, Actor.autoMove, Actor.hardMode};
      String[] items = new String[5];
      for (int index = 0; index < 5; ++index) {
         // Each item is its label followed by the on or off string; the order (sound, vibration,
         // auto steer, auto move, hard mode) matches onAction's cases 0 to 4.
         items[index] = this.strings[STR_OPTIONS + index] + " " + this.strings[values[index] ? STR_ON : STR_OFF];
      }
      this.showMenu(OPTIONS, OPTIONS, items, new int[]{0, 1});
      // Set after showMenu, so the cursor stays on the item just toggled.
      this.selectedIndex = selected;
   }

   private void showText(int screen, String text, int[] keys) {
      this.screen = screen;
      this.setText(40, text, this.layout, 280, 12);
      this.setActiveKeys(keys);
   }

   /**
    * Only the pairs of action id and screen below are handled; any other pair is ignored.
    */
   public final void onAction(int actionID, int actionArg) {
      if (actionID == 7 && this.screen == PLAY) {
         this.ghostMode = !this.ghostMode;
      } else if (actionID == 2 && this.screen == MAIN_MENU) {
         switch (actionArg) {
         case 0:
         case 1:
            this.newGame(actionArg == 1);
            break;
         case 2:
            this.showOptions(0);
            break;
         case 3:
            this.showText(HELP, this.strings[STR_HELP], new int[]{1});
            break;
         // Any item past the fourth quits: settings are saved first, then the loop is told to stop
         // and the MIDlet ends.
         default:
            this.saveSettings();
            this.running = false;
            this.midlet.notifyDestroyed();
            break;
         }
      } else if (actionID == 2 && this.screen == OPTIONS) {
         switch (actionArg) {
         case 0:
            this.soundVolume = this.soundVolume > 0 ? 0 : 40;
            // Toggling sound stops whatever plays and restarts the music at the new volume.
            this.stopSound();
            this.playSound(SOUND_MUSIC, 0);
            break;
         case 1:
            this.vibrationEnabled = !this.vibrationEnabled;
            this.vibrate(200);
            break;
         case 2:
            Actor.autoSteer = !Actor.autoSteer;
            break;
         case 3:
            Actor.autoMove = !Actor.autoMove;
            break;
         default:
            Actor.hardMode = !Actor.hardMode;
            break;
         }
         // The list is rebuilt so that the item text shows the new value.
         this.showOptions(actionArg);
      } else if (actionID == 2 && this.screen == PAUSE) {
         // Item 0 resumes play with only the pause slot active; the other item abandons the game
         // for the menu.
         if (actionArg == 0) {
            this.screen = PLAY;
            this.resetState();
            this.setActiveKeys(new int[]{2});
         } else {
            this.showMainMenu();
         }
      } else if (actionID == 3 && this.screen == OPTIONS) {
         // Leaving options is where toggled settings are saved.
         this.saveSettings();
         this.showMainMenu();
      } else if (actionID == 6 && this.screen == HELP) {
         this.showMainMenu();
      }
   }

   public final void onKeyAction(int keySlot) {
      if (keySlot == 2 && this.screen == PLAY) {
         // The pause menu's two items are strings 15 and 16.
         this.showMenu(PAUSE, PAUSE, new String[]{this.strings[STR_PAUSE], this.strings[STR_PAUSE + 1]}, new int[]{0});
      } else if (keySlot == 0 && (this.screen == SUMMARY || this.screen == GAME_OVER)) {
         this.nextScreen();
      }
   }

   public final void onPause() {
      // Pausing the MIDlet shows the pause menu only during play; other screens stay as they are.
      if (this.screen == PLAY) {
         this.onKeyAction(2);
      }
   }

   public final void onResume() {
      // resumeSound below 0 means nothing is waiting to resume.
      if (this.resumeSound >= 0) {
         this.playSound(this.resumeSound, 0);
         this.resumeSound = -1;
      }
   }

   // after a summary the next level, after the last level or a lost game the game over text, after that the menu
   private void nextScreen() {
      // There are three levels, 0 to 2; a summary after level 0 or 1 starts the next one with a
      // variant from randomInt(3).
      if (this.screen == SUMMARY && this.level < 2) {
         this.startLevel(this.level + 1, randomInt(3));
         // startLevel leaves screen as it is, so it is set to PLAY here.
         this.screen = PLAY;
      } else if (this.screen == SUMMARY || this.lives <= 0 && this.screen == PLAY) {
         // A higher score replaces the high score and is saved at once, before the game over text
         // shows score and high score as %0 and %1.
         if (this.score > this.highScore) {
            this.highScore = this.score;
            this.saveSettings();
         }
         this.playSound(SOUND_GAME_OVER, 1);
         this.showText(GAME_OVER, fill(this.strings[STR_GAME_OVER], new int[]{this.score, this.highScore}), new int[]{0});
      } else {
         this.showMainMenu();
      }
   }

   // a new game, or with demo set the demo's replay of level 0
   public final void newGame(boolean demo) {
      this.score = 0;
      this.lives = 3;
      this.ammo = 30;
      this.hits = new int[6];
      // The demo always starts variant 0 of level 0.
      this.startLevel(0, demo ? 0 : randomInt(3));
      this.screen = demo ? DEMO : PLAY;
      if (demo) {
         // Set after startLevel, which clears it; during the demo triggerEvent then ignores
         // warnings, the level end and extra lives, and no key slots are active.
         this.eventsDisabled = true;
         Actor.startReplay(this.demo);
         this.setActiveKeys(new int[0]);
      }
   }

   public final void startLevel(int level, int variant) {
      this.stopSound();
      this.level = level;
      this.eventsDisabled = false;
      this.ghostMode = false;
      this.junctionTimer = 0;
      this.deathTimer = 0;
      this.endTimer = 0;
      this.bonusTimer = 0;
      // Timers and flags are reset before the map loads, so nothing from the last level carries
      // over.
      this.resetState();
      this.setActiveKeys(new int[]{2});
      Actor.resetAll();
      try {
         Actor.loadLevelSprites(level);
         Actor.setLevel(level, variant, Actor.hardMode);
         this.openResource("/map.bin");
         this.mapWidth = this.resourceStream.readInt();
         this.mapHeight = this.resourceStream.readInt();
         this.tiles = this.readByteArray();
         short[] data = this.readShortArray();
         this.tracks = new int[data.length / 3][];
         for (int index = 0; index < this.tracks.length; ++index) {
            // Each track is three shorts: a direction and a start point in pixels, scaled by 32
            // into world units (512 per 16-pixel tile); e.g. (1, 40, 100) becomes {1, 1280, 3200}.
            this.tracks[index] = new int[]{data[index * 3], data[index * 3 + 1] * 32, data[index * 3 + 2] * 32};
         }
         data = this.readShortArray();
         // Each cell is seven shorts, kept in pixels: cellInfo reads 0 and 1 as its corner and 3
         // and 4 as its size, useCell reads 5 as its points and 6 as its remaining count.
         this.cells = new int[data.length / 7][7];
         for (int index = 0; index < this.cells.length; ++index) {
            for (int field = 0; field < 7; ++field) {
               this.cells[index][field] = data[index * 7 + field];
            }
         }
         data = this.readShortArray();
         this.closeResource();
         Actor.worldWidth = this.mapWidth * 512;
         Actor.worldHeight = this.mapHeight * 512;
         // Actor records are six shorts: two type values, x and y in pixels, a track index
         // (negative for none) and points; a trailing partial record is skipped.
         for (int index = 0; index + 5 < data.length; index += 6) {
            Actor actor = Actor.allocate();
            actor.setType(data[index], data[index + 1]);
            actor.setPath(data[index + 4] >= 0 ? this.tracks[data[index + 4]] : null);
            actor.score = data[index + 5];
            actor.setPosition(data[index + 2] * 32, data[index + 3] * 32, true);
         }
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
      // The player starts at track 0's start point, and Actor.startLevel is given that track's
      // direction.
      Actor.player.setPath(this.tracks[0]);
      Actor.player.setPosition(this.tracks[0][1], this.tracks[0][2], false);
      Actor.startLevel(this.tracks[0][0]);
      // The camera is placed now so that the first frame already follows the player.
      this.moveCamera();
   }

   // one tick of the game: keys, the world, the timers and the camera
   public final void tickGame(int ms) {
      // Keys and screen are read before the inherited tick, so that a screen change during it can
      // be detected.
      int pressed = this.newKeys;
      int screen = this.screen;
      this.tick(ms);
      if (this.screen != screen) {
         // the keys that changed the screen go no further
         return;
      }
      // In the demo any newly pressed key ends the replay.
      if (this.screen == DEMO && pressed != 0) {
         this.showMainMenu();
         return;
      }
      if (this.screen == SUMMARY || this.screen == GAME_OVER) {
         // Select (bit 0x4000, also key 5) advances these screens like key slot 0.
         if ((pressed & 0x4000) != 0) {
            this.nextScreen();
         }
         return;
      }
      if (this.screen != PLAY && this.screen != DEMO) {
         return;
      }
      if (this.junctionTimer > 0) {
         // Bits 0x400, 0x2000, 0x800 and 0x1000 are up, right, down and left; the first one
         // pressed, in that order, gives direction 0, 1, 2 or 3.
         int dir = (pressed & 0x400) != 0 ? 0 : (pressed & 0x2000) != 0 ? 1 : (pressed & 0x800) != 0 ? 2 : (pressed & 0x1000) != 0 ? 3 : -1;
         // With no choice the window counts down, and at 0 the current direction is kept; during a
         // replay it does not count down, and replayCommand closes it instead.
         if (dir < 0 && !Actor.replaying && --this.junctionTimer == 0) {
            dir = Actor.playerDir;
         }
         if (dir >= 0) {
            this.junctionTimer = 0;
            Actor.changeDirection(dir);
         }
      } else {
         // Outside a junction, every arrow held this tick steers, in STEER_KEYS order.
         for (int input = 0; input < 4; ++input) {
            if ((this.heldKeys & STEER_KEYS[input]) != 0) {
               Actor.applySteer(input);
            }
         }
      }
      if ((pressed & 0x4000) != 0) {
         Actor.fireFlag = true;
      }
      Actor.tickPlayer(false);
      // Checked again after the player's tick: if the screen changed meanwhile, actors, timers and
      // camera are left alone.
      if (this.screen != DEMO && this.screen != PLAY) {
         return;
      }
      Actor.tickActors(false);
      if (this.bonusTimer > 0) {
         --this.bonusTimer;
      }
      // e.g. 40 ticks after a crash: with no lives left in play the game ends; otherwise actors
      // are culled and the player moves on along its path and restarts in its current direction.
      // In the demo lives never end it.
      if (this.deathTimer > 0 && --this.deathTimer == 0) {
         if (this.lives <= 0 && this.screen == PLAY) {
            this.nextScreen();
            return;
         }
         Actor.cullActors();
         Actor.player.moveForward(Actor.player.computeDistance());
         Actor.startLevel(Actor.playerDir);
      }
      if (this.endTimer > 0 && --this.endTimer == 0) {
         // The summary values are the 1-based level, the score and the six hit counts, filled into
         // %0 to %7.
         int[] values = new int[]{this.level + 1, this.score, this.hits[0], this.hits[1], this.hits[2], this.hits[3], this.hits[4], this.hits[5]};
         this.showText(SUMMARY, fill(this.strings[STR_SUMMARY], values), new int[]{0});
         return;
      }
      this.moveCamera();
   }

   // replaces %0, %1, ... by the values
   private static String fill(String text, int[] values) {
      // e.g. two values give the tokens %0 and %1 for replaceTokens.
      String[] tokens = new String[values.length];
      for (int index = 0; index < values.length; ++index) {
         tokens[index] = "%" + index;
      }
      return replaceTokens(text, tokens, values);
   }

   private void moveCamera() {
      // Puts the player 160 pixels from the left and 150 from the top of the 320 by 228 view, then
      // clamps the view inside the map; e.g. a 640-pixel-wide map with the player at x 600 gives
      // 440, clamped to 320.
      int x = Actor.player.pixelX - 160;
      int y = Actor.player.pixelY - 150;
      int maxX = this.mapWidth * 16 - 320;
      int maxY = this.mapHeight * 16 - 228;
      Sprite.viewX = x < 0 ? 0 : x > maxX ? maxX : x;
      Sprite.viewY = y < 0 ? 0 : y > maxY ? maxY : y;
   }

   public final void render(Graphics graphics) {
      // The whole 320 by 240 screen is cleared each frame, before the screen test, so a frame with
      // screen -1 is plain black.
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      if (this.screen < 0) {
         return;
      }
      // The world stays drawn under the pause menu.
      if (this.screen == PLAY || this.screen == DEMO || this.screen == PAUSE) {
         this.renderPlay(graphics);
      }
      // State 1 draws the item list with a frame round the selected item; state 2 draws the text
      // page, with up and down arrows where bits 1 and 2 of getScrollDirections are set.
      if (this.state == 1) {
         graphics.setClip(0, 0, 320, 240);
         this.drawItems(graphics, 160, 60);
         int[] bounds = this.itemBounds[this.selectedIndex];
         graphics.setColor(0xffcc00);
         graphics.drawRect(bounds[0] - 4, bounds[1], bounds[2] + 7, bounds[3]);
      } else if (this.state == 2) {
         this.drawTextAt(graphics, 20, 40, 0);
         graphics.setClip(0, 0, 320, 240);
         graphics.setColor(0xffcc00);
         int directions = this.getScrollDirections();
         if ((directions & 1) != 0) {
            graphics.fillTriangle(160, 28, 154, 34, 166, 34);
         }
         if ((directions & 2) != 0) {
            graphics.fillTriangle(160, 214, 154, 208, 166, 208);
         }
      }
      graphics.setClip(0, 0, 320, 240);
      // Key groups 0 and 1 give the left and right soft key slots; a slot number picks its label
      // from string 12 onwards, and the right label is measured so that it ends at x 318.
      int left = this.findKeyByGroup(0);
      int right = this.findKeyByGroup(1);
      if (left >= 0) {
         this.font.drawString(graphics, this.strings[STR_SOFT_KEYS + left], 2, 240 - this.font.height - 1, Graphics.TOP | Graphics.LEFT);
      }
      if (right >= 0) {
         String label = this.strings[STR_SOFT_KEYS + right];
         this.font.drawString(graphics, label, 318 - this.font.stringWidth(label), 240 - this.font.height - 1, Graphics.TOP | Graphics.LEFT);
      }
   }

   private void renderPlay(Graphics graphics) {
      int viewX = Sprite.viewX;
      int viewY = Sprite.viewY;
      // Translates into world pixels for the tiles and actors and back again, so the HUD uses
      // screen coordinates.
      graphics.translate(-viewX, -viewY);
      // Only tiles overlapping the view are drawn; e.g. viewY 100 gives rows 6 to 20.
      for (int row = viewY / 16; row <= (viewY + 227) / 16 && row < this.mapHeight; ++row) {
         for (int column = viewX / 16; column <= (viewX + 319) / 16 && column < this.mapWidth; ++column) {
            this.tileSprite.draw(graphics, column * 16, row * 16, this.tiles[row * this.mapWidth + column]);
         }
      }
      Actor.renderAll(graphics);
      graphics.translate(viewX, viewY);
      graphics.setClip(0, 0, 320, 240);
      String hud = fill(this.strings[STR_HUD], new int[]{this.score, this.lives, this.ammo});
      this.font.drawString(graphics, hud, 160, 229, Graphics.TOP | Graphics.HCENTER);
      if (this.bonusTimer > 0) {
         this.font.drawString(graphics, this.strings[STR_BONUS + this.bonusKind], 160, 40, Graphics.TOP | Graphics.HCENTER);
      }
      if (this.junctionTimer > 0) {
         this.font.drawString(graphics, this.strings[STR_JUNCTION], 160, 60, Graphics.TOP | Graphics.HCENTER);
      }
   }

   // the world: map tiles, cells and tracks

   public final int tileAt(int x, int y) {
      int column = x / 512;
      int row = y / 512;
      // The negative checks are needed because integer division rounds toward zero: x = -100 gives
      // column 0, which would otherwise read a real tile.
      if (x < 0 || y < 0 || column >= this.mapWidth || row >= this.mapHeight) {
         return 0;
      }
      return this.tiles[row * this.mapWidth + column];
   }

   public final int[] cellInfo(int x, int y) {
      // Converts world units to pixels; the first cell in file order whose box holds the point
      // wins, and null means no cell.
      x /= 32;
      y /= 32;
      for (int index = 0; index < this.cells.length; ++index) {
         int[] cell = this.cells[index];
         if (x >= cell[0] && y >= cell[1] && x < cell[0] + cell[3] && y < cell[1] + cell[4]) {
            return cell;
         }
      }
      return null;
   }

   public final void breakTile(int x, int y, int how) {
      this.tiles[y / 512 * this.mapWidth + x / 512] = 0;
      this.addScore(BREAK_POINTS[how]);
   }

   public final boolean useCell(int[] cell, int count) {
      // e.g. 3 left and a count of 2 leaves 1 and returns true; a count of 4 returns false and
      // changes nothing; the cell's points are added once per successful use.
      if (cell[6] < count) {
         return false;
      }
      cell[6] -= count;
      this.addScore(cell[5]);
      return true;
   }

   // signed offset of the point, or of the nearer edge of a box centred on it, across the track's line
   public static int trackDistance(int[] path, int x, int y, int width, int depth) {
      int offset;
      int half;
      // Directions 1 and 3 measure the track's y minus the point's y, against depth; the others
      // measure (track x - x) + (track y - y), against width. Half the box is taken off, so a box
      // touching the line gives 0: offset 40 with depth 16 gives 32, offset 5 gives 0.
      if (path[0] == 1 || path[0] == 3) {
         offset = path[2] - y;
         half = depth >> 1;
      } else {
         offset = -(x - path[1] + (y - path[2]));
         half = width >> 1;
      }
      if (offset > half) {
         return offset - half;
      }
      if (offset < -half) {
         return offset + half;
      }
      return 0;
   }

   public static void alignActor(Actor actor, int dir) {
      Game game = GameMIDlet.current.game;
      int[] nearest = null;
      int best = 0;
      // Picks the track of direction dir nearest the actor's point; on a tie the earlier track
      // stays, and with no such track the path becomes null.
      for (int index = 0; index < game.tracks.length; ++index) {
         int[] track = game.tracks[index];
         int distance = Math.abs(trackDistance(track, actor.posX, actor.posY, 0, 0));
         if (track[0] == dir && (nearest == null || distance < best)) {
            nearest = track;
            best = distance;
         }
      }
      actor.setPath(nearest);
      actor.moveForward(actor.computeDistance());
   }

   public static void placeActor(Actor actor, int[] cell) {
      // Centre of the cell in pixels, times 32; e.g. corner (10, 20) and size 5 by 4 give (384,
      // 704).
      actor.setPosition((cell[0] + cell[3] / 2) * 32, (cell[1] + cell[4] / 2) * 32, false);
   }

   // scales the red, green and blue of every PLTE entry by palette / 256 and rewrites the chunk's CRC
   public static void recolor(byte[] png, int[] palette) {
      // Skips the 8-byte PNG signature; each chunk is a big-endian length, a 4-byte type, the data
      // and a 4-byte CRC, hence the step of 12 + length.
      int offset = 8;
      while (offset + 8 <= png.length) {
         int length = (png[offset] & 0xff) << 24 | (png[offset + 1] & 0xff) << 16 | (png[offset + 2] & 0xff) << 8 | png[offset + 3] & 0xff;
         if (png[offset + 4] == 'P' && png[offset + 5] == 'L' && png[offset + 6] == 'T' && png[offset + 7] == 'E') {
            for (int index = 0; index < length; ++index) {
               // index % 3 picks the red, green or blue factor; e.g. 200 times a factor of 384
               // over 256 is 300, capped at 255.
               int value = (png[offset + 8 + index] & 0xff) * palette[index % 3] / 256;
               png[offset + 8 + index] = (byte) (value > 255 ? 255 : value);
            }
            int crc = -1;
            // The CRC covers the type and data bytes but not the length, as PNG requires; only the
            // low 8 bits of the xor index the table, so the byte's sign does not matter.
            for (int index = offset + 4; index < offset + 8 + length; ++index) {
               crc = CRC_TABLE[(crc ^ png[index]) & 0xff] ^ crc >>> 8;
            }
            crc = ~crc;
            int end = offset + 8 + length;
            png[end] = (byte) (crc >> 24);
            png[end + 1] = (byte) (crc >> 16);
            png[end + 2] = (byte) (crc >> 8);
            png[end + 3] = (byte) crc;
         }
         offset += 12 + length;
      }
   }

   // the rules: score, ammo, lives and events

   public final void addScore(int points) {
      this.score += points;
   }

   public final void showBonus(int kind) {
      // The bonus text (string 19 + kind) shows for 30 ticks.
      this.bonusKind = kind;
      this.bonusTimer = 30;
   }

   public final void registerHit(int kind) {
      ++this.hits[kind];
   }

   public final boolean tryFire() {
      if (this.ammo <= 0) {
         return false;
      }
      --this.ammo;
      return true;
   }

   public final boolean tryClaim(int points) {
      // Negative points are refused; 0 is accepted.
      if (points < 0) {
         return false;
      }
      this.addScore(points);
      return true;
   }

   public final void collectItem(int type) {
      this.addScore(ITEM_POINTS[type]);
   }

   public final void collectPowerup(int type) {
      // Type 0 gives 10 ammo, 1 an extra life, and any other type 500 points.
      if (type == 0) {
         this.ammo += 10;
      } else if (type == 1) {
         ++this.lives;
      } else {
         this.addScore(500);
      }
      this.playSound(SOUND_BONUS, 1);
   }

   public final void onCrash(Actor target, boolean counts) {
      // Without counts no life is lost, but the 40-tick restart still runs.
      if (counts) {
         --this.lives;
         this.vibrate(300);
         this.playSound(SOUND_CRASH, 1);
      }
      this.deathTimer = 40;
   }

   public final void onPlayerDeath() {
      this.onCrash(null, true);
   }

   public final void onActorEvent(Actor actor, int[] cell) {
      // Opens a 40-tick window to choose a direction, read by tickGame.
      Actor.enterJunction();
      this.junctionTimer = 40;
   }

   public final void onDirectionChanged(int dir) {
      alignActor(Actor.player, dir);
   }

   public final void triggerEvent(int id) {
      if (this.eventsDisabled) {
         return;
      }
      // Id 0 warns, id 1 ends the level, id 2 gives a life; any other id does nothing.
      if (id == 0) {
         this.playSound(SOUND_WARNING, 1);
      } else if (id == 1) {
         this.eventsDisabled = true;
         // The level counts as served only if every cell's remaining count is 0; e.g. counts 0 and
         // 2 give false.
         boolean served = true;
         for (int index = 0; index < this.cells.length; ++index) {
            served = served && this.cells[index][6] == 0;
         }
         Actor.finishLevel(served);
         this.playSound(SOUND_LEVEL_END, 1);
         this.endTimer = 60;
      } else if (id == 2) {
         ++this.lives;
         this.playSound(SOUND_BONUS, 1);
      }
   }

   public final void replayCommand(int command) {
      // A recorded direction closes any junction window and turns the player at once.
      this.junctionTimer = 0;
      Actor.changeDirection(command);
   }

   public final void finishReplay() {
      this.showMainMenu();
   }
}
