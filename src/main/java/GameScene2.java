/**
 * Runs one scene of a game in which the player rides a point moving side to side, waits after a
 * key press, and then swings around a pivot that each key press moves to the other end of the
 * rope, scoring for each new largest y reached. update and paint switch on a state code: 1007
 * loads resources one step per tick, 1000 resets the board, 1001 plays, 1008 runs the hit
 * sequence, 1002 hands results on, 1005 adds the next level below the current one and 1009 ends
 * the run. loadLevel turns level frames into entries in sixty parallel slot arrays; updateSlots
 * moves them and tests them against the player, and renderSlots draws them with the player placed
 * among them. The camera follows the player, and scrollX and scrollY, its negated offsets, are
 * added to every world coordinate when drawing.
 */
final class GameScene2 extends GameScreen4 {
   // horizontal oscillation of the start position before the first jump
   int bobX;
   /**
    * setPlayerState(0) places the player at bobY - 8 (99 with the value from initBob), and
    * updateMovement then holds y at 100.
    */
   int bobY;
   int bobSpeed;
   /**
    * 0 moves left and 1 moves right; updateBob reverses it at each end of the range.
    */
   int bobDirection;
   int bobRange;
   /**
    * Smallest y the swinging player may take; updateMovement recomputes it every swing tick as
    * -scrollY + 108, so it moves with the scroll.
    */
   int floorY = 103;
   AnimatedSprite player;
   Camera camera;
   /**
    * Set by setPlayerState; while false, updateMovement and renderPlayer do nothing for the
    * player.
    */
   boolean playerActive;
   /**
    * 0 rides the moving start point, 1 waits 15 ticks, 2 swings around the pivot.
    */
   int playerState;
   // pivot point and parameters of the swinging motion
   int pivotX;
   int pivotY;
   int swingRadius;
   int swingAngle;
   int swingStep;
   /**
    * Ticks since the last setPlayerState; state 1 passes to state 2 when it reaches 15.
    */
   int stateTicks;
   /**
    * Chooses whether each swing tick adds or subtracts swingStep; flipPivot toggles it.
    */
   boolean swingForward;
   int playerX;
   int playerY;
   int markerX;
   int markerY;
   int markerState;
   /**
    * Largest playerY reached since the swing began; updateScore credits only y beyond it.
    */
   int highestY;
   FrameDrawer sprites;
   /**
    * Negated camera offsets written by updateCamera; a world position plus these gives the screen
    * position.
    */
   int scrollX;
   int scrollY;
   /**
    * Level handed to loadLevel on the next reset to state 1000.
    */
   int levelIndex;
   /**
    * Twenty four-entry tables that initFrames hands to the FrameLoader as seq1 to seq20.
    */
   int[] sequence1 = {267, 268, 269, 270};
   int[] sequence2 = {271, 272, 273, 274};
   int[] sequence3 = {275, 276, 277, 278};
   int[] sequence4 = {279, 280, 281, 282};
   int[] sequence5 = {283, 284, 285, 286};
   int[] sequence6 = {287, 288, 289, 290};
   int[] sequence7 = {291, 292, 293, 294};
   int[] sequence8 = {295, 296, 297, 298};
   int[] sequence9 = {299, 300, 301, 302};
   int[] sequence10 = {303, 304, 305, 306};
   int[] sequence11 = {307, 308, 309, 310};
   int[] sequence12 = {311, 312, 313, 314};
   int[] sequence13 = {315, 316, 317, 318};
   int[] sequence14 = {319, 320, 321, 322};
   int[] sequence15 = {323, 324, 325, 326};
   int[] sequence16 = {327, 328, 329, 330};
   int[] sequence17 = {331, 332, 333, 334};
   int[] sequence18 = {335, 336, 337, 338};
   int[] sequence19 = {339, 340, 341, 342};
   int[] sequence20 = {343, 344, 345, 346};
   FrameLoader levelData;
   /**
    * World y where the next level's spawns begin; reset to 133 and raised by each loaded level's
    * height, so a level loaded in state 1005 is placed below the previous one.
    */
   int levelEnd;
   // per-slot state of the spawned objects (60 slots)
   boolean[] slotActive;
   /**
    * Type from mapSpriteType: 0 to 3 are hazards drawn from sprite frames, 4 is a pick-up and 5 a
    * power-up.
    */
   int[] slotType;
   /**
    * 0 is live, 1 is collected and shown as a burst until it is freed, 2 returns to 0 after 7
    * ticks, and 3 is knocked away sideways.
    */
   int[] slotMode;
   /**
    * Motion kind from the level data: 0 orbit, 1 horizontal patrol, 2 vertical patrol, 3 fixed.
    */
   int[] slotMotion;
   /**
    * Per-tick movement code: 0 and 1 orbit with falling or rising angle, 2 and 3 decrease or
    * increase x, 4 and 5 decrease or increase y, and 6 stays put; renderSlots also picks the frame
    * from it.
    */
   int[] slotMove;
   int[] slotX;
   int[] slotY;
   int[] slotTicks;
   /**
    * Patrol bounds, on x for moves 2 and 3 and on y for moves 4 and 5.
    */
   int[] slotMin;
   int[] slotMax;
   int[] slotCenterX;
   int[] slotCenterY;
   int[] slotAngle;
   int[] slotSpeed;
   /**
    * Added to 12 to give the distance passed to GameUtil.collides.
    */
   int[] slotHitSize;
   int[] slotOrbit;
   /**
    * Tile drawn for a pick-up, chosen at random when it spawns.
    */
   int[] slotTile;
   private int tickCount;

