// 加载屏幕
final class LoadingScreen extends Screen implements Runnable {
    Thread thread;              // 加载线程
    int targetScreen;          // 目标场景ID
    static boolean loading;    // 是否正在加载
    /**
     * Fixed 23 px above the bottom edge, this line holds the status text, and the busy indicator
     * sits 15 px higher.
     */
    int baseY = GameUtil.screenHeight - 23;  // 基础Y坐标（底部偏移）
    int barWidth = 0;
    int barHeight = 0;
    int barX = 0;              // X坐标（居中）
    int phase = 0;             // 阶段：0-初始化，1-完成
    int stage = 0;             // 线程是否已创建目标屏幕
    
    // 构造方法：启动加载线程
    public LoadingScreen(boolean root, int targetScreen) {
        GameUtil.setSoftKeys(4, 4);
        loading = true;         // 标记加载中
        super.root = root;
        this.targetScreen = targetScreen; // 目标场景ID
        this.setState(0);       // 初始化阶段
        GameUtil.releaseCaches();
        this.stage = 0;
        this.thread = null;
        // The target screen is built on this thread, while update polls for it on the screen's own
        // loop.
        this.thread = new Thread(this);
        this.thread.start();    // 启动加载线程
    }
    
    // 线程执行：创建目标屏幕实例
    public final void run() {
        // stage keeps the build from running twice on this instance.
        if (this.stage == 0) {
            super.child = null;
            super.child = GameView.createScreen(this.targetScreen);  // 创建新屏幕
            this.stage = 1;
        }
    }
    
    // 释放线程并触发GC
    final void handleEvent(int mode) {
        if (mode == 1) {
            // Clearing the reference before the collection lets the finished thread object be
            // reclaimed.
            this.thread = null;
            System.gc();
        }
    }
    
    // 切换加载阶段
    final void setState(int newPhase) {
        this.phase = newPhase;
        if (newPhase == 0) {
            this.barWidth = 180;
            this.barHeight = 150;
            // The 180 px bar is centred: on a 240 px screen with centerX 120, barX is 30.
            this.barX = GameUtil.centerX - (this.barWidth >> 1);  // X坐标居中
            GameUtil.bodyText.resetFont();
            GameUtil.random(0, 4);
        } else if (newPhase == 1) {
            // 加载完成：切换到目标屏幕
            GameSave.previousScreen = GameSave.currentScreen;
            GameSave.currentScreen = this.targetScreen;
            GameView.activeScreen = super.child;
            
            // Only target ids below 12 get a panel, scene images and input reset; higher ids are
            // switched to as they are.
            if (GameSave.currentScreen < 12) {
                GameView.activeScreen.createPanel();
                GameUtil.loadSceneImages(GameSave.currentScreen);
                Settings.resetLevelInput();
            }
            
            loading = false;
            this.handleEvent(1);       // 释放线程
        }
    }
    
    final void handleInput() {}
    
    // 检查加载是否完成
    final void update() {
        // child is non-null only after run has built the target screen.
        if (super.child != null) {
            this.setState(1);  // 切换到完成阶段
        }
    }
    
    // 绘制加载画面
    final void paint() {
        GameUtil.bodyText.resetFont();
        GameUtil.background.drawAnchored(GameUtil.graphics, 39, 120, 160, 0);
        
        // Phase 1 shows the finished text with a busy indicator; phase 0 shows the loading text
        // alone.
        if (this.phase == 1) {
            GameUtil.font.drawText(GameUtil.graphics, 42, GameUtil.centerX, this.baseY, 17);
            GameUtil.drawBusyIndicator(this.barX + (this.barWidth >> 1), this.baseY - 15);
        } else {
            GameUtil.font.drawText(GameUtil.graphics, 41, GameUtil.centerX, this.baseY, 17);
        }
    }
}
