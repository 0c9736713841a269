/*
 * Shows a short-lived popup: event 100 places it at the given point with status 1, update raises
 * it, and paint draws frame baseFrame plus age whenever status is nonzero.
 */
import javax.microedition.lcdui.Graphics;

final class Command extends Actor
{
    int         baseFrame;
    int         age;
    FrameDrawer sprites;

    /** Keeps the sprite resource used to draw the popup. */
    Command(FrameDrawer bonusSprites) {
        this.sprites = bonusSprites;
    }

    /** On event 100, spawns the popup at (posX, posY). */
    public final int handleEvent(int msg, int value, int posX, int posY) {
        switch (msg) {
            case 100:
                this.status = 1;
                this.x = posX;
                this.y = posY;
                this.age = 0;
                break;
        }
        return 0;
    }

  /** Advances the popup float animation and expires it when complete. */
  public final void update() {
    this.age += 1;
    // At ages 1 to 4 the popup rises 8 px each, 32 px in all, and age 4 sets status 0; status then
    // stays 0 until age 101, when it becomes -1.
    if (0 == this.status) {
      if (100 < this.age) this.status = -1; 
    } else { 
      this.y -= 8;
      if (3 < this.age) this.status = 0; 
    }
  }

    /** Draws the popup frame at the current float offset. */
  public final void render(Graphics g, int viewX, int viewY) {
    if (0 == this.status) return;
        this.sprites.drawWithAnchor(g, this.baseFrame + this.age, this.x - viewX, this.y - viewY, 20);
  }
}
