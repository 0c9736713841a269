/*
 * Runs a catching minigame: throwers walk in from either side and toss objects that arc and
 * bounce, while the player runs left or right across a wrapping screen and one or two catchers at
 * ground level trail behind to catch them. update() drives a state machine (1007 loading, 1001
 * play, 1008 failing, 1009) that each tick advances level timers, player movement, catch tests,
 * catcher following, object physics and throwers. paint() draws the same states, and it also
 * counts down several overlay timers and applies bomb blast damage. Objects and throwers live in
 * parallel arrays of 20 and 5 slots, reused by taking the first inactive slot. Per-level numbers
 * come from the levelTable row chosen by setLevel.
 */
import javax.microedition.lcdui.Graphics;

final class GameScreen2 extends GameScreen4 {

    LoadingScreen2 hud;
    static final int groundY = GameUtil.screenHeight - 31;
    /**
     * Floor that objects bounce on: an object whose y reaches this value is clamped to it and sent
     * back up.
     */
    final int bottomY = groundY - 6;
    /**
     * Parallel arrays indexed by slot 0 to 19, replaced by allocEnemies on every state 1000.
     * enemyMove, enemyDrop, enemyVelocity, enemySpeed and enemyAccel are in hundredths of a pixel.
     * enemyX and enemyY are derived as the start point plus enemyMove/100 and enemyDrop/100.
     */
    int[] enemyX;
    int[] enemyY;
    /**
     * 0 while flying, 1 once the object breaks or explodes. In state 1, enemyTimer counts the
     * ticks until the slot is freed.
     */
    int[] enemyState;
    int[] enemySpeed;
    int[] enemyMove;
    int[] enemyAccel;
    int[] enemyVelocity;
    int[] enemyDrop;
    int[] enemyStartX;
    int[] enemyStartY;
    int[] enemyTimer;
    /**
     * Bounces left before the object breaks; drawEnemies also picks sprite rows from it.
     */
    int[] enemyLives;
    int[] enemySpawnTime;
    int[] enemyVariant;
    int[] enemyType;
    /**
     * Incremented on each spawn and reset only by allocEnemies. updateEnemies stops scanning once
     * it has visited this many flying slots.
     */
    int enemyCount;
    boolean[] enemyActive;
    boolean[] enemyRight;
    /**
     * False while the object is still going up after a throw or bounce, and set once its velocity
     * turns non-negative. updateEnemies runs bouncing and item pickup only while it is true.
     */
    boolean[] enemyRising;
    /**
     * Catcher draw positions, wrapped into 0 to 239 by scrollTo. mapX2 is the second catcher,
     * which is drawn and tested only below level 3.
     */
    int mapX;
    int mapX2;
    /**
     * mapX from the previous tick; drawBackdrop compares it with mapX to choose walking or
     * standing frames.
     */
    int prevMapX = 0;
    /**
     * Unwrapped catcher positions that trail the player. scrollDir is the flip value used when
     * drawing catchers: 1 after following rightwards, 0 after following leftwards.
     */
    int scrollX;
    int scrollX2;
    int scrollDir = 1;
    /**
     * Catcher effect: type 0 is plain walking and 1 shows a catch. effectFrame and effectTick
     * count ticks since setEffect, and effectSprite is the sprite frame of the caught object.
     */
    int effectType;
    int effectFrame;
    int effectTick;
    int effectSprite;
    /**
     * blinkState alternates between 0 and blinkLimit (-3) on each scrollTo call, which gives the
     * walking catchers a 3-pixel bob.
     */
    int blinkState = 0;
    int blinkCounter = 0;
    int blinkLimit = -3;
    /**
     * hitX and hitY are the player's on-screen position. worldX is the unwrapped position
     * scrollPos/100 that the catchers follow.
     */
    int hitX;
    int worldX;
    int hitY;
    int stepCount;
    /**
     * 1 moves right and 2 moves left. Mode 0 exists only inside setScrollMode, which switches
     * straight to 1.
     */
    int moveMode;
    /**
     * Player speed in hundredths of a pixel per tick. scrollVelocity changes by scrollAccel each
     * tick up to plus or minus scrollMax, and scrollPos accumulates it.
     */
    int scrollAccel;
    int scrollMax;
    int scrollPos;
    int scrollVelocity;
    /**
     * Ticks left of the power-up from a payload-5 item. While it is above 0, catching a bomb does
     * not fail, and paintCounter draws above the player.
     */
    int powerUpTimer;
    /**
     * Bounce count given to each thrown non-bomb object; every state 1000 sets it to 3.
     */
    int startLives;
    FrameDrawer spriteSheet;
    /**
     * levelIndex is the levelTable row in use, levelTick counts ticks within the level and times
     * the spawns, and startLevel is the level that state 1000 begins at.
     */
    int levelIndex;
    int levelTick;
    int startLevel;
    /**
     * Catch flash drawn at hitPos for 4 painted frames, counted by hitFlash.
     */
    boolean hitFlag = false;
    int[] hitPos = new int[2];
    int hitFlash = 0;
    /**
     * Animation index drawn at the player during state 1008: 28 after an object is lost, 27 after
     * a bomb hit.
     */
    int explosionFrame;
    /**
     * One row per level, indexed by level minus 1 in setLevel. Column 2 is the interval in ticks
     * between throwers, and columns 3 to 5 set the thrown object's gravity. Column 6 is the item
     * chance, column 7 the bomb chance and column 8 the bounces a bomb gets. Example: row 0 sends
     * a thrower every 50 ticks and ends the level after 342 ticks.
     */
    int[][] levelTable = {
        // index  duration  spawnInterval  baseAccel  bonusAccelChance  bonusAccel  coinChance  hazardChance  hazardLives
        {0,        342,   50,   50,   8,   35,   25,   16,            1},
        {1,        480,   47,   52,  10,   40,   32,   17,            1},
        {2,        594,   44,   54,  12,   45,   32,   18,            1},
        {3,        627,   41,   56,  15,   50,   34,   19,            1},
        {4,        717,   38,   58,  17,   55,   30,   22,            1},
        {5,        717,   36,   60,  19,   65,   29,   23,            1},
        {6,        711,   34,   63,  20,   70,   27,   23,            1},
        {7,        717,   32,   66,  20,   70,   27,   24,            1},
        {8,        717,   30,   69,  20,   70,   27,   25,            2},
        {9,        711,   29,   72,  22,   72,   30,   24,            2},
        {10,       711,   28,   75,  22,   72,   30,   24,            2},
        {11,       711,   27,   78,  22,   74,   30,   24,            2},
        {12,       699,   26,   81,  25,   74,   30,   24,            2},
        {13,       699,   25,   84,  25,   70,   30,   25,            2},
        {14,       699,   24,   87,  25,   75,   30,   25,            2},
        {15,       711,   23,   90,  27,   76,   30,   28,            3},
        {16,       717,   22,   93,  30,   80,   30,   28,            3},
        {17,       753,   21,   96,  33,   85,   30,   30,            3},
        {18,       855,   20,   99,  35,   90,   30,   33,            3},
        {19,       867,   20,  100,  38,  100,   30,   35,            3}
    };
    /**
     * currentLevel keeps the requested level even above 20, while the table row is clamped.
     * random(3) is taken to give 0 to 2, as the five-way switches on random(5) elsewhere rely on;
     * so level 25 uses the rows of level 18, 19 or 20, re-rolled on each call. The level must be
     * at least 1, because 0 would index row -1. All per-level counters reset.
     */
    private void setLevel(int level) {
        this.currentLevel = level;

        if (level > 20) {
            level = 18 + GameUtil.random(3);
        }

        // Converts the 1-based level to a row index: level 1 uses row 0, level 20 uses row 19.
        --level;
        levelLength = levelTable[level][1];
        progress = 0;
        levelTicks = 0;
        levelTick = 0;
        levelIndex = level;
    }

