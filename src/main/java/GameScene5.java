/**
 * Runs a round-based game scene as a state machine: setState applies each state's entry actions,
 * and update, paint and handleInput dispatch on the same state field for loading (1007), round
 * setup (1000), play (1001), round advance (1005), hit (1008), the 1009 ending and 1002. Slot 0 of
 * a set of parallel per-slot arrays is the player, who circles the origin at a fixed depth with a
 * signed angular speed. Slots 1–49 hold objects that spawn at ceilY and lose depth each tick until
 * they pass floorY, driven by the rows of waves that loadLevel picks and by the steps of
 * movePatterns. Each play tick spawns through advanceWave, tests hits against the previous tick's
 * positions, then moves the player, rings and objects, mapping every point through
 * projectToScreen, whose static scaleX and scaleY drift toward the player's side. Rings live in a
 * queue, are recycled from floor to ceiling and are recoloured from ringColors.
 */
final class GameScene5 extends GameScreen4 {

	/**
	 * Starts in loading state 1007, which has no case in setState, so only the field changes.
	 * loadStep begins at -2, so update idles for two ticks before it reaches loading step 0.
	 */
	public GameScene5(boolean flag) {
		this.root = flag;
		this.setState(1007);
		GameScreen4.comboBonus = 0;
		this.loadStep = -2;
	}

	/**
	 * Stores the state and runs its entry actions; a state without a case only changes the field.
	 * Some cases overwrite the state again: 1005 ends in 1001, and the retry path of 1008 goes
	 * through setState(1000).
	 */
	final void setState(int state) {
		this.state = state;
		switch(this.state) {
		case 1000:
			GameUtil.setSoftKeys(1, 4);
			// The order matters. Scales restart at magnitudes of 2 or more, so projectToScreen
			// never divides by zero. setOrigin must come before centerRing and the projections
			// that read originX and originY. initLayout must precede createRings and the first
			// updatePlayerSprite, and allocateSprites must precede initPlayerSprite, which writes
			// slot 0 of the new arrays.
			scaleY = 2;
			scaleX = 3;
			GameScreen4.score = 0;
			this.playerSprite.reset();
			this.loadLevel(this.startLevel);
			this.allocateSprites();
			background.initScreen();
			this.initPlayerSprite();
			// paint in state 1008 adds one to endTicks per frame, so starting at -40 means no fade
			// for 40 frames, and the threshold of 10 that hands over to 1002 comes after 50
			// frames.
			this.endTicks = -40;
			setOrigin(120, 150, 20);
			this.initLayout();
			this.centerRing = new RotatingRing(0, 5, originY, 16777215);
			this.createRings();
			this.updatePlayerSprite();
			this.updateView();
			this.updateRings();
			break;
		case 1001:
			GameUtil.playTrack(GameSave.nextScreen);
			break;
		case 1005:
			// Advances to the next round, capped at 99. Clearing powerUpSpawned lets a kind-6
			// power-up spawn again.
			++roundCount;
			powerUpSpawned = false;
			if(99 < roundCount) {
				roundCount = 99;
			}

			this.loadLevel(roundCount);
			this.beginIntro();
			// Assigned directly instead of calling setState(1001), so the track started in case
			// 1001 is not played again.
			this.state = 1001;
			this.playerSprite.applyFlag(16, 40);
			break;
		case 1008:
			if(GameScreen4.hasElapsed(5000)) {
				// stateTicks is reset so the hit animation that drawSprites draws with stateTicks
				// starts from its beginning.
				this.playerSprite.applyFlag(2048, 10);
				this.stateTicks = 0;
				GameUtil.playSound(709, false);
			} else {
				// Retry path: clears the pending key and menu, hides the player and restarts the
				// current round. Because retryLevel calls setState(1000), the scene does not stay
				// in 1008.
				GameUtil.keyCode = -1;
				GameUtil.activeMenu = null;
				this.playerSprite.visible = false;
				this.setRetryBlink();
				this.retryLevel();
			}
			break;
		case 1009:
			// Resets endTicks so the 50-tick hold in update's 1009 branch counts from 0.
			this.endTicks = 0;
			GameUtil.playSound(711, false);
			break;
		case 1002:
			this.configure(this.playerSprite, this.points, GameScreen4.score);
			break;
		}

	}

	/**
	 * Starts from scratch: points go to 0, the first level is 1 in game mode 1 and
	 * GameSave.difficulty otherwise, and the whole scene is rebuilt through setState(1000).
	 */
	final void restartLevel() {
		this.points = 0;
		if(1 == GameSave.gameMode) {
			this.startLevel = 1;
		} else {
			this.startLevel = GameSave.difficulty;
		}

		this.setState(1000);
		GameUtil.setSoftKeys(1, 4);
	}

	final void retryLevel() {
		// Restarts at the round in progress; loadLevel inside setState(1000) writes this same
		// value back into roundCount.
		this.startLevel = roundCount;
		this.setState(1000);
		this.initReady();
	}

	final void startAtLevel(int level) {
		// Levels above 20 are clamped here, before loadLevel can replace them with a random level.
		if(level > 20) {
			level = 20;
		}

		this.startLevel = level;
		this.setState(1000);
		this.initReady();
	}

	final void handleEvent(int value) {
	}

	private void allocateSprites() {
		// Every per-slot array has 50 entries, indexed by slot: slot 0 is the player and slots
		// 1–49 are spawned objects. setState(1000) calls this, so each restart drops all objects.
		this.positions = new Point3[50];

		for(int index = 0; index < 50; ++index) {
			this.positions[index] = new Point3();
		}

		this.active = new boolean[50];
		this.collected = new int[50];
		this.ticks = new int[50];
		this.kinds = new int[50];
		this.depths = new int[50];
		this.angles = new int[50];
		this.speeds = new int[50];
		this.spins = new int[50];
		this.hitRadii = new int[50];
	}

	/**
	 * Claims the lowest inactive slot from 1 to 49; if every slot is busy, nothing spawns.
	 * Settings come from row currentWave of waves: column 4 is the base speed, column 5 the chance
	 * of a faster kind 3, and column 6 the chance of a bonus. Later steps override earlier ones,
	 * so a bonus roll turns kind 3, 4 or 5 into kind 2 or 6.
	 */
	private void spawnSprite() {
		int slot = 1;

		while(slot < 50) {
			if(!this.active[slot]) {
				this.active[slot] = true;
				this.collected[slot] = 0;
				this.ticks[slot] = 0;
				this.kinds[slot] = 1;
				this.depths[slot] = this.ceilY;
				this.angles[slot] = GameUtil.random(360);
				this.hitRadii[slot] = 80;
				this.speeds[slot] = this.waves[this.currentWave][4];
				if(GameUtil.chance(this.waves[this.currentWave][5])) {
					++this.speeds[slot];
					this.kinds[slot] = 3;
					if(GameUtil.random(2) == 0) {
						// Kind 3 moves one step faster, gets a hit radius of 92 and a nonzero spin
						// of magnitude (random(3)+1)*2 with a random sign.
						this.spins[slot] = (GameUtil.random(3) + 1) * 2;
					} else {
						this.spins[slot] = -(GameUtil.random(3) + 1) * 2;
					}

					this.hitRadii[slot] = 92;
				} else {
					// Otherwise the object may be one step slower. It may also become kind 4
					// (radius 100) when random(0, 3) returns 0, or kind 5 (radius 90) for any
					// other result.
					if(GameUtil.chance(10)) {
						--this.speeds[slot];
					}

					if(GameUtil.chance(30)) {
						if(GameUtil.random(0, 3) == 0) {
							this.kinds[slot] = 4;
							this.hitRadii[slot] = 100;
						} else {
							this.kinds[slot] = 5;
							this.hitRadii[slot] = 90;
						}
					}
				}

				if(GameUtil.chance(this.waves[this.currentWave][6])) {
					byte bonusKind;
					// at most one kind-6 power-up until the next round starts
					if(!powerUpSpawned && GameUtil.random(0, 100) < 50) {
						bonusKind = 6;
					} else {
						bonusKind = 2;
					}

					if(bonusKind == 6) {
						powerUpSpawned = true;
					}

					this.kinds[slot] = bonusKind;
					this.hitRadii[slot] = 110;
					// Bonuses fall at a speed of 2 or less; for example, a row with base speed 4
					// gives a bonus that moves 2 per tick.
					if(this.speeds[slot] > 2) {
						this.speeds[slot] = 2;
					}
				}
				break;
			}

			++slot;
		}

	}

