/**
 * Waits for real play (state 1001) on three frames in a row: while the ready count (1000) is painted,
 * Screen.renderScreen shows state 1001 for the length of the paint.
 */
final class MinigamePlay
{
    static void await(Harness h, final GameScreen4 game) {
        h.waitFor(new Harness.Cond() {
            int seen;
            public boolean test() {
                seen = game.state == 1001 && !Screen.rendering && game.state == 1001 ? seen + 1 : 0;
                return seen >= 3;
            }
        }, 600);
    }
}