    // 적 스폰 주기 관리
    private void tickTimers() {
        ++levelTick;
        ++levelTicks;

        // With row 0's interval of 50, levelTick values 1, 51, 101 and so on each launch a
        // thrower, so the first arrives on the first tick of a level.
        if (levelTick % levelTable[levelIndex][2] == 1) {
            spawnThrower(false);
        }

        // Past the row's duration the level ends. State 1005 moves to the next level and returns
        // to 1001, and setLevel clears levelTick again.
        if (levelTick > levelTable[levelIndex][1]) {
            levelTick = 0;
            setState(1005);
        }
    }

    /**
     * Frames left of the shot animation started by catching type 43. It is static, so all
     * instances share it; each restart clears it.
     */
    public static int shotTimer = 0;

    long animTick = 0L;
    /**
     * boostTimer and shieldTimer count painted frames of two overlay animations drawn over the
     * player; paint decrements them.
     */
    int boostTimer;
    int shieldTimer;
    /**
     * Side the next thrower enters from. spawnThrower flips it on every spawn, so throwers
     * alternate between left and right.
     */
    boolean sideLeft;
    /**
     * Parallel arrays for 5 thrower slots, created by allocThrowers. throwerState is 0 walking in,
     * 1 throwing, 2 walking out. throwerKind 1 marks a bomb carrier and throwerCount is the throws
     * left. throwerTarget is the slot of the first object of a triple throw, or -1.
     */
    boolean[] throwerActive;
    boolean[] throwerFlip;
    int[] throwerX;
    int[] throwerY;
    int[] throwerState;
    int[] throwerPhase;
    int[] throwerKind;
    int[] throwerType;
    int[] throwerPayload;
    int[] throwerFrame;
    int[] throwerCount;
    int[] throwerTarget;
    /**
     * True while a bomb is in play. It blocks further bomb spawns until a bomb runs out of bounces
     * or state 1000 resets it.
     */
    boolean bossSpawned = false;
    // 빈 훅
    final void handleEvent(int value) {
    }
    /**
     * Sets state, then runs that state's entry actions. Some cases change state again, so callers
     * should read state afterwards rather than assume the value they passed.
     */
    final void setState(int state) {
        this.state = state;

        switch (this.state) {
            case 1000:
                LoadingScreen2.celebrateTimer = 0;
                LoadingScreen2.hitTimer = 0;
                GameUtil.setSoftKeys(1, 4);
                bossSpawned = false;
                score = 0;
                // Called both before and after setLevel; the second call sees the new
                // currentLevel, which decides whether the second catcher's position is set.
                resetScroll();
                setScrollMode(0);
                startLives = 3;
                // allocEnemies and allocThrowers replace every array, so nothing thrown in the
                // previous attempt survives a reset.
                setLevel(startLevel);
                allocEnemies();
                resetScroll();
                hud.reset();
                allocThrowers();
                spawnCounter = 0;
                shotTimer = 0;
                boostTimer = 0;
                shieldTimer = 0;
                break;
            case 1001:
                LoadingScreen2.celebrateTimer = 0;
                GameUtil.playTrack(GameSave.nextScreen);
                break;
            case 1002:
                configure(playerSprite, points, score);
                break;
            case 1003:
                break;
            case 1005:
                // The level caps at 99. setLevel then picks the row, and any level above 20 draws
                // a random row from the last three.
                currentLevel++;
                if (99 < currentLevel) {
                    currentLevel = 99;
                }

                setLevel(currentLevel);
                beginIntro();
                // Replaces state 1005 so that play continues at once in 1001.
                this.state = 1001;
                playerSprite.applyFlag(16, 40);
                break;
            case 1008:
                // When hasElapsed(5000) returns false, the failure turns at once into a level
                // restart, and restartLevel leaves state at 1000 instead of 1008.
                if (hasElapsed(5000)) {
                    GameUtil.playSound(709, false);
                } else {
                    setRetryBlink();
                    restartLevel();
                }
                break;
            // Falls through to default, which does nothing more.
            case 1009:
                spawnCounter = 0;
                GameUtil.playSound(711, false);
            default:
        }
    }


    /**
     * Mode 1 always starts at level 1 and other modes start at GameSave.difficulty. Points reset
     * here but not in state 1000, so they carry over restarts.
     */
    final void startGame() {
        points = 0;
        if (1 == GameSave.gameMode) {
            currentLevel = 1;
            startLevel = 1;
        } else {
            currentLevel = GameSave.difficulty;
            startLevel = currentLevel;
        }

        setState(1000);
        GameUtil.setSoftKeys(1, 4);
    }

    /**
     * Restarts at the level reached rather than the first level. initReady runs before the reset
     * here, but after it in startAtLevel.
     */
    final void restartLevel() {
        LoadingScreen2.celebrateTimer = 0;
        startLevel = currentLevel;
        initReady();
        setState(1000);
        shotTimer = 0;
        boostTimer = 0;
        shieldTimer = 0;
    }

    /**
     * Caps the level at 20, the last level with its own table row.
     */
    final void startAtLevel(int level) {
        if (level > 20) {
            level = 20;
        }

        startLevel = level;
        setState(1000);
        initReady();
    }


    // 실패 상태 전환
    private void enterFailState(int variant) {
        // Ignores repeat failures while already failing or in state 1009, so one loss is handled
        // only once.
        if (state == 1008 || state == 1009) {
            return;
        }

        if (Settings.invincible) {
            return;
        }

        playerSprite.applyFlag(2048, 10);
        setState(1008);
        // Leaves a running celebrateTimer alone instead of restarting it.
        if (LoadingScreen2.celebrateTimer <= 0) {
            LoadingScreen2.celebrateTimer = 11;
        }

        if (variant == 0) {
            explosionFrame = 28;
        } else {
            explosionFrame = 27;
        }
    }

