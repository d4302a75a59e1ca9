/**
 * Steps through a byte array of frame numbers, moving on once every rate ticks and publishing the
 * current one in frame. play resets index and timer. After the given number of passes, tick clears
 * frames, so tick stops and frame keeps the last value.
 */
public final class Animation {
   public int frame;
   private byte[] frames;
   private int rate;
   private int loops;
   private int index;
   private int timer;

   public final void play(byte[] frames, int rate) {
      this.play(frames, rate, 0);
   }

   // Runs the frames loops times, then holds the last; 0 loops for ever.
   public final void play(byte[] frames, int rate, int loops) {
      this.frames = frames;
      this.rate = rate;
      this.loops = loops;
      this.index = 0;
      this.timer = 0;
      this.frame = frames[0];
   }

   public final void tick() {
      if (this.frames == null || ++this.timer < this.rate) {
         return;
      }
      this.timer = 0;
      if (++this.index >= this.frames.length) {
         if (this.loops > 0 && --this.loops == 0) {
            this.frames = null;
            return;
         }
         this.index = 0;
      }
      this.frame = this.frames[this.index];
   }
}
