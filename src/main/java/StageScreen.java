/**
 * Runs a scripted, timed scene for one map id. The constructor picks the map layer and the data
 * resource, and update advances a loading state machine one step per call: it reads the data,
 * fills sprite slots, parses the per-object scripts and starts the first stage, then waits for a
 * key. After that, each running tick calls runScripts, whose byte scripts move objectTable rows or
 * the camera scroll, change animation flags, play sound cues or open dialog text. paint draws the
 * map, visible objects, dialog and closing bars from that shared state. When scripts finish or a
 * key ends the stage, update switches screens, saves and frees resources.
 */
final class StageScreen extends Screen {
    /**
     * Raw stage resource read in load state 0, parsed in state 8 and set to null in state 9, so it
     * holds data only while loading.
     */
    byte[] stageData;
    /**
     * Number of stages, taken from the first byte of stageData as a signed byte; a first byte
     * above 127 gives a negative count, and allocating the arrays in parseStages then throws
     * NegativeArraySizeException.
     */
    short stageCount;
    /**
     * Map id read from GameSave.nextScreen at construction; it selects the map layer, the data
     * resource, the sprite set, the object mapping and the sound cues.
     */
    int mapID;
    /**
     * Resource id of the stage data, derived from mapID in the constructor and passed to
     * GameUtil.loadBytes in load state 0.
     */
    int mapCode;
    
    /**
     * One byte script per stage and object: the object's bytes copied out of stageData, so
     * runScripts can read them after stageData is dropped.
     */
    public byte[][][] scripts;
    /**
     * Two-byte id read for each stage; here only its length is used, as the number of stages
     * runScripts walks.
     */
    public short[] scriptIds;
    /**
     * Per-stage tick counter: -1 means not started, -2 means halted after completion, and values
     * from 0 up count the ticks run so far.
     */
    public short[] scriptStates;
    /**
     * Current read offset into each stage's object scripts; an object is finished once its offset
     * reaches the two trailer bytes at the end of its script.
     */
    public int[][] scriptPos;
    /**
     * Type id read from type-2 object headers and left at 0 for other objects; setObjectType uses
     * it to pick the sprite slot and animation.
     */
    public int[][] scriptTypes;
    /**
     * One row of five ints per object: sprite slot (-1 for none), animation index, x, y, and flag
     * bits 2, 4, 8 and 16 that script commands set and paint reads. It is rebuilt for every stage
     * parsed, so it ends up describing the last stage.
     */
    public int[][] objectTable;
    /**
     * Ten sprite slots filled by loadSpriteSet and indexed by column 0 of objectTable.
     */
    public BSprite[] sprites;
    
    /**
     * Frame strip tiled down the screen, created only for map 12.
     */
    public FrameDrawer background;
    /**
     * Map layer created for map ids below 12 and painted under the objects at the camera scroll.
     */
    public ScreenHolder mapLayer;
    
    /**
     * Set when the active script completes, when key 48 is pressed, or from the start for map ids
     * outside 0 to 11; update then leaves the screen on its next running tick.
     */
    boolean stageDone = false;
    /**
     * Text id of the last text command read; reset to -1 before each stage's script runs.
     */
    public int textId;
    /**
     * Bit 1 is set by parseTextHeader when the fourth part of a text header is 99.
     */
    int flags = 0;
    /**
     * Object count of the most recently parsed stage, which is also the number of objectTable rows
     * paint draws.
     */
    public int objectCount;
    /**
     * Camera offset subtracted from object positions; the map itself is drawn at scrollX and the
     * negated scrollY.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Counts ticks after the active script completed; paint turns it into black bars closing from
     * top and bottom, and once it passes 12 the script is halted. It is static, so every instance
     * shares it, and resetScripts sets it back to 0.
     */
    public static int fadeCounter;
    /**
     * Set by pauseScripts when a text opens; while it is set, runScripts returns at once. In this
     * class only resetScripts clears it.
     */
    public boolean halted;
    
    final int[][] stage11Cues = new int[][] {{ 32, 683 }, { 62, 678 }, { 67, 698 } };
    final int[][] stage10Cues = new int[][] {{ 30, 702 }, { 73, 682 } };
    final int[][] stage2Cues = new int[][] { { 58, 702 }, { 62, 682 } };
    final int[][] stage3Cues = new int[][] { { 62, 678 }, { 67, 698 } };
    final int[][] stage4Cues = new int[][] { { 15, 700 }, { 87, 680 }, { 91, 699 } };
    final int[][] stage5Cues = new int[][] { { 25, 701 }, { 54, 678 } };
    final int[][] stage6Cues = new int[][] { { 17, 700 }, { 93, 691 } };
    final int[][] stage7Cues = new int[][] { { 35, 700 }, { 75, 689 } };
    final int[][] stage8Cues = new int[][] { { 40, 696 }, { 50, 696 }, { 60, 689 }, { 70, 689 }, { 95, 697 } };
    final int[][] stage9Cues = new int[][] { { 10, 699 }, { 30, 699 }, { 50, 699 }, { 69, 699 }, { 87, 698 } };    
    final int[][] stage1Cues = new int[][] { { 32, 697 }, { 42, 697 }, { 52, 697 }, { 58, 689 }, { 62, 697 }, { 72, 697 }, { 85, 683 } };
    final int[][] stage0Cues = new int[][] { { 10, 689 }, { 57, 689 }, { 63, 689 }, { 66, 689 }, { 69, 703 } };
    
    /**
     * Sound cues indexed by map id: each pair is the tick of stage 0 at which to play a sound and
     * the id passed to GameUtil.playSound. Map ids 12 and above have no entry.
     */
    final int[][][] stageCues = new int[][][] { 
        stage0Cues, stage1Cues, stage2Cues, stage3Cues, stage4Cues, stage5Cues, stage6Cues, 
        stage7Cues, stage8Cues, stage9Cues, stage10Cues, stage11Cues 
    };
    
    /**
     * Cue list for the current map, chosen in load state 0; it stays null when the map has no
     * entry in stageCues.
     */
    int[][] activeTriggers;
    
