/*
 * A sprite that draws one sheet frame, chosen by its type, at its position minus the offsets, and
 * sets status -1 for recycling once it lies more than 50 pixels left of the view.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingSprite extends Actor
{
    ScrollingSprite()
    {
    }

    ScrollingSprite(int x, int y, int _type)
    {
        this.x = x;
        this.y = y;
        this.type = _type;

        frame = _type;
    }

    final void dispose()
    {
    }

    public final void setSheet(FrameDrawer _sheet)
    {
        this.sheet = _sheet;
    }

    public final void update()
    {
        if (SPRITE_RECYCLE != status) status = SPRITE_TICK;
    }

    public final void render(Graphics g, int offsetX, int offsetY)
    {
        if (OFFSCREEN_LEFT > (x - offsetX))
        {
            status = SPRITE_RECYCLE;
        }
        else
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            sheet.drawAnchoredFrame(g, frame, x - offsetX, y - offsetY, 20);
        }
    }

    FrameDrawer sheet;
    int frame;

    private final static int SPRITE_TICK = 1;
    private final static int SPRITE_RECYCLE = -1;
    private final static int OFFSCREEN_LEFT = -50;
}
