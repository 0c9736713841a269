import javax.microedition.lcdui.Graphics;

// Panel that slides in from x = 260 to x = 155.
public final class SlideInPanel extends Actor {
    int targetX;

    SlideInPanel(int x, int y) {
        this.x = x;
        this.y = y;
        this.targetX = 0;
        status = 1;
    }

    public final void dispose() {

    }

    public final int handleEvent(int i, int i1, int i2, int i4) {
        return 0; // not interactive
    }

    public final void update() {
        switch (status) {
            case 0: {
                break;
            }
            case 1: {
                x = 260;
                break;
            }
            case 2: {
                if (155 > x) {
                    x = 155;
                    status = 3;
                    break;
                }
                x -= 10;
                break;
            }
            case 3: {
                x = 155;
                break;
            }
        }
    }

    public final void render(Graphics g, int l, int h) {

    }

    public final void setTarget(int xtars) {
        if (1 == status) {
            targetX = xtars;
            status = 2;
        }
    }

    public final void restart() {
        status = 1;
    }
}
