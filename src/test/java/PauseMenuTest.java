/*
 * Plays minigame 4 in one MIDlet and drives its pause menu, a MainMenuScreen shown as the game's
 * child, then the cheat code that turns on invincibility and the quit confirmation. The tests
 * share the game and run in name order, and each one closes the pause so that the next can reopen
 * it with BACK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a minigame and the invincibility cheat, in one run of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest
{
    static Harness h;
    static GameScreen4 game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = h.playMinigame(4);
    }

    @Test
    public void a_backOpensThePauseMenuAndResumeClosesIt() {
        h.press(Harness.BACK);
        assertTrue(game.child instanceof MainMenuScreen);
        h.press(Harness.FIRE);
        assertNull(game.child);
        assertEquals(0, game.switchMode);
    }

    @Test
    public void b_optionsOpenAndCloseInsideThePause() {
        // DOWN then FIRE in the pause opens Options as a MenuScreen4 child in state 8; BACK closes
        // it, and UP then FIRE picks resume.
        h.press(Harness.BACK, Harness.DOWN, Harness.FIRE);
        MainMenuScreen pause = (MainMenuScreen) game.child;
        assertTrue(pause.child instanceof MenuScreen4);
        assertEquals(8, pause.child.state);
        h.press(Harness.BACK);
        assertNull(pause.child);
        assertEquals(0, pause.mode);
        h.press(Harness.UP, Harness.FIRE);
        assertNull(game.child);
    }

    @Test
    public void c_invincibilityCheatKeepsThePowerUpFull() {
        h.press(Harness.STAR, Harness.KEY1, Harness.KEY9, Harness.KEY7, Harness.KEY3);
        assertTrue(game.child instanceof Settings);
        h.press(Harness.KEY1, Harness.FIRE);
        assertNull(game.child);
        assertTrue(Settings.invincible);
        // Two frames let the game apply invincibility; the combo bonus then sits within one of
        // maxComboValue.
        h.frames(2);
        assertTrue(GameScreen4.comboBonus >= GameScreen4.maxComboValue - 1);
    }

    @Test
    public void d_quitToMainMenuAsksFirst() {
        h.press(Harness.BACK);
        // Four DOWN presses reach the quit entry; its mode 3 confirmation defaults to No, so LEFT
        // is needed before FIRE to leave for menu state 5.
        for (int i = 0; i < 4; i++) {
            h.press(Harness.DOWN);
        }
        h.press(Harness.FIRE);
        MainMenuScreen pause = (MainMenuScreen) game.child;
        assertEquals(3, pause.mode);
        h.press(Harness.FIRE);
        assertEquals("No is the default answer", 0, pause.mode);
        h.press(Harness.FIRE, Harness.LEFT, Harness.FIRE);
        h.waitScreen(MenuScreen3.class, 300);
        h.waitState(5, 300);
    }
}
