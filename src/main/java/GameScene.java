/**
 * Runs one bubble-shooting puzzle stage as a state machine: update, handleInput and paint each
 * switch on state, and setState does the entry work for each state. While preparing, update moves
 * loadStep on by one step per frame to load panels, background, sprite sheet and tables, and then
 * restartGame builds the first board. During play, fired shots move in shotList and are tested
 * against the grid in gemList, then snap into it. Same-colour groups and blocks next to bombs go
 * to popList, blocks cut off from the ceiling go to fallList, and both score as their animations
 * finish. A timer slides new rows in from below and pushes the grid down; passing the target score
 * raises the level, and a block sinking too low ends the game.
 */
public final class GameScene extends GameScreen4
{
    /**
     * Starts in STATE_PREPARING, which has no setState case and only stores the state. loadStep
     * starts at -2, so the first two update frames match no load case and only count up before
     * loading begins at step 0.
     */
    public GameScene(final boolean aVisible)
    {
        this.root = aVisible;
        setState(STATE_PREPARING);
        loadStep = -2; 
    }

    /**
     * Ignores exitCode; leaving the scene always drops every list, sprite and table through
     * release.
     */
    final void handleEvent(int exitCode)
    {
        release();
    }

    /**
     * Load step 4 reads the four level tables through ObjectReader and creates the lists and
     * screen helpers. It must run after step 3, because cannon and launcher take spriteSheet, and
     * before restartGame, whose startLevel works on these objects.
     */
    private void initAssets()
    {
        blockLayout = (int[][])ObjectReader.readObject(INDEX_BLOCKS);
        choiceTable = (int[][])ObjectReader.readObject(INDEX_CHOICES);
        targetIncrements = (int[])ObjectReader.readObject(INDEX_PROGRESS_LEVELS);
        timeTable = (int[])ObjectReader.readObject(INDEX_STAGE_TIMES);

        shotList = new ObjectList();
        gemList = new ObjectList();
        fallList = new ObjectList();
        popList = new ObjectList();
        particleList = new ObjectList();

        // startLevel puts player and nextBubble back at these same positions each time a level
        // begins.
        player = new MenuScreen(GameUtil.graphics, 70, 262);
        nextBubble = new SlideInPanel(270, 282);
        cannon = new Indicator(120, 296);

        cannon.sprite = spriteSheet;
        cannon.textSprite = spriteSheet;

        final int GUIDE_DOTS = 10;
        launcher = new Launcher(120, 256, GUIDE_DOTS);
        launcher.sheet = spriteSheet;
        launcher.prepare();
    }

    /**
     * Jumps straight to a given level. currentLevel keeps the requested number while level is
     * clamped to LEVEL_CAP for table lookups, and setState(STATE_START) then rebuilds the board.
     */
    final void startAtLevel(int lvlNumber)
    {
        currentLevel = lvlNumber;
        level = currentLevel;
        if (LEVEL_CAP < level)
        {
            level = LEVEL_CAP;
        }
        setState(STATE_START);
        initReady();
    }

    /**
     * Resets the board for lvlNumber: it clamps level, reloads the drop timer, raises targetScore,
     * empties all five lists, zeroes points and score, reloads cannon and launcher and lays out
     * blockLayout. Callers going through setState(STATE_START) zero targetScore first, so right
     * after a start the target is exactly targetIncrements[level].
     */
    private void startLevel(int lvlNumber)
    {
        currentLevel = lvlNumber;
        level = currentLevel;
        if (LEVEL_CAP < level)
        {
            level = LEVEL_CAP;
        }

        // timeTable and targetIncrements are indexed by the clamped level, so both need entries up
        // to LEVEL_CAP.
        dropTimer = timeTable[level];
        targetScore += targetIncrements[level];

        shotList.clear();
        gemList.clear();
        fallList.clear();
        popList.clear();
        particleList.clear();

        // checkStageEnd tests for a win or a loss only while stageIndex2 is 1.
        stageIndex2 = 1;

        // points is cleared here but bonusScore is not, which is how retry carries earlier points
        // forward.
        points = 0;
        score = 0;

        // Level 1 always loads 0 into the cannon; later levels draw a weighted random type from
        // pickDropType.
        if (level == 1)
        {
            cannon.reset(0);
        }
        else
        {
            cannon.reset(pickDropType(level));
        }

        launcher.reset();
        launcher.refill();

        buildBoard();

        player.x = 70;
        player.y = 262;
        nextBubble.x = 270;
        nextBubble.y = 282;
        nextBubble.restart();

        comboTimer = 0;
        comboPops = 0;

        maxHeight = 0;
    }

    /**
     * Banks the current points in bonusScore before STATE_START zeroes them, then discards any row
     * that was still sliding in.
     */
    final void retry()
    {
        bonusScore += points;
        setState(STATE_START);
        dropTimer = timeTable[level];
        clearPreview();
        System.out.println("..............reTry()  reTry()  reTry()  reTry() : ");
    }

    /**
     * Starts a fresh run with no banked bonus. Mode 1 always begins at LEVEL_DEFAULT, and any
     * other mode begins at the saved difficulty.
     */
    final void restartGame()
    {
        if (1 == GameSave.gameMode)
        {
            currentLevel = LEVEL_DEFAULT;
        }
        else
        {
            currentLevel = GameSave.difficulty;
        }

        bonusScore = 0;
        level = currentLevel;
        setState(STATE_START);
        GameUtil.setSoftKeys(0x01, 4);
    }

