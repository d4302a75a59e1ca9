import javax.microedition.lcdui.Canvas;

/**
 * keyCodes and keyBits pair up by index, both 19 long, so a new key needs its code and bit at the
 * same position.
 */
public interface GameConstants {
   // key codes: digits, star, pound, then the emulator's up, down, left, right, select, left soft, right soft
   int[] keyCodes = new int[]{Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
         Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, -1, -2, -3, -4, -5, -6, -7};
   // the bit of each key code; 2, 8, 4, 6 and 5 share the bits of up, down, left, right and select
   int[] keyBits = new int[]{0x1, 0x2, 0x400, 0x8, 0x1000, 0x4000, 0x2000, 0x80, 0x800, 0x200, 0x10, 0x20, 0x400, 0x800, 0x1000,
         0x2000, 0x4000, 0x8000, 0x10000};
   // key slot types: slot 0 OK (left soft), slot 1 Back (right soft), slot 2 Pause (right soft)
   int[] keySlotTypes = new int[]{0, 2, 3};
   // the cheat: star, 1, 3, star
   int[][] keySequences = new int[][]{{0x10, 0x2, 0x8, 0x10}};
}
