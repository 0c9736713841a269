import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 0 (GameScene3): reversing the runner, the free retry, shooting a falling item back up, game over. */
public class GameScene3Test
{
    static Harness h;
    static GameScene3 game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = (GameScene3) h.playMinigame(0);
    }

    @Test
    public void reverseShootAndLose() {
        // The runner starts moving left: 4 does not reverse it, 6 and 5 do.
        assertEquals(2, game.direction);
        h.press(Harness.LEFT);
        assertEquals(2, game.direction);
        h.press(Harness.RIGHT);
        assertEquals(3, game.direction);
        h.press(Harness.KEY5);
        assertEquals(2, game.direction);

        // An item lost within 5 s of the start is a free retry: the level restarts with the ready count.
        h.onGameThread(new Runnable() {
            public void run() {
                game.itemActive[0] = true;
                game.itemType[0] = 0;
                game.itemPhase[0] = 0;
                game.itemPosY[0] = 319;
                game.itemSpeed[0] = 2;
            }
        });
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return GameScreen4.shouldRetryBlink;
            }
        }, 5);
        h.waitState(1001, 300);

        // Three falling items just above the runner; a reversal fires two shots up at them.
        final int before = game.points;
        h.onGameThread(new Runnable() {
            public void run() {
                for (int i = 0; i < 3; i++) {
                    game.itemActive[i] = true;
                    game.itemType[i] = 0;
                    game.itemPhase[i] = 0;
                    game.itemPosX[i] = game.playerX - 20 + i * 20;
                    game.itemPosY[i] = 200;
                    game.itemSpeed[i] = 1;
                    game.itemHitRadius[i] = 12;
                }
            }
        });
        h.press(Harness.FIRE);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return game.points > before;
            }
        }, 40);

        // Past the 5 s free-retry window, the next item that falls past the bottom ends the game.
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                GameScreen4.lastTickTime = 0;
                return game.state == 1002;
            }
        }, 3000);
        assertTrue(Blinker.score > 0);
    }
}
