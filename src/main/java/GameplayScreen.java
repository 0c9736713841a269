/**
 * Runs the playing screen of a scrolling runner as a state machine keyed by screen-state codes.
 * 1007 builds resources over several loadStep ticks, and 1000 resets a level. 1001 is live play,
 * 1005 advances to the next level and drops straight back into 1001, 1008 plays the hit-and-fall
 * sequence, and 1009 plays the sequence after the score threshold. In each play frame, update
 * moves scroll and points, spawns enemies and score bubbles from the current levelTable row,
 * resolves collisions against the player, and lets checkTransitions pick the next state; paint
 * then draws the same lists for that state. The enemy, spring and bubble lists are all walked with
 * the same rewind, current, tail and removeCurrent pattern, and items whose status is -1 are
 * dropped.
 */
public final class GameplayScreen extends GameScreen4 {
   Stage backdrop;
   Runner player;
   CursorSprite leadSprite;
   ObjectList enemies;
   ObjectList springs;
   ObjectList bubbles;
   FrameDrawer spriteSheet;
   int[][] levelTable;   // ten values per spawn row, five rows per level
   /**
    * Indexed by level index only; column 0 gives the countdown between wave enemies for every row
    * of that level.
    */
   int[][] spawnTable;
   /**
    * Counts spawnSmallEnemy calls since computeProgress and is drawn against progressLength on the
    * mode 1 progress bar.
    */
   int progress;
   int progressLength;
   /**
    * Ticks left in the current levelTable row; going negative loads the next row or ends the
    * level.
    */
   int segmentLeft;
   int rowInterval;
   int rowBaseSpeed;
   int accelChance;
   int rowEntityCount;
   int spawnChanceB;
   int spawnChanceC;
   int spawnChanceD;
   int spawnChanceE;
   int bonusChance;
   int rowDelay;
   /**
    * Countdown to the next burst of row entities, refilled from rowInterval.
    */
   int rowTicksLeft;
   /**
    * Countdown to the next wave enemy, refilled from rowDelay.
    */
   int delayLeft;
   boolean finished;
   int distance;
   int rowIndex;
   boolean levelComplete;
   int levelIndex;
   /**
    * Points added per play frame: 1, or 2 when GameSave.gameMode is non-zero.
    */
   int scrollStep;
   boolean playerHit;
   /**
    * Horizontal world scroll, advanced 11 per frame during play and reversed while the player
    * falls in 1008.
    */
   int scrollX;
   /**
    * Vertical camera shift, negative while the player is above y 80, and subtracted from drawn y
    * positions.
    */
   int cameraOffset;
   /**
    * Points banked from earlier attempts; the shown total is points plus this, since resetLevel
    * zeroes points.
    */
   int travelOffset;
   int stage;
   int levelNumber;
   /**
    * Frame counter reused per state: 0 arms the one-time flash in the fall sequence, and in 1009
    * it counts up to the story advance.
    */
   int endTimer;

   /**
    * Enters 1007, which has no case in setScreenState, so only the state is set; loadStep -2 makes
    * the first two update calls fall through the default step before case 0 loads the tables.
    */
   public GameplayScreen(boolean fullScreen) {
      super.root = fullScreen;
      this.setScreenState(1007);
      this.initDefaults();
      this.loadStep = -2;
   }

   final void handleEvent(int event) {
   }

   /**
    * Rebuilds a fresh attempt: zeroes points and score, clears enemies and springs, and seeds
    * springs with one unarmed leadSprite. It needs levelTable, spriteSheet, player and both lists
    * to exist, which load steps 0 to 3 provide before step 6 first reaches it.
    */
   private void resetLevel(int level) {
      this.levelNumber = level;
      this.levelIndex = this.levelNumber;
      // Levels above 20 read a block picked at random starting at 18 instead of the block for
      // their own number.
      if (20 < this.levelNumber) {
         this.levelIndex = 18 + GameUtil.random(3);
      }

      this.rowIndex = 0;
      this.points = 0;
      GameScreen4.score = 0;
      this.scrollX = 0;
      this.cameraOffset = 0;
      this.stage = 1;
      this.playerHit = false;
      this.levelComplete = false;
      this.enemies.clear();
      this.springs.clear();
      this.leadSprite = new CursorSprite();
      this.leadSprite.setSheet(this.spriteSheet);
      this.springs.add(this.leadSprite);
      this.bubbles = null;
      this.bubbles = new ObjectList();
      this.computeProgress();
      this.player.reset();
   }

