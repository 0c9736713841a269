// 游戏主界面
public final class GameScreen3 extends GameScreen4 {

    /**
     * Camera offset subtracted from world positions when drawing. update keeps camX 60 units
     * behind the player and eases camY toward the player, capping it at 0.
     */
    int camX;
    int camY;
    
    /**
     * World x where the loaded map ends, plus a margin of 100. When the player comes within 240 of
     * it, the next segment is appended (state 1005). The progress bar also measures against it.
     */
    int mapLimit;
    /**
     * World x where the current segment's progress bar starts. It is the old mapLimit on a fresh
     * level, or mapLimit minus 240 when a segment is appended mid-run.
     */
    int levelStart;
    /**
     * Only value 1 is handled, by checkLevelEnd; initLevel sets it.
     */
    int stage;
    /**
     * Rebuilt each tick by updateEnemies from enemy and hazard contact. updateBlocks also forces
     * it true when the player runs into a block's side. checkLevelEnd turns it into state 1008.
     */
    boolean playerHit;
    int level;
    boolean finished;
    
    // gfx
    FrameData[][] mapObjects;
    int[] objectCounts;
    /**
     * Multiplier from horizontal progress to points: 1 in game mode 0, and 2 in any other mode.
     */
    int speedFactor;
    /**
     * Points banked from earlier attempts. retry adds the current points before initLevel zeroes
     * them, and the HUD shows points plus distance.
     */
    int distance;
    FrameDrawer tileSprites;
    FrameDrawer backgroundSprites;
    FrameDrawer groundSprites;
    /**
     * spawnObject only adds BubbleEffect objects here, which drawBlocks, updateBlocks and
     * sumBlockValues rely on when they cast.
     */
    ObjectList blocks;
    /**
     * Only Crusher objects are added here; updateItemList casts every entry to Crusher.
     */
    ObjectList items;
    ObjectList enemies;
    ObjectList hazards;
    ObjectList platforms;
    /**
     * Static, so it is shared across instances. It is created at load step 6 and set to null by
     * clearResources. It must exist before initLevel, which calls player.reset.
     */
    static Player2 player;

    // 游戏主界面
    public GameScreen3(boolean value) {
    	// setState(1007) has no actions of its own. loadStep starts at -2, so update runs two idle
    	// ticks through the default branch before load step 0.
    	super.root = value;
        setState(1007);
        loadStep = -2;
    }

    // 在界面释放时
    final void handleEvent(int event) {
        // Every event releases resources, whatever its value.
        clearResources();
    }

    // 清除资源
    private void clearResources() {
        tileSprites = null;
        backgroundSprites = null;
        groundSprites = null;
        player = null;
        System.out.println("player = null");
        // Each list is emptied and then dropped. This needs initLevel to have created the lists;
        // otherwise the fields are still null.
        platforms.clear();
        platforms = null;
        items.clear();
        items = null;
        blocks.clear();
        blocks = null;
        enemies.clear();
        enemies = null;
        hazards.clear();
        hazards = null;
    }

    // 设置关卡
    final void startAtLevel(int newLevel) {
        // Caps the level at 20, then rebuilds it through setState(1000), which calls initLevel.
        if (newLevel > 20) {
            newLevel = 20;
        }
        level = newLevel;
        setState(1000);
        initReady();
    }

    // 重置
    final void retry() {
        // The current points must be banked first: setState(1000) runs initLevel, which zeroes
        // points.
        distance += points;
        setState(1000);
        GameScreen4.comboBonus = 0;
        player.sprite.setAnimation(2);
        initReady(); // 就绪界面
        System.out.println("reTry : ");
    }

    // 开始关卡
    final void startLevel() {
        // Mode 1 always starts at level 1; other modes start at the saved difficulty. distance is
        // cleared before setState(1000), so a new run starts from zero.
        if (1 == GameSave.gameMode) {
            level = 1;
        } else {
            level = GameSave.difficulty;
        }
        System.out.println(new StringBuffer().append("level: ").append(level).toString());
        distance = 0;
        setState(1000);
        GameUtil.setSoftKeys(1, 4);
        GameScreen4.comboBonus = 0;
    }