	/**
	 * Tests each active, uncollected object against the player in slot 0, using positions
	 * projected on the previous tick. An object is hit only when its z is within 14 of the
	 * player's z (strictly less than 15) and distance3d is below that slot's hitRadii entry.
	 */
	private void checkSpriteHits() {
		int slot = 1;

		while(slot < 50) {
			// Stops the scan once a hit has put the scene into 1008, so one tick registers one
			// fatal hit. On the retry path setState(1000) replaces the state, and the rebuilt
			// arrays have only slot 0 active.
			if(this.state == 1008) {
				return;
			}

			if(this.active[slot] && this.collected[slot] == 0 && this.positions[0].z + 15 > this.positions[slot].z && this.positions[0].z - 15 < this.positions[slot].z && GameUtil.distance3d(this.positions[0].x, this.positions[0].y, this.positions[0].z, this.positions[slot].x, this.positions[slot].y, this.positions[slot].z) < this.hitRadii[slot]) {
				switch(this.kinds[slot]) {
				case 1:
				case 3:
				case 4:
				case 5:
					// Hazard kinds 1, 3, 4 and 5 do nothing while Settings.invincible is set or
					// while comboBonus is above 0.
					if(Settings.invincible) {
						break;
					}

					// Kind 1 plays sound 678, kinds 3 and 4 play 682, and kind 5 plays neither;
					// every fatal hit then plays 687.
					if(GameScreen4.comboBonus <= 0) {
						if(this.kinds[slot] != 3 && this.kinds[slot] != 4) {
							if(this.kinds[slot] == 1) {
								GameUtil.playSound(678, false);
							}
						} else {
							GameUtil.playSound(682, false);
						}

						GameUtil.playSound(687, false);
					}

					if(GameScreen4.comboBonus <= 0) {
						this.setState(1008);
					}
					break;
				case 2:
					// The collected bonus keeps its slot and keeps falling until updateSprites
					// retires it at floorY. Resetting ticks makes drawSprites start its burst at
					// frame 0. A popup appears only when comboValue is above 1, with comboValue -
					// 2 as its index; for example, 3 gives popup 1.
					this.ticks[slot] = 0;
					this.collected[slot] = 1;
					int comboValue = GameScreen4.baseComboValue();
					GameScreen4.score += comboValue;
					GameUtil.playSound(688, false);
					if(comboValue > 1) {
						panel.spawnPopup(comboValue - 2, this.positions[slot].screenX, this.positions[slot].screenY);
					}
					break;
				case 6:
					this.ticks[slot] = 0;
					this.collected[slot] = 1;
					// update lowers comboBonus by one before each hit check, so hazards stay
					// harmless for about the next 120 play ticks.
					GameScreen4.comboBonus = 120;
					this.setFlashTimer();
					GameUtil.playSound(681, false);
				}
			}

			++slot;
		}

	}

	/**
	 * Each active object loses its speed in depth every tick, adjusted by column 1 of the current
	 * pattern step: 1 slows it by one, 3 speeds it up by one, and any other value leaves it as is.
	 * Example: speed 2 under a step value of 3 loses 3 per tick, so it falls from ceilY 170 to
	 * below floorY 55 in 39 ticks.
	 */
	private void updateSprites() {
		for(int slot = 1; slot < 50; ++slot) {
			if(this.active[slot]) {
				++this.ticks[slot];
				this.depths[slot] -= this.speeds[slot];
				switch(this.movePatterns[this.pattern][this.patternStep * 3 + 1]) {
				case 1:
					++this.depths[slot];
					break;
				case 2:
				default:
					break;
				case 3:
					--this.depths[slot];
				}

				// Retiring an object frees its slot and moves the progress bar to elapsedTicks.
				// Points change through scaleByMode only while the player has not been hit.
				if(this.depths[slot] < this.floorY) {
					progress = elapsedTicks;
					this.active[slot] = false;
					if(this.state != 1008) {
						this.points = GameScreen4.scaleByMode(this.points, 10);
					}
				} else {
					this.projectSprite(this.positions[slot], this.depths[slot], this.angles[slot]);
					projectToScreen(this.positions[slot]);
				}
			}
		}

	}

	/**
	 * Advances frames 0–18, the range set by setRange on load, then draws slots from 49 down to 0,
	 * so the player in slot 0 is painted over every object.
	 */
	private void drawSprites() {
		int slot = 0;

		for(slot = 0; slot < 19; ++slot) {
			this.sprites.advanceFrame(slot);
		}

		int frame;
		for(slot = 49; slot >= 0; --slot) {
			if(this.active[slot]) {
				switch(this.kinds[slot]) {
				case 0:
					this.playerSprite.backSprite.frames.setPalette(GameSave.bonusLevel % 2);
					// The player is drawn with animation 3 in 1009 and animation 2 in 1008, at its
					// stored target position. In other states, while isBlinkRetrying holds, it is
					// drawn only on even frameCounter values.
					if(this.state == 1009) {
						this.playerSprite.backSprite.drawAnimated(GameUtil.graphics, 3, this.stateTicks, this.playerSprite.targetX, this.playerSprite.targetY, 0);
					} else if(this.state == 1008) {
						this.playerSprite.backSprite.drawAnimated(GameUtil.graphics, 2, this.stateTicks, this.playerSprite.targetX, this.playerSprite.targetY, 0);
					} else {
						if(!this.isBlinkRetrying() || GameView.frameCounter % 2 == 0) {
							this.playerSprite.render(GameUtil.graphics, 0, 0);
						}

						// For angles from 180 up to 359 the hit and flash overlays sit 20 pixels
						// higher than for smaller angles.
						if(this.angles[0] >= 180 && this.angles[0] < 360) {
							this.showHit(this.playerSprite.targetX, this.playerSprite.targetY - 30);
							this.paintVisible();
							this.paintFlash(this.playerSprite.targetX, this.playerSprite.targetY - 50);
						} else {
							this.showHit(this.playerSprite.targetX, this.playerSprite.targetY - 10);
							this.paintVisible();
							this.paintFlash(this.playerSprite.targetX, this.playerSprite.targetY - 30);
						}
					}
					break;
				case 1:
					// The frame comes from the height above floorY divided by a band of laneHeight
					// 115. Kind 1 uses bands of 115/9 = 12, giving frames 0–9. Kinds 3 and 4 use
					// bands of 16, giving 0–7, and kind 5 adds 44 to that. Kind 2 uses bands of 14
					// plus 20, giving 20–28, and kind 6 uses the same bands plus 10.
					frame = (this.depths[slot] - this.floorY) / (this.laneHeight / 9);
					this.sprites.drawWithAnchor(GameUtil.graphics, frame, this.positions[slot].screenX, this.positions[slot].screenY, 20);
					break;
				case 2:
					if(this.collected[slot] == 0) {
						frame = (this.depths[slot] - this.floorY) / (this.laneHeight / 8) + 20;
						this.sprites.drawAnimatedAt(GameUtil.graphics, frame, GameView.frameCounter, this.positions[slot].screenX, this.positions[slot].screenY);
					} else if(this.ticks[slot] == 0) {
						this.drawBurst(this.positions[slot].screenX, this.positions[slot].screenY, this.ticks[slot]);
					} else {
						this.drawBurst(this.positions[slot].screenX, this.positions[slot].screenY, this.ticks[slot] - 1);
					}
					break;
				case 3:
					frame = (this.depths[slot] - this.floorY) / (this.laneHeight / 7);
					this.sprites.drawAnimatedAt(GameUtil.graphics, frame, GameView.frameCounter, this.positions[slot].screenX, this.positions[slot].screenY);
					break;
				case 4:
					frame = (this.depths[slot] - this.floorY) / (this.laneHeight / 7);
					this.sprites.drawPlain(GameUtil.graphics, frame, this.positions[slot].screenX, this.positions[slot].screenY);
					break;
				case 5:
					frame = (this.depths[slot] - this.floorY) / (this.laneHeight / 7);
					frame += 42;
					frame += 2;
					this.sprites.drawPlain(GameUtil.graphics, frame, this.positions[slot].screenX, this.positions[slot].screenY);
					break;
				case 6:
					if(this.collected[slot] == 0) {
						frame = (this.depths[slot] - this.floorY) / (this.laneHeight / 8) + 10;
						this.sprites.drawAnimatedAt(GameUtil.graphics, frame, GameView.frameCounter, this.positions[slot].screenX, this.positions[slot].screenY);
					} else if(this.ticks[slot] == 0) {
						this.drawBurst(this.positions[slot].screenX, this.positions[slot].screenY, this.ticks[slot]);
					} else {
						this.drawBurst(this.positions[slot].screenX, this.positions[slot].screenY, this.ticks[slot] - 1);
					}
				}
			}
		}

	}