    /**
     * Fills the first free slot of 20; if all are in use, the throw is dropped. Mode 1 copies
     * speed, gravity, current velocity and direction from the slot in throwerTarget[thrower]. The
     * later objects of a triple throw therefore follow the first one's path from the thrower's
     * spot, but each gets a random object type. Any other mode builds a fresh arc.
     */
    private void spawnEnemy(int spawnX, int spawnY, int type, int variant, int mode, int thrower) {
        int i = 0;

        while (true) {
            if (i < 20) {
                if (!enemyActive[i]) {
                    if (mode == 0) {
                        // No else follows: mode 0 records the new slot and then falls into the
                        // fresh-arc branch below.
                        throwerTarget[thrower] = i;
                    }
                    if (mode == 1) {
                        enemyX[i] = spawnX;
                        enemyY[i] = spawnY;
                        enemyState[i] = 0;
                        enemySpeed[i] = enemySpeed[throwerTarget[thrower]];
                        enemyMove[i] = 0;
                        enemyAccel[i] = enemyAccel[throwerTarget[thrower]];
                        enemyVelocity[i] = enemyVelocity[throwerTarget[thrower]];
                        enemyDrop[i] = 0;
                        enemyStartX[i] = spawnX;
                        enemyStartY[i] = spawnY;
                        enemyTimer[i] = 10;
                        enemyLives[i] = startLives;
                        enemySpawnTime[i] = GameUtil.screenHeight;
                        enemyActive[i] = true;
                        enemyRight[i] = enemyRight[throwerTarget[thrower]];
                        enemyRising[i] = enemyRising[throwerTarget[thrower]];
                        switch (GameUtil.random(5)) {
                            case 0:
                                enemyType[i] = 25;
                                break;
                            case 1:
                                enemyType[i] = 34;
                                break;
                            case 2:
                                enemyType[i] = 43;
                                break;
                            case 3:
                                enemyType[i] = 52;
                                break;
                            case 4:
                                enemyType[i] = 79;
                        }

                        enemyVariant[i] = GameUtil.random(5);
                        ++enemyCount;
                    } else {
                        // Upward speed grows with launch height. spawnY 117 from the upper lane
                        // gives spread 4 and a velocity of -200 to -999. spawnY 174 gives spread 7
                        // and a velocity of -200 to -1599.
                        int spread = spawnY / 20 - 1;
                        if (GameUtil.random(2) == 0) {
                            enemyRight[i] = true;
                        } else {
                            enemyRight[i] = false;
                        }

                        enemyRising[i] = false;
                        enemyVelocity[i] = -GameUtil.random(spread * 200) - 200;
                        enemyX[i] = spawnX;
                        enemyY[i] = spawnY;
                        enemyState[i] = 0;
                        enemySpeed[i] = GameUtil.random(500) + 200;
                        enemyMove[i] = 0;
                        enemyVariant[i] = variant;
                        // Gravity per tick is the row's base plus 0 to 49, plus the bonus column
                        // when chance() passes with the row's bonus chance. Row 0 gives 50 to 99,
                        // or 85 to 134 with the bonus.
                        enemyAccel[i] = GameUtil.random(50) + levelTable[levelIndex][3];
                        if (GameUtil.chance(levelTable[levelIndex][4])) {
                            enemyAccel[i] += levelTable[levelIndex][5];
                        }

                        enemyType[i] = type;
                        enemyDrop[i] = 0;
                        enemyStartX[i] = spawnX;
                        enemyStartY[i] = spawnY;
                        enemyTimer[i] = 10;
                        // Bombs take their bounce count from the level row; every other object
                        // gets startLives.
                        if (type == 6) {
                            enemyLives[i] = levelTable[levelIndex][8];
                        } else {
                            enemyLives[i] = startLives;
                        }

                        enemySpawnTime[i] = GameUtil.screenHeight;
                        enemyActive[i] = true;
                        ++enemyCount;
                    }
                    break;
                }

                ++i;
                continue;
            }
            break;
        }

    }

    /**
     * Starts in loading state 1007 with loadStep -2, so update spends two ticks before it runs
     * loading step 0.
     */
    public GameScreen2(boolean paused) {
        super.root = paused;
        this.setState(1007);
        this.loadStep = -2;
    }

    private void allocEnemies() {
        enemyX = new int[20];
        enemyY = new int[20];
        enemyState = new int[20];
        enemySpeed = new int[20];
        enemyMove = new int[20];
        enemyAccel = new int[20];
        enemyVelocity = new int[20];
        enemyDrop = new int[20];
        enemyStartX = new int[20];
        enemyStartY = new int[20];
        enemyTimer = new int[20];
        enemyLives = new int[20];
        enemySpawnTime = new int[20];
        enemyCount = 0;
        enemyActive = new boolean[20];
        enemyRight = new boolean[20];
        enemyRising = new boolean[20];
        enemyType = new int[20];
        enemyVariant = new int[20];
    }

    /**
     * Advances each flying object by one tick of fixed-point motion: gravity adds to velocity,
     * velocity adds to drop, and horizontal travel reflects off x 10 and x 230. A rising object
     * only moves; once it falls it bounces on bottomY and loses a life on each bounce. A broken
     * object waits 5 ticks before its slot is freed, and a broken catchable object counts as a
     * loss.
     */
    private void updateEnemies() {
        int i = 0;

        for (int n = 0; n < 20; ++n) {
            if (enemyActive[n]) {
                // Counted for every active slot: it animates the sprites while the object flies
                // and times the break or blast in state 1.
                ++enemyTimer[n];
                if (enemyState[n] == 0) {
                    enemyVelocity[n] += enemyAccel[n];
                    enemyDrop[n] += enemyVelocity[n];
                    if (enemyRising[n]) {
                        if (enemyRight[n]) {
                            enemyMove[n] += enemySpeed[n];
                            // Example: start x 100 and enemyMove 4500 give x 145. At a wall the
                            // move total is rewritten so x stays at the wall and the direction
                            // reverses without a jump.
                            enemyX[n] = enemyStartX[n] + enemyMove[n] / 100;
                            if (enemyX[n] >= 230) {
                                enemyX[n] = 230;
                                enemyMove[n] = (230 - enemyStartX[n]) * 100;
                                enemyRight[n] = false;
                            }
                        } else {
                            enemyMove[n] -= enemySpeed[n];
                            enemyX[n] = enemyStartX[n] + enemyMove[n] / 100;
                            if (enemyX[n] <= 10) {
                                enemyX[n] = 10;
                                enemyMove[n] = (10 - enemyStartX[n]) * 100;
                                enemyRight[n] = true;
                            }
                        }

                        enemyY[n] = enemyStartY[n] + enemyDrop[n] / 100;
                        switch (enemyType[n]) {
                            case 6:
                                // A bomb that touches the player within range 25 fails the round
                                // and starts its own blast.
                                if (state != 1008 && GameUtil.collides(enemyX[n], enemyY[n], hitX, hitY, 25)) {
                                    GameUtil.playSound(682, false);
                                    enterFailState(1);
                                    enemyState[n] = 1;
                                    enemyTimer[n] = 0;
                                }
                                break;
                            case 25:
                            case 34:
                            case 43:
                            case 52:
                            case 79:
                                if (enemyY[n] >= bottomY) {
                                    enemyY[n] = bottomY;
                                    enemyDrop[n] = (bottomY - enemyStartY[n]) * 100;
                                    enemyRising[n] = false;
                                    // A bounce reverses velocity and takes 260 off its size: an
                                    // object falling at 900 leaves at -640, so each bounce is
                                    // lower.
                                    enemyVelocity[n] = -enemyVelocity[n] + 260;
                                    enemyTimer[n] = 0;
                                    // Each bounce costs one life. At zero the object breaks, which
                                    // becomes a loss once its break ticks pass.
                                    --enemyLives[n];
                                    if (enemyLives[n] == 0) {
                                        if (state != 1008) {
                                            GameUtil.playSound(687, false);
                                        }

                                        enemyState[n] = 1;
                                        enemyTimer[n] = 0;
                                    } else {
                                        
                                        if (boostTimer <= 0) {
                                            boostTimer = 10;
                                        }

                                        GameUtil.playSound(677, false);
                                    }
                                }
                                break;
                            // Items do not bounce. Touching the player collects them through
                            // killEnemy, and falling below the screen frees their slot.
                            case 1000:
                                if (GameUtil.collides(enemyX[n], enemyY[n], hitX, hitY, 25)) {
                                    killEnemy(n);
                                } else if (enemyY[n] > GameUtil.screenHeight) {
                                    enemyActive[n] = false;
                                }
                        }
                    } else {
                        if (enemyRight[n]) {
                            enemyMove[n] += enemySpeed[n];
                            enemyX[n] = enemyStartX[n] + enemyMove[n] / 100;
                            if (enemyX[n] >= 230) {
                                enemyX[n] = 230;
                                enemyMove[n] = (230 - enemyStartX[n]) * 100;
                                enemyRight[n] = false;
                            }
                        } else {
                            enemyMove[n] -= enemySpeed[n];
                            enemyX[n] = enemyStartX[n] + enemyMove[n] / 100;
                            if (enemyX[n] <= 10) {
                                enemyX[n] = 10;
                                enemyMove[n] = (10 - enemyStartX[n]) * 100;
                                enemyRight[n] = true;
                            }
                        }

                        enemyY[n] = enemyStartY[n] + enemyDrop[n] / 100;

                        // Example: velocity -500 with gravity 60 reaches 40 after 9 ticks, and
                        // from then on the object counts as falling.
                        if (enemyVelocity[n] >= 0) {
                            enemyRising[n] = true;
                        }
                    }

                    // Runs in both phases, so a bomb hits the player on the way up as well as
                    // down. When the bomb runs out of bounces it explodes, and bossSpawned clears
                    // so another bomb may spawn.
                    if (enemyType[n] == 6) {
                        if (state != 1008 && GameUtil.collides(enemyX[n], enemyY[n], hitX, hitY, 25)) {
                            GameUtil.playSound(682, false);
                            enterFailState(1);
                            enemyState[n] = 1;
                            enemyTimer[n] = 0;
                        } else if (enemyY[n] >= bottomY) {
                            enemyY[n] = bottomY;
                            enemyDrop[n] = (bottomY - enemyStartY[n]) * 100;
                            enemyRising[n] = false;
                            enemyVelocity[n] = -enemyVelocity[n] + 260;
                            enemyTimer[n] = 0;
                            --enemyLives[n];
                            if (enemyLives[n] == 0) {
                                GameUtil.playSound(682, false);
                                enemyState[n] = 1;
                                enemyTimer[n] = 0;
                                bossSpawned = false;
                            }
                        }
                    }

                    // Counts the flying slots visited, so the scan ends early once enemyCount of
                    // them have been seen.
                    ++i;
                    if (i == enemyCount) {
                        return;
                    }
                } else if (enemyTimer[n] > 4) {
                    enemyActive[n] = false;
                    // A catchable object that broke on its last bounce is a loss; a collected item
                    // or an exploded bomb just disappears.
                    if (enemyType[n] == 25 || enemyType[n] == 34 || enemyType[n] == 43 || enemyType[n] == 52 || enemyType[n] == 79) {
                        enterFailState(0);
                        if (state != 1009) {
                            playerSprite.applyFlag(16384, 10);
                        }
                    }
                } else {
                    playerSprite.applyEffect(64);
                }
            }
        }

    }

