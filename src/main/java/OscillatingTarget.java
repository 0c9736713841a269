/*
 * Moves a target sideways from (120, 220). It accelerates one pixel per tick toward a top speed of
 * 5 in its current direction, picks one of five frames from its speed, and drags a Rope whose
 * sprite receives the boost, brake and command flags. A static helper darkens the 240 by 320
 * screen outside a circle around a given point.
 */
import javax.microedition.lcdui.Graphics;

public final class OscillatingTarget
  extends Actor
{
  Rope rope;
  int frame;
  int velocity;
  int direction;
  FrameDrawer sheet;
  
  public OscillatingTarget(Graphics g)
  {
    x = 120;
    screenX = 120;
    y = 220;
    screenY = 220;
    velocity = 0;
    frame = 2;
    // Direction 0 moves left and 1 moves right; the start is chosen at random.
    this.direction = (GameUtil.random(2) == 0 ? 0 : 1);
    this.rope = new Rope(g, this.x, this.y, 40);
  }
  
  public final void dispose()
  {
    this.rope = null;
  }
  
  public final void setSheet(FrameDrawer drawer)
  {
    this.sheet = drawer;
    this.rope.attach(this.sheet);
  }
  
  public final int handleEvent(int event, int x, int y, int extra)
  {
    switch (event)
    {
    case 3: 
      this.x = x;
      this.screenX = x;
      this.y = y;
      this.screenY = y;
    }
    return 0;
  }
  
  public final void update()
  {
    if (0 == this.direction)
    {
      if (this.velocity > -5) {
        this.velocity -= 1;
      }
    }
    else if ((1 == this.direction) && 
      (this.velocity < 5)) {
      this.velocity += 1;
    }
    this.x += this.velocity;
    // i runs from 0 to 10: velocity 4 or 5 gives frame 4, 2 or 3 frame 3, 0 or 1 frame 2, -1 or -2
    // frame 1, and -3 to -5 frame 0; for example, velocity -1 gives i = 4 and frame 1.
    int i = 5 + this.velocity;
    if (8 < i) {
      this.frame = 4;
    } else if (6 < i) {
      this.frame = 3;
    } else if (4 < i) {
      this.frame = 2;
    } else if (2 < i) {
      this.frame = 1;
    } else {
      this.frame = 0;
    }
    this.sheet.advanceFrame(this.frame);
    this.rope.updateRope(this.x, this.y);
    this.rope.update();
    this.screenX = this.x;this.screenY = this.y;
  }
  
  // Dark 80x80 square with a transparent disk of radius 40 in its middle.
  private static void drawShadowDisk(Graphics g, int centerX, int centerY)
  {
    int[] pixels = new int[6400];
    for (int i = 0; i < 80; i++)
    {
      // j is the row start, i * 80; points whose squared distance from (40, 40) is under 1600 get
      // 0.
      int j = i * 40 * 2;
      for (int k = 0; k < 80; k++) {
        if ((i - 40) * (i - 40) + (k - 40) * (k - 40) < 1600) {
          pixels[(j + k)] = 0;
        } else {
          pixels[(j + k)] = 2130706432;
        }
      }
    }
    g.drawRGB(pixels, 0, 80, centerX - 40, centerY - 40, 80, 80, true);
  }
  
  public static void drawVignette(Graphics g, int centerX, int centerY)
  {
    // Draws nothing once GameScreen4.hasElapsed(3000) reports true.
    if (GameScreen4.hasElapsed(3000)) {
      return;
    }
    // Four rectangles cover everything outside the 80 by 80 box around the point: for (120, 160),
    // the top band is 120 high, the bottom band starts at 200, and each side band is 80 wide.
    int top = centerY - 40;
    GameUtil.fillRect(g, 2130706432, 0, 0, 240, top);
    int bottom = centerY + 40;
    GameUtil.fillRect(g, 2130706432, 0, bottom, 240, 320 - bottom);
    GameUtil.fillRect(g, 2130706432, 0, top, centerX - 40, bottom - top);
    int right = centerX + 40;
    GameUtil.fillRect(g, 2130706432, right, top, 240 - right, bottom - top);
    drawShadowDisk(g, centerX, centerY);
  }
  
  public final void render(Graphics g, int offsetX, int offsetY)
  {
    // Odd bonus levels draw with palette 2, which is reset to 0 afterwards.
    this.sheet.setPalette(GameSave.bonusLevel % 2 == 0 ? 0 : 2);
    this.sheet.drawAnchoredFrame(g, this.frame, toScreenX(this.screenX - offsetX, this.screenY), this.screenY, 20);
    ((GameScreen)GameView.activeScreen).paintFlash(toScreenX(this.screenX - offsetX, this.screenY), this.screenY - 40);
    this.sheet.setPalette(0);
    this.rope.render(g, offsetX, offsetY);
  }
  
  public final boolean hitTest(int x, int y)
  {
    // Always reports no hit.
    return false;
  }
  
  public final void reverseDirection()
  {
    // From rest the target always starts moving rightward; otherwise the direction flips between 0
    // and 1.
    if (0 == this.velocity) {
      this.direction = 1;
    } else {
      this.direction = ((this.direction + 1) % 2);
    }
  }
  
  private static int toScreenX(int x, int y)
  {
    return GameScreen.projectX(x, y);
  }
  
  public final void boost()
  {
    this.rope.sprite.applyFlag(256, 20);
  }
  
  public final void brake()
  {
    this.rope.sprite.applyFlag(16, 20);
  }
  
  public final void sendCommand(int flag, int duration)
  {
    this.rope.sprite.applyFlag(flag, duration);
  }
}
