import javax.microedition.lcdui.Graphics;

public final class SceneHost
{
  FrameDrawer renderer;
  ObjectList commands = new ObjectList();
  
  SceneHost() {}
  
  public final void dispose() {
    commands.clear();
    commands = null;
    renderer = null;
  }
  
  public final void clear() { commands.clear(); }
  
  public final void handlePointer(int screenX, int screenY, int angle) {
    commands.rewind();
    // reuse an idle entry before allocating a new one
    while (null != commands.current) {
      if (0 == ((Actor) commands.current).state) {
        commands.current.spawn(100, screenX, screenY, angle);
        return;
      }
      if (commands.current == commands.last) break;
      commands.next();
    }
    Command cmd;
    (cmd = new Command(renderer)).spawn(100, screenX, screenY, angle);
    commands.add(cmd);
  }
  
  public final void update() {
    commands.rewind();
    while (null != commands.current) {
      commands.current.update();
      if (-1 == ((Actor) commands.current).state) {
        commands.removeCurrent();
      } else {
        if (commands.current == commands.last) {
          return;
        }
        commands.next();
      }
    }
  }
  
  public final void render(Graphics g, int offsetX, int offsetY) {
    commands.rewind();
    while (null != commands.current) {
      commands.current.draw(g, offsetX, offsetY);
      if (commands.current == commands.last) break;
      commands.next();
    }
  }
}
