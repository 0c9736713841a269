/*
 * Runs one MIDlet through the main menu in a fixed order, since NAME_ASCENDING makes the a_ to f_
 * prefixes set the order and each test starts from where the last one left the game. The first
 * tests cover the high score tables, a story day with its cutscene, a simulated win that raises
 * the day, and the challenge grid's locks. The last tests start game 2's cutscene with a
 * hand-built script swapped in for the real one, checking that some parser commands still let the
 * following key frame show its text. Game thread work goes through run so static game state is
 * changed between frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the main menu: High scores (17), Story (18) with its cutscene (15) and a day raised, then
 * Challenge (14), in one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
    static Harness h;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
    }

    private static void run(Runnable r) {
        h.onGameThread(r);
    }

    /** The game rows of day d in object 82. */
    private static int[][] day(int d) {
        // Object 82 holds four rows per day, so day d is rows 4d to 4d+3; day 1 is rows 4 to 7.
        // Column 0 of a row is used as a game id and column 4 as a tab.
        int[][] table = (int[][]) ObjectReader.readObject(82);
        int[][] rows = new int[4][];
        for (int i = 0; i < 4; i++) {
            rows[i] = table[d * 4 + i];
        }
        return rows;
    }

    @Test
    public void a_highScoresShowTheDefaultTablesAndScroll() {
        h.selectMenuItem(13);
        h.waitState(40000, 50);
        assertEquals(0, StoryManager.selCursor);
        assertEquals(GameConstants.scoreTable[0][0], GameSave.highScores[0]);
        assertEquals(GameConstants.scoreTable[0][9], GameSave.highScores[9]);
        h.press(Harness.LEFT);
        // LEFT from table 0 wraps to the last table, 11, and the two KEY6 presses then step 11 to
        // 0 to 1.
        assertEquals(11, StoryManager.selCursor);
        assertEquals(GameConstants.scoreTable[11][0], GameSave.highScores[0]);
        h.press(Harness.KEY6, Harness.KEY6);
        assertEquals(1, StoryManager.selCursor);
        assertEquals(GameConstants.scoreTable[1][0], GameSave.highScores[0]);
        StoryManager scores = (StoryManager) GameView.activeScreen;
        for (int i = 0; i < 7; i++) {
            h.press(Harness.KEY8);
        }
        // With ten rows and five shown the scroll stops at 5 however many times KEY8 is pressed,
        // so seven presses end at 5 and one KEY2 backs up to 4.
        assertEquals("ten rows, five shown", 5, scores.listScroll);
        h.press(Harness.KEY2);
        assertEquals(4, scores.listScroll);
        h.press(Harness.SOFT_L);
        h.waitScreen(MenuScreen3.class, 300);
        h.waitState(5, 300);
    }

    @Test
    public void b_storyPlaysTheCutsceneThenTheDaysGame() {
        h.selectMenuItem(5);
        h.waitScreen(StoryManager.class, 300);
        h.waitState(18, 100);
        assertEquals(0, StoryManager.maxLevel);
        h.press(Harness.RIGHT);
        assertEquals("no day past the highest reached", 0, StoryManager.currentLevel);
        h.press(Harness.FIRE);
        // After FIRE, nextScreen holds the game that will be played, which must match column 0 of
        // one of day 0's four rows.
        int game = GameSave.nextScreen;
        boolean inDay = false;
        for (int i = 0; i < 4; i++) {
            inDay |= day(0)[i][0] == game;
        }
        assertTrue("game " + game + " is one of day 1's games", inDay);
        assertEquals(5, GameSave.getGameValue(GameConstants.triesSlot));
        final StageScreen scene = h.waitScreen(StageScreen.class, 10);
        assertEquals(game, scene.mapID);
        h.waitState(10, 100);
        h.press(Harness.FIRE);
        assertEquals(100, scene.state);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return scene.halted;
            }
        }, 60);
        assertEquals("the actor walked to its key frame", 180, scene.objectTable[1][2]);
        assertEquals(TextRenderer.getString(1), GameUtil.dialog.text);
        h.frames(5);
        assertTrue("the text waits for a key", scene.halted);
        h.press(Harness.FIRE);
        assertFalse(scene.halted);
        h.waitScreen(GameScreen4.class, 300);
        assertEquals(game, GameSave.currentScreen);
        assertTrue("the cutscene is marked seen", GameSave.isStoryFlagSet(game));
    }

    @Test
    public void c_winningTheDayRaisesItWithBannerAndDialog() {
        // KEY5 is pressed while the game sits in state 1007, giving up after 300 presses.
        for (int i = 0; Harness.state() == 1007; i++) {
            assertTrue("the day's game did not finish loading", i < 300);
            h.press(Harness.KEY5);
        }
        // Marking all four cleared slots and then calling advanceStory(true) stands in for
        // actually winning the day's games.
        run(new Runnable() {
            public void run() {
                for (int i = 0; i < 4; i++) {
                    GameSave.setGameValue(GameConstants.clearedSlots + i, 1);
                }
                GameSave.advanceStory(true);
            }
        });
        h.waitScreen(StoryManager.class, 300);
        h.waitState(24, 100);
        assertEquals(1, StoryManager.maxLevel);
        assertEquals(1, GameSave.getGameValue(GameConstants.maxLevelSlot));
        // Each FIRE steps the banner and dialog: 24 to 19, 19 to 20, then back to the day list at
        // state 18.
        h.press(Harness.FIRE);
        assertEquals(19, Harness.state());
        h.press(Harness.FIRE);
        assertEquals(20, Harness.state());
        h.press(Harness.FIRE);
        h.waitState(18, 40);
        assertEquals(1, StoryManager.currentLevel);
        h.press(Harness.LEFT);
        assertEquals(0, StoryManager.currentLevel);
        h.press(Harness.SOFT_L);
        h.waitScreen(MenuScreen3.class, 300);
        h.waitState(5, 300);
    }

    @Test
    public void d_challengeGridRefusesLockedGamesAndTabs() {
        final int[] row = day(0)[0];
        final int game = row[0];
        final int tab = row[4];
        int locked = 0;
        // Counts up from slot 6 until a zero is found, so lockedGame is the first game index whose
        // slot 6+index is still zero.
        while (GameSave.getGameValue(6 + locked) != 0) {
            locked++;
        }
        final int lockedGame = locked;
        run(new Runnable() {
            public void run() {
                GameSave.setGameValue(2, 1);
                GameSave.setGameValue(20 + game, 0);
            }
        });
        h.selectMenuItem(4);
        h.waitScreen(StoryManager.class, 300);
        h.waitState(500, 100);
        run(new Runnable() {
            public void run() {
                StoryManager.selCursor = lockedGame;
            }
        });
        h.press(Harness.FIRE);
        assertEquals("a locked game is refused", 500, Harness.state());
        // The refused selection leaves the chosen game's slot at 1; selecting it then raises it to
        // 2.
        assertEquals(1, GameSave.getGameValue(6 + game));
        run(new Runnable() {
            public void run() {
                StoryManager.selCursor = game;
            }
        });
        h.press(Harness.FIRE);
        assertEquals(2, GameSave.getGameValue(6 + game));
        h.waitState(6000, 200);
        StoryManager grid = (StoryManager) GameView.activeScreen;
        // Each game's unlock animation lives at index 48 plus the game id.
        assertTrue("the unlock animation played to its end", grid.spriteView.frames.animationEnded[48 + game]);
        // RIGHT moves the cursor off the day's tab onto another one, which must be refused; LEFT
        // then returns to the day's tab.
        while (GameConstants.tabIds[StoryManager.charCursor] == tab) {
            h.press(Harness.RIGHT);
        }
        h.press(Harness.FIRE);
        assertEquals("a locked tab is refused", 6000, Harness.state());
        while (GameConstants.tabIds[StoryManager.charCursor] != tab) {
            h.press(Harness.LEFT);
        }
        h.press(Harness.FIRE);
        assertEquals(tab, GameSave.bonusLevel);
        h.waitScreen(StageScreen.class, 100);
        h.waitState(10, 100);
        h.press(Harness.FIRE, Harness.KEY0);
        h.waitScreen(GameScreen4.class, 30);
        assertEquals(game, GameSave.currentScreen);
        // The tab record is at 394 + game * tabCount + tab; for game 2, tab 1 and tabCount 3 that
        // is slot 401.
        assertEquals(2, GameSave.getGameValue(394 + game * GameConstants.tabCount + tab));
    }

    /**
     * Starts game 2's cutscene as the story does and hands the parser script s in place of
     * resource 91: the script is read at state 0 and parsed at state 8, while the sprites load.
     */
    private static StageScreen cutsceneWith(final byte[] s) {
        run(new Runnable() {
            public void run() {
                GameSave.nextScreen = 2;
                GameView.switchScreen(15, false);
            }
        });
        final StageScreen scene = h.waitScreen(StageScreen.class, 10);
        // The script is read at state 0, so stageData is replaced only once state 1 is reached;
        // that is before the parse at state 8, so the parser sees s.
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return scene.state >= 1;
            }
        }, 10);
        run(new Runnable() {
            public void run() {
                scene.stageData = s;
            }
        });
        h.waitState(10, 100);
        h.press(Harness.FIRE);
        return scene;
    }

    /** One track, one channel of kind 0: key frame 0 runs cmd (with its operand bytes), key frame 2 shows text 1. */
    private static byte[] scriptWith(int... cmd) {
        // The command bytes go between a fixed head and tail; scriptWith(32, 0, 0) gives 13 + 3 +
        // 6 = 22 bytes.
        byte[] head = { 1, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 1 };
        byte[] tail = { 2, 0, 1, 37, 1, 0 };
        byte[] s = new byte[head.length + cmd.length + tail.length];
        System.arraycopy(head, 0, s, 0, head.length);
        for (int i = 0; i < cmd.length; i++) {
            s[head.length + i] = (byte) cmd[i];
        }
        System.arraycopy(tail, 0, s, head.length + cmd.length, tail.length);
        return s;
    }

    private static void assertTextAfter(int... cmd) {
        final StageScreen scene = cutsceneWith(scriptWith(cmd));
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return scene.halted;
            }
        }, 30);
        // Text 1 belongs to the key frame after the command, so seeing it proves the command did
        // not swallow that key frame.
        assertEquals(1, scene.textId);
        // KEY0 leaves the cutscene and goes straight on to the game screen.
        h.press(Harness.KEY0);
        h.waitScreen(GameScreen4.class, 300);
    }

    @Test
    public void e_cutsceneCommand32KeepsTheNextKeyFrame() {
        // Command 32 is given two operand bytes.
        assertTextAfter(32, 0, 0);
    }

    @Test
    public void f_cutsceneCommands34To36KeepTheNextKeyFrame() {
        // Command 34 is given four operand bytes and command 36 eight.
        assertTextAfter(34, 0, 0, 0, 0);
        assertTextAfter(36, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
