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
		this.posX = 280;
		this.posY = posY;
		
		screenX = posX;
		screenY = this.posY;
		
		this.kind = kind;
		this.speed = speed;
		this.accel = accel;
		
		angle = 180;
		timer = 0;
		angleStep = 10;
		this.delay = delay;
		mode = 0;
	}
	
	public final void dispose() {}
	
	public final void setSprite(FrameDrawer sprite, int frm) {
		this.sprite = sprite;
		frame = frm;
		this.sprite.setCell(frame, true);
	}
	
	public final int onMessage(int msg, int x, int y, int param) {
		switch (msg) {
		case 3:
			posX = x;
			posY = y;
			break;

		case 16:
			targetX = x;
			targetY = y;
			break;
		}
		return 0;
	}
	
	public final void update() {
		switch (mode) {
		case 1:
			timer++;
		        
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
		                if (angle > 240)
		                    angleStep = -10;

		                if (angle < 120)
		                    angleStep = 10;
		                    
		                angle += angleStep;
		                break;
		            case 4:
		                if (targetX < posX)
		                {
		                    angle = GameUtil.angleBetween(posX, posY, targetX, targetY);
		                    if (210 < angle)
		                        angle = 210;
		                    if (150 > angle)
		                        angle = 150;
		                }
		                break;
		        }
		    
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
		    
		    if (sprite.isVisible(11) && frame == 11)
		    {
		        frame = 12;
		        sprite.setCell(frame, false);
		    }
		    
			posX += GameUtil.cosTable[angle] * speed / 1000;
			posY += GameUtil.sinTable[angle] * speed / 1000;
    
			screenX = posX;
			screenY = posY;
			
			sprite.loadFrame(frame);
			
			if (screenX < -100)
			    mode = -1;
			break;
        case 2:
        	posX += 30;
        	posY -= 30;
        	
        	screenX = posX;
			screenY = posY;
			
			if (screenX > 240)
				mode = -1;
			
			sprite.loadFrame(frame);
        	break;
        case 0:
            delay--;
            if (0 > delay)
            	mode = 1;
        	break;
		}
	}
	
	public final void render(Graphics pCanvas, int camX, int camY) {
		if (0 == mode) {
		    return;
		}
		sprite.drawAnchoredFrame(pCanvas, frame, screenX, screenY - camY, 20);
	}
	
	public final boolean hitTest(int an_X, int an_Y) {
		an_Y -= 7;
		
		if (0 == mode) {
		    return false;
		}
		if (900 > distanceSq(screenX, screenY, an_X, an_Y)) {
		    return true;
		}
		if (900 > distanceSq(screenX, screenY, an_X, an_Y)) {
		    return true;
		}
		return false;
	}
	
	private static int distanceSq(int x1, int y1, int x2, int y2) {
		int d1 = 0;
		x2 -= x1;
		d1 += (x2 * x2);
		x2 = y2 - y1;
		d1 += (x2 * x2);
		return d1;
 	}
}
