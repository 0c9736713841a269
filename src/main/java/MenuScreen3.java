/*
 * Runs the main menu flow as a state machine: a splash that loads sprites over several ticks, a
 * sound on/off prompt, a staged loading state (1007), the scrolling main menu, an exit prompt,
 * multi-tap name entry and a coin reward page. setState prepares each state and resets modeTimer,
 * handleInput routes the current key, update advances timers and loading, and paint draws the
 * current state. Several states hand input, update and paint to a MenuScreen4 that is created on
 * first need and then reused. The static fields (menuPhase, the item lists, the typed name) belong
 * to the class, so they carry over from one MenuScreen3 to the next.
 */
import javax.microedition.lcdui.Image;

final class MenuScreen3 extends Screen {
	/**
	 * Menu id that is dropped from the list on non-touch devices; on touch devices
	 * rebuildMenuItems sets it to 10, 11 or 12 by device type. Choosing it enters state 7, and
	 * drawItemList draws an arrow image beside it.
	 */
	static int hiddenItem = 10;
	/**
	 * Each value is both the action code handleMenuKey switches on and the string id titleText
	 * draws for that row; slot 3 holds hiddenItem.
	 */
	static int[] menuItems = new int[] { 5, 4, 13, hiddenItem, 6, 7, 8, 9 };
	/**
	 * Starts as the same array as menuItems; rebuildMenuItems replaces it with a filtered copy
	 * when entries must be dropped.
	 */
	static int[] visibleItems = menuItems;
	/**
	 * Bound used to wrap the cursor and to limit scrolling in drawItemList.
	 */
	public static int visibleCount = visibleItems.length;
	MenuScreen4 subMenu;
	/**
	 * When true, entering state 5 through setState skips its entry sound once and clears the flag.
	 */
	boolean skipNext = false;
	FrameDrawer backdrop;
	FrameDrawer headerSprite;
	FrameDrawer keypadSprite;
	FrameDrawer footerSprite;
	/**
	 * Loaded on first use and then kept, so whichever arrow file is loaded first is the one drawn
	 * from then on.
	 */
	Image arrowImage = null;
	/**
	 * Offsets from the hidden item's row position for the up arrow (arrowOffset*) and the right
	 * arrow (arrowRight*).
	 */
	static int arrowOffsetX = 66;
	static int arrowOffsetY = -25;
	static int arrowRightDx = 82;
	static int arrowRightDy = -3;
	Animator menuList;
	/**
	 * 0 or 1 choice on the sound prompt; 1 turns sound off, and loadSprites(3) sets it to 1 each
	 * time state 3 is entered.
	 */
	static int menuSelection;
	int listY = 0;
	int selectedRow;
	int thirdIconX;
	int firstIconX;
	int iconSpacing;
	/**
	 * 1 while a sub-screen is open, in which case handleMenuKey ignores keys; 2 on the main menu.
	 */
	static int layoutMode;
	int tickCount;
	/**
	 * Position and size of the two-choice widget, reset by states 3 and 11.
	 */
	static int titleX = GameUtil.centerX;
	static int titleY = 96;
	static int titleWidth = 40;
	static int titleGap = 25;
	/**
	 * Panel rectangle handed to drawBackground and drawPanel by the sub-screen and name states.
	 */
	int panelY = 0;
	int panelHeight = 0;
	/**
	 * Index of the item shown in the top row of the four-row menu window.
	 */
	int scrollOffset = 0;
	/**
	 * typedName is the committed name; editBuffer is typedName plus any letter still cycling under
	 * multi-tap, and editBuffer is what gets drawn and saved.
	 */
	static String typedName = "";
	static String editBuffer = "";
	/**
	 * Row (0-9) of keypadLetters for the last digit pressed, or -1 when no letter is pending.
	 */
	static int lastKey;
	static int keyPressCount;
	/**
	 * Ticks left before the pending letter is committed; set to 15 on each letter and counted down
	 * in update.
	 */
	static int typingCooldown;
	// Multi-tap letters for the number keys 0-9
	static char[][] keypadLetters = new char[][] { { ' ' }, { '.', ',', '-' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' },
			{ 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' } };
	/**
	 * Picks the entry state in applyPhase; handleMenuKey sets it to 3 before name entry, and
	 * phases 3 and 4 pick where name entry returns to.
	 */
	static int menuPhase = 0;
	/**
	 * Code handed to DisplayHelper.isCompleted on the next update, then cleared to 0.
	 */
	int pendingKey;
	/**
	 * Set at the end of state 22 so the next update in state 1007 skips the staged load and opens
	 * the menu at once.
	 */
	public static boolean reloadPending;
	/**
	 * Tick counter for states 0 and 1; state 0 starts it at -40 so that loading begins only after
	 * 44 ticks.
	 */
	static int loadProgress;
	/**
	 * Frame index of keypad track 3 while it is on its last frame, otherwise -1; passed as the
	 * colour argument when drawing the selected row.
	 */
	public static int highlightColor = 0;

	/**
	 * Drops any pending letter: editBuffer goes back to typedName and the next digit starts a new
	 * letter.
	 */
	private static void resetTyping() {
		typingCooldown = 0;
		lastKey = -1;
		keyPressCount = 0;
		editBuffer = typedName;
	}

	/**
	 * Keeps the pending letter by copying editBuffer into typedName.
	 */
	private static void commitTyping() {
		typedName = editBuffer;
		resetTyping();
	}

	/**
	 * Replaces the pending letter instead of adding to editBuffer, so pressing one key again
	 * cycles in place. Example: typedName "" and key 2 gives "A"; key 2 again before the cooldown
	 * ends gives "B", not "AB". Nothing is added once typedName has 8 characters.
	 */
	private static void appendChar(char c) {
		if (typedName.length() < 8) {
			typingCooldown = 15;
			editBuffer = new StringBuffer().append(typedName).append(c).toString();
		}
	}

	/**
	 * Once the list is rebuilt, the saved cursor may point past a shorter list, so it is set back
	 * to 0 when out of range.
	 */
	public MenuScreen3(boolean root) {
		super.root = root;
		GameUtil.setMenuMode(true);
		applyPhase();
		if (GameSave.menuCursor < 0 || GameSave.menuCursor >= visibleCount) {
			GameSave.menuCursor = 0;
		}
	}

	private void applyPhase() {
		// Runs first so that visibleCount is correct before any state set below reads it.
		rebuildMenuItems();
		switch (menuPhase) {
		case 0:
			setState(0);
			return;
		case 1:
			// Phase 1 passes sceneFlag on to skipNext and clears it, so the menu opens without its
			// entry sound after that scene.
			if (GameUtil.sceneFlag) {
				GameUtil.sceneFlag = false;
				skipNext = true;
			} else {
				skipNext = false;
			}
			setState(1007);
			return;
		case 2:
			setState(1007);
			GameSave.menuCursor = 0;
			GameUtil.keyCode = -5;
			handleInput();
			GameSave.optionCursor = 0;
			return;
		case 3:
		// Phases 3 and 4 both open name entry; they differ only in where confirm or back leads
		// (state 8 for phase 4).
		case 4:
			setState(20);
			return;
		case 5:
			setState(21);
			break;
		case 6:
			setState(1007);
			GameSave.menuCursor = 0;
			GameUtil.keyCode = -5;
			handleInput();
			GameSave.optionCursor = 0;
			GameUtil.keyCode = -5;
			handleInput();
			return;
		}

	}

	/**
	 * Builds visibleItems in two passes. Non-touch devices drop hiddenItem (the new array is one
	 * shorter, one match assumed), and touch devices keep every entry. Item 4 is then dropped
	 * while isChallengeHidden holds. Example: non-touch with item 4 hidden turns
	 * {5,4,13,10,6,7,8,9} into {5,13,6,7,8,9}, so visibleCount is 6.
	 */
	public static void rebuildMenuItems() {
		int[] list;
		if (!DisplayHelper.isTouchDevice()) {
			list = new int[menuItems.length - 1];
			int idx = 0;
			for (int src = 0; src < menuItems.length; src++) {
				if (menuItems[src] != hiddenItem) {
					list[idx] = menuItems[src];
					idx++;
				}
			}
		} else {
			// Device type 2 or 1 writes its id into both hiddenItem and slot 3, so the drop and
			// arrow checks stay in step with the list.
			if (DisplayHelper.getDeviceType() == 2) {
				hiddenItem = 11;
				menuItems[3] = 11;
			} else if (DisplayHelper.getDeviceType() == 1) {
				hiddenItem = 12;
				menuItems[3] = 12;
			} else {
				hiddenItem = 10;
			}
			list = menuItems;
		}
		if (isChallengeHidden()) {
			visibleItems = new int[list.length - 1];
			int idx = 0;
			for (int src = 0; src < list.length; src++) {
				if (list[src] != 4) {
					visibleItems[idx] = list[src];
					idx++;
				}
			}
		} else {
			visibleItems = list;
		}
		visibleCount = visibleItems.length;
	}

	private static boolean isChallengeHidden() {
		// Item 4 stays hidden while the saved value at maxLevelSlot is 0 and GameSave does not
		// report everything unlocked.
		if (GameSave.getGameValue(GameConstants.maxLevelSlot) == 0 && !GameSave.isAllUnlocked()) {
			return true;
		}
		return false;
	}

	/**
	 * Code -1 releases the backdrop, keypad sprite, animator and sub-screen; code 0 releases only
	 * the splash backdrop, and the other listed codes do nothing.
	 */
	final void handleEvent(int code) {
		switch (code) {
		case -1:
			menuList = null;
			if (backdrop != null) {
				backdrop.dispose();
				backdrop = null;
			}
			if (keypadSprite != null) {
				keypadSprite.dispose();
				keypadSprite = null;
			}
			subMenu = null;
			return;
		case 0:
			if (backdrop != null) {
				backdrop.dispose();
				backdrop = null;
				return;
			}
			return;
		case 3:
			return;
		case 4:
			return;
		case 5:
			return;
		}

	}

	/**
	 * Code 5 makes sure the footer, keypad and arrow sprites exist when state 22 jumps straight to
	 * the menu and skips the staged load of state 1007.
	 */
	private void loadSprites(int code) {
		switch (code) {
		case 0:
			backdrop = new FrameDrawer(GameUtil.loadSprite(70, true));
			backdrop.setCell(0, false);
			return;
		case 1:
			return;
		case 3:
			menuSelection = 1;
			return;
		case 4:
			return;
		case 5:
			headerSprite = null;
			if (footerSprite == null) {
				footerSprite = new FrameDrawer(GameUtil.loadSprite(72, true));
			}
			if (keypadSprite == null) {
				keypadSprite = new FrameDrawer(GameUtil.loadSprite(56, true));
				// The same four setCell calls run each time the menu cursor moves, so the
				// highlight starts from this setup.
				keypadSprite.setCell(1, false);
				keypadSprite.setCell(2, false);
				keypadSprite.setCell(3, true);
				keypadSprite.setCell(4, true);
				GameUtil.reloadAssets();
				GameUtil.reloadAssets();
			}
			if (GameUtil.arrowSprites == null) {
				GameUtil.arrowSprites = new FrameDrawer(GameUtil.loadSprite(57, true));
			}
			GameUtil.reloadAssets();
			GameUtil.reloadAssets();
			return;
		}

	}

	/**
	 * Each state change resets modeTimer, which the timed fades and blinks in paint count from.
	 */
	final void setState(int state) {
		this.state = state;
		modeTimer = 0;
		switch (this.state) {
		case 0:
			loadSprites(0);
			// The loading bar stays hidden while this is negative, so the splash shows alone for
			// 40 ticks first.
			loadProgress = -40;
			return;
		case 1:
			loadProgress = 0;
			return;
		case 3:
			titleWidth = 60;
			titleGap = 30;
			titleX = GameUtil.centerX - 40;
			titleY = GameUtil.centerY - 20;
			loadSprites(3);
			GameUtil.setSoftKeys(4, 3);
			return;
		case 4:
			GameSave.loadPlayerName();
			loadSprites(4);
			// Works out to 35, the value handed to the animator as track 0's start.
			listY = GameUtil.screenHeight + 35 - GameUtil.screenHeight;
			menuList = new Animator(1);
			menuList.start(0, 35, listY, 20, 90, 60);
			GameUtil.setSoftKeys(4, 4);
			GameUtil.loadSounds(new int[] { 686, 685, 684 });
			GameUtil.playSound(710, false);
			return;
		case 5:
			// The new animator must exist before setLayout(2), which starts tracks 0-2 on it.
			menuList = new Animator(5);
			setLayout(2);
			if (subMenu == null) {
				subMenu = new MenuScreen4(false, 0, this);
			}
			if (skipNext == false) {
				GameUtil.playSound(710, false);
			} else {
				skipNext = false;
			}
			GameUtil.setSoftKeys(4, 3);
			scrollOffset = 0;
			return;
		case 7:
			// Caches are released before DisplayHelper shows its message; update leaves state 7
			// once DisplayHelper reports completion.
			GameUtil.setSoftKeys(2, 3);
			skipNext = false;
			GameUtil.releaseCaches();
			DisplayHelper.showMessage(GameUtil.getText(41), 0);
			return;
		case 8:
		// These states, like 9 and 16-19 below, pass their own state id to the sub-screen, which
		// then handles input, update and much of the drawing.
		case 12:
		case 13:
			if (subMenu == null) {
				subMenu = new MenuScreen4(false, 0, this);
			}
			skipNext = true;
			panelY = 60;
			panelHeight = 200;
			subMenu.setState(this.state);
			GameUtil.setSoftKeys(2, 3);
			return;
		case 11:
			panelY = 70;
			panelHeight = 200;
			titleWidth = 70;
			titleGap = 95;
			titleX = GameUtil.centerX;
			titleY = GameUtil.centerY - 40;
			// Option 1 is highlighted first on the exit prompt, and only option 0 exits, so
			// confirming at once returns to the menu.
			GameSave.optionCursor = 1;
			GameUtil.bodyText.resetFont();
			GameUtil.setSoftKeys(2, 3);
			skipNext = true;
			return;
		case 9:
		case 16:
		case 17:
		case 18:
		case 19:
			panelY = 20;
			panelHeight = 265;
			if (subMenu == null) {
				subMenu = new MenuScreen4(false, 0, this);
			}
			skipNext = true;
			subMenu.panelY = 20;
			subMenu.panelHeight = 265;
			subMenu.setState(this.state);
			return;
		case 20:
			panelY = 60;
			panelHeight = GameUtil.screenHeight - 120;
			// The saved name, trimmed, becomes the starting text; resetTyping copies it into
			// editBuffer.
			typedName = GameSave.playerName != null ? GameSave.playerName.trim() : "";
			resetTyping();
			GameSave.optionCursor = 0;
			GameUtil.setSoftKeys(2, 3);
			skipNext = true;
			return;
		case 21:
			GameUtil.setSoftKeys(4, 3);
			GameUtil.bodyText.resetFont();
			return;
		}

	}

	final void handleInput() {

		// The label lets inner switches leave the whole state switch with break l1.
		l1: switch (state) {
		case 0:
			return;
		case 3:
			// keyAction 2 is treated as the numeric 5 key (code 53) and keyAction 1 as code 8, the
			// back path; the same mapping recurs in several states.
			if (GameUtil.keyAction() == 2) {
				GameUtil.keyCode = 53;
			}
			switch (GameUtil.keyCode) {
			case -5:
			case 53:
				if (menuSelection == 1) {
					GameUtil.setSoundOn(false);
				} else {
					GameUtil.setSoundOn(true);
				}
				setState(4);
				return;
			case -4:
			case 54:
				// Codes -4/54 and -3/52 wrap the choice forwards and backwards over two entries.
				menuSelection = GameUtil.wrapNext(menuSelection, 2);
				return;
			case -3:
			case 52:
				menuSelection = GameUtil.wrapPrev(menuSelection, 2);
				return;
			}
			return;
		case 4:
			switch (GameUtil.keyCode) {
			case -5:
			case 53:
				setState(22);
				return;
			}
			return;
		case 5:
			handleMenuKey();
			return;
		case 7:
			if (GameUtil.keyAction() == 2) {
				GameUtil.keyCode = -5;
			} else if (GameUtil.keyAction() == 1) {
				GameUtil.keyCode = 8;
			}
			// Each recognised key picks a code for DisplayHelper; code 8 leaves the inner switch
			// and gets 26, while any other key leaves pendingKey unchanged.
			switch (GameUtil.keyCode) {
			case -5:
			case 53:
				pendingKey = 25;
				break l1;
			case -4:
			case 54:
				pendingKey = 24;
				break l1;
			case -3:
			case 52:
				pendingKey = 23;
				break l1;
			case -2:
			case 56:
				pendingKey = 32;
				break l1;
			case -1:
			case 50:
				pendingKey = 21;
				break l1;
			case 8:
				break;
			default:
				break l1;
			}
			pendingKey = 26;
			return;
		case 8:
		case 12:
		case 13:
			subMenu.handleInput();
			return;
		case 9:
		case 16:
		case 17:
		case 18:
		case 19:
			subMenu.handleInput();
			return;
		case 11:
			if (GameUtil.keyAction() == 2) {
				GameUtil.keyCode = 53;
			} else if (GameUtil.keyAction() == 1) {
				GameUtil.keyCode = 8;
			}
			switch (GameUtil.keyCode) {
			case -5:
			case 53:
				// Confirm on option 0 exits the app; otherwise setLayout(2) restores the menu
				// layout and state 5 is set directly, so setState's entry work (new animator,
				// entry sound) does not run.
				if (state == 11) {
					if (GameSave.optionCursor == 0) {
						GameView.exitApp();
						break l1;
					}
					setLayout(2);
					state = 5;
					GameUtil.setSoftKeys(4, 3);
					GameUtil.playSound(684, false);
				}
				return;
			case -4:
			case 54:
				GameUtil.playSound(686, false);
				GameSave.optionCursor = GameUtil.wrapNext(GameSave.optionCursor,
						2);
				return;
			case -3:
			case 52:
				GameUtil.playSound(686, false);
				GameSave.optionCursor = GameUtil.wrapPrev(GameSave.optionCursor,
						2);
				return;
			case 8:
				GameUtil.playSound(684, false);
				if (state == 11) {
					setLayout(2);
					state = 5;
					GameUtil.setSoftKeys(4, 3);
					break l1;
				}
				return;
			}
			return;
		case 20:
			// On the name screen optionCursor 0 is the text field and 1 is the confirm line; on
			// the confirm line the 5, 2 and 8 keys become confirm and the two move codes.
			if (GameUtil.keyAction() == 2) {
				GameUtil.keyCode = -5;
			} else if (GameUtil.keyAction() == 1) {
				GameUtil.keyCode = 8;
			}
			if (GameUtil.keyCode == 53 && GameSave.optionCursor == 1) {
				GameUtil.keyCode = -5;
			}
			int index = -1;
			if (GameSave.optionCursor == 0) {
				switch (GameUtil.keyCode) {
				// Digit keys 0-9 (MIDP codes 48-57) pick the matching row of keypadLetters.
				case 48:
					index = 0;
					break;
				case 49:
					index = 1;
					break;
				case 50:
					index = 2;
					break;
				case 51:
					index = 3;
					break;
				case 52:
					index = 4;
					break;
				case 53:
					index = 5;
					break;
				case 54:
					index = 6;
					break;
				case 55:
					index = 7;
					break;
				case 56:
					index = 8;
					break;
				case 57:
					index = 9;
					break;
				case -3:
				// Delete removes a committed character only when no letter is pending (cooldown
				// 0); either way resetTyping throws the pending letter away.
				case 42:
					if (typedName.length() > 0 && typingCooldown == 0) {
						typedName = typedName.substring(0, typedName.length() - 1);
					}
					resetTyping();
					break;
				}
			} else {
				switch (GameUtil.keyCode) {
				case 50:
					GameUtil.keyCode = -1;
					break;
				case 56:
					GameUtil.keyCode = -2;
					break;
				case 53:
					GameUtil.keyCode = -5;
					break;
				}
			}
			switch (GameUtil.keyCode) {
			case -5:
				// A blank name is refused. Saving stores editBuffer, so a letter still cycling is
				// kept, and sets game value 2, which handleMenuKey checks to skip name entry
				// later.
				if (editBuffer.trim().length() > 0) {
					GameUtil.playSound(685, false);
					GameSave.setGameValue(2, 1);
					GameSave.setPlayerName(editBuffer);
					if (menuPhase == 4) {
						setState(8);
					} else {
						GameView.switchScreen(14, false);
					}
				}
				break;
			case -1:
			case -2:
				GameUtil.playSound(686, false);
				// Focus moves only once the name is non-blank, and the pending letter is committed
				// on the way.
				if (editBuffer.trim().length() > 0) {
					GameSave.optionCursor = GameUtil.wrapNext(GameSave.optionCursor,
							2);
					commitTyping();
				}
				break;
			case 8:
				GameUtil.playSound(684, false);
				typedName = "";
				resetTyping();
				if (menuPhase == 4) {
					setState(8);
				} else {
					setState(1007);
				}
				break;
			}
			if (index >= 0) {
				if (index == lastKey) {
					// Cycles through the key's letters modulo the row length; key 7 (row 7) goes
					// P, Q, R, S and back to P.
					keyPressCount = ((keyPressCount + 1) % keypadLetters[lastKey].length);
				} else {
					// A different key first commits the letter pending from the previous key.
					commitTyping();
					keyPressCount = 0;
				}
				lastKey = index;
				char c = keypadLetters[lastKey][keyPressCount];
				appendChar(c);
			
			}
			break;
		case 21:
			if (GameUtil.keyAction() == 2) {
				GameUtil.keyCode = -5;
			}
			switch (GameUtil.keyCode) {
			case -5:
			case 53:
				GameUtil.playSound(685, false);
				// Marks the reward as taken and adds the 150 coins that the state 21 text names.
				GameSave.setGameValue(1, 1);
				GameSave.addCoins(150);
				GameView.switchScreen(14, true);
				break;
			}
			return;
		}

	}

	private void handleMenuKey() {
		if (GameUtil.keyAction() == 2) {
			GameUtil.keyCode = 53;
		} else if (GameUtil.keyAction() == 1) {
			GameUtil.keyCode = 8;
		}
		// Keys are ignored while layoutMode is 1, that is while a sub-screen opened from the menu
		// is showing.
		if (layoutMode != 1) {
			switch (GameUtil.keyCode) {
			case -5:
			case 53:
				GameUtil.playSound(685, false);
				switch (visibleItems[GameSave.menuCursor]) {
				case 4:
					SoundPlayer.stopMusic();
					GameSave.gameMode = 1;
					GameSave.rewardCount = 0;
					System.out.println("GameSave.gameMode: " + GameSave.gameMode);
					// Game value 2 is 0 until a name has been saved, so the first choice of item 4
					// goes through name entry (phase 3) before screen 14.
					if (GameSave.getGameValue(2) == 0) {
						menuPhase = 3;
						setState(20);
					} else {
						GameView.switchScreen(14, false);
					}
					break;
				case 5:
					SoundPlayer.stopMusic();
					GameView.switchScreen(18, false);
					break;
				case 6:
					setLayout(1);
					setState(8);
					break;
				case 7:
					setLayout(1);
					GameSave.optionCursor = 0;
					setState(16);
					break;
				case 8:
					setLayout(1);
					GameSave.optionCursor = 0;
					setState(18);
					break;
				case 9:
					setLayout(1);
					setState(11);
					break;
				case 13:
					GameUtil.sceneFlag = true;
					GameView.switchScreen(17, false);
					break;
				}
				// Checked apart from the switch because hiddenItem's value changes with device
				// type.
				if (visibleItems[GameSave.menuCursor] == hiddenItem) {
					setState(7);
				}
				break;

			
			case -2:
			case 56:
				// Moving wraps over visibleCount and restarts the keypad highlight cells so the
				// new row's highlight starts fresh.
				GameSave.menuCursor = GameUtil.wrapNext(GameSave.menuCursor,
						visibleCount);
				keypadSprite.setCell(1, false);
				keypadSprite.setCell(2, false);
				keypadSprite.setCell(3, true);
				keypadSprite.setCell(4, true);
				GameUtil.playSound(686, false);
				return;
			case -1:
			case 50:
				GameSave.menuCursor = GameUtil.wrapPrev(GameSave.menuCursor,
						visibleCount);
				keypadSprite.setCell(1, false);
				keypadSprite.setCell(2, false);
				keypadSprite.setCell(3, true);
				keypadSprite.setCell(4, true);
				GameUtil.playSound(686, false);
				return;
			}
		}

	}

	final void update() {
		modeTimer++;
		switch (state) {
		case 0:
			// Each tick from loadProgress 4 to 10 does one loading step, spreading the work over
			// frames; step 10 frees the splash backdrop before the title prompt.
			backdrop.advanceFrame(0);
			switch (loadProgress) {
			case 4:
				GameUtil.reloadAssets();
				break;
			case 5:
				GameUtil.reloadAssets();
				break;
			case 6:
				GameUtil.reloadAssets();
				break;
			case 7:
				if (GameUtil.arrowSprites == null) {
					GameUtil.arrowSprites = new FrameDrawer(GameUtil.loadSprite(57, true));
				}
				break;
			case 8:
				if (GameUtil.charSprites == null) {
					GameUtil.charSprites = new FrameDrawer(GameUtil.loadSprite(55, 3, false));
				}
				if (GameUtil.gameIcons == null) {
					GameUtil.gameIcons = new FrameDrawer(GameUtil.loadSprite(59, false));
				}
				if (GameUtil.frameP == null) {
					GameUtil.frameP = new FrameDrawer(GameUtil.loadSprite(64, false));
				}
				break;
			case 9:
				if (headerSprite == null) {
					headerSprite = new FrameDrawer(GameUtil.loadSprite(71, false));
				}
				if (footerSprite == null) {
					footerSprite = new FrameDrawer(GameUtil.loadSprite(72, true));
				}
				break;
			case 10:
				backdrop.dispose();
				backdrop = null;
				System.gc();
				break;
			}
			System.gc();
			loadProgress++;
			// The counter is past 10 on the 51st tick after setState(0), when the title prompt
			// opens.
			if (loadProgress > 10) {
				setState(3);
			}
			return;
		case 1:
			// Post-increment compares the old value, so the switch to state 3 comes on the 32nd
			// tick.
			if (loadProgress++ > 30) {
				setState(3);
			}
			return;
		case 4:
			return;
		case 5:
			incrementTick();
			return;
		
		case 7:
			boolean done = DisplayHelper.isCompleted(pendingKey);
			pendingKey = 0;
			if (done) {
				setState(5);
			}
			return;
		case 8:
		case 12:
		case 13:
			subMenu.update();
			return;
		case 9:
		case 16:
		case 17:
		case 18:
		case 19:
			subMenu.update();
			return;
	
		case 20:
			// Counts down only while the text field has focus; reaching 0 commits the pending
			// letter, and the next press of the same key starts a new letter.
			if (GameSave.optionCursor == 0 && typingCooldown > 0) {
				typingCooldown--;
				if (typingCooldown == 0) {
					commitTyping();
				}
			}
			// The soft-key pair changes once the name is non-blank.
			if (editBuffer.trim().length() > 0) {
				GameUtil.setSoftKeys(2, 3);
			} else {
				GameUtil.setSoftKeys(2, 4);
			}
			return;
		case 1007:
			if (reloadPending) {
				loadSprites(5);
				setState(5);
				reloadPending = false;
				return;
			}
			// One loading step per tick while paint shows loadStep out of 10; each sprite is
			// created only if still null, so states that already loaded it skip the cost. Step 8
			// does nothing.
			switch (loadStep) {
			case 0:
				System.out.println(new StringBuffer().append("menu load").append(".....").toString());
				headerSprite = null;
				GameUtil.reloadAssets();
				break;
			case 1:
				if (keypadSprite == null) {
					keypadSprite = new FrameDrawer(GameUtil.loadSprite(56, false));
					keypadSprite.setCell(1, false);
					keypadSprite.setCell(2, false);
					keypadSprite.setCell(3, true);
					keypadSprite.setCell(4, true);
				}
				break;
			case 2:
				if (GameUtil.arrowSprites == null) {
					GameUtil.arrowSprites = new FrameDrawer(GameUtil.loadSprite(57, false));
				}
				break;
			case 3:
				if (GameUtil.gameIcons == null) {
					GameUtil.gameIcons = new FrameDrawer(GameUtil.loadSprite(59, false));
				}
				break;
			case 4:
				if (GameUtil.bgFrames == null) {
					GameUtil.bgFrames = new FrameDrawer(GameUtil.loadSprite(62, false));
					GameUtil.bgFrames.setRange(0, 4, true);
				}
				break;
			case 5:
				if (GameUtil.frameP == null) {
					GameUtil.frameP = new FrameDrawer(GameUtil.loadSprite(64, false));
				}
				break;
			case 6:
				if (GameUtil.extraFrames == null) {
					GameUtil.extraFrames = new FrameDrawer(GameUtil.loadSprite(65, false));
				}
				break;
			case 7:
				if (footerSprite == null) {
					footerSprite = new FrameDrawer(GameUtil.loadSprite(72, true));
				}
				break;
			case 9:
				// setState(5) runs the menu's setup (animator, layout, sub-screen, sound), then
				// state goes back to 1007 so the progress bar is shown for one more tick.
				setState(5);
				state = 1007;
				GameUtil.reloadAssets();
				break;
			case 10:
				loadStep = 0;
				state = 5;
				return;
			}
			loadStep++;
			return;
		}

	}

	private void incrementTick() {
		tickCount++;
	}

	final void paint() {
		// While loading, only the progress bar is drawn.
		if (state == 1007) {
			GameUtil.drawProgress(loadStep, 10);
			return;
		}

		// States 6-18 other than 7 and 17 get the panel background first; every branch makes the
		// same drawBackground call.
		if (state > 5 && state < 19 && state != 17 && state != 7) {
			if (state == 9 || state == 16 || state == 17) {
				drawBackground(panelY, panelHeight);
			} else if (state == 8 || state == 12 || state == 13) {
				drawBackground(panelY, panelHeight);
			} else {
				drawBackground(panelY, panelHeight);
			}
			GameUtil.graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		}

		switch (state) {
		case 0:
			// The splash sits on a white background (0xFFFFFF).
			GameUtil.graphics.setColor(16777215);
			GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth,
					GameUtil.screenHeight);
			backdrop.drawAnchoredFrame(GameUtil.graphics, 0, GameUtil.centerX,
					GameUtil.centerY, 20);
			if (loadProgress < 0) {
				return;
			}
			GameUtil.graphics.setColor(6710886);
			GameUtil.graphics.fillRect(GameUtil.centerX - 30, GameUtil.screenHeight
					- 40, 60, 5);
			GameUtil.graphics.setColor(16729156);
			// The bar is 6 pixels per step, so loadProgress 10 fills all 60 pixels of the grey
			// track.
			GameUtil.graphics.fillRect(GameUtil.centerX - 30, GameUtil.screenHeight
					- 40, 6 * loadProgress, 5);
			return;
		case 1:
			GameUtil.background.drawPlain(GameUtil.graphics, 39, 120, 160);
			GameUtil.drawPanel(20, 100, 200, 120, 2);
			GameUtil.bodyText.resetFont();
			GameUtil.bodyText.setTextColor(0);
			GameUtil.bodyText.drawTextBox(GameUtil.graphics,
					GameUtil.getText(238), GameUtil.centerX, GameUtil.centerY - 40,
					GameUtil.screenWidth - 40, GameUtil.screenHeight, 3, false);
			return;
		case 3:
			GameUtil.background.drawPlain(GameUtil.graphics, 39, 120, 160);
			GameUtil.drawPanel(40, 50, 160, 220, 2);
			GameUtil.bodyText.setTextColor(0);
			GameUtil.bodyText.drawText(GameUtil.graphics, 44, GameUtil.centerX,
					titleY, 17);
			GameUtil.drawChoice(GameUtil.centerX - (titleWidth >> 1), titleY + 40, titleWidth,
					menuSelection);
			GameUtil.titleText.setTextColor(0);
			drawTitleAt(43, GameUtil.centerX, 35);
			break;
		case 4:
			menuList.update();
			selectedRow = menuList.getValue(0);
			drawHeader(selectedRow, true);
			// The prompt text shows on 3 of every 6 frames, making it blink.
			if (modeTimer % 6 < 3) {
				GameUtil.bodyText.drawText(GameUtil.graphics, 1, GameUtil.centerX,
						GameUtil.screenHeight - 30, 3, 0);
				return;
			}
			return;
		case 5:
			drawMainMenu();
			break;
		
		case 7:
			DisplayHelper.drawHud(GameUtil.graphics);
			break;
		case 8:
		case 12:
		case 13:
			drawTitle(6);
			subMenu.paint();
			break;
		case 9:
			subMenu.paint();
			drawTitle(7);
			break;
		case 11: {
			String title = TextRenderer.getString(40);
			GameUtil.bodyText.setTextColor(0);
			GameUtil.bodyText.drawTextBox(GameUtil.graphics, title, titleX, titleY,
					GameUtil.centerX + 10, 40, 17, false);
			GameUtil.bodyText.setTextColor(0);
			GameUtil.drawChoice(titleX - (titleWidth >> 1), titleY + titleGap, titleWidth,
					GameSave.optionCursor);
			if (state == 11) {
				drawTitle(9);
				break;
			} else {
				drawTitle(14);
				break;
			}
		}
		case 16:
		case 17:
		case 19:
			subMenu.paint();
			drawTitle(7);
			break;
		case 18:
			subMenu.paint();
			drawTitle(8);
			break;
	
		case 20: {
			int boxW = GameUtil.screenWidth - 60;
			GameUtil.background.drawPlain(GameUtil.graphics, 39, 120, 160);
			GameUtil.drawPanel(30, panelY, boxW, panelHeight, 2);
			GameUtil.bodyText.resetFont();
			GameUtil.bodyText.setTextColor(0);
			GameUtil.bodyText.drawTextBox(GameUtil.graphics, GameUtil.getText(143),
					GameUtil.centerX, panelY + 20, boxW - 10, 60, 17, false);
			GameUtil.bodyText.drawTextBox(GameUtil.graphics, GameUtil.getText(144),
					(GameUtil.centerX - (boxW >> 1)) + 10, panelY + panelHeight - 20,
					boxW - 10, 60, 20, false);
			int nameY = GameUtil.centerY;
			int boxY = panelY + panelHeight - 60;
			// The field box is twelve underscore widths wide, centred on the screen.
			int textWidth = GameUtil.titleText.measureString("_") * 12;
			int textX = GameUtil.centerX - (textWidth >> 1);
			int textHeight = GameUtil.titleText.measureLineHeight();
			if (GameSave.optionCursor == 0) {
				GameUtil.fillRect(GameUtil.graphics, 1627389951, textX,
						nameY - 5, textWidth, textHeight + 10);
				String typed = editBuffer;
				GameUtil.titleText.drawText(GameUtil.graphics, typed, GameUtil.centerX,
						nameY, 17, 1);
				// The underscore caret shows only with room for more letters and no letter
				// pending, and blinks on 7 of every 10 frames.
				if (editBuffer.length() < 8 && typingCooldown == 0
						&& modeTimer % 10 > 2) {
					GameUtil.titleText.drawText(GameUtil.graphics, "_",
							GameUtil.centerX + (GameUtil.titleText.measureString(typed) >> 1), nameY,
							20, 1);
				}
				GameUtil.drawHighlight(textX, nameY + 3, textWidth, GameUtil.titleText,
						false);
				if (editBuffer.trim().length() > 0) {
					GameUtil.bodyText.drawText(GameUtil.graphics, GameUtil.getText(49),
							GameUtil.centerX, boxY, 17, 1);
				}
			} else {
				GameUtil.titleText.drawText(GameUtil.graphics, editBuffer,
						GameUtil.centerX, nameY, 17);
				GameUtil.drawTextCentered(GameUtil.centerX, boxY,
						GameUtil.getText(49), GameUtil.bodyText, true);
				GameUtil.bodyText.drawText(GameUtil.graphics, GameUtil.getText(49),
						GameUtil.centerX, boxY, 17, 2);
			}
			break;
		}
		case 21: {
			int boxW = GameUtil.screenWidth - 60;
			int boxH = GameUtil.screenHeight - 100;
			GameUtil.background.drawPlain(GameUtil.graphics, 39, 120, 160);
			GameUtil.drawPanel(30, 50, boxW, boxH, 2);
			// The 150 put into the text matches the coins handleInput adds on confirm.
			String text = TextRenderer.replaceTokenWithInt(TextRenderer.getString(34),
					150);
			GameUtil.bodyText.setTextColor(2);
			GameUtil.bodyText.drawTextBox(GameUtil.graphics, text, GameUtil.centerX,
					90, boxW - 10, boxH - 10, 17, false);
			GameUtil.drawNextArrow(30 + boxW - 15, 50 + boxH - 15);
			break;
		}
		case 22: {
			drawHeader(selectedRow, true);
		

			GameUtil.background.drawPlain(GameUtil.graphics, 39, 120, 160);
			GameUtil.graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
			// The footer's y comes from clampFade over 15 ticks, ending at 67, the y that
			// drawHeader and drawMainMenu use; after 15 ticks control passes to state 1007 with
			// reloadPending set.
			int fade = GameUtil.clampFade(modeTimer, 15, -141, 67);
			footerSprite.drawPlain(GameUtil.graphics, 0, GameUtil.centerX, fade);
			if (modeTimer > 15) {
				reloadPending = true;
				setState(1007);
			}
	
			break;
		}
		}

		// Soft keys are drawn for state 3 and states above 4 except 7, and never while
		// LoadingScreen is loading.
		if ((state > 4 || state == 3) && state != 7
				&& !LoadingScreen.loading) {
			GameUtil.drawSoftKeys();
		}
	}

	private void drawHeader(int value, boolean enabled) {
		headerSprite.drawAnchored(GameUtil.graphics, 0, 0, 0, 0);
		footerSprite.drawPlain(GameUtil.graphics, 0, GameUtil.centerX, 67);
	}

	private static void drawTitle(int textId) {
		GameUtil.titleText.drawText(GameUtil.graphics, textId, GameUtil.centerX, 6, 17);
	}

	private static void drawTitleAt(int id, int x, int y) {
		GameUtil.titleText.drawText(GameUtil.graphics, id, x, y, 17);
	}

	/**
	 * The list starts at y 200 with 28-pixel rows, so its four rows fall at 200, 228, 256 and 284.
	 */
	private void drawMainMenu() {
		GameUtil.background.drawPlain(GameUtil.graphics, 39, 120, 160);
		footerSprite.drawPlain(GameUtil.graphics, 0, GameUtil.centerX, 67);
		drawItemList(120, 200, 28);
	}

	private void drawBackground(int top, int height) {
		GameUtil.background.drawPlain(GameUtil.graphics, 39, 120, 160);
		GameUtil.drawPanel(0, top, 240, height, 0);
	}

	/**
	 * Keeps a four-row window. Scrolling moves so that, where the list allows, the cursor is never
	 * on the top row (unless at the start) nor below row 2 (unless at the end). Example: 8 items
	 * with cursor 5 gives scrollOffset 3 and the cursor on row 2; cursor 7 gives scrollOffset 4
	 * and row 3. The loop reads four entries, so it needs at least four visible items.
	 */
	private void drawItemList(int centerX, int startY, int rowHeight) {
		int selectedIndex = GameSave.menuCursor;
		int cx = centerX;
		int sy = startY;
		int rh = rowHeight;
		while (GameSave.menuCursor <= scrollOffset && scrollOffset > 0) {
			scrollOffset--;
		}
		while (GameSave.menuCursor - scrollOffset >= 3
				&& scrollOffset < visibleCount - 4) {
			scrollOffset++;
		}
		GameUtil.titleText.setTextColor(0);
		for (int row = 0; row < 4; row++) {
			if (row + scrollOffset == selectedIndex) {
				int boxWidth = GameUtil.titleText
						.measureStringAt(visibleItems[row + scrollOffset]) - 20;
				// Clips to the selected text's width minus 20, centred, then tiles frame 6 every
				// 80 pixels so the fill shows only inside that box.
				GameUtil.graphics.setClip(
						GameUtil.screenWidth - boxWidth >> 1, 0, boxWidth, 320);
				for (int col = 0; col <= 3; col++) {
					keypadSprite.drawPlain(GameUtil.graphics, 6, col * 80, sy + row
							* rh);
				}
				GameUtil.graphics.setClip(0, 0, 240, 320);
				// Track 1's frame picks which pair of bracket frames is drawn at the box edges and
				// whether the text gets the keypad colour or -1.
				if (keypadSprite.isLastFrame(1)) {
					highlightColor = keypadSprite.frames.frameIndices[3];
					keypadSprite.drawFrameAt(GameUtil.graphics, 3,
							cx - (boxWidth >> 1), sy + row * rh);
					keypadSprite.drawFrameAt(GameUtil.graphics, 4,
							cx + (boxWidth >> 1), sy + row * rh);
				} else {
					keypadSprite.drawFrameAt(GameUtil.graphics, 1,
							cx - (boxWidth >> 1), sy + row * rh);
					keypadSprite.drawFrameAt(GameUtil.graphics, 2,
							cx + (boxWidth >> 1), sy + row * rh);
					highlightColor = -1;
				}
				GameUtil.titleText.drawText(GameUtil.graphics,
						visibleItems[row + scrollOffset], cx, sy + row * rh - 5, 17,
						highlightColor);
			} else {
				GameUtil.titleText.drawText(GameUtil.graphics, visibleItems[row
						+ scrollOffset], cx, sy + row * rh - 5, 17);
			}
			if (visibleItems[row + scrollOffset] == hiddenItem) {
				try {
					// Labels up to 165 pixels wide take the right arrow beside them; wider labels
					// take the up arrow.
					if (GameUtil.titleText.measureStringAt(hiddenItem) <= 165) {
						if (arrowImage == null) {
							arrowImage = Image.createImage("/new_arrow_right.png");
						}
						DisplayHelper.drawImage(GameUtil.graphics, arrowImage, cx + arrowRightDx,
								sy + row * rh + arrowRightDy, 0);
					} else {
						if (arrowImage == null) {
							arrowImage = Image.createImage("/new_arrow_up.png");
						}
						DisplayHelper.drawImage(GameUtil.graphics, arrowImage, cx + arrowOffsetX,
								sy + row * rh + arrowOffsetY, 0);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Scroll arrows sit half a row above the first row and 7 pixels under the midpoint below
		// the last; with the values from drawMainMenu that is y 186 and y 305.
		GameUtil.arrowSprites.drawPlain(GameUtil.graphics, 2, cx, sy - (rh >> 1));
		GameUtil.arrowSprites.drawPlain(GameUtil.graphics, 3, cx, sy
				+ rh
				* 4
				- (rh >> 1)
				+ 7);
		// The highlight tracks advance once per paint, so their animation speed follows the frame
		// rate.
		keypadSprite.advanceFrame(1);
		keypadSprite.advanceFrame(2);
		keypadSprite.advanceFrame(3);
		keypadSprite.advanceFrame(4);
	}

	/**
	 * Sets the end points of animator tracks 0-2 and zeroes tickCount; mode 2 also sets state 5
	 * directly, which the exit prompt relies on to return to the menu.
	 */
	private void setLayout(int mode) {
		layoutMode = mode;
		tickCount = 0;
		switch (mode) {
		case 1:
			menuList.start(0, firstIconX, 11, 80, 80, 30);
			menuList.start(1, firstIconX + iconSpacing, 228, 80, 80, 34);
			menuList.start(2, thirdIconX, 5, 80, 80, 35);
			return;
		case 2:
			state = 5;
			menuList.start(0, firstIconX, 34, 80, 80, 35);
			menuList.start(1, firstIconX + iconSpacing, 90, 80, 80, 35);
			menuList.start(2, thirdIconX, 61, 80, 80, 35);
			return;
		}
	}
}
