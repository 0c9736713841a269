/**
 * Abstract base for a play screen that runs the opening "ready" sequence, paints the HUD and
 * result texts, and manages a fixed pool of collectible items. initReady, tickReady and paintReady
 * step through pairs of (display id, duration) from ShapeTable.readySequences, then call
 * setState(1001). Each call to tickReady past the opening panel sets lastTickTime, and hasElapsed
 * measures from it to bound the hit, miss and retry-blink displays. Items live in parallel arrays
 * sized by initBoard; spawnItem, tryCatchItem, updateItems and the draw methods all index them by
 * slot. initPlay must create hudFrames, and createPanel must create the panel, before the methods
 * that use them run.
 */
public abstract class GameScreen4 extends Screen implements ShapeTable {
    int frameCount;
    int introFrame = 0;
    /**
     * Counts up from 0 to 40 while the opening panel grows; at 40 the ready sequence itself
     * starts.
     */
    int readyTimer;
    int readyIndex;
    /**
     * Pair index into the chosen ready sequence: element stageIndex*2 is the display id and
     * stageIndex*2+1 its duration in frames.
     */
    int stageIndex;
    int stageFrames;
    int currentLevel;
    /**
     * Static, so the running score is shared by every screen instance and survives screen changes.
     */
    static int score;
    int points;
    int totalScore;
    int spawnCounter;
    int levelLength;
    int progress;
    int levelTicks;
    AnimatedSprite playerSprite;
    SceneHost panel;
    /**
     * Wall-clock time of the last ready tick; hasElapsed, showHit, showMiss and isBlinkRetrying
     * measure from it.
     */
    static long lastTickTime;

    Animator resultAnimator;
    boolean resultReady;
    int resultTextId;
    public boolean visible;
    public int visibleFrames;
    int flashFrames;
    int retryFrames;

    /**
     * Set by setRetryBlink, read by initReady and paintReady, and cleared by tickReady when the
     * sequence ends.
     */
    static boolean shouldRetryBlink;
    /**
     * Percent factors for scaleScore, indexed by GameSave.currentScreen, so that index must stay
     * below 12.
     */
    int[] scoreScale = {100, 20, 40, 80, 50, 100, 5, 100, 300, 30, 6, 50};
    int itemCapacity;
    int itemRadius;
    /**
     * Parallel arrays: slot i of each array describes the same item, and itemAlive marks whether
     * the slot is in use.
     */
    boolean[] itemAlive;
    int[] itemFrame;
    int[] itemKind;
    int[] itemState;
    int[] itemX;
    int[] itemY;
    int[] itemAge;
    int[] itemSeed;
    public static int maxComboValue = 100;
    public static int comboBonus;
    int fullIcons;
    /**
     * Frame of the lost-try animation, or -1 when none is running.
     */
    int lostIconFrame;
    /**
     * Each entry is 1 while that card is still in the deck and 0 once drawCard has taken it.
     */
    int[] deckCards;
    int deckRemaining;
    FrameDrawer objectSprites;
    FrameDrawer stageBadge;
    FrameDrawer stageCounter;
    FrameDrawer hudFrames;
    FrameDrawer itemSprites;
    ScreenHolder background;

    static boolean hasElapsed(int ms) {
        // The test is strict, so exactly ms milliseconds after the last tick still returns false.
        if( System.currentTimeMillis() - lastTickTime > ms ) {
            return  true;
        }
        return false;
    }

    final void openPauseMenu() {
        GameUtil.releaseCaches();
        switchMode = 1;
        child = new MainMenuScreen(false);
        GameUtil.setSoftKeys(2, 3);
    }

    final void startTimedGame() {
        SoundPlayer.stopAll();
        switchMode = 1;
        child = new Blinker(false);
    }

    final void startWhenLoaded(int step, int total) {
        // loadStep jumps to 100 only when loading has reached its last step and one of the two key
        // codes is held.
        if(step == total && (GameUtil.keyCode == -5 || GameUtil.keyCode == 53)) loadStep = 100;
    }

