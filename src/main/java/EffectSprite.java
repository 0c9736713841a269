/*
 * A stationary effect whose kind (8 to 11) selects one of frames 23 to 26 on a shared sheet.
 * update advances that frame's animation, and render draws it at a camera-relative position
 * projected through GameScreen.projectX. hitTest reports contact by squared distance from its
 * position. setSprite must run before update or render, because it sets both the sheet and the
 * frame index.
 */
import javax.microedition.lcdui.Graphics;

// 效果精灵 (帧 23 - 26)
public final class EffectSprite extends Actor {

    FrameDrawer sprite;
    int frameId;
    int kind;

    // 初始化相对世界坐标
    public EffectSprite(int x, int y, int kind) {
        this.x = x;
        this.screenX = this.x;
        this.y = y;
        this.screenY = this.y;
        this.kind = kind;
    }

    @Override
    public final void dispose() {
    }

    // 设置精灵
    public final void setSprite(FrameDrawer sprite) {
        this.sprite = sprite;

        // Any other kind leaves frameId at 0.
        switch (kind) {
            case 8: 
                frameId = 23;
                break;
            case 9: 
                frameId = 24;
                break;
            case 10: 
                frameId = 25;
                break;
            case 11: 
                frameId = 26;
                break;
        }
    }

    // 检查精灵碰撞
    @Override
    public final int handleEvent(int x, int y, int w, int h) {
    	return 0;
    }

    @Override
    public final void update() {
        sprite.advanceFrame(frameId); // 获得帧数据
    }

    @Override
    public final void render(Graphics graphics, int cameraX, int cameraY) {
        sprite.drawAnchoredFrame(graphics, frameId, getScreenOffset(screenX - cameraX, screenY - cameraY), screenY - cameraY, 20); // _anchor=TOP|LEFT
    }

    // 距离平方小于 300 时视为接触
    public final boolean hitTest(int mapX, int mapY) {
        // Squared distance avoids a square root, so contact means a distance under about 17 units.
        // Offsets of (12,12) give 288 and hit; offsets of (13,13) give 338 and miss.
        if (300 > distanceSq(screenX, screenY, mapX, mapY)) {
            return true;
        }
        return false;
    }

    private static int distanceSq(int x1, int y1, int x2, int y2) {
        int dx = (x2 - x1) * (x2 - x1);
        int dy = (y2 - y1) * (y2 - y1);

        return dx + dy;
    }

    private static int getScreenOffset(int x, int y) {
        // Only the x coordinate is projected; render passes the camera-relative y through
        // unchanged.
        return GameScreen.projectX(x, y);
    }

}
