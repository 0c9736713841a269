/*
 * Runs a vertical scrolling flight stage in which the player's craft is steered by fire keys while
 * ground slots, missiles, items and clouds move around it. setState switches between numbered
 * states: 1007 loading, 1000 stage set-up, 1001 play, 1008 crash, 1009 fly-up, 1005 next stage and
 * 1002 game over. update advances the current state once per frame, handleInput feeds keys
 * into it and paint draws it. Craft positions are kept in world units of one hundredth of a pixel
 * and divided by 100 into screen coordinates, which are then offset by scrollX/scrollY. Slots and
 * bullets live in fixed parallel arrays that are reused by scanning for an inactive index.
 */
import java.util.Vector;

final class IntroScreen extends GameScreen4 {

	// ================================================================
	// Core objects & flight mode
	// ================================================================
	/** Effect sprite */
	FrameDrawer effectSprite;
	/** Plane sprite */
	FrameDrawer planeSprite;
	/** Flight mode */
	int mode;

	// ================================================================
	// Plane / flight variables
	// ================================================================
	/** World position X */
	int worldX;
	/** World position Y */
	int worldY;
	/** Screen position X */
	int screenX;
	/** Screen position Y */
	int screenY;
	/** Previous screen position X */
	int prevScreenX;
	/** Previous screen position Y */
	int prevScreenY;
	/** Current angle */
	int angle;
	/** Gravity */
	int gravity;
	/** Thrust */
	int thrust;
	/** Max thrust */
	int maxThrust;
	/** Drag */
	int drag;
	/** Power */
	int power;
	/** Angle min */
	int angleMin;
	/** Angle max */
	int angleMax;
	/** Angle step */
	int angleStep;
	/** Scroll offset */
	int scrollOffset;
	/** Scroll threshold */
	int scrollThreshold;
	/** Knock-back power remaining */
	int boostPower;
	/** Knock-back decay amount per update */
	int boostDecay;
	/** Knock-back direction */
	int angleIndex;
	/** Frame counter */
	int frameCounter;
	/** Swing direction */
	int swingDir;
	/** Ticks */
	int ticks;
	/** Velocity Y */
	int velocityY;
	/** Max velocity Y */
	int maxVelocity;
	/** Camera Y */
	int cameraY;
	/** Turn state */
	int turnState;
	/** Target angle */
	int turnTarget;
	/** Tip X */
	int tipX;
	/** Tip Y */
	int tipY;
	/** Tip distance from the player */
	int tipRadius;
	/** Shadow offset */
	int shadowOffset;
	/** Shadow X */
	int skyX;
	/** Shadow Y */
	int skyY;
	/** Shadow screen X */
	int skyScreenX;
	/** Shadow screen Y */
	int skyScreenY;
	/** Scroll X */
	int scrollX;
	/** Scroll Y */
	int scrollY;
	/** Scroll min X */
	int scrollMinX;
	/** Scroll max X */
	int scrollMaxX;
	/** Scroll limit negative */
	int scrollLimitNeg;
	/** Scroll limit positive */
	int scrollLimitPos;
	/** Flash overlay flag */
	boolean flashing = false;

	// ================================================================
	// Ground slots
	// ================================================================
	/** Slot count */
	int slotCount;
	/** Slot is active */
	boolean[] slotActive;
	/** Slot X */
	int[] slotX;
	/** Slot kind */
	int[] slotKind;
	/** Slot hit count */
	int[] slotHits;
	/** Slot Y */
	int[] slotY;
	/** Slot type */
	int[] slotType;
	/** Slot radius */
	int[] slotRadius;
	/** Slot age */
	int[] slotAge;
	/** Slot state */
	int[] slotState;
	/** Motion type */
	int[] slotMotion;
	/** Motion speed */
	int[] slotSpeed;
	/** Motion Min */
	int[] slotMinPos;
	/** Motion Max */
	int[] slotMaxPos;
	/** Attack interval */
	int[] slotAttackInterval;
	/** Moving toward the max position */
	boolean[] slotTowardMax;

	// ================================================================
	// Missiles
	// ================================================================
	/** Bullet active */
	boolean[] bulletActive;
	/** Bullet X */
	int[] bulletX;
	/** Bullet Y */
	int[] bulletY;
	/** Missile screen X */
	int[] bulletScreenX;
	/** Missile screen Y */
	int[] bulletScreenY;
	/** Bullet kind */
	int[] bulletKind;
	/** Bullet mode */
	int[] bulletMode;
	/** Missile age */
	int[] bulletAge;
	/** Lift boost active flag */
	boolean[] flagActive;
	/** Lift boost timer */
	int[] flagTimer;
	/** Lift boost power */
	int[] flagPower;

	// ================================================================
	// Level / stage
	// ================================================================
	int level;
	int stageNumber;
	/**
	 * Running Y at which the next level sequence is laid out. State 1000 sets it to 120, and each
	 * loadLevel row adds its frame rate plus the wait. It is not reset on stage advance, so a new
	 * level is appended after the old one, and checkLevelEnd compares the scrolled distance
	 * against it.
	 */
	int levelOffset;

	/**
	 * One four-entry frame set per level sequence. initAnimSet passes them to animSet as seq1 to
	 * seq20, and loadLevel picks one by level number.
	 */
	int[] animFrameSet0 = { 102, 103, 104, 105 };
	int[] animFrameSet1 = { 106, 107, 108, 109 };
	int[] animFrameSet2 = { 110, 111, 112, 113 };
	int[] animFrameSet3 = { 114, 115, 116, 117 };
	int[] animFrameSet4 = { 118, 119, 120, 121 };
	int[] animFrameSet5 = { 122, 123, 124, 125 };
	int[] animFrameSet6 = { 126, 127, 128, 129 };
	int[] animFrameSet7 = { 130, 131, 132, 133 };
	int[] animFrameSet8 = { 134, 135, 136, 137 };
	int[] animFrameSet9 = { 138, 139, 140, 141 };

	int[] animFrameSet10 = { 142, 143, 144, 145 };
	int[] animFrameSet11 = { 146, 147, 148, 149 };
	int[] animFrameSet12 = { 150, 151, 152, 153 };
	int[] animFrameSet13 = { 154, 155, 156, 157 };
	int[] animFrameSet14 = { 158, 159, 160, 161 };
	int[] animFrameSet15 = { 162, 163, 164, 165 };
	int[] animFrameSet16 = { 166, 167, 168, 169 };
	int[] animFrameSet17 = { 170, 171, 172, 173 };
	int[] animFrameSet18 = { 174, 175, 176, 177 };
	int[] animFrameSet19 = { 178, 179, 180, 181 };

	// ================================================================
	// Rotation tables (16 points)
	// ================================================================
	/** Rotated point X */
	int[] rotatedX;
	/** Rotated point Y */
	int[] rotatedY;
	/** Point angle */
	int[] pointAngle;
	/** Point distance */
	int[] pointDistance;

	/** Popup timer */
	public static int popupTimer;
	/** Popup slot index */
	public static int popupSlot;
	/** Animation set */
	public static FrameLoader animSet;
	/** Bonus item spawned flag */
	boolean bonusSpawned = false;
	/** Target world Y (altitude milestone) */
	int targetWorldY;
	/** Hit result (1 or 2, by the kind of bullet that hit) */
	public static int hitResult;
	/** Spawn delay */
	public static int spawnTimer = 48;

	// ================================================================
	// Cloud system
	// ================================================================
	/** Fixed cloud Y */
	public static int trailY;
	/** Fixed cloud X */
	public static int trailX;
	/** Moving cloud list */
	public static Vector trailList = new Vector();
	/** Last cloud Y */
	public static int lastTrailY;

	/**
	 * Sixteen points, filled half at a time by updateRotation.
	 */
	private void allocRotationTables() {
		rotatedX = new int[16];
		rotatedY = new int[16];
		pointAngle = new int[16];
		pointDistance = new int[16];
	}