    final void initReady() {
        flashFrames = 0;
        GameUtil.releaseCaches();
        resultReady = false;
        // In mode 1 without a pending retry, readyTimer starts at 40, which skips the growing
        // panel; otherwise the panel animates from 0.
        if (GameSave.gameMode == 1 && !shouldRetryBlink) {
            readyTimer = 40;
            GameUtil.playSound(679, false);
        } else {
            readyTimer = 0;
        }
        System.out.println("initReady, shouldRetryBlink: " + shouldRetryBlink);
        System.out.println("(GameSave.gameMode == 1 && !shouldRetryBlink): "
                + (GameSave.gameMode == 1 && !shouldRetryBlink));
        frameCount = 0;
        // The first three calls always use sequence 0. After that, sequence 0 is chosen when
        // random(0, 2) returns 0; otherwise another sequence is picked and the counter starts
        // over.
        if (GameSave.readyPlayCount < 3) {
            readyIndex = 0;
            GameSave.readyPlayCount++;
        } else {
            if (GameUtil.random (0, 2) == 0) {
                readyIndex = 0;
            } else {
                readyIndex = GameUtil.random (1, ShapeTable.readySequences.length - 1);
                GameSave.readyPlayCount = 0;
            }
        }

        System.out.println("GameSave.readyPlayCount : " + GameSave.readyPlayCount + ";   readyIndex : " + readyIndex);

        // The sprites are loaded only once and kept across later calls.
        if (stageBadge == null) {
            stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
        }
        if (stageCounter == null) {
            stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
        }
        stageCounter.setRange(0, 20, false);
        stageCounter.setCell(12, true);
        stageIndex = 0;
        stageFrames = 0;
        stageBadge.setPalette(stageIndex);
        // clearPanel dereferences panel, so createPanel must already have run.
        clearPanel();
    }

    final void configure(AnimatedSprite sprite, int value, int coins) {
        Blinker.target = sprite;
        Blinker.score = scaleScore(value);
        Blinker.coins = coins;
    }

    void tickReady() {
        // The opening panel takes 40 calls. Those calls return early and do not refresh
        // lastTickTime.
        if (readyTimer < 40) {
            readyTimer++;
            return;
        }
        if (stageBadge == null || stageCounter == null) {
            return;
        }
        // frameCount is 0 only on the first sequence tick, so the start sound plays once.
        if (frameCount == 0) {
            GameUtil.playSound(679, false);
        }
        frameCount++;
        stageFrames++;
        // A pair ends once stageFrames exceeds its duration. A duration of 5 therefore shows that
        // pair for 6 ticks.
        if (stageFrames > ShapeTable.readySequences[readyIndex][stageIndex * 2 + 1]) {
            // The badge palette follows progress through the sequence. With 6 pairs, finishing
            // pair 1 gives 3/6=0, pair 2 gives 6/6=1 and pair 4 gives 12/6=2. Finishing pair 6
            // gives 3, which fails the test, so the palette stays at 2.
            if ((stageIndex + 1) * 3 / (ShapeTable.readySequences[readyIndex].length / 2) < 3) {
                stageBadge.setPalette((stageIndex + 1) * 3 / (ShapeTable.readySequences[readyIndex].length / 2));
            }
            stageIndex++;
            stageFrames = 0;
            stageCounter.setRange(0, 7, false);
            // The guard keeps the pair read in bounds once the last pair has ended.
            if ( stageIndex < ShapeTable.readySequences[readyIndex].length / 2 ){
                if(ShapeTable.readySequences[readyIndex][stageIndex * 2] == 3) {
                    GameUtil.playSound(680, false);
                } else {
                    GameUtil.playSound(679, false);
                }
            }
        } else if (ShapeTable.readySequences[readyIndex][stageIndex * 2] <= 11) {
            stageCounter.advanceFrame(ShapeTable.readySequences[readyIndex][stageIndex * 2]);
        }
        // When every pair has been shown, play starts. A retry leaves retryFrames at 72, which
        // isBlinkRetrying reads.
        if (stageIndex >= ShapeTable.readySequences[readyIndex].length / 2) {
            setState(1001);
            if (shouldRetryBlink) {
                retryFrames = 72;
                System.out.println("shouldRetryBlink = false ;");
                shouldRetryBlink = false;
            } else {
                retryFrames = 0;
            }
        }
        lastTickTime = System.currentTimeMillis();
    }

