/**
 * One of the 14 frame sets Game.load reads from /data.bin.
 */
public final class FrameData {
   // packed cells as Sprite.draw unpacks them, and per-frame offsets (null when a set has none)
   public int[] cells;
   public byte[] xOffsets;
   public byte[] yOffsets;
}