	/**
	 * Each index pairs an angle (pointAngle) with a distance (pointDistance). Indices 0 to 7 and 8 to
	 * 15 form two sets of eight, and updateRotation alternates between them.
	 */
	private void initRotationTables() {
		pointAngle[0] = 190;
		pointDistance[0] = 18;
		pointAngle[1] = 220;
		pointDistance[1] = 26;
		pointAngle[2] = 200;
		pointDistance[2] = 24;
		pointAngle[3] = 215;
		pointDistance[3] = 33;

		pointAngle[4] = 350;
		pointDistance[4] = 18;
		pointAngle[5] = 320;
		pointDistance[5] = 26;
		pointAngle[6] = 340;
		pointDistance[6] = 24;
		pointAngle[7] = 325;
		pointDistance[7] = 33;

		pointAngle[8] = 194;
		pointDistance[8] = 20;
		pointAngle[9] = 222;
		pointDistance[9] = 30;
		pointAngle[10] = 202;
		pointDistance[10] = 26;
		pointAngle[11] = 217;
		pointDistance[11] = 34;

		pointAngle[12] = 346;
		pointDistance[12] = 20;
		pointAngle[13] = 318;
		pointDistance[13] = 30;
		pointAngle[14] = 338;
		pointDistance[14] = 26;
		pointAngle[15] = 327;
		pointDistance[15] = 34;
	}

	/**
	 * Rotates each stored point about (x, y) by the craft's angle relative to 270. At angle 270
	 * the offset is 0, so point 0 lies at angle 190, 18 px from (x, y). An even frameCounter
	 * refreshes points 8 to 15 and an odd one refreshes 0 to 7, so each set is renewed every other
	 * frame.
	 */
	private void updateRotation(int x, int y) {
		int angleOffset = GameUtil.addAngle(angle, -270);
		int startIdx = 0;
		int endIdx = 8;
		if (frameCounter % 2 == 0) {
			startIdx = 8;
			endIdx = 16;
		}
		for (int k = startIdx; k < endIdx; k++) {
			rotatedX[k] = GameUtil.projectX(x,
					GameUtil.addAngle(pointAngle[k], angleOffset), pointDistance[k]);
			rotatedY[k] = GameUtil.projectY(y,
					GameUtil.addAngle(pointAngle[k], angleOffset), pointDistance[k]);
		}
	}

	/**
	 * Thirty bullet entries. spawnBullet, moveBullets, checkBulletHits and drawBullets each
	 * hard-code 30, so all five must change together.
	 */
	private void allocBullets() {
		int bulletCount = 30;
		bulletActive = new boolean[bulletCount];
		bulletX = new int[bulletCount];
		bulletY = new int[bulletCount];
		bulletScreenX = new int[bulletCount];
		bulletScreenY = new int[bulletCount];
		bulletKind = new int[bulletCount];
		bulletAge = new int[bulletCount];
		bulletMode = new int[bulletCount];

		// Lift boost info (up to 2)
		flagActive = new boolean[2];
		flagTimer = new int[2];
		flagPower = new int[2];
		// Clears both lift-boost entries so a new stage starts with no boost carried over.
		for (int i = 0; i < 2; i++) {
			flagActive[i] = false;
			flagPower[i] = 0;
		}
	}

	/**
	 * Takes the first inactive entry. When all 30 are in use the bullet is silently dropped.
	 * Screen coordinates are filled at once so the bullet can be hit-tested and drawn before its
	 * first move.
	 */
	private void spawnBullet(int x, int y, int kind, int mode) {
		int bulletCount = 30;
		for (int i = 0; i < bulletCount; i++) {
			if (bulletActive[i]) {
				continue;
			}
			bulletActive[i] = true;
			bulletX[i] = x;
			bulletY[i] = y;
			bulletScreenX[i] = x + scrollX;
			bulletScreenY[i] = y + scrollY;
			bulletKind[i] = kind;
			bulletMode[i] = mode;
			bulletAge[i] = 0;
			return;
		}
	}

	/**
	 * Advances every active bullet by one step. Screen coordinates are then recomputed from the
	 * current scroll, and any bullet more than 30 px outside the screen frees its entry.
	 */
	private void moveBullets() {
		int bulletCount = 30;
		int moveSpeed = 5;

		for (int i = 0; i < bulletCount; i++) {
			if (!bulletActive[i]) {
				continue;
			}

			bulletAge[i]++;

			// Move based on mode (0=up, 1=left, 2=right)
			switch (bulletMode[i]) {
			case 0:
				// Upward
				if (bulletKind[i] == 3) {
					bulletY[i] -= moveSpeed;
				} else {
					// Upward bullets that are not kind 3 move 3 px per update instead of 5.
					bulletY[i] -= moveSpeed - 2;
				}
				break;
			case 1:
				// Left
				bulletX[i] -= moveSpeed;
				break;
			case 2:
				// Right
				bulletX[i] += moveSpeed;
				break;
			}

			// Update screen coordinates
			bulletScreenY[i] = bulletY[i] + scrollY;
			bulletScreenX[i] = bulletX[i] + scrollX;

			// Deactivate if off screen
			if (!GameScreen4.isOnScreen(bulletScreenX[i],
					bulletScreenY[i], 30)) {
				bulletActive[i] = false;
			}
		}
	}

	/**
	 * Tests each active bullet against the shadow point, converted from skyScreen coordinates into
	 * screen space. Kind 2 and kind 3 crash the craft only when Settings.invincible is false and
	 * comboBonus is zero or less. A kind 2 bullet stays active after a hit, while kind 3 is always
	 * removed on contact.
	 */
	private void checkBulletHits() {
		int bulletCount = 30;
		for (int i = 0; i < bulletCount; i++) {
			if (!bulletActive[i]) {
				continue;
			}

			switch (bulletKind[i]) {
			case 1: {
				// Lift boost: check rectangle overlap with the shadow point
				int px = skyScreenX - 16 + scrollX;
				int py = skyScreenY - 16 + scrollY;
				if (GameUtil.rectsOverlap(px, py, 32, 32, bulletScreenX[i] - 20,
						bulletScreenY[i] - 5, 40, 10)) {
					bulletActive[i] = false;
					flagActive[1] = true;
					flagTimer[1] = 0;
					// Each catch adds 660, capped at 2000: three catches give 660, 1320 and 1980,
					// and a fourth gives 2000.
					flagPower[1] += 660;
					if (flagPower[1] > 2000) {
						flagPower[1] = 2000;
					}
				}
				break;
			}
			case 2: {
				// Damaging missile: check rectangle overlap with the shadow point
				int px = skyScreenX - 16 + scrollX;
				int py = skyScreenY - 16 + scrollY;
				// Unlike kind 1, this bullet box starts at the bullet's Y rather than 5 px above
				// it.
				if (GameUtil.rectsOverlap(px, py, 32, 32, bulletScreenX[i] - 20,
						bulletScreenY[i], 40, 10)) {
					if (!Settings.invincible
							&& GameScreen4.comboBonus <= 0) {
						setState(1008);
						hitResult = 1;
					}
				}
				break;
			}
			case 3: {
				// Horizontal missile: check proximity to the shadow point
				boolean hit = GameUtil.collides(skyScreenX + scrollX, skyScreenY + scrollY,
						bulletScreenX[i], bulletScreenY[i], 26);
				if (hit) {
					if (!Settings.invincible
							&& GameScreen4.comboBonus <= 0) {
						setState(1008);
						hitResult = 2;
					}
					bulletActive[i] = false;
				}
				break;
			}
			}
		}
	}

	/**
	 * Picks the effect animation by bullet kind and draws it at the bullet's screen position,
	 * using the global frame counter.
	 */
	private void drawBullets() {
		int bulletCount = 30;
		for (int i = 0; i < bulletCount; i++) {
			if (!bulletActive[i]) {
				continue;
			}
			switch (bulletKind[i]) {
			case 1:
				effectSprite.drawAnimatedAt(GameUtil.graphics, 25,
						GameView.frameCounter, bulletScreenX[i],
						bulletScreenY[i]);
				break;
			case 2:
				effectSprite.drawAnimatedAt(GameUtil.graphics, 24,
						GameView.frameCounter, bulletScreenX[i],
						bulletScreenY[i]);
				break;
			case 3:
				effectSprite.drawAnimatedAt(GameUtil.graphics, 26,
						GameView.frameCounter, bulletScreenX[i],
						bulletScreenY[i]);
				break;
			}
		}
	}

