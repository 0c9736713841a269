/**
 * Runs a side-scrolling level in which the player character grabs onto moving actors kept in an
 * ObjectList, which is filled from five waves of records read from byte resources. The update()
 * and paint() methods branch on a numeric state: 1007 loads assets one step per tick, 1000 sets up
 * a level, 1001 is live play, 1008 is the fall sequence and 1009 is the ending reached when the
 * score threshold is met. Positions are stored in thousandths of a pixel and are divided by 1000
 * when drawn. When the player nears the end of the spawned waves, state 1005 moves the player,
 * every entity and the background back by 2,000,000 and appends new waves, while shiftCount keeps
 * the true distance for scoring. States are entered through setState, which runs each state's
 * entry work.
 */
public final class GameplayScreen2 extends GameScreen4 {
	/**
	 * The only value ever assigned is 1, which is the only case checkTransitions tests.
	 */
	int phase;
	/**
	 * Holds one record array per wave, filled by loadWaveData and set to null once loadWaves has
	 * turned the records into entities.
	 */
	FrameData[][] waves;
	int[] waveCounts;
	/**
	 * Holds the furthest spawn x reached so far. Once the right screen edge passes it with no
	 * target held, the next level is loaded.
	 */
	int levelEndX;
	/**
	 * Start x of the current stretch, used only by the progress bar in drawHud.
	 */
	int levelStartX;
	int fallLimitY;
	/**
	 * Collects points from earlier attempts so the HUD and totalScore show points plus distance.
	 */
	int distance;
	/**
	 * Set to 1, or 2 in any game mode other than 0, and multiplies the distance-based points.
	 */
	int speedScale = 0;
	/**
	 * Set during a play tick when any entity of type 4 is in the list; updateCameraBounds then
	 * shakes the camera.
	 */
	boolean jitterActive;
	/**
	 * Cleared at the start of each play tick and set by attachTarget. If no entity calls
	 * attachTarget during the tick, the held target is released.
	 */
	boolean targetInReach;
	ObjectList entities;
	Actor target;
	/**
	 * Holds the actor let go most recently. attachTarget and lockTarget both refuse it, so the
	 * player cannot grab again the actor just left.
	 */
	Actor lastTarget;
	Actor lockedTarget;
	GameCharacter player;
	FrameDrawer spriteSheet;
	FrameDrawer anchorSprite;
	FrameDrawer pickupSprite;
	ScreenHolder backdrop;
	/**
	 * Set to the player's x minus 60000 (60 pixels) plus the current shake offset.
	 */
	int cameraX;
	int scrollX;
	int scrollY;
	int shakeOffset;
	/**
	 * Holds the text id drawn in play; -1 hides the message.
	 */
	public static int messageId;
	/**
	 * Counts the 2,000,000-unit shifts made during this run, so points can add 2000 pixels per
	 * shift to the player's x.
	 */
	static int shiftCount;

	public GameplayScreen2(boolean startFlag) {
		super.root = startFlag;
		this.setState(1007);
		// loadStep starts at -2, so two ticks pass before update runs step 0 of the loading
		// sequence.
		super.loadStep = -2;
	}

	/**
	 * Called only from setState(1000), so state is 1000 here and loadWaves builds the level from x
	 * 0.
	 */
	private void initLevel() {
		points = 0;
		GameScreen4.score = 0;
		this.levelEndX = this.levelStartX = 0;
		this.loadWaveData(currentLevel);
		this.entities.clear();
		this.phase = 1;
		this.scrollY = this.cameraX = 0;
		this.backdrop.initScreen();
		this.player.start();
		this.player.handleEvent(3, 0, 178000, 0);
		this.updateCameraBounds();
		// The opening ship is added and attached at once, so every level begins with the player
		// already holding it.
		final Ship ship = new Ship(0, 130000, 3448521);
		ship.setKind(0);
		ship.setMotion(50000, 1350, 200);
		ship.setStrength(10000);
		ship.setDriftX(0);
		ship.setDriftY(0);
		ship.setSprite(this.anchorSprite, GameUtil.hudSprites, 0);
		this.entities.add(ship);
		// target must be null first, or attachTarget returns without attaching.
		this.target = null;
		this.attachTarget(ship);
		this.player.sprite.reset();
		this.fallLimitY = 295000;
		this.loadWaves();
		// The state is set to 1001 for a single update() so entities, camera and heading are
		// placed before the ready state 1000 is restored.
		super.state = 1001;
		this.update();
		messageId = 242;
		super.visible = false;
		super.state = 1000;
	}