    /**
     * Starts in state -2, so the first two update calls only count up before loading begins at
     * state 0.
     */
    public StageScreen(boolean skipInput) {
        state = -2;
        super.root = skipInput;
        mapID = GameSave.nextScreen;
        GameUtil.reloadAssets();
        
        // Ids 0 to 11 keep stageDone false; any other id, 12 included, starts with stageDone set,
        // so such a stage ends on its first running tick.
        if (mapID == 2 || mapID == 9 || mapID == 11 || mapID == 10 || 
            mapID == 3 || mapID == 5 || mapID == 7 || mapID == 6 || 
            mapID == 4 || mapID == 8 || mapID == 1 || mapID == 0) {
        } else {
            stageDone = true;
        }
        
        // Maps below 12 get a ScreenHolder layer, initialised for every map except 2; map 12 uses
        // a tiled background frame instead; other ids get neither, and only objects are drawn.
        if (mapID < 12) {
            mapLayer = new ScreenHolder(GameUtil.graphics, mapID);
            if (mapID != 2) {
                mapLayer.initScreen();
            }
        } else if (mapID == 12) {
            if (background == null) {
                background = new FrameDrawer(GameUtil.loadSprite(71, true));
            }
        }
        
        int stageId;
        // Chooses the data resource for the map: for example, map 4 gives 93, map 0 gives 100 and
        // map 12 gives 101. Unknown ids fall back to 0.
        if (mapID == 2)
            stageId = 91;
        else if (mapID == 11)
            stageId = 89;
        else if (mapID == 10)
            stageId = 90;
        else if (mapID == 3)
            stageId = 92;
        else if (mapID == 6)
            stageId = 95;
        else if (mapID == 4)
            stageId = 93;
        else if (mapID == 5)
            stageId = 94;
        else if (mapID == 7)
            stageId = 96;
        else if (mapID == 8)
            stageId = 97;
        else if (mapID == 9)
            stageId = 98;
        else if (mapID == 1)
            stageId = 99;
        else if (mapID == 0)
            stageId = 100;
        else if (mapID == 12)
            stageId = 101;
        else {
            stageId = 0;
        }
        
        mapCode = stageId;
    }

    public final void handleEvent(int id) {
    }

    final void setState(int newState) {
        state = newState;
    }

    /**
     * Input is ignored while loading; from state 10 on, every key goes to the dialog first, before
     * this screen reacts to it.
     */
    public final void handleInput() {
        if (state < 10) {
            return;
        }
        GameUtil.dialog.keyPressed(GameUtil.keyCode);
        
        // State 10 is the finished loading screen: key -5 or 53 moves to state 100, where update
        // starts running scripts.
        if (state == 10) {
            switch (GameUtil.keyCode) {
                case -5:
                case 53:
                    state = 100;
                    break;
            }
        }
        
        // Key 48 ends the stage in any state from 10 on, even before the scripts have started.
        switch (GameUtil.keyCode) {
            case 48:
                stageDone = true;
                break;
        }
    }

    /**
     * Below state 10, each call performs one loading step and advances state. At 10 to 99 it waits
     * for the key handled in handleInput. From 100 on it runs one map update and one script tick,
     * then handles the end of the stage.
     */
    public final void update() {
        if (state < 10) {
            // States -2 and -1 match no case and only advance. The order matters: sprites must be
            // loaded before parsing, because setObjectType sets loop flags on sprites that are
            // already loaded.
            switch (state) {
                case 0:
                    // Reads the whole stage data; byte 0 is the stage count and the rest is walked
                    // by parseStages.
                    stageData = GameUtil.loadBytes(mapCode, false);
                    stageCount = (short)stageData[0];
                    
                    // stageCues has 12 entries, so maps 12 and above keep activeTriggers null and
                    // play no cues.
                    if (mapID < stageCues.length) {
                        activeTriggers = stageCues[mapID];
                    }
                    
                    GameUtil.loadStageResources(mapID);
                    sprites = null;
                    // Fresh ten-slot array, filled over the next seven states; releaseResources
                    // assumes exactly ten slots.
                    sprites = new BSprite[10];
                    GameUtil.overlay.setup(4, 4, true);
                    break;
                    
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // States 1 to 7 call loadSpriteSet with index 0 to 6, so at most one sprite is
                    // loaded per update and the progress bar moves between loads.
                    loadSpriteSet(stageCount, state - 1);
                    break;
                    
                case 8:
                    // Builds scripts, scriptPos, scriptTypes, scriptStates and objectTable from
                    // the data, then resets all stages to not started.
                    parseStages(stageData);
                    break;
                    
                case 9:
                    // Only stage 0 is started; other stages stay at -1 and are skipped by
                    // runScripts. stageData is no longer needed once its bytes are copied into
                    // scripts.
                    resetOffsets(0);
                    restartScript(0);
                    TextRenderer.releaseStringCache(1);
                    TextRenderer.loadStrings();
                    stageData = null;
                    break;
            }
            
            // After state 9 this reaches 10, where the loading screen waits for a key.
            state++;
            return;
        }
        
        // States 10 to 99 do nothing here; only states from 100 on run the stage.
        if (state < 100) {
            return;
        }
        
        GameUtil.updateStage(mapID);
        runScripts();
        
        // Map 12 sets the menu phase and returns to screen 12. Other maps switch to
        // GameSave.nextScreen, passing false for ids 0 to 11 and true for any other id, then set
        // its story flag and write the save.
        if (stageDone) {
            if (mapID == 12) {
                MenuScreen3.menuPhase = 5;
                GameView.switchScreen(12, false);
            } else {
                if (GameSave.nextScreen == 2 || GameSave.nextScreen == 10 || 
                    GameSave.nextScreen == 11 || GameSave.nextScreen == 5 || 
                    GameSave.nextScreen == 9 || GameSave.nextScreen == 7 || 
                    GameSave.nextScreen == 1 || GameSave.nextScreen == 4 || 
                    GameSave.nextScreen == 0 || GameSave.nextScreen == 8 || 
                    GameSave.nextScreen == 6 || GameSave.nextScreen == 3) {
                    GameView.switchScreen(GameSave.nextScreen, false);
                } else {
                    GameView.switchScreen(GameSave.nextScreen, true);
                }
                
                GameSave.setStoryFlag(GameSave.nextScreen, true);
                GameSave.writeSaveData(false);
            }
            
            // Resources are released on the same tick as the switch request, after the save has
            // been written.
            releaseResources(0);
            GameUtil.releaseCaches();
        }
    }

    /**
     * Selects layer 0 of the Scene held by mapLayer before painting it at the given offset; this
     * requires mapLayer.screen to be a Scene, or the cast throws ClassCastException.
     */
    private void drawMapAt(int x, int y) {
        ((Scene)mapLayer.screen).layer = 0;
        mapLayer.paintScreen(GameUtil.graphics, x, y);
    }