    /**
     * Mode 0 places the player at screen centre on the ground, at rest, with acceleration 700 and
     * a cap of 1220, then recurses with mode 1 so the player starts moving right. Modes 1 and 2
     * only change direction and keep scrollVelocity, so a reversal first brakes. Example: moving
     * right at 1220, switching to mode 2 gives 520, -180, -880, then -1220.
     */
    private void setScrollMode(int mode) {
        stepCount = 0;
        this.moveMode = mode;
        if (this.moveMode == 0) {
            hitX = GameUtil.centerX;
            hitY = groundY - 8;
            mapX = hitX;
            scrollAccel = 700;
            scrollMax = 1220;
            scrollPos = hitX * 100;
            scrollVelocity = 0;
            setScrollMode(1);
            playerSprite.setAnimation(2);
            playerSprite.setAnimType(16);
            playerSprite.setShadowVisible(false);
            playerSprite.setVisible(true);
            playerSprite.moveTo(hitX, hitY);
            return;
        }

        playerSprite.setAnimation(2);
    }

    /**
     * Places the first catcher 30 pixels left of centre and, below level 3, the second one 42
     * pixels further left; scrollDir 1 draws them facing right.
     */
    private void resetScroll() {
        scrollX = GameUtil.centerX - 30;
        mapX = scrollX;
        scrollDir = 1;
        if (currentLevel < 3) {
            scrollX2 = GameUtil.centerX - 30 - 42;
            mapX2 = scrollX2;
        }
    }

    /**
     * Picks the caught object's sprite from its lives, the same way drawEnemies does: 1 life adds
     * 6, 2 lives add 3, and any other count uses the base frame. Example: type 34 with 1 life
     * shows frame 40.
     */
    private void setEffect(int effectType, int lives, int type) {
        this.effectType = effectType;
        effectFrame = 0;
        effectTick = 0;
        if (lives == 1) {
            effectSprite = type + 6;
            return;
        }

        if (lives == 2) {
            effectSprite = type + 3;
            return;
        }

        effectSprite = type;
    }

    // 플레이어와 낙하물 충돌 처리
    private void checkCatches() {
        // Tests each flying object against the catchers at groundY-4 with range 35. Catchable
        // types are scored and removed at once. Items with payload below 5 score through
        // killEnemy, and payload 5 starts a 120-tick power-up. A caught bomb breaks and fails the
        // round unless the power-up is running.
        for (int i = 0; i < 20; ++i) {
            // && binds tighter than ||, so the second catcher counts only below level 3.
            if (enemyActive[i] && enemyState[i] == 0 && (GameUtil.collides(mapX, groundY - 4, enemyX[i], enemyY[i], 35)
                    || GameUtil.collides(mapX2, groundY - 4, enemyX[i], enemyY[i], 35) && currentLevel < 3)) {
                if (enemyType[i] != 25 && enemyType[i] != 34 && enemyType[i] != 43 && enemyType[i] != 52 && enemyType[i] != 79) {
                    if (enemyType[i] == 1000) {
                        if (enemyVariant[i] < 5) {
                            killEnemy(i);
                        } else {
                            powerUpTimer = 120;
                            setFlashTimer();
                            GameUtil.playSound(681, false);
                            enemyState[i] = 1;
                            enemyTimer[i] = 0;
                        }
                    } else if (enemyType[i] == 6) {
                        GameUtil.playSound(682, false);
                        if (powerUpTimer == 0) {
                            enterFailState(1);
                        }

                        enemyState[i] = 1;
                        enemyTimer[i] = 0;
                    }
                } else {
                    enemyActive[i] = false;
                    setEffect(1, enemyLives[i], enemyType[i]);
                    // Points per catch rise every 5 levels: the value passed is 10 for levels 1 to
                    // 5, 20 for 6 to 10 and 30 for 11 to 15.
                    points = scaleByMode(points, 10 * ((currentLevel - 1) / 5 + 1));
                    // Records how far into the level the last catch came; in mode 1, paint shows
                    // it as the progress bar.
                    progress = levelTicks;
                    GameUtil.playSound(692, false);
                    playerSprite.applyFlag(32768, 15);
                    hitFlag = true;
                    hitPos[0] = enemyX[i];
                    hitPos[1] = enemyY[i];
                    hitFlash = 0;
                    // When no shield is showing and random(100) comes out below 30, the shield
                    // overlay starts for 11 frames.
                    if (shieldTimer <= 0 && GameUtil.random(100) < 30) {
                        shieldTimer = 11;
                    }

                    if (LoadingScreen2.hitTimer <= 0) {
                        LoadingScreen2.hitTimer = 12;
                    }

                    if (enemyType[i] == 43) {
                        shotTimer = 50;
                        GameUtil.playSound(694, false);
                    }

                    // score counts catches plus item combos; state 1001 passes it to
                    // GameSave.reachedThreshold.
                    score++;
                }
            }
        }
    }

