import javax.microedition.lcdui.Graphics;

public final class OscillatingTarget
  extends Actor
{
  Rope scene;
  int level;
  int velocity;
  int direction;
  FrameDrawer hud;
  
  public OscillatingTarget(Graphics g)
  {
    x = 120;
    screenX = 120;
    y = 220;
    screenY = 220;
    velocity = 0;
    level = 2;
    this.direction = (GameUtil.random(2) == 0 ? 0 : 1);
    this.scene = new Rope(g, this.x, this.y, 40);
  }
  
  public final void dispose()
  {
    this.scene = null;
  }
  
  public final void setHud(FrameDrawer drawer)
  {
    this.hud = drawer;
    this.scene.attach(this.hud);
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
    int i = 5 + this.velocity;
    if (8 < i) {
      this.level = 4;
    } else if (6 < i) {
      this.level = 3;
    } else if (4 < i) {
      this.level = 2;
    } else if (2 < i) {
      this.level = 1;
    } else {
      this.level = 0;
    }
    this.hud.loadFrame(this.level);
    this.scene.updateRope(this.x, this.y);
    this.scene.update();
    this.screenX = this.x;this.screenY = this.y;
  }
  
  // Dark 80x80 square with a transparent disk of radius 40 in its middle.
  private static void drawShadowDisk(Graphics g, int centerX, int centerY)
  {
    int[] pixels = new int[6400];
    for (int i = 0; i < 80; i++)
    {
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
    if (GameScreen4.hasElapsed(3000)) {
      return;
    }
    centerY += 0;centerX += 0;
    int i = centerY - 40;
    GameUtil.fillRect(g, 2130706432, 0, 0, 240, i);
    int j = centerY + 40;
    GameUtil.fillRect(g, 2130706432, 0, j, 240, 320 - j);
    GameUtil.fillRect(g, 2130706432, 0, i, centerX - 40, j - i);
    int k = centerX + 40;
    GameUtil.fillRect(g, 2130706432, k, i, 240 - k, j - i);
    drawShadowDisk(g, centerX, centerY);
  }
  
  public final void render(Graphics g, int offsetX, int offsetY)
  {
    this.hud.reset(GameSave.bonusLevel % 2 == 0 ? 0 : 2);
    this.hud.drawAnchoredFrame(g, this.level, toScreenX(this.screenX - offsetX, this.screenY), this.screenY, 20);
    ((GameScreen)GameView.activeScreen).paintFlash(toScreenX(this.screenX - offsetX, this.screenY), this.screenY - 40);
    this.hud.reset(0);
    this.scene.render(g, offsetX, offsetY);
  }
  
  public final boolean hitTest(int x, int y)
  {
    return false;
  }
  
  public final void reverseDirection()
  {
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
    this.scene.sprite.applyFlag(256, 20);
  }
  
  public final void brake()
  {
    this.scene.sprite.applyFlag(16, 20);
  }
  
  public final void sendCommand(int flag, int duration)
  {
    this.scene.sprite.applyFlag(flag, duration);
  }
}
