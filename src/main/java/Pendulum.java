/**
 * Swings an arm around a pivot, keeping its angle in whole degrees and its offset (dx, dy) as the
 * GameUtil cos and sin table entries times length, divided by 1000. setPower queues a one-off push
 * in pendingSpin. Each update adds that push and a restoring step to spin, turns the angle by
 * spin/100 and recomputes the offset.
 */
public final class Pendulum
{
  static int[] thresholdTable = new int[] { 0, 100, 200, 200, 200, 200, 300, 300, 300, 300, 400, 400, 400, 400, 400, 500, 500, 500, 500,
    500, 500, 600, 600, 600, 600, 600, 600, 600, 700, 700, 700, 700, 700, 700, 700, 700, 800, 800, 800, 800,
    800, 800, 800, 800, 800, 800, 800, 800, 800, 900, 900, 900, 900, 900, 900, 1000, 1000, 1000, 1000, 1000,
    1000, 1000, 1000, 1000, 1000, 1100, 1100, 1100, 1100, 1100, 1100, 1100, 1100, 1100, 1100, 1100, 1100, 1100,
    1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1200, 1300 };

  int power = 0;
  int dx;
  int dy;
  int length;
  int angle;
  int pendingSpin;
  int spin;
  int swingStep;
  int flags = 0;

  Pendulum(int angle, int length, int swingStep) {
    this.angle = angle;
    this.length = length;
    this.swingStep = swingStep;
    this.dx = (GameUtil.cosTable[this.angle] * this.length / 1000);
    this.dy = (GameUtil.sinTable[this.angle] * this.length / 1000);
  }

  public static int tableValue(int index)
  {
    // Indices 0 to 90 inclusive read the table; anything else, negatives included, yields 0.
    if ((90 >= index) && (0 <= index)) {
      return thresholdTable[index];
    }
    return 0;
  }

  public final void setPower(int power) {
    this.power = power;
    this.pendingSpin = power;
  }

  public final void update() {
    int step = 0;
    // The step always opposes the sign of dx, pulling the arm back toward the angle where dx is 0;
    // at dx 0 no step is added.
    if (0 != this.dx) {
      if (0 > this.dx) {
        step = this.swingStep;
      }
      else {
        step = this.swingStep * -1;
      }
    }

    this.spin += this.pendingSpin;
    this.pendingSpin = 0;
    this.spin += step;
    // Integer division truncates, so spin smaller than 100 either way leaves the angle unchanged;
    // spin 250 at angle 358 gives 360, which the next line wraps to 0.
    this.angle += this.spin / 100;
    this.angle = ((this.angle + 360) % 360);
    this.dx = (GameUtil.cosTable[this.angle] * this.length / 1000);
    this.dy = (GameUtil.sinTable[this.angle] * this.length / 1000);

    // With flag bit 0x1 set, reaching dx 0 while still spinning queues a reversed push at 95
    // percent (power 1000 becomes -950) and clears spin.
    if ((0 < (this.flags & 0x1)) && (0 == this.dx) && (0 != this.spin))
    {
      setPower(this.power * -1 * 950 / 1000);
      this.spin = 0;
    }
  }
}