	/**
	 * Slot 0 holds the player at the fixed depth 103 and angle 270. speeds[0] = 6 is added to the
	 * angle on every tick, and its sign gives the direction of travel.
	 */
	private void initPlayerSprite() {
		int player = 0;
		this.active[player] = true;
		this.collected[player] = 0;
		this.ticks[player] = 0;
		this.kinds[player] = 0;
		this.depths[player] = 103;
		this.angles[player] = 270;
		this.speeds[player] = 6;
		this.playerSprite.setAnimation(128);
		this.playerSprite.setAnimType(1);
		this.playerSprite.setVisible(true);
	}

	private void reverseSpriteSpeed() {
		int player = 0;
		this.speeds[player] *= -1;
	}

	/**
	 * Advances the angle, places the player and the camera point, steers the scale factors toward
	 * the player's side of the origin, then sets the sprite frame and screen position. Example:
	 * angle 264 with speed 6 becomes 270, giving frame |270/12| + 1 = 23.
	 */
	private void updatePlayerSprite() {
		int player = 0;
		this.angles[player] = GameUtil.normalizeAngle(this.angles[player] + this.speeds[player]);
		this.projectSprite(this.positions[player], this.depths[player], this.angles[player]);
		this.updateCamera(this.depths[player], this.angles[player]);
		if(this.positions[player].x < originX) {
			speedUpScaleX();
		} else if(this.positions[player].x > originX) {
			slowScaleX();
		}

		if(this.positions[player].y < originY) {
			speedUpScaleY();
		} else if(this.positions[player].y > originY) {
			slowScaleY();
		}

		// Stepping can leave a scale at 1 (2 slowed by one) or -1 (-2 sped up by one). These
		// guards raise such values to 2, so projectToScreen never divides by 0. Example: scaleX 2
		// with the player right of originX becomes 1 in slowScaleX, then 2 again here.
		if(Math.abs(scaleX) < 2) {
			scaleX = 2;
		}

		if(Math.abs(scaleY) < 2) {
			scaleY = 2;
		}

		projectToScreen(this.positions[player]);
		int frame = Math.abs(this.angles[player] / 12) + 1;
		// Animation type follows the direction: 1 for a negative angular speed, 16 otherwise.
		if(this.speeds[player] < 0) {
			this.playerSprite.setAnimType(1);
		} else {
			this.playerSprite.setAnimType(16);
		}

		this.playerSprite.setAngleAndPush(frame, this.positions[player].screenX, this.positions[player].screenY);
		// project the camera point through the same transform, then restore the player position
		int savedX = this.positions[player].x;
		int savedY = this.positions[player].y;
		int savedZ = this.positions[player].z;
		this.positions[player].x = resultX;
		this.positions[player].y = resultY;
		this.positions[player].z = resultZ;
		projectToScreen(this.positions[player]);
		resultX = this.positions[player].screenX;
		resultY = this.positions[player].screenY;
		this.positions[player].x = savedX;
		this.positions[player].y = savedY;
		this.positions[player].z = savedZ;
	}

	/**
	 * x and y come from GameUtil.projectX and projectY around (originX, originY), using the given
	 * angle and a radius derived from the depth value. z is derived from the depth value alone.
	 */
	private void projectSprite(Point3 point, int position, int angle) {
		int radius = this.projectX(position);
		point.y = GameUtil.projectY(originY, angle, radius);
		point.x = GameUtil.projectX(originX, angle, radius);
		point.z = this.projectY(position);
	}

	/**
	 * Same placement as projectSprite, with a radius 13 smaller. The result goes into the static
	 * resultX, resultY and resultZ, which updatePlayerSprite then projects to the screen.
	 */
	private void updateCamera(int position, int angle) {
		int radius = this.projectX(position) - 13;
		resultY = GameUtil.projectY(originY, angle, radius);
		resultX = GameUtil.projectX(originX, angle, radius);
		resultZ = this.projectY(position);
	}

	private static void setOrigin(int x, int y, int z) {
		originX = x;
		originY = y;
		originZ = z;
	}

	private void initLayout() {
		// floorY 55 and ceilY 170 bound the depth of objects and rings (laneHeight 115).
		// laneSpacing 6 spaces the rings, giving 115/6 = 19 rings in createRings.
		this.floorY = 55;
		this.ceilY = 170;
		this.laneHeight = this.ceilY - this.floorY;
		this.laneSpacing = 6;
		this.depth = 110;
		this.viewX = originX + this.depth;
		this.viewZ = originZ;
	}

	private void updateView() {
		this.viewX = originX + this.depth;
		this.viewZ = originZ;
	}

	private int projectY(int position) {
		// Turns a depth value into the z coordinate used by projectToScreen and the rings.
		return GameUtil.projectY(this.viewZ, position, this.depth);
	}

	private int projectX(int position) {
		// Turns a depth value into a radius measured from originX, which projectSprite and the
		// rings use.
		return GameUtil.projectX(this.viewX, position, this.depth) - originX;
	}

	/**
	 * Builds one ring per lane at depths 55, 61, … 163. Each ring is 6 brighter per channel than
	 * the previous one, starting from 0x5500, so the first ring is 0x065B06.
	 */
	private void createRings() {
		this.laneCount = this.laneHeight / this.laneSpacing;
		this.ringQueue = new LinkedQueue();
		int color = 0x5500;

		for(int lane = 0; lane < this.laneCount; ++lane) {
			int position = this.floorY + lane * this.laneSpacing;
			color = brighten(color, 6);
			this.ringQueue.add(new RotatingRing(position, this.projectX(position), this.projectY(position), color));
		}

	}

