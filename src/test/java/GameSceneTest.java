import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Minigame 8 (GameScene): a bubble shot pops a cluster of its colour, new rows push the board down.
 * clusterOfMoreThanFiftyPops runs first: popClusterThenBoardReachesBottom ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSceneTest
{
    static Harness h;
    static GameScene game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = (GameScene) h.playMinigame(8);
    }

    @Test
    public void clusterOfMoreThanFiftyPops() {
        // New rows until the board holds more than 50 bubbles, then all of one colour (as rows of
        // one colour in a row leave it); a colour 3 bubble shot up joins them all.
        for (int i = 0; i < 20 && game.gemList.count <= 55; i++) {
            nextRowNow();
        }
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return game.rowPhase == 0;
            }
        }, 50);
        assertTrue("board has " + game.gemList.count + " bubbles", game.gemList.count > 55);
        h.onGameThread(new Runnable() {
            public void run() {
                game.dropTimer = 100000;
                game.gemList.rewind();
                while (null != game.gemList.current) {
                    game.gemList.current.type = 3;
                    if (game.gemList.current == game.gemList.tail) {
                        break;
                    }
                    game.gemList.next();
                }
            }
        });
        loadColour3AimedUp();
        final int points = game.points;
        h.press(Harness.FIRE);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return game.points > points;
            }
        }, 100);
        assertTrue("bubbles left: " + game.gemList.count, game.gemList.count < 10);
    }

    @Test
    public void popClusterThenBoardReachesBottom() {
        // Board rows are one colour each; the lowest row is colour 3.
        loadColour3AimedUp();
        final int points = game.points;
        final int coins = GameScreen4.score;
        h.press(Harness.FIRE);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return game.points > points && GameScreen4.score > coins;
            }
        }, 100);

        // New rows on a short timer until the lowest bubble passes y 226: game over.
        for (int i = 0; i < 40 && game.state != 1002; i++) {
            nextRowNow();
        }
        assertTrue("no game over; lowest bubble at " + game.maxHeight, game.state == 1002);
    }

    /** Loads a colour 3 bubble and aims straight up. */
    private static void loadColour3AimedUp() {
        h.onGameThread(new Runnable() {
            public void run() {
                game.cannon.value = 9999;
                game.cannon.setValue(3);
                game.launcher.aim = 90;
                game.launcher.aimStep = 0;
            }
        });
    }

    /** Brings the next new row on at once, unless one is already coming, and runs 15 frames. */
    private static void nextRowNow() {
        h.onGameThread(new Runnable() {
            public void run() {
                if (game.rowPhase == 0) {
                    game.dropTimer = 0;
                }
            }
        });
        h.frames(15);
    }
}
