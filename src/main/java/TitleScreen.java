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

        this.topPanelHeight = viewY / 3;
        particles.update(0, viewY / 3);

        model.resetAt(GameSave.rewardCount);

        canvas.setColor(0xd0);
        canvas.fillRect(0, 0, 240, 320);
        drawStripes();
        drawBackdrop();
    }

    private void drawBackdrop() {
        int h = this.topPanelHeight < 320 ? this.topPanelHeight : 320;
        this.model.drawPlain(this.canvas, 10, 0, h + 20);
        this.model.drawPlain(this.canvas, 13, 120, this.viewY + 320 - 55);
        this.model.drawPlain(this.canvas, 14, 220, this.viewY + 320 - 55);
    }

    private void buildSprites() {
        int[] iArr = new int[]{6, 4};
        int[] iArr2 = new int[]{7, 5};
        int[] iArr3 = new int[]{-1, -1};
        int[] iArr4 = new int[]{66, 53};
        int[] iArr5 = new int[]{0, 1};
        int[] iArr6 = new int[]{1, 2};

        particles = new ParticleSystem(5, 2, true, iArr6, 1);
        particles.init(model, iArr, iArr2, iArr3, iArr4, iArr5);
        particles.setSpawnArea(0x1a, 0x14, 0xd3, 0xc8);
        this.particles.setRespawnArea(0x1a, 0x14, 0xd3, 0x10e);
        this.particles.setBounds(0x1a, 0, 0xd3, height);
        particles.spawnAll();
    }

    private void drawStripes() {
        this.canvas.setColor(0x5fe9ff);
        int[][] iArr = new int[][]{
                new int[]{0x40, 0, 0, 0, 1},
                new int[]{0x2c, 10, 0, 0, 0},
                new int[]{0x44, -6, 0, 0, 1},
                new int[]{0x4f, -8, 0, 0, 0},
                new int[]{0x5a, -0x17, 0, 0, 1}
        };
        int n3 = this.viewY / 4 % this.height;
        drawStripeRow(n3, iArr, 0xeed6, 0x5fffe7);
        drawStripeMarkers(n3, iArr, 0xeed6, 0x5fffe7);
        if (this.viewY != 0) {
            drawStripeRow(n3 - this.height, iArr, 0xeed6, 0x5fffe7);
            drawStripeMarkers(n3 - this.height, iArr, 0xeed6, 0x5fffe7);
        }
    }

    private void drawStripeRow(int startY, int[][] rows, int evenColor, int oddColor) {
        int n4 = startY;
        for (int i = 0; i < 5; i++) {
            if (i % 2 == 0) {
                this.canvas.setColor(evenColor);
            } else {
                this.canvas.setColor(oddColor);
            }
            this.canvas.fillRect(0, n4, this.width, rows[i][0]);
            n4 += rows[i][0];
        }
    }

    private void drawStripeMarkers(int startY, int[][] rows, int evenColor, int oddColor) {
        int n3 = startY;
        for (int k = 0; k < 5; k++) {
            if (k % 2 == 0) {
                this.canvas.setColor(evenColor);
            } else {
                this.canvas.setColor(oddColor);
            }
            if (rows[k][1] != 0) {
                drawTriangle(22 + this.viewX / 4, n3, 0xbd, rows[k][1]);
            }
            n3 += rows[k][0];
            if (rows[k][3] != 0) {
                drawTriangle(22 + this.viewX / 4, n3, 0xbd, rows[k][3]);
            }
        }
    }

    private void drawTriangle(int x, int y, int width, int height) {
        this.canvas.fillTriangle(x, y, x + width, y, x + width, y + height);
    }

}
