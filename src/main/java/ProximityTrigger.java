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
        this.drawX = x;
        this.y = y;
        this.drawY = y;
        this.state = 2;
        this.animTimer = 0;
        this.frameBase = frameBase;
        this.variant = variant;
    }

    final void reset() {
    }

    // Advance the collected animation; the trigger expires after 6 ticks.
    public final void update() {
        if (15 == this.state) {
            this.animTimer++;
            if (this.animTimer >= 6) {
                this.state = -1;
            }
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        if (0 == this.variant) {
            if (15 == this.state) {
                owner.spriteSheet.drawAnimatedAt(g, 1, animTimer, drawX - camX, drawY - camY);
            } else if (2 == this.state) {
                ((GameScreen4) this.owner).markers.drawAnimatedAt(g,
                        0 + frameBase,
                        GameView.frameCounter, drawX - camX, drawY - camY);
            }
        } else {
            if (15 == this.state) {
                owner.spriteSheet.drawAnimatedAt(g, 1, animTimer, drawX - camX, drawY - camY);
            } else if (2 == this.state) {
                ((GameScreen4) this.owner).markers.drawAnimatedAt(g,
                        5, GameView.frameCounter,
                        drawX - camX, drawY - camY);
            }
        }
    }

    // Collects the pickup when the squared distance is below 625.
    public final boolean checkTouch(int pickupX, int pickupY) {
        if (2 != state) return false; // already collected/spent
        if (625 > distanceSquared(drawX, drawY, pickupX, pickupY)) {
            this.state = 15; // collected — plays the anim
            return true;
        }
        return false;
    }

    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }
}
