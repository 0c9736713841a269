public final class GameplayScreen extends GameScreen4 {
   Stage backdrop;
   Runner player;
   CursorSprite leadSprite;
   ObjectList enemies;
   ObjectList pickups;
   ObjectList bullets;
   FrameDrawer spriteSheet;
   int[][] levelTable;   // ten values per spawn row, five rows per level
   int[][] spawnTable;
   int progress;
   int progressLength;
   int segmentLeft;
   int rowInterval;
   int rowBaseX;
   int spawnChanceA;
   int rowEntityCount;
   int spawnChanceB;
   int spawnChanceC;
   int spawnChanceD;
   int spawnChanceE;
   int bonusChance;
   int rowDelay;
   int rowTicksLeft;
   int delayLeft;
   boolean finished;
   int distance;
   int rowIndex;
   boolean spawnPending;
   int levelIndex;
   int scrollStep;
   boolean playerHit;
   int scrollY;
   int cameraOffset;
   int travelOffset;
   int state;

   public GameplayScreen(boolean fullScreen) {
      super.fullScreen = fullScreen;
      this.setScreenState(1007);
      this.initDefaults();
      this.initStep = -2;
   }

   final void onEvent(int event) {
   }

   private void resetLevel(int level) {
      this.levelNumber = level;
      this.levelIndex = this.levelNumber;
      if (20 < this.levelNumber) {
         this.levelIndex = 18 + GameUtil.randomInt(3);
      }

      this.rowIndex = 0;
      this.elapsedTicks = 0;
      GameScreen4.score = 0;
      this.scrollY = 0;
      this.cameraOffset = 0;
      this.state = 1;
      this.playerHit = false;
      this.spawnPending = false;
      this.enemies.reset();
      this.pickups.reset();
      this.leadSprite = new CursorSprite();
      this.leadSprite.setSheet(this.spriteSheet);
      this.pickups.add(this.leadSprite);
      this.bullets = null;
      this.bullets = new ObjectList();
      this.computeProgress();
      this.player.reset();
   }

   final void startGame(int level) {
      this.levelNumber = level;
      this.setScreenState(1000);
   }

   final void advanceTick() {
      this.travelOffset += this.elapsedTicks;
      initReady();
      this.setScreenState(1000);
   }

   private void initDefaults() {
      if (0 == GameSave.gameMode) {
         this.levelNumber = 1;
      } else {
         this.levelNumber = 6;
      }

      this.travelOffset = 0;
      this.levelIndex = this.levelNumber;
      if (20 < this.levelNumber) {
         this.levelIndex = 18 + GameUtil.randomInt(3);
      }

      this.spawnPending = false;
      this.rowIndex = 0;
      GameUtil.setVolume(1, 4);
   }

   final void resetForNextRound() {
      if (1 == GameSave.gameMode) {
         this.levelNumber = 1;
      } else {
         this.levelNumber = GameSave.savedLevel;
      }

      this.travelOffset = 0;
      this.levelIndex = this.levelNumber;
      if (20 < this.levelNumber) {
         this.levelIndex = 18 + GameUtil.randomInt(3);
      }

      this.spawnPending = false;
      this.rowIndex = 0;
      this.setScreenState(1000);
      GameUtil.setVolume(1, 4);
      this.player.reset();
   }

   final void setScreenState(int newState) {
      this.screenState = newState;
      switch(this.screenState) {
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
         GameUtil.randomize(GameSave.randomSeed);
         int position = 20 + GameUtil.randomInt(220);
         this.bullets.add(new ScoreBubble(this, 278, position, -5, GameUtil.randomRange(0, 4), 0));
         break;
      case 1002:
         this.showResult(this.player.anim, this.elapsedTicks + this.travelOffset, GameScreen4.score);
         break;
      case 1005:
         ++this.levelNumber;
         if (99 < this.levelNumber) {
            this.levelNumber = 99;
         }

         this.levelIndex = this.levelNumber;
         if (20 < this.levelNumber) {
            this.levelIndex = 18 + GameUtil.randomInt(3);
         }

         this.rowIndex = 0;
         this.computeProgress();
         this.player.dim();
         this.clearPending();
         this.screenState = 1001;
         break;
      case 1008:
         if (GameScreen4.hasElapsed(5000)) {
            this.endTimer = 0;
            this.player.setOffset(2048, 10);
            GameUtil.playSound(687, false);
            GameUtil.playSound(709, false);
            break;
         }

         this.prepareRetry();
         this.advanceTick();
         break;
      case 1009:
         this.endTimer = 0;
         GameUtil.playSound(711, false);
      }

   }

   public final void idleTick() {
      super.idleTick();
      this.scrollY += 11;
      this.backdrop.tick();
      this.player.update();
      this.checkBulletHits();
      this.updateItems2();
   }

   public final void stepLogic() {
      switch(this.screenState) {
      case 1001:
         if (GameSave.reachedTarget(GameScreen4.score) && GameSave.gameMode == 0) {
            this.setScreenState(1009);
            this.player.paused = true;
            this.player.goalReached = true;
         }

         this.elapsedTicks += this.scrollStep;
         if (80 > this.player.posY) {
            this.cameraOffset = this.player.posY - 80;
         } else {
            this.cameraOffset = 0;
         }

         this.scrollY += 11;
         this.backdrop.tick();
         this.player.update();
         this.updateEnemies();
         this.checkBulletHits();
         this.updateItems2();
         this.checkTransitions();
         break;
      case 1005:
         break;
      case 1007:
         switch(this.initStep) {
         case 0:
            this.levelTable = (int[][])ObjectReader.readObject(80);
            this.spawnTable = (int[][])ObjectReader.readObject(81);
            this.spriteSheet = new FrameDrawer(GameUtil.loadSpriteImage(18, true));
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
            this.pickups = new ObjectList();
            this.initSprites();
            if (super.imageOne == null) {
               super.imageOne = new FrameDrawer(GameUtil.loadImage(68, 7, false));
            }

            if (super.imageTwo == null) {
               super.imageTwo = new FrameDrawer(GameUtil.loadImage(69, 7, false));
            }
            break;
         case 4:
            System.gc();
            break;
         case 5:
            GameUtil.releaseCache();
            break;
         case 6:
            GameUtil.resetAll();
            this.resetForNextRound();
            this.screenState = 1007;
            break;
         case 100:
            this.screenState = 1000;
            break;
         default:
            break;
         }

         if (this.initStep < 9) {
            ++this.initStep;
            return;
         }
         break;
      case 1008:
         this.finished = true;
         if (80 > this.player.posY) {
            this.cameraOffset = this.player.posY - 80;
         } else {
            this.cameraOffset = 0;
         }

         if (this.player.posY < 284) {
            this.scrollY -= 11;
            this.backdrop.obstacles.rewind();

            while(null != this.backdrop.obstacles.cursor) {
               this.backdrop.obstacles.cursor.posX += 11;
               if (-200 > this.backdrop.obstacles.cursor.viewX) {
                  this.backdrop.obstacles.remove();
               } else {
                  if (this.backdrop.obstacles.cursor == this.backdrop.obstacles.tail) {
                     break;
                  }

                  this.backdrop.obstacles.advance();
               }
            }
         }

         this.updateBullets();
         this.bullets.rewind();

         while(null != this.bullets.cursor) {
            this.bullets.cursor.act(16, this.player.posX, this.player.posY, 0);
            this.bullets.cursor.update();
            if (-1 == this.bullets.cursor.kind) {
               this.bullets.remove();
            } else {
               if (this.bullets.cursor == this.bullets.tail) {
                  break;
               }

               this.bullets.advance();
            }
         }

         this.updateEnemies();
         this.player.update();
         this.distance += 9;
         if (this.player.state == 9 && this.player.sprites.isLastFrame(this.player.state)) {
            this.player.setState(10, true);
         }

         if (this.player.posY >= 284) {
            if (this.player.state != 11) {
               this.player.setState(11, false);
            }

            this.player.posY = 284;
            if (this.player.state == 11 && this.player.sprites.isLastFrame(this.player.state)) {
               this.setScreenState(1002);
               this.player.setBright();
            }
         }
         break;
      case 1009:
         this.backdrop.tick();
         this.updateBullets();
         this.bullets.rewind();

         while(null != this.bullets.cursor) {
            this.bullets.cursor.act(16, this.player.posX, this.player.posY, 0);
            this.bullets.cursor.update();
            if (-1 == this.bullets.cursor.kind) {
               this.bullets.remove();
            } else {
               if (this.bullets.cursor == this.bullets.tail) {
                  break;
               }

               this.bullets.advance();
            }
         }

         this.updateEnemies();
         this.updateItems2();
         this.scrollY += 11;
         this.player.update();
         this.pickups.rewind();
         this.pickups.cursor.viewX += 4;
         this.player.posX = this.pickups.cursor.viewX + 35;
         ++this.endTimer;
         if (this.endTimer >= 50) {
            GameSave.advanceStory(true);
         }
         break;
      default:
         break;
      }

   }

   public final void handleInput() {
      switch(this.screenState) {
      case 1001:
         if (GameUtil.lastKey != -5 && GameUtil.lastKey != 53 && GameUtil.lastKey != -1 && GameUtil.lastKey != 50) {
            return;
         }

         if (10 > this.pickups.size()) {
            if (null != this.leadSprite) {
               this.leadSprite.kind = 1000;
               this.leadSprite = null;
            } else {
               CursorSprite sprite = new CursorSprite();
               Actor actor = sprite;
               sprite.setSheet(this.spriteSheet);
               actor.kind = 1000;
               this.pickups.add(actor);
            }

            GameUtil.playSound(693, false);
         }

         this.updateLauncher();
         break;
      case 1007:
         this.initSprites2(this.initStep, 9);
      }

   }

   final void render() {
      switch(this.screenState) {
      case 1001:
         this.backdrop.paint(GameUtil.graphics, this.scrollY, this.cameraOffset);
         this.drawEnemies();
         if (!this.finished) {
            this.drawItems();
         }

         if (!this.shouldRetryBlink() || 0 == GameView.frameCounter % 2) {
            this.renderPlayer();
         }

         this.drawBullets();
         this.drawPlayerSprites(this.player.posX + 10, this.player.posY - this.cameraOffset - 45);
         this.paintHud(this.levelNumber, this.elapsedTicks + this.travelOffset);
         if (GameSave.gameMode == 1) {
            GameScreen4.drawProgressBar(this.progress, this.progressLength, 4, 28);
         }

         this.foreground.paint(GameUtil.graphics, this.scrollY, this.cameraOffset);
         break;
      case 1007:
         this.paintHud2(this.initStep, 9, GameSave.loadingStyle);
         break;
      case 1008:
         this.backdrop.paint(GameUtil.graphics, this.scrollY, this.cameraOffset);
         this.drawEnemies();
         this.drawBullets();
         if (this.endTimer == 0) {
            GameUtil.drawEnding(GameUtil.graphics);
            ++this.endTimer;
         }

         if (this.player.anim.frameCounter == 256) {
            GameUtil.drawEndingStep(GameUtil.graphics, this.endTimer - 1);
            ++this.endTimer;
         }

         this.drawHud();
         this.renderPlayer();
         this.paintHud(this.levelNumber, this.elapsedTicks + this.travelOffset);
         if (GameSave.gameMode == 1) {
            GameScreen4.drawProgressBar(this.progress, this.progressLength, 4, 28);
         }

         this.foreground.paint(GameUtil.graphics, this.scrollY, this.cameraOffset);
         break;
      case 1009:
         this.backdrop.paint(GameUtil.graphics, this.scrollY, this.cameraOffset);
         this.drawEnemies();
         this.drawItems();
         this.drawBullets();
         this.renderPlayer();
         this.paintHud(this.levelNumber, this.elapsedTicks + this.travelOffset);
         this.drawSplash();
         if (GameSave.gameMode == 1) {
            GameScreen4.drawProgressBar(this.progress, this.progressLength, 4, 28);
         }

         this.foreground.paint(GameUtil.graphics, this.scrollY, this.cameraOffset);
      }

      this.totalScore = this.elapsedTicks + this.travelOffset;
   }

   private boolean checkTransitions() {
      boolean transitioned = false;
      switch(this.state) {
      case 1:
         if (true == this.spawnPending) {
            this.setScreenState(1005);
            this.spawnPending = false;
            transitioned = true;
         }
      default:
         switch(this.state) {
         case 1:
            if (!Settings.soundEnabled && true == this.playerHit) {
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
         this.drawFrames(this.player.posX + 10, this.player.posY - this.cameraOffset - 10);
      }

      this.player.render(GameUtil.graphics, this.scrollY, this.cameraOffset);
      this.drawCombo(this.player.posX + 5, this.player.posY - this.cameraOffset - 60);
      this.drawSpawns();
   }

   private void drawHud() {
      this.spriteSheet.prepareFrame(2);
      this.spriteSheet.drawSprite(GameUtil.graphics, 2, 24 + this.distance, 300 - this.cameraOffset, 20);
   }

   private void updateItems2() {
      this.pickups.rewind();

      while(null != this.pickups.cursor) {
         this.pickups.cursor.update();
         if (this.player.posY + 20 >= this.pickups.cursor.posY) {
            if (1000 == this.pickups.cursor.kind) {
               this.player.jump(-11);
               this.player.setOffset(64, 33);
               this.pickups.cursor.act(3, this.pickups.cursor.viewX, this.player.posY + 20, 0);
               this.pickups.cursor.act(19, 0, 0, 0);
            }

            if (999 == this.pickups.cursor.kind) {
               this.player.setOffset(64, 33);
            }
         }

         if (-1 == this.pickups.cursor.kind) {
            this.pickups.remove();
         } else {
            if (this.pickups.cursor == this.pickups.tail) {
               break;
            }

            this.pickups.advance();
         }
      }

      if (0 == this.pickups.count) {
         this.leadSprite = new CursorSprite();
         this.leadSprite.setSheet(this.spriteSheet);
         this.pickups.add(this.leadSprite);
      }

   }

   private void drawItems() {
      this.pickups.rewind();
      if (this.pickups.cursor != this.pickups.tail) {
         // with several items only the topmost one is drawn
         int topY = 320;
         Actor topmost = this.pickups.cursor;

         for(int i = 0; i < this.pickups.count; ++i) {
            if (this.pickups.cursor.posY < topY) {
               topY = this.pickups.cursor.posY;
               topmost = this.pickups.cursor;
            }

            this.pickups.advance();
         }

         this.pickups.moveToFront(topmost);
         this.pickups.cursor.render(GameUtil.graphics, this.scrollY, this.cameraOffset + 0);
         return;
      }

      while(null != this.pickups.cursor) {
         this.pickups.cursor.render(GameUtil.graphics, this.scrollY, this.cameraOffset + 0);
         if (this.pickups.cursor == this.pickups.tail) {
            return;
         }

         this.pickups.advance();
      }

   }

   private void computeProgress() {
      this.progress = 0;
      this.progressLength = 0;

      for(int row = 0; row < 4; ++row) {
         this.progressLength += this.levelTable[this.levelIndex * 5 + row][0];
      }

   }

   private void loadRow(int level, int row) {
      this.segmentLeft = this.levelTable[level * 5 + row][0];
      this.rowInterval = this.levelTable[level * 5 + row][1];
      this.rowBaseX = this.levelTable[level * 5 + row][2];
      this.spawnChanceA = this.levelTable[level * 5 + row][3];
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

   private void spawnWave() {
      --this.delayLeft;
      if (0 < this.delayLeft) {
         return;
      }

      this.delayLeft = this.rowDelay;
      int x = GameUtil.randomRange(234, 260);
      Enemy2 enemy = new Enemy2(x, 0, 11, 0, 0);
      enemy.setSprite(this.spriteSheet, 10);
      this.enemies.add(enemy);
   }

   final void drawFrameAt(int x, int y, int extra, int frame) {
      super.frameDrawer.drawFrame(GameUtil.graphics, frame, x, y);
   }

   final void drawIcon(int x, int y, int index) {
      if (index < 9) {
         this.iconSprite.paintFrame(GameUtil.graphics, 6 + index, x, y);
      }

   }

   private void spawnSmallEnemy() {
      --this.segmentLeft;
      ++this.progress;
      if (0 > this.segmentLeft) {
         if (3 < this.rowIndex) {
            this.spawnPending = true;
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
         int spare = 0;
         int bubbleY = 0;

         for(int n = 0; n < this.rowEntityCount; ++n) {
            int speed = this.rowBaseX + (2 + GameUtil.randomInt(2));
            type = 0;
            int extra = 0;
            if (this.spawnChanceA > GameUtil.randomInt(100)) {
               extra = 2 + GameUtil.randomInt(3);
            }

            if (this.spawnChanceB > GameUtil.randomInt(100)) {
               type = 1;
            } else if (this.spawnChanceC > GameUtil.randomInt(100)) {
               type = 2;
            } else if (this.spawnChanceD > GameUtil.randomInt(100)) {
               type = 3;
            } else if (this.spawnChanceE > GameUtil.randomInt(100)) {
               type = 4;
            }

            if (this.bonusChance > GameUtil.randomInt(100)) {
               bubbleY = 20 + GameUtil.randomInt(220);
               this.bullets.add(new ScoreBubble(this, 278, bubbleY, -5, GameUtil.randomRange(0, 4), GameUtil.randomInt(100) < 80 ? 0 : 1));
               this.bullets.add(new ScoreBubble(this, 298, bubbleY, -5, GameUtil.randomRange(0, 4), 0));
               if (GameUtil.randomInt(100) < 50) {
                  this.bullets.add(new ScoreBubble(this, 318, bubbleY, -5, GameUtil.randomRange(0, 4), 0));
               }
            } else {
               int x = GameUtil.randomRange(-30, 208) + GameUtil.randomRange(-10, 10);
               int spriteIndex;
               if (GameUtil.randomInt(100) < 60) {
                  spriteIndex = GameUtil.randomRange(4, 7);
               } else {
                  spriteIndex = 8;
               }

               Enemy2 enemy = new Enemy2(x, type, speed, extra, this.rowEntityCount * 4 + 3 + GameUtil.randomInt(6));
               enemy.setSprite(this.spriteSheet, spriteIndex);
               this.enemies.add(enemy);
            }
         }
      }

   }

   private void updateEnemies() {
      this.spawnSmallEnemy();
      this.spawnWave();
      this.playerHit = false;
      this.enemies.rewind();

      while(true) {
         while(null != this.enemies.cursor) {
            this.enemies.cursor.act(16, this.player.posX, this.player.posY, 0);
            this.enemies.cursor.update();
            if (this.enemies.cursor.hitTest(this.player.posX, this.player.posY) && this.enemies.cursor.kind != 2) {
               if (GameScreen4.comboBonus <= 0 && !this.player.paused) {
                  this.playerHit = true;
                  this.player.paused = true;
                  this.player.setState(9, false);
                  this.player.jump(-15);
               }

               if (((Enemy2)this.enemies.cursor).frame != 12 && ((Enemy2)this.enemies.cursor).frame != 11 && ((Enemy2)this.enemies.cursor).frame < 15) {
                  this.enemies.cursor.kind = 2;
               }

               if (((Enemy2)this.enemies.cursor).frame < 15) {
                  ((Enemy2)this.enemies.cursor).frame += 9;
               }

               ((Enemy2)this.enemies.cursor).sprite.setSpan(((Enemy2)this.enemies.cursor).frame, true);
            }

            if (-1 == this.enemies.cursor.kind) {
               this.enemies.remove();
            } else {
               if (this.enemies.cursor == this.enemies.tail) {
                  break;
               }

               this.enemies.advance();
            }
         }

         if (this.playerHit && this.screenState != 1008) {
            GameUtil.playSound(682, false);
         }

         return;
      }
   }

   private void drawEnemies() {
      this.enemies.rewind();

      while(null != this.enemies.cursor) {
         this.enemies.cursor.render(GameUtil.graphics, this.scrollY, this.cameraOffset);
         if (this.enemies.cursor == this.enemies.tail) {
            break;
         }

         this.enemies.advance();
      }

   }

   private void checkBulletHits() {
      super.frameDrawer.prepareFrame(0);
      super.frameDrawer.prepareFrame(1);
      super.frameDrawer.prepareFrame(2);
      super.frameDrawer.prepareFrame(3);
      super.frameDrawer.prepareFrame(4);
      super.frameDrawer.prepareFrame(5);
      this.bullets.rewind();

      while(null != this.bullets.cursor) {
         this.bullets.cursor.act(16, this.player.posX, this.player.posY, 0);
         this.bullets.cursor.update();
         if (true == this.bullets.cursor.hitTest(this.player.posX, this.player.posY)) {
            if (((ScoreBubble)this.bullets.cursor).mode == 0) {
               ++GameScreen4.score;
               ++this.player.coins;
               GameUtil.playSound(688, false);
            } else {
               GameScreen4.comboBonus = 120;
               this.spawnEffect();
               GameUtil.playSound(681, false);
            }

            this.player.flash();
         }

         if (-1 == this.bullets.cursor.kind) {
            this.bullets.remove();
         } else {
            if (this.bullets.cursor == this.bullets.tail) {
               break;
            }

            this.bullets.advance();
         }
      }

   }

   private void drawBullets() {
      this.bullets.rewind();

      while(null != this.bullets.cursor) {
         this.bullets.cursor.render(GameUtil.graphics, this.scrollY, this.cameraOffset);
         if (this.bullets.cursor == this.bullets.tail) {
            break;
         }

         this.bullets.advance();
      }

   }
}
