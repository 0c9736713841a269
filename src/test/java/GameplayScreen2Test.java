/*
 * Starts minigame 6, checks that the player swings on the first rope, then lets go with fire and
 * expects a forward jump that scores distance.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Minigame 6 (GameplayScreen2): the player swings on a rope (Ship) and 5/fire lets go with a jump. */
public class GameplayScreen2Test
{
    static Harness h;
    static GameplayScreen2 game;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        game = (GameplayScreen2) h.playMinigame(6);
    }

    @Test
    public void swingThenLetGo() {
        assertNotNull("not on the first rope", game.target);
        // Status 5 is the player's hanging state on a rope.
        assertEquals("player not hanging", 5, game.player.status);
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        for (int i = 0; i < 20; i++) {
            h.frames(1);
            minX = Math.min(minX, game.player.x);
            maxX = Math.max(maxX, game.player.x);
        }
        // Positions are in 1/1000 px, so the player must sweep more than 20 px within 20 frames.
        assertTrue("the rope does not swing", maxX - minX > 20000);
        final int x = game.player.x;
        // press runs two frames, so target must already be cleared once it returns.
        h.press(Harness.FIRE);
        assertNull("fire does not let go", game.target);
        h.frames(5);
        assertTrue("no jump forward", game.player.x > x);
        assertTrue("no distance points", game.points > 0);
    }
}
