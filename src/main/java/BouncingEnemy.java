/*
 * An actor that drifts sideways in a narrow band around its spawn x while its y changes by a fixed
 * step on every update. It marks itself for removal (status -1) once y goes above -30. It draws
 * the sprite frame chosen by its kind at its raw x and y, without subtracting the camera.
 */
import javax.microedition.lcdui.Graphics;

// 跳跃敌人
public final class BouncingEnemy extends Actor {

    FrameDrawer sprite;
    int fallSpeed;
    int dir;
    int rightBound;
    int leftBound;

    // dir=1, left=worldx-1, right=worldx+1
    BouncingEnemy(int worldX, int worldY, int kind, int fallSpeed, FrameDrawer sprite) {
        this.x = worldX;
        this.y = worldY;
        this.sprite = sprite;
        this.type = kind;
        this.fallSpeed = fallSpeed;
        dir = 1;

        // dir is still 1 here, so the band is one unit each side of the spawn point: a spawn at x
        // 100 gives bounds 99 and 101.
        leftBound = this.x - dir;
        rightBound = this.x + dir;
        dir = 1;

        // When GameUtil.random(10) returns less than 5, the enemy starts moving left instead of
        // right.
        if (5 > GameUtil.random(10)) {
            dir = -1;
        }
    }

    @Override
    final void dispose() {
    }

    @Override
    public final int handleEvent(int playerWorldX, int dx, int playerScreenY, int dy) {
    	return 0;
    }

    // 移动
    @Override
    public final void update() {
        x += dir; // 更新敌人的世界坐标

        // The test runs after the move, so x may step one unit outside the band before turning.
        // Trace: at 101 moving right it goes to 102, dir flips, and the next update brings it back
        // to 101.
        if (leftBound > x || rightBound < x) {
            dir *= -1;
        }

        y += fallSpeed;

        if (-30 > y) {
            status = -1;
        }
    }

    @Override
    public final void render(Graphics g, int camX, int camY) {
        sprite.drawPlain(g, type, x, y);
    }
}
