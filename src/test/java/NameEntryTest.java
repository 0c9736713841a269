/*
 * Checks the cheat code typed on the main menu, which unlocks everything and so shows the
 * Challenge item, then the name entry that Challenge asks for first. The three tests share one
 * MIDlet and run in name order, because b and c start from the menu that a leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat menu on the main menu (unlock all), then the name entry asked before Challenge. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameEntryTest
{
    static Harness h;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
    }

    /**
     * Reports whether an item id is among the first visibleCount entries of visibleItems; in these
     * tests id 4 is Challenge.
     */
    private static boolean inMenu(int item) {
        for (int i = 0; i < MenuScreen3.visibleCount; i++) {
            if (MenuScreen3.visibleItems[i] == item) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_cheatUnlockAllShowsChallenge() {
        assertFalse("Challenge is hidden on a new save", inMenu(4));
        Screen menu = GameView.activeScreen;
        // STAR 1 9 7 3 opens a Settings child with switchMode 1; KEY1 asks for invincibility,
        // which leaves state 0 outside a minigame, and KEY4 then FIRE unlocks all.
        h.press(Harness.STAR, Harness.KEY1, Harness.KEY9, Harness.KEY7, Harness.KEY3);
        assertEquals(1, menu.switchMode);
        assertTrue(menu.child instanceof Settings);
        h.press(Harness.KEY1);
        assertEquals("invincibility is offered only in a minigame", 0, menu.child.state);
        h.press(Harness.KEY4, Harness.FIRE);
        assertEquals(0, menu.switchMode);
        assertTrue(GameSave.isAllUnlocked());
        assertTrue(inMenu(4));
    }

    @Test
    public void b_nameEntryRefusesAnEmptyName() {
        while (MenuScreen3.visibleItems[GameSave.menuCursor] != 4) {
            h.press(Harness.DOWN);
        }
        h.press(Harness.FIRE);
        assertEquals(20, Harness.state());
        h.press(Harness.FIRE);
        assertEquals(20, Harness.state());
        assertEquals(0, GameSave.getGameValue(2));
    }

    @Test
    public void c_multiTapTypesDeletesAndSaves() {
        // The frames(20) pauses between keys let each letter settle before the next key is
        // pressed; STAR then deletes the last letter.
        h.press(Harness.KEY2, Harness.KEY2);      // B
        h.frames(20);
        h.press(Harness.KEY3);                    // D
        h.frames(20);
        h.press(Harness.KEY9);                    // W
        h.frames(20);
        assertEquals("BDW", MenuScreen3.typedName);
        h.press(Harness.STAR);
        assertEquals("BD", MenuScreen3.typedName);
        // Eight G presses on top of BD stop at the 8-letter limit, so only six of them are kept.
        for (int i = 0; i < 8; i++) {
            h.press(Harness.KEY4);
            h.frames(20);
        }
        assertEquals("at most 8 letters", "BDGGGGGG", MenuScreen3.typedName);
        h.press(Harness.FIRE);
        assertEquals("BDGGGGGG", GameSave.playerName);
        assertEquals(1, GameSave.getGameValue(2));
        assertEquals(14, GameSave.currentScreen);
    }
}
