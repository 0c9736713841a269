import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Actor
{

	int state;
	int homeRow = 0;
	AnimatedSprite panel;

	MenuScreen(Graphics graphics, int startX, int startY)
	{

		this.posX = startX;
		this.posY = startY;
		homeRow = this.posY;
		this.panel = new AnimatedSprite(graphics, GameSave.bonusLevel);
		this.panel.loadFrames(0);
		resetPanel();
	}

	final void resetPanel()
	{
		this.panel.reset();
		this.panel.setVisible(false);
		this.panel.setAnimation(-1);
	}

	public final void release()
	{
		if(null != this.panel)
		{
			this.panel.dispose();
			this.panel = null;
		}
	}

	public final int handleEvent(int command, int x, int y, int weight)
	{
		switch(command)
		{
		case 3: 
			this.posX = x;
				this.posY = y;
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
			posY -= 20;
			return;
		}
		if(2 == state)
		{
			posY += 20;
			return;
		}
		if(1 == state)
			posY += 12;
		else
			posY = homeRow;
		}

	public final void render(Graphics graphics, int argX, int argY)
	{
    
		this.panel.moveTo(this.posX, this.posY);
		this.panel.render(graphics, 0, 0);
	}

	public final void restart()
	{
		this.posY = homeRow;
		state = 4;
	}

	public final void shakeMedium()
	{
		this.panel.applyFlag(64, 100);
	}

	public final void shakeStrong()
	{
		this.panel.applyFlag(256, 20);
	}

	public final void shakeWeak()
	{
		this.panel.applyFlag(16, 20);
	}

  
}