   final void startAtLevel(int level) {
      this.levelNumber = level;
      this.setScreenState(1000);
      initReady();
   }

   /**
    * Current points are banked into travelOffset before setScreenState(1000) zeroes them; swapping
    * the two would lose them.
    */
   final void retry() {
      this.travelOffset += this.points;
      initReady();
      this.setScreenState(1000);
   }

   /**
    * Picks the starting level from the game mode (1 in mode 0, 6 otherwise) without touching the
    * lists, which are still null during construction.
    */
   private void initDefaults() {
      if (0 == GameSave.gameMode) {
         this.levelNumber = 1;
      } else {
         this.levelNumber = 6;
      }

      this.travelOffset = 0;
      this.levelIndex = this.levelNumber;
      if (20 < this.levelNumber) {
         this.levelIndex = 18 + GameUtil.random(3);
      }

      this.levelComplete = false;
      this.rowIndex = 0;
      GameUtil.setSoftKeys(1, 4);
   }

   /**
    * Unlike initDefaults, mode 1 restarts at level 1 and any other mode starts at
    * GameSave.difficulty; setScreenState(1000) then rebuilds the level.
    */
   final void resetForNextRound() {
      if (1 == GameSave.gameMode) {
         this.levelNumber = 1;
      } else {
         this.levelNumber = GameSave.difficulty;
      }

      this.travelOffset = 0;
      this.levelIndex = this.levelNumber;
      if (20 < this.levelNumber) {
         this.levelIndex = 18 + GameUtil.random(3);
      }

      this.levelComplete = false;
      this.rowIndex = 0;
      this.setScreenState(1000);
      GameUtil.setSoftKeys(1, 4);
      this.player.reset();
   }

   final void setState(int newState) {
      this.setScreenState(newState);
   }

   /**
    * Sets the state and runs its one-time entry work; several cases call into methods that set the
    * state again, so the final state can differ from newState.
    */
   final void setScreenState(int newState) {
      this.state = newState;
      switch(this.state) {
      case 1000:
         this.resetLevel(this.levelNumber);
         this.scrollStep = 1;
         if (0 != GameSave.gameMode) {
            this.scrollStep *= 2;
         }

         this.distance = 0;
         this.finished = false;
         this.endTimer = 5;
         break;
      case 1001:
         // Entering play starts the track and launches one score bubble from x 278 at a height of
         // 20 plus GameUtil.random(220).
         GameUtil.playTrack(GameSave.nextScreen);
         int position = 20 + GameUtil.random(220);
         this.bubbles.add(new ScoreBubble(this, 278, position, -5, GameUtil.random(0, 4), 0));
         break;
      case 1002:
         this.configure(this.player.anim, this.points + this.travelOffset, GameScreen4.score);
         break;
      case 1005:
         // Unlike 1000, this keeps points, enemies, springs and bubbles; with rowIndex 0 and
         // segmentLeft already negative, the next spawnSmallEnemy call loads row 0 of the new
         // level.
         ++this.levelNumber;
         if (99 < this.levelNumber) {
            this.levelNumber = 99;
         }

         this.levelIndex = this.levelNumber;
         if (20 < this.levelNumber) {
            this.levelIndex = 18 + GameUtil.random(3);
         }

         this.rowIndex = 0;
         this.computeProgress();
         this.player.dim();
         this.beginIntro();
         // 1005 is only a transient entry; the state is overwritten so play resumes on the next
         // update.
         this.state = 1001;
         break;
      case 1008:
         // Either starts the fall sequence (endTimer 0 arms the flash, then the player flag and
         // sounds) or, when hasElapsed(5000) is false, blinks and restarts at once through retry,
         // which leaves the state at 1000.
         if (GameScreen4.hasElapsed(5000)) {
            this.endTimer = 0;
            this.player.applyFlag(2048, 10);
            GameUtil.playSound(687, false);
            GameUtil.playSound(709, false);
            break;
         }

         this.setRetryBlink();
         this.retry();
         break;
      case 1009:
         this.endTimer = 0;
         GameUtil.playSound(711, false);
      }

   }