    /**
     * Stores the new state and runs its entry work. STATE_LEVEL_UP does its work and then writes
     * STATE_PLAYING directly, so the playing entry (scoreGain and music) is not run again on a
     * level up.
     */
    final void setState(final int aState)
    {
        state = aState;

        switch (state)
        {
            case STATE_START:
                // Zeroed first because startLevel adds the level's increment to targetScore.
                targetScore = 0;
                startLevel(currentLevel);
                player.resetSprite();
                cannon.setValue(GRID_EMPTY);

                break;

            case STATE_PLAYING:
                // Each finished pop or fall adds scoreGain to points: 1 in mode 0 and 2 in any
                // other mode.
                scoreGain = 1;
                if (0 != GameSave.gameMode)
                {
                    scoreGain *= 2;
                }
                GameUtil.playTrack(GameSave.nextScreen);

                break;

            // No break, so game over also plays the sound of STATE_FAILED.
            case STATE_GAME_OVER:
                configure(player.sprite, points + bonusScore, score);
            case STATE_FAILED:
                GameUtil.playSound(SOUND_GAME_OVER, false);

                break;

            case STATE_LEVEL_UP:
                // currentLevel may climb to CHEAT_LEVEL_CAP for display, while level stays clamped
                // to LEVEL_CAP for lookups. The board is kept and points is not reset, so targets
                // add up: with increments 30 then 40, the next level up needs points above 70.
                currentLevel++;
                if (CHEAT_LEVEL_CAP < currentLevel)
                {
                    currentLevel = CHEAT_LEVEL_CAP;
                }

                level = currentLevel;
                if (LEVEL_CAP < level)
                {
                    level = LEVEL_CAP;
                }

                dropTimer = timeTable[level];
                targetScore += targetIncrements[level];
                player.shakeWeak();
                beginIntro();

                this.state = STATE_PLAYING;

                return;

            case STATE_CLEARED:
                // spawnCounter restarts so the cleared screen runs 50 update frames before the
                // story advances.
                spawnCounter = 0;
                cannon.showCleared();
                GameUtil.playSound(SOUND_GAME_CLEAR, false);

                break;
        }
    }

    /**
     * Per-frame logic. In play the order matters: shots move and snap before heights are measured,
     * pops and falls score before checkStageEnd compares points with the target, and decayCombo
     * runs after scoring so a pop in this frame keeps its streak alive.
     */
    public final void update()
    {
        switch(state)
        {
        case STATE_PLAYING:
            {
                // totalScore is refreshed every frame from points plus the banked bonusScore.
                totalScore = points + bonusScore;

                // In mode 0 only, the stage ends as cleared once score reaches the saved
                // threshold; score rises only on combo pops in addScore. This check comes before
                // any other play logic in the frame.
                if (GameSave.reachedThreshold(score) && GameSave.gameMode == 0)
                {
                    setState(STATE_CLEARED);

                    return;
                }

                background.updateScreen();
                launcher.update();
                cannon.updateState();

                player.update();
                nextBubble.update();

                // Sends event 21 with argument 0 to every shot before any of them moves this
                // frame.
                setShotsBounced(0);

                // Four passes per frame: each pass moves every unsnapped shot by one update and
                // tests it against the grid, so contact is checked after each of a shot's four
                // moves.
                snapBlocks();
                snapBlocks();
                snapBlocks();
                snapBlocks();

                // Also calls update on each grid block and records the lowest block's y for the
                // game-over test.
                measureHeight();

                updatePops();
                updateFalls();

                updateLauncher();
                checkStageEnd();
                animateRows();
                tickTimer();
                decayCombo();

                updateParticles();
            }

            break;

            // One load step runs per frame. Steps 5 and 6 do nothing, and loadStep stops rising at
            // 9, the total that paint and handleInput pass along with it.
            case STATE_PREPARING:
                switch (loadStep)
                {
                    case 0:
                        initPlay();
                        break;

                    case 1:
                    {
                        // The panel drawers in the superclass fields are kept if they are already
                        // set and are loaded only when null.
                        if (null == super.stageBadge)
                        {
                            super.stageBadge = new FrameDrawer(GameUtil.loadSprite(SLICES_PANEL_FRAME, 7, false));
                        }

                        if (null == super.stageCounter)
                        {
                            super.stageCounter = new FrameDrawer(GameUtil.loadSprite(SLICES_PANEL_IMG, 7, false));
                        }
                    }
                    break;

                    case 2:
                    {
                        background = new ScreenHolder(GameUtil.graphics, SLICES_BG);
                        background.initScreen();

                    }
                    break;

                    case 3:
                    {
                        // Sheet choice by GameSave.bonusLevel: 0 and 1 use the bonus sheet, and
                        // any other value uses the main one. Then 0 and 2 build image set 0, while
                        // other values build set 1 and switch to palette 1. So 1 gives the bonus
                        // sheet with set 1, and 2 gives the main sheet with set 0.
                        if ((0 != GameSave.bonusLevel) && (1 != GameSave.bonusLevel))
                        {
                            spriteSheet = new FrameDrawer(GameUtil.loadSprite(SLICES_SPRITESHEET, true));
                        }
                        else
                        {
                            spriteSheet = new FrameDrawer(GameUtil.loadSprite(SLICES_SPRITESHEET_BONUS, true));
                        }

                        if ((0 == GameSave.bonusLevel) || (2 == GameSave.bonusLevel))
                        {
                            spriteSheet.frames.buildImages(0, 0, -1, -1);
                        }
                        else
                        {
                            spriteSheet.frames.buildImages(1, 0, -1, -1);

                            spriteSheet.setPalette(1);
                        }

                        spriteSheet.setSpanStep(25, 0, 0, true);
                        // Pixel data is cleared only after the images and span step have been
                        // built from it.
                        spriteSheet.frames.clearPixelData();

                        // A reusable probe for the ceiling slots in findNearest; it is returned as
                        // a target but never added to gemList.
                        ceilingSlot = new EnemySprite(0, 0, 0);
                    }
                    break;

                    case 4:
                    {
                        initAssets();
                    }
                    break;

                    case 7:
                    {
                        GameUtil.releaseCaches();
                    }
                    break;

                    case 8:
                    {
                        // restartGame calls setState(STATE_START), which needs the tables and
                        // lists from step 4. state is then put back so the load screen stays up
                        // until handleInput hands loadStep to startWhenLoaded.
                        restartGame();
                        state = STATE_PREPARING;
                    }
                    break;

                    case 100:
                    {
                        state = STATE_START;
                    }
                    break;
                }

                if (loadStep < 9)
                {
                    loadStep++;
                }

                break;

            case STATE_GAME_OVER:
            case STATE_FAILED:
                // After the game ends only the cannon keeps animating; no input or board logic
                // runs.
                cannon.updateState();

                break;

            case STATE_CLEARED:
                // From frame 50 on, advanceStory is called on every frame for as long as this
                // state lasts.
                spawnCounter++;
                if (50 <= spawnCounter)
                {
                    GameSave.advanceStory(true);
                }

                break;

            case STATE_LEVEL_UP:
                break;
        }
    }