    /**
     * Adds baseComboValue to score and starts the object's break. A value above 1 also shows a
     * popup with index value minus 2. Ignored while failing, so nothing scores after a loss.
     */
    private void killEnemy(int i) {
        if (state == 1008) {
            return;
        }

        int bonus = baseComboValue();
        score += bonus;
        if (bonus > 1) {
            panel.spawnPopup(bonus - 2, enemyX[i], enemyY[i]);
        }

        GameUtil.playSound(688, false);
        playerSprite.applyFlag(256, 15);
        enemyState[i] = 1;
        enemyTimer[i] = 0;
    }

    /**
     * Makes the catchers follow pos with 30 pixels of slack. Forward example: with scrollX 100,
     * pos 135 moves scrollX to 105 and the second catcher to 63. In reverse, the lead catcher
     * jumps past pos to the other side, with an extra 42 below level 3 so the second catcher stays
     * between them. Each call also ticks the catch effect and the bob, since every active state
     * calls it once per update.
     */
    private void scrollTo(int pos, boolean reverse) {
        if (!reverse) {
            if (pos > scrollX + 30) {
                scrollX = pos - 30;
                scrollX2 = pos - 30 - 42;
                scrollDir = 1;
            }
        } else if (pos < scrollX - 30 && currentLevel >= 3 || pos < scrollX - 30 - 42 && currentLevel < 3) {
            if (pos < scrollX - 30 && currentLevel >= 3) {
                scrollX = pos + 30;
            } else {
                scrollX = pos + 30 + 42;
            }

            scrollX2 = pos + 30;
            scrollDir = 0;
        }

        ++effectFrame;
        ++effectTick;
        // Saved before mapX changes, so drawBackdrop can tell whether the catcher moved this tick.
        prevMapX = mapX;
        ++blinkCounter;
        // Toggles on every call, so the bob alternates between 0 and -3.
        if (blinkCounter % 1 == 0) {
            if (blinkState == blinkLimit) {
                blinkState = 0;
            } else {
                blinkState = blinkLimit;
            }
        }

        // Adding 2400000 keeps the operand positive, so % yields 0 to 239 even for negative
        // positions down to -2400000.
        mapX = (scrollX + 2400000) % 240;
        mapX2 = (scrollX2 + 2400000) % 240;
        // The catch effect ends after 8 ticks and returns to plain walking; setEffect also
        // restarts effectFrame.
        if (effectFrame > 8) {
            setEffect(0, 0, 6);
        }
    }

    /**
     * Accelerates the player in the current direction and wraps the position across the screen
     * width. From rest moving right, velocity goes 700 then 1220, so the player moves 7 and then
     * 12 pixels per tick.
     */
    private void moveScroll() {
        ++stepCount;
        switch (moveMode) {
            case 1:
                scrollVelocity += scrollAccel;
                if (scrollVelocity > scrollMax) {
                    scrollVelocity = scrollMax;
                }

                scrollPos += scrollVelocity;
                worldX = scrollPos / 100;
                // Java % keeps the sign of worldX, so negative positions are shifted up: worldX -5
                // with width 240 gives hitX 235.
                if (worldX < 0) {
                    hitX = worldX % GameUtil.screenWidth + GameUtil.screenWidth;
                } else {
                    hitX = worldX % GameUtil.screenWidth;
                }

                playerSprite.setAnimType(16);
                break;
            case 2:
                scrollVelocity -= scrollAccel;
                if (scrollVelocity < -scrollMax) {
                    scrollVelocity = -scrollMax;
                }

                scrollPos += scrollVelocity;
                worldX = scrollPos / 100;
                if (worldX < 0) {
                    hitX = worldX % GameUtil.screenWidth + GameUtil.screenWidth;
                } else {
                    hitX = worldX % GameUtil.screenWidth;
                }

                playerSprite.setAnimType(1);
        }

        playerSprite.moveTo(hitX, hitY);
    }

    /**
     * During loading, the fire key passes loadStep and the total of 9 to startWhenLoaded instead
     * of turning the player.
     */
    private void toggleScroll() {
        if (state == 1007) {
            startWhenLoaded(loadStep, 9);
            return;
        }

        if (moveMode == 1) {
            setScrollMode(2);
        } else {
            setScrollMode(1);
        }

    }


    // 키 입력 처리
    final void handleInput() {
        boolean consumed = false;

        // 52, 53 and 54 are the MIDP Canvas codes for keys 4, 5 and 6. Left and right act only
        // when they change direction, and fire reverses whichever way the player runs.
        switch (GameUtil.keyCode) {
            case -5:
            case 53:
                toggleScroll();
                if (state == 1001) {
                    consumed = true;
                }
                break;
            case -4:
            case 54:
                if (moveMode == 2) {
                    setScrollMode(1);
                    consumed = true;
                }
                break;
            case -3:
            case 52:
                if (moveMode == 1) {
                    setScrollMode(2);
                    consumed = true;
                }
        }

        // markVisible runs only when input changed something this frame; fire counts only in play
        // state 1001.
        if (consumed) {
            this.markVisible();
        }

    }

    /**
     * Each call is one tick. Play runs timers, movement, catches, catcher following, objects and
     * throwers in that order, so catches use the objects' positions from the previous tick.
     */
    final void update() {
        switch (this.state) {
            case 1001:
                // Reaching the score threshold in mode 0 switches to state 1009, but the rest of
                // this tick still runs.
                if (GameSave.reachedThreshold(score) && 0 == GameSave.gameMode) {
                    setState(1009);
                }

                tickTimers();
                moveScroll();
                checkCatches();
                // The catchers follow in reverse when the player runs left.
                if (moveMode == 2) {
                    scrollTo(worldX, true);
                } else {
                    scrollTo(worldX, false);
                }

                updateEnemies();
                updateThrowers();
                hudFrames.advanceFrame(0);
                if (powerUpTimer > 0) {
                    --powerUpTimer;
                }
                break;

            case 1007:
                // Loads one step per tick. Steps 2 and 8 do nothing, and counting stops at 9, the
                // total shown by drawProgress. Step 7 starts the game, which sets state 1000, then
                // puts state back to 1007 so loading finishes first.
                switch (loadStep) {
                    case 0:
                        playerSprite = new AnimatedSprite(GameUtil.graphics, GameSave.bonusLevel);
                        if (GameSave.bonusLevel != 0 && GameSave.bonusLevel != 1) {
                            playerSprite.frontSprite = new FrameDrawer(GameUtil.loadSprite(45, true));
                        } else {
                            playerSprite.frontSprite = new FrameDrawer(GameUtil.loadSprite(44, true));
                        }

                        if (GameSave.bonusLevel != 0 && GameSave.bonusLevel != 2) {
                            playerSprite.frontSprite.frames.buildImages(2, 0, -1, -1);
                            playerSprite.frontSprite.frames.buildImages(0, 0, -1, 2);
                        } else {
                            playerSprite.frontSprite.frames.buildImages(0, 0, -1, -1);
                        }

                        playerSprite.frontSprite.frames.clearPixelData();
                        playerSprite.frontSprite.setSpanStep(24, 0, 0, true);
                        break;
                    case 1:
                        if (super.stageBadge == null) {
                            super.stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
                        }

                        if (super.stageCounter == null) {
                            super.stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
                        }
                        break;
                    case 3:
                        spriteSheet = new FrameDrawer(GameUtil.loadSprite(41, true));
                        spriteSheet.setRange(0, 2, true);
                        break;
                    case 4:
                        initPlay();
                        break;
                    case 5:
                        hud = new LoadingScreen2();
                        break;
                    case 6:
                        GameUtil.reloadAssets();
                        break;
                    case 7:
                        startGame();
                        state = 1007;
                        break;
                    case 100:
                        state = 1000;
                }

                if (loadStep < 9) {
                    ++loadStep;
                }
                break;

            // While failing, the world keeps animating, but the player neither moves nor catches.
            // paint's fade advances spawnCounter, and once it passes 50, state 1002 shows the
            // result.
            case 1008:
                powerUpTimer = 0;
                if (moveMode == 2) {
                    scrollTo(worldX, true);
                } else {
                    scrollTo(worldX, false);
                }

                updateEnemies();
                updateThrowers();
                hudFrames.advanceFrame(0);
                playerSprite.tickEffects();
                if (spawnCounter > 50) {
                    setState(1002);
                }
                break;

            // spawnCounter counts ticks here. From 50 on, advanceStory(true) is called every tick,
            // and from 40 on, paint shows a fade.
            case 1009:
                powerUpTimer = 0;
                if (moveMode == 2) {
                    scrollTo(worldX, true);
                } else {
                    scrollTo(worldX, false);
                }

                updateEnemies();
                updateThrowers();
                hudFrames.advanceFrame(0);
                playerSprite.tickEffects();
                ++spawnCounter;
                if (spawnCounter >= 50) {
                    GameSave.advanceStory(true);
                }
                break;
        }

    }