    final void paintReady() {
        if (stageCounter == null || stageBadge == null) {
            // If paint runs before the sprites exist, initReady loads them before anything is
            // drawn.
            initReady();
        }
        // The slot for this screen is set to 1 and saved only the first time, so later frames do
        // not rewrite the save.
        if (GameSave.getGameValue(GameConstants.startedSlots + GameSave.nextScreen) == 0) {
            GameSave.setGameValue(GameConstants.startedSlots + GameSave.nextScreen, 1);
            GameSave.writeSaveData(false);
        }
        visible = false;


        int scale;      //方框大小
        int textId;
        String text;
        String iconText;
        if (this.readyTimer < 40) {
            // scale caps at 4, so the panel grows in quarter steps. At scale 2 it is drawn at x=65
            // with width 110, centred on x=120.
            if((scale = this.readyTimer) > 4) {
                scale = 4;
            }
            if (GameSave.gameMode != 1) {
                GameUtil.drawPanel(-110 * scale / 4 + 120, -30 * scale / 4 + 160, 220 * scale / 4, 68 * scale / 4, 2);
                if(scale < 4) {
                    return;
                }
            }

            // A retry shows a fixed string id, and a first attempt shows a string chosen by
            // GameSave.nextScreen.
            if (shouldRetryBlink) {
                GameUtil.font.drawText (GameUtil.graphics, 241, 120, 120, 17);
            } else {
                GameUtil.font.drawText (GameUtil.graphics, 67 + GameSave.nextScreen, 120, 120, 17);
            }
            if (GameSave.gameMode != 1) {
                textId = 204;
                if( GameSave.nextScreen == 5 ){
                    textId = 205;
                }
                text = "^0" + TextRenderer.replaceToken(TextRenderer.getString(textId),
                        "^1" + GameSave.unlockThreshold + "^0");
                GameUtil.bodyText.drawTextBox (GameUtil.graphics, text, 120, 146, 210, 68, 17, false);
                int iconLevel;
                // A single try uses its own string; any other count is substituted into string
                // 207.
                if((iconLevel = GameSave.getGameValue(GameConstants.triesSlot)) == 1) {
                    iconText = "^0" + TextRenderer.getString(206);
                } else {
                    iconText = "^0" +
                            TextRenderer.replaceToken(TextRenderer.getString(207),
                                    "^1" + iconLevel + "^0");
                }
                GameUtil.bodyText.drawTextBox (GameUtil.graphics, iconText, 120, 172, 210, 68, 17, false);
            }
            return;
        }

        stageBadge.drawAnchored (GameUtil.graphics, 0, GameUtil.centerX, GameUtil.centerY,  20);
        // This reads the pair at stageIndex, so it relies on the sequence not having run past its
        // end when paint happens.
        if (ShapeTable.readySequences[readyIndex][stageIndex * 2] <= 11) {
            stageCounter.drawAnchoredFrame (GameUtil.graphics, ShapeTable.readySequences[readyIndex][stageIndex * 2], GameUtil.centerX, GameUtil.centerY,  20);
            return;
        }
        GameUtil.font.drawText (GameUtil.graphics, ShapeTable.readySequences[readyIndex][stageIndex * 2], GameUtil.centerX, GameUtil.centerY + 2, 3);
    }

