import javax.microedition.lcdui.Graphics;

// Menu backdrop scene with particle sprites.
final class MenuScreen2 extends Scene {
    public MenuScreen2() {
        BSprite lbi = GameUtil.loadSprite(34, true);
        lbi.buildImages(0, 0, -1, -1);
        lbi.clearPixelData();
        model = new FrameDrawer(lbi);
        width = GameUtil.screenWidth;
        height = GameUtil.screenHeight;
    }

    final void reset() {
        viewX = 0;
        viewY = 0;
        buildMenu();
    }

    final void tick() {
    }

    final void paint(Graphics g, int h3, int l) {
        canvas = g;
        viewX = h3;
        viewY = l;

        model.resetAt(GameSave.rewardCount);
        sound.update(h3 / 2, l / 2);

        drawBackground();
        sound.paint(canvas);
    }

    private void drawBackground() {
        // Solid fill whose colour depends on GameSave.rewardCount, then animation 6.
        canvas.setColor(0 == GameSave.rewardCount ? 51448 : 815777);
        canvas.fillRect(0, 0, 240, 320);
        model.drawAnimatedAt(canvas, 6, GameView.frameCounter, 0, 0);
    }

    private void buildMenu() {
        int[] iArr = new int[]{7, 8, 9, 4, 0, 2};
        int[] iArr7 = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        int[] iArr8 = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        int[] iArr9 = new int[]{100, 100};
        int[] iArr10 = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
        int[] iArr11 = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

        sound = new ParticleSystem(0xa, 1, false, iArr11, 0);
        sound.init(model, iArr, iArr7, iArr8, iArr9, iArr10);
        sound.setSpawnArea(0, 0x14, width, 0x128);
        sound.setRespawnArea(0, 0x14, width, 0x128);
        sound.setBounds(0, 0, width, height);
        sound.spawnAll();
    }
}