   /**
    * Starts the point at GameUtil.centerX, moving left 1 per tick and staying within 100 of the
    * centre.
    */
   private void initBob() {
      this.bobSpeed = 1;
      this.bobX = GameUtil.centerX;
      this.bobY = 107;
      this.bobDirection = 0;
      this.bobRange = 100;
   }

   /**
    * Moves bobX by one bobSpeed step and reverses at centerX ± bobRange, clamping so it never
    * overshoots; for a centre of 120, a step left from 20 gives 19, which is clamped back to 20
    * and turns the motion right.
    */
   private void updateBob() {
      if (this.bobDirection == 0) {
         this.bobX -= this.bobSpeed;
         if (this.bobX < GameUtil.centerX - this.bobRange) {
            this.bobX = GameUtil.centerX - this.bobRange;
            this.bobDirection = 1;
         }
      } else if (this.bobDirection == 1) {
         this.bobX += this.bobSpeed;
         if (this.bobX > GameUtil.centerX + this.bobRange) {
            this.bobX = GameUtil.centerX + this.bobRange;
            this.bobDirection = 0;
         }
      }
   }

   /**
    * Puts the marker in state 0, where drawMarker shows it, at x one more than
    * GameUtil.random(238).
    */
   private void initMarker() {
      this.markerState = 0;
      this.markerX = GameUtil.random(238) - 19 + 20;
      this.markerY = 9999970;
   }

   private void drawMarker() {
      if (this.markerState == 0) {
         this.sprites.drawPlain(GameUtil.graphics, 8, this.markerX + this.scrollX, this.markerY + this.scrollY);
      }
   }

   /**
    * Starts in the loading state with loadStep -2, so the first two update ticks load nothing
    * before step 0 runs.
    */
   public GameScene2(boolean root) {
      this.root = root;
      this.setState(1007);
      this.loadStep = -2;
   }

   final void handleEvent(int event) {
   }

   /**
    * Records the new state and runs its entry actions; some cases change state again, so the field
    * may differ from the argument when this returns.
    */
   final void setState(int state) {
      this.state = state;
      switch(state) {
      case 1000:
         GameScreen4.score = 0;
         this.initBoard(30, 10);
         this.initSlots();
         this.levelEnd = 133;
         this.loadLevel(this.levelIndex);
         this.initBob();
         this.initMarker();
         this.setPlayerState(0);
         super.background.initScreen();
         this.camera = new Camera(120, 103, -63, 303, 103, 10000000, 120, 120, 0, 208, 50, 50, 0, 99);
         this.resetScroll();
         this.player.frontSprite.setSpanStep(24, 0, 0, true);
         this.player.frontSprite.setCell(8, false);
         this.player.reset();
         this.player.setVisible(true);
         // spawnCounter counts up in paint during state 1008; starting at -52 holds back the fade
         // there for 52 painted frames.
         this.spawnCounter = -52;
         return;
      case 1001:
         GameUtil.playTrack(GameSave.nextScreen);
         return;
      case 1002:
         this.configure(this.player, this.points, GameScreen4.score);
         return;
      case 1005:
         // levelEnd is not reset here, so the next level's spawns are added below the current
         // level's end while play continues.
         ++super.currentLevel;
         this.loadLevel(super.currentLevel);
         this.beginIntro();
         // Assigned directly instead of through setState, so the track that case 1001 starts is
         // not started again.
         this.state = 1001;
         this.player.applyFlag(16, 40);
         return;
      case 1008:
         // If hasElapsed(5000) holds, the hit plays out in state 1008; otherwise the level
         // restarts at once with the retry blink.
         if (GameScreen4.hasElapsed(5000)) {
            GameUtil.playSound(687, false);
            GameUtil.playSound(709, false);
            this.player.applyFlag(2048, 10);
            return;
         }
         this.setRetryBlink();
         this.restartLevel();
         return;
      case 1009:
         // Reused as a tick counter; update advances the story once it reaches 50.
         this.spawnCounter = 0;
         GameUtil.playSound(711, false);
         break;
      default:
         break;
      }
   }

   /**
    * Game mode 1 always starts at level 1; other modes start at the saved difficulty.
    */
   final void startGame() {
      this.points = 0;
      if (1 == GameSave.gameMode) {
         super.currentLevel = 1;
         this.levelIndex = 1;
      } else {
         this.levelIndex = super.currentLevel = GameSave.difficulty;
      }

      this.setState(1000);
      GameScreen4.comboBonus = 0;
      GameUtil.setSoftKeys(1, 4);
   }

   /**
    * The 1000 entry clears GameScreen4.score, but points are kept here, unlike in startGame.
    */
   final void restartLevel() {
      this.levelIndex = super.currentLevel;
      this.setState(1000);
      GameScreen4.comboBonus = 0;
      this.initReady();
   }

   /**
    * Levels above 20 are clamped to 20 before the reset.
    */
   final void startAtLevel(int level) {
      if (level > 20) {
         level = 20;
      }

      this.levelIndex = level;
      this.setState(1000);
      this.initReady();
   }