    final void paintHud(int titleIndex, int value) {
        if (GameSave.gameMode == 0) {
            int slotX = 5;

            int iconValue = GameSave.getGameValue(GameConstants.triesSlot);
            // Entering state 1008 starts the lost-try animation once. fullIcons stays one below
            // the stored tries until the state changes, and that change resets lostIconFrame to
            // -1.
            if (state == 1008 && lostIconFrame < 0) {
                lostIconFrame = 0;
                fullIcons = iconValue - 1;
            } else if (state != 1008) {
                lostIconFrame = -1;
                fullIcons = iconValue;
            }

            // Five slots are drawn 20 px apart starting at x=5. The slot just after the full icons
            // plays frames 0 to 7 of the loss animation, then shows as empty.
            for (int slot = 1; slot < 6; slot++) {
                if (fullIcons >= slot) {
                    GameUtil.hudSprites.drawAnimatedAt (GameUtil.graphics, 0, (long) GameView.frameCounter, slotX, 5);
                } else if (lostIconFrame >= 0 && lostIconFrame < 8 && slot == fullIcons + 1) {
                    GameUtil.hudSprites.drawAnimatedAt (GameUtil.graphics, 3, (long) lostIconFrame, slotX, 5);
                    lostIconFrame++;
                } else {
                    GameUtil.hudSprites.drawAnimatedAt (GameUtil.graphics, 1, (long) GameView.frameCounter, slotX, 5);
                }
                slotX += 20;
            }

            int digitCount = 0;
            int unlock = GameSave.unlockThreshold;
            // This counts every digit, and 0 counts as none. A threshold of 250 gives 3 digits and
            // valueX = 235 - (60+21)/2 = 195.
            while (0 < unlock) {
                unlock /= 10;
                digitCount++;
            }
            int valueX = 235 - (digitCount * 20 + 21) / 2;
            GameUtil.drawDigits (GameUtil.hudSprites, GameSave.unlockThreshold, 22, valueX, 6, 20);
            int labelX = valueX - 8;
            GameUtil.hudSprites.drawAnchored (GameUtil.graphics, 45, labelX, 6, 20);

            int scoreDigits = 0;
            int scoreValue = score;
            // This loop counts digits minus one. A score of 250 gives 2, so scoreX = labelX -
            // (40+21)/2 - 4 = labelX - 34.
            while (9 < scoreValue) {
                scoreValue /= 10;
                scoreDigits++;
            }
            int scoreX = labelX - (scoreDigits * 20 + 21) / 2 - 4;
            GameUtil.drawDigits (GameUtil.hudSprites, score, 22, scoreX, 6, 20);
            GameUtil.hudSprites.drawAnchored (GameUtil.graphics, 33, scoreX - 22, 4, 20);
        } else {
            drawPanelTitle (titleIndex, 4, 6);
            drawNumber (score, 110, 6);
            drawScore (value, 230, 6);
        }
        // paintResult shows this stored value after play ends.
        totalScore = value;
    }

    final void paintCounter(int x, int y) {
        if (stageCounter == null) {
            return;
        }
        stageCounter.drawAnimatedAt (GameUtil.graphics, 12, (long)GameView.frameCounter, x, y);
    }

    final void drawScore(int value, int x, int y) {
        // The value is shown after the per-screen percent scaling.
        GameUtil.drawDigits (GameUtil.hudSprites, scaleScore (value), 22, x, y, 24);
    }

    final void showHit(int x, int y) {
        // The hit and miss marks stay visible only while 3000 ms or less have passed since the
        // last ready tick.
        if (!hasElapsed (3000)) {
            hudFrames.drawFrameAt (GameUtil.graphics, 19, x, y);
            hudFrames.advanceFrame(19);
        }
    }

    final void showMiss(int x, int y) {
        if (!hasElapsed (3000)) {
            hudFrames.drawFrameAt (GameUtil.graphics, 20, x, y);
            hudFrames.advanceFrame(20);
        }
    }

    final void prepareResult() {
        // resultReady makes this run once per result, so the animator and the text are not rebuilt
        // every frame.
        if (resultReady) {
            return;
        }
        frameCount = 0;
        resultAnimator = new Animator(1);
        resultAnimator.start(0, 0, GameUtil.centerY, 50, 60, 60);
        resultTextId = 208;
        int roll;
        // Each of the four texts has a 25% band. A roll of 60 falls below 75 but not below 50, so
        // it selects 211.
        if ((roll = GameUtil.random (100)) < 25) {
            resultTextId = 209;
        } else if (roll < 50) {
            resultTextId = 210;
        } else if (roll < 75) {
            resultTextId = 211;
        }
        resultReady = true;
    }

    final void tickResult() {
        // resultAnimator is created only by prepareResult, which paintResult calls, so paint must
        // run before this tick.
        resultAnimator.update();
        frameCount++;
        // After 40 ticks, story mode advances and other modes start the timed game. Clearing
        // resultReady lets the next result roll a new text.
        if (frameCount == 40) {
            if (GameSave.gameMode == 0) {
                GameSave.advanceStory(false);
            } else {
                startTimedGame();
            }
            frameCount = 0;
            resultReady = false;
        }
    }

