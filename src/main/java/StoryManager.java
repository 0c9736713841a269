/**
 * Runs a menu that starts with a paged loader, then drives several views from one mode field: a
 * twelve-slot game grid with an unlock purchase flow, a carousel of per-game high scores, a row of
 * tabs under the chosen game, and a level-progress screen with its own dialogs. setState configures
 * each mode, handleInput reads GameUtil.keyCode and calls setState, update advances counters
 * and the loader once per tick, and paint sends each mode to one draw method. The selection
 * cursors and level progress are static fields, so they carry over from one instance to the next.
 * The mode number must be set through setState, because that is where modeTimer is reset and the grid
 * geometry used by cellX and cellY is loaded. Unlock states are read and written through GameSave
 * values at 6 plus the game id and at 394 plus a per-game tab block; value 1 marks an item bought
 * but not yet opened.
 */
final class StoryManager extends Screen
{
    /**
     * Built at loader step 4 from animation 60. It supplies the background, overlay, unlock-effect
     * and level-screen frames, and it is disposed by handleEvent(100).
     */
    FrameDrawer  spriteView;
    /**
     * Built at loader step 5 from animation 61. It draws the grid icons, and setPalette picks the
     * look of each icon (unlocked, locked, flashing or not in the level).
     */
    FrameDrawer  iconView;
    /**
     * Has four channels. Channels 0 and 1 tween the cursor x and y, channel 2 gives the bob offset
     * on the selected tab, and channel 3 gives the horizontal slide of the high-score carousel.
     */
    Animator     animator;
    /**
     * Cursor position. Each frame it is copied from animator channels 0 and 1 while no unlock
     * effect is playing.
     */
    int          posX;
    int          posY;
    /**
     * Index 0 to 11 into gameIds for the grid and the carousel. It is static, so it keeps its
     * value when the screen is built again.
     */
    static int   selCursor;
    /**
     * Index of the first high-score row shown. Five rows are drawn from it, and it is set back to
     * 0 whenever the carousel changes game.
     */
    int          listScroll;
    /**
     * Index into GameConstants.tabIds. moveCursor wraps it between 0 and tabCount - 1.
     */
    static int   charCursor;
    /**
     * Yes/no choice in the purchase dialogs. 0 confirms; left or right flips it between 0 and 1.
     */
    int          toggle;
    /**
     * Frames played so far of the purchase or unlock effect. While it is below 12 the effect is
     * drawn and the tab cursor is hidden. setupGameSelect sets it to 18 so that nothing plays at
     * first.
     */
    int          animTimer;
    /**
     * Screen position where the unlock effect is drawn. It is taken from the cursor when the
     * purchase is confirmed.
     */
    int          savedX;
    int          savedY;
    /**
     * Grid layout read by cellX and cellY. Slot i lies at baseX + (i % columns) * cellWidth and
     * baseY + (i / columns) * cellHeight, so columns must be set to a value other than 0 before
     * either method is called.
     */
    int          baseX;
    int          baseY;
    int          cellWidth;
    int          cellHeight;
    int          columns;
    int          rows;
    int          visibleCount;
    int          totalCount;
    /**
     * One counter per slot. Mode 500 fills it from GameUtil.random(7), and advanceSlots
     * increments every counter when Screen.blink3 is 0.
     */
    int          slotOffsets[];
    /**
     * Pixel gap between tabs. It divides a 144-pixel span evenly among the tabs; four tabs, for
     * example, give 144 / 3 = 48. GameConstants.tabCount must be at least 2, or the static
     * initialiser throws ArithmeticException.
     */
    public static final int slotSpacing;
    