    // 初始化关卡
    private void initLevel(int newLevel) {
        camX = 0;
        camY = 0;
        level = newLevel;
        points = 0;
        GameScreen4.score = 0;
        mapLimit = 0;
        levelStart = 0;
        playerHit = false;
        items = null;
        items = new ObjectList();
        blocks = null;
        blocks = new ObjectList();
        platforms = null;
        platforms = new ObjectList();
        enemies = null;
        enemies = new ObjectList();
        hazards = null;
        hazards = new ObjectList();
        // Requires the player created at load step 6.
        player.reset();
        stage = 1;

        // state is 1000 here, because setState assigns it before calling initLevel. So scrollMap
        // sets levelStart to mapLimit, which is 0.
        loadMap(level);
        scrollMap();

        // One in-game tick computes the player, blocks, camera and points for the first frame.
        // state is then restored to 1000. Assigning the field directly keeps setState's side
        // effects, such as starting the music, from firing.
        state = 1001;
        update();
        state = 1000;
    }

    // 设置状态
    final void setState(int state) {
        this.state = state;
        switch (this.state) {
            case 1000:
                // A full rebuild: all lists and positions are recreated by initLevel, and
                // speedFactor is chosen afterwards from the game mode.
                flashFrames = 0;
                gameOver = false;
                initLevel(level);
                speedFactor = 1;
                if (0 != GameSave.gameMode) {
                    speedFactor *= 2;
                }
                spawnCounter = 0;
                break;
            case 1001:
                GameUtil.playTrack(GameSave.nextScreen);
                break;
            case 1002:
                GameUtil.playSound(709, false);
                // 设置最终结果
                configure(player.sprite, points + distance, GameScreen4.score);
                break;
            case 1005:
                // Appends the next segment after the current one without clearing the lists. The
                // level is held at 99. Because state is 1005 when scrollMap runs, levelStart
                // becomes the old mapLimit minus 240. Trace: an old mapLimit of 1200 gives 960,
                // which is where the player stood when the append fired.
                level++;
                int gameOverFlag = 0;

                if (99 < level) {
                    gameOverFlag = 1;
                    level = 99;
                }

                loadMap(level);
                scrollMap();

                beginIntro();

                if (gameOverFlag == 0) {
                    // Levels 10 and 15 are where loadMap raises the player's tier (to 5 and 10).
                    if (level == 10 || level == 15) {
                        player.showBoostEffect();
                    } else {
                        player.showHitEffect(); // 命中效果
                    }
                } else {
                    finished = false;
                }

                // Assigned directly, so the music started by setState(1001) is not restarted.
                this.state = 1001;
                break;
            case 1007:
            	// 初始化游戏界面
            case 1003:
            case 1004:
            case 1006:
            default:
                break;
            case 1008: // 动作
                // hasElapsed(5000) chooses between the death sequence and an immediate retry. In
                // the retry branch, retry() rebuilds the level through setState(1000), so the
                // state is 1000, not 1008, when this case ends.
                if (GameScreen4.hasElapsed(5000)) {
                    // 游戏结束
                    GameUtil.playSound(687, false);
                    player.applyFlag(2048, 10);
                    player.setDeathAnim(gameOver);
                    // triggerGameOver is skipped if the player is already in state 2, or if
                    // updateBlocks already set gameOver and triggered it.
                    if (player.getState() != 2 && !gameOver) {
                    	System.out.println("1: ");
                        player.triggerGameOver();
                    }
                } else {
                    setRetryBlink();
                    retry();
                    flashFrames = 0;
                }
                break;
            case 1009:
                // 游戏结束
                spawnCounter = 0;
                flashFrames = 0;
                player.startDeathAnim(); // 游戏结束
                GameUtil.playSound(711, false);
                break;
        }
    }