	/**
	 * Sixty slots. loadLevel fills them through spawnSlot, so this must run before loadLevel.
	 */
	private void allocSlots() {
		slotCount = 60;
		slotActive = new boolean[slotCount];
		slotX = new int[slotCount];
		slotKind = new int[slotCount];
		slotHits = new int[slotCount];
		slotY = new int[slotCount];
		slotType = new int[slotCount];
		slotRadius = new int[slotCount];
		slotAge = new int[slotCount];
		slotState = new int[slotCount];
		slotMotion = new int[slotCount];
		slotSpeed = new int[slotCount];
		slotMinPos = new int[slotCount];
		slotMaxPos = new int[slotCount];
		slotTowardMax = new boolean[slotCount];
		slotAttackInterval = new int[slotCount];
	}

	/**
	 * Resets the age so each state's timing counts from the moment the state is entered.
	 */
	private void setSlotState(int index, int newState) {
		slotState[index] = newState;
		slotAge[index] = 0;
	}

	/**
	 * Checks only the vertical extent, with a margin of size on both edges.
	 */
	private static boolean isOnScreenY(int y, int size) {
		if (y + size < 0) {
			return false;
		}
		if (y - size > GameUtil.screenHeight) {
			return false;
		}
		return true;
	}

	/**
	 * Calls advanceFrame on every effect frame id that drawSlots can choose, once per update before
	 * the loop.
	 */
	private void updateSlots() {
		effectSprite.advanceFrame(0);
		effectSprite.advanceFrame(47);
		effectSprite.advanceFrame(48);
		effectSprite.advanceFrame(8);
		effectSprite.advanceFrame(1);
		effectSprite.advanceFrame(2);
		effectSprite.advanceFrame(3);
		effectSprite.advanceFrame(4);
		effectSprite.advanceFrame(5);
		effectSprite.advanceFrame(6);
		for (int i = 0; i < slotCount; i++) {
			// Slots move and attack only while within 30 px of the screen vertically. The removal
			// test at the end of the loop runs for every slot, even ones skipped here.
			if (slotActive[i] && isOnScreenY(scrollY + slotY[i], 30)) {

				slotAge[i]++;

				// Movement
				switch (slotMotion[i]) {
				// Moves the slot back and forth, with slotTowardMax true meaning it heads toward
				// the max. Example: x 100, range 60 to 140, speed 8, heading to min: it steps 92,
				// 84 and so on, clamps at 60, then turns toward 140.
				case 0:
					// Horizontal reciprocation (X axis)
					if (slotTowardMax[i]) {
						slotX[i] += slotSpeed[i];
						if (slotX[i] > slotMaxPos[i]) {
							slotX[i] = slotMaxPos[i];
							slotTowardMax[i] = false;
						}
					} else {
						slotX[i] -= slotSpeed[i];
						if (slotX[i] < slotMinPos[i]) {
							slotX[i] = slotMinPos[i];
							slotTowardMax[i] = true;
						}
					}
					break;
				case 1:
					// Vertical reciprocation (Y axis)
					if (slotTowardMax[i]) {
						slotY[i] += slotSpeed[i];
						if (slotY[i] > slotMaxPos[i]) {
							slotY[i] = slotMaxPos[i];
							slotTowardMax[i] = false;
						}
					} else {
						slotY[i] -= slotSpeed[i];
						if (slotY[i] < slotMinPos[i]) {
							slotY[i] = slotMinPos[i];
							slotTowardMax[i] = true;
						}
					}
					break;
				// Set by checkSlotCollisions during a combo bonus. The slot drops 30 px per update
				// and drifts sideways by the ±30 speed assigned there. Once its screen Y exceeds
				// 320 plus its radius, the slot is freed.
				case 2:
				{
					// Knocked back
					slotY[i] += 30;
					slotX[i] += slotSpeed[i];
					// Deactivate slot if knocked off screen
					int sy = scrollY + slotY[i];
					if (slotActive[i] && sy > GameUtil.screenHeight + slotRadius[i]) {
						slotActive[i] = false;
					}
					break;
				}
				}

				// Attack logic
				if (slotType[i] == 3) {
					switch (slotState[i]) {
					case 0:
						if (slotAge[i] % slotAttackInterval[i] == 0) {
							setSlotState(i, 2);
						}
						break;
					case 2:
						if (slotAge[i] == slotAttackInterval[i]) {
							setSlotState(i, 3);
						}
						break;
					case 3:
						spawnBullet(slotX[i] - 20, slotY[i], 3, 1);
						spawnBullet(slotX[i] + 20, slotY[i], 3, 2);
						setSlotState(i, 0);
						break;
					}
				} else {
					// State 1 is entered on contact. Types 1 and 2 fire an upward bullet 60 px
					// above the slot whenever age % 4 is 1, which gives shots at ages 1, 5, 9, 13
					// and 17. At age 19 the slot goes back to state 0.
					switch (slotState[i]) {
					case 1: {
						int attackCycle = slotAge[i] % 4;
						switch (slotType[i]) {
						case 1:
							if (attackCycle == 1) {
								spawnBullet(slotX[i], slotY[i] - 60,
										1, 0);
							}
							break;
						case 2:
							if (attackCycle == 1) {
								spawnBullet(slotX[i], slotY[i] - 60,
										2, 0);
							}
							break;
						}
						if (slotAge[i] > 18) {
							setSlotState(i, 0);
						}
						break;
					}
					}
				}
			}

			// Frees a slot once its screen Y is above the top edge by more than its radius.
			int sy = scrollY + slotY[i];
			if (slotActive[i] && sy < -slotRadius[i]) {
				slotActive[i] = false;
			}
		}
	}

	/**
	 * Runs from paint, so the countdown only advances in states that draw it. A random root
	 * animation is drawn at the slot and moves down 5 px per frame, from offset 0 at timer 20 to
	 * 95 at timer 1. When the timer reaches 0, a kind 0 item is spawned 100 px below the slot.
	 */
	private void drawPopup() {
		if (popupTimer <= 0) {
			return;
		}
		super.hudFrames.drawAnimatedAt(GameUtil.graphics,
				GameUtil.random(4), GameView.frameCounter, 
				slotX[popupSlot] + scrollX, slotY[popupSlot] + scrollY + (20 - popupTimer) * 5);
		popupTimer--;

		if (popupTimer == 0) {
			spawnItem(slotX[popupSlot], slotY[popupSlot] + 100, 0);
		}
	}

	/**
	 * Both the shadow point and the tip are compared with slot positions in unscrolled
	 * coordinates, using a reach of 16 plus the slot radius, 36 px for the usual radius of 20.
	 * Each contact slows the craft, knocks it back and pushes it out of the slot.
	 */
	private void checkSlotCollisions() {
		for (int i = 0; i < slotCount; i++) {
			if (!slotActive[i]) {
				continue;
			}
			if (!GameScreen4.isOnScreen(scrollX + slotX[i],
						scrollY + slotY[i], 30)) {
				continue;
			}

			boolean skyHit = GameUtil.collides(skyScreenX, skyScreenY, slotX[i],
					slotY[i], 16 + slotRadius[i]);
			boolean tipHit = GameUtil.collides(tipX, tipY, slotX[i],
					slotY[i], 16 + slotRadius[i]);
			if (skyHit || tipHit) {
				// Start the item popup for an untouched slot
				if (slotKind[i] == 0) {
					// Only one popup runs at a time. A type 0, kind 0 slot gives its single hit
					// once, and drawSlots then shows its emptied frame.
					if (popupTimer <= 0) {
						if (slotHits[i] > 0) {
							if (slotType[i] == 0) {
								popupTimer = 20;
								popupSlot = i;
								slotHits[i]--;
							}
						}
					}
				}
				if (slotKind[i] == 1) {
					if (slotHits[i] > 0) {
						// Forty hits make drawSlots show frame 47. drawSlots counts this down once
						// per drawn frame, so it shows for 39 frames.
						slotHits[i] = 40;
					}
				}

				// Decelerate on hit (×2/3)
				power = power / 3 * 2;
				// Random knock-back strength
				switch (GameUtil.random(4)) {
				case 0:
					boostPower = 1500;
					break;
				case 1:
					boostPower = 1500;
					break;
				case 2:
					boostPower = 1700;
					break;
				case 3:
					boostPower = 2100;
					break;
				}
				// updateGlide subtracts this once per update, so 1500 lasts five updates (1200,
				// 900, 600, 300, 0) and 2100 lasts seven.
				boostDecay = 300;

				// Trigger launch animation
				if (slotState[i] == 0
						&& slotType[i] != 3) {
					setSlotState(i, 1);
				}

				// angleIndex becomes the knock-back direction from the slot to the craft. The
				// craft is placed 16 plus the radius away from the slot centre along that
				// direction, multiplied back into world units.
				angleIndex = GameUtil.angleBetween(slotX[i], slotY[i], screenX, screenY);
				worldX = GameUtil.projectX(slotX[i], angleIndex, 16 + slotRadius[i]) * 100;
				worldY = GameUtil.projectY(slotY[i], angleIndex, 16 + slotRadius[i]) * 100;

				// While the combo bonus lasts, knock the slot away
				if ((slotType[i] != 0 || slotKind[i] != 0)
						&& GameScreen4.comboBonus > 0) {
					slotMotion[i] = 2;
					if (slotX[i] < tipX) {
						slotSpeed[i] = -30;
					} else {
						slotSpeed[i] = 30;
					}
				}

				// Touching type 3 or 4 crashes the craft unless Settings.invincible or the combo
				// bonus protects it. Other types only play a sound.
				if (slotType[i] == 4 || slotType[i] == 3) {
					// Dangerous slot types hit the player
					if (!Settings.invincible && GameScreen4.comboBonus <= 0) {
						setState(1008);
					}
				} else {
					GameUtil.playSound(677, false);
				}

				// Current world coordinates / screen coordinates
				screenX = worldX / 100;
				screenY = worldY / 100;
			}
		}
	}

