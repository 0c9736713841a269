import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

final class GameSave implements GameConstants
{

    static int currentScreen;
    static int previousScreen;
    static int gameInfoIndex;
    static int nextScreen;
    static int bonusLevel;
    static int rewardCount;
    static int unlockThreshold;
    static int difficulty;
    static int gameInfoTable[][];
    static int storyCount;
    static int dayCount;
    static int timerTicks;
    static int lastSaveTime;
    static String playerName;
    static int highScores[];
    static String highScoreNames[];
    static String saveFileName = "RRR3_6_SaveData.dat";
    static final int gameData[] = new int[footerBase];
    static final int saveSize;

    GameSave()
    {
    }

    static void loadGameInfo(int i)
    {
        System.out.println("etGameInfo: ");
        gameInfoIndex = 0;
        gameInfoTable = (int[][])ObjectReader.readObject(82);
        setGameValue(iconStep, i % 4);
        int ai[] = gameInfoTable[i];
        nextScreen = ai[0];
        unlockThreshold = ai[1];
        difficulty = ai[2];
        rewardCount = ai[3];
        bonusLevel = ai[4];
        gameInfoTable = null;
    }

    static int pickNextStage(boolean flag)
    {
        int i = 0;
        int j = 0;
        int k = getGameValue(iconStep);
        if(flag)
        {
            j = StoryManager.currentLevel * 4 + GameUtil.random(100) % 4;
        } else
        {
            int ai[] = getGameValues(iconGap, 4);
            int ai1[] = getGameValues(menuStep, 4);
            if(ai[0] == 1 && ai[1] == 1 && ai[2] == 1 && ai[3] == 1)
            {
                int l;
                if((l = ai1[0] + ai1[1] + ai1[2] + ai1[3]) == 3)
                {
                    do
                        i = GameUtil.random(100) % 4;
                    while(ai1[i] == 1);
                } else
                {
                    do
                        i = GameUtil.random(100) % 4;
                    while(ai1[i] == 1 || i == k);
                }
                return i + StoryManager.currentLevel * 4;
            }
            do
                j = GameUtil.random(100) % 4;
            while(ai1[j] == 1 || ai[j] == 1);
            j += StoryManager.currentLevel * 4;
        }
        return j;
    }

    static void advanceStory(boolean flag)
    {
        SoundPlayer.stopMusic();
        setGameValue(iconGap + getGameValue(iconStep), 1);
        if(flag)
        {
            setGameValue(menuStep + getGameValue(iconStep), 1);
        } else
        {
            setGameValue(iconRow, getGameValue(iconRow) - 1);
            if(getGameValue(iconRow) == 0)
            {
                resetProgress();
                writeSaveData(false);
                GameView.switchScreen(18, true);
                return;
            }
        }
        int ai[] = getGameValues(menuStep, 4);
        boolean flag1 = true;
        for(int i = 0; i < 4; i++)
            if(ai[i] == 0)
                flag1 = false;

        if(flag1)
        {
            System.out.println((new StringBuffer()).append("SelectGame.s_selectedStroyDay: ").append(StoryManager.currentLevel).toString());
            gameInfoTable = (int[][])ObjectReader.readObject(82);
            for(int j = 0; j < 4; j++)
            {
                int ai1[] = gameInfoTable[StoryManager.currentLevel * 4 + j];
                if(getGameValue(6 + ai1[0]) == 0)
                    setGameValue(6 + ai1[0], 1);
                if(getGameValue(394 + ai1[0] * tabCount + ai1[4]) == 0)
                    setGameValue(394 + ai1[0] * tabCount + ai1[4], 1);
                writeSaveData(false);
            }

            gameInfoTable = null;
            StoryManager.raiseLevel();
            writeSaveData(false);
            GameView.switchScreen(18, true);
            return;
        } else
        {
            loadGameInfo(pickNextStage(false));
            writeSaveData(false);
            GameView.switchScreen(nextScreen, false);
            return;
        }
    }

    static boolean reachedThreshold(int i)
    {
        if(i >= unlockThreshold)
            return true;
        return false;
    }

    static void setGameValue(int i, int j)
    {
        gameData[i] = j;
    }

    private static void setGameValues(int i, int ai[])
    {
        for(int j = 0; j < ai.length; j++)
            gameData[i + j] = ai[j];

    }

    static int getGameValue(int i)
    {
        return gameData[i];
    }

    static int[] getGameValues(int i, int j)
    {
        int ai[] = new int[j];
        for(int k = 0; k < j; k++)
            ai[k] = gameData[i + k];

        return ai;
    }

    static void setStoryFlag(int i, boolean flag)
    {
        setGameValue(20 + i, flag ? 1 : 0);
    }

    static boolean isStoryFlagSet(int i)
    {
        if(gameData[0] == 1)
            return false;
        if(gameData[0] == 2)
            return true;
        if(getGameValue(20 + i) == 1)
            return true;
        return false;
    }

    static void resetProgress()
    {
        setGameValue(iconRow, 5);
        for(int i = 0; i < 4; i++)
        {
            setGameValue(menuStep + i, 0);
            setGameValue(iconGap + i, 0);
        }

    }

    static void resetSaveData()
    {
        try
        {
            RecordStore.deleteRecordStore(saveFileName);
        }
        catch(Exception exception)
        {
            GameUtil.log((new StringBuffer()).append("saveData ERROR").append(exception).toString());
        }
        for(int i = 0; i < footerBase; i++)
            gameData[i] = 0;

        playerName = null;
        writeSaveData(true);
        readSaveData();
    }