	@Override
	public final void tickReady() {
		super.tickReady();
		this.player.update();
		if (null == this.target) {
			return;
		}
		if (0 == this.target.type || 1 == this.target.type || 2 == this.target.type || 10 == this.target.type) {
			final Ship ship;
			(ship = (Ship) this.target).update();
			final int heading = (ship.pivot.angle + 180) % 360;
			this.player.handleEvent(6, heading, ship.pivot.length, 0);
		}
		this.player.handleEvent(3, this.target.screenX, this.target.screenY, 0);
	}

	@Override
	public final void update() {
		switch (super.state) {
			case 1000: {
				this.player.update();
				return;
			}
			case 1001:
			case 1009: {
				// The state != 1009 test makes this switch happen only once. Without it,
				// spawnCounter would be reset again on every tick.
				if (GameSave.reachedThreshold(GameScreen4.score)
						&& GameSave.gameMode == 0
						&& this.state != 1009) {
					this.setState(1009);
					return;
				}
				// Points only grow. Each shift removed 2000 pixels, so after one shift a player at
				// x 150000 with speedScale 2 scores (150 + 2000) * 2 = 4300.
				if (points < (this.player.x / 1000
						+ shiftCount * 2000) * this.speedScale) {
					points = (this.player.x / 1000 + shiftCount * 2000) * this.speedScale;
				}
				this.player.update();
				this.advanceHudFrames();
				this.targetInReach = false;
				this.jitterActive = false;
				this.entities.rewind();
				while (true) {
					final Actor entity = this.entities.current;
					if (null == entity) {
						break;
					}
					// Entities more than 100 pixels behind the camera are dropped from the list.
					if (this.cameraX - 100000 > entity.x) {
						this.entities.removeCurrent();
					} else {
						// Status 14 on the held actor makes the player let go with no push.
						if (14 == entity.status && this.target == entity) {
							this.dropOff();
						}
						if (-1 == entity.status) {
							this.entities.removeCurrent();
						} else {
							// Only entities less than one screen width ahead of the player are
							// updated.
							if (this.player.x + GameUtil.screenWidth * 1000 > entity.x) {
								entity.update();
							}
							if (4 == entity.type) {
								this.jitterActive = true;
							}
							// A value under 500 means about 22 pixels or less from a point 25
							// pixels below the player.
							if (500 > distanceSq(this.player.x,
									this.player.y + 25000, entity.screenX, entity.screenY)) {
								// Type 3 is a FlashEffect. Status 2 scores it once, and status 15
								// stops it from counting again.
								if (3 == entity.type) {
									if (2 == entity.status) {
										GameScreen4.score = GameScreen4.score + 1;
										GameUtil.playSound(688, false);
										entity.status = 15;
										this.player.startBrake();
									}
								} else if (5 > entity.type || 9 < entity.type) {
									this.attachTarget(entity);
								}
							}
							if (0 == entity.type) {
								final Ship ship;
								if (600 > distanceSq(this.player.x,
										this.player.y, (ship = (Ship) entity).grabX, ship.grabY - 20000)) {
									this.attachTarget(entity);
								}
							}
							// Ships of types 0, 1, 2 and 10 can be grabbed near their grab point
							// or 20 pixels above it, and are locked when their lock point is near
							// a spot 50 pixels below the player.
							if (2 >= entity.type || 10 == entity.type) {
								final Ship ship;
								if (600 > distanceSq(this.player.x,
										this.player.y, (ship = (Ship) entity).grabX, ship.grabY)
										|| 600 > distanceSq(this.player.x,
												this.player.y, ship.grabX, ship.grabY - 20000)) {
									this.attachTarget(entity);
								}
								if (500 > distanceSq(this.player.x, this.player.y + 50000,
										ship.lockX, ship.lockY)) {
									this.lockTarget(entity);
								}
							}
							// The walk stops once the tail has been handled.
							if (entity == this.entities.tail) {
								break;
							}
							this.entities.next();
						}
					}
				}
				if (!this.targetInReach) {
					this.releaseTarget();
				}
				this.updateCameraBounds();
				this.checkTransitions();
				this.updateTargetHeading();
				this.backdrop.updateScreen();
				// In the ending state spawnCounter counts ticks, the player's y is capped at
				// 230000 to match the paint branch, and after 50 ticks the story moves on.
				if (this.state == 1009) {
					++this.spawnCounter;
					if (230000 < this.player.y) {
						this.player.y = 230000;
					}
					if (this.spawnCounter >= 50) {
						GameSave.advanceStory(true);
						return;
					}
					break;
				} else {
					break;
				}
			}
			case 1007: {
				// Each tick performs one loading step. Steps 3 and 9 do nothing, and loadStep
				// stops at 9, where handleInput waits for it.
				switch (super.loadStep) {
					case 0: {
						this.initPlay();
						break;
					}
					case 1: {
						if (super.stageBadge == null) {
							super.stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
						}
						if (super.stageCounter == null) {
							super.stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
						}
						GameUtil.releaseCaches();
						GameUtil.reloadAssets();
						break;
					}
					case 2: {
						(this.pickupSprite = new FrameDrawer(GameUtil.loadSprite(35, true))).setSpanStep(6, 0, 0, true);
						break;
					}
					case 4: {
						(this.anchorSprite = new FrameDrawer(GameUtil.loadSprite(7, false))).setSpanStep(1, 0, 0, true);
						break;
					}
					case 5: {
						this.backdrop = new ScreenHolder(GameUtil.graphics, 6);
						GameUtil.releaseCaches();
						break;
					}
					case 6: {
						this.entities = new ObjectList();
						this.entities.clear();
						break;
					}
					case 7: {
						this.player = new GameCharacter(GameUtil.graphics, this);
						this.player.pendingTarget = this.spriteSheet;
						break;
					}
					case 8: {
						this.startGame();
						// startGame moves the state to 1000 through setState; it is set back to
						// 1007 so the loading screen stays up until input.
						this.state = 1007;
						break;
					}
					case 100: {
						super.state = 1000;
						break;
					}
				}
				if (super.loadStep < 9) {
					++super.loadStep;
					return;
				}
				break;
			}
			case 1008: {
				// spawnCounter is increased by paint in this state, so results come after more
				// than 30 drawn frames.
				if (this.spawnCounter > 30) {
					this.setState(1002);
				}
				this.backdrop.updateScreen();
				break;
			}
		}
	}