    final void paintResult() {
        prepareResult();
        if (GameSave.gameMode == 0) {
            // With at most one try left, a fixed text replaces the randomly chosen one.
            if (GameSave.getGameValue(GameConstants.triesSlot) <= 1) {
                GameUtil.titleText.drawTextBox (GameUtil.graphics, GameUtil.getText (141), GameUtil.centerX, resultAnimator.getValue(0), GameUtil.screenWidth, GameUtil.screenHeight, 3, false, 1);
                return;
            }
            GameUtil.titleText.drawTextBox (GameUtil.graphics, GameUtil.getText (resultTextId), GameUtil.centerX, resultAnimator.getValue(0), GameUtil.screenWidth, GameUtil.screenHeight, 3, false, 1);
        } else {
            System.out.println("totalScore..........  " + totalScore);
            String text = GameUtil.getText (186) + " " + scaleScore (totalScore) + " " + GameUtil.getText (187);
            GameUtil.font.drawTextBox (GameUtil.graphics, text, GameUtil.centerX, resultAnimator.getValue(0), GameUtil.screenWidth, GameUtil.screenHeight, 3, false, 1);
        }
    }

    final void paintGameOver() {
        GameUtil.drawPanel (10, 130, 220, 68, 2);
        GameUtil.font.drawTextBox (GameUtil.graphics, GameUtil.getText (200), GameUtil.centerX, 145, GameUtil.screenWidth - 30, GameUtil.screenHeight, 3, false, 0, true);
        // The hint text differs on screen 5.
        if (GameSave.nextScreen == 5) {
            GameUtil.bodyText.drawTextBox (GameUtil.graphics, GameUtil.getText (202), GameUtil.centerX, 185, GameUtil.screenWidth - 30, GameUtil.screenHeight, 3, false, 0);
            return;
        }
        GameUtil.bodyText.drawTextBox (GameUtil.graphics, GameUtil.getText (201), GameUtil.centerX, 185, GameUtil.screenWidth - 30, GameUtil.screenHeight, 3, false, 0);
    }

    final void beginIntro() {
        GameSave.writeSaveData(false);
        overlayVisible = true;
        introFrame = 0;
    }

    final void tickOverlay() {
        // drawOverlay increments introFrame on each paint, so the overlay hides after its eighth
        // draw.
        if (introFrame > 7) {
            overlayVisible = false;
        }
    }

    final void drawOverlay() {
        drawTransition (40, 22, introFrame);
        introFrame++;
    }

    final void createPanel() {
        panel = new SceneHost();
    }

    final void clearPanel() {
        panel.clear();
    }

    final void onUpdate() {
        panel.update();
    }

    final void onExit() {
        // This is null-safe, so calling it twice, or before createPanel, does no harm.
        if(panel != null) {
            panel.dispose();
        }
        panel = null;
    }

    public final void markVisible() {
        // The frame count restarts only on a change from hidden to visible, so repeated calls do
        // not extend the display.
        if (!visible) {
            visibleFrames = 0;
        }
        visible = true;
    }

    public final void paintVisible() {
        if (visible) {
            visibleFrames++;
        }
        // While visible, drawing stops after 60 frames. While hidden, the sprite is drawn on every
        // call.
        if (visible && visibleFrames >= 60) {
            return;
        }
        hudFrames.drawAnimatedAt(GameUtil.graphics, 6 + GameSave.nextScreen, (long)GameView.frameCounter, 120, 160);
        if (GameSave.nextScreen == 11 && !Screen.rendering) {
            GameUtil.font.drawText (GameUtil.graphics, 242, 120, 90, 17);
        }
    }

    public final void setFlashTimer() {
        flashFrames = 48;
    }

    public final void paintFlash(int x, int y) {
        if (flashFrames <= 0) {
            return;
        }
        // Each paint uses one of the 48 frames that setFlashTimer grants, so the text disappears
        // after 48 paints.
        flashFrames--;
        GameUtil.font.drawText(GameUtil.graphics, 166, x, y, 17);
    }

    public final void setRetryBlink() {
        System.out.println("shouldRetryBlink = true ;");
        // Points are cleared along with setting the flag, and the next initReady then takes the
        // retry path.
        shouldRetryBlink = true;
        points = 0;
    }