   // reverses the swing: moves the pivot to the opposite end of the rope
   private void flipPivot() {
      // Example with swingStep 15: angle 90 steps back to 75, the pivot moves twice the radius
      // along 75 degrees, and the angle becomes 75 + 165 = 240 from the new pivot, with the
      // direction reversed.
      if (this.swingForward) {
         this.addAngle(-this.swingStep);
         // The product is divided by 1000 after multiplying, so integer precision is kept until
         // the end.
         this.pivotX = GameUtil.cosTable[this.swingAngle] * this.swingRadius * 2 / 1000 + this.pivotX;
         this.pivotY = GameUtil.sinTable[this.swingAngle] * this.swingRadius * 2 / 1000 + this.pivotY;
         this.addAngle(180 - this.swingStep);
         this.swingForward = false;
      } else {
         this.addAngle(this.swingStep);
         this.pivotX = GameUtil.cosTable[this.swingAngle] * this.swingRadius * 2 / 1000 + this.pivotX;
         this.pivotY = GameUtil.sinTable[this.swingAngle] * this.swingRadius * 2 / 1000 + this.pivotY;
         this.addAngle(-180 + this.swingStep);
         this.swingForward = true;
      }

   }

   /**
    * Credits only new depth: with highestY 200 and y 210 the gain is 10, so progress rises by 10,
    * scaleByMode receives 5 and highestY becomes 210; a y at or below highestY scores nothing.
    */
   private void updateScore(int y) {
      int gain;
      if ((gain = y - this.highestY) > 0) {
         this.progress += gain;
         this.points = GameScreen4.scaleByMode(this.points, gain / 2);
         this.highestY = y;
      }

   }

   private void updateMovement() {
      if (!this.playerActive) {
         return;
      }

      ++this.stateTicks;
      switch(this.playerState) {
      case 0:
         // While waiting, the player rides the moving start point at fixed y 100.
         this.playerX = this.bobX;
         this.playerY = 100;
         break;
      case 1:
         // The swing starts 15 ticks after the key press, counted from the reset in
         // setPlayerState.
         if (this.stateTicks == 15) {
            this.setPlayerState(2);
         }
         break;
      case 2:
         if (this.swingForward) {
            this.addAngle(this.swingStep);
         } else {
            this.addAngle(-this.swingStep);
         }

         // The position is the pivot plus the radius along swingAngle, with the table values
         // divided by 1000.
         this.playerX = GameUtil.cosTable[this.swingAngle] * this.swingRadius / 1000 + this.pivotX;
         this.playerY = GameUtil.sinTable[this.swingAngle] * this.swingRadius / 1000 + this.pivotY;
         // Off either side, x is clamped to -8 or 248 and the pivot is shifted 6 toward the
         // inside, so later ticks swing back into range.
         if (this.playerX < -8) {
            this.playerX = -8;
            this.pivotX += 6;
         } else if (this.playerX > 248) {
            this.playerX = 248;
            this.pivotX -= 6;
         }

         // The bound follows the scroll: with scrollY -300 it is 408, and a smaller y is raised to
         // it while the pivot moves 6 further along y.
         this.floorY = -this.scrollY + 103 + 5;
         if (this.playerY < this.floorY) {
            this.playerY = this.floorY;
            this.pivotY += 6;
         }

         // The animation type follows which half of the circle the angle lies in, mirrored by
         // direction: forward uses 16 for angles 180 to 359, backward uses 16 for 0 to 179.
         if (!this.swingForward) {
            if (this.swingAngle < 180 || this.swingAngle >= 360) {
               this.player.setAnimType(16);
            } else {
               this.player.setAnimType(1);
            }
         } else if (this.swingAngle >= 180 && this.swingAngle < 360) {
            this.player.setAnimType(16);
         } else {
            this.player.setAnimType(1);
         }

         this.updateScore(this.playerY);
         break;
      default:
         break;
      }

      // Each active state ends by pushing the computed position to the sprite.
      this.player.moveTo(this.playerX, this.playerY);
   }

   /**
    * Wraps swingAngle into 0..359 after adding delta, which holds for any delta smaller than 360
    * in size; 350 + 15 gives 5 and 10 - 15 gives 355.
    */
   private void addAngle(int delta) {
      this.swingAngle += delta;
      if (delta < 0) {
         if (this.swingAngle < 0) {
            this.swingAngle += 360;
         }
      } else if (this.swingAngle > 359) {
         this.swingAngle -= 360;
      }

   }

   private void resetScroll() {
      this.scrollX = 0;
      this.scrollY = 0;
   }

   /**
    * Only states 1001 and 1007 react to keys.
    */
   final void handleInput() {
      switch(this.state) {
      case 1001:
         switch(GameUtil.keyCode) {
         // The action key starts the drop from the start point or, while swinging, flips the
         // pivot; markVisible runs first in every player state.
         case -5:
         case 53:
            this.markVisible();
            switch(this.playerState) {
            case 0:
               this.setPlayerState(1);
               GameUtil.playSound(689, false);
               return;
            case 2:
               this.flipPivot();
               break;
            default:
               break;
            }
            return;
         // These keys only flip the pivot, and only during the swing.
         case -4:
         case -3:
         case 52:
         case 54:
            switch(this.playerState) {
            case 2:
               this.flipPivot();
               return;
            default:
               return;
            }
         default:
            return;
         }
      case 1007:
         // While loading, input goes to startWhenLoaded with the current step and the final step
         // 9.
         this.startWhenLoaded(this.loadStep, 9);
         return;
      default:
         break;
      }

   }

