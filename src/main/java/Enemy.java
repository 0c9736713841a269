import javax.microedition.lcdui.Graphics;

/**
 * GameScreen3's ground enemy. It stands at its map position; the screen updates it only while the
 * player is within 75 px, and each update steps its animation slot. It hits within 28 px and is
 * dropped once it is well past the left edge of the view.
 */
public final class Enemy extends Actor {
    FrameDrawer sheet;
    int spriteIndex;
    int frameCount;
    int frameTick;

    public Enemy(int startX, int startY) {
        x = startX;
        screenX = startX;
        y = startY;
        screenY = startY;
    }

    public final void attach(FrameDrawer frames, int idx) {
        sheet = frames;
        spriteIndex = idx;
        frameCount = sheet.getSequenceLength(spriteIndex);
        frameTick = 0;
    }

    public final void update() {
        frameTick++;
        if (frameTick >= frameCount) frameTick = 0;
        screenX = x;
        screenY = y;
    }

    public final void render(Graphics graphics, int viewX, int viewY) {
        if (viewX + 300 < x) return;
        sheet.setFrameIndex(spriteIndex, frameTick);
        sheet.drawAnchoredFrame(graphics, spriteIndex, screenX - viewX, screenY - viewY, 20);
        if (viewX - 100 > screenX) {
            status = -1;
        }
    }

    // true when closer than 28 pixels
    public final boolean hitTest(int px, int py) {
        return (px - screenX) * (px - screenX) + (py - screenY) * (py - screenY) < 784;
    }
}