	@Override
	public final void handleInput() {
		switch (super.state) {
			case 1001: {
				// Key -5 or 53 lets go with a jump. The first press changes message 242 to 243,
				// and later presses hide the message.
				if (GameUtil.keyCode == -5 || GameUtil.keyCode == 53) {
					this.jumpOff();
					if (messageId == 242) {
						messageId = 243;
						return;
					}
					messageId = -1;
					this.markVisible();
				}
				break;
			}
			case 1007: {
				this.startWhenLoaded(super.loadStep, 9);
			}
		}
	}

	@Override
	public final void handleEvent(final int event) {
	}

	@Override
	final void paint() {
		// Layers are drawn in the order 3, 1, entities, then 2, so layer 2 covers entities but not
		// the held target or the player.
		switch (super.state) {
			case 1001: {
				((ScrollingBackground) this.backdrop.screen).drawLayer(GameUtil.graphics, this.scrollX,
						this.scrollY, 3);
				((ScrollingBackground) this.backdrop.screen).drawLayer(GameUtil.graphics, this.scrollX,
						this.scrollY, 1);
				this.drawNearbyEntities();
				((ScrollingBackground) this.backdrop.screen).drawLayer(GameUtil.graphics, this.scrollX,
						this.scrollY, 2);
				if (null != this.target) {
					this.target.render(GameUtil.graphics, this.cameraX, this.scrollY);
				}
				// while blinking, the player is only drawn on every other frame
				if (!this.isBlinkRetrying()
						|| GameView.frameCounter % 2 == 0) {
					this.drawPlayer();
				}
				this.showHit(this.player.sprite.targetX - this.cameraX / 1000,
						this.player.sprite.targetY - this.scrollY / 1000);
				this.paintVisible();
				if (messageId >= 0) {
					GameUtil.font.drawText(GameUtil.graphics, messageId, 120, 135, 17);
				}
				this.drawHud();
				return;
			}
			case 1007: {
				this.drawProgress(super.loadStep, 9, GameSave.currentScreen);
				break;
			}
			case 1008: {
				((ScrollingBackground) this.backdrop.screen).drawLayer(GameUtil.graphics, this.scrollX,
						this.scrollY, 3);
				((ScrollingBackground) this.backdrop.screen).drawLayer(GameUtil.graphics, this.scrollX,
						this.scrollY, 1);
				this.drawNearbyEntities();
				if (null != this.target) {
					this.target.render(GameUtil.graphics, this.cameraX, this.scrollY);
				}
				// A flash is drawn on the first fall frame, and a fade from frame 20 onward.
				if (this.spawnCounter == 0) {
					GameUtil.drawFlash(GameUtil.graphics);
				}
				if (this.spawnCounter >= 20) {
					GameUtil.drawFade(GameUtil.graphics, this.spawnCounter - 1);
				}
				++this.spawnCounter;
				((ScrollingBackground) this.backdrop.screen).drawLayer(GameUtil.graphics, this.scrollX,
						this.scrollY, 4);
				this.player.sprite.moveWithAngle(this.player.targetAngle, this.player.x / 1000,
						this.player.y / 1000);
				this.player.sprite.frontSprite.drawAnimatedAt(GameUtil.graphics, 27, (long) this.spawnCounter,
						this.player.sprite.targetX - this.cameraX / 1000,
						this.player.sprite.targetY - this.scrollY / 1000);
				this.player.sprite.drawHitLabel(GameUtil.graphics, this.cameraX / 1000, this.scrollY / 1000);
				this.drawHud();
				// totalScore is set from this branch only.
				totalScore = points + this.distance;
				break;
			}
			case 1009: {
				((ScrollingBackground) this.backdrop.screen).drawLayer(GameUtil.graphics, this.scrollX,
						this.scrollY, 3);
				((ScrollingBackground) this.backdrop.screen).drawLayer(GameUtil.graphics, this.scrollX,
						this.scrollY, 1);
				this.drawNearbyEntities();
				((ScrollingBackground) this.backdrop.screen).drawLayer(GameUtil.graphics, this.scrollX,
						this.scrollY, 2);
				if (null != this.target) {
					this.target.render(GameUtil.graphics, this.cameraX, this.scrollY);
				}
				this.player.sprite.moveWithAngle(this.player.targetAngle, this.player.x / 1000,
						this.player.y / 1000);
				// The frame sequence depends on whether the player is above the 230000 cap that
				// update applies.
				if (230000 > this.player.y) {
					this.player.sprite.frontSprite.drawAnimatedAt(GameUtil.graphics, 34, (long) this.spawnCounter,
							this.player.sprite.targetX - this.cameraX / 1000,
							this.player.sprite.targetY - this.scrollY / 1000);
				} else {
					this.player.sprite.frontSprite.drawAnimatedAt(GameUtil.graphics, 35, (long) this.spawnCounter,
							this.player.sprite.targetX - this.cameraX / 1000,
							this.player.sprite.targetY - this.scrollY / 1000);
				}
				this.player.sprite.drawHitLabel(GameUtil.graphics, this.cameraX / 1000, this.scrollY / 1000);
				this.drawHud();
				this.paintGameOver();
				break;
			}
		}
	}