	/**
	 * Chooses the waves for a level. roundCount keeps the real number, but levels above 20 are
	 * looked up as 18 + random(3). Up to 10 rows whose column 0 matches are collected, then
	 * pickDistinctValues keeps the first and last and picks distinct rows in between, five in all
	 * when enough exist.
	 */
	private void loadLevel(int level) {
		this.roundCount = level;
		if(level > 20) {
			level = 18 + GameUtil.random(3);
		}

		int[] matches = new int[10];

		int count;
		for(count = 0; count < 10; ++count) {
			matches[count] = -1;
		}

		// Column 0 of waves is zero-based, so level 1 matches rows whose column 0 is 0.
		--level;
		count = 0;

		int index;
		for(index = 0; index < this.waves.length; ++index) {
			if(level == this.waves[index][0]) {
				matches[count] = index;
				++count;
			}
		}

		this.waveOrder = new int[count];

		for(index = 0; index < count; ++index) {
			this.waveOrder[index] = matches[index];
		}

		this.waveOrder = pickDistinctValues(this.waveOrder, 5, this.waveOrder[0], this.waveOrder[count - 1]);
		// totalTicks sums the column-2 durations of the chosen rows for the progress bar. Example
		// for level 1: rows 0 and 5 are kept; if rows 1, 2 and 3 are picked, the total is
		// 59+49+74+59+59 = 300.
		totalTicks = 0;
		progress = 0;
		elapsedTicks = 0;

		for(index = 0; index < this.waveOrder.length; ++index) {
			totalTicks += this.waves[this.waveOrder[index]][2];
		}

		this.waveIndex = 0;
		this.waveCount = this.waveOrder.length;
		this.waveTick = 0;
		this.currentWave = this.waveOrder[this.waveIndex];
		this.setSequence(this.waves[this.currentWave][1], 0);
	}

	/**
	 * Each movePatterns row is a list of triples, one per step, so a row of 6 entries has 2 steps.
	 */
	private void setSequence(int pattern, int step) {
		this.pattern = pattern;
		this.patternStep = step;
		this.patternStepCount = this.movePatterns[pattern].length / 3;
		this.patternTick = 0;
	}

	/**
	 * Runs once per play tick. One object spawns when waveTick % column 3 equals 1, which means
	 * ticks 1, 21 and 41 for an interval of 20. Then come column 7 extra rolls, whose chances are
	 * in columns 8 onward. A wave ends when waveTick passes column 2, so a duration of 59 lasts 60
	 * ticks; after the last wave, setState(1005) loads the next round.
	 */
	private void advanceWave() {
		++this.waveTick;
		++elapsedTicks;
		if(this.waveTick % this.waves[this.currentWave][3] == 1) {
			this.spawnSprite();

			for(int extra = 0; extra < this.waves[this.currentWave][7]; ++extra) {
				if(GameUtil.chance(this.waves[this.currentWave][8 + extra])) {
					this.spawnSprite();
				}
			}
		}

		if(this.waveTick > this.waves[this.currentWave][2]) {
			this.waveTick = 0;
			++this.waveIndex;
			if(this.waveIndex < this.waveCount) {
				this.currentWave = this.waveOrder[this.waveIndex];
				this.setSequence(this.waves[this.currentWave][1], 0);
			}

			if(this.waveIndex == this.waveCount) {
				this.setState(1005);
			}
		}

	}

	// keeps first and last, fills the slots between with random entries not picked yet
	private static int[] pickDistinctValues(int[] values, int count, int first, int last) {
		// count is capped at the length of values. For a count of 3 or more, the loop ends only
		// after count - 2 middle values are placed, so values needs that many entries that differ
		// from each other and from first and last. Example: rows 6–11 with count 5 keep 6 and 11
		// and fill the middle from 7–10, as in {6, 9, 7, 10, 11}.
		int length = values.length;
		if(count > length) {
			count = length;
		}

		int[] picked = new int[count];

		for(int index = 0; index < count; ++index) {
			picked[index] = -1;
		}

		picked[0] = first;
		picked[count - 1] = last;
		int filled = 1;
		int retries = 0;

		do {
			int differing = 0;
			int candidate = GameUtil.random(length);

			// Slots not yet filled hold -1, which no row index equals, so they never block a
			// candidate.
			for(int index = 0; index < count; ++index) {
				if(picked[index] != values[candidate]) {
					++differing;
				}
			}

			if(differing == count) {
				picked[filled] = values[candidate];
				++filled;
			}
		} while(filled != count - 1);

		return picked;
	}

	/**
	 * When patternTick passes the current step's column-2 duration, the pattern moves to the next
	 * step, wrapping to step 0. Then every ring moves down by the step's column-1 value and
	 * brightens by 7 per channel.
	 */
	private void updateRings() {
		this.ringQueue.rewind();
		++this.patternTick;
		if(this.patternTick > this.movePatterns[this.pattern][this.patternStep * 3 + 2]) {
			this.patternTick = 0;
			++this.patternStep;
			if(this.patternStep == this.patternStepCount) {
				this.patternStep = 0;
			}
		}

		while(this.ringQueue.hasNext()) {
			RotatingRing ring = (RotatingRing)this.ringQueue.next();
			ring.position = GameUtil.normalizeAngle(ring.position - this.movePatterns[this.pattern][this.patternStep * 3 + 1]);
			ring.color = brighten(ring.color, 7);
			// A ring that drops below floorY is taken out and added again at ceilY. Its new colour
			// depends on stateTicks: the cycle spans 18 × 18 = 324 ticks and the index changes
			// every 18 ticks, so stateTicks 40 gives index 2.
			if(ring.position < this.floorY) {
				this.ringQueue.discard();
				ring.position = this.ceilY;
				this.ringQueue.add(ring);
				int cycle = this.stateTicks % (this.ringColorCount * this.ringColorCount);
				int colorIndex = cycle / this.ringColorCount;
				ring.color = this.ringColors[colorIndex];
				ring.phase = 0;
			}

			ring.placePoints(this.projectX(ring.position), this.projectY(ring.position));
			ring.transform();
		}

	}

	private void drawRings() {
		// Reads exactly laneCount rings from the queue; createRings filled it with that many, and
		// updateRings only re-adds rings it has removed.
		RotatingRing[] rings = new RotatingRing[this.laneCount];
		this.ringQueue.rewind();

		for(int index = 0; index < this.laneCount; ++index) {
			rings[index] = (RotatingRing)this.ringQueue.next();
		}

		// farther rings are drawn first and darkened by their lane index
		for(int lane = this.laneCount - 1; lane >= 0; --lane) {
			int color = rings[lane].color;
			short red = (short)(color >> 16 & 255);
			short green = (short)(color >> 8 & 255);
			short blue = (short)(color & 255);
			// Each channel loses twice the lane index and stops at 0; for example, lane 18 loses
			// 36 per channel.
			red = (short)(red - lane * 2);
			if(red <= 0) {
				red = 0;
			}

			green = (short)(green - lane * 2);
			if(green <= 0) {
				green = 0;
			}

			blue = (short)(blue - lane * 2);
			if(blue <= 0) {
				blue = 0;
			}

			int shaded = red << 16 | green << 8 | blue;
			GameUtil.graphics.setColor(shaded);
			rings[lane].draw(GameUtil.graphics);
		}

	}

	static void projectAllToScreen(Point3[] points) {
		// Projects each point of the array in turn, in place.
		for(int index = 0; index < points.length; ++index) {
			projectToScreen(points[index]);
		}

	}

	/**
	 * z gives an offset that narrows the view and shifts the point by offset divided by the scale.
	 * The shift is measured from the left or top edge for a positive scale and mirrored from the
	 * right or bottom edge for a negative one. Example with z 20, scaleX 3 and x 120: scaled 15,
	 * remaining 105, adjusted 20*105/120 + 7 = 24, offset 18, width 222, screenX 120*222/240 + 6 =
	 * 117. A scale of 0 leaves that screen coordinate unchanged.
	 */
	private static void projectToScreen(Point3 point) {
		int scaled = point.z * 10 / depthDivisor;
		int remaining = depthRange - scaled;
		int half = scaled / 2;
		int adjusted = point.z * remaining / depthRange + half;
		int offset = adjusted * 10 / depthDivisor;
		int width = viewWidth - offset;
		if(scaleX > 0) {
			int shift = offset / scaleX;
			point.screenX = point.x * width / viewWidth + shift;
		} else if(scaleX < 0) {
			int shift = offset / -scaleX;
			point.screenX = viewWidth - shift - (viewWidth - point.x) * width / viewWidth;
		}

		int height = viewHeight - offset;
		if(scaleY > 0) {
			int shift = offset / scaleY;
			point.screenY = point.y * height / viewHeight + shift;
		} else {
			if(scaleY < 0) {
				int shift = offset / -scaleY;
				point.screenY = viewHeight - shift - (viewHeight - point.y) * height / viewHeight;
			}

		}
	}

