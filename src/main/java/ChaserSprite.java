/*
 * A map-anchored sprite that loops through the frames of one sheet sequence and draws itself
 * relative to the view. It sets its status to -1 once it falls well behind the view, and it
 * reports hits by distance. attach must run before update or render, because the sheet and frame
 * count come from it. update wraps the frame counter and copies the world position into the screen
 * position, which render then offsets by the view origin.
 */
import javax.microedition.lcdui.Graphics;

public final class ChaserSprite extends Actor {
    FrameDrawer sheet;
    boolean visible;
    int spriteIndex;
    int frameCount = 0;
    int frameTick = 0;
    int baseY;

    public ChaserSprite(int startX, int startY, int kind, int speed)
    {
        visible = false;
        x = startX;
        screenX = startX;
        y = startY;
        screenY = y;
        baseY = y;
    }

    public final void attach(FrameDrawer frames, int idx) {
        sheet = frames;
        spriteIndex = idx;
        frameCount = sheet.getSequenceLength(spriteIndex);
        frameTick = 0;
    }

    public final void dispose() {
    }

    public final int handleEvent(int eventType, int newX, int newY, int arg)
    {
        return 0;
    }

    public final void update() {
        // cycle through frames
        frameTick++;
        // If attach has not run, frameCount is 0, so frameTick is set back to 0 on every update.
        if (frameTick >= frameCount) frameTick = 0;
        screenX = x;
        screenY = y;
    }


    public final void render(Graphics graphics, int viewX, int viewY)
    {
        // Drawing is skipped when the sprite is more than 300 pixels right of the view's left
        // edge, and visible then keeps its earlier value.
        if(viewX + 300 < x) return;
        visible = true;
        graphics.setColor(0x585858);
        sheet.setFrameIndex(spriteIndex, frameTick);
       sheet.drawAnchoredFrame(graphics, spriteIndex, screenX - viewX, screenY - viewY, 20);
        // drop the sprite once it is well past the left edge of the view
        if(viewX - 100 > screenX)
        {
            status = -1;
        }
    }

    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    // true when closer than 28 pixels
    public final boolean hitTest(int x1, int y1) {
        // 784 is 28 squared, so no square root is needed. For example, an offset of (20, 20) gives
        // 800, which is not a hit.
        return 784 > distanceSquared(screenX, screenY, x1, y1);

    }
}
