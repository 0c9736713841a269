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
        this.worldX = worldX;
        this.worldY = worldY;
        this.sprite = sprite;
        this.kind = kind;
        this.fallSpeed = fallSpeed;
        dir = 1;

        leftBound = this.worldX - dir;
        rightBound = this.worldX + dir;
        dir = 1;

        if (5 > GameUtil.random(10)) {
            dir = -1;
        }
    }

    @Override
    final void clearState() {
    }

    @Override
    public final int checkCollision(int playerWorldX, int dx, int playerScreenY, int dy) {
    	return 0;
    }

    // 移动
    @Override
    public final void update() {
        worldX += dir; // 更新敌人的世界坐标

        if (leftBound > worldX || rightBound < worldX) {
            dir *= -1;
        }

        worldY += fallSpeed;

        if (-30 > worldY) {
            status = -1;
        }
    }

    @Override
    public final void draw(Graphics g, int camX, int camY) {
        sprite.drawPlain(g, kind, worldX, worldY);
    }
}
