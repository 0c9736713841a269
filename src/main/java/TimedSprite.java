/*
 * A short-lived overlay that stays hidden until its first update, then draws its frame at the
 * fixed point (120, 30), ignoring the offsets, and advances it on the sheet each update. lifetime
 * starts at 20, so the 21st update drops it to -1 and sets status -1 for recycling.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedSprite extends Actor
{
    TimedSprite()
    {
    }

    TimedSprite(int x, int y, int _type)
    {
        this.x = x;
        this.y = y;
        this.type = _type;

        this.lifetime = SPRITE_DELAY;
        
        status = SPRITE_PAUSE;
    }

    final void dispose()
    {
    }

    public final void update()
    {
        status = SPRITE_TICK;
        lifetime--;
        
        if (0 > lifetime)
        {
            status = SPRITE_RECYCLE;
        }
        else
        {
            sheet.advanceFrame(frame);
        }

    }

    public final void render(Graphics g, int offsetX, int offsetY)
    {
        if (SPRITE_PAUSE != status)
        {
            sheet.drawAnchoredFrame(g, frame, 120, 30, 20);
        }

    }

    /**
     * Types 3 to 7 select frames 0 to 4; any other type leaves frame unchanged, which is 0 on a
     * new sprite.
     */
    public final void setSheet(FrameDrawer _sheet)
    {
        this.sheet = _sheet;

        switch(type)
        {
            case 3:
            frame = 0;
            
            break;

            case 4:
            frame = 1;
            
            break;

            case 5:
            frame = 2;
            
            break;

            case 6:
            frame = 3;
            
            break;

            case 7:
            frame = 4;
            
            break;
        }
    }

    FrameDrawer sheet;

    int lifetime;

    int frame;

    private final static int SPRITE_DELAY = 20;

    private final static int SPRITE_PAUSE = 2;
    private final static int SPRITE_TICK = 1;
    private final static int SPRITE_RECYCLE = -1;
}
