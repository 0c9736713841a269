/*
 * Runs a settings and help screen as a state machine over the shared GameSave cursors. State 9
 * offers two entries, states 16 to 19 page through help text, state 8 lists option toggles, and
 * states 12 and 13 confirm and then perform a save reset. handleInput reads GameUtil.keyCode,
 * moves the cursors or calls setState. setState lays out the panel and resets cursors and soft
 * keys for the new state. update advances the cursor animation, and paint draws the current state
 * from the same fields; going back hands control to the parent screen, whose state is chosen from
 * mode.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen4 extends Screen
{

	int panelY;

	int panelHeight;

	int panelX;

	int panelTop;

	int itemSpacing;

	/**
	 * Base text id for help pages; a page's text is this plus pageCursor, except in state 17,
	 * which reads its own ids.
	 */
	int titleIndex;

	/**
	 * Page count of the current help section; paging wraps or switches section at this bound.
	 */
	int itemCount;

	/**
	 * Total shown in the page counter for sections 16 and 17 together, which have 4 and 12 pages.
	 */
	int helpPageCount;

	/**
	 * Loaded only when state 19 is entered and dropped again in handleEvent.
	 */
	Image gradeImage;

	static final int[] MENU_ALL =
	{ 22, 23, 25, 28, 27 };

	static final int[] MENU_SHORT =
	{ 22, 23 };

	/**
	 * Static, so every instance shares the array the latest constructor picked; a mode other than
	 * 0 or 1 leaves the earlier array in place.
	 */
	static int[] menuItems;

	/**
	 * Wrap bound for the option cursor, fixed at construction from the chosen list.
	 */
	int itemTotal;

	/**
	 * 0 uses the full option list and returns the parent to state 5; 1 uses the short list and
	 * returns it to state 0.
	 */
	int mode;

	Screen parent;

	Animator cursor;
	
	public MenuScreen4(boolean root, int mode, Screen parent)
	{
		this.panelY = 0;
		this.panelHeight = 0;
		this.panelX = GameUtil.centerX;
		this.panelTop = 96;
		this.itemSpacing = 25;
		this.titleIndex = 0;
		this.itemCount = 0;
		this.helpPageCount = 0;
		super.root = root;
		this.initMenu();
		this.mode = mode;
		// setState runs before parent and menuItems are assigned; state 9 uses only cursor, which
		// initMenu has already created.
		this.setState(9);
		this.parent = parent;
		// Cleared after setState so the two-entry menu opens on its first entry.
		GameSave.optionCursor = 0;
		GameSave.pageCursor = 0;
		if (mode == 1)
		{
			menuItems = MENU_SHORT;
		}
		else if (mode == 0)
		{
			menuItems = MENU_ALL;
		}
		this.itemTotal = menuItems.length;
	}

	/**
	 * Game action 2 is treated as keypad 5 (53) and action 1 as code 8, the back code, before
	 * dispatching on state; 50/56 and 52/54 are keypad 2/8 and 4/6, paired with the negative
	 * direction codes.
	 */
	final void handleInput()
	{
		if (GameUtil.keyAction() == 2)
		{
			GameUtil.keyCode = 53;
		}
		else if (GameUtil.keyAction() == 1)
		{
			GameUtil.keyCode = 8;
		}
		switch (state)
		{
		case 8:
			// On toggle items, select is rewritten to -4, so it flips the setting just as a right
			// press does; only items 27 and 28 keep select as an action.
			if (menuItems[GameSave.optionCursor] != 27 && menuItems[GameSave.optionCursor] != 28 && (GameUtil.keyCode == -5 || GameUtil.keyCode == 53))
			{
				GameUtil.keyCode = -4;
			}
			switch (GameUtil.keyCode)
			{
			case -4:
			case -3:
			case 52:
			case 54:
				// Left and right both toggle sound and vibration; for item 25 the key code is
				// passed on so the setting can cycle in that direction. Each change is written to
				// the save at once.
				switch (menuItems[GameSave.optionCursor])
				{
				case 22:
					GameUtil.setSoundOn(!GameUtil.isSoundOn());
					break;
				case 23:
					GameUtil.setVibrateOn(!GameUtil.isVibrateOn());
					break;
				case 25:
					GameUtil.playSound(686, false);
					GameUtil.cycleCutsceneSetting(GameUtil.keyCode);
					break;
				}
				GameSave.writeSaveData(false);
				break;
			case -1:
			case 50:
				GameUtil.playSound(686, false);
				GameSave.optionCursor = GameUtil.wrapPrev(GameSave.optionCursor, this.itemTotal);
				// 跳过
				if (GameSave.getGameValue(2) == 0 && menuItems[GameSave.optionCursor] == 28)
				{
					GameSave.optionCursor = GameUtil.wrapPrev(GameSave.optionCursor, this.itemTotal);
				}
				// The slide starts 30 pixels right of the list's left edge at 7% of screen width,
				// e.g. from 46 to 16 on a 240 wide screen; the down key starts it from the left
				// instead.
				this.cursor.start(3, 7 * GameUtil.screenWidth / 100 + 30, 7 * GameUtil.screenWidth / 100, 80, 80, 30);
				break;
			case -2:
			case 56:
				GameUtil.playSound(686, false);
				GameSave.optionCursor = GameUtil.wrapNext(GameSave.optionCursor, this.itemTotal);
				// 会跳过
				if (GameSave.getGameValue(2) == 0 && menuItems[GameSave.optionCursor] == 28)
				{
					GameSave.optionCursor = GameUtil.wrapNext(GameSave.optionCursor, this.itemTotal);
				}
				this.cursor.start(3, 7 * GameUtil.screenWidth / 100 - 30, 7 * GameUtil.screenWidth / 100, 80, 80, 30);
				break;
			// switchMode 2 and the parent's new state hand control back; mode 1 also restores the
			// soft keys.
			case 8:
				GameUtil.playSound(684, false);
				this.switchMode = 2;
				if (this.mode == 1)
				{
					GameUtil.setSoftKeys(2, 3);
					this.parent.setState(0);
				}
				else if (this.mode == 0)
				{
					this.parent.setState(5);
				}
				break;
			case -5:
			case 53:
				GameUtil.playSound(685, false);
				switch (menuItems[GameSave.optionCursor])
				{
				// 27 opens the reset confirmation; 28 sets MenuScreen3's phase to 4 and moves the
				// parent to state 20.
				case 27:
					this.setState(12);
					break;
				case 28:
					MenuScreen3.menuPhase = 4;
					this.parent.setState(20);
					break;
				}
			default:
				break;
			}
			break;
		case 9:
			if (GameUtil.keyAction() == 2)
			{
				GameUtil.keyCode = 53;
			}
			else if (GameUtil.keyAction() == 1)
			{
				GameUtil.keyCode = 8;
			}
			switch (GameUtil.keyCode)
			{
			case -2:
			case 56:
				GameUtil.playSound(686, false);
				// Only two entries, so the cursor wraps between 0 and 1; 0 opens help section 16
				// and 1 opens section 17.
				GameSave.optionCursor = GameUtil.wrapNext(GameSave.optionCursor, 2);
				this.cursor.start(3, GameUtil.centerX - 30, GameUtil.centerX, 80, 80, 30);
				break;
			case -1:
			case 50:
				GameUtil.playSound(686, false);
				GameSave.optionCursor = GameUtil.wrapPrev(GameSave.optionCursor, 2);
				this.cursor.start(3, GameUtil.centerX + 30, GameUtil.centerX, 80, 80, 30);
				break;
			case -5:
			case 53:
				switch (GameSave.optionCursor)
				{
				case 0:
					this.setState(16);
					break;
				case 1:
					this.setState(17);
					break;
				case 2:
					this.setState(18);
					break;
				case 3:
					this.setState(19);
					break;
				}
				break;
			case 8:
				GameUtil.playSound(684, false);
				this.switchMode = 2;
				if (this.mode == 1)
				{
					this.parent.setState(0);
				}
				else if (this.mode == 0)
				{
					this.parent.setState(5);
				}
				break;
			}
			break;
		case 12:
			switch (GameUtil.keyCode)
			{
			case -5:
			case 53:
				GameUtil.playSound(685, false);
				// pageCursor is the yes/no choice drawn in paint. setState leaves it at 1, so
				// confirming without moving returns to the list and only choice 0 runs the reset.
				if (GameSave.pageCursor == 0)
				{
					this.setState(13);
				}
				else
				{
					this.setState(8);
				}
				break;
			case -4:
			case 54:
				GameUtil.playSound(686, false);
				GameSave.pageCursor = GameUtil.wrapNext(GameSave.pageCursor, 2);
				break;
			case -3:
			case 52:
				GameUtil.playSound(686, false);
				GameSave.pageCursor = GameUtil.wrapPrev(GameSave.pageCursor, 2);
				break;
			case 8:
				GameUtil.playSound(684, false);
				this.setState(8);
				break;
			}
			break;
		// After the reset this state only waits for select, then returns to the option list.
		case 13:
			switch (GameUtil.keyCode)
			{
			case -5:
			case 53:
				GameUtil.playSound(685, false);
				this.switchMode = 2;
				this.setState(8);
				break;
			}
			break;
		case 16:
		case 17:
		case 19:
			if (GameUtil.keyAction() == 1)
			{
				GameUtil.keyCode = 8;
			}
			switch (GameUtil.keyCode)
			{
			case -3:
			case 52:
				GameUtil.playSound(686, false);
				// At the first page, sections 16 and 17 link into each other: left from page 0 of
				// 16 enters 17 on its last page (11 of 12), and from page 0 of 17 enters 16 on
				// page 3 of 4. setState zeroes pageCursor, so the assignment must follow it. State
				// 19 has one page, so neither branch applies.
				if (GameSave.pageCursor - 1 < 0)
				{
					if (this.state == 16)
					{
						this.setState(17);
						GameSave.pageCursor = 11;
					}
					else if (this.state == 17)
					{
						this.setState(16);
						GameSave.pageCursor = 3;
					}
				}
				else
				{
					GameSave.pageCursor = GameUtil.wrapPrev(GameSave.pageCursor, this.itemCount);
					GameUtil.font.resetFont();
				}
				break;
			case -4:
			case 54:
				GameUtil.playSound(686, false);
				// Right past the last page switches between 16 and 17, and setState starts the new
				// section on page 0, so the two run as one 16 page sequence.
				if (GameSave.pageCursor + 1 >= this.itemCount)
				{
					if (this.state == 16)
					{
						this.setState(17);
					}
					else if (this.state == 17)
					{
						this.setState(16);
					}
				}
				else
				{
					GameSave.pageCursor = GameUtil.wrapNext(GameSave.pageCursor, this.itemCount);
					GameUtil.font.resetFont();
				}
				break;
			case 8:
				GameUtil.playSound(684, false);
				this.switchMode = 2;
				if (this.mode == 1)
				{
					GameUtil.setSoftKeys(2, 3);
					this.parent.setState(0);
				}
				else if (this.mode == 0)
				{
					this.parent.setState(5);
				}
				break;
			}
			break;
		case 18:
			if (GameUtil.keyAction() == 1)
			{
				GameUtil.keyCode = 8;
			}
			switch (GameUtil.keyCode)
			{
			case -3:
			case 52:
				GameUtil.playSound(686, false);
				// Section 18 wraps at both ends, e.g. left on page 0 of 12 goes to page 11.
				GameSave.pageCursor = GameUtil.wrapPrev(GameSave.pageCursor, this.itemCount);
				GameUtil.font.resetFont();
				break;
			case -4:
			case 54:
				GameUtil.playSound(686, false);
				GameSave.pageCursor = GameUtil.wrapNext(GameSave.pageCursor, this.itemCount);
				GameUtil.font.resetFont();
				break;
			case 8:
				GameUtil.playSound(684, false);
				this.switchMode = 2;
				if (this.mode == 1)
				{
					this.parent.setState(0);
				}
				else if (this.mode == 0)
				{
					this.parent.setState(5);
				}
				break;
			}
			break;
		}
	}

	/**
	 * Must run before any setState call, since setState starts the cursor animation.
	 */
	private void initMenu()
	{
		GameUtil.setMenuMode(true);
		GameUtil.resetInput();
		this.cursor = new Animator(5);
	}

	/**
	 * Drops the grade image on any event type; entering state 19 reloads it.
	 */
	final void handleEvent(int type)
	{
		if (this.gradeImage != null)
		{
			this.gradeImage = null;
		}
	}

	final void setState(int state)
	{
		// resetCursor is 0 only for 8 to 12, 12 to 8 and 12 to 13, so the option cursor survives
		// the confirmation round trip; any other entry to 8, 12 or 13 starts on the first item.
		int resetCursor = this.state == 8  && state == 12 || this.state == 12 && state == 8 || this.state == 12 && state == 13 ? 0 : 1;
		this.state = state;
		switch (state)
		{
		case 8:
		case 12:
		case 13:
			this.panelY = 60;
			this.panelHeight = 200;
			if (resetCursor != 0)
			{
				GameSave.optionCursor = 0;
			}
			// Default of the yes/no choice in state 12.
			GameSave.pageCursor = 1;
			this.cursor.start(3, 7 * GameUtil.screenWidth / 100 + 30, 7 * GameUtil.screenWidth / 100, 80, 80, 30);
			GameUtil.font.resetFont();
			
			if (state == 13) // reset the save but keep the first game value
			{
				// gameData[0] picks the value text drawItems shows for item 25, so it is carried
				// across the reset.
				int grade = GameSave.gameData[0];
				GameSave.resetSaveData();
				GameSave.gameData[0] = grade;
				GameSave.writeSaveData(false);
				MenuScreen3.rebuildMenuItems();
				
				GameUtil.setSoftKeys(4, 3);
				
				// Points MenuScreen3's cursor at the entry with id 6 in its rebuilt list; if
				// several match, the last wins, and with none it stays unchanged.
				for (int i = 0; i < MenuScreen3.visibleItems.length; ++i)
				{
					if (MenuScreen3.visibleItems[i] == 6)
					{
						GameSave.menuCursor = i;
					}
				}
				// Returns early so the soft keys set for state 13 are not replaced below.
				return;
			}
			GameUtil.setSoftKeys(2, 3);
			break;
		case 9:
			this.panelX = GameUtil.centerX;
			this.itemSpacing = 40;
			// Centres the two 40 pixel rows: the first sits half a spacing above centerY and the
			// second half a spacing below.
			this.panelTop = GameUtil.centerY - (itemSpacing >> 1);
			this.panelY = 60;
			this.panelHeight = 200;
			this.cursor.start(3, this.panelX, this.panelX, 80, 80, 30);
			GameUtil.setSoftKeys(2, 3);
			break;
		case 16:
		case 17:
		case 18:
		case 19:
			// Section lengths are 4 for 16, 12 for 17 and 18, and 1 for 19.
			GameSave.pageCursor = 0;
			this.panelY = 20;
			this.panelHeight = 265;
			this.panelX = GameUtil.centerX;
			this.helpPageCount = 16;
			if (state == 16)
			{
				this.titleIndex = 63;
				this.itemCount = 4;
			}
			else if (state == 17)
			{
				this.titleIndex = 67;
				this.itemCount = 12;
			}
			else if (state == 18)
			{
				this.titleIndex = 50;
				this.itemCount = 12;
			}
			else if (state == 19)
			{
				this.titleIndex = 50;
				this.itemCount = 1;
				if (this.gradeImage == null)
				{
					this.gradeImage = GameUtil.loadImage("gamegrade.png");
				}
			}
			GameUtil.font.resetFont();
			GameUtil.setSoftKeys(2, 4);
			break;
		}
	}

	final void update()
	{
		this.cursor.update();
	}

	final void paint()
	{
		int pageOffset = 0;
		int boxWidth = 0;
		int boxHeight = 0;
		int boxX = 0;
		int boxY = 0;
		if (this.mode == 1 && this.state != 9)
		{
			GameUtil.graphics.translate(0, 0);
		}
		switch (this.state)
		{
		case 8:
		case 12:
		case 13:
			String text = null;
			this.drawItems();
			if (this.state != 8)
			{
				if (this.state == 12)
				{
					boxX = 10;
					boxY = 40;
					text = TextRenderer.getString(35);
				}
				else
				{
					boxX = 30;
					boxY = 80;
					text = TextRenderer.getString(36);
				}
				// The box is inset equally on both sides, e.g. boxX 10 on a 240 wide screen gives
				// a width of 220; text starts a fifth of the way down and the choice or arrow sits
				// near the bottom.
				boxWidth = GameUtil.screenWidth - (boxX << 1);
				boxHeight = GameUtil.screenHeight - (boxY << 1);
				int choiceX = GameUtil.centerX - 30;
				int choiceY = boxHeight + boxY - (boxHeight / 5);
				GameUtil.drawPanel(boxX, boxY, boxWidth, boxHeight, 2);
				GameUtil.font.setTextColor(2);
				GameUtil.font.drawTextBox(GameUtil.graphics, text, GameUtil.centerX, boxY + boxHeight / 5, boxWidth - 10, boxHeight - 10, 17, false);
				if (this.state == 12)
				{
					GameUtil.drawChoice(choiceX, choiceY, 60, GameSave.pageCursor);
				}
				else
				{
					GameUtil.drawNextArrow(boxX + boxWidth - 15, boxY + boxHeight - 25);
				}
			}
			break;
		case 9:
			GameUtil.background.drawAnchored(GameUtil.graphics, 39, 120, 160, 0);
			GameUtil.drawPanel(0, this.panelY, 240, this.panelHeight, 0);
			for (int i = 0; i < 2; ++i)
			{
				if (i == GameSave.optionCursor)
				{
					GameUtil.font.setTextColor(1);
					// Only the selected entry takes its x from the cursor animation, so it slides
					// into place from 30 pixels off centre.
					GameUtil.font.drawText(GameUtil.graphics, 37 + i, this.cursor.getValue(3), this.panelTop + i * this.itemSpacing, 3);
				}
				else
				{
					GameUtil.font.setTextColor(1);
					GameUtil.font.drawText(GameUtil.graphics, 37 + i, this.panelX, this.panelTop + i * this.itemSpacing, 3);
				}
			}
			GameUtil.drawCursor(this.panelX, this.panelTop + GameSave.optionCursor * this.itemSpacing);
			break;
		case 16:
		case 17:
		case 18:
		case 19:
			String subTitleText = null;
			int subTitleLocalId = 0;
			if (this.state == 17)
			{
				// Section 17 follows the 4 pages of section 16, so its counter adds 4: page 0
				// shows 5 of 16.
				pageOffset = 4;
			}
			int titleY;
			if (this.state == 17)
			{
				subTitleLocalId = 67 + GameSave.pageCursor;
				titleY = this.panelY + 20;
				GameUtil.titleText.drawText(GameUtil.graphics, subTitleLocalId, GameUtil.centerX, titleY, 3);
			}
			if (this.state == 16)
			{
				subTitleLocalId = 245 + GameSave.pageCursor;
				titleY = this.panelY + 20;
				GameUtil.titleText.drawText(GameUtil.graphics, subTitleLocalId, GameUtil.centerX, titleY, 3);
			}
			GameUtil.font.setTextColor(1);
			GameUtil.font.setTextColor(0);
			if (this.state == 18 && GameSave.pageCursor == 0)
			{
				subTitleText = TextRenderer.getString(this.titleIndex + GameSave.pageCursor);
				// Page 0 of section 18 fills a token in its text with the MIDlet-Version
				// application property.
				subTitleText = TextRenderer.replaceToken(subTitleText, GameView.midlet.getAppProperty("MIDlet-Version"));
			}
			else if (this.state == 17)
			{
				subTitleText = TextRenderer.getString(81 + GameSave.pageCursor);
			}
			else
			{
				subTitleText = TextRenderer.getString(this.titleIndex + GameSave.pageCursor);
			}
			if (this.state == 18)
			{
				GameUtil.font.drawTextBox(GameUtil.graphics, subTitleText, this.panelX, this.panelY + 25, GameUtil.screenWidth, this.panelHeight - 40, 17, false);
			}
			else if (this.state == 17)
			{
				GameUtil.font.drawTextBox(GameUtil.graphics, subTitleText, this.panelX, this.panelY + 125, GameUtil.screenWidth - 35, this.panelHeight - 40, 17, false);
				// Section 17 also draws an animated frame per page, 13 plus the page, below its
				// text.
				GameUtil.background.drawAnimatedAt(GameUtil.graphics, 13 + GameSave.pageCursor, GameView.frameCounter, GameUtil.screenWidth / 2, this.panelY + 143);
			}
			else
			{
				GameUtil.font.drawTextBox(GameUtil.graphics, subTitleText, this.panelX, this.panelY + 20 + 20, GameUtil.screenWidth - 35, this.panelHeight - 40, 17, false);
			}
			// The grade image is anchored bottom centre (33) near the panel bottom. Section 18
			// counts against its own 12 pages, while 16 and 17 count against the combined 16.
			if (this.state == 19)
			{
				GameUtil.graphics.drawImage(this.gradeImage, this.panelX, this.panelY + this.panelHeight - 15, 33);
			}
			else if (this.state != 17 && this.state != 16)
			{
				if (this.mode == 1)
				{
					drawPageCounter(this.panelX, GameUtil.screenHeight - 20, GameSave.pageCursor + 1 + pageOffset, this.itemCount);
				}
				else
				{
					drawPageCounter(this.panelX, GameUtil.screenHeight - 20, GameSave.pageCursor + 1 + pageOffset, this.itemCount);
				}
			}
			else if (this.mode == 1)
			{
				drawPageCounter(this.panelX, GameUtil.screenHeight - 20, GameSave.pageCursor + 1 + pageOffset, this.helpPageCount);
			}
			else
			{
				drawPageCounter(this.panelX, GameUtil.screenHeight - 20, GameSave.pageCursor + 1 + pageOffset, this.helpPageCount);
			}
			break;
		}
		if (this.mode == 1 && this.state != 9 && this.state != 17 && this.state != 16)
		{
			GameUtil.graphics.translate(0, 0);
		}
	}

	/**
	 * Draws the current and max numbers on either side of a separator frame at cx, each 10 pixels
	 * away. It then puts the arrows beyond the wider of the two numbers plus 5 pixels, so they
	 * stay symmetric when the numbers differ in width. The clip is first widened to the whole
	 * screen.
	 */
	private static void drawPageCounter(int cx, int cy, int current, int max)
	{
		int maxWidth = 0;
		int curWidth = 0;
		int gap = 0;
		GameUtil.graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		maxWidth = GameUtil.drawDigits(GameUtil.digitSprites, max, 11, cx + 10, cy, 20);
		curWidth = GameUtil.drawDigits(GameUtil.digitSprites, current, 11, cx - 10, cy, 24);
		if (maxWidth > curWidth)
		{
			gap = maxWidth;
		}
		else
		{
			gap = curWidth;
		}
		gap += 5;
		GameUtil.digitSprites.drawAnchored(GameUtil.graphics, 32, cx, cy + 1, 17);
		GameUtil.arrowSprites.drawAnchored(GameUtil.graphics, 1, cx + gap + 10, cy, 20);
		GameUtil.arrowSprites.drawAnchored(GameUtil.graphics, 0, cx - gap, cy, 24);
	}

	private void drawItems()
	{
		int listTop = 0;
		int lastWidth = 0;
		int leftX = 7 * GameUtil.screenWidth / 100;
		int rightX = GameUtil.centerX + 80;
		if (this.mode == 1)
		{
			leftX += 10 + 8 * GameUtil.screenWidth / 100;
			rightX -= 25;
		}
		// Centres the list vertically: five 25 pixel rows give 125 / 2 = 62, so listTop is centerY
		// - 62.
		listTop = GameUtil.centerY - (this.itemTotal * 25 >> 1);
		int rowOffset = 0;
		for (int i = 0; i < this.itemTotal; ++i)
		{
			// When game value 2 is 0, item 28 is skipped by advancing i. rowOffset grows only once
			// per pass, so the next item takes its row and the list closes up.
			if (GameSave.getGameValue(2) == 0 && menuItems[i] == 28)
			{
				++i;
			}
			if (i == GameSave.optionCursor)
			{
				GameUtil.font.setTextColor(2);
				GameUtil.drawHighlight(leftX, listTop + rowOffset, GameUtil.textWidth(menuItems[i]), GameUtil.font, false);
			}
			else
			{
				GameUtil.font.setTextColor(0);
			}
			GameUtil.font.drawText(GameUtil.graphics, menuItems[i], leftX, listTop + rowOffset, 20);
			int optionTextId = 45;
			if (menuItems[i] != 27 && menuItems[i] != 28)
			{
				// Value text 46 marks a setting that is on and 45 one that is off; item 25 shows
				// 31, 29 or 30 for gameData[0] of 0, 1 or 2.
				if (menuItems[i] == 22 && GameUtil.isSoundOn() || menuItems[i] == 26 && GameUtil.isMusicOn() || menuItems[i] == 23 && GameUtil.isVibrateOn())
				{
					optionTextId = 46;
				}
				else if (menuItems[i] == 25)
				{
					if (GameSave.gameData[0] == 0)
					{
						optionTextId = 31;
					}
					else if (GameSave.gameData[0] == 1)
					{
						optionTextId = 29;
					}
					else if (GameSave.gameData[0] == 2)
					{
						optionTextId = 30;
					}
				}
				GameUtil.font.drawText(GameUtil.graphics, optionTextId, rightX, listTop + rowOffset, 17);
				if (i == GameSave.optionCursor)
				{
					lastWidth = GameUtil.font.measureStringAt(optionTextId);
					// If the value would run past the right edge, the arrows are spaced for 80% of
					// its width, e.g. 60 becomes 48.
					if (rightX + lastWidth - 5 > GameUtil.screenWidth - 5)
					{
						lastWidth = lastWidth * 80 / 100;
					}
				}
			}
			rowOffset += 25;
		}
		// Arrows flank the selected value only for toggle items; their row is optionCursor times
		// 25.
		if (menuItems[GameSave.optionCursor] != 27 && menuItems[GameSave.optionCursor] != 28)
		{
			GameUtil.arrowSprites.drawPlain(GameUtil.graphics, 0, rightX - lastWidth / 2 - 5, listTop + (25 * GameSave.optionCursor) - 2);
			GameUtil.arrowSprites.drawPlain(GameUtil.graphics, 1, rightX + lastWidth / 2 + 5, listTop + (25 * GameSave.optionCursor) - 2);
		}
	}
	
}