    /**
     * Picks a type by comparing r from GameUtil.random(100) against rising thresholds. Levels 1 to
     * 3 give red, green and blue 25 each, bomb 15 and rainbow the rest. Levels 4 and 5 give four
     * colours 20 each, bomb 10 and rainbow the rest. For example, r = 60 at level 2 gives blue.
     */
    private int pickDropType(int lvl)
    {
        int r = GameUtil.random(100);

        int dropType = 0;

        switch (lvl)
        {
            case 1:
            case 2:
            case 3:
            {
                if (25 > r)
                {
                    dropType = TYPE_RED;
                }
                else if (50 > r)
                {
                    dropType = TYPE_GREEN;
                }
                else if (75 > r)
                {
                    dropType = TYPE_BLUE;
                }
                else if (90 > r)
                {
                    dropType = TYPE_BOMB;
                }
                else
                {
                    dropType = TYPE_RAINBOW;
                }
            }
            break;

            case 4:
            case 5:
            {
                if (20 > r)
                {
                    dropType = TYPE_RED;
                }
                else if (40 > r)
                {
                    dropType = TYPE_GREEN;
                }
                else if (60 > r)
                {
                    dropType = TYPE_YELLOW;
                }
                else if (80 > r)
                {
                    dropType = TYPE_BLUE;
                }
                else if (90 > r)
                {
                    dropType = TYPE_BOMB;
                }
                else
                {
                    dropType = TYPE_RAINBOW;
                }
            }
            break;

            default:
            {
                // five equal colour shares, then a shrinking bomb share, rainbow takes the rest
                int share = (80 + (level / 5) * 4) / 5;

                int pR = share;
                int pG = pR + share;
                int pY = pG + share;
                int pB = pY + share;
                int pP = pB + share;
                int pM = pP + (20 - ((level / 5) * 4)) / 3;

                if (pR > r)
                {
                    dropType = TYPE_RED;
                }
                else if (pG > r)
                {
                    dropType = TYPE_GREEN;
                }
                else if (pY > r)
                {
                    dropType = TYPE_YELLOW;
                }
                else if (pB > r)
                {
                    dropType = TYPE_BLUE;
                }
                else if (pP > r)
                {
                    dropType = TYPE_PURPLE;
                }
                else if (pM > r)
                {
                    dropType = TYPE_BOMB;
                }
                else
                {
                    dropType = TYPE_RAINBOW;
                }
            }
            break;
        }

        return dropType;
    }

    /**
     * Fired shots start at (120, 239) and travel in shotList until snapBlocks attaches them to the
     * grid.
     */
    private void spawnBlock(int dropType, int aim)
    {
        EnemySprite shot = new EnemySprite(120, 239, dropType);
        shot.launch(aim);
        shot.spriteRenderer = spriteSheet;
        shotList.add(shot);
    }

    /**
     * Lists are walked with rewind and then next until current is the tail; the tail check comes
     * before next so the loop stops on the last entry.
     */
    private void setShotsBounced(int bounced)
    {
        shotList.rewind();
        while (null != shotList.current)
        {
            shotList.current.handleEvent(21, bounced, 0, 0);
            if (shotList.current == shotList.tail)
            {
                return;
            }
            shotList.next();
        }
    }

    /**
     * For each shot, findNearest returns a grid block or ceiling slot within reach. The shot is
     * then set on the neighbouring cell in that direction, copied into gemList, matched, checked
     * for bombs, and the grid is resettled. A shot with no target, or whose cell would fall
     * outside x 17 to 221, just moves one update instead.
     */
    private void snapBlocks()
    {
        int sector = 0;
        int xPos = 0;

        shotList.rewind();
        while (null != shotList.current)
        {
            Actor target = findNearest(shotList.current);
            EnemySprite shot = (EnemySprite)shotList.current;
            
            if (null != target)
            {
                int angle = GameUtil.angleBetween(target.x, target.y, shot.x, shot.y);
                // Rounds the angle to the nearest multiple of 60, the six neighbour directions of
                // the staggered grid. An angle of 100 gives 130 / 60 = 2, so 120; an angle of 340
                // gives 10 / 60 = 0, so 0.
                sector = (((angle + 30) % 360) / 60) * 60;

                // cosTable and sinTable hold values scaled by 1000, so the new cell lies 25
                // pixels, one cell, from the target.
                xPos = target.x + (25 * GameUtil.cosTable[sector] / 1000);
                if ((17 > xPos) || (221 < xPos))
                {
                }
                else
                {
                    shot.resetState();
                    shot.x = xPos;
                    shot.y = target.y + (25 * GameUtil.sinTable[sector] / 1000);

                    // After snapToGrid the shot is copied into gemList; the copy takes part in
                    // matching, while the moving shot is removed from shotList.
                    snapToGrid(shot);
                    EnemySprite cloned = cloneBlock(shot);

                    shotList.removeCurrent();
                    
                    // A rainbow shot is tried as every type from 0 through TYPE_RAINBOW in turn,
                    // so it completes any group it touches, and then gets its own type back.
                    if (TYPE_RAINBOW == cloned.type)
                    {
                        for (int i = 0; i <= TYPE_RAINBOW; i++)
                        {
                            cloned.type = i;
                            floodFill(cloned);
                        }

                        cloned.type = TYPE_RAINBOW;
                    }
                    else
                    {
                        floodFill(cloned);
                    }

                    // Bombs touching the placed block go off even if no colour group formed;
                    // settleBlocks then drops whatever lost its link to the ceiling.
                    popCluster(cloned);

                    settleBlocks();

                    // Skips next() after removeCurrent, as the other removal loops do.
                    continue;
                }
            }

            shotList.current.update();

            if (shotList.current == shotList.tail)
            {
                return;
            }

            shotList.next();
        }
    }

