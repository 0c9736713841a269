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
		this.posX = startX;
		this.scrollX = startX;
		this.posY = startY;
		this.baseY = startY;
		this.speed = speed;
		this.state = 2;
		this.animFrame = 0;
		this.variant = variant;
		this.mode = mode;
	}

	final void release()
	{
	}

	public final void update()
	{
     
		scrollX += speed;
		if(15 == state)
		{
			animFrame++;
			if(animFrame >= 6)
				state = -1;
		}
		if(scrollX < -20)
			state = -1;
	}

	public final void render(Graphics graphics, int argX, int argY)
	{
		if(15 == state)
		{
			view.drawDecor(scrollX, baseY - argY, animFrame);
			return;
		}
		if(2 == state)
		{
			if(0 == mode)
				view.drawTile(scrollX, baseY - argY, 20, variant);
			else
				view.drawScore(scrollX, baseY - argY);
		}
	}

	public final boolean checkHit(int hitX, int hitY)
	{
		if(2 != state)
			return false;
		// Hit when within 30 pixels (30 * 30 = 900)
		if(squaredDistance(scrollX, baseY, hitX, hitY) < 900)
		{
			state = 15;
			return true;
		} else
		{
			return false;
		}
	}

	private static int squaredDistance(int x1, int y1, int x2, int y2)
	{
		int zero = 0;
		int dx;
		int distance;
		return distance = (dx = zero += (x2 - x1) * (x2 - x1))
		            + (y2 - y1) * (y2 - y1);
	}
}
