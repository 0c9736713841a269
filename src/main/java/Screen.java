/**
 * Base for game screens, driven by three per-frame entry points: updateScreen for input,
 * tickScreen for logic and renderScreen for drawing. In switchMode 0 a screen runs itself; in 1
 * all three calls go to child, the Settings cheat menu opened by startChild. When the child sets
 * its switchMode to 2, tickScreen calls endChild to close it. Modes (state) 1000 and 1002 replace normal input
 * and painting with hooks, and the static blink counters and message are shared by every screen.
 */
public abstract class Screen extends GameUtil
{
  Screen       child;
  int          state;
  int          loadStep;
  int          switchMode;
    int          modeTimer;
    boolean      root;
    static boolean rendering;
  /**
   * blink2, blink3 and blink10 cycle through 0..1, 0..2 and 0..9, one step per tickScreen call in
   * switchMode 0.
   */
  static int      blink2;
  static int      blink3;
    static int      blink10;
  static String   message = "";
    static int      scrollDirection;

    /** Handles an event sent to this screen. */
    abstract void handleEvent(int event);

    /** Runs the screen's logic for the current mode, once per tick. */
    abstract void update();

    /** Dispatches input for the current mode. */
    abstract void handleInput();

    /** Paints screen-specific content. */
    abstract void paint();

    /** Switches to the given mode. */
    abstract void setState(int newState);

    /** Receives a number chosen on the cheat screen, such as a level. */
    void startAtLevel(int level) {
    }

    /** Tick hook for ordinary modes on early screens. */
    void onUpdate() {
    }

    /** Tick hook for mode 1000. */
    void tickReady() {
    }

    void onHide() {
    }

    /** Paint hook for mode 1002. */
    void paintResult() {
    }

    void onTick() {
    }

    /** Tick hook while the overlay is shown. */
    void tickOverlay() {
    }

    /** Tick hook for mode 1002. */
    void tickResult() {
    }

    /** Paint hook for mode 1000. */
    void paintReady() {
    }

    /** Called when key 8 is handled on early screens. */
    void openPauseMenu() {
    }

    void onReset() {
    }

    void onSuspend() {
    }

    /** Called by GameView.switchScreen and LoadingScreen once a minigame screen has been created. */
    void createPanel() {
    }

    /** Called by GameView when a minigame screen is left. */
    void onExit() {
    }

    /** Draws an optional overlay on top of the active content. */
  void drawOverlay() {
    }

    /** Opens the child screen (cheat menu) and enters its handling state. */
    final void startChild() {
        this.switchMode = 1;
        this.child = new Settings(false);
    }

    /** Routes per-frame input handling based on the current state, and clears the message when '*' is pressed. */
    final void updateScreen() {
        switch (this.switchMode) {
            case 0:
                if (!root) keyDown = false;
                // Every key goes to the cheat matcher except on screen 16. After a match, the rest
                // of this frame's handling still runs on this screen before the child takes over.
                if (GameSave.currentScreen != 16 && Settings.matchCheatCode(keyCode)) {
                    startChild();
                }
                if (GameSave.currentScreen < 12&& state != 1007) {
                    // Touched soft keys are rewritten as key codes -5 and 8 before the switch
                    // below and handleInput, so touch and key input follow the same path.
                    if (keyAction() == 2) {
                        keyCode = -5;
                    } else if (keyAction() == 1) {
                        keyCode = 8;
                    }
                    switch (keyCode) {
                        case 8:
                            keyDown = false;
                            openPauseMenu();
                            break;
                        default:
                    }
                }
                switch (this.state) {
                    case 1000:
                        keyDown = false;
                        break;
                    case 1002:
                        keyDown = false;
                        break;
                    default:
                        handleInput();
                }
                break;
            case 1:
                child.updateScreen();
                break;
        }
      if (keyCode == 42) message = "";
    }


    final void tickScreen() {
        // While invincible is set, comboBonus is refilled to its maximum every tick, whatever
        // the state.
        if (Settings.invincible) {
            GameScreen4.comboBonus = GameScreen4.maxComboValue;
        }
        switch (switchMode) {
            case 0:
                blink2++; if (blink2 == 2) blink2 = 0;
                blink3++; if (blink3 == 3) blink3 = 0;
                blink10++; if (blink10 == 10) blink10 = 0;
                switch (state) {
                    case 1000:
                        // overlayVisible is cleared before tickReady, so tickOverlay below runs on this
                        // tick only if tickReady sets it again.
                        overlayVisible = false;
                        this.tickReady();
                        break;
                    case 1002:
                        tickResult();
                        break;
                    default:
                        if (GameSave.currentScreen < 12 && state != 1007) {
                            this.onUpdate();
                        }
                        update();
                        break;
                }
                if (overlayVisible) tickOverlay();
                break;
            case 1:
                child.tickScreen();
                // Closing is checked after the child's own tick, so a child that sets state 2 is
                // removed in that same tick.
                switch (child.switchMode) {
                    case 2:
                        endChild();
                        break;
                }
                break;
        }
    }

    final void renderScreen() {
        graphics.setClip(0, 0, 240, 320);
        switch (state) {
            case 1000:
                // paint runs with mode 1001 and rendering true so it can tell this pass apart;
                // mode is restored before paintReady.
                state = 1001;rendering = true;
                paint();rendering = false;state = 1000;
                paintReady();
                break;
            case 1002:
                // Nothing is painted while a child exists and the GameScreen4 frameCount is 0.
                if (child != null && ((GameScreen4) GameView.activeScreen).frameCount == 0) {
                    break;
                }
                // During this paint the screen's mode reads 1008, the value Rope.render tests for.
                state = 1008;paint();state = 1002;this.paintResult();
                break;
            default:
                paint();
                break;
        }
        if (overlayVisible) {
            drawOverlay();
        }
        switch (switchMode) {
            // The child is drawn after the screen and its overlay, so the cheat menu appears on
            // top.
            case 1: child.renderScreen(); break;
        }
        if (GameSave.currentScreen < 12 && state!=1007 && !LoadingScreen.loading) {
            GameUtil.drawSoftKeys();
        }
        if (message != null) {
            graphics.setColor(0xDD0000);
            String s = message;
            int line = 0;
            int pos = -1;
            // For example, "A|B" draws "A" at y 0 and "B" at y 15; the text after the last '|'
            // goes on the final line.
            while ((pos = s.indexOf('|')) > -1) {
                graphics.drawString(s.substring(0, pos), 0, line * 15, 0);
                s = s.substring(pos + 1);
                line++;
            }
            graphics.drawString(s, 0, line * 15, 0);
        }
    }

    final void endChild() {
        // The child receives event -1 before it is dropped; Settings ignores it.
        child.handleEvent(-1);child = null;
        switchMode = 0;
    }

}
