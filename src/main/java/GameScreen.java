/*
 * Runs one screen of a vertical-scrolling game as a state machine. setState does one-time entry
 * work for a state code, and update, handleInput and paint each switch on the current state once
 * per frame. State 1007 loads sprite sheets one step per frame and then starts a game: loadLevel
 * parses byte resources and buildLevel places them into red and green line-point lists plus
 * pickup, bonus, hazard and scenery lists. During play (1001) the world scrolls up 12 units a
 * frame and updateObjects tests the player against segments, hazards and pickups. checkTransitions
 * then picks the next section (1005) or the crash sequence (1008); mode 0's score threshold leads
 * to 1009.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Fields used here but not declared, such as state, points, spawnCounter, loadStep and panel, come
 * from GameScreen4.
 */
public final class GameScreen extends GameScreen4 {

  FrameDrawer sheet;        // resource 35
  FrameDrawer objectSheet;  // resource 14
  FrameDrawer playerSheet;  // resource 16 or 15
  /**
   * player.x and player.rope.x are world columns, since the camera and hitsPlayer compare them
   * after subtracting scrollX. player.y and rope.y are screen rows: world tests add scrollY to
   * them.
   */
  OscillatingTarget player;

  /**
   * Camera offsets subtracted from world coordinates when drawing. scrollY only changes during
   * play, where it falls by 12 each frame.
   */
  int scrollX;
  int scrollY;
  /**
   * Smallest world row placed by buildLevel so far, which is the top of the newest section.
   */
  int viewTop = 320;
  /**
   * World row where the newest section begins: 0 for the first, otherwise the previous viewTop
   * plus 320.
   */
  int viewBottom = 320;
  /**
   * Points added per play frame: 1, doubled to 2 when gameMode is not 0.
   */
  int speedMultiplier;
  /**
   * Points banked from earlier lives. The HUD always shows points + distance.
   */
  int distance;
  /**
   * The only value set here is 1, which is the one case checkTransitions acts on.
   */
  int stage;
  /**
   * Recomputed from scratch every frame by updateObjects.
   */
  boolean collided;
  /**
   * Parsed level records, one row per block chosen by loadLevel. buildLevel consumes them and sets
   * this to null, so every loadLevel must be followed by buildLevel.
   */
  FrameData obstacles[][];
  int obstacleCounts[];
  int levelOffset;
  int level;

  /**
   * Ordered points; consecutive points form the segments that are drawn and collision-tested.
   */
  ObjectList redLines;
  ObjectList greenLines;
  ObjectList bonusList;
  ObjectList hazardList;
  ObjectList pickupList;
  ScreenHolder background;
  ObjectList flyerList;
  ObjectList sceneryList;

  int spawnTimer;
  /**
   * Three (score, frame) pairs: the score at even indexes, the frame counter at the following odd
   * index.
   */
  int[] timeHistory = new int[3 << 1];
  int historyIndex;
  /**
   * Set to 20 when recordTime sees three pickups within 100 frames.
   */
  static int cooldown;

  /**
   * setState has no case for 1007, so this only stores the loading state. loadStep starts at -2,
   * so update spends two frames before step 0 loads the first sheet.
   */
  public GameScreen(boolean enabled) {

    this.root = enabled;
    setState(1007);
    GameScreen4.comboBonus = 0;
    cooldown = 0;
    loadStep = -2;
  }

  final void handleEvent(int t) { }

  final void startAtLevel(int lvl) {

    // State 1000's entry work rebuilds the level at lvl before initReady runs.
    this.level = lvl;
    setState(1000);
    initReady();
  }

  final void respawnPlayer() {

    // Banks this life's points before initLevel zeroes them, so the HUD total keeps growing across
    // respawns. direction is set after initReady.
    distance += points;
    setState(1000);
    initReady();
    player.direction = 2;
  }

  final void startNewGame() {

    // Mode 1 always starts at level 1; other modes start at the saved difficulty.
    if (1 == GameSave.gameMode) {
      level = 1;
    } else {
      level = GameSave.difficulty;
    }

    distance = 0;
    setState(1000);

    // This runs inside loading step 7, after step 4 has created playerSheet, which initLevel hands
    // to the new player.
    GameUtil.setSoftKeys(1, 4);
  }

  private void initLevel(int lvl) {

    // Replaces the player and every object list, then parses and builds the first section at
    // viewTop 0.
    level = lvl;
    points = 0;
    GameScreen4.score = 0;
    scrollY = 0;
    scrollX = 0;
    stage = 1;
    collided = false;
    redLines = null;
    greenLines = null;
    hazardList = null;
    bonusList = null;
    pickupList = null;
    player = null;
    redLines = new ObjectList();
    greenLines = new ObjectList();
    hazardList = new ObjectList();
    bonusList = new ObjectList();
    pickupList = new ObjectList();
    player = new OscillatingTarget(GameUtil.graphics);
    // Scenery and flyer lists are emptied and dropped, then recreated empty by initLists, which
    // also resets spawnTimer to 15.
    clearLists();
    initLists();
    player.setSheet(playerSheet);
    GameScreen4.comboBonus = 0;
    loadLevel(level);
    buildLevel(true);
  }

