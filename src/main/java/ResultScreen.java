import javax.microedition.lcdui.Graphics;

// Backdrop scene of the rope-swing descent (GameScene2): a solid fill and animation 0, which
// scrolls at half the view speed and repeats every screen height.
final class ResultScreen extends Scene {
    public ResultScreen() {
        BSprite spr = GameUtil.loadSprite(47, true);
        spr.buildImages(GameSave.rewardCount, 0, -1, -1);
        model = new FrameDrawer(spr);
        model.setPalette(GameSave.rewardCount);
        spr.clearPixelData();
        width = GameUtil.screenWidth;
        height = GameUtil.screenHeight;
    }

    final void reset() {
    }

    final void tick() {
    }

    final void paint(Graphics g, int mapX, int mapY) {
        canvas = g;
        canvas.setColor(0 == GameSave.rewardCount ? 0x78B4E6 : 0x1E2850);
        canvas.fillRect(0, 0, width, height);
        int top = mapY / 2 % height;
        if (top > 0) {
            top -= height;
        }
        model.drawAnimatedAt(canvas, 0, GameView.frameCounter, width / 2, top);
        model.drawAnimatedAt(canvas, 0, GameView.frameCounter, width / 2, top + height);
    }
}