   /**
    * During the ready phase the scene scrolls and bubbles and springs react, but updateEnemies is
    * not called, so no rows spawn and no hit can occur.
    */
   public final void tickReady() {
      super.tickReady();
      this.scrollX += 11;
      this.backdrop.tick();
      this.player.update();
      this.checkBubbleHits();
      this.updateSprings();
   }

   public final void update() {
      switch(this.state) {
      case 1001:
         // Reaching the score threshold in mode 0 starts the end sequence; the rest of this frame
         // still runs, with the player paused and held.
         if (GameSave.reachedThreshold(GameScreen4.score) && GameSave.gameMode == 0) {
            this.setScreenState(1009);
            this.player.paused = true;
            this.player.held = true;
         }

         this.points += this.scrollStep;
         // The camera follows upward only: screenY 50 gives cameraOffset -30, while any screenY of
         // 80 or more gives 0.
         if (80 > this.player.screenY) {
            this.cameraOffset = this.player.screenY - 80;
         } else {
            this.cameraOffset = 0;
         }

         this.scrollX += 11;
         this.backdrop.tick();
         this.player.update();
         this.updateEnemies();
         this.checkBubbleHits();
         this.updateSprings();
         // Transitions are checked last so they see the playerHit and levelComplete values set by
         // this frame's updateEnemies call.
         this.checkTransitions();
         break;
      case 1005:
         break;
      case 1007:
         // One loading step runs per update call; the order matters because step 6's reset reads
         // the tables from step 0, the player from step 2 and the lists from step 3.
         switch(this.loadStep) {
         case 0:
            this.levelTable = (int[][])ObjectReader.readObject(80);
            this.spawnTable = (int[][])ObjectReader.readObject(81);
            this.spriteSheet = new FrameDrawer(GameUtil.loadSprite(18, true));
            this.spriteSheet.setSpanStep(7, 0, 0, true);
            break;
         case 1:
            this.backdrop = new Stage(GameUtil.graphics);
            this.backdrop.reset();
            break;
         case 2:
            this.player = new Runner(GameUtil.graphics);
            break;
         case 3:
            this.enemies = new ObjectList();
            this.springs = new ObjectList();
            this.initPlay();
            // The badge sheets live on the base class and are created only when missing, so later
            // loads reuse them.
            if (super.stageBadge == null) {
               super.stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
            }

            if (super.stageCounter == null) {
               super.stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
            }

            this.itemSprites = new FrameDrawer(GameUtil.loadSprite(35, true));
            this.itemSprites.setRange(0, 4, true);
            break;
         case 4:
            System.gc();
            break;
         case 5:
            GameUtil.releaseCaches();
            break;
         case 6:
            GameUtil.releaseCaches();
            // resetForNextRound switches to 1000, so the state is put back to 1007 to keep showing
            // the loading screen.
            this.resetForNextRound();
            this.state = 1007;
            break;
         case 100:
            this.state = 1000;
            break;
         default:
            break;
         }

         // loadStep stops at 9, the total that is also passed to drawProgress and startWhenLoaded.
         if (this.loadStep < 9) {
            ++this.loadStep;
            return;
         }
         break;
      case 1008:
         // finished stops the play paint from drawing springs until the next setScreenState(1000)
         // clears it.
         this.finished = true;
         if (80 > this.player.screenY) {
            this.cameraOffset = this.player.screenY - 80;
         } else {
            this.cameraOffset = 0;
         }

         // Until the player reaches y 284, the world scrolls back 11 per frame and each obstacle's
         // screenX moves 11 the other way; obstacles whose x is below -200 are dropped.
         if (this.player.screenY < 284) {
            this.scrollX -= 11;
            this.backdrop.obstacles.rewind();

            // After removeCurrent the loop retests current without calling next, and it stops once
            // the tail has been handled.
            while(null != this.backdrop.obstacles.current) {
               this.backdrop.obstacles.current.screenX += 11;
               if (-200 > this.backdrop.obstacles.current.x) {
                  this.backdrop.obstacles.removeCurrent();
               } else {
                  if (this.backdrop.obstacles.current == this.backdrop.obstacles.tail) {
                     break;
                  }

                  this.backdrop.obstacles.next();
               }
            }
         }

         this.advanceHudFrames();
         this.bubbles.rewind();

         while(null != this.bubbles.current) {
            this.bubbles.current.handleEvent(16, this.player.screenX, this.player.screenY, 0);
            this.bubbles.current.update();
            if (-1 == this.bubbles.current.status) {
               this.bubbles.removeCurrent();
            } else {
               if (this.bubbles.current == this.bubbles.tail) {
                  break;
               }

               this.bubbles.next();
            }
         }

         this.updateEnemies();
         this.player.update();
         // Each fall frame moves the sprite drawn by drawHud 9 pixels to the right.
         this.distance += 9;
         // Animation chain: state 9, set by the hit, becomes 10 after its last frame; on landing
         // the player is clamped to 284 and switched to 11, and the end of 11 opens state 1002.
         if (this.player.state == 9 && this.player.sprites.isLastFrame(this.player.state)) {
            this.player.setState(10, true);
         }

         if (this.player.screenY >= 284) {
            if (this.player.state != 11) {
               this.player.setState(11, false);
            }

            this.player.screenY = 284;
            if (this.player.state == 11 && this.player.sprites.isLastFrame(this.player.state)) {
               this.setScreenState(1002);
               this.player.setBright();
            }
         }
         break;
      case 1009:
         this.backdrop.tick();
         this.advanceHudFrames();
         this.bubbles.rewind();

         while(null != this.bubbles.current) {
            this.bubbles.current.handleEvent(16, this.player.screenX, this.player.screenY, 0);
            this.bubbles.current.update();
            if (-1 == this.bubbles.current.status) {
               this.bubbles.removeCurrent();
            } else {
               if (this.bubbles.current == this.bubbles.tail) {
                  break;
               }

               this.bubbles.next();
            }
         }

         this.updateEnemies();
         this.updateSprings();
         this.scrollX += 11;
         this.player.update();
         this.springs.rewind();
         // updateSprings has just refilled an empty list, so springs.current is a spring here; it
         // moves 4 per frame and the player is carried 35 pixels to its right.
         this.springs.current.x += 4;
         this.player.screenX = this.springs.current.x + 35;
         ++this.endTimer;
         // From the 50th frame of 1009 onward, GameSave.advanceStory(true) is called on every
         // frame.
         if (this.endTimer >= 50) {
            GameSave.advanceStory(true);
         }
         break;
      default:
         break;
      }

   }

