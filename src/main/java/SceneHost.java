/*
 * Keeps a pool of Command popups drawn with the HUD sprites. spawnPopup restarts an idle entry, or
 * adds a new one when none is idle. update advances each entry and removes those that report
 * status -1. render draws the rest with the given offset. After dispose the list is null, so no
 * other method may be called.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneHost
{
  FrameDrawer renderer;
  ObjectList commands = new ObjectList();
  
  SceneHost() { renderer = GameUtil.hudSprites; }
  
  public final void dispose() {
    commands.clear();
    commands = null;
    renderer = null;
  }
  
  public final void clear() { commands.clear(); }
  
  public final void spawnPopup(int value, int x, int y) {
    commands.rewind();
    // reuse an idle entry before allocating a new one
    while (null != commands.current) {
      // Status 0 marks an idle entry, and event 100 restarts it with the new value and position.
      if (0 == commands.current.status) {
        commands.current.handleEvent(100, value, x, y);
        return;
      }
      if (commands.current == commands.tail) break;
      commands.next();
    }
    Command cmd;
    (cmd = new Command(renderer)).handleEvent(100, value, x, y);
    commands.add(cmd);
  }
  
  public final void update() {
    commands.rewind();
    while (null != commands.current) {
      commands.current.update();
      // Finished entries are unlinked here; entries that are only idle stay in the list for reuse.
      if (-1 == commands.current.status) {
        commands.removeCurrent();
      } else {
        if (commands.current == commands.tail) {
          return;
        }
        commands.next();
      }
    }
  }
  
  public final void render(Graphics g, int offsetX, int offsetY) {
    commands.rewind();
    while (null != commands.current) {
      commands.current.render(g, offsetX, offsetY);
      if (commands.current == commands.tail) break;
      commands.next();
    }
  }
}
