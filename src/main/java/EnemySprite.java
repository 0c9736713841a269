import javax.microedition.lcdui.Graphics;

public final class EnemySprite extends Actor
{

	int velocityX;
	int velocityY;
	int frame;
	int timer;
	int savedX;
	int frameSaved;
	int frameBase;
	int idleTick;
	int idleInterval;
	int bounced;
	boolean highlighted;
	FrameDrawer spriteRenderer;
	MotionAccumulator motion;
   

	EnemySprite(int posX, int posY, int level)
	{
		
		this.posX = posX;
		this.posY = posY;
		this.level = level;
		motion = new MotionAccumulator(1);
		state = 2;
		idleInterval = 10;
		highlighted = false;
		bounced = 0;
		frameBase = levelSpeed(this.level);
		frameSaved = frameBase;
	}
                      
  

	private static int levelSpeed(int level)
	{
		switch(level)
		{
		case 0:
			return 56;

		case 1:
			return 51;

		case 2:
			return 46;

		case 3:
			return 41;

		case 4:
			return 36;

		case 5:
			return 31;

		case 6:
			return 26;

		case 7:
			return 21;
		}
		return 100;
	}

	EnemySprite(EnemySprite other)
	{
        
		velocityX = other.velocityX;
		velocityY = other.velocityY;
		frame = other.frame;
		timer = other.timer;
		savedX = other.savedX;
		frameSaved = other.frameSaved;
		frameBase = other.frameBase;
		highlighted = other.highlighted;
		spriteRenderer = other.spriteRenderer;
		posX = other.posX;
		posY = other.posY;
		level = other.level;
		state = other.state;
		frameSaved = other.frameSaved;
		idleInterval = other.idleInterval;
		motion = new MotionAccumulator(1);
		motion.flags = other.motion.flags;
   
		motion.accumX = other.motion.accumX;
		motion.accumY = other.motion.accumY;
		motion.deltaX = other.motion.deltaX;
		motion.deltaY = other.motion.deltaY;
		motion.divisor = other.motion.divisor;
		motion.bonusX = other.motion.bonusX;
		motion.bonusY = other.motion.bonusY;
		motion.speedX = other.motion.speedX;
		motion.speedY = other.motion.speedY;
	}

	final void release()
	{
		motion = null;
  
	}

	public final int handleEvent(int command, int x, int y, int weight)
	{
    
		switch(command)
		{
		case 3: 
			posX = x;
			posY = y;
			break;

	 	case 11: 
			savedX = x;
			break;

		case 12: 
			return savedX;

		case 13: 
			state = 14;
			frameSaved = frameBase;
			timer = x;
			frame = 0;
			GameUtil.playSound(696, false);
			break;

		case 15: 
			state = 13;
			timer = GameUtil.randomInt(3);
			setVelocity(-10000 + GameUtil.randomInt(20000), 0);
			motion.setSpeed(0, 4000);
			motion.setFlags(1);
			break;

		case 17: 
			frameBase = 31;
			highlighted = true;
			break;

		case 18: 
			frameBase = frameSaved;
			highlighted = false;
			break;

		case 21: 
			bounced = x;
			break;
		}
    
		return 0;
	}

	public final void update()
	{
    
		switch(state)
		{
		case 13: 
			posX += motion.stepX() / 1000;
			posY += motion.stepY() / 1000;
			frame = (frame + 1) % 5;
			timer--;
			if(0 > timer)
				handleEvent(13, 0, 0, 0);
			break;

		case 14: 
			posX += motion.stepX() / 1000;
			posY += motion.stepY() / 1000;
			timer--;
			if(0 > timer)
			{
				frameBase = 9;
				frame++;
				if(11 < frame)
				{
					state = -1;
					return;
				}
			}
			break;

		case 1: 
			if(0 != bounced)
				return;
			posX += motion.stepX();
			posY += motion.stepY();
			if(24 > posX)
			{
				bounced = 1;
				posX = 24;
				velocityX *= -1;
				setVelocity(velocityX, velocityY);
			}
			if(215 < posX)
			{
				bounced = 1;
				posX = 215;
				velocityX *= -1;
				setVelocity(velocityX, velocityY);
			}
			frame = (frame + 1) % 5;
			if(-25 > posY)
			{
				state = -1;
				return;
			}
			break;

	   
		default:
			// Idle animation: plays a few frames, then holds frame 1 for a random interval
			idleTick = (idleTick + 1) % idleInterval;
			if(0 == idleTick)
				idleInterval = 10 + GameUtil.randomInt(20);
			frame = idleTick;
			if(4 < idleTick)
				frame = 1;
			break;
		}
	}

	public final void render(Graphics graphics, int argX, int argY)
	{
		spriteRenderer.drawPlain(graphics, frameBase + frame, posX, posY);
	}

	public final void launch(int index)
	{
		state = 1;
   
		velocityX = GameUtil.directionX[index] * 7 / 1000;
		velocityY = GameUtil.directionY[index] * 7 / 1000;
		setVelocity(velocityX, velocityY);
	}

	private void setVelocity(int vx, int vy)
	{
   
		motion.reset();
		motion.setDelta(vx, vy);
	}

	public final void resetState()
	{
		state = 12;
		velocityX = 0;
		velocityY = 0;
		setVelocity(velocityX, velocityY);
	}
}
