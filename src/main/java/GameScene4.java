/*
 * Runs one stacking level. Creeps walk across a fixed row, and a key press launches the walking
 * creep nearest the top tower. A creep that lands inside the top tower's box becomes a new tower
 * on the stack, and the view scrolls up. In state 1001, update drives play through advanceWave
 * (spawns from waveTable), updatePhase (scrolling and the defeat fall) and updateCreeps (walk,
 * jump, fall), and paint draws the same shared arrays with viewY added to world y. Each landing
 * shifts a cursor inside a gauge, and a cursor overshoot, a missed creep or boss contact calls
 * enterDefeat, which holds phase 2 until setState(1002). State 1007 builds the assets one step per
 * update before setState(1000) sets up the level.
 */
import javax.microedition.lcdui.Graphics;

final class GameScene4 extends GameScreen4 {

    /**
     * Vertical scroll added to world y values (towers, launched creeps, effects, items) to get
     * screen y; every path here that changes it clamps it at 0.
     */
    int viewY;
    /**
     * Only 0 (play) and 2 (defeat fall, set by enterDefeat) are assigned; drawTowers, updatePhase
     * and update branch on it.
     */
    int phase;
    /**
     * Per-slot tower data for 15 slots, filled by addTower at index towerCount; slotActive is
     * cleared once a tower sits more than 70 pixels below the screen.
     */
    boolean[] slotActive;
    AnimatedSprite[] towers;
    int[] towerX;
    int[] towerY;
    int[] towerDelay;
    int[] towerSeed;
    int[] towerKind;
    int[] towerStyle;
    /**
     * Horizontal drift per tick during the defeat fall, set by enterDefeat to 1 plus
     * GameUtil.random(7).
     */
    int[] towerSpeed;
    /**
     * Cursor shift from the last landing, computed by computeAim as twice the negated horizontal
     * miss.
     */
    int aimOffset;
    /**
     * Slot of the topmost tower, the target for autoTarget and tryHitCreep; addTower sets it to
     * the slot it just wrote.
     */
    int currentTower;
    int towerCount;
    int phaseTimer;
    /**
     * Grows by one each defeat tick from phaseTimer 10 to 29, so falling towers speed up.
     */
    int fallStep;
    FrameDrawer sheet;
    FrameDrawer effectSheet;
    AnimatedSprite[] creepSprites;
    boolean[] creepAlive;
    boolean[] creepFlip;
    boolean[] creepHit;
    /**
     * Creep x in hundredths of a pixel; creepX is this divided by 100, so 25000 gives x 250.
     */
    int[] creepFixedX;
    /**
     * Screen-space walk row while a creep walks; setCreepState turns it into world space by
     * subtracting viewY when the creep is launched.
     */
    int[] creepY;
    int[] creepLimit;
    int[] creepX;
    int[] creepPhase;
    int[] creepDrawY;
    int[] creepStep;
    /**
     * 0 walking, 1 launched, 2 falling away, as handled in updateCreeps and drawCreeps.
     */
    int[] creepState;
    /**
     * 0 for a normal creep, 1 for the boss kind; spawnCreep keeps at most one kind 1 creep alive.
     */
    int[] creepKind;
    int[] creepTimer;
    int[] creepSeed;
    int[] creepPower;
    int[] creepSpeed;
    int[] towerAim;
    /**
     * Two channels: drawGauges reads channel 0 as the drawn half-width and channel 1 as the drawn
     * cursor x.
     */
    Animator cursorGauge;
    int gaugeCenterX;
    int baseY;
    int gaugeHalfWidth;
    int cursorX;
    /**
     * Advances only while the drawn cursor differs from cursorX, so the cursor alternates frames 3
     * and 4 only while it moves.
     */
    int frameCounter;
    boolean[] slotUsed;
    int[] slotX;
    int[] slotY;
    int[] slotAge;
    /**
     * Defeat bookkeeping that enterDefeat allocates; setState(1000) sets goalHit, goalX and goalY
     * back to null, and drawDefeatFade and moveGoals test goalHit for null.
     */
    boolean[] reachedFlags = null;
    boolean[] goalHit = null;
    int[] goalX = null;
    int[] goalY = null;
    int[] goalVel = null;
    int maxGoals = 5;
    int goalCount = 0;
    int goalIndex = 0;
    /**
     * True from the constructor until the first spawnCreep call, which forces that spawn to be a
     * normal creep.
     */
    boolean firstWave;
    /**
     * Number of sprite variants picked from each creep's seed; the constructor sets it to 2 or 3
     * from GameSave.bonusLevel.
     */
    public static int spriteVariants = 2;
    /**
     * Rebuilt by drawCreeps on every paint; paint calls drawTowers first, so drawTowers sees the
     * previous frame's value.
     */
    public static boolean bossActive;
    /**
     * Play ticks since level set-up; update starts waves only after tick 24.
     */
    int tick;
    int sceneTicks;

    /**
     * Fresh arrays, so all five effect slots start free.
     */
    private void initEffectSlots() {
        slotUsed = new boolean[5];
        slotX = new int[5];
        slotY = new int[5];
        slotAge = new int[5];
    }

    /**
     * Claims the first free slot; when all five are busy the effect is dropped silently.
     */
    private void spawnEffect(int x, int y) {
        int i = 0;
        while (i < 5) {
            if (slotUsed[i]) {
                i++;
                continue;
            }
            slotUsed[i] = true;
            slotAge[i] = 0;
            slotX[i] = x;
            slotY[i] = y;
            return;
        }
    }

    /**
     * A used slot is drawn at ages 0 through 4 and freed when its age reaches 5.
     */
    private void ageEffects() {
        for (int i = 0; i < 5; i++) {
            if (slotUsed[i]) {
                slotAge[i]++;
                if (slotAge[i] == 5) slotUsed[i] = false;
            }
        }
    }

    private void drawEffects() {
        for (int i = 0; i < 5; i++) {
            if (slotUsed[i]) {
                // slotAge + 8 - 1 maps ages 0 to 4 onto sheet frames 7 to 11; slotY is world y, so
                // viewY is added.
                sheet.drawPlain(GameUtil.graphics, slotAge[i] + 8 - 1, slotX[i], slotY[i] + viewY);
            }
        }
    }

    /**
     * The gauge is centred on the screen at fixed y 304, and the cursor starts at its centre.
     */
    private void initGauges(int gaugeRange) {
        gaugeCenterX = GameUtil.centerX;
        baseY = 304;
        gaugeHalfWidth = gaugeRange;
        cursorX = gaugeCenterX;
        cursorGauge = new Animator(2);
        cursorGauge.start(0, gaugeHalfWidth, gaugeHalfWidth, 80, 80, 30);
        cursorGauge.start(1, cursorX, cursorX, 30, 80, 90);
    }

