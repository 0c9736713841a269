/**
 * Plays a scripted scene for the current stage. Loading is spread over several update calls: the
 * stage's script resource is read, sprites are loaded slot by slot, and the script is split into
 * per-channel key frame blocks, after which the scene waits for a key. While running, each update
 * steps the script one frame, moving the camera and actors toward key frame targets, changing
 * animations and flags, starting music cues and opening message text that pauses the script.
 * render draws the map, actors, message box and closing bars from this shared state. Once finished
 * is set, update opens a screen, marks and saves progress for stages other than 12, and releases
 * resources.
 */
final class GameLevel extends BaseScene {
    /**
     * Set when the scene should end. update acts on it only in the running state (100 and up),
     * right after a script step. It is set by the constructor for stages outside 0–11, by
     * handleInput on key code 48, and by abortScript when the running track has stayed done for
     * more than 12 frames.
     */
    boolean finished = false;
    /**
     * Resource id of the stage's script, chosen in the constructor and loaded in update's state 0.
     * It stays 0 for stages above 12.
     */
    int stageId;
    /**
     * Raw script bytes: byte 0 is the track count and parseScript reads the rest. The array is
     * dropped in state 9, once its contents have been copied into trackData.
     */
    byte[] scriptData;
    /**
     * Track count taken from script byte 0. The byte is sign-extended, so it must lie in 0..127;
     * larger values turn negative and make the array allocations in parseScript throw
     * NegativeArraySizeException. loadSprites also receives this value and loads nothing unless it
     * is 0 or 1.
     */
    short scriptEntry;
    /**
     * Bit 1 is set by parseConfig when the fourth field of a message entry is exactly "99". Every
     * parse clears the whole value first.
     */
    int flags = 0;
    /**
     * Stage number copied from GameProgress.currentStage at construction. It selects the map,
     * script, sprites, actor table and cues in every stage branch below.
     */
    int stage;
    /**
     * For each track and channel, the offset inside that channel's block of the key frame to read
     * next. It starts at the first key frame, and runScript moves it past each key frame once the
     * frame counter reaches it. An offset equal to the block length minus 2 means the channel has
     * no key frames left.
     */
    public int[][] channelOffsets;
    /**
     * For each track and channel, the 16-bit actor type read for kind 2 channels. Other kinds
     * leave 0, which every stage table in assignActor maps to no actor.
     */
    public int[][] channelTypes;
    /**
     * Ten sprite slots filled by loadSprites. Actors refer to a slot by the index in actors[i][0].
     * A slot that assignActor or render uses for a stage must be filled for that stage, or the
     * dereference throws NullPointerException.
     */
    public Sprite[] sprites;
    /**
     * One entry per channel of the last parsed track, each holding five ints: sprite slot,
     * animation index, x, y and a flag word. In the flag word, bits 2 and 4 select the draw
     * transform, bit 8 hides the actor and bit 0x10 freezes its animation. A sprite slot of -1
     * means the channel has no visible actor.
     */
    public int[][] actors;
    /**
     * Number of entries in actors that render walks through. It equals the channel count of the
     * last track parsed.
     */
    public int actorCount;
    /**
     * Id read by the last text command (34 to 39) in runScript. It is reset to -1 for each track
     * and before each such command. Ids from 1 to 999 open a message through playSound.
     */
    public int pendingSound;
    /**
     * Row-based backdrop used only for stage 12; stages 0–11 draw mapRenderer instead.
     */
    public TileMap tileMap;
    /**
     * Map for stages 0–11, drawn at the camera position. Its layer is cast to different types
     * depending on the stage, so for a given stage the layer object must satisfy every cast used
     * for that stage.
     */
    public MapRenderer mapRenderer;
    /**
     * For each track and channel, the channel's byte block copied from the script. Two extra
     * trailing bytes hold the offset of the block's first key frame.
     */
    public byte[][][] trackData;
    /**
     * First 16-bit value of each track header. Its length serves as the track count in runScript
     * and resetScript.
     */
    public short[] trackHeaders;
    /**
     * Frame counter for each track: -1 means the track is stopped, -2 that it was aborted, and any
     * value from 0 up is the frame runScript processes next.
     */
    public short[] trackFrames;
    /**
     * While true, runScript returns at once and no track advances. It is set when a message opens;
     * within this class only resetScript clears it.
     */
    public boolean scriptPaused;
    /**
     * Camera position in map coordinates, moved by kind 1 channels. render subtracts it from actor
     * positions and hands cameraX and -cameraY to the map.
     */
    public int cameraX = 0;
    public int cameraY = 0;

    // Music cues per stage: pairs of {frame of track 0, music id}.
    final int[][] stage11Cues = {{32, 687}, {62, 679}, {67, 702}};
    /**
     * Each pair is matched against track 0's frame counter before that counter is incremented.
     * runScript plays only the first pair that matches a given frame, so a second pair with the
     * same frame would never play.
     */
    final int[][] stage10Cues = {{30, 706}, {73, 684}};
    final int[][] stage2Cues = {{58, 706}, {62, 684}};
    final int[][] stage3Cues = {{62, 679}, {67, 702}};
    final int[][] stage4Cues = {{15, 704}, {87, 681}, {91, 703}};
    final int[][] stage5Cues = {{25, 705}, {54, 679}};
    final int[][] stage6Cues = {{17, 704}, {93, 695}};
    final int[][] stage7Cues = {{35, 704}, {75, 693}};
    final int[][] stage8Cues = {{40, 700}, {50, 700}, {60, 693}, {70, 693}, {95, 701}};
    final int[][] stage9Cues = {{10, 703}, {30, 703}, {50, 703}, {69, 703}, {87, 702}};
    final int[][] stage1Cues = {{32, 701}, {42, 701}, {52, 701}, {58, 693}, {62, 701}, {72, 701}, {85, 687}};
    final int[][] stage0Cues = {{10, 693}, {57, 693}, {63, 693}, {66, 693}, {69, 707}};
    // Indexed by stage number.
    final int[][][] stageCues = {stage0Cues, stage1Cues, stage2Cues, stage3Cues, stage4Cues, stage5Cues, stage6Cues,
            stage7Cues, stage8Cues, stage9Cues, stage10Cues, stage11Cues};
    /**
     * Cue list of the current stage, picked in state 0 when the stage is below the length of
     * stageCues (12). It stays null for stage 12, so runScript plays no cues then.
     */
    int[][] activeCues;
    /**
     * Static, so all instances share it. It counts the frames during which the running track had
     * no key frames left. render uses it for the closing bars, runScript aborts the track once it
     * passes 12, and resetScript sets it back to 0.
     */
    public static int fadeCounter;

