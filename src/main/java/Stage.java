/*
 * Runs the bonus-level scenery. paint draws two parallax background layers and the obstacle list
 * at the camera position and records that x as distance. tick spawns a random obstacle pattern
 * each time distance crosses a 400 unit boundary, updates obstacles and drops those left behind.
 * reset clears the list and seeds two patterns ahead of the start.
 */
import javax.microedition.lcdui.Graphics;

public final class Stage extends Scene
{
	ObjectList obstacles;
	
	FrameDrawer sprites;
	
	int lastSegment;
	
	int distance;
	
	int spawnOffset;
	
	long bgOffset;
	
	public Stage(Graphics g)
	{
		this.obstacles = new ObjectList();
		this.sprites = new FrameDrawer(GameUtil.loadSprite(17, true));
		this.sprites.frames.buildImages(GameSave.rewardCount, 0, -1, -1);
		this.sprites.setPalette(GameSave.rewardCount);
		this.sprites.frames.clearPixelData();
		this.sprites.setSpanStep(7, 0, 0, true);
		this.sprites.setCell(6, true);
		
		this.bgOffset = 0L;
		
		this.obstacles.clear();
		this.layer = 0;
		this.lastSegment = 0;
		this.distance = 0;
		this.spawnOffset = 0;	
	}
	
	private void spawnPattern()
	{
		// Ground obstacles (index 2 and up to two more at y 210) move at -5; the others get a
		// random y from -30 to 99 and move at -6.
		int pattern = GameUtil.random(100) % 6;
		int randomX = GameUtil.random(20);
		GameUtil.random(50);
		
		switch(pattern)
		{
		case 0: 
			this.spawnObstacle(9, 300 + randomX, -30 + GameUtil.random(130), -6);
			break;
		case 1: 
			this.spawnObstacle(10, 300, -30 + GameUtil.random(130), -6);
			this.spawnObstacle(11, 340, -30 + GameUtil.random(130), -6);
			break;
		case 2: 
			this.spawnObstacle(2, 300, 210, -5);
			this.spawnObstacle(10, 300, -30 + GameUtil.random(130), -6);
			break;
		case 3: 
			this.spawnObstacle(11, 340, -30 + GameUtil.random(130), -6);
			this.spawnObstacle(10, 300, -30 + GameUtil.random(130), -6);
			break;
		case 4: 
			this.spawnObstacle(10, 300, -30 + GameUtil.random(130), -6);
			this.spawnObstacle(11, 300, -30 + GameUtil.random(130), -6);
			break;
		case 5: 
			this.spawnObstacle(2, 300, 210, -5);
			if (GameUtil.random(100) < 50)
			{
				this.spawnObstacle(3, 300 + GameUtil.random(50), 210, -5);
			}
			if (GameUtil.random(100) < 50)
			{
				this.spawnObstacle(4, 300 + GameUtil.random(100, 140), 210, -5);
			}
			break;
		}
		
	}
	
	private void spawnObstacle(int spriteIndex, int x, int y, int speed)
	{
		// spawnOffset shifts a whole pattern; reset uses -300 and -100 so the seeded patterns
		// start near x 0 and 200 instead of 300.
		int spawnX = x + this.spawnOffset;
		BobbingSprite sprite = new BobbingSprite(spawnX, y, speed, spriteIndex, this.sprites, spriteIndex);
		this.obstacles.add(sprite);
	}
	
	public final void reset()
	{
		this.obstacles.clear();
		this.layer = 0;
		this.lastSegment = 0;
		this.distance = 0;
		this.spawnOffset = 0;
		this.spawnOffset = -300;
		this.spawnPattern();
		this.spawnOffset = -100;
		this.spawnPattern();
		this.spawnOffset = 0;
	}
	
	public final void tick()
	{
		// Compares 400 unit segments: distance 790 and lastSegment 390 fall in segments 1 and 0,
		// so one pattern spawns and lastSegment becomes 790.
		if (this.distance / 400 != this.lastSegment / 400)
		{
			this.lastSegment = this.distance;
			this.spawnPattern();
		}
		
		this.obstacles.rewind();
		
		while (null != this.obstacles.current)
		{
			this.obstacles.current.update();
			// Obstacles more than 200 pixels past the left edge are removed; the loop ends after
			// the tail.
			if (-200 > this.obstacles.current.x)
			{
				this.obstacles.removeCurrent();
			}
			else
			{
				if (this.obstacles.current == this.obstacles.tail)
				{
					return;
				}
				this.obstacles.next();
			}
		}
	}
	
	private void paintBackground(Graphics g, int worldX, int worldY)
	{	
		this.sprites.drawAnimatedAt(g, 8, this.bgOffset, -worldX % 670, -worldY);
		// The 670 wide layer is tiled: when less than 240 of it remains on screen, e.g. worldX 500
		// leaves 170, a second copy is drawn at x 170. The far layer repeats this at a third of
		// the speed.
		if (670 - worldX % 670 < 240)
		{
			this.sprites.drawAnimatedAt(g, 8, this.bgOffset, 670 - worldX % 670, -worldY);
		}
		
		this.sprites.drawAnimatedAt(g, 7, this.bgOffset, -(worldX / 3) % 670, -worldY);
		if (670 - worldX / 3 % 670 < 240)
		{
			this.sprites.drawAnimatedAt(g, 7, this.bgOffset, 670 - worldX / 3 % 670, -worldY);
		}
		
		++this.bgOffset;
	}
	
	public final void paint(Graphics g, int worldX, int worldY)
	{
		this.distance = worldX;
		if (0 == this.layer)
		{
			this.paintBackground(g, worldX, worldY);
			
			this.obstacles.rewind();
			
			while (null != this.obstacles.current)
			{
				BobbingSprite sprite;
				(sprite = (BobbingSprite) this.obstacles.current).render(g, worldX, worldY);
				if (sprite == this.obstacles.tail)
				{
					return;
				}
				this.obstacles.next();
			}
		} 
		else if (2 == this.layer)
		{
			for (int i = 0; i < 6; ++i)
			{
				// Layer 2 tiles six 63 pixel ground strips that scroll at 70% of the camera speed.
				this.sprites.drawFrameAt(g, 1, i * 63 + -(worldX * 70 / 100) % 63 - 63, 300 - worldY);
			}
		}
	}
	
}