    // 更新状态
    public final void update() {
        // Palette variant stays 0 outside game mode 0.
        int variant = 0;
        switch (state) {
            case 1002:

            default:
                break;

            case 1001: // 初始状态
                // Only in game mode 0 does reaching the score threshold end the run, through state
                // 1009.
                if (GameSave.reachedThreshold(GameScreen4.score)) {
                    if (GameSave.gameMode == 0) {
                        setState(1009);
                        break;
                    }
                }
                // Points come from distance travelled past the start x of 60. Trace: player.x 560
                // with speedFactor 2 gives 1000.
                points = (player.x - 60) * speedFactor;
                advanceHudFrames(); // 绘制动画帧
                // The order matters. The player moves first, then blocks test landing against the
                // new position, enemies rebuild playerHit, and items are collected; the camera
                // then follows the final position.
                player.update();
                updateBlocks();
                updatePlatforms();
                updateEnemies();
                updateItemList();

                camX = player.screenX - 60;
                // + binds before >>, so this is (camY + player.screenY - 150) halved, rounding
                // down. Each tick it halves the gap to the target screenY - 150. Trace: camY 0 and
                // screenY 110 give -20, then -30 on the next tick.
                camY = camY + (player.screenY - 150) >> 1;

                // Example: screenY 200 would give 25, which is clamped to 0.
                if (camY > 0) {
                    camY = 0;
                }

                if (mapLimit < player.x + 240) {
                	// 设置状态
                    setState(1005);
                }

                checkLevelEnd();
               
                // comboBonus counts down once per tick; while it is positive, enemy and hazard
                // contact is ignored.
                if (GameScreen4.comboBonus <= 0) {
                    break;
                }
                GameScreen4.comboBonus--;
                break;
            case 1009:
                // Items keep updating after the run ends. spawnCounter, zeroed by setState(1009),
                // counts ticks, and the story advances from the 50th tick on.
                updateItemList();
                spawnCounter++;

                // 剧情
                if (spawnCounter >= 50) {
                    GameSave.advanceStory(true);
                }
                break;
            case 1007: // 初始化界面

                // Loading is spread over ticks, one step per update. Negative and unlisted steps
                // do nothing, and step 0 falls through into step 1.
                switch (loadStep) {
                    default:
                        break;

                    case 0:
                    	initPlay();
                        
                    case 1:
                        if (super.stageBadge == null) {
                            super.stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
                        }

                        if (super.stageCounter == null) {
                            super.stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
                        }
                        break;

                    case 2:
                        // The ground sheet drives updatePlatforms and the ScrollingSprite
                        // platforms. All sheets must be loaded before step 9, because startLevel
                        // spawns the map that attaches them.
                        groundSprites = new FrameDrawer(GameUtil.loadSprite(35, true));
                        groundSprites.setSpanStep(6, 0, 0, true);
                        break;

                    case 3:
                        // The shared static sheet is loaded only once and kept across screens.
                        if (null == AnimatedSprite.sharedSprites) {
                            AnimatedSprite.sharedSprites = new FrameDrawer(GameUtil.loadSprite(1, true));
                            AnimatedSprite.sharedSprites.setSpanStep(9, 0, 0, true);
                        }
                        BubbleEffect.loadFrames();
                        break;

                    case 4:
                        tileSprites = new FrameDrawer(GameUtil.loadSprite(21, false));

                        if (GameSave.gameMode == 0) {
                            variant = GameSave.rewardCount;
                        }
                        tileSprites.buildImages(variant, 0, -1);
                        tileSprites.frames.clearPixelData();
                        tileSprites.setPalette(variant);
                        break;

                    case 5:
                        backgroundSprites = new FrameDrawer(GameUtil.loadSprite(23, false));

                        if (GameSave.gameMode == 0) {
                            variant = GameSave.rewardCount;
                        }
                        backgroundSprites.buildImages(variant, 0, -1);
                        backgroundSprites.setPalette(variant);
                        backgroundSprites.setSpanStep(15, 0, 0, true);
                        backgroundSprites.frames.clearPixelData();
                        break;

                    case 6:
                    	// Must come before step 9: startLevel leads to initLevel, which calls
                    	// player.reset, and to loadMap, which calls setLevelTier.
                    	player = new Player2(GameUtil.graphics);

                        initEffects();
                        break;

                    case 7:
                        GameUtil.releaseCaches();
                        break;
                        
                    case 9:
                        startLevel();
                        // startLevel switches to state 1000, so the state is forced back to 1007
                        // to let the remaining steps run; execution then falls into the empty
                        // cases.
                        state = 1007;

                    case 8:
                    case 10:
                        break;
                    case 100:
                        state = 1000;
                        break;
                }

                // loadStep stops at 11, the total that handleInput and paint pass along with it.
                if (loadStep < 11) {
                    loadStep++;
                    return;
                }
                break;
            case 1008: // 死亡
                // Enemy-contact death. While the player's state is 2, the player and blocks keep
                // updating, and the game ends once the player drops below 320 with playerHit set.
                // Player state 3 goes to results.
                if (!gameOver) {
                	// gameOver为false
                    if (player.getState() == 2) {
                        player.update();
                        updateBlocks();

                        if (player.screenY > 320 && playerHit) {
                            // 确认游戏结束
                        	System.out.println("2: ");
                            player.triggerGameOver();
                        }
                    } else if (player.getState() == 3) {
                    	// 设置状态, 结果, 即已完成
                        setState(1002);
                    }
                } else {
                	// gameOver为true
                    player.screenY += 10;

                    if (player.screenY > 370) {
                    	// 设置状态, 结果
                        setState(1002);
                    }
                }
                break;
        }
    }



