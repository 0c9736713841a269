import javax.microedition.lcdui.Graphics;

// Panel that slides in from x = 260 to x = 155.
public final class SlideInPanel extends Actor {
    int targetX;

    SlideInPanel(int x, int y) {
        this.x = x;
        this.y = y;
        this.targetX = 0;
        state = 1;
    }

    public final void reset() {

    }

    public final int probe(int i, int i1, int i2, int i4) {
        return 0; // not interactive
    }

    public final void update() {
        switch (state) {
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
                    state = 3;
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

    public final void paint(Graphics g, int l, int h) {

    }

    public final void setTarget(int xtars) {
        if (1 == state) {
            targetX = xtars;
            state = 2;
        }
    }

    public final void restart() {
        state = 1;
    }
}