   public final void handleInput() {
      switch(this.state) {
      case 1001:
         // Only key codes -5, 53, -1 and 50 act during play; any other key is ignored.
         if (GameUtil.keyCode != -5 && GameUtil.keyCode != 53 && GameUtil.keyCode != -1 && GameUtil.keyCode != 50) {
            return;
         }

         // Springs are capped at 10. The first press arms the waiting leadSprite (status 1000) and
         // drops the reference, and later presses add freshly armed sprites; markVisible runs even
         // when the cap is reached.
         if (10 > this.springs.count) {
            if (null != this.leadSprite) {
               this.leadSprite.status = 1000;
               this.leadSprite = null;
            } else {
               CursorSprite sprite = new CursorSprite();
               sprite.setSheet(this.spriteSheet);
               sprite.status = 1000;
               this.springs.add(sprite);
            }

            GameUtil.playSound(693, false);
         }

         this.markVisible();
         break;
      case 1007:
         this.startWhenLoaded(this.loadStep, 9);
      }

   }

   final void paint() {
      switch(this.state) {
      case 1001:
         this.backdrop.paint(GameUtil.graphics, this.scrollX, this.cameraOffset);
         this.drawEnemies();
         if (!this.finished) {
            this.drawSprings();
         }

         // While blinking after a retry, the player is drawn only on even frame counts.
         if (!this.isBlinkRetrying() || 0 == GameView.frameCounter % 2) {
            this.renderPlayer();
         }

         this.drawBubbles();
         this.paintFlash(this.player.screenX + 10, this.player.screenY - this.cameraOffset - 45);
         this.paintHud(this.levelNumber, this.points + this.travelOffset);
         if (GameSave.gameMode == 1) {
            GameScreen4.drawProgressBar(this.progress, this.progressLength, 4, 28);
         }

         this.panel.render(GameUtil.graphics, this.scrollX, this.cameraOffset);
         break;
      case 1007:
         this.drawProgress(this.loadStep, 9, GameSave.currentScreen);
         break;
      case 1008:
         this.backdrop.paint(GameUtil.graphics, this.scrollX, this.cameraOffset);
         this.drawEnemies();
         this.drawBubbles();
         // endTimer is 0 only after the fall branch of 1008, so the flash is drawn once; endTimer
         // then steps the fade index on each frame while the player's actionMode is 256.
         if (this.endTimer == 0) {
            GameUtil.drawFlash(GameUtil.graphics);
            ++this.endTimer;
         }

         if (this.player.anim.actionMode == 256) {
            GameUtil.drawFade(GameUtil.graphics, this.endTimer - 1);
            ++this.endTimer;
         }

         this.drawHud();
         this.renderPlayer();
         this.paintHud(this.levelNumber, this.points + this.travelOffset);
         if (GameSave.gameMode == 1) {
            GameScreen4.drawProgressBar(this.progress, this.progressLength, 4, 28);
         }

         this.panel.render(GameUtil.graphics, this.scrollX, this.cameraOffset);
         break;
      case 1009:
         this.backdrop.paint(GameUtil.graphics, this.scrollX, this.cameraOffset);
         this.drawEnemies();
         this.drawSprings();
         this.drawBubbles();
         this.renderPlayer();
         this.paintHud(this.levelNumber, this.points + this.travelOffset);
         this.paintGameOver();
         if (GameSave.gameMode == 1) {
            GameScreen4.drawProgressBar(this.progress, this.progressLength, 4, 28);
         }

         this.panel.render(GameUtil.graphics, this.scrollX, this.cameraOffset);
      }

      // The total is refreshed on every paint, whatever the state.
      this.totalScore = this.points + this.travelOffset;
   }