    /**
     * The half-width is clamped to 5..100 before the cursor moves. Leaving either edge calls
     * enterDefeat and pins the cursor at that edge: with half-width 80 and the cursor 70 right of
     * centre, a shift of 20 gives 90, past 80, so defeat follows and the cursor rests at centre +
     * 80.
     */
    private void moveCursor(int widthDelta, int shift) {
        gaugeHalfWidth += widthDelta;
        if (gaugeHalfWidth > 100) gaugeHalfWidth = 100;
        if (gaugeHalfWidth < 5) gaugeHalfWidth = 5;
        cursorX += shift;
        if (cursorX < gaugeCenterX - gaugeHalfWidth) {
            enterDefeat();
            cursorX = gaugeCenterX - gaugeHalfWidth;
            towers[currentTower].applyEffect(8192);
        }
        if (cursorX > gaugeCenterX + gaugeHalfWidth) {
            enterDefeat();
            cursorX = gaugeCenterX + gaugeHalfWidth;
            towers[currentTower].applyEffect(8192);
        }
        // Both channels restart from their currently drawn values, so the drawn gauge moves toward
        // the new targets instead of jumping.
        cursorGauge.start(0, cursorGauge.getValue(0), gaugeHalfWidth, 60, 50, 40);
        cursorGauge.start(1, cursorGauge.getValue(1), cursorX, 30, 80, 60);
    }

    private void updateGauges() {
        cursorGauge.update();
    }

    /**
     * The body is tiled in 14-pixel pieces and clipped to exactly twice the half-width: half-width
     * 80 gives 160 pixels, 160/14 + 1 = 12 tiles (168 pixels), trimmed by the clip.
     */
    private void drawGauges() {
        int width = cursorGauge.getValue(0);
        int left = gaugeCenterX - width;
        int y = baseY;
        int count = width * 2 / 14 + 1;
        GameUtil.graphics.setClip(left, y, width * 2, 12);
        for (int j = 0; j < count; j++) {
            sheet.drawPlain(GameUtil.graphics, 1, left + j * 14, y);
        }
        // The clip is restored before the end caps and cursor are drawn, since they sit outside
        // the body rectangle.
        GameUtil.graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        sheet.drawPlain(GameUtil.graphics, 0, left, y);
        sheet.drawPlain(GameUtil.graphics, 2, gaugeCenterX + width, y);
        int x;
        if ((x = cursorGauge.getValue(1)) != cursorX) frameCounter++;
        sheet.drawPlain(GameUtil.graphics, 3 + frameCounter % 2, x, y);
    }

    /**
     * Twelve creep slots; towerAim is indexed by creep, not by tower.
     */
    private void initCreepArrays() {
        creepAlive = new boolean[12];
        creepFlip = new boolean[12];
        creepHit = new boolean[12];
        creepFixedX = new int[12];
        creepY = new int[12];
        creepX = new int[12];
        creepLimit = new int[12];
        creepState = new int[12];
        creepSeed = new int[12];
        creepKind = new int[12];
        creepTimer = new int[12];
        creepPower = new int[12];
        creepSpeed = new int[12];
        towerAim = new int[12];
        creepPhase = new int[12];
        creepDrawY = new int[12];
        creepStep = new int[12];
    }

    /**
     * Chooses, among walking creeps, the one whose fixed-point x is closest to the current tower's
     * x (both scaled by 100). Other slots keep a large sentinel distance, so they sort after every
     * candidate. With no candidate nothing is launched and no sound plays.
     */
    private void autoTarget() {
        int[] distances = new int[12];
        int[] indices = new int[12];
        int found = 0;
        for (int i = 0; i < 12; i++) {
            distances[i] = 16777215;
            if (creepAlive[i] && creepState[i] == 0) {
                found = 1;
                distances[i] = Math.abs(creepFixedX[i] - towerX[currentTower] * 100);
                indices[i] = i;
            }
        }
        // sortPairs never swaps equal values, so on a tie the lower creep slot wins.
        sortPairs(distances, indices);
        if (found != 0) {
            GameUtil.playSound(682, false);
            setCreepState(indices[0], 1);
        }
    }

    /**
     * Resetting the timer makes the new state's schedule in updateCreeps start at 1 on the next
     * tick.
     */
    private void setCreepState(int creep, int state) {
        creepState[creep] = state;
        creepTimer[creep] = 0;
        if (state == 1) {
            // Launched creeps are drawn and hit-tested in world space like towers, so the current
            // scroll is removed once here.
            creepY[creep] -= viewY;
            spawnEffect(creepX[creep], creepY[creep]);
            creepSprites[creep].setAnimation(16);
        }
        if (state == 2) {
            creepSprites[creep].setAnimation(8);
            creepSprites[creep].applyFlag(64, 40);
        }
    }

