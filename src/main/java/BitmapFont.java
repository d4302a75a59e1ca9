/*
 * Draws text from a strip image of equal-width glyph cells through a Sprite, spacing characters by
 * a per-character advance table plus a fixed gap. The widths that charWidth and substringWidth
 * measure drive both the horizontal centring and the pen advance in drawSubstring, so a centred
 * string lands where it is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   public int height;
   public int lineSpacing;
   public int charGap;
   public int spaceWidth;
   private byte[] widths;
   private Sprite glyphs;

   // strip holds the glyphs of chars 32..126 in cells of equal width; widths gives each glyph's advance
   public BitmapFont(Image strip, byte[] widths) {
      this.widths = widths;
      this.height = strip.getHeight();
      this.lineSpacing = this.height + 2;
      this.charGap = 1;
      this.spaceWidth = widths[0];
      // Cell width is the strip width over the number of table entries; e.g. a 950-pixel strip
      // with 95 widths gives 10-pixel cells, and glyph ch - 32 selects the cell.
      this.glyphs = new Sprite(strip, strip.getWidth() / widths.length, this.height, 0);
      this.glyphs.clipNested = true;
   }

   public final int charWidth(char ch) {
      if (ch < 32 || ch >= 32 + this.widths.length) {
         return 0;
      }
      return this.widths[ch - 32];
   }

   public final int stringWidth(String text) {
      return this.substringWidth(text, 0, text.length());
   }

   private int substringWidth(String text, int start, int length) {
      int width = 0;
      for (int index = start; index < start + length; ++index) {
         width += this.charWidth(text.charAt(index));
      }
      // The gap sits only between characters, so "ab" with advances 5 and 6 and gap 1 measures 12;
      // an empty range gives 0.
      return length > 0 ? width + (length - 1) * this.charGap : 0;
   }

   public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
      this.drawSubstring(graphics, text, 0, text.length(), x, y, anchor);
   }

   public final void drawSubstring(Graphics graphics, String text, int start, int length, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= this.substringWidth(text, start, length) >> 1;
      }
      for (int index = start; index < start + length; ++index) {
         char ch = text.charAt(index);
         if (this.charWidth(ch) > 0) {
            this.glyphs.draw(graphics, x, y, ch - 32);
         }
         x += this.charWidth(ch) + this.charGap;
      }
   }
}