   /**
    * For stage 1 both checks run through fall-through. If the level completes and the player is
    * hit in the same frame, 1005 is entered first and the hit transition then runs and decides the
    * final state. Settings.invincible suppresses only the hit branch.
    */
   private boolean checkTransitions() {
      boolean transitioned = false;
      switch(this.stage) {
      case 1:
         if (true == this.levelComplete) {
            this.setScreenState(1005);
            this.levelComplete = false;
            transitioned = true;
         }
      default:
         switch(this.stage) {
         case 1:
            if (!Settings.invincible && true == this.playerHit) {
               this.setScreenState(1008);
               transitioned = true;
            }
         default:
            return transitioned;
         }
      }
   }

   private void renderPlayer() {
      if (GameScreen4.comboBonus > 0) {
         this.paintCounter(this.player.screenX + 10, this.player.screenY - this.cameraOffset - 10);
      }

      this.player.render(GameUtil.graphics, this.scrollX, this.cameraOffset);
      this.showHit(this.player.screenX + 5, this.player.screenY - this.cameraOffset - 60);
      this.paintVisible();
   }

   /**
    * Draws sprite frame 2 at x 24 + distance and y 300 minus cameraOffset, so it slides right as
    * the fall sequence adds to distance.
    */
   private void drawHud() {
      this.spriteSheet.advanceFrame(2);
      this.spriteSheet.drawAnchoredFrame(GameUtil.graphics, 2, 24 + this.distance, 300 - this.cameraOffset, 20);
   }