    /**
     * Clears to black every frame, then draws either the loading progress or, in order, the map,
     * objects, an optional overlay layer, the dialog and the closing bars, so later parts cover
     * earlier ones.
     */
    public final void paint() {
        GameUtil.graphics.setColor(0);
        GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        
        // Up to and including state 10, only the progress bar is drawn, so the full bar stays on
        // screen until a key starts the stage.
        if (state <= 10) {
            drawProgress(state, 10, -1);
            return;
        }
        
        if (mapID < 12) {
            if (mapID == 0) {
                ((Scene)mapLayer.screen).layer = 0;
                mapLayer.paintScreen(GameUtil.graphics, scrollX, -scrollY);
            } else {
                drawMapAt(scrollX, -scrollY);
            }
        } else if (mapID == 12) {
            // Height of the first frame, used as the tile height for the vertical strip.
            int frameHeight = background.getFirstModuleHeight(0);
            // For example, a screen height of 320 with frames 64 high draws five copies at y 0,
            // 64, 128, 192 and 256; any remainder is left black, and a frame height of 0 throws
            // ArithmeticException.
            int repeats = GameUtil.screenHeight / frameHeight;
            
            for (int i = 0; i < repeats; i++) {
                background.drawAnchored(GameUtil.graphics, i, 0, i * frameHeight, 0);
            }
        }
        
        // Map 7 paints a fixed 240 by 320 solid colour over the map before the objects are drawn.
        if (mapID == 7) {
            GameUtil.graphics.setColor(51448);
            GameUtil.graphics.fillRect(0, 0, 240, 320);
        }
        
        for (int j = 0; j < objectCount; j++) {
            // Rows whose sprite slot is -1 are neither animated nor drawn.
            if (objectTable[j][0] > -1) {
                int objX, objY;
                
                if (mapID == 11) {
                    objX = objectTable[j][2] - scrollX;
                    objY = objectTable[j][3] - scrollY;
                } else {
                    objX = objectTable[j][2] - scrollX;
                    objY = objectTable[j][3] - scrollY;
                }
                
                // Bit 16 freezes the animation. The frame is advanced before the off-screen test,
                // so objects outside the view keep animating.
                if ((objectTable[j][4] & 16) == 0) {
                    sprites[objectTable[j][0]].advanceFrame(objectTable[j][1]);
                }
                
                // Skips objects more than screenMargin beyond either side, above y 0, or more than
                // 20 pixels below the bottom.
                if (objX < -GameUtil.screenMargin || 
                    objX > GameUtil.screenWidth + GameUtil.screenMargin || 
                    objY < 0 || 
                    objY > GameUtil.screenHeight + 20) {
                    continue;
                }
                
                // Flag bit 2 becomes draw flag 1 and bit 4 becomes draw flag 2; bit 8 hides the
                // object without stopping its animation.
                int spriteFlags = 0;
                
                if ((objectTable[j][4] & 2) != 0) {
                    spriteFlags = 1;
                }
                
                if ((objectTable[j][4] & 4) != 0) {
                    spriteFlags = spriteFlags | 2;
                }
                
                if ((objectTable[j][4] & 8) == 0) {
                    sprites[objectTable[j][0]].paintAnimated(GameUtil.graphics, objectTable[j][1], objX, objY, spriteFlags, 0, 0);
                }
            }
        }
        
        // For map 6, layer 2 of the background is drawn after the objects, so it covers them.
        if (mapID == 6) {
            ((ScrollingBackground)mapLayer.screen).drawLayer(GameUtil.graphics, scrollX, -scrollY, 2);
        }
        
        // The dialog is advanced and drawn every frame, inset 2 pixels from the right and bottom
        // edges.
        GameUtil.dialog.update(0);
        GameUtil.dialog.paint(GameUtil.graphics, 3, GameUtil.screenWidth - 2, GameUtil.screenHeight - 2, 40);
        
        if (fadeCounter > 0) {
            GameUtil.graphics.setColor(0);
            // Bars grow from 0 to half of 320 as fadeCounter goes from 0 to 12. For example, 6
            // gives 80 pixels at top and bottom, and 12 gives 160 each, covering the whole 240 by
            // 320 area.
            int barHeight = fadeCounter * 160 / 12;
            GameUtil.graphics.fillRect(0, 0, 240, barHeight);
            GameUtil.graphics.fillRect(0, 320 - barHeight, 240, barHeight);
        }
    }

    /**
     * Drops the string cache, each loaded sprite's pixel data, the background and the shared
     * overlay. For map 8, slot 0 is the frames object of the map layer's PlayScreen, so clearing
     * it also clears the frames that layer uses.
     */
    public final void releaseResources(int mode) {
        TextRenderer.releaseStringCache(1);
        
        if (sprites != null) {
            // Ten matches the slot count allocated in load state 0; empty slots are skipped.
            for (int i = 0; i < 10; i++) {
                if (sprites[i] != null) {
                    sprites[i].clearPixelData();
                    sprites[i] = null;
                }
            }
        }
        
        if (background != null) {
            background = null;
        }
        
        if (GameUtil.overlay != null) {
            GameUtil.overlay.release();
            // The shared overlay is released and nulled; load state 0 calls setup on
            // GameUtil.overlay, so it has to be set again before another stage loads.
            GameUtil.overlay = null;
        }
    }

