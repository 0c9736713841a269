import javax.microedition.lcdui.Graphics;

final class RotatingRing {
  int angle = 0;
  int centerY;
  int centerX;
  Point3[] spokes = new Point3[20];
  int phase;
  
  public RotatingRing(int centerX, int centerY, int z, int angle) {
    this.centerY = centerY;
    this.centerX = centerX;
    this.angle = angle;
    phase = 0;
    for (int index = 0; index < 20; index++) {
      spokes[index] = new Point3();
      placeSpoke(index, z, 18 * index);
    }
  }
  
  final void setRotation(int centerY, int z) {
    this.centerY = centerY;
    for (int index = 0; index < 20; index++) {
      placeSpoke(index, z, GameUtil.normalizeAngle(18 * index + phase));
    }
  }
  
  private void placeSpoke(int index, int z, int angle) {
    spokes[index].y = GameUtil.projectY(GameScene5.originY, angle, centerY);
    spokes[index].x = GameUtil.projectX(GameScene5.originX, angle, centerY);
    spokes[index].z = z;
  }
  
  final void transform() {
    GameScene5.updateAllSprites(spokes);
  }
  
  final void draw(Graphics g) {
    for (int index = 0; index < 20; index++)
    {
      if (index != 19)
        g.drawLine(spokes[index].screenX, spokes[index].screenY
        ,spokes[(index + 1)].screenX, spokes[(index + 1)].screenY);
      else
        g.drawLine(spokes[index].screenX, spokes[index].screenY
        ,spokes[0].screenX, spokes[0].screenY);
    }
  }
}
