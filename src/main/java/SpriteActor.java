/*
 * Draws one animated frame: update advances it, and render divides the position minus the camera
 * by 1000 to get pixels.
 */
import javax.microedition.lcdui.Graphics;

// Actor drawing one animated frame; positions are in 1/1000 pixel units.
public final class SpriteActor extends Actor {
    int frameId;
    FrameDrawer animator;

    SpriteActor() {
    }

    SpriteActor(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setAnimation(FrameDrawer animation, int frame) {
        this.frameId = frame;
        // animator is set only here, so this must be called before update or render.
        this.animator = animation;
    }

    final void dispose() {
    }

    public final void update() {
        animator.advanceFrame(frameId);
    }

    public final void render(Graphics g, int camX, int camY) {
        // Example: x 125000 with camX 5000 draws at pixel 120.
        animator.drawAnchoredFrame(g, frameId, (x - camX) / 1000, (y - camY) / 1000, 20);
    }
}
