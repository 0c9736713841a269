/**
 * A pause menu shown over a running GameScreen4, driven by a small state machine held in mode.
 * Mode 0 is the six-entry list with animated panel edges and selection bounce. Modes 1 and 2 hand
 * control to a child MenuScreen4 for options or help. Modes 3 to 5 draw a yes/no box over the list
 * and act on the answer. handleInput routes keys by mode, update keeps the game clock running, and
 * paint picks the drawing for the current mode.
 */
final class MainMenuScreen extends Screen
{
  /**
   * Answer in a confirm box: 0 is yes, so actions run only on 0.
   */
  static int choice;
  static int selected;
  /**
   * Channels 0 to 3 hold the panel's left, right, top and bottom edges, and channels 4 and 5 hold
   * the x and y bounce offsets of the selected entry.
   */
  static Animator buttons;
  GameScreen4 pausedGame;
  /**
   * Set so that update can rebuild GameScreen4.lastTickTime from the wall clock: with lastTickTime
   * 5000 at open time 100000, startTime is 95000, and at 102000 the game clock reads 7000.
   */
  static long startTime;
  int mode;
  
  public MainMenuScreen(boolean root) {
    this.root = root;
    initStatics();
    selected = 0;
    GameUtil.musicOn = false;
    GameUtil.soundOn = true;
    buttons = new Animator(6);
    
    buttons.start(0, GameUtil.centerX, 50, 80, 90, 30);
    buttons.start(1, GameUtil.centerX, 190, 80, 90, 30);
    buttons.start(2, GameUtil.centerY, 71, 80, 90, 30);
    buttons.start(3, GameUtil.centerY, 230, 80, 90, 30);
    // Assumes the screen being paused is a GameScreen4.
    pausedGame = ((GameScreen4)GameView.activeScreen);
    GameUtil.setSoftKeys(2, 3);
    setState(0);
    startTime = System.currentTimeMillis() - GameScreen4.lastTickTime;
  }
  
  private static void initStatics() {
    GameUtil.reloadAssets();
  }
  
  final void handleEvent(int event) {}
  
  final void setState(int newMode) {
    mode = newMode;
    // Every state change resets the confirm answer to 1, so each confirm box opens on the "no"
    // choice.
    choice = 1;
    switch (mode)
    {
    case 0: 
      return;
    case 1: 
      openOptions();
      return;
    case 2: 
      openHelp();
      return;
    case 3: 
      return;
    case 4: 
      return;
    case 5: 
      return;
    }
  }
  
  private void resume()
  {
    // Switch mode 2 asks the host screen to drop this menu and return to the paused game.
    switchMode = 2;
    GameUtil.setSoftKeys(1, 4);
    // Music restarts only when the game is not in one of these four states.
    if ((GameView.activeScreen.state != 1000) && 
      (GameView.activeScreen.state != 1009) && 
      (GameView.activeScreen.state != 1008) && 
      (GameView.activeScreen.state != 1002)) {
      GameUtil.playTrack(GameSave.nextScreen);
    }
  }
  
  private void openHelp() {
    switchMode = 1;
    // Switch mode 1 hands input and drawing to this child until it finishes.
    child = new MenuScreen4(false, 1, this);
    child.setState(16);
  }
  
  private void openOptions() {
    switchMode = 1;
    child = new MenuScreen4(false, 1, this);
    child.setState(8);
  }
  
  final void handleInput() {
    switch (mode) {
    case 0: 
      updateMenuInput();
      return;
    case 1: 
      return;
    case 2: 
      return;
    case 3: 
    case 4: 
    case 5: 
      updateConfirmInput();
      return;
    }
  }
  
  private void updateMenuInput()
  {
    // The select action becomes key code -5 and the back action becomes key code 8, so the switch
    // below handles soft keys and keypad keys alike.
    if (GameUtil.keyAction() == 2) {
      GameUtil.keyCode = -5;
    }
    else if (GameUtil.keyAction() == 1) {
      GameUtil.keyCode = 8;
    }
    switch (GameUtil.keyCode)
    {
    // Up arrow or keypad 2 moves the selection up and wraps across the six entries. Both bounce
    // channels start at +10, while moving down uses -10.
    case -1: 
    case 50: 
      selected = GameUtil.wrapPrev(selected, 6);
      buttons.start(4, 10, 0, 60, 60, 70);
      buttons.start(5, 10, 0, 60, 60, 70);
      GameUtil.playSound(686, false);
      return;
    case -2: 
    case 56: 
      selected = GameUtil.wrapNext(selected, 6);
      buttons.start(4, -10, 0, 60, 60, 70);
      buttons.start(5, -10, 0, 60, 60, 70);
      GameUtil.playSound(686, false);
      return;
    case 8: 
      GameUtil.playSound(684, false);
      resume();
      return;
    
    case -5: 
    case 53: 
      GameUtil.playSound(685, false);
      switch (selected) {
      case 0: 
        resume();
        return;
      case 1: 
        setState(1);
        return;
      case 2: 
        setState(2);
        return;
      // Entries 3 and 4 open confirm modes 4 and 3 in crossed order, which matches the questions
      // paintConfirm shows for each mode.
      case 3: 
        setState(4);
        return;
      case 4: 
        setState(3);
        return;
      case 5: 
        setState(5);
        return;
      }
      return;
    }
  }
  
