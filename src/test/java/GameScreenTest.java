import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 4 (GameScreen): the carrier steered with 4/6 between the track edges, 5 reverses it. */
public class GameScreenTest
{
    static Harness h;
    static GameScreen game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = (GameScreen) h.playMinigame(4);
    }

    /** 4 turns the carrier left, 6 right, toward the middle of the track. */
    private static void steer() {
        if (game.player.x > 124) {
            h.press(Harness.KEY4);
        } else if (game.player.x < 116) {
            h.press(Harness.KEY6);
        } else {
            h.frames(1);
        }
    }

    @Test
    public void steerCollectLevelUpThenCrashIntoAnEdge() {
        final int points = game.points + game.distance;
        final int coins = GameScreen4.score;
        for (int i = 0; i < 600 && (GameScreen4.score == coins || game.level < 2); i++) {
            steer();
        }
        assertTrue("no coin taken", GameScreen4.score > coins);
        assertTrue("no points", game.points + game.distance > points);
        assertTrue("no level end", game.level >= 2);

        h.press(Harness.KEY4);
        assertEquals("4 turns the carrier left", 0, game.player.direction);
        h.press(Harness.KEY5);
        assertEquals("5 reverses the carrier", 1, game.player.direction);

        // Left alone, the carrier drifts into an edge; past the 5 s free retry the game is over.
        for (int i = 0; i < 600 && game.state != 1002; i++) {
            GameScreen4.lastTickTime = 0;
            h.frames(1);
        }
        assertEquals("no game over", 1002, game.state);
        h.assertResultPaints(game);
    }
}