    /**
     * The timer is incremented before the switch, so the first tick in any state sees timer 1.
     */
    private void updateCreeps() {
        for (int i = 0; i < 12; i++) {
            if (creepAlive[i]) {
                creepTimer[i]++;
                switch (creepState[i]) {
                    case 0: {
                        // Unflipped creeps walk left from x 250 and flipped ones right from x -10.
                        // Normal creeps stop 15 pixels inside the edge and start falling (state
                        // 2), while the boss kind walks 15 pixels past the edge and is removed.
                        if (!creepFlip[i]) {
                            creepFixedX[i] -= creepSpeed[i];
                            creepX[i] = creepFixedX[i] / 100;
                            if (creepKind[i] == 0 && creepX[i] < 15) {
                                creepX[i] = 15;
                                setCreepState(i, 2);
                                spawnEffect(creepX[i], creepY[i]);
                            } else if (creepKind[i] == 1 && creepX[i] < -15) {
                                creepAlive[i] = false;
                            }
                        } else {
                            creepFixedX[i] += creepSpeed[i];
                            creepX[i] = creepFixedX[i] / 100;
                            if (creepKind[i] == 0 && creepX[i] > GameUtil.screenWidth - 15) {
                                creepX[i] = GameUtil.screenWidth - 15;
                                setCreepState(i, 2);
                                spawnEffect(creepX[i], creepY[i]);
                            } else if (creepKind[i] == 1 && creepX[i] > GameUtil.screenWidth + 15) {
                                creepAlive[i] = false;
                            }
                        }
                        // The phase advances by creepStep each tick, and projectY derives the
                        // drawn y from the fixed row, that phase and 6.
                        creepPhase[i] = GameUtil.normalizeAngle(creepPhase[i] + creepStep[i]);
                        creepDrawY[i] = GameUtil.projectY(creepY[i], creepPhase[i], 6);
                        creepSprites[i].moveToKeepingSeen(creepX[i], creepDrawY[i]);
                        break;
                    }
                    // Jump: decay = 48 - 10 * timer moves the creep up 38, 28, 18 and 8 at timers
                    // 1 to 4, then down 2, 12, 22 and so on. While it rises, a normal creep
                    // scrolls the view by a third of the rise: 12, 9, 6 and 2.
                    case 1: {
                        if (creepTimer[i] == 2) {
                            creepSprites[i].applyEffect(512);
                        }
                        // On every jump tick a normal creep tries to collect an item at its
                        // position.
                        if (creepKind[i] != 1 && tryCatchItem(creepFixedX[i] / 100, creepY[i], 15)) {
                            GameUtil.playSound(688, false);
                        }
                        int decay = 48 - creepTimer[i] * 10;
                        creepY[i] -= decay;
                        if (decay > 0 && creepKind[i] != 1) {
                            viewY += decay / 3;
                        } else {
                            if (creepY[i] + viewY < GameUtil.screenHeight && creepKind[i] != 1) viewY += decay / 3;
                            creepHit[i] = true;
                            tryHitCreep(i);
                        }
                        if (viewY < 0) viewY = 0;
                        // With the view near the ground (viewY under 30), a normal creep lands at
                        // y 288 and falls away. Once the view has scrolled, dropping past the
                        // screen height removes it and calls enterDefeat.
                        if (creepKind[i] != 1) {
                            if (viewY < 30) {
                                if (creepY[i] > 288) {
                                    creepY[i] = 288;
                                    setCreepState(i, 2);
                                    GameUtil.playSound(687, false);
                                    creepSprites[i].applyEffect(4096);
                                }
                            } else if (creepY[i] > GameUtil.screenHeight) {
                                creepAlive[i] = false;
                                GameUtil.playSound(687, false);
                                enterDefeat();
                                towers[currentTower].applyEffect(4096);
                            }
                            creepSprites[i].moveToKeepingSeen(creepX[i], creepY[i]);
                        } else if (creepY[i] > GameUtil.screenHeight) setCreepState(i, 2);
                        break;
                    }
                    // y changes by 3 - 2 * timer: up 1 at timer 1, then down 1, 3, 5 and so on. A
                    // normal creep resting at 288 calls enterDefeat after 5 ticks, and one leaving
                    // the screen calls it at once; the boss kind is just removed.
                    case 2:
                        creepY[i] -= 3 - creepTimer[i] * 2;
                        if (creepKind[i] == 1) {
                            if (creepY[i] > GameUtil.screenHeight) creepAlive[i] = false;
                        } else {
                            if (viewY < 30) {
                                if (creepY[i] > 288) creepY[i] = 288;
                                if (creepTimer[i] > 5) enterDefeat();
                            } else if (creepY[i] > GameUtil.screenHeight) {
                                creepAlive[i] = false;
                                enterDefeat();
                            }
                            creepSprites[i].moveToKeepingSeen(creepX[i], creepY[i]);
                        }
                        break;
                }
            }
        }
    }

    /**
     * diff = towerX - creepX. Within 6 pixels, aim is 1 with the larger scaleByMode factor and no
     * cursor shift. Otherwise aim is 2 when the creep is right of the tower and 0 when left: tower
     * 120 and creep 130 give diff -10, aim 2 and aimOffset 20, so the cursor moves 20 right.
     */
    private void computeAim(int creep) {
        int diff;
        if (Math.abs(diff = towerX[currentTower] - creepX[creep]) < 7) {
            towerAim[creep] = 1;
            points = GameScreen4.scaleByMode(points, 10);
            aimOffset = 0;
        } else {
            aimOffset = -diff * 2;
            if (diff < 0) towerAim[creep] = 2;
            else towerAim[creep] = 0;
            points = GameScreen4.scaleByMode(points, 5);
        }
    }

    private void tryHitCreep(int creep) {
        // Hit box: x strictly within 16 pixels of the top tower's x, and y strictly between 45
        // above and 80 below its y.
        if (creepX[creep] > towerX[currentTower] - 16 && creepX[creep] < towerX[currentTower] + 16 && creepY[creep] > towerY[currentTower] - 45 && creepY[creep] < towerY[currentTower] + 80) {
            // A boss-kind creep reaching the stack ends the run instead of stacking.
            if (creepKind[creep] == 1) {
                GameUtil.playSound(678, false);
                enterDefeat();
                towers[currentTower].applyEffect(8192);
            } else {
                computeAim(creep);
                int offset;
                // The new tower rests 25 pixels above the current tower when that tower's style is
                // 1, otherwise 22.
                if (towerStyle[currentTower] == 1) offset = 25;
                else offset = 22;
                // towers[towerCount] is the slot addTower is about to fill, so the effect lands on
                // the new tower's sprite.
                if (towerAim[creep] == 1) towers[towerCount].applyEffect(2);
                else towers[towerCount].applyEffect(8);
                creepY[creep] = towerY[currentTower] - offset;
                int flip = 0;
                if (creepFlip[creep]) flip = 1;
                // The creep's aim becomes the new tower's style and its walk direction its kind;
                // the delay is 3 plus GameUtil.random(3).
                addTower(creepX[creep], creepY[creep], towerAim[creep], flip, GameUtil.random(3) + 3);
                // addTower has already moved currentTower to the new slot, so the creep's seed,
                // and with it its sprite variant, carries over to the new tower.
                towerSeed[currentTower] = creepSeed[creep];
                // Only the cursor moves; the gauge width is unchanged, and an overshoot here calls
                // enterDefeat.
                moveCursor(0, aimOffset);
                creepAlive[creep] = false;
                // The progress bar jumps to the elapsed level ticks only when a creep lands.
                progress = levelTicks;
                removeFarEffects();
            }
        }
    }