    // ********** handleKeys **********

    public final void handleInput() {
        switch (state) {
            default:
                break;

            case 1001: // InGame
                // Jumps on Canvas KEY_NUM5 (53) and KEY_NUM2 (50), plus the key codes -5 and -1.
                if (GameUtil.keyCode == -5 || GameUtil.keyCode == 53 || GameUtil.keyCode == 50 || GameUtil.keyCode == -1) {
                    player.jump(-20);
                    markVisible();
                }
                break;

            case 1007:
            	// Play starts only once loadStep has reached 11.
            	startWhenLoaded(loadStep, 11);
            	break;
                    
        }
    }

    final void paint() {
        switch (state) {
            default:
                break;
            case 1003:
            case 1004:
            case 1005:
            case 1006:
                break;

            case 1001: // InGame
            case 1009:
                // The draw order sets the layering: hazards go over the player, and items, HUD and
                // panel go on top.
                drawBackground();
                drawBlocks();
                drawEnemies();
                drawPlatforms();

                if (GameScreen4.comboBonus > 0 && state == 1001) {
                    paintCounter(player.x - camX - 3, player.screenY - camY - 30);
                }

                // During the retry blink the player is drawn only on even frames.
                if (!isBlinkRetrying() || GameView.frameCounter % 2 == 0) {
                	player.render(GameUtil.graphics, camX, camY);
                }
                drawHazards();

                showHit(player.x - camX, player.screenY - camY - 70);
                paintVisible();
                paintFlash(player.x - camX, player.screenY - camY - 80);

                drawItems();

                paintHud(level, points + distance); // 绘制游戏分数和关卡信息

                player.sprite.drawHitLabel(GameUtil.graphics, camX, camY);

                // Progress runs from levelStart to the x at which the next segment is appended.
                // Trace: levelStart 0 and mapLimit 1240 make the bar full at player.x 1000, just
                // as the append fires.
                GameScreen4.drawProgressBar(player.x - levelStart, mapLimit - levelStart - 240, 4, 28);
                panel.render(GameUtil.graphics, camX, camY);

                if (state == 1009) {
                    paintGameOver();
                }
                break;

            case 1007: // 初始化界面

                drawProgress(loadStep, 11, GameSave.currentScreen);
                break;

            case 1008: // 绘制动作
                drawBackground();
                drawBlocks();
                drawEnemies();
                drawPlatforms();
                drawHazards();
                drawItems();

                // spawnCounter is left at 0 by setState(1000), so the first frame in this state
                // draws a flash. Fade steps then start at 0 and advance one per frame once the
                // player's state is 3 or gameOver is set.
                if (spawnCounter == 0) {
                    GameUtil.drawFlash(GameUtil.graphics); // 绘制背景
                    spawnCounter++;
                }

                if (player.getState() == 3) {
                    GameUtil.drawFade(GameUtil.graphics, spawnCounter - 1); // 绘制过渡帧
                    spawnCounter++;
                } else if (gameOver) {
                    GameUtil.drawFade(GameUtil.graphics, spawnCounter - 1); // 绘制过渡帧
                    spawnCounter++;
                }

                player.render(GameUtil.graphics, camX, camY);

                paintHud(level, points + distance);

                GameScreen4.drawProgressBar(player.x - levelStart, mapLimit - levelStart - 240, 4, 28);
                panel.render(GameUtil.graphics, camX, camY);
                break;
        }
    }

