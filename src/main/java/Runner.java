/*
 * Runner is the player actor at x 45, with status 0 for running, 1 for jumping and 2 for holding.
 * jump starts a parabolic arc, and update recomputes its height each tick from elapsed time,
 * starting speed and gravity 3, returning to running or holding on landing. A FrameDrawer chosen
 * and built by GameSave.bonusLevel draws one cell per state, while anim carries flag effects.
 * Every third coin starts a 20-tick spark.
 */
import javax.microedition.lcdui.Graphics;

public final class Runner extends Actor {
	
	AnimatedSprite anim;
	int jumpHeight, jumpOffset, jumpPower, jumpSpeed, gravity, time;
	FrameDrawer sprites;
	int state;
	boolean paused = false;
	boolean held = false;
	int coinCount;
	int sparkTimer;

	public Runner(Graphics pCanvas)
	{
		anim = new AnimatedSprite(pCanvas, GameSave.bonusLevel);

		// Bonus levels other than 0 and 1 use sheet 20.
		if (GameSave.bonusLevel != 0 && GameSave.bonusLevel != 1)
			sprites = new FrameDrawer(GameUtil.loadSprite(20, true));
		else
			sprites = new FrameDrawer(GameUtil.loadSprite(19, true));

		if (GameSave.bonusLevel != 0 && GameSave.bonusLevel != 2)
		{
			sprites.frames.buildImages(2, 0, -1, -1);
			sprites.frames.buildImages(0, 0, -1, 2);
		}
		else
			sprites.frames.buildImages(0, 0, -1, -1);

		sprites.frames.clearPixelData();
		
		state = 1;
		sprites.setCell(1, true);
	
		reset();
	}
	
	public final void dispose() {
		anim = null;
	}
	
	public final int handleEvent(int msg, int x, int y, int param) {
		switch (msg) {
		case 3:
			this.x = x;
			this.y = y;
			break;
		}
		return 0;
	}
	
	public final void update() {
		if (status == 1) {
			time++;
			// the stored jump power shrinks by 3 each tick while airborne
			if (jumpPower < -3) {
				jumpPower += 3;
			}
			// Upward speed is capped at -20, however much power has stacked up.
			if (jumpSpeed < -20)
			{
				jumpSpeed = -20;
			}
			// Negative heights are upward because screenY adds them to 255; with speed -20 the
			// height is -7 at tick 13 and 14 at tick 14, which lands.
			jumpHeight = jumpSpeed * time + gravity * time * time / 2;
			if (!paused) {
				if (jumpHeight < 0 && state == 2 && sprites.isLastFrame(state))
					setState(3, true);
				
				if (jumpHeight >= 0 && state != 1)
					setState(1, true);
			}
			
			// landing
			if ((jumpHeight + jumpOffset > 0) && (!paused || held))
			{
				// Landing happens once the combined height drops below ground; while paused and
				// not held, the runner stays airborne.
				jumpOffset = 0;
				jumpHeight = 0;
				
				if (!paused)
				{
					status = 0;
					setState(1, true);
				}
				
				if (held)
					status = 2;
			}
			
			if (held && state != 5)
				setState(5, true);	
		} else if (status == 0) {
			// running
			jumpPower = 0;
			jumpHeight = 0;
			jumpOffset = 0;
			if (state != 1 && (!paused || held))
				setState(1, true);
		} else if (status == 2) {
			jumpPower = 0;
			jumpHeight = 0;
			jumpOffset = 0;
			if (state != 5)
				setState(5, true);
		}
		screenY = 255 + jumpHeight + jumpOffset;
		
		// Three coins reset the count and start a 20-tick spark.
		if (coinCount >= 3) {
			sparkTimer = 20;
			coinCount = 0;
		}
		
		// The shared combo bonus decays by one each tick.
		if (GameScreen4.comboBonus > 0)
			GameScreen4.comboBonus--;
	}
	
	public final void setState(int newState, boolean play)
	{
		state = newState;
		sprites.setCell(state, play);
	}
	
	public final void render(Graphics pCanvas, int camX, int camY) {
		// anim is placed in world coordinates by adding camX back.
		anim.moveTo(screenX + camX, screenY);
		sprites.drawAnchoredFrame(pCanvas, state, screenX, screenY - camY, 20);
		sprites.advanceFrame(state);
		anim.drawHitLabel(pCanvas, camX, camY);

		// The spark animation frame runs from 0 to 19 as sparkTimer counts down.
		if (sparkTimer > 0)
		{
			((GameplayScreen)GameView.activeScreen).itemSprites.drawAnimatedAt(pCanvas, 4, 20 - sparkTimer, screenX + 40, screenY - camY - 10);
			sparkTimer--;
		}
	}
	
	public final void jump(int power) {
		// The current height is folded into the offset, so a mid-air jump starts a new arc from
		// the current altitude, and power accumulates.
		jumpOffset += jumpHeight;
		jumpPower += power;
		time = 0;
		gravity = 3;
		jumpSpeed = jumpPower;
		status = 1;
	
		if (!paused && state != 2)
			setState(2, false);
	}
	
	public final void applyFlag(int flag, int duration)
	{
		anim.applyFlag(flag, duration);
	}

	public final void setBright()
	{
		anim.actionMode = 256;
	}

	public final void flash() {
		anim.applyFlag(256, 20);
	}
	
	public final void dim() {
		anim.applyFlag(16, 20);
	}
	
	/**
	 * Also clears the shared combo bonus, so a reset affects GameScreen4 state.
	 */
	public final void reset() {
		status = 0;
		screenX = x = 45;
		screenY = y = 255;
		anim.reset();
		anim.setVisible(true);
		anim.setAnimType(16);
		anim.setAnimation(0x08);
		paused = false;
		setState(1, true);
		coinCount = 0;
		sparkTimer = 0;
		GameScreen4.comboBonus = 0;
	}
}