  final void setState(int state) {

    this.state = state;
    // Codes without a case here, such as 1007, only store the state.
    switch (this.state) {
      case 1000:
        initLevel(level);
        speedMultiplier = 1;
        if (0 != GameSave.gameMode) {
          speedMultiplier <<= 1;
        }
        // Starting value that the crash sequence in paint counts up from.
        spawnCounter = -40;
        break;
      case 1001:
        GameUtil.playTrack(GameSave.nextScreen);
        break;
      case 1002:
        configure(player.rope.sprite, points + distance, GameScreen4.score);
        break;
      case 1005:
        // Next section: the level is capped at 99 and its blocks are stacked above the current
        // viewTop. It assigns 1001 directly, so case 1001's playTrack is not run again.
        if (++level > 99) {
          level = 99;
        }
        loadLevel(level);
        buildLevel(false);
        player.brake();
        beginIntro();
        this.state = 1001;
        break;
      case 1008: {
        // Once 5000 has elapsed, the crash plays its sounds, sends the rope command and stays in
        // 1008 for the fall. Otherwise the player blinks and respawns at the same level.
        if (GameScreen4.hasElapsed(5000)) {
          GameScreen4.comboBonus = 0;
          GameUtil.playSound(678, false);
          GameUtil.playSound(687, false);
          GameUtil.playSound(709, false);
          player.sendCommand(2048, 10);
          break;
        }
        setRetryBlink();
        respawnPlayer();
      } break;
      case 1009: {
        // Zeroed so update can count 60 frames before ending.
        spawnCounter = 0;
        GameUtil.playSound(711, false);
      } break;
    }
  }

  public final void update() {

    switch (state) {
      case 1001: {
        // The threshold only counts in mode 0, and the rest of this frame's play still runs after
        // switching to 1009.
        if (GameSave.reachedThreshold(GameScreen4.score) && GameSave.gameMode == 0) {
          setState(1009);
          GameScreen4.comboBonus = 0;
        }
        if (GameScreen4.comboBonus > 0) {
          // Counts down once per frame, so the 120 set by a variant-1 pickup gives 120 frames of
          // hazard immunity.
          --GameScreen4.comboBonus;
        }
        points += speedMultiplier;
        scrollY -= 12;
        // Keeps the player at least 100 columns from either screen edge. With width 240, player.x
        // 500 and scrollX 300: 540 < 600, so scrollX becomes 360.
        if (scrollX > player.x - 100) {
          scrollX = player.x - 100;
        }
        if (scrollX + GameUtil.screenWidth < player.x + 100) {
          scrollX = player.x + 100 - GameUtil.screenWidth;
        }

        // Level end or crash
        checkTransitions();
        background.updateScreen();
        updateScenery();
        updateFlyers();
        player.update();
        // Update object states
        updateObjects();
        advanceHudFrames();
      } break;
      // Each frame runs one loading step. Steps 5 and 8 have no case and just spend a frame.
      case 1007: switch (loadStep) {
        case 0:
          sheet = new FrameDrawer(GameUtil.loadSprite(35, true));
          sheet.setSpanStep(5, 0, 0, true);
          break;
        case 1:
          objectSheet = new FrameDrawer(GameUtil.loadSprite(14, true));
          objectSheet.buildImages(0, 0, -1);
          objectSheet.setSpanStep(50, 0, 0, true);
          break;
        case 2:
          background = new ScreenHolder(GameUtil.graphics, 4);
          background.initScreen();
          initLists();
          break;
        case 3:
          initPlay();
          if (super.stageBadge == null) {
            super.stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
          }
          if (super.stageCounter == null) {
            super.stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
          }
          break;
        case 4:
          if (GameSave.bonusLevel < 2) {
            playerSheet = new FrameDrawer(GameUtil.loadSprite(16, true));
          } else {
            playerSheet = new FrameDrawer(GameUtil.loadSprite(15, true));
          }
          // Odd bonusLevel values build the sheet from image set 2, even ones from set 0.
          playerSheet.buildImages(GameSave.bonusLevel % 2 == 0 ? 0 : 2, 0, -1);
          playerSheet.setSpanStep(50, 0, 0, true);
          System.gc();
          break;
        case 6:
          GameUtil.releaseCaches();
          break;
        case 7:
          startNewGame();
          // startNewGame moved the state to 1000. Restoring 1007 keeps the loading screen up for
          // the remaining steps.
          state = 1007;
          break;
        case 100:
          state = 1000;
          break;
      } if (loadStep < 9) {
        loadStep += 1;
        return;
      }
      break;
      case 1008: {
        // spawnCounter is advanced by paint in this state, so this waits for the fade to reach 20.
        if (spawnCounter >= 20) {
          setState(1002);
        }
      } break;
      case 1009: {
        if (scrollX > player.x - 100) {
          scrollX = player.x - 100;
        }
        if (scrollX + GameUtil.screenWidth < player.x + 100) {
          scrollX = player.x + 100 - GameUtil.screenWidth;
        }

        // Level end or crash
        checkTransitions();
        background.updateScreen();
        updateScenery();
        updateFlyers();
        updateObjects();
        advanceHudFrames();
        // scrollY is not changed in this state, so the view holds still while objects animate.
        // After 60 frames, GameSave.advanceStory takes over.
        if (spawnCounter >= 60) {
          GameSave.advanceStory(true);
        } else ++spawnCounter;
      } break;
    }
  }

