/**
 * Cheat menu run as a child screen: Screen.updateScreen feeds every pressed key to matchCheatCode
 * and opens this screen through startChild on a full match. handleInput moves between the main
 * list (mode 0) and four result views picked with keys 49 to 52, and each view applies its effect
 * to shared static game state. Setting switchMode to 2 asks the parent to close the menu;
 * Screen.tickScreen sees this and calls endChild. paint draws whichever view mode selects, over a
 * panel sized from the menu buttons' bounds.
 */
final class Settings extends Screen
{
    /**
     * Key codes that must arrive one per call to matchCheatCode, in this order, for the menu to
     * open.
     */
    static int[]   cheatCode      = { 42, 49, 57, 55, 51 };
    static int     cheatLength    = cheatCode.length;
    static int[]   inputBuffer    = new int[cheatLength];
    static int     inputCount     = 0;
    static int     levelChoice;
    static boolean levelInputActive;
    /**
     * While true, Screen.tickScreen refills GameScreen4.comboBonus to its maximum every tick; view
     * 1 toggles it.
     */
    static boolean invincible;
    Animator       menuButtons;
    String         levelText;
    /**
     * Entries are drawn at y 50 plus 50 per index. The first two are hidden from screen 12 on, the
     * same condition under which handleInput ignores keys 49 and 50.
     */
    String[]       menuItems = {
    "1. Invincibility (Press 1 key)"
        + "You will be Invincibility.",
    "2. Choosing Level (Press 2 key)"
        + "You can start directly to the level.",
    "3. Inceasing Necklaces (Press 3 key)"
        + "You can get 1000 necklaces.",
    "4. Open All Challenge (Press 4 key)"
        + "You can open all game and character in challenge mode.", };

    /** Matches keys against the cheat code sequence. */
    static boolean matchCheatCode(int key) {
        // Example: from an empty buffer, keys 42, 49, 57 and 55 each return false while the match
        // builds up, and 51 then returns true. A different key at any point returns false, and the
        // next key is compared with the first code entry.
        boolean matched = true;
        if (inputCount >= cheatLength) {
            inputCount = 0;
        }
        inputBuffer[inputCount++] = key;
        // Every stored key is checked again against the code entry at the same position, so one
        // mismatch drops the whole attempt.
        for (int idx = 0; idx < inputCount; idx++) {
            if (inputBuffer[idx] != cheatCode[idx]) {
                inputCount = 0;
                return false;
            }
        }
        // Only a complete sequence returns true; the buffer is then filled with -1 and the count
        // reset so the next attempt starts empty. A partial prefix returns false and keeps its
        // progress.
        if (inputCount == cheatLength) {
            for (int idx = 0; idx < cheatCode.length; idx++) {
                inputBuffer[idx] = -1;
            }
            inputCount = 0;
        } else {
            matched = false;
        }
        return matched;
    }

    /** Resets the level-input state. */
    static void resetLevelInput() {
        levelChoice = 0;
        levelInputActive = false;
    }

    /** Initialises the cheat-menu buttons and records the root flag. */
    public Settings(boolean isRoot) {
        // Screen.updateScreen reads root and clears keyDown on every frame for screens that are
        // not root; startChild always passes false.
        this.root = isRoot;
        GameUtil.resetInput();
        levelText = "";
        menuButtons = new Animator(5);
        menuButtons.start(0, GameUtil.centerX - 30, 13, 80, 90, 40);
        menuButtons.start(1, GameUtil.centerX + 30, 227, 80, 90, 40);
        menuButtons.start(2, GameUtil.centerY - 40, 20, 80, 90, 40);
        menuButtons.start(3, GameUtil.centerY + 40, 277, 80, 90, 40);
    }

    /** Ignores events sent to this screen. */
    final void handleEvent(int eventId) {
    }

    /** Switches the cheat menu to the given view mode. */
    final void setState(int newMode) {
        state = newMode;
    }

    /** Dispatches key input to the active cheat-menu view. */
    final void handleInput() {
        // In mode 0, keys 8 or -6 close the menu, 49 and 50 open views 1 and 2 only below screen
        // 12, and 51 and 52 always open views 3 and 4.
        switch (state) {
            case 0:
                switch (GameUtil.keyCode) {
                    case 8:
                    case -6:
                        switchMode = 2;
                        break;
                    case 49:
                        if (GameSave.currentScreen < 12) {
                            setState(1);
                        }
                        break;
                    case 50:
                        if (GameSave.currentScreen < 12) {
                            levelText = "";
                            setState(2);
                        }
                        break;
                    case 51:
                        setState(3);
                        break;
                    case 52:
                        setState(4);
                        break;
                }
                break;
            case 1:
                switch (GameUtil.keyCode) {
                    case 53:
                    case -5:
                        // Each confirmation with 53 or -5 flips the flag, so confirming this view
                        // a second time turns it off. Turning it off zeroes comboBonus rather than
                        // leaving the refilled maximum in place.
                        invincible = !invincible;
                        if (!invincible) {
                            GameScreen4.comboBonus = 0;
                        }
                        switchMode = 2;
                        break;
                    case 8:
                    case -6:
                        setState(0);
                        break;
                }
                break;
            // Every branch of this block returns, so control never falls through into case 3.
            case 2: {
                switch (GameUtil.keyCode) {
                    case -5:
                        // Confirming with nothing typed is ignored and the view stays open.
                        if (levelText.length() < 1) {
                            return;
                        }
                        // levelText only ever holds one or two digits. "0" or "00" parses to 0,
                        // which is raised to 1 before GameView.activeScreen.startAtLevel receives it.
                        levelChoice = Integer.parseInt(levelText);
                        if (levelChoice < 1) {
                            levelChoice = 1;
                        }
                        GameView.activeScreen.startAtLevel(levelChoice);
                        switchMode = 2;
                        return;
                    case -6:
                        setState(0);
                        return;
                    case 8:
                    // Keys 8 and 42 both delete the last typed digit and do nothing on empty text.
                    case 42:
                        if (levelText.length() != 0) {
                            levelText = levelText.substring(0, levelText.length() - 1);
                        }
                        return;
                    default:
                        // Input is capped at two digits; once two are typed, further digit keys
                        // are ignored.
                        if (levelText.length() > 1) {
                            return;
                        }
                        // Keys outside 48 to 57 map to null and are dropped.
                        String digit = digitForKey(GameUtil.keyCode);
                        if (digit != null) {
                            levelText += digit;
                        }
                        return;
                }
            }
            case 3:
                switch (GameUtil.keyCode) {
                    case 53:
                    case -5:
                        // Each confirmation adds 1000 to the shared score and closes the menu.
                        GameScreen4.score += 1000;
                        switchMode = 2;
                        break;
                    case 8:
                    case -6:
                        setState(0);
                        break;
                }
                break;
            case 4:
                switch (GameUtil.keyCode) {
                    case -5:
                    case 53:
                        GameSave.initUnlocks();
                        MenuScreen3.rebuildMenuItems();
                        switchMode = 2;
                        return;
                    case 8:
                    case -6:
                        setState(0);
                        break;
                }
                break;
        }
    }