    static int getCoins()
    {
        return getGameValue(3);
    }

    static void addCoins(int i)
    {
        setGameValue(3, getGameValue(3) + i);
        writeSaveData(false);
    }

    static boolean spendCoins(int i)
    {
        int j = getGameValue(3);
        int k;
        if((k = j - i) > -1)
        {
            setGameValue(3, k);
            writeSaveData(false);
            return true;
        } else
        {
            return false;
        }
    }

    private static void initScores()
    {
        for(int i = 0; i < 12; i++)
        {
            GameUtil.shuffle(characterNames, 2);
            for(int j = 0; j < 10; j++)
                insertScore(i, scoreTable[i][j], GameUtil.formatName(characterNames[j]));

        }

    }

    static int findScoreRank(int i, int j)
    {
        int ai[] = getScoreValues(i);
        for(int k = 0; k < 10; k++)
            if(j >= ai[k])
                return k;

        return -1;
    }

    static void loadHighScores(int i)
    {
        highScores = getScoreValues(i);
        highScoreNames = new String[10];
        int ai[] = getScoreNameCodes(i);
        for(int j = 0; j < 10; j++)
        {
            highScoreNames[j] = "";
            for(int k = 0; k < 2; k++)
                highScoreNames[j] = (new StringBuffer()).append(highScoreNames[j]).append(new String(GameUtil.unpack(ai[j * 2 + k]))).toString();

        }

    }

    private static int[] getScoreValues(int i)
    {
        return getGameValues(32 + i * 10, 10);
    }

    private static int[] getScoreNameCodes(int i)
    {
        return getGameValues(152 + i * 10 * 2, 20);
    }

    static void insertScore(int i, int j, String s)
    {
        int ai[] = getScoreValues(i);
        int ai1[] = getScoreNameCodes(i);
        for(int k = 0; k < 10; k++)
        {
            if(j < ai[k])
                continue;
            setGameValue(32 + i * 10 + k, j);
            if(s != null)
                setGameValues(152 + (i * 10 + k) * 2, GameUtil.pack(s.getBytes()));
            for(int l = k + 1; l < 10; l++)
            {
                setGameValue(32 + i * 10 + l, ai[l - 1]);
                for(int i1 = 0; i1 < 2; i1++)
                    setGameValue(152 + (i * 10 + l) * 2 + i1, ai1[l * 2 - 2 + i1]);

            }

            break;
        }

    }

    static void setPlayerName(String s)
    {
        String s1 = GameUtil.formatName(s);
        setGameValues(392, GameUtil.pack(s1.getBytes()));
        playerName = s1;
        writeSaveData(false);
    }

    static void loadPlayerName()
    {
        if(gameData[2] == 1)
        {
            int ai[] = getGameValues(392, 2);
            playerName = new String(GameUtil.unpackAll(ai));
        }
    }

    static void readSaveData()
    {
        InputStream inputstream;
        byte abyte0[];
        int i;
        try
        {
            RecordStore recordstore;
            abyte0 = (recordstore = RecordStore.openRecordStore(saveFileName, false)).getRecord(1);
            recordstore.closeRecordStore();
            inputstream = new ByteArrayInputStream(abyte0);
            i = 0;
        }
        catch(Exception exception)
        {
            writeSaveData(true);
            return;
        }
        try
        {
            for(; i < footerBase; i++)
                gameData[i] = GameUtil.readInt(inputstream);

            inputstream.close();
        }
        catch(Exception exception3)
        {
            System.out.println((new StringBuffer()).append("Alex: readData readData Exception:").append(exception3).toString());
        }
    }

    static void writeSaveData(boolean flag)
    {
        int i = 0;
        byte abyte0[] = new byte[saveSize];
        try
        {
            if(flag)
            {
                gameData[4] = 0;
                gameData[5] = 0;
                gameData[2] = 0;
                gameData[0] = 0;
                for(int l = 0; l < 12; l++)
                    gameData[footerRow + l] = 0;

                gameData[1] = 0;
                gameData[iconRow] = 5;
                initScores();
            }
            for(int j = 0; j < footerBase; j++)
                i = GameUtil.writeInt(gameData[j], abyte0, i);

            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore(saveFileName, true)).getNumRecords() < 1)
                recordstore.addRecord(abyte0, 0, saveSize);
            else
                recordstore.setRecord(1, abyte0, 0, saveSize);
            recordstore.closeRecordStore();
        }
        catch(Exception exception2)
        {
            GameUtil.log((new StringBuffer()).append("saveData ERROR").append(exception2).toString());
        }
    }

    static void initUnlocks()
    {
        for(int i = 0; i < 12; i++)
            gameData[6 + i] = 1;

        for(int j = 0; j < tabSpan; j += tabCount)
        {
            gameData[394 + j] = 1;
            gameData[394 + j + 1] = 1;
            gameData[394 + j + 2] = 1;
            gameData[394 + j + 3] = 1;
        }

        StoryManager.maxLevel = 11;
        setGameValue(menuRow, StoryManager.maxLevel);
        writeSaveData(false);
    }

    static boolean isAllUnlocked()
    {
        boolean flag = true;
        for(int i = 0; i < 12; i++)
            if(gameData[6 + i] == 0)
                flag = false;

        for(int j = 0; j < tabSpan; j += tabCount)
            if(gameData[394 + j] == 0 || gameData[394 + j + 1] == 0 || gameData[394 + j + 2] == 0 || gameData[394 + j + 3] == 0)
                flag = false;

        return flag;
    }

    static 
    {
        nextScreen = -1;
        saveSize = footerBase * 4;
    }
}