    /**
     * Draws the frame for the current state. It also counts down boostTimer, shieldTimer and
     * shotTimer, advances spawnCounter in state 1008 and, through drawEnemies, applies bomb blast
     * damage, so these run at the paint rate.
     */
    final void paint() {
        ++this.animTick;
        if (state == 1007) {
            drawProgress(loadStep, 9, GameSave.currentScreen);
            return;
        }

        hud.paint(GameUtil.graphics, 0, 0);
        drawThrowers();

        if (state == 1008) {
            drawEnemies(GameUtil.graphics);
            // spawnCounter is passed before it increments. The flash shows only on the first fail
            // frame, once the value has become 1.
            GameUtil.drawFade(GameUtil.graphics, spawnCounter++);
            if (spawnCounter == 1) {
                GameUtil.drawFlash(GameUtil.graphics);
            }

            drawBackdrop(GameUtil.graphics);
            if (playerSprite.animState == 16) {
                playerSprite.frontSprite.drawAnimatedAt(GameUtil.graphics, explosionFrame, GameView.frameCounter, playerSprite.targetX, playerSprite.targetY);
            } else {
                playerSprite.frontSprite.drawAnimated(GameUtil.graphics, explosionFrame, GameView.frameCounter, playerSprite.targetX, playerSprite.targetY, 1);
            }

            playerSprite.drawHitLabel(GameUtil.graphics, 0, 0);
        } else if (spawnCounter >= 40) {
            drawEnemies(GameUtil.graphics);
            GameUtil.drawFade(GameUtil.graphics, spawnCounter++);
        } else if (state == 1001) {
            drawBackdrop(GameUtil.graphics);
            // While the retry blink runs, the player and its overlays show only on even frames.
            if (!isBlinkRetrying() || GameView.frameCounter % 2 == 0) {
                playerSprite.frontSprite.setPalette(0);
                if (powerUpTimer > 0) {
                    paintCounter(playerSprite.targetX + 5, playerSprite.targetY - 25);
                }

                if (boostTimer > 0) {
                    if (playerSprite.animState == 16) {
                        // Overlay frame 10 - boostTimer runs from 0 to 9 over 10 frames. The
                        // shield overlay likewise runs 0 to 10 and the shot 0 to 49.
                        playerSprite.frontSprite.drawAnimated(GameUtil.graphics, 30, 10 - boostTimer, playerSprite.targetX, playerSprite.targetY, 1);
                    } else {
                        playerSprite.frontSprite.drawAnimatedAt(GameUtil.graphics, 30, 10 - boostTimer, playerSprite.targetX, playerSprite.targetY);
                    }

                    --boostTimer;
                }

                if (shieldTimer > 0) {
                    playerSprite.frontSprite.drawAnimatedAt(GameUtil.graphics, 29, 11 - shieldTimer, playerSprite.targetX, playerSprite.targetY);
                    --shieldTimer;
                }

                if (shotTimer == 0) {
                    playerSprite.render(GameUtil.graphics, 0, 0);
                    playerSprite.frontSprite.advanceFrame(playerSprite.frameIndex);
                } else {
                    if (playerSprite.animState == 16) {
                        playerSprite.frontSprite.drawAnimatedAt(GameUtil.graphics, 33, 50 - shotTimer, playerSprite.targetX, playerSprite.targetY);
                    } else {
                        playerSprite.frontSprite.drawAnimatedAt(GameUtil.graphics, 32, 50 - shotTimer, playerSprite.targetX, playerSprite.targetY);
                    }

                    playerSprite.drawHitLabel(GameUtil.graphics, 0, 0);
                    --shotTimer;
                }

                paintFlash(playerSprite.targetX, playerSprite.targetY - 70);
                paintVisible();
            }

            if (playerSprite.animState == 16) {
                showHit(playerSprite.targetX + 10, playerSprite.targetY - 55);
            } else {
                showHit(playerSprite.targetX - 10, playerSprite.targetY - 55);
            }

            drawEnemies(GameUtil.graphics);
        } else if (state == 1009) {
            hud.model.drawAnimatedAt(GameUtil.graphics, 5, spawnCounter, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2);
            drawBackdrop(GameUtil.graphics);
            playerSprite.frontSprite.setPalette(0);
            if (playerSprite.animState == 16) {
                playerSprite.frontSprite.drawAnimated(GameUtil.graphics, 35, GameView.frameCounter, playerSprite.targetX, playerSprite.targetY, 1);
            } else {
                playerSprite.frontSprite.drawAnimatedAt(GameUtil.graphics, 35, GameView.frameCounter, playerSprite.targetX, playerSprite.targetY);
            }

            playerSprite.drawHitLabel(GameUtil.graphics, 0, 0);
            drawEnemies(GameUtil.graphics);
            paintGameOver();
        }

        paintHud(currentLevel, points);

        // Mode 1 shows progress as the tick of the last catch against the level length.
        if (1 == GameSave.gameMode) {
            drawProgressBar(progress, levelLength, 4, 28);
        }

        totalScore = points;
        panel.render(GameUtil.graphics, 0, 35);
        hud.paintAnimated(GameUtil.graphics, 0, 0);
    }

    /**
     * Draws three dashed vertical streaks above an object on its last bounce, in columns at x-4, x
     * and x+4, with the middle column raised 5. Each column has three 3-pixel dashes that climb 1
     * pixel per tick over a 10-tick cycle, and the middle dash sways -1, 0, 1.
     */
    private void drawDangerLines(Graphics graphics, int index, int tick) {
        int rise = tick % 10;
        int sway = tick % 3 - 1;
        int dx = -4;
        int dy = 0;
        graphics.setColor(4352);

        for(int line = 0; line < 3; ++line) {
            dy = line % 2 * -5;
            graphics.drawLine(dx + enemyX[index], dy + enemyY[index] - 8 - rise, dx + enemyX[index], dy + enemyY[index] - 10 - rise);
            graphics.drawLine(dx + enemyX[index] + sway, dy + enemyY[index] - 5 - rise, dx + enemyX[index] + sway, dy + enemyY[index] - 7 - rise);
            graphics.drawLine(dx + enemyX[index], dy + enemyY[index] - 2 - rise, dx + enemyX[index], dy + enemyY[index] - 4 - rise);
            dx += 4;
        }

    }

