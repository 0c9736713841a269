import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 9 (GameScene2): jump onto the swing, flip the pivot to zig-zag down, points per depth. */
public class GameScene2Test
{
    static Harness h;
    static GameScene2 game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = (GameScene2) h.playMinigame(9);
    }

    @Test
    public void swingDownToTheEndOfTheGame() {
        h.press(Harness.FIRE);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return game.playerState == 2;
            }
        }, 40);

        // 4 flips the pivot as 5 does.
        int pivotX = game.pivotX;
        int pivotY = game.pivotY;
        h.press(Harness.LEFT);
        assertTrue(game.pivotX != pivotX || game.pivotY != pivotY);

        // Flip whenever the player hangs below the pivot, until the level ends or the game is over.
        int points = game.points;
        int level = game.currentLevel;
        for (int i = 0; i < 2000 && game.state != 1002 && game.currentLevel == level; i++) {
            GameScreen4.lastTickTime = 0;
            if (game.swingAngle >= 225 && game.swingAngle <= 285) {
                h.press(Harness.FIRE);
            } else {
                h.frames(1);
            }
        }
        assertTrue("points for depth", game.points > points);
        assertTrue("level end or game over", game.state == 1002 || game.currentLevel > level);
    }
}
