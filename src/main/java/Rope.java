/*
 * Moves a hook hung from an anchor point (ropeX, ropeY) from side to side. updateRope is the
 * motion step: it takes the anchor, picks hookFrame from the hook's angle around
 * the anchor, and nudges a clamped horizontal velocity back toward the anchor, while y stays a
 * fixed offset from it. update and render then draw through the shared FrameDrawer sheet, which
 * attach must set before either of them runs. What render draws depends on the active GameScreen's
 * mode.
 */
import javax.microedition.lcdui.Graphics;

public final class Rope extends Actor
{
    int          ropeX;
    int          ropeY;
    int          swingPhase;
    FrameDrawer  sheet;
    int          hookFrame;
    int          length;
    AnimatedSprite   sprite;
    int          velocity = 0;

  /** Builds the rope anchored at (ropeX, ropeY) with a dangling hook. */
  public Rope(Graphics g, int ropeX, int ropeY, int length) {
    this.length = length;
    // The hook starts at the 270-degree table entry, length away from the anchor. updateRope then
    // runs once so that hookFrame and the screen position are set before the first paint.
    this.x = (ropeX + GameUtil.cosTable[270] * this.length / 1000);
    this.y = (ropeY + GameUtil.sinTable[270] * this.length / 1000);
    updateRope(ropeX, ropeY);
    this.sprite = new AnimatedSprite(g, GameSave.bonusLevel);
    this.sprite.loadFrames(11);
    initSprite();
  }

  /** Drops the sprite reference. */
  public final void dispose() {
    this.sprite = null;
  }

  /** Sets the sheet the hook is drawn from. */
  public final void attach(FrameDrawer sheet) {
    this.sheet = sheet;
    this.sheet.setFrameIndex(8, 0);
  }

  /** Starts the rope swing animation from the first frame. */
  private void initSprite() {
    this.sprite.reset();
    this.sprite.setAnimType(16);
    this.sprite.setAnimation(1);
  }

    /** On event 3, moves the hook to the given position. */
    public final int handleEvent(int msg, int x, int y, int extra) {
    switch (msg) {
      case 3:
        this.x = x;
        this.screenX = this.x;
        this.y = y;
        this.screenY = this.y;
        break;
    }
        return 0;
  }

  /** Loads the current hook frame, syncs the screen position and advances the swing phase. */
  public final void update() {
    this.sheet.advanceFrame(this.hookFrame);
    this.screenX = this.x;
    this.screenY = this.y;
    this.swingPhase = ((this.swingPhase + 1) % 3);
  }

