/*
 * Draws animations from sprite 51, all centred horizontally at the top edge. The first paint after
 * reset draws animations 0, 1 and 3; every later paint draws 0, 1, 2 and 3, in that order. The
 * constructor builds the images in the current reward palette, and tick only moves seven offset
 * fields that paint does not read.
 */
import javax.microedition.lcdui.Graphics;

// Scene drawing four centred animations.
final class ScenePanel extends Scene {
    // Offsets decreased every tick
    int cloudX1;
    int cloudX2;
    int cloudX3;
    int hillX1;
    int hillX2;
    int hillX3;
    int groundY;

    public ScenePanel() {
        super.model = new FrameDrawer(GameUtil.loadSprite(51, true));
        // Images are built in the reward palette, and the same palette is then selected before the
        // pixel data is cleared.
        super.model.frames.buildImages(GameSave.rewardCount, 0, -1, -1);
        super.model.setPalette(GameSave.rewardCount);
        super.model.frames.clearPixelData();
        super.width = GameUtil.screenWidth;
        super.height = GameUtil.screenHeight;
        // Random draws whose results are not used
        GameUtil.random(40, 80);
        GameUtil.random(140, 190);
        GameUtil.random(70, 130);
        GameUtil.random(-40, 80);
        GameUtil.random(140, 190);
        GameUtil.random(70, 130);
        GameUtil.random(-70, super.width + 80);
        // On a 320-pixel-high screen this starts at 410, and each tick takes 54 off, giving -22
        // after eight ticks.
        this.groundY = super.height + 10 + 80;
    }

    final void reset() {
        // layer serves as a first-paint flag: 0 selects the short path in paint.
        super.layer = 0;
    }

    // Update scroll offsets (-9, -3 and -54 per tick)
    final void tick() {
        this.cloudX1 -= 9;
        this.cloudX2 -= 9;
        this.cloudX3 -= 9;
        this.hillX1 -= 3;
        this.hillX2 -= 3;
        this.hillX3 -= 3;
        this.groundY -= 54;
    }

    // Draws animations 0-3 centred; the first call skips animation 2
    final void paint(Graphics g, int mapX, int mapY) {
        super.canvas = g;
        if (super.layer == 0) {
            // Raising layer here sends every later paint to the full four-animation path until
            // reset sets it back to 0.
            super.layer++;
            // x = width / 2 centres the animation; y 0 is the top edge.
            super.model.drawAnimatedAt(super.canvas, 0, GameView.frameCounter, super.width / 2, 0);
            super.model.drawAnimatedAt(super.canvas, 1, GameView.frameCounter, super.width / 2, 0);
            super.model.drawAnimatedAt(super.canvas, 3, GameView.frameCounter, super.width / 2, 0);
            return;
        }
        super.model.drawAnimatedAt(super.canvas, 0, GameView.frameCounter, super.width / 2, 0);
        super.model.drawAnimatedAt(super.canvas, 1, GameView.frameCounter, super.width / 2, 0);
        super.model.drawAnimatedAt(super.canvas, 2, GameView.frameCounter, super.width / 2, 0);
        super.model.drawAnimatedAt(super.canvas, 3, GameView.frameCounter, super.width / 2, 0);
    }
}
