/*
 * Holds an AnimatedSprite at a position and bounces it on request. restart sets a four-step
 * countdown that update plays out, and render moves the sprite to the current point before drawing
 * it.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Actor
{

	int state;
	int homeRow = 0;
	AnimatedSprite sprite;

	MenuScreen(Graphics graphics, int startX, int startY)
	{

		this.x = startX;
		this.y = startY;
		// This is the rest row that update returns to; event 3 moves x and y but not this row.
		homeRow = this.y;
		this.sprite = new AnimatedSprite(graphics, GameSave.bonusLevel);
		this.sprite.loadFrames(0);
		resetSprite();
	}

	final void resetSprite()
	{
		this.sprite.reset();
		this.sprite.setVisible(false);
		this.sprite.setAnimation(-1);
	}

	public final void dispose()
	{
		if(null != this.sprite)
		{
			this.sprite.dispose();
			this.sprite = null;
		}
	}

	public final int handleEvent(int command, int x, int y, int weight)
	{
		switch(command)
		{
		case 3: 
			this.x = x;
				this.y = y;
				break;
	  
		}
    
		return 0;
	}

	public final void update()
	{
		// Counts down a short bounce: up, back down, a small dip, then rest on the home row
		state--;
		if(0 > state)
			state = 0;
		if(3 == state)
		{
			y -= 20;
			return;
		}
		if(2 == state)
		{
			y += 20;
			return;
		}
		if(1 == state)
			y += 12;
		else
			y = homeRow;
		}

	public final void render(Graphics graphics, int argX, int argY)
	{
    
		this.sprite.moveTo(this.x, this.y);
		this.sprite.render(graphics, 0, 0);
	}

	public final void restart()
	{
		// Starting from 4, the next updates give y minus 20, back to the row, row plus 12, then
		// the row itself.
		this.y = homeRow;
		state = 4;
	}

	public final void shakeMedium()
	{
		this.sprite.applyFlag(64, 100);
	}

	public final void shakeStrong()
	{
		this.sprite.applyFlag(256, 20);
	}

	public final void shakeWeak()
	{
		this.sprite.applyFlag(16, 20);
	}

  
}