    private void renderBlocks()
    {
        // Shots in flight are not drawn on the cleared and failed screens.
        if ((STATE_CLEARED != state) && (STATE_FAILED != state))
        {
            shotList.rewind();
            while (null != shotList.current)
            {
                shotList.current.render(GameUtil.graphics, offsetX, offsetY);
                
                if (shotList.current == shotList.tail)
                {
                    return;
                }

                shotList.next();
            }
        }
    }

    /**
     * Moves every grid block down one 21-pixel row and flips rowParity, so the next preview row,
     * the ceiling slots and snapToGrid use the other column offset.
     */
    private void dropRows()
    {
        gemList.rewind();
        while (null != gemList.current)
        {
            gemList.current.y += 21;

            if (gemList.current == gemList.tail)
            {
                break;
            }

            gemList.next();
        }

        rowParity = (rowParity + 1) % 2;
    }

    /**
     * Every block that joins the grid, whether from buildBoard, a snapped shot or a preview row,
     * is added here as a new copy.
     */
    private EnemySprite cloneBlock(EnemySprite copy)
    {
        EnemySprite shot = new EnemySprite(copy);
        gemList.add(shot);
        
        return shot;
    }

    /**
     * Blocks sit at y = 37 + 21 × row, so rows 0 to 9 reach at most 226; a block in row 10, at y
     * 247, makes checkStageEnd end the game.
     */
    private void measureHeight()
    {
        maxHeight = 0;
        gemList.rewind();
        while (null != gemList.current)
        {
            gemList.current.update();
            
            if (gemList.current.y > maxHeight)
            {
                maxHeight = gemList.current.y;
            }
            
            if (gemList.current == gemList.tail)
            {
                return;
            }

            gemList.next();
        }
    }

    private void renderGems()
    {
        gemList.rewind();
        while (null != gemList.current)
        {
            gemList.current.render(GameUtil.graphics, offsetX, offsetY);
            
            if (gemList.current == gemList.tail)
            {
                return;
            }

            gemList.next();
        }
    }

    /**
     * The copy gets event 13 with its cluster index as delay, so members of a group pop one after
     * another; updatePops scores it once its status reaches -1.
     */
    private EnemySprite spawnPop(EnemySprite copy, int delay)
    {
        EnemySprite popping = new EnemySprite(copy);
        popping.handleEvent(13, delay, 0, 0);
        popList.add(popping);
        
        return popping;
    }

    /**
     * addScore sets comboTimer to 2 and this runs later in the same frame, leaving 1. A frame
     * without pops leaves 0, and a second such frame drops it below 0 and ends the streak. So a
     * streak survives one pop-free frame but not two.
     */
    private void decayCombo()
    {
        comboTimer--;
        if (0 > comboTimer)
        {
            comboPops = 0;
            comboTimer = 0;
        }
    }

    /**
     * Each finished pop or fall adds scoreGain to points and extends the streak. Only the 5th, 6th
     * and 7th pops of a streak spawn an effect at the block, raise score and shake the player;
     * before the 5th and from the 8th on, only points rise.
     */
    private void addScore(int sX, int sY)
    {
        System.out.println("addScore..........  " + scoreGain);
        background.screen.prepare();
        points += scoreGain;

        comboTimer = 2;
        comboPops++;
        
        if ((4 < comboPops) && (8 > comboPops))
        {
            spawnEffect(sX, sY);
            score++;
            player.shakeStrong();
        }
    }

    /**
     * A pop whose status has become -1 is scored at its position and removed. Removal does not
     * call next, so the loop carries on from the current entry.
     */
    private void updatePops()
    {
        popList.rewind();
        while (null != popList.current)
        {
            popList.current.update();
            
            if ( -1 == popList.current.status)
            {
                addScore(popList.current.x, popList.current.y);
                popList.removeCurrent();
            }
            else
            {
                if (popList.current == popList.tail)
                {
                    return;
                }
                
                popList.next();
            }
        }
    }

    private void renderPops()
    {
        popList.rewind();
        while (null != popList.current)
        {
            popList.current.render(GameUtil.graphics, offsetX, offsetY);
            
            if (popList.current == popList.tail)
            {
                return;
            }

            popList.next();
        }
    }

    /**
     * Detached blocks become copies that get event 15; updateFalls scores them like pops once
     * their status reaches -1.
     */
    private EnemySprite spawnFall(EnemySprite copy)
    {
        EnemySprite falling = new EnemySprite(copy);
        falling.handleEvent(15, 0, 0, 0);
        fallList.add(falling);
        
        return falling;
    }

    /**
     * Same scoring and removal walk as updatePops, but for falling blocks.
     */
    private void updateFalls()
    {
        fallList.rewind();
        while (null != fallList.current)
        {
            fallList.current.update();
            
            if ( -1 == fallList.current.status)
            {
                addScore(fallList.current.x, fallList.current.y);
                fallList.removeCurrent();
            }
            else
            {
                if (fallList.current == fallList.tail)
                {
                    return;
                }

                fallList.next();
            }
        }

    }

    private void renderFalls()
    {
        fallList.rewind();
        while (null != fallList.current)
        {
            fallList.current.render(GameUtil.graphics, offsetX, offsetY);
            
            if (fallList.current == fallList.tail)
            {
                return;
            }
            
            fallList.next();
        }
    }

    /**
     * Effects are Missile objects built with this scene; they stay in particleList until their
     * status is -1.
     */
    private void spawnEffect(int eX, int eY)
    {
        Missile effect = new Missile(this, eX, eY);
        particleList.add(effect);
    }

    private void updateParticles()
    {
        // Runs once per playing frame, even when no particles exist.
        advanceHudFrames();

        particleList.rewind();
        while (null != particleList.current)
        {
            particleList.current.update();
            
            if ( -1 == particleList.current.status)
            {
                particleList.removeCurrent();
            }
            else
            {
                if (particleList.current == particleList.tail)
                {
                    return;
                }

                particleList.next();
            }
        }
    }

    private void renderParticles()
    {
        particleList.rewind();
        while (null != particleList.current)
        {
            particleList.current.render(GameUtil.graphics, offsetX, offsetY);
            
            if (particleList.current == particleList.tail)
            {
                return;
            }

            particleList.next();
        }
    }

