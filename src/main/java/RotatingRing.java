/*
 * A closed ring of 20 points, spaced 18 degrees apart around GameScene5's origin, all at one
 * depth. placePoints repositions the points for a new radius and depth, offset by phase. transform
 * projects them to screen coordinates through GameScene5, and draw joins neighbouring points with
 * lines. transform must run after any move and before draw, because draw reads only screenX and
 * screenY.
 */
import javax.microedition.lcdui.Graphics;

final class RotatingRing {
  int color = 0;
  int radius;
  int position;
  /**
   * Twenty points times 18 degrees covers the full 360-degree circle.
   */
  Point3[] points = new Point3[20];
  int phase;
  
  public RotatingRing(int position, int radius, int z, int color) {
    this.radius = radius;
    this.position = position;
    this.color = color;
    phase = 0;
    for (int index = 0; index < 20; index++) {
      points[index] = new Point3();
      // The constructor ignores phase, which starts at 0 anyway.
      placePoint(index, z, 18 * index);
    }
  }
  
  final void placePoints(int radius, int z) {
    this.radius = radius;
    for (int index = 0; index < 20; index++) {
      // The angle is normalised after adding phase, so the projections always get a value in
      // range.
      placePoint(index, z, GameUtil.normalizeAngle(18 * index + phase));
    }
  }
  
  private void placePoint(int index, int z, int angle) {
    points[index].y = GameUtil.projectY(GameScene5.originY, angle, radius);
    points[index].x = GameUtil.projectX(GameScene5.originX, angle, radius);
    points[index].z = z;
  }
  
  final void transform() {
    GameScene5.projectAllToScreen(points);
  }
  
  final void draw(Graphics g) {
    for (int index = 0; index < 20; index++)
    {
      // The last point connects back to the first, which closes the loop.
      if (index != 19)
        g.drawLine(points[index].screenX, points[index].screenY
        ,points[(index + 1)].screenX, points[(index + 1)].screenY);
      else
        g.drawLine(points[index].screenX, points[index].screenY
        ,points[0].screenX, points[0].screenY);
    }
  }
}