  final void update() {
    // Runs in every mode, so the game's tick clock keeps advancing while the menu is open.
    GameScreen4.lastTickTime = (System.currentTimeMillis() - startTime);
    switch (mode) {
    case 0: 
      buttons.update();
      break;
    case 1: 
      break;
    case 2: 
      break;
    case 3: 
      break;
    case 4: 
      break;
    case 5: 
      break;
    }
  }
  
  private void updateConfirmInput()
  {
    if (GameUtil.keyAction() == 2) {
      GameUtil.keyCode = -5;
    }
    else if (GameUtil.keyAction() == 1) {
      GameUtil.keyCode = 8;
    }
    switch (GameUtil.keyCode)
    {
    // Left or keypad 4 and right or keypad 6 flip between the two answers.
    case -3: 
    case 52: 
      GameUtil.playSound(686, false);
      choice = GameUtil.wrapPrev(choice, 2);
      return;
    case -4: 
    case 54: 
      GameUtil.playSound(686, false);
      choice = GameUtil.wrapNext(choice, 2);
      return;
    
    case -5: 
    case 53: 
      switch (mode) {
      case 3: 
        if (choice == 0) {
          // Sets the menu phase before switching to screen 12, so the next screen reads the new
          // phase when it opens.
          MenuScreen3.menuPhase = 1;
          GameUtil.resetInput();
          GameView.switchScreen(12, true);
        }
        else {
          setState(0);
        }
        return;
      case 4: 
        if (choice == 0) {
          GameUtil.resetInput();
          // The screen to jump to depends on the current game mode: 14 for mode 1, and 18
          // otherwise.
          if (GameSave.gameMode == 1) {
            GameView.switchScreen(14, true);
          }
          else
            GameView.switchScreen(18, true);
        }
        else {
          setState(0);
        }
        return;
      case 5: 
        if (choice == 0) {
          GameUtil.resetInput();
          GameView.exitApp();
        }
        else {
          setState(0);
        }
        return;
      }
      return;
    case 8: 
      GameUtil.playSound(684, false);
      setState(0);
      return;
    }
  }
  
  final void paint() {
    switch (mode) {
    case 0: 
      paintMenu();
      break;
    case 1: 
      GameUtil.drawPanel(20, 85, 200, 125, 2);
      GameUtil.titleText.drawText(GameUtil.graphics, 149, GameUtil.centerX, 73, 17);
      break;
    case 2: 
      GameUtil.drawPanel(0, 20, 240, 265, 0);
      GameUtil.titleText.drawText(GameUtil.graphics, 150, GameUtil.centerX, 12, 17);
      break;
    case 3: 
      paintMenu();
      paintConfirm(3);
      break;
    case 4: 
      paintMenu();
      paintConfirm(4);
      break;
    case 5: 
      paintMenu();
      paintConfirm(5);
      break;
    }
  }
  
  private void paintMenu()
  {
    // Width and height are derived from the animated edges, so the panel grows or shrinks as those
    // channels move.
    GameUtil.drawPanel(buttons.getValue(0), buttons
      .getValue(2), buttons
      .getValue(1) - buttons.getValue(0), buttons
      .getValue(3) - buttons.getValue(2), 2);
    GameUtil.titleText.drawText(GameUtil.graphics, 21, GameUtil.centerX, buttons
      .getValue(2) - 11, 17);
    for (int index = 0; index < 6; index++) {
      if (index == selected) {
        // Only the selected entry is shifted by the x bounce and drawn in style 2. Rows are 21
        // pixels apart from y 97, so entry 5 sits at 202.
        GameUtil.font.drawText(GameUtil.graphics, 15 + index, GameUtil.centerX + buttons
          .getValue(4), 
          97 + index * 21, 17, 2);
      }
      else {
        GameUtil.font.drawText(GameUtil.graphics, 15 + index, GameUtil.centerX, 97 + index * 21, 17, 0);
      }
    }
    // The highlight bar is hidden while a confirm box covers the list.
    if (mode == 0) {
      GameUtil.drawHighlight(GameUtil.centerX, 97 + selected * 21 + buttons
        .getValue(5), GameUtil.textWidth(15 + selected), GameUtil.font, true);
    }
  }
  
  private void paintConfirm(int mode) {
    String question = null;
    int xPos;
    int yPos;
    int width;
    int height;
    if (mode == 3) {
      question = TextRenderer.getString(147);
    } else if (mode == 4) {
      question = TextRenderer.getString(146);
    } else
      question = TextRenderer.getString(148);
    // On a 240x320 screen this gives a 180x140 box at (30,90), with the question at y 125 and the
    // yes/no control at y 195, three quarters of the way down.
    width = GameUtil.screenWidth - 60;
    height = GameUtil.screenHeight - 180;
    xPos = GameUtil.centerX - 25;
    yPos = 90 + height - height / 4;
    
    GameUtil.drawPanel(30, 90, width, height, 2);
    GameUtil.font.setTextColor(0);
    GameUtil.font.drawTextBox(GameUtil.graphics, question, GameUtil.centerX, 90 + height / 4, width - 5, height - 10, 17, false);
    GameUtil.drawChoice(xPos, yPos, 50, choice);
  }
}