   /**
    * A spring acts once the player's bottom, screenY + 20, reaches its screenY. Status 1000
    * bounces the player with jump(-11) and flag 64 and sends events 3 and 19 to the spring, while
    * status 999 applies the flag only. An emptied list is refilled with an unarmed leadSprite, so
    * later code can rely on at least one spring.
    */
   private void updateSprings() {
      this.springs.rewind();

      while(null != this.springs.current) {
         this.springs.current.update();
         if (this.player.screenY + 20 >= this.springs.current.screenY) {
            if (1000 == this.springs.current.status) {
               this.player.jump(-11);
               this.player.applyFlag(64, 33);
               this.springs.current.handleEvent(3, this.springs.current.x, this.player.screenY + 20, 0);
               this.springs.current.handleEvent(19, 0, 0, 0);
            }

            if (999 == this.springs.current.status) {
               this.player.applyFlag(64, 33);
            }
         }

         if (-1 == this.springs.current.status) {
            this.springs.removeCurrent();
         } else {
            if (this.springs.current == this.springs.tail) {
               break;
            }

            this.springs.next();
         }
      }

      if (0 == this.springs.count) {
         this.leadSprite = new CursorSprite();
         this.leadSprite.setSheet(this.spriteSheet);
         this.springs.add(this.leadSprite);
      }

   }

   private void drawSprings() {
      this.springs.rewind();
      // current differs from tail only with two or more springs; with an empty list both are null,
      // so it falls to the loop, which draws nothing.
      if (this.springs.current != this.springs.tail) {
         // with several springs only the topmost one is drawn
         int topY = 320;
         Actor topmost = this.springs.current;

         // Scans count entries starting from y 320 and keeps the smallest screenY; springs at 200
         // and 150 pick the one at 150.
         for(int i = 0; i < this.springs.count; ++i) {
            if (this.springs.current.screenY < topY) {
               topY = this.springs.current.screenY;
               topmost = this.springs.current;
            }

            this.springs.next();
         }

         this.springs.moveToFront(topmost);
         this.springs.current.render(GameUtil.graphics, this.scrollX, this.cameraOffset);
         return;
      }

      while(null != this.springs.current) {
         this.springs.current.render(GameUtil.graphics, this.scrollX, this.cameraOffset);
         if (this.springs.current == this.springs.tail) {
            return;
         }

         this.springs.next();
      }

   }

   /**
    * Sums column 0 of rows 0 to 3 of the level's five-row block, the same four rows
    * spawnSmallEnemy loads; rows of 10, 20, 30 and 40 give progressLength 100.
    */
   private void computeProgress() {
      this.progress = 0;
      this.progressLength = 0;

      for(int row = 0; row < 4; ++row) {
         this.progressLength += this.levelTable[this.levelIndex * 5 + row][0];
      }

   }

   /**
    * Row r of level L is levelTable[L * 5 + r]. Columns 0 to 9 are segment length, spawn interval,
    * base speed, accel chance, entities per burst, four type chances and the bubble chance. Both
    * countdowns restart from full.
    */
   private void loadRow(int level, int row) {
      this.segmentLeft = this.levelTable[level * 5 + row][0];
      this.rowInterval = this.levelTable[level * 5 + row][1];
      this.rowBaseSpeed = this.levelTable[level * 5 + row][2];
      this.accelChance = this.levelTable[level * 5 + row][3];
      this.rowEntityCount = this.levelTable[level * 5 + row][4];
      this.spawnChanceB = this.levelTable[level * 5 + row][5];
      this.spawnChanceC = this.levelTable[level * 5 + row][6];
      this.spawnChanceD = this.levelTable[level * 5 + row][7];
      this.spawnChanceE = this.levelTable[level * 5 + row][8];
      this.bonusChance = this.levelTable[level * 5 + row][9];
      this.rowDelay = this.spawnTable[level][0];
      this.rowTicksLeft = this.rowInterval;
      this.delayLeft = this.rowDelay;
   }

