/**
 * Runs one scrolling slingshot level. The player stands on a rotating enemy and launches on a key
 * press. The flight drains power, and any enemy passing close enough pulls the player into an
 * orbit that spirals down until the player lands on it, which moves the camera upward. Enemies
 * (60), missiles that circle an owner enemy (60), bullets (10) and trail splashes (3) live in
 * fixed-size parallel-array pools. Each pool has a spawn method that takes the first free slot,
 * plus its own update and draw passes. update() drives a state machine: 1007 staged loading, 1000
 * level setup, 1001 play, 1005 next level, 1008 failure, 1009 score threshold reached, 1002
 * hand-off to configure. In play it runs splashes, enemies, bullets, player and missiles in that
 * order, and paint() layers the same objects around the player by sprite angle, drawing each at
 * world position plus cameraX/cameraY.
 */
final class SlingshotScreen extends GameScreen4
{
    /**
     * Flight charge, set to 80 on every launch and capped at 80 by addCharge. Each free-flight
     * tick spends part of it, and once it is no longer positive the player drops out in phase 3.
     */
    int power;
    
    /**
     * Level to start from; restart(), retry() and startAtLevel() set it before setState(1000)
     * passes it to loadStage.
     */
    int stage;
    
    /**
     * Enemy pool of 60 slots held as parallel arrays indexed by slot; a slot counts only while
     * this flag is true, and spawnEnemy and spawnSwingingEnemy reuse the first false one.
     */
    boolean[] enemyActive;
    
    int[] enemyX;
    
    int[] enemyY;
    
    /**
     * Current rotation of each enemy in degrees, advanced by enemySpin every tick in moveEnemy and
     * set to the landing angle when the player lands on it.
     */
    int[] enemyAngle;
    
    /**
     * Hit radius from hitRadiusForClass (18, 13 or 9). A standing player sits at radius + 16 from
     * the centre, and a bullet grows out to radius + 30.
     */
    int[] enemyRadius;
    
    /**
     * Degrees added to enemyAngle per tick, with the sign giving the direction; the spawn values
     * 360 and 359 instead put the slot into marker states 2 and 3.
     */
    int[] enemySpin;
    
    /**
     * Mark crossings left before a marked enemy fires; moveEnemy decrements it and spawns the
     * bullet on the crossing that brings it to exactly zero.
     */
    int[] enemyShotCount;
    
    /**
     * Angle at which the player last landed on this enemy, or -1 before any landing; moveEnemy
     * checks each tick whether the rotation swept past it.
     */
    int[] enemyMarkAngle;
    
    /**
     * 0 is a normal enemy, 1 is set when its circling bullet times out and removes the enemy after
     * 60 ticks, and 2 and 3 are only drawn by drawEnemyMarkers and take part in nothing else.
     */
    int[] enemyState;
    
    /**
     * Ticks counted by updateEnemies for every active slot; setEnemyState resets it, and state 1
     * uses it for its delays and animation.
     */
    int[] enemyTimer;
    
    /**
     * True from landing until the next launch; only a marked enemy counts mark crossings in
     * moveEnemy.
     */
    boolean[] enemyMarked;
    
    /**
     * Swing data from spawnSwingingEnemy: direction 0 moves toward lower coordinates and 1 toward
     * higher, speed is pixels per tick (0 means no swing), range is the reach on either side of
     * enemySwingOrigin, and axis 0 swings along X while 1 swings along Y.
     */
    int[] enemySwingDir;
    
    int[] enemySwingSpeed;
    
    int[] enemySwingRange;
    
    int[] enemySwingAxis;
    
    int[] enemySwingOrigin;
    
    /**
     * Rotation sector shown for the enemy, random at spawn; for the enemy the player stands on it
     * follows the player sprite's angle.
     */
    int[] enemyFrame;
    
    /**
     * True once a flying player has been captured and is spiralling in; cleared on launch and when
     * the player drifts past the release distance.
     */
    boolean orbiting;
    
    int playerX;
    
    int playerY;
    
    /**
     * Player position at the start of the current tick, used for the capture angle and the camera
     * delta.
     */
    int prevX;
    
    int prevY;
    
    /**
     * Ticks since the last setPhase; capture needs more than two flying ticks, and phases 2 and 3
     * wait more than five ticks before failing the level.
     */
    int phaseTicks;
    
    // 0: standing on an enemy, 1: flying, 2: knocked off, 3: out of power or off screen
    int phase;
    
    /**
     * Angle from the enemy centre (or launch point) to the player; a launch flies along this angle
     * away from the launch point.
     */
    int playerAngle;
    
    /**
     * Degrees per tick the captured player circles its enemy, taken as twice the angular change
     * seen on the capture tick.
     */
    int orbitSpin;
    
    /**
     * Distance from the capturing enemy's centre, reduced every orbit tick until it reaches the
     * landing radius.
     */
    int orbitDistance;
    
    /**
     * Sprite frame for the direction opposite playerAngle, computed by computeTrajectory as
     * aimAngle / 12 + 1.
     */
    int aimFrame = 0;
    
    int aimSteps = 0;
    
    /**
     * aimFrame captured at launch; it picks the flight sprite angle and, once standing again, the
     * direction the player drifts around the enemy.
     */
    int launchFrame = 0;
    
    /**
     * Gate for the flight sprite-angle update; zeroed on launch and raised by 2 each time the
     * angle is set.
     */
    int spinDelay = 0;
    
    int aimAngle = 0;
    
    /**
     * Raised once power falls below 45 during a flight; cleared on launch.
     */
    boolean lowPower;
    
    /**
     * Enemy slot the player stands on or orbits; -1 from launch until the next capture.
     */
    int currentEnemy;
    
    /**
     * Point free flight is measured from: the launch position, replaced by the enemy centre on
     * capture and on landing.
     */
    int originX;
    
    int originY;
    
    /**
     * Distance flown since launch beyond the fixed 16 offset; drawPlayer also derives the flight
     * effect frame from it.
     */
    int travel;
    
    /**
     * Missile pool of 60 slots; each missile circles its owner enemy at missileOrbit distance,
     * state 0 moving and colliding and state 1 pausing after a hit.
     */
    boolean[] missileActive;
    
    int[] missileX;
    
    int[] missileY;
    
    int[] missileOwner;
    
    int[] missileAngle;
    
    int[] missileSize;
    
    int[] missileOrbit;
    
    int[] missileSpeed;
    
    int[] missileState;
    
    int[] missileTimer;
    
    /**
     * Three-slot pool of shrinking white ellipses left along the free-flight path.
     */
    boolean[] splashActive;
    
    int[] splashSize;
    
    int[] splashX;
    
    int[] splashY;
    
    /**
     * Bullet pool of 10 slots; a bullet grows out from its owner enemy to bulletMaxDistance in
     * mode 0, then circles it in mode 1 until its timer runs out.
     */
    boolean[] bulletActive;
    
    int[] bulletX;
    
    int[] bulletY;
    
    int[] bulletMode;
    
    int[] bulletTimer;
    
    int[] bulletOriginX;
    
    int[] bulletOriginY;
    
    int[] bulletAngle;
    
    int[] bulletDistance;
    
    int[] bulletMaxDistance;
    
    int[] bulletSpin;
    
    int[] bulletOwner;
    
    /**
     * Added to world Y to get screen Y; grows as the player climbs, so higher world positions have
     * smaller Y.
     */
    int cameraY;
    
    /**
     * Added to world X to get screen X; updateCamera and clampCamera set it.
     */
    int cameraX;
    
    /**
     * Y offset where the next layout row is placed. It is reset to 210 before each setup and moved
     * by every row in loadStage, and updatePlayer compares it with cameraY to detect the level's
     * end.
     */
    int levelOffset;
    
    /**
     * Enemy left on the latest launch; updateEnemies does not cull it when it goes off the bottom,
     * and restorePlayer puts the player back on it.
     */
    int lastEnemy;
    
    /**
     * Smallest playerY / 3 reached so far; a new smaller value means a climb and scores points in
     * updateAnchor.
     */
    int anchorY;
    
    /**
     * Enemy playing its landing animation, or -1; landFrame is the sector and landTicks the paint
     * frames left, counted down in drawEnemies.
     */
    public int landedEnemy = -1;
    
    public int landFrame;
    
    public int landTicks;
    
    /**
     * Paint frames left in the launch animation on leftEnemy, with leaveFrame its sector; while
     * leftEnemy is set, the capture loop ignores that enemy.
     */
    public int leaveTicks;
    
    public int leftEnemy = -1;
    
    public int leaveFrame;
    
    /**
     * Sprite position drawn on the previous flight paint, where drawPlayer puts the trailing
     * image.
     */
    public int lastSpriteX;
    
    public int lastSpriteY;
    
    /**
     * Layout built by initSpriteSet; loadStage reads its frames rows and per-row frameRates.
     */
    FrameLoader levelLayout;
    
    /**
     * Twenty static four-entry id sequences, handed to levelLayout as seq1 to seq20 by
     * initSpriteSet.
     */
    static int[] spriteFrames1;
    
    static int[] spriteFrames2;
    
    static int[] spriteFrames3;
    
    static int[] spriteFrames4;
    
    static int[] spriteFrames5;
    
    static int[] spriteFrames6;
    
    static int[] spriteFrames7;
    
    static int[] spriteFrames8;
    
    static int[] spriteFrames9;
    
    static int[] spriteFrames10;
    
    static int[] spriteFrames11;
    
    static int[] spriteFrames12;
    
    static int[] spriteFrames13;
    
    static int[] spriteFrames14;
    
    static int[] spriteFrames15;
    
    static int[] spriteFrames16;
    
    static int[] spriteFrames17;
    
    static int[] spriteFrames18;
    
