/*
 * Full-screen 240x320 canvas that drives the game. The constructor loads the save, shows screen
 * 12, and starts a thread that only requests a repaint every frameDelayMs. All game work happens
 * inside paint: pending key input goes to the active Screen, the screen is ticked, a shake offset
 * and optional FPS text are applied, and then the screen renders. switchScreen and createScreen
 * map integer ids to Screen objects, and ids below 12 also get a panel, scene images and an input
 * reset. hideNotify and showNotify pause sound and timers, open a pause menu during gameplay, and
 * clear key state; paint then waits a few frames before resuming sound.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameView extends Canvas implements Runnable, GameConstants
{

    static MIDlet midlet;
    static Screen activeScreen;
    /**
     * Set by keyPressed and copied to GameUtil.keyCode inside paint, so the screen reads it on the
     * paint call.
     */
    static int lastKeyCode;
    static Thread gameThread;
    /**
     * Target frame period: 100 ms gives about 10 repaint requests per second.
     */
    static int frameDelayMs = 100;
    static long lastFrameTime = 0L;
    public static long lastFpsTime = 0L;
    public static long lastFpsLogTime = 0L;
    public static boolean landscapeWarningShown;
    static final String landscapeMessageLines[] = {
        "The game is not supported", "in landscape mode,", "please switch your phone", "to portrait mode."
    };
    public static int frameCounter;
    static boolean frameDone;
    /**
     * Countdown of frames to delay after the canvas is shown again; each of these frames sleeps 50
     * ms, and sound resumes when the count is 1.
     */
    static int pauseFrames;
    /**
     * Set by hideNotify; paint skips normal frames until the canvas is shown again.
     */
    boolean hiddenPending;

    /**
     * The save is read before the first screen is created so that screen sees the stored values.
     */
    public GameView(MIDlet app)
    {
        setFullScreenMode(true);
        midlet = app;
        DisplayHelper.init(app, this, 240, 320);
        GameSave.readSaveData();
        GameUtil.initScreen(240, 320);
        switchScreen(12, false);
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void run()
    {
        do
        {
            try
            {
                lastFrameTime = System.currentTimeMillis();
                repaint();
                if(frameDelayMs > 0)
                {
                    long delay;
                    // repaint only queues a paint request and returns, so the measured elapsed
                    // time is small and the sleep is close to the full frameDelayMs.
                    if((delay = Math.max(0L, frameDelayMs - (System.currentTimeMillis() - lastFrameTime))) >= 0L)
                        try
                        {
                            Thread.sleep(delay);
                        }
                        catch(InterruptedException e)
                        {
                            continue;
                        }
                }
            }
            catch(Exception e) { }
        } while(true);
    }

    /**
     * keyDown stays true while a key is held, so the screen's updateScreen runs every frame.
     * keyReleased only sets keyUp, and paint clears both flags after delivery, so a key pressed
     * and released between frames is still handled once.
     */
    protected final void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        GameUtil.keyDown = true;
        GameUtil.onKeyPressed();
    }

    protected final void keyReleased(int keyCode)
    {
        GameUtil.keyUp = true;
    }

    public final void paint(Graphics g)
    {
        // Any width other than 240 is treated as landscape, and only a centered message is drawn.
        // The first such frame calls hideNotify to pause the game. Example: with a height of 240,
        // four 20 px lines start at 120 - 40 = 80.
        if(getWidth() != 240)
        {
            if(!landscapeWarningShown)
                hideNotify();
            landscapeWarningShown = true;
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            int lineCount = landscapeMessageLines.length;
            int top = getHeight() / 2 - (lineCount * 20) / 2;
            for(int i = 0; i < lineCount; i++)
                g.drawString(landscapeMessageLines[i], getWidth() / 2, top + i * 20, 17);

            return;
        }
        landscapeWarningShown = false;
        try
        {
            if(pauseFrames == 1)
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException e) { }
                // Sound resumes only on screens above 12 other than 14, 15, 17 and 18.
                if(GameSave.currentScreen > 12 && GameSave.currentScreen != 15 && GameSave.currentScreen != 14 && GameSave.currentScreen != 18 && GameSave.currentScreen != 17)
                    GameUtil.resumeSound();
                pauseFrames--;
            } else
            if(pauseFrames != 0)
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException e) { }
                pauseFrames--;
            }
            // The first paint after the canvas is shown again clears the screen to black and
            // starts the 5-frame delay; until then every paint returns without ticking.
            if(hiddenPending)
            {
                if(GloftSPB3.gameCanvas.isShown())
                {
                    frameDone = true;
                    pauseFrames = 5;
                    g.setColor(0);
                    g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    hiddenPending = false;
                }
                try
                {
                    Thread.yield();
                    return;
                }
                catch(Exception e)
                {
                    return;
                }
            }
            if(GameUtil.keyDown)
            {
                GameUtil.keyCode = lastKeyCode;
                activeScreen.updateScreen();
            }
            if(GameUtil.keyUp)
            {
                GameUtil.keyUp = false;
                GameUtil.keyDown = false;
            }
            activeScreen.tickScreen();
            frameCounter++;
            GameUtil.graphics = g;
            // The translation alternates +1 and -1 px each frame for shakeDuration frames and
            // applies only to this paint's Graphics.
            if(GameUtil.shaking)
            {
                if(GameUtil.shakeTick < GameUtil.shakeDuration)
                {
                    if(GameUtil.shakeLeft)
                    {
                        g.translate(1, 0);
                        GameUtil.shakeLeft = false;
                    } else
                    {
                        g.translate(-1, 0);
                        GameUtil.shakeLeft = true;
                    }
                } else
                {
                    GameUtil.shaking = false;
                }
                GameUtil.shakeTick++;
            }
            if(GameUtil.showFps)
            {
                long now = System.currentTimeMillis();
                if(lastFpsTime == 0L)
                    lastFpsTime = System.currentTimeMillis();
                else
                if(now - lastFpsTime > 0L)
                {
                    // 2000 / (dt * 2) equals 1000 / dt, so a 100 ms gap shows 10 FPS. The text is
                    // refreshed at most every 500 ms.
                    long fps = 2000L / (now - lastFpsTime << 1);
                    if(now - lastFpsLogTime > 500L)
                    {
                        lastFpsLogTime = now;
                        Screen.message = (new StringBuffer()).append("FPS ").append(fps).toString();
                    }
                    lastFpsTime = now;
                }
            }
            activeScreen.renderScreen();
            frameDone = false;
            return;
        }
        catch(Exception e)
        {
            return;
        }
    }

    static void exitApp()
    {
        midlet.notifyDestroyed();
    }

    /**
     * The old screen gets onExit only when it was a gameplay id below 12, but handleEvent(-1) runs
     * for every old screen. With a loading screen, currentScreen is not updated here; the
     * LoadingScreen receives the target id.
     */
    static void switchScreen(int screenId, boolean withLoading)
    {
        if(activeScreen != null)
        {
            if(GameSave.currentScreen < 12)
                activeScreen.onExit();
            activeScreen.handleEvent(-1);
        }
        activeScreen = null;
        if(withLoading)
        {
            activeScreen = new LoadingScreen(false, screenId);
        } else
        {
            GameSave.previousScreen = GameSave.currentScreen;
            GameSave.currentScreen = screenId;
            activeScreen = createScreen(screenId);
            if(screenId < 12)
            {
                activeScreen.createPanel();
                GameUtil.loadSceneImages(screenId);
                Settings.resetLevelInput();
            }
        }
    }

    /**
     * A garbage collection runs before each new screen is allocated. Ids 13 and unknown ids return
     * null, and ids 18 and 14 both build a StoryManager that differs only in afterGame.
     */
    static Screen createScreen(int screenId)
    {
        System.gc();
        switch(screenId)
        {
        case 7:
            return new IntroScreen(true);

        case 12:
            return new MenuScreen3(false);

        case 13:
        default:
            return null;

        case 17:
            return StoryManager.create(false);

        case 18:
            StoryManager.afterGame = true;
            return new StoryManager(false);

        case 14:
            StoryManager.afterGame = false;
            return new StoryManager(false);

        case 15:
            return new StageScreen(false);

        case 3:
            return new SlingshotScreen(false);

        case 5:
            return new GameScreen2(false);

        case 1:
            return new GameScreen3(false);

        case 4:
            return new GameScreen(false);

        case 6:
            return new GameplayScreen2(false);

        case 10:
            return new GameScene5(false);

        case 11:
            return new GameScene4(false);

        case 8:
            return new GameScene(false);

        case 9:
            return new GameScene2(false);

        case 0:
            return new GameScene3(false);

        case 2:
            return new GameplayScreen(false);
        }
    }

    /**
     * Key state is set as if the key were released so no press carries over. Gameplay screens open
     * their pause menu, or set MainMenuScreen.choice when a child is already open. On the menu
     * screen, states 11 and 8 move the option and page cursors.
     */
    protected final void hideNotify()
    {
        lastFrameTime = System.currentTimeMillis();
        hiddenPending = true;
        GameUtil.keyCode = -1;
        GameUtil.keyDown = false;
        GameUtil.keyUp = true;
        GameUtil.pauseSound();
        GameUtil.pauseTimers();
        Thread.yield();
        if(GameSave.currentScreen < 12 && activeScreen != null && activeScreen.state != 1007)
            if(activeScreen.child == null)
                activeScreen.openPauseMenu();
            else
                MainMenuScreen.choice = 1;
        if(GameSave.currentScreen < 12 && activeScreen != null && activeScreen.state == 1002)
            Blinker.resumeFlag = 1;
        else
        if(GameSave.currentScreen == 12 && activeScreen != null)
            if(activeScreen.state == 11)
                GameSave.optionCursor = 1;
            else
            if(activeScreen.state == 8)
                GameSave.pageCursor = 1;
    }

    /**
     * Non-gameplay screens sleep 50 ms before the key state is cleared; sound is resumed later by
     * paint's countdown, not here.
     */
    protected final void showNotify()
    {
        lastFrameTime = System.currentTimeMillis();
        if(GameSave.currentScreen >= 12)
            try
            {
                Thread.sleep(50L);
            }
            catch(InterruptedException e) { }
        GameUtil.keyCode = -1;
        GameUtil.keyDown = false;
        GameUtil.keyUp = true;
    }

}