	/**
	 * Chooses each slot's frame from its type, kind and state, then draws it with the current
	 * scroll applied.
	 */
	private void drawSlots() {
		for (int i = 0; i < slotCount; i++) {
			if (!slotActive[i]) {
				continue;
			}
			if (!GameScreen4.isOnScreen(scrollX + slotX[i],
					scrollY + slotY[i], 30)) {
				continue;
			}

			int animId = 0, yOffset = 0;
			int animTick = GameView.frameCounter;
			switch (slotType[i]) {
			case 0:
				if (slotKind[i] == 0) {
					animId = 0;
					// While this emptied slot's popup runs, frame 48 is played from tick 0 to 19
					// in step with drawPopup.
					if (slotHits[i] == 0
							&& popupSlot == i) {
						if (popupTimer > 0) {
							animTick = 20 - popupTimer;
							animId = 48;
						}
					}
				} else if (slotKind[i] == 1) {
					animId = 8;
					if (slotHits[i] > 1) {
						animId = 47;
						// Decrementing here means the frame 47 display lasts a number of rendered
						// frames, not ticks.
						slotHits[i]--;
					}
				} else {
					animId = 1;
				}
				break;
			case 1:
				animId = 1;
				break;
			case 2:
				if (slotState[i] == 1) {
					animId = 3;
				} else {
					animId = 2;
				}
				break;
			case 3:
				if (slotState[i] == 2) {
					animId = 5;
				} else {
					animId = 4;
				}
				break;
			case 4:
				animId = 6;
				break;
			}

			// During the first updates of the attack state the slot is drawn 6 px lower on ages 0,
			// 2 and 4, which makes it shake.
			if (slotState[i] == 1) {
				if (slotAge[i] < 5) {
					if (slotAge[i] % 2 == 0) {
						yOffset = 6;
					}
				}
			}
			effectSprite.drawAnimatedAt(GameUtil.graphics, animId, animTick,
					slotX[i] + scrollX, slotY[i] + scrollY + yOffset);
		}
	}

	// ================================================================
	// Constructor & initialization
	// ================================================================
	public IntroScreen(boolean root) {
		this.root = root;
		// Starts in the loading state. Because loadStep starts at -2, update runs two empty
		// loading steps before step 0.
		setState(1007);
		GameScreen4.comboBonus = 0;
		loadStep = -2;
	}

	private void initAnimSet() {
		animSet = new FrameLoader();
		// loadLevel uses the absolute value, 50, as the gap added after every sequence row.
		animSet.sequenceCount = -50;
		animSet.seq1 = animFrameSet0;
		animSet.seq2 = animFrameSet1;
		animSet.seq3 = animFrameSet2;
		animSet.seq4 = animFrameSet3;
		animSet.seq5 = animFrameSet4;
		animSet.seq6 = animFrameSet5;
		animSet.seq7 = animFrameSet6;
		animSet.seq8 = animFrameSet7;
		animSet.seq9 = animFrameSet8;
		animSet.seq10 = animFrameSet9;
		animSet.seq11 = animFrameSet10;
		animSet.seq12 = animFrameSet11;
		animSet.seq13 = animFrameSet12;
		animSet.seq14 = animFrameSet13;
		animSet.seq15 = animFrameSet14;
		animSet.seq16 = animFrameSet15;
		animSet.seq17 = animFrameSet16;
		animSet.seq18 = animFrameSet17;
		animSet.seq19 = animFrameSet18;
		animSet.seq20 = animFrameSet19;
	}

	/**
	 * Records the requested number in stageNumber before remapping, so retryLevel replays the same
	 * number. Levels above 20 reuse a random sequence from 18 + random(3). Each frame's kind
	 * places a slot or an item at Y = srcX + levelOffset. Each row then advances both levelLength
	 * and levelOffset.
	 */
	private void loadLevel(int levelNum) {
		stageNumber = levelNum;
		if (levelNum > 20) {
			levelNum = 18 + GameUtil.random(3);
		}

		animSet.loadSequence(levelNum);

		levelLength = 0;
		progress = 0;

		for (int i = 0; i < animSet.frames.length; i++) {
			for (int j = 0; j < animSet.frames[i].length; j++) {
				animSet.frames[i][j].srcX = Math
						.abs(animSet.frames[i][j].srcX);

				switch (animSet.frames[i][j].kind) {
				// Items / enemies
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					spawnSlot(animSet.frames[i][j], levelOffset);
					break;
				// Powerup items
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				{
					// The same X shift that spawnSlot applies to slots.
					int x = animSet.frames[i][j].duration - 29 - 8 - 7;
					int y = animSet.frames[i][j].srcX + levelOffset;
					// Kinds 7 to 11 become item kinds 1 to 5.
					int kind = animSet.frames[i][j].kind - 7 + 1;
					spawnItem(x, y, kind);
					break;
				}
				// Random item, occasionally the bonus item
				case 12:
				{
					int x = animSet.frames[i][j].duration - 29 - 8 - 7;
					int y = animSet.frames[i][j].srcX + levelOffset;
					// The bonus item (kind 6) can appear at most once per stage, when the roll is
					// below 15. Otherwise a plain item is placed.
					if (GameUtil.random(0, 100) < 15 && !bonusSpawned) {
						bonusSpawned = true;
						spawnItem(x, y, 6);
					} else {
						spawnItem(x, y, 0);
					}
					break;
				}
				}
			}

			// Example: a frame rate of -200 becomes 200, so both counters grow by 250.
			int waitAfter = Math.abs(animSet.sequenceCount);
			animSet.frameRates[i] = Math.abs(animSet.frameRates[i]);
			levelLength += animSet.frameRates[i] + waitAfter;
			levelOffset += animSet.frameRates[i] + waitAfter;
		}
	}

	/**
	 * Reuses FrameData fields as slot parameters, as the local names show. Radius is always 20,
	 * hits 1, and the kind is random. Motion -1 leaves the slot still with speed 0. A negative
	 * distance starts the slot moving toward its minimum. Horizontal ranges are clamped to -29 to
	 * 269, the same X bounds the craft and scroll use, while vertical ranges are not clamped. If
	 * all 60 slots are active, the slot is dropped.
	 */
	private void spawnSlot(FrameData fd, int levelOffset) {
		int type = fd.kind - 1;	// 0-4
		int x = fd.duration - 29 - 8 - 7;
		int y = fd.srcX + levelOffset;
		int motion = fd.width;		// -1=none, 0=horizontal, otherwise vertical
		int movDist = fd.height;	// Reciprocation distance (negative to swap direction)
		int speed = fd.dstX;
		int attackInterval = fd.dstY;

		for (int i = 0; i < slotCount; i++) {
			if (slotActive[i]) {
				continue;
			}

			slotActive[i] = true;
			slotX[i] = x;
			slotY[i] = y;
			slotType[i] = type;
			slotRadius[i] = 20;
			slotKind[i] = GameUtil.random(0, 2);
			slotHits[i] = 1;
			slotAttackInterval[i] = attackInterval;
			slotState[i] = 0;
			slotMotion[i] = motion;
			slotSpeed[i] = 0;

			if (slotMotion[i] == -1) {
				break;
			}

			slotSpeed[i] = speed;

			// Initial direction
			if (movDist < 0) {
				slotTowardMax[i] = false;
			} else {
				slotTowardMax[i] = true;
			}

			movDist = Math.abs(movDist);
			if (slotMotion[i] == 0) {
				slotMinPos[i] = x - movDist;
				slotMaxPos[i] = x + movDist;
				if (slotMinPos[i] < -29) {
					slotMinPos[i] = -29;
				}
				if (slotMaxPos[i] > 269) {
					slotMaxPos[i] = 269;
				}
			} else {
				slotMinPos[i] = y - movDist;
				slotMaxPos[i] = y + movDist;
			}
			break;
		}
	}

