/*
 * Abstract base for layered scene parts, which must supply reset, a per-frame tick and paint;
 * prepare is an optional empty hook.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene
{
  int layer;
  FrameDrawer model;
  Graphics canvas;
  int viewX;
  int viewY;
  int width;
  int height;
  ParticleSystem particles;
  
  abstract void reset();
  
  abstract void tick();
  
  abstract void paint(Graphics g, int mapX, int mapY);
  
  void prepare() {}
}