    /** Refreshes the cheat-menu buttons. */
    final void update() {
        menuButtons.update();
    }

    /** Converts a digit key code into its string representation. */
    private static String digitForKey(int key) {
        // Key codes 48 to 57 give the digits 0 to 9; for example, 52 gives "4".
        if (key >= 48 && key <= 57) {
            return Integer.toString(key - 48);
        }
        return null;
    }

    /** Draws the active cheat-menu view (main list, info, or numeric entry). */
    final void paint() {
        // The panel's x and y come from bounds 0 and 2, and its width and height from the
        // differences of bounds 1 minus 0 and 3 minus 2.
        GameUtil.drawPanel(menuButtons.getValue(0), menuButtons.getValue(2), menuButtons.getValue(1) - menuButtons.getValue(0), menuButtons.getValue(3) - menuButtons.getValue(2), 2);
        GameUtil.titleText.drawText(GameUtil.graphics, "CHEAT VIEW", GameUtil.centerX, 13, 17);
        GameUtil.font.setTextColor(0);
        switch (this.state) {
            case 0: {
                int first = 0;
                // From screen 12 on, the list starts at item 2, which keeps its y of 150, so the
                // upper slots stay empty.
                if (GameSave.currentScreen >= 12) {
                    first = 2;
                }
                for (int idx = first; idx < this.menuItems.length; idx++) {
                    GameUtil.font.resetFont();
                    GameUtil.font.drawTextBox(GameUtil.graphics, this.menuItems[idx], GameUtil.centerX, 50 + idx * 50, 200, 200, 17, false);
                }
                GameUtil.font.drawText(GameUtil.graphics, "LeftSoft: Continue", 24, 255, 20, 2);
                break;
            }
            case 1:
                GameUtil.font.resetFont();
                GameUtil.font.drawTextBox(GameUtil.graphics, "1. Invincibility It is working now. Press OK key to continue game play.", GameUtil.centerX, 100, 200, 200, 17, false);
                GameUtil.font.drawText(GameUtil.graphics, "LeftSoft: Back", 24, 255, 20, 2);
                break;
            case 2:
                GameUtil.font.resetFont();
                GameUtil.font.drawTextBox(GameUtil.graphics, "2. Choosing Level Insert level number what you want. 20 Level Max", GameUtil.centerX, 50, 200, 200, 17, false);
                // A white box with a black outline spans x 100 to 150 and y 100 to 120. The typed
                // digits are drawn at x 148 and the Level label at x 153, at the box's right edge.
                GameUtil.graphics.setColor(16777215);
                GameUtil.graphics.fillRect(100, 100, 50, 20);
                GameUtil.graphics.setColor(0);
                GameUtil.graphics.drawRect(100, 100, 50, 20);
                GameUtil.font.drawText(GameUtil.graphics, this.levelText, 148, 104, 24, 2);
                GameUtil.font.drawText(GameUtil.graphics, "Level", 153, 104, 20, 2);
                GameUtil.font.setTextColor(0);
                GameUtil.font.resetFont();
                GameUtil.font.drawTextBox(GameUtil.graphics, "It is working now.Press Ok key to continue game play", GameUtil.centerX, 150, 200, 200, 17, false);
                GameUtil.font.drawText(GameUtil.graphics, "LeftSoft: Back", 24, 255, 20, 2);
                break;
            case 3:
                GameUtil.font.resetFont();
                GameUtil.font.drawTextBox(GameUtil.graphics, " Increasing Carrots You've got 1000 more Necklaces now. Press OK key to continue game play.", GameUtil.centerX, 50, 200, 200, 17, false);
                GameUtil.font.drawText(GameUtil.graphics, "LeftSoft: Back", 24, 255, 20, 2);
                break;
            case 4:
                GameUtil.font.resetFont();
                GameUtil.font.drawTextBox(GameUtil.graphics, "4. Open All Challenge You have opened all game and character in challenge mode. Press OK key to continue game play.", GameUtil.centerX, 50, 200, 200, 17, false);
                GameUtil.font.drawText(GameUtil.graphics, "LeftSoft: Back", 24, 255, 20, 2);
                break;
        }
    }
}