	// ================================================================
	// State machine
	// ================================================================
	/**
	 * Set state
	 */
	final void setState(int nextState) {
		// Resets modeTimer because update increments it as a per-state timer, and drawPlayer uses
		// it for the fly-up animation.
		state = nextState;
		modeTimer = 0;

		switch (state) {
		// Start game
		case 1000:
		{
			GameScreen4.score = 0;
			// Allocation runs before loadLevel because spawnSlot and the bullet code write into
			// these arrays. Each entry to state 1000 rebuilds the stage from scratch.
			initBoard(40, 10);
			allocSlots();
			allocBullets();
			initScroll();
			allocRotationTables();
			super.background.initScreen();
			// Content is laid out starting 120 below the origin.
			levelOffset = 120;

			loadLevel(level);
			// resetPlayer runs after loadLevel, and playerSprite must already exist from the
			// loading steps.
			resetPlayer();
			playerSprite.reset();
			initRotationTables();
			flashing = false;
			spawnCounter = 0;
			break;
		}
		// Playing
		case 1001:
			GameUtil.playTrack(GameSave.nextScreen);
			break;

		// Game over / record input
		case 1002:
			configure(playerSprite, points, score);
			break;

		case 1003:
			break;

		// Proceed to next stage
		case 1005:
			// The stage number stops at 99.
			stageNumber++;
			if (99 < stageNumber) {
				stageNumber = 99;
			}

			// Appends the next level after the current levelOffset, so play continues without a
			// reset. state is then assigned directly, so the state 1001 branch of this method
			// (playTrack) does not run.
			loadLevel(stageNumber);
			beginIntro();
			this.state = 1001;
			bonusSpawned = false;
			playerSprite.applyFlag(16, 40);
			break;

		// Hit
		case 1008:
			// When hasElapsed(5000) is true the crash sequence runs: effects are flagged and
			// frameCounter restarts for updateFlying. Otherwise the level restarts at once.
			if (GameScreen4.hasElapsed(5000)) {
				frameCounter = 0;
				playerSprite.applyFlag(32, 20);
				// Flag 2048 is applied only while the craft is on or above the bottom edge.
				if (screenY + scrollY <= GameUtil.screenHeight) {
					playerSprite.applyFlag(2048, 10);
				}
				GameUtil.playSound(687, false);
				GameUtil.playSound(709, false);
			} else {
				setRetryBlink();
				retryLevel();
			}
			break;

		// Fly up
		case 1009:
			// update in state 1009 counts this to 50 before advancing the story.
			spawnCounter = 0;
			GameUtil.playSound(711, false);
			break;
		}
	}


	// ================================================================
	// State transitions
	// ================================================================
	/**
	 * Start game from the beginning
	 */
	final void restartGame() {
		points = 0;

		// When gameMode is 1 the game always starts at level 1. Otherwise it starts at the
		// saved difficulty.
		if (1 == GameSave.gameMode) {
			level = 1;
		} else {
			level = GameSave.difficulty;
		}
		setState(1000);
		GameUtil.setSoftKeys(1, 4);
	}

	/**
	 * Retry level
	 */
	final void retryLevel() {
		// stageNumber holds the number before loadLevel's remap, so a stage above 20 is replayed
		// with a newly picked sequence.
		level = stageNumber;
		setState(1000);
		GameUtil.setSoftKeys(1, 4);
		initReady();
	}

	/**
	 * Start at the given level
	 */
	final void startAtLevel(int startLevel) {
		level = startLevel;
		setState(1000);
		initReady();
	}

	/**
	 * Advance to the next stage once the level has been scrolled past
	 */
	private void checkLevelEnd() {
		// Screen Y equals world Y plus scrollY, so -scrollY + screenHeight is the world Y at the
		// bottom edge. Example: with levelOffset 2000 and height 320, the stage ends once scrollY
		// falls below -1680.
		if (-scrollY + GameUtil.screenHeight > levelOffset) {
			setState(1005);
		}
	}

	final void handleEvent(int event) {
	}

	/**
	 * Places the craft at screen X centerX, Y 80, with the angle straight at 270. The shadow point
	 * starts at Y 60 (2000 world units off) and the tip at Y 65 (1500 world units off).
	 */
	private void resetPlayer() {
		ticks = 0;

		setMode(0);

		scrollThreshold = 110;

		worldX = GameUtil.centerX * 100;
		worldY = 8000;
		targetWorldY = 8000;
		screenX = worldX / 100;
		screenY = worldY / 100;
		prevScreenY = screenY;

		// The swing range is 210 to 330 in steps of 15; drawPlayer maps this range to its frames.
		angleMax = 330;
		angleMin = 210;
		angle = 270;
		angleStep = 15;

		gravity = 22;
		maxVelocity = 350;

		power = 0;
		thrust = 428;
		maxThrust = 1750;
		drag = -180;

		swingDir = 0;
		turnState = 0;

		shadowOffset = -2000;//Distance from player
		skyX = worldX;
		skyY = worldY + shadowOffset;
		skyScreenX = skyX / 100;
		skyScreenY = skyY / 100;

		playerSprite.setAnimType(16);
		playerSprite.moveWithAngle(angle, skyScreenX, skyScreenY);

		tipRadius = 1500;
		tipX = worldX / 100;
		tipY = (worldY - tipRadius) / 100;

		boostPower = 0;
		playerSprite.setAnimation(64);

		GameScreen4.comboBonus = 0;
	}

	// ================================================================
	// Input handling
	// ================================================================
	private void handleKey(int keyCode) {
		// For a fire key held while keyUp is false, power grows and the craft straightens.
		// If keyUp is true, control falls through to the default branch and the flight
		// resets to descending.
		switch (keyCode) {
		case -5:case -2:case 53:case 56:
		{
			markVisible();

			if (!GameUtil.keyUp) {
				ticks++;

				// Add power
				power += thrust;
				if (power > maxThrust) {
					power = maxThrust;
				}
				setMode(1);

				// The first 10 held ticks do not straighten the angle. After that it moves 1
				// degree per call toward 270.
				if (ticks <= 10) {
					break;
				}

				// Return fuselage angle to straight (270)
				if (angle < 270) {
					angle++;
					if (angle > 270) {
						angle = 270;
					}
				} else if (angle > 270) {
					angle--;
					if (angle < 270) {
						angle = 270;
					}
				}
				break;
			}
		}

		default:
			// Also clears vertical velocity, so gravity builds from zero again.
			GameUtil.keyUp = false;
			GameUtil.keyDown = false;
			ticks = 0;
			velocityY = 0;
			// Descending
			setMode(0);
			break;
		}
	}

	/**
	 * Modes 0 and 2 restart frameCounter, which updateRotation, updateGlide and updateFlying all
	 * read. Mode 1 leaves it running, so repeated setMode(1) calls while thrusting do not reset
	 * it.
	 */
	private void setMode(int newMode) {
		mode = newMode;

		switch (mode) {
		case 0:
			// Descending (straight down)
			frameCounter = 0;
			break;
		case 1:
			break;
		case 2:
			frameCounter = 0;
			playerSprite.applyFlag(32, 20);
			if (screenY + scrollY <= GameUtil.screenHeight) {
				playerSprite.applyFlag(2048, 10);
			}
			break;
		}
	}

