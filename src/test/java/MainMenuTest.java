/*
 * Runs one started MIDlet through the main menu by simulated key presses, checking cursor wrap,
 * the saved cutscene option in Options, the data reset, the Help pages, About and Exit. All tests
 * share that MIDlet and the static GameSave state, so they run in name order a to f, and each test
 * but the last leaves the menu back in state 5 for the next one. Save data is read and written
 * only inside onGameThread. The Exit test comes last because Yes ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, main menu, Options, Help, About and Exit, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest
{
    static Harness h;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
    }

    @Test
    public void a_cursorWrapsBothWays() {
        // A fresh start puts the cursor at 0; UP wraps it to visibleCount - 1 and DOWN wraps it
        // back to 0.
        assertEquals(0, GameSave.menuCursor);
        h.press(Harness.UP);
        assertEquals(MenuScreen3.visibleCount - 1, GameSave.menuCursor);
        h.press(Harness.DOWN);
        assertEquals(0, GameSave.menuCursor);
    }

    @Test
    public void b_cutsceneOptionIsSavedAndReadBack() {
        h.selectMenuItem(6);
        assertEquals(8, Harness.state());
        while (MenuScreen4.menuItems[GameSave.optionCursor] != 25) {
            h.press(Harness.DOWN);
        }
        int before = GameSave.gameData[0];
        h.press(Harness.RIGHT);
        final int after = GameSave.gameData[0];
        assertTrue("the cutscene option did not change", after != before);
        h.onGameThread(new Runnable() {
            public void run() {
                // Setting -1 before the read proves that the value checked next came back from the
                // record store, not from memory.
                GameSave.gameData[0] = -1;
                GameSave.readSaveData();
            }
        });
        assertEquals(after, GameSave.gameData[0]);
        h.press(Harness.BACK);
        assertEquals(5, Harness.state());
    }

    @Test
    public void c_resetDataAsksFirstAndKeepsTheCutsceneOption() {
        h.selectMenuItem(6);
        while (MenuScreen4.menuItems[GameSave.optionCursor] != 27) {
            h.press(Harness.DOWN);
        }
        final int option = GameSave.gameData[0];
        h.onGameThread(new Runnable() {
            public void run() {
                GameSave.addCoins(5);
            }
        });
        h.press(Harness.FIRE);
        MenuScreen4 options = ((MenuScreen3) GameView.activeScreen).subMenu;
        assertEquals(12, options.state);
        // State 12 is the confirmation; FIRE there takes the default No back to state 8 with the 5
        // coins kept, while LEFT then FIRE picks Yes, reaches 13 and zeroes the coins.
        h.press(Harness.FIRE);
        assertEquals("No is the default answer", 8, options.state);
        assertEquals(5, GameSave.getCoins());
        h.press(Harness.FIRE, Harness.LEFT, Harness.FIRE);
        assertEquals(13, options.state);
        assertEquals(0, GameSave.getCoins());
        assertEquals(option, GameSave.gameData[0]);
        final Exception[] thrown = new Exception[1];
        h.onGameThread(new Runnable() {
            public void run() {
                try {
                    // The delete throws if the store is still open, so the exception slot shows
                    // whether the save before it closed the store; the write afterwards recreates
                    // the save.
                    RecordStore.deleteRecordStore(GameSave.saveFileName);
                } catch (Exception e) {
                    thrown[0] = e;
                }
                GameSave.writeSaveData(false);
            }
        });
        assertEquals("the save leaves its record store closed", null, thrown[0]);
        h.press(Harness.FIRE, Harness.BACK);
        assertEquals(5, Harness.state());
    }

    @Test
    public void d_helpPagesRunIntoTheGamePages() {
        h.selectMenuItem(7);
        MenuScreen4 help = ((MenuScreen3) GameView.activeScreen).subMenu;
        assertEquals(16, help.state);
        // Three RIGHT presses step pageCursor from 0 to 3 inside state 16; a fourth runs past the
        // last help page into state 17.
        h.press(Harness.RIGHT, Harness.RIGHT, Harness.RIGHT);
        assertEquals(3, GameSave.pageCursor);
        h.press(Harness.RIGHT);
        assertEquals(17, help.state);
        h.press(Harness.LEFT);
        assertEquals(16, help.state);
        h.press(Harness.SOFT_L);
        assertEquals(5, Harness.state());
    }

    @Test
    public void e_aboutOpensAndTheSoftKeyLeavesIt() {
        h.selectMenuItem(8);
        assertEquals(18, ((MenuScreen3) GameView.activeScreen).subMenu.state);
        h.press(Harness.SOFT_L);
        assertEquals(5, Harness.state());
    }

    @Test
    public void f_exitAsksAndYesEndsTheMidlet() {
        h.selectMenuItem(9);
        assertEquals(11, Harness.state());
        h.press(Harness.FIRE);
        assertEquals("No is the default answer", 5, Harness.state());
        h.selectMenuItem(9);
        h.press(Harness.LEFT, Harness.FIRE);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return h.destroyed();
            }
        }, 20);
    }
}
