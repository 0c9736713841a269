/*
 * A thrown projectile that flies with a random fixed-point velocity for ten updates, then shows a
 * burst for four updates before setting status to -1. GameScene draws both stages, and hitTest can
 * end the flight early by switching the projectile straight into the burst.
 */
import javax.microedition.lcdui.Graphics;

public final class Missile extends Actor {

    GameScene owner;
    MotionAccumulator motion;
    int tick;
    int variant;

    Missile(GameScene gs, int x, int y) {
        owner = gs;
        this.x = (screenX = x);
        this.y = (screenY = y);
        // Status 2 means in flight and 15 means bursting; update and render only handle these two
        // values.
        status = 2;
        tick = 0;
        variant = GameUtil.random(0, 4);
        motion = new MotionAccumulator(1);
        motion.reset();
        // Motion is kept in thousandths of a pixel: update divides each step by 1000. dx may fall
        // on either side of zero, while dy is always negative before the random part is
        // subtracted.
        int dx = -10000 + GameUtil.random(15000);
        int dy = -6000 - GameUtil.random(10000);
        // Left of x = 120 the horizontal direction is flipped.
        if(120  > x)
        	dx *= -1;
        motion.setDelta(dx,dy);
        motion.setSpeed(0, 3000);
        motion.setFlags(1);
    }

    final void dispose() {
        
    }

    public final void update() {
        switch(status) {
        default:
            break;
        case 15: 
            tick++;
            if(3 < tick)
                status = -1;
            break;
        case 2: 
            tick++;
            x += motion.stepX() / 1000;
            y += motion.stepY() / 1000;
            // The tenth flight update pushes tick to 10 and starts the burst with tick reset to 0.
            // The burst then ends on its fourth update, when tick reaches 4.
            if(9 < tick) {
                tick = 0;
                status = 15;
                GameUtil.playSound(688, false);
            }
            break;
        }
    }

    public final void render(Graphics graphics, int viewX, int viewY) {
        if(15 == status) {
            owner.drawBurst(x - viewX, y - viewY, tick);
            return;
        }
        if(2 == status)
            owner.drawTile(variant, x - viewX, y - viewY, 20);
    }

    public final boolean hitTest(int px, int py) {
        if(2 != status)
            return false;
        // The hit point sits 10 pixels above the actor position. A squared distance under 625
        // means closer than 25 pixels: for example, a point 20 to the right and level with it
        // gives 400, which is a hit.
        int distance = distanceSquared(x, y - 10, px, py);
        if(625 > distance) {
            tick = 0;
            status = 15;
            return true;
        }
        return false;
    }

    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        int result = 0;
        result += (x2 - x1) * (x2 - x1);
        result += (y2 - y1) * (y2 - y1);
        return result;
    }
}
