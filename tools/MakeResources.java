/*
 * Generates each binary resource the game loads, writing each to its own file under OUT:
 * strings.bin, ui.bin, sounds.bin, actors.bin with data.bin, map.bin and demo.bin. Images are
 * indexed PNGs built by hand: png() writes the chunks with chunk() adding CRCs, sheet() fills one
 * palette entry per rectangle, and layout() packs rectangles into rows. Most files are a sequence
 * of length-prefixed blocks from block() and shorts(); blocks carry no names, so their order is
 * their meaning. The map, the actor placements and the demo share the geometry constants: the
 * diagonal road is the line x + y = K and the level road lies on LINE_Y, both in pixels.
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

// Writes the game's resources into src/main/resources: placeholder art (flat-coloured indexed PNGs),
// silent sounds, the font, the strings, the angle tables, the actor types with their scripts, the map
// and the demo. Run by hand from the project folder: java tools/MakeResources.java
public final class MakeResources {
   /**
    * Relative path resolved against the working directory. The folder must already exist, since
    * FileOutputStream does not create it.
    */
   static final String OUT = "src/main/resources/";
   // pose tables of Actor: the pivot and the front point of each of the 22 poses
   static final int[] PIVOT_X = {17, 14, 12, 10, 8, 6, 6, 5, 5, 6, 10, 11, 14, 16, 19, 20, 20, 22, 23, 22, 21, 19};
   static final int[] PIVOT_Y = {35, 35, 35, 35, 35, 34, 33, 32, 30, 29, 24, 22, 20, 22, 23, 23, 26, 27, 32, 33, 34, 34};
   /**
    * Layers anchored in mode 1 in writeActorsAndData use these front points; all other layers use
    * the pivot.
    */
   static final int[] HIT_X = {11, 13, 17, 20, 22, 23, 25, 27, 25, 24, 19, 17, 14, 10, 8, 6, 3, 3, 0, 2, 3, 9};
   static final int[] HIT_Y = {21, 20, 21, 22, 23, 26, 27, 32, 33, 35, 34, 35, 35, 35, 34, 33, 33, 33, 32, 29, 27, 22};
   // the map: 160 x 80 tiles of 16 pixels; the diagonal road's line is x + y = K
   static final int W = 160;
   static final int H = 80;
   /**
    * Measured in pixels of x + y. A tile whose centre has x + y strictly between K - 150 and K +
    * 88 is diagonal road, see tile().
    */
   static final int K = 1936;
   /**
    * 656 is 41 * 16, the middle of the level road's rows 36 to 45, which span pixels 576 to 735.
    */
   static final int LINE_Y = 656;
   /**
    * Both the grass code and the highest tile code, so the tile sheet has GRASS + 1 cells.
    */
   static final int GRASS = 20;
   // cells: x, y, number, width, height, points, count
   static final int[][] CELLS = {
         {640, 1000, 3, 64, 56, 100, 2}, {768, 872, 5, 64, 56, 150, 1}, {320, 480, 7, 64, 64, 100, 2}, {1760, 480, 8, 64, 64, 200, 1}};

   /**
    * The shade is 255 - ((index / 10) * 9 % 120), applied to each channel as a fraction of 255.
    * Index 3 keeps 0xe0c040 at shade 255, while index 100 takes base 0 at shade 255 - 90 = 165.
    */
   static int colour(int index) {
      // a distinct flat colour per index
      int[] base = {0xe04040, 0x40c040, 0x4060e0, 0xe0c040, 0xc040c0, 0x40c0c0, 0xe08040, 0x8040e0, 0x80e080, 0xe08080};
      int c = base[index % 10];
      int shade = 255 - (index / 10) * 9 % 120;
      return ((c >> 16 & 255) * shade / 255) << 16 | ((c >> 8 & 255) * shade / 255) << 8 | (c & 255) * shade / 255;
   }

   // an indexed PNG: pixels hold palette indices, index 0 transparent when transparent is set
   static byte[] png(int width, int height, byte[] pixels, int[] palette, boolean transparent) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      // The fixed 8-byte PNG signature.
      data.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      DataOutputStream h = new DataOutputStream(header);
      h.writeInt(width);
      h.writeInt(height);
      // Bit depth 8 and colour type 3 (palette), then compression, filter and interlace method 0.
      h.write(new byte[]{8, 3, 0, 0, 0});
      chunk(data, "IHDR", header.toByteArray());
      byte[] plte = new byte[palette.length * 3];
      for (int i = 0; i < palette.length; ++i) {
         plte[i * 3] = (byte) (palette[i] >> 16);
         plte[i * 3 + 1] = (byte) (palette[i] >> 8);
         plte[i * 3 + 2] = (byte) palette[i];
      }
      chunk(data, "PLTE", plte);
      if (transparent) {
         // A single alpha byte of 0 makes palette entry 0 fully transparent; entries without an
         // alpha byte stay opaque.
         chunk(data, "tRNS", new byte[]{0});
      }
      // Each row gets a leading filter byte left at 0 (no filter), so row y starts at y * (width +
      // 1) + 1; with width 24, row 1 starts at 26.
      byte[] raw = new byte[(width + 1) * height];
      for (int y = 0; y < height; ++y) {
         System.arraycopy(pixels, y * width, raw, y * (width + 1) + 1, width);
      }
      // Deflater's default output is a zlib stream, the form IDAT needs. One deflate call fills a
      // buffer of the raw length plus 1024.
      Deflater deflater = new Deflater();
      deflater.setInput(raw);
      deflater.finish();
      byte[] buffer = new byte[raw.length + 1024];
      int length = deflater.deflate(buffer);
      byte[] zipped = new byte[length];
      System.arraycopy(buffer, 0, zipped, 0, length);
      chunk(data, "IDAT", zipped);
      chunk(data, "IEND", new byte[0]);
      return out.toByteArray();
   }

   /**
    * The CRC covers the type and the body but not the length, as PNG defines it.
    */
   static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
      out.writeInt(body.length);
      byte[] name = type.getBytes("US-ASCII");
      out.write(name);
      out.write(body);
      CRC32 crc = new CRC32();
      crc.update(name);
      crc.update(body);
      out.writeInt((int) crc.getValue());
   }

   // a sheet of flat-coloured rectangles, one palette entry each; rects are x, y, w, h
   static byte[] sheet(int width, int height, List<int[]> rects, int colourBase) throws IOException {
      byte[] pixels = new byte[width * height];
      // Entry 0 stays 0 and png() makes it transparent, so pixels outside every rectangle are
      // see-through. Rectangle i is drawn with entry i + 1, and a later rectangle overwrites an
      // earlier one where they overlap.
      int[] palette = new int[rects.size() + 1];
      for (int i = 0; i < rects.size(); ++i) {
         int[] r = rects.get(i);
         palette[i + 1] = colour(colourBase + i);
         for (int y = r[1]; y < r[1] + r[3]; ++y) {
            for (int x = r[0]; x < r[0] + r[2]; ++x) {
               pixels[y * width + x] = (byte) (i + 1);
            }
         }
      }
      return png(width, height, pixels, palette, true);
   }

   /**
    * A 4-byte big-endian length followed by the bytes.
    */
   static void block(DataOutputStream out, byte[] data) throws IOException {
      out.writeInt(data.length);
      out.write(data);
   }

   /**
    * The length written is in bytes, two per value. writeShort keeps only the low 16 bits, so a
    * placement field of -1 is stored as 0xffff.
    */
   static void shorts(DataOutputStream out, List<Integer> values) throws IOException {
      out.writeInt(values.size() * 2);
      for (int value : values) {
         out.writeShort(value);
      }
   }

   // packs a frame cell as Sprite.draw unpacks it
   static int cell(int[] r) {
      return r[0] << 23 | r[1] << 14 | r[2] << 7 | r[3];
   }

   // lays rectangles of the given sizes out in rows on a sheet of the given width; returns the sheet height
   static int layout(List<int[]> rects, int[][] sizes, int width) {
      int x = 0;
      int y = 0;
      int row = 0;
      for (int[] size : sizes) {
         if (x + size[0] > width) {
            x = 0;
            y += row + 1;
            row = 0;
         }
         rects.add(new int[]{x, y, size[0], size[1]});
         x += size[0] + 1;
         row = Math.max(row, size[1]);
      }
      return y + row;
   }

   /**
    * A null offset array still writes an empty block, so a reader always finds both lengths.
    */
   static void frameData(DataOutputStream out, List<int[]> rects, byte[] xOffsets, byte[] yOffsets) throws IOException {
      out.writeInt(rects.size());
      for (int[] r : rects) {
         out.writeInt(cell(r));
      }
      block(out, xOffsets == null ? new byte[0] : xOffsets);
      block(out, yOffsets == null ? new byte[0] : yOffsets);
   }

   /**
    * Each writer opens and closes its own files and shares only constants, so the calls do not
    * depend on one another's order.
    */
   public static void main(String[] args) throws IOException {
      writeStrings();
      writeUi();
      writeSounds();
      writeActorsAndData();
      writeMap();
      writeDemo();
   }

   /**
    * A count, then each string by writeUTF with its 2-byte length. The %n placeholders and <brk>
    * markers stay as text here; MenuTest expects "Play" at index 0.
    */
   static void writeStrings() throws IOException {
      String[] strings = {"Play", "Demo", "Options", "Help", "Exit",
            "Sound", "Vibration", "Auto steer", "Auto speed", "Hard",
            "on", "off",
            "OK", "Back", "Pause",
            "Continue", "Quit",
            "Drive your car through three levels and reach the finish of each road.<brk>"
                  + "The arrows work as seen on the screen: the arrow along the road speeds up, the one against it brakes "
                  + "and skids, the other two steer within the road.<brk>"
                  + "Enter fires. Shots claim blocks, collect items, break windows, serve the targets of a block of houses "
                  + "and stop flyers and cars. Some walls bounce them back.<brk>"
                  + "Drive over powerups for ammo, a life or points. Ramps make you jump. Water, hazards, walls and other "
                  + "cars cost a life; pickups give one.<brk>"
                  + "At a junction press the arrow of the road to take, or keep on.<brk>"
                  + "Options: sound, vibration, auto steer, auto speed and hard mode. The right soft key pauses.",
            "Score %0  Lives %1  Ammo %2",
            "Bonus!", "Penalty",
            "Level %0 complete<brk>Score %1<brk>Long shots: bonus %2, targets %3, blocks %4<brk>Crashes %6, flyers %7<brk>OK goes on",
            "Game over<brk>Score %0<brk>High score %1<brk>OK for the menu",
            "Junction: choose the road"};
      DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "strings.bin"));
      out.writeInt(strings.length);
      for (String s : strings) {
         out.writeUTF(s);
      }
      out.close();
   }

   /**
    * The blocks are, in order, the font strip, the glyph widths, the tile sheet and the light
    * sheet.
    */
   static void writeUi() throws IOException {
      DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "ui.bin"));
      // the font: glyphs of chars 32..126 rendered once from DejaVu Sans into equal cells
      Font font = new Font("DejaVu Sans", Font.PLAIN, 11);
      BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      Graphics2D pg = probe.createGraphics();
      pg.setFont(font);
      java.awt.FontMetrics metrics = pg.getFontMetrics();
      int cellWidth = 0;
      byte[] widths = new byte[95];
      for (int c = 32; c < 127; ++c) {
         // A glyph's width is its advance minus one, at least 1. The cell width is the widest
         // advance plus one, so neighbouring glyphs in the strip never touch.
         widths[c - 32] = (byte) Math.max(1, metrics.charWidth((char) c) - 1);
         cellWidth = Math.max(cellWidth, metrics.charWidth((char) c) + 1);
      }
      // Drawing starts at character 33, so the space has no glyph and gets a fixed width of 3.
      widths[0] = 3;
      int height = metrics.getAscent() + metrics.getDescent() - 1;
      BufferedImage strip = new BufferedImage(cellWidth * 95, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = strip.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setFont(font);
      g.setColor(java.awt.Color.WHITE);
      for (int c = 33; c < 127; ++c) {
         g.drawString(String.valueOf((char) c), (c - 32) * cellWidth, metrics.getAscent() - 1);
      }
      byte[] pixels = new byte[strip.getWidth() * height];
      for (int y = 0; y < height; ++y) {
         for (int x = 0; x < strip.getWidth(); ++x) {
            // With anti-aliasing off, an alpha above 100 becomes palette entry 1 (white) and
            // anything else entry 0.
            pixels[y * strip.getWidth() + x] = (byte) ((strip.getRGB(x, y) >>> 24) > 100 ? 1 : 0);
         }
      }
      block(out, png(strip.getWidth(), height, pixels, new int[]{0, 0xffffff}, true));
      block(out, widths);
      // the tile sheet: one flat 16x16 cell per code 0..20, road grey, grass green
      List<int[]> tiles = new ArrayList<>();
      for (int code = 0; code <= GRASS; ++code) {
         tiles.add(new int[]{code * 16, 0, 16, 16});
      }
      // The colours start at colour(40). Entry 1 (code 0) and entry GRASS + 1 (code 20) are then
      // overwritten with fixed colours.
      byte[] tileSheet = sheet(16 * (GRASS + 1), 16, tiles, 40);
      setPalette(tileSheet, 1, 0x606068);
      setPalette(tileSheet, GRASS + 1, 0x2c7a2c);
      block(out, tileSheet);
      // the light of level 1
      List<int[]> light = new ArrayList<>();
      light.add(new int[]{0, 0, 24, 16});
      // colour(3) is 0xe0c040, the colour RulesTest's lightDrawn searches for.
      block(out, sheet(24, 16, light, 3));
      out.close();
   }

   // sets palette entry index of a PNG made by png() and mends the chunk's CRC
   static void setPalette(byte[] png, int index, int rgb) {
      int plte = 8 + 12 + 13;
      int length = (png[plte] & 255) << 24 | (png[plte + 1] & 255) << 16 | (png[plte + 2] & 255) << 8 | png[plte + 3] & 255;
      png[plte + 8 + index * 3] = (byte) (rgb >> 16);
      png[plte + 9 + index * 3] = (byte) (rgb >> 8);
      png[plte + 10 + index * 3] = (byte) rgb;
      CRC32 crc = new CRC32();
      crc.update(png, plte + 4, length + 4);
      int value = (int) crc.getValue();
      int at = plte + 8 + length;
      png[at] = (byte) (value >> 24);
      png[at + 1] = (byte) (value >> 16);
      png[at + 2] = (byte) (value >> 8);
      png[at + 3] = (byte) value;
   }

   /**
    * Twenty silent WAVs, one block each. RIFF fields are little-endian and DataOutputStream writes
    * big-endian, hence the reverseBytes calls.
    */
   static void writeSounds() throws IOException {
      DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "sounds.bin"));
      for (int id = 0; id < 20; ++id) {
         // a short silent WAV: 8 kHz, 8 bit, mono, a tenth of a second (the music half a second)
         int samples = id == 0 ? 4000 : 800;
         ByteArrayOutputStream wav = new ByteArrayOutputStream();
         DataOutputStream w = new DataOutputStream(wav);
         w.writeBytes("RIFF");
         // The RIFF size counts everything after this field: 36 header bytes plus the samples.
         w.writeInt(Integer.reverseBytes(36 + samples));
         w.writeBytes("WAVEfmt ");
         w.writeInt(Integer.reverseBytes(16));
         w.writeShort(Short.reverseBytes((short) 1));
         w.writeShort(Short.reverseBytes((short) 1));
         w.writeInt(Integer.reverseBytes(8000));
         // The byte rate is the sample rate times the block align of 1, so it is 8000.
         w.writeInt(Integer.reverseBytes(8000));
         w.writeShort(Short.reverseBytes((short) 1));
         w.writeShort(Short.reverseBytes((short) 8));
         w.writeBytes("data");
         w.writeInt(Integer.reverseBytes(samples));
         for (int i = 0; i < samples; ++i) {
            // 128 is the silent midpoint of unsigned 8-bit PCM.
            w.write(128);
         }
         block(out, wav.toByteArray());
      }
      out.close();
   }

   // actor types: type, header bytes (kind, width, height, depth, offset x, offset y, first frame, shot flag, heading),
   // then the frames after the header
   static byte[] header(int kind, int width, int height, int depth, int firstFrame, int shots, int heading) {
      // Twelve bytes; the first and bytes 9-10 are 0. The offsets width / 2 and height - 1 put the
      // anchor at the bottom centre, the same point place() uses for kinds 5 and up; a 24x12 actor
      // gets offsets 12 and 11.
      return new byte[]{0, (byte) kind, (byte) width, (byte) height, (byte) depth, (byte) (width / 2), (byte) (height - 1),
            (byte) firstFrame, (byte) shots, 0, 0, (byte) heading};
   }

   /**
    * Each int is cast to a byte, so -1 is stored as 0xff.
    */
   static byte[] b(int... values) {
      byte[] bytes = new byte[values.length];
      for (int i = 0; i < values.length; ++i) {
         bytes[i] = (byte) values[i];
      }
      return bytes;
   }

   // every actor type used by the map, with 6 body frames each
   static final int[] ACTOR_TYPES = {23, 27, 28, 29, 30, 31, 40, 41, 42, 48, 49, 56, 60, 61, 62, 63};
   static final int[][] ACTOR_SIZES = {
         {12, 20}, {20, 14}, {10, 24}, {14, 14}, {24, 12}, {6, 26}, {14, 14}, {8, 8}, {8, 8}, {12, 18}, {12, 18}, {26, 14}, {28, 16},
         {20, 12}, {26, 14}, {26, 14}};

   /**
    * The type must be in ACTOR_TYPES, since indexOf's -1 would fail as an array index. Element 0
    * is the header and the rest follow it, and only 62 and 63 reach the default case.
    */
   static byte[][] actorType(int type, int firstFrame) {
      int[] size = ACTOR_SIZES[indexOf(ACTOR_TYPES, type)];
      int w = size[0];
      int h = size[1];
      switch (type) {
      case 23:
      case 28:
      case 29:
         // static props: shots hit them
         return new byte[][]{header(5, w, h, 0, firstFrame, 1, 0), b(22, 0)};
      case 27:
         // a sign: shows its cell's number, shots pass
         return new byte[][]{header(5, w, h, 0, firstFrame, 0, 0), b(22, 0)};
      case 31:
         // a lamp post; its light is drawn on level 1
         return new byte[][]{header(5, w, h, 0, firstFrame, 0, 0), b(22, 0)};
      case 40:
         // a pickup: hit or crashed into, it gives a life
         return new byte[][]{header(5, w, h, 0, firstFrame, 1, 0), b(20, 11), b(5, 5), b(5), b(5), b(80, 2, 72)};
      case 41:
         // the finish marker: invisible, ends the level once the player passes it
         return new byte[][]{header(5, w, h, 0, firstFrame, 0, 0), b(22, -1, 37, 80, 1, 72)};
      case 42:
         // the junction marker: invisible, lets the player choose a road once passed
         return new byte[][]{header(5, w, h, 0, firstFrame, 0, 0), b(22, -1, 37, 90, 1, 72)};
      case 30:
         // the flyer: drifts left, then homes on the player; a hit scores 300
         return new byte[][]{header(6, w, h, 0, firstFrame, 1, 0), b(20, 12, 12, 3, 13, 3, 11), b(5, 6), b(7), b(7), b(71, 30, 72),
               b(71, -5, 72), b(33, 60, 16, 32, 10, 50, 0)};
      case 48:
         // partners: 48 waits, then hands its script over to 49, which walks off
         return new byte[][]{header(6, w, h, 0, firstFrame, 1, 0), b(20, 13, 32, 15, 90, 0, 12, 2, 13, 7, 11, 32, 30, 10, 22, 1),
               b(5, 6), b(7), b(7), b(71, 10, 72), b(72), b(22, 0)};
      case 49:
         return new byte[][]{header(6, w, h, 0, firstFrame, 1, 0), b(20, 14), b(5, 6), b(7), b(7), b(71, 10, 72), b(72), b(22, 0)};
      case 56:
         // cross traffic on the level road
         return new byte[][]{header(7, w, h, 0, firstFrame, 6, 1), b(22, 0, 12, 6, 11), b(11), b(11), b(11), b(6, 6, 6),
               b(71, 15, 72)};
      case 60:
         // a parked truck: its approach script spawns a car 650 ahead
         return new byte[][]{header(7, w, h, 0, firstFrame, 6, 1), b(22, 0), b(51), b(51), b(60, 61, 32, 20, 22, 1), b(6, 6, 6),
               b(71, 20, 72)};
      case 61:
         return new byte[][]{header(7, w, h, 0, firstFrame, 6, 1), b(22, 0), b(51), b(51), b(12, 2, 13, 4, 11, 32, 15, 10), b(6, 6, 6),
               b(71, 15, 72)};
      default:
         // cars on the level road: 62 drives the player's way, 63 comes the other way
         return new byte[][]{header(7, w, h, 0, firstFrame, 6, type == 62 ? 1 : 3), b(22, 0), b(12, 3, 11, 73, 32, 5, 50, 3),
               b(12, 5, 11, 73, 32, 5, 50, 3), b(51), b(6, 6, 6), b(71, 15, 72)};
      }
   }

   /**
    * Linear search that returns the first match, or -1.
    */
   static int indexOf(int[] values, int value) {
      for (int i = 0; i < values.length; ++i) {
         if (values[i] == value) {
            return i;
         }
      }
      return -1;
   }

   /**
    * data.bin holds, in order: the cos and sin tables, 12 layer frame tables, the body and wing
    * frame tables, 69 actor types and 8 item types.
    */
   static void writeActorsAndData() throws IOException {
      DataOutputStream actors = new DataOutputStream(new FileOutputStream(OUT + "actors.bin"));
      DataOutputStream data = new DataOutputStream(new FileOutputStream(OUT + "data.bin"));
      byte[] cos = new byte[72];
      byte[] sin = new byte[72];
      for (int a = 0; a < 72; ++a) {
         // Angle index a stands for 90 - 5a degrees, scaled to 64. a = 0 gives cos 0, sin 64; a =
         // 18 gives 64, 0; a = 36 gives 0, -64.
         cos[a] = (byte) Math.round(64 * Math.cos(Math.toRadians(90 - 5 * a)));
         sin[a] = (byte) Math.round(64 * Math.sin(Math.toRadians(90 - 5 * a)));
      }
      block(data, cos);
      block(data, sin);
      // player layers 0-11: one flat box each, placed per pose around the pivot or the front point
      int[][] layerBoxes = {
            {20, 12, 0}, {4, 4, 1}, {4, 3, 2}, {4, 3, 3}, {4, 3, 4}, {8, 6, 1}, {6, 6, 1}, {8, 8, 1}, {10, 4, 5}, {10, 4, 6},
            {12, 4, 5}, {12, 4, 6}};
      for (int set = 0; set < 12; ++set) {
         int[] box = layerBoxes[set];
         List<int[]> rects = new ArrayList<>();
         byte[] xs = new byte[22];
         byte[] ys = new byte[22];
         for (int pose = 0; pose < 22; ++pose) {
            rects.add(new int[]{0, 0, box[0], box[1]});
            // The third box value picks the anchor. Mode 1 takes the front point 2 lower. Modes
            // 2-4 shift the pivot by -7, 0 or +7 in x. Modes 5 and 6 sit 20 or 24 above the pivot,
            // and the others sit their own height above it. Set 0 in pose 0 lands at (17 - 10, 35
            // - 12) = (7, 23).
            int x = box[2] == 1 ? HIT_X[pose] : PIVOT_X[pose];
            int y = box[2] == 1 ? HIT_Y[pose] + 2 : PIVOT_Y[pose];
            if (box[2] >= 2 && box[2] <= 4) {
               x += (box[2] - 3) * 7;
            }
            xs[pose] = (byte) (x - box[0] / 2);
            ys[pose] = (byte) (box[2] >= 5 ? y - 20 - (box[2] - 5) * 4 : y - box[1]);
         }
         List<int[]> one = new ArrayList<>();
         one.add(new int[]{0, 0, box[0], box[1]});
         // Each layer sheet is a single box, and its 22 frames share that rectangle; only the
         // per-pose offsets differ.
         block(actors, sheet(box[0], box[1], one, 60 + set));
         frameData(data, rects, xs, ys);
      }
      // 12 crash: 30x25 cells
      List<int[]> crash = new ArrayList<>();
      crash.add(new int[]{0, 0, 30, 25});
      block(actors, sheet(30, 25, crash, 5));
      // 13 body sheet: effects 0-5, shot 6-8, blocks 9-12, items 13-20, powerups 21-23, then 6 frames per actor type
      List<int[]> sizes = new ArrayList<>();
      int[][] fixed = {{16, 16}, {16, 20}, {20, 20}, {16, 18}, {32, 22}, {32, 22}, {10, 10}, {10, 10}, {10, 10}, {8, 16}, {8, 16},
            {24, 18}, {24, 18}, {20, 22}, {20, 22}, {20, 22}, {20, 22}, {10, 15}, {10, 15}, {8, 15}, {8, 15}, {12, 15}, {12, 15},
            {12, 15}};
      for (int[] size : fixed) {
         sizes.add(size);
      }
      for (int[] size : ACTOR_SIZES) {
         for (int frame = 0; frame < 6; ++frame) {
            sizes.add(size);
         }
      }
      List<int[]> body = new ArrayList<>();
      // 24 fixed frames plus 16 * 6 actor frames make 120. The width of 511 keeps each x within
      // cell()'s 9 bits.
      int bodyHeight = layout(body, sizes.toArray(new int[0][]), 511);
      block(actors, sheet(511, bodyHeight, body, 100));
      // 14 wing sheet: the ramp (frames 0-1) and the hazard (frames 2-5)
      List<int[]> wing = new ArrayList<>();
      int wingHeight = layout(wing, new int[][]{{32, 10}, {32, 10}, {16, 14}, {16, 14}, {16, 14}, {16, 14}}, 200);
      block(actors, sheet(200, wingHeight, wing, 20));
      // 15 digits 0-9, 3x5 each in a row
      int[] digits = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};
      byte[] pixels = new byte[30 * 5];
      for (int d = 0; d < 10; ++d) {
         for (int bit = 0; bit < 15; ++bit) {
            if ((digits[d] >> (14 - bit) & 1) != 0) {
               pixels[bit / 3 * 30 + d * 3 + bit % 3] = 1;
            }
         }
      }
      block(actors, png(30, 5, pixels, new int[]{0, 0x101010}, true));
      // actors.bin ends after 16 images: layers 0-11, crash 12, body 13, wing 14 and digits 15.
      actors.close();
      // Only the body and wing get frame tables here; the crash and digit images have none.
      frameData(data, body, null, null);
      frameData(data, wing, null, null);
      // actor types 0-68 and item types 0-7
      for (int type = 0; type < 69; ++type) {
         int index = indexOf(ACTOR_TYPES, type);
         if (index < 0) {
            data.writeInt(0);
            continue;
         }
         byte[][] frames = actorType(type, index * 6);
         data.writeInt(frames.length);
         for (byte[] frame : frames) {
            block(data, frame);
         }
      }
      // 0 ramp, 1 hazard
      byte[][][] items = {{header(8, 32, 10, 0, 0, 0, 0), b(22, 0)}, {header(8, 16, 14, 0, 2, 0, 0), b(20, 13)}};
      // Only items 0 and 1 are defined; 2 to 7 write a count of 0.
      for (int type = 0; type < 8; ++type) {
         if (type >= items.length) {
            data.writeInt(0);
            continue;
         }
         data.writeInt(items[type].length);
         for (byte[] frame : items[type]) {
            block(data, frame);
         }
      }
      data.close();
   }

   static boolean inCell(int x, int y) {
      for (int[] c : CELLS) {
         // Rectangles are half-open, using x, y, width and height from entries 0, 1, 3 and 4.
         if (x >= c[0] && y >= c[1] && x < c[0] + c[3] && y < c[1] + c[4]) {
            return true;
         }
      }
      return false;
   }

   // the code of a building's front tile: targets inside cells, else windows, bouncing and solid walls
   static int front(int x, int y, int n) {
      if (inCell(x, y)) {
         return 16;
      }
      // n & 3 cycles through the four codes, so n = 5 gives 13.
      return new int[]{17, 13, 15, 17}[n & 3];
   }

   static int tile(int column, int row) {
      // Each tile is judged by its centre pixel. Column 60, row 41 has s = 1632, below K - 150 =
      // 1786, and lies within rows 37 to 44 of the level road, so it is road 0.
      int x = column * 16 + 8;
      int y = row * 16 + 8;
      int s = x + y;
      boolean diagonal = s > K - 150 && s < K + 88;
      boolean levelRoad = row >= 36 && row <= 45 && column >= 2 && column < 158;
      // Within the level road's rectangle, road covers rows 37-44, the crossing with the diagonal
      // and the strip just left of it. The other tiles there are edges.
      if (levelRoad && (row > 36 && row < 45 || diagonal || s > K - 190 && s <= K - 150)) {
         if (column == 120) {
            return 18;
         }
         if ((row == 37 || row == 38) && column >= 100 && column < 103) {
            // The index counts across the 2x3 patch: row 38, column 102 gives 3 + 2 = 5, code 19.
            return new int[]{8, 9, 10, 11, 12, 19}[(row - 37) * 3 + column - 100];
         }
         if ((row == 38 || row == 39) && (column == 60 || column == 61)) {
            return 14;
         }
         return 0;
      }
      if (row >= 36 && row <= 45) {
         // The edge of the level road: column < 2 gives 3, column >= 158 alternates 5 and 6 by
         // row, row 36 gives 1 and row 45 gives 2.
         return column < 2 ? 3 : column >= 158 ? 5 + (row & 1) : row == 36 ? 1 : 2;
      }
      if (diagonal) {
         if (row < 3) {
            return 7;
         }
         if (row >= 77) {
            return 2;
         }
         if (row == 62) {
            return 18;
         }
         if (row == 71 && column == 42) {
            return 14;
         }
         return 0;
      }
      // The strip just left of the diagonal, alternating codes 3 and 4 by row.
      if (s > K - 190 && s <= K - 150 && row > 2 && row < 77) {
         return 3 + (row & 1);
      }
      // Buildings left of the diagonal below the level road: the 20 pixels of x + y nearest the
      // road are the front face, the rest solid 15.
      if (s > K - 270 && s <= K - 230 && row > 46 && row < 77) {
         return s > K - 250 ? front(x, y, row) : 15;
      }
      // Rows 29-33 hold a row of buildings on each side of the diagonal, with row 33 as the front
      // face and the rows above solid.
      if (row >= 29 && row <= 33 && column >= 10 && column < 150 && s < K - 230) {
         return row == 33 ? front(x, y, column) : 15;
      }
      if (row >= 29 && row <= 33 && column >= 10 && column < 150 && s > K + 120) {
         return row == 33 ? front(x, y, column) : 15;
      }
      return GRASS;
   }

   // a placement: kind, type, the sprite's top-left for a foot point at (x, y), track, score
   static void place(List<Integer> out, int kind, int type, int x, int y, int track, int score) {
      int ox;
      int oy;
      if (kind >= 5) {
         // For kinds 5 and up this matches the anchor in header(); kind 8 uses the two item sizes
         // from writeActorsAndData.
         int[] size = kind == 8 ? (type == 0 ? new int[]{32, 10} : new int[]{16, 14}) : ACTOR_SIZES[indexOf(ACTOR_TYPES, type)];
         ox = size[0] / 2;
         oy = size[1] - 1;
      } else {
         // Kinds 0 and 1 have empty tables and would fail, so only kinds 2 to 8 may be placed,
         // with a type inside the kind's table.
         int[][] dx = {{}, {}, {4, 12}, {10, 10, 5, 4}, {6, 6, 6}};
         int[][] dy = {{}, {}, {15, 16}, {21, 21, 14, 14}, {14, 14, 14}};
         ox = dx[kind][type];
         oy = dy[kind][type];
      }
      int[] values = {kind, type, x - ox, y - oy, track, score};
      for (int v : values) {
         out.add(v);
      }
   }

   // a point on the diagonal road at height y, off its line by d pixels of x + y (negative: up-left)
   static int dx(int y, int d) {
      // dx(1200, 0) is 736, the point (736, 1200) on the line x + y = K.
      return K + d - y;
   }

   /**
    * The file holds W and H, the row-major tile bytes, four tracks of three shorts, the cells as
    * seven shorts each and the placements as six shorts each.
    */
   static void writeMap() throws IOException {
      DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "map.bin"));
      out.writeInt(W);
      out.writeInt(H);
      byte[] tiles = new byte[W * H];
      for (int row = 0; row < H; ++row) {
         for (int column = 0; column < W; ++column) {
            tiles[row * W + column] = (byte) tile(column, row);
         }
      }
      block(out, tiles);
      List<Integer> tracks = new ArrayList<>();
      // Each track is an id and a start point: track 0 starts at (736, 1200) on the diagonal and
      // track 2 at (1856, 80).
      int[][] t = {{0, dx(1200, 0), 1200}, {1, 40, LINE_Y}, {2, dx(80, 0), 80}, {3, 2520, LINE_Y}};
      for (int[] track : t) {
         for (int v : track) {
            tracks.add(v);
         }
      }
      shorts(out, tracks);
      List<Integer> cells = new ArrayList<>();
      for (int[] c : CELLS) {
         for (int v : c) {
            cells.add(v);
         }
      }
      shorts(out, cells);
      List<Integer> p = new ArrayList<>();
      // up the diagonal road (track 0) from the start
      place(p, 4, 0, dx(1150, 0), 1150, -1, -1);
      place(p, 4, 1, dx(1120, 0), 1120, -1, -1);
      place(p, 2, 0, dx(1100, -100), 1100, -1, 150);
      place(p, 2, 1, dx(1075, -110), 1075, -1, -1);
      for (int type = 0; type < 4; ++type) {
         place(p, 3, type, dx(1060 - type * 30, -205), 1060 - type * 30, -1, -1);
      }
      place(p, 4, 2, dx(1060, 0), 1060, -1, -1);
      place(p, 8, 0, dx(1030, 0), 1030, -1, -1);
      place(p, 8, 1, dx(950, -100), 950, -1, -1);
      place(p, 5, 23, dx(920, -205), 920, -1, -1);
      place(p, 5, 28, dx(900, 110), 900, -1, -1);
      place(p, 5, 29, dx(880, -205), 880, -1, -1);
      place(p, 5, 27, 790, 900, -1, -1);
      place(p, 6, 30, dx(860, -60), 860 - 22, 0, -1);
      place(p, 6, 48, dx(840, -120), 840, 0, -1);
      place(p, 6, 49, dx(836, -100), 836, 0, -1);
      place(p, 7, 60, dx(800, -120), 800, 0, -1);
      place(p, 5, 40, dx(780, -90), 780, 0, -1);
      place(p, 5, 42, dx(730, 0), 730, 0, -1);
      place(p, 5, 31, 1300, 760, -1, -1);
      place(p, 7, 56, 1040, 640, 1, -1);
      // on towards the top end (track 0) and back down (track 2)
      place(p, 4, 0, dx(450, 0), 450, -1, -1);
      place(p, 5, 41, dx(200, 0), 200, 0, -1);
      place(p, 5, 41, dx(1100, 0), 1100, 2, -1);
      // the level road, right (track 1) and left (track 3)
      place(p, 7, 62, 1500, 630, 1, -1);
      place(p, 7, 63, 1900, 600, 1, -1);
      place(p, 2, 0, 1700, 610, -1, 200);
      place(p, 4, 1, 1800, LINE_Y, -1, -1);
      place(p, 5, 27, 1790, 528, -1, -1);
      place(p, 5, 41, 2300, LINE_Y, 1, -1);
      place(p, 7, 63, 800, 600, 3, -1);
      place(p, 4, 2, 600, LINE_Y, -1, -1);
      place(p, 5, 27, 350, 528, -1, -1);
      place(p, 5, 41, 260, LINE_Y, 3, -1);
      shorts(out, p);
      out.close();
   }

   static void writeDemo() throws IOException {
      List<Integer> demo = new ArrayList<>();
      // input words: bit 0 fire, bits 1-2 steerY + 1, bits 3-4 steerX + 1; 256 and a command; 257 ends
      for (int tick = 0; tick < JUNCTION_TICK; ++tick) {
         // Input 2 << 3 | 1 << 1 = 18 means steerX 1, steerY 0. Every tenth tick from 25 gives 11,
         // which is fire with no steering. Ticks 70-71 give 8, steerY -1, and ticks 76-77 give 12,
         // steerY 1. Ticks 5 and 15 take the first branch, and ticks with -1 add no entry.
         int input = tick < 20 ? 2 << 3 | 1 << 1 : tick % 10 == 5 ? 1 << 3 | 1 << 1 | 1 : tick == 70 || tick == 71 ? 1 << 3
               : tick == 76 || tick == 77 ? 1 << 3 | 2 << 1 : -1;
         if (input >= 0) {
            demo.add(tick);
            demo.add(input);
         }
      }
      // The words are pairs of tick and input, except that 256 is followed by one extra word, here
      // command 1. The demo ends 160 ticks after the junction.
      demo.add(JUNCTION_TICK);
      demo.add(256);
      demo.add(1);
      demo.add(JUNCTION_TICK + 160);
      demo.add(257);
      DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "demo.bin"));
      shorts(out, demo);
      out.close();
   }

   // the tick at which the demo's player passes the junction marker
   static final int JUNCTION_TICK = 110;
}
