/*
 * Plays minigame 10 to its end in one MIDlet and follows what comes next. It checks the free retry
 * after an early crash, the challenge result with its high score and coins saved and read back,
 * and, in story mode, a lost life or a cleared slot followed by the next game of the day. The
 * tests share the MIDlet and the static game state, so they run in name order. The player name is
 * set first so that the high score has a name to store, and game state is read or changed only
 * inside onGameThread while frames steps time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of a minigame: challenge result screen and high score, story lives and the next game of the day. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultFlowTest
{
    static final int GAME = 10;
    static Harness h;

    @BeforeClass
    public static void start() {
        h = Harness.start();
        h.toMainMenu();
        h.onGameThread(new Runnable() {
            public void run() {
                GameSave.setPlayerName("TESTER");
            }
        });
    }

    /** Plays until the game is over: each crash comes after the 5 s of free retry. */
    static void playPastRetryTime(final GameScreen4 game) {
        final boolean[] over = new boolean[1];
        // In each frame where the game is in state 1001, lastTickTime is moved 6000 ms into the
        // past, so a crash lands after the 5 s retry window; the loop stops at state 1002 or once
        // another screen is active, and fails after 3000 frames.
        for (int i = 0; i < 3000 && !over[0]; i++) {
            h.onGameThread(new Runnable() {
                public void run() {
                    if (game.state == 1001) {
                        GameScreen4.lastTickTime = System.currentTimeMillis() - 6000;
                    }
                    over[0] = game.state == 1002 || GameView.activeScreen != game;
                }
            });
            h.frames(1);
        }
        assertTrue(over[0]);
    }

    @Test
    public void a_crashInTheFirstFiveSecondsIsAFreeRetry() {
        final GameScreen4 game = h.playMinigame(GAME);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return GameScreen4.shouldRetryBlink;
            }
        }, 2000);
        final boolean[] blinking = new boolean[1];
        // Polls one frame at a time, up to 600 frames, for state 1001 with the retry blink
        // showing.
        for (int i = 0; i < 600 && !blinking[0]; i++) {
            h.onGameThread(new Runnable() {
                public void run() {
                    blinking[0] = game.state == 1001 && game.isBlinkRetrying();
                }
            });
            h.frames(1);
        }
        assertTrue(blinking[0]);
    }

    @Test
    public void b_challengeEndEntersTheScoreBanksTheCoinsAndBothAreReadBack() {
        final GameScreen4 game = (GameScreen4) GameView.activeScreen;
        h.onGameThread(new Runnable() {
            public void run() {
                // Forcing 20000 points and a score of 37 fixes the result: the shown score must
                // equal scaleScore(20000) at rank 0, and at least 37 coins must be banked.
                game.points = 20000;
                GameScreen4.score = 37;
            }
        });
        playPastRetryTime(game);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return game.child instanceof Blinker;
            }
        }, 300);
        Blinker result = (Blinker) game.child;
        final int score = Blinker.score;
        assertEquals(game.scaleScore(20000), score);
        assertEquals(0, result.rank);
        final int coins = Blinker.coins;
        assertTrue(coins >= 37);
        assertEquals(coins, GameSave.getCoins());
        h.press(Harness.FIRE);
        h.waitScreen(StoryManager.class, 300);
        assertEquals(14, GameSave.currentScreen);
        // a restart reads the record store again into cleared data
        h.onGameThread(new Runnable() {
            public void run() {
                // Zeroing all of gameData before readSaveData means the coins and high score
                // checked below can only come from storage.
                for (int i = 0; i < GameSave.gameData.length; i++) {
                    GameSave.gameData[i] = 0;
                }
                GameSave.readSaveData();
                GameSave.loadHighScores(GAME);
            }
        });
        assertEquals(score, GameSave.highScores[result.rank]);
        assertEquals("TESTER", GameSave.highScoreNames[result.rank].trim());
        assertEquals(coins, GameSave.getCoins());
    }

    /** Opens the story game of the first day slot that holds GAME, with full lives, as the day browser does. */
    static GameScreen4 startStoryGame() {
        h.onGameThread(new Runnable() {
            public void run() {
                // Finds the first row of table 82 whose first column is GAME; with 4 rows per
                // level, row 9 for example gives currentLevel 2.
                int[][] table = (int[][]) ObjectReader.readObject(82);
                int row = 0;
                while (table[row][0] != GAME) {
                    row++;
                }
                StoryManager.currentLevel = row / 4;
                GameSave.resetProgress();
                GameSave.loadGameInfo(row);
                GameView.switchScreen(GameSave.nextScreen, false);
            }
        });
        return leaveLoading();
    }

    static GameScreen4 leaveLoading() {
        GameScreen4 game = h.waitScreen(GameScreen4.class, 300);
        // State 1007 is left by pressing KEY5, and the test fails after 300 presses.
        for (int i = 0; Harness.state() == 1007; i++) {
            assertTrue(i < 300);
            h.press(Harness.KEY5);
        }
        return game;
    }

    @Test
    public void c_storyLossTakesALifeAndOpensTheNextGame() {
        GameScreen4 game = startStoryGame();
        int slot = GameSave.getGameValue(GameConstants.currentSlot);
        h.waitState(1001, 600);
        playPastRetryTime(game);
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return !(GameView.activeScreen instanceof LoadingScreen) && GameView.activeScreen != game;
            }
        }, 300);
        // A story loss leaves 4 tries and marks the slot played but not cleared.
        assertEquals(4, GameSave.getGameValue(GameConstants.triesSlot));
        assertEquals(1, GameSave.getGameValue(GameConstants.playedSlots + slot));
        assertEquals(0, GameSave.getGameValue(GameConstants.clearedSlots + slot));
        GameScreen4 next = leaveLoading();
        assertEquals(GameSave.nextScreen, GameSave.currentScreen);
        assertTrue(next != game);
    }

    @Test
    public void d_storyWinOpensTheNextGameOfTheDay() {
        final GameScreen4 game = startStoryGame();
        int slot = GameSave.getGameValue(GameConstants.currentSlot);
        h.waitState(1001, 600);
        h.onGameThread(new Runnable() {
            public void run() {
                // Setting score to unlockThreshold wins the game; the slot is then cleared, tries
                // stay at 5, and the current slot moves on.
                GameScreen4.score = GameSave.unlockThreshold;
            }
        });
        h.waitFor(new Harness.Cond() {
            public boolean test() {
                return GameView.activeScreen != game;
            }
        }, 600);
        assertEquals(1, GameSave.getGameValue(GameConstants.clearedSlots + slot));
        assertEquals(5, GameSave.getGameValue(GameConstants.triesSlot));
        GameScreen4 next = leaveLoading();
        assertTrue(next != game);
        assertEquals(GameSave.nextScreen, GameSave.currentScreen);
        assertTrue(GameSave.getGameValue(GameConstants.currentSlot) != slot);
    }
}
