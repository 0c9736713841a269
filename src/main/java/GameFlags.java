// Static game flags and settings.
final class GameFlags {
    /**
     * Mutable statics with these start values, shared by every class that reads or writes them;
     * nothing in this class resets them.
     */
    static boolean soundEnabled = true;
    static int difficulty = 2;
    static int currentLevel = 0;
    static boolean musicOn = true;
    static boolean vibrationOn = true;

    static boolean debugMode = false;

    static boolean paused = false;
    static int playerCount = 1;
    static boolean showHints = true;
    static boolean cheatUnlocked = false;
    static boolean godMode = false;
    static boolean tutorialSeen = false;
    static boolean demoMode = false;
    static boolean netEnabled = false;
}