   /**
    * Resets stateTicks and activates the player before the per-state setup; state 0 places the
    * sprite at once, while 1 and 2 leave positioning to updateMovement.
    */
   private void setPlayerState(int newState) {
      this.stateTicks = 0;
      this.playerState = newState;
      this.playerActive = true;
      switch(newState) {
      case 0:
         this.playerX = this.bobX;
         this.playerY = this.bobY - 8;
         this.player.setAnimation(1);
         this.player.setAnimType(1);
         this.player.moveTo(this.playerX, this.playerY);
         break;
      case 1:
         this.player.setAnimation(16);
         this.player.setAnimType(1);
         break;
      case 2:
         // Entering the swing moves the player 32 further in y, and that position becomes the
         // baseline for updateScore.
         this.playerY += 32;
         this.highestY = this.playerY;
         this.stateTicks = 0;
         this.swingRadius = 20;
         this.swingStep = 15;
         this.swingAngle = 90;
         // The pivot starts 20, the radius, past the player in y, with angle 90 and a step of 15
         // per tick.
         this.pivotX = this.playerX;
         this.pivotY = this.playerY + this.swingRadius;
         this.player.setAnimation(8);
         break;
      default:
         break;
      }

   }

   final void update() {
      ++this.tickCount;
      switch(this.state) {
      case 1000:
         return;
      case 1001:
         // In mode 0, reaching the score threshold ends the run through state 1009 before anything
         // else moves this tick.
         if (GameSave.reachedThreshold(GameScreen4.score) && GameSave.gameMode == 0) {
            this.setState(1009);
            return;
         }

         this.advanceHudFrames();
         // The camera follows the position from the previous tick, because updateMovement runs
         // after it.
         this.updateCamera(this.playerX, this.playerY);
         this.updateBob();
         // checkEnd may enter state 1005, which loads the next level; the rest of this tick still
         // runs.
         this.checkEnd();
         this.updateMovement();
         // comboBonus counts down by one per tick; while it is above zero, hazards do not end the
         // run.
         if (GameScreen4.comboBonus > 0) {
            --GameScreen4.comboBonus;
         }

         this.updateSlots();
         return;
      case 1002:
         return;
      case 1007:
         // step-by-step resource loading
         switch(this.loadStep) {
         case 0:
            this.sprites = new FrameDrawer(GameUtil.loadSprite(46, true));
            this.sprites.setRange(0, 11, true);
            this.sprites.setSpan(39, 11, true);
            this.sprites.advanceFrame(39);
            break;
         case 1:
            // The bonus level picks the sprite sheet (49 for levels other than 0 and 1) and the
            // image variant (1 for levels other than 0 and 2).
            this.player = new AnimatedSprite(GameUtil.graphics, GameSave.bonusLevel, 6);
            if (GameSave.bonusLevel != 0 && GameSave.bonusLevel != 1) {
               this.player.frontSprite = new FrameDrawer(GameUtil.loadSprite(49, false));
            } else {
               this.player.frontSprite = new FrameDrawer(GameUtil.loadSprite(48, false));
            }

            if (GameSave.bonusLevel != 0 && GameSave.bonusLevel != 2) {
               this.player.frontSprite.buildImages(1, 0, -1);
            } else {
               this.player.frontSprite.buildImages(0, 0, -1);
            }

            this.player.frontSprite.setSpanStep(24, 0, 0, true);
            break;
         case 2:
            this.initFrames();
            break;
         case 3:
            this.initPlay();
            if (super.stageBadge == null) {
               super.stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
            }

            if (super.stageCounter == null) {
               super.stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
            }
            break;
         case 4:
            super.background = new ScreenHolder(GameUtil.graphics, 9);
            break;
         case 5:
            GameUtil.reloadAssets();
            break;
         case 6:
            // startGame enters state 1000, so the state is set back to 1007 to let the loading
            // steps run up to 9.
            this.startGame();
            this.state = 1007;
            break;
         case 100:
            this.state = 1000;
            break;
         default:
            break;
         }

         // loadStep stops at 9; from then on handleInput passes it to startWhenLoaded.
         if (this.loadStep < 9) {
            ++this.loadStep;
            return;
         }
         break;
      case 1008:
         // During the hit sequence the world keeps updating while the player holds its last
         // position; the scene moves to 1002 once frame set 7 reports its last frame.
         this.advanceHudFrames();
         this.updateCamera(this.playerX, this.playerY);
         this.updateBob();
         this.checkEnd();
         this.player.moveTo(this.playerX, this.playerY);
         this.updateSlots();
         if (this.player.frontSprite.isLastFrame(7)) {
            this.setState(1002);
            return;
         }
         break;
      case 1009:
         // Once the counter reaches 50, advanceStory is called on this tick and every later one.
         ++this.spawnCounter;
         if (this.spawnCounter >= 50) {
            GameSave.advanceStory(true);
         }
         break;
      default:
         break;
      }

   }

