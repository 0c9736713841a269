/*
 * Starts the game as a MIDlet: builds the GameView canvas, shows it on start, forwards pauses to
 * its hideNotify and calls GameUtil.shutdown on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSPB3 extends MIDlet
{
    public static GameView gameCanvas = null;
    
    public GloftSPB3()
    {
        gameCanvas = new GameView(this);
    }
    
    protected void startApp()
    {
        if(gameCanvas == null)
            gameCanvas = new GameView(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    protected void destroyApp(boolean unconditional)
    {
        GameUtil.shutdown();
    }

    protected void pauseApp()
    {
        gameCanvas.hideNotify();
    }
}