	/**
	 * Per-tick motion in the crash state. The craft is pushed at angle 270 with full thrust, and
	 * gravity is added to worldY rather than subtracted as in updateGlide. The shadow point shifts
	 * 8 px per update. Position and tip change only while frameCounter is below 60. Once
	 * frameCounter is past 60, flashing starts and state 1002 is set.
	 */
	private void updateFlying() {
		power += thrust;
		if (power > maxThrust) {
			power = maxThrust;
		}
		setMode(1);
		angle = 270;

		// Update position
		power += drag;
		if (power < 0) {
			power = 0;
		} else {
			worldX += GameUtil.cosTable[GameUtil.addAngle(angle, 180)] * power / 1000;
			worldY += GameUtil.sinTable[GameUtil.addAngle(angle, 180)] * power / 2000;
		}

		velocityY += gravity;
		if (velocityY > maxVelocity) {
			velocityY = maxVelocity;
		}
		if (frameCounter < 60)
		{
			worldY += velocityY;
			prevScreenX = screenX; prevScreenY = screenY;
			screenX = worldX / 100;
			screenY = worldY / 100;
			tipX = GameUtil.cosTable[GameUtil.addAngle(angle, 180)] * tipRadius / 1000 + worldX;
			tipY = GameUtil.sinTable[GameUtil.addAngle(angle, 180)] * tipRadius / 1000 + worldY;
			tipX /= 100;
			tipY /= 100;
		}
		updateRotation(screenX + scrollX, screenY + scrollY);

		skyY += 800;
		skyScreenX = skyX / 100;
		skyScreenY = skyY / 100;
		playerSprite.moveWithAngle(angle, skyScreenX, skyScreenY);

		if (frameCounter > 60) {
			flashing = true;
			if (frameCounter > 10) {
				setState(1002);
			}
			frameCounter++;
		}

		// When the tip's screen Y is above centerY, the scroll moves 10 per update, clamped so the
		// tip lands exactly on centerY.
		if (tipY + scrollY < GameUtil.centerY) {
			scrollY += 10;
			if (tipY + scrollY > GameUtil.centerY) {
				scrollY = GameUtil.centerY - tipY;
			}
		}
	}

	/**
	 * Play-state physics, in this order: drag, knock-back, side walls, turning, gravity and lift,
	 * vertical step, limits, tip, angle update and shadow point.
	 */
	private void updateGlide() {
		frameCounter++;
		// Update position
		power += drag;
		if (power < 0) {
			power = 0;
		} else {
			worldX += GameUtil.cosTable[GameUtil.addAngle(angle, 180)] * (-power) / 1000;
			worldY += GameUtil.sinTable[GameUtil.addAngle(angle, 180)] * (-power) / 1000;
		}

		// Knock-back from a slot hit
		if (boostPower != 0) {
			// Knock-back moves along angleIndex and decays by boostDecay each update until it
			// reaches zero.
			worldX += GameUtil.cosTable[angleIndex] * boostPower / 1000;
			worldY += GameUtil.sinTable[angleIndex] * boostPower / 1000;
			boostPower -= boostDecay;
			if (boostPower < 0) {
				boostPower = 0;
			}
		}

		// The world X limits -2900 and 26900 match the slot range of -29 to 269 px. Near-vertical
		// angles snap to 270. Other angles set a mirrored turn target and cut power to a sixth,
		// and the knock-back direction is mirrored too.
		if (worldX < -2900) {
			worldX = -2900;
			if (angle <= 280 && angle >= 260) {
				angle = 270;
			} else {
				turnTarget = GameUtil.normalizeAngle(270 - (angle - 270));
				power /= 6;
				turnState = 1;
				//角度補正
				angleIndex = GameUtil.normalizeAngle(270 - (angleIndex - 270));
			}
		} else if (worldX > 26900) {
			worldX = 26900;
			if (angle <= 280 && angle >= 260) {
				angle = 270;
			} else {
				// The right wall mirrors about an offset of 285, not 270. Example: angle 320 gives
				// a target of 235, and the first turn step (350) passes it, so the angle is set to
				// 235.
				turnTarget = GameUtil.normalizeAngle(270 - (angle - 285));
				power /= 6;
				turnState = 2;
				//角度補正
				angleIndex = GameUtil.normalizeAngle(270 - (angleIndex - 285));
			}
		}

		//Turn
		switch (turnState) {
		case 1:
			// Example at the left wall from angle 230: the target is 310, the step gives 200,
			// which is below the target, so the angle becomes 310 in one update.
			angle -= angleStep * 2;
			if (angle < turnTarget) {
				angle = turnTarget;
				turnState = 0;
			}
			break;
		case 2:
			angle += angleStep * 2;
			if (angle > turnTarget) {
				angle = turnTarget;
				turnState = 0;
			}
			break;
		}

		velocityY += gravity;
		if (velocityY > maxVelocity) {
			velocityY = maxVelocity;
		}

		// Apply active lift boosts
		for (int i = 0; i < 2; i++) {
			if (!flagActive[i]) {
				continue;
			}
			switch (i) {
			case 1:
				velocityY += flagPower[1];
				flagPower[1] -= 60;
				if (flagPower[1] < 0) {
					flagPower[1] = 0;
					flagActive[1] = false;
				}
				break;
			case 2:
				velocityY += flagPower[2];
				flagPower[2] -= 40;
				if (flagPower[2] < 0) {
					flagPower[2] = 0;
					flagActive[2] = false;
				}
				break;
			}
		}

		// Until the scroll has moved 22, the craft cannot pass world Y 8000, its starting height.
		worldY -= velocityY;
		if (scrollY < 22 && worldY < 8000) {
			worldY = 8000;
		}

		prevScreenX = screenX; prevScreenY = screenY;
		screenX = worldX / 100;
		screenY = worldY / 100;

		// While Settings.invincible is set, the craft is held 10 px above the bottom edge, and worldY
		// is rebuilt from the clamped screen Y.
		if (Settings.invincible && screenY + scrollY > GameUtil.screenHeight - 10) {
			screenY = GameUtil.screenHeight - 10 - scrollY;
			worldY = screenY * 100;
		}
		// Reaching within 25 px of the top screen edge crashes the craft.
		if (screenY + scrollY <= 25) {
			setState(1008);
		}

		// The tip is tipRadius along angle + 180, computed in world units and then divided down.
		tipX = GameUtil.cosTable[GameUtil.addAngle(angle, 180)] * tipRadius / 1000 + worldX;
		tipY = GameUtil.sinTable[GameUtil.addAngle(angle, 180)] * tipRadius / 1000 + worldY;
		tipX /= 100;
		tipY /= 100;

		// Mode 0 at the start height eases the angle back 20 per update. Otherwise the craft
		// swings. Mode 1 refreshes the rotation points. Mode 2 swings and ends the game after 20
		// frames.
		switch (mode) {
		case 0:
			if (scrollY <= 22 && worldY == 8000) {
				if (angle < 270) {
					angle += 20;
					if (angle > 270) {
						angle = 270;
					}
				} else if (angle > 270) {
					angle -= 20;
					if (angle < 270) {
						angle = 270;
					}
				}
			} else {
				updateSwing();
			}
			break;
		case 1:
			updateRotation(screenX + scrollX, screenY + scrollY);
			break;
		case 2:
			updateSwing();
			if (frameCounter > 20) {
				setState(1002);
			}
			break;
		}
		// A negative offset along angle is the same as a positive one along angle + 180, so the
		// shadow point lies on the tip's ray, 20 px out instead of 15.
		skyX = GameUtil.cosTable[angle] * shadowOffset / 1000 + worldX;
		skyY = GameUtil.sinTable[angle] * shadowOffset / 1000 + worldY;
		skyScreenX = skyX / 100;
		skyScreenY = skyY / 100;
		playerSprite.moveWithAngle(angle, skyScreenX, skyScreenY);
	}

	/**
	 * Sweeps between angleMin and angleMax at angleStep per update. From 270 it takes five steps
	 * to clamp at 210 and turn. Each end sets a different playerSprite animation type.
	 */
	private void updateSwing() {
		// Glide swing
		switch (swingDir) {
		case 0:
			angle -= angleStep;
			if (angle < angleMin) {
				angle = angleMin;
				swingDir = 1;
				playerSprite.setAnimType(16);
			}
			break;
		case 1:
			angle += angleStep;
			if (angle > angleMax) {
				angle = angleMax;
				swingDir = 0;
				playerSprite.setAnimType(1);
			}
			break;
		}
	}