	/**
	 * Releases the target, then sends event 5 with 70000 and -170000. dropOff sends the same event
	 * with zeros.
	 */
	private void jumpOff() {
		this.releaseTarget();
		this.player.handleEvent(5, 70000, -170000, 0);
	}

	private void dropOff() {
		this.releaseTarget();
		this.player.handleEvent(5, 0, 0, 0);
	}

	/**
	 * Only acts when nothing is held and the actor is neither the last target nor the one already
	 * locked.
	 */
	private void lockTarget(final Actor lockedTarget) {
		if (null != this.target) {
			return;
		}
		if (this.lastTarget == lockedTarget) {
			return;
		}
		if (this.lockedTarget == lockedTarget) {
			return;
		}
		messageId = -1;
		this.markVisible();
		(this.lockedTarget = lockedTarget).handleEvent(16, 0, 0, 0);
		// Status is set again after jumpOff so it is still 3 after the events jumpOff sends. While
		// status is 3, updateCameraBounds moves the background a fixed 30000 per tick.
		this.player.status = 3;
		this.jumpOff();
		this.player.status = 3;
	}

	private void attachTarget(final Actor actor) {
		// targetInReach is set before the early returns. An actor in reach therefore keeps the
		// current target held even when this call attaches nothing.
		this.targetInReach = true;
		if (this.state == 1009) {
			return;
		}
		if (null != this.target) {
			return;
		}
		if (this.lastTarget == actor) {
			return;
		}
		messageId = -1;
		this.markVisible();
		actor.handleEvent(1, this.player.motion.accumX, 0, 0);
		this.player.handleEvent(1, 0, 0, 0);
		this.target = actor;
	}

