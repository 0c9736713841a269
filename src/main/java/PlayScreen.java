/*
 * Runs a play scene on one shared sprite sheet. The constructor prepares the sheet's images and
 * palette. tick animates four fixed background sequences and three lane sequences, spawns enemy
 * waves on a countdown and updates the actor list. paint draws those sequences at one fixed
 * anchor. prepare sometimes moves one lane to an alternate sequence, and tick returns it to its
 * base once that sequence shows its last frame. lanePositions is static, so lane state is shared
 * between instances.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScreen extends Scene {
    ObjectList actors = new ObjectList();
    FrameDrawer sprites = new FrameDrawer(GameUtil.loadSprite(4, false));
    int spawnTimer ;

    public PlayScreen(Graphics graphics){
        int startFrame = 0;

        // In game mode 0 the saved reward count chooses the starting frame and palette; other
        // modes use 0.
        if(0 == GameSave.gameMode){
            startFrame = GameSave.rewardCount;
        }

        sprites.buildImages(startFrame, 0, -1);
        sprites.frames.clearPixelData();
        sprites.setPalette(startFrame);
        sprites.setSpanStep(25, 0, 0, true);
    }


    private void spawnWave() {
        // The countdown is reloaded before the early return, so a failed roll still waits the full
        // interval.
        spawnTimer = 15;
        int px = 20 + GameUtil.random(200);
        int speed = -(2 + GameUtil.random(4));
        // A roll of 60 or less spawns nothing. speed is always negative.
        if (60 >= GameUtil.random(100)) return;
        // Three formations place enemies at y 350 to 400 around px, with small x offsets. Cases 0
        // and 1 sometimes add two more enemies.
        switch (GameUtil.random(3)) {
            case 0:
                actors.add(new BouncingEnemy(px, 350, 5, speed, sprites));
                if (40 >= GameUtil.random(100)) {
                    actors.add(new BouncingEnemy(px - 5, 375, 5, speed, sprites));
                    actors.add(new BouncingEnemy(px + 13, 390, 6, speed, sprites));
                }
                break;
            case 1:
                actors.add(new BouncingEnemy(px - 15, 350, 5, speed, sprites));
                actors.add(new BouncingEnemy(px, 370, 5, speed, sprites));
                if (40 >= GameUtil.random(100)) {
                    actors.add(new BouncingEnemy(px - 9, 390, 5, speed, sprites));
                    actors.add(new BouncingEnemy(px + 5, 400, 6, speed, sprites));
                }
                break;
            case 2:
                actors.add(new BouncingEnemy(px, 350, 5, speed, sprites));
                actors.add(new BouncingEnemy(px + 5, 375, 5, speed, sprites));
                actors.add(new BouncingEnemy(px - 13, 400, 6, speed, sprites));
                break;
        }
    }

    public final void reset() {
        spawnTimer = 15;
        actors.clear();
    }

    /**
     * The base sequence for lane i is 14 + 4i. A higher value means the lane is playing an
     * alternate sequence, base + 1 or base + 2, set by prepare.
     */
    public static int[] lanePositions = {14, 18, 22};

    public final void tick() {
        sprites.advanceFrame(2);
        sprites.advanceFrame(3);
        sprites.advanceFrame(6);
        sprites.advanceFrame(9);
        for (int i = 0; i < lanePositions.length; i++) {
            // Example: if prepare set lane 1 to 20, it returns to 18 once sequence 20 reports its
            // last frame, and the same tick then advances 18.
            if (lanePositions[i] != 14 + i * 4) {
                if (sprites.isLastFrame(lanePositions[i])) {
                    lanePositions[i] = 14 + i * 4;
                }
            }
            sprites.advanceFrame(lanePositions[i]);
        }
        // enemy spawn
        if (0 > --spawnTimer) {
            spawnWave();
        }

        sprites.advanceFrame(0);
        sprites.advanceFrame(1);
        // A removed actor is not followed by a next call; the loop checks current again. Otherwise
        // the walk stops after updating tail, or when current is null.
        actors.rewind();
        do {
            if (null == actors.current) return;
            actors.current.update();
            if (-1 == actors.current.status) {
                actors.removeCurrent();
            } else {
                if (actors.current == actors.tail) return;
                actors.next();
            }
        } while (true);
    }

    public final void prepare() {
        int moved = 0;

        int lane;
        for(lane = 0; lane < lanePositions.length; ++lane) {
            if(lanePositions[lane] != 14 + lane * 4) {
                // this lane is already off its starting position
                moved = 1;
            }
        }

        // A lane is shifted only while every lane is at its base, so prepare never leaves more
        // than one lane shifted.
        if(0 == moved) {
            lane = GameUtil.random(0, lanePositions.length - 1);
            lanePositions[lane] = 14 + lane * 4 + GameUtil.random(1, 2);
            sprites.setSpan(lanePositions[lane], lanePositions[lane], false);
        }
    }

    public final void paint(Graphics graphics, int viewX, int viewY) {
        // Every sequence shares the anchor (120, 160) and ignores the view offset.
        sprites.drawAnchoredFrame(graphics, 2, 120, 160, 20);
        sprites.drawAnchoredFrame(graphics, 3, 120, 160, 20);
        sprites.drawAnchoredFrame(graphics, 6, 120, 160, 20);
        sprites.drawAnchoredFrame(graphics, 9, 120, 160, 20);
        for (int i = 0; i < lanePositions.length; i++) {
            sprites.drawAnchoredFrame(graphics, lanePositions[i], 120, 160, 20);
        }
    }
}
