/**
 * Integrates motion per axis. setDelta stores a raw delta, and each stepX or stepY divides it by
 * divisor, adds it to the running total and clears it. When bit 0 of flags is set, a bonus that
 * grows by the speed on every step is added on top. With divisor 4, setDelta(10, 0) makes stepX
 * add 2, and the remainder is dropped.
 */
public final class MotionAccumulator {
   int flags;
   int accumX;
   int accumY;
   int deltaX;
   int deltaY;
   int divisor;
   int bonusX;
   int bonusY;
   int speedX;
   int speedY;

   MotionAccumulator() {
   }

   MotionAccumulator(int divisor) {
      this.divisor = divisor;
   }

   public final void reset() {
      this.deltaX = this.accumX = this.bonusX = 0;
      this.deltaY = this.accumY = this.bonusY = 0;
   }

   public final int stepX() {
      this.accumX += this.deltaX / this.divisor;
      this.deltaX = 0;
      int result = this.accumX;
      if (1 == (1 & this.flags)) {
         // With speedX 3, successive steps add bonuses of 3, 6, 9 and so on.
         this.bonusX += this.speedX;
         result += this.bonusX;
      }

      return result;
   }

   public final int stepY() {
      this.accumY += this.deltaY / this.divisor;
      this.deltaY = 0;
      int result = this.accumY;
      if (1 == (1 & this.flags)) {
         this.bonusY += this.speedY;
         result += this.bonusY;
      }

      return result;
   }

   public final void setSpeed(int x, int y) {
      this.speedX = x;
      this.speedY = y;
   }

   public final void setFlags(int flags) {
      this.flags = flags;
   }

   public final void setDelta(int x, int y) {
      this.deltaX = x;
      this.deltaY = y;
   }
}
