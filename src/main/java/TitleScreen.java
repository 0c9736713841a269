/*
 * Draws a title scene. The scene is a dark-blue fill, a five-band striped area scrolling at a
 * quarter of viewY with slanted triangle markers, and three backdrop frames from sprite 39. reset
 * zeroes the view and creates the particle system, which paint then moves by a third of viewY.
 * paint stores viewY but not viewX, so the marker x offset uses whatever viewX holds.
 */
import javax.microedition.lcdui.Graphics;

// Scene with a scrolling striped backdrop and particle sprites.
final class TitleScreen extends Scene {
    int topPanelHeight;

    public TitleScreen() {
        BSprite spr = GameUtil.loadSprite(39, true);
        spr.buildImages(GameSave.rewardCount, 0, -1, -1);
        super.model = new FrameDrawer(spr);
        super.width = GameUtil.screenWidth;
        super.height = GameUtil.screenHeight;
    }

    final void reset() {
        super.viewX = 0;
        super.viewY = 0;
        buildSprites();
    }

    final void tick() {
    }

    final void paint(Graphics canvas, int viewX, int viewY) {
        this.canvas = canvas;
        this.viewY = viewY;

        // A third of viewY gives the top panel and the particles a slower vertical movement than
        // the view.
        this.topPanelHeight = viewY / 3;
        particles.update(0, viewY / 3);

        model.setPalette(GameSave.rewardCount);

        canvas.setColor(0xd0);
        canvas.fillRect(0, 0, 240, 320);
        drawStripes();
        drawBackdrop();
    }

    private void drawBackdrop() {
        // Capping at 320 keeps frame 10 from being pushed more than 340 pixels down.
        int h = this.topPanelHeight < 320 ? this.topPanelHeight : 320;
        this.model.drawPlain(this.canvas, 10, 0, h + 20);
        // Frames 13 and 14 sit 55 above the bottom of a 320-pixel screen, moved by the full viewY.
        this.model.drawPlain(this.canvas, 13, 120, this.viewY + 320 - 55);
        this.model.drawPlain(this.canvas, 14, 220, this.viewY + 320 - 55);
    }

    private void buildSprites() {
        int[] frameTypes = new int[]{6, 4};
        int[] firstUnused = new int[]{7, 5};
        int[] secondUnused = new int[]{-1, -1};
        int[] thirdUnused = new int[]{66, 53};
        int[] frameLayers = new int[]{0, 1};
        int[] baseOffsets = new int[]{1, 2};

        particles = new ParticleSystem(5, 2, true, baseOffsets, 1);
        particles.init(model, frameTypes, firstUnused, secondUnused, thirdUnused, frameLayers);
        particles.setSpawnArea(0x1a, 0x14, 0xd3, 0xc8);
        this.particles.setRespawnArea(0x1a, 0x14, 0xd3, 0x10e);
        this.particles.setBounds(0x1a, 0, 0xd3, height);
        particles.spawnAll();
    }

    private void drawStripes() {
        this.canvas.setColor(0x5fe9ff);
        // Per band: [0] is the band height, [1] a triangle height at the band's top and [3] one at
        // its bottom. The heights sum to 64 + 44 + 68 + 79 + 90 = 345.
        int[][] rows = new int[][]{
                new int[]{0x40, 0, 0, 0, 1},
                new int[]{0x2c, 10, 0, 0, 0},
                new int[]{0x44, -6, 0, 0, 1},
                new int[]{0x4f, -8, 0, 0, 0},
                new int[]{0x5a, -0x17, 0, 0, 1}
        };
        // Example: viewY 1600 and height 320 give 400 % 320 = 80, and the second copy drawn below
        // starts at 80 - 320 = -240. With viewY 0 only one copy is drawn.
        int top = this.viewY / 4 % this.height;
        drawStripeRow(top, rows, 0xeed6, 0x5fffe7);
        drawStripeMarkers(top, rows, 0xeed6, 0x5fffe7);
        if (this.viewY != 0) {
            drawStripeRow(top - this.height, rows, 0xeed6, 0x5fffe7);
            drawStripeMarkers(top - this.height, rows, 0xeed6, 0x5fffe7);
        }
    }

    private void drawStripeRow(int startY, int[][] rows, int evenColor, int oddColor) {
        int y = startY;
        for (int i = 0; i < 5; i++) {
            // Bands alternate between the two colours, starting with evenColor.
            if (i % 2 == 0) {
                this.canvas.setColor(evenColor);
            } else {
                this.canvas.setColor(oddColor);
            }
            this.canvas.fillRect(0, y, this.width, rows[i][0]);
            y += rows[i][0];
        }
    }

    private void drawStripeMarkers(int startY, int[][] rows, int evenColor, int oddColor) {
        int y = startY;
        for (int k = 0; k < 5; k++) {
            if (k % 2 == 0) {
                this.canvas.setColor(evenColor);
            } else {
                this.canvas.setColor(oddColor);
            }
            // The triangle is drawn before y moves past the band, so [1] marks the band's top
            // edge, and [3] marks its bottom after the move.
            if (rows[k][1] != 0) {
                drawTriangle(22 + this.viewX / 4, y, 0xbd, rows[k][1]);
            }
            y += rows[k][0];
            if (rows[k][3] != 0) {
                drawTriangle(22 + this.viewX / 4, y, 0xbd, rows[k][3]);
            }
        }
    }

    private void drawTriangle(int x, int y, int width, int height) {
        // A right triangle with its vertical edge on the right; a negative height, such as -6 or
        // -8 in the rows, makes it point up from y instead of down.
        this.canvas.fillTriangle(x, y, x + width, y, x + width, y + height);
    }

}