    public final boolean isBlinkRetrying() {
        if (Screen.rendering) {
            return false;
        }
        // A retry reports true only within 5000 ms of the last ready tick, and never while
        // Screen.rendering is set.
        if (retryFrames > 0 && !hasElapsed (5000)) {
            return true;
        }
        return false;
    }

    final void initPlay() {
        flashFrames = 0;
        setMenuVisible(false);
        setCommandsVisible(false);
        GameUtil.setHudEnabled(false);
        // hudFrames is created here, and drawTile, drawStar, the item draw methods, showHit,
        // showMiss and updateItems all need it.
        hudFrames = new FrameDrawer(GameUtil.loadSprite (66, false));
        hudFrames.setSpanStep (24, 0, 0, true);
        GameUtil.setPlayEnabled(true);
    }

    final int scaleScore(int value) {
        // Integer percent with truncation: 250 on screen index 1 (factor 20) gives 50, and 3 gives
        // 0.
        return value * scoreScale[GameSave.currentScreen] / 100;
    }

    void drawTile(int frame, int x, int y , int anchor) {
        // The anchor parameter is not used; drawing is always done by frame position.
        hudFrames.drawFrameAt (GameUtil.graphics, frame, x, y);
    }


    final void drawStar(int x, int y) {
        hudFrames.drawFrameAt (GameUtil.graphics, 5, x, y);
    }

    final void advanceHudFrames() {
        hudFrames.advanceFrame(0);
        hudFrames.advanceFrame(1);
        hudFrames.advanceFrame(2);
        hudFrames.advanceFrame(3);
        hudFrames.advanceFrame(4);
        hudFrames.advanceFrame(5);
    }

    static void drawPanelTitle(int titleIndex, int x, int y) {
        GameUtil.hudSprites.drawAnchored (GameUtil.graphics, 0, x, y + 4, 20);
        GameUtil.drawDigits (GameUtil.hudSprites, titleIndex, 1, x + 21, y + 1, 20);
    }

    static void drawNumber(int value, int x, int y) {
        int digits = 0;
        int remaining = value;
        // A value of 0 counts zero digits. For 345, halfWidth = (36+21)/2 = 28, and the icon sits
        // left of the digits.
        while (0 < remaining) {
            remaining /= 10;
            digits++;
        }
        int halfWidth = (digits * 12 + 21) / 2;
        GameUtil.hudSprites.drawAnchored (GameUtil.graphics, 33, x - halfWidth - 10, y + 7 - 9, 20);
        GameUtil.drawDigits (GameUtil.hudSprites, value, 22, x + 12 - halfWidth, y, 20);
    }

    static void drawProgressBar(int value, int max, int x, int y) {
        if (GameSave.gameMode == 0) {
            return;
        }
        // max must be non-zero, because integer division by zero throws. value 8 of max 16 gives a
        // fill width of 16.
        int fillWidth = 32 * value / max;
        GameUtil.hudSprites.drawAnchored (GameUtil.graphics, 34, x, y, 20);
        // A negative fill draws only the frame. A zero fill still sets a zero-width clip before
        // drawing.
        if (0 > fillWidth) {
            return;
        }
        GameUtil.graphics.setClip (x + 1, y + 1, fillWidth, 2);
        GameUtil.hudSprites.drawAnchored (GameUtil.graphics, 35, x, y, 20);
        // The clip is restored to the full 240x320 area so later drawing is not cut off.
        GameUtil.graphics.setClip (0, 0, 240, 320);
    }

    final void initBoard(int capacity, int radius) {
        this.itemCapacity = capacity;
        this.itemRadius = radius;
        itemAlive = new boolean[capacity];
        itemState = new int[capacity];
        itemX = new int[capacity];
        itemY = new int[capacity];
        itemAge = new int[capacity];
        itemKind = new int[capacity];
        itemFrame = new int[capacity];
        itemSeed = new int[capacity];
    }