    /**
     * Lays out blockLayout as a staggered grid 25 pixels across and 21 down from y 37. Even rows
     * start at x 19 with 9 blocks and odd rows at x 32 with 8, so even layout rows need 9 entries
     * and odd ones 8. rowParity ends at 0, so the first preview row and the ceiling slots use the
     * x 32 offset with 8 columns.
     */
    private void buildBoard()
    {
        for (int rows = 0; rows < blockLayout.length; rows++)
        {
            int sX = 0;
            
            if (0 == (rows % 2))
            {
                rowParity = 1;
                sX = 19;
            }
            else
            {
                rowParity = 0;
                sX = 32;
            }

            for (int cols = 0; cols < GRID_COLUMNS + rowParity; ++cols)
            {
                EnemySprite copy = new EnemySprite(sX + cols * 25, 37 + rows * 21, blockLayout[rows][cols]);

                copy.resetState();
                copy.spriteRenderer = spriteSheet;

                cloneBlock(copy);
            }
        }

        rowParity = 0;
    }

    /**
     * Returns the first grid block, in gemList order, whose centre is within 25 pixels of the shot
     * (squared distance under 625), not the closest one. Failing that, it tests the slots one row
     * above the top row with the padded test, squared distance under 725. Returns null when the
     * shot touches nothing.
     */
    private Actor findNearest(Actor ghost)
    {
        int MINIMUM_DIST = 625;

        gemList.rewind();
        
        while (null != gemList.current)
        {
            if (MINIMUM_DIST > distSq(((gemList.current).x), ((gemList.current).y), ghost.x, ghost.y))
            {
                return gemList.current;
            }

            if (gemList.current == gemList.tail)
            {
                break;
            }

            gemList.next();
        }

        // no block close enough: test the slots of the ceiling row
        int sX = 7 + ((1 == rowParity) ? 12 : 25);
        
        for (int cols = 0; cols < GRID_COLUMNS + rowParity; ++cols)
        {
            ceilingSlot.x = sX + cols * 25;
            // 16 is 37 − 21, one row above the top grid row.
            ceilingSlot.y = 16;

            if (MINIMUM_DIST > distSq(((ceilingSlot).x), ((ceilingSlot).y), ghost.x, ghost.y) - PADDING)
            {
                return ceilingSlot;
            }
        }

        return null;
    }

    /**
     * Breadth-first search using clusterBuffer as the queue: clusterSize grows as collectSameColor
     * appends neighbours, so each appended block is expanded in turn. Groups of three or more go
     * to popFromBoard with their queue index as delay; smaller groups stay. The seed is already in
     * gemList and is found again at distance 0, which addToCluster ignores.
     */
    private void floodFill(EnemySprite target)
    {
        clusterSize = 0;
        
        for (int i = 0; i < 50; i++)
        {
            clusterBuffer[i] = null;
        }

        clusterBuffer[clusterSize] = target;
        clusterSize++;

        for (int i = 0; i < clusterSize; ++i)
        {
            collectSameColor(clusterBuffer[i]);
        }

        if (2 < clusterSize)
        {
            for (int i = 0; i < clusterSize; ++i)
            {
                popFromBoard(clusterBuffer[i], i);
            }
        }
    }

    /**
     * Squared distance; callers compare it with 625, which is 25 squared, the spacing of one cell.
     */
    private static int distSq(int x1, int y1, int x2, int y2)
    {
        int dst = 0;
        dst += ((x2 - x1) * (x2 - x1));
        dst += ((y2 - y1) * (y2 - y1));
        
        return dst;
    }

    /**
     * Bomb chain around target. markBombsNear collects bombs touching target, then bombs touching
     * those, growing clusterBuffer as it goes. If any bomb was found, each bomb also adds every
     * block of any type touching it, and the whole buffer pops with staggered delays. Only
     * target's position is used, so this works even after floodFill has taken it out of gemList.
     */
    private void popCluster(EnemySprite target)
    {
        clusterSize = 0;

        for (int i = 0; i < 50; i++)
        {
            clusterBuffer[i] = null;
        }

        markBombsNear(target);

        for (int i = 0; i < clusterSize; ++i)
        {
            markBombsNear(clusterBuffer[i]);
        }

        // clusterBuffer[0] is set only when at least one bomb was found.
        if (null != clusterBuffer[0])
        {
            for (int i = 0; i < clusterSize; ++i)
            {
                if (TYPE_BOMB == clusterBuffer[i].type)
                {
                    markAllNear(clusterBuffer[i]);
                }
            }

            for (int i = 0; i < clusterSize; ++i)
            {
                popFromBoard(clusterBuffer[i], i);
            }
        }
    }

    /**
     * Adds each grid bomb whose squared distance from bubble, minus PADDING, is under 625.
     */
    private void markBombsNear(EnemySprite bubble)
    {
        int MINIMUM_DIST = 625;

        gemList.rewind();
        
        while (null != gemList.current)
        {
            if (TYPE_BOMB == gemList.current.type)
            {
                if (MINIMUM_DIST > distSq(((gemList.current).x), ((gemList.current).y), ((bubble).x), ((bubble).y)) - PADDING)
                {
                    addToCluster(gemList.current);
                }
            }

            if (gemList.current == gemList.tail)
            {
                return;
            }

            gemList.next();
        }
    }

    /**
     * Uses the same range test as markBombsNear but takes blocks of every type, so a bomb clears
     * one cell around itself.
     */
    private void markAllNear(EnemySprite bubble)
    {
        int MINIMUM_DIST = 625;
        
        gemList.rewind();
        while (null != gemList.current)
        {
            if (MINIMUM_DIST > distSq(((gemList.current).x), ((gemList.current).y), bubble.x, bubble.y) - PADDING)
            {
                addToCluster(gemList.current);
            }

            if (gemList.current == gemList.tail)
            {
                return;
            }

            gemList.next();
        }
    }

