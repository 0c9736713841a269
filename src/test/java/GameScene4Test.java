import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 11 (GameScene4): 5 (or 2) launches the walker nearest the tower onto its top. */
public class GameScene4Test
{
    static Harness h;
    static GameScene4 game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        game = (GameScene4) h.playMinigame(11);
    }

    /** True while a walker stands within 6 px of the top tower. */
    private static boolean walkerUnderTop() {
        for (int i = 0; i < 12; i++) {
            if (game.creepAlive[i] && game.creepState[i] == 0 && game.creepKind[i] == 0
                    && Math.abs(game.creepFixedX[i] / 100 - game.towerX[game.currentTower]) < 6) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void stackWalkersThenLetOneReachTheWall() {
        final int points = game.points;
        final int towers = game.towerCount;
        int launches = 0;
        for (int i = 0; i < 900 && game.towerCount < towers + 2; i++) {
            if (walkerUnderTop()) {
                h.press(launches++ % 2 == 0 ? Harness.KEY5 : Harness.KEY2);
            } else {
                h.frames(1);
            }
        }
        assertTrue("no walker stacked", game.towerCount >= towers + 2);
        assertTrue("no points", game.points > points);

        // No launches: a walker reaches the far wall and the tower falls; past the free retry the game is over.
        for (int i = 0; i < 900 && game.state != 1002; i++) {
            GameScreen4.lastTickTime = 0;
            h.frames(1);
        }
        assertTrue("no game over", game.state == 1002);
        h.assertResultPaints(game);
    }

    /** The title scene's sky: the stripes stay visible under the sprites (row 0 is stripe 0xeed6 at view 0). */
    @Test
    public void backgroundShowsTheStripes() {
        final int[] px = new int[1];
        h.onGameThread(new Runnable() {
            public void run() {
                javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
                game.background.paintScreen(img.getGraphics(), 0, 0);
                img.getRGB(px, 0, 240, 120, 2, 1, 1);
            }
        });
        assertEquals(0xeed6, px[0] & 0xffffff);
    }
}
