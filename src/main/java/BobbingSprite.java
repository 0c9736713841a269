import javax.microedition.lcdui.Graphics;

// Sprite that drifts horizontally; types 5 and 9 draw with a vertical offset, type 10 oscillates that offset.
public final class BobbingSprite extends Actor {
    int speed;
    int bobStep;
    int bobOffset;

    FrameDrawer animator;
    int frameId;

    public BobbingSprite(int startX, int startY, int xPerTick, int mode, FrameDrawer sprite, int cellId) {
        x = startX;
        screenX = startX;
        y = startY;
        screenY = startY;
        speed = xPerTick;
        type = mode;
        bobStep = 5;
        bobOffset = -70; // starting offset (limits ±70)
        animator = sprite;
        frameId = cellId;
        animator.setCell(frameId, true);
    }

    public final void dispose() {

    }

    // Bobbing sprite is decorative — never hit-tested.
    public final int handleEvent(int msg, int a, int b, int c) {
        return 0;
    }

    public final void update() {
        x += speed;
        if (10 == type) {

            bobOffset += bobStep;
            if (70 < bobOffset) {
                bobStep = -5;
            } // reverse at +70
            if (-70 > bobOffset) {
                bobStep = 5;
            } // reverse at -70
        }
        screenX = x; // screenX mirrors logical x
        if (9 == type || 5 == type) {
            screenY = y + bobOffset / 5; // bobOffset/5 in ±14 px
        }
        animator.advanceFrame(frameId);
    }

    // Drawn at screenX directly; only the vertical camera offset is applied.
    public final void render(Graphics g, int camX, int camY) {
        animator.drawAnchoredFrame(g, frameId, screenX, screenY - camY, 20);
    }
}