    /**
     * Adds neighbours within the padded range that share the search type or are rainbow. When the
     * block being expanded is itself a rainbow, it stands for the seed's type in clusterBuffer[0],
     * so a rainbow does not link two different colours.
     */
    private void collectSameColor(EnemySprite bubble)
    {
        int MINIMUM_DIST = 625;
        int type = bubble.type;

        if (TYPE_RAINBOW == bubble.type)
        {
            type = clusterBuffer[0].type;
        }

        gemList.rewind();
        
        while (null != gemList.current)
        {
            if (type == gemList.current.type || TYPE_RAINBOW == gemList.current.type)
            {
                if (MINIMUM_DIST > distSq(((gemList.current).x), ((gemList.current).y), bubble.x, bubble.y) - PADDING)
                {
                    addToCluster(gemList.current);
                }
            }

            if (gemList.current == gemList.tail)
            {
                return;
            }

            gemList.next();
        }
    }

    /**
     * Skips blocks already in the buffer, compared by identity. This keeps the flood fills finite
     * and makes each block pop only once; the buffer holds MAXIMUM_DROP entries.
     */
    private void addToCluster(Actor bubble)
    {
        for (int i = 0; i < clusterSize; ++i)
        {
            if (bubble == clusterBuffer[i])
            {
                return;
            }
        }

        clusterBuffer[clusterSize] = (EnemySprite)bubble;
        clusterSize++;
    }

    /**
     * Finds bubble in gemList by identity, moves a delayed pop copy to popList and removes the
     * block. A block no longer in gemList is skipped.
     */
    private void popFromBoard(EnemySprite bubble, int delay)
    {
        gemList.rewind();

        while (null != gemList.current)
        {
            if (bubble == gemList.current)
            {
                spawnPop((EnemySprite)gemList.current, delay);
                gemList.removeCurrent();
            }
            else
            {
                if (gemList.current == gemList.tail)
                {
                    return;
                }

                gemList.next();
            }
        }

        return;
    }

    /**
     * Works out which blocks still hang from the ceiling. Each block first gets event 11 with 1 or
     * 0 by height, the mark then spreads, and the blocks for which event 12 returns 0 are moved to
     * fallList.
     */
    private void settleBlocks()
    {
        gemList.rewind();

        while (null != gemList.current)
        {
            // CONNECT_CEILING of 50 lies between the top row at y 37 and the second row at y 58,
            // so only the top row starts marked.
            if (CONNECT_CEILING > gemList.current.y)
            {
                (gemList.current).handleEvent(11, 1, 0, 0);
            }
            else
            {
                (gemList.current).handleEvent(11, 0, 0, 0);
            }

            if (gemList.current == gemList.tail)
            {
                break;
            }

            gemList.next();
        }

        // spread the attached mark until nothing changes
        boolean again = true;

        // Each sweep calls markAttachedNear for every marked block and repeats while any sweep
        // marked a new one, so chains of any length reach the ceiling mark.
        while (true == again)
        {
            again = false;
            gemList.rewind();

            while (null != gemList.current)
            {
                if (1 == ((gemList.current)).handleEvent(12, 0, 0, 0))
                {
                    again |= markAttachedNear((gemList.current));
                }

                if (gemList.current == gemList.tail)
                {
                    break;
                }

                gemList.next();
            }
        }

        // Walks from the last entry back to the head, removing unmarked blocks into fallList.
        gemList.moveLast();

        while (null != gemList.current)
        {
            if (0 == ((gemList.current)).handleEvent(12, 0, 0, 0))
            {
                spawnFall((EnemySprite)(gemList.current));
                gemList.removeCurrent();
            }
            else
            {
                if (gemList.current == gemList.head)
                {
                    return;
                }

                gemList.movePrev();
            }
        }
    }

    /**
     * Gives event 11 with 1 to every unmarked block within the padded range of bubble and reports
     * whether any block changed. It walks gemList itself, so it saves and restores
     * gemList.current; without that, the caller's sweep would resume at the tail and stop early.
     */
    private boolean markAttachedNear(Actor bubble)
    {
        Actor saved = gemList.current;
        boolean again = false;

        gemList.rewind();

        while (null != gemList.current)
        {
            if ((bubble != gemList.current) && (0 == (gemList.current).handleEvent(12, 0, 0, 0)))
            {
                final int GRID_CLOSE = 625;
                if (GRID_CLOSE > distSq(((gemList.current).x), ((gemList.current).y), ((bubble).x), ((bubble).y)) - PADDING)
                {
                    (gemList.current).handleEvent(11, 1, 0, 0);
                    again = true;
                }
            }

            if (gemList.current == gemList.tail)
            {
                break;
            }

            gemList.next();
        }

        gemList.current = saved;

        return again;
    }

    /**
     * Afterwards the lists, tables and helpers are null, so update and paint must not run on this
     * scene again.
     */
    private void release()
    {
        if (null != background)
        {
            background = null;
        }

        previewRow = null;
        ceilingSlot = null;
        clusterBuffer = null;

        if(null != popList)
        {
            popList.clear();
            popList = null;
        }

        if(null != shotList)
        {
            shotList.clear();
            shotList = null;
        }

        if(null != particleList)
        {
            particleList.clear();
            particleList = null;
        }

        if(null != fallList)
        {
            fallList.clear();
            fallList = null;
        }
        
        if(null != gemList)
        {
            gemList.clear();
            gemList = null;
        }

        if (null != launcher)
        {
            launcher.release();
            launcher = null;
        }

        if (null != cannon)
        {
            cannon = null;
        }

        if (null != player)
        {
            player.dispose();
            player = null;
        }

        if (null != nextBubble)
        {
            nextBubble.dispose();
            nextBubble = null;
        }
        
        if (null != spriteSheet)
        {
            spriteSheet.dispose();
            spriteSheet = null;
        }

        blockLayout = null;
        choiceTable = null;
        targetIncrements = null;
        timeTable = null;
    }

    /**
     * Picks a choiceTable row by level: below 6, one of the five rows starting at level × 5 (level
     * 3 starts at 15); otherwise a row from 30 up through random(10). It then builds the preview
     * blocks at (120, 239) and starts the slide. The column count follows rowParity, matching the
     * row that will land on top.
     */
    private void prepareRows()
    {
        clearPreview();

        int row = 0;

        if (6 > level)
        {
            row = (level * 5) + GameUtil.random(5);
        }
        else
        {
            row = 30 + GameUtil.random(10);
        }

        for (int cols = 0; cols < GRID_COLUMNS + rowParity; ++cols)
        {
            previewRow[cols] = new EnemySprite(120, 239, choiceTable[row][cols]);
            previewRow[cols].spriteRenderer = spriteSheet;
        }

        rowStep = 0;
        rowPhase = 1;
    }

