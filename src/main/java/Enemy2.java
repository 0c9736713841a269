/*
 * Enemy2 enters at x 280 and waits out its delay in status 0. In status 1 it moves along an angle
 * looked up in GameUtil's cosine and sine tables, and its speed grows by accel at intervals. kind
 * chooses the heading: one of three fixed angles, a back-and-forth sweep, or aiming at the target
 * set by message 16. Near the target the sprite advances through frames 8 to 12. Status 2 flies
 * off diagonally up and right, and leaving the screen on either side sets status -1.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy2 extends Actor 
{
	int kind;
	int targetX, targetY;
	int speed, accel;
	int angle, angleStep;
	int timer;
	FrameDrawer sprite;
	int frame;
	int delay;

	public Enemy2(int posY, int kind, int speed, int accel, int delay)
	{
		this.x = 280;
		this.y = posY;
		
		screenX = x;
		screenY = this.y;
		
		this.kind = kind;
		this.speed = speed;
		this.accel = accel;
		
		angle = 180;
		timer = 0;
		angleStep = 10;
		this.delay = delay;
		status = 0;
	}
	
	public final void dispose() {}
	
	public final void setSprite(FrameDrawer sprite, int frm) {
		this.sprite = sprite;
		frame = frm;
		this.sprite.setCell(frame, true);
	}
	
	/**
	 * Message 3 moves the enemy and message 16 stores the point that kind 4 aims at; every message
	 * returns 0.
	 */
	public final int handleEvent(int msg, int x, int y, int param) {
		switch (msg) {
		case 3:
			this.x = x;
			this.y = y;
			break;

		case 16:
			targetX = x;
			targetY = y;
			break;
		}
		return 0;
	}
	
	public final void update() {
		switch (status) {
		case 1:
			timer++;
		        
				// The timer resets only after passing 6, so speed rises by accel once every 7
				// ticks.
				if (6 < timer) {
				    timer = 0;
					speed += accel;
				}
			
				switch (kind)
		        {
		            case 0:
		                angle = 180;
		                break;
		            case 1:
		                angle = 200;
		                break;
		            case 2:
		                angle = 160;
		                break;
		            case 3:
		                // Starting at 180 with a step of 10, the angle climbs to 250, turns back,
		                // falls to 110 and turns again, so the sweep covers 110 to 250.
		                if (angle > 240)
		                    angleStep = -10;

		                if (angle < 120)
		                    angleStep = 10;
		                    
		                angle += angleStep;
		                break;
		            case 4:
		                // Aiming happens only while the target is to the left, and the angle is
		                // clamped to 150..210.
		                if (targetX < x)
		                {
		                    angle = GameUtil.angleBetween(x, y, targetX, targetY);
		                    if (210 < angle)
		                        angle = 210;
		                    if (150 > angle)
		                        angle = 150;
		                }
		                break;
		        }
		    
		    // This is true whenever the enemy is less than 80 px right of the target, including
		    // any point left of it.
		    if (screenX - targetX < 80 && frame == 8)
		    {
		        frame = 9;
		        sprite.setCell(frame, true);
		    }
		    
		    if (screenX - targetX < 80 && frame == 10)
		    {
		        frame = 11;
		        sprite.setCell(frame, false);
		    }
		    
		    if (sprite.isLastFrame(11) && frame == 11)
		    {
		        frame = 12;
		        sprite.setCell(frame, false);
		    }
		    
			// The product is taken before dividing by 1000 so integer division does not cut the
			// table value to zero first.
			x += GameUtil.cosTable[angle] * speed / 1000;
			y += GameUtil.sinTable[angle] * speed / 1000;
    
			screenX = x;
			screenY = y;
			
			sprite.advanceFrame(frame);
			
			if (screenX < -100)
			    status = -1;
			break;
        case 2:
        	x += 30;
        	y -= 30;
        	
        	screenX = x;
			screenY = y;
			
			if (screenX > 240)
				status = -1;
			
			sprite.advanceFrame(frame);
        	break;
        case 0:
            delay--;
            if (0 > delay)
            	status = 1;
        	break;
		}
	}
	
	public final void render(Graphics pCanvas, int camX, int camY) {
		if (0 == status) {
		    return;
		}
		// Only camY is subtracted, so the horizontal position ignores the camera.
		sprite.drawAnchoredFrame(pCanvas, frame, screenX, screenY - camY, 20);
	}
	
	public final boolean hitTest(int px, int py) {
		// The probe point is moved 7 px up; 900 is 30 squared, a 30 px hit radius.
		py -= 7;
		
		if (0 == status) {
		    return false;
		}
		if (900 > distanceSq(screenX, screenY, px, py)) {
		    return true;
		}
		return false;
	}
	
	private static int distanceSq(int x1, int y1, int x2, int y2) {
		int sum = 0;
		x2 -= x1;
		sum += (x2 * x2);
		// x2 is reused as scratch space for the y difference.
		x2 = y2 - y1;
		sum += (x2 * x2);
		return sum;
 	}
}