   final void paint() {
      switch(this.state) {
      case 1000:
         return;
      case 1001:
      case 1009:
         // Draw order is background, marker, slots with the player, ground, HUD, then the panel
         // offset by the scroll.
         super.background.paintScreen(GameUtil.graphics, this.scrollX, this.scrollY);
         this.drawMarker();
         this.renderSlots();
         this.renderGround();
         this.paintHud(super.currentLevel, this.points);
         if (GameSave.gameMode == 1) {
            GameScreen4.drawProgressBar(this.progress, this.levelLength, 4, 28);
         }

         this.panel.render(GameUtil.graphics, -this.scrollX, -this.scrollY + 55);
         if (this.state == 1009) {
            this.paintGameOver();
            return;
         }
         break;
      case 1002:
         return;
      case 1007:
         this.drawProgress(this.loadStep, 9, GameSave.currentScreen);
         return;
      case 1008:
         super.background.paintScreen(GameUtil.graphics, this.scrollX, this.scrollY);
         this.drawMarker();
         this.renderSlots();
         this.renderGround();
         // The fade starts once the counter, set to -52 on reset, reaches 0, which is after 52
         // painted frames of state 1008; the flash is drawn on the frame where the counter is
         // exactly 1.
         ++this.spawnCounter;
         if (this.spawnCounter >= 0) {
            GameUtil.drawFade(GameUtil.graphics, this.spawnCounter);
         }

         this.paintHud(super.currentLevel, this.points);
         if (GameSave.gameMode == 1) {
            GameScreen4.drawProgressBar(this.progress, this.levelLength, 4, 28);
         }

         this.panel.render(GameUtil.graphics, -this.scrollX, -this.scrollY + 55);
         if (this.spawnCounter == 1) {
            GameUtil.drawFlash(GameUtil.graphics);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Palette 1 is used for bonus levels other than 0 and 2, matching the image variant built while
    * loading.
    */
   private void renderPlayer() {
      if (GameSave.bonusLevel != 0 && GameSave.bonusLevel != 2) {
         this.player.frontSprite.setPalette(1);
      } else {
         this.player.frontSprite.setPalette(0);
      }

      // State 1008 animates frame set 7 with the hit label and state 1009 animates frame set 8;
      // otherwise a finished set 7 is held on its last frame.
      if (this.state == 1008) {
         this.player.frontSprite.drawFrameAt(GameUtil.graphics, 7, this.player.targetX + this.scrollX, this.player.targetY + this.scrollY);
         this.player.frontSprite.advanceFrame(7);
         this.player.drawHitLabel(GameUtil.graphics, -this.scrollX, -this.scrollY);
      } else if (this.state == 1009) {
         this.player.frontSprite.drawFrameAt(GameUtil.graphics, 8, this.player.targetX + this.scrollX, this.player.targetY + this.scrollY);
         this.player.frontSprite.advanceFrame(8);
      } else {
         if (this.player.frontSprite.isLastFrame(7)) {
            this.player.frontSprite.drawFrameAt(GameUtil.graphics, 7, this.player.targetX + this.scrollX, this.player.targetY + this.scrollY);
            return;
         }

         if (!this.playerActive) {
            return;
         }

         if (this.playerState == 2 || this.playerState == 0) {
            if (GameScreen4.comboBonus > 0) {
               this.paintCounter(this.player.targetX + this.scrollX, this.player.targetY + this.scrollY - 16);
            }

            // While the retry blink is on, the sprite is drawn only on even frame counts, so it
            // flickers.
            if (!this.isBlinkRetrying() || GameView.frameCounter % 2 == 0) {
               this.player.render(GameUtil.graphics, -this.scrollX, -this.scrollY);
            }
         } else if (this.playerState == 1) {
            if (GameScreen4.comboBonus > 0) {
               this.paintCounter(this.player.targetX + this.scrollX, this.player.targetY + this.scrollY - 16);
            }

            if (!this.isBlinkRetrying() || GameView.frameCounter % 2 == 0) {
               // During the 15-tick wait the player is drawn as frame set 3 instead of through the
               // sprite's own render.
               this.player.frontSprite.drawFrameAt(GameUtil.graphics, 3, this.player.targetX + this.scrollX, this.player.targetY + this.scrollY);
               this.player.frontSprite.advanceFrame(3);
            }
         }

         this.showHit(this.player.targetX + this.scrollX, this.player.targetY + this.scrollY - 30);
         this.paintVisible();
         this.paintFlash(this.player.targetX + this.scrollX, this.player.targetY + this.scrollY - 60);
      }

   }

   /**
    * Draws frame 33 once near the top of the world and repeats frame 34 every 302 pixels down to
    * screen y 640. Java's % keeps the sign of the dividend, so with scrollY -500 the start is -500
    * - 198 + 300 = -398, giving rows at -398, -96, 206 and 508.
    */
   private void renderGround() {
      this.sprites.drawPlain(GameUtil.graphics, 33, 120 + this.scrollX, 5 + this.scrollY);

      for(int y = this.scrollY + this.scrollY % 302 + 300; y <= 640; y += 302) {
         this.sprites.drawPlain(GameUtil.graphics, 34, 120 + this.scrollX, y);
      }

   }

   /**
    * When y lies strictly between 103 and 153, offsetY is lowered by 5 per tick but not below
    * stepY; both offsets then have their step subtracted and are negated into scrollX and scrollY.
    */
   private void updateCamera(int x, int y) {
      this.camera.follow(x, y);
      if (y > 103 && y < 153) {
         this.camera.offsetY -= 5;
         if (this.camera.offsetY < this.camera.stepY) {
            this.camera.offsetY = this.camera.stepY;
         }
      }

      this.camera.offsetX -= this.camera.stepX;
      this.camera.offsetY -= this.camera.stepY;
      this.scrollX = -this.camera.offsetX;
      this.scrollY = -this.camera.offsetY;
   }

   /**
    * sequenceCount 70 is also the extra spacing that loadLevel adds after every row.
    */
   private void initFrames() {
      this.levelData = new FrameLoader();
      this.levelData.sequenceCount = 70;
      this.levelData.seq1 = this.sequence1;
      this.levelData.seq2 = this.sequence2;
      this.levelData.seq3 = this.sequence3;
      this.levelData.seq4 = this.sequence4;
      this.levelData.seq5 = this.sequence5;
      this.levelData.seq6 = this.sequence6;
      this.levelData.seq7 = this.sequence7;
      this.levelData.seq8 = this.sequence8;
      this.levelData.seq9 = this.sequence9;
      this.levelData.seq10 = this.sequence10;
      this.levelData.seq11 = this.sequence11;
      this.levelData.seq12 = this.sequence12;
      this.levelData.seq13 = this.sequence13;
      this.levelData.seq14 = this.sequence14;
      this.levelData.seq15 = this.sequence15;
      this.levelData.seq16 = this.sequence16;
      this.levelData.seq17 = this.sequence17;
      this.levelData.seq18 = this.sequence18;
      this.levelData.seq19 = this.sequence19;
      this.levelData.seq20 = this.sequence20;
   }

   /**
    * Beyond level 20, the data loaded is for level 18 plus GameUtil.random(3), while currentLevel
    * keeps the real number.
    */
   private void loadLevel(int level) {
      super.currentLevel = level;
      if (level > 20) {
         level = 18 + GameUtil.random(3);
      }

      this.levelData.loadSequence(level);
      super.levelLength = 0;
      super.progress = 0;
      // at most one kind-5 entry per level may become the rare kind 11
      int rareSpawned = 0;

      // Each row's entries spawn at the current levelEnd, then levelEnd and levelLength grow by
      // that row's frame rate plus 70; rows with rates 200 and 150 starting at 133 place entries
      // at 133 and 403 and leave levelEnd at 623.
      for(int row = 0; row < this.levelData.frames.length; ++row) {
         for(int col = 0; col < this.levelData.frames[row].length; ++col) {
            switch(this.levelData.frames[row][col].kind) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
               // The one-in-GameUtil.random(9) chance is taken for each kind-5 entry until one
               // succeeds.
               if (5 == this.levelData.frames[row][col].kind && rareSpawned == 0 && GameUtil.random(9) == 0) {
                  rareSpawned = 1;
                  this.levelData.frames[row][col].kind = 11;
               }

               this.addSpawn(this.levelData.frames[row][col], this.levelEnd);
               break;
            default:
               break;
            }
         }

         super.levelLength += this.levelData.frameRates[row] + this.levelData.sequenceCount;
         this.levelEnd += this.levelData.frameRates[row] + this.levelData.sequenceCount;
      }

      // Level 1 extends its end by a fifth, so 1000 becomes 1200, which delays checkEnd's switch
      // to the next level.
      if (level == 1) {
         this.levelEnd += this.levelEnd * 20 / 100;
      }

   }

   /**
    * The next level starts once the scroll passes 400 short of levelEnd; with levelEnd 1200, that
    * is when -scrollY exceeds 800.
    */
   private void checkEnd() {
      if (-this.scrollY > this.levelEnd - 400) {
         this.setState(1005);
      }

   }

   /**
    * Allocating fresh arrays clears every slot, so nothing from the previous attempt survives a
    * reset.
    */
   private void initSlots() {
      this.slotActive = new boolean[60];
      this.slotType = new int[60];
      this.slotMode = new int[60];
      this.slotMotion = new int[60];
      this.slotMove = new int[60];
      this.slotX = new int[60];
      this.slotY = new int[60];
      this.slotMin = new int[60];
      this.slotMax = new int[60];
      this.slotTicks = new int[60];
      this.slotSpeed = new int[60];
      this.slotHitSize = new int[60];
      this.slotCenterX = new int[60];
      this.slotCenterY = new int[60];
      this.slotAngle = new int[60];
      this.slotOrbit = new int[60];
      this.slotTile = new int[60];
   }

   /**
    * Resetting the tick count makes the mode 1 and mode 2 timers in updateSlots count from the
    * change.
    */
   private void setSlotMode(int mode, int slot) {
      this.slotMode[slot] = mode;
      this.slotTicks[slot] = 0;
   }

   /**
    * Maps level kinds to slot types: kinds 2 and 3 swap to types 2 and 1, kind 11 becomes 5, and
    * any other kind gives -1.
    */
   private static int mapSpriteType(int kind) {
      switch(kind) {
      case 1:
         return 0;
      case 2:
         return 2;
      case 3:
         return 1;
      case 4:
         return 3;
      case 5:
         return 4;
      case 11:
         return 5;
      default:
         return -1;
      }
   }

   /**
    * Takes the first free slot; with all 60 active, the entry is dropped. The frame's duration,
    * srcX, width, height and dstX fields supply x, y before offsetY is added, motion kind, signed
    * speed and range.
    */
   private void addSpawn(FrameData data, int offsetY) {
      int type = mapSpriteType(data.kind);
      int x = data.duration;
      int y = data.srcX + offsetY;
      int motion = data.width;
      int speed = data.height;
      int orbit = data.dstX;
      int slot = 0;

      while(slot < 60) {
         if (this.slotActive[slot]) {
            ++slot;
            continue;
         }

         this.slotActive[slot] = true;
         this.slotX[slot] = x;
         this.slotY[slot] = y;
         this.slotType[slot] = type;
         this.slotMode[slot] = 0;
         this.slotMotion[slot] = motion;
         // Hit size per type; type 4 also gets a random tile.
         switch(this.slotType[slot]) {
         case 0:
            this.slotHitSize[slot] = 15;
            break;
         case 1:
            this.slotHitSize[slot] = 17;
            break;
         case 2:
            this.slotHitSize[slot] = 14;
            break;
         case 3:
            this.slotHitSize[slot] = 24;
            break;
         case 4:
            this.slotHitSize[slot] = 10;
            this.slotTile[slot] = GameUtil.random(0, 4);
            break;
         case 5:
            this.slotHitSize[slot] = 10;
            break;
         default:
            break;
         }

         switch(this.slotMotion[slot]) {
         case 0:
            // circular orbit around the spawn point
            this.slotCenterX[slot] = x;
            this.slotCenterY[slot] = y;
            this.slotOrbit[slot] = orbit;
            this.slotAngle[slot] = 90;
            this.slotX[slot] = GameUtil.projectX(this.slotCenterX[slot], 90, orbit);
            this.slotY[slot] = GameUtil.projectY(this.slotCenterY[slot], 90, orbit);
            // A negative speed orbits with falling angle (move 0), otherwise with rising angle
            // (move 1); the magnitude is the angle step per tick.
            if (speed < 0) {
               this.slotMove[slot] = 0;
            } else {
               this.slotMove[slot] = 1;
            }

            this.slotSpeed[slot] = Math.abs(speed);
            return;
         case 1:
            // horizontal patrol
            if (speed < 0) {
               this.slotMove[slot] = 2;
            } else {
               this.slotMove[slot] = 3;
            }

            this.slotSpeed[slot] = Math.abs(speed);
            // The patrol spans the range on either side of x, clamped to -19..259; x 240 with
            // range 30 gives 210..259.
            this.slotMin[slot] = x - orbit;
            if (this.slotMin[slot] < -19) {
               this.slotMin[slot] = -19;
            }

            this.slotMax[slot] = x + orbit;
            if (this.slotMax[slot] > 259) {
               this.slotMax[slot] = 259;
               return;
            }
            break;
         case 2:
            // vertical patrol
            if (speed < 0) {
               this.slotMove[slot] = 4;
            } else {
               this.slotMove[slot] = 5;
            }

            this.slotSpeed[slot] = Math.abs(speed);
            // Vertical bounds are clamped at 103 on the low side.
            this.slotMin[slot] = y - orbit;
            if (this.slotMin[slot] < 103) {
               this.slotMin[slot] = 103;
            }

            this.slotMax[slot] = y + orbit;
            if (this.slotMax[slot] > 10000000) {
               this.slotMax[slot] = 10000000;
               return;
            }
            break;
         case 3:
            if (speed < 0) {
               this.slotMove[slot] = 2;
            } else {
               this.slotMove[slot] = 3;
            }

            // Motion 3 gets no speed and move 6, so updateSlots leaves it in place; the move code
            // chosen from the speed sign is overwritten.
            this.slotSpeed[slot] = 0;
            this.slotMin[slot] = x - orbit;
            if (this.slotMin[slot] < -19) {
               this.slotMin[slot] = -19;
            }

            this.slotMax[slot] = x + orbit;
            if (this.slotMax[slot] > 259) {
               this.slotMax[slot] = 259;
            }

            this.slotMove[slot] = 6;
            this.slotCenterX[slot] = x;
            this.slotCenterY[slot] = y;
            this.slotOrbit[slot] = orbit;
            break;
         default:
            break;
         }

         return;
      }
   }

   private void updateSlots() {
      int slot;
      // Advances the shared animation of the first 11 frame sets once per tick.
      for(slot = 0; slot < 11; ++slot) {
         this.sprites.advanceFrame(slot);
      }

      for(slot = 0; slot < 60; ++slot) {
         if (this.slotActive[slot]) {
            // A slot whose screen y is below -10 is freed but still finishes this tick's update.
            if (this.slotY[slot] + this.scrollY < -10) {
               this.slotActive[slot] = false;
            }

            ++this.slotTicks[slot];
            switch(this.slotMode[slot]) {
            case 0:
               switch(this.slotMove[slot]) {
               case 0:
                  // The orbit angle moves by slotSpeed each tick, and the position is projected
                  // again from the centre and radius.
                  this.slotAngle[slot] = GameUtil.normalizeAngle(this.slotAngle[slot] - this.slotSpeed[slot]);
                  this.slotX[slot] = GameUtil.projectX(this.slotCenterX[slot], this.slotAngle[slot], this.slotOrbit[slot]);
                  this.slotY[slot] = GameUtil.projectY(this.slotCenterY[slot], this.slotAngle[slot], this.slotOrbit[slot]);
                  break;
               case 1:
                  this.slotAngle[slot] = GameUtil.normalizeAngle(this.slotAngle[slot] + this.slotSpeed[slot]);
                  this.slotX[slot] = GameUtil.projectX(this.slotCenterX[slot], this.slotAngle[slot], this.slotOrbit[slot]);
                  this.slotY[slot] = GameUtil.projectY(this.slotCenterY[slot], this.slotAngle[slot], this.slotOrbit[slot]);
                  break;
               case 2:
                  this.slotX[slot] -= this.slotSpeed[slot];
                  // Patrols clamp to the bound and reverse, so they bounce between slotMin and
                  // slotMax.
                  if (this.slotX[slot] <= this.slotMin[slot]) {
                     this.slotX[slot] = this.slotMin[slot];
                     this.slotMove[slot] = 3;
                  }
                  break;
               case 3:
                  this.slotX[slot] += this.slotSpeed[slot];
                  if (this.slotX[slot] >= this.slotMax[slot]) {
                     this.slotX[slot] = this.slotMax[slot];
                     this.slotMove[slot] = 2;
                  }
                  break;
               case 4:
                  this.slotY[slot] -= this.slotSpeed[slot];
                  if (this.slotY[slot] <= this.slotMin[slot]) {
                     this.slotY[slot] = this.slotMin[slot];
                     this.slotMove[slot] = 5;
                  }
                  break;
               case 5:
                  this.slotY[slot] += this.slotSpeed[slot];
                  if (this.slotY[slot] >= this.slotMax[slot]) {
                     this.slotY[slot] = this.slotMax[slot];
                     this.slotMove[slot] = 4;
                  }
                  break;
               default:
                  break;
               }

               // The test uses a point 7 less in y than the player and a distance of 12 plus the
               // slot's hit size; it is skipped in state 1008, so once a hit has set that state,
               // no later slot is tested.
               if (this.state != 1008 && GameUtil.collides(this.playerX, this.playerY - 7, this.slotX[slot], this.slotY[slot], 12 + this.slotHitSize[slot])) {
                  if (this.slotType[slot] == 4) {
                     // collectible
                     this.setSlotMode(1, slot);
                     // A pick-up adds baseComboValue to the score; a value above 1 also shows
                     // popup gained - 2, so 3 shows popup 1.
                     int gained = GameScreen4.baseComboValue();
                     GameScreen4.score += gained;
                     if (gained > 1) {
                        this.panel.spawnPopup(gained - 2, this.playerX, this.playerY);
                     }

                     GameUtil.playSound(688, false);
                     if (this.flashFrames <= 0) {
                        this.player.applyFlag(2, 5);
                     }
                  } else if (this.slotType[slot] == 5) {
                     // power-up
                     this.setSlotMode(1, slot);
                     // A power-up fills comboBonus, which update counts down and which protects
                     // against hazards until it runs out.
                     GameScreen4.comboBonus = GameScreen4.maxComboValue;
                     this.setFlashTimer();
                     GameUtil.playSound(681, false);
                     this.player.clearHitLabel();
                  } else if (GameScreen4.comboBonus <= 0) {
                     if (!Settings.invincible) {
                        this.setState(1008);
                     }

                     this.player.frontSprite.setCell(7, false);
                  } else if (this.slotType[slot] == 1) {
                     // knocked away while the power-up is active
                     if (this.slotX[slot] + this.scrollX < 120) {
                        this.slotSpeed[slot] = -20;
                     } else {
                        this.slotSpeed[slot] = 20;
                     }

                     this.setSlotMode(3, slot);
                  }
               }
               break;
            case 1:
               // A collected item shows its burst until its eighth tick in mode 1, then the slot
               // is freed.
               if (this.slotTicks[slot] > 7) {
                  this.slotActive[slot] = false;
               }
               break;
            case 2:
               if (this.slotTicks[slot] > 6) {
                  this.setSlotMode(0, slot);
               }
               break;
            case 3:
               this.slotX[slot] += this.slotSpeed[slot];
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Draws pick-ups and power-ups first, then hazards in slot order with the player inserted among
    * them, and draws the player last if no slot placed it.
    */
   private void renderSlots() {
      for(int slot = 0; slot < 60; ++slot) {
         if (this.slotActive[slot]) {
            switch(this.slotType[slot]) {
            case 4:
               if (this.slotMode[slot] == 0) {
                  this.drawTile(this.slotTile[slot], this.slotX[slot] + this.scrollX, this.slotY[slot] + this.scrollY, 20);
                  break;
               }

               this.drawBurst(this.slotX[slot] + this.scrollX, this.slotY[slot] + this.scrollY, this.slotTicks[slot]);
               break;
            case 5:
               if (this.slotMode[slot] == 0) {
                  this.drawStar(this.slotX[slot] + this.scrollX, this.slotY[slot] + this.scrollY);
                  break;
               }

               this.drawBurst(this.slotX[slot] + this.scrollX, this.slotY[slot] + this.scrollY, this.slotTicks[slot]);
               break;
            default:
               break;
            }
         }
      }

      // the player is drawn between the objects above and below it
      int playerDrawn = 0;

      for(int slot = 0; slot < 60; ++slot) {
         if (this.slotActive[slot]) {
            // The player is drawn before the first active slot of any type whose y plus 16 exceeds
            // the player's y, or right away in state 1008.
            if (playerDrawn == 0 && (this.player.targetY < this.slotY[slot] + 16 || this.state == 1008)) {
               playerDrawn = 1;
               this.renderPlayer();
            }

            int firstFrame = 0;
            int secondFrame = 0;
            int frame = 0;
            switch(this.slotType[slot]) {
            case 0:
               firstFrame = 0;
               secondFrame = 1;
               break;
            case 1:
               firstFrame = 4;
               secondFrame = 5;
               break;
            case 2:
               firstFrame = 2;
               secondFrame = 3;
               break;
            case 3:
               firstFrame = 6;
               secondFrame = 7;
               break;
            case 4:
            case 5:
               continue;
            default:
               break;
            }

            // Orbiters take their frame from the half of the circle and the direction; patrols and
            // move 6 use the frame for their current direction.
            switch(this.slotMove[slot]) {
            case 0:
               if (this.slotAngle[slot] >= 180 && this.slotAngle[slot] < 360) {
                  frame = firstFrame;
               } else {
                  frame = secondFrame;
               }
               break;
            case 1:
               if (this.slotAngle[slot] >= 180 && this.slotAngle[slot] < 360) {
                  frame = secondFrame;
               } else {
                  frame = firstFrame;
               }
               break;
            case 2:
               frame = firstFrame;
               break;
            case 3:
               frame = secondFrame;
               break;
            case 4:
               frame = firstFrame;
               break;
            case 5:
               frame = secondFrame;
               break;
            case 6:
               frame = secondFrame;
               break;
            default:
               break;
            }

            this.sprites.drawFrameAt(GameUtil.graphics, frame, this.slotX[slot] + this.scrollX, this.slotY[slot] + this.scrollY);
         }
      }

      // If no slot placed the player, it is drawn after everything else.
      if (playerDrawn == 0) {
         this.renderPlayer();
      }

      if (this.state == 1008) {
         this.player.drawHitLabel(GameUtil.graphics, -this.scrollX, -this.scrollY);
      }

   }
}
