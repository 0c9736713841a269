/*
 * Crusher is a stationary obstacle drawn as a tile until a runner comes near enough. hitTest then
 * switches it to a burst state, update counts that burst through six frames, and the crusher is
 * then marked removed with status -1. A static counter shared by all instances decides when a
 * spawn may become the special variant.
 */
import javax.microedition.lcdui.Graphics;

public final class Crusher extends Actor
{
	GameScreen3 screen;
	int frame;
	int variant;
	int special;
    
    static int spawnCount;
	
	Crusher(GameScreen3 screen, int atX, int atY)
	{
		this.screen = screen;
		x = atX;
		screenX = atX;
		y = atY;
		screenY = atY;
		status = 2;
		frame = 0;
		variant = GameUtil.random(0, 4);
		special = 0;
        
        // The shared counter climbs to 7; after that, each spawn is special only when random(0, 2)
        // returns 1, and that resets the count.
        if (spawnCount < 7)
            spawnCount++;
        else
        {
            if (GameUtil.random(0, 2) == 1)
            {
                special = 1;
                spawnCount = 0;
            }
        }
        
        // A special crusher always draws tile 5, replacing its random variant.
        if (special == 1)
            variant = 5;
	}
	
    final boolean isSpecial()
    {
        if (special == 1)
            return true;
        else
            return false;
    }
    
	final void dispose() { }
	
	public final void update()
	{
        if (15 == status)
        {
            frame++;
            if (frame >= 6)
                status = -1;
        }
	}
	
	public final void render(Graphics canvas, int offx, int offy)
	{
		// Nothing is drawn when the crusher is more than 300 px right of the view offset.
		if (offx + 300 < x)
			return;

        if (15 == status)
        {
            screen.drawBurst(screenX - offx, screenY - offy, frame);
            return;
        }

        if (2 == status)
        {
            screen.drawTile(variant, screenX - offx, screenY - offy, 20);
        }
	}
		
	public final boolean hitTest(int runnerPosX, int runnerPosY)
    {
		if (2 != status)
			return false;
		
		// 784 is 28 squared, so a hit means the runner is within 28 px of a point 6 px above the
		// crusher.
		if (784 > distanceSq(screenX, screenY - 6, runnerPosX, runnerPosY))
        {
            status = 15;
            System.out.println("distanceSq(screenX, screenY - 6, runnerPosX, runnerPosY): " + distanceSq(screenX, screenY - 6, runnerPosX, runnerPosY));
            return true;
        }
        return false;
	}
    
    private static int distanceSq(int x1, int y1, int x2, int y2)
    {
        int rtnSq = 0;
        rtnSq += (x2 - x1) * (x2 - x1);
        rtnSq += (y2 - y1) * (y2 - y1);
        // If the squared sum overflows to a negative value, 785 is returned, which is just above
        // the 784 hit threshold and so counts as a miss.
        if (rtnSq < 0)
        {
            rtnSq = 785;
            System.out.println("rtnSq < 0!!!!!!!!!!!");
        }
        return rtnSq;
    }
}
