/*
 * A bubble that moves horizontally by speed each tick and, once hit, plays a six-frame burst
 * before setting status -1. It also gets status -1 when screenX drops below -20. It draws through
 * GameplayScreen as a tile or a star depending on mode.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreBubble extends Actor
{

	int mode;
	GameplayScreen view;
	int speed;
	int animFrame;
	int variant;

	ScoreBubble(GameplayScreen view, int startX, int startY, int speed, int variant, int mode)
	{
		this.view = view;
		this.x = startX;
		this.screenX = startX;
		this.y = startY;
		this.screenY = startY;
		this.speed = speed;
		this.status = 2;
		this.animFrame = 0;
		this.variant = variant;
		this.mode = mode;
	}

	final void dispose()
	{
	}

	public final void update()
	{
     
		screenX += speed;
		if(15 == status)
		{
			animFrame++;
			if(animFrame >= 6)
				status = -1;
		}
		if(screenX < -20)
			status = -1;
	}

	public final void render(Graphics graphics, int camX, int camY)
	{
		// Only the vertical camera offset is applied to the drawing position.
		if(15 == status)
		{
			view.drawBurst(screenX, screenY - camY, animFrame);
			return;
		}
		if(2 == status)
		{
			if(0 == mode)
				view.drawTile(variant, screenX, screenY - camY, 20);
			else
				view.drawStar(screenX, screenY - camY);
		}
	}

	public final boolean hitTest(int hitX, int hitY)
	{
		if(2 != status)
			return false;
		// Hit when within 30 pixels (30 * 30 = 900)
		if(squaredDistance(screenX, screenY, hitX, hitY) < 900)
		{
			// Only status 2 can be hit, so switching to 15 here makes hitTest return true at most
			// once per bubble.
			status = 15;
			return true;
		} else
		{
			return false;
		}
	}

	private static int squaredDistance(int x1, int y1, int x2, int y2)
	{
		return (x2 - x1) * (x2 - x1)
		            + (y2 - y1) * (y2 - y1);
	}
}