	// ================================================================
	// Scroll / camera
	// ================================================================
	private void initScroll() {
		scrollX = 0;
		scrollY = 0;
		// With centerX 120 the range is 75 to 165, and the limits are -45 and 45. A craft at X 165
		// then draws at 165 - 45 = 120, the same spot as inside the range.
		scrollMinX = -29 + (GameUtil.centerX - 16);
		scrollMaxX = 269 - (GameUtil.centerX - 16);

		scrollLimitNeg = -(scrollMaxX - GameUtil.centerX);
		scrollLimitPos = -scrollLimitNeg;
	}

	/**
	 * Inside the X range, scrollX is forced so the craft sits at centerX, and the deltaX addition
	 * is overwritten whenever it misses. Outside the range, scroll is pinned at a limit so the
	 * world edge stays on screen.
	 */
	private void updateScroll(int prevX, int prevY, int curX, int curY) {
		int deltaX = prevX - curX;
		int deltaY = prevY - curY;

		// Scroll X
		if (curX < scrollMinX || curX > scrollMaxX) {
			if (curX > scrollMaxX) {
				scrollX = scrollLimitNeg;
			} else if (curX < scrollMinX) {
				scrollX = scrollLimitPos;
			}
		} else {
			scrollX += deltaX;
			if (curX + scrollX != GameUtil.centerX) {
				scrollX = GameUtil.centerX - curX;
			}
		}

		// Scroll Y - upward only, stopped on downward
		if (deltaY < 0) {
			if (scrollOffset == 0) {
				scrollY += deltaY;
				progress += deltaY;
				cameraY += deltaY;
			} else {
				scrollOffset += deltaY;
				if (scrollOffset < 0) {
					scrollY += scrollOffset;
					progress += scrollOffset;
					scrollOffset = 0;
				}
			}
		} else {
			if (curY + scrollY < scrollThreshold) {
				scrollOffset = scrollThreshold - (curY + scrollY);
			}
		}
	}

	/**
	 * Altitude milestone tracking.
	 * When worldY has moved more than 1000 past the target in the -Y direction,
	 * the retry tick is updated and the target moves to the current position.
	 */
	private void trackAltitude(int worldY) {
		// Only a worldY larger than the target by more than 1000 counts. Example: target 8000 and
		// worldY 10500 give diff -2500, so scaleByMode receives 2 and the target becomes 10500.
		// Moving the other way never updates the target.
		int diff = targetWorldY - worldY;
		if (Math.abs(diff) > 1000) {
			if (diff < 0) {
				points = GameScreen4.scaleByMode(points, Math.abs(diff) / 1000);
				targetWorldY = worldY;
			}
		}
	}

	private void drawPlayer() {
		// Maps the angle to frames 0 to 8: angle 330 gives 0, 270 gives 4 and 210 gives 8. Frames
		// start at base 18 while a key is held, otherwise at 1.
		int flyAnim = 8 - (angle - angleMin) / angleStep;
		if (flyAnim < 0) {
			flyAnim = 0;
		}
		if (flyAnim > 8) {
			flyAnim = 8;
		}

		if (state == 1008) {
			if (hitResult == 1) {
				planeSprite.drawAnimatedAt(GameUtil.graphics, 0, frameCounter, scrollX + tipX, scrollY + tipY);
			} else {
				planeSprite.drawAnimatedAt(GameUtil.graphics, 0, frameCounter, scrollX + tipX, scrollY + tipY);
			}
		} else if (state == 1009) {
			// Upward
			planeSprite.drawAnimatedAt(GameUtil.graphics, 27, modeTimer, scrollX + tipX, scrollY + tipY);
		} else {
			if (GameScreen4.comboBonus <= 0) {
				planeSprite.setPalette(
					GameSave.bonusLevel % 2 == 0 ? 0 : 2);
			} else {
				planeSprite.setPalette(
					GameSave.bonusLevel % 2 == 0 ? 0 : 2);
				paintCounter(scrollX + tipX, scrollY + tipY);
			}

			paintFlash(scrollX + tipX, scrollY + tipY + 30);

			int base = (ticks > 0) ? 18 : 1;
			switch (mode) {
			default:
			case 0:
			case 1:
				planeSprite.drawAnimatedAt(GameUtil.graphics,
					base + flyAnim, GameView.frameCounter, scrollX + tipX, scrollY + tipY);
				break;
			case 2:
				// In mode 2 the craft is drawn only when blink2 is zero, which makes it flicker.
				if (Screen.blink2 != 0) {
					break;
				}
				planeSprite.drawAnimatedAt(GameUtil.graphics,
					base + flyAnim, GameView.frameCounter, scrollX + tipX, scrollY + tipY);
				break;
			}

			showHit(scrollX + tipX, scrollY + tipY - 30);
			paintVisible();
		}

		if (mode == 1) {
			playerSprite.drawHitLabel(GameUtil.graphics, -scrollX, -scrollY);
		}
	}

	// ================================================================
	// Main input / tick / render
	// ================================================================
	final void handleInput() {
		// Fire keys
		if (GameUtil.keyCode == 53 || GameUtil.keyCode == -5
			|| GameUtil.keyCode == -2 || GameUtil.keyCode == 56)
		{
		// Outside play, fire keys clear keyDown and do not steer.
		if (state != 1001)
		{
			GameUtil.keyDown = false;
		}

			switch (state) {
			case 1001:
				// Mode 2 ignores input until updateGlide ends the game.
				if (this.mode != 2) {
					handleKey(GameUtil.keyCode);
				}
				break;
			case 1007:
				startWhenLoaded(loadStep, 15);
				break;
			}
		} else {
			// With no fire key, the craft drops to mode 0 unless it is in mode 2 or the crash
			// state. handleKey(-1) then runs the default reset.
			GameUtil.keyDown = false;
			GameUtil.keyUp = true;

			if (this.mode != 2 && state != 1008) {
				setMode(0);
			}

			switch (state) {
			case 1001:
				if (this.mode != 2) {
					handleKey(-1);
				}
				break;
			}
		}
	}

	/**
	 * Play-state order matters. updateScroll uses the previous and current screen positions left
	 * by the last updateGlide, so the view lags the craft by one update. Slots and bullets move
	 * before collision checks, so hits use this tick's positions.
	 */
	final void update() {
		modeTimer++;
		switch (state) {
		case 1001:
			if (GameSave.reachedThreshold(score)
					&& GameSave.gameMode == 0) {
				setState(1009);
			}
			checkLevelEnd();
			// The combo bonus lasts one tick per unit. While it is positive, hits are ignored and
			// slots are knocked away.
			if (GameScreen4.comboBonus > 0) {
				GameScreen4.comboBonus--;
			}
			updateScroll(prevScreenX, prevScreenY, screenX, screenY);
			updateGlide();
			trackAltitude(worldY);
			updateSlots();
			moveBullets();
			checkSlotCollisions();
			checkBulletHits();
			updateItems();
			removeOffTop(scrollY);
			if (tryCatchItem(skyScreenX, skyScreenY, 16)) {
				GameUtil.playSound(688, false);
			}
			hudFrames.advanceFrame(0);
			break;

		case 1008:
			checkLevelEnd();
			updateFlying();
			updateItems();
			moveBullets();
			super.hudFrames.advanceFrame(0);
			// frameCounter drives updateFlying's 60-update limit and the crash animation.
			frameCounter++;
			break;

		case 1009:
		{
			// Fly up
			int moveStep = 12;
			int border = GameUtil.centerX;
			// While the tip's screen Y is at most 240, the tip slides 12 px per tick toward X 120,
			// clamped so it stops there. The tip's screen Y grows 6 px per tick (tip +12, scroll
			// -6). advanceStory is called on every tick from tick 50 of this state.
			if (scrollY + tipY <= 240) {
			if (scrollX + tipX < border) {
					tipX += moveStep;
					if (scrollX + tipX >= border) {
						tipX = border - scrollX;
					}
			} else if (scrollX + tipX > border) {
					tipX -= moveStep;
					if (scrollX + tipX <= border) {
						tipX = border - scrollX;
					}
			}
				tipY += moveStep;
				scrollY -= 6;
		}
			if (spawnCounter >= 50) {
				GameSave.advanceStory(true);
			} else {
				spawnCounter++;
			}
			break;
		}

		case 1007:
		{
			// Load
			switch (loadStep) {
			case 0:
			{
				if (super.itemSprites == null) {
					BSprite img = GameUtil.loadSprite(35, true);
					super.itemSprites = new FrameDrawer(img);
					super.itemSprites.setRange(0, 4, true);
				}
				GameUtil.releaseCaches();
				initAnimSet();
				break;
			}
			case 2:
			{
				initPlay();
				if (super.stageBadge == null) {
					BSprite img = GameUtil.loadSprite(68, 7, false);
					super.stageBadge = new FrameDrawer(img);
				}
				if (super.stageCounter == null) {
					BSprite img = GameUtil.loadSprite(69, 7, false);
					super.stageCounter = new FrameDrawer(img);
				}
				GameUtil.releaseCaches();
				System.gc();
				break;
			}
			case 4:
				// Step 8 creates playerSprite again, replacing this one.
				playerSprite = new AnimatedSprite(GameUtil.graphics, GameSave.bonusLevel);
				playerSprite.loadFrames(64);
				playerSprite.setAnimation(64);
				break;
			case 6:
			{
				BSprite img = GameUtil.loadSprite(31, false);
				img.buildImages(GameSave.rewardCount, 0, -1, -1);
				effectSprite = new FrameDrawer(img);
				effectSprite.setRange(0, 16, true);
				effectSprite.setCell(66, true);
				effectSprite.setPalette(GameSave.rewardCount);
				img.clearPixelData();
				break;
			}
			case 8:
			{
				BSprite img = null;
				// bonusLevel picks the craft image, and its parity picks the colour variant 0 or
				// 2, the same choice drawPlayer passes to setPalette.
				boolean plane = (GameSave.bonusLevel < 2);
				if (plane) {
					img = GameUtil.loadSprite(33, false);
				} else {
					img = GameUtil.loadSprite(32, false);
				}
				img.buildImages(GameSave.bonusLevel % 2 == 0 ? 0 : 2, 0, -1, -1);
				planeSprite = new FrameDrawer(img);
				planeSprite.setRange(0, 16, true);
				planeSprite.setCell(66, true);
				playerSprite = new AnimatedSprite(GameUtil.graphics, GameSave.bonusLevel);
				playerSprite.loadFrames(64);
				playerSprite.setAnimation(64);
				img.clearPixelData();
				break;
			}
			case 10:
				super.background = new ScreenHolder(GameUtil.graphics, 7);
				break;
			case 12:
				GameUtil.releaseCaches();
				GameUtil.releaseCaches();
				System.gc();
				break;
			case 14:
				// restartGame builds the stage, then state is set back to 1007 so the loading
				// steps and drawProgress keep running.
				restartGame();
				state = 1007;
				break;
			case 100:
				state = 1000;
				break;
			}

			// loadStep stops at 15, the total that drawProgress and startWhenLoaded receive.
			if (loadStep < 15) {
				loadStep++;
				break;
			}
			break;
		}
		}
	}