   /**
    * Adds one type-0 Enemy2 at speed 11 with sprite 10 each time delayLeft runs out; a rowDelay of
    * 1 or less spawns one on every call.
    */
   private void spawnWave() {
      --this.delayLeft;
      if (0 < this.delayLeft) {
         return;
      }

      this.delayLeft = this.rowDelay;
      int enemyY = GameUtil.random(234, 260);
      Enemy2 enemy = new Enemy2(enemyY, 0, 11, 0, 0);
      enemy.setSprite(this.spriteSheet, 10);
      this.enemies.add(enemy);
   }

   final void drawFrameAt(int x, int y, int extra, int frame) {
      // extra is ignored; the frame is drawn from the base-class hudFrames.
      super.hudFrames.drawFrameAt(GameUtil.graphics, frame, x, y);
   }

   final void drawIcon(int x, int y, int index) {
      // Icons 0 to 8 map to hudFrames frames 6 to 14; higher indices draw nothing.
      if (index < 9) {
         this.hudFrames.drawFrameAt(GameUtil.graphics, 6 + index, x, y);
      }

   }

   /**
    * Called once per play frame, and each call spends one segment tick and adds one to progress.
    * Traced from segmentLeft 0: it drops to -1, row 0 loads and rowIndex becomes 1. Once rows 0 to
    * 3 have run out, rowIndex is 4 and the next exhaustion sets levelComplete.
    */
   private void spawnSmallEnemy() {
      --this.segmentLeft;
      ++this.progress;
      if (0 > this.segmentLeft) {
         if (3 < this.rowIndex) {
            this.levelComplete = true;
         } else {
            this.loadRow(this.levelIndex, this.rowIndex);
            ++this.rowIndex;
         }
      } else {
         --this.rowTicksLeft;
         if (0 < this.rowTicksLeft) {
            return;
         }

         this.rowTicksLeft = this.rowInterval;
         int type = 0;
         int bubbleY = 0;

         for(int n = 0; n < this.rowEntityCount; ++n) {
            // Speed is the row's base speed plus 2 plus GameUtil.random(2).
            int speed = this.rowBaseSpeed + (2 + GameUtil.random(2));
            type = 0;
            int accel = 0;
            if (this.accelChance > GameUtil.random(100)) {
               accel = 2 + GameUtil.random(3);
            }

            // Type chances are tried in order, each against a fresh GameUtil.random(100) roll, so
            // a later type is reached only when every earlier roll fails.
            if (this.spawnChanceB > GameUtil.random(100)) {
               type = 1;
            } else if (this.spawnChanceC > GameUtil.random(100)) {
               type = 2;
            } else if (this.spawnChanceD > GameUtil.random(100)) {
               type = 3;
            } else if (this.spawnChanceE > GameUtil.random(100)) {
               type = 4;
            }

            // A bonus roll replaces this slot's enemy with a line of two or three bubbles, 20
            // pixels apart from x 278, at one height; only the first can get mode 1, when its roll
            // is 80 or more.
            if (this.bonusChance > GameUtil.random(100)) {
               bubbleY = 20 + GameUtil.random(220);
               this.bubbles.add(new ScoreBubble(this, 278, bubbleY, -5, GameUtil.random(0, 4), GameUtil.random(100) < 80 ? 0 : 1));
               this.bubbles.add(new ScoreBubble(this, 298, bubbleY, -5, GameUtil.random(0, 4), 0));
               if (GameUtil.random(100) < 50) {
                  this.bubbles.add(new ScoreBubble(this, 318, bubbleY, -5, GameUtil.random(0, 4), 0));
               }
            } else {
               int enemyY = GameUtil.random(-30, 208) + GameUtil.random(-10, 10);
               int spriteIndex;
               if (GameUtil.random(100) < 60) {
                  spriteIndex = GameUtil.random(4, 7);
               } else {
                  spriteIndex = 8;
               }

               // The last argument grows with burst size; a burst of 3 gives 15 plus
               // GameUtil.random(6).
               Enemy2 enemy = new Enemy2(enemyY, type, speed, accel, this.rowEntityCount * 4 + 3 + GameUtil.random(6));
               enemy.setSprite(this.spriteSheet, spriteIndex);
               this.enemies.add(enemy);
            }
         }
      }

   }

