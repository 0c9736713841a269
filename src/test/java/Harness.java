import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet GloftSPB3 in MicroEmulator's Headless mode (no window) on the 240x320
 * device, with an empty in-memory record store and the JAD attributes of
 * src/main/resources/GloftSPB3.jad. The game classes are loaded by the system class loader, so a
 * test reads the game's own state directly (GameView.activeScreen, GameSave ...). Keys go in
 * through MicroEmulator's display, as from the phone's keypad. The game advances only by the frames
 * a test asks for. One start per JVM.
 */
final class Harness
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static final int BACK = 8, STAR = 42;
    static final int KEY0 = 48, KEY1 = 49, KEY2 = 50, KEY3 = 51, KEY4 = 52, KEY5 = 53, KEY6 = 54, KEY7 = 55,
            KEY8 = 56, KEY9 = 57;

    interface Cond
    {
        boolean test();
    }

    private static Harness running;
    private long lastFrame;

    private Harness() {
    }

    static synchronized Harness start() {
        if (running != null) {
            throw new IllegalStateException("one Harness.start() per JVM: the game keeps its state in statics");
        }
        System.setProperty("java.awt.headless", "true");
        String jad = new File("src/main/resources/GloftSPB3.jad").getAbsolutePath();
        Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
                "--appclassloader", "system", "GloftSPB3", "--propertiesjad", jad });
        running = new Harness();
        long end = System.currentTimeMillis() + 20000;
        while (GameView.frameCounter < 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start (no frame painted); activeScreen="
                        + GameView.activeScreen);
            }
            sleep(10);
        }
        GameView.frameDelayMs = 1 << 30;
        running.frames(1);
        return running;
    }

    /**
     * Runs n more game frames and returns between two frames (returns at once when the MIDlet has
     * ended). The game loop sleeps until the harness wakes it, so the game stands still while a
     * test reads its state. Frames start at least 20 ms apart: the games also time things by the
     * clock (GameScreen4.hasElapsed).
     */
    void frames(int n) {
        for (int i = 0; i < n && !destroyed(); i++) {
            while (System.currentTimeMillis() < lastFrame + 20) {
                sleep(1);
            }
            lastFrame = System.currentTimeMillis();
            int target = GameView.frameCounter + 1;
            long end = System.currentTimeMillis() + 5000L;
            for (long wake = 0; GameView.frameCounter < target && !destroyed(); sleep(1)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game stopped running frames on " + screenName()
                            + " state " + state() + " (GameView.paint swallows what a screen throws)");
                }
                if (System.currentTimeMillis() > wake) {
                    GameView.gameThread.interrupt();
                    wake = System.currentTimeMillis() + 100;
                }
            }
        }
        if (!destroyed()) {
            onGameThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /** Presses and releases each key in turn, one frame down and one frame up. */
    void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            hold(keys[i], 1);
        }
    }

    void hold(int key, int n) {
        if (destroyed()) {
            return;
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(n);
        if (!destroyed()) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            frames(1);
        }
    }

    void waitFor(Cond cond, int maxFrames) {
        for (int i = 0; !cond.test(); i++) {
            if (i >= maxFrames) {
                throw new AssertionError("condition not met in " + maxFrames + " frames; now on "
                        + screenName() + " state " + state());
            }
            frames(1);
        }
    }

    /** Waits until the active screen is a cls (and no loading runs), and returns it. */
    <T> T waitScreen(final Class<T> cls, int maxFrames) {
        waitFor(new Cond() {
            public boolean test() {
                return cls.isInstance(GameView.activeScreen) && !LoadingScreen.loading;
            }
        }, maxFrames);
        return cls.cast(GameView.activeScreen);
    }

    void waitState(final int s, int maxFrames) {
        waitFor(new Cond() {
            public boolean test() {
                return state() == s;
            }
        }, maxFrames);
    }

    /** Runs r on the emulator's event thread between two frames and waits until it has run. */
    void onGameThread(final Runnable r) {
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameView.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done[0] = true;
                }
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (!done[0]) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("callSerially did not run");
            }
            sleep(2);
        }
    }

    /** From the start: splash and loading, "enable sound?" answered No, title, main menu. */
    MenuScreen3 toMainMenu() {
        waitScreen(MenuScreen3.class, 50);
        waitState(3, 300);
        press(FIRE);
        waitState(4, 50);
        press(KEY5);
        waitState(5, 200);
        return (MenuScreen3) GameView.activeScreen;
    }

    /** On the main menu: moves down to the item with the given id and selects it. */
    void selectMenuItem(int item) {
        for (int i = 0; MenuScreen3.visibleItems[GameSave.menuCursor] != item; i++) {
            if (i >= MenuScreen3.visibleCount) {
                throw new AssertionError("menu item " + item + " not in the main menu");
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** Challenge-mode start of minigame id (0..11) without the menus; returns the game screen. */
    GameScreen4 startMinigame(final int id) {
        onGameThread(new Runnable() {
            public void run() {
                GameSave.gameMode = 1;
                GameSave.rewardCount = 0;
                GameSave.bonusLevel = 0;
                GameSave.nextScreen = id;
                GameView.switchScreen(id, false);
            }
        });
        return waitScreen(GameScreen4.class, 300);
    }

    /** startMinigame, then 5 until its loading (state 1007) is over, then waits for play (state 1001). */
    GameScreen4 playMinigame(int id) {
        GameScreen4 game = startMinigame(id);
        for (int i = 0; state() == 1007; i++) {
            if (i > 300) {
                throw new AssertionError("minigame " + id + " did not leave its loading state");
            }
            press(KEY5);
        }
        waitState(1001, 600);
        return game;
    }

    /** Waits for the game's challenge result screen, paints it once and fails if its paint throws. */
    void assertResultPaints(final GameScreen4 game) {
        waitFor(new Cond() {
            public boolean test() {
                return game.child instanceof Blinker;
            }
        }, 300);
        final Throwable[] thrown = new Throwable[1];
        onGameThread(new Runnable() {
            public void run() {
                GameUtil.graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
                try {
                    game.child.paint();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        });
        if (thrown[0] != null) {
            throw new AssertionError("the result screen's paint threw " + thrown[0], thrown[0]);
        }
    }

    /** True once the MIDlet has been destroyed (MicroEmulator then shows its launcher). */
    boolean destroyed() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return !(m instanceof GloftSPB3);
    }

    static int state() {
        Screen s = GameView.activeScreen;
        return s == null ? -1 : s.state;
    }

    static String screenName() {
        Screen s = GameView.activeScreen;
        return s == null ? "null" : s.getClass().getName();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