	// ================================================================
	// Rendering
	// ================================================================
	final void paint() {
		switch (state) {
		case 1001:
			// At the end of a frame, input is reset the same way handleKey's default branch does,
			// leaving the craft descending.
			if (GameView.frameDone) {
				GameUtil.keyUp = false;
				GameUtil.keyDown = false;
				ticks = 0;
				velocityY = 0;

				// Descending
				setMode(0);
			}

			// Drawn back to front. drawPopup and updateClouds also advance timers, so they
			// progress only in states that render them.
			super.background.paintScreen(GameUtil.graphics, scrollX, scrollY);
			updateClouds();
			drawSlots();
			drawPopup();
			drawItemsFront(scrollX, scrollY, 2);
			drawPlayer();
			drawBullets();
			drawHud();
			drawFlash();
			// Draw message panel
			GameUtil.graphics.setColor(0xFF0000);
			panel.render(GameUtil.graphics, -scrollX, -scrollY + 60);
			break;
		case 1008:
			super.background.paintScreen(GameUtil.graphics, scrollX, scrollY);
			updateClouds();
			drawSlots();
			drawItemsFront(scrollX, scrollY, 2);
			drawPlayer();
			drawBullets();
			// spawnCounter is zero from state 1000 and counts rendered crash frames. The fade
			// resets on the first frame, and drawFlash uses the count as fade progress.
			if (spawnCounter == 0) {
				GameUtil.drawFlash(GameUtil.graphics);
			}
			spawnCounter++;
			drawFlash();
			drawHud();
			GameUtil.graphics.setColor(0xFF0000);
			break;

		case 1009:
			super.background.paintScreen(GameUtil.graphics, scrollX, scrollY);
			updateClouds();
			drawSlots();
			drawPopup();
			drawItemsFront(scrollX, scrollY, 2);
			// While isBlinkRetrying is true, the craft is drawn only on even frames.
			if (!isBlinkRetrying() || GameView.frameCounter % 2 == 0) {
				drawPlayer();
			}
			drawBullets();
			drawHud();
			drawFlash();
			GameUtil.graphics.setColor(0xFF0000);
			panel.render(GameUtil.graphics, -scrollX, -scrollY + 60);
			paintGameOver();
			break;

		case 1007:
			drawProgress(loadStep, 15, GameSave.currentScreen);
			break;
		}
	}

	/**
	 * For rewardCount 1, a list of moving clouds is used. Otherwise a single cloud counts down
	 * from 48, is placed at timer 1 (80 px from the tip, 120 px left of the view), then drifts
	 * right 4 px per frame. Past screen X 480 the timer restarts. spawnTimer is static, so the
	 * countdown carries across instances.
	 */
	private void updateClouds() {
		if (GameSave.rewardCount == 1) {
			updateCloudList();
		} else {
		if (spawnTimer > 0) {
			spawnTimer--;
		}
		if (spawnTimer == 1) {
			IntroScreen.trailY = tipY + 80;
			IntroScreen.trailX = scrollX - 120;
		}
		if (IntroScreen.spawnTimer <= 0) {
			// Draw cloud
			if (GameSave.rewardCount == 0) {
					effectSprite.drawAnimatedAt(GameUtil.graphics, 45,
						GameView.frameCounter, scrollX + trailX, scrollY + trailY);
			} else {
					effectSprite.drawAnimatedAt(GameUtil.graphics, 49,
						GameView.frameCounter, scrollX + trailX, scrollY + trailY);
			}
			trailX += 4;

			// Remove cloud
				if (scrollX + trailX > 480) {
					IntroScreen.spawnTimer = 48;
					GameUtil.random(0, 1);
			}
			}
		}
	}

	/**
	 * Keeps up to five clouds as {Y, X, direction}. Each new Y is at least 60 past the previous
	 * one: last 300 and a roll giving 330 becomes 360. Rightward clouds start at scrollX - 120 and
	 * leftward ones at scrollX + 360. They move 8 px per frame and are removed past screen X 480
	 * or -240. The list is walked backward so removal does not skip elements.
	 */
	private void updateCloudList() {
		// Add cloud
		if (trailList.size() < 5) {
			int[] cloud = new int[3];
			cloud[0] = tipY + GameUtil.random(0, 160);
			if (cloud[0] - IntroScreen.lastTrailY < 60) {
				cloud[0] = IntroScreen.lastTrailY + 60;
			}
			IntroScreen.lastTrailY = cloud[0];
			cloud[2] = GameUtil.random(0, 100) > 50 ? 1 : 0;
			cloud[1] = cloud[2] == 0 ? (scrollX - 120) : (scrollX + 120 + 240);
			trailList.addElement(cloud);
		}

		// Update position
		for (int i = trailList.size() - 1; i >= 0; i--) {
			int[] cloud = (int[]) trailList.elementAt(i);
			effectSprite.drawAnimated(GameUtil.graphics, 49,
					GameView.frameCounter, scrollX + cloud[1], scrollY + cloud[0], cloud[2] == 0 ? 0 : 1);
			cloud[1] += cloud[2] == 0 ? 8 : -8;

			trailList.setElementAt(cloud, i);
			if ((cloud[2] == 0 && scrollX + cloud[1] > 480)
					|| (cloud[2] == 1 && scrollX + cloud[1] < -240)) {
				trailList.removeElementAt(i);
			}
		}
	}

	// ================================================================
	// Flash / HUD
	// ================================================================
	private void drawFlash() {
		if (flashing) {
			GameUtil.drawFade(GameUtil.graphics, spawnCounter);
		}
	}

	/**
	 * Passes progress, which changes with the vertical scroll, and the negated level length from
	 * loadLevel to the progress bar.
	 */
	private void drawHud() {
		paintHud(stageNumber, points);
		GameScreen4.drawProgressBar(progress, -levelLength, 4, 28);
	}
}