	/**
	 * Steps the scale down by one and jumps from 3 straight to -2, so only 2 can lead to the small
	 * magnitudes that updatePlayerSprite raises again. The result is clamped at -8.
	 */
	private static void slowScaleX() {
		if(scaleX == 3) {
			scaleX = -2;
		} else {
			--scaleX;
		}

		if(scaleX < -8) {
			scaleX = -8;
		}

	}

	/**
	 * Steps the scale up by one and jumps from -3 straight to 2; the result is clamped at 8.
	 */
	private static void speedUpScaleX() {
		if(scaleX == -3) {
			scaleX = 2;
		} else {
			++scaleX;
		}

		if(scaleX > 8) {
			scaleX = 8;
		}

	}

	/**
	 * Same stepping as slowScaleX, for the vertical scale.
	 */
	private static void slowScaleY() {
		if(scaleY == 3) {
			scaleY = -2;
		} else {
			--scaleY;
		}

		if(scaleY < -8) {
			scaleY = -8;
		}

	}

	/**
	 * Same stepping as speedUpScaleX, for the vertical scale.
	 */
	private static void speedUpScaleY() {
		if(scaleY == -3) {
			scaleY = 2;
		} else {
			++scaleY;
		}

		if(scaleY > 8) {
			scaleY = 8;
		}

	}

	/**
	 * In play, three key pairs steer: -5 or 53 reverses direction, -4 or 54 forces a positive
	 * angular speed, and -3 or 52 forces a negative one; each also calls markVisible and plays
	 * sound 695. While loading, loadStep and the total of 9 are passed to startWhenLoaded.
	 */
	final void handleInput() {
		switch(this.state) {
		case 1001:
			switch(GameUtil.keyCode) {
			case -5:
			case 53:
				this.markVisible();
				this.reverseSpriteSpeed();
				GameUtil.playSound(695, false);
				return;
			case -4:
			case 54:
				this.markVisible();
				this.speeds[0] = Math.abs(this.speeds[0]);
				GameUtil.playSound(695, false);
				return;
			case -3:
			case 52:
				this.markVisible();
				this.speeds[0] = -Math.abs(this.speeds[0]);
				GameUtil.playSound(695, false);
				return;
			default:
				return;
			}
		case 1007:
			this.startWhenLoaded(this.loadStep, 9);
		}

	}

	final void update() {
		// stateTicks advances in every state; updateRings uses it to choose ring colours.
		++this.stateTicks;
		switch(this.state) {
		case 1001:
			// Reaching the threshold in game mode 0 switches to 1009, yet the rest of this tick's
			// play update still runs.
			if(GameSave.reachedThreshold(GameScreen4.score) && GameSave.gameMode == 0) {
				this.setState(1009);
			}

			if(GameScreen4.comboBonus > 0) {
				--GameScreen4.comboBonus;
			}

			// Spawning and wave timing come first, then hits are tested against last tick's
			// projections, and only then do the player, view, rings and objects move. Moving
			// checkSpriteHits after updateSprites would test against the new positions.
			this.advanceWave();
			this.checkSpriteHits();
			this.updatePlayerSprite();
			this.updateView();
			this.updateRings();
			this.centerRing.placePoints(5, originY);
			this.centerRing.transform();
			this.updateSprites();
			break;
		case 1002:
		case 1003:
		case 1004:
		case 1006:
		default:
			break;
		case 1007:
			// resources are loaded one step per update
			switch(this.loadStep) {
			// loadStep values -2 and -1 and steps 7 and 8 do nothing, and this counter stops at 9.
			// Step 6 runs restartLevel, whose setState(1000) changes the state, so the state is
			// forced back to 1007 to keep the loading branch and progress display running.
			case 0:
				this.sprites = new FrameDrawer(GameUtil.loadSprite(36, false));
				this.sprites.setRange(0, 18, true);
				break;
			case 1:
				background = new ScreenHolder(GameUtil.graphics, 10);
				break;
			case 2:
				this.initPlay();
				break;
			case 3:
				// These sprites are loaded only while they are still null.
				if(stageBadge == null) {
					stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
				}

				if(stageCounter == null) {
					stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
				}

				GameUtil.reloadAssets();
				break;
			case 4:
				System.gc();
				GameUtil.releaseCaches();
				break;
			case 5:
				this.playerSprite = new AnimatedSprite(GameUtil.graphics, GameSave.bonusLevel);
				break;
			case 6:
				this.playerSprite.loadFrames(128);
				this.restartLevel();
				this.state = 1007;
				GameUtil.reloadAssets();
				break;
			case 100:
				GameUtil.reloadAssets();
				this.state = 1000;
			}

			// Capped at 9, the same total passed to drawProgress and startWhenLoaded.
			if(this.loadStep < 9) {
				++this.loadStep;
			}
			break;
		case 1008:
			// After a hit the world keeps moving without player control. Only paint advances
			// endTicks, so the handoff to 1002 depends on the number of frames drawn.
			this.updateView();
			this.updateRings();
			this.centerRing.placePoints(5, originY);
			this.centerRing.transform();
			this.updateSprites();
			this.playerSprite.tickEffects();
			if(this.endTicks >= 10) {
				this.setState(1002);
			}
			break;
		case 1009:
			this.updatePlayerSprite();
			this.updateView();
			this.updateRings();
			this.centerRing.placePoints(5, originY);
			this.centerRing.transform();
			this.updateSprites();
			// Waits 50 updates after 1009 resets endTicks, then calls advanceStory on every update
			// after that.
			if(this.endTicks >= 50) {
				GameSave.advanceStory(true);
			} else {
				++this.endTicks;
			}
		}

	}

	final void paint() {
		switch(this.state) {
		case 1001:
			background.paintScreen(GameUtil.graphics, 0, 0);
			this.drawRings();
			this.drawSprites();
			this.paintHud(roundCount, this.points);
			GameScreen4.drawProgressBar(progress, totalTicks, 4, 28);
			panel.render(GameUtil.graphics, 0, 30);
			break;
		case 1002:
		case 1003:
		case 1004:
		case 1006:
		default:
			break;
		case 1007:
			this.drawProgress(this.loadStep, 9, GameSave.currentScreen);
			break;
		case 1008:
			background.paintScreen(GameUtil.graphics, 0, 0);
			this.drawRings();
			this.drawSprites();
			panel.render(GameUtil.graphics, 0, 30);
			// The fade follows endTicks once it is positive. The flash is drawn only on the paint
			// that brings endTicks to 1.
			if(this.endTicks > 0) {
				GameUtil.drawFade(GameUtil.graphics, this.endTicks);
			}

			++this.endTicks;
			if(this.endTicks == 1) {
				GameUtil.drawFlash(GameUtil.graphics);
			}

			if(this.state == 1008) {
				this.playerSprite.drawHitLabel(GameUtil.graphics, 0, 0);
			}

			this.paintHud(roundCount, this.points);
			GameScreen4.drawProgressBar(progress, totalTicks, 4, 28);
			break;
		case 1009:
			background.paintScreen(GameUtil.graphics, 0, 0);
			this.drawRings();
			this.drawSprites();
			this.paintHud(roundCount, this.points);
			GameScreen4.drawProgressBar(progress, totalTicks, 4, 28);
			panel.render(GameUtil.graphics, 0, 30);
			this.paintGameOver();
		}

	}

