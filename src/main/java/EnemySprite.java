/*
 * Drives one enemy through a state machine kept in status: an idle wiggle by default, a launched
 * flight (status 1) that is clamped between x 24 and 215, a drift (13) started by event 15, and a
 * timed breakup (14) that ends by setting status -1. handleEvent is the outside entry point for
 * moving, linking, highlighting and starting these phases. update advances the current phase each
 * tick. render draws frame index frameBase + frame through spriteRenderer.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemySprite extends Actor
{

	int velocityX;
	int velocityY;
	int frame;
	int timer;
	int attached;
	int frameSaved;
	int frameBase;
	int idleTick;
	int idleInterval;
	int bounced;
	boolean highlighted;
	FrameDrawer spriteRenderer;
	MotionAccumulator motion;
   

	EnemySprite(int posX, int posY, int kind)
	{
		
		this.x = posX;
		this.y = posY;
		this.type = kind;
		motion = new MotionAccumulator(1);
		status = 2;
		idleInterval = 10;
		highlighted = false;
		bounced = 0;
		frameBase = colorFrame(this.type);
		frameSaved = frameBase;
	}
                      
  

	/**
	 * Kinds 0 to 7 step down by five from 56, so kind 3 gives 41; any other kind gives 100.
	 */
	private static int colorFrame(int kind)
	{
		switch(kind)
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
		attached = other.attached;
		frameSaved = other.frameSaved;
		frameBase = other.frameBase;
		highlighted = other.highlighted;
		spriteRenderer = other.spriteRenderer;
		x = other.x;
		y = other.y;
		type = other.type;
		status = other.status;
		frameSaved = other.frameSaved;
		idleInterval = other.idleInterval;
		// A fresh accumulator gets the other's fields copied in, so moving the copy leaves the
		// original's motion untouched.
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

	final void dispose()
	{
		motion = null;
  
	}

	public final int handleEvent(int command, int x, int y, int weight)
	{
    
		switch(command)
		{
		case 3: 
			this.x = x;
			this.y = y;
			break;

	 	case 11: 
			attached = x;
			break;

		case 12: 
			return attached;

		case 13: 
			status = 14;
			// Saves the current base, which is 31 while highlighted, before update switches
			// frameBase to 9 for the breakup frames.
			frameSaved = frameBase;
			timer = x;
			frame = 0;
			GameUtil.playSound(696, false);
			break;

		case 15: 
			status = 13;
			timer = GameUtil.random(3);
			// Horizontal start velocity is -10000 plus a random amount, with no vertical delta;
			// vertical movement comes only through the setSpeed call below.
			setVelocity(-10000 + GameUtil.random(20000), 0);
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
    
		switch(status)
		{
		case 13: 
			x += motion.stepX() / 1000;
			y += motion.stepY() / 1000;
			frame = (frame + 1) % 5;
			timer--;
			// When the drift time runs out, event 13 starts the breakup with timer 0, so breakup
			// frames begin on the next tick.
			if(0 > timer)
				handleEvent(13, 0, 0, 0);
			break;

		case 14: 
			x += motion.stepX() / 1000;
			y += motion.stepY() / 1000;
			timer--;
			// Once the timer is negative, each tick advances one frame from base 9, drawing
			// indices 10 to 20; reaching frame 12 sets status -1 instead.
			if(0 > timer)
			{
				frameBase = 9;
				frame++;
				if(11 < frame)
				{
					status = -1;
					return;
				}
			}
			break;

		case 1: 
			// A set bounced flag freezes the flight; it is set on the first wall hit and only
			// event 21 changes it.
			if(0 != bounced)
				return;
			x += motion.stepX();
			y += motion.stepY();
			if(24 > x)
			{
				// Clamps to the wall, mirrors the horizontal velocity and restarts the accumulator
				// with the new delta.
				bounced = 1;
				x = 24;
				velocityX *= -1;
				setVelocity(velocityX, velocityY);
			}
			if(215 < x)
			{
				bounced = 1;
				x = 215;
				velocityX *= -1;
				setVelocity(velocityX, velocityY);
			}
			frame = (frame + 1) % 5;
			if(-25 > y)
			{
				status = -1;
				return;
			}
			break;

	   
		default:
			// Idle animation: plays a few frames, then holds frame 1 for a random interval
			idleTick = (idleTick + 1) % idleInterval;
			if(0 == idleTick)
				idleInterval = 10 + GameUtil.random(20);
			frame = idleTick;
			if(4 < idleTick)
				frame = 1;
			break;
		}
	}

	public final void render(Graphics graphics, int argX, int argY)
	{
		// argX and argY are ignored. spriteRenderer must be assigned before the first call, since
		// the position constructor leaves it null.
		spriteRenderer.drawPlain(graphics, frameBase + frame, x, y);
	}

	public final void launch(int index)
	{
		status = 1;
   
		// Scales each table entry by 7/1000 with integer division, so an entry of 500 gives 3.
		velocityX = GameUtil.cosTable[index] * 7 / 1000;
		velocityY = GameUtil.sinTable[index] * 7 / 1000;
		setVelocity(velocityX, velocityY);
	}

	private void setVelocity(int vx, int vy)
	{
   
		motion.reset();
		motion.setDelta(vx, vy);
	}

	public final void resetState()
	{
		status = 12;
		velocityX = 0;
		velocityY = 0;
		setVelocity(velocityX, velocityY);
	}
}