  public final void handleInput() {

    switch (state) {
      // Key 5 or code -5 reverses the player; 4 or -3 sets direction 0; 6 or -4 sets direction 1.
      // All three checks run, so a later match overrides an earlier direction.
      case 1001: {
        // Keys 5, 4 and 6
        if (GameUtil.keyCode == -5 ||
            GameUtil.keyCode == Canvas.KEY_NUM5) {
          markVisible();
          player.reverseDirection();
        }
        if (GameUtil.keyCode == Canvas.KEY_NUM4 ||
            GameUtil.keyCode == -3) {
          markVisible();
          player.direction = 0;

        }
        if (GameUtil.keyCode == Canvas.KEY_NUM6 ||
            GameUtil.keyCode == -4) {
          markVisible();
          player.direction = 1;
        }
      } break;
      case 1007: {
        startWhenLoaded(loadStep, 9);
      } return;
    }
  }

  final void paint() {

    switch (state) {
      case 1001: {
        // Background
        background.paintScreen(GameUtil.graphics, scrollX, scrollY);
        // Line shadows
        drawShadows();
        drawScenery(false);
        drawWorld();
        // While the retry blink is active the player is drawn only on even frames.
        if (!isBlinkRetrying() ||
            GameView.frameCounter % 2 == 0) {
          drawPlayer();
        }
        // The vignette follows the player's perspective-projected screen column, 20 rows above the
        // player.
        OscillatingTarget.drawVignette(GameUtil.graphics, projectX(player.screenX - scrollX, player.screenY),
                player.screenY - 20);
        drawScenery(true);
        drawPickups();
        drawFlyers();
      } break;
      case 1007:
        drawProgress(loadStep, 9, GameSave.currentScreen);
        return;
      case 1008: {
        // Background
        background.paintScreen(GameUtil.graphics, scrollX, scrollY);
        // Line shadows
        drawShadows();
        drawScenery(false);
        drawWorld();
        drawPlayer();
        drawScenery(true);
        drawPickups();
        // The post-increment passed to drawFade plus the ++ below advance the counter by 2 per
        // frame once it is positive.
        if (spawnCounter > 0) {
          GameUtil.drawFade(GameUtil.graphics, spawnCounter++);
        }
        // Starting from -40, the first crash frame raises it to -39, so the flash is drawn on the
        // second frame.
        if (spawnCounter == -39) {
          GameUtil.drawFlash(GameUtil.graphics);
        }
        ++spawnCounter;
        if (state == 1008) {
          // The rope sprite sinks 3 per frame, and the clip hides anything more than 80 rows below
          // the rope.
          player.rope.sprite.targetY += 3;
          GameUtil.graphics.setClip(0, 0, GameUtil.screenWidth,
                  player.rope.screenY + 80);
        }
      } break;
      case 1009: {
        // Background
        background.paintScreen(GameUtil.graphics, scrollX, scrollY);
        // Line shadows
        drawShadows();
        drawScenery(false);
        drawWorld();
        drawPlayer();
        drawScenery(true);
        drawPickups();
        paintHud(level, points + distance);
        paintGameOver();
        // In this state the progress bar is shown only in mode 1.
        if (GameSave.gameMode == 1) {
          GameScreen4.drawProgressBar(scrollY + player.y - viewBottom,
                  (viewTop - viewBottom) + GameUtil.screenHeight, 4, 28);
        }
        panel.render(GameUtil.graphics, scrollX, scrollY);
        return;
      }
      default:
        return;
    }
    // HUD
    paintHud(level, points + distance);
    // Progress is the player's world row relative to viewBottom, over the section height viewTop -
    // viewBottom plus one screen.
    GameScreen4.drawProgressBar(scrollY + player.y - viewBottom,
            (viewTop - viewBottom) + GameUtil.screenHeight, 4, 28);
    panel.render(GameUtil.graphics, scrollX, scrollY);
  }

