/*
 * Drives one player character. A status value set through handleEvent events decides how update
 * moves it, a MotionAccumulator supplies per-tick steps that are added to positions kept in
 * thousandths of a pixel, and an AnimatedSprite loaded with level-dependent front and back sheets
 * draws it. Status 0 restarts it each tick until pendingTarget is set, and statuses 2, 3 and 4
 * move it. Event 5 moves status 2 or 5 to status 3, and status 3 to status 4.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCharacter
  extends Actor
{
  GameplayScreen2 screen;
  MotionAccumulator motion;
  AnimatedSprite sprite;
  FrameDrawer pendingTarget;
  int prevFacing;
  int targetAngle;
  
  GameCharacter(Graphics g, GameplayScreen2 screen)
  {
    this.screen = screen;
    this.targetAngle = 270;
    this.motion = new MotionAccumulator(10);
    this.status = 0;
    this.sprite = new AnimatedSprite(g, GameSave.bonusLevel);
    // Levels 0 and 1 use sheets 8 and 10, and other levels use 9 and 11; levels 0 and 2 build
    // palette 0 only, while any other level builds palette 1 and adds a palette-0 build.
    if ((GameSave.bonusLevel == 0) || (GameSave.bonusLevel == 1)) {
      this.sprite.frontSprite = new FrameDrawer(GameUtil.loadSprite(8, false));
    } else {
      this.sprite.frontSprite = new FrameDrawer(GameUtil.loadSprite(9, false));
    }
    if ((GameSave.bonusLevel == 0) || (GameSave.bonusLevel == 2))
    {
      this.sprite.frontSprite.frames.buildImages(0, 0, -1, -1);
    }
    else
    {
      this.sprite.frontSprite.frames.buildImages(1, 0, -1, -1);
      this.sprite.frontSprite.frames.buildImages(0, 0, -1, 1);
    }
    this.sprite.frontSprite.frames.clearPixelData();
    this.sprite.frontSprite.setSpanStep(30, 0, 0, true);
    if ((GameSave.bonusLevel == 0) || (GameSave.bonusLevel == 1)) {
      this.sprite.backSprite = new FrameDrawer(GameUtil.loadSprite(10, false));
    } else {
      this.sprite.backSprite = new FrameDrawer(GameUtil.loadSprite(11, false));
    }
    if ((GameSave.bonusLevel == 0) || (GameSave.bonusLevel == 2))
    {
      this.sprite.backSprite.frames.buildImages(0, 0, -1, -1);
    }
    else
    {
      this.sprite.backSprite.frames.buildImages(1, 0, -1, -1);
      this.sprite.backSprite.frames.buildImages(0, 0, -1, 1);
    }
    this.sprite.backSprite.frames.clearPixelData();
    GameUtil.releaseCaches();
  }
  
  public final void start()
  {
    this.prevFacing = 9;
    this.motion.reset();
    this.motion.setSpeed(0, 2000);
    this.motion.setFlags(1);
    this.sprite.reset();
    this.sprite.setVisible(true);
    // setAnimType runs first, so setAnimation then picks frames for pose state 16.
    this.sprite.setAnimType(16);
    this.sprite.setAnimation(16);
  }
  
  public final void dispose()
  {
    this.motion = null;
  }
  
  public final int handleEvent(int event, int x, int y, int extra)
  {
    switch (event)
    {
    case 1: 
      // Shows label text 164 for five ticks and switches to mode 4, which is drawn from the back
      // sheet.
      this.sprite.applyEffect(2);
      this.sprite.setAnimation(4);
      this.status = 5;
      break;
    case 2: 
      this.motion.reset();
      this.motion.setSpeed(0, 2000);
      this.status = 2;
      break;
    case 3: 
      this.x = x;
      this.y = y;
      break;
    case 5: 
      if (3 == this.status)
      {
        this.sprite.setAnimType(16);
        this.sprite.setAnimation(16);
        this.sprite.applyEffect(512);
        this.motion.reset();
        this.motion.setSpeed(0, 2000);
        this.motion.setFlags(1);
        this.motion.setDelta(x, y);
        GameUtil.playSound(683, false);
        // When Settings.invincible is set, the character stays in status 3 but still gets the
        // flash, the new delta and the sound.
        if (!Settings.invincible)
        {
          this.status = 4;
          if (1 == this.sprite.animState) {
            this.sprite.frameIndex = 28;
          }
          if (16 == this.sprite.animState) {
            this.sprite.frameIndex = 28;
          }
          this.sprite.frontSprite.setCell(this.sprite.frameIndex, false);
        }
      }
      else if ((2 == this.status) || (5 == this.status))
      {
        this.sprite.setAnimType(16);
        this.sprite.setAnimation(16);
        this.motion.reset();
        this.motion.setSpeed(0, 2000);
        this.motion.setFlags(1);
        this.motion.setDelta(x, y);
        this.status = 3;
        GameUtil.playSound(683, false);
      }
      break;
    case 6: 
      // x is an angle, and the sprite's angle is set 180 degrees from it. When x is nonzero, a
      // negative y turns the sprite to pose state 1 with facing 0, and any other y turns it to
      // state 16 with facing 9.
      this.targetAngle = (x + 180);
      this.prevFacing = 9;
      if (0 != x) {
        if (0 > y)
        {
          this.prevFacing = 0;
          this.sprite.setAnimType(1);
        }
        else
        {
          this.sprite.setAnimType(16);
        }
      }
      break;
    }
    return 0;
  }
  
  public final void update()
  {
    switch (this.status)
    {
    case 0: 
      start();
      if (null != this.pendingTarget)
      {
        this.motion.reset();
        this.motion.setSpeed(0, 2000);
        this.status = 2;
      }
      break;
    case 2: 
      // While the screen is in state 1009, only vertical motion applies.
      if (this.screen.state != 1009) {
        this.x += this.motion.stepX();
      }
      this.y += this.motion.stepY();
      break;
    case 3: 
      this.x += this.motion.stepX();
      this.y += this.motion.stepY();
      this.prevFacing = computeFacing();
      break;
    case 4: 
      this.x += this.motion.stepX();
      this.y += this.motion.stepY();
      this.prevFacing = computeFacing();
    }
    this.screenX = this.x;this.screenY = this.y;
  }
  
  // Positions are kept in thousandths of a pixel.
  public final void render(Graphics g, int offsetX, int offsetY)
  {
    // moveWithAngle also clears the shared seen flags, so sprites rendered after this one in the
    // same frame with moveToKeepingSeen share those flags.
    this.sprite.moveWithAngle(this.targetAngle, this.x / 1000, this.y / 1000);
    this.sprite.render(g, offsetX / 1000, offsetY / 1000);
    this.sprite.frontSprite.advanceFrame(this.sprite.frameIndex);
  }
  
  private int computeFacing()
  {
    // Facing follows the sign of horizontal motion: 0 when moving left, 9 when moving right,
    // unchanged when still.
    if (0 > this.motion.accumX) {
      return 0;
    }
    if (0 < this.motion.accumX) {
      return 9;
    }
    return this.prevFacing;
  }
  
  public final void fireBoost()
  {
    // Mode 256 draws no body, only the trail, particles and overlays.
    this.sprite.setAnimation(256);
  }
  
  public final void startBrake()
  {
    // Flags 4 and 16 show texts 166 and 163 for 20 ticks.
    this.sprite.applyFlag(4, 20);
  }
  
  public final void startJump()
  {
    this.sprite.applyFlag(16, 20);
  }
  
  public final void applyCommand(int flag, int duration)
  {
    this.sprite.applyFlag(flag, duration);
  }
}
