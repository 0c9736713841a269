final class MainMenuScreen extends Screen
{
  static int state;
  static int selected;
  static Animator buttons;
  GameScreen4 gameState;
  static long startTime;
  
  public MainMenuScreen(boolean resumed) {
    this.resumed = resumed;
    initStatics();
    selected = 0;
    GameUtil.musicOn = false;
    GameUtil.soundOn = true;
    buttons = new Animator(6);
    
    buttons.setButton(0, GameUtil.boxX, 50, 80, 90, 30);
    buttons.setButton(1, GameUtil.boxX, 190, 80, 90, 30);
    buttons.setButton(2, GameUtil.boxY, 71, 80, 90, 30);
    buttons.setButton(3, GameUtil.boxY, 230, 80, 90, 30);
    gameState = ((GameScreen4)GameView.activeScreen);
    GameUtil.setLayout(2, 3);
    setMode(0);
    startTime = System.currentTimeMillis() - GameScreen4.lastTickTime;
  }
  
  private static void initStatics() {
    GameUtil.initCore();
  }
  
  final void onResize(int oldSize) {}
  
  final void setMode(int newMode) {
    mode = newMode;
    state = 1;
    switch (mode)
    {
    case 0: 
      return;
    case 1: 
      startMode8();
      return;
    case 2: 
      startMode16();
      return;
    case 3: 
      return;
    case 4: 
      return;
    case 5: 
      return;
    }
  }
  
  private void goToMain()
  {
    nextMode = 2;
    GameUtil.setLayout(1, 4);
    if ((GameView.activeScreen.mode != 1000) && 
      (GameView.activeScreen.mode != 1009) && 
      (GameView.activeScreen.mode != 1008) && 
      (GameView.activeScreen.mode != 1002)) {
      GameUtil.changeScreen(GameSave.nextScreen);
    }
  }
  
  private void startMode16() {
    nextMode = 1;
    subScreen = new MenuScreen4(false, 1, this);
    subScreen.setMode(16);
  }
  
  private void startMode8() {
    nextMode = 1;
    subScreen = new MenuScreen4(false, 1, this);
    subScreen.setMode(8);
  }
  
  final void onUpdate() {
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
      updateGameInput();
      return;
    }
  }
  
  private void updateMenuInput()
  {
    if (GameUtil.pointerState() == 2) {
      GameUtil.keyCode = -5;
    }
    else if (GameUtil.pointerState() == 1) {
      GameUtil.keyCode = 8;
    }
    switch (GameUtil.keyCode)
    {
    case -1: 
    case 50: 
      selected = GameUtil.wrapUp(selected, 6);
      buttons.setButton(4, 10, 0, 60, 60, 70);
      buttons.setButton(5, 10, 0, 60, 60, 70);
      GameUtil.playSound(686, false);
      return;
    case -2: 
    case 56: 
      selected = GameUtil.wrapDown(selected, 6);
      buttons.setButton(4, -10, 0, 60, 60, 70);
      buttons.setButton(5, -10, 0, 60, 60, 70);
      GameUtil.playSound(686, false);
      return;
    case 8: 
      GameUtil.playSound(684, false);
      goToMain();
      return;
    
    case -5: 
    case 53: 
      GameUtil.playSound(685, false);
      switch (selected) {
      case 0: 
        goToMain();
        return;
      case 1: 
        setMode(1);
        return;
      case 2: 
        setMode(2);
        return;
      case 3: 
        setMode(4);
        return;
      case 4: 
        setMode(3);
        return;
      case 5: 
        setMode(5);
        return;
      }
      return;
    }
  }
  
  final void onHide() {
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
  
  private void updateGameInput()
  {
    if (GameUtil.pointerState() == 2) {
      GameUtil.keyCode = -5;
    }
    else if (GameUtil.pointerState() == 1) {
      GameUtil.keyCode = 8;
    }
    switch (GameUtil.keyCode)
    {
    case -3: 
    case 52: 
      GameUtil.playSound(686, false);
      state = GameUtil.wrapUp(state, 2);
      return;
    case -4: 
    case 54: 
      GameUtil.playSound(686, false);
      state = GameUtil.wrapDown(state, 2);
      return;
    
    case -5: 
    case 53: 
      switch (mode) {
      case 3: 
        if (state == 0) {
          MenuScreen3.menuPhase = 1;
          GameUtil.resetInput();
          GameView.switchScreen(12, true);
        }
        else {
          setMode(0);
        }
        return;
      case 4: 
        if (state == 0) {
          GameUtil.resetInput();
          if (GameSave.gameInfoIndex == 1) {
            GameView.switchScreen(14, true);
          }
          else
            GameView.switchScreen(18, true);
        }
        else {
          setMode(0);
        }
        return;
      case 5: 
        if (state == 0) {
          GameUtil.resetInput();
          GameView.exitApp();
        }
        else {
          setMode(0);
        }
        return;
      }
      return;
    case 8: 
      GameUtil.playSound(684, false);
      setMode(0);
      return;
    }
  }
  
  final void paintScreen() {
    switch (mode) {
    case 0: 
      paintMenu();
      break;
    case 1: 
      GameUtil.drawPanel(20, 85, 200, 125, 2);
      GameUtil.indexedRenderer.drawIndexedText(GameUtil.canvas, 149, GameUtil.boxX, 73, 17);
      break;
    case 2: 
      GameUtil.drawPanel(0, 20, 240, 265, 0);
      GameUtil.indexedRenderer.drawIndexedText(GameUtil.canvas, 150, GameUtil.boxX, 12, 17);
      break;
    case 3: 
      paintMenu();
      paintTitle(3);
      break;
    case 4: 
      paintMenu();
      paintTitle(4);
      break;
    case 5: 
      paintMenu();
      paintTitle(5);
      break;
    }
  }
  
  private void paintMenu()
  {
    GameUtil.drawPanel(buttons.getValue(0), buttons
      .getValue(2), buttons
      .getValue(1) - buttons.getValue(0), buttons
      .getValue(3) - buttons.getValue(2), 2);
    GameUtil.indexedRenderer.drawIndexedText(GameUtil.canvas, 21, GameUtil.boxX, buttons
      .getValue(2) - 11, 17);
    for (int index = 0; index < 6; index++) {
      if (index == selected) {
        GameUtil.textRenderer.drawStringAt(GameUtil.canvas, 15 + index, GameUtil.boxX + buttons
          .getValue(4), 
          97 + index * 21, 17, 2);
      }
      else {
        GameUtil.textRenderer.drawStringAt(GameUtil.canvas, 15 + index, GameUtil.boxX, 97 + index * 21, 17, 0);
      }
    }
    if (mode == 0) {
      GameUtil.drawCursor(GameUtil.boxX, 97 + selected * 21 + buttons
        .getValue(5), GameUtil.getItemWidth(15 + selected), GameUtil.textRenderer, true);
    }
  }
  
  private void paintTitle(int mode) {
    String labels = null;
    int xPos;
    int yPos;
    int width;
    int height;
    if (mode == 3) {
      labels = TextRenderer.getString(147);
    } else if (mode == 4) {
      labels = TextRenderer.getString(146);
    } else
      labels = TextRenderer.getString(148);
    width = GameUtil.screenWidth - 60;
    height = GameUtil.screenHeight - 180;
    xPos = GameUtil.boxX - 25;
    yPos = 90 + height - height / 4;
    
    GameUtil.drawPanel(30, 90, width, height, 2);
    GameUtil.textRenderer.setTextColor(0);
    GameUtil.textRenderer.drawTextWidth(GameUtil.canvas, labels, GameUtil.boxX, 90 + height / 4, width - 5, height - 10, 17, false);
    GameUtil.drawLabel(xPos, yPos, 50, state);
  }
}