    final void spawnItem(int x, int y, int kind) {
        // The first free slot is reused. When every slot is alive, the spawn is dropped without
        // notice.
        for (int i = 0; i < itemCapacity; i++) {
            if (!itemAlive[i]) {
                itemFrame[i] = GameUtil.random(0, 4);
                itemKind[i] = kind;
                itemAlive[i] = true;
                // Kinds 0 and 6 start uncaught in state 0. Other kinds store their kind as the
                // state and load the bonus sprites on first use.
                if (kind == 0 || kind == 6) {
                    itemState[i] = 0;
                } else {

                    if ( itemSprites == null ) {
                        itemSprites = new FrameDrawer(GameUtil.loadSprite (35, true));
                        itemSprites.setRange(0, 4, true);
                    }
                    itemState[i] = kind;
                }
                itemX[i] = x;
                itemY[i] = y;
                itemSeed[i] = GameUtil.random(0, 4);
                return;
            }
        }
    }

    final void setItemState(int index, int state) {
        itemState[index] = state;
        // Resetting the age makes the catch burst and updateItems' six-tick removal count from the
        // catch.
        itemAge[index] = 0;
    }

    final void removeOffBottom(int offset) {
        for (int i = 0; i < itemCapacity; i++) {
            // Only kind 0 items are culled, once they pass 360 px below the offset origin; other
            // kinds stay alive.
            if (itemAlive[i] && itemY[i] + offset > 360 && itemKind[i] == 0) {
                itemAlive[i] = false;
            }
        }
    }

    final void removeOffTop(int offset) {
        for (int i = 0; i < itemCapacity; i++) {
            // This mirrors removeOffBottom with a limit 40 px above the top, again only for kind
            // 0.
            if (itemAlive[i] && itemY[i] + offset < -40 && itemKind[i] == 0) {
                itemAlive[i] = false;
            }
        }
    }

    final void drawItems(int anchorX, int anchorY) {
        for (int i = 0; i < itemCapacity; i++) {
            if (!itemAlive[i]) {
                continue;
            }
            // Kind 0 uses itemRadius for visibility, while bonus kinds use a fixed 20 px and frame
            // kind-1.
            if (isOnScreen(itemX[i] + anchorX, itemY[i] + anchorY, itemRadius) && itemKind[i] == 0) {
                if (itemState[i] == 0) {
                    drawTile(itemSeed[i], itemX[i] + anchorX, itemY[i] + anchorY, 20);
                } else {
                    drawBurst(itemX[i] + anchorX, itemY[i] + anchorY, itemAge[i]);

                }
            } else if (itemKind[i] != 0 && isOnScreen(itemX[i] + anchorX, itemY[i] + anchorY, 20)) {
                drawBonus(itemX[i] + anchorX, itemY[i] + anchorY, itemKind[i] - 1);
            }
        }
    }

    final void drawItemsFront(int anchorX, int anchorY, int effectX) {
        for (int i = 0; i < itemCapacity; i++) {
            if (!itemAlive[i]) {
                continue;
            }
            if (isOnScreen(itemX[i] + anchorX, itemY[i] + anchorY, itemRadius) && itemKind[i] == 0) {
                if (itemState[i] == 0) {
                    hudFrames.drawAnimatedAt (GameUtil.graphics, itemFrame[i], (long)GameView.frameCounter, itemX[i] + anchorX, itemY[i] + anchorY);
                } else {
                    drawBurst(itemX[i] + anchorX, itemY[i] + anchorY, itemAge[i]);
                }
            } else if (isOnScreen(itemX[i] + anchorX, itemY[i] + anchorY, itemRadius) && itemKind[i] == 6) {
                if (itemState[i] == 0) {
                    hudFrames.drawAnimatedAt (GameUtil.graphics, 5, (long)GameView.frameCounter, itemX[i] + anchorX, itemY[i] + anchorY);
                } else {
                    drawBurst(itemX[i] + anchorX, itemY[i] + anchorY, itemAge[i]);
                }
            } else if (itemKind[i] != 0 && itemKind[i] != 6 && isOnScreen(itemX[i] + anchorX, itemY[i] + anchorY, 20)) {
                drawBonusEffect(itemX[i] + anchorX, itemY[i] + anchorY, itemKind[i] - 1, effectX);
            }
        }
    }

    /** Draws the pop of a caught item, age frames after the catch. */
    final void drawBurst(int x, int y, int age) {
        hudFrames.drawAnimatedAt(GameUtil.graphics, 18, (long) age, x, y);
    }