    private boolean checkLevelEnd() {

        switch (stage) {

            case 1:
                // Falling below 320 goes straight to results, skipping the 1008 sequence.
                if (player.screenY > 320) {
                	// 掉出屏幕
                	System.out.println("3: ");
                    player.triggerGameOver();
                    setState(1002);
                    return true;
                }

                // Enemy or hazard contact while not invincible starts the death handling in state
                // 1008.
                if (!Settings.invincible && true == playerHit) {
                	// 被敌人击中
                    setState(1008);
                    return true;
                }
                break;


            default:
                break;
        }
        return false;
    }

    // 更新区块
    private void updateBlocks() { 
        // Records whether any block lies under the player's feet this tick.
        boolean overBlock = false;

        blocks.rewind();
        while (null != blocks.current) {
            blocks.current.update();
            // The probe point is 15 below player.screenY and 2 left of player.x.
            if (true == blocks.current.hitTest(player.x - 2, player.screenY + 15)) {
                // A block whose top is no more than 35 above the player (or below it) is treated
                // as ground.
                if (blocks.current.screenY - player.screenY > -35) {
                    overBlock = true;
                    if (1 == player.status) {
                        if (1000 != blocks.current.screenY) {
                            player.setBaseY(blocks.current.screenY + 3);
                        }
                    } else if (2 == player.status) {
                        // The block's surface height at the player's screen x decides. If
                        // playerHit is set, coming within 20 of the surface ends the game and pins
                        // the player 3 below it; otherwise, within 25 the player lands.
                        int groundY = ((BubbleEffect) blocks.current).computeY(player.screenX - 2);
                        if (playerHit) {
                        	// 碰撞
                            if (player.screenY + 20 > groundY) {
                            	System.out.println("4: ");
                                player.triggerGameOver();
                                player.screenY = groundY + 3;
                            }
                        } else if (player.screenY + 25 > groundY) {
                        	// 落到地面时
                            player.setBaseY(groundY + 3);
                        }
                    }
                } else {
                    //下降时的碰撞
                    overBlock = true;
                    // Here the block top is more than 35 above, meaning the player ran into its
                    // side. Trace: screenY 200 and block 150 give a difference of -50, and 215 >
                    // 150, so the game ends on the gameOver path.
                    if (player.screenY + 15 - camY > blocks.current.screenY - camY) {
                        System.out.println("fall....  ");
                        System.out.println(new StringBuffer().append("fall.... player.screenY+15 = ").append(player.screenY + 15).toString());
                        System.out.println(new StringBuffer().append("fall.... blocks.current.screenY = ").append(blocks.current.screenY).toString());

                        playerHit = true;
                        gameOver = true;
                        System.out.println("setGameOver 5  : ");

                        player.triggerGameOver();
                        setState(1008);
                    }
                }
            }

            // After removeCurrent the loop does not call next, and re-checks whatever
            // removeCurrent leaves as current.
            if (-1 == blocks.current.status) {
                // 状态为-1, 则从链表中删除
                blocks.removeCurrent();

            } else if (blocks.current == blocks.tail) {
                break;
            } else {
                blocks.next(); // 让当前指针指向下一个对象
            }
        }

        // With no block under the feet and status not 2, jump is called with 0, not the -20 used
        // for key presses.
        if (!overBlock && 2 != player.status) {
        	player.jump(0);
            System.out.println("false == overBlock  ");
            System.out.println("");
        }
    }

    // 标记方块间隙并绘制方块
    private void drawBlocks() {

        BubbleEffect block = null;
        BubbleEffect nextBlock = null;

        blocks.rewind(); // 重置为头指针
        while (null != blocks.current) {
            block = (BubbleEffect) blocks.current;
            // The tail marker is recomputed every frame. The head marker is set or cleared for the
            // following block before that block renders.
            block.hasTailMarker = false;

            if (blocks.current != blocks.tail) {
                // Peeks at the next block, then steps back so the walk itself is unaffected.
                blocks.next();
                nextBlock = (BubbleEffect) blocks.current;
                blocks.movePrev();

                // 40*itemCount*7/20 equals 14*itemCount. Example: itemCount 3 gives 42, so a next
                // block 50 further on marks the edges of both.
                if (nextBlock.x - block.x > (( 40 * block.itemCount * 7)/20 )) {
                    block.hasTailMarker = true;
                    nextBlock.hasHeadMarker = true;
                } else {
                    nextBlock.hasHeadMarker = false;
                }
            }

            blocks.current.render(GameUtil.graphics, camX, camY);
            if (blocks.current == blocks.tail) {
                break;
            }
            blocks.next();
        }
    }

