/*
 * A panel position state machine. State 1 holds x at 260. setNextType, accepted only in state 1,
 * records a type and starts state 2, which moves x left 10 per update. Once x drops below 155 it
 * is clamped to 155 and state 3 holds it there, until restart returns to state 1. render draws
 * nothing.
 */
import javax.microedition.lcdui.Graphics;

// Panel that slides in from x = 260 to x = 155.
public final class SlideInPanel extends Actor {
    int nextType;

    SlideInPanel(int x, int y) {
        this.x = x;
        this.y = y;
        this.nextType = 0;
        status = 1;
    }

    public final void dispose() {

    }

    public final int handleEvent(int msg, int a, int b, int c) {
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
                // From 260, eleven updates reach 150; the twelfth finds x below 155, snaps it to
                // 155 and enters state 3.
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

    public final void render(Graphics g, int viewX, int viewY) {

    }

    public final void setNextType(int bubbleType) {
        if (1 == status) {
            nextType = bubbleType;
            status = 2;
        }
    }

    public final void restart() {
        status = 1;
    }
}