    /**
     * Draws the catchers at ground level. Plain walking uses frames 0/1 when heading left (mode 2)
     * or 2/3 when heading right, alternating every tick and bobbing by blinkState; frame 2 shows
     * when mapX did not change. A catch shows the caught object 16 pixels higher for the first 3
     * ticks, over animFrame(4, effectFrame).
     */
    private void drawBackdrop(Graphics graphics) {
        switch(effectType) {
            case 0:
                if (prevMapX != mapX) {
                    if (moveMode == 2) {
                        spriteSheet.drawFrame(graphics, effectFrame % 2, mapX, groundY - 8 + blinkState, scrollDir);
                        if (currentLevel < 3) {
                            spriteSheet.drawFrame(graphics, effectFrame % 2, mapX2, groundY - 8 + blinkState, scrollDir);
                        }
                    } else {
                        spriteSheet.drawFrame(graphics, effectFrame % 2 + 2, mapX, groundY - 8 + blinkState, scrollDir);
                        if (currentLevel < 3) {
                            spriteSheet.drawFrame(graphics, effectFrame % 2 + 2, mapX2, groundY - 8 + blinkState, scrollDir);
                        }
                    }
                } else {
                    spriteSheet.drawFrame(graphics, 2, mapX, groundY - 8, scrollDir);
                    if (currentLevel < 3) {
                        spriteSheet.drawFrame(graphics, 2, mapX2, groundY - 8, scrollDir);
                    }
                }
                break;
            case 1:
                if (effectFrame < 3) {
                    spriteSheet.drawFrame(graphics, effectSprite, mapX, groundY - 16, scrollDir);
                    if (currentLevel < 3) {
                        spriteSheet.drawFrame(graphics, effectSprite, mapX2, groundY - 16, scrollDir);
                    }
                }

                spriteSheet.drawFrame(graphics, GameUtil.animFrame(4, effectFrame), mapX, groundY - 8, scrollDir);
                if (currentLevel < 3) {
                    spriteSheet.drawFrame(graphics, GameUtil.animFrame(4, effectFrame), mapX2, groundY - 8, scrollDir);
                }
        }
    }

    /**
     * Flying catchables and bombs use 9 frames per type: the base for more than 2 lives, +3 for 2
     * lives and +6 for 1 life, each cycling 3 frames on enemyTimer. An exploding bomb draws its
     * blast and hurts the player within 12+radius or a catcher within 22+radius. Other broken
     * objects draw a burst or the break animation.
     */
    private void drawEnemies(Graphics graphics) {
        for(int i = 0; i < 20; ++i) {
            if (enemyActive[i]) {
                if (enemyState[i] == 0) {
                    if (enemyType[i] != 25 && enemyType[i] != 34 && enemyType[i] != 43 && enemyType[i] != 6 && enemyType[i] != 52 && enemyType[i] != 79) {
                        if (enemyType[i] == 1000) {
                            super.hudFrames.drawAnimatedAt(graphics, enemyVariant[i], animTick, enemyX[i], enemyY[i]);
                        }
                    } else if (enemyLives[i] > 2) {
                        spriteSheet.drawPlain(graphics, enemyType[i] + enemyTimer[i] % 3, enemyX[i], enemyY[i]);
                    } else if (enemyLives[i] == 2) {
                        spriteSheet.drawPlain(graphics, enemyType[i] + 3 + enemyTimer[i] % 3, enemyX[i], enemyY[i]);
                    } else {
                        spriteSheet.drawPlain(graphics, enemyType[i] + 6 + enemyTimer[i] % 3, enemyX[i], enemyY[i]);
                        if (enemyType[i] != 6) {
                            drawDangerLines(graphics, i, enemyTimer[i]);
                        }
                    }
                } else if (enemyType[i] != 25 && enemyType[i] != 34 && enemyType[i] != 43 && enemyType[i] != 52 && enemyType[i] != 79) {
                    if (enemyType[i] == 6) {
                        drawHitEffect(enemyX[i], enemyY[i], enemyTimer[i]);
                        int radius;
                        // Blast range follows hitRadius of the bomb's break timer: timer 2 gives
                        // radius 16, so the player is hit within 28. The test runs while painting,
                        // so damage depends on paint calls.
                        if ((radius = hitRadius(enemyTimer[i])) > 0 && (GameUtil.collides(enemyX[i], enemyY[i], hitX, hitY, 12 + radius) || GameUtil.collides(mapX, groundY - 4, enemyX[i], enemyY[i], 22 + radius) || GameUtil.collides(mapX2, groundY - 4, enemyX[i], enemyY[i], 22 + radius) && currentLevel < 3)) {
                            enterFailState(1);
                        }
                    } else {
                        drawBurst(enemyX[i], enemyY[i], enemyTimer[i]);
                    }
                } else {
                    drawCoinHit(enemyX[i], enemyY[i], enemyTimer[i]);
                }
            }
        }

        // The catch flash runs for 4 painted frames, then clears.
        if (hitFlag) {
            drawHitEffect(hitPos[0], hitPos[1], hitFlash);
            ++hitFlash;
            if (hitFlash >= 4) {
                hitFlag = false;
                hitFlash = 0;
            }
        }

    }

    private void allocThrowers() {
        throwerActive = new boolean[5];
        throwerFlip = new boolean[5];
        throwerX = new int[5];
        throwerY = new int[5];
        throwerState = new int[5];
        throwerPhase = new int[5];
        throwerKind = new int[5];
        throwerType = new int[5];
        throwerFrame = new int[5];
        throwerPayload = new int[5];
        throwerCount = new int[5];
        throwerTarget = new int[5];
    }

    /**
     * Takes the first free slot of 5; if none is free, nothing spawns. The entry side alternates
     * through sideLeft, and the lane y is 122 or 179. A normal thrower carries an item with the
     * column 6 chance, or else one of five object types, and throws 3 times when random(100) is
     * below 20. From level 3, with no bomb in play, a bomb chance roll recurses to spawn a bomb
     * carrier in the next free slot, which enters from the opposite side.
     */
    private void spawnThrower(boolean hazard) {
        int i = 0;

        while(true) {
            if (i < 5) {
                if (throwerActive[i]) {
                    ++i;
                    continue;
                }

                throwerActive[i] = true;
                if (!sideLeft) {
                    throwerX[i] = -20;
                    throwerFlip[i] = false;
                    sideLeft = true;
                } else if (sideLeft) {
                    throwerX[i] = GameUtil.screenWidth + 20;
                    throwerFlip[i] = true;
                    sideLeft = false;
                }

                throwerFrame[i] = 0;
                throwerY[i] = GameUtil.random(2) == 0 ? 122 : 179;
                throwerTarget[i] = -1;
                throwerState[i] = 0;
                throwerPhase[i] = 0;
                throwerCount[i] = 1;
                if (!hazard) {
                    throwerKind[i] = 0;
                    if (GameUtil.chance(levelTable[levelIndex][6])) {
                        throwerType[i] = 1000;
                        // Payload 5 is the power-up in checkCatches; lower values score through
                        // killEnemy.
                        throwerPayload[i] = GameUtil.random(6);
                    } else {
                        switch(GameUtil.random(5)) {
                            case 0:
                                throwerType[i] = 25;
                                break;
                            case 1:
                                throwerType[i] = 34;
                                break;
                            case 2:
                                throwerType[i] = 43;
                                break;
                            case 3:
                                throwerType[i] = 52;
                                break;
                            case 4:
                                throwerType[i] = 79;
                        }
                    }

                    if (GameUtil.random(100) < 20) {
                        throwerCount[i] = 3;
                    }

                    if (!bossSpawned && GameUtil.chance(levelTable[levelIndex][7]) && currentLevel >= 3) {
                        spawnThrower(true);
                    }
                } else {
                    bossSpawned = true;
                    throwerKind[i] = 1;
                    throwerType[i] = 6;
                }
            }

            return;
        }
    }

