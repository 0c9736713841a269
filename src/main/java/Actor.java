import javax.microedition.lcdui.Graphics;

/**
 * Base of the minigame sprites. (x, y) is the logical position and (screenX, screenY) the drawn
 * one; status -1 asks the owning screen to remove the actor from its ObjectList.
 */
public abstract class Actor
{
    int x;
    int y;
    int screenX;
    int screenY;
    int status;
    int type;

    /** Links kept by ObjectList. */
    Actor prev;
    Actor next;

    abstract void update();

    abstract void render(Graphics g, int camX, int camY);

    int handleEvent(int msg, int a, int b, int c)
    {
        return 0;
    }

    void dispose()
    {
    }

    boolean hitTest(int px, int py)
    {
        return false;
    }
}