    static int[] spriteFrames19;
    
    static int[] spriteFrames20;
    
    /**
     * Allocates fresh arrays, so every bullet starts inactive; setState(1000) calls it on each
     * setup.
     */
    private void initBulletPool() {
        this.bulletActive = new boolean[10];
        this.bulletX = new int[10];
        this.bulletY = new int[10];
        this.bulletMode = new int[10];
        this.bulletTimer = new int[10];
        this.bulletOriginX = new int[10];
        this.bulletOriginY = new int[10];
        this.bulletAngle = new int[10];
        this.bulletDistance = new int[10];
        this.bulletMaxDistance = new int[10];
        this.bulletSpin = new int[10];
        this.bulletOwner = new int[10];
    }
    
    /**
     * Takes the first inactive slot of ten and silently drops the request when all are busy. The
     * bullet starts 5 out from (x, y) at the given angle and will grow to the owner's radius + 30.
     * Its spin is pushed 5 further from zero, so 0 becomes 5 and -3 becomes -8. Position is
     * computed at once so it is valid before the next update; owner must be a valid enemy slot.
     */
    private void spawnBullet(final int x, final int y, final int angle, int spin, final int owner) {
        for (int i = 0; i < 10; ++i) {
            if (!this.bulletActive[i]) {
                this.bulletActive[i] = true;
                this.bulletOriginX[i] = x;
                this.bulletOriginY[i] = y;
                this.bulletAngle[i] = angle;
                this.bulletTimer[i] = 0;
                this.bulletMode[i] = 0;
                this.bulletDistance[i] = 5;
                this.bulletMaxDistance[i] = this.enemyRadius[owner] + 30;
                this.bulletOwner[i] = owner;
                if (spin < 0) {
                    spin -= 5;
                }
                else {
                    spin += 5;
                }
                this.bulletSpin[i] = spin;
                this.bulletX[i] = GameUtil.projectY(this.bulletOriginX[i], this.bulletAngle[i], this.bulletDistance[i]);
                this.bulletY[i] = GameUtil.projectX(this.bulletOriginY[i], this.bulletAngle[i], this.bulletDistance[i]);
                break;
            }
        }
    }
    
    /**
     * Switches mode and restarts the bullet timer, which both modes measure from.
     */
    private void setBulletMode(final int index, final int mode) {
        this.bulletTimer[index] = 0;
        this.bulletMode[index] = mode;
    }
    
    /**
     * Re-centres every bullet on its owner's current position each tick, so it follows a swinging
     * enemy, then grows or circles according to its mode.
     */
    private void updateBullets() {
        for (int i = 0; i < 10; ++i) {
            if (this.bulletActive[i]) {
                ++this.bulletTimer[i];
                this.bulletOriginX[i] = this.enemyX[this.bulletOwner[i]];
                this.bulletOriginY[i] = this.enemyY[this.bulletOwner[i]];
                // Grows 3 per tick, and an overshoot snaps back to the limit and restarts the
                // timer. After more than 10 ticks at the limit it starts circling. For radius 18
                // the limit is 48: 5, 8 … 47, 50, then snapped to 48.
                if (this.bulletMode[i] == 0) {
                    if (this.bulletDistance[i] < this.bulletMaxDistance[i]) {
                        this.bulletDistance[i] += 3;
                    }
                    else if (this.bulletDistance[i] > this.bulletMaxDistance[i]) {
                        this.bulletDistance[i] = this.bulletMaxDistance[i];
                        this.bulletTimer[i] = 0;
                    }
                    else if (this.bulletTimer[i] > 10) {
                        this.setBulletMode(i, 1);
                    }
                }
                else {
                    // After more than 40 circling ticks the owner enemy enters state 1 and the
                    // bullet is freed, unless Settings.invincible is on; a bullet whose owner is
                    // no longer active is freed as well.
                    this.bulletAngle[i] = GameUtil.normalizeAngle(this.bulletAngle[i] += this.bulletSpin[i]);
                    if (this.bulletTimer[i] > 40 && !Settings.invincible) {
                        this.setEnemyState(this.bulletOwner[i], 1);
                        this.bulletActive[i] = false;
                    }
                    if (!this.enemyActive[this.bulletOwner[i]]) {
                        this.bulletActive[i] = false;
                    }
                }
                this.bulletX[i] = GameUtil.projectY(this.bulletOriginX[i], this.bulletAngle[i], this.bulletDistance[i]);
                this.bulletY[i] = GameUtil.projectX(this.bulletOriginY[i], this.bulletAngle[i], this.bulletDistance[i]);
            }
        }
    }
    
    /**
     * Draws sprite 0 at the bullet's origin, the owner's centre, offset by the camera.
     */
    private void drawBullets() {
        for (int i = 0; i < 10; ++i) {
            if (this.bulletActive[i]) {
                ++this.bulletTimer[i];
                super.objectSprites.drawFrameAt(GameUtil.graphics, 0, this.bulletOriginX[i] + this.cameraX, this.bulletOriginY[i] + this.cameraY);
            }
        }
    }
    
    private void initSplashPool() {
        this.splashActive = new boolean[3];
        this.splashSize = new int[3];
        this.splashX = new int[3];
        this.splashY = new int[3];
    }
    
    /**
     * Uses the first free of three slots with size 5; when all three are live the request is
     * dropped.
     */
    private void spawnSplash(final int x, final int y) {
        for (int i = 0; i < 3; ++i) {
            if (!this.splashActive[i]) {
                this.splashActive[i] = true;
                this.splashSize[i] = 5;
                this.splashX[i] = x;
                this.splashY[i] = y;
                break;
            }
        }
    }
    
    /**
     * Shrinks each splash by 1 per tick and frees it at 0, so a splash lasts five updates.
     */
    private void updateSplashes() {
        for (int i = 0; i < 3; ++i) {
            if (this.splashActive[i]) {
                --this.splashSize[i];
                if (this.splashSize[i] == 0) {
                    this.splashActive[i] = false;
                }
            }
        }
    }
    
    /**
     * Draws a filled ellipse centred on the splash, 4 × size wide and 2 × size tall, so size 5
     * gives 20 by 10; 16777215 is the RGB value 0xFFFFFF, white.
     */
    private void drawSplashes() {
        for (int i = 0; i < 3; ++i) {
            if (this.splashActive[i]) {
                GameUtil.graphics.setColor(16777215);
                GameUtil.graphics.fillArc(this.splashX[i] + this.cameraX - this.splashSize[i] * 2, this.splashY[i] + this.cameraY - this.splashSize[i], this.splashSize[i] * 4, this.splashSize[i] * 2, 0, 360);
            }
        }
    }
    
    /**
     * Caps power at 80 but has no lower bound, so the -100 used at the end of a flight leaves
     * power negative.
     */
    private void addCharge(final int amount) {
        this.power += amount;
        if (this.power > 80) {
            this.power = 80;
        }
    }
    
    private void initMissilePool() {
        this.missileActive = new boolean[60];
        this.missileX = new int[60];
        this.missileY = new int[60];
        this.missileOwner = new int[60];
        this.missileAngle = new int[60];
        this.missileSize = new int[60];
        this.missileOrbit = new int[60];
        this.missileSpeed = new int[60];
        this.missileState = new int[60];
        this.missileTimer = new int[60];
    }
    