  // --- Helpers ---
  private boolean checkTransitions() {

    // The section end triggers when the player's world row comes within 320 of viewTop. For
    // example, with viewTop -2000 it fires once scrollY + player.y falls below -1680. This is
    // checked before the crash, so a frame meeting both advances.
    switch (stage) {
      case 1: {
        if (viewTop + 320 > scrollY + player.y) {
          setState(1005);
          return true;
        }
      } break;
    }
    // Crash
    switch (stage) {
      case 1: {
        // Settings.invincible suppresses only the crash; collided is still computed.
        if (!Settings.invincible &&
            true == collided) {
          setState(1008);
          return true;
        }
      } break;
    }
    return false;
  }

  private void drawPlayer() {

    player.render(GameUtil.graphics, scrollX, scrollY);
  }

  private void initLists() {

    sceneryList = new ObjectList();
    sceneryList.clear();
    spawnTimer = 15;
    flyerList = new ObjectList();
    flyerList.clear();
  }

  private void clearLists() {

    if (sceneryList != null) {
      sceneryList.clear();
      sceneryList = null;
    }
    if (flyerList != null) {
      flyerList.clear();
      flyerList = null;
    }
  }

  private void tickSpawnTimer() {

    // Counts the initial 15 down to 0, then reloads 30.
    --spawnTimer;
    if (0 < spawnTimer) {
      return;
    } else {
      spawnTimer = 30;
    }
  }

  private void updateScenery() {

    tickSpawnTimer();
    // After a removal the loop does not call next, so it examines whatever removeCurrent leaves as
    // current. Reaching the tail ends the walk.
    sceneryList.rewind();
    while (null != sceneryList.current) {
      sceneryList.current.update();
      if (-1 == sceneryList.current.status) {
        sceneryList.removeCurrent();
      } else if (sceneryList.current == sceneryList.tail) {
        return;
      } else {
        sceneryList.next();
      }
    }
  }

  private void spawnFlyer() {

    // Called every frame, so a new flyer appears whenever fewer than 3 exist.
    if (flyerList.count >= 3) {
      return;
    }
    boolean fromLeft;
    // Adding random(3) * 2 keeps parity, so left-edge kinds stay even and right-edge kinds stay
    // odd.
    int kind = ((fromLeft = GameUtil.random(100) < 50) ? 28 : 27) +
            GameUtil.random(3) * 2;
    // Flyers start between 160 and 320 rows below the view top, at the left edge or 240 columns to
    // the right.
    int y = scrollY + GameUtil.random(160, 320);
    int x = fromLeft ? scrollX : scrollX + 240;
    flyerList.add(new ScrollingEffect(x, y, objectSheet, 0, 0, kind));
  }

  private void updateFlyers() {

    spawnFlyer();
    flyerList.rewind();
    while (null != flyerList.current) {
      flyerList.current.update();
      // Rising 10 per frame while play scrolls 12 means flyers drift down the screen by 2 rows a
      // frame.
      flyerList.current.y -= 10;
      // An even imageIndex moves right 10 per frame, an odd one left 10.
      int dir = (((ScrollingEffect) flyerList.current).imageIndex & 1) ==
              0 ? 1 : 0;
      flyerList.current.x += dir != 0 ? 10 : -10;
      // A flyer is removed once it is 10 columns past the edge it is heading toward.
      if (0 == dir && flyerList.current.x <= scrollX - 10 ||
              0 != dir && flyerList.current.x >= scrollX + 240 + 10) {
        flyerList.removeCurrent();
      } else if (flyerList.current == flyerList.tail){
        return;
      } else {
        flyerList.next();
      }
    }
  }

  private void drawScenery(boolean front) {

    sceneryList.rewind();
    while (null != sceneryList.current) {
      // Image indexes 5 and 6 are drawn only in the front pass, all others only in the back pass.
      if (5 == ((ScrollingEffect) sceneryList.current).imageIndex ||
              6 == ((ScrollingEffect) sceneryList.current).imageIndex) {
        if (front) {
          sceneryList.current.render(GameUtil.graphics, scrollX, scrollY);
        }
      } else if (!front) {
        sceneryList.current.render(GameUtil.graphics, scrollX, scrollY);
      }
      if (sceneryList.current == sceneryList.tail) {
        return;
      }
      sceneryList.next();
    }
  }

  private void drawFlyers() {

    flyerList.rewind();
    while (null != flyerList.current) {
      flyerList.current.render(GameUtil.graphics, scrollX, scrollY);
      if (flyerList.current == flyerList.tail) {
        return;
      }
      flyerList.next();
    }
  }
  // --- Level loading ---
  private static int pickRandomType(int kind) {

    // 100 selects data slot 0 and 200 slot 1. Any other kind gives 2 + r, one of the five
    // per-level blocks when r is 0 to 4.
    int r = GameUtil.random(5);
    switch (kind) {
      case 100: return 0;
      case 200: return 1;
      default: return 2 + r;
    }
  }