    /**
     * While rowPhase is 1, lines the preview up at the top row's offsets and slides it up from y
     * 239 by 20.3 pixels a step: step 0 is 239, step 10 is 36 and step 11 is 16. After step 11 the
     * blocks are copied into gemList and dropRows pushes everything down 21, so the new row lands
     * at y 37.
     */
    private void animateRows()
    {
        int sX = 0;

        if (1 == rowPhase)
        {
            sX = 7 + ((1 == rowParity) ? 12 : 25);

            for (int cols = 0; cols < GRID_COLUMNS + rowParity; ++cols)
            {
                previewRow[cols].x = sX + (cols * 25);
                previewRow[cols].y = 239 - ((203 * rowStep) / 10);
            }

            rowStep++;

            if (11 < rowStep)
            {
                for (int cols = 0; cols < GRID_COLUMNS + rowParity; ++cols)
                {
                    cloneBlock(previewRow[cols]);
                }

                rowPhase = 0;
                dropRows();
            }
        }
    }

    private void renderPreview()
    {
        // The preview is drawn only while it slides.
        if (1 == rowPhase)
        {
            for (int cols = 0; cols < GRID_COLUMNS + rowParity; ++cols)
            {
                previewRow[cols].render(GameUtil.graphics, offsetX, offsetY);
            }
        }
    }

    private void clearPreview()
    {
        rowStep = 0;
        rowPhase = 0;

        // Clears 8 or 9 slots by rowParity; previewRow has GRID_COLUMNS + 1 slots, so both counts
        // fit.
        for (int cols = 0; cols < GRID_COLUMNS + rowParity; ++cols)
        {
            previewRow[cols] = null;
        }
    }

    /**
     * Counts down once per playing frame. When it passes 0 a preview row starts and the count
     * reloads from timeTable[level], so a table value of 100 means one row every 101 frames.
     */
    private void tickTimer()
    {
        dropTimer--;

        if (0 > dropTimer)
        {
            prepareRows();

            dropTimer = timeTable[level];
        }
    }

    /**
     * The level-up test comes before the height test, so a frame that meets both counts as a level
     * up.
     */
    private boolean checkStageEnd()
    {
        switch (stageIndex2)
        {
            case 1:
                if (points > targetScore)
                {
                    setState(STATE_LEVEL_UP);
                    return true;
                }

                break;

            default:
                break;
        }

        switch (stageIndex2)
        {
            case 1:
            {
                if (maxHeight > (226))
                {
                    setState(STATE_GAME_OVER);
                    cannon.showGameOver();
                    player.shakeMedium();
                    return true;
                }
            }
            break;

            default:
                break;
        }

        return false;
    }

    /**
     * Snaps x to the nearest column of the block's row, leaving y as it is; lane is 1 for rows
     * with the 12-pixel half offset, by row index and rowParity. Example: y 37 with rowParity 0
     * gives lane 1, so x 60 becomes 60 − 7 − 12 + 12 = 53, and 53 / 25 = 2 gives 2 × 25 + 7 + 12 =
     * 69, the third column of a row starting at 19.
     */
    private void snapToGrid(EnemySprite bubble)
    {
        int BLOCK_SIZE = 25;
        int xMin = 7;

        int lane = (((bubble.y - 37) / 21 + rowParity + 1) % 2);
        int xPos = bubble.x - xMin - (lane * BLOCK_SIZE / 2);

        xPos += (BLOCK_SIZE / 2);
        
        bubble.x = (xPos / BLOCK_SIZE) * BLOCK_SIZE + xMin + (lane * BLOCK_SIZE / 2);
    }

    /**
     * Mode 1 draws the score, level, combo score and a bar for progress within the current level:
     * with increment 30, targetScore 80 and points 65, the bar shows 30 − (80 − 65) = 15 of 30.
     * Other modes draw through paintHud.
     */
    private void drawHud()
    {
        if(1 != GameSave.gameMode)
        {
            paintHud(currentLevel, points + bonusScore);
        }
        else
        {
            drawScore(points + bonusScore, 235, 6);
            drawPanelTitle(currentLevel, 5, 1);
            drawNumber(score, 111, 6);

            if(1 == GameSave.gameMode)
            {
                drawProgressBar(
                    targetIncrements[level] - (targetScore - points), targetIncrements[level], 5, 19);
            }

            panel.render(GameUtil.graphics, offsetX, offsetY);
        }
    }

    /**
     * Either fire key code is ignored while a preview row slides in or while the cannon holds
     * GRID_EMPTY. Otherwise the cannon's value is taken, the launcher gives the aim, a shot is
     * spawned and the shoot sound plays.
     */
    public final void handleInput()
    {
        switch (state)
        {
        case STATE_PLAYING:
            {
                if ((-5 == GameUtil.keyCode) || (53 == GameUtil.keyCode))
                {
                    markVisible();
                    if (1 == rowPhase)
                    {
                    }
                    else
                    {
                        int type = cannon.takeValue();
                        if (GRID_EMPTY == type)
                        {
                        }
                        else
                        {
                            launcher.prepare();

                            int aim = launcher.fire();

                            spawnBlock(type, aim);

                            GameUtil.playSound(SOUND_GAME_SHOOT, false);

                            player.restart();
                        }
                    }
                }

            }
            break;

            case STATE_PREPARING:
                // The load screen hands loadStep and the total of 9 to startWhenLoaded, then falls
                // into default.
                startWhenLoaded(loadStep, 9);

            default:
                break;
        }
    }

    /**
     * Draws in this order, each layer over the last: background, cannon, launcher, shots, grid,
     * pops, falls, player, preview, particles and HUD. The cleared screen adds its overlay last.
     */
    final void paint()
    {
        switch (state)
        {
        case STATE_PLAYING:
                case STATE_GAME_OVER:
                case STATE_FAILED:
                case STATE_CLEARED:
            {
                background.paintScreen(GameUtil.graphics, offsetX, offsetY);

                cannon.drawState(GameUtil.graphics, offsetX, offsetY);

                renderLauncher();
                renderBlocks();
                renderGems();
                renderPops();
                renderFalls();

                player.render(GameUtil.graphics, offsetX, offsetY);
                renderPreview();
                renderParticles();
                showHit(120, 236);
                paintVisible();
                drawHud();

                if (STATE_CLEARED == state)
                {
                    paintGameOver();
                }
            }

            break;

            case STATE_PREPARING:
            {
                drawProgress(loadStep, 9, GameSave.currentScreen);
            }
            break;

            case STATE_LEVEL_UP:
                break;
        }
    }