    /**
     * Loads at most one sprite into a fixed slot for the current map and loading index 0 to 6;
     * some indices only call System.gc. Loading happens only when the stage count parsed from the
     * data is 0 or 1; for any other count, every slot stays null. The slots filled here must match
     * the slot numbers setObjectType writes into objectTable column 0.
     */
    private void loadSpriteSet(int stage, int index) {
        // Map 2 fills slots 4, 2 and 1 at indices 1 to 3 and collects garbage at index 6.
        if (mapID == 2) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            break;
                        case 1:
                            sprites[4] = GameUtil.loadSprite(17, false);
                            return;
                        case 2:
                            sprites[2] = GameUtil.loadSprite(18, false);
                            return;
                        case 3:
                            sprites[1] = GameUtil.loadSprite(19, true);
                            return;
                        case 4:
                            break;
                        case 5:
                            break;
                        case 6:
                            System.gc();
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        // Map 11 fills slots 0, 1 and 2 at indices 2 to 4; setObjectType for map 11 sets a loop
        // flag on slot 1, so that slot must be loaded before parsing.
        if (mapID == 11) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            sprites[0] = GameUtil.loadSprite(38, true);
                            return;
                        case 3:
                            sprites[1] = GameUtil.loadSprite(40, true);
                            return;
                        case 4:
                            sprites[2] = GameUtil.loadSprite(43, true);
                            return;
                        case 5:
                            System.gc();
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        // Map 10 fills slots 0 and 2 at indices 0 and 2 and collects garbage at index 3.
        if (mapID == 10) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            sprites[0] = GameUtil.loadSprite(37, true);
                            return;
                        case 1:
                            break;
                        case 2:
                            sprites[2] = GameUtil.loadSprite(36, true);
                            return;
                        case 3:
                            System.gc();
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        // Map 3 loads only slot 0, which every map 3 object type refers to, and its loop flags
        // need it in place before state 8.
        if (mapID == 3) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            sprites[0] = GameUtil.loadSprite(26, true);
                            return;
                        case 3:
                            break;
                        case 4:
                            System.gc();
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        // Map 6 reaches System.gc after each index that breaks (0, 1, 3 and 6); indices 2, 4 and 5
        // return without it.
        if (mapID == 6) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            sprites[2] = GameUtil.loadSprite(7, false);
                            break;
                        case 1:
                            sprites[1] = GameUtil.loadSprite(8, false);
                            break;
                        case 2:
                            return;
                        case 3:
                            sprites[3] = GameUtil.loadSprite(12, true);
                            break;
                        case 4:
                            return;
                        case 5:
                            return;
                        case 6:
                            break;
                        default:
                            return;
                    }
                    System.gc();
                    break;
            }
            return;
        }
            
        if (mapID == 4) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            break;
                        case 1:
                            // Slot 0 gets resource 16 while GameSave.bonusLevel is below 2, and
                            // resource 15 once it is 2 or more.
                            boolean hasBonus = GameSave.bonusLevel < 2;
                            
                            if (hasBonus) {
                                sprites[0] = GameUtil.loadSprite(16, true);
                                return;
                            }
                            
                            sprites[0] = GameUtil.loadSprite(15, true);
                            return;
                        case 2:
                            sprites[2] = GameUtil.loadSprite(66, true);
                            return;
                        case 3:
                            sprites[3] = GameUtil.loadSprite(14, true);
                            return;
                        case 4:
                            System.gc();
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        if (mapID == 5) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            sprites[3] = GameUtil.loadSprite(41, false);
                            return;
                        case 1:
                            sprites[1] = GameUtil.loadSprite(44, true);
                            return;
                        case 2:
                            break;
                        case 3:
                            sprites[4] = GameUtil.loadSprite(14, true);
                            return;
                        case 4:
                            System.gc();
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        if (mapID == 7) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                        case 3:
                            sprites[0] = GameUtil.loadSprite(31, true);
                            return;
                        case 4:
                            break;
                        case 5:
                            System.gc();
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        if (mapID == 8) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            break;
                        case 1:
                            // Map 8 takes the frames object of the PlayScreen held by mapLayer
                            // instead of loading its own, so that layer must already exist; the
                            // constructor creates it for every map below 12.
                            sprites[0] = ((PlayScreen)mapLayer.screen).sprites.frames;
                            return;
                        case 2:
                            sprites[1] = GameUtil.loadSprite(5, true);
                            return;
                        case 3:
                            System.gc();
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        if (mapID == 9) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            sprites[0] = GameUtil.loadSprite(47, true);
                            return;
                        case 1:
                            sprites[1] = GameUtil.loadSprite(48, true);
                            return;
                        case 2:
                            break;
                        case 3:
                            sprites[3] = GameUtil.loadSprite(46, true);
                            return;
                        case 4:
                            break;
                        case 5:
                            System.gc();
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        // Map 0 fills three slots at indices 0 to 2 and never calls System.gc here.
        if (mapID == 0) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            sprites[0] = GameUtil.loadSprite(51, true);
                            return;
                        case 1:
                            sprites[1] = GameUtil.loadSprite(53, true);
                            return;
                        case 2:
                            sprites[2] = GameUtil.loadSprite(50, true);
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        // Map 1 fills slots 2, 1 and 0 at indices 0 to 2 and collects garbage at index 5.
        if (mapID == 1) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            sprites[2] = GameUtil.loadSprite(21, false);
                            return;
                        case 1:
                            sprites[1] = GameUtil.loadSprite(23, false);
                            return;
                        case 2:
                            sprites[0] = GameUtil.loadSprite(24, true);
                            return;
                        case 3:
                            break;
                        case 4:
                            break;
                        case 5:
                            System.gc();
                            return;
                        default:
                            return;
                    }
            }
            return;
        }
            
        // Map 12 fills slots 2, 3 and 5; its switch has no default, so indices past 6 do nothing.
        if (mapID == 12) {
            switch (stage) {
                case 0:
                case 1:
                    switch (index) {
                        case 0:
                            break;
                        case 1:
                            break;
                        case 2:
                            sprites[2] = GameUtil.loadSprite(31, true);
                            return;
                        case 3:
                            sprites[3] = GameUtil.loadSprite(36, true);
                            return;
                        case 4:
                            break;
                        case 5:
                            sprites[5] = GameUtil.loadSprite(7, true);
                            return;
                        case 6:
                            System.gc();
                            return;
                    }
            }
        }
    }

    /**
     * Points one objectTable row at a sprite slot (column 0) and an animation (column 1) chosen by
     * map id and type, and resets its position to 0,0. Unlisted types get -1 in both columns,
     * which paint and runScripts treat as having no sprite. Some entries also make that animation
     * loop, which needs the slot already loaded by loadSpriteSet. For map ids outside 0 to 12,
     * nothing is mapped and the row keeps the zeros it was allocated with.
     */
    private void setObjectType(int type, int objectIndex) {
        // Map 2: for example, type 6 uses slot 1, animation 3, while types 3, 5 and 20 to 22 get
        // no sprite.
        if (mapID == 2) {
            switch (type) {
                case 4:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 10;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 4;
                    break;
                case 8:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 7;
                    break;
                case 9:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 6;
                    break;
                case 10:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 1;
                    break;
                case 11:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 5;
                    break;
                case 12:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 2;
                    break;
                case 13:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 11;
                    break;
                case 14:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 8;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 12;
                    break;
                case 16:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 13;
                    break;
                case 17:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 9;
                    break;
                case 18:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 14;
                    break;
                case 19:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 15;
                    break;
                case 3:
                case 5:
                case 20:
                case 21:
                case 22:
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
            }
        } else if (mapID == 11) {
            // Map 11 uses slots 0, 1 and 2; types 0, 3, 8 and unlisted ones get no sprite, and
            // type 7 also makes animation 1 of slot 1 loop.
            switch (type) {
                case 0:
                case 3:
                case 8:
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
                    
                case 4:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 2;
                    break;
                case 5:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 1;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 9:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 10:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 4;
                    break;
                case 11:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 5;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 0;
                    break;
            }
        } else if (mapID == 10) {
            // Map 10 places types 4, 5, 7 and 8 on slot 0, animations 0 to 3, and type 6 on slot
            // 2, animation 30.
            switch (type) {
                case 4:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 5:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 1;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 30;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 2;
                    break;
                case 8:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 3;
                    break;
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
            }
        } else if (mapID == 3) {
            // Map 3 uses only slot 0; types 6, 7 and 11 set looping on their animations, which
            // needs slot 0 loaded at loading index 2.
            switch (type) {
                case 5:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 9;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 1;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 2;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 8:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 9:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 5;
                    break;
                case 10:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 4;
                    break;
                case 11:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 0;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 12:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 10;
                    break;
                case 13:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 8;
                    break;
                case 14:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 7;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 6;
                    break;
                case 16:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 11;
                    break;
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
            }
        } else if (mapID == 6) {
            // Map 6 spreads types over slots 0 to 3; only type 5 sets looping, on slot 0,
            // animation 6.
            switch (type) {
                case 1:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 2;
                    break;
                case 2:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 4;
                    break;
                case 3:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 5;
                    break;
                case 4:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 5:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 6;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 14;
                    break;
                case 12:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 9;
                    break;
                case 13:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 1;
                    break;
                case 14:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 10;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 11;
                    break;
                case 16:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 7;
                    break;
                case 17:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 13;
                    break;
                case 18:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 8;
                    break;
                case 19:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 12;
                    break;
                case 20:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 17;
                    break;
                case 21:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 16;
                    break;
                case 22:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 15;
                    break;
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
            }
        } else if (mapID == 4) {
            // Map 4 uses slots 3 and 0 and sets looping for every type it maps except 2 and 4.
            switch (type) {
                case 1:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 4;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 2:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 5;
                    break;
                case 3:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 8;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 4:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 5:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 7;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 9;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 10;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
                
                case 12:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 0;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 1;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 16:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 2;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 17:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 1;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 18:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 2;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
            }
        } else if (mapID == 5) {
            // Map 5 uses slots 4, 3 and 1 and sets no loop flags.
            switch (type) {
                case 1:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 6;
                    break;
                case 2:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 4;
                    break;
                case 3:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 4:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 1;
                    break;
                case 5:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 9;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 5;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 7;
                    break;
                case 8:
                case 9:
                case 10:
                case 13:
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
                
                case 11:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 8;
                    break;
                case 12:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 2;
                    break;
                case 14:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 10;
                    break;
                case 16:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 11;
                    break;
                case 17:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 12;
                    break;
            }
        } else if (mapID == 7) {
            // Map 7 uses only slot 0, and every type it maps also makes its animation loop.
            switch (type) {
                case 1:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 2;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 2:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 1;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 3:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 7;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 4:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 8;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 5:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 9;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 6;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 10;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 11:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 11;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 12:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 0;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 14:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 3;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 4;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 16:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 5;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 8:
                case 9:
                case 10:
                case 13:
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
            }
        } else if (mapID == 8) {
            // Map 8 uses slot 0, shared with the map layer, and slot 1; it sets no loop flags.
            switch (type) {
                case 1:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 2:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 1;
                    break;
                case 3:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 2;
                    break;
                case 4:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 5:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 4;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 5;
                    break;
                case 7:
                case 9:
                case 12:
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
                
                case 10:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 6;
                    break;
                case 11:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 7;
                    break;
                case 13:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 8;
                    break;
                case 14:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 9;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 10;
                    break;
                case 16:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 11;
                    break;
                case 17:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 12;
                    break;
                case 18:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 13;
                    break;
                case 19:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 14;
                    break;
                case 20:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 15;
                    break;
                case 21:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 16;
                    break;
                case 22:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 17;
                    break;
            }
        } else if (mapID == 9) {
            // Map 9 uses slots 1 and 3; type 5 and unlisted types get no sprite.
            switch (type) {
                case 1:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 6;
                    break;
                case 2:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 4;
                    break;
                case 3:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 1;
                    break;
                case 4:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 9;
                    break;
                
                case 5:
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 7;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 2;
                    break;
                case 8:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 9:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 8;
                    break;
            }
        } else if (mapID == 0) {
            // Map 0 uses slots 0, 1 and 2, the three filled at loading indices 0 to 2.
            switch (type) {
                case 1:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 2:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 3:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 1;
                    break;
                case 4:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 2;
                    break;
                case 5:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 9;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 5;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 4;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 6;
                    break;
                case 16:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 7;
                    break;
                case 17:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 8;
                    break;
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
            }
        } else if (mapID == 1) {
            // Map 1 uses slots 0, 1 and 2; type 2 and every slot 1 type except type 1 set looping
            // on their animation.
            switch (type) {
                case 1:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 2:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 12;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 3:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 1;
                    break;
                case 4:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 5:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 2;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 7;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 8;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 8:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 9;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
                
                case 13:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 4;
                    break;
                case 14:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 5;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 6;
                    break;
                case 16:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 10;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 17:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 11;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 18:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 13;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 19:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 14;
                    sprites[objectTable[objectIndex][0]].loopFlags[objectTable[objectIndex][1]] = true;
                    break;
                case 20:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 9;
                    break;
                case 21:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 10;
                    break;
            }
        } else if (mapID == 12) {
            // Map 12 gives types 4 to 8 and 13 animations 0 to 5 of slot 3; the other mapped types
            // use animation 0 of slots 0, 1, 2, 4, 5, 6 or 7.
            switch (type) {
                case 1:
                    objectTable[objectIndex][0] = 4;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 2:
                    objectTable[objectIndex][0] = 1;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 3:
                    objectTable[objectIndex][0] = 2;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 4:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 5:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 1;
                    break;
                case 6:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 2;
                    break;
                case 7:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 3;
                    break;
                case 8:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 4;
                    break;
                
                case 9:
                case 10:
                case 11:
                case 12:
                default:
                    objectTable[objectIndex][0] = -1;
                    objectTable[objectIndex][1] = -1;
                    break;
                
                case 13:
                    objectTable[objectIndex][0] = 3;
                    objectTable[objectIndex][1] = 5;
                    break;
                case 14:
                    objectTable[objectIndex][0] = 5;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 15:
                    objectTable[objectIndex][0] = 0;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 16:
                    objectTable[objectIndex][0] = 6;
                    objectTable[objectIndex][1] = 0;
                    break;
                case 17:
                    objectTable[objectIndex][0] = 7;
                    objectTable[objectIndex][1] = 0;
                    break;
            }
        }
        
        // Position always starts at 0,0 whatever the type; the flag column is not touched here and
        // keeps the zero it was allocated with.
        objectTable[objectIndex][2] = 0;
        objectTable[objectIndex][3] = 0;
    }

    /**
     * Layout after the count byte, per stage: a two-byte little-endian id, a one-byte object
     * count, two skipped bytes, then each object. Each object is a type byte, a skipped byte, a
     * two-byte type id only for type 2, a two-byte event count and the events. Each event is a
     * two-byte tick, a one-byte command count and commands whose operand sizes are given below.
     * Each object's bytes go into its own script with a two-byte trailer.
     */
    private void parseStages(byte[] data) {
        int dataIndex = 1;
        
        // Local copy shadows the field; every per-stage array is sized by it.
        short stageCount = this.stageCount;
        scripts = new byte[stageCount][][];
        scriptIds = new short[stageCount];
        scriptPos = new int[stageCount][];
        scriptTypes = new int[stageCount][];

        for (int stage = 0; stage < stageCount; stage++) {
            // Little-endian: bytes 0x34 then 0x12 give 0x1234.
            int stageId = ((data[dataIndex] & 255) | ((data[dataIndex + 1] & 255) << 8));
            scriptIds[stage] = (short)stageId;
            
            dataIndex += 2;
            // Signed byte, so a count above 127 becomes negative and the allocations below throw
            // NegativeArraySizeException.
            objectCount = data[dataIndex++];
            
            dataIndex += 2;
            
            scripts[stage] = new byte[objectCount][];
            scriptPos[stage] = new int[objectCount];
            scriptTypes[stage] = new int[objectCount];
            // Replaced for each stage, so after the loop only the last stage's rows remain in
            // objectTable.
            objectTable = new int[objectCount][];
            
            for (int obj = 0; obj < objectCount; obj++) {
                objectTable[obj] = null;
                objectTable[obj] = new int[5];
                
                int objectStart = dataIndex;
                int objectType = (data[dataIndex++] & 255);
                
                dataIndex++;
                
                // Types 0 and 1 carry no type id and are mapped as type 0; type 2 reads a two-byte
                // id; other types read nothing more and keep scriptTypes at 0.
                switch (objectType) {
                    case 0:
                    case 1:
                        setObjectType(0, obj);
                        break;
                    case 2:
                        int typeId = ((data[dataIndex] & 255) | ((data[dataIndex + 1] & 255) << 8));
                        scriptTypes[stage][obj] = typeId;
                        dataIndex += 2;
                        break;
                }
                
                // Mapping again with the stored id replaces the mapping above; for type 0 and 1
                // objects it repeats type 0.
                setObjectType(scriptTypes[stage][obj], obj);
                
                short eventCount = (short)((data[dataIndex] & 0xFF) + ((data[dataIndex + 1] & 0xFF) << 8));
                dataIndex += 2;
                
                // Offset of the first event: relative to objectStart, it is 4 for objects without
                // a type id and 6 for type-2 objects.
                int scriptStart = dataIndex;
                
                // Only skips over the commands here; they are run later from the copied script
                for (int e = 0; e < eventCount; e++) {
                    dataIndex += 2;
                    byte commandCount = data[dataIndex++];
                    
                    for (int c = 0; c < commandCount; c++) {
                        byte commandType;
                        // Command bytes are signed, so only values 100 to 127 skip the switch;
                        // negative and unlisted values also have no operands.
                        if ((commandType = data[dataIndex++]) < 100) {
                            switch (commandType) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    // Move commands carry two two-byte coordinates, four bytes in
                                    // all.
                                    dataIndex += 2;
                                    dataIndex += 2;
                                    break;
                                case 22:
                                case 42:
                                    dataIndex++;
                                    break;
                                // Command 13 has a one-byte field followed by two two-byte
                                // offsets, five bytes in all.
                                case 13:
                                    dataIndex++;
                                    dataIndex += 2;
                                    dataIndex += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    dataIndex += 4;
                                    break;
                                case 32:
                                    dataIndex += 2;
                                    break;
                                case 35:
                                case 36:
                                    // Size is ((type - 34) % 3 + 1) * 2, plus 2 for types below
                                    // 37, because + binds tighter than <<. So 34 takes 4 bytes, 35
                                    // takes 6, 36 takes 8, 37 takes 2, 38 takes 4 and 39 takes 6.
                                    // These sizes must match the reader in runScripts.
                                    dataIndex += ((commandType - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    dataIndex += ((commandType - 34) % 3 + 1 << 1);
                                    break;
                                case 34:
                                    dataIndex += ((commandType - 34) % 3 + 1 << 1) + 2;
                                    break;
                            }
                        }
                    }
                }
                
                // Byte count from the type byte through the last command of the last event; the
                // two trailer bytes are added after it.
                int scriptSize = dataIndex - objectStart;
                scripts[stage][obj] = new byte[scriptSize + 2];
                scriptPos[stage][obj] = scriptStart - objectStart;
                
                System.arraycopy(data, objectStart, scripts[stage][obj], 0, scriptSize);
                
                // The last two bytes keep the offset of the first event, used to rewind the script
                scripts[stage][obj][scriptSize] = (byte)(scriptPos[stage][obj] & 255);
                scripts[stage][obj][scriptSize + 1] = (byte)((scriptPos[stage][obj] >> 8) & 255);
            }
        }
        
        // Every stage starts inactive; update later starts only stage 0.
        scriptStates = new short[stageCount];
        resetScripts();
    }

    /**
     * Runs one tick of every started stage. Each object is read from its current event. While the
     * event's tick lies ahead, move commands ease the object or camera toward their target. Once
     * the tick is reached or passed, one-shot commands fire and the read position moves to the
     * next event.
     */
    private void runScripts() {
        if (halted) {
            return;
        }
        
        for (int scriptIndex = 0; scriptIndex < scriptIds.length; scriptIndex++) {
            // Cleared per stage, so a text id read in one stage does not carry into the next.
            textId = -1;
            
            if (scriptStates[scriptIndex] < 0) {
                continue;
            }
            
            boolean scriptComplete = true;
            byte[][] objectScripts = scripts[scriptIndex];
            // Post-increment, so the first tick of a stage sees timer 0 and the counter then reads
            // 1.
            short timer = scriptStates[scriptIndex]++;
            
            // Only stage 0 plays cues, at most one per tick: the first pair whose tick equals the
            // timer. For example, on map 0, timer 10 plays 689 once.
            if (scriptIndex == 0 && activeTriggers != null) {
                boolean triggered = false;
                
                for (int t = 0; t < activeTriggers.length && !triggered; t++) {
                    if (activeTriggers[t][0] == timer) {
                        GameUtil.playSound(activeTriggers[t][1], false);
                        triggered = true;
                    }
                }
            }
            
            for (int objectIndex = 0; objectIndex < objectScripts.length; objectIndex++) {
                byte[] script = objectScripts[objectIndex];
                
                // Offsets at or past the trailer mean the object has run all its events; such
                // objects are skipped and still count as complete.
                if (scriptPos[scriptIndex][objectIndex] >= script.length - 2) {
                    continue;
                }
                
                byte scriptType = script[0];
                int dataIndex = scriptPos[scriptIndex][objectIndex];
                int newX = 0;
                int newY = 0;
                short endTimer = -1;
                // Tick at which the current event is due.
                short targetTimer = (short)((script[dataIndex] & 0xFF) + ((script[dataIndex + 1] & 0xFF) << 8));
                dataIndex += 2;
                
                byte commandCount = script[dataIndex++];
                byte commandType = 0;
                
                for (int e = 0; e < commandCount; e++) {
                    if ((commandType = script[dataIndex++]) < 100) {
                        switch (commandType) {
                            // The offsets of every command 13 in one event are summed while the
                            // event is not yet past due.
                            case 13:
                                dataIndex++;
                                short offsetX = (short)((script[dataIndex] & 0xFF) + ((script[dataIndex + 1] & 0xFF) << 8));
                                dataIndex += 2;
                                short offsetY = (short)((script[dataIndex] & 0xFF) + ((script[dataIndex + 1] & 0xFF) << 8));
                                dataIndex += 2;
                                
                                if (timer <= targetTimer) {
                                    newX += offsetX;
                                    newY += offsetY;
                                    endTimer = targetTimer;
                                }
                                break;
                                
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                int moveX = (short)((script[dataIndex] & 0xFF) + ((script[dataIndex + 1] & 0xFF) << 8));
                                dataIndex += 2;
                                int moveY = (short)((script[dataIndex] & 0xFF) + ((script[dataIndex + 1] & 0xFF) << 8));
                                dataIndex += 2;
                                
                                // A coordinate of -1 keeps the object's current value on that
                                // axis; rows without a sprite keep -1 as the target.
                                if (moveX == -1 && objectTable[objectIndex][0] > -1) {
                                    moveX = objectTable[objectIndex][2];
                                }
                                
                                if (moveY == -1 && objectTable[objectIndex][0] > -1) {
                                    moveY = objectTable[objectIndex][3];
                                }
                                
                                // A move applies until its tick and replaces any earlier target in
                                // the same event; endTimer records the tick by which the move must
                                // finish.
                                if (timer <= targetTimer) {
                                    if (commandType == 41) {
                                        if (scriptTypes[scriptIndex][objectIndex] == 4 || 
                                            scriptTypes[scriptIndex][objectIndex] != 6) {
                                        }
                                    } else if (commandType == 21) {
                                        if (scriptTypes[scriptIndex][objectIndex] != 4 && 
                                            scriptTypes[scriptIndex][objectIndex] == 6) {
                                        }
                                    }
                                    
                                    newX = moveX;
                                    newY = moveY;
                                    endTimer = targetTimer;
                                }
                                break;
                                
                            case 22:
                            case 32:
                            case 42:
                                // Sequence commands apply only once their tick arrives; because
                                // the read position then moves past this event, they fire once.
                                // Command 32 carries one extra byte after the sequence.
                                if (targetTimer <= timer) {
                                    byte sequence = script[dataIndex];
                                    
                                    if (objectTable[objectIndex][0] > -1) {
                                        sprites[objectTable[objectIndex][0]].setSequence(
                                            objectTable[objectIndex][1], sequence, true);
                                    }
                                }
                                dataIndex += commandType == 32 ? 2 : 1;
                                break;
                                
                            case 23:
                            case 43:
                                // Each non-zero operand byte sets one flag bit. Setting bit 16
                                // also advances one frame and then pauses that animation, and
                                // paint stops advancing it while the bit stays set.
                                if (targetTimer <= timer && objectTable[objectIndex][0] > -1) {
                                    if (script[dataIndex] != 0) {
                                        objectTable[objectIndex][4] |= 2;
                                    }
                                    if (script[dataIndex + 1] != 0) {
                                        objectTable[objectIndex][4] |= 4;
                                    }
                                    if (script[dataIndex + 2] != 0) {
                                        objectTable[objectIndex][4] |= 8;
                                    }
                                    if (script[dataIndex + 3] != 0) {
                                        objectTable[objectIndex][4] |= 16;
                                        sprites[objectTable[objectIndex][0]].advanceFrame(
                                            objectTable[objectIndex][1]);
                                        sprites[objectTable[objectIndex][0]].pauseAnimation(
                                            objectTable[objectIndex][1]);
                                    }
                                }
                                dataIndex += 4;
                                break;
                                
                            case 24:
                            case 44:
                                // Clears only bits that are set; clearing bit 16 resumes the
                                // animation, ticks its timer and advances one frame.
                                if (targetTimer <= timer && objectTable[objectIndex][0] > -1) {
                                    if (script[dataIndex] != 0 && (objectTable[objectIndex][4] & 2) != 0) {
                                        objectTable[objectIndex][4] &= ~2;
                                    }
                                    if (script[dataIndex + 1] != 0 && (objectTable[objectIndex][4] & 4) != 0) {
                                        objectTable[objectIndex][4] &= ~4;
                                    }
                                    if (script[dataIndex + 2] != 0 && (objectTable[objectIndex][4] & 8) != 0) {
                                        objectTable[objectIndex][4] &= ~8;
                                    }
                                    if (script[dataIndex + 3] != 0 && (objectTable[objectIndex][4] & 16) != 0) {
                                        objectTable[objectIndex][4] &= ~16;
                                        
                                        sprites[objectTable[objectIndex][0]].resumeAnimation(
                                            objectTable[objectIndex][1]);
                                        sprites[objectTable[objectIndex][0]].tickFrameTimer(
                                            objectTable[objectIndex][1]);
                                        sprites[objectTable[objectIndex][0]].advanceFrame(
                                            objectTable[objectIndex][1]);
                                    }
                                }
                                dataIndex += 4;
                                break;
                                
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                            case 38:
                            case 39:
                                // Reads the same operand sizes that parseStages skipped, keeping
                                // only the first two bytes as the text id.
                                int paramCount = (commandType - 34) % 3 + 1;
                                textId = -1;
                                
                                if (paramCount >= 1) {
                                    textId = (script[dataIndex] & 0xFF) + ((script[dataIndex + 1] & 0xFF) << 8);
                                    dataIndex += 2;
                                }
                                if (paramCount >= 2) {
                                    dataIndex += 2;
                                }
                                if (paramCount >= 3) {
                                    dataIndex += 2;
                                }
                                if (commandType < 37) {
                                    dataIndex += 2;
                                }
                                
                                // Text opens only on the exact tick and for ids 1 to 999, and it
                                // stops all scripts until halted is cleared.
                                if (targetTimer == timer && textId > 0 && textId < 1000) {
                                    pauseScripts();
                                    showText(textId);
                                }
                                break;
                        }
                    }
                }
                
                // The event is consumed when its tick is reached or passed, so an event that is
                // already late is still read once before the position moves on.
                if (targetTimer == timer) {
                    scriptPos[scriptIndex][objectIndex] = dataIndex;
                } else if (targetTimer < timer) {
                    scriptPos[scriptIndex][objectIndex] = dataIndex;
                }
                
                // Any object with events left keeps the stage from completing on this tick.
                if (scriptPos[scriptIndex][objectIndex] < script.length - 2) {
                    scriptComplete = false;
                }
                
                // endTimer stays -1 when no move or offset applied, so nothing moves. The step
                // divides the remaining distance by the ticks left, this one included, so the
                // target is reached on endTimer. From x 0 to 100 with endTimer 4, timer 0 adds 20
                // and timer 1 adds 80/4 = 20. Integer division leaves remainders to the last tick:
                // 10 over 3 ticks steps 3, 3, then 4.
                if (endTimer >= 0) {
                    // Scripts of type 1 move the camera, the others move their object
                    if (scriptType == 1 && endTimer >= 0) {
                        // commandType is the last command read in the event, so a trailing command
                        // 13 jumps the camera straight to the summed offsets instead of easing
                        // there.
                        if (commandType == 13) {
                            scrollX = newX;
                            scrollY = newY;
                        } else {
                            int dx = newX - scrollX;
                            int dy = newY - scrollY;
                            int duration = endTimer - timer + 1;
                            
                            scrollX += dx / duration;
                            scrollY += dy / duration;
                        }
                    }
                    
                    // Rows without a sprite never move; the step uses the same divisor as the
                    // camera branch.
                    if (scriptType != 1 && objectTable[objectIndex][0] > -1) {
                        if (objectTable[objectIndex][1] > -1 && objectTable[objectIndex][0] > -1) {
                            objectTable[objectIndex][2] += (newX - objectTable[objectIndex][2]) / 
                                                          (endTimer - timer + 1);
                            objectTable[objectIndex][3] += (newY - objectTable[objectIndex][3]) / 
                                                          (endTimer - timer + 1);
                        }
                    }
                }
            }
            
            // Once every object of a stage is done, fadeCounter rises each tick, and on the
            // thirteenth such tick the stage is halted, which ends the screen. A stage with no
            // objects completes on its first tick.
            if (scriptComplete) {
                fadeCounter++;
                
                if (fadeCounter > 12) {
                    haltScript(scriptIndex);
                }
            }
        }
    }

    /**
     * Rewinds each object of one stage to the offset kept in the two trailer bytes that
     * parseStages appended.
     */
    private void resetOffsets(int scriptIndex) {
        byte[][] scripts = this.scripts[scriptIndex];
        
        for (int i = 0; i < scripts.length; i++) {
            byte[] script = scripts[i];
            int lastBytePos = script.length - 2;
            
            scriptPos[scriptIndex][i] = (script[lastBytePos] & 255) + (script[lastBytePos + 1] << 8 & 255);
        }
    }

    /**
     * Puts every stage back to not started, clears the pause and fade, and rewinds each object
     * script from its trailer bytes.
     */
    private void resetScripts() {
        fadeCounter = 0;
        halted = false;
        
        int i;
        for (i = 0; i < scriptStates.length; i++) {
            scriptStates[i] = -1;
        }
        
        for (i = 0; i < scriptIds.length; i++) {
            byte[][] scripts = this.scripts[i];
            
            for (int j = 0; j < scripts.length; j++) {
                byte[] script = scripts[j];
                int lastBytePos = script.length - 2;
                
                scriptPos[i][j] = (script[lastBytePos] & 255) + (script[lastBytePos + 1] << 8 & 255);
            }
        }
    }

    /**
     * A state of -2 makes runScripts skip the stage; setting stageDone makes update leave the
     * screen on the next running tick.
     */
    private void haltScript(int index) {
        scriptStates[index] = -2;
        stageDone = true;
    }

    private void pauseScripts() {
        halted = true;
    }

    /**
     * Starting at 0 makes the next runScripts call run this stage's tick 0.
     */
    private void restartScript(int index) {
        scriptStates[index] = 0;
    }

    /**
     * Text ids are 1-based and step through every second string: id 1 reads string 0, id 3 reads
     * string 4. The header is parsed into flags before the dialog opens.
     */
    private void showText(int textIndex) {
        String text = TextRenderer.getString((textIndex - 1) * 2);
        parseTextHeader(text);
        GameUtil.dialog.open();
    }

    /**
     * At most four parts are kept: a fifth throws ArrayIndexOutOfBoundsException. An empty string
     * leaves every part null and flags at 0. The last character is always appended, so a trailing
     * '|' stays inside the last part, and "1|" yields the single part "1|".
     */
    private void parseTextHeader(String s) {
        String word = "";
        int wordLength = 0;
        int wordIndex = 0;
        String words[] = new String[4];
        
        // Splits the header at '|', dropping leading spaces of each part
        for (int i = 0; i < s.length(); i++) {
            if (i == s.length() - 1) {
                word = word + s.charAt(i);
                words[wordIndex] = word.trim();
                break;
            } else if (s.charAt(i) == '|') {
                wordLength = 0;
                words[wordIndex++] = word.trim();
                word = "";
            } else if (s.charAt(i) != ' ' || wordLength != 0) {
                word = word + s.charAt(i);
                wordLength++;
            }
        }
        
        flags = 0;
        
        // For example, "1|2|3|99" sets bit 1, while any other fourth part, or fewer than four
        // parts, leaves flags at 0.
        if (words[3] != null && words[3].equals("99")) {
            flags |= 1;
        }
        
        // Integer.parseInt throws NumberFormatException when any of the first three parts is
        // present but not an integer, so headers have to begin with numeric parts.
        if (words[0] != null) {
            Integer.parseInt(words[0]);
        }
        
        if (words[1] != null) {
            Integer.parseInt(words[1]);
        }
        
        if (words[2] != null) {
            Integer.parseInt(words[2]);
        }
    }
}
