import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 1 (GameScreen3): the runner crosses the columns; 5 and 2 jump, twice at most. */
public class GameScreen3Test
{
    static Harness h;
    static GameScreen3 game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = (GameScreen3) h.playMinigame(1);
    }

    @Test
    public void jumpAlongThenFallIntoAGap() {
        int coins = 0;
        int points = 0;
        boolean jumped = false;
        boolean doubleChecked = false;
        for (int i = 0; i < 1500 && !(coins > 0 && doubleChecked); i++) {
            if (GameScreen3.player.getState() == 1 && i % 12 == 0) {
                h.press(Harness.KEY2);
                jumped |= GameScreen3.player.getState() == 2;
            } else if (!doubleChecked && GameScreen3.player.getState() == 2 && GameScreen3.player.jumpCount == 1) {
                // 5 jumps again in the air, once: a third press is refused.
                h.press(Harness.KEY5, Harness.KEY5);
                assertEquals("at most two jumps", 2, GameScreen3.player.jumpCount);
                doubleChecked = true;
            } else {
                h.frames(1);
            }
            // A free retry starts the level again, so keep the best run's counts.
            coins = Math.max(coins, GameScreen4.score);
            points = Math.max(points, game.points);
        }
        assertTrue("2 does not jump", jumped);
        assertTrue("no coin", coins > 0);
        assertTrue("no distance", points > 0);

        // No more jumps: the runner drops into a gap or runs into an enemy; past the free retry the game is over.
        for (int i = 0; i < 600 && game.state != 1002; i++) {
            GameScreen4.lastTickTime = 0;
            h.frames(1);
        }
        assertEquals("no game over", 1002, game.state);
    }
}
