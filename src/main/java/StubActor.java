/*
 * An actor that only stores its start position; update, render, dispose and handleEvent do
 * nothing, and handleEvent always returns 0.
 */
import javax.microedition.lcdui.Graphics;

public final class StubActor extends Actor
{
	public StubActor(int x, int y)
	{
		this.x = x;
		this.screenX = x;
		this.screenY = y;
		this.y = y;
	}

	public final void dispose()
	{
	}

	public final int handleEvent(int targetX, int targetY, int targetWidth,
			int targetHeight)
	{
		return 0;
	}

	public final void update()
	{
	}

	public final void render(Graphics g, int worldX, int worldY)
	{
	}
}
