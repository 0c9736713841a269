/*
 * Keeps one on-screen character's position, a short trail of its past positions and up to four
 * timed overlays, and draws them with three per-instance sheets plus one static sheet that every
 * instance shares. Callers pick a pose with setAnimation and setAnimType and start overlays with
 * applyFlag or applyEffect. Then, each frame, they call one of the move or angle methods, which
 * record the trail and tick the timers, before render. The static seen flags are shared as well:
 * clearSeen, run by moveTo and moveWithAngle, lets each shared burst or flash frame advance only
 * once until the next clear.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
  extends GameUtil
{
  Graphics graphics;
  Particle[] particles;
  FrameDrawer backSprite;
  FrameDrawer frontSprite;
  FrameDrawer extraSprite;
  FrameDrawer shadowSprite;
  /**
   * The first instance's initialize creates this and later instances reuse it; dispose releases it
   * and sets it to null, so the next instance to initialize loads it again.
   */
  static FrameDrawer sharedSprites;
  /**
   * Per-frame marks set by tickEffects; clearSeen resets both arrays together.
   */
  static boolean[] spriteSeen = new boolean[30];
  static boolean[] backgroundSeen = new boolean[8];
  int animState;
  int targetX;
  int targetY;
  int angle;
  /**
   * Holds -1 or one single-bit mode value, so passing it back to setAnimation selects the same
   * branch again.
   */
  int actionMode;
  int frameIndex;
  int effectType;
  int effectTimer;
  int effectFrame;
  int burstType;
  int burstTimer;
  int burstFrame;
  int flashType;
  int flashTimer;
  int flashFrame;
  int hitType;
  int hitTimer;
  int hitTextId;
  /**
   * Number of moves between trail snapshots; it must be positive, because pushTrail takes the
   * counter modulo it.
   */
  int trailLength;
  int trailCounter;
  boolean visible;
  boolean shadowVisible;
  /**
   * Size of the trail arrays, fixed at construction.
   */
  int trailCapacity;
  int[] trailX;
  int[] trailY;
  int flashX;
  int flashY;
  public static boolean preloaded = false;
  
  public AnimatedSprite(Graphics g, int variant, int capacity)
  {
    this.graphics = g;
    initialize(variant, capacity);
  }
  
  public AnimatedSprite(Graphics g, int variant)
  {
    this.graphics = g;
    // Uses a default trail capacity of 3.
    initialize(variant, 3);
  }
  
  private void initialize(int variant, int capacity)
  {
    // Starts in pose state 16, off-screen at (-100,-100), at angle 270 and in mode 1; the trail
    // arrays must be allocated before reset, which writes into them.
    this.animState = 16;
    this.targetX = -100;this.targetY = -100;
    this.angle = 270;
    this.actionMode = 1;
    this.effectTimer = 0;
    this.trailCounter = 0;
    this.visible = true;
    this.shadowVisible = false;
    this.trailCapacity = capacity;
    this.trailLength = 2;
    if (null == sharedSprites)
    {
      sharedSprites = new FrameDrawer(GameUtil.loadSprite(1, true));
      sharedSprites.setSpanStep(9, 0, 0, true);
    }
    this.particles = new Particle[4];
    for (int i = 0; i < 4; i++)
    {
      this.particles[i] = new Particle(sharedSprites);
    }
    this.trailX = new int[this.trailCapacity];
    this.trailY = new int[this.trailCapacity];
    reset();
  }
  
  public final void dispose()
  {
    this.trailX = null;this.trailY = null;
    if (null != sharedSprites)
    {
      sharedSprites.dispose();
      sharedSprites = null;
    }
    if (null != this.backSprite)
    {
      this.backSprite.dispose();
      this.backSprite = null;
    }
    if (null != this.frontSprite)
    {
      this.frontSprite.dispose();
      this.frontSprite = null;
    }
    if (this.shadowSprite != null)
    {
      this.shadowSprite.dispose();
      this.shadowSprite = null;
    }
    if (this.extraSprite != null)
    {
      this.extraSprite.dispose();
      this.extraSprite = null;
    }
    this.particles = null;
  }
  
  public final void loadFrames(int type)
  {
    // Bit 0x20 is tested first, so a value such as 0xA0 loads sheet 40, and only exactly 128
    // reaches the second branch; any other value leaves the drawers unchanged.
    if ((type & 0x20) == 32)
    {
      BSprite image = GameUtil.loadSprite(40, false);
      image.buildImages(GameSave.bonusLevel % 2, 0, -1, -1);
      image.clearPixelData();
      this.backSprite = new FrameDrawer(image);
    }
    else if (type == 128)
    {
      // Example: bonus level 3 gives firstSheet 0, so sheet 3 (or 29 when preloaded) is built with
      // palette 3 % 2 = 1.
      int firstSheet = GameSave.bonusLevel < 2 ? 1 : 0;
      BSprite image = null;
      if (firstSheet != 0) {
        image = GameUtil.loadSprite(preloaded ? 28 : 2, false);
      } else {
        image = GameUtil.loadSprite(preloaded ? 29 : 3, false);
      }
      image.buildImages(GameSave.bonusLevel % 2, 0, -1, -1);
      this.backSprite = new FrameDrawer(image);
      this.extraSprite = null;
      if (preloaded) {
        this.extraSprite = new FrameDrawer(GameUtil.loadSprite(30, true));
      }
    }
  }
  
  public final void copyFrom(AnimatedSprite other)
  {
    // Points at the other instance's drawer objects rather than loading new ones.
    this.frontSprite = other.frontSprite;
    this.backSprite = other.backSprite;
  }
  
  public static void clearSeen()
  {
    for (int i = 0; i < 29; i++) {
      spriteSeen[i] = false;
    }
    for (int i = 0; i < 7; i++) {
      backgroundSeen[i] = false;
    }
  }
  
  private void pushTrail(int x, int y)
  {
    // Only every trailLength-th call records a snapshot; with the default length of 2 the counter
    // alternates 1, 0. On a snapshot the trail shifts one slot toward its end, dropping the oldest
    // point, and index 0 gets the position being left, while a particle is spawned. The new
    // position is stored only afterwards, so the trail always lags behind the sprite.
    this.trailCounter = ((this.trailCounter + 1) % this.trailLength);
    if (0 == this.trailCounter)
    {
      spawnParticle();
      for (int i = this.trailCapacity - 1; i > 0; i--)
      {
        this.trailX[i] = this.trailX[(i - 1)];
        this.trailY[i] = this.trailY[(i - 1)];
      }
      this.trailX[0] = this.targetX;
      this.trailY[0] = this.targetY;
    }
    this.targetX = x;this.targetY = y;
  }
  
  public final void moveWithAngle(int newAngle, int x, int y)
  {
    // Clearing here lets the first sprite moved in a frame reset the shared flags;
    // moveToKeepingSeen and setAngleAndPush skip this, so later sprites in the same pass do not
    // advance a shared frame a second time.
    clearSeen();
    this.angle = newAngle;
    pushTrail(x, y);
    tickEffects();
  }
  
  public final void moveTo(int x, int y)
  {
    clearSeen();
    pushTrail(x, y);
    tickEffects();
  }
  
  public final void moveToKeepingSeen(int x, int y)
  {
    pushTrail(x, y);
    tickEffects();
  }
  
  public final void setAngleAndPush(int newAngle, int x, int y)
  {
    this.angle = newAngle;
    pushTrail(x, y);
    tickEffects();
  }
  
  public final void setAngle(int newAngle)
  {
    this.angle = newAngle;
    tickEffects();
  }
  
  public final void tickEffects()
  {
    // In the modes drawn from backSprite (4, 32, 64, 128) and in mode 256, which draws no body,
    // pose frames are not marked.
    if ((32 != this.actionMode) && (128 != this.actionMode) && (4 != this.actionMode) && (64 != this.actionMode) && (256 != this.actionMode))
    {
      if (0 != this.effectType)
      {
        if (false == spriteSeen[this.effectFrame]) {
          spriteSeen[this.effectFrame] = true;
        }
        // The timer counts down before the check, so a duration of 5 keeps the overlay for six
        // ticks: it runs from 5 to 0, and -1 clears it.
        this.effectTimer -= 1;
        if (0 > this.effectTimer) {
          this.effectType = 0;
        }
      }
      else if (false == spriteSeen[this.frameIndex])
      {
        spriteSeen[this.frameIndex] = true;
      }
    }
    if (0 != this.hitType)
    {
      this.hitTimer -= 1;
      if (0 > this.hitTimer) {
        this.hitType = 0;
      }
    }
    if (0 != this.burstType)
    {
      // The shared sheet's frame advances only the first time any instance reaches it since the
      // last clearSeen.
      if (false == backgroundSeen[this.burstFrame])
      {
        backgroundSeen[this.burstFrame] = true;
        sharedSprites.advanceFrame(this.burstFrame);
      }
      this.burstTimer -= 1;
      if (0 > this.burstTimer) {
        this.burstType = 0;
      }
    }
    if (0 != this.flashType)
    {
      if (false == backgroundSeen[this.flashFrame])
      {
        backgroundSeen[this.flashFrame] = true;
        sharedSprites.advanceFrame(this.flashFrame);
      }
      this.flashTimer -= 1;
      if (0 > this.flashTimer) {
        this.flashType = 0;
      }
    }
    updateParticles();
  }
  
  public final void render(Graphics g, int offsetX, int offsetY)
  {
    drawTrail(g, offsetX, offsetY);
    drawHitLabel(g, offsetX, offsetY);
  }
  
  private void drawTrail(Graphics g, int offsetX, int offsetY)
  {
    if (true == this.visible)
    {
      int i = 0;
      // Draws from the oldest slot down to index 0 so that newer points land on top; slot j uses
      // shared frame 3 + min(j, 2), so slots 0, 1 and 2-onward use frames 3, 4 and 5.
      for (int j = this.trailCapacity - 1; j >= 0; j--)
      {
        i = j;
        if (2 < i) {
          i = 2;
        }
        sharedSprites.drawWithAnchor(g, 3 + i, this.trailX[j] - offsetX, this.trailY[j] - offsetY, 20);
      }
    }
    if (true == this.shadowVisible) {
      drawParticles(g, offsetX, offsetY);
    }
    // Mode -1 draws no body; the burst and flash below still draw.
    if (0 <= this.actionMode) {
      if ((4 == this.actionMode) || (64 == this.actionMode))
      {
        // Picks one of 20 facing cells 18 degrees apart: angle 270 gives (270 + 171) % 360 / 18 =
        // 81 / 18 = 4, so the cell is frameIndex + 4.
        this.backSprite.drawWithAnchor(g, this.frameIndex + (this.angle + 180 - 9) % 360 / 18, this.targetX - offsetX, this.targetY - offsetY, 20);
      }
      else if ((32 == this.actionMode) || (128 == this.actionMode))
      {
        // In these modes the angle is added to frameIndex directly; the extra sheet is drawn
        // underneath only while the active screen, which must be a SlingshotScreen here, is in
        // phase 0.
        if ((this.extraSprite != null) && (((SlingshotScreen)GameView.activeScreen).phase == 0)) {
          this.extraSprite.drawWithAnchor(g, this.frameIndex + this.angle, this.targetX - offsetX, this.targetY - offsetY, 20);
        }
        // The bonus palette is set only for this draw and reset to 0 afterwards, which leaves the
        // sheet on its default palette for other draws.
        this.backSprite.setPalette(GameSave.bonusLevel % 2);
        if (GameScreen4.comboBonus > 0) {
          ((GameScreen4)GameView.activeScreen).paintCounter(this.targetX - offsetX, this.targetY - offsetY);
        }
        this.backSprite.drawWithAnchor(g, this.frameIndex + this.angle, this.targetX - offsetX, this.targetY - offsetY, 20);
        this.backSprite.setPalette(0);
      }
      else if (256 != this.actionMode) {
        // Mode 256 draws no body; the other modes show the effect frame while an effect is active.
        if (0 != this.effectType) {
          this.frontSprite.drawAnchoredFrame(g, this.effectFrame, this.targetX - offsetX, this.targetY - offsetY, 20);
        } else {
          this.frontSprite.drawAnchoredFrame(g, this.frameIndex, this.targetX - offsetX, this.targetY - offsetY, 20);
        }
      }
    }
    if (0 != this.burstType) {
      sharedSprites.drawAnchoredFrame(g, this.burstFrame, this.targetX - offsetX, this.targetY - offsetY, 20);
    }
    if (0 != this.flashType) {
      // The flash is drawn at the point saved when it was applied, not at the current position.
      sharedSprites.drawAnchoredFrame(g, this.flashFrame, this.flashX - offsetX, this.flashY - offsetY, 20);
    }
  }
  
  public final void drawHitLabel(Graphics g, int offsetX, int offsetY)
  {
    if (this.hitType != 0)
    {
      String str = GameUtil.getText(this.hitTextId);
      // lift alternates between 0 and 1 with the timer, so the text moves 3 pixels up and down
      // each tick.
      int lift = this.hitTimer % 2;
      int halfWidth = GameUtil.font.measureString(str) >> 1;
      int shift = 0;
      // keep the label inside the 240 pixel wide screen
      if (this.targetX - offsetX - halfWidth < 0) {
        // Example: a target at screen x 10 with a half width of 30 puts the left edge at -20, so
        // shift is 20.
        shift = (this.targetX - offsetX - halfWidth) * -1;
      } else if (this.targetX - offsetX - halfWidth + GameUtil.font.measureString(str) > 240) {
        shift = (this.targetX - offsetX - halfWidth + GameUtil.font.measureString(str) - 240) * -1;
      }
      // each '^'-separated part is drawn with an alternating vertical offset
      int split;
      // Searching from index 1 skips the '^' that starts every remainder; "AB^CD" draws "AB", then
      // draws "^CD" further right by the width of "AB" and at the other lift.
      while ((split = str.indexOf('^', 1)) > -1)
      {
        GameUtil.font.drawText(g, str.substring(0, split), this.targetX - offsetX - halfWidth + shift, this.targetY - offsetY - 40 - lift * 3, 20);
        lift = (lift + 1) % 2;
        shift += GameUtil.font.measureString(str.substring(0, split));
        str = str.substring(split);
      }
      GameUtil.font.drawText(g, str, this.targetX - offsetX - halfWidth + shift, this.targetY - offsetY - 40 - lift * 3, 20);
    }
  }
  
  public final void setAnimation(int mode)
  {
    // Mode bits are tested in a fixed order and only the first match applies, so 0x12 selects mode
    // 2. Frames are set only for pose states 1 and 16; any other state keeps the previous
    // frameIndex. Modes -1, 1, 2, 8 and 16 call applyAllEffects, so active overlays recompute
    // their frames from the new frameIndex; the other modes do not.
    if (-1 == mode)
    {
      this.actionMode = -1;
      applyAllEffects();
    }
    else if (0 != (0x2 & mode))
    {
      this.actionMode = 2;
      if (GameSave.nextScreen == 1)
      {
        if (1 == this.animState) {
          this.frameIndex = 3;
        }
        if (16 == this.animState) {
          this.frameIndex = 3;
        }
      }
      else
      {
        if (1 == this.animState) {
          this.frameIndex = 0;
        }
        if (16 == this.animState) {
          this.frameIndex = 3;
        }
      }
      // frontSprite must be set before mode 2 is chosen.
      this.frontSprite.setCell(this.frameIndex, true);
      applyAllEffects();
    }
    else if (0 != (0x1 & mode))
    {
      this.actionMode = 1;
      if (GameSave.nextScreen == 9)
      {
        if (1 == this.animState) {
          this.frameIndex = 1;
        }
        if (16 == this.animState) {
          this.frameIndex = 2;
        }
      }
      else
      {
        if (1 == this.animState) {
          this.frameIndex = 6;
        }
        if (16 == this.animState) {
          this.frameIndex = 9;
        }
      }
      applyAllEffects();
    }
    else if (0 != (0x2 & mode))
    {
      this.actionMode = 2;
      if (1 == this.animState) {
        this.frameIndex = 0;
      }
      if (16 == this.animState) {
        this.frameIndex = 3;
      }
      this.frontSprite.setCell(this.frameIndex, true);
      applyAllEffects();
    }
    else if (0 != (0x20 & mode))
    {
      this.actionMode = 32;
      if (1 == this.animState) {
        this.frameIndex = 18;
      }
      if (16 == this.animState) {
        this.frameIndex = 21;
      }
    }
    else if (0 != (0x4 & mode))
    {
      this.actionMode = 4;
      if (1 == this.animState) {
        this.frameIndex = 0;
      }
      if (16 == this.animState) {
        this.frameIndex = 9;
      }
    }
    else if (0 != (0x40 & mode))
    {
      this.actionMode = 64;
      if (1 == this.animState) {
        this.frameIndex = 24;
      }
      if (16 == this.animState) {
        this.frameIndex = 33;
      }
    }
    else if (0 != (0x8 & mode))
    {
      this.actionMode = 8;
      if (GameSave.nextScreen == 9)
      {
        if (1 == this.animState) {
          this.frameIndex = 5;
        }
        if (16 == this.animState) {
          this.frameIndex = 6;
        }
      }
      else
      {
        if (1 == this.animState) {
          this.frameIndex = 18;
        }
        if (16 == this.animState) {
          this.frameIndex = 21;
        }
      }
      applyAllEffects();
    }
    else if (0 != (0x10 & mode))
    {
      this.actionMode = 16;
      if (GameSave.nextScreen == 9)
      {
        if (1 == this.animState) {
          this.frameIndex = 3;
        }
        if (16 == this.animState) {
          this.frameIndex = 4;
        }
      }
      else if (GameSave.nextScreen == 1)
      {
        if (1 == this.animState) {
          this.frameIndex = 4;
        }
        if (16 == this.animState) {
          this.frameIndex = 4;
        }
      }
      else
      {
        if (1 == this.animState) {
          this.frameIndex = 12;
        }
        if (16 == this.animState) {
          this.frameIndex = 15;
        }
      }
      applyAllEffects();
    }
    else if (0 != (0x80 & mode))
    {
      this.actionMode = 128;
      if (1 == this.animState) {
        this.frameIndex = 75;
      }
      if (16 == this.animState) {
        this.frameIndex = 43;
      }
    }
    else if (0 != (0x100 & mode))
    {
      this.actionMode = 256;
    }
  }
  
  public final void reset()
  {
    this.effectType = 0;
    this.burstType = 0;
    this.flashType = 0;
    this.hitType = 0;
    // Parks every trail point off-screen at (-20,-20); overlay timers keep their values, but with
    // the types cleared they no longer count down.
    for (int i = 0; i < this.trailCapacity; i++)
    {
      this.trailX[i] = -20;
      this.trailY[i] = -20;
    }
    clearParticles();
  }
  
  public final void clearHitLabel()
  {
    this.hitType = 0;
    this.hitTimer = 0;
  }
  
  public final void setAnimType(int state)
  {
    // An unchanged state returns at once; otherwise the current mode is reapplied so that its
    // frame is chosen for the new state.
    if (this.animState == state) {
      return;
    }
    this.animState = state;
    setAnimation(this.actionMode);
    applyAllEffects();
  }
  
  public final int getAnimState()
  {
    return this.animState;
  }
  
  private void applyAllEffects()
  {
    // Each slot's type is a single bit that reaches its own branch in applyFlag, so this
    // recomputes effect and burst frames from the current frameIndex and pose while keeping the
    // remaining time; a slot of type 0 matches nothing.
    applyFlag(this.effectType, this.effectTimer);
    applyFlag(this.burstType, this.burstTimer);
    applyFlag(this.flashType, this.flashTimer);
    applyFlag(this.hitType, this.hitTimer);
  }
  
  public final void applyEffect(int flag)
  {
    applyFlag(flag, 5);
  }
  
  public final void applyFlag(int flag, int duration)
  {
    // There are four independent slots: 0x40 and 0x100 set the pose effect, 0x80 and 0x20 the
    // shared burst, 0x200 the flash, and the remaining bits the text label. Only the first
    // matching bit in this order is applied, so 0x42 starts the 0x40 effect and ignores the label
    // bit.
    if (0 != (0x40 & flag))
    {
      this.effectType = 64;
      this.effectTimer = duration;
      // The effect frames are the cells two and one after the current pose frame.
      this.effectFrame = (this.frameIndex + 2);
    }
    else if (0 != (0x100 & flag))
    {
      this.effectType = 256;
      this.effectTimer = duration;
      this.effectFrame = (this.frameIndex + 1);
    }
    else if (0 != (0x80 & flag))
    {
      this.burstType = 128;
      this.burstTimer = duration;
      if (1 == this.animState) {
        this.burstFrame = 1;
      }
      if (16 == this.animState) {
        this.burstFrame = 2;
      }
    }
    else if (0 != (0x20 & flag))
    {
      this.burstType = 32;
      this.burstTimer = duration;
      this.burstFrame = 0;
    }
    else if (0 != (0x200 & flag))
    {
      // The flash point is fixed 30 pixels below the target at the time of the call.
      this.flashX = this.targetX;this.flashY = (this.targetY + 30);
      this.flashType = 512;
      this.flashTimer = duration;
      this.flashFrame = 3;
    }
    else if (0 != (0x2 & flag))
    {
      this.hitType = 2;
      this.hitTimer = duration;
      this.hitTextId = 164;
    }
    else if (0 != (0x4 & flag))
    {
      this.hitType = 4;
      this.hitTimer = duration;
      this.hitTextId = 166;
    }
    else if (0 != (0x8 & flag))
    {
      this.hitType = 8;
      this.hitTimer = duration;
      this.hitTextId = 165;
    }
    else if (0 != (0x10 & flag))
    {
      this.hitType = 16;
      this.hitTimer = duration;
      this.hitTextId = 163;
    }
    else if (0 != (0x400 & flag))
    {
      this.hitType = 1024;
      this.hitTimer = duration;
      this.hitTextId = 167;
    }
    else if (0 != (0x800 & flag))
    {
      this.hitType = 2048;
      this.hitTimer = duration;
      this.hitTextId = 170;
    }
    else if (0 != (0x2000 & flag))
    {
      this.hitType = 8192;
      this.hitTimer = duration;
      this.hitTextId = 169;
    }
    else if (0 != (0x4000 & flag))
    {
      this.hitType = 16384;
      this.hitTimer = duration;
      this.hitTextId = 171;
    }
    else if (0 != (0x1000 & flag))
    {
      this.hitType = 4096;
      this.hitTimer = duration;
      this.hitTextId = 168;
    }
    else if (0 != (0x8000 & flag))
    {
      this.hitType = 32768;
      this.hitTimer = duration;
      this.hitTextId = 172;
    }
  }
  
  public final void setVisible(boolean visible)
  {
    this.visible = visible;
  }
  
  public final void setShadowVisible(boolean visible)
  {
    this.shadowVisible = visible;
  }
  
  public final void setTrailLength(int length)
  {
    this.trailLength = length;
  }
  
  private void clearParticles()
  {
    for (int i = 0; i < 4; i++) {
      this.particles[i].active = 0;
    }
  }
  
  private void spawnParticle()
  {
    for (int i = 0; i < 1; i++) {
      // The loop covers slot 0 alone, which is reused once it becomes inactive.
      if (0 == this.particles[i].active)
      {
        this.particles[i].spawn(this.animState, this.targetX, this.targetY);
        return;
      }
    }
  }
  
  private void updateParticles()
  {
    for (int i = 0; i < 1; i++) {
      if (0 != this.particles[i].active)
      {
        // A live particle is pinned 13 pixels right of the target in pose state 1 and 13 pixels
        // left otherwise, before its own update.
        if (1 == this.animState)
        {
          this.particles[i].posX = (this.targetX + 13);
          this.particles[i].posY = this.targetY;
        }
        else
        {
          this.particles[i].posX = (this.targetX - 13);
          this.particles[i].posY = this.targetY;
        }
        this.particles[i].update();
      }
    }
  }
  
  private void drawParticles(Graphics g, int offsetX, int offsetY)
  {
    for (int i = 0; i < 4; i++) {
      if (0 != this.particles[i].active) {
        this.particles[i].draw(g, offsetX, offsetY);
      }
    }
  }
}
