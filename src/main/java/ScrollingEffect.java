import javax.microedition.lcdui.Graphics;

// 滚动效果
public final class ScrollingEffect extends Actor {

    int imageIndex;
    FrameDrawer sheet;

    public ScrollingEffect(int posX, int posY, FrameDrawer sheet, int loopCount, int kind, int imageIndex) {

        this.worldX = posX;
        this.worldY = posY;
        this.kind = kind;
        this.imageIndex = imageIndex;
        this.sheet = sheet;
    }

    @Override
    public final void clearState() {
    }

    @Override
    public final int checkCollision(int x, int y, int w, int h) {
    	return 0;
    }

    // 动画
    @Override
    public final void update() {
        this.sheet.loadFrame(this.imageIndex); //获得帧图片
    }

    // 绘制
    @Override
    public final void draw(Graphics g, int camX, int camY) {
        if (this.worldY < camY - 50) {
            return;
        }

        this.sheet.drawAnchoredFrame(g, this.imageIndex, getScreenOffset(this.worldX - camX, this.worldY - camY), this.worldY - camY, 20); // _anchor=TOP|LEFT
        if (camY + 350 < this.worldY) {
            this.status = -1;
        }
    }

    private static int getScreenOffset(int i, int i2) {
        return GameScreen.projectX(i, i2);
    }
}