    /**
     * Sets up the map or tile backdrop and picks the script resource; no script data is read here,
     * that happens in update. state starts at -2, so update makes two idle passes before loading
     * begins at state 0.
     */
    public GameLevel(boolean active) {
        int scriptId = 0;
        this.state = -2;
        super.active = active;
        this.stage = GameProgress.currentStage;
        GameMain.prepareScene();
        // Any stage outside 0–11, including 12, starts with finished already set. update then ends
        // the scene right after its first script step in the running state.
        if (this.stage != 2 && this.stage != 9 && this.stage != 11 && this.stage != 10 && this.stage != 3 && this.stage != 5 && this.stage != 7 && this.stage != 6 && this.stage != 4 && this.stage != 8 && this.stage != 1 && this.stage != 0) {
            this.finished = true;
        }

        // Stages 0–11 get a MapRenderer, and stage 2 skips its init call. Stage 12 builds a
        // TileMap from sprite resource 72 only if none exists yet. Stages above 12 get neither, so
        // render draws no backdrop for them.
        if (this.stage < 12) {
            this.mapRenderer = new MapRenderer(GameMain.graphics, this.stage);
            if (this.stage != 2) {
                this.mapRenderer.init();
            }
        } else if (this.stage == 12 && this.tileMap == null) {
            this.tileMap = new TileMap(GameMain.loadSprite(72, true));
        }

        // Maps each stage to its script resource id; for example, stage 0 loads 101 and stage 12
        // loads 102. Any other stage leaves scriptId at 0.
        if (this.stage == 2) {
            scriptId = 92;
        } else if (this.stage == 11) {
            scriptId = 90;
        } else if (this.stage == 10) {
            scriptId = 91;
        } else if (this.stage == 3) {
            scriptId = 93;
        } else if (this.stage == 6) {
            scriptId = 96;
        } else if (this.stage == 4) {
            scriptId = 94;
        } else if (this.stage == 5) {
            scriptId = 95;
        } else if (this.stage == 7) {
            scriptId = 97;
        } else if (this.stage == 8) {
            scriptId = 98;
        } else if (this.stage == 9) {
            scriptId = 99;
        } else if (this.stage == 1) {
            scriptId = 100;
        } else if (this.stage == 0) {
            scriptId = 101;
        } else if (this.stage == 12) {
            scriptId = 102;
        }

        this.stageId = scriptId;
    }

    /**
     * Every event value is ignored.
     */
    public final void handleEvent(int value) {
    }

    /**
     * Reacts only from state 10 on. In state 10, key code -5 or 53 starts the script by jumping to
     * state 100. Any other key in state 10, and any key later, is checked only for code 48, which
     * sets finished.
     */
    public final void handleInput() {
        if (this.state >= 10) {
            if (this.state != 10 || GameMain.keyCode != -5 && GameMain.keyCode != 53) {
                switch (GameMain.keyCode) {
                    case 48:
                        this.finished = true;
                        return;
                    default:
                        return;
                }
            } else {
                // Jumping straight to 100 skips states 11–99, so neither the loading branch nor
                // the waiting state of update runs again. From here on, every update runs one
                // script frame.
                this.state = 100;
            }
        }
    }

    /**
     * Drives the scene by state: -2 and -1 are idle passes, 0 to 9 are loading steps each followed
     * by an increment, 10 waits for handleInput, and 100 and up runs one script frame per call.
     * The loading steps must run in this order because each one uses what the previous one
     * produced.
     */
    public final void update() {
        if (this.state < 10) {
            switch (this.state) {
                case 0:
                    // Byte 0 of the resource is the track count; parseScript starts reading at
                    // byte 1.
                    this.scriptData = GameMain.loadData(this.stageId, false);
                    this.scriptEntry = (short) this.scriptData[0];
                    // Stage 12 is past the end of the 12-entry cue table, so its activeCues stays
                    // null.
                    if (this.stage < this.stageCues.length) {
                        this.activeCues = this.stageCues[this.stage];
                    }

                    GameMain.loadStageAssets(this.stage);
                    // A fresh ten-slot array is needed before states 1–7 store sprites into it. It
                    // must also exist before parseScript, whose assignActor calls mark animations
                    // as looping on these sprites.
                    this.sprites = null;
                    this.sprites = new Sprite[10];
                    // Prepares the shared effect layer, which releaseResources later releases and
                    // clears.
                    GameMain.effectLayer.init(4, 4, true);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // States 1–7 become loadSprites steps 0–6. Each frame therefore loads at most
                    // one sprite, and render can show the progress bar advancing between loads.
                    this.loadSprites(this.scriptEntry, this.state - 1);
                    break;
                case 8:
                    // This step must come after all sprite steps, because assignActor, called for
                    // each channel while parsing, sets looping flags on sprites that are already
                    // loaded.
                    this.parseScript(this.scriptData);
                    break;
                case 9:
                    // Only track 0 is started, at frame 0; the other tracks keep the -1 that
                    // resetScript set, so runScript never advances them. The string table is
                    // reloaded so message ids can be looked up, and the raw script is dropped
                    // because trackData now holds copies.
                    this.resetTrack(0);
                    this.restartScript(0);
                    StringTable.unload(1);
                    StringTable.load();
                    this.scriptData = null;
                    break;
                default:
                    break;
            }

            // Every state below 10 increments here, including the idle -2 and -1, so state 10 is
            // reached after twelve update calls.
            ++this.state;
            return;
        } else if (this.state >= 100) {
            // Called once on every running update, ahead of the script frame.
            GameMain.unloadStageAssets(this.stage);
            this.runScript();
            // finished may have been set by runScript in this same call (through abortScript), by
            // handleInput, or by the constructor.
            if (this.finished) {
                // Stage 12 sets ChannelState.mode to 5 and opens screen 12 without touching
                // progress. Every other stage opens the screen numbered by the current stage, then
                // marks that stage and saves.
                if (this.stage == 12) {
                    ChannelState.mode = 5;
                    ScreenManager.open(12, false);
                } else {
                    // The second argument of open is true only when the current stage lies outside
                    // 0–11. GameProgress.currentStage is read here instead of this.stage, so a
                    // change to it during the scene affects which screen opens and which stage is
                    // marked.
                    if (GameProgress.currentStage != 2 && GameProgress.currentStage != 10 && GameProgress.currentStage != 11 && GameProgress.currentStage != 5 && GameProgress.currentStage != 9 && GameProgress.currentStage != 7 && GameProgress.currentStage != 1 && GameProgress.currentStage != 4 && GameProgress.currentStage != 0 && GameProgress.currentStage != 8 && GameProgress.currentStage != 6 && GameProgress.currentStage != 3) {
                        ScreenManager.open(GameProgress.currentStage, true);
                    } else {
                        ScreenManager.open(GameProgress.currentStage, false);
                    }

                    GameProgress.markStage(GameProgress.currentStage, true);
                    GameProgress.save(false);
                }

                // Resources are released only after the screen switch and the save above, and
                // before endScene.
                this.releaseResources(0);
                GameMain.endScene();
            }
        }
    }

