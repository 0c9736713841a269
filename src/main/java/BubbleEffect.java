import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Column structure built from the stage's span data, with random decorations and a glow image.
public final class BubbleEffect extends Actor {
    FrameDrawer stage;
    int laneIndex;
    int itemCount;
    int frame;

    // Candidate sprite ids per decoration slot; -1 draws nothing.
    static final int[][] spawnGroups = new int[][]{
        {19, 20, 21, 22, -1, -1},
        {17, 18, -1},
        {29, 29, -1, -1}
    };

    int[] offsetX;
    int[] offsetY;
    int[] spriteIds;
    boolean hasHeadMarker;
    boolean hasTailMarker;
    FrameDrawer renderer;

    // Glow frames built lazily by loadFrames().
    static Image[] frames;

    public BubbleEffect(int startX, int startY, int type, int orientation) {
        x = startX;
        y = startY;
        this.type = type;
        laneIndex = this.type;
        initSpawns();
    }

    private void initSpawns() {
        // Random offset and sprite per decoration slot.
        offsetX = new int[BubbleEffect.spawnGroups.length];
        offsetY = new int[BubbleEffect.spawnGroups.length];
        spriteIds = new int[BubbleEffect.spawnGroups.length];
        for (int i = 0; i < BubbleEffect.spawnGroups.length; i++) {
            offsetX[i] = GameUtil.random(20, 80);
            offsetY[i] = GameUtil.random(35, 150);
            spriteIds[i] = BubbleEffect.spawnGroups[i][GameUtil.random(BubbleEffect.spawnGroups[i].length)];
        }
    }

    public final void dispose() {

    }

    public final void attachStage(FrameDrawer tiles) {
        stage = tiles;
        itemCount = stage.frames.sequenceLengths[laneIndex] & 0xff;
    }

    public final void setRenderer(FrameDrawer sprites) {
        renderer = sprites;
    }

    public final int handleEvent(int msg, int a, int b, int c) {

        return 0;
    }

    public final void update() {
        frame++;
        return;
    }

    // Draws decoration slot index (0, 1 or 2) relative to the camera.
    private void drawSprite(Graphics g, int camX, int camY, int index) {
        int anchorY = stage.getFrameHeight(stage.frames.getSequenceFrame(laneIndex, 0));
        int ringExtent = anchorY + stage.getFrameHeight(laneIndex);
        if (spriteIds[index] < 0) return;

        if (index == 1) {
            int drX = x - camX + offsetX[index];
            int drY = y - camY - offsetY[index] + anchorY;
            renderer.drawWithAnchor(g, spriteIds[index], drX, drY, 20);
            if (BubbleEffect.frames == null) BubbleEffect.loadFrames();
            g.drawImage(
                BubbleEffect.frames[frame % 2],
                drX - (BubbleEffect.frames[frame % 2].getWidth() >> 1),
                drY - (BubbleEffect.frames[frame % 2].getHeight() >> 1) - 4,
                20);
        } else if (index == 0) {
            int sw = renderer.getFrameWidth(spriteIds[index]);
            int sh = renderer.getFrameHeight(spriteIds[index]);
            int drX = (x + offsetX[index]) / sw * sw - camX;
            int drY = (y - offsetY[index] + anchorY) / sh * sh - camY;
            renderer.drawWithAnchor(g, spriteIds[index], drX, drY, 20);
        } else if (index == 2) {
            int drX = x - camX + offsetX[index];
            int drY = y - camY + offsetY[index] + ringExtent;
            renderer.drawWithAnchor(g, spriteIds[index], drX, drY, 20);
        }
    }

