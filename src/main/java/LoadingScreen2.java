/*
 * Fills the view with a solid colour and draws a model centred in it, with paintAnimated choosing
 * the model's animation from two static timers.
 */
import javax.microedition.lcdui.Graphics;

final class LoadingScreen2 extends Scene
{
  public static int celebrateTimer; public static int hitTimer;

  public LoadingScreen2() {
    super.model = new FrameDrawer(GameUtil.loadSprite(42, true));
    super.model.frames.buildImages(GameSave.rewardCount, 0, -1, -1);
    super.model.setPalette(GameSave.rewardCount);
    super.model.frames.clearPixelData();
    this.width = GameUtil.screenWidth;
    this.height = GameUtil.screenHeight;
  }

    /** Resets the scene to its initial state. */
    final void reset() {
        this.viewX = 0;
    this.viewY = 0;
    celebrateTimer = 0;
        hitTimer = 0;
  }

  final void tick() {
  }

    /** Fills the background and draws the base frame. */
  final void paint(Graphics g, int x, int y) {
    this.canvas = g;
        this.canvas.setColor(0xFAFF);
        this.canvas.fillRect(0, 0, this.width, this.height);
        // The centre is shifted by -x horizontally but by +y vertically.
        super.model.drawPlain(g, 5, -x + this.width / 2, y + this.height / 2);
  }

    /** Draws the animated frame for the current timers. */
  final void paintAnimated(Graphics g, int x, int y) {
    this.canvas = g;
        // hitTimer takes priority: counting down from 12, it plays frames 0 to 11, one per call.
        // Otherwise a positive celebrateTimer, which is not decremented here, selects animation 2;
        // failing both, animation 1 loops with the frame counter.
        if (hitTimer > 0) {
            super.model.drawAnimatedAt(g, 0, 12 - hitTimer, -x + this.width / 2, y + this.height / 2);
      hitTimer -= 1;
      return;
    }
    if (celebrateTimer > 0) {
            super.model.drawAnimatedAt(g, 2, GameView.frameCounter, -x + this.width / 2, y + this.height / 2);
      return;
    }
        super.model.drawAnimatedAt(g, 1, GameView.frameCounter, -x + this.width / 2, y + this.height / 2);
  }
}