	/**
	 * The released actor becomes lastTarget, so it cannot be grabbed again until another actor has
	 * been held.
	 */
	private void releaseTarget() {
		if (null == this.target) {
			return;
		}
		this.target.handleEvent(2, 0, 0, 0);
		this.player.handleEvent(2, 0, 0, 0);
		this.lastTarget = this.target;
		this.target = null;
	}

	/**
	 * Uses the same heading rule as tickReady, but does not update the ship.
	 */
	private void updateTargetHeading() {
		if (null == this.target) {
			return;
		}
		if (0 == this.target.type || 1 == this.target.type || 2 == this.target.type || 10 == this.target.type) {
			final Ship ship;
			final int heading = ((ship = (Ship) this.target).pivot.angle + 180) % 360;
			this.player.handleEvent(6, heading, ship.pivot.length, 0);
		}
		this.player.handleEvent(3, this.target.screenX, this.target.screenY, 0);
	}

	/**
	 * Walks from tail to head, so the head is drawn last and on top. Only entities within 30
	 * pixels of the screen edges are drawn.
	 */
	private void drawNearbyEntities() {
		this.entities.moveLast();
		while (null != this.entities.current) {
			if (this.cameraX - 30000 < this.entities.current.x
					&& this.cameraX + GameUtil.screenWidth * 1000 + 30000 > this.entities.current.x
					&& this.scrollY - 30000 < this.entities.current.y
					&& this.scrollY + GameUtil.screenHeight * 1000 + 30000 > this.entities.current.y) {
				this.entities.current.render(GameUtil.graphics, this.cameraX, this.scrollY);
			}
			if (this.entities.current == this.entities.head) {
				return;
			}
			this.entities.movePrev();
		}
	}

	private void drawHud() {
		this.paintHud(currentLevel, points + this.distance);
		if (GameSave.gameMode == 1) {
			// The bar spans the stretch from levelStartX to 240 pixels before levelEndX.
			GameScreen4.drawProgressBar(this.player.x - this.levelStartX,
					this.levelEndX - this.levelStartX - 240000, 5, 24);
		}
		this.panel.render(GameUtil.graphics, this.cameraX / 1000, this.scrollY / 1000);
	}

