import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 7 (IntroScreen): thrusting down scores depth, gliding up into the top edge crashes. */
public class IntroScreenTest
{
    static Harness h;
    static IntroScreen game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = (IntroScreen) h.playMinigame(7);
    }

    @Test
    public void thrustScoresAndGlideCrashes() {
        int before = game.points;
        int y = game.worldY;
        h.hold(Harness.FIRE, 5);
        assertTrue("5 thrusts the craft down", game.worldY > y);
        assertTrue("depth gives points", game.points > before);

        // 8 thrusts too.
        before = game.points;
        h.hold(Harness.KEY8, 5);
        assertTrue(game.points > before);

        // Released, the craft glides up until it touches the top of the view: crash, then game over.
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                GameScreen4.lastTickTime = 0;
                return game.state == 1002;
            }
        }, 3000);
        h.assertResultPaints(game);
    }
}
