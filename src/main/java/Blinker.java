/**
 * Challenge result screen, opened as the child of a minigame after its result text. It enters
 * the scaled score in the game's high-score table under the player's name, adds the coins
 * collected (coins) to the saved coins, saves, shows the table with the new entry blinking
 * and returns to the game grid (screen 14) on 5 or FIRE.
 */
final class Blinker extends Screen {
    static AnimatedSprite target;
    static int score;
    static int coins;
    static int resumeFlag;
    int game;
    int rank;

    Blinker(boolean root) {
        this.root = root;
        game = GameSave.nextScreen;
        rank = GameSave.findScoreRank(game, score);
        if (rank >= 0) {
            GameSave.insertScore(game, score, GameSave.playerName);
            GameSave.writeSaveData(false);
        }
        GameSave.loadHighScores(game);
        GameSave.addCoins(coins);
        resumeFlag = 0;
        GameUtil.setSoftKeys(2, 4);
    }

    void handleEvent(int event) {
    }

    /** After the game was hidden, the soft keys of this screen are shown again. */
    void update() {
        if (resumeFlag == 1) {
            resumeFlag = 0;
            GameUtil.setSoftKeys(2, 4);
        }
    }

    void handleInput() {
        if (GameUtil.keyCode == -5 || GameUtil.keyCode == 53) {
            GameUtil.playSound(685, false);
            GameView.switchScreen(14, true);
        }
    }

    void paint() {
        GameUtil.graphics.setColor(0);
        GameUtil.graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        GameUtil.drawPanel(10, 10, 220, 280, 2);
        GameUtil.font.drawText(GameUtil.graphics, 67 + game, GameUtil.centerX, 20, 17);
        GameUtil.font.drawText(GameUtil.graphics, GameUtil.getText(186) + " " + score + " " + GameUtil.getText(187), GameUtil.centerX, 42, 17);
        GameUtil.hudSprites.drawAnchored(GameUtil.graphics, 33, 90, 62, 20);
        GameUtil.drawDigits(GameUtil.hudSprites, coins, 22, 120, 64, 20);
        if (target != null) {
            target.drawHitLabel(GameUtil.graphics, target.targetX - 200, target.targetY - 80);
        }
        for (int i = 0; i < 10; i++) {
            if (i == rank && blink2 == 0) {
                continue;
            }
            int y = 100 + i * 18;
            GameUtil.font.drawText(GameUtil.graphics, (i + 1) + ". " + GameSave.highScoreNames[i], 24, y, 20);
            GameUtil.font.drawText(GameUtil.graphics, "" + GameSave.highScores[i], 216, y, 24);
        }
    }

    void setState(int newState) {
        state = newState;
    }
}