    /**
     * Draw frames are built from the seed: creepSeed % spriteVariants * 8 + 11 selects a variant
     * block, and the state adds an offset within it.
     */
    private void drawCreeps() {
        bossActive = false;
        sheet.advanceFrame(0);
        sheet.advanceFrame(1);
        effectSheet.advanceFrame(1);
        for (int i = 0; i < 12; i++) {
            if (creepAlive[i]) {
                if (creepKind[i] == 0) {
                    switch (creepState[i]) {
                        case 0: {
                            if (!creepFlip[i]) {
                                sheet.drawFrameAt(GameUtil.graphics, 0, creepX[i] + 2, creepDrawY[i]);
                            } else {
                                sheet.drawFrameAt(GameUtil.graphics, 1, creepX[i], creepDrawY[i]);
                            }
                            // Example: seed 37 with 2 variants gives 37 % 2 = 1, so 8 + 11 + 1 =
                            // 20 when moving left and 19 when moving right.
                            int frame = creepSeed[i] % spriteVariants * 8 + 11 + (!creepFlip[i] ? 1 : 0);
                            creepSprites[0].backSprite.setPalette(GameSave.bonusLevel % 2);
                            creepSprites[0].backSprite.drawAnimatedAt(GameUtil.graphics, frame, (long) GameView.frameCounter, creepX[i], creepDrawY[i]);
                            // The extra 20-pixel lift needs seed % spriteVariants == 2, which
                            // occurs only with 3 variants.
                            showHit(creepX[i], creepDrawY[i] - 40 + (creepSeed[i] % spriteVariants == 2 ? -20 : 0));
                            break;
                        }
                        case 1: {
                            int base = creepSeed[i] % spriteVariants * 8 + 11 + 2;
                            creepSprites[0].backSprite.setPalette(GameSave.bonusLevel % 2);
                            // creepY is in world space after launch, so these states draw at the
                            // sprite target plus viewY.
                            creepSprites[0].backSprite.drawAnimatedAt(GameUtil.graphics, base, (long) creepTimer[i], creepSprites[i].targetX, creepSprites[i].targetY + viewY);
                            break;
                        }
                        case 2: {
                            int base = creepSeed[i] % spriteVariants * 8 + 11 + 6;
                            creepSprites[0].backSprite.setPalette(GameSave.bonusLevel % 2);
                            creepSprites[0].backSprite.drawAnimatedAt(GameUtil.graphics, base, (long) creepTimer[i], creepSprites[i].targetX, creepSprites[i].targetY + viewY);
                            break;
                        }
                    }
                    creepSprites[i].drawHitLabel(GameUtil.graphics, 0, 0);
                } else if (creepKind[i] == 1) {
                    bossActive = true;
                    switch (creepState[i]) {
                        case 0: {
                            if (!creepFlip[i]) effectSheet.drawFrameAt(GameUtil.graphics, 1, creepX[i] + 2, creepDrawY[i]);
                            else effectSheet.drawFlippedFrame(GameUtil.graphics, 1, creepX[i], creepDrawY[i], 1);
                            break;
                        }
                        case 1:
                        case 2: {
                            effectSheet.advanceFrame(2);
                            if (!creepFlip[i]) effectSheet.drawFrameAt(GameUtil.graphics, 2, creepX[i], creepY[i] + viewY);
                            else effectSheet.drawFlippedFrame(GameUtil.graphics, 2, creepX[i], creepY[i] + viewY, 1);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Used by spawnCreep to keep at most one boss-kind creep alive.
     */
    private boolean hasBossCreep() {
        for (int i = 0; i < 12; i++) {
            if (creepAlive[i] && creepKind[i] == 1) return true;
        }
        return false;
    }

    /**
     * Reuses the first dead slot; with all 12 alive no creep spawns.
     */
    private void spawnCreep(boolean flip, int speed) {
        int i = 0;
        while (i < 12) {
            if (creepAlive[i]) {
                i++;
                continue;
            }
            creepAlive[i] = true;
            creepSeed[i] = GameUtil.random(0, 100);
            creepSpeed[i] = speed + GameUtil.random(150);
            creepSprites[i].reset();
            creepSprites[i].setAnimation(1);
            // The boss kind needs the first spawn done, more than 3 towers, GameUtil.random(100)
            // at most 15 and no boss alive; any other outcome makes a normal creep and clears
            // firstWave.
            if (!firstWave && towerCount > 3 && GameUtil.random(100) <= 15 && !hasBossCreep()) {
                creepKind[i] = 1;
                effectSheet.setCell(2, false);
            } else {
                creepKind[i] = 0;
                firstWave = false;
            }
            if (!flip) {
                creepFlip[i] = false;
                // 25000 / 100 starts a leftward creep at x 250; -1000 / 100 starts a rightward one
                // at x -10.
                creepFixedX[i] = 25000;
                creepSprites[i].setAnimType(1);
            } else {
                creepFlip[i] = true;
                creepFixedX[i] = -1000;
                creepSprites[i].setAnimType(16);
            }
            // Column 5 of the current wave row is the chance of a speed bonus and column 6 the
            // bonus amount.
            if (GameUtil.chance(waveTable[currentWave][5])) creepSpeed[i] += waveTable[currentWave][6];
            // Animation 8 is chosen when the cursor is within 20 pixels of either gauge edge.
            if (cursorX < gaugeCenterX - gaugeHalfWidth + 20) creepSprites[i].setAnimation(8);
            if (cursorX > gaugeCenterX + gaugeHalfWidth - 20) creepSprites[i].setAnimation(8);
            creepY[i] = 255;
            creepLimit[i] = 255;
            creepHit[i] = false;
            creepTimer[i] = 0;
            creepState[i] = 0;
            // Power is drawn from smaller ranges once the stack reaches 5 and then 7 towers.
            if (towerCount < 5) creepPower[i] = GameUtil.random(3) + 1;
            else if (towerCount < 7) creepPower[i] = GameUtil.random(2) + 1;
            else creepPower[i] = GameUtil.random(2);
            creepX[i] = creepFixedX[i] / 100;
            creepPhase[i] = GameUtil.random(360);
            creepDrawY[i] = GameUtil.projectY(creepY[i], creepPhase[i], 6);
            // Bob step is 19 plus GameUtil.random(5).
            creepStep[i] = GameUtil.random(5) + 5 + 14;
            creepSprites[i].moveToKeepingSeen(creepX[i], creepDrawY[i]);
            return;
        }
    }

    int currentWave;
    int[] waveIndices;
    int waveCount;
    int waveIndex;
    int waveTick;
    int level;
    /**
     * Columns: level index (matched after loadLevel subtracts 1), wave length in ticks, spawn
     * interval, base speed, chance of rightward walk, chance of a speed bonus and bonus amount.
     * Each index 0 to 19 has four rows. Row 0 spawns at wave ticks 1, 23, 45, 67 and 89, then ends
     * after tick 109.
     */
    int[][] waveTable = new int[][]{
            {0, 109, 22, 420, 50, 0, 100},
            {0, 109, 22, 420, 50, 0, 100},
            {0, 99, 20, 310, 50, 20, 100},
            {0, 119, 20, 310, 50, 20, 100},
            {1, 119, 15, 320, 50, 0, 120},
            {1, 149, 15, 320, 50, 0, 120},
            {1, 146, 21, 400, 50, 30, 120},
            {1, 146, 21, 430, 50, 30, 120},
            {2, 167, 21, 470, 50, 32, 150},
            {2, 167, 21, 470, 50, 32, 150},
            {2, 167, 21, 470, 50, 32, 150},
            {2, 188, 21, 470, 50, 32, 150},
            {3, 181, 14, 330, 50, 0, 180},
            {3, 181, 14, 330, 40, 0, 180},
            {3, 199, 20, 450, 60, 33, 180},
            {3, 199, 20, 500, 50, 33, 180},
            {4, 199, 20, 530, 50, 35, 210},
            {4, 199, 20, 530, 40, 35, 210},
            {4, 199, 20, 530, 60, 35, 210},
            {4, 219, 20, 530, 50, 35, 210},
            {5, 195, 14, 330, 50, 0, 180},
            {5, 195, 14, 330, 50, 0, 180},
            {5, 208, 19, 480, 50, 35, 180},
            {5, 208, 19, 550, 50, 35, 180},
            {6, 189, 19, 580, 50, 37, 190},
            {6, 208, 19, 580, 50, 37, 190},
            {6, 208, 19, 580, 50, 37, 190},
            {6, 208, 19, 580, 50, 37, 190},
            {7, 181, 13, 400, 50, 10, 200},
            {7, 194, 13, 400, 50, 10, 200},
            {7, 208, 19, 500, 50, 37, 200},
            {7, 208, 19, 610, 50, 37, 200},
            {8, 197, 18, 650, 50, 37, 210},
            {8, 215, 18, 650, 50, 37, 210},
            {8, 215, 18, 650, 50, 37, 210},
            {8, 197, 18, 650, 50, 37, 210},
            {9, 197, 18, 680, 50, 39, 230},
            {9, 215, 18, 680, 50, 39, 230},
            {9, 215, 18, 680, 50, 39, 230},
            {9, 197, 18, 680, 50, 39, 230},
            {10, 203, 17, 700, 50, 39, 230},
            {10, 203, 17, 700, 50, 39, 230},
            {10, 203, 17, 700, 50, 39, 230},
            {10, 203, 17, 700, 50, 39, 230},
            {11, 203, 17, 730, 50, 39, 240},
            {11, 203, 17, 730, 50, 39, 240},
            {11, 203, 17, 730, 50, 39, 240},
            {11, 203, 17, 730, 50, 39, 240},
            {12, 191, 12, 450, 50, 20, 240},
            {12, 191, 12, 450, 50, 20, 240},
            {12, 207, 16, 600, 50, 40, 240},
            {12, 207, 16, 750, 50, 40, 240},
            {13, 191, 16, 780, 50, 40, 250},
            {13, 207, 16, 780, 50, 40, 250},
            {13, 207, 16, 780, 50, 40, 250},
            {13, 207, 16, 780, 50, 40, 250},
            {14, 194, 15, 800, 50, 42, 250},
            {14, 209, 15, 800, 50, 42, 250},
            {14, 209, 15, 800, 50, 42, 250},
            {14, 209, 15, 800, 50, 42, 250},
            {15, 194, 15, 820, 50, 42, 250},
            {15, 209, 15, 820, 50, 42, 250},
            {15, 209, 15, 820, 50, 42, 250},
            {15, 209, 15, 820, 50, 42, 250},
            {16, 194, 15, 840, 50, 42, 260},
            {16, 209, 15, 840, 40, 42, 260},
            {16, 209, 15, 840, 60, 42, 260},
            {16, 209, 15, 840, 50, 42, 260},
            {17, 195, 14, 850, 50, 44, 260},
            {17, 209, 14, 850, 40, 44, 260},
            {17, 209, 14, 850, 60, 44, 260},
            {17, 209, 14, 850, 50, 44, 260},
            {18, 220, 13, 870, 50, 46, 300},
            {18, 220, 13, 870, 50, 46, 300},
            {18, 220, 13, 870, 50, 46, 300},
            {18, 220, 13, 870, 50, 46, 300},
            {19, 227, 12, 900, 50, 48, 300},
            {19, 227, 12, 900, 50, 48, 300},
            {19, 227, 12, 900, 60, 48, 300},
            {19, 227, 12, 900, 50, 48, 300}};
    int[] frameIds = new int[]{263, 264, 265, 266};
    FrameLoader map;
    /**
     * Running offset added to map item positions; setState(1000) starts it at 264, and each loaded
     * frame group advances it.
     */
    int mapOffset;

    // First and last entries are fixed; the ones between are random distinct picks from source.
    private static int[] buildWavePath(int[] source, int count, int first, int last) {
        // Example: level 1 yields rows 0 to 3, so the path becomes 0, then 1 or 2, then 3.
        int length = source.length;
        if (count > length) count = length;
        int[] path = new int[count];
        for (int i = 0; i < count; i++) path[i] = -1;
        path[0] = first;
        path[count - 1] = last;
        int filled = 1;
        do {
            int mismatches = 0;
            int pick = GameUtil.random(length);
            for (int k = 0; k < count; k++) if (path[k] != source[pick]) mismatches++;
            // A pick is accepted only if it matches no entry, including the fixed ends and the -1
            // placeholders, so the middle entries are distinct from each other and from the ends.
            if (mismatches == count) {
                path[filled] = source[pick];
                filled++;
            }
        } while (filled != count - 1);
        return path;
    }

    private void initMap() {
        map = new FrameLoader();
        map.sequenceCount = 0;
        map.seq1 = frameIds;
    }

    /**
     * Spawns every kind 1 frame of the loaded sequence as an item, shifting its srcX by mapOffset,
     * then advances mapOffset by the group's frame rate plus sequenceCount so the next load
     * follows on.
     */
    private void spawnMapItems(int seq) {
        map.loadSequence(seq);
        for (int i = 0; i < map.frames.length; i++) {
            for (int j = 0; j < map.frames[i].length; j++)
                if (map.frames[i][j].kind == 1) spawnItem(map.frames[i][j].duration, map.frames[i][j].srcX + mapOffset, 0);
            mapOffset += map.frameRates[i] + map.sequenceCount;
        }
    }

    private void scrollMap() {
        // Loads sequence 0 again whenever viewY exceeds -mapOffset - 100.
        if (viewY > -mapOffset - 100) spawnMapItems(0);
    }

    /**
     * During defeat, towers are drawn only for the first 16 ticks, with the falling frame (+6, as
     * for falling creeps). Otherwise each tower draws body frame +3 plus its angle, then an
     * overlay from a second block at 107 + 6 per variant + 3, anchored with 20.
     */
    private void drawTowers(Graphics graphics) {
        if (2 == phase) {
            if (phaseTimer < 16) {
                for (int i = 0; i < towerCount; i++) {
                    towers[0].backSprite.setPalette(GameSave.bonusLevel % 2);
                    towers[i].moveWithAngle(towerStyle[i], towerX[i], towerY[i] + viewY - 8);
                    int frame = towerSeed[i] % spriteVariants * 8 + 11 + 6;
                    towers[i].backSprite.drawAnimatedAt(graphics, frame, (long) GameView.frameCounter, towers[i].targetX, towers[i].targetY);
                }
            }
            return;
        }
        if (phaseTimer < 14) {
            for (int i = 0; i < towerCount; i++) {
                towers[i].moveWithAngle(towerStyle[i], towerX[i], towerY[i] + viewY - 8);
                towers[0].backSprite.setPalette(GameSave.bonusLevel % 2);
                int frame = towerSeed[i] % spriteVariants * 8 + 11 + 3;
                towers[i].backSprite.drawAnimatedAt(graphics, frame + towers[i].angle, (long) GameView.frameCounter, towers[i].targetX, towers[i].targetY);
            }
            if (2 != phase) {
                for (int i = 0; i < towerCount; i++) {
                    int frame = towerSeed[i] % spriteVariants * 6 + 107;
                    frame += 3;
                    towers[0].backSprite.setPalette(GameSave.bonusLevel % 2);
                    towers[i].backSprite.drawWithAnchor(graphics, frame + towers[i].angle, towers[i].targetX, towers[i].targetY, 20);
                    // The two boss markers sit beside the top tower and show on 7 of every 10
                    // frames (frameCounter % 10 above 2).
                    if (GameView.frameCounter % 10 > 2 && bossActive && i == towerCount - 1) {
                        towers[0].backSprite.drawAnimated(graphics, 37, GameView.frameCounter, towers[towerCount - 1].targetX + 50, towers[towerCount - 1].targetY - 30, 0);
                        towers[0].backSprite.drawAnimated(graphics, 38, GameView.frameCounter, towers[towerCount - 1].targetX - 30, towers[towerCount - 1].targetY - 30, 0);
                    }
                    towers[i].drawHitLabel(graphics, 0, 0);
                }
            }
        } else {
            for (int i = 0; i < towerCount; i++) {
                towers[i].moveToKeepingSeen(towerX[i], towerY[i] + viewY);
                int frame = towerSeed[i] % spriteVariants * 8 + 11;
                frame += 3;
                towers[0].backSprite.setPalette(GameSave.bonusLevel % 2);
                towers[i].backSprite.drawAnimatedAt(graphics, frame + towers[i].angle, (long) GameView.frameCounter, towers[i].targetX, towers[i].targetY);
            }
        }
    }

    private void updatePhase() {
        switch (phase) {
            case 0: {
                // Frees the slots of towers that sit more than 70 pixels below the screen bottom.
                for (int i = 0; i < 15; i++) if (slotActive[i] && towerY[i] + viewY > GameUtil.screenHeight + 70) slotActive[i] = false;
                // Scrolls the view 10 pixels per tick while the top tower's screen y is above 185.
                if (towerY[currentTower] + viewY < 185) {
                    GameUtil.log("tower viewY process ----------------------------");
                    viewY += 10;
                    int overshoot = 0;
                    if (towerY[currentTower] + viewY > 265) overshoot = towerY[currentTower] + viewY - 265;
                    viewY -= overshoot;
                    if (viewY < 0) viewY = 0;
                }
                // All slots used: pack the remaining active towers to the front.
                if (currentTower == 14) {
                    towerCount = 0;
                    for (int i = 0; i < 15; i++) {
                        // addTower writes at towerCount, which never passes i, so no active slot
                        // is overwritten before it is read; the seed copy follows addTower because
                        // currentTower now names the packed slot.
                        if (slotActive[i]) {
                            addTower(towerX[i], towerY[i], towerStyle[i], towerKind[i], towerDelay[i]);
                            towerSeed[currentTower] = towerSeed[i];
                        }
                    }
                }
                break;
            }
            case 2: {
                // Until GameScreen4.hasElapsed(5000) reports true, the level restarts through
                // resumeGame with the retry blink, and phaseTimer does not advance.
                if (!GameScreen4.hasElapsed(5000)) {
                    setRetryBlink();
                    resumeGame();
                    return;
                } else phaseTimer++;
                // Timeline: ticks 1 to 4 scroll 2 pixels in Screen.scrollDirection, ticks 5 to 9
                // scroll 5, ticks 10 to 29 drop the towers, and tick 30 moves to state 1002.
                if (phaseTimer < 5) {
                    if (Screen.scrollDirection == 0) viewY += 2;
                    else viewY -= 2;
                    if (viewY < 0) viewY = 0;
                } else if (phaseTimer < 10) {
                    if (Screen.scrollDirection == 0) viewY += 5;
                    else viewY -= 5;
                    if (viewY < 0) viewY = 0;
                } else if (phaseTimer < 30) {
                    fallStep++;
                    for (int i = 0; i < towerCount; i++) {
                        towerX[i] += towerSpeed[i];
                        // Higher towers fall faster: at fallStep 3, tower 0 moves 3 pixels and
                        // tower 4 moves 11.
                        towerY[i] += i * 2 + fallStep;
                        if (viewY < 27 && towerY[i] > 288) towerY[i] = 288;
                        // Each tower is counted once on reaching the screen bottom. Every second
                        // one (goalCount 2, 4, ...) records a goal with an upward speed of 5 to 9,
                        // up to maxGoals entries.
                        if (towerY[i] + viewY >= GameUtil.screenHeight && !reachedFlags[i]) {
                            reachedFlags[i] = true;
                            goalCount++;
                            if (goalIndex < maxGoals && goalCount % 2 == 0) {
                                goalHit[goalIndex] = true;
                                goalX[goalIndex] = towerX[i];
                                goalY[goalIndex] = towerY[i];
                                goalVel[goalIndex] = (GameUtil.random(5) + 5) * -1;
                                goalIndex++;
                            }
                        }
                    }
                } else {
                    setState(1002);
                }
            }
        }
    }

    /**
     * levelTicks also feeds the progress bar. After a wave's length passes, the next row comes
     * from the wave path, and finishing the last row moves to state 1005.
     */
    private void advanceWave() {
        waveTick++;
        levelTicks++;
        if (waveTick % waveTable[currentWave][2] == 1) spawnCreep(GameUtil.chance(waveTable[currentWave][4]), waveTable[currentWave][3]);
        if (waveTick > waveTable[currentWave][1]) {
            waveTick = 0;
            waveIndex++;
            if (waveIndex < waveCount) currentWave = waveIndices[waveIndex];
            if (waveIndex == waveCount) setState(1005);
        }
    }

    private void spawnFirstTower() {
        towerCount = 0;
        // The first tower is centred at world y 265 with style 1 and a random kind.
        addTower(GameUtil.centerX, 265, 1, GameUtil.random(2), 3);
        phaseTimer = 0;
    }

    /**
     * towerCount must be below 15 here, since every tower array has 15 slots.
     */
    private void addTower(int x, int y, int style, int kind, int delay) {
        slotActive[towerCount] = true;
        towerX[towerCount] = x;
        towerY[towerCount] = y;
        towerStyle[towerCount] = style;
        towerKind[towerCount] = kind;
        towerDelay[towerCount] = delay;
        if (kind == 0) towers[towerCount].setAnimType(1);
        else towers[towerCount].setAnimType(16);
        currentTower = towerCount;
        towerCount++;
    }

    /**
     * The towers sprites must already exist; loading step 3 creates them.
     */
    private void initTowers() {
        phase = 0;
        slotActive = new boolean[15];
        towerX = new int[15];
        towerSeed = new int[15];
        towerY = new int[15];
        towerKind = new int[15];
        towerStyle = new int[15];
        towerDelay = new int[15];
        towerSpeed = new int[15];
        for (int i = 0; i < 15; i++) towers[i].setAnimation(32);
    }

    /**
     * Ignored during the game-over state, when Settings.invincible is set, or when defeat is
     * already running, so repeated calls in one tick do nothing.
     */
    private void enterDefeat() {
        if (1009 == state) return;
        if (Settings.invincible) return;
        if (phase == 2) return;
        phaseTimer = 0;
        fallStep = 0;
        phase = 2;
        for (int i = 0; i < towerCount; i++) {
            towerSpeed[i] = GameUtil.random(7) + 1;
            towers[i].setAnimation(8);
            towers[i].applyFlag(64, 1000);
        }
        // Goal arrays are allocated fresh on each defeat; reachedFlags has one flag per tower
        // sprite.
        reachedFlags = new boolean[towers.length];
        goalHit = new boolean[maxGoals];
        goalX = new int[maxGoals];
        goalY = new int[maxGoals];
        goalVel = new int[maxGoals];
        goalCount = 0;
        goalIndex = 0;
        for (int i = 0; i < goalHit.length; i++) {
            goalHit[i] = false;
            goalX[i] = 0;
            goalY[i] = 0;
        }
        // Every live creep drops into the falling state with an effect.
        for (int i = 0; i < 12; i++) {
            if (creepAlive[i]) {
                setCreepState(i, 2);
                spawnEffect(creepX[i], creepY[i]);
            }
        }
        GameUtil.playSound(680, false);
        GameUtil.playSound(709, false);
    }

    public GameScene4(boolean root) {
        this.root = root;
        setState(1007);
        firstWave = true;
        // Two variants while GameSave.bonusLevel is below 2, otherwise three.
        spriteVariants = (GameSave.bonusLevel < 2 ? 1 : 0) != 0 ? 2 : 3;
        // Starting at -2 gives two idle loading ticks before step 0.
        loadStep = -2;
    }

    final void setState(int state) {
        this.state = state;
        sceneTicks = 0;
        switch (this.state) {
            case 1000:
                GameScreen4.score = 0;
                tick = 0;
                // The order matters: loadLevel sets currentWave before spawnCreep reads waveTable,
                // initGauges sets cursorX and spawnFirstTower sets towerCount before spawnCreep
                // reads them, and initCreepArrays must come before the first spawn.
                initBoard(48, 16);
                initMap();
                mapOffset = 264;
                loadLevel(level);
                spawnMapItems(1);
                initGauges(80);
                initTowers();
                initEffectSlots();
                super.background.initScreen();
                spawnFirstTower();
                resetView();
                initCreepArrays();
                spawnCreep(true, 400);
                // The opening creep walks right but starts on screen at x 30 instead of -10.
                creepFixedX[0] = 3000;
                creepX[0] = creepFixedX[0] / 100;
                creepSprites[0].moveToKeepingSeen(creepX[0], creepDrawY[0]);
                // Clearing goalHit stops drawDefeatFade and moveGoals until the next defeat.
                goalHit = null;
                goalX = null;
                goalY = null;
                spawnCounter = 0;
                return;
            case 1001:
                GameUtil.playTrack(GameSave.nextScreen);
                return;
            case 1002:
                configure(creepSprites[0], points, GameScreen4.score);
                return;
            case 1005:
                currentLevel++;
                if (99 < currentLevel) currentLevel = 99;
                loadLevel(currentLevel);
                beginIntro();
                // Assigned directly, so the playTrack call in setState's 1001 case is not run.
                this.state = 1001;
                for (int i = 0; i < 12; i++) {
                    if (creepAlive[i]) {
                        if (creepKind[i] == 1) towers[currentTower].applyFlag(16, 20);
                        else towers[currentTower].applyFlag(16, 40);
                    }
                }
                // Narrows the gauge by 5 for the new level; if the cursor now lies outside it,
                // moveCursor calls enterDefeat.
                moveCursor(-5, 0);
                return;
            case 1008:
                GameUtil.playSound(709, false);
                break;
            case 1009:
                spawnCounter = 0;
                GameUtil.playSound(711, false);
                return;
            default:
                break;
        }
    }

    final void startGame() {
        points = 0;
        bossActive = false;
        // In game mode 1 play starts at level 1; otherwise it starts at GameSave.difficulty.
        if (1 == GameSave.gameMode) level = 1;
        else level = GameSave.difficulty;
        setState(1000);
        GameUtil.setSoftKeys(1, 4);
    }

    final void resumeGame() {
        level = currentLevel;
        setState(1000);
        initReady();
    }

    final void handleInput() {
        switch (state) {
            case 1001:
                // Any of the four listed key codes launches the nearest walking creep.
                if (!((GameUtil.keyCode != 53 && GameUtil.keyCode != -5 && GameUtil.keyCode != -1 && GameUtil.keyCode != 50))) {
                    markVisible();
                    autoTarget();
                }
                break;
            case 1007:
                startWhenLoaded(loadStep, 9);
                return;
        }
    }

    final void startAtLevel(int level) {
        // Levels above 20 are capped here; loadLevel also maps levels above 20 onto the last three
        // level indices.
        if (level > 20) level = 20;
        this.level = level;
        setState(1000);
        initReady();
    }

    final void handleEvent(int ignored) {
        effectSheet = null;
    }

    // Bubble sort on values, moving the matching indices along.
    private static void sortPairs(int[] values, int[] indices) {
        int n = values.length - 1;
        int limit = n;
        // Each pass bubbles the largest remaining value to the end, so limit shrinks by one; the
        // strict comparison keeps equal values in their original order.
        for (int pass = 0; pass < n; pass++) {
            for (int k = 0; k < limit; k++) {
                if (values[k] > values[k + 1]) {
                    int tv = values[k];
                    values[k] = values[k + 1];
                    values[k + 1] = tv;
                    int ti = indices[k];
                    indices[k] = indices[k + 1];
                    indices[k + 1] = ti;
                }
            }
            limit--;
        }
    }

    final void update() {
        sceneTicks++;
        switch (state) {
            case 1001:
                // Reaching the score threshold ends play only in game mode 0.
                if (GameSave.reachedThreshold(GameScreen4.score) && GameSave.gameMode == 0) {
                    setState(1009);
                }
                ++tick;
                // No waves spawn during the first 24 ticks or while the defeat fall runs.
                if (tick > 24 && phase != 2) advanceWave();
                updateGauges();
                scrollMap();
                updatePhase();
                updateItems();
                removeOffBottom(viewY);
                // Cleared before updateCreeps repositions every creep sprite through
                // moveToKeepingSeen.
                AnimatedSprite.clearSeen();
                updateCreeps();
                ageEffects();
                moveGoals();
                break;
            case 1007:
                // Loading runs one step per frame.
                switch (loadStep) {
                    case 0:
                        sheet = new FrameDrawer(GameUtil.loadSprite(38, true));
                        sheet.setRange(0, 2, true);
                        break;
                    case 1:
                        effectSheet = new FrameDrawer(GameUtil.loadSprite(43, true));
                        effectSheet.setCell(1, true);
                        effectSheet.setCell(2, false);
                        break;
                    case 2:
                        creepSprites = new AnimatedSprite[12];
                        for (int i = 0; i < 12; i++) {
                            creepSprites[i] = new AnimatedSprite(GameUtil.graphics, GameSave.bonusLevel);
                            creepSprites[i].setVisible(false);
                        }
                        creepSprites[0].loadFrames(57);
                        for (int i = 1; i < 12; i++) creepSprites[i].copyFrom(creepSprites[0]);
                        break;
                    case 3:
                        towers = new AnimatedSprite[15];
                        for (int i = 0; i < 15; i++) {
                            towers[i] = new AnimatedSprite(GameUtil.graphics, GameSave.bonusLevel);
                            towers[i].copyFrom(creepSprites[0]);
                            towers[i].setVisible(false);
                        }
                        break;
                    case 4:
                        initPlay();
                        if (super.stageBadge == null) super.stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
                        if (super.stageCounter == null) super.stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
                        break;
                    case 5:
                        super.background = new ScreenHolder(GameUtil.graphics, 11);
                        break;
                    case 6:
                        GameUtil.reloadAssets();
                        break;
                    case 7:
                        // startGame runs the full setState(1000) set-up; the state is then forced
                        // back to 1007 so the loading screen continues through step 9.
                        startGame();
                        state = 1007;
                        break;
                    case 100:
                        state = 1000;
                        break;
                    default:
                        break;
                }
                if (loadStep < 9) {
                    loadStep++;
                    return;
                }
                break;
            case 1009:
                updateGauges();
                scrollMap();
                updatePhase();
                updateItems();
                AnimatedSprite.clearSeen();
                updateCreeps();
                ageEffects();
                // The game-over screen runs 60 ticks before the story advances.
                if (spawnCounter >= 60) {
                    GameSave.advanceStory(true);
                    return;
                } else spawnCounter++;
                break;
            default:
                break;
        }
    }

    private void moveGoals() {
        if (goalHit != null) {
            for (int i = 0; i < goalHit.length; i++) {
                if (goalHit[i]) goalY[i] += goalVel[i];
            }
        }
    }

    private void removeFarEffects() {
        // Clears every item whose screen y exceeds 370.
        for (int i = 0; i < itemCapacity; i++) if (itemY[i] + viewY > 370) itemAlive[i] = false;
    }

    private void resetView() {
        viewY = 0;
    }

    final void paint() {
        if (state == 1007) {
            drawProgress(loadStep, 9, GameSave.currentScreen);
            return;
        }
        // Draw order is background, items, towers, creeps, effects, gauge, defeat fade, then HUD;
        // creeps are drawn on even frames only while the retry blink runs.
        super.background.paintScreen(GameUtil.graphics, 0, viewY);
        drawItems(0, viewY);
        drawTowers(GameUtil.graphics);
        if (!isBlinkRetrying() || GameView.frameCounter % 2 == 0) drawCreeps();
        drawEffects();
        drawGauges();
        drawDefeatFade();
        paintVisible();
        paintHud(currentLevel, points);
        GameScreen4.drawProgressBar(progress, levelLength, 4, 28);
        panel.render(GameUtil.graphics, 0, -viewY + 50);
        if (state == 1009) paintGameOver();
    }

    /**
     * Uses spawnCounter, shared with the state 1009 count, as the fade step; the flash is drawn
     * only on its first paint after defeat.
     */
    private void drawDefeatFade() {
        if (goalHit != null) {
            GameUtil.drawFade(GameUtil.graphics, spawnCounter++);
            if (spawnCounter == 1) GameUtil.drawFlash(GameUtil.graphics);
        }
    }

    private void loadLevel(int levelNumber) {
        currentLevel = levelNumber;
        // Levels above 20 reuse one of the last three level indices at random, while currentLevel
        // keeps the real number.
        if (levelNumber > 20) levelNumber = 18 + GameUtil.random(3);
        levelNumber--;
        int[] matches = new int[10];
        for (int i = 0; i < 10; i++) matches[i] = -1;
        int count = 0;
        for (int i = 0; i < waveTable.length; i++) {
            if (levelNumber == waveTable[i][0]) {
                matches[count] = i;
                count++;
            }
        }
        waveIndices = new int[count];
        for (int j = 0; j < count; j++) waveIndices[j] = matches[j];
        // The wave path keeps the level's first and last rows plus one random middle row.
        waveIndices = buildWavePath(waveIndices, 3, waveIndices[0], waveIndices[count - 1]);
        levelLength = 0;
        progress = 0;
        levelTicks = 0;
        // Level length is the sum of the chosen rows' wave lengths: for level 1, 109 + (109 or 99)
        // + 119.
        for (int j = 0; j < waveIndices.length; j++) levelLength += waveTable[waveIndices[j]][1];
        waveIndex = 0;
        waveCount = waveIndices.length;
        waveTick = 0;
        currentWave = waveIndices[waveIndex];
    }
}