   /**
    * Spawning runs first, then playerHit is cleared so it reflects only this frame's collisions
    * when checkTransitions reads it.
    */
   private void updateEnemies() {
      this.spawnSmallEnemy();
      this.spawnWave();
      this.playerHit = false;
      this.enemies.rewind();

      while(true) {
         while(null != this.enemies.current) {
            this.enemies.current.handleEvent(16, this.player.screenX, this.player.screenY, 0);
            this.enemies.current.update();
            if (this.enemies.current.hitTest(this.player.screenX, this.player.screenY) && this.enemies.current.status != 2) {
               // A hit counts only when comboBonus is not above 0 and the player is not already
               // paused; it pauses the player, sets animation state 9 and calls jump(-15).
               if (GameScreen4.comboBonus <= 0 && !this.player.paused) {
                  this.playerHit = true;
                  this.player.paused = true;
                  this.player.setState(9, false);
                  this.player.jump(-15);
               }

               // Touched enemies change frame: frames below 15 move up by 9, so 4 becomes 13, and
               // all of them except 11 and 12 also get status 2, which the hit test above then
               // skips.
               if (((Enemy2)this.enemies.current).frame != 12 && ((Enemy2)this.enemies.current).frame != 11 && ((Enemy2)this.enemies.current).frame < 15) {
                  this.enemies.current.status = 2;
               }

               if (((Enemy2)this.enemies.current).frame < 15) {
                  ((Enemy2)this.enemies.current).frame += 9;
               }

               ((Enemy2)this.enemies.current).sprite.setCell(((Enemy2)this.enemies.current).frame, true);
            }

            if (-1 == this.enemies.current.status) {
               this.enemies.removeCurrent();
            } else {
               if (this.enemies.current == this.enemies.tail) {
                  break;
               }

               this.enemies.next();
            }
         }

         // The hit sound is skipped in state 1008.
         if (this.playerHit && this.state != 1008) {
            GameUtil.playSound(682, false);
         }

         return;
      }
   }

   private void drawEnemies() {
      this.enemies.rewind();

      while(null != this.enemies.current) {
         this.enemies.current.render(GameUtil.graphics, this.scrollX, this.cameraOffset);
         if (this.enemies.current == this.enemies.tail) {
            break;
         }

         this.enemies.next();
      }

   }

   /**
    * Advances HUD animations 0 to 5 once per call, then collects bubbles. Mode 0 adds one to score
    * and coinCount; any other mode sets comboBonus to 120, which makes updateEnemies ignore hits
    * while it stays above 0. Either way the player flashes.
    */
   private void checkBubbleHits() {
      super.hudFrames.advanceFrame(0);
      super.hudFrames.advanceFrame(1);
      super.hudFrames.advanceFrame(2);
      super.hudFrames.advanceFrame(3);
      super.hudFrames.advanceFrame(4);
      super.hudFrames.advanceFrame(5);
      this.bubbles.rewind();

      while(null != this.bubbles.current) {
         this.bubbles.current.handleEvent(16, this.player.screenX, this.player.screenY, 0);
         this.bubbles.current.update();
         if (true == this.bubbles.current.hitTest(this.player.screenX, this.player.screenY)) {
            if (((ScoreBubble)this.bubbles.current).mode == 0) {
               ++GameScreen4.score;
               ++this.player.coinCount;
               GameUtil.playSound(688, false);
            } else {
               GameScreen4.comboBonus = 120;
               this.setFlashTimer();
               GameUtil.playSound(681, false);
            }

            this.player.flash();
         }

         if (-1 == this.bubbles.current.status) {
            this.bubbles.removeCurrent();
         } else {
            if (this.bubbles.current == this.bubbles.tail) {
               break;
            }

            this.bubbles.next();
         }
      }

   }

   private void drawBubbles() {
      this.bubbles.rewind();

      while(null != this.bubbles.current) {
         this.bubbles.current.render(GameUtil.graphics, this.scrollX, this.cameraOffset);
         if (this.bubbles.current == this.bubbles.tail) {
            break;
         }

         this.bubbles.next();
      }

   }
}