    private void updateEnemies() {
        // playerHit is rebuilt from scratch each tick over all enemies and hazards.
        playerHit = false;

        enemies.rewind();
        while (null != enemies.current) {
            // Enemy instances update only when distanceBetween of their x and the player's x is at
            // most 75; other actors in the list update every tick.
            if (!(enemies.current instanceof Enemy) || GameUtil.distanceBetween(enemies.current.x, player.x, 0, 0) <= 75) {
                enemies.current.update();
            }

            // The probe is 40 above the player's y at world x. Contact is ignored while comboBonus
            // is positive.
            playerHit |= GameScreen4.comboBonus <= 0 && enemies.current.hitTest(player.x, player.screenY - 40);

            if (Settings.invincible) {
                playerHit = false;
            }

            if (-1 == enemies.current.status) {
                enemies.removeCurrent();
            } else if (enemies.current == enemies.tail) {
                break;
            } else {
                enemies.next();
            }
        }

        hazards.rewind();
        while (null != hazards.current) {
            // ChaserSprite hazards use a threshold of 65.
            if (!(hazards.current instanceof ChaserSprite) || GameUtil.distanceBetween(hazards.current.x, player.x, 0, 0) <= 65) {
                hazards.current.update();
            }

            playerHit |= GameScreen4.comboBonus <= 0 && hazards.current.hitTest(player.x, player.screenY - 40);

            if (Settings.invincible) {
                playerHit = false;
            }

            if (-1 == hazards.current.status) {
                hazards.removeCurrent();
            } else if (hazards.current == hazards.tail) {
                break;
            } else {
                hazards.next();
            }
        }
    }

    private void drawEnemies() {
        enemies.rewind();
        while (null != enemies.current) {
            enemies.current.render(GameUtil.graphics, camX, camY);
            if (enemies.current == enemies.tail) {
                break;
            }
            enemies.next();
        }
    }

    private void drawHazards() {
        hazards.rewind();
        while (null != hazards.current) {
            hazards.current.render(GameUtil.graphics, camX, camY);
            if (hazards.current == hazards.tail) {
                break;
            }
            hazards.next();
        }
    }

    private void updateItemList() {
        items.rewind(); //重置为头指针
        while (null != items.current) {
            // The cast holds because spawnObject only puts Crusher objects in items.
            Crusher crusher = (Crusher) items.current;

            items.current.update();

            // Items are probed with player.screenX, while enemies use player.x.
            if (true == items.current.hitTest(player.screenX, player.screenY - 40)) {
                if (crusher.isSpecial()) {
                    // A special item grants maxComboValue ticks of immunity to contact, counted
                    // down in update.
                    GameScreen4.comboBonus = GameScreen4.maxComboValue;

                    setFlashTimer();

                    // 播放音效
                    GameUtil.playSound(681, false);
                } else {
                    GameScreen4.score++;
                }

                // This sound plays on every pickup, after sound 681 for special items.
                GameUtil.playSound(688, false); 
            }

            if (-1 == items.current.status) {
                items.removeCurrent();
            } else if (items.current == items.tail) {
                break;
            } else {
                items.next();
            }
        }
    }

    private void drawItems() {
        items.rewind();
        while (null != items.current) {
            items.current.render(GameUtil.graphics, camX, camY);
            if (items.current == items.tail) {
                break;
            }
            items.next();
        }
    }

    private void updatePlatforms() {
        // Frames 0 to 4 of the ground sheet advance once per tick. They are shared by every
        // ScrollingSprite of kinds 1 to 5.
        for (int i = 0; i < 5; i++) {
            groundSprites.advanceFrame(i);
        }

        platforms.rewind();
        while (null != platforms.current) {
            platforms.current.update();
            if (-1 == platforms.current.status) {
                platforms.removeCurrent();
            } else if (platforms.current == platforms.tail) {
                break;
            } else {
                platforms.next();
            }
        }
    }