    private void renderLauncher()
    {
        launcher.render(GameUtil.graphics);
    }

    /**
     * At nextBubble status 1 a new type is chosen, always a bomb when Settings.invincible is set.
     * At status 3 the type goes to the cannon and launcher, but only once the cannon is empty and
     * its timer is below 1, and then nextBubble restarts.
     */
    private void updateLauncher()
    {
        if (1 == nextBubble.status)
        {
            if (Settings.invincible)
            {
                nextBubble.setNextType(TYPE_BOMB);
            }
            else
            {
                nextBubble.setNextType(pickDropType(level));
            }
        }

        if (3 == nextBubble.status)
        {
            if ((GRID_EMPTY == cannon.value) && (1 > cannon.timer))
            {
                nextBubble.restart();
                cannon.setValue(nextBubble.nextType);
                launcher.setLoaded(nextBubble.nextType);
            }
        }

    }

    /**
     * Base columns per row; rows alternate between this and one more.
     */
    private static final int GRID_COLUMNS = 8;

    /**
     * pickDropType returns only 0 to 4, TYPE_BOMB and TYPE_RAINBOW, never 5.
     */
    private static final int TYPE_RED = 0;
    private static final int TYPE_GREEN = 1;
    private static final int TYPE_YELLOW = 2;
    private static final int TYPE_BLUE = 3;
    private static final int TYPE_PURPLE = 4;
    /**
     * Bombs clear every touching block in popCluster; rainbows join any colour group in
     * collectSameColor.
     */
    private static final int TYPE_BOMB = 6;
    private static final int TYPE_RAINBOW = 7;

    private static final int CONNECT_CEILING = 50;

    /**
     * Subtracted from squared distances in most contact tests, widening the limit from 625 to 725,
     * about 27 pixels; the grid pass of findNearest leaves it out.
     */
    private static final int PADDING = 100;

    /**
     * Marks an empty cannon and is kept apart from every type value.
     */
    private static final int GRID_EMPTY = 9999;

    private static final int INDEX_BLOCKS = 83;
    private static final int INDEX_STAGE_TIMES = 86;
    private static final int INDEX_PROGRESS_LEVELS = 84;
    private static final int INDEX_CHOICES = 85;

    // A cluster can take the whole board: 12 rows of 8 or 9 bubbles.
    private static final int MAXIMUM_DROP = 128;

    /**
     * Clamp for level, the index into timeTable and targetIncrements.
     */
    private static final int LEVEL_CAP = 20;

    /**
     * Upper bound for currentLevel on level up.
     */
    private static final int CHEAT_LEVEL_CAP = 99;
    private static final int LEVEL_DEFAULT = 1;

    public static final int STATE_START = 1000;
    public static final int STATE_PLAYING = 1001;
    public static final int STATE_CLEARED = 1009;
    public static final int STATE_PREPARING = 1007;
    public static final int STATE_GAME_OVER = 1002;
    private static final int STATE_LEVEL_UP = 1005;
    private static final int STATE_FAILED = 1008;

    private static final int SLICES_BG = 8;
    private static final int SLICES_SPRITESHEET = 6;
    private static final int SLICES_SPRITESHEET_BONUS = 5;
    private static final int SLICES_PANEL_FRAME = 68;
    private static final int SLICES_PANEL_IMG = 69;

    private static final int SOUND_GAME_CLEAR = 711;
    private static final int SOUND_GAME_OVER = 709;
    private static final int SOUND_GAME_SHOOT = 691;

    /**
     * shotList holds moving shots, gemList the placed grid, popList and fallList the animating
     * removals, and particleList the combo effects.
     */
    ObjectList shotList, gemList, fallList, popList, particleList;

    EnemySprite[] previewRow = new EnemySprite[GRID_COLUMNS + 1];

    /**
     * rowStep counts the slide frames of the preview row; rowPhase is 1 while it slides, which
     * also blocks firing.
     */
    int rowStep, rowPhase;

    /**
     * 1 or 2, set on entering STATE_PLAYING.
     */
    int scoreGain;

    /**
     * Points banked by retry and shown added to points; restartGame resets it.
     */
    int bonusScore;

    /**
     * 0 or 1, flipped by dropRows; picks the offset and column count for new rows, ceiling slots
     * and snapToGrid.
     */
    int rowParity;

    /**
     * currentLevel clamped to LEVEL_CAP.
     */
    int level;

    /**
     * Sum of targetIncrements since the last start; checkStageEnd raises the level once points
     * exceeds it.
     */
    int targetScore;

    /**
     * Number of entries in use in clusterBuffer; floodFill and popCluster share it and each resets
     * it.
     */
    int clusterSize;

    EnemySprite[] clusterBuffer = new EnemySprite[MAXIMUM_DROP];

    EnemySprite ceilingSlot;

    /**
     * Only the value 1 enables the tests in checkStageEnd; startLevel sets it.
     */
    int stageIndex2;
    /**
     * Frames left until the next preview row.
     */
    int dropTimer;
    int offsetX, offsetY;

    /**
     * comboTimer is the frames left in a pop streak, and comboPops is the number of pops in it.
     */
    int comboTimer, comboPops;

    ScreenHolder background;

    FrameDrawer spriteSheet;

    Launcher launcher;

    MenuScreen player;

    SlideInPanel nextBubble;

    Indicator cannon;

    /**
     * Largest y among grid blocks this frame.
     */
    int maxHeight;

    /**
     * Starting board, one entry array per board row.
     */
    private int[][] blockLayout;

    /**
     * Rows of new-row layouts that prepareRows picks from.
     */
    private int[][] choiceTable;

    private int[] targetIncrements;

    private int[] timeTable;
}
