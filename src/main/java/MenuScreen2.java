/*
 * Draws a menu backdrop: a solid fill, animation 6 of sprite 34 and a particle layer on top. The
 * constructor prepares the sprite images and the screen size; reset creates the particle system
 * through buildMenu, and paint then moves that system by half the map offset before drawing it
 * over the background.
 */
import javax.microedition.lcdui.Graphics;

// Menu backdrop scene with particle sprites.
final class MenuScreen2 extends Scene {
    public MenuScreen2() {
        BSprite spr = GameUtil.loadSprite(34, true);
        spr.buildImages(0, 0, -1, -1);
        spr.clearPixelData();
        model = new FrameDrawer(spr);
        width = GameUtil.screenWidth;
        height = GameUtil.screenHeight;
    }

    final void reset() {
        viewX = 0;
        viewY = 0;
        // buildMenu is where particles is created, so reset has to run before paint uses it.
        buildMenu();
    }

    final void tick() {
    }

    final void paint(Graphics g, int mapX, int mapY) {
        canvas = g;
        viewX = mapX;
        viewY = mapY;

        model.setPalette(GameSave.rewardCount);
        // Half the map offset makes the particles move more slowly than the map.
        particles.update(mapX / 2, mapY / 2);

        // Background first, so the particles painted next land on top of it.
        drawBackground();
        particles.paint(canvas);
    }

    private void drawBackground() {
        // Solid fill whose colour depends on GameSave.rewardCount, then animation 6.
        canvas.setColor(0 == GameSave.rewardCount ? 51448 : 815777);
        canvas.fillRect(0, 0, 240, 320);
        model.drawAnimatedAt(canvas, 6, GameView.frameCounter, 0, 0);
    }

    private void buildMenu() {
        int[] frameTypes = new int[]{7, 8, 9, 4, 0, 2};
        int[] firstUnused = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        int[] secondUnused = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        int[] thirdUnused = new int[]{100, 100};
        int[] frameLayers = new int[]{0, 0, 1, 1, 2, 2, 3, 3};
        int[] baseOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

        particles = new ParticleSystem(0xa, 1, false, baseOffsets, 0);
        particles.init(model, frameTypes, firstUnused, secondUnused, thirdUnused, frameLayers);
        // 0x14 and 0x128 are 20 and 296; spawn and respawn use the same area.
        particles.setSpawnArea(0, 0x14, width, 0x128);
        particles.setRespawnArea(0, 0x14, width, 0x128);
        particles.setBounds(0, 0, width, height);
        particles.spawnAll();
    }
}
