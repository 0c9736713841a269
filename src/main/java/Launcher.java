import javax.microedition.lcdui.Graphics;

// Aim of the bubble cannon in GameScene. The aim sweeps between AIM_MIN and AIM_MAX degrees, and
// a guide of dots shows the direction the next bubble takes. fire hands the aim to the shot
// as a direction index into GameUtil.cosTable/sinTable.
final class Launcher {
    static final int AIM_UP = 90;
    static final int AIM_MIN = 20;
    static final int AIM_MAX = 160;
    static final int AIM_STEP = 4;
    static final int DOT_GAP = 14;
    static final int EMPTY = 9999;

    int x;
    int y;
    int dotCount;
    int[] dotX;
    int[] dotY;
    int aim;
    int aimStep;
    int loaded;
    FrameDrawer sheet;

    Launcher(int x, int y, int dots) {
        this.x = x;
        this.y = y;
        dotCount = dots;
        dotX = new int[dots];
        dotY = new int[dots];
        reset();
        refill();
    }

    // Lays the guide dots along the current aim.
    final void prepare() {
        for (int i = 0; i < dotCount; i++) {
            dotX[i] = x + GameUtil.cosTable[aim] * DOT_GAP * (i + 1) / 1000;
            dotY[i] = y + GameUtil.sinTable[aim] * DOT_GAP * (i + 1) / 1000;
        }
    }

    // Points the aim straight up and starts the sweep to the left.
    final void reset() {
        aim = AIM_UP;
        aimStep = AIM_STEP;
    }

    // A new level starts with the first bubble already loaded.
    final void refill() {
        loaded = 0;
    }

    final void setLoaded(int type) {
        loaded = type;
    }

    // Fires: the loaded bubble leaves and the aim is returned as its direction index.
    final int fire() {
        loaded = EMPTY;
        return aim;
    }

    final void update() {
        aim += aimStep;
        if (aim >= AIM_MAX) {
            aim = AIM_MAX;
            aimStep = -AIM_STEP;
        } else if (aim <= AIM_MIN) {
            aim = AIM_MIN;
            aimStep = AIM_STEP;
        }
        prepare();
    }

    // Draws the guide while a bubble is loaded; the dots shrink towards the far end.
    final void render(Graphics g) {
        if (EMPTY == loaded) {
            return;
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < dotCount; i++) {
            int size = 4 - i * 3 / dotCount;
            g.fillRect(dotX[i] - size / 2, dotY[i] - size / 2, size, size);
        }
    }

    final void release() {
        sheet = null;
        dotX = null;
        dotY = null;
    }
}