    private void drawPlatforms() {
        platforms.rewind();
        while (null != platforms.current) {
            platforms.current.render(GameUtil.graphics, camX, camY);
            if (platforms.current == platforms.tail) {
                break;
            }
            platforms.next();
        }
    }

    /**
     * Background offset in pixels; it grows by 1 per drawn frame during play.
     */
    int bgScroll;

    // 绘制背景
    private void drawBackground() {

        System.out.println(new StringBuffer().append("camX : ").append(camX).toString());

        // Two copies 480 apart tile the width. Trace: bgScroll 500 draws at -20 and 460.
        backgroundSprites.drawAnchoredFrame(GameUtil.graphics, 7, -(bgScroll) % 480, 160, 20); // _anchor=TOP|LEFT
        backgroundSprites.drawAnchoredFrame(GameUtil.graphics, 7, -(bgScroll) % 480 + 480, 160, 20);
        backgroundSprites.advanceFrame(7);

        // Scrolling begins once camX exceeds 22 during play.
        if (camX > 22 && 1001 == state && loadStep != 1) {
            bgScroll++;
        }
    }

    ObjectList effects;
    /**
     * Set only by a side collision in updateBlocks. It selects the slide-off path in update and
     * the fade in paint, and setState(1000) clears it.
     */
    boolean gameOver = false; 

    private void initEffects() {
        effects = new ObjectList();
        effects.clear();
    }

    // 随机选择数据变体
    private static int randomVariant(int type) {
        // 100 maps to 0 and 200 maps to 1, which index the first and last chunks in loadTileData.
        // Other values give 2 plus GameUtil.random(5), selecting among the level chunks from index
        // 2 up.
        int index = GameUtil.random(5);
        switch (type) {
            case 100:
                index = 0;
                break;
            case 200:
                index = 1;
                break;
            default:
                index += 2;
                break;
        }
        return index;
    }

    // 加载地图数据
    private byte[][] loadTileData(int level) {
        byte[][] data = new byte[7][];

        // The first and last chunks are each drawn from five resources via drawCard, using the
        // deck from initDeck(5).
        data[0] = GameUtil.loadBytes(347 + drawCard(), false);
        data[1] = GameUtil.loadBytes(352 + drawCard(), false);

        for (int i = 0; i < 5; i++) {
            // Level chunks are resources 357 + (level-1)*5 + i; level 3 uses 367 to 371.
            data[2 + i] = GameUtil.loadBytes(357 + (level - 1) * 5 + i, i == 4);

        }

        return data; // 返回数据
    }

    // 加载地图
    private void loadMap(int level) {
        int[] types = new int[5];

        if (level > 20) {
            // Levels past 20 reuse data from level 18 plus GameUtil.random(3).
            level = 18 + GameUtil.random(3);
        }

        if (level >= 0 && level <= 9) {
            player.setLevelTier(0);
        } else if (level >= 10 && level <= 14) {
            player.setLevelTier(5);
        } else if (level >= 15 && level <= 20) {
            player.setLevelTier(10);
        }

        initDeck(5);
        byte[][] data = loadTileData(level);

        types[0] = randomVariant(100);
        types[1] = randomVariant(level);
        types[2] = randomVariant(level);
        types[3] = randomVariant(level);
        types[4] = randomVariant(200);

        mapObjects = null;
        mapObjects = new FrameData[5][];

        objectCounts = null;
        objectCounts = new int[5];

        // 读取地图数据
        for (int layer = 0; layer < 5; layer++) {
            byte[] bytes = data[types[layer]];
            // GameUtil.readPos is a shared cursor, reset for each layer. Each chunk holds a count
            // byte, then 49 skipped bytes, then the records.
            GameUtil.readPos = 0;
            objectCounts[layer] = 0;
            objectCounts[layer] |= GameUtil.readByte(bytes);
            GameUtil.readPos += 49; // 每次递增49

            mapObjects[layer] = new FrameData[objectCounts[layer]];
            for (int index = 0; index < objectCounts[layer]; index++) {
                mapObjects[layer][index] = new FrameData();

                // 使用 readData继续读取数据
                mapObjects[layer][index].kind = GameUtil.readByte(bytes);
                mapObjects[layer][index].duration = GameUtil.readInt(bytes);
                mapObjects[layer][index].srcX = GameUtil.readInt(bytes);
                mapObjects[layer][index].srcY = GameUtil.readInt(bytes);
                mapObjects[layer][index].width = GameUtil.readInt(bytes);
                mapObjects[layer][index].height = GameUtil.readInt(bytes);
                mapObjects[layer][index].dstX = GameUtil.readInt(bytes);
                mapObjects[layer][index].dstY = GameUtil.readInt(bytes);
                
            }
        }
    }

