/*
 * A decoration that advances one fixed frame index on its sheet every update. It draws that frame
 * at a camera-relative position projected through GameScreen.projectX. It skips drawing when more
 * than 50 units above the camera, and marks itself for removal once it is more than 350 below
 * camY.
 */
import javax.microedition.lcdui.Graphics;

// 滚动效果
public final class ScrollingEffect extends Actor {

    int imageIndex;
    FrameDrawer sheet;

    public ScrollingEffect(int posX, int posY, FrameDrawer sheet, int loopCount, int kind, int imageIndex) {

        this.x = posX;
        this.y = posY;
        this.type = kind;
        this.imageIndex = imageIndex;
        this.sheet = sheet;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final int handleEvent(int x, int y, int w, int h) {
    	return 0;
    }

    // 动画
    @Override
    public final void update() {
        this.sheet.advanceFrame(this.imageIndex); //获得帧图片
    }

    // 绘制
    @Override
    public final void render(Graphics g, int camX, int camY) {
        if (this.y < camY - 50) {
            return;
        }

        this.sheet.drawAnchoredFrame(g, this.imageIndex, getScreenOffset(this.x - camX, this.y - camY), this.y - camY, 20); // _anchor=TOP|LEFT
        // The check runs after drawing. Example: with camY 0 and y 360 the effect is drawn once
        // more, then gets status -1.
        if (camY + 350 < this.y) {
            this.status = -1;
        }
    }

    private static int getScreenOffset(int x, int y) {
        return GameScreen.projectX(x, y);
    }
}
