/*
 * A short-lived effect drawn through the owning screen. It starts in status 2 and shows a randomly
 * chosen tile variant. Once its status becomes 15 it plays a burst animation, counting frames, and
 * removes itself after the sixth.
 */
import javax.microedition.lcdui.Graphics;

// 闪瞬间效果
public final class FlashEffect extends Actor {

    int frame;
    int variant;
    GameScreen4 screen;

    FlashEffect(GameScreen4 screen, int worldX, int worldY) {
        this.screen = screen;
        this.x = worldX;
        this.screenX = this.x;
        this.y = worldY;
        this.screenY = this.y;
        this.status = 2;
        this.frame = 0;
        // The tile index is fixed for the effect's whole life.
        this.variant = GameUtil.random(0, 4);
    }

    @Override
    final void dispose() {
    }

    @Override
    public final void update() {
        if (15 == this.status) {
            // The counter only advances in status 15; at the sixth increment the effect sets
            // status -1 and stops being drawn.
            this.frame++;
            if (this.frame >= 6) {
                this.status = -1;
            }
        }

        this.screenX = this.x;
        this.screenY = this.y;
    }

    @Override
    public final void render(Graphics g, int camX, int camY) {
        if (15 == this.status) {
            // Camera-relative positions are divided by 1000 before being passed to the screen's
            // draw calls.
            this.screen.drawBurst((this.x - camX) / 1000, (this.y - camY) / 1000, this.frame);
            return;
        }

        if (2 == this.status) {
            this.screen.drawTile(this.variant, (this.x - camX) / 1000, (this.y - camY) / 1000, 20);
        }

    }
}