    static {
        slotSpacing = 144 / (GameConstants.tabCount - 1);
    }
    /**
     * Maps a slot index to a game id. The mapping is the identity, so indexOfGameId(i) returns i
     * for 0 to 11.
     */
    static final int gameIds[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    int          slotCount;
    /**
     * When set, setupGameSelect opens one of the level screens instead of leaving the grid
     * showing.
     */
    public static boolean afterGame;
    /**
     * Order in which the twelve slots are drawn. Each icon is drawn at the same anchor (120, 160),
     * so later slots paint over earlier ones where they overlap.
     */
    public static final int slotOrder[] = { 0, 1, 2, 6, 5, 3, 4, 7, 8, 9, 10, 11 };
    /**
     * Highest level reached, from 0 to 11. It is stored in GameSave under GameConstants.maxLevelSlot,
     * and raiseLevel never lets it go past 11.
     */
    public static int maxLevel;
    /**
     * Level being viewed on the level screen, from 0 to maxLevel.
     */
    public static int currentLevel;
    /**
     * Set to 0 whenever a level screen is opened or the level is raised.
     */
    public static int levelPhase;
    /**
     * Column from 0 to 3 into the viewed level's four gameInfoTable rows. It picks the frame drawn
     * over the level, and it goes back to 0 whenever currentLevel changes.
     */
    public static int subCursor;
    /**
     * Set by raiseLevel below the cap. It makes setupGameSelect open the banner (mode 24) one
     * level back, and setupGameSelect then clears it.
     */
    public static boolean levelJustRaised;
    /**
     * True only the first time raiseLevel reaches the cap. It changes the banner and the mode 19
     * dialog, and mode 19 input clears it.
     */
    public static boolean finalUnlocked;
    /**
     * Frames left in the mode 23 curtain transition. It starts at 20 and counts down by 1 each
     * tick.
     */
    public static int countdown;
    /**
     * X position of the mode 24 banner text. Each paint moves it 40 pixels left, stopping at 120.
     */
    public static int slideX;
    /**
     * One row per slot, with columns for directions 0 to 3, giving the slot the grid cursor moves
     * to. For example, from slot 2 in direction 3 the cursor goes to slot 9.
     */
    static final int cellTable[][];
    static {
        // Level progress starts at 7 until setupGameSelect or raiseLevel loads the saved value.
        maxLevel = 7;
        levelPhase = 2;
        
        cellTable = (new int[][] { 
            {
                11, 4, 11, 1
            }, {
                5, 9, 0, 3
            }, {
                1, 2, 4, 9
            }, {
                5, 9, 1, 3
            }, {
                0, 4, 8, 2
            }, {
                6, 3, 11, 10
            }, {
                6, 11, 6, 5
            }, {
                3, 7, 9, 7
            }, {
                11, 8, 8, 4
            }, {
                1, 9, 2, 7
            }, {
                10, 7, 5, 10
            }, {
                6, 0, 11, 5
            }
        });
    }

    /**
     * Starts in loading mode 1007. The first numbered steps of update then create the
     * sprites that the other modes draw with.
     */
    public StoryManager(boolean root)
    {
        columns = 0;
        rows = 0;
        visibleCount = 0;
        totalCount = 0;
        slotCount = gameIds.length;
        super.root = root;
        animator = new Animator(4);
        // With mode 1007 set, paint shows only the loading bar until loader step 10 switches to
        // the grid.
        setState(1007);
    }

    /**
     * Final loader step. It restores the grid cursor from GameSave.nextScreen, enters mode 500,
     * and, if afterGame is set, goes on to a level screen instead.
     */
    private void setupGameSelect()
    {
        // Game ids match slot indices, so a saved id of 5 gives slot 5, and an id outside 0 to 11
        // falls back to slot 2.
        selCursor = indexOfGameId(GameSave.nextScreen);
        
        System.out.println("nextScreen: " + GameSave.nextScreen);
        System.out.println("selCursor: " + selCursor);
        setState(500);
        GameUtil.setSoftKeys(2, 3);
        if (afterGame)
        {
            // Choosing the banner opens the level screen one level back, so the level-up
            // transition can later step currentLevel forward to the new level.
            if (levelJustRaised || finalUnlocked)
            {
                maxLevel = GameSave.getGameValue(GameConstants.maxLevelSlot);
                levelPhase = 0;
                // For example, with maxLevel 4 the view opens on level 3. On the final unlock it
                // opens on maxLevel, since the cap does not move.
                currentLevel = finalUnlocked ? maxLevel : maxLevel - 1;
                // Keeps the view at level 0 or above when maxLevel is 0 and there is no earlier
                // level to show.
                if (currentLevel < 0)
                {
                    currentLevel = 0;
                }
                // Channel 0 is restarted here, toward GameUtil.centerY.
                animator.start(0, 0, GameUtil.centerY, 50, 60, 60);
                // The banner text starts at x 360 and reaches 120 after six paints: 360, 320, 280,
                // 240, 200, 160 and then 120.
                slideX = 360;
                setState(24);
                levelJustRaised = false;
            } else
            {
                setState(18);
                maxLevel = GameSave.getGameValue(GameConstants.maxLevelSlot);
                currentLevel = maxLevel;
                levelPhase = 0;
            }
            GameUtil.setSoftKeys(2, 4);
        }
        // Any value of 12 or more means no effect is running, so the tab cursor is drawn at once.
        animTimer = 18;
        GameUtil.setLoading(false);
    }

    /**
     * Skips the loader and opens the high-score carousel at once. The sprites the loader would
     * build are therefore never created here.
     */
    public static StoryManager create(boolean root)
    {
        StoryManager screen = new StoryManager(root);
        screen.setState(40000);
        return screen;
    }

    /**
     * Linear search over the twelve ids. It returns the first match, or 2 when the id is not
     * found.
     */
    private static int indexOfGameId(int gameId)
    {
        for (int j = 0; j < 12; j++)
            if (gameId == gameIds[j])
                return j;

        return 2;
    }

    /**
     * Only event 100 does anything. It disposes spriteView, drops the slot counters and calls
     * releaseCaches, and every path that leaves this screen calls it.
     */
    final void handleEvent(int action)
    {
        switch (action)
        {
        
        case 100: 
            if (spriteView != null)
            {
                spriteView.dispose();
                spriteView = null;
            }
            slotOffsets = null;
            releaseCaches();
            break;
        
        case 500: 
        case 40000: 
            break;
        
        
        case 6000:
            break;
        }
    }

    final void setState(int id)
    {
        // modeTimer counts frames since the last mode change. Clearing it here restarts the blink
        // and scanline timing in each new mode.
        modeTimer = 0;
        state = id;
        switch (id)
        {
        
        // Mode 7000 is entered after the grid purchase animation starts, and it keeps the current
        // layout and soft keys.
        case 7000: 
            return;

        case 500: 
        case 5000: 
            // Game ids run from 0 to 11, so a larger saved id is wrapped back to the first game
            // before the cursor is placed.
            if(GameSave.nextScreen>=12){
                GameSave.nextScreen = 0;
            }
            baseX = 25;
            baseY = 80;
            cellWidth = 38;
            cellHeight = 42;
            columns = 6;
            rows = 2;
            visibleCount = slotCount;
            // Called after columns is set, because cellX and cellY divide by it.
            posX = cellX(selCursor);
            posY = cellY(selCursor);
            // With direction 4, lookupCell returns 0, so this restarts the cursor tweens and sets
            // selCursor to 0. The next line then restores the real slot.
            moveCursor(4);
            selCursor = indexOfGameId(GameSave.nextScreen);
            slotOffsets = null;
            // A new random counter for each slot every time the grid opens.
            slotOffsets = new int[slotCount];
            for (int i = 0; i < slotCount; i++)
                slotOffsets[i] = GameUtil.random(7);

            GameUtil.setSoftKeys(2, 3);
           
            break;

        case 10000: 
        case 20000: 
        case 30000: 
            toggle = 0;
            // Saves the selected game id before any dialog text is built.
            GameSave.nextScreen = gameIds[selCursor];
            if (id == 10000)
            {
                GameUtil.setSoftKeys(2, 3);
            } else
            {
                GameUtil.setSoftKeys(4, 3);
            }
            GameUtil.font.resetFont();
            if (id == 30000)
            {
                animTimer = 0;
                return;
            }
            // Modes 10000, 20000 and 30000 call resetFont above and return early, so they skip the
            // shared resetFont at the end.
            return;
      

        // Lays the tabs out in one row across the screen, spaced slotSpacing apart and starting at
        // x 48.
        case 6000: 
            GameUtil.setSoftKeys(2, 3);
            baseX = 48;
            baseY = 128;
            cellWidth = slotSpacing;
            cellHeight = 55;
            columns = GameConstants.tabCount;
            rows = 1;
            // With one row and a column for every tab, this equals tabCount, so every tab is
            // visible at once.
            visibleCount = Math.min(GameConstants.tabCount, columns * rows);
            totalCount = GameConstants.tabCount;
            // Turns the saved tab into a visible cell. Since the row holds all tabs, the result is
            // charCursor itself.
            int cell = charCursor % (columns * rows);
            posX = cellX(cell);
            posY = cellY(cell);
            // Direction 4 neither moves nor wraps charCursor; it only restarts the tweens toward
            // its cell.
            moveCursor(4);
            break;
        case 15:
        case 16:
        case 17:
            toggle = 0;
            GameSave.bonusLevel = GameConstants.tabIds[charCursor];
            if (id == 15)
            {
                GameUtil.setSoftKeys(2, 3);
            } else
            {
                GameUtil.setSoftKeys(4, 3);
            }
            break;

        case 40000: 
            if(GameSave.nextScreen>=12){
                GameSave.nextScreen = 0;
            }
            // A newly opened carousel always starts with the top five scores.
            listScroll = 0;
            // In this mode lookupCell with direction 4 returns 0, so selCursor is 0 and the
            // carousel always opens on the first game.
            moveCursor(4);
            animator.start(3, 0, 0, 50, 60, 20);
            GameUtil.setSoftKeys(2, 4);
            // Fills GameSave.highScores and highScoreNames, which drawGameList reads every frame.
            GameSave.loadHighScores(gameIds[selCursor]);
            break;
        // Modes without their own case get no layout change and no font reset. This covers the
        // level modes 18 to 24 and mode 21.
        default:
            return;
        }
        GameUtil.font.resetFont();
    }

    final void handleInput()
    {
        // The soft keys are turned into the same key codes used below, so each mode handles only
        // one code for confirm (53) and one for back (8).
        if (GameUtil.keyAction() == 2)
        {
            GameUtil.keyCode = 53;
        } else if (GameUtil.keyAction() == 1)
        {
            GameUtil.keyCode = 8;
        }
       
        switch (state)
        {
       

        case 40000: 
            switch (GameUtil.keyCode)
            {
            

            case -1: 
            case 50: 
                GameUtil.playSound(686, false);
                listScroll = GameUtil.decreaseTo(listScroll, 0);
                break;

            // Next game. It reloads the score table and starts channel 3 from -140, so the new
            // slot slides into place.
            case -4: 
            case 54: 
                GameUtil.playSound(686, false);
                selCursor = GameUtil.wrapNext(selCursor, slotCount);
                GameSave.loadHighScores(gameIds[selCursor]);
                listScroll = 0;
                animator.start(3, -140, 0, 40, 80, 20);
                break;

            // Previous game. It is the mirror of the case above, so channel 3 starts from +140.
            case -3: 
            case 52: 
                GameUtil.playSound(686, false);
                selCursor = GameUtil.wrapPrev(selCursor, slotCount);
                GameSave.loadHighScores(gameIds[selCursor]);
                listScroll = 0;
                animator.start(3, 140, 0, 40, 80, 20);
                break;

            case -2: 
            case 56: 
                GameUtil.playSound(686, false);
                // Scrolls the list down, with 6 as the bound passed to GameUtil.increaseTo.
                listScroll = GameUtil.increaseTo(listScroll, 6);
                break;

            case 8: // '\b'
                GameUtil.playSound(684, false);
                // Hands control back to screen 12 with MenuScreen3 set to phase 1, and releases
                // this screen's sprites.
                MenuScreen3.menuPhase = 1;
                GameView.switchScreen(12, false);
                SoundPlayer.stopMusic();
                handleEvent(100);
                break;
            }
            break;

        case 500: 
            switch (GameUtil.keyCode)
            {
            

            case -1: 
            case 50: 
                moveCursor(0);
                break;

            case 8: // '\b'
                GameUtil.playSound(684, false);
                MenuScreen3.menuPhase = 1;
                GameView.switchScreen(12, false);
                handleEvent(100);
                break;

            case -2: 
            case 56: 
                moveCursor(1);
                break;

            case -3: 
            case 52: 
                moveCursor(2);
                break;

            case -4: 
            case 54: 
                moveCursor(3);
                break;
            // Locked games do nothing on confirm. The purchase dialog modes are not entered from
            // here.
            case -5:
            case 53:
                if (state == 500)
                {
                    GameUtil.playSound(685, false);
                    GameScreen4.shouldRetryBlink = false;
                    if (GameUtil.isUnlocked(6 + gameIds[selCursor]))
                    {
                        GameSave.nextScreen = gameIds[selCursor];
                        GameSave.bonusLevel = 0;
                        // Value 1 means bought but not yet opened. It is raised to 2 and saved so
                        // that the unlock animation plays only once, and mode 21 then plays that
                        // animation on the grid.
                        if (GameSave.getGameValue(6 + GameSave.nextScreen) == 1)
                        {
                            setState(21);
                            GameSave.setGameValue(6 + GameSave.nextScreen, 2);
                            GameSave.writeSaveData(false);
                            // Starts the spriteView span for the slot's unlock frame.
                            // drawCharSelect watches this frame to know when to move on to the
                            // tabs.
                            spriteView.setSpan(48 + selCursor, 48 + selCursor, false);
                            GameUtil.playSound(712, false);
                        } else
                        {
                            setState(6000);
                        }                      
                    }
                }
                break;
            }
            break;

        case 6000: 
            switch (GameUtil.keyCode)
            {
           
            case 8: // '\b'
                GameUtil.playSound(684, false);
                setState(500);
                break;

            case -1: 
            case 50: 
                moveCursor(0);
                GameUtil.playSound(686, false);
                break;

            case -2: 
            case 56: 
                moveCursor(1);
                GameUtil.playSound(686, false);
                break;

            case -3: 
            case 52: 
                moveCursor(2);
                GameUtil.playSound(686, false);
                break;

            case -4: 
            case 54: 
                moveCursor(3);
                GameUtil.playSound(686, false);
                break;

            case -5: 
            case 53:
                // Tab unlock flags take a block of tabCount entries per game from index 394. The
                // entry is 394 + nextScreen * tabCount + tabIds[charCursor], so game 2 with four
                // tabs uses 402 to 405.
                if (GameUtil.isUnlocked(394 + GameSave.nextScreen * GameConstants.tabCount + GameConstants.tabIds[charCursor]))
                {
                    GameUtil.stopSound();
                    GameSave.bonusLevel = GameConstants.tabIds[charCursor];
                    GameUtil.playSound(685, false);
                    // A tab opened for the first time plays the mode 22 effect before leaving.
                    // drawCharPage then performs the screen switch when that effect finishes.
                    if (GameSave.getGameValue(394 + GameSave.nextScreen * GameConstants.tabCount + GameConstants.tabIds[charCursor]) == 1)
                    {
                        setState(22);
                        GameSave.setGameValue(394 + GameSave.nextScreen * GameConstants.tabCount + GameConstants.tabIds[charCursor], 2);
                        GameSave.writeSaveData(false);
                        spriteView.setSpan(0, 0, false);
                        GameUtil.playSound(712, false);
                    }else{
                        // The shared sprites are disposed before switching screens. A later loader
                        // step 1 rebuilds charSprites only when it is null.
                        if (GameUtil.charSprites != null)
                        {
                            GameUtil.charSprites.dispose();
                            GameUtil.charSprites = null;
                        }
                        GameUtil.releaseCaches();
                        if (GameSave.isStoryFlagSet(GameSave.nextScreen))
                        {
                            // Any saved id from 0 to 11 switches with false. An id outside that
                            // range passes true.
                            if (GameSave.nextScreen == 2
                                    || GameSave.nextScreen == 10
                                    || GameSave.nextScreen == 11
                                    || GameSave.nextScreen == 5
                                    || GameSave.nextScreen == 9
                                    || GameSave.nextScreen == 7
                                    || GameSave.nextScreen == 1
                                    || GameSave.nextScreen == 4
                                    || GameSave.nextScreen == 0
                                    || GameSave.nextScreen == 8
                                    || GameSave.nextScreen == 6
                                    || GameSave.nextScreen == 3)
                            {
                                GameView.switchScreen(GameSave.nextScreen, false);
                            } else
                            {
                                GameView.switchScreen(GameSave.nextScreen, true);
                            }
                        } else
                        {
                            // If the story flag for the game is not set, screen 15 is shown
                            // instead of the game.
                            GameView.switchScreen(15, false);
                        }
                        handleEvent(100);
                    }
                }
                break;
            }
            break;

        // Message-only dialogs: any confirm or back key returns to the grid.
        case 5000: 
        case 20000: 
        case 30000: 
            switch (GameUtil.keyCode)
            {
            case -5:
            case 8: 
            case 53: 
                setState(500);
                break;
            default:
                break;
            }
            break;

        case 10000: 
            switch (GameUtil.keyCode)
            {
            case -5:
            case 53:
                if (toggle == 0)
                {
                    GameUtil.playSound(685, false);
                    // The purchase costs 50. On success the game is saved as value 1 (bought, not
                    // yet opened) and the grid effect starts. When the player cannot afford it,
                    // the not-enough-coins dialog, mode 20000, is shown instead.
                    if (GameUtil.canAfford(50, GameSave.getCoins()))
                    {
                        GameSave.setGameValue(6 + gameIds[selCursor], 1);
                        GameSave.writeSaveData(false);
                        GameSave.spendCoins(50);
                        // The effect position is taken from the cursor before mode 7000 freezes
                        // the cursor tween.
                        savedX = posX;
                        savedY = posY;
                        animTimer = 0;
                        spriteView.setSpan(0, 0, false);
                        // drawCharSelect plays 12 frames in this mode and then goes back to mode
                        // 500.
                        setState(7000);
                    } else
                    {
                        setState(20000);
                    }
                } else
                {
                    GameUtil.playSound(684, false);
                    setState(500);
                }
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                GameUtil.playSound(686, false);
                toggle = toggle != 0 ? 0 : 1;
                break;
            case 8: // '\b'
                GameUtil.playSound(684, false);
                setState(500);
                break;
            }
            break;

        case 15: 
            switch (GameUtil.keyCode)
            {
            case -5:
            case 53:
                GameUtil.playSound(685, false);
                if (toggle == 0)
                {
                    if (GameUtil.canAfford(50, GameSave.getCoins()))
                    {
                        // The same purchase for a tab. It writes the tab's flag at 394 +
                        // nextScreen * tabCount + tabId and starts the effect 50 pixels above the
                        // cursor.
                        GameSave.setGameValue(394 + GameSave.nextScreen * GameConstants.tabCount + GameConstants.tabIds[charCursor], 1);
                        GameSave.spendCoins(50);                 
                        savedX = posX;
                        // The 50-pixel lift matches the offset drawCharPage uses when it draws the
                        // cursor.
                        savedY = posY - 50;
                        animTimer = 0;
                        GameUtil.playSound(712, false);
                        spriteView.setSpan(0, 0, false);
                        setState(6000);
                    } else
                    {
                        // Mode 16 is the tab version of the not-enough-coins dialog.
                        setState(16);
                    }
                } else
                {
                    setState(6000);
                }
                break;
            case -4:
            case 52:
            case 54:
            case -3:
                GameUtil.playSound(686, false);
                toggle = toggle != 0 ? 0 : 1;
                break;
            case 8: // '\b'
                GameUtil.playSound(684, false);
                setState(6000);
                break;
            }
            break;

        case 16: 
        case 17:
            switch (GameUtil.keyCode)
            {
            case -5:
            case 53:
                setState(6000);
                break;
            case 8:
                setState(6000);
                break;
            }
            break;

        // Level browser. Confirm starts the stage picked for the current progress, back returns to
        // screen 12, and left or right step currentLevel between 0 and maxLevel.
        case 18:
            switch (GameUtil.keyCode)
            {
            case -5:
            case 53:
                if (state == 18)
                {
                    loadStep = 0;
                    GameUtil.playSound(685, false);
                    // GameSave.pickNextStage chooses the stage, and loadGameInfo sets
                    // GameSave.nextScreen from it. The story-flag check below reads that new
                    // value.
                    GameSave.loadGameInfo(GameSave.pickNextStage(true));
                    GameUtil.stopSound();
                    handleEvent(100);
                    // handleEvent(100) releases spriteView before the shared sprites are freed and
                    // the screen changes.
                    if (GameUtil.charSprites != null)
                    {
                        GameUtil.charSprites.dispose();
                        GameUtil.charSprites = null;
                    }
                    GameUtil.releaseCaches();
                    // Progress is reset only after the new stage info has been loaded.
                    GameSave.resetProgress();
                    GameScreen4.shouldRetryBlink = false;
                    if (GameSave.isStoryFlagSet(GameSave.nextScreen))
                    {
                        if (GameSave.nextScreen == 2
                                || GameSave.nextScreen == 10
                                || GameSave.nextScreen == 11
                                || GameSave.nextScreen == 5
                                || GameSave.nextScreen == 9
                                || GameSave.nextScreen == 7
                                || GameSave.nextScreen == 1
                                || GameSave.nextScreen == 4
                                || GameSave.nextScreen == 0
                                || GameSave.nextScreen == 8
                                || GameSave.nextScreen == 6
                                || GameSave.nextScreen == 3)
                        {
                            GameView.switchScreen(GameSave.nextScreen, false);
                        } else
                        {
                            GameView.switchScreen(GameSave.nextScreen, true);
                        }
                    } else
                    {
                        GameView.switchScreen(15, false);
                    }
                }
                break;
            case 8:
                GameUtil.playSound(684, false);
                MenuScreen3.menuPhase = 1;
                GameView.switchScreen(12, false);
                handleEvent(100);
                break;
            case -4:
            case 54:
                if (currentLevel < maxLevel)
                {
                    GameUtil.playSound(686, false);
                    currentLevel++;
                    subCursor = 0;
                }
                break;
            case -3:
            case 52:
                if (currentLevel > 0)
                {
                    GameUtil.playSound(686, false);
                    currentLevel--;
                    subCursor = 0;
                }
                break;
            default:
                break;
            }
            break;
        // Dialog shown after the banner. After the final unlock it goes straight to the browser
        // and clears the flag; otherwise it leads to the mode 20 message and then the curtain
        // transition.
        case 19:
            switch (GameUtil.keyCode)
            {
            case -5:
            case 8:
            case 53:
                if(finalUnlocked){
                    setState(18);
                    finalUnlocked = false;
                }else{
                    setState(20);
                }
                break;
            }
            break;
        case 20:
            switch (GameUtil.keyCode)
            {
            case -5:
            case 53:
                setState(23);
                // Starts the 20-tick curtain. update raises currentLevel halfway through
                // and opens mode 18 at the end.
                countdown = 20;
                break;
            case 8:
                setState(23);
                countdown = 20;
                break;
            }
            break;
        case 24:
            switch (GameUtil.keyCode)
            {
            case -5:
            case 53:
                setState(19);
                break;
            }
            break;
        }
    }

    /**
     * Directions 0 to 3 come from handleInput, and 4 only restarts the tweens. Mode 6000 handles
     * just 2 (previous tab) and 3 (next tab) with wrap-around, while modes 500 and 40000 follow
     * cellTable.
     */
    private void moveCursor(int direction)
    {
        // targetX and targetY are the tween targets. They stay 0 unless mode 6000 sets them from
        // the tab's cell.
        int targetX = 0;
        int targetY = 0;
        // The old slot is kept so the move sound plays only when the cursor really moved.
        int oldCursor = selCursor;
        switch (state)
        {
       

        // For example, with four tabs, direction 2 from tab 0 wraps to 3, and direction 3 from tab
        // 3 wraps to 0.
        case 6000: 
            if (direction == 2)
            {
                charCursor--;
                if (charCursor < 0)
                    charCursor = GameConstants.tabCount - 1;
            } else if (direction == 3)
            {
                charCursor++;
                if (charCursor > GameConstants.tabCount - 1)
                    charCursor = 0;
            }
            System.out.println("charCursor: " + charCursor);
            targetX = cellX(charCursor);
            targetY = cellY(charCursor);
            break;

            
        case 500: 
        case 40000: 
            // The columns, rows and count arguments are passed along, but lookupCell reads only
            // the slot and the direction.
            selCursor = lookupCell(selCursor, columns, rows, visibleCount, direction);
            if (oldCursor != selCursor && 0 <= direction && 3 >= direction)
                GameUtil.playSound(686, false);
            break;
        default:
            break;
        }
        // Every move tweens x and y from the current position to the target over the same timing.
        // Channel 2 restarts at 5 so the selected tab bobs again.
        animator.start(0, posX, targetX, 70, 80, 50);
        animator.start(1, posY, targetY, 70, 80, 50);
        animator.start(2, 5, 0, 70, 60, 90);
    }

    /**
     * Per-tick update. It advances the frame counter and tweens, runs the level curtain, and
     * drives the loader one step per tick.
     */
    final void update()
    {
        modeTimer++;
        animator.update();
        switch (state)
        {
        case 23:
            countdown--;
            // At countdown 10 the curtain covers the whole screen, so the level number changes
            // while it cannot be seen.
            if (countdown == 10)
            {
                currentLevel++;
            }
            if (countdown <= 0)
            {
                setState(18);
            }
            break;

        // Returns early, so the mode 500 tick does only the slot counters.
        case 500: 
            advanceSlots();
            return;

        // loadStep picks the step. Steps 0 to 10 each do one job, so loading is spread over
        // frames and the bar can be repainted in between.
        case 1007:
            // loads one resource per frame
            switch (loadStep)
            {
            case 0: 
                System.out.println("selectGame.......................");
                GameUtil.releaseCaches();
                break;
            case 4:
                spriteView = new FrameDrawer(GameUtil.loadSprite(60, false));
                spriteView.frames.buildImages(0, 0, -1, -1);
                spriteView.frames.clearPixelData();
                // Sets the span for frame 76 with step 0, right after the frames are built.
                spriteView.setSpanStep(76, 0, 0, true);

                break;
            case 5: 
                iconView = new FrameDrawer(GameUtil.loadSprite(61, false));
                break;

            // The three menu sounds are loaded here, except when arriving from screen 12.
            case 9: 
                if (GameSave.previousScreen != 12)
                    GameUtil.loadSounds(new int[] {
                        686, 685, 684
                    });
                break;
            case 10: 
                GameUtil.releaseCaches();
                // Last step. setupGameSelect leaves mode 1007, and by this point spriteView,
                // iconView and the shared sprites all exist.
                setupGameSelect();
                break;

            case 6: 
                reloadAssets();
                break;

            case 7: 
                if (GameUtil.frameP == null)
                    GameUtil.frameP = new FrameDrawer(GameUtil.loadSprite(64, true));
                break;
            case 8: 
                ObjectReader.readObject(77);
                break;
            // Each shared sprite set is built only when it is null, so sets already loaded
            // elsewhere are reused.
            case 1: 
                if (GameUtil.charSprites == null)
                    GameUtil.charSprites = new FrameDrawer(GameUtil.loadSprite(55, 3, false));
                // falls through to also load the game icons
            case 3: 
                if (GameUtil.gameIcons == null)
                    GameUtil.gameIcons = new FrameDrawer(GameUtil.loadSprite(59, false));
                break;
            case 2: 
                if (GameUtil.arrowSprites == null)
                    GameUtil.arrowSprites = new FrameDrawer(GameUtil.loadSprite(57, false));
                break;
            }
            // The step counter is shared with paint, which shows loadStep out of 10 as progress.
            loadStep++;
            break;
        }
    }

    /**
     * Runs only when Screen.blink3 is 0, so the counters rise once per cycle of that timer rather
     * than every tick.
     */
    private void advanceSlots()
    {
        if (Screen.blink3 == 0)
        {
            for (int i = 0; i < slotCount; i++)
                slotOffsets[i]++;

        }
    }

    /**
     * Each mode has exactly one draw method. The soft-key bar is drawn over everything except
     * during loading.
     */
    final void paint()
    {
        switch (state)
        {
        

        case 40000: 
            drawGameList();
            break;

        case 5000: 
        case 500: 
        case 21:
        case 7000: 
        case 10000: 
        case 20000: 
        case 30000: 
            drawCharSelect();
            break;

        case 19:
        case 18:
        case 20:
        case 23:
        case 24:
            drawLevelScreen();
            break;
        case 6000: 
        case 15: 
        case 16: 
        case 17: 
        case 22: 
            drawCharPage();
            break;

        case 1007: 
            // Progress is loadStep out of 10, the number of the last loader step.
            GameUtil.drawProgress(loadStep, 10);
            break;
        }
        if (state != 1007)
            GameUtil.drawSoftKeys();
    }

    /**
     * Dims a rectangle with a 0x60 alpha black fill. It then adds darker scanlines that move as
     * modeTimer changes.
     */
    private void drawFrame(int x, int y, int width, int height)
    {
        int thinLine = 0;
        GameUtil.fillRect(GameUtil.graphics, 0x60000000, x, y, width, height);
        // Lines are 4 pixels apart and start at modeTimer % 5. At modeTimer 7, for example, they are
        // at y + 2, 6, 10 and so on, and their heights alternate between 1 and 2 pixels.
        for (int lineY = modeTimer % 5; lineY < height; lineY += 4)
        {
            thinLine = thinLine != 0 ? 0 : 1;
            GameUtil.fillRect(GameUtil.graphics, 0x30000000, x, y + lineY, width, thinLine == 0 ? 2 : 1);
        }

    }

    /**
     * Draws icon gameId centered on (x, y), dims a 76 by 61 box around it when that game is locked,
     * and then draws frame 13 on top.
     */
    private void drawSlot(int x, int y, int gameId)
    {
        GameUtil.gameIcons.drawPlain(GameUtil.graphics, gameId, x, y);
        if (!GameUtil.isUnlocked(6 + gameId))
            drawFrame(x - 36, y - 25, 76, 61);
        GameUtil.gameIcons.drawPlain(GameUtil.graphics, 13, x, y);
    }

    /**
     * High-score carousel: background, title, five score rows and three game slots.
     */
    private void drawGameList()
    {
        GameUtil.background.drawPlain(GameUtil.graphics, 39, 120, 160);
        GameUtil.titleText.drawText(GameUtil.graphics, 13, GameUtil.centerX, 6, 17);
        int scores[] = GameSave.highScores;
        String names[] = GameSave.highScoreNames;
        GameUtil.drawPanel(0, 190, GameUtil.screenWidth, 110, 0);
        // Shows five consecutive rankings from listScroll. Each row is 20 pixels lower, so with
        // listScroll 2 the rows are ranks 3 to 7 at y 200 to 280.
        for (int i = listScroll; i - listScroll < 5; i++)
        {
            // The first three ranks are drawn in text color 2; the rest use color 1.
            if (i < 3)
                GameUtil.font.setTextColor(2);
            else
                GameUtil.font.setTextColor(1);
            GameUtil.font.drawText(GameUtil.graphics, (i + 1) + ". " + names[i], 30, 200 + (i - listScroll) * 20, 20);
            GameUtil.font.drawText(GameUtil.graphics, GameUtil.formatNumber(scores[i] + ""), 210, 200 + (i - listScroll) * 20, 24);
        }

        GameUtil.drawPanel(0, 145, GameUtil.screenWidth, 30, 0);
        GameUtil.bodyText.drawText(GameUtil.graphics, 67 + gameIds[selCursor], GameUtil.centerX, 150, 17);
        int slot = selCursor;
        // While channel 3 runs, all three slots move by its offset, so after a "next" move the row
        // slides in from the left.
        if (animator.running[3])
        {
            int slide = animator.getValue(3);
            drawSlot(120 + slide, 85, slot);
            // The next game is drawn at x -20, and the previous one at x 260, off the right side.
            drawSlot(-20 + slide, 85, GameUtil.wrapNext(slot, slotCount));
            drawSlot(260 + slide, 85, GameUtil.wrapPrev(slot, slotCount));
        } else
        {
            drawSlot(120, 85, slot);
            drawSlot(-20, 85, GameUtil.wrapNext(slot, slotCount));
            drawSlot(260, 85, GameUtil.wrapPrev(slot, slotCount));
            // Arrows appear only when the slide has stopped. modeTimer % 2 makes them shift by one
            // pixel every frame.
            GameUtil.arrowSprites.drawPlain(GameUtil.graphics, 0, 65 + modeTimer % 2, 85);
            GameUtil.arrowSprites.drawPlain(GameUtil.graphics, 1, 175 - modeTimer % 2, 85);
            if (listScroll > 0)
                GameUtil.arrowSprites.drawPlain(GameUtil.graphics, 2, 120, 190 + modeTimer % 2);
            // The down arrow shows only while listScroll is below 5.
            if (listScroll + 5 < 10)
                GameUtil.arrowSprites.drawPlain(GameUtil.graphics, 3, 120, 300 - modeTimer % 2);
        }
    }

    /**
     * Draws the game grid in modes 500, 21, 7000, 10000, 20000, 30000 and 5000. It also handles
     * the mode 21 unlock animation and the 12-frame purchase effect.
     */
    private void drawCharSelect()
    {
        spriteView.drawPlain(GameUtil.graphics, 61, 120, 160);
        for (int i = 0; i < slotCount; i++)
        {
            int slot = slotOrder[i];
            if (slot == selCursor)
            {
                if (!GameUtil.isUnlocked(6 + gameIds[slot]))
                {
                    // The locked selected slot swaps between icon states 2 and 1 each frame. It
                    // also gets spriteView frame 2 + slot over it, and continue skips the plain
                    // draw below.
                    iconView.setPalette(GameView.frameCounter % 2 == 0 ? 2 : 1);
                    iconView.drawPlain(GameUtil.graphics, slot, 120, 160);
                    spriteView.drawPlain(GameUtil.graphics, 2 + slot, 120, 160);
                    continue;
                }
                // The unlocked selected slot flashes between states 3 and 0. Other slots use 0
                // when unlocked and 1 when locked.
                iconView.setPalette(GameView.frameCounter % 2 == 0 ? 3 : 0);
            } else if (GameUtil.isUnlocked(6 + gameIds[slot]))
                iconView.setPalette(0);
            else
                iconView.setPalette(1);
            iconView.drawPlain(GameUtil.graphics, slot, 120, 160);
        }
        
        for (int i = 0; i < slotCount; i++)
        {
            int slot = slotOrder[i];
            // The unlock animation plays on the selected slot. Once its frame reports visible,
            // mode 6000 opens that game's tabs.
            if(slot == selCursor && state == 21){
                spriteView.drawFrameAt(GameUtil.graphics, 48+slot, 120, 160);
                spriteView.advanceFrame(48+slot);
                if(spriteView.isLastFrame(48+slot)){
                    setState(6000);
                }
            }
            // Games at value 1 (bought, not yet opened) get the extra frame 35 + slot.
            if (GameSave.getGameValue(6 + gameIds[slot]) == 1)
            {
                spriteView.drawFrameAt(GameUtil.graphics, 35 + slot, 120, 160);
                spriteView.advanceFrame(35 + slot);
            }
        }

        drawSlot(40, 60, selCursor);
        if (!GameUtil.isUnlocked(6 + gameIds[selCursor]))
        {
            // The locked message shows during 5 of every 8 frames (modeTimer % 8 from 3 to 7), so it
            // blinks.
            if (modeTimer % 8 >= 3)
            {
                GameUtil.font.setTextColor(1);
                String s = TextRenderer.getString(239);
                System.out.println("s: " + s);
                GameUtil.font.resetFont();
                GameUtil.font.drawTextBox(GameUtil.graphics, s, GameUtil.centerX, 257, 230, 50, 3, false);
            }
            // Locked games get a different right soft key from unlocked ones.
            GameUtil.setSoftKeys(2, 4);
        } else
        {
            GameUtil.setSoftKeys(2, 3);
        }
          GameUtil.bodyText.drawText(GameUtil.graphics, 67 + gameIds[selCursor], GameUtil.centerX, 270, 17);
        // Purchase effect: 12 frames placed at the offset stored for the slot's frame, then back
        // to the grid.
        if (state == 7000)
        {
            if (animTimer < 12)
            {
                // The shift multiplies frameModuleStarts[2 + selCursor] by 4, as entries are four
                // ints wide. Entries 1 and 2 are x and y offsets from (120, 160).
                int moduleIndex = spriteView.frames.frameModuleStarts[2 + selCursor] << 2;
                int effectX = spriteView.frames.moduleData[moduleIndex + 1] + 120;
                int effectY = spriteView.frames.moduleData[moduleIndex + 2] + 160;
                spriteView.drawAnimatedAt(GameUtil.graphics, 0, animTimer, effectX, effectY);
            } else
            {
                // setState(500) works selCursor out again from nextScreen, so the slot is saved and
                // put back after the call.
                int savedCursor = selCursor;
                setState(500);
                selCursor = savedCursor;
            }
            animTimer++;
        } else
        {
            // The cursor follows the tween only when no effect is running.
            posX = animator.getValue(0);
            posY = animator.getValue(1);
        }
        GameUtil.titleText.drawText(GameUtil.graphics, 93, GameUtil.centerX, 6, 17);
    }

    /**
     * Advances the level only when the player is on the top level. For example, at maxLevel 5 with
     * currentLevel 5 it moves to level 6, while with currentLevel 3 it does nothing.
     */
    public static void raiseLevel()
    {
        if (currentLevel < maxLevel)
        {
            return;
        }
        maxLevel++;
        // Level 11 is the cap. Going past it clamps back to 11, and finalUnlocked becomes true
        // only the first time, while the finalUnlockSlot flag is still 0; the flag is then set to 1.
        if (maxLevel >= 12)
        {
          
            maxLevel = 11;
            
            // The finalUnlockSlot flag is read before it is written, so a later call finds 1 and leaves
            // finalUnlocked false.
            finalUnlocked = GameSave.getGameValue(GameConstants.finalUnlockSlot) == 0;
            GameSave.setGameValue(GameConstants.finalUnlockSlot, 1);
        } else
        {
            // Below the cap the view jumps to the new level and levelJustRaised is set, so
            // setupGameSelect shows the level-up banner.
            currentLevel = maxLevel;
            levelPhase = 0;
            levelJustRaised = true;
            GameSave.setGameValue(GameConstants.maxLevelSlot, maxLevel);
        }
        
        // The level is saved on both paths.
        GameSave.setGameValue(GameConstants.maxLevelSlot, maxLevel);
        GameSave.writeSaveData(false);
    }

    /**
     * Draws a 12-step bar. Each level adds 15 pixels, and a marker sits above the tick for
     * currentLevel.
     */
    private void drawProgressBar()
    {
        GameUtil.graphics.setColor(0);
        GameUtil.graphics.fillRect(30, 305, 182, 7);
        GameUtil.graphics.setColor(0xf49800);
        // The black rectangle drawn just before is one pixel lower and to the right, which leaves
        // a drop shadow.
        GameUtil.graphics.fillRect(29, 304, 181, 6);
        GameUtil.graphics.setColor(0xfff899);
        // Fill width is 1 + 15 * (maxLevel + 1). At maxLevel 7 that is 121 pixels, and at maxLevel
        // 11 it is 181, the full bar.
        GameUtil.graphics.fillRect(29, 304, 1 + 15 * (1 + maxLevel), 6);
        GameUtil.graphics.setColor(0);
        GameUtil.graphics.drawRect(29, 304, 181, 6);
        for (int i = 0; i < 12; i++)
        {
            // Ticks sit at 45, 60 and onward up to 210 for i = 11. The marker is centered by
            // shifting it 7 pixels left.
            int tickX = 29 + (1 + i) * 15 + 1;
            GameUtil.graphics.drawLine(tickX, 304, tickX, 307);
            if (i == currentLevel)
            {
                spriteView.drawAnimated(GameUtil.graphics, 33, GameView.frameCounter, tickX - 7, 294, 0);
            }
        }
    }

    /**
     * True when gameId is one of the four entries listed for level. The loop always checks
     * all four.
     */
    private boolean isGameInLevel(int level, int gameId)
    {
        boolean cleared = false;
        for (int k = 0; k < 4; k++)
        {
            if (gameId == lookupLevel(level, k))
            {
                cleared = true;
            }
        }

        return cleared;
    }

    /**
     * Returns the position from 0 to 3 of gameId in the level's list, or -1 if it is not there.
     */
    private int indexInLevel(int level, int gameId)
    {
        for (int k = 0; k < 4; k++)
            if (gameId == lookupLevel(level, k))
                return k;

        return -1;
    }

    /**
     * Each level has four consecutive rows in GameSave.gameInfoTable, so level 2 uses rows 8 to
     * 11, and column 0 holds the game id. The table is read from object 82 only on first use and
     * then kept in GameSave.
     */
    private static int lookupLevel(int level, int entry)
    {
        if (GameSave.gameInfoTable == null)
            GameSave.gameInfoTable = (int[][])ObjectReader.readObject(82);
        return GameSave.gameInfoTable[level * 4 + entry][0];
    }

    /**
     * Draws every level mode (18, 19, 20, 23 and 24): the games in the level, the progress bar,
     * the prompts and dialog, the curtain, and the level-up banner.
     */
    private void drawLevelScreen()
    {
        spriteView.drawPlain(GameUtil.graphics, 0, 120, 160);
        spriteView.advanceFrame(33);
        
        GameUtil.font.setTextColor(0);
        GameUtil.bodyText.drawText(GameUtil.graphics, 226 + currentLevel, 4, 57, 20);
     
        int j = currentLevel < maxLevel ? 4 : 1 + levelPhase;
        for (int i = 0; i < slotCount; i++)
        {
            int slot = slotOrder[i];
            // Games listed for this level use icon state 0, and all other games use state 4.
            if (isGameInLevel(currentLevel, gameIds[slot]))
            {
                iconView.setPalette(0);
                iconView.drawPlain(GameUtil.graphics, slot, 120, 160);
                if (indexInLevel(currentLevel, gameIds[slot]) >= j) {}
            } else
            {
                iconView.setPalette(4);
                iconView.drawPlain(GameUtil.graphics, slot, 120, 160);
            }
        }
        
        
        spriteView.drawAnimated(GameUtil.graphics, 13+currentLevel, GameView.frameCounter, 120, 160, 0);
        // Picks the frame for the entry at subCursor in this level's list. The entry is a game id,
        // and 1 is added to choose the frame.
        int levelSlotIdx = lookupLevel(currentLevel, subCursor);
        spriteView.drawAnimated(GameUtil.graphics, 1 + levelSlotIdx, GameView.frameCounter, 120, 160, 0);
       

        drawProgressBar();
        if (state == 7000)
        {
            if (animTimer < 12)
            {
                int moduleIndex = spriteView.frames.frameModuleStarts[2 + selCursor] << 2;
                int effectX = spriteView.frames.moduleData[moduleIndex + 1] + 120;
                int effectY = spriteView.frames.moduleData[moduleIndex + 2] + 160;
                spriteView.drawAnimatedAt(GameUtil.graphics, 0, animTimer, effectX, effectY);
            } else
            {
                int savedCursor = selCursor;
                setState(500);
                selCursor = savedCursor;
            }
            animTimer++;
        } else
        {
            posX = animator.getValue(0);
            posY = animator.getValue(1);
        }
        // Browser arrows appear only where there is a level to move to, so level 0 has no left
        // arrow and maxLevel has no right arrow.
        if (18 == state)
        {
                   
            GameUtil.titleText.drawText(GameUtil.graphics, 5, GameUtil.centerX, 0, 17);
            if (currentLevel < maxLevel)
                spriteView.drawAnimated(GameUtil.graphics, 28, GameView.frameCounter, 230, 160, 0);
            if (currentLevel > 0)
                spriteView.drawAnimated(GameUtil.graphics, 26, GameView.frameCounter, 10, 160, 0);
           
        }
        if (19 == state || 20 == state)
        {
            drawDialog(50);
            // The dialog animation advances with modeTimer and stops on its last frame instead of
            // wrapping.
            int frame = Math.min(spriteView.frames.getSequenceLength(64) - 1, modeTimer);
            spriteView.drawAnimated(GameUtil.graphics, 64, frame, 120, 190, 0);
        }
        // frameCounter % 10 above 2 shows the prompt for 7 of every 10 frames.
        if (GameView.frameCounter % 10 > 2 && state == 18)
        {
            GameUtil.bodyText.drawText(GameUtil.graphics, 1, 120, 270, 17);
        }
        if (23 == state)
        {
            // black curtain sliding in from the left
            GameUtil.graphics.setColor(0);
            // The curtain's left edge is -240 + 24 * (20 - countdown). It starts off-screen at
            // countdown 20, covers the whole 240-pixel screen at 10, and leaves on the right at 0.
            GameUtil.graphics.fillRect(-240+24 * (20 - countdown), 0, 240, 320);
            
        }
        // Level-up banner. On the final unlock three more animations are drawn, and the blinking
        // prompt is left out.
        if (24 == state)
        {
            GameUtil.graphics.setColor(0xc10564);
            GameUtil.graphics.fillRect(0, 120, 240, 80);
            GameUtil.graphics.setColor(0xf0429b);
            GameUtil.graphics.fillRect(0, 145, 240, 30);
            if(finalUnlocked){
                spriteView.drawAnimated(GameUtil.graphics, 62, GameView.frameCounter, 40, 120, 0);
                spriteView.drawAnimated(GameUtil.graphics, 60, GameView.frameCounter, 120, 200, 0);
                spriteView.drawAnimated(GameUtil.graphics, 61, GameView.frameCounter, 200, 120, 0);
               
            }
            GameUtil.titleText.drawTextBox(GameUtil.graphics, GameUtil.getText(200), slideX, 160, GameUtil.screenWidth, GameUtil.screenHeight, 3, false, 1, true);
            // Moves the text 40 pixels per frame until it stops at 120, the screen center.
            slideX -= 40;
            if(slideX<120){
                slideX = 120;
            }
            if(GameView.frameCounter%10>2 && !finalUnlocked){
                GameUtil.bodyText.drawText(GameUtil.graphics, 267, 120, 270, 17);
            }
        }
        // Soft keys are set again only when they differ, so each frame's call does no needless
        // work. Mode 23 hides both keys.
        if (24 == state || 19 == state || 20 == state)
        {
            if (GameUtil.rightSoftKey != 3)
                GameUtil.setSoftKeys(4, 3);
        } 
        else if (GameUtil.leftSoftKey != 2)
            GameUtil.setSoftKeys(2, 4);
       
        if (23 == state)
        {
            GameUtil.setSoftKeys(4, 4);
        }
    }

    /**
     * Draws the tab row for the selected game, its text and score box, the tab cursor and effects.
     * In mode 22 it also switches screen when the opening effect finishes.
     */
    private void drawCharPage()
    {
        GameUtil.background.drawAnchored(GameUtil.graphics, 39, 120, 160, 0);
        GameUtil.bodyText.drawText(GameUtil.graphics, 95, GameUtil.centerX, 6, 17);

        GameUtil.drawPanel(10, 48, 220, 100, 2);
        // Every tab from 0 up to visibleCount is drawn in its cell.
        for (int k = 0; k < totalCount && k < visibleCount; k++)
        {
            int tabX = cellX(k);
            int tabY = cellY(k);
            GameUtil.charSprites.drawTile(GameUtil.graphics, 70, tabX, tabY + 3);
            // Frame index for tab k: each game has tabCount frames in a row, so the frame is
            // nextScreen * tabCount + tabIds[k].
            int frame = GameSave.nextScreen * GameConstants.tabCount + GameConstants.tabIds[k];
            // The selected tab bobs by animator channel 2. Locked tabs are drawn in state 1, and
            // the state is set back to 0 straight away so the next tab draws normally.
            if (k == charCursor)
            {
                if (GameUtil.isUnlocked(394 + GameSave.nextScreen * GameConstants.tabCount + GameConstants.tabIds[k]))
                {
                    GameUtil.charSprites.drawFrame(GameUtil.graphics, frame, tabX, tabY + animator.getValue(2), 0);
                } else
                {
                    GameUtil.charSprites.setPalette(1);
                    GameUtil.charSprites.drawFrame(GameUtil.graphics, frame, tabX, tabY + animator.getValue(2), 0);
                    GameUtil.charSprites.setPalette(0);
                }
            } else
            if (GameUtil.isUnlocked(394 + GameSave.nextScreen * GameConstants.tabCount + GameConstants.tabIds[k]))
            {
                GameUtil.charSprites.drawFrame(GameUtil.graphics, frame, tabX, tabY, 0);
            } else
            {
                GameUtil.charSprites.setPalette(1);
                GameUtil.charSprites.drawFrame(GameUtil.graphics, frame, tabX, tabY, 0);
                GameUtil.charSprites.setPalette(0);
            }
        }

        for (int k = 0; k < totalCount && k < visibleCount; k++)
        {
            int tabX = cellX(k);
            int tabY = cellY(k);
            // Tabs that are bought but not yet opened (value 1) get frame 47 over them.
            if (GameSave.getGameValue(394 + GameSave.nextScreen * GameConstants.tabCount + GameConstants.tabIds[k]) == 1)
            {
                spriteView.drawFrameAt(GameUtil.graphics, 47, tabX, tabY);
            }
        }
        spriteView.advanceFrame(47);
        
        drawScoreBox(236, 191);


        if (visibleCount < totalCount)
        {
            GameUtil.arrowSprites.drawPlain(GameUtil.graphics, 2, 120, 86 - modeTimer % 2);
            GameUtil.arrowSprites.drawPlain(GameUtil.graphics, 3, 120, 86 + rows * cellHeight + modeTimer % 2);
        }
        
        GameUtil.drawPanel(0, 220, GameUtil.screenWidth, 30, 0);
        GameUtil.bodyText.setTextColor(0);
        // Text for tabs 0 and 1 is fixed by tab id (103 + tabId); higher tabs get text for the
        // game. For example, tab 2 on game 4 uses 278 + 4 = 282.
        int textId = 103 + GameConstants.tabIds[charCursor];
        if(GameConstants.tabIds[charCursor] > 1){
            textId = 278 + GameSave.nextScreen;
        }
        GameUtil.bodyText.drawText(GameUtil.graphics, 
                textId, 10, 225, 20);
        GameUtil.drawPanel(0, 252, GameUtil.screenWidth, 45, 0);
        GameUtil.font.resetFont();
        GameUtil.font.setTextColor(2);
        // Descriptions follow the same rule with bases 107 and 290.
        textId = 107 + GameConstants.tabIds[charCursor];
        if(GameConstants.tabIds[charCursor] > 1){
            textId = 290 + GameSave.nextScreen;
        }
        GameUtil.font.drawTextBox(GameUtil.graphics, textId, 10, 261, GameUtil.screenWidth - 20, 40, 20, false);
        // The locked message blinks 5 frames in 8, using the same timing as the grid.
        if (!GameUtil.isUnlocked(394 + GameSave.nextScreen * GameConstants.tabCount + GameConstants.tabIds[charCursor]))
        {
            if (modeTimer % 8 >= 3)
            {
                GameUtil.font.setTextColor(0);
                String s = TextRenderer.getString(239);
                System.out.println("s: " + s);
                GameUtil.font.resetFont();
                GameUtil.font.drawTextBox(GameUtil.graphics, s, GameUtil.centerX, 166, 230, 50, 3, false);
            }
            if (GameUtil.rightSoftKey != 4)
                GameUtil.setSoftKeys(2, 4);
        } else
        {
            GameUtil.setSoftKeys(2, 3);
        }

        // The cursor is hidden while an effect is running and during the mode 22 opening. It is
        // drawn 50 pixels above the cell, where savedY places the effect.
        if (animTimer >= 12 && state != 22)
        {
            posX = animator.getValue(0);
            posY = animator.getValue(1);
            GameUtil.drawCursor(posX -  2, posY - 50);
        }
        if (state == 22)
        {
            for (int k = 0; k < totalCount && k < visibleCount; k++)
            {
                int tabX = cellX(k);
                int tabY = cellY(k);
                // Plays the opening effect on the selected tab. Once its frame reports visible,
                // the sprites are released and the game or screen 15 is entered, using the same
                // rule as a plain confirm.
                if (k == charCursor)
                {
                    spriteView.drawFrameAt(GameUtil.graphics, 0, tabX, tabY - 50);
                    spriteView.advanceFrame(0);
                    if (spriteView.isLastFrame(0))
                    {
                        handleEvent(100);
                        if (GameUtil.charSprites != null)
                        {
                            GameUtil.charSprites.dispose();
                            GameUtil.charSprites = null;
                        }
                        GameUtil.releaseCaches();
                        if (GameSave.isStoryFlagSet(GameSave.nextScreen))
                        {
                            if (GameSave.nextScreen == 2
                                    || GameSave.nextScreen == 10
                                    || GameSave.nextScreen == 11
                                    || GameSave.nextScreen == 5
                                    || GameSave.nextScreen == 9
                                    || GameSave.nextScreen == 7
                                    || GameSave.nextScreen == 1
                                    || GameSave.nextScreen == 4
                                    || GameSave.nextScreen == 0
                                    || GameSave.nextScreen == 8
                                    || GameSave.nextScreen == 6
                                    || GameSave.nextScreen == 3)
                            {
                                GameView.switchScreen(GameSave.nextScreen, false);
                            } else
                            {
                                GameView.switchScreen(GameSave.nextScreen, true);
                            }
                        } else
                        {
                            GameView.switchScreen(15, false);
                        }
                        // Returns straight away, so nothing more is drawn after this screen's
                        // sprites have been released.
                        return;
                    }
                }
            }

        }
        // Purchase effect for a tab: 12 frames at savedX and savedY, counted here instead of in
        // update.
        if (animTimer < 12)
        {
            animTimer++;
            spriteView.drawFrameAt(GameUtil.graphics, 0, savedX, savedY);
            spriteView.advanceFrame(0);
        }
    }
    /**
     * Draws the saved score for the game with its right edge at x right. The box is 5 pixels wider
     * for each digit.
     */
    private void drawScoreBox(int right, int y)
    {
        // Scores are kept every 10 entries from 32, one for each game.
        int score = GameSave.getGameValue(32+GameSave.nextScreen * 10);
        int digits = 0;
        // count the digits of the score to size the box
        for (int rest = score; rest > 0; rest /= 10)
            digits++;
        // Width is 5 * digits + 129, so a score of 12345 gives a 154-pixel box. A score of 0
        // counts no digits and gives 129.
        int boxWidth = digits * 5 + 30;
        boxWidth += 80;
        boxWidth += 19;
        GameUtil.drawPanel(right - boxWidth, y - 8, boxWidth, 35, 2);
        GameUtil.font.setTextColor(2);
        // The number is right-aligned 7 pixels inside the box edge, and the label is left-aligned
        // 7 pixels from its left edge.
        GameUtil.font.drawText(GameUtil.graphics, GameUtil.formatNumber((new StringBuffer()).append("").append(score).toString()), right - 7, y + 5, 24);
        GameUtil.bodyText.setTextColor(0);
        GameUtil.bodyText.drawText(GameUtil.graphics, TextRenderer.getString(213), right - boxWidth + 7, y + 1, 20);
    }

    /**
     * Draws the dialog for the current mode. cost is put into the messages, and the panel is
     * raised and shortened for modes 19 and 20.
     */
    private void drawDialog(int cost)
    {
        String s = null;
        int panelWidth = GameUtil.screenWidth - 60;
        int panelHeight = GameUtil.screenHeight - 100;
        int panelY = 50;

        if (19 == state || 20 == state)
        {
            panelWidth = GameUtil.screenWidth - 60;
            panelHeight = GameUtil.screenHeight - 100 - 80;
            panelY = 70;
        }
        // Whether the player has cost in coins decides if the yes/no choice is drawn in the fallback
        // branch.
        boolean affordable = GameUtil.canAfford(cost, GameSave.getCoins());
       
        GameUtil.drawPanel(30, panelY, panelWidth, panelHeight, 2);
        // Purchase prompts fill in the price first and then the current coin count. Each
        // replaceTokenWithInt fills one token, so the order of the calls matters.
        if (state == 10000 || state == 15)
        {
            GameUtil.font.resetFont();
            GameUtil.font.setTextColor(2);
            if (state == 10000)
            {
                s = TextRenderer.replaceTokenWithInt(TextRenderer.getString(117), cost);
            } else
            {
                s = TextRenderer.replaceTokenWithInt(TextRenderer.getString(120), cost);
            }
            s = TextRenderer.replaceTokenWithInt(s, GameSave.getCoins());
            GameUtil.font.drawTextBox(GameUtil.graphics, s, GameUtil.centerX, panelY + 20, panelWidth - 20, panelHeight - 20, 17, false);
            // The yes/no choice sits 50 pixels above the panel's bottom edge, and toggle
            // highlights one option.
            GameUtil.drawChoice(GameUtil.centerX - 30, panelY + panelHeight - 50, 60, toggle);
        } else
        {
            // Message-only dialogs: each mode picks its own text. After them a continue icon is
            // drawn at the panel's bottom-right corner.
            if (state == 20000 || state == 30000 || state == 16 || state == 17 || state == 5000 || state == 20 || 19 == state)
            {
                GameUtil.font.resetFont();
                GameUtil.font.setTextColor(2);
                if (state == 20000)
                {
                    s = TextRenderer.replaceTokenWithInt(TextRenderer.getString(119), cost);
                } else
                if (state == 16)
                {
                    s = TextRenderer.replaceTokenWithInt(TextRenderer.getString(122), cost);
                } else
                if (state == 5000)
                {
                    s = TextRenderer.replaceTokenWithInt(TextRenderer.getString(112), GameSave.getCoins());
                } else if (state == 30000)
                {
                    s = TextRenderer.replaceTokenWithInt(TextRenderer.getString(118), GameSave.getCoins());
                } else if (state == 17)
                {
                    s = TextRenderer.replaceTokenWithInt(TextRenderer.getString(121), GameSave.getCoins());
                } else if (state == 20)
                {
                    s = TextRenderer.replaceTokenWithInt(TextRenderer.getString(203), GameSave.getCoins());
                } else if (state == 19)
                {
                    if (finalUnlocked)
                    {
                        s = TextRenderer.replaceTokenWithInt(TextRenderer.getString(244), GameSave.getCoins());
                    } else
                    {
                        s = TextRenderer.replaceTokenWithInt(TextRenderer.getString(212), GameSave.getCoins());
                    }
                }
                // Letter spacing is set to 0 for these messages.
                GameUtil.font.font.letterSpacing = 0;
                GameUtil.font.drawTextBox(GameUtil.graphics, s, GameUtil.centerX, panelY + 40, panelWidth - 20, panelHeight - 20, 17, false);
              
            } else
            {
                GameUtil.font.resetFont();
                GameUtil.font.setTextColor(2);
                GameUtil.font.drawTextBox(GameUtil.graphics, s, GameUtil.centerX, GameUtil.centerY, panelWidth - 20, panelHeight - 20, 3, false);
                if (affordable)
                {
                    GameUtil.drawChoice(GameUtil.centerX - 30, panelY + panelHeight - 50, 60, toggle);
                    return;
                }
            }
            // The icon is drawn 15 pixels inside the panel's bottom-right corner.
            GameUtil.drawNextArrow(30 + panelWidth - 15, panelY + panelHeight - 15);
        }
    }

    /**
     * Looks up the target slot in cellTable for directions 0 to 3. Any other direction gives slot
     * 0, and setState depends on that with direction 4.
     */
    private static int lookupCell(int slot, int columnCount, int rowCount, int count, int direction)
    {
        if (direction < 4)
            return cellTable[slot][direction];
        return 0;
    }

    /**
     * Column is cell % columns. In the grid (base 25, width 38, six columns), slot 7 is at x 25 +
     * 1 * 38 = 63.
     */
    private int cellX(int cell)
    {
        return baseX + cell % columns * cellWidth;
    }

    /**
     * Row is cell / columns. In the same grid, slot 7 is at y 80 + 1 * 42 = 122.
     */
    private int cellY(int cell)
    {
        return baseY + cell / columns * cellHeight;
    }
}