    /**
     * Resets the layer's offset to 0 before drawing; the cast requires the map layer to be a
     * GameCanvas. The caller passes the camera coordinates with y already negated.
     */
    private void drawMapLayer(int x, int y) {
        ((GameCanvas) this.mapRenderer.layer).offset = 0;
        this.mapRenderer.draw(GameMain.graphics, x, y);
    }

    /**
     * Draws back to front: black clear, backdrop, stage 7 overlay, actors, stage 6 foreground,
     * message box, then the closing bars. Until the script runs (state 10 or below), only the
     * progress bar is drawn over the black.
     */
    public final void render() {
        GameMain.graphics.setColor(0);
        GameMain.graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        if (this.state <= 10) {
            // Passes the current state and 10 to drawProgress. The value rises by one on each
            // loading step, from -2 up to 10.
            this.drawProgress(this.state, 10, -1);
            return;
        }

        if (this.stage < 12) {
            // Stage 0 does the same work as drawMapLayer, written inline. The map takes cameraX
            // and -cameraY, while actors below subtract cameraX and cameraY from their own
            // positions.
            if (this.stage == 0) {
                ((GameCanvas) this.mapRenderer.layer).offset = 0;
                this.mapRenderer.draw(GameMain.graphics, this.cameraX, -this.cameraY);
            } else {
                this.drawMapLayer(this.cameraX, -this.cameraY);
            }
        } else if (this.stage == 12) {
            // Stage 12 stacks tile rows from the top of the screen, using the height of row 0 for
            // every row. Integer division drops any partial row: with a screen height of 320 and
            // rows 48 high, 6 rows cover 288 pixels. A row height of 0 would throw
            // ArithmeticException.
            int rowHeight = this.tileMap.getHeight(0);
            int rows = GameMain.screenHeight / rowHeight;
            for (int row = 0; row < rows; row++) {
                this.tileMap.drawRow(GameMain.graphics, row, 0, row * rowHeight, 0);
            }
        }

        // Stage 7 fills the whole 240 by 320 area after the backdrop, so the map is covered and
        // only the actors and later layers remain visible.
        if (this.stage == 7) {
            GameMain.graphics.setColor(51448);
            GameMain.graphics.fillRect(0, 0, 240, 320);
        }

        // Actors with sprite slot -1 are skipped; these are channels whose type has no mapping,
        // and camera channels.
        for (int actor = 0; actor < this.actorCount; actor++) {
            if (this.actors[actor][0] > -1) {
                int x;
                int y;
                if (this.stage == 11) {
                    x = this.actors[actor][2] - this.cameraX;
                    y = this.actors[actor][3] - this.cameraY;
                } else {
                    x = this.actors[actor][2] - this.cameraX;
                    y = this.actors[actor][3] - this.cameraY;
                }

                // The animation advances even when the actor is off screen or hidden, so it keeps
                // moving; only flag 0x10 stops it.
                if ((this.actors[actor][4] & 0x10) == 0) {
                    this.sprites[this.actors[actor][0]].updateFrame(this.actors[actor][1]);
                }

                // Culling window in screen coordinates, after the camera offset: x from
                // -screenMargin to screenWidth + screenMargin, and y from 0 to screenHeight + 20.
                // An actor whose y is above the top edge is never drawn.
                if (x >= -GameMain.screenMargin && x <= GameMain.screenWidth + GameMain.screenMargin && y >= 0 && y <= GameMain.screenHeight + 20) {
                    // Flag 2 sets transform bit 1 and flag 4 sets transform bit 2, so both flags
                    // together give transform 3.
                    int transform = 0;
                    if ((this.actors[actor][4] & 2) != 0) {
                        transform = 1;
                    }

                    if ((this.actors[actor][4] & 4) != 0) {
                        transform |= 2;
                    }

                    // Flag 8 hides the actor without stopping its animation.
                    if ((this.actors[actor][4] & 8) == 0) {
                        this.sprites[this.actors[actor][0]].draw(GameMain.graphics, this.actors[actor][1], x, y, transform, 0, 0);
                    }
                }
            }
        }

        // Stage 6 draws the layer's foreground after the actors, so the foreground covers them.
        // The same layer object was cast to GameCanvas in drawMapLayer just before.
        if (this.stage == 6) {
            ((BackgroundLayer) this.mapRenderer.layer).drawForeground(GameMain.graphics, this.cameraX, -this.cameraY, 2);
        }

        // The message box is updated and drawn on top of the scene every frame, including while
        // the script is paused waiting on it.
        GameMain.messageBox.update(0);
        GameMain.messageBox.draw(GameMain.graphics, 3, GameMain.screenWidth - 2, GameMain.screenHeight - 2, 40);
        if (fadeCounter > 0) {
            // Closing black bars from top and bottom once the script has ended.
            GameMain.graphics.setColor(0);
            // Each bar is 160 * fadeCounter / 12 pixels high. At 6 each bar is 80 high; at 12 the
            // two 160-pixel bars meet and cover all 320 rows.
            int barHeight = 160 * fadeCounter / 12;
            GameMain.graphics.fillRect(0, 0, 240, barHeight);
            GameMain.graphics.fillRect(0, 320 - barHeight, 240, barHeight);
        }
    }

    /**
     * Unloads string table 1, releases and clears every filled sprite slot, drops the tile map,
     * and releases the shared effect layer. sprites must already exist, which holds once update
     * has passed state 0. For stage 8, slot 0 holds the map layer's own animation sprite, so that
     * object is released too.
     */
    public final void releaseResources(int unused) {
        StringTable.unload(1);

        for (int index = 0; index < 10; ++index) {
            if (this.sprites[index] != null) {
                this.sprites[index].release();
                this.sprites[index] = null;
            }
        }

        // Only the reference is dropped; no release call is made on the tile map.
        if (this.tileMap != null) {
            this.tileMap = null;
        }

        // effectLayer is static on GameMain, so clearing it here affects every later user. The
        // null check lets this block be skipped on a second call.
        if (GameMain.effectLayer != null) {
            GameMain.effectLayer.release();
            GameMain.effectLayer = null;
        }

    }

