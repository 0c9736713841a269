/*
 * Wraps one Scene chosen by a type code at construction, and forwards reset, tick and paint to it.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenHolder {
   int type;
   Scene screen;

   public ScreenHolder(Graphics graphics, int type) {
      this.type = type;
      this.screen = createScreen(graphics, this.type);
   }

   /**
    * Types 1 and 2 both build a Stage. Any code outside 0 to 11 yields null, after which the
    * forwarding methods throw NullPointerException.
    */
   private static Scene createScreen(Graphics graphics, int type) {
      switch(type) {
      case 0:
         return new ScenePanel();
      case 1:
      case 2:
         return new Stage(graphics);
      case 3:
         return new CreditsScreen();
      case 4:
         return new BackgroundScene();
      case 5:
         return new LoadingScreen2();
      case 6:
         return new ScrollingBackground(graphics);
      case 7:
         return new MenuScreen2();
      case 8:
         return new PlayScreen(graphics);
      case 9:
         return new ResultScreen();
      case 10:
         return new IntroScreen2();
      case 11:
         return new TitleScreen();
      default:
         return null;
      }
   }

   public final void initScreen() {
      this.screen.reset();
   }

   public final void updateScreen() {
      this.screen.tick();
   }

   public final void paintScreen(Graphics graphics, int x, int y) {
      this.screen.paint(graphics, x, y);
   }
}
