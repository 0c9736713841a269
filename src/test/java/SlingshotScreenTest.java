import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 3 (SlingshotScreen): the player rides an orb, 5/fire launches him, a crash soon after the start retries. */
public class SlingshotScreenTest
{
    static Harness h;
    static SlingshotScreen game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        game = (SlingshotScreen) h.playMinigame(3);
    }

    @Test
    public void launchFromTheOrbThenRetry() {
        assertEquals("starts on orb 0", 0, game.currentEnemy);
        assertEquals(0, game.phase);
        h.press(Harness.FIRE);
        assertEquals("fire does not launch", -1, game.currentEnemy);
        int climbed = 0;
        for (int i = 0; i < 300 && game.state == 1001; i++) {
            h.frames(1);
            climbed = Math.max(climbed, game.progress);
        }
        assertTrue("no height gained in flight", climbed > 0);
        // Nothing caught him: a crash within 5 s of the start is a free retry on the same stage.
        h.waitState(1000, 200);
        h.waitState(1001, 400);
        assertEquals("not back on orb 0", 0, game.currentEnemy);
    }
}
