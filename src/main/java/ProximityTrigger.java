/*
 * A pickup with three states. While idle (2), render loops an animation, and hitTest switches to
 * 15 when a point comes near. update then counts animTimer to 6 and sets -1, while render draws
 * the owner's burst with the current timer.
 */
import javax.microedition.lcdui.Graphics;

// Pickup; state 2 = idle, 15 = collected animation, -1 = expired.
public final class ProximityTrigger extends Actor {
    GameScreen owner;
    int animTimer;
    int variant;
    int frameBase;

    ProximityTrigger(GameScreen screen, int x, int y, int variant, int frameBase) {
        this.owner = screen;
        this.x = x;
        this.screenX = x;
        this.y = y;
        this.screenY = y;
        this.status = 2;
        this.animTimer = 0;
        this.frameBase = frameBase;
        this.variant = variant;
    }

    final void dispose() {
    }

    // Advance the collected animation; the trigger expires after 6 ticks.
    public final void update() {
        if (15 == this.status) {
            // animTimer starts at 0 and reaches 6 on the sixth update after collection, so the
            // burst is drawn with timer values 0 to 5.
            this.animTimer++;
            if (this.animTimer >= 6) {
                this.status = -1;
            }
        }
    }

    public final void render(Graphics g, int camX, int camY) {
        // The two variants differ only in the idle animation: frameBase for variant 0, fixed
        // animation 5 for any other.
        if (0 == this.variant) {
            if (15 == this.status) {
                owner.drawBurst(screenX - camX, screenY - camY, animTimer);
            } else if (2 == this.status) {
                this.owner.hudFrames.drawAnimatedAt(g,
                        frameBase,
                        GameView.frameCounter, screenX - camX, screenY - camY);
            }
        } else {
            if (15 == this.status) {
                owner.drawBurst(screenX - camX, screenY - camY, animTimer);
            } else if (2 == this.status) {
                this.owner.hudFrames.drawAnimatedAt(g,
                        5, GameView.frameCounter,
                        screenX - camX, screenY - camY);
            }
        }
    }

    // Collects the pickup when the squared distance is below 625.
    public final boolean hitTest(int pickupX, int pickupY) {
        // Only an idle trigger can be collected, so a second hit during the burst returns false.
        if (2 != status) return false; // already collected/spent
        // 625 is 25 squared, and the test is strict: dx = 15, dy = 20 gives 225 + 400 = 625, which
        // is not collected.
        if (625 > distanceSquared(screenX, screenY, pickupX, pickupY)) {
            this.status = 15; // collected — plays the anim
            return true;
        }
        return false;
    }

    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }
}
