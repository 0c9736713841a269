import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 5 (GameScreen2): 4/6 run the baskets under the thrown objects, 5 reverses; a broken object ends the game. */
public class GameScreen2Test
{
    static Harness h;
    static GameScreen2 game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = (GameScreen2) h.playMinigame(5);
    }

    /** Runs toward the lowest falling object: 6 to the right, 4 to the left. */
    private static void chase() {
        int target = -1;
        for (int i = 0; i < 20; i++) {
            if (game.enemyActive[i] && game.enemyState[i] == 0 && game.enemyType[i] != 6
                    && (target < 0 || game.enemyY[i] > game.enemyY[target])) {
                target = i;
            }
        }
        if (target >= 0 && game.enemyX[target] > game.mapX + 10 && game.moveMode == 2) {
            h.press(Harness.KEY6);
        } else if (target >= 0 && game.enemyX[target] < game.mapX - 10 && game.moveMode == 1) {
            h.press(Harness.KEY4);
        } else {
            h.frames(1);
        }
    }

    @Test
    public void catchObjectsThenLetOneBreak() {
        final int points = game.points;
        final int coins = GameScreen4.score;
        for (int i = 0; i < 900 && !(GameScreen4.score > coins && game.points > points); i++) {
            chase();
        }
        assertTrue("nothing caught", GameScreen4.score > coins && game.points > points);

        int mode = game.moveMode;
        h.press(Harness.KEY5);
        assertTrue("5 reverses the run", game.moveMode != mode);

        // Uncaught, an object breaks on its third bounce; past the 5 s free retry the game is over.
        for (int i = 0; i < 1500 && game.state != 1002; i++) {
            GameScreen4.lastTickTime = 0;
            h.frames(1);
        }
        assertTrue("no game over", game.state == 1002);
    }
}