	/**
	 * Adds amount to each 8-bit channel separately and clamps each to 0–255, so no channel spills
	 * into its neighbour. Example: 0x00FF00 with amount 7 becomes 0x07FF07.
	 */
	private static int brighten(int color, int amount) {
		int red = color >> 16 & 255;
		int green = color >> 8 & 255;
		int blue = color & 255;
		red += amount;
		if(red < 0) {
			red = 0;
		} else if(red > 255) {
			red = 255;
		}

		green += amount;
		if(green < 0) {
			green = 0;
		} else if(green > 255) {
			green = 255;
		}

		blue += amount;
		if(blue < 0) {
			blue = 0;
		} else if(blue > 255) {
			blue = 255;
		}

		return red << 16 | green << 8 | blue;
	}

	/**
	 * Centre shared by every projection; setState(1000) sets it to (120, 150, 20).
	 */
	static int originX;
	static int originY;
	static int originZ;
	/**
	 * Constants for projectToScreen: depthDivisor and depthRange shape the offset derived from z,
	 * and viewWidth and viewHeight are the extents that the offset narrows.
	 */
	static int depthDivisor = 13;
	static int viewWidth = 240;
	static int viewHeight = 240;
	static int depthRange = 120;
	int floorY;
	int ceilY;
	int laneHeight;
	int laneSpacing;
	int depth;
	int viewX;
	int viewZ;
	int laneCount;
	LinkedQueue ringQueue;
	/**
	 * Colours given to rings recycled at ceilY, one entry for every 18 values of stateTicks.
	 */
	int[] ringColors = new int[]{153, 187, 255, 187, 153, 6684774, 6684672, 7798784, 8912896, 6684672, 5570560, 4473856, 21760, 26112, 30464, 26112, 21760, 17510};
	/**
	 * Depends on ringColors being initialised first, which holds because instance field
	 * initialisers run in declaration order.
	 */
	int ringColorCount = ringColors.length;
	Point3[] positions;
	boolean[] active;
	/**
	 * 1 marks a bonus that was taken; it stays active but no longer counts as a hit, and it is
	 * drawn as a burst.
	 */
	int[] collected;
	int[] ticks;
	/**
	 * 0 is the player; 1, 3, 4 and 5 end the round on a hit; 2 adds score and 6 starts comboBonus.
	 */
	int[] kinds;
	/**
	 * Objects spawn at ceilY and are retired once they fall below floorY; the player stays at 103.
	 */
	int[] depths;
	int[] angles;
	int[] speeds;
	int[] spins;
	/**
	 * Distance limits compared with distance3d in checkSpriteHits.
	 */
	int[] hitRadii;
	/**
	 * Starts true, so no kind-6 power-up spawns until setState(1005) clears this flag.
	 */
	static boolean powerUpSpawned = true;
	/**
	 * Static scales persist across scene instances; stepping and the guards in updatePlayerSprite
	 * keep their magnitude from 2 to 8.
	 */
	static int scaleY = 2;
	static int scaleX = 2;
	FrameDrawer sprites;
	/**
	 * Camera point: updateCamera writes world coordinates, then updatePlayerSprite replaces X and
	 * Y with their screen projection.
	 */
	public static int resultX;
	public static int resultY;
	public static int resultZ;
	int currentWave;
	int startLevel;
	/**
	 * Row columns: 0 is the zero-based level, 1 the movePatterns row, 2 the duration in ticks, 3
	 * the spawn interval, 4 the base speed, 5 the kind-3 chance, 6 the bonus chance and 7 the
	 * number of extra spawn rolls; the chances for those rolls follow from column 8.
	 */
	int[][] waves = new int[][]{{0, 1, 59, 20, 2, 8, 25, 3, 50, 50, 50}, {0, 3, 49, 25, 2, 8, 25, 4, 50, 60, 70, 40}, {0, 5, 74, 25, 2, 8, 35, 4, 50, 70, 60, 70}, {0, 4, 59, 20, 2, 8, 35, 4, 50, 50, 60, 40}, {0, 6, 59, 20, 2, 10, 35, 4, 50, 50, 70, 40}, {0, 1, 59, 20, 2, 10, 35, 4, 50, 60, 80, 40}, {1, 6, 79, 20, 2, 10, 28, 4, 50, 60, 50, 60}, {1, 1, 79, 20, 3, 10, 28, 4, 50, 50, 60, 60}, {1, 5, 79, 20, 2, 10, 28, 4, 50, 60, 50, 60}, {1, 14, 79, 20, 2, 10, 28, 4, 50, 50, 60, 50}, {1, 15, 79, 20, 2, 10, 28, 4, 50, 80, 100, 100}, {1, 4, 79, 20, 3, 12, 28, 4, 50, 60, 50, 50}, {2, 2, 99, 20, 2, 12, 25, 4, 50, 50, 60, 80}, {2, 15, 99, 20, 2, 12, 25, 5, 50, 50, 40, 50, 60}, {2, 16, 99, 20, 2, 12, 25, 4, 50, 80, 80, 60}, {2, 2, 99, 20, 2, 12, 25, 4, 50, 50, 60, 80}, {2, 8, 99, 20, 3, 12, 25, 5, 50, 60, 50, 70, 50}, {2, 7, 99, 20, 2, 12, 25, 4, 50, 70, 100, 70}, {3, 18, 99, 20, 3, 10, 25, 4, 70, 50, 70, 80}, {3, 17, 99, 20, 2, 10, 25, 5, 100, 80, 40, 60, 50}, {3, 18, 119, 20, 3, 10, 25, 5, 80, 60, 70, 60, 60}, {3, 17, 99, 20, 2, 10, 25, 4, 100, 80, 90, 60}, {3, 14, 119, 20, 2, 10, 25, 5, 50, 60, 40, 70, 80}, {3, 17, 119, 20, 3, 0, 25, 5, 100, 60, 50, 60, 40}, {3, 13, 99, 20, 3, 10, 25, 5, 50, 40, 60, 70, 80}, {4, 18, 104, 15, 3, 10, 23, 5, 50, 60, 50, 70, 60}, {4, 17, 119, 20, 3, 10, 23, 4, 100, 100, 100, 60}, {4, 18, 119, 15, 3, 10, 23, 5, 50, 50, 70, 70, 60}, {4, 17, 119, 20, 3, 10, 23, 5, 70, 50, 80, 90, 50}, {4, 18, 119, 15, 3, 10, 23, 4, 100, 100, 100, 50}, {4, 17, 119, 20, 3, 10, 23, 5, 100, 70, 80, 60, 60}, {4, 18, 104, 15, 3, 10, 23, 5, 50, 80, 60, 70, 80}, {5, 2, 99, 20, 3, 15, 18, 5, 50, 50, 50, 70, 90}, {5, 18, 119, 20, 3, 10, 18, 5, 70, 60, 60, 80, 90}, {5, 17, 119, 20, 3, 10, 18, 5, 100, 100, 100, 60, 40}, {5, 19, 119, 20, 3, 10, 18, 6, 60, 80, 100, 60, 80, 70}, {5, 20, 119, 20, 3, 10, 18, 5, 80, 90, 70, 100, 90}, {5, 14, 139, 20, 3, 10, 18, 5, 70, 80, 90, 70, 100}, {5, 3, 119, 15, 3, 15, 18, 6, 100, 100, 100, 50, 50, 70}, {6, 0, 29, 15, 4, 20, 18, 6, 50, 50, 60, 70, 30, 80}, {6, 23, 134, 15, 4, 20, 18, 5, 50, 50, 50, 70, 60}, {6, 20, 125, 18, 3, 20, 18, 5, 50, 50, 50, 70, 50, 90}, {6, 23, 125, 18, 4, 20, 18, 6, 50, 50, 60, 70, 60, 80}, {6, 21, 135, 17, 3, 20, 18, 6, 50, 50, 50, 70, 60, 100}, {6, 23, 134, 15, 4, 20, 18, 6, 50, 60, 50, 70, 40, 80}, {6, 6, 134, 15, 3, 20, 18, 6, 50, 90, 70, 50, 80, 100}, {7, 20, 127, 16, 4, 20, 18, 6, 50, 50, 60, 70, 50, 100}, {7, 19, 134, 15, 4, 20, 18, 6, 50, 50, 50, 70, 60, 90}, {7, 21, 134, 15, 4, 15, 18, 6, 50, 40, 50, 70, 60, 90}, {7, 22, 134, 15, 4, 15, 18, 6, 40, 50, 50, 70, 90, 100}, {7, 17, 134, 15, 4, 20, 18, 6, 50, 40, 60, 70, 90, 100}, {7, 18, 134, 15, 4, 15, 18, 6, 60, 80, 50, 70, 80, 100}, {7, 6, 134, 15, 4, 20, 18, 6, 70, 65, 50, 70, 90, 100}, {8, 7, 119, 15, 3, 25, 18, 6, 60, 70, 70, 70, 80, 100}, {8, 16, 119, 15, 4, 20, 18, 6, 50, 70, 60, 70, 80, 100}, {8, 15, 134, 15, 4, 18, 18, 6, 50, 80, 60, 70, 90, 100}, {8, 25, 134, 15, 4, 20, 18, 6, 700, 50, 60, 70, 80, 100}, {8, 26, 119, 15, 4, 15, 18, 6, 60, 70, 75, 70, 80, 100}, {8, 26, 119, 15, 4, 20, 18, 6, 70, 50, 90, 70, 80, 100}, {8, 8, 119, 15, 4, 20, 18, 6, 70, 60, 60, 70, 80, 100}, {9, 11, 119, 15, 5, 20, 18, 6, 70, 70, 70, 80, 80, 100}, {9, 27, 134, 15, 5, 20, 18, 6, 70, 70, 90, 80, 80, 100}, {9, 28, 134, 15, 5, 20, 18, 6, 70, 70, 90, 65, 80, 90}, {9, 29, 134, 15, 5, 20, 18, 6, 70, 70, 90, 100, 80, 90}, {9, 30, 134, 15, 5, 20, 18, 6, 80, 70, 90, 100, 80, 90}, {9, 31, 134, 15, 5, 15, 18, 6, 70, 70, 90, 100, 80, 75}, {9, 32, 134, 15, 5, 20, 18, 6, 80, 70, 80, 100, 90, 80}, {10, 13, 149, 15, 4, 10, 18, 6, 80, 70, 60, 100, 90, 70}, {10, 33, 134, 15, 5, 10, 18, 6, 80, 70, 70, 100, 90, 80}, {10, 34, 134, 15, 5, 15, 18, 6, 80, 70, 70, 100, 90, 80}, {10, 33, 134, 15, 5, 15, 18, 6, 80, 70, 70, 100, 90, 70}, {10, 11, 89, 15, 5, 5, 18, 7, 80, 70, 70, 100, 90, 70, 80}, {10, 34, 134, 15, 5, 15, 18, 6, 80, 70, 70, 100, 90, 80}, {10, 32, 134, 15, 5, 25, 18, 6, 80, 85, 80, 100, 90, 90}, {11, 35, 134, 15, 5, 5, 18, 6, 80, 70, 60, 100, 90, 70}, {11, 35, 134, 15, 5, 15, 18, 6, 80, 70, 70, 100, 90, 70}, {11, 36, 119, 15, 5, 15, 18, 6, 80, 70, 80, 100, 90, 70}, {11, 37, 134, 15, 5, 15, 18, 7, 80, 70, 80, 100, 90, 70, 70}, {11, 38, 119, 15, 5, 15, 18, 7, 80, 70, 80, 100, 90, 70, 80}, {11, 35, 134, 15, 5, 15, 18, 7, 80, 70, 80, 100, 90, 70, 70}, {11, 38, 134, 15, 5, 20, 18, 7, 80, 70, 80, 100, 90, 70, 80}, {12, 38, 119, 15, 5, 20, 18, 7, 80, 70, 80, 100, 90, 70, 80}, {12, 15, 129, 13, 5, 15, 18, 6, 80, 70, 80, 100, 90, 70}, {12, 16, 129, 13, 5, 15, 18, 6, 80, 70, 80, 100, 90, 70}, {12, 15, 143, 12, 5, 15, 18, 6, 70, 70, 80, 100, 90, 70}, {12, 16, 143, 12, 5, 15, 18, 6, 60, 70, 80, 100, 90, 70}, {12, 25, 143, 12, 5, 15, 18, 6, 80, 70, 80, 100, 80, 70}, {12, 26, 119, 12, 5, 15, 18, 6, 80, 70, 80, 100, 80, 70}, {13, 39, 143, 12, 5, 15, 18, 7, 80, 70, 80, 100, 80, 70, 60}, {13, 40, 143, 12, 5, 15, 18, 7, 80, 70, 80, 100, 80, 70, 70}, {13, 41, 143, 12, 5, 15, 18, 7, 80, 70, 80, 100, 80, 70, 90}, {13, 42, 143, 12, 5, 15, 18, 7, 80, 70, 80, 100, 80, 70, 90}, {13, 25, 143, 12, 5, 15, 18, 7, 80, 70, 80, 100, 80, 70, 90}, {13, 26, 143, 12, 5, 15, 18, 7, 80, 70, 80, 100, 80, 70, 100}, {13, 40, 143, 12, 5, 15, 20, 7, 80, 70, 80, 100, 80, 70, 90}, {14, 43, 143, 12, 5, 20, 18, 7, 80, 70, 80, 100, 80, 70, 90}, {14, 44, 143, 12, 5, 20, 18, 7, 80, 70, 80, 100, 80, 70, 90}, {14, 45, 143, 12, 5, 20, 18, 7, 80, 80, 80, 100, 80, 80, 90}, {14, 46, 143, 12, 5, 20, 18, 7, 80, 80, 80, 100, 80, 80, 90}, {14, 45, 143, 12, 5, 25, 18, 7, 80, 80, 80, 100, 80, 100, 90}, {14, 46, 143, 12, 5, 25, 18, 7, 80, 80, 80, 100, 100, 80, 90}, {14, 44, 143, 12, 5, 20, 18, 8, 80, 70, 80, 100, 80, 70, 90, 100}, {15, 0, 120, 11, 5, 20, 18, 8, 80, 90, 90, 70, 80, 80, 100, 90}, {15, 23, 120, 11, 5, 20, 18, 9, 80, 80, 80, 90, 100, 90, 100, 80, 90}, {15, 20, 120, 11, 4, 20, 18, 9, 80, 80, 80, 90, 80, 90, 100, 100, 100}, {15, 23, 120, 11, 5, 20, 18, 9, 80, 90, 100, 80, 80, 100, 100, 90, 100}, {15, 21, 120, 11, 4, 20, 18, 9, 80, 900, 100, 85, 100, 100, 90, 80, 90}, {15, 23, 120, 11, 5, 20, 18, 9, 100, 80, 90, 100, 100, 85, 90, 80, 100}, {15, 6, 120, 11, 4, 20, 18, 9, 100, 90, 100, 85, 85, 100, 90, 90, 100}, {16, 11, 129, 10, 5, 20, 18, 9, 85, 85, 90, 90, 100, 100, 100, 100, 100}, {16, 27, 129, 10, 5, 20, 18, 9, 90, 90, 90, 90, 85, 100, 100, 100, 100}, {16, 28, 129, 10, 5, 20, 18, 9, 100, 100, 100, 90, 90, 90, 85, 90, 100}, {16, 29, 129, 10, 5, 20, 18, 9, 100, 90, 90, 90, 100, 100, 100, 85, 100}, {16, 30, 129, 10, 5, 20, 18, 9, 90, 90, 100, 90, 100, 100, 100, 85, 100}, {16, 31, 129, 10, 5, 20, 18, 9, 90, 90, 90, 85, 100, 100, 100, 100, 100}, {16, 32, 129, 10, 5, 20, 18, 9, 100, 100, 90, 90, 90, 100, 100, 85, 100}, {17, 39, 129, 10, 5, 15, 18, 9, 100, 100, 90, 90, 90, 100, 100, 100, 90}, {17, 40, 129, 10, 5, 15, 18, 9, 90, 90, 90, 90, 100, 100, 100, 90, 100}, {17, 41, 129, 10, 5, 15, 18, 9, 100, 100, 90, 90, 90, 100, 100, 100, 90}, {17, 42, 129, 10, 5, 15, 18, 9, 90, 90, 100, 90, 100, 90, 100, 100, 100}, {17, 25, 129, 10, 5, 15, 18, 9, 90, 90, 90, 90, 100, 100, 100, 90, 100}, {17, 26, 129, 10, 5, 15, 18, 9, 90, 90, 90, 90, 100, 100, 90, 100, 100}, {17, 40, 129, 10, 5, 15, 20, 9, 90, 90, 100, 90, 100, 90, 100, 100, 100}, {18, 43, 129, 10, 5, 20, 18, 10, 80, 80, 90, 90, 90, 100, 100, 100, 100, 100}, {18, 44, 129, 10, 5, 20, 18, 10, 90, 90, 90, 80, 80, 100, 100, 100, 100, 100}, {18, 45, 129, 10, 5, 20, 18, 10, 90, 90, 100, 100, 100, 100, 80, 80, 90, 100}, {18, 46, 129, 10, 5, 20, 18, 10, 100, 90, 90, 100, 90, 100, 100, 80, 100, 80}, {18, 45, 129, 10, 5, 20, 18, 10, 100, 90, 90, 100, 90, 100, 100, 100, 80, 80}, {18, 46, 129, 10, 5, 20, 18, 10, 100, 100, 90, 100, 90, 100, 90, 80, 100, 80}, {18, 44, 129, 10, 5, 20, 18, 10, 90, 90, 100, 100, 90, 100, 80, 80, 100, 100}, {19, 47, 149, 10, 5, 25, 18, 10, 100, 100, 100, 100, 100, 100, 100, 90, 90, 100}, {19, 47, 149, 10, 5, 25, 18, 10, 100, 100, 100, 100, 90, 100, 90, 100, 100, 100}, {19, 47, 149, 10, 5, 25, 18, 10, 100, 100, 100, 100, 90, 100, 100, 90, 100, 100}, {19, 47, 149, 10, 5, 25, 18, 10, 100, 100, 100, 90, 100, 100, 100, 100, 100, 90}, {19, 47, 149, 10, 5, 25, 18, 10, 100, 90, 100, 100, 100, 100, 90, 100, 100, 100}, {19, 47, 149, 10, 5, 25, 18, 10, 100, 90, 100, 100, 100, 100, 90, 100, 100, 100}, {19, 47, 149, 10, 5, 25, 18, 10, 100, 100, 100, 90, 100, 100, 100, 100, 90, 100}};
	/**
	 * One triple per step: column 1 is the ring speed and the object depth adjustment, and column
	 * 2 is the step duration in ticks.
	 */
	int[][] movePatterns = new int[][]{{0, 1, 30}, {0, 2, 40}, {0, 3, 40}, {0, 2, 20, 1, 2, 60}, {0, 2, 40, 2, 2, 60}, {0, 2, 30, 1, 2, 80}, {0, 2, 40, 2, 2, 80}, {0, 3, 40, 1, 3, 80}, {0, 3, 40, 2, 3, 80}, {0, 1, 30, 3, 1, 70}, {0, 2, 30, 4, 2, 70}, {0, 2, 30, 3, 2, 70}, {0, 3, 30, 4, 3, 70}, {0, 2, 35, 1, 2, 35, 0, 2, 35, 2, 2, 35}, {0, 2, 40, 2, 2, 30, 0, 2, 40, 1, 2, 30}, {0, 3, 30, 1, 3, 40, 0, 3, 30, 2, 3, 40}, {0, 3, 35, 2, 3, 35, 0, 3, 35, 1, 3, 35}, {1, 2, 40, 0, 2, 20, 1, 2, 35, 2, 2, 35}, {2, 2, 35, 0, 2, 20, 1, 2, 35, 2, 2, 30}, {2, 2, 35, 1, 2, 30, 2, 2, 30, 1, 2, 35}, {1, 2, 30, 2, 2, 35, 1, 2, 35, 2, 2, 30}, {2, 2, 20, 1, 2, 25, 2, 2, 20, 1, 2, 25}, {1, 2, 25, 2, 2, 20, 1, 2, 25, 2, 2, 20}, {2, 1, 35, 1, 1, 30, 2, 1, 30, 1, 1, 35}, {1, 1, 30, 2, 1, 35, 1, 1, 35, 2, 1, 30}, {2, 3, 35, 1, 3, 30, 2, 3, 30, 1, 3, 35}, {1, 3, 30, 2, 3, 35, 1, 3, 35, 2, 3, 30}, {0, 2, 20, 3, 2, 50, 0, 2, 20, 4, 2, 50}, {0, 2, 25, 4, 2, 45, 0, 2, 25, 3, 2, 45}, {0, 2, 10, 3, 2, 50, 0, 2, 10, 4, 2, 50}, {0, 2, 10, 4, 2, 50, 0, 2, 10, 3, 2, 50}, {3, 2, 30, 4, 2, 35, 3, 2, 35, 4, 2, 30}, {4, 2, 35, 3, 2, 35, 4, 2, 35, 3, 2, 35}, {3, 2, 15, 4, 2, 20, 3, 2, 15, 4, 2, 20}, {4, 2, 20, 3, 2, 15, 4, 2, 20, 3, 2, 15}, {1, 2, 30, 3, 2, 35, 2, 2, 35, 4, 2, 30}, {2, 2, 15, 4, 2, 35, 1, 2, 15, 3, 2, 35}, {0, 2, 20, 3, 2, 25, 2, 2, 35, 4, 2, 30}, {1, 2, 30, 3, 2, 35, 0, 2, 15, 4, 2, 30}, {3, 3, 30, 4, 3, 35, 3, 3, 35, 4, 3, 30}, {4, 3, 35, 3, 3, 35, 4, 3, 35, 3, 3, 35}, {3, 3, 15, 4, 3, 20, 3, 3, 15, 4, 3, 20}, {4, 3, 20, 3, 3, 15, 4, 3, 20, 3, 3, 15}, {0, 2, 15, 3, 3, 20, 0, 2, 15, 2, 3, 20}, {0, 2, 20, 4, 3, 25, 0, 2, 20, 1, 4, 25}, {0, 2, 20, 3, 3, 25, 0, 2, 15, 4, 3, 25}, {0, 2, 20, 4, 3, 20, 0, 2, 15, 3, 4, 25}, {1, 2, 10, 2, 2, 15, 3, 3, 10, 2, 2, 15}, {2, 2, 10, 1, 2, 15, 2, 2, 10, 4, 4, 15}, {3, 3, 10, 4, 4, 15, 1, 2, 10, 4, 3, 15}, {4, 3, 15, 1, 2, 15, 4, 3, 15, 3, 3, 15}};
	/**
	 * Rows of waves chosen for this round, played in order by advanceWave.
	 */
	int[] waveOrder;
	int waveCount;
	int waveIndex;
	int waveTick;
	int pattern;
	int patternStep;
	int patternStepCount;
	int patternTick;
	RotatingRing centerRing;
	int stateTicks;
	int roundCount;
	int endTicks;
	int totalTicks;
	/**
	 * Set to elapsedTicks each time an object is retired; drawn against totalTicks as the progress
	 * bar.
	 */
	int progress;
	int elapsedTicks;
}