	private void loadWaves() {
		// In state 1005 the old end was already shifted back with the entities, so levelEndX is
		// reduced by 2,000,000 to match.
		if (this.state == 1000) {
			this.levelStartX = this.levelEndX;
		} else {
			this.levelStartX = (this.levelEndX -= 2000000);
		}
		for (int wave = 0; wave < 5; ++wave) {
			int waveEnd = 0;
			for (int index = 0; index < this.waveCounts[wave]; ++index) {
				// Each record's duration gives its x offset from the start of its wave. With
				// durations 100 and 400 from x 0, spawns sit at 100000 and 400000, and the next
				// wave starts at 400000.
				final int spawnX = this.waves[wave][index].duration * 1000 + this.levelEndX;
				if (waveEnd < spawnX) {
					waveEnd = spawnX;
				}
				final int spawnY = this.waves[wave][index].srcX * 1000;
				this.entities.add(this.createEntity(wave, index, spawnX, spawnY));
			}
			this.levelEndX = waveEnd;
		}
		this.waves = null;
	}

	/**
	 * The record's width field selects the actor. Kinds 0, 1, 2 and 10 are ships with their own
	 * colour value, strength and sprite frame, 3 is a FlashEffect, 5 to 9 are pickups using
	 * animation width - 5, and any other value gives null.
	 */
	private Actor createEntity(final int wave, final int index, final int x, final int y) {
		switch (this.waves[wave][index].width) {
			case 0:
				final Ship ship;
				(ship = new Ship(x, y, 3448521)).setKind(this.waves[wave][index].width);
				ship.setMotion(this.waves[wave][index].height * 1000, 1000, 160);
				ship.setStrength(40);
				ship.setDriftX(this.waves[wave][index].dstX * 100);
				ship.setDriftY(this.waves[wave][index].dstY * 100);
				ship.setSprite(this.anchorSprite, GameUtil.hudSprites, 0);
				return ship;
			case 1:
				final Ship ship2;
				(ship2 = new Ship(x, y, 3721266)).setKind(this.waves[wave][index].width);
				ship2.setMotion(this.waves[wave][index].height * 1000, 1200, 160);
				ship2.setStrength(20);
				ship2.setDriftX(this.waves[wave][index].dstX * 100);
				ship2.setDriftY(this.waves[wave][index].dstY * 100);
				ship2.setSprite(this.anchorSprite, GameUtil.hudSprites, 3);
				return ship2;
			case 3:
				final FlashEffect effect = new FlashEffect(this, x, y);
				effect.type = this.waves[wave][index].width;
				return effect;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				final SpriteActor sprite = new SpriteActor(x, y);
				sprite.setAnimation(this.pickupSprite, this.waves[wave][index].width - 5);
				sprite.type = this.waves[wave][index].width;
				return sprite;
			case 2:
				final Ship ship3;
				(ship3 = new Ship(x, y, 10682368)).setKind(this.waves[wave][index].width);
				ship3.setMotion(this.waves[wave][index].height * 1000, 1000, 160);
				ship3.setStrength(10);
				ship3.setDriftX(this.waves[wave][index].dstX * 100);
				ship3.setDriftY(this.waves[wave][index].dstY * 100);
				ship3.setSprite(this.anchorSprite, GameUtil.hudSprites, 6);
				return ship3;
			case 10:
				final Ship ship4;
				(ship4 = new Ship(x, y, 14509601)).setKind(this.waves[wave][index].width);
				ship4.setMotion(this.waves[wave][index].height * 1000, 1000, 160);
				ship4.setStrength(30);
				ship4.setDriftX(this.waves[wave][index].dstX * 100);
				ship4.setDriftY(this.waves[wave][index].dstY * 100);
				ship4.setSprite(this.anchorSprite, GameUtil.hudSprites, 9);
				return ship4;
			default:
				return null;
		}
	}

