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
        final int coins = GameScreen4.score;
        int points = 0;
        boolean jumped = false;
        boolean doubleChecked = false;
        for (int i = 0; i < 1500 && !(GameScreen4.score > coins && doubleChecked && GameScreen4.hasElapsed(5000) && game.state == 1001); i++) {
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
            points = Math.max(points, game.retryTick);
        }
        assertTrue("2 does not jump", jumped);
        assertTrue("no coin", GameScreen4.score > coins);
        assertTrue("no distance", points > 0);

        // No more jumps: the runner drops into a gap or runs into an enemy; the game is over.
        h.waitState(1002, 600);
    }
}