    /**
     * Restarts the phase counter on every state change.
     */
    private void setThrowerState(int index, int newState) {
        throwerPhase[index] = 0;
        throwerState[index] = newState;
    }

    /**
     * A thrower walks in at 10 pixels per tick, throws, then walks back out and frees its slot
     * past x 260 or x -20. jitter is re-rolled every tick, so the stopping point varies: 150 to
     * 189 from the right and 51 to 90 from the left. Normal throwers snap to the stopping point;
     * bomb carriers stop wherever they crossed it.
     */
    private void updateThrowers() {
        for(int i = 0; i < 5; ++i) {
            if (throwerActive[i]) {
                int jitter = GameUtil.random(40);
                switch(throwerState[i]) {
                    case 0:
                        if (throwerKind[i] == 0) {
                            if (throwerFlip[i]) {
                                throwerX[i] -= 10;
                                if (throwerX[i] < 150 + jitter) {
                                    throwerX[i] = 150 + jitter;
                                    setThrowerState(i, 1);
                                }
                            } else {
                                throwerX[i] += 10;
                                if (throwerX[i] > 90 - jitter) {
                                    throwerX[i] = 90 - jitter;
                                    setThrowerState(i, 1);
                                }
                            }
                        } else if (throwerKind[i] == 1) {
                            if (throwerFlip[i]) {
                                throwerX[i] -= 10;
                                if (throwerX[i] < 150 + jitter) {
                                    setThrowerState(i, 1);
                                }
                            } else {
                                throwerX[i] += 10;
                                if (throwerX[i] > 90 - jitter) {
                                    setThrowerState(i, 1);
                                }
                            }
                        }
                        break;
                    case 1:
                        // Throws when throwerFrame is 0. It counts up to 5 here, but drawThrowers
                        // resets it above 2, so with one paint per tick a triple throw releases
                        // every 3 ticks.
                        if (throwerFrame[i] == 0) {
                            if (throwerKind[i] == 0) {
                                // In a triple throw, the first throw uses mode 0 to record its
                                // slot, and the later ones at counts 2 and 1 use mode 1 to copy
                                // its path.
                                if (throwerCount[i] == 3) {
                                    spawnEnemy(throwerX[i], throwerY[i] - 5, throwerType[i], throwerPayload[i], 0, i);
                                } else if (throwerTarget[i] != -1) {
                                    spawnEnemy(throwerX[i], throwerY[i] - 5, throwerType[i], throwerPayload[i], 1, i);
                                } else {
                                    spawnEnemy(throwerX[i], throwerY[i] - 5, throwerType[i], throwerPayload[i], -1, i);
                                }
                            } else {
                                // Bomb carriers release their bomb 20 pixels ahead and 30 pixels
                                // higher.
                                spawnEnemy(throwerX[i] + 20, throwerY[i] - 30, throwerType[i], throwerPayload[i], -1, i);
                            }

                            --throwerCount[i];
                        }

                        ++throwerFrame[i];
                        if (throwerFrame[i] > 5) {
                            throwerFrame[i] = 0;
                        }

                        // Once all throws are made, the thrower turns round and walks out.
                        if (throwerCount[i] == 0) {
                            setThrowerState(i, 2);
                        }
                        break;
                    case 2:
                        if (throwerKind[i] == 0) {
                            if (throwerFlip[i]) {
                                throwerX[i] += 10;
                                if (throwerX[i] > 260) {
                                    throwerActive[i] = false;
                                }
                            } else {
                                throwerX[i] -= 10;
                                if (throwerX[i] < -20) {
                                    throwerActive[i] = false;
                                }
                            }
                        } else if (throwerKind[i] == 1) {
                            if (throwerFlip[i]) {
                                throwerX[i] += 10;
                                if (throwerX[i] > 260) {
                                    throwerActive[i] = false;
                                }
                            } else {
                                throwerX[i] -= 10;
                                if (throwerX[i] < -20) {
                                    throwerActive[i] = false;
                                }
                            }
                        }
                }
            }
        }

    }

    /**
     * flip is 1 whenever the thrower moves left, whether entering from the right or leaving
     * towards the left. Throwing frames add throwerFrame 0 to 2 to base 61 (65 for bomb carriers),
     * and walking uses the base frame. The carried object is drawn until the thrower starts
     * leaving.
     */
    private void drawThrowers() {
        for(int i = 0; i < 5; ++i) {
            if (throwerActive[i]) {
                if (throwerFrame[i] > 2) {
                    throwerFrame[i] = 0;
                }

                int flip = 0;
                if (throwerState[i] == 0 && throwerFlip[i] || throwerState[i] == 2 && !throwerFlip[i]) {
                    flip = 1;
                }

                int baseFrame = 61;
                if (throwerKind[i] == 1) {
                    baseFrame = 65;
                }

                if (throwerState[i] != 0 && throwerState[i] != 2) {
                    spriteSheet.drawFrame(GameUtil.graphics, baseFrame + throwerFrame[i], throwerX[i], throwerY[i], flip);
                } else {
                    spriteSheet.drawFrame(GameUtil.graphics, baseFrame, throwerX[i], throwerY[i], flip);
                }

                if (throwerState[i] != 2) {
                    switch(throwerType[i]) {
                        case 6:
                            if (flip == 0) {
                                // The bomb frame follows the row's bounce count, as in
                                // drawEnemies: 1 bounce gives frame 12, 2 give 9 and 3 give 6. The
                                // bomb is held 25 pixels ahead of the thrower.
                                spriteSheet.drawPlain(GameUtil.graphics, throwerType[i] + (3 - levelTable[levelIndex][8]) * 3, throwerX[i] + 25, throwerY[i] - 20);
                            } else {
                                spriteSheet.drawPlain(GameUtil.graphics, throwerType[i] + (3 - levelTable[levelIndex][8]) * 3, throwerX[i] - 25, throwerY[i] - 20);
                            }
                            break;
                        case 25:
                        case 34:
                        case 43:
                        case 52:
                            spriteSheet.drawPlain(GameUtil.graphics, throwerType[i], throwerX[i], throwerY[i] - 15);
                            break;
                        case 79:
                            spriteSheet.drawPlain(GameUtil.graphics, throwerType[i], throwerX[i], throwerY[i] - 15);
                            break;
                        case 1000:
                            super.hudFrames.drawAnimatedAt(GameUtil.graphics, throwerPayload[i], animTick, throwerX[i], throwerY[i] - 15);
                    }
                }
            }
        }

    }

    /** Bomb blast and catch flash: animation 0 of the object sheet. */
    private void drawHitEffect(int x, int y, int tick) {
        spriteSheet.drawAnimatedAt(GameUtil.graphics, 0, tick, x, y);
    }

    /** Object broken on its last bounce: animation 1 of the object sheet. */
    private void drawCoinHit(int x, int y, int tick) {
        spriteSheet.drawAnimatedAt(GameUtil.graphics, 1, tick, x, y);
    }

    /** Radius a bomb blast reaches on this tick; 0 once it no longer hurts. */
    private static int hitRadius(int tick) {
        // Tick 0 gives 0, so a blast first hurts on tick 1. Ticks 1 to 4 give 8, 16, 24 and 32; at
        // 5, updateEnemies has already freed the slot.
        return tick < 5 ? tick * 8 : 0;
    }
}
