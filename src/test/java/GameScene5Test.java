import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 10 (GameScene5): the runner circles the tunnel, 6/4 pick the way round, 5 reverses. */
public class GameScene5Test
{
    static Harness h;
    static GameScene5 game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = (GameScene5) h.playMinigame(10);
    }

    /** Angle from the runner to object i, -180..179. */
    private static int way(int i) {
        return (game.angles[i] - game.angles[0] + 540) % 360 - 180;
    }

    /** The closest block still ahead of the runner, or -1. */
    private static int nextBlock() {
        int target = -1;
        for (int i = 1; i < 50; i++) {
            if (game.active[i] && (game.kinds[i] == 1 || game.kinds[i] >= 3 && game.kinds[i] <= 5)
                    && game.depths[i] > game.depths[0] - 40
                    && (target < 0 || game.depths[i] < game.depths[target])) {
                target = i;
            }
        }
        return target;
    }

    /** 6 turns the runner to positive angles, 4 to negative ones: away from the block, or into it. */
    private static void steer(boolean into) {
        int b = nextBlock();
        boolean up = b >= 0 && (way(b) > 0) == into;
        if (b >= 0 && up && game.speeds[0] < 0) {
            h.press(Harness.KEY6);
        } else if (b >= 0 && !up && game.speeds[0] > 0) {
            h.press(Harness.KEY4);
        } else {
            h.frames(1);
        }
    }

    @Test
    public void dodgeBlocksThenRunIntoOne() {
        // A free retry (crash within 5 s) clears the points, so wait for points in one run.
        for (int i = 0; i < 3000 && game.points == 0; i++) {
            steer(false);
        }
        assertTrue("no points", game.points > 0);

        int speed = game.speeds[0];
        h.press(Harness.KEY5);
        assertEquals("5 reverses the runner", -speed, game.speeds[0]);

        // Past the 5 s free retry, run into a block: the game is over.
        for (int i = 0; i < 1500 && game.state != 1002; i++) {
            GameScreen4.lastTickTime = 0;
            steer(true);
        }
        assertEquals("no game over", 1002, game.state);
    }
}