    /**
     * Fills the first free of 60 slots and returns its index, or -1 when the pool is full. The
     * missile is placed at orbit distance from its owner's centre along the given angle and starts
     * in state 0.
     */
    private int spawnMissile(final int owner, final int orbit, final int speed, final int size, final int angle) {
        for (int i = 0; i < 60; ++i) {
            if (!this.missileActive[i]) {
                this.missileActive[i] = true;
                this.missileOwner[i] = owner;
                this.missileOrbit[i] = orbit;
                this.missileSize[i] = size;
                this.missileSpeed[i] = speed;
                this.missileAngle[i] = angle;
                this.missileX[i] = GameUtil.projectX(this.enemyX[owner], this.missileAngle[i], this.missileOrbit[i]);
                this.missileY[i] = GameUtil.projectY(this.enemyY[owner], this.missileAngle[i], this.missileOrbit[i]);
                this.setMissileState(i, 0);
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Spaces count missiles evenly around the owner from a random start angle; count 3 gives a
     * step of 120, so start, start + 120 and start + 240. count must be positive, because 360 / 0
     * throws ArithmeticException. All get size 10 and the orbit radius of the enemy type.
     */
    private void spawnMissileRing(final int type, final int owner, final int count, final int speed) {
        final int startAngle = GameUtil.random(360);
        final int step = 360 / count;
        for (int i = 0; i < count; ++i) {
            this.spawnMissile(owner, radiusForClass(type), speed, 10, GameUtil.normalizeAngle(startAngle + i * step));
        }
    }
    
    /**
     * Missile orbit radius per enemy type: the three size classes 1/10/13, 2/11/14 and 3/12/15
     * give 73, 58 and 44, and any other type gives -1.
     */
    private static int radiusForClass(final int type) {
        switch (type) {
            case 1:
            case 10:
            case 13: {
                return 73;
            }
            case 2:
            case 11:
            case 14: {
                return 58;
            }
            case 3:
            case 12:
            case 15: {
                return 44;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Restarts the missile timer together with the state change, since state 1 measures its pause
     * from it.
     */
    private void setMissileState(final int index, final int state) {
        this.missileTimer[index] = 0;
        this.missileState[index] = state;
    }
    
    private void updateMissiles() {
        for (int i = 0; i < 60; ++i) {
            if (this.missileActive[i]) {
                ++this.missileTimer[i];
                switch (this.missileState[i]) {
                    case 0: {
                        // Turns by half the speed per tick with integer division (speed 9 turns 4
                        // degrees) and re-centres on the owner, so missiles follow swinging
                        // enemies.
                        this.missileAngle[i] = GameUtil.addAngle(this.missileAngle[i], this.missileSpeed[i] / 2);
                        this.missileX[i] = GameUtil.projectX(this.enemyX[this.missileOwner[i]], this.missileAngle[i], this.missileOrbit[i]);
                        this.missileY[i] = GameUtil.projectY(this.enemyY[this.missileOwner[i]], this.missileAngle[i], this.missileOrbit[i]);
                        // Only a flying player can be hit, within missile size + 16 of the
                        // missile.
                        if (this.phase == 1 && GameUtil.collides(this.missileX[i], this.missileY[i], this.playerX, this.playerY, this.missileSize[i] + 16)) {
                            if (!Settings.invincible) {
                                GameUtil.playSound(678, false);
                                // In state 1009 a hit only plays the sound and effect; otherwise
                                // it knocks the player off the flight (phase 2).
                                if (this.state != 1009) {
                                    this.setPhase(2);
                                }
                            }
                            // The missile then pauses in state 1 at its last position until its
                            // timer passes 5, so it cannot register a hit on consecutive ticks.
                            this.setMissileState(i, 1);
                            this.playerSprite.applyFlag(2048, 10);
                        }
                        break;
                    }
                    case 1: {
                        if (this.missileTimer[i] > 5) {
                            this.setMissileState(i, 0);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Skips missiles whose screen position is outside the screen plus a 30-pixel margin, as tested
     * by isOnScreen.
     */
    private void drawMissiles() {
        for (int i = 0; i < 60; ++i) {
            if (this.missileActive[i] && GameScreen4.isOnScreen(this.missileX[i] + this.cameraX, this.missileY[i] + this.cameraY, 30)) {
                super.objectSprites.drawAnimatedAt(GameUtil.graphics, 1, GameView.frameCounter, this.missileX[i] + this.cameraX, this.missileY[i] + this.cameraY);
            }
        }
    }
    
    /**
     * cameraY starts at 80, shifting the world down on screen at level start.
     */
    private void resetCamera() {
        this.cameraX = 0;
        this.cameraY = 80;
    }
    
    /**
     * dy is positive when the player moved up, meaning Y fell; the camera then scrolls by the same
     * amount and progress grows with it, while downward moves never scroll back. Horizontally,
     * between x 70 and 180 the camera centres the player on GameUtil.centerX; left of 70 it is
     * fixed at 50 and right of 180 at -60.
     */
    private void updateCamera(final int x, final int y, final int lastX, final int lastY) {
        final int dx = lastX - x;
        final int dy = lastY - y;
        if (dy > 0) {
            this.cameraY += dy;
            super.progress += dy;
        }
        if (x >= 70 && x <= 180) {
            // The dx step is replaced whenever it leaves the player off centre, so in this band
            // cameraX ends as centerX - x.
            this.cameraX += dx;
            if (x + this.cameraX != GameUtil.centerX) {
                this.cameraX = GameUtil.centerX - x;
            }
        }
        else if (x > 180) {
            this.cameraX = -60;
        }
        else if (x < 70) {
            this.cameraX = 50;
        }
    }
    
    /**
     * Eases the camera toward the enemy the player stands on, so currentEnemy must be a valid
     * slot. cameraY moves up to 10 per call until that enemy's screen Y is 210, without
     * overshooting; screen Y 205 gives 215 and is clamped back to 210. cameraX moves 10 per call
     * toward 50 when the enemy's X is at most 70, or toward -60 when it is at least 180.
     */
    private void clampCamera() {
        if (this.enemyY[this.currentEnemy] + this.cameraY < 210) {
            this.cameraY += 10;
            if (this.enemyY[this.currentEnemy] + this.cameraY > 210) {
                this.cameraY = 210 - this.enemyY[this.currentEnemy];
            }
        }
        else if (this.enemyY[this.currentEnemy] + this.cameraY > 210) {
            this.cameraY -= 10;
            if (this.enemyY[this.currentEnemy] + this.cameraY < 210) {
                this.cameraY = 210 - this.enemyY[this.currentEnemy];
            }
        }
        if (this.enemyX[this.currentEnemy] <= 70) {
            if (this.cameraX < 50) {
                this.cameraX += 10;
                if (this.cameraX > 50) {
                    this.cameraX = 50;
                }
            }
        }
        else if (this.enemyX[this.currentEnemy] >= 180 && this.cameraX > -60) {
            this.cameraX -= 10;
            if (this.cameraX < -60) {
                this.cameraX = -60;
            }
        }
    }
    
    /**
     * Puts the player standing (phase 0) on enemy currentEnemy at angle 90 with the given position
     * and launch origin, and clears the launch and landing animations and the combo bonus. The
     * anchorY set here is replaced when setState(1000) then runs updatePlayer, whose updateAnchor
     * just records the value in state 1000.
     */
    private void initPlayer(final int playerX, final int playerY, final int currentEnemy, final int originX, final int originY) {
        this.playerX = playerX;
        this.playerY = playerY;
        this.anchorY = playerY - 87;
        this.phaseTicks = 0;
        this.phase = 0;
        this.playerAngle = 90;
        this.currentEnemy = currentEnemy;
        this.originX = originX;
        this.originY = originY;
        this.travel = 0;
        this.playerSprite.setAnimation(128);
        this.playerSprite.setAnimType(16);
        this.playerSprite.setVisible(false);
        this.playerSprite.reset();
        AnimatedSprite.preloaded = true;
        AnimatedSprite.preloaded = false;
        this.leftEnemy = -1;
        this.landedEnemy = -1;
        GameScreen4.comboBonus = 0;
    }
    
    /**
     * Launches only while standing, and only for key code -5 or 53; in any other phase input is
     * ignored.
     */
    private void handleLaunch() {
        switch (this.phase) {
            case 0: {
                if (GameUtil.keyCode == -5 || GameUtil.keyCode == 53) {
                    this.markVisible();
                    this.setPhase(1);
                    GameUtil.playSound(691, false);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * anchorY only moves upward. In state 1000 the value is recorded without scoring; otherwise a
     * rise scores through scaleByMode with half the climb. Example: anchorY 100 and a new value 94
     * give climb 6 and scaleByMode(points, 3); a climb of 1 passes 0 but still moves the anchor.
     */
    private void updateAnchor(final int anchorY) {
        if (this.state == 1000) {
            this.anchorY = anchorY;
            return;
        }
        final int climb = this.anchorY - anchorY;
        if (climb > 0) {
            this.points = GameScreen4.scaleByMode(this.points, climb / 2);
            this.anchorY = anchorY;
        }
    }
    
    /**
     * aimAngle is playerAngle turned by 180. Above 360 it wraps, so 270 gives 90, while 180 gives
     * 360. aimFrame divides by 360 / 32 + 1 = 12 and adds 1, so aimAngle 270 gives frame 23 and 90
     * gives 8.
     */
    private void computeTrajectory() {
        this.aimAngle = 0;
        if (this.playerAngle + 180 > 360) {
            this.aimAngle = 180 - (360 - this.playerAngle);
        }
        else {
            this.aimAngle = this.playerAngle + 180;
        }
        this.aimSteps = 32;
        this.aimFrame = Math.abs(this.aimAngle / Math.abs(360 / this.aimSteps + 1)) + 1;
    }
    
    /**
     * Advances the player one tick according to phase, then moves the sprite and updates the climb
     * anchor. It reads enemy positions, so update() runs it after updateEnemies so a standing
     * player moves with its enemy in the same tick.
     */
    private void updatePlayer() {
        ++this.phaseTicks;
        switch (this.phase) {
            case 0: {
                this.prevX = this.playerX;
                this.prevY = this.playerY;
                // spinSign makes the player drift at 80% of the enemy's speed. For a launchFrame
                // of 8 to 23 the drift is +|spin|, otherwise -|spin|; spin 0 gives no drift.
                int spinSign;
                if (this.launchFrame >= 8 && this.launchFrame <= 23) {
                    if (this.enemySpin[this.currentEnemy] < 0) {
                        spinSign = -1;
                    }
                    else {
                        spinSign = 1;
                    }
                }
                else if (this.enemySpin[this.currentEnemy] > 0) {
                    spinSign = -1;
                }
                else {
                    spinSign = 1;
                }
                // Example: spin -5 with launchFrame 10 gives spinSign -1 and a step of -5 × -1 ×
                // 80 / 100 = 4 degrees.
                this.playerAngle = GameUtil.addAngle(this.playerAngle, this.enemySpin[this.currentEnemy] * spinSign * 80 / 100);
                // Keeps the standing player on the enemy's surface, 16 beyond its radius.
                this.playerX = GameUtil.projectX(this.enemyX[this.currentEnemy], this.playerAngle, this.enemyRadius[this.currentEnemy] + 16);
                this.playerY = GameUtil.projectY(this.enemyY[this.currentEnemy], this.playerAngle, this.enemyRadius[this.currentEnemy] + 16);
                this.clampCamera();
                this.computeTrajectory();
                // The animation type follows the drift direction: negative drift uses 16, zero or
                // positive uses 1.
                if (this.enemySpin[this.currentEnemy] * spinSign < 0) {
                    this.playerSprite.setAnimType(16);
                }
                else {
                    this.playerSprite.setAnimType(1);
                }
                this.playerSprite.setAngleAndPush(this.aimFrame, this.playerX, this.playerY);
                break;
            }
            case 1: {
                this.prevX = this.playerX;
                this.prevY = this.playerY;
                // Sets the flight sprite angle from launchFrame, turned by 8 frames either way
                // depending on the animation state, e.g. launchFrame 23 gives 15 or 31 in the
                // 32-frame cycle.
                if (this.spinDelay <= 0) {
                    if (16 != this.playerSprite.animState) {
                        this.playerSprite.setAngle((this.launchFrame + 32 - 8) % 32);
                    }
                    else {
                        this.playerSprite.setAngle((this.launchFrame + 8) % 32);
                    }
                    this.spinDelay += 2;
                }
                // Free flight: spend power, move outward, then look for an enemy to capture the
                // player.
                if (!this.orbiting) {
                    if (this.power > 0) {
                        int step;
                        // The step is power / 5, and half of it is spent. Power 80 gives step 16
                        // and leaves 72, then step 14 leaves 65. Once the step is under 2 (power
                        // below 10), power is driven negative, which ends the flight on the next
                        // tick.
                        if ((step = this.power / 5) / 2 != 0) {
                            this.addCharge(-step / 2);
                        }
                        else {
                            this.addCharge(-100);
                        }
                        // The splash marks the position before this tick's move, tracing the path.
                        this.spawnSplash(this.playerX, this.playerY);
                        this.travel += step;
                        // Position is measured from the launch point along the launch angle, 16
                        // plus the total travel.
                        this.playerX = GameUtil.projectX(this.originX, this.playerAngle, 16 + this.travel);
                        this.playerY = GameUtil.projectY(this.originY, this.playerAngle, 16 + this.travel);
                    }
                    else if (this.state != 1009) {
                        this.setPhase(3);
                        GameUtil.playSound(694, false);
                        this.playerSprite.applyFlag(4096, 10);
                    }
                    // an enemy close enough to the flight path captures the player into its orbit
                    for (int i = 0; i < 60; ++i) {
                        // Skips the enemy just left while leftEnemy is set, enemies not in state
                        // 0, and the first two flying ticks. distSq is squared, so 4961 captures
                        // within about 70.4 pixels of the centre, and the lowest free slot in
                        // range wins.
                        if (this.leftEnemy != i && this.enemyActive[i] && this.enemyState[i] == 0 && this.phaseTicks > 2) {
                            final int dx = this.playerX - this.enemyX[i];
                            final int dy = this.playerY - this.enemyY[i];
                            final int distSq;
                            if ((distSq = dx * dx + dy * dy) < 4961) {
                                this.currentEnemy = i;
                                // orbitSpin doubles the angle the player swept around the new
                                // centre this tick, so a pass covering 6 degrees then circles at
                                // 12 per tick, keeping the direction of travel.
                                this.playerAngle = GameUtil.angleBetween(this.enemyX[i], this.enemyY[i], this.playerX, this.playerY);
                                final int prevAngle = GameUtil.angleBetween(this.enemyX[i], this.enemyY[i], this.prevX, this.prevY);
                                this.orbitSpin = (this.playerAngle - prevAngle) * 2;
                                this.orbitDistance = GameUtil.sqrtInt(distSq);
                                this.originX = this.enemyX[i];
                                this.originY = this.enemyY[i];
                                this.orbiting = true;
                                break;
                            }
                        }
                    }
                }
                else {
                    int step;
                    // A fast orbit, over 30 degrees per tick, shrinks by power / 10 with a minimum
                    // of 2; a slower one shrinks by power / 5. Power is not spent here, so power
                    // 40 with orbitSpin 12 shrinks by 8 per tick.
                    if (Math.abs(this.orbitSpin) > 30) {
                        if ((step = this.power / 10) < 2) {
                            step = 2;
                        }
                    }
                    else {
                        step = this.power / 5;
                    }
                    this.orbitDistance -= step;
                    this.playerAngle = GameUtil.normalizeAngle(this.playerAngle + this.orbitSpin);
                    this.playerX = GameUtil.projectX(this.enemyX[this.currentEnemy], this.playerAngle, this.orbitDistance);
                    this.playerY = GameUtil.projectY(this.enemyY[this.currentEnemy], this.playerAngle, this.orbitDistance);
                    final int dx = this.playerX - this.enemyX[this.currentEnemy];
                    final int dy = this.playerY - this.enemyY[this.currentEnemy];
                    final int distSq = dx * dx + dy * dy;
                    final int landingSq = (this.enemyRadius[this.currentEnemy] + 16) * (this.enemyRadius[this.currentEnemy] + 16);
                    // Within the enemy radius + 16 the player snaps to the surface and stands
                    // again. The landing angle becomes both the enemy's angle and its mark, so
                    // moveEnemy starts counting shots, and the landing animation sector is derived
                    // from the new aimFrame.
                    if (distSq <= landingSq) {
                        GameUtil.lastSpeed = this.enemySpin[this.currentEnemy];
                        this.playerAngle = GameUtil.angleBetween(this.enemyX[this.currentEnemy], this.enemyY[this.currentEnemy], this.playerX, this.playerY);
                        this.playerX = GameUtil.projectX(this.enemyX[this.currentEnemy], this.playerAngle, this.enemyRadius[this.currentEnemy] + 16);
                        this.playerY = GameUtil.projectY(this.enemyY[this.currentEnemy], this.playerAngle, this.enemyRadius[this.currentEnemy] + 16);
                        this.originX = this.enemyX[this.currentEnemy];
                        this.originY = this.enemyY[this.currentEnemy];
                        this.setPhase(0);
                        this.enemyMarkAngle[this.currentEnemy] = this.playerAngle;
                        this.enemyAngle[this.currentEnemy] = this.playerAngle;
                        this.enemyMarked[this.currentEnemy] = true;
                        this.landedEnemy = this.currentEnemy;
                        this.landTicks = 3;
                        this.computeTrajectory();
                        this.landFrame = angleIndexFor(this.aimFrame);
                        // Landing with cameraY above -levelOffset - 100 moves on to the next
                        // level.
                        if (-this.levelOffset - 100 < this.cameraY) {
                            this.setState(1005);
                        }
                    }
                    // Drifting more than 4000 (squared) past the landing radius releases the
                    // orbit; free flight then continues from originX/originY, which capture set to
                    // that enemy's centre.
                    if (distSq > landingSq + 4000) {
                        this.orbiting = false;
                    }
                }
                // Runs after both flight modes, with this tick's start position giving the camera
                // delta.
                this.updateCamera(this.playerX, this.playerY, this.prevX, this.prevY);
                // Leaving x -34 to 284 or passing 10 below the screen bottom ends the flight in
                // phase 3, except in state 1009.
                if ((this.playerX < -34 || this.playerX > 284 || this.playerY + this.cameraY > GameUtil.screenHeight + 10) && this.state != 1009) {
                    this.setPhase(3);
                    this.playerSprite.applyFlag(4096, 10);
                }
                // Records once per flight that power has dropped below 45.
                if (!this.lowPower && this.power < 45) {
                    this.lowPower = true;
                }
                break;
            }
            case 2:
            case 3: {
                // After more than five ticks in phase 2 or 3 the level fails with state 1008.
                if (this.phaseTicks > 5) {
                    this.playerSprite.moveTo(this.playerX, this.playerY);
                    final int screenX = this.playerSprite.targetX + this.cameraX;
                    final int screenY = this.playerSprite.targetY + this.cameraY - 5;
                    if (screenX > GameUtil.screenWidth || screenX < 0 || screenY > GameUtil.screenHeight || screenY < 0) {
                        this.setState(1008);
                    }
                    else {
                        this.setState(1008);
                    }
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        this.playerSprite.moveTo(this.playerX, this.playerY);
        // Passing playerY / 3 means every 3 pixels of climb give one anchor unit.
        this.updateAnchor(this.playerY / 3);
    }
    
    /**
     * Maps a sprite frame onto one of 8 sectors, rounding up: frame 23 gives index 22 and 176 / 30
     * = 5 with a remainder, so 6. Frames 1 and 31 both give index 0 and sector 0, and a result of
     * 8 wraps to 0.
     */
    private static int angleIndexFor(final int frame) {
        final int index = (frame - 1 + 30) % 30;
        int sector = index * 8 / 30;
        if (index * 8 % 30 != 0) {
            ++sector;
        }
        if (sector >= 8) {
            sector = 0;
        }
        return sector;
    }
    
    /**
     * Changing phase always restarts phaseTicks. Phase 0 needs nothing more, since the landing
     * code sets position and origin itself.
     */
    private void setPhase(final int phase) {
        this.phase = phase;
        this.phaseTicks = 0;
        switch (this.phase) {
            case 0: {
                return;
            }
            // Launch bookkeeping: un-marks the enemy, starts its leave animation, refills power to
            // 80, and measures the flight from the current position. currentEnemy becomes -1 until
            // a capture, while lastEnemy remembers the enemy left.
            case 1: {
                this.enemyMarked[this.currentEnemy] = false;
                this.leftEnemy = this.currentEnemy;
                this.leaveTicks = 10;
                this.leaveFrame = angleIndexFor(this.playerSprite.angle);
                this.landedEnemy = -1;
                this.lastSpriteX = this.playerSprite.targetX;
                this.lastSpriteY = this.playerSprite.targetY;
                this.power = 80;
                this.playerAngle = GameUtil.normalizeAngle(this.playerAngle);
                this.originX = this.playerX;
                this.originY = this.playerY;
                this.travel = 0;
                this.lastEnemy = this.currentEnemy;
                this.currentEnemy = -1;
                this.orbiting = false;
                this.lowPower = false;
                this.launchFrame = this.aimFrame;
                this.spinDelay = 0;
                switch (this.playerAngle / 90) {
                    case 0: {
                        this.playerSprite.setAnimType(16);
                        break;
                    }
                    case 1: {
                        this.playerSprite.setAnimType(1);
                        break;
                    }
                    case 2: {
                        this.playerSprite.setAnimType(16);
                        break;
                    }
                    case 3: {
                        this.playerSprite.setAnimType(1);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The final animation type depends on the sprite's current animation state: state
                // 1 gives 16, and anything else gives 1.
                if (this.playerSprite.getAnimState() == 1) {
                    this.playerSprite.setAnimType(16);
                    return;
                }
                this.playerSprite.setAnimType(1);
                return;
            }
            // Entering phase 2 plays the knock-off sound.
            case 2: {
                GameUtil.playSound(678, false);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * In flight, draws frame 23 of the object sheet 30 pixels below the player sprite.
     */
    private void drawAimCursor() {
        if (this.phase == 1) {
            super.objectSprites.drawPlain(GameUtil.graphics, 23, this.playerSprite.targetX + this.cameraX, this.playerSprite.targetY + this.cameraY + 30);
        }
    }
    
    /**
     * In state 1008 the back sprite is drawn with the level's palette (bonusLevel % 2) and the hit
     * label on top. The palette is reset to 0 afterwards so later drawing is unaffected.
     */
    private void drawPlayer() {
        if (this.state == 1008) {
            this.playerSprite.backSprite.setPalette(GameSave.bonusLevel % 2);
            this.playerSprite.backSprite.drawAnchored(GameUtil.graphics, this.playerSprite.frameIndex + this.playerSprite.angle, this.playerSprite.targetX + this.cameraX, this.playerSprite.targetY + this.cameraY, 20);
            this.playerSprite.backSprite.setPalette(0);
            this.playerSprite.drawHitLabel(GameUtil.graphics, -this.cameraX, -this.cameraY);
            return;
        }
        // In flight, a trailing image is drawn at last paint's position with its angle flickering
        // by frame parity, followed by the splashes and, unless a landing animation is running,
        // the flight effect frame.
        if (this.phase == 1) {
            this.playerSprite.backSprite.setPalette(GameSave.bonusLevel % 2);
            this.playerSprite.backSprite.drawAnchored(GameUtil.graphics, this.playerSprite.frameIndex + (this.playerSprite.angle + (GameView.frameCounter & 0x1)) % 32, this.lastSpriteX + this.cameraX, this.lastSpriteY + this.cameraY, 20);
            this.playerSprite.backSprite.setPalette(0);
            this.drawSplashes();
            if (this.landedEnemy == -1) {
                int flightFrame;
                // The effect frame rises then falls with travel: travel / 20 gives 0 to 4, then 5
                // maps to 4, 6 to 3 and so on, and 10 or more maps to 0; objectSprites frame 18 +
                // that value is drawn.
                if ((flightFrame = this.travel / 20) >= 5 && (flightFrame = 10 - flightFrame - 1) < 0) {
                    flightFrame = 0;
                }
                super.objectSprites.drawPlain(GameUtil.graphics, flightFrame + 18, this.playerSprite.targetX + this.cameraX, this.playerSprite.targetY + this.cameraY);
            }
            this.lastSpriteX = this.playerSprite.targetX;
            this.lastSpriteY = this.playerSprite.targetY;
        }
        else {
            this.playerSprite.render(GameUtil.graphics, -this.cameraX, -this.cameraY);
        }
        // Phase 3 and the failure state add animation 7 below the player, timed by phaseTicks.
        if (3 == this.phase || this.state == 1008) {
            super.objectSprites.drawAnimatedAt(GameUtil.graphics, 7, this.phaseTicks, this.playerSprite.targetX + this.cameraX, this.playerSprite.targetY + this.cameraY + 30);
        }
    }
    
    /**
     * Allocates fresh arrays, so every enemy slot starts inactive and zeroed; setState(1000) calls
     * it before loadStage fills the pool.
     */
    private void initEnemyPool() {
        this.enemyActive = new boolean[60];
        this.enemyX = new int[60];
        this.enemyY = new int[60];
        this.enemyAngle = new int[60];
        this.enemyRadius = new int[60];
        this.enemySpin = new int[60];
        this.enemyShotCount = new int[60];
        this.enemyMarkAngle = new int[60];
        this.enemyMarked = new boolean[60];
        this.enemyTimer = new int[60];
        this.enemyState = new int[60];
        this.enemySwingDir = new int[60];
        this.enemySwingSpeed = new int[60];
        this.enemySwingRange = new int[60];
        this.enemySwingAxis = new int[60];
        this.enemySwingOrigin = new int[60];
        this.enemyFrame = new int[60];
    }
    
    /**
     * Changing state always restarts the enemy timer; entering state 1 also sets cell 0 of the
     * object sheet.
     */
    private void setEnemyState(final int index, final int state) {
        this.enemyState[index] = state;
        this.enemyTimer[index] = 0;
        if (state == 1) {
            super.objectSprites.setCell(0, true);
        }
    }
    
    /**
     * Enemy hit radius per type: classes 1/10/13, 2/11/14 and 3/12/15 give 18, 13 and 9, and any
     * other type gives -1.
     */
    private static int hitRadiusForClass(final int type) {
        switch (type) {
            case 1:
            case 10:
            case 13: {
                return 18;
            }
            case 2:
            case 11:
            case 14: {
                return 13;
            }
            case 3:
            case 12:
            case 15: {
                return 9;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Places a fixed or spinning enemy in the first free slot and returns it, or -1 when all 60
     * are used. spin is degrees per tick, shotCount the mark crossings before firing, and a
     * non-zero missileCount spawns a ring of that many missiles at missileSpeed.
     */
    private int spawnEnemy(final int type, final int x, final int y, final int spin, final int shotCount, final int missileCount, final int missileSpeed) {
        final int radius = hitRadiusForClass(type);
        for (int i = 0; i < 60; ++i) {
            if (!this.enemyActive[i]) {
                this.enemyActive[i] = true;
                this.enemyState[i] = 0;
                this.enemyX[i] = x;
                this.enemyY[i] = y;
                this.enemyRadius[i] = radius;
                this.enemySpin[i] = spin;
                // Spin 360 and 359 make the slot a marker (states 2 and 3), which updateEnemies
                // leaves alone and capture skips.
                if (spin == 360) {
                    this.enemyState[i] = 2;
                }
                if (spin == 359) {
                    this.enemyState[i] = 3;
                }
                this.enemyShotCount[i] = shotCount;
                this.enemyAngle[i] = 90;
                this.enemySwingSpeed[i] = 0;
                this.enemyMarkAngle[i] = -1;
                this.enemyMarked[i] = false;
                // A random starting rotation frame from GameUtil.random(0, 7) keeps enemies out of
                // step.
                this.enemyFrame[i] = GameUtil.random(0, 7);
                if (missileCount != 0) {
                    this.spawnMissileRing(type, i, missileCount, missileSpeed);
                }
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Like spawnEnemy, but the enemy swings back and forth. The sign of swing gives the first
     * direction (negative moves toward lower coordinates), its absolute value the speed in pixels
     * per tick, and swingRange the reach either side of the start.
     */
    private int spawnSwingingEnemy(final int type, final int x, final int y, final int spin, final int shotCount, final int swingRange, final int swing) {
        final int radius = hitRadiusForClass(type);
        for (int i = 0; i < 60; ++i) {
            if (!this.enemyActive[i]) {
                this.enemyActive[i] = true;
                this.enemyState[i] = 0;
                this.enemyX[i] = x;
                this.enemyY[i] = y;
                this.enemyRadius[i] = radius;
                this.enemySpin[i] = spin;
                this.enemyShotCount[i] = shotCount;
                this.enemyAngle[i] = 90;
                this.enemyMarkAngle[i] = -1;
                this.enemyMarked[i] = false;
                if (swing < 0) {
                    this.enemySwingDir[i] = 0;
                }
                else {
                    this.enemySwingDir[i] = 1;
                }
                this.enemySwingSpeed[i] = Math.abs(swing);
                this.enemySwingRange[i] = swingRange;
                // Types up to 12 swing along X and higher types along Y, each measured from the
                // spawn coordinate on that axis.
                if (type <= 12) {
                    this.enemySwingAxis[i] = 0;
                    this.enemySwingOrigin[i] = this.enemyX[i];
                }
                else {
                    this.enemySwingAxis[i] = 1;
                    this.enemySwingOrigin[i] = this.enemyY[i];
                }
                int ringKind = 0;
                int roll;
                // A GameUtil.random(100) roll below 15 adds a ring of GameUtil.random(2) + 1
                // missiles at speed (GameUtil.random(4) + 2) × 3; the two ring kinds are handled
                // the same here.
                if ((roll = GameUtil.random(100)) < 10) {
                    ringKind = 1;
                }
                else if (roll < 15) {
                    ringKind = 2;
                }
                if (ringKind != 0) {
                    this.spawnMissileRing(type, i, GameUtil.random(2) + 1, (GameUtil.random(4) + 2) * 3);
                }
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Steps every active enemy by state after advancing the object sheet's frame-0 animation once
     * per tick.
     */
    private void updateEnemies() {
        super.objectSprites.advanceFrame(0);
        for (int i = 0; i < 60; ++i) {
            if (this.enemyActive[i]) {
                ++this.enemyTimer[i];
                switch (this.enemyState[i]) {
                    case 0: {
                        this.moveEnemy(i);
                        // Frees an enemy once its top edge is more than 7% of the screen height
                        // below the screen, unless it is lastEnemy; with screen height 320 that
                        // margin is 22 pixels.
                        if (this.enemyY[i] + this.cameraY - this.enemyRadius[i] > GameUtil.screenHeight + GameUtil.screenHeight * 7 / 100 && i != this.lastEnemy) {
                            this.enemyActive[i] = false;
                        }
                        // Swinging moves speed pixels per tick and reverses at origin ± range,
                        // clamping onto the bound, so an enemy at origin - range + 1 with speed 3
                        // stops at origin - range and turns around.
                        if (this.enemySwingSpeed[i] != 0) {
                            if (this.enemySwingAxis[i] == 0) {
                                if (this.enemySwingDir[i] == 0) {
                                    this.enemyX[i] -= this.enemySwingSpeed[i];
                                    if (this.enemyX[i] < this.enemySwingOrigin[i] - this.enemySwingRange[i]) {
                                        this.enemyX[i] = this.enemySwingOrigin[i] - this.enemySwingRange[i];
                                        this.enemySwingDir[i] = 1;
                                    }
                                    break;
                                }
                                this.enemyX[i] += this.enemySwingSpeed[i];
                                if (this.enemyX[i] > this.enemySwingOrigin[i] + this.enemySwingRange[i]) {
                                    this.enemyX[i] = this.enemySwingOrigin[i] + this.enemySwingRange[i];
                                    this.enemySwingDir[i] = 0;
                                }
                                break;
                            }
                            if (this.enemySwingDir[i] == 0) {
                                this.enemyY[i] -= this.enemySwingSpeed[i];
                                if (this.enemyY[i] < this.enemySwingOrigin[i] - this.enemySwingRange[i]) {
                                    this.enemyY[i] = this.enemySwingOrigin[i] - this.enemySwingRange[i];
                                    this.enemySwingDir[i] = 1;
                                }
                                break;
                            }
                            this.enemyY[i] += this.enemySwingSpeed[i];
                            if (this.enemyY[i] > this.enemySwingOrigin[i] + this.enemySwingRange[i]) {
                                this.enemyY[i] = this.enemySwingOrigin[i] + this.enemySwingRange[i];
                                this.enemySwingDir[i] = 0;
                            }
                        }
                        break;
                    }
                    // After more than 14 ticks the player standing on this enemy is knocked off,
                    // and after more than 60 ticks the enemy is freed unless the player is in
                    // phase 2.
                    case 1: {
                        if (this.enemyTimer[i] > 14) {
                            if (i == this.currentEnemy && 2 != this.phase) {
                                this.setPhase(2);
                                this.playerSprite.applyFlag(2048, 10);
                            }
                            if (this.enemyTimer[i] > 60 && 2 != this.phase) {
                                this.enemyActive[i] = false;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Rotates the enemy by its spin, then for a marked enemy checks whether the mark angle fell in
     * the arc swept this tick and, if so, decrements the shot count.
     */
    private void moveEnemy(final int index) {
        int previous = this.enemyAngle[index];
        this.enemyAngle[index] = GameUtil.addAngle(this.enemyAngle[index], this.enemySpin[index]);
        // a marked enemy fires once its rotation has passed the mark often enough
        if (this.enemyMarked[index]) {
            // Positive spin covers (previous, current]. When the angle wrapped past 360, previous
            // is replaced by current - spin: previous 355 and spin 10 give current 5 and range
            // (-5, 5], which catches a mark at 2.
            if (this.enemySpin[index] > 0) {
                if (previous > this.enemyAngle[index]) {
                    previous = this.enemyAngle[index] - this.enemySpin[index];
                }
                if (this.enemyMarkAngle[index] > previous && this.enemyMarkAngle[index] <= this.enemyAngle[index]) {
                    --this.enemyShotCount[index];
                    if (this.enemyShotCount[index] == 0) {
                        this.spawnBullet(this.enemyX[index], this.enemyY[index], this.enemyMarkAngle[index], -this.enemySpin[index], index);
                        return;
                    }
                }
            }
            else {
                // Negative spin covers [lower, previous). When the angle wrapped below 0, lower
                // becomes previous + spin, which is negative, so the arc just below previous is
                // still tested.
                int lower = this.enemyAngle[index];
                if (previous < this.enemyAngle[index]) {
                    lower = previous + this.enemySpin[index];
                }
                if (this.enemyMarkAngle[index] < previous && this.enemyMarkAngle[index] >= lower) {
                    --this.enemyShotCount[index];
                    // The bullet spawns only on the crossing that brings the count to exactly
                    // zero, at the mark angle and spinning against the enemy.
                    if (this.enemyShotCount[index] == 0) {
                        this.spawnBullet(this.enemyX[index], this.enemyY[index], this.enemyMarkAngle[index], -this.enemySpin[index], index);
                    }
                }
            }
        }
    }
    
    /**
     * Draws only enemies in marker states 2 and 3, as animations 11 and 12, if within 73 pixels of
     * the screen.
     */
    private void drawEnemyMarkers() {
        for (int i = 0; i < 60; ++i) {
            if (this.enemyActive[i] && GameScreen4.isOnScreen(this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY, 73)) {
                switch (this.enemyState[i]) {
                    case 2: {
                        super.objectSprites.drawAnimatedAt(GameUtil.graphics, 11, GameView.frameCounter, this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                        break;
                    }
                    case 3: {
                        super.objectSprites.drawAnimatedAt(GameUtil.graphics, 12, GameView.frameCounter, this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Draws the size icon under enemies in states 0 and 1; markers get none.
     */
    private void drawEnemyIcons() {
        for (int i = 0; i < 60; ++i) {
            if (this.enemyActive[i] && GameScreen4.isOnScreen(this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY, 73)) {
                switch (this.enemyState[i]) {
                    case 0:
                    case 1: {
                        int sizeFrame;
                        // Radii under 25 fall in the first branch, so for the 9, 13 and 18
                        // produced by hitRadiusForClass the switch below decides: 18 → frame 0, 13
                        // → 1, 9 → 2.
                        if (this.enemyRadius[i] < 25) {
                            sizeFrame = 2;
                        }
                        else if (this.enemyRadius[i] < 35) {
                            sizeFrame = 1;
                        }
                        else {
                            sizeFrame = 0;
                        }
                        switch (this.enemyRadius[i]) {
                            case 9: {
                                sizeFrame = 2;
                                break;
                            }
                            case 13: {
                                sizeFrame = 1;
                                break;
                            }
                            case 18: {
                                sizeFrame = 0;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        super.objectSprites.drawPlain(GameUtil.graphics, sizeFrame, this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Draws enemies in states 0 and 1 with one of two sprite sets chosen by slot: slots with i % 4
     * of 0 or 1 use base 0, and 2 or 3 use base 43.
     */
    private void drawEnemies() {
        for (int i = 0; i < 60; ++i) {
            final int variant = i % 4;
            final int frameBase = 43 * (variant / 2);
            super.objectSprites.setPalette((GameSave.bonusLevel % 2 == 0) ? 0 : 2);
            if (this.enemyActive[i] && GameScreen4.isOnScreen(this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY, 73)) {
                switch (this.enemyState[i]) {
                    case 0: {
                        // During failure and state 1009 every normal enemy shows a fixed pair of
                        // animations, alternating by odd and even slot.
                        if (this.state == 1008) {
                            super.objectSprites.drawAnimatedAt(GameUtil.graphics, frameBase + 46 + i % 2, GameView.frameCounter, this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                            break;
                        }
                        if (this.state == 1009) {
                            super.objectSprites.drawAnimatedAt(GameUtil.graphics, frameBase + 48 + i % 2, GameView.frameCounter, this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                            break;
                        }
                        // The launch animation plays over 10 paint frames. leaveTicks is counted
                        // down here, so its length follows paint calls, and leftEnemy clears when
                        // it reaches 0.
                        if (this.phase == 1 && i == this.leftEnemy && this.leaveTicks > 0) {
                            super.objectSprites.drawAnimatedAt(GameUtil.graphics, frameBase + 29 + this.leaveFrame, 10 - this.leaveTicks, this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                            --this.leaveTicks;
                            if (this.leaveTicks <= 0) {
                                this.leftEnemy = -1;
                            }
                            break;
                        }
                        // The landing animation likewise plays over 3 paint frames, from the
                        // sector saved at landing.
                        if (i == this.landedEnemy && this.landTicks > 0) {
                            --this.landTicks;
                            if (this.landTicks <= 0) {
                                this.landedEnemy = -1;
                            }
                            super.objectSprites.drawAnimatedAt(GameUtil.graphics, frameBase + 37 + this.landFrame, 3 - this.landTicks, this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                            break;
                        }
                        // The enemy under the player takes its frame from the player sprite's
                        // angle and keeps it after the player leaves.
                        int frame = this.enemyFrame[i];
                        if (i == this.currentEnemy) {
                            frame = angleIndexFor(this.playerSprite.angle);
                            this.enemyFrame[i] = frame;
                        }
                        // The standing player's enemy uses the highlighted set and shows the hit
                        // label 35 pixels above it.
                        if (i == this.currentEnemy && this.phase != 1) {
                            super.objectSprites.drawAnimatedAt(GameUtil.graphics, frameBase + 21 + frame, GameView.frameCounter, this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                            this.showHit(this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY - 35);
                            this.paintVisible();
                            break;
                        }
                        super.objectSprites.drawAnimatedAt(GameUtil.graphics, frameBase + 13 + frame, GameView.frameCounter, this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                        break;
                    }
                    // A breaking enemy plays its animation from enemyTimer with animation 0 over
                    // it.
                    case 1: {
                        super.objectSprites.drawAnimatedAt(GameUtil.graphics, frameBase + 45, this.enemyTimer[i], this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                        super.objectSprites.drawAnimatedAt(GameUtil.graphics, 0, GameView.frameCounter, this.enemyX[i] + this.cameraX, this.enemyY[i] + this.cameraY);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        super.objectSprites.setPalette(0);
    }
    
    /**
     * Starts in loading state 1007 with loadStep -2, so update() spends two ticks before running
     * step 0.
     */
    public SlingshotScreen(final boolean enabled) {
        this.root = enabled;
        this.setState(1007);
        this.loadStep = -2;
    }
    
    final void handleEvent(final int event) {
    }
    
    /**
     * Mode 1 always starts at stage 1, other modes at the saved difficulty; setState(1000) then
     * builds the level, so the loading steps that create the sprites, background and layout must
     * already have run.
     */
    final void restart() {
        this.points = 0;
        if (1 == GameSave.gameMode) {
            this.stage = 1;
        }
        else {
            this.stage = GameSave.difficulty;
        }
        this.setState(1000);
        GameUtil.setSoftKeys(1, 4);
    }
    
    /**
     * Replays the current level from scratch, with the retry blink active.
     */
    final void retry() {
        this.stage = super.currentLevel;
        this.initReady();
        this.setState(1000);
        GameUtil.setSoftKeys(1, 4);
        this.setRetryBlink();
    }
    
    final void startAtLevel(final int stage) {
        this.stage = stage;
        this.initReady();
        this.setState(1000);
    }
    
    /**
     * Every state change restarts frameCount. Some cases assign this.state directly afterwards to
     * land in another state without running that state's entry code.
     */
    final void setState(final int state) {
        this.state = state;
        super.frameCount = 0;
        switch (this.state) {
            // Level setup. Pools and board are rebuilt first, and levelOffset is reset to 210
            // because loadStage adds each row to it. The player is placed on enemy slot 0, the
            // first one loadStage spawned into the fresh pool, and updatePlayer runs once so
            // position, camera and anchor are valid before the first paint.
            case 1000: {
                this.anchorY = 0;
                GameScreen4.score = 0;
                this.initEnemyPool();
                this.initMissilePool();
                this.initBoard(48, 16);
                this.initBulletPool();
                this.initSplashPool();
                super.background.initScreen();
                this.levelOffset = 210;
                this.loadStage(this.stage);
                this.initPlayer(this.enemyX[0], this.enemyY[0] - this.enemyRadius[0] - 16, 0, this.enemyX[0] - 50, this.enemyY[0] + this.levelOffset);
                super.spawnCounter = 0;
                this.resetCamera();
                this.updatePlayer();
                break;
            }
            case 1001: {
                GameUtil.playTrack(GameSave.nextScreen);
                break;
            }
            case 1002: {
                // With Settings.invincible the player is put back on lastEnemy and play resumes in
                // 1001 without replaying the track; configure runs in both cases.
                if (Settings.invincible) {
                    this.restorePlayer();
                    this.state = 1001;
                }
                this.configure(this.playerSprite, this.points, GameScreen4.score);
                break;
            }
            // Loads the next level on top of the current pools and switches straight to play with
            // a 40-tick effect flag on the player.
            case 1005: {
                ++super.currentLevel;
                this.loadStage(super.currentLevel);
                this.beginIntro();
                this.state = 1001;
                this.playerSprite.applyFlag(16, 40);
                break;
            }
            case 1009: {
                super.spawnCounter = 0;
                GameUtil.playSound(711, false);
                break;
            }
            case 1008: {
                // After 5000 has elapsed (as hasElapsed measures it) failure plays its sound and
                // runs its timed sequence; otherwise the level restarts at once through retry().
                if (GameScreen4.hasElapsed(5000)) {
                    GameUtil.playSound(709, false);
                    break;
                }
                this.setRetryBlink();
                this.retry();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Puts the player back standing on lastEnemy at angle 90, and moves the camera from the last
     * recorded prevX/prevY.
     */
    private void restorePlayer() {
        this.currentEnemy = this.lastEnemy;
        this.playerAngle = 90;
        this.playerX = GameUtil.projectX(this.enemyX[this.currentEnemy], this.playerAngle, this.enemyRadius[this.currentEnemy] + 16);
        this.playerY = GameUtil.projectY(this.enemyY[this.currentEnemy], this.playerAngle, this.enemyRadius[this.currentEnemy] + 16);
        this.originX = this.enemyX[this.currentEnemy];
        this.originY = this.enemyY[this.currentEnemy];
        this.setPhase(0);
        this.updateCamera(this.playerX, this.playerY, this.prevX, this.prevY);
    }
    
    /**
     * Input matters only while loading, where it may start play once loading is complete, and in
     * play, where it can launch the player.
     */
    final void handleInput() {
        switch (this.state) {
            case 1007: {
                this.startWhenLoaded(this.loadStep, 13);
                break;
            }
            case 1001: {
                this.handleLaunch();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    final void update() {
        ++super.frameCount;
        switch (this.state) {
            case 1007: {
                // Loading runs one step per tick. Step 10 calls restart(), whose setState(1000)
                // needs the player sprite (step 3), the object sheet (4), the background (5), the
                // frames (6) and levelLayout (8), so those steps must stay earlier. restart() is
                // followed by forcing the state back to 1007 so loading continues.
                switch (this.loadStep) {
                    case 0: {
                        GameScreen4.comboBonus = 0;
                        this.initPlay();
                        break;
                    }
                    case 9: {
                        GameUtil.releaseCaches();
                        GameUtil.reloadAssets();
                        break;
                    }
                    case 1: {
                        if (super.stageBadge == null) {
                            super.stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
                        }
                        if (super.stageCounter == null) {
                            super.stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
                        }
                        GameUtil.reloadAssets();
                        break;
                    }
                    case 2: {
                        if (super.itemSprites == null) {
                            super.itemSprites = new FrameDrawer(GameUtil.loadSprite(35, true));
                            super.itemSprites.setRange(0, 4, true);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        this.playerSprite = new AnimatedSprite(GameUtil.graphics, GameSave.bonusLevel);
                        break;
                    }
                    case 4: {
                        final BSprite sheet = GameUtil.loadSprite(26, false);
                        sheet.buildImages(0, 136, -1, -1);
                        if (GameSave.bonusLevel % 2 == 0) {
                            sheet.buildImages(0, 0, 136, -1);
                        }
                        if (GameSave.bonusLevel % 2 == 1) {
                            sheet.buildImages(2, 0, 136, -1);
                        }
                        sheet.clearPixelData();
                        super.objectSprites = new FrameDrawer(sheet);
                        super.objectSprites.setRange(0, 3, true);
                        break;
                    }
                    case 5: {
                        super.background = new ScreenHolder(GameUtil.graphics, 3);
                        break;
                    }
                    case 6: {
                        AnimatedSprite.preloaded = true;
                        this.playerSprite.loadFrames(128);
                        AnimatedSprite.preloaded = false;
                        break;
                    }
                    case 8: {
                        this.initSpriteSet();
                        break;
                    }
                    case 10: {
                        this.restart();
                        this.state = 1007;
                        break;
                    }
                    case 100: {
                        this.state = 1000;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Counting stops at 13, the total passed to startWhenLoaded and drawProgress.
                if (this.loadStep < 13) {
                    ++this.loadStep;
                    return;
                }
                return;
            }
            case 1001: {
                break;
            }
            case 1003: {
                return;
            }
            // Advances the level, holding it at 20 at most, and enters play through
            // setState(1001).
            case 1005: {
                ++super.currentLevel;
                if (super.currentLevel > 20) {
                    super.currentLevel = 20;
                }
                this.loadStage(super.currentLevel);
                this.setState(1001);
                break;
            }
            // Keeps the world moving for 60 updates, counted in spawnCounter, before
            // GameSave.advanceStory.
            case 1009: {
                this.updateItems();
                this.updateSplashes();
                this.updateEnemies();
                this.updateBullets();
                this.updatePlayer();
                this.updateMissiles();
                if (super.spawnCounter >= 60) {
                    GameSave.advanceStory(true);
                    return;
                }
                ++super.spawnCounter;
                return;
            }
            // frameCount goes up twice per update here, so setState(1002) follows after 31
            // updates.
            case 1008: {
                this.updateEnemies();
                this.updateBullets();
                this.updateMissiles();
                this.playerSprite.tickEffects();
                if (super.frameCount > 60) {
                    this.setState(1002);
                }
                ++super.frameCount;
                return;
            }
            default: {
                return;
            }
        }
        // In game mode 0, reaching the score threshold switches to 1009; the rest of this update
        // still runs.
        if (GameSave.reachedThreshold(GameScreen4.score) && GameSave.gameMode == 0) {
            this.setState(1009);
        }
        GameUtil.updateAudio();
        this.updateItems();
        // Catching an item within 16 pixels of the player flags the sprite, plays a sound and
        // rechecks the threshold.
        if (this.tryCatchItem(this.playerX, this.playerY, 16)) {
            this.playerSprite.applyFlag(256, 3);
            GameUtil.playSound(688, false);
            if (GameSave.reachedThreshold(GameScreen4.score) && GameSave.gameMode == 0) {
                this.setState(1009);
            }
        }
        this.removeOffBottom(this.cameraY);
        this.updateSplashes();
        // Enemies move before bullets and the player so both follow this tick's enemy positions,
        // and missiles run last so their hit test sees the player's new position.
        this.updateEnemies();
        this.updateBullets();
        this.updatePlayer();
        this.updateMissiles();
    }
    
    /**
     * Each play state draws the background, then the player behind or in front of the enemies
     * depending on sprite angle. Angles 15 to 33 draw the player first; 0 to 14 draw it after.
     */
    final void paint() {
        switch (this.state) {
            case 1007: {
                this.drawProgress(this.loadStep, 13, GameSave.currentScreen);
                return;
            }
            case 1001: {
                super.background.paintScreen(GameUtil.graphics, this.cameraX, this.cameraY);
                this.drawEnemyIcons();
                this.drawAimCursor();
                if (this.playerSprite.angle >= 15 && this.playerSprite.angle <= 33) {
                    this.drawPlayer();
                }
                // While retry blinking, enemies are drawn only on even frames.
                if (!this.isBlinkRetrying() || GameView.frameCounter % 2 == 0) {
                    this.drawEnemies();
                }
                if (this.playerSprite.angle >= 0 && this.playerSprite.angle < 15) {
                    this.drawPlayer();
                }
                this.drawMissiles();
                this.drawItems(this.cameraX, this.cameraY);
                this.drawBullets();
                this.drawEnemyMarkers();
                this.playerSprite.drawHitLabel(GameUtil.graphics, -this.cameraX, -this.cameraY);
                break;
            }
            case 1008: {
                super.background.paintScreen(GameUtil.graphics, this.cameraX, this.cameraY);
                this.drawEnemyIcons();
                if (this.playerSprite.angle >= 15 && this.playerSprite.angle <= 33) {
                    this.drawPlayer();
                }
                this.drawEnemies();
                if (this.playerSprite.angle >= 0 && this.playerSprite.angle < 15) {
                    this.drawPlayer();
                }
                this.drawMissiles();
                this.drawItems(this.cameraX, this.cameraY);
                this.drawBullets();
                this.drawEnemyMarkers();
                this.playerSprite.drawHitLabel(GameUtil.graphics, -this.cameraX, -this.cameraY);
                // The fade uses spawnCounter, advancing once per paint, and the flash fires on the
                // paint that takes it to 1.
                GameUtil.drawFade(GameUtil.graphics, super.spawnCounter++);
                if (super.spawnCounter == 1) {
                    GameUtil.drawFlash(GameUtil.graphics);
                }
                break;
            }
            case 1009: {
                super.background.paintScreen(GameUtil.graphics, this.cameraX, this.cameraY);
                this.drawEnemyIcons();
                this.drawAimCursor();
                if (this.playerSprite.angle >= 15 && this.playerSprite.angle <= 33) {
                    this.drawPlayer();
                }
                this.drawEnemies();
                if (this.playerSprite.angle >= 0 && this.playerSprite.angle < 15) {
                    this.drawPlayer();
                }
                this.drawMissiles();
                this.drawItems(this.cameraX, this.cameraY);
                this.drawBullets();
                this.drawEnemyMarkers();
                this.paintHud(super.currentLevel, this.points);
                this.panel.render(GameUtil.graphics, -this.cameraX, -this.cameraY + 40);
                this.paintGameOver();
                return;
            }
            default: {
                return;
            }
        }
        // Only play (1001) reaches the HUD with the level progress bar; 1009 draws its own HUD and
        // game-over overlay.
        this.paintHud(super.currentLevel, this.points);
        GameScreen4.drawProgressBar(super.progress, super.levelLength, 4, 28);
        this.panel.render(GameUtil.graphics, -this.cameraX, -this.cameraY + 40);
    }
    
    /**
     * Builds the layout source with sequenceCount -70, a value loadStage adds to every row's
     * offset.
     */
    private void initSpriteSet() {
        this.levelLayout = new FrameLoader();
        this.levelLayout.sequenceCount = -70;
        this.levelLayout.seq1 = SlingshotScreen.spriteFrames1;
        this.levelLayout.seq2 = SlingshotScreen.spriteFrames2;
        this.levelLayout.seq3 = SlingshotScreen.spriteFrames3;
        this.levelLayout.seq4 = SlingshotScreen.spriteFrames4;
        this.levelLayout.seq5 = SlingshotScreen.spriteFrames5;
        this.levelLayout.seq6 = SlingshotScreen.spriteFrames6;
        this.levelLayout.seq7 = SlingshotScreen.spriteFrames7;
        this.levelLayout.seq8 = SlingshotScreen.spriteFrames8;
        this.levelLayout.seq9 = SlingshotScreen.spriteFrames9;
        this.levelLayout.seq10 = SlingshotScreen.spriteFrames10;
        this.levelLayout.seq11 = SlingshotScreen.spriteFrames11;
        this.levelLayout.seq12 = SlingshotScreen.spriteFrames12;
        this.levelLayout.seq13 = SlingshotScreen.spriteFrames13;
        this.levelLayout.seq14 = SlingshotScreen.spriteFrames14;
        this.levelLayout.seq15 = SlingshotScreen.spriteFrames15;
        this.levelLayout.seq16 = SlingshotScreen.spriteFrames16;
        this.levelLayout.seq17 = SlingshotScreen.spriteFrames17;
        this.levelLayout.seq18 = SlingshotScreen.spriteFrames18;
        this.levelLayout.seq19 = SlingshotScreen.spriteFrames19;
        this.levelLayout.seq20 = SlingshotScreen.spriteFrames20;
    }
    
    /**
     * Spawns everything from layout entries and stacks rows by levelOffset. Entry kinds 0 to 3 are
     * enemies, 4 plain items, 5 to 9 items with bonus kinds 1 to 5, 10 to 15 swinging enemies, and
     * higher kinds are ignored. currentLevel keeps the requested number even when a layout is
     * substituted.
     */
    private void loadStage(int stage) {
        super.currentLevel = stage;
        // Past 20 the layout becomes 18 plus GameUtil.random(3), while currentLevel keeps the
        // higher number.
        if (stage > 20) {
            stage = 18 + GameUtil.random(3);
        }
        this.levelLayout.loadSequence(stage);
        super.levelLength = 0;
        super.progress = 0;
        for (int i = 0; i < this.levelLayout.frames.length; ++i) {
            for (int j = 0; j < this.levelLayout.frames[i].length; ++j) {
                if (this.levelLayout.frames[i][j].kind <= 3) {
                    // Field mapping: duration - 50 is X, srcX + levelOffset is Y, srcY the spin,
                    // width the shot count, height the ring size and dstX the missile speed.
                    this.spawnEnemy(this.levelLayout.frames[i][j].kind, this.levelLayout.frames[i][j].duration - 50, this.levelLayout.frames[i][j].srcX + this.levelOffset, this.levelLayout.frames[i][j].srcY, this.levelLayout.frames[i][j].width, this.levelLayout.frames[i][j].height, this.levelLayout.frames[i][j].dstX);
                }
                else if (this.levelLayout.frames[i][j].kind == 4) {
                    this.spawnItem(this.levelLayout.frames[i][j].duration - 50, this.levelLayout.frames[i][j].srcX + this.levelOffset - 5, 0);
                }
                else if (this.levelLayout.frames[i][j].kind <= 9) {
                    int bonusKind = 0;
                    switch (this.levelLayout.frames[i][j].kind) {
                        case 5: {
                            bonusKind = 1;
                            break;
                        }
                        case 6: {
                            bonusKind = 2;
                            break;
                        }
                        case 7: {
                            bonusKind = 3;
                            break;
                        }
                        case 8: {
                            bonusKind = 4;
                            break;
                        }
                        case 9: {
                            bonusKind = 5;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.spawnItem(this.levelLayout.frames[i][j].duration - 50, this.levelLayout.frames[i][j].srcX + this.levelOffset, bonusKind);
                }
                else if (this.levelLayout.frames[i][j].kind <= 15) {
                    // For swinging enemies, height is the swing range and dstX the signed swing
                    // speed.
                    this.spawnSwingingEnemy(this.levelLayout.frames[i][j].kind, this.levelLayout.frames[i][j].duration - 50, this.levelLayout.frames[i][j].srcX + this.levelOffset, this.levelLayout.frames[i][j].srcY, this.levelLayout.frames[i][j].width, this.levelLayout.frames[i][j].height, this.levelLayout.frames[i][j].dstX);
                }
            }
            // Each row moves levelOffset by its frameRates entry plus sequenceCount, and
            // levelLength by the opposite entry plus sequenceCount. With sequenceCount -70 and an
            // entry of -200, levelOffset drops by 270 and levelLength grows by 130.
            super.levelLength += -this.levelLayout.frameRates[i] + this.levelLayout.sequenceCount;
            this.levelOffset += this.levelLayout.frameRates[i] + this.levelLayout.sequenceCount;
        }
    }
    
    static {
        SlingshotScreen.spriteFrames1 = new int[] { 183, 184, 185, 186 };
        SlingshotScreen.spriteFrames2 = new int[] { 187, 188, 189, 190 };
        SlingshotScreen.spriteFrames3 = new int[] { 191, 192, 193, 194 };
        SlingshotScreen.spriteFrames4 = new int[] { 195, 196, 197, 198 };
        SlingshotScreen.spriteFrames5 = new int[] { 199, 200, 201, 202 };
        SlingshotScreen.spriteFrames6 = new int[] { 203, 204, 205, 206 };
        SlingshotScreen.spriteFrames7 = new int[] { 207, 208, 209, 210 };
        SlingshotScreen.spriteFrames8 = new int[] { 211, 212, 213, 214 };
        SlingshotScreen.spriteFrames9 = new int[] { 215, 216, 217, 218 };
        SlingshotScreen.spriteFrames10 = new int[] { 219, 220, 221, 222 };
        SlingshotScreen.spriteFrames11 = new int[] { 223, 224, 225, 226 };
        SlingshotScreen.spriteFrames12 = new int[] { 227, 228, 229, 230 };
        SlingshotScreen.spriteFrames13 = new int[] { 231, 232, 233, 234 };
        SlingshotScreen.spriteFrames14 = new int[] { 235, 236, 237, 238 };
        SlingshotScreen.spriteFrames15 = new int[] { 239, 240, 241, 242 };
        SlingshotScreen.spriteFrames16 = new int[] { 243, 244, 245, 246 };
        SlingshotScreen.spriteFrames17 = new int[] { 247, 248, 249, 250 };
        SlingshotScreen.spriteFrames18 = new int[] { 251, 252, 253, 254 };
        SlingshotScreen.spriteFrames19 = new int[] { 255, 256, 257, 258 };
        SlingshotScreen.spriteFrames20 = new int[] { 259, 260, 261, 262 };
    }
}