    /**
     * Loads at most one sprite per call into a fixed slot, chosen by stage and step (steps 0–6
     * come from update states 1–7); assignActor and render later use those slots. Nothing is
     * loaded unless trackCount is 0 or 1. Some steps run System.gc() instead of loading, and empty
     * steps just let a frame pass.
     */
    private void loadSprites(int trackCount, int step) {
        if (this.stage == 2) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                        case 4:
                        case 5:
                            return;
                        case 1:
                            // Stage 2 fills slots 4, 2 and 1, which are the slots its actor table
                            // refers to.
                            this.sprites[4] = GameMain.loadSprite(18, false);
                            return;
                        case 2:
                            this.sprites[2] = GameMain.loadSpriteSet(19, false);
                            return;
                        case 3:
                            this.sprites[1] = GameMain.loadSpriteSet(20, true);
                            return;
                        case 6:
                            System.gc();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        if (this.stage == 11) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                        case 1:
                            return;
                        case 2:
                            this.sprites[0] = GameMain.loadSprite(39, true);
                            return;
                        case 3:
                            this.sprites[1] = GameMain.loadSprite(41, true);
                            return;
                        case 4:
                            this.sprites[2] = GameMain.loadSprite(44, true);
                            return;
                        case 5:
                            System.gc();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        if (this.stage == 10) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                            this.sprites[0] = GameMain.loadSprite(38, true);
                            return;
                        case 1:
                            return;
                        case 2:
                            this.sprites[2] = GameMain.loadSprite(37, true);
                            return;
                        case 3:
                            System.gc();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        if (this.stage == 3) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                        case 1:
                        case 3:
                            return;
                        case 2:
                            this.sprites[0] = GameMain.loadSprite(27, true);
                            return;
                        case 4:
                            System.gc();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        // Here the inner switch breaks instead of returning. Steps 0, 1, 3 and 6 therefore each
        // end with System.gc(), while steps 2, 4 and 5 return without one.
        if (this.stage == 6) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                            this.sprites[2] = GameMain.loadSpriteSet(8, false);
                            break;
                        case 1:
                            this.sprites[1] = GameMain.loadSpriteSet(9, false);
                            break;
                        case 2:
                        case 4:
                        case 5:
                            return;
                        case 3:
                            this.sprites[3] = GameMain.loadSpriteSet(13, true);
                            break;
                        case 6:
                            break;
                        default:
                            return;
                    }
                    System.gc();
                    break;
                default:
                    break;
            }
            return;
        }
        if (this.stage == 4) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                            return;
                        case 1:
                            // The slot 0 sprite depends on progress: resource 17 while
                            // GameProgress.progress is below 2, and resource 16 from 2 on.
                            if (GameProgress.progress < 2) {
                                this.sprites[0] = GameMain.loadSprite(17, true);
                                return;
                            }
                            this.sprites[0] = GameMain.loadSprite(16, true);
                            return;
                        case 2:
                            this.sprites[2] = GameMain.loadSprite(67, true);
                            return;
                        case 3:
                            this.sprites[3] = GameMain.loadSprite(15, true);
                            return;
                        case 4:
                            System.gc();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        if (this.stage == 5) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                            this.sprites[3] = GameMain.loadSpriteSet(42, false);
                            return;
                        case 1:
                            this.sprites[1] = GameMain.loadSprite(45, true);
                            return;
                        case 2:
                            return;
                        case 3:
                            this.sprites[4] = GameMain.loadSpriteSet(15, true);
                            return;
                        case 4:
                            System.gc();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        if (this.stage == 7) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                            return;
                        case 3:
                            this.sprites[0] = GameMain.loadSprite(32, true);
                            return;
                        case 5:
                            System.gc();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        if (this.stage == 8) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                            return;
                        case 1:
                            // Slot 0 reuses the sprite of the map layer's animation instead of
                            // loading one. The layer must be a HudView, and releaseResources will
                            // release this shared sprite.
                            this.sprites[0] = ((HudView) this.mapRenderer.layer).animation.sprite;
                            return;
                        case 2:
                            this.sprites[1] = GameMain.loadSpriteSet(5, true);
                            return;
                        case 3:
                            System.gc();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        if (this.stage == 9) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                            this.sprites[0] = GameMain.loadSprite(48, true);
                            return;
                        case 1:
                            this.sprites[1] = GameMain.loadSprite(49, true);
                            return;
                        case 2:
                        case 4:
                            return;
                        case 3:
                            this.sprites[3] = GameMain.loadSprite(47, true);
                            return;
                        case 5:
                            System.gc();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        // Stage 0 loads on steps 0–2 only and never calls System.gc().
        if (this.stage == 0) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                            this.sprites[0] = GameMain.loadSprite(52, true);
                            return;
                        case 1:
                            this.sprites[1] = GameMain.loadSprite(54, true);
                            return;
                        case 2:
                            this.sprites[2] = GameMain.loadSprite(51, true);
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        if (this.stage == 1) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                            this.sprites[2] = GameMain.loadSprite(22, false);
                            return;
                        case 1:
                            this.sprites[1] = GameMain.loadSprite(24, false);
                            return;
                        case 2:
                            this.sprites[0] = GameMain.loadSprite(25, true);
                            return;
                        case 3:
                        case 4:
                            return;
                        case 5:
                            System.gc();
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            return;
        }
        // Stage 12 fills slots 2, 3 and 5, and runs System.gc() on step 6.
        if (this.stage == 12) {
            switch (trackCount) {
                case 0:
                case 1:
                    switch (step) {
                        case 0:
                            return;
                        case 1:
                            return;
                        case 2:
                            this.sprites[2] = GameMain.loadSprite(32, true);
                            return;
                        case 3:
                            this.sprites[3] = GameMain.loadSprite(37, true);
                            return;
                        case 4:
                            return;
                        case 5:
                            this.sprites[5] = GameMain.loadSprite(8, true);
                            return;
                        case 6:
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Binds an actor slot to {sprite index, animation index} for the given actor type.
    private void assignActor(int type, int index) {
        // Each stage has its own type table. An unknown type, including the 0 used for channels of
        // kind 0 and 1, maps to slot -1 and animation -1, which render and runScript treat as no
        // actor. For a stage outside 0–12, neither field is written, so both keep whatever they
        // held.
        if (this.stage == 2) {
            switch (type) {
                case 4:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 10;
                    break;
                case 6:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 3;
                    break;
                case 7:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 4;
                    break;
                case 8:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 7;
                    break;
                case 9:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 6;
                    break;
                case 10:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 1;
                    break;
                case 11:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 5;
                    break;
                case 12:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 2;
                    break;
                case 13:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 11;
                    break;
                case 14:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 8;
                    break;
                case 15:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 12;
                    break;
                case 16:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 13;
                    break;
                case 17:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 9;
                    break;
                case 18:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 14;
                    break;
                case 19:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 15;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 11) {
            switch (type) {
                case 4:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 2;
                    break;
                case 5:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 3;
                    break;
                case 6:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 0;
                    break;
                case 7:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 1;
                    // Marking the animation as looping writes into the sprite in that slot, so the
                    // slot must already be loaded when the script is parsed.
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 9:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 0;
                    break;
                case 10:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 4;
                    break;
                case 11:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 5;
                    break;
                case 15:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 0;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 10) {
            switch (type) {
                case 4:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 0;
                    break;
                case 5:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 1;
                    break;
                case 6:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 30;
                    break;
                case 7:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 2;
                    break;
                case 8:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 3;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 3) {
            switch (type) {
                case 5:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 9;
                    break;
                case 6:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 1;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 7:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 2;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 8:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 3;
                    break;
                case 9:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 5;
                    break;
                case 10:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 4;
                    break;
                case 11:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 0;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 12:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 10;
                    break;
                case 13:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 8;
                    break;
                case 14:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 7;
                    break;
                case 15:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 6;
                    break;
                case 16:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 11;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 6) {
            switch (type) {
                case 1:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 2;
                    break;
                case 2:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 4;
                    break;
                case 3:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 5;
                    break;
                case 4:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 0;
                    break;
                case 5:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 6;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 6:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 3;
                    break;
                case 7:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 14;
                    break;
                case 12:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 9;
                    break;
                case 13:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 1;
                    break;
                case 14:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 10;
                    break;
                case 15:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 11;
                    break;
                case 16:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 7;
                    break;
                case 17:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 13;
                    break;
                case 18:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 8;
                    break;
                case 19:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 12;
                    break;
                case 20:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 17;
                    break;
                case 21:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 16;
                    break;
                case 22:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 15;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 4) {
            switch (type) {
                case 1:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 4;
                    // Most stage 4 types turn looping on; types 2 and 4 leave the animation's
                    // looping flag as it was.
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 2:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 5;
                    break;
                case 3:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 8;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 4:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 3;
                    break;
                case 5:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 7;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 6:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 9;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 7:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 10;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 12:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 0;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 15:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 1;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 16:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 2;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 17:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 1;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 18:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 2;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 5) {
            switch (type) {
                case 1:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 6;
                    break;
                case 2:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 4;
                    break;
                case 3:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 3;
                    break;
                case 4:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 1;
                    break;
                case 5:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 9;
                    break;
                case 6:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 5;
                    break;
                case 7:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 7;
                    break;
                case 11:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 8;
                    break;
                case 12:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 2;
                    break;
                case 14:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 0;
                    break;
                case 15:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 10;
                    break;
                case 16:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 11;
                    break;
                case 17:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 12;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 7) {
            switch (type) {
                case 1:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 2;
                    // Every mapped stage 7 type uses slot 0 and turns looping on.
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 2:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 1;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 3:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 7;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 4:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 8;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 5:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 9;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 6:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 6;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 7:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 10;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 11:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 11;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 12:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 0;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 14:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 3;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 15:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 4;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 16:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 5;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 8) {
            switch (type) {
                case 1:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 0;
                    break;
                case 2:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 1;
                    break;
                case 3:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 2;
                    break;
                case 4:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 3;
                    break;
                case 5:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 4;
                    break;
                case 6:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 5;
                    break;
                case 10:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 6;
                    break;
                case 11:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 7;
                    break;
                case 13:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 8;
                    break;
                case 14:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 9;
                    break;
                case 15:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 10;
                    break;
                case 16:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 11;
                    break;
                case 17:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 12;
                    break;
                case 18:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 13;
                    break;
                case 19:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 14;
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 15;
                    break;
                case 20:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 15;
                    break;
                case 21:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 16;
                    break;
                case 22:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 17;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 9) {
            switch (type) {
                case 1:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 6;
                    break;
                case 2:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 4;
                    break;
                case 3:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 1;
                    break;
                case 4:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 9;
                    break;
                case 6:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 7;
                    break;
                case 7:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 2;
                    break;
                case 8:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 3;
                    break;
                case 9:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 8;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 0) {
            switch (type) {
                case 1:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 3;
                    break;
                case 2:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 0;
                    break;
                case 3:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 1;
                    break;
                case 4:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 2;
                    break;
                case 5:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 9;
                    break;
                case 6:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 5;
                    break;
                case 7:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 4;
                    break;
                case 15:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 6;
                    break;
                case 16:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 7;
                    break;
                case 17:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 8;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 1) {
            switch (type) {
                case 1:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 0;
                    break;
                case 2:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 12;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 3:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 1;
                    break;
                case 4:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 3;
                    break;
                case 5:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 2;
                    break;
                case 6:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 7;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 7:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 8;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 8:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 9;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 13:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 4;
                    break;
                case 14:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 5;
                    break;
                case 15:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 6;
                    break;
                case 16:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 10;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 17:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 11;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 18:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 13;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 19:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 14;
                    this.sprites[this.actors[index][0]].looping[this.actors[index][1]] = true;
                    break;
                case 20:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 9;
                    break;
                case 21:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 10;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        } else if (this.stage == 12) {
            switch (type) {
                case 1:
                    this.actors[index][0] = 4;
                    this.actors[index][1] = 0;
                    break;
                case 2:
                    this.actors[index][0] = 1;
                    this.actors[index][1] = 0;
                    break;
                case 3:
                    this.actors[index][0] = 2;
                    this.actors[index][1] = 0;
                    break;
                case 4:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 0;
                    break;
                case 5:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 1;
                    break;
                case 6:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 2;
                    break;
                case 7:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 3;
                    break;
                case 8:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 4;
                    break;
                case 13:
                    this.actors[index][0] = 3;
                    this.actors[index][1] = 5;
                    break;
                case 14:
                    this.actors[index][0] = 5;
                    this.actors[index][1] = 0;
                    break;
                case 15:
                    this.actors[index][0] = 0;
                    this.actors[index][1] = 0;
                    break;
                case 16:
                    this.actors[index][0] = 6;
                    this.actors[index][1] = 0;
                    break;
                case 17:
                    this.actors[index][0] = 7;
                    this.actors[index][1] = 0;
                    break;
                default:
                    this.actors[index][0] = -1;
                    this.actors[index][1] = -1;
                    break;
            }
        }
        // Position always restarts at 0,0. The flag word in actors[index][4] is not touched here,
        // so an entry that is reused keeps its flags.
        this.actors[index][2] = 0;
        this.actors[index][3] = 0;
    }

    // Splits the script into per-track, per-channel byte blocks; each block ends with
    // a 2-byte little-endian offset of its first key frame.
    private void parseScript(byte[] data) {
        // Byte 0 is the track count, already held in scriptEntry.
        int pos = 1;
        short trackCount = this.scriptEntry;
        this.trackData = new byte[trackCount][][];
        this.trackHeaders = new short[trackCount];
        this.channelOffsets = new int[trackCount][];
        this.channelTypes = new int[trackCount][];
        for (int track = 0; track < trackCount; track++) {
            // Multi-byte values are little-endian, low byte first, and each byte is masked with
            // 0xff so it is read unsigned. For example, the bytes 0x34 then 0x12 give 0x1234.
            this.trackHeaders[track] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            // The channel count is a signed byte and also sets actorCount. Because actors is
            // reallocated for each track, after the loop actors and actorCount describe the last
            // track only. The two bytes after the count are skipped.
            byte channelCount = data[pos++];
            this.actorCount = channelCount;
            pos += 2;
            this.trackData[track] = new byte[channelCount][];
            this.channelOffsets[track] = new int[channelCount];
            this.channelTypes[track] = new int[channelCount];
            this.actors = new int[channelCount][];
            for (int channel = 0; channel < channelCount; channel++) {
                // Each actor entry starts zeroed, so its flags are clear and its position is 0,0.
                this.actors[channel] = null;
                this.actors[channel] = new int[5];
                // Block layout: a kind byte, one skipped byte, a 16-bit actor type for kind 2
                // only, a 16-bit key frame count, then the key frames. start marks the kind byte,
                // so the copy below begins there.
                int start = pos;
                byte kind = data[pos++];
                pos++;
                switch (kind) {
                    case 0:
                    case 1:
                        // Kinds 0 and 1 (runScript treats kind 1 as the camera) get type 0, which
                        // every stage table maps to no actor. The second assignActor call below
                        // gives the same result, since their channelTypes entry stays 0; kinds
                        // above 2 end up the same way.
                        this.assignActor(0, channel);
                        break;
                    case 2: {
                        int actorType = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                        this.channelTypes[track][channel] = actorType;
                        pos += 2;
                        break;
                    }
                    default:
                        break;
                }
                this.assignActor(this.channelTypes[track][channel], channel);
                // keyFramesStart is the first key frame's offset from start: 4 for kinds without a
                // type, and 6 for kind 2.
                short keyFrameCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                int keyFramesStart = pos;
                // This pass only measures the block. Each key frame is a 16-bit frame number, a
                // signed command count, and commands, each a command byte plus a payload. Payload
                // sizes must match what runScript consumes, or later key frames would be read from
                // the wrong offset.
                for (int keyFrame = 0; keyFrame < keyFrameCount; keyFrame++) {
                    pos += 2;
                    byte commandCount = data[pos++];
                    for (int index = 0; index < commandCount; index++) {
                        byte command;
                        // Command bytes of 100 and up, negative command bytes, and unlisted
                        // commands below 100 carry no payload.
                        if ((command = data[pos++]) < 100) {
                            switch (command) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                // Movement commands carry a 16-bit x and y, four bytes in all.
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    break;
                                // Command 13 carries one skipped byte, then a 16-bit dx and dy:
                                // five bytes.
                                case 13:
                                    pos++;
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                case 42:
                                    pos++;
                                    break;
                                // The flag set and flag clear commands carry four bytes.
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 32:
                                    pos += 2;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Text commands 34 to 36 carry 4, 6 or 8 bytes, computed as
                                    // ((command - 34) % 3 + 1) * 2 + 2; for 35 that is (1 + 1) * 2
                                    // + 2 = 6.
                                    pos += ((command - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Commands 37 to 39 carry the same 16-bit values without the
                                    // extra two bytes: 2, 4 or 6 bytes.
                                    pos += (command - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The length runs from the kind byte to the end of the last key frame. Two bytes
                // are appended holding keyFramesStart, low byte first, so the start offset travels
                // with the block; for example, a kind 2 block stores 6 then 0.
                int length = pos - start;
                this.trackData[track][channel] = new byte[length + 2];
                this.channelOffsets[track][channel] = keyFramesStart - start;
                System.arraycopy(data, start, this.trackData[track][channel], 0, length);
                this.trackData[track][channel][length] = (byte) (this.channelOffsets[track][channel] & 0xff);
                this.trackData[track][channel][length + 1] = (byte) (this.channelOffsets[track][channel] >> 8 & 0xff);
            }
        }
        // After resetScript, all tracks begin stopped at -1; update state 9 then starts track 0.
        this.trackFrames = new short[trackCount];
        this.resetScript();
    }

    // Advances every running track by one frame and applies the key frame commands.
    private void runScript() {
        // The pause is checked only here, so it stops whole calls. A message opened mid-call does
        // not stop the remaining channels and tracks of that same call.
        if (this.scriptPaused) {
            return;
        }
        for (int track = 0; track < this.trackHeaders.length; track++) {
            // pendingSound is reset for every track, running or not, so after the loop it is -1
            // unless the last track read a text command.
            this.pendingSound = -1;
            if (this.trackFrames[track] >= 0) {
                boolean trackDone = true;
                byte[][] channels = this.trackData[track];
                // frame is the value before the increment, so the first call after restartScript
                // processes frame 0 and leaves the counter at 1.
                short frame = this.trackFrames[track]++;
                // Only track 0 drives music. The loop stops at the first cue whose frame equals
                // this frame; for example, stage 0 plays id 693 at frame 10.
                if (track == 0 && this.activeCues != null) {
                    boolean cuePlayed = false;
                    for (int cue = 0; cue < this.activeCues.length && !cuePlayed; cue++) {
                        if (this.activeCues[cue][0] == frame) {
                            GameMain.playMusic(this.activeCues[cue][1], false);
                            cuePlayed = true;
                        }
                    }
                }
                for (int channel = 0; channel < channels.length; channel++) {
                    byte[] block = channels[channel];
                    // A channel whose offset has reached the two trailing bytes (block length
                    // minus 2) is finished and is skipped.
                    if (this.channelOffsets[track][channel] < block.length - 2) {
                        byte channelKind = block[0];
                        int pos = this.channelOffsets[track][channel];
                        // targetX, targetY and targetFrame collect what this key frame asks for.
                        // targetFrame stays -1 unless a movement command applies, and in that case
                        // nothing moves.
                        int targetX = 0;
                        int targetY = 0;
                        short targetFrame = -1;
                        // Only the key frame at the channel's current offset is read each frame.
                        // All of its commands are read every time, so that pos ends at the next
                        // key frame.
                        short keyFrame = (short) ((block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte commandCount = block[pos++];
                        byte command = 0;
                        for (int index = 0; index < commandCount; index++) {
                            if ((command = block[pos++]) < 100) {
                                switch (command) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        int x = (short) ((block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        int y = (short) ((block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        // A value of -1 in either coordinate keeps the actor's
                                        // current value on that axis, provided the channel has an
                                        // actor. For camera channels, -1 is used as it stands.
                                        if (x == -1 && this.actors[channel][0] > -1) {
                                            x = this.actors[channel][2];
                                        }
                                        if (y == -1 && this.actors[channel][0] > -1) {
                                            y = this.actors[channel][3];
                                        }
                                        // Movement applies while the key frame is still ahead or
                                        // is the current frame, so the actor or camera is
                                        // interpolated over the frames leading up to it.
                                        if (frame <= keyFrame) {
                                            targetX = x;
                                            targetY = y;
                                            targetFrame = keyFrame;
                                            if (command == 41) {
                                                if (this.channelTypes[track][channel] == 4 || this.channelTypes[track][channel] != 6) {}
                                                break;
                                            }
                                            if (command == 21 && this.channelTypes[track][channel] != 4 && this.channelTypes[track][channel] == 6) {}
                                        }
                                        break;
                                    }
                                    // Relative move: dx and dy are added to the target gathered so
                                    // far in this key frame, which starts at 0, so a lone 13 sets
                                    // the target to dx, dy. The leading payload byte is skipped.
                                    case 13: {
                                        pos++;
                                        short deltaX = (short) ((block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short deltaY = (short) ((block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        if (frame <= keyFrame) {
                                            targetX += deltaX;
                                            targetY += deltaY;
                                            targetFrame = keyFrame;
                                        }
                                        break;
                                    }
                                    case 22:
                                    case 32:
                                    case 42:
                                        // Animation commands act on the frame where the key frame
                                        // is reached or passed. Only the first payload byte is
                                        // used as the animation frame; for command 32 the second
                                        // byte is skipped.
                                        if (keyFrame <= frame) {
                                            byte animFrame = block[pos];
                                            if (this.actors[channel][0] > -1) {
                                                this.sprites[this.actors[channel][0]].setFrame(this.actors[channel][1], animFrame, true);
                                            }
                                        }
                                        pos += command == 32 ? 2 : 1;
                                        break;
                                    case 23:
                                    case 43:
                                        // Sets flip / hide / freeze flags.
                                        if (keyFrame <= frame && this.actors[channel][0] > -1) {
                                            // Byte 0 sets flag 2, byte 1 sets flag 4 and byte 2
                                            // sets flag 8 (hide); any nonzero byte counts. A zero
                                            // byte leaves the existing flag as it was instead of
                                            // clearing it.
                                            if (block[pos] != 0) {
                                                this.actors[channel][4] |= 2;
                                            }
                                            if (block[pos + 1] != 0) {
                                                this.actors[channel][4] |= 4;
                                            }
                                            if (block[pos + 2] != 0) {
                                                this.actors[channel][4] |= 8;
                                            }
                                            // Freezing first updates the animation once, then
                                            // pauses it. render skips updateFrame while 0x10 is
                                            // set.
                                            if (block[pos + 3] != 0) {
                                                this.actors[channel][4] |= 0x10;
                                                this.sprites[this.actors[channel][0]].updateFrame(this.actors[channel][1]);
                                                this.sprites[this.actors[channel][0]].pause(this.actors[channel][1]);
                                            }
                                        }
                                        // The four payload bytes are skipped whether or not the
                                        // command applied, which keeps pos aligned.
                                        pos += 4;
                                        break;
                                    case 24:
                                    case 44:
                                        // Clears flip / hide / freeze flags.
                                        if (keyFrame <= frame && this.actors[channel][0] > -1) {
                                            // A flag is cleared only when its byte is nonzero and
                                            // the flag is currently set.
                                            if (block[pos] != 0 && (this.actors[channel][4] & 2) != 0) {
                                                this.actors[channel][4] &= ~2;
                                            }
                                            if (block[pos + 1] != 0 && (this.actors[channel][4] & 4) != 0) {
                                                this.actors[channel][4] &= ~4;
                                            }
                                            if (block[pos + 2] != 0 && (this.actors[channel][4] & 8) != 0) {
                                                this.actors[channel][4] &= ~8;
                                            }
                                            // This runs only when the actor was frozen, so a clear
                                            // command on an actor that is not frozen leaves its
                                            // animation position alone.
                                            if (block[pos + 3] != 0 && (this.actors[channel][4] & 0x10) != 0) {
                                                this.actors[channel][4] &= ~0x10;
                                                this.sprites[this.actors[channel][0]].resume(this.actors[channel][1]);
                                                this.sprites[this.actors[channel][0]].rewind(this.actors[channel][1]);
                                                this.sprites[this.actors[channel][0]].updateFrame(this.actors[channel][1]);
                                            }
                                        }
                                        pos += 4;
                                        break;
                                    case 34:
                                    case 35:
                                    case 36:
                                    case 37:
                                    case 38:
                                    case 39: {
                                        // 34 and 37 carry one 2-byte value, 35 and 38 two, and 36
                                        // and 39 three; 34 to 36 carry two more bytes. Only the
                                        // first is kept, as the text id.
                                        int valueCount = (command - 34) % 3 + 1;
                                        this.pendingSound = -1;
                                        if (valueCount >= 1) {
                                            this.pendingSound = (block[pos] & 0xff) + ((block[pos + 1] & 0xff) << 8);
                                            pos += 2;
                                        }
                                        if (valueCount >= 2) {
                                            pos += 2;
                                        }
                                        if (valueCount >= 3) {
                                            pos += 2;
                                        }
                                        if (command < 37) {
                                            pos += 2;
                                        }
                                        // The message opens only on the exact key frame, never
                                        // when that key frame is reached late, and only for ids
                                        // from 1 to 999. Opening it pauses the script from the
                                        // next call until scriptPaused is cleared.
                                        if (keyFrame == frame && this.pendingSound > 0 && this.pendingSound < 1000) {
                                            this.pauseScript();
                                            this.playSound(this.pendingSound);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        // A key frame is consumed once the frame counter reaches or passes it.
                        // Until then, the same key frame is read again each frame and the offset
                        // stays where it was.
                        if (keyFrame == frame) {
                            this.channelOffsets[track][channel] = pos;
                        } else if (keyFrame < frame) {
                            this.channelOffsets[track][channel] = pos;
                        }
                        // Any channel with key frames left keeps the track running.
                        if (this.channelOffsets[track][channel] < block.length - 2) {
                            trackDone = false;
                        }
                        if (targetFrame >= 0) {
                            // Kind 1 moves the camera, others move the channel's actor.
                            if (channelKind == 1 && targetFrame >= 0) {
                                // command holds the last command read in this key frame, so the
                                // camera jumps straight to the target only when 13 comes last;
                                // otherwise it is interpolated.
                                if (command == 13) {
                                    this.cameraX = targetX;
                                    this.cameraY = targetY;
                                } else {
                                    // Moves one share of the remaining distance per frame. With
                                    // the camera at 0, a target of 100 and key frame 9 at frame 0,
                                    // the step is 100 / 10 = 10, then 90 / 9 = 10, and so on; at
                                    // frame 9 the divisor is 1, so the camera lands exactly.
                                    // targetFrame is only set when frame <= keyFrame, so the
                                    // divisor is at least 1.
                                    int stepX = (targetX - this.cameraX) / (targetFrame - frame + 1);
                                    int stepY = (targetY - this.cameraY) / (targetFrame - frame + 1);
                                    this.cameraX += stepX;
                                    this.cameraY += stepY;
                                }
                            }
                            // Actors move by the same rule as the camera, on x and y separately.
                            // Channels without an actor (slot or animation -1) do not move.
                            if (channelKind != 1 && this.actors[channel][0] > -1 && this.actors[channel][1] > -1 && this.actors[channel][0] > -1) {
                                this.actors[channel][2] += (targetX - this.actors[channel][2]) / (targetFrame - frame + 1);
                                this.actors[channel][3] += (targetY - this.actors[channel][3]) / (targetFrame - frame + 1);
                            }
                        }
                    }
                }
                // Once every channel is done, fadeCounter grows by one per frame and drives the
                // closing bars. On the 13th such frame the track is aborted, which sets finished,
                // so update ends the scene in the same call.
                if (trackDone) {
                    fadeCounter++;
                    if (fadeCounter > 12) {
                        this.abortScript(track);
                    }
                }
            }
        }
    }

    /**
     * Returns every channel of one track to its first key frame, using the offset stored in the
     * block's last two bytes. The track's frame counter is not changed.
     */
    private void resetTrack(int track) {
        byte[][] channels = this.trackData[track];

        for (int channel = 0; channel < channels.length; ++channel) {
            byte[] block = channels[channel];
            this.channelOffsets[track][channel] = (block[block.length - 2] & 255) + (block[block.length - 1] << 8 & 255);
        }

    }

    /**
     * Returns the whole script to its start: no fade, not paused, every track stopped at -1, and
     * every channel offset back at its first key frame. Track 0 must then be started again with
     * restartScript.
     */
    private void resetScript() {
        fadeCounter = 0;
        this.scriptPaused = false;

        for (int track = 0; track < this.trackFrames.length; ++track) {
            this.trackFrames[track] = -1;
        }

        for (int track = 0; track < this.trackHeaders.length; ++track) {
            byte[][] channels = this.trackData[track];

            for (int channel = 0; channel < channels.length; ++channel) {
                byte[] block = channels[channel];
                this.channelOffsets[track][channel] = (block[block.length - 2] & 255) + (block[block.length - 1] << 8 & 255);
            }
        }
    }

    /**
     * Marks the track as aborted (-2, so runScript skips it) and ends the scene through finished.
     */
    private void abortScript(int track) {
        this.trackFrames[track] = -2;
        this.finished = true;
    }

    /**
     * Halts runScript until scriptPaused is cleared.
     */
    private void pauseScript() {
        this.scriptPaused = true;
    }

    /**
     * Starts the track at frame 0. Its channel offsets are not touched, so resetTrack must be
     * called first, as update does in state 9.
     */
    private void restartScript(int track) {
        this.trackFrames[track] = 0;
    }

    /**
     * Reads the message text for id from string table entry (id - 1) * 2, so id 1 reads entry 0
     * and id 3 reads entry 4; the text is then parsed and the message box opened. The string table
     * must be loaded, which update does in state 9.
     */
    private void playSound(int id) {
        this.parseConfig(StringTable.get((id - 1) * 2));
        GameMain.messageBox.open();
    }

    // Splits a '|' separated entry into up to four fields.
    private void parseConfig(String text) {
        // current collects the field being built and length counts its characters, so spaces
        // before the first character of a field are dropped.
        String current = "";
        int length = 0;
        int field = 0;
        String[] fields = new String[4];
        for (int index = 0; index < text.length(); index++) {
            // The last character is always appended to the current field, even if it is a '|' or a
            // space, and it ends the scan. For "1|2" this gives the fields "1" and "2".
            if (index == text.length() - 1) {
                fields[field] = (current + text.charAt(index)).trim();
                break;
            }
            // Each '|' stores the trimmed field and moves on to the next slot. A fifth field would
            // index past the four-slot array and throw ArrayIndexOutOfBoundsException. Empty text
            // leaves all fields null.
            if (text.charAt(index) == '|') {
                length = 0;
                fields[field++] = current.trim();
                current = "";
            } else if (text.charAt(index) != ' ' || length != 0) {
                current = current + text.charAt(index);
                length++;
            }
        }

        // flags is rebuilt on each parse: for "1|2|3|99" bit 1 is set, and for any other fourth
        // field, or none, it stays 0.
        this.flags = 0;
        if (fields[3] != null && fields[3].equals("99")) {
            this.flags |= 1;
        }

        // Each of the first three fields, when present, must be a decimal int; otherwise parseInt
        // throws NumberFormatException and playSound never opens the message box.
        if (fields[0] != null) {
            Integer.parseInt(fields[0]);
        }

        if (fields[1] != null) {
            Integer.parseInt(fields[1]);
        }

        if (fields[2] != null) {
            Integer.parseInt(fields[2]);
        }

    }
}