  private byte[][] loadLevelData(int levelNumber) {

    byte[][] data = new byte[7][];
    // Slots 0 and 1 come from drawCard after loadLevel's initDeck(5). Slots 2 to 6 are the level's
    // five consecutive resources: level 3 uses 587 to 591.
    data[0] = GameUtil.loadBytes(567 + drawCard(), false);
    data[1] = GameUtil.loadBytes(572 + drawCard(), false);
    for (int i = 0; i < 5; i++) {
      data[2 + i] = GameUtil.loadBytes(577 + (levelNumber - 1) * 5 + i, i == 4);
    }
    return data;
  }

  private void loadLevel(int levelNumber) {

    int[] types = new int[5];
    // Levels past 20 reuse level 18, 19 or 20 at random.
    if (20 < levelNumber) {
      levelNumber = 18 +
              GameUtil.random(3);
    }
    initDeck(5);
    byte[][] data = loadLevelData(levelNumber);
    // The first block is always slot 0 and the last always slot 1, with three random level blocks
    // between.
    types[0] = pickRandomType(100);
    types[1] = pickRandomType(levelNumber);
    types[2] = pickRandomType(levelNumber);
    types[3] = pickRandomType(levelNumber);
    types[4] = pickRandomType(200);
    levelOffset += 25000;
    obstacles = null;
    obstacles = new FrameData[5][];
    obstacleCounts = null;
    obstacleCounts = new int[5];
    for (int i = 0; i < 5; i++) {
      byte[] bytes = data[types[i]];
      // readPos is a shared cursor, so it must be reset before each block.
      GameUtil.readPos = 0;
      // Block layout: a count byte, 49 bytes skipped, then per record a kind byte followed by
      // seven ints read in field order.
      obstacleCounts[i] =
              GameUtil.readByte(bytes);
      GameUtil.readPos += 49;
      obstacles[i] = new FrameData[obstacleCounts[i]];
      for (int j = 0; j < obstacleCounts[i]; j++) {
        obstacles[i][j] = new FrameData();
        obstacles[i][j].kind = GameUtil.readByte(bytes);
        obstacles[i][j].duration = GameUtil.readInt(bytes);
        obstacles[i][j].srcX = GameUtil.readInt(bytes);
        obstacles[i][j].srcY = GameUtil.readInt(bytes);
        obstacles[i][j].width = GameUtil.readInt(bytes);
        obstacles[i][j].height = GameUtil.readInt(bytes);
        obstacles[i][j].dstX = GameUtil.readInt(bytes);
        obstacles[i][j].dstY = GameUtil.readInt(bytes);
      }
    }
  }

