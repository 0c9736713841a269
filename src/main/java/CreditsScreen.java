import javax.microedition.lcdui.Graphics;

// Backdrop scene of the orbit-hopping climb (SlingshotScreen, ScreenHolder type 3): a solid sky
// fill and animation 0 centred on the screen.
final class CreditsScreen extends Scene {
    public CreditsScreen() {
        BSprite spr = GameUtil.loadSprite(22, true);
        spr.buildImages(GameSave.rewardCount, 0, -1, -1);
        spr.clearPixelData();
        model = new FrameDrawer(spr);
        width = GameUtil.screenWidth;
        height = GameUtil.screenHeight;
    }

    final void reset() {
        layer = 0;
    }

    final void tick() {
    }

    final void paint(Graphics g, int mapX, int mapY) {
        canvas = g;
        model.setPalette(GameSave.rewardCount);
        canvas.setColor(0 == GameSave.rewardCount ? 0x5A8CD2 : 0x141E3C);
        canvas.fillRect(0, 0, width, height);
        model.drawAnimatedAt(canvas, 0, GameView.frameCounter, width / 2, height / 2);
    }
}
