/*
 * Drives the bonus-level runner. update moves it right at a fixed speed and, while airborne, along
 * a parabolic jump arc; setBaseY lands it on ground the caller supplies. render picks the death,
 * fall or running animation from status. jump allows two jumps before landing, and the sprite set
 * and palette come from GameSave.bonusLevel.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor
{
	public int jumpCount;
	
	int jumpHeight;

	int jumpSpeed;

	int gravity;

	int airTime;

	int speedBoost;

	boolean deathByFall;
	
	AnimatedSprite sprite;
	
	public Player2(Graphics g)
	{
		this.sprite = new AnimatedSprite(g, GameSave.bonusLevel);
		
		// Levels 0 and 1 use sprite 24 and the rest sprite 25; levels 0 and 2 build with palette 0
		// and the others with 2, matching the palette render sets.
		if (GameSave.bonusLevel == 0 || GameSave.bonusLevel == 1)
		{
			this.sprite.frontSprite = new FrameDrawer(GameUtil.loadSprite(24, false));
		}
		else 
		{
			this.sprite.frontSprite = new FrameDrawer(GameUtil.loadSprite(25, false));
		}		
		
		
		if (GameSave.bonusLevel == 0 || GameSave.bonusLevel == 2)
		{
			this.sprite.frontSprite.buildImages(0, 0, -1);
		}
		else
		{
			this.sprite.frontSprite.buildImages(2, 0, -1);
		}
		
		this.sprite.frontSprite.setSpanStep(24, 0, 0, true);
		this.sprite.frontSprite.frames.clearPixelData();

		this.reset();
	}

	public final void reset()
	{
		this.sprite.reset();
		this.sprite.setVisible(false);
		this.sprite.setShadowVisible(true);
		this.sprite.setTrailLength(6);
		this.sprite.setAnimType(16);
		this.sprite.setAnimation(2);
		this.deathByFall = false;
		this.speedBoost = 0;
		this.jumpCount = 0;
		this.jumpHeight = 0;
		this.status = 1;
		this.screenX = 60;
		this.x = 60;
		this.screenY = 160;
		this.y = 160;	
	}

	public final void dispose()
	{
		this.sprite = null;
	}

	public final int getState()
	{
		return this.status;
	}

	public final int handleEvent(int msg, int a, int b,
			int c)
	{
		return 0;
	}

	public final void update()
	{
		// Horizontal speed is 12 plus the level boost per frame, in every status.
		this.x += 12 + this.speedBoost;
		switch (this.status)
		{
		case 2:
			++this.airTime;
			// Height follows v*t + g*t*t/2 with g of 4; for a power of -20 the offset is -18 at t
			// 1 and -50 at t 5, the peak, before it falls back.
			this.jumpHeight = this.jumpSpeed * this.airTime + this.gravity * this.airTime * this.airTime / 2;
			break;
		default:
			break;
		}
		screenX = this.x;
		screenY = this.y + this.jumpHeight;
	}

	public final void render(Graphics g, int camX, int camY)
	{
	
		this.sprite.moveTo(x, screenY);
		
		if (GameSave.bonusLevel == 0 || GameSave.bonusLevel == 2)
		{
			this.sprite.frontSprite.setPalette(0);
		}
		else
		{
			this.sprite.frontSprite.setPalette(2);
		}
		
		if (this.status == 4)
		{
			this.sprite.frontSprite.drawFrameAt(g, 15, x - camX, screenY - camY);
			this.sprite.frontSprite.advanceFrame(15);
		}
		else if (this.status == 3)
		{
			if (this.deathByFall)
			{
				this.sprite.frontSprite.drawFrameAt(g, 13, x - camX, screenY - camY);
				this.sprite.frontSprite.advanceFrame(13);
			}
			else
			{
				this.sprite.frontSprite.drawFrameAt(g, 12, x - camX, screenY - camY);
				this.sprite.frontSprite.advanceFrame(12);
			}
		}
		else
		{
			this.sprite.render(g, camX, camY);
			if (this.status == 1)
			{
				this.sprite.frontSprite.advanceFrame(3);
			}
			else if (this.status == 2)
			{
				this.sprite.frontSprite.advanceFrame(4);
			}
		}
	}

	public final void jump(int power)
	{
		// At most two jumps between landings; a second jump rebases y on the current screen height
		// so the new arc starts in mid-air.
		if (1 < this.jumpCount)
		{
			return;
		}
		if (0 < this.jumpCount)
		{
			this.y = this.screenY;
		}

		GameUtil.playSound(683, false);
		this.airTime = 0;
		this.gravity = 4;
		this.jumpSpeed = power;
		this.status = 2;
		++this.jumpCount;
		this.sprite.setAnimation(16);
		this.sprite.setShadowVisible(false);
	}

	public final void setBaseY(int y)
	{
		// A landing only counts after 2 frames in the air, so ground contact right after take-off
		// does not cancel the jump; the height offset is cleared either way.
		if (2 == this.status && 2 < this.airTime)
		{
			this.airTime = 0;
			this.jumpCount = 0;
			this.status = 1;
			this.sprite.setAnimation(2);
			this.sprite.setShadowVisible(true);
		}
		this.jumpHeight = 0;
		this.y = y;
		this.screenY = y;
	}
	
	public final void triggerGameOver()
	{
		System.out.println("setGameOver");
		this.status = 3;
		this.jumpHeight = 0;
	}
	
	public final void startDeathAnim()
	{
		this.status = 4;
		this.jumpHeight = 0;
		this.sprite.frontSprite.setCell(15, false);
	}
	
	public final void setDeathAnim(boolean deathAnim)
	{
		System.out.println(new StringBuffer().append("setDeathAnim, deathByFall = ").append(deathAnim).toString());
		this.deathByFall = deathAnim;
		if (this.deathByFall)
		{
			this.sprite.frontSprite.setCell(13, false);
		}
		else
		{
			this.sprite.frontSprite.setCell(12, false);
		}
	}

	public final void applyFlag(int flag, int duration)
	{
		this.sprite.applyFlag(flag, duration);
	}

	public final void showHitEffect()
	{
		this.sprite.applyFlag(16, 20);
	}

	public final void showBoostEffect()
	{
		this.sprite.applyFlag(1024, 20);
	}

	public final void setLevelTier(int power)
	{
		// Added to the base speed of 12 in every update.
		this.speedBoost = power;
	}
	
	
}
