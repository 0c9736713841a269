/*
 * Keeps all persistent game state in the flat int array gameData and stores it as 4-byte values in
 * record 1 of an RMS record store. Typed helpers for coins, story flags, unlock flags, per-game
 * top-ten score tables with packed names, and the player name each read or write fixed index
 * ranges of that array, and many of them save at once through writeSaveData. Story play goes
 * through loadGameInfo, which copies one row of a table loaded with ObjectReader into statics, and
 * pickNextStage, which picks one of four stages per level from the played and cleared flags.
 * advanceStory records a result and switches screens; readSaveData writes defaults when no record
 * can be opened.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

final class GameSave implements GameConstants
{

    /**
     * Both screen ids are updated by GameView.switchScreen when it switches without a loading
     * screen.
     */
    static int currentScreen;
    static int previousScreen;
    static int gameMode;
    /**
     * Column 0 of the current stage row; it starts at -1 from the static block until loadGameInfo
     * runs.
     */
    static int nextScreen;
    static int bonusLevel;
    static int rewardCount;
    static int unlockThreshold;
    static int difficulty;
    /**
     * Loaded only for the length of one lookup and set back to null afterwards, so the table is
     * not kept in memory between stages.
     */
    static int gameInfoTable[][];
    /**
     * GameView.hideNotify sets these cursors to 1 when the menu screen is hidden in certain
     * states.
     */
    static int menuCursor;
    static int optionCursor;
    static int pageCursor;
    static int readyPlayCount;
    static String playerName;
    static int highScores[];
    static String highScoreNames[];
    static String saveFileName = "RRR3_6_SaveData.dat";
    /**
     * Index layout as used below: 0 is the story-flag override mode, 2 is the name-set flag, 3 is
     * coins, 6 to 17 are per-game unlock flags, 20 plus game is a story flag, 32 plus game*10 is a
     * score table, 152 plus game*20 holds its name codes, 392 holds the player name, and 394
     * onward holds tab unlock flags.
     */
    static final int gameData[] = new int[saveValueCount];
    /**
     * Four bytes per value, matching GameUtil.writeInt; it is set in the static block.
     */
    static final int saveSize;

    GameSave()
    {
    }

    /**
     * The slot within the level is stage % 4, so stage 9 uses row 9 and stores slot 1, which
     * advanceStory later uses to index the played and cleared flags.
     */
    static void loadGameInfo(int stage)
    {
        System.out.println("loadGameInfo: ");
        gameMode = 0;
        gameInfoTable = (int[][])ObjectReader.readObject(82);
        setGameValue(currentSlot, stage % 4);
        int info[] = gameInfoTable[stage];
        nextScreen = info[0];
        unlockThreshold = info[1];
        difficulty = info[2];
        rewardCount = info[3];
        bonusLevel = info[4];
        gameInfoTable = null;
    }

    /**
     * Returns currentLevel * 4 plus a slot from 0 to 3. Example: at level 2 the result is one of 8
     * to 11.
     */
    static int pickNextStage(boolean newDay)
    {
        int slot = 0;
        int stage = 0;
        int lastSlot = getGameValue(currentSlot);
        if(newDay)
        {
            stage = StoryManager.currentLevel * 4 + GameUtil.random(100) % 4;
        } else
        {
            int played[] = getGameValues(playedSlots, 4);
            int cleared[] = getGameValues(clearedSlots, 4);
            // Once all four slots have been played, only uncleared slots qualify.
            if(played[0] == 1 && played[1] == 1 && played[2] == 1 && played[3] == 1)
            {
                // With three slots cleared, only one slot remains, so it may repeat the last slot.
                // In the other branch the last slot is also excluded so the same stage is not
                // offered twice in a row.
                if(cleared[0] + cleared[1] + cleared[2] + cleared[3] == 3)
                {
                    do
                        slot = GameUtil.random(100) % 4;
                    while(cleared[slot] == 1);
                } else
                {
                    do
                        slot = GameUtil.random(100) % 4;
                    while(cleared[slot] == 1 || slot == lastSlot);
                }
                return slot + StoryManager.currentLevel * 4;
            }
            // Before all four have been played, the pick is a slot that is neither played nor
            // cleared.
            do
                stage = GameUtil.random(100) % 4;
            while(cleared[stage] == 1 || played[stage] == 1);
            stage += StoryManager.currentLevel * 4;
        }
        return stage;
    }

    /**
     * The current slot is marked played before the outcome is checked. On a failure the tries drop
     * by one, and at zero the four-stage progress is reset, saved, and screen 18 is shown through
     * a loading screen.
     */
    static void advanceStory(boolean cleared)
    {
        SoundPlayer.stopMusic();
        setGameValue(playedSlots + getGameValue(currentSlot), 1);
        if(cleared)
        {
            setGameValue(clearedSlots + getGameValue(currentSlot), 1);
        } else
        {
            setGameValue(triesSlot, getGameValue(triesSlot) - 1);
            if(getGameValue(triesSlot) == 0)
            {
                resetProgress();
                writeSaveData(false);
                GameView.switchScreen(18, true);
                return;
            }
        }
        int clearedFlags[] = getGameValues(clearedSlots, 4);
        boolean allCleared = true;
        for(int i = 0; i < 4; i++)
            if(clearedFlags[i] == 0)
                allCleared = false;

        // When all four stages are cleared, each stage row unlocks its screen flag (6 plus
        // info[0]) and its tab flag (394 plus info[0]*tabCount plus info[4]) before the level is
        // raised.
        if(allCleared)
        {
            System.out.println("StoryManager.currentLevel: " + StoryManager.currentLevel);
            gameInfoTable = (int[][])ObjectReader.readObject(82);
            for(int j = 0; j < 4; j++)
            {
                int info[] = gameInfoTable[StoryManager.currentLevel * 4 + j];
                if(getGameValue(6 + info[0]) == 0)
                    setGameValue(6 + info[0], 1);
                if(getGameValue(394 + info[0] * tabCount + info[4]) == 0)
                    setGameValue(394 + info[0] * tabCount + info[4], 1);
                writeSaveData(false);
            }

            gameInfoTable = null;
            StoryManager.raiseLevel();
            writeSaveData(false);
            GameView.switchScreen(18, true);
            return;
        } else
        {
            // When some stages are still open, the next stage is chosen without a new day and its
            // screen opens directly, without a loading screen.
            loadGameInfo(pickNextStage(false));
            writeSaveData(false);
            GameView.switchScreen(nextScreen, false);
            return;
        }
    }

    static boolean reachedThreshold(int score)
    {
        if(score >= unlockThreshold)
            return true;
        return false;
    }

    static void setGameValue(int index, int value)
    {
        gameData[index] = value;
    }

    private static void setGameValues(int start, int values[])
    {
        for(int j = 0; j < values.length; j++)
            gameData[start + j] = values[j];

    }

    static int getGameValue(int index)
    {
        return gameData[index];
    }

    static int[] getGameValues(int start, int count)
    {
        int values[] = new int[count];
        for(int k = 0; k < count; k++)
            values[k] = gameData[start + k];

        return values;
    }

    static void setStoryFlag(int game, boolean seen)
    {
        setGameValue(20 + game, seen ? 1 : 0);
    }

    /**
     * gameData[0] overrides the per-game flags: 1 reports no story as set, 2 reports every story
     * as set, and any other value reads the flag at 20 plus game.
     */
    static boolean isStoryFlagSet(int game)
    {
        if(gameData[0] == 1)
            return false;
        if(gameData[0] == 2)
            return true;
        if(getGameValue(20 + game) == 1)
            return true;
        return false;
    }

    /**
     * Sets the tries back to 5 and clears the four played and four cleared flags; callers save
     * afterwards.
     */
    static void resetProgress()
    {
        setGameValue(triesSlot, 5);
        for(int i = 0; i < 4; i++)
        {
            setGameValue(clearedSlots + i, 0);
            setGameValue(playedSlots + i, 0);
        }

    }

    /**
     * Deletes the store, zeroes every value, then writes defaults (including fresh score tables)
     * and reads them back, so gameData matches the new record.
     */
    static void resetSaveData()
    {
        try
        {
            RecordStore.deleteRecordStore(saveFileName);
        }
        catch(Exception e)
        {
            GameUtil.log("saveData ERROR" + e);
        }
        for(int i = 0; i < saveValueCount; i++)
            gameData[i] = 0;

        playerName = null;
        writeSaveData(true);
        readSaveData();
    }

    static int getCoins()
    {
        return getGameValue(3);
    }

    static void addCoins(int amount)
    {
        setGameValue(3, getGameValue(3) + amount);
        writeSaveData(false);
    }

    /**
     * The purchase succeeds when cost does not exceed coins. Example: 10 coins and cost 10 leaves
     * 0 and succeeds, while cost 11 gives -1 and fails with nothing changed or saved.
     */
    static boolean spendCoins(int cost)
    {
        int coins = getGameValue(3);
        int left;
        if((left = coins - cost) > -1)
        {
            setGameValue(3, left);
            writeSaveData(false);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Fills the ten entries of all twelve tables from scoreTable, pairing them with reshuffled
     * character names; insertScore keeps each table sorted from highest to lowest.
     */
    private static void initScores()
    {
        for(int i = 0; i < 12; i++)
        {
            GameUtil.shuffle(characterNames, 2);
            for(int j = 0; j < 10; j++)
                insertScore(i, scoreTable[i][j], GameUtil.formatName(characterNames[j]));

        }

    }

    /**
     * Returns the first index whose stored score is at or below score, so a tie ranks above the
     * existing entry. Example: with stored scores 500 and 400, a score of 400 ranks 1. Returns -1
     * below all ten.
     */
    static int findScoreRank(int game, int score)
    {
        int scores[] = getScoreValues(game);
        for(int k = 0; k < 10; k++)
            if(score >= scores[k])
                return k;

        return -1;
    }

    /**
     * Each name is stored as two packed ints, which are unpacked and joined.
     */
    static void loadHighScores(int game)
    {
        highScores = getScoreValues(game);
        highScoreNames = new String[10];
        int nameCodes[] = getScoreNameCodes(game);
        for(int j = 0; j < 10; j++)
        {
            highScoreNames[j] = "";
            for(int k = 0; k < 2; k++)
                highScoreNames[j] += new String(GameUtil.unpack(nameCodes[j * 2 + k]));

        }

    }

    private static int[] getScoreValues(int game)
    {
        return getGameValues(32 + game * 10, 10);
    }

    private static int[] getScoreNameCodes(int game)
    {
        return getGameValues(152 + game * 10 * 2, 20);
    }

    /**
     * The score goes into the first entry it meets or beats, and the later entries shift down one
     * place from the snapshots taken before the write, so the old tenth entry is dropped. A null
     * name leaves the name codes at that entry unchanged.
     */
    static void insertScore(int game, int score, String name)
    {
        int scores[] = getScoreValues(game);
        int nameCodes[] = getScoreNameCodes(game);
        for(int k = 0; k < 10; k++)
        {
            if(score < scores[k])
                continue;
            setGameValue(32 + game * 10 + k, score);
            if(name != null)
                setGameValues(152 + (game * 10 + k) * 2, GameUtil.pack(name.getBytes()));
            for(int l = k + 1; l < 10; l++)
            {
                setGameValue(32 + game * 10 + l, scores[l - 1]);
                for(int part = 0; part < 2; part++)
                    setGameValue(152 + (game * 10 + l) * 2 + part, nameCodes[l * 2 - 2 + part]);

            }

            break;
        }

    }

    static void setPlayerName(String name)
    {
        String formatted = GameUtil.formatName(name);
        setGameValues(392, GameUtil.pack(formatted.getBytes()));
        playerName = formatted;
        writeSaveData(false);
    }

    /**
     * The name is restored only when gameData[2] is 1.
     */
    static void loadPlayerName()
    {
        if(gameData[2] == 1)
        {
            int nameCodes[] = getGameValues(392, 2);
            playerName = new String(GameUtil.unpackAll(nameCodes));
        }
    }

    static void readSaveData()
    {
        InputStream in;
        byte record[];
        int i;
        try
        {
            RecordStore store;
            // Opening with create set to false makes a missing store throw, which sends control to
            // writing defaults.
            record = (store = RecordStore.openRecordStore(saveFileName, false)).getRecord(1);
            store.closeRecordStore();
            in = new ByteArrayInputStream(record);
            i = 0;
        }
        catch(Exception e)
        {
            writeSaveData(true);
            return;
        }
        // A failure part-way through leaves the values read so far in gameData and the rest
        // unchanged.
        try
        {
            for(; i < saveValueCount; i++)
                gameData[i] = GameUtil.readInt(in);

            in.close();
        }
        catch(Exception e)
        {
            System.out.println("Alex: readData readData Exception:" + e);
        }
    }

    /**
     * When initDefaults is true, selected fields are reset and the score tables are filled before
     * encoding. An empty store gets a new record, which is record 1 in a new store, and otherwise
     * record 1 is overwritten. Errors are only logged.
     */
    static void writeSaveData(boolean initDefaults)
    {
        int offset = 0;
        byte record[] = new byte[saveSize];
        try
        {
            if(initDefaults)
            {
                gameData[4] = 0;
                gameData[5] = 0;
                gameData[2] = 0;
                gameData[0] = 0;
                for(int l = 0; l < 12; l++)
                    gameData[startedSlots + l] = 0;

                gameData[1] = 0;
                gameData[triesSlot] = 5;
                initScores();
            }
            for(int j = 0; j < saveValueCount; j++)
                offset = GameUtil.writeInt(gameData[j], record, offset);

            RecordStore store;
            if((store = RecordStore.openRecordStore(saveFileName, true)).getNumRecords() < 1)
                store.addRecord(record, 0, saveSize);
            else
                store.setRecord(1, record, 0, saveSize);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            GameUtil.log("saveData ERROR" + e);
        }
    }

    static void initUnlocks()
    {
        for(int i = 0; i < 12; i++)
            gameData[6 + i] = 1;

        // Within each tabCount-wide group up to tabSpan, only the first four tab flags are set;
        // isAllUnlocked checks the same set.
        for(int j = 0; j < tabSpan; j += tabCount)
        {
            gameData[394 + j] = 1;
            gameData[394 + j + 1] = 1;
            gameData[394 + j + 2] = 1;
            gameData[394 + j + 3] = 1;
        }

        StoryManager.maxLevel = 11;
        setGameValue(maxLevelSlot, StoryManager.maxLevel);
        writeSaveData(false);
    }

    static boolean isAllUnlocked()
    {
        boolean unlocked = true;
        for(int i = 0; i < 12; i++)
            if(gameData[6 + i] == 0)
                unlocked = false;

        for(int j = 0; j < tabSpan; j += tabCount)
            if(gameData[394 + j] == 0 || gameData[394 + j + 1] == 0 || gameData[394 + j + 2] == 0 || gameData[394 + j + 3] == 0)
                unlocked = false;

        return unlocked;
    }

    /**
     * saveSize is computed here from the same count used to size gameData.
     */
    static 
    {
        nextScreen = -1;
        saveSize = saveValueCount * 4;
    }
}