	// squared distance in thousandths-scaled units
	private static int distanceSq(final int x1, final int y1, final int x2, final int y2) {
		// Each difference is truncated to whole pixels before squaring, so dx 15999 and dy -3000
		// give 15*15 + 3*3 = 234.
		return (x2 - x1) / 1000 * ((x2 - x1) / 1000) + (y2 - y1) / 1000
				* ((y2 - y1) / 1000);
	}

	/**
	 * Returns true when a state change was made. Reaching the level end is checked before falling.
	 */
	private boolean checkTransitions() {
		switch (this.phase) {
			case 1: {
				if (this.levelEndX < this.player.x + GameUtil.screenWidth * 1000 && this.target == null) {
					this.setState(1005);
					return true;
				}
				break;
			}
		}
		switch (this.phase) {
			case 1: {
				if (this.fallLimitY < this.player.y && this.state != 1009) {
					this.player.y = this.fallLimitY;
					this.setState(1008);
					((ScrollingBackground) this.backdrop.screen).tick = 0L;
					GameUtil.playSound(678, false);
					return true;
				}
				break;
			}
		}
		return false;
	}

	private void drawPlayer() {
		this.player.render(GameUtil.graphics, this.cameraX, this.scrollY);
	}

	private int getWaveDataId(final int section) {
		// A card is drawn on every call, including the fixed sections 100 and 200.
		final int drawCard = drawCard();
		switch (section) {
			case 100: {
				switch (drawCard) {
					case 0: {
						return 457;
					}
					case 1: {
						return 458;
					}
					case 2: {
						return 459;
					}
					case 3: {
						return 460;
					}
					case 4: {
						return 461;
					}
					default: {
						return 0;
					}
				}
			}
			case 200: {
				switch (drawCard) {
					case 0: {
						return 462;
					}
					case 1: {
						return 463;
					}
					case 2: {
						return 464;
					}
					case 3: {
						return 465;
					}
					case 4: {
						return 466;
					}
					default: {
						return 0;
					}
				}
			}
			default: {
				// Each level has five resources, so level 3 with card 2 gives 467 + 10 + 2 = 479.
				return 467 + (section - 1) * 5 + drawCard;
			}
		}
	}

	private void loadWaveData(int level) {
		// Levels above 20 reuse data for 18 plus GameUtil.random(3).
		if (20 < level) {
			level = GameUtil.random(3) + 18;
		}
		final int[] resourceIds = new int[5];
		// The deck is set up before the five draws below, one draw for each resource.
		initDeck(5);
		resourceIds[0] = this.getWaveDataId(100);
		resourceIds[1] = this.getWaveDataId(level);
		resourceIds[2] = this.getWaveDataId(level);
		resourceIds[3] = this.getWaveDataId(level);
		resourceIds[4] = this.getWaveDataId(200);
		this.waves = null;
		this.waves = new FrameData[5][];
		this.waveCounts = null;
		this.waveCounts = new int[5];
		for (int i = 0; i < 5; ++i) {
			final byte[] data = GameUtil.loadBytes(resourceIds[i], true);
			// Each resource holds a count byte and 49 skipped bytes, then per record one kind byte
			// and seven ints.
			GameUtil.readPos = 0;
			this.waveCounts[i] = 0;
			this.waveCounts[i] |= GameUtil.readByte(data);
			GameUtil.readPos += 49;
			this.waves[i] = new FrameData[this.waveCounts[i]];
			for (int j = 0; j < this.waveCounts[i]; ++j) {
				this.waves[i][j] = new FrameData();
				this.waves[i][j].kind = GameUtil.readByte(data);
				this.waves[i][j].duration = GameUtil.readInt(data);
				this.waves[i][j].srcX = GameUtil.readInt(data);
				this.waves[i][j].srcY = GameUtil.readInt(data);
				this.waves[i][j].width = GameUtil.readInt(data);
				this.waves[i][j].height = GameUtil.readInt(data);
				this.waves[i][j].dstX = GameUtil.readInt(data);
				this.waves[i][j].dstY = GameUtil.readInt(data);
			}
		}
	}