  /** Draws the rope, hook, and animated sprite at the camera position. */
  public final void render(Graphics g, int viewX, int viewY) {
    g.setColor(0);
    this.sheet.setPalette(GameSave.bonusLevel % 2 == 0 ? 0 : 2);
    // While a combo bonus is active, the active screen's marker follows the hook.
    boolean visible = GameScreen4.comboBonus > 0;
    if (visible) {
            GameScreen screen = (GameScreen)GameView.activeScreen;
            screen.paintCounter(projectX(this.screenX - viewX, this.screenY), this.screenY);
        }
        // Mode 1008 is the value Screen.renderScreen gives a screen while it paints in mode 1002;
        // in that case only frame 8 is drawn, with no rope line.
        if (((GameScreen)GameView.activeScreen).state == 1008) {
            this.sheet.drawAnchoredFrame(g, 8, projectX(this.screenX - viewX, this.screenY), this.screenY, 20);
            this.sheet.advanceFrame(8);
        } else if (((GameScreen)GameView.activeScreen).state == 1009) {
            // Two lines one pixel apart give the rope a width of two pixels.
            g.drawLine(projectX(this.screenX - viewX, this.screenY), this.screenY, projectX(this.ropeX - viewX, this.ropeY), this.ropeY);
            g.drawLine(projectX(this.screenX - viewX, this.screenY) + 1, this.screenY, projectX(this.ropeX - viewX, this.ropeY) + 1, this.ropeY);
            this.sheet.drawAnimatedAt(g, 10, GameView.frameCounter, projectX(this.screenX - viewX, this.screenY), this.screenY);
            int cloudFrame = ((GameScreen)GameView.activeScreen).spawnCounter;
            // spawnCounter both picks the cloud animation (39 below 10, 40 otherwise) and serves as
            // its frame; the two clouds sit 40 px left and right of the hook and 40 px below it.
            int anim = cloudFrame < 10 ? 39 : 40;
            ((GameScreen)GameView.activeScreen).objectSheet.drawAnimatedAt(g, anim, cloudFrame, projectX(this.screenX - viewX, this.screenY) - 40, this.screenY + 40);
            ((GameScreen)GameView.activeScreen).objectSheet.drawAnimatedAt(g, anim, cloudFrame, projectX(this.screenX - viewX, this.screenY) + 40, this.screenY + 40);
        } else {
            g.drawLine(projectX(this.screenX - viewX, this.screenY), this.screenY, projectX(this.ropeX - viewX, this.ropeY), this.ropeY);
            g.drawLine(projectX(this.screenX - viewX, this.screenY) + 1, this.screenY, projectX(this.ropeX - viewX, this.ropeY) + 1, this.ropeY);
      this.sheet.drawAnchoredFrame(g, this.hookFrame, projectX(this.screenX - viewX, this.screenY), this.screenY, 20);
            GameScreen screen = (GameScreen)GameView.activeScreen;
            screen.paintVisible();
            int dy = this.screenY - 30;
            screen.showHit(projectX(this.screenX - viewX, this.screenY), dy);
            // The effect plays one frame per paint, starting at 20 minus cooldown: cooldown 20
            // draws frame 0 and cooldown 1 draws frame 19, after which it stops at 0.
            if (GameScreen.cooldown > 0) {
                screen.sheet.drawAnimatedAt(g, 4, 20 - GameScreen.cooldown, projectX(this.screenX - viewX, this.screenY), this.screenY - 35);
                GameScreen.cooldown--;
            }
        }
    this.sheet.setPalette(0);
    // Past 270 degrees from anchor to hook, sprite type 16 switches to 1; at or below 270, type 1
    // switches back to 16. Other types are left alone.
    int ang = GameUtil.angleBetween(projectX(this.ropeX - viewX, this.ropeY), this.ropeY, projectX(this.screenX - viewX, this.screenY), this.screenY);
        if (270 < ang) {
            if (16 == this.sprite.animState) {
                this.sprite.setAnimType(1);
            }
    } else if (1 == this.sprite.animState) {
            this.sprite.setAnimType(16);
    }
        // In mode 1008 the sprite is not drawn, but its effects still advance.
        if (((GameScreen)GameView.activeScreen).state != 1008) {
            this.sprite.moveTo(projectX(this.screenX - viewX, this.screenY + 4), this.screenY + 4 + viewY);
            this.sprite.drawHitLabel(g, 0, viewY + 5);
    } else {
      this.sprite.tickEffects(); }
  }

    /** The rope never reports a hit. */
    public final boolean hitTest(int x, int y) {
        return false;
    }

  /** Reanchors the rope at (ropeX, ropeY) and swings the hook pendulum-style. */
  public final void updateRope(int ropeX, int ropeY) {
    this.ropeX = ropeX;
    this.ropeY = ropeY;
    int angle = GameUtil.angleBetween(this.ropeX, this.ropeY, this.x, this.y);
    // For example, an angle of 300 selects frame 7, 260 selects 6, and 250 or less selects 5.
    if (290 < angle) this.hookFrame = 7; else if (250 < angle) this.hookFrame = 6; else this.hookFrame = 5;
    int distSq = distanceSquared(ropeX, ropeY, this.x, this.y);
    int amt = 0;
    // The push grows with distance: a squared distance over 2500 (50 px) adds 2, over 1681 (41 px)
    // adds 1, and closer hooks get no push, so their velocity coasts.
    if (2500 < distSq)
      amt = 2;
    else if (1681 < distSq) {
      amt = 1;
    }
    // A hook right of the anchor is pushed left, and one at or left of it is pushed right. For
    // example, 60 px right at the anchor's height gives 3600 and a push of -2.
    if (ropeX < this.x) amt *= -1;
    this.velocity += amt;
    // Velocity is clamped to -5..5 px per call and changes nowhere else in this class, so the hook
    // overshoots the anchor and keeps swinging.
    if (5 < this.velocity) this.velocity = 5;
    if (-5 > this.velocity) this.velocity = -5;
    this.x += this.velocity;
    // Only x moves; y is reset each call to the fixed offset from the new anchor.
    this.y = (this.ropeY + GameUtil.sinTable[270] * this.length / 1000);
    this.screenX = this.x;
    this.screenY = this.y;
  }

  /** Returns the squared distance. */
  private static int distanceSquared(int x1, int y1, int x2, int y2) {
    return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
  }

  /** Delegates to GameScreen's static projection helper. */
  private static int projectX(int x, int y) {
    return GameScreen.projectX(x, y);
  }
}
