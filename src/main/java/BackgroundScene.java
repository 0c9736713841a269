/*
 * A scrolling tiled backdrop with a list of scene objects drawn over it. The constructor builds a
 * sprite and palette from GameSave.rewardCount and wraps it in a FrameDrawer. tick updates every
 * object each frame and drops those whose status becomes -1. paint first covers the screen with
 * the tile, offset by mapY, and then renders the surviving objects with the map offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class BackgroundScene extends Scene {
  ObjectList list = new ObjectList();
  FrameDrawer tileMap;
  /**
   * Counts down once per tick and wraps back to 15 after passing zero.
   */
  int timer;
  
  public BackgroundScene() {
    BSprite spr;
    (spr = GameUtil.loadSprite(13, true)).buildImages(GameSave.rewardCount, 0, -1, -1);
    tileMap = new FrameDrawer(spr);
    tileMap.setCell(0, true);
  }
  
  private void resetTimer() { timer = 15; }
  

  public final void reset()
  {
    timer = 15;
    list.clear();
  }
  
  public final void tick() {
    timer -= 1;
    if (0 > timer) {
      resetTimer();
    }
    list.rewind();
    while (null != list.current) {
      list.current.update();
      // A status of -1 marks the object as finished, so it is unlinked here instead of being
      // stepped past.
      if (-1 == list.current.status) {
        list.removeCurrent();
      } else {
        // The list is walked until its tail, which ends the pass.
        if (list.current == list.tail) {
          return;
        }
        list.next();
      }
    }
  }
  
  private void paintBackground(Graphics g, int mapY) {
    tileMap.setPalette(GameSave.rewardCount);
    int tileWidth = tileMap.getFrameWidth(0);
    int tileHeight = tileMap.getFrameHeight(0);
    // Rows run from one tile above the screen to past 320 pixels, and columns span 240, so a
    // partly scrolled row never leaves a gap; with a tile height of 32 and mapY 50 the first row
    // sits at y -50 and the twelfth at 302.
    for (int i = 0; i < 320 / tileHeight + 2; i++) {
      for (int j = 0; j < 240 / tileWidth + 1; j++) {
        tileMap.drawFrameAt(g, 0, j * tileWidth, i * tileHeight - mapY % tileHeight - tileHeight);
      }
    }
    // Steps the tile animation once per paint, so it plays at the drawing rate.
    tileMap.advanceFrame(0);
  }
  
  public final void paint(Graphics g, int mapX, int mapY)
  {
    paintBackground(g, mapY);
    list.rewind();
    while (null != list.current) {
      list.current.render(g, mapX, mapY);
      if (list.current == list.tail) {
        return;
      }
      list.next();
    }
  }
}
