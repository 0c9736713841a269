import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 2 (GameplayScreen): 5 or 2 launches a spring under the runner, who jumps off it. */
public class GameplayScreenTest
{
    static Harness h;
    static GameplayScreen game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = (GameplayScreen) h.playMinigame(2);
    }

    /** The y of the nearest coin still ahead of the runner, or -1. */
    private static int coinAhead() {
        int best = -1;
        int bestX = 9999;
        for (Actor a = game.bubbles.head; a != null; a = a.next) {
            if (a.status == 2 && ((ScoreBubble) a).mode == 0 && a.screenX > 40 && a.screenX < bestX) {
                bestX = a.screenX;
                best = a.screenY;
            }
        }
        return best;
    }

    @Test
    public void springJumpsCollectCoinsThenAnEnemyEndsTheGame() {
        int coins = 0;
        boolean jumped = false;
        for (int i = 0; i < 1500 && !(coins > 0 && jumped); i++) {
            // Springs keep the runner climbing while a coin ahead is higher up.
            int coinY = coinAhead();
            if (coinY >= 0 && game.player.screenY > coinY + 10 && i % 4 == 0) {
                h.press(i % 8 == 0 ? Harness.KEY5 : Harness.KEY2);
            } else {
                h.frames(1);
            }
            jumped |= game.player.status == 1;
            coins = Math.max(coins, GameScreen4.score);
        }
        assertTrue("the spring never lifted the runner", jumped);
        assertTrue("no coin", coins > 0);
        assertTrue("no distance", game.points > 0);

        // Without springs the runner stays on the ground, where the low flyers knock him down.
        for (int i = 0; i < 3000 && game.state != 1002; i++) {
            GameScreen4.lastTickTime = 0;
            h.frames(1);
        }
        assertTrue("no game over: state " + game.state + ", runner status " + game.player.status + " y " + game.player.screenY,
                game.state == 1002);
    }
}