	private void updateCameraBounds() {
		if (true == this.jitterActive) {
			// The offset stays in place after jitter stops, so the camera keeps its last shake.
			this.shakeOffset = GameUtil.random(8000) - 4000;
			GameUtil.random(8000);
		}
		final int previousX = this.cameraX;
		this.cameraX = this.player.x - 60000 + this.shakeOffset;
		if (this.player.status != 3 && this.player.status != 4) {
			this.scrollX += this.cameraX - previousX;
		} else {
			this.scrollX += 30000;
		}
		// scrollY is 0 unless the player is above y 100000. A player at y 50000 gives -50000, and
		// one at -80000 is held at -100000.
		this.scrollY = 0;
		if (this.scrollY > this.player.y - 100000) {
			this.scrollY = this.player.y - 100000;
		}
		if (-100000 > this.scrollY) {
			this.scrollY = -100000;
		}
	}

	@Override
	final void startAtLevel(final int level) {
		this.currentLevel = level;
		this.initReady();
		this.setState(1000);
	}

	final void retry() {
		// Points earned before the fall move into distance, because initLevel sets points back to
		// 0.
		this.distance += points;
		this.initReady();
		this.setState(1000);
	}

	final void startGame() {
		if (1 == GameSave.gameMode) {
			currentLevel = 1;
		} else {
			currentLevel = GameSave.difficulty;
		}
		this.distance = 0;
		this.setState(1000);
		GameUtil.setSoftKeys(1, 4);
	}

	@Override
	final void setState(final int state) {
		super.state = state;
		// Each case performs the entry work for the new state, which has already been stored
		// above.
		switch (super.state) {
			case 1000: {
				shiftCount = 0;
				this.initLevel();
				this.speedScale = 1;
				if (0 != GameSave.gameMode) {
					this.speedScale *= 2;
				}
				this.spawnCounter = 0;
				messageId = 242;
				break;
			}
			case 1001: {
				GameUtil.playTrack(GameSave.nextScreen);
				break;
			}
			case 1002: {
				this.configure(this.player.sprite, points + this.distance, GameScreen4.score);
				shiftCount = 0;
				break;
			}
			case 1005: {
				// The level number stops at 99.
				++currentLevel;
				if (99 < currentLevel) {
					currentLevel = 99;
				}
				this.loadWaveData(currentLevel);
				// Player, entities and background all move back by the same 2,000,000. loadWaves
				// runs after this shift because it shifts levelEndX to match.
				this.player.x -= 2000000;
				++shiftCount;
				this.updateCameraBounds();
				// shift every entity back by the same distance as the player
				this.entities.rewind();
				while (true) {
					final Actor entity = this.entities.current;
					if (null == entity) {
						break;
					}
					entity.x -= 2000000;
					if (entity == this.entities.tail) {
						break;
					}
					this.entities.next();
				}
				((ScrollingBackground) this.backdrop.screen).shift(2000000);
				this.loadWaves();
				this.player.startJump();
				this.beginIntro();
				this.update();
				super.state = 1001;
				break;
			}
			case 1008: {
				// When GameScreen4.hasElapsed(5000) is true, the player is boosted and the fall
				// sequence plays in state 1008. Otherwise the level restarts at once with the
				// retry blink, which paint uses to draw the player only on alternate frames.
				if (GameScreen4.hasElapsed(5000)) {
					this.player.fireBoost();
					this.player.applyCommand(16384, 10);
					GameUtil.playSound(709, false);
					return;
				}
				this.setRetryBlink();
				this.retry();
				return;
			}
			// Dropping the target first makes sure the ending starts with the player free, and
			// attachTarget refuses new grabs in this state.
			case 1009: {
				this.releaseTarget();
				this.spawnCounter = 0;
				GameUtil.playSound(711, false);
				shiftCount = 0;
			}
			default: {}
		}
	}

	static {
		shiftCount = 0;
	}
}
