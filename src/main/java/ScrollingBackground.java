/*
 * Tiles backdrop animations from sprite 12 across the screen, wrapping every 480 pixels at 1/4000
 * of the camera position. The constructor builds the artwork in the reward palette, and reset
 * empties four object lists and zeroes the distance counters. shift subtracts a camera change from
 * those counters and from every node's x in each list. paint stores camX as distance, and tick
 * moves lastMilestone up to distance once they fall into different 200000-unit buckets. drawLayer
 * chooses animation 0, 1, 2, 48 or 49 by layer number.
 */
import javax.microedition.lcdui.Graphics;

// Scrolling backdrop with four object lists shifted along with the camera.
public final class ScrollingBackground extends Scene {
    ObjectList laneA;
    ObjectList laneB;
    ObjectList laneC;
    ObjectList laneD;
    FrameDrawer backdrop; // artwork + span config
    int lastMilestone;
    int distance;

    long tick; // animation frame counter, advanced by layers 2 and 4

    public ScrollingBackground(Graphics g) {
        laneA = new ObjectList();
        laneB = new ObjectList();
        laneC = new ObjectList();
        laneD = new ObjectList();

        backdrop = new FrameDrawer(GameUtil.loadSprite(12, true)); // stage artwork
        backdrop.frames.buildImages(GameSave.rewardCount, 0, -1, -1);
        backdrop.setPalette(GameSave.rewardCount);
        backdrop.frames.clearPixelData();
    }

    public final void reset() {
        laneC.clear();
        laneD.clear();
        laneB.clear();
        laneA.clear();

        lastMilestone = 0;
        distance = 0;
    }

    public final void tick() {
        // Example: distance 450000 and lastMilestone 390000 give buckets 2 and 1, so lastMilestone
        // becomes 450000; integer division truncates toward zero, so -150000 and 150000 share
        // bucket 0.
        if (distance / 200000 != lastMilestone / 200000) {
            lastMilestone = distance; // every 200000 cam X units.
        }
    }

    public final void shift(int shift) { // shifted by cam X change
        // Both counters move by the same amount, so the gap between them stays the same across a
        // shift.
        distance -= shift;
        lastMilestone -= shift;

        // An empty list leaves current null after rewind, so the loop body never runs; otherwise
        // the tail check ends the walk after the last node is shifted.
        laneC.rewind();
        while (null != laneC.current) {
            laneC.current.x -= shift;
            if (laneC.current == laneC.tail) break;
            laneC.next();
        }

        laneD.rewind();
        while (null != laneD.current) {
            laneD.current.x -= shift;
            if (laneD.current == laneD.tail) break;
            laneD.next();
        }

        laneB.rewind();
        while (null != laneB.current) {
            laneB.current.x -= shift;
            if (laneB.current == laneB.tail) break;
            laneB.next();
        }

        laneA.rewind();
        while (null != laneA.current) {

            laneA.current.x -= shift;

            if (laneA.current == laneA.tail) {
                break;
            }
            laneA.next();
        }
        return;
    }

    // Draws one backdrop layer (0..4) tiled horizontally with a 480 px wrap.
    public final void drawLayer(Graphics g, int camX, int camY, int spanType) {
        // Example: camX 3,200,000 gives lx 800; 800 % 480 = 320, so the first copy sits at -320
        // and the second at 160.
        int lx = camX / 4000; // layers scroll at 1/4000 of the camera
        int cy = camY / 4000; // same ratio vertically

        if (spanType == 0) {
            backdrop.drawAnimatedAt(g, 0, tick, -lx % 480, -cy);
            // A second copy is needed only when the first ends before 240, that is when lx % 480
            // is over 240: lx 1000 puts the first at -40 and skips the one at 440.
            if (480 - lx % 480 < 240) {
                backdrop.drawAnimatedAt(g, 0, tick, 480 - lx % 480, -cy);
            }
            // For negative lx, Java's remainder is negative: lx -100 draws the first copy at 100,
            // and this copy at -480 + 100 = -380 fills the gap to its left.
            if (lx < 0) {
                backdrop.drawAnimatedAt(g, 0, tick, -480 - lx, -cy);
            }
        }

        if (spanType == 3) {
            backdrop.drawAnimatedAt(g, 48, tick, -lx % 480, -cy);
            if (480 - lx % 480 < 240) {
                backdrop.drawAnimatedAt(g, 48, tick, 480 - lx % 480, -cy);
            }
            if (lx < 0) {
                backdrop.drawAnimatedAt(g, 48, tick, -480 - lx, -cy);
            }
        }

        if (spanType == 4) {
            backdrop.drawAnimatedAt(g, 49, tick, -lx % 480, -cy);
            if (480 - lx % 480 < 240) {
                backdrop.drawAnimatedAt(g, 49, tick, 480 - lx % 480, -cy);
            }
            if (lx < 0) {
                backdrop.drawAnimatedAt(g, 49, tick, -480 - lx, -cy);
            }
            // tick advances only here and after layer 2, so the animations move only on frames
            // that draw one of those two layers.
            tick++;
        }

        if (spanType == 1) {
            backdrop.drawAnimatedAt(g, 1, tick, -lx % 480, -cy);
            if (480 - lx % 480 < 240) {
                backdrop.drawAnimatedAt(g, 1, tick, 480 - lx % 480, -cy);
            }
            if (lx < 0) {
                backdrop.drawAnimatedAt(g, 1, tick, -480 - lx, -cy);
            }
        }
        if (spanType == 2) {
            backdrop.drawAnimatedAt(g, 2, tick, -lx % 480, -cy);
            if (480 - lx % 480 < 240) {
                backdrop.drawAnimatedAt(g, 2, tick, 480 - lx % 480, -cy);
            }
            if (lx < 0) {
                backdrop.drawAnimatedAt(g, 2, tick, -480 - lx, -cy);
            }
            tick++;
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        // Storing camX here makes the milestone check in tick compare against the camera position
        // of the last paint.
        distance = camX;
        drawLayer(g, camX, camY, 0);
    }
}