    private void scrollMap() {
        int layerEnd = 0;
        int x = 0;
        int y = 0;

        // On a fresh level this is 0. During an append it is the x at which the append fired.
        if (state == 1000) {
            levelStart = mapLimit;
        } else {
            levelStart = mapLimit - 240;
        }

        for (int layer = 0; layer < 5; layer++) {
            layerEnd = 0;

            for (int index = 0; index < objectCounts[layer]; index++) {
                // Positions are relative to mapLimit, which advances after every layer, so the
                // five layers are laid end to end.
                x = mapObjects[layer][index].duration + mapLimit; 
                y = mapObjects[layer][index].srcX;
                int kind = mapObjects[layer][index].width; // 种类

                // Only kinds 11 to 54, which become blocks, extend the layer's end.
                if (layerEnd < x && 10 < kind && 55 > kind) {
                    layerEnd = x;
                }

                spawnObject(kind, x, y, mapObjects[layer][index].height, mapObjects[layer][index].dstX, mapObjects[layer][index].srcY);
            }

            // Example: with mapLimit 0 and the farthest block in a layer at 800, mapLimit becomes
            // 900, and the next layer starts there.
            mapLimit = layerEnd + 100;
        }

        // The records are dropped, so each scrollMap needs a fresh loadMap before it.
        mapObjects = null;
    }

    // 生成对象
    private void spawnObject(int kind, int x, int y, int size, int range, int lane) {
        switch (kind) {
            case 0:
                Crusher crusher = new Crusher(this, x, y);
                items.add(crusher);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Kinds 1 to 5 use frame kind-1 on the ground sheet, matching the frames
                // updatePlatforms advances.
                ScrollingSprite scrollingSprite = new ScrollingSprite(x, y, kind - 1);
                scrollingSprite.setSheet(groundSprites);
                platforms.add(scrollingSprite);
                return;

            case 6:
            case 7:
                Enemy e = new Enemy(x, y);
        

                // Enemies use frame 2, 4 or 5 of the background sheet, picked at random.
                int num = GameUtil.random(3);
                int variant;
                if (num == 0) {
                    variant = 2;
                } else if (num == 1) {
                    variant = 4;
                } else {
                    variant = 5;
                }

                e.attach(backgroundSprites, variant);
                enemies.add(e);
                return;
            case 8:
                // Kinds 8 and 9 become hazards using frames 0 and 1; case 9 falls through into
                // case 10's return.
                sumBlockValues(x);
                ChaserSprite chaserSprite8 = new ChaserSprite(x, y, size, range);

                chaserSprite8.attach(backgroundSprites, 0);
                hazards.add(chaserSprite8);
                return;
            case 9:
                sumBlockValues(x);
                ChaserSprite chaserSprite9 = new ChaserSprite(x, y, size, range);
 
                chaserSprite9.attach(backgroundSprites, 1);
                hazards.add(chaserSprite9);
            case 10:
                return;
            default:
                // Every other kind, including 11 to 54, becomes a block.
                BubbleEffect bubbleEffect = new BubbleEffect(x, y, lane, size);
                bubbleEffect.attachStage(tileSprites);
                bubbleEffect.setRenderer(backgroundSprites);
                blocks.add(bubbleEffect);
                return;
        }
    }

    // 求和状态
    private int sumBlockValues(int atX) {
        // Sums computeY at atX across all blocks, leaving the blocks cursor on the tail.
        int sum = 0;
        BubbleEffect block = null;

        blocks.rewind();

        while (null != blocks.current) {
            block = (BubbleEffect) blocks.current;
            sum += block.computeY(atX);

            if (blocks.current == blocks.tail) {
                break;
            }
            blocks.next();
        }

        return sum;
    }

}