    // Draws every span of kind 0, 1 or 2 as a column of strip sprites down to the screen bottom.
    public final void render(Graphics g, int camX, int camY) {
        int screenWidth = 240;
        int screenHeight = 320;
        if (x > camX + screenWidth) return; // right of the visible window

        for (int cell = 0; cell < itemCount; cell++) {
            int spriteId = stage.frames.getSequenceFrame(laneIndex, cell);
            boolean isGround = spriteId == 0;
            boolean isShadow = spriteId == 1;
            boolean isDirect = spriteId == 2;

            if ((isGround | isShadow | isDirect)) {
                int spanOffsetX = cellOffset(cell, 2);
                int anchorY = cellOffset(cell, 3);

                int spriteHeight = stage.getFrameHeight(spriteId);
                int spriteWidth = stage.getFrameWidth(spriteId);
                int drX = x - camX + spanOffsetX;
                int drY = y - camY + anchorY + spriteHeight;
                int height = screenHeight - drY - camY;
                if (drX > screenWidth || drX + spriteWidth < 0) continue; // off-screen

                g.setClip(drX, drY, spriteWidth + 15, screenHeight - drY);

                for (int row = 0; row < height / 40 + 2; row++) {
                    int stripY = screenHeight - 40 * row;
                    if (stripY > screenHeight || stripY + 40 < 0) continue;
                    // Cell 5 and the last cell may use marker variants (46 / 47); others use the plain strip (45).
                    if (cell == 5 && hasHeadMarker) {
                        stage.drawWithAnchor(g, 46, drX, stripY - camY, 20);
                    } else if (cell == itemCount - 1 && hasTailMarker) {
                        stage.drawWithAnchor(g, 47, drX - 13, stripY - camY, 20);
                    } else {
                        stage.drawWithAnchor(g, 45, drX, stripY - camY, 20);
                    }
                }

                int clipY = drY - spriteHeight;
                g.setClip(drX, clipY, spriteWidth, screenHeight - clipY);
                g.setColor(2236962);
                g.setClip(0, 0, screenWidth, screenHeight);
                stage.drawSprite(g, spriteId, drX, clipY);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        drawSprite(g, camX, camY, 2);

        if (camX - 150 > x) status = -1; // left of window — mark inactive
    }

    // In the same 100-unit column as x: store the surface height in screenY and return true.
    public final boolean hitTest(int px, int py) {
        screenY = 1000; // value kept when outside the column
        if (x / 100 != px / 100) return false; // other column

        screenY = computeY(px);
        return true;
    }

    // Offset byte of a cell of this column's lane sequence: 2 = x, 3 = y.
    private int cellOffset(int cell, int field) {
        return stage.frames.sequenceData[(stage.frames.sequenceStarts[laneIndex] + cell) * 5 + field];
    }

    public final int computeY(int px) {
        if (x / 100 != px / 100) return 0;
        int cellIndex = px % 100 / 20;
        return cellOffset(cellIndex, 3) + y;
    }

    // Builds two glow images (60x60 and 55x55) from up to 25 concentric circles of colour 0xFFDA33,
    // alpha rising by 5 per circle up to 133.
    static void loadFrames() {
        BubbleEffect.frames = new Image[2];

        int[][] pixels = new int[][]{new int[3600], new int[3025]};
        short alpha = 0;
        // Larger glow: radius shrinks by 1 per circle, starting at 30.
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 60; y++) {
                int argb = 0xffda33;
                alpha = (short) 0;
                for (int r = 0; r < 25; r++) {
                    // r: concentric offset (0, 1, 2 … 24).
                    if (GameUtil.fillCirclePixel(x, y, 30 - r, 60, 30, 30, pixels[0], argb)) {
                        if ((alpha = (short) (alpha + 5)) > 0x85) {
                            alpha = (short) 0x85;
                        }
                        argb = ((alpha << 24) | (0xff << 16) | (0xda << 8) | 0x33);
                    } else {
                        if (r == 0) {
                            pixels[0][x + y * 60] = 0;
                        }
                        break;
                    }
                }
            }
        }

        BubbleEffect.frames[0] = Image.createRGBImage(pixels[0], 60, 60, true);

        // Smaller glow: radius shrinks by 1 per circle, starting at 27.
        for (int x = 0; x < 55; x++) {
            for (int y = 0; y < 55; y++) {
                int argb = 0xffda33;
                alpha = (short) 0;
                for (int r = 0; r < 25; r++) {
                    if (GameUtil.fillCirclePixel(x, y, 27 - r, 55, 27, 27, pixels[1], argb)) {
                        if ((alpha = (short) (alpha + 5)) > 0x85) {
                            alpha = (short) 0x85;
                        }
                        argb = ((alpha << 24) | (0xff << 16) | (0xda << 8) | 0x33);
                    } else {
                        // Pixel outside the outermost circle is cleared.
                        if (r == 0) {
                            pixels[1][x + y * 55] = 0;
                        }
                        break;
                    }
                }
            }
        }

        BubbleEffect.frames[1] = Image.createRGBImage(pixels[1], 55, 55, true);
    }
}
