import javax.microedition.lcdui.Graphics;

public final class StubActor extends Actor
{
	public StubActor(int x, int y)
	{
		this.x = x;
		this.baseX = x;
		this.baseY = y;
		this.y = y;
	}

	public final void dispose()
	{
	}

	public final int checkCollision(int targetX, int targetY, int targetWidth,
			int targetHeight)
	{
		return 0;
	}

	public final void tick()
	{
	}

	public final void paint(Graphics g, int worldX, int worldY)
	{
	}
}