  private void buildLevel(boolean first) {

    // The first section adds anchor points at (0, 320) and (240, 320) so each line list starts
    // with a point below the view.
    if (true == first) {
      redLines.add(new StubActor(0, 320));
      greenLines.add(new StubActor(240, 320));
      viewTop = 0;
      viewBottom = viewTop;
    } else {
      viewBottom = (viewTop + 320);
    }
    int minY = 0;
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < obstacleCounts[i]; j++) {
        int x = obstacles[i][j].duration;
        // A record's duration gives x. Its srcX, relative to the block's first record and offset
        // by viewTop, gives y. With viewTop 0 and srcX 1000, 900, 700, the ys are 0, -100 and
        // -300, and viewTop becomes -300 for the next block.
        int y = obstacles[i][j].srcX - obstacles[i][0].srcX + viewTop;
        spawnObstacle(i, j, x, y);
        if (minY > y) {
          minY = y;
        }
      }
      viewTop = minY;
    }
    obstacles = null;
  }

  private void spawnObstacle(int row, int col, int x, int y) {
    
    // The record's width field selects the object type; values not listed place nothing.
    switch (obstacles[row][col].width) {
      case 0:
        redLines.add(new StubActor(x, y));
        break;
      case 1:
        greenLines.add(new StubActor(x, y));
        break;
      case 2:
        pickupList.add(new ProximityTrigger(this, x, y, 0, GameUtil.random(0, 4)));
        break;
      case 15: {
        // Variant-1 pickups, which grant hazard immunity, are placed only after level 1.
        if (level > 1)
        pickupList.add(new ProximityTrigger(this, x, y, 1, 0));
      } break;
      case 3:
      case 4:
      case 5:
      case 6:
      case 7: {
        TimedSprite timed;
        (timed = new TimedSprite(x, y, obstacles[row][col].width)).setSheet(sheet);
        bonusList.add(timed);
      } break;
      case 8:
      case 9:
      case 10:
      case 11: {
        EffectSprite effect;
        (effect = new EffectSprite(x, y, obstacles[row][col].width)).setSprite(objectSheet);
        hazardList.add(effect);
      } break;
      case 12: {
        int r = GameUtil.random(5);
        sceneryList.add(
                new ScrollingEffect(x, y, objectSheet, 0, 0, 5 + r * 2));
      } break;
      case 13: {
        int r = GameUtil.random(5);
        sceneryList.add(
                new ScrollingEffect(x, y, objectSheet, 0, 0, 6 + r * 2));
      } break;
      case 14: {
        sceneryList.add(
                new ScrollingEffect(x, y, objectSheet, 0, 0, 15));
      } break;
    }
  }

  static int projectX(int x, int y) {

    // Perspective scaling about column 120, by 140*(y+302)/600 percent. At y 0 the factor is 70%,
    // so x 220 maps to 190; at y 320 it is 145%, so 220 maps to 265.
    return (x - 120) * (140 * (y + 302) / 600) / 100 + 120;
  }

  // --- Scoring & Objects ---
  private void recordTime(int amount) {

    // The slot after the current one holds the oldest of the three pairs. A nonzero score there,
    // with a frame less than 100 earlier, means three pickups came quickly. For example, frames
    // 10, 40 and 90 give 80 < 100, setting cooldown and clearing the history.
    GameScreen4.score += amount;
    int slot = (historyIndex % 3) << 1;
    timeHistory[slot] = GameScreen4.score;
    timeHistory[slot + 1] = GameView.frameCounter;
    int older = ((historyIndex + 1) % 3) << 1;
    if (timeHistory[older] != 0 && timeHistory[slot + 1] - timeHistory[older + 1] < 100) {
      cooldown = 20;
      for (int i = 0; i < 3; i++) timeHistory[i << 1] = 0;
      historyIndex = 0;
    } else { historyIndex++; }
  }

  private void updateObjects() {

    int prevX = 400; int prevY = 0;
    // Collision is rebuilt each frame; any segment, hazard or pickup hit below can set it.
    collided = false;
    GameUtil.graphics.setColor(0xff0000);
    redLines.rewind();
    while (null != redLines.current) {
      // 400 marks that no previous point has been read yet. Each later point closes a segment with
      // the one before it, in screen space.
      if (400 == prevX) {
        prevX = redLines.current.x - scrollX;
        prevY = redLines.current.y - scrollY;
      } else {
        int curX = redLines.current.x - scrollX;
        int curY = redLines.current.y - scrollY;
        collided |= hitsPlayer(prevX, prevY, curX, curY);
        prevX = curX; prevY = curY;
      }
      // Points more than 1000 rows below the view top are dropped.
      if (scrollY + 1000 < redLines.current.y) {
        redLines.current.status = -1;
      }
      if (-1 == redLines.current.status) { redLines.removeCurrent();
      } else if (redLines.current == redLines.tail) {
        break;
      } else { redLines.next(); }
    }
    int greenPrevX = 400; int greenPrevY = 0;
    GameUtil.graphics.setColor(0xff00);
    greenLines.rewind();
    while (null != greenLines.current) {
      if (400 == greenPrevX) {
        greenPrevX = greenLines.current.x - scrollX;
        greenPrevY = greenLines.current.y - scrollY;
      } else {
        int curX = greenLines.current.x - scrollX;
        int curY = greenLines.current.y - scrollY;
        collided |= hitsPlayer(greenPrevX, greenPrevY, curX, curY);
        greenPrevX = curX; greenPrevY = curY;
      }
      if (scrollY + 1000 < greenLines.current.y) {
        greenLines.current.status = -1;
      }
      if (-1 == greenLines.current.status) { greenLines.removeCurrent();
      } else if (greenLines.current == greenLines.tail) {
        break;
      } else { greenLines.next(); }
    }
    hazardList.rewind();
    while (null != hazardList.current) {
      hazardList.current.update();
      // Hazards are ignored while comboBonus is positive; line segments still count.
      if (GameScreen4.comboBonus <= 0) {
        collided |= hazardList.current.hitTest(player.rope.x, player.rope.y +
              scrollY);
      }
      // Hazards and pickups are dropped once 350 rows below the view top.
      if (scrollY + 350 < hazardList.current.y) {
        hazardList.current.status = -1;
      }
      if (-1 == hazardList.current.status) { 
        hazardList.removeCurrent();
      } else if (hazardList.current == hazardList.tail) {
        break;
      } else { hazardList.next(); }
    }
    pickupList.rewind();
    while (null != pickupList.current) {
      pickupList.current.update();
      // Pickups are tested 10 rows below the rope.
      if (true == pickupList.current.hitTest(player.rope.x, player.rope.y + 10 + scrollY)) {
        ProximityTrigger trigger;
        if ((trigger = (ProximityTrigger) pickupList.current).variant == 0) {
          recordTime(1);
          GameUtil.playSound(688, false);
          player.boost();
        }
        if (trigger.variant == 1) {
          GameScreen4.comboBonus = 120;
          setFlashTimer();
          GameUtil.playSound(681, false);
        }
      }
      if (scrollY + 350 < pickupList.current.y) {
        pickupList.current.status = -1;
      }
      if (-1 == pickupList.current.status) {
        pickupList.removeCurrent();
      } else if (pickupList.current == pickupList.tail) {
        break;
      } else { pickupList.next(); }
    }
    bonusList.rewind();
    while (null != bonusList.current) {
      // Bonus sprites animate only while they lie below the player in world rows.
      if (bonusList.current.y > player.screenY + scrollY) {
        bonusList.current.update();
      }
      if (-1 == bonusList.current.status) {
        bonusList.removeCurrent();
      }
      if (bonusList.current == bonusList.tail) {
        return;
      } else { bonusList.next(); }
    }
  }

  private void drawPickups() {

    pickupList.rewind();
    while (null != pickupList.current) {
      // Render comes first, so a pickup that finished is drawn once more before removal.
      pickupList.current.render(GameUtil.graphics, scrollX, scrollY);
      if (-1 == pickupList.current.status) {
        pickupList.removeCurrent();
      } else if (pickupList.current == pickupList.tail) {
        return;
      } else { pickupList.next(); }
    }
  }

  private void drawWorld() {

    hazardList.rewind();
    while (null != hazardList.current) {
      hazardList.current.render(GameUtil.graphics, scrollX, scrollY);
      if (hazardList.current == hazardList.tail) {
        break;
      } else { hazardList.next(); }
    }
    bonusList.rewind();
    while (null != bonusList.current) {
      bonusList.current.render(GameUtil.graphics, scrollX, scrollY);
      if (-1 == bonusList.current.status) {
        bonusList.removeCurrent();
      } else if (bonusList.current == bonusList.tail) {
        break;
      } else { bonusList.next(); }
    }
    int prevX = 400; int prevY = 0;
    // Walks from the last point back to the head. A segment is drawn when one end is at or below
    // row 0 and one end at or above row 320, which includes segments crossing the whole view.
    redLines.moveLast();
    while (null != redLines.current) {
      if (400 == prevX) {
        prevX = redLines.current.x - scrollX;
        prevY = redLines.current.y - scrollY;
      } else {
        int curX = redLines.current.x - scrollX;
        int curY = redLines.current.y - scrollY;
        if ((0 <= prevY || 0 <= curY) && (320 >= prevY || 320 >= curY)) {
          GameUtil.graphics.setColor(0x34D1F2);
          // A colored line one column either side of a white centre line. A frame chosen by |y %
          // 3|, always 0 to 2, marks each point.
          GameUtil.graphics.drawLine(projectX(prevX, prevY) - 1, prevY, projectX(curX, curY) - 1, curY);
          GameUtil.graphics.drawLine(projectX(prevX, prevY) + 1, prevY, projectX(curX, curY) + 1, curY);
          GameUtil.graphics.setColor(0xffffff);
          GameUtil.graphics.drawLine(projectX(prevX, prevY), prevY, projectX(curX, curY), curY);
          objectSheet.drawFrame(GameUtil.graphics, Math.abs(redLines.current.y % 3), projectX(curX , curY), curY, 0);
        }
        prevX = curX; prevY = curY;
      }
      if (-1 == redLines.current.status) {
        redLines.removeCurrent();
      } else if(redLines.current == redLines.head){
        break;
      } else { redLines.movePrev(); }
    }
    int greenPrevX = 400; int greenPrevY = 0;
    greenLines.moveLast();
    while (null != greenLines.current) {
      if (400 == greenPrevX) {
        greenPrevX = greenLines.current.x - scrollX;
        greenPrevY = greenLines.current.y - scrollY;
      } else {
        int curX = greenLines.current.x - scrollX;
        int curY = greenLines.current.y - scrollY;
        if ((0 <= greenPrevY || 0 <= curY) && (320 >= greenPrevY || 320 >= curY)) {
          GameUtil.graphics.setColor(0x34D1F2);
          GameUtil.graphics.drawLine(projectX(greenPrevX, greenPrevY) - 1, greenPrevY, projectX(curX, curY) - 1, curY);
          GameUtil.graphics.drawLine(projectX(greenPrevX, greenPrevY) + 1, greenPrevY, projectX(curX, curY) + 1, curY);
          GameUtil.graphics.setColor(0xffffff);
          GameUtil.graphics.drawLine(projectX(greenPrevX, greenPrevY), greenPrevY, projectX(curX, curY), curY);
          objectSheet.drawFrame(GameUtil.graphics, Math.abs(greenLines.current.y % 3), projectX(curX, curY), curY, 0);
        }
        greenPrevX = curX; greenPrevY = curY;
      }
      if (-1 == greenLines.current.status) { greenLines.removeCurrent();
      } else if (greenLines.current == greenLines.head) {
        break;
      } else { greenLines.movePrev(); }
    }
    bonusList.rewind();
    // A second pass redraws bonus sprites below the view top so they appear over the lines.
    while (null != bonusList.current) {
      if (bonusList.current.y > scrollY) {
        bonusList.current.render(GameUtil.graphics, scrollX, scrollY);
      }
      if (bonusList.current == bonusList.tail) {
        return;
      } else { bonusList.next(); }
    }
  }

  private void drawShadows() {

    // Same walk and visibility test as drawWorld. The three shadow lines are shifted 5 columns
    // right, and drawing them first lets the lines cover them.
    int prevX = 400; int prevY = 0;
    redLines.moveLast();
    while (null != redLines.current) {
      if (400 == prevX) {
        prevX = redLines.current.x - scrollX;
        prevY = redLines.current.y - scrollY;
      } else {
        int curX = redLines.current.x - scrollX;
        int curY = redLines.current.y - scrollY;
        if ((0 <= prevY || 0 <= curY) && (320 >= prevY || 320 >= curY)) {
          GameUtil.graphics.setColor(0xA0D9);
          GameUtil.graphics.drawLine(projectX(prevX, prevY) - 1 + 5, prevY, projectX(curX, curY) - 1 +
                  5, curY);
          GameUtil.graphics.drawLine(projectX(prevX, prevY) + 5, prevY, projectX(curX, curY) +
                  5, curY);
          GameUtil.graphics.drawLine(projectX(prevX, prevY) + 1 + 5, prevY, projectX(curX, curY) + 1 +
                  5, curY);
        }
        prevX = curX; prevY = curY;
      }
      if (-1 == redLines.current.status) {
        redLines.removeCurrent();
      } else if(redLines.current == redLines.head){
        break;
      } else { redLines.movePrev(); }
    }
    int greenPrevX = 400; int greenPrevY = 0;
    greenLines.moveLast();
    while (null != greenLines.current) {
      if (400 == greenPrevX) {
        greenPrevX = greenLines.current.x - scrollX;
        greenPrevY = greenLines.current.y - scrollY;
      } else {
        int curX = greenLines.current.x - scrollX;
        int curY = greenLines.current.y - scrollY;
        if ((0 <= greenPrevY || 0 <= curY) && (320 >= greenPrevY || 320 >= curY)) {
          GameUtil.graphics.setColor(0xA0D9);
          GameUtil.graphics.drawLine(projectX(greenPrevX, greenPrevY) - 1 + 5, greenPrevY, projectX(curX, curY) - 1 +
                  5, curY);
          GameUtil.graphics.drawLine(projectX(greenPrevX, greenPrevY) + 5, greenPrevY, projectX(curX, curY) +
                  5, curY);
          GameUtil.graphics.drawLine(projectX(greenPrevX, greenPrevY) + 1 + 5, greenPrevY, projectX(curX, curY) + 1 +
                  5, curY);
        }
        greenPrevX = curX; greenPrevY = curY;
      }
      if (-1 == greenLines.current.status) { greenLines.removeCurrent();
      } else if (greenLines.current == greenLines.head) {
        return;
      } else { greenLines.movePrev(); }
    }
  }

  private boolean hitsPlayer(int x1, int y1, int x2, int y2) {

    // Requires the first point at or below the player's row and the second at or above it.
    if (y1 < player.y) {
      return false;
    }
    if (y2 > player.y) {
      return false;
    }
    // Segment crossing at the player's row
    if (0 != y2 - y1) {
      // Interpolates the segment's column at the player's row. Hit when the squared distance is
      // under 500, about 22 columns. For (100,200) to (140,100) at row 150, hitX is 120: a player
      // at screen column 135 hits (225), one at 145 misses (625).
      int hitX = x1 + (x2 - x1) * (player.y - y1) / (y2 - y1);
      if (0x01F4 > ((player.x - scrollX - hitX)) * ((player.x -
              scrollX - hitX))) {
        return true;
      }
    }
    // Segment crossing just below the hook
    if (0 != y2 - y1) {
      // The same test at 10 rows below the rope, skipped when the first point is above that row.
      if (y1 < player.rope.y + 10) {
        return false;
      }
      int hitX = x1 + (x2 - x1) * (((player.rope.y + 10) - y1)) / (y2 - y1);
      if (0x01F4 > (((player.rope.x - scrollX) - hitX)) * (((player.rope.x - scrollX) -
              hitX))) {
        return true;
      }
    }
    return false;
  }
}
