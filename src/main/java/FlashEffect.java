import javax.microedition.lcdui.Graphics;

// 闪瞬间效果
public final class FlashEffect extends Actor {

    int frame;
    int variant;
    GameScreen4 effectSheet;

    FlashEffect(GameScreen4 effectSheet, int worldX, int worldY) {
        this.effectSheet = effectSheet;
        this.worldX = worldX;
        this.screenX = this.worldX;
        this.worldY = worldY;
        this.screenY = this.worldY;
        this.status = 2;
        this.frame = 0;
        this.variant = GameUtil.random(0, 4);
    }

    @Override
    final void clearState() {
    }

    @Override
    public final void update() {
        if (15 == this.status) {
            this.frame++;
            if (this.frame >= 6) {
                this.status = -1;
            }
        }

        this.screenX = this.worldX;
        this.screenY = this.worldY;
    }

    @Override
    public final void draw(Graphics g, int camX, int camY) {
        if (15 == this.status) {
            this.effectSheet.drawExplosion((this.worldX - camX) / 1000, (this.worldY - camY) / 1000, this.frame);
            return;
        }

        if (2 == this.status) {
            this.effectSheet.drawTile(this.variant, (this.worldX - camX) / 1000, (this.worldY - camY) / 1000, 20);
        }

    }
}