    final void drawBonus(int x, int y, int kind) {
        itemSprites.drawFrameAt (GameUtil.graphics, kind, x, y);
    }

    final void drawBonusEffect(int x, int y, int kind, int effectX) {
        itemSprites.drawFlippedFrame (GameUtil.graphics, kind, x, y, effectX);
    }

    static boolean isOnScreen(int x, int y, int radius) {
        // Bounds are inclusive and widened by radius. With radius 10, an item at y=-10 still
        // counts as on screen.
        if (y - radius <= GameUtil.screenHeight && y + radius >= 0) {
            if (x - radius <= GameUtil.screenWidth && x + radius >= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    static int baseComboValue() {
        return 1;
    }

    static int scaleByMode(int base, int step) {
        int multiplier = 1;
        if (0 != GameSave.gameMode) {
            multiplier = 2;
        }
        // The step counts double outside mode 0. Base 1 with step 3 gives 4 in mode 0 and 7
        // otherwise.
        return base + step * multiplier;
    }

    final void initDeck(int count) {
        deckCards = null;
        deckCards = new int[count];
        deckRemaining = count;
        for (int i = 0; i < count; i++) {
            deckCards[i] = 1;
        }
    }

    final int drawCard() {
        // pick selects among the cards still present. With a deck of [0,1,1] and pick 1, index 1
        // lowers pick to 0 and index 2 is returned.
        int pick = GameUtil.random(deckRemaining);
        deckRemaining--;
        for (int i = 0; i < deckCards.length; i++) {
            if (1 == deckCards[i]) {
                if (0 == pick) {
                    // the drawn card leaves the deck
                    deckCards[i] = 0;
                    return i;
                }
                pick--;
            }
        }
        // This is reached only if no remaining card matches pick, and index 0 is returned.
        return 0;
    }

    final boolean tryCatchItem(int targetX, int targetY, int extraRadius) {
        for (int i = 0; i < itemCapacity; i++) {
            // Only uncaught items of kind 0 or 6 can be hit, within the sum of the two radii. At
            // most one item is caught per call.
            if(itemAlive[i] && (itemKind[i] == 0 || itemKind[i] == 6) &&
                    itemState[i] == 0 && GameUtil.collides(targetX, targetY, itemX[i], itemY[i], extraRadius + itemRadius)) {
                if (itemKind[i] == 0) {
                    setItemState(i, 1);
                    int baseValue = baseComboValue();
                    // With baseComboValue returning 1, each kind 0 catch adds one point.
                    score += baseValue;
                    if(baseValue > 1) {
                        panel.spawnPopup(baseValue - 2, targetX, targetY);
                    }
                } else {
                    setItemState(i, 1);
                    // Catching kind 6 fills the combo bonus to its maximum and starts the 48-frame
                    // flash.
                    comboBonus = maxComboValue;
                    setFlashTimer();
                    GameUtil.playSound(681, false);
                }
                return true;
            }
        }
        return false;
    }

    void updateItems() {
        // The shared sprite frames advance at most once per call, however many items are alive.
        boolean advanceBonusFrames = true;
        boolean advanceItemFrames = true;
        for (int i = 0; i < itemCapacity; i++) {
            if (!itemAlive[i]) {
                continue;
            }
            if (itemKind[i] == 0 || itemKind[i] == 6) {
                itemAge[i]++;
                switch (itemState[i]) {
                case 0:
                    if (advanceItemFrames) {
                        advanceItemFrames = false;
                        hudFrames.advanceFrame(0);
                        hudFrames.advanceFrame(1);
                        hudFrames.advanceFrame(2);
                        hudFrames.advanceFrame(3);
                        hudFrames.advanceFrame(4);
                    }
                    break;
                case 1:
                    // A caught item is removed on its sixth update after setItemState reset its
                    // age.
                    if (itemAge[i] >= 6) {
                        itemAlive[i] = false;
                    }
                    break;
                }
                continue;
            }
            if (advanceBonusFrames) {
                advanceBonusFrames = false;
                itemSprites.advanceFrame(0);
                itemSprites.advanceFrame(1);
                itemSprites.advanceFrame(2);
                itemSprites.advanceFrame(3);
                itemSprites.advanceFrame(4);
            }
        }
    }
}
