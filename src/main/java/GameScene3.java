/**
 * Runs one game screen in which the player slides left or right along a fixed row near the bottom
 * and wraps across the screen edges; each change of heading fires two shots that climb and drift
 * sideways. Levels are built from spawnTable rows: advanceLevel drops items from the top at each
 * wave's interval and starts an enemy sequence, whose timed steps spawn enemies described by
 * enemyTable. Items, shots and enemies live in parallel fixed-size slot arrays; update() advances
 * them in a set order and paint() then draws them. The integer state decides which steps run, and
 * setState does each state's entry work. State 1007 loads assets one step per update before play
 * begins.
 */
final class GameScene3
        extends GameScreen4
                        {
        /**
         * Horizontal speed in hundredths of a pixel per update. updateScroll pushes it toward
         * -scrollMax when direction is 2 and toward +scrollMax when direction is 3.
         */
        int scrollVelocity;
        /**
         * Added to scrollVelocity on each update; loadLevel sets it to 250 plus ten per level, so
         * level 1 gives 260.
         */
        int scrollAccel;
        /**
         * Speed limit in hundredths, set to 700 plus 30 per level. Level 1 gives 730, which is
         * reached on the third update from rest (260, 520, then clamped to 730), about 7 pixels
         * per update.
         */
        int scrollMax;
        /**
         * Width of the wrap range in hundredths (screen width times 100). When scrollPos leaves
         * the range it is shifted by this amount, so the player reappears on the other side.
         */
        int scrollWrap;
        int scrollMin;
        /**
         * Player x in hundredths of a pixel; playerX is this value divided by 100.
         */
        int scrollPos;
        /**
         * Player row in hundredths, placed 20 pixels above the bottom of the screen.
         */
        int scrollBaseY;
        int playerX;
        int playerY;
        /**
         * Player motion phase: 0 while scrolling normally, 2 after state 1008 begins, when the
         * player only rises.
         */
        int phase;
        /**
         * Heading, either 2 or 3. switchDirection flips it, and updateScroll reads it to choose
         * the sign of the acceleration.
         */
        int direction;
        /**
         * Sprite index of the four-step turn animation that drawPlayer shows after a change of
         * direction, 24 or 25.
         */
        int turnFrame;
        /**
         * Turn animation counter. drawPlayer plays turnFrame while the value is below 4 and parks
         * it at 10 afterwards; the constructor also starts it at 10, so nothing plays before the
         * first turn.
         */
        int animStep;
        int scrollTicks;
        /**
         * Five shot slots held in parallel arrays indexed by slot; shotState is 0 while a shot
         * flies and 2 while its hit sprite plays.
         */
        boolean shotActive[];
        int shotX[];
        int shotY[];
        int shotVelX[];
        int shotAge[];
        int shotState[];
        int shotRadius[];
        /**
         * Fifteen item slots. itemPhase 4 holds an item at the top, 0 makes it fall, 1 makes it
         * rise after a shot, 2 means it has landed and 3 means it is finishing before removal.
         * Type 6 is a bonus whose itemParam selects its effect.
         */
        boolean itemActive[];
        int itemPosX[];
        int itemPosY[];
        int itemPhase[];
        int itemTimer[];
        int itemType[];
        int itemSpeed[];
        int itemHitRadius[];
        int itemValue[];
        int itemParam[];
        /**
         * Markers set when a non-bonus item lands, stored at the item's slot index with its
         * position.
         */
        boolean popupActive[];
        int popupX[];
        int popupY[];
        /**
         * Counts the closing fade in state 1008. The value -1 means the fade has not started, and
         * the fade ends with setState(1002) once the count passes 20.
         */
        int fadeTimer;
        /**
         * Number of paint calls left for the white screen flash in state 1008. Only even values
         * draw, so 8 gives four flashes.
         */
        int flashTimer;
        /**
         * Position of the marker that travels to the player in state 1008. A value of -100 on both
         * axes means unset, and the first item that has been landed for ten updates claims it.
         */
        int targetX;
        int targetY;
        /**
         * Rows of spawnTable chosen for the current level, in play order.
         */
        int waveIndices[];
        int waveCount;
        int waveIndex;
        int waveTick;
        /**
         * Row of spawnTable for the wave now running; patternIndex and patternLength describe that
         * wave's list of item types.
         */
        int currentWave;
        int patternIndex;
        int patternLength;
        /**
         * Level passed to loadLevel when state 1000 is entered.
         */
        int startLevel;
    /**
     * Number of waves per level, indexed by zero-based level. buildWavePath cuts a count down if
     * it exceeds the number of rows the level has.
     */
    int wavesPerLevel[] = { 3, 3, 3, 3, 3, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    /**
     * Lists of item types. spawnItem picks one entry from the list named by the wave's pattern
     * column.
     */
    int patterns[][] = { { 0, 1 }, { 0, 1, 2, 3 }, { 1, 2, 3 }, { 1, 2, 3, 4 }, { 0, 1, 2, 3, 4 } };
    // Columns: level, enemy sequence, pattern, duration, spawn interval, base speed,
    // fast-speed chance, bonus chance, extra spawn count, extra spawn chances...
    int spawnTable[][] = {
        {
            0, 0, 4, 124, 25, 2, 12, 28, 2, 25, 
            30
        }, {
            0, 45, 4, 124, 25, 2, 12, 28, 2, 30, 
            30
        }, {
            0, 21, 4, 124, 25, 2, 12, 28, 2, 30, 
            30
        }, {
            1, 41, 4, 153, 22, 2, 18, 28, 2, 35, 
            35
        }, {
            1, 0, 4, 153, 22, 2, 18, 28, 2, 35, 
            40
        }, {
            1, 43, 4, 175, 22, 2, 18, 28, 2, 35, 
            40
        }, {
            2, 42, 4, 199, 20, 2, 20, 22, 3, 30, 
            30, 30
        }, {
            2, 1, 4, 199, 20, 2, 20, 22, 3, 30, 
            35, 30
        }, {
            2, 22, 4, 199, 20, 2, 20, 22, 3, 30, 
            35, 30
        }, {
            3, 23, 4, 208, 19, 2, 22, 22, 3, 30, 
            30, 35
        }, {
            3, 2, 4, 208, 19, 2, 22, 22, 3, 30, 
            35, 35
        }, {
            3, 42, 4, 227, 19, 2, 22, 22, 3, 35, 
            35, 30
        }, {
            4, 42, 4, 233, 18, 2, 23, 22, 3, 35, 
            35, 35
        }, {
            4, 2, 4, 233, 18, 2, 23, 22, 3, 35, 
            35, 40
        }, {
            4, 23, 4, 233, 18, 2, 23, 22, 3, 35, 
            40, 35
        }, {
            5, 1, 4, 125, 18, 3, 23, 22, 3, 35, 
            35, 40
        }, {
            5, 46, 4, 143, 18, 3, 23, 22, 3, 35, 
            35, 40
        }, {
            5, 0, 4, 143, 18, 3, 23, 22, 3, 35, 
            35, 40
        }, {
            5, 21, 4, 143, 18, 3, 23, 22, 3, 35, 
            35, 40
        }, {
            5, 45, 4, 143, 18, 3, 23, 22, 3, 35, 
            40, 35
        }, {
            6, 2, 4, 125, 18, 3, 22, 22, 3, 35, 
            40, 40
        }, {
            6, 47, 4, 143, 18, 3, 22, 22, 3, 35, 
            40, 40
        }, {
            6, 3, 4, 143, 18, 3, 22, 22, 3, 35, 
            40, 40
        }, {
            6, 48, 4, 143, 18, 3, 22, 22, 3, 35, 
            40, 40
        }, {
            6, 23, 4, 143, 18, 3, 22, 22, 3, 35, 
            40, 40
        }, {
            7, 25, 4, 125, 18, 3, 22, 22, 3, 40, 
            40, 40
        }, {
            7, 4, 4, 143, 18, 3, 22, 22, 3, 40, 
            40, 40
        }, {
            7, 11, 4, 143, 18, 3, 22, 22, 3, 40, 
            40, 40
        }, {
            7, 48, 4, 143, 18, 3, 22, 22, 3, 40, 
            40, 40
        }, {
            7, 47, 4, 143, 18, 3, 22, 22, 3, 40, 
            40, 40
        }, {
            8, 3, 4, 135, 17, 3, 20, 22, 3, 35, 
            40, 40
        }, {
            8, 24, 4, 135, 17, 3, 20, 22, 3, 35, 
            40, 40
        }, {
            8, 29, 4, 135, 17, 3, 20, 22, 3, 35, 
            40, 40
        }, {
            8, 4, 4, 135, 17, 3, 20, 22, 3, 35, 
            40, 40
        }, {
            8, 47, 4, 135, 17, 3, 20, 22, 3, 35, 
            40, 40
        }, {
            9, 23, 4, 135, 17, 3, 20, 22, 3, 40, 
            40, 40
        }, {
            9, 46, 4, 135, 17, 3, 20, 22, 3, 40, 
            40, 40
        }, {
            9, 29, 4, 135, 17, 3, 20, 22, 3, 40, 
            40, 40
        }, {
            9, 3, 4, 135, 17, 3, 20, 22, 3, 40, 
            40, 40
        }, {
            9, 31, 4, 135, 17, 3, 20, 22, 3, 40, 
            40, 40
        }, {
            10, 11, 4, 132, 19, 3, 18, 22, 4, 30, 
            30, 30, 30
        }, {
            10, 30, 4, 132, 19, 3, 18, 22, 4, 30, 
            30, 30, 30
        }, {
            10, 46, 4, 132, 19, 3, 18, 22, 4, 30, 
            30, 30, 30
        }, {
            10, 3, 4, 132, 19, 3, 18, 22, 4, 30, 
            30, 30, 30
        }, {
            10, 31, 4, 132, 19, 3, 18, 22, 4, 30, 
            30, 30, 30
        }, {
            11, 31, 4, 132, 19, 4, 18, 22, 4, 30, 
            30, 33, 30
        }, {
            11, 44, 4, 132, 19, 4, 18, 22, 4, 30, 
            33, 30, 30
        }, {
            11, 12, 4, 132, 19, 4, 18, 22, 4, 30, 
            33, 30, 30
        }, {
            11, 30, 4, 132, 19, 4, 18, 22, 4, 30, 
            33, 30, 30
        }, {
            11, 28, 4, 132, 19, 4, 18, 22, 4, 30, 
            33, 30, 30
        }, {
            12, 21, 4, 125, 18, 4, 18, 22, 4, 30, 
            30, 30, 35
        }, {
            12, 24, 4, 143, 18, 4, 18, 22, 4, 30, 
            30, 35, 30
        }, {
            12, 13, 4, 143, 18, 4, 18, 22, 4, 30, 
            35, 30, 30
        }, {
            12, 48, 4, 143, 18, 4, 18, 22, 4, 30, 
            30, 30, 35
        }, {
            12, 46, 4, 143, 18, 4, 18, 22, 4, 30, 
            35, 30, 30
        }, {
            13, 15, 4, 125, 18, 4, 18, 22, 4, 30, 
            30, 35, 35
        }, {
            13, 23, 4, 143, 18, 4, 18, 22, 4, 30, 
            30, 35, 35
        }, {
            13, 28, 4, 143, 18, 4, 18, 22, 4, 30, 
            30, 35, 35
        }, {
            13, 30, 4, 143, 18, 4, 18, 22, 4, 30, 
            30, 35, 35
        }, {
            13, 34, 4, 143, 18, 4, 18, 22, 4, 35, 
            35, 30, 30
        }, {
            14, 31, 4, 135, 17, 4, 20, 22, 4, 30, 
            30, 30, 30
        }, {
            14, 13, 4, 135, 17, 4, 20, 22, 4, 30, 
            30, 30, 30
        }, {
            14, 49, 4, 135, 17, 4, 20, 22, 4, 30, 
            30, 30, 30
        }, {
            14, 11, 4, 135, 17, 4, 20, 22, 4, 30, 
            30, 30, 30
        }, {
            14, 36, 4, 135, 17, 4, 20, 22, 4, 30, 
            30, 30, 30
        }, {
            15, 28, 4, 135, 17, 4, 20, 22, 4, 30, 
            35, 30, 30
        }, {
            15, 45, 4, 135, 17, 4, 20, 22, 4, 35, 
            30, 30, 30
        }, {
            15, 33, 4, 135, 17, 4, 20, 22, 4, 30, 
            30, 30, 35
        }, {
            15, 18, 4, 135, 17, 4, 20, 22, 4, 30, 
            35, 30, 30
        }, {
            15, 36, 4, 135, 17, 4, 20, 22, 4, 30, 
            35, 30, 30
        }, {
            16, 23, 4, 125, 18, 5, 20, 22, 4, 25, 
            25, 25, 30
        }, {
            16, 27, 4, 143, 18, 5, 20, 22, 4, 25, 
            25, 25, 30
        }, {
            16, 17, 4, 143, 18, 5, 20, 22, 4, 25, 
            25, 25, 30
        }, {
            16, 49, 4, 143, 18, 5, 20, 22, 4, 25, 
            25, 25, 30
        }, {
            16, 36, 4, 143, 18, 5, 20, 22, 4, 25, 
            25, 25, 30
        }, {
            17, 38, 4, 135, 17, 5, 17, 22, 4, 25, 
            30, 27, 30
        }, {
            17, 1, 4, 135, 17, 5, 17, 22, 4, 25, 
            30, 27, 30
        }, {
            17, 14, 4, 135, 17, 5, 17, 22, 4, 25, 
            30, 27, 30
        }, {
            17, 7, 4, 135, 17, 5, 17, 22, 4, 25, 
            30, 27, 30
        }, {
            17, 25, 4, 135, 17, 5, 17, 22, 4, 25, 
            30, 27, 30
        }, {
            18, 49, 4, 169, 17, 5, 17, 22, 4, 30, 
            30, 30, 30
        }, {
            18, 19, 4, 169, 17, 5, 17, 22, 4, 30, 
            30, 30, 30
        }, {
            18, 46, 4, 169, 17, 5, 17, 22, 4, 30, 
            30, 30, 30
        }, {
            18, 39, 4, 169, 17, 5, 17, 22, 4, 30, 
            30, 30, 30
        }, {
            18, 40, 4, 169, 17, 5, 17, 22, 4, 30, 
            30, 30, 30
        }, {
            19, 50, 4, 169, 17, 5, 18, 22, 4, 35, 
            35, 30, 30
        }, {
            19, 38, 4, 169, 17, 5, 18, 22, 4, 35, 
            35, 30, 30
        }, {
            19, 49, 4, 169, 17, 5, 18, 22, 4, 35, 
            35, 30, 30
        }, {
            19, 29, 4, 169, 17, 5, 18, 22, 4, 35, 
            35, 30, 30
        }, {
            19, 17, 4, 169, 17, 5, 18, 22, 4, 35, 
            35, 30, 30
        }
    };
   // Pairs of (delay in ticks, enemy table entry).
   int sequenceTable[][] = {
        {
            30000, 0
        }, {
            70, 0
        }, {
            90, 1
        }, {
            60, 0, 30, 1
        }, {
            60, 2, 30, 3
        }, {
            50, 4
        }, {
            60, 5
        }, {
            60, 6
        }, {
            50, 7
        }, {
            55, 8
        }, {
            55, 9
        }, {
            45, 2, 20, 3
        }, {
            45, 4, 20, 5
        }, {
            45, 6, 20, 5
        }, {
            45, 7, 20, 4
        }, {
            40, 2, 20, 7
        }, {
            40, 3, 20, 6
        }, {
            40, 4, 10, 3
        }, {
            40, 5, 20, 2
        }, {
            45, 9, 35, 2
        }, {
            50, 10, 25, 13
        }, {
            55, 13, 25, 20
        }, {
            40, 10, 7, 13
        }, {
            45, 10, 5, 17
        }, {
            45, 16, 10, 21
        }, {
            50, 21, 5, 10
        }, {
            55, 22, 30, 13
        }, {
            45, 31, 20, 36
        }, {
            40, 37, 10, 22
        }, {
            20, 31, 15, 12
        }, {
            20, 16, 20, 19, 25, 20
        }, {
            20, 11, 25, 20, 30, 17
        }, {
            30, 32, 30, 39, 25, 22
        }, {
            25, 23, 15, 36, 30, 29
        }, {
            40, 14, 20, 26, 25, 37
        }, {
            45, 25, 15, 39, 20, 12
        },
        {
            20, 27, 15, 22, 20, 32
        }, {
            20, 18, 20, 34, 25, 37
        }, {
            40, 2, 15, 31, 10, 22, 25, 6 
        },
        {
            30, 4, 20, 27, 15, 7, 25, 36
        }, {
            45, 8, 5, 24, 10, 3, 20, 13
        }, {
            45, 10, 7, 12, 7, 20
        },
        {
            50, 21, 3, 13, 5, 10
        }, {
            50, 16, 8, 12, 9, 21
        }, {
            50, 13, 6, 18, 8, 20,
            10, 15
        },
        {
            50, 17, 7, 12, 8, 20,
            5, 11
        }, {
            35, 16, 8, 18, 7, 20,
            5, 13
        }, {
            55, 14, 9, 20, 15, 31
        },
        {
            60, 33, 15, 14, 8, 16
        }, {
            45, 36, 15, 28, 20, 19,
            8, 21
        }, {
            50, 32, 9, 27, 8, 16,
            12, 39
        }
    };
    /**
     * True while a sequence still has steps to spawn; updateSequence clears it after the last
     * step.
     */
    boolean sequencePlaying;
    /**
     * Updates counted since the previous step spawned or since the sequence started.
     */
    int sequenceTick;
    int sequenceId;
    int sequenceLength;
    /**
     * Index of the next (delay, enemy) pair; that pair occupies elements 2*step and 2*step+1 of
     * the row.
     */
    int sequenceStep;
    // Columns: type, direction, then type-specific data (path x/speed pairs, or y and speed).
    int enemyTable[][] = {
        {
            0, 0, 11, 2
        }, {
            0, 1, 224, 3
        }, {
            0, 0, 23, 3
        }, {
            0, 1, 215, 3
        }, {
            0, 0, 45, 4, 10, 8
        }, {
            0, 1, 205, 4, 230, 8
        }, {
            0, 0, 40, 3, 80, 6, 1, 9
        }, {
            0, 1, 210, 3, 170, 6, 239, 9
        }, {
            0, 0, 20, 3, 45, 6, 70, 8, 100, 9, 
            1, 12
        }, {
            0, 1, 230, 3, 200, 6, 170, 8, 140, 9, 
            239, 12
        }, {
            2, 1, 120, 6
        }, {
            2, 0, 120, 6
        }, {
            2, 1, 150, 6
        }, {
            2, 0, 150, 6
        }, {
            2, 1, 170, 6
        }, {
            2, 0, 170, 6
        }, {
            2, 1, 120, 8
        }, {
            2, 0, 120, 8
        }, {
            2, 1, 150, 8
        }, {
            2, 0, 150, 8
        }, {
            2, 1, 170, 8
        }, {
            2, 0, 170, 8
        }, {
            1, 1, 120, 5
        }, {
            1, 0, 120, 5
        }, {
            1, 1, 150, 5
        }, {
            1, 0, 150, 5
        }, {
            1, 1, 170, 5
        }, {
            1, 0, 170, 5
        }, {
            1, 1, 120, 7
        }, {
            1, 0, 120, 7
        }, {
            1, 1, 150, 7
        }, {
            1, 0, 150, 7
        }, {
            1, 1, 170, 7
        }, {
            1, 0, 170, 7
        }, {
            1, 1, 120, 9
        }, {
            1, 0, 120, 9
        }, {
            1, 1, 150, 9
        }, {
            1, 0, 150, 9
        },
        {
            1, 1, 170, 9
        }, {
            1, 0, 170, 9
        }
    };
    /**
     * Five enemy slots held in parallel arrays. Type 0 follows waypoints and can end the run on
     * contact. Types 1 and 2 cross the screen horizontally and absorb shots; only type 2 is
     * removed by a hit.
     */
    boolean enemyActive[];
    int enemyType[];
    int enemyState[];
    int enemyX[];
    int enemyY[];
    int enemyTimer[];
    int enemySpeed[];
    int enemyDirection[];
    int enemyPathLength[];
    int enemyPathIndex[];
    /**
     * Per-slot copies of a type 0 enemy's waypoint x targets and speeds, allocated when it spawns.
     */
    int enemyPathX[][];
    int enemyPathSpeed[][];
    /**
     * Row of enemyTable that the slot was spawned from.
     */
    int enemySourceIndex[];
    FrameDrawer sprites;
    AnimatedSprite player;
    int levelNumber;
    /**
     * Counts every update; drawEnemies uses its parity to alternate between the two icon frames.
     */
    private int tickCount;
    private int previousPoints;

    /**
     * Starts a sequenceTable row from its first pair. Row 3, {60, 0, 30, 1}, has length 4, so
     * sequenceLength is 2: enemyTable entry 0 appears on the 60th call of updateSequence, and
     * entry 1 appears thirty calls after that. A later call replaces any sequence still running.
     */
    private void startSequence(int sequence)
    {
        sequencePlaying = true;
        sequenceTick = 0;
        sequenceId = sequence;
        sequenceStep = 0;
        sequenceLength = sequenceTable[sequenceId].length / 2;
    }

    /**
     * Returns at once after the sequence has ended. The tick is incremented before the test, so a
     * delay of 60 spawns on the 60th call, and the counter then restarts for the next pair's
     * delay. Row 0 waits 30000 updates, longer than any wave duration in spawnTable (233 at most),
     * so the next wave's startSequence replaces it before anything spawns.
     */
    private void updateSequence()
    {
        if(!sequencePlaying)
            return;
        sequenceTick++;
        if(sequenceTick >= sequenceTable[sequenceId][sequenceStep * 2])
        {
            spawnEnemy(sequenceTable[sequenceId][sequenceStep * 2 + 1]);
            sequenceTick = 0;
            sequenceStep++;
            if(sequenceStep >= sequenceLength)
            {
                // Leaves the step on the last pair instead of moving past the row, and stops
                // playing so later calls return immediately.
                sequenceStep = sequenceLength - 1;
                sequencePlaying = false;
            }
        }
    }

    /**
     * Allocates five empty enemy slots. It runs on every entry to state 1000, which drops any
     * enemies left from the previous run.
     */
    private void initEnemies()
    {
        enemyActive = new boolean[5];
        enemyType = new int[5];
        enemyState = new int[5];
        enemyX = new int[5];
        enemyY = new int[5];
        enemyTimer = new int[5];
        enemyDirection = new int[5];
        enemyPathLength = new int[5];
        enemyPathIndex = new int[5];
        enemyPathX = new int[5][];
        enemyPathSpeed = new int[5][];
        enemySpeed = new int[5];
        enemySourceIndex = new int[5];
    }

    /**
     * Takes the first inactive slot; when all five slots are busy, the spawn is dropped with no
     * effect. Type 0 starts in state 2, below the screen and outside the edge named by its
     * direction, and copies its (x, speed) waypoint pairs. Entry 4, {0, 0, 45, 4, 10, 8}, gives
     * two waypoints: x 45 at speed 4, then x 10 at speed 8.
     */
    private void spawnEnemy(int entry)
    {
        int j = 0;
        for(;;)
        {
            if(j >= 5)
                return;
            if(!enemyActive[j])
                break;
            j++;
        }
        enemyActive[j] = true;
        enemyDirection[j] = enemyTable[entry][1];
        enemyType[j] = enemyTable[entry][0];
        switch(enemyType[j])
        {
        case 0:
            enemyState[j] = 2;
            enemyY[j] = 260;
            if(enemyDirection[j] == 0)
                enemyX[j] = -10;
            else
                enemyX[j] = GameUtil.screenWidth + 10;
            enemyTimer[j] = 0;
            // Counts the pairs after the two header columns; integer division drops any unpaired
            // trailing value.
            enemyPathLength[j] = (enemyTable[entry].length - 2) / 2;
            enemyPathIndex[j] = 0;
            enemyPathX[j] = new int[enemyPathLength[j]];
            enemyPathSpeed[j] = new int[enemyPathLength[j]];
            enemySourceIndex[j] = entry;
            for(int k = 0; k < enemyPathLength[j]; k++)
                try
                {
                    enemyPathX[j][k] = enemyTable[entry][2 + k * 2];
                    enemyPathSpeed[j][k] = enemyTable[entry][2 + k * 2 + 1];
                }
                catch(Exception ignored) { }

            break;

        case 1:
        case 2:
            enemyState[j] = 0;
            // For types 1 and 2, column 2 gives the row and column 3 gives the horizontal speed;
            // the enemy starts 12 pixels outside its entry edge.
            enemyY[j] = enemyTable[entry][2];
            if(enemyTable[entry][0] == 1)
            {
                if(enemyDirection[j] == 0)
                    enemyX[j] = -12;
                else
                    enemyX[j] = GameUtil.screenWidth + 12;
            } else
            if(enemyDirection[j] == 0)
                enemyX[j] = -12;
            else
                enemyX[j] = GameUtil.screenWidth + 12;
            enemySpeed[j] = enemyTable[entry][3];
            enemySourceIndex[j] = entry;
            enemyTimer[j] = 0;
            break;
        }
    }

    /**
     * Changing state always restarts the slot's timer, and the state 2 wait in updateEnemyPath
     * counts from that restart.
     */
    private void setEnemyState(int i, int newState)
    {
        enemyTimer[i] = 0;
        enemyState[i] = newState;
    }

    /**
     * Dispatches each active slot by its type. Inactive slots are skipped, so a freed slot does
     * nothing until spawnEnemy reuses it.
     */
    private void updateEnemies()
    {
        for(int i = 0; i < 5; i++)
        {
            if(!enemyActive[i])
                continue;
            switch(enemyType[i])
            {
            case 0:
                updateEnemyPath(i);
                break;

            case 1:
            case 2:
                updateEnemyShooter(i);
                break;
            }
        }

    }

    private void updateEnemyPath(int i)
    {
        // Contact within 25 pixels ends the run only when all of these hold: the state is neither
        // 1008 nor 1009, the enemy has finished its spawn wait (state 2), Settings.invincible is
        // off and comboBonus is not positive. fadeTimer is set after setState(1008), overriding
        // the -1 that setState may write, so the closing fade starts at once instead of waiting
        // for the marker.
        if(state != 1008 && state != 1009 && 2 != enemyState[i] && GameUtil.collides(enemyX[i], enemyY[i], playerX, playerY, 25) && !Settings.invincible && GameScreen4.comboBonus <= 0)
        {
            GameUtil.playSound(678, false);
            setState(1008);
            fadeTimer = 0;
        }
        // Incremented before the switch, so the state 2 wait ends on the fifteenth update, when
        // the timer first exceeds 14.
        enemyTimer[i]++;
        switch(enemyState[i])
        {
        // Heads for the current waypoint: y grows by the speed plus 2, and x moves by the speed
        // until it reaches or passes the target, then the next waypoint is taken. With entry 4 the
        // enemy moves from x -10 by 4 per update and passes 45 after 14 updates, at x 46. It then
        // moves back by 8 until x 6, five updates later, where the path ends and state 1 begins.
        // If x already equals the target, neither branch runs and the index stays the same.
        case 0:
            enemyY[i] += enemyPathSpeed[i][enemyPathIndex[i]] + 2;
            if(enemyX[i] < enemyPathX[i][enemyPathIndex[i]])
            {
                enemyX[i] += enemyPathSpeed[i][enemyPathIndex[i]];
                if(enemyX[i] >= enemyPathX[i][enemyPathIndex[i]])
                {
                    enemyPathIndex[i]++;
                    // Past the last waypoint, the index is pinned to that waypoint so state 1
                    // keeps reading its speed.
                    if(enemyPathIndex[i] > enemyPathLength[i] - 1)
                    {
                        enemyPathIndex[i] = enemyPathLength[i] - 1;
                        enemyState[i] = 1;
                    }
                }
            } else
            if(enemyX[i] > enemyPathX[i][enemyPathIndex[i]])
            {
                enemyX[i] -= enemyPathSpeed[i][enemyPathIndex[i]];
                if(enemyX[i] <= enemyPathX[i][enemyPathIndex[i]])
                {
                    enemyPathIndex[i]++;
                    if(enemyPathIndex[i] > enemyPathLength[i] - 1)
                    {
                        enemyPathIndex[i] = enemyPathLength[i] - 1;
                        enemyState[i] = 1;
                    }
                }
            }
            break;

        // Exit run: y grows by the speed plus 4, and x moves right while the enemy is in the left
        // half and left otherwise. The slot frees once y passes 20 below the screen height.
        case 1:
            enemyY[i] += enemyPathSpeed[i][enemyPathIndex[i]] + 4;
            if(GameUtil.screenWidth - enemyX[i] > enemyX[i])
            {
                enemyX[i] += enemyPathSpeed[i][enemyPathIndex[i]];
                if(enemyY[i] > 20 + GameUtil.screenHeight)
                    enemyActive[i] = false;
            } else
            {
                enemyX[i] -= enemyPathSpeed[i][enemyPathIndex[i]];
                if(enemyY[i] > 20 + GameUtil.screenHeight)
                    enemyActive[i] = false;
            }
            break;

        // Spawn wait; during these updates drawEnemies shows a blinking icon at the enemy's entry
        // edge.
        case 2:
            if(enemyTimer[i] > 14)
                setEnemyState(i, 0);
            break;
        }
    }

    private void updateEnemyShooter(int i)
    {
        enemyTimer[i]++;
        switch(enemyState[i])
        {
        case 0:
            if(enemyDirection[i] == 0)
            {
                enemyX[i] += enemySpeed[i];
                // Moving 50 pixels beyond the far edge frees the slot; heading 0 moves right and
                // heading 1 moves left.
                if(enemyX[i] > GameUtil.screenWidth + 50)
                    enemyActive[i] = false;
            } else
            {
                enemyX[i] -= enemySpeed[i];
                if(enemyX[i] < -50)
                    enemyActive[i] = false;
            }
            // Any flying shot that comes within its own radius plus 12 pixels switches to its hit
            // state. Only type 2 is removed by the hit, so a type 1 enemy keeps stopping shots.
            for(int j = 0; j < 5; j++)
                if(shotActive[j])
                    switch(shotState[j])
                    {
                    case 0:
                        if(GameUtil.collides(enemyX[i], enemyY[i], shotX[j], shotY[j], shotRadius[j] + 12))
                        {
                            setShotState(j, 2);
                            if(enemyType[i] == 2)
                                enemyActive[i] = false;
                        }
                        break;
                    }

            break;
        }
    }

    private void drawEnemies()
    {
        for(int i = 0; i < 5; i++)
        {
            if(!enemyActive[i])
                continue;
            switch(enemyType[i])
            {
            case 0:
                switch(enemyState[i])
                {
                // While the enemy waits, only an icon is drawn, 20 pixels in from the entry edge
                // at y 290, alternating between frames 5 and 6 on even and odd ticks.
                case 2:
                    int iconX = 0;
                    if(enemyDirection[i] == 0)
                        iconX = 20;
                    else
                        iconX = GameUtil.screenWidth - 20;
                    if(tickCount % 2 == 0)
                        sprites.drawFrameAt(GameUtil.graphics, 5, iconX, 290);
                    else
                        sprites.drawFrameAt(GameUtil.graphics, 6, iconX, 290);
                    break;

                // Frame 0 is used at or left of the centre and frame 1 to the right; each draw
                // first advances that frame's animation.
                default:
                    if(enemyX[i] <= GameUtil.centerX)
                    {
                        super.objectSprites.advanceFrame(0);
                        super.objectSprites.drawFrameAt(GameUtil.graphics, 0, enemyX[i], enemyY[i]);
                    } else
                    {
                        super.objectSprites.advanceFrame(1);
                        super.objectSprites.drawFrameAt(GameUtil.graphics, 1, enemyX[i], enemyY[i]);
                    }
                    break;
                }
                break;

            // Types 1 and 2 share sprite 20; heading 1 uses drawAnimated with an extra argument of
            // 1 instead of drawAnimatedAt.
            case 1:
            case 2:
                if(enemyDirection[i] == 0)
                    sprites.drawAnimatedAt(GameUtil.graphics, 20, GameView.frameCounter, enemyX[i], enemyY[i]);
                else
                    sprites.drawAnimated(GameUtil.graphics, 20, GameView.frameCounter, enemyX[i], enemyY[i], 1);
                break;
            }
        }

    }

    /**
     * Fills only the first free item slot, so one call adds at most one item, and none when all
     * fifteen are busy. The current wave's spawnTable row drives it: column 7 is the bonus chance
     * that turns the item into type 6 with a random itemParam, column 6 is the chance of the
     * faster speed, and column 5 is the base speed. For row 0 the speed is 2 plus
     * GameUtil.random(2), with another 2 added on the fast roll.
     */
    private void spawnItem()
    {
        for(int i = 0; i < 15; i++)
        {
            if(itemActive[i])
                continue;
            itemActive[i] = true;
            // A random index into the wave's pattern list gives the type, which the bonus roll
            // below may override.
            itemType[i] = patterns[patternIndex][GameUtil.random(patternLength)];
            itemPosX[i] = GameUtil.random(GameUtil.screenWidth - 10) + 5;
            itemPosY[i] = 40;
            if(GameUtil.chance(spawnTable[currentWave][7]))
            {
                itemType[i] = 6;
                itemParam[i] = GameUtil.random(6);
            }
            if(GameUtil.chance(spawnTable[currentWave][6]))
                itemSpeed[i] = spawnTable[currentWave][5] + (GameUtil.random(2) + 2);
            else
                itemSpeed[i] = spawnTable[currentWave][5] + GameUtil.random(2);
            // Keeps the fall speed at least 1, so the item always descends in phase 0.
            if(itemSpeed[i] <= 0)
                itemSpeed[i] = 1;
            itemTimer[i] = 0;
            // Phase 4 holds the item at y 40 for 17 updates before moveItems lets it fall.
            itemPhase[i] = 4;
            itemHitRadius[i] = 12;
            itemValue[i] = GameUtil.random(2);
            break;
        }
    }

    /**
     * Prepares the waves of a one-based level. Levels above 20 use 18 plus GameUtil.random(3) for
     * the tables, while levelNumber keeps the real value. scrollAccel and scrollMax are computed
     * before the decrement, so they follow any randomised value as well.
     */
    private void loadLevel(int level)
    {
        levelNumber = level;
        if(level > 20)
            level = 18 + GameUtil.random(3);
        scrollAccel = 250 + level * 10;
        scrollMax = 700 + level * 30;
        level--;
        // Collects up to ten matching row indices in table order; each level in spawnTable has
        // either three or five rows.
        int matches[] = new int[10];
        for(int k = 0; k < 10; k++)
            matches[k] = -1;

        int found = 0;
        for(int row = 0; row < spawnTable.length; row++)
            if(level == spawnTable[row][0])
            {
                matches[found] = row;
                found++;
            }

        waveIndices = new int[found];
        for(int k = 0; k < found; k++)
            waveIndices[k] = matches[k];

        // wavesPerLevel is read with the zero-based level. buildWavePath keeps the first and last
        // matching rows at the ends of the result.
        waveIndices = buildWavePath(waveIndices, wavesPerLevel[level], waveIndices[0], waveIndices[found - 1]);
        // levelLength is the sum of the chosen rows' durations. Zero-based level 5 uses rows 15 to
        // 19, giving 125 + 4 * 143 = 697 updates for the progress bar.
        levelLength = 0;
        progress = 0;
        levelTicks = 0;
        for(int k = 0; k < waveIndices.length; k++)
            levelLength += spawnTable[waveIndices[k]][3];

        waveIndex = 0;
        waveCount = waveIndices.length;
        waveTick = 0;
        // Starts the first wave here; advanceLevel starts each later wave.
        currentWave = waveIndices[0];
        patternIndex = spawnTable[currentWave][2];
        patternLength = patterns[patternIndex].length;
        startSequence(spawnTable[currentWave][1]);
    }

    /**
     * Runs the wave clock only in state 1001, so items stop spawning in states 1008 and 1009 while
     * existing ones keep moving.
     */
    private void advanceLevel()
    {
        if(state != 1001)
            return;
        waveTick++;
        levelTicks++;
        // Spawns on ticks where the remainder is 1. With row 0 (interval 25, duration 124) these
        // are ticks 1, 26, 51, 76 and 101. Each spawn tick adds one item, then rolls each of the
        // column 8 extra chances (stored from column 9 onward) for one more item each.
        if(waveTick % spawnTable[currentWave][4] == 1)
        {
            spawnItem();
            for(int i = 0; i < spawnTable[currentWave][8]; i++)
                if(GameUtil.chance(spawnTable[currentWave][9 + i]))
                    spawnItem();

        }
        // The wave ends on the first tick past its duration (125 for row 0), and the clock
        // restarts for the next row.
        if(waveTick > spawnTable[currentWave][3])
        {
            waveTick = 0;
            waveIndex++;
            if(waveIndex < waveCount)
            {
                currentWave = waveIndices[waveIndex];
                patternIndex = spawnTable[currentWave][2];
                patternLength = patterns[patternIndex].length;
                startSequence(spawnTable[currentWave][1]);
            }
            // After the last wave, setState(1005) moves the game to the next level.
            if(waveIndex == waveCount && state != 1008)
                setState(1005);
        }
    }

    // Keeps the first and last entries and fills the middle with distinct random picks.
    private static int[] buildWavePath(int candidates[], int count, int first, int last)
    {
        // A candidate is accepted only if it differs from every slot. The -1 placeholders never
        // match a row index, so only rows already placed reject a candidate. With candidates 15 to
        // 19 and count 5, picked starts as [15, -1, -1, -1, 19], and random draws fill slots 1 to
        // 3 with 16, 17 and 18 in random order; draws of 15, 19 or a repeat are thrown away.
        int candidateCount = candidates.length;
        if(count > candidateCount)
            count = candidateCount;
        int picked[] = new int[count];
        for(int k = 0; k < count; k++)
            picked[k] = -1;

        picked[0] = first;
        picked[count - 1] = last;
        int next = 1;
        do
        {
            int distinct = 0;
            int pick = GameUtil.random(candidateCount);
            for(int k = 0; k < count; k++)
                if(picked[k] != candidates[pick])
                    distinct++;

            if(distinct == count)
            {
                picked[next] = candidates[pick];
                next++;
            }
        } while(next != count - 1);
        return picked;
    }

    /**
     * Allocates fifteen empty item slots and clears the popup markers, whose arrays the
     * constructor creates once.
     */
    private void initItems()
    {
        itemActive = new boolean[15];
        itemPosX = new int[15];
        itemPosY = new int[15];
        itemPhase = new int[15];
        itemTimer = new int[15];
        itemType = new int[15];
        itemSpeed = new int[15];
        itemHitRadius = new int[15];
        itemValue = new int[15];
        itemParam = new int[15];
        for(int i = 0; i < 15; i++)
            popupActive[i] = false;

    }

    /**
     * Restarting the timer on every phase change lets each phase count its own wait.
     */
    private void setItemPhase(int i, int newPhase)
    {
        itemPhase[i] = newPhase;
        itemTimer[i] = 0;
    }

    /**
     * Advances each active item according to its phase; itemTimer is incremented before the
     * switch, so every wait counts the current update.
     */
    private void moveItems()
    {
        for(int i = 0; i < 15; i++)
        {
            if(!itemActive[i])
                continue;
            itemTimer[i]++;
            switch(itemPhase[i])
            {
            case 0:
                itemPosY[i] += itemSpeed[i];
                // Dropping below 320 during normal play lands the item at y 300 in phase 2. A
                // non-bonus landing records a popup and enters state 1008 unless
                // Settings.invincible is on or the state is already 1008 or 1009; bonus items land
                // with no effect.
                if(itemPosY[i] > 320 && state == 1001)
                {
                    itemPosY[i] = 300;
                    setItemPhase(i, 2);
                    if(itemType[i] != 6 && !Settings.invincible)
                    {
                        popupActive[i] = true;
                        popupX[i] = itemPosX[i];
                        popupY[i] = itemPosY[i];
                        if(state != 1009 && state != 1008)
                            setState(1008);
                    }
                }
                // Outside state 1001 the landing test above is skipped, so items keep falling and
                // their slots free once they pass 370.
                if(itemPosY[i] > 370)
                {
                    itemPosY[i] = 370;
                    itemActive[i] = false;
                }
                break;

            // An item that has been shot: a bonus vanishes at once, and any other item flies up at
            // its fall speed plus 3 until it is above y 40, then enters phase 3.
            case 1:
                if(itemType[i] == 6)
                    itemActive[i] = false;
                else
                {
                    itemPosY[i] -= itemSpeed[i] + 3;
                    if(itemPosY[i] < 40)
                        setItemPhase(i, 3);
                }
                break;

            case 2:
                // After ten updates landed, the item becomes the marker's start point if no marker
                // is set. Later landings leave the marker alone until it is reset to -100.
                if(itemTimer[i] > 9 && targetX == -100)
                {
                    targetX = itemPosX[i];
                    targetY = itemPosY[i];
                }
                break;

            // Removed on the seventh update of this phase.
            case 3:
                if(itemTimer[i] == 7)
                    itemActive[i] = false;
                break;

            // Ends the 17-update hold at the top; a timer of 17 is the first value above 16.
            case 4:
                if(itemTimer[i] > 16)
                    setItemPhase(i, 0);
                break;
            }
        }

    }

    /**
     * Maps the phase to a frame offset (phase 4 to 0, 0 to 1, 1 to 2, 3 to 3, 2 to 4). The offset
     * is added to sprite 10 for types 0, 1, 3 and 4, or to sprite 15 for type 2. Bonus items draw
     * a tile chosen by itemParam.
     */
    private void drawItems()
    {
        for(int i = 0; i < 15; i++)
        {
            if(!itemActive[i])
                continue;
            int frame = 0;
            switch(itemPhase[i])
            {
            case 0:
                frame = 1;
                break;

            case 1:
                frame = 2;
                break;

            case 2:
                frame = 4;
                break;

            case 3:
                frame = 3;
                break;

            case 4:
                frame = 0;
                break;
            }
            switch(itemType[i])
            {
            case 0:
            case 1:
            case 3:
            case 4:
                sprites.drawAnimatedAt(GameUtil.graphics, 10 + frame, GameView.frameCounter, itemPosX[i], itemPosY[i]);
                break;

            case 2:
                sprites.drawAnimatedAt(GameUtil.graphics, 15 + frame, GameView.frameCounter, itemPosX[i], itemPosY[i]);
                break;

            case 6:
                drawTile(itemParam[i], itemPosX[i], itemPosY[i], 20);
                break;
            }
        }

    }

    /**
     * Allocates five idle shot slots; runs on each entry to state 1000.
     */
    private void initShots()
    {
        shotActive = new boolean[5];
        shotX = new int[5];
        shotY = new int[5];
        shotVelX = new int[5];
        shotAge = new int[5];
        shotState = new int[5];
        shotRadius = new int[5];
    }

    /**
     * Resets the age, so the hit state's lifetime counts from the moment of the hit.
     */
    private void setShotState(int i, int newState)
    {
        shotState[i] = newState;
        shotAge[i] = 0;
    }

    /**
     * Fills the first free shot slot, or drops the shot when all five are flying. A negative age
     * delays the radius growing from 8 to 12: age -2 reaches 2 on the fourth update, and age 0 on
     * the second.
     */
    private void fireShot(int x, int y, int velX, int age)
    {
        for(int slot = 0; slot < 5; slot++)
        {
            if(shotActive[slot])
                continue;
            shotActive[slot] = true;
            shotX[slot] = x;
            shotY[slot] = y;
            shotVelX[slot] = velX;
            shotAge[slot] = age;
            shotRadius[slot] = 8;
            shotState[slot] = 0;
            break;
        }

    }

    /**
     * Picks up bonus items that touch the player, measured from 12 pixels left of and 15 above the
     * player's position. The radius is 12 plus the item's, which is 24 for every item spawnItem
     * creates. Touching works in any phase, including the hold at the top. itemParam 5 grants
     * comboBonus, which blocks enemy contact in updateEnemyPath. Other values add
     * GameScreen4.baseComboValue to the score. Both kinds apply the same two player flags and free
     * the slot.
     */
    final void collectBonusItems()
    {
        for(int i = 0; i < 15; i++)
            if(itemType[i] == 6 && itemActive[i] && GameUtil.collides(playerX - 12, playerY - 15, itemPosX[i], itemPosY[i], 12 + itemHitRadius[i]))
            {
                if(itemParam[i] == 5)
                {
                    // Assigned rather than added, so a second pickup restarts the count at 120;
                    // update counts it down in state 1001.
                    GameScreen4.comboBonus = 120;
                    setFlashTimer();
                    GameUtil.playSound(681, false);
                } else
                {
                    GameUtil.playSound(688, false);
                    int bonus = GameScreen4.baseComboValue();
                    GameScreen4.score += bonus;
                    panel.spawnPopup(-1, itemPosX[i], itemPosY[i] + 5);
                }
                itemActive[i] = false;
                player.applyFlag(256, 8);
                player.applyFlag(4, 5);
            }

    }

    private void updateShots()
    {
        for(int i = 0; i < 5; i++)
        {
            if(!shotActive[i])
                continue;
            shotAge[i]++;
            switch(shotState[i])
            {
            case 0:
                // x wraps across the screen edges like the player, and the sideways speed shrinks
                // by one per update toward zero. A shot fired at 9 drifts 9 + 8 + ... + 1 = 45
                // pixels over nine updates while climbing 7 pixels on every update.
                shotX[i] += shotVelX[i];
                if(shotX[i] > GameUtil.screenWidth)
                    shotX[i] -= GameUtil.screenWidth;
                else
                if(shotX[i] < 0)
                    shotX[i] += GameUtil.screenWidth;
                if(shotVelX[i] > 0)
                    shotVelX[i]--;
                else
                if(shotVelX[i] < 0)
                    shotVelX[i]++;
                shotY[i] -= 7;
                if(shotAge[i] == 2)
                    shotRadius[i] = 12;
                // Above y 40 the shot switches to its hit sprite and stops moving.
                if(shotY[i] < 40)
                    setShotState(i, 2);
                // Only falling items (phase 0) can be hit; shots pass through held, rising and
                // landed items.
                for(int j = 0; j < 15; j++)
                    if(itemActive[j] && itemPhase[j] == 0 && GameUtil.collides(shotX[i], shotY[i], itemPosX[j], itemPosY[j], shotRadius[i] + itemHitRadius[j]))
                    {
                        setShotState(i, 2);
                        setItemPhase(j, 1);
                        // progress records the level clock at the last hit, which the progress bar
                        // shows in modes other than 0.
                        progress = levelTicks;
                        // In states 1008 and 1009 scoring and sounds are skipped, but the item
                        // still flies off.
                        if(state != 1008 && state != 1009)
                            if(itemType[j] == 6)
                            {
                                if(itemParam[j] == 5)
                                {
                                    GameScreen4.comboBonus = 120;
                                    setFlashTimer();
                                    GameUtil.playSound(681, false);
                                } else
                                {
                                    GameUtil.playSound(688, false);
                                    int bonus = GameScreen4.baseComboValue();
                                    GameScreen4.score += bonus;
                                    // A popup appears only for bonuses above 1, with bonus minus 2
                                    // passed as its first argument.
                                    if(bonus > 1)
                                        panel.spawnPopup(bonus - 2, itemPosX[j], itemPosY[j]);
                                    player.applyFlag(256, 8);
                                    player.applyFlag(4, 5);
                                }
                            } else
                            {
                                GameUtil.playSound(679, false);
                                // Ordinary items change points, not score; in this class, score
                                // only grows through bonus items.
                                points = GameScreen4.scaleByMode(points, 10);
                            }
                        // One item per shot: the loop ends after the first hit.
                        break;
                    }

                break;

            // The hit sprite lasts until the age passes 3, so the slot frees on the fourth update
            // after setShotState.
            case 2:
                if(shotAge[i] > 3)
                    shotActive[i] = false;
                break;
            }
        }

    }

    /**
     * A flying shot uses sprite 8 while its age is below 5 and sprite 1 after that; a hit uses
     * sprite 0. The shot's age, not the frame counter, drives the animation.
     */
    private void drawShots()
    {
        for(int i = 0; i < 5; i++)
        {
            if(!shotActive[i])
                continue;
            GameUtil.graphics.setColor(0xaaaaff);
            switch(shotState[i])
            {
            case 0:
                if(shotAge[i] < 5)
                    sprites.drawAnimatedAt(GameUtil.graphics, 8, shotAge[i], shotX[i], shotY[i]);
                else
                    sprites.drawAnimatedAt(GameUtil.graphics, 1, shotAge[i], shotX[i], shotY[i]);
                break;

            case 2:
                sprites.drawAnimatedAt(GameUtil.graphics, 0, shotAge[i], shotX[i], shotY[i]);
                break;
            }
        }

    }

    /**
     * Places the player at rest at the horizontal centre, 20 pixels above the bottom, with heading
     * 2. Positions are kept in hundredths of a pixel so small accelerations accumulate; a centre
     * of 120 gives scrollPos 12000 and playerX 120.
     */
    private void resetScrolling()
    {
        scrollVelocity = 0;
        scrollPos = GameUtil.centerX * 100;
        scrollBaseY = (GameUtil.screenHeight - 20) * 100;
        playerX = scrollPos / 100;
        playerY = scrollBaseY / 100;
        scrollWrap = GameUtil.screenWidth * 100;
        scrollMin = 0;
        player.clearHitLabel();
        setPhase(0);
        direction = 2;
        player.moveTo(playerX, playerY);
        player.setVisible(false);
        player.setShadowVisible(true);
    }

    /**
     * Only phase 0 sets up an animation; any other phase just resets the turn counter.
     */
    private void setPhase(int newPhase)
    {
        animStep = 0;
        phase = newPhase;
        switch(phase)
        {
        case 0:
            player.setAnimation(8);
            player.setAnimType(1);
            break;
        }
    }

    /**
     * Flips the heading and fires two shots toward the side opposite the new heading: one low and
     * slow with a delayed radius, and one 25 pixels higher at speed 9. The origin adds
     * GameUtil.scrollOffset, which updateScroll sets to the current velocity, so the shots start
     * one velocity step ahead of scrollPos.
     */
    private void switchDirection()
    {
        int originX = (scrollPos + GameUtil.scrollOffset) / 100;
        switch(direction)
        {
        case 2:
            direction = 3;
            turnFrame = 24;
            fireShot(originX, playerY - 5, -3, -2);
            fireShot(originX, playerY - 25, -9, 0);
            break;

        case 3:
            direction = 2;
            turnFrame = 25;
            fireShot(originX, playerY - 5, 3, -2);
            fireShot(originX, playerY - 25, 9, 0);
            break;
        }
        // Restarting animStep makes drawPlayer play turnFrame for the next four paints.
        animStep = 0;
        GameUtil.playSound(703, false);
    }

    private void updateScroll()
    {
        scrollTicks++;
        switch(phase)
        {
        case 0:
            // The first update in state 1008 freezes the row and switches to phase 2, which moves
            // the player up 2 pixels per update once the fade has started.
            if(state == 1008)
            {
                playerY = scrollBaseY / 100;
                setPhase(2);
                break;
            }
            // In state 1009 the player holds its row and stops moving sideways.
            if(state == 1009)
            {
                playerY = scrollBaseY / 100;
                break;
            }
            // Heading 2 accelerates toward negative x and heading 3 toward positive x. A turn
            // keeps the old velocity, so the player slows through zero before reversing. With an
            // acceleration of 260 and a limit of 730, reversing from -730 goes -470, -210, 50,
            // 310, 570, 730, which takes six updates.
            switch(direction)
            {
            case 2:
                scrollVelocity -= scrollAccel;
                if(scrollVelocity <= -scrollMax)
                    scrollVelocity = -scrollMax;
                player.setAnimType(1);
                break;

            case 3:
                scrollVelocity += scrollAccel;
                if(scrollVelocity >= scrollMax)
                    scrollVelocity = scrollMax;
                player.setAnimType(16);
                break;
            }
            // Published through GameUtil; switchDirection adds it when placing new shots.
            GameUtil.scrollOffset = scrollVelocity;
            scrollPos += scrollVelocity;
            // Wraps the position into 0..scrollWrap, so a player leaving one side appears on the
            // other.
            if(scrollPos < scrollMin)
                scrollPos += scrollWrap;
            else
            if(scrollPos > scrollWrap)
                scrollPos -= scrollWrap;
            playerX = scrollPos / 100;
            playerY = scrollBaseY / 100;
            break;

        case 2:
              if(fadeTimer >= 0) {
            playerY -= 2;
            }
            break;
        }
        player.moveTo(playerX, playerY);
    }

    private void drawPlayer()
    {
        // In state 1009 the player is drawn with the fixed sprites 28 and 22, without the turn
        // animation or effects.
        if(state == 1009)
        {
            player.frontSprite.drawAnimatedAt(GameUtil.graphics, 28, GameView.frameCounter, player.targetX, player.targetY);
            sprites.drawAnimatedAt(GameUtil.graphics, 22, GameView.frameCounter, player.targetX, player.targetY);
            return;
        }
        if(fadeTimer < 0)
        {
            if(GameScreen4.comboBonus > 0)
                 paintCounter(player.targetX, player.targetY);
            // The four turn frames play one per paint. Afterwards animStep stays at 10, and the
            // resting frame is 3 when player.animState is 16 and 0 otherwise.
            if(animStep < 4)
            {
                player.frontSprite.drawAnimatedAt(GameUtil.graphics, turnFrame, animStep, player.targetX, player.targetY);
                animStep++;
            } else
            {
                if(player.animState == 16)
                    player.frontSprite.drawAnimatedAt(GameUtil.graphics, 3, GameView.frameCounter, player.targetX, player.targetY);
                else
                    player.frontSprite.drawAnimatedAt(GameUtil.graphics, 0, GameView.frameCounter, player.targetX, player.targetY);
                animStep = 10;
            }
            player.render(GameUtil.graphics, 0, 0);
            paintFlash(player.targetX, player.targetY - 30);
            paintVisible();
            return;
        }
        // Once the fade has begun, only a single frame, 30 or 29, is drawn, without render or
        // effects.
        if(player.animState == 16)
            player.frontSprite.drawAnimatedAt(GameUtil.graphics, 30, GameView.frameCounter, player.targetX, player.targetY);
        else
            player.frontSprite.drawAnimatedAt(GameUtil.graphics, 29, GameView.frameCounter, player.targetX, player.targetY);
    }

    /**
     * Starts in state 1007 with loadStep -2, so update runs two idle ticks before loading step 0.
     * Every slot array stays null until state 1000 allocates it, except the popup arrays created
     * here.
     */
    public GameScene3(boolean root)
    {
        animStep = 10;
        shotActive = null;
        shotX = null;
        shotY = null;
        shotVelX = null;
        shotAge = null;
        shotState = null;
        shotRadius = null;
        itemActive = null;
        itemPosX = null;
        itemPosY = null;
        itemPhase = null;
        itemTimer = null;
        itemType = null;
        itemSpeed = null;
        itemHitRadius = null;
        itemValue = null;
        itemParam = null;
        popupActive = new boolean[15];
        popupX = new int[15];
        popupY = new int[15];
        fadeTimer = -1;
        flashTimer = 0;
        targetX = -100;
        targetY = -100;
        waveIndices = null;
        waveCount = 0;
        waveIndex = 0;
        waveTick = 0;
        currentWave = 0;
        patternIndex = 0;
        patternLength = 0;
        startLevel = 0;
        sequencePlaying = false;
        sequenceTick = 0;
        sequenceId = 0;
        sequenceLength = 0;
        sequenceStep = 0;
        enemyActive = null;
        enemyType = null;
        enemyState = null;
        enemyX = null;
        enemyY = null;
        enemyTimer = null;
        enemyDirection = null;
        enemyPathLength = null;
        enemyPathIndex = null;
        enemyPathX = null;
        enemyPathSpeed = null;
        enemySpeed = null;
        enemySourceIndex = null;
        this.root = root;
        setState(1007);
        loadStep = -2;
    }

    /**
     * Releases the sprite sets and the player and drops the background reference; the event value
     * is not read. Each dispose is guarded by a null check, and the fields are nulled afterwards,
     * so a second call skips the disposal.
     */
    final void handleEvent(int event)
    {
        if(sprites != null)
            sprites.dispose();
        sprites = null;
        if(super.objectSprites != null)
            super.objectSprites.dispose();
        super.objectSprites = null;
      if(player != null) {
            player.dispose();
        }
        player = null;
        super.background = null;
        
    }

    /**
     * Stores the new state and runs its entry work. Some callers overwrite state afterwards to
     * skip a case's work or to keep loading.
     */
    final void setState(int newState)
    {
        state = newState;
        switch(state)
        {
        // Full reset for a new run at startLevel: score and comboBonus are cleared, enemies, shots
        // and items are reallocated, the level is loaded and the player is recentred. This needs
        // player and background, which loading steps 3 and 5 create before step 7 calls
        // startNewGame.
        case 1000: 
            flashTimer = 0;
            GameScreen4.comboBonus = 0;
            initEnemies();
            GameScreen4.score = 0;
            loadLevel(startLevel);
            resetScrolling();
            initShots();
            initItems();
            super.background.initScreen();
            fadeTimer = -1;
            break;

        case 1003: 
            break;

        // Moves to the next level, capped at 99. state is assigned directly instead of calling
        // setState(1001), so the track does not restart.
        case 1005: 
            levelNumber++;
            if(99 < levelNumber)
                levelNumber = 99;
            loadLevel(levelNumber);
            beginIntro();
            state = 1001;
            player.applyFlag(16, 40);
            break;

          // When GameScreen4.hasElapsed(5000) holds, the player gets two flags for 100 updates,
          // the marker is reset and eight flash paints are queued. Otherwise the retry blink is
          // set and the level restarts at once.
          case 1008:
            if(GameScreen4.hasElapsed(5000))
            {
                player.applyFlag(32, 100);
                player.applyFlag(64, 100);
                GameUtil.playSound(687, false);
                GameUtil.playSound(709, false);
                targetX = -100;
                targetY = -100;
                fadeTimer = -1;
                GameScreen4.comboBonus = 0;
                flashTimer = 8;
            } else
            {
                setRetryBlink();
                restartLevel();
            }
            break;

        // Resets spawnCounter, which update counts up while in this state.
        case 1009: 
            spawnCounter = 0;
            GameScreen4.comboBonus = 0;
            GameUtil.playSound(711, false);
            break;

        // Entering play starts the track for GameSave.nextScreen.
        case 1001: 
            GameUtil.playTrack(GameSave.nextScreen);
            break;

        case 1002: 
            configure(player, points, GameScreen4.score);
            break;
        }
    }
    /**
     * Mode 1 always starts at level 1; every other mode starts at GameSave.difficulty.
     */
    final void startNewGame()
    {
        points = 0;
        if(1 == GameSave.gameMode)
        {
            levelNumber = 1;
            startLevel = 1;
        }
        else
        {
            startLevel = GameSave.difficulty;
            levelNumber = GameSave.difficulty;
        }
        setState(1000);
        GameUtil.setSoftKeys(1, 4);
        
    }

    /**
     * Restarts at the level reached so far; initReady runs before the reset here.
     */
    final void restartLevel()
    {
        
        startLevel = levelNumber;
        initReady();
        setState(1000);
        
    }

    /**
     * Caps the start at level 20, the last level with its own spawnTable rows; here initReady runs
     * after the reset.
     */
    final void startAtLevel(int level)
    {
        if(level > 20)
            level = 20;
        startLevel = level;
        setState(1000);
        initReady();
    }

    /**
     * During loading, input goes to startWhenLoaded with the current step and the final step 9. In
     * play, turns are accepted only in phase 0. Key 53 or -5 flips the heading either way, -3 or
     * 52 turns only from heading 3 to 2, and -4 or 54 turns only from 2 to 3, so pressing toward
     * the current heading does nothing.
     */
    final void handleInput()
    {
        switch(state)
        {
        case 1007: 
            startWhenLoaded(loadStep, 9);
            break;

        case 1001: 
            if((GameUtil.keyCode == 53 || GameUtil.keyCode == -5) && phase == 0)
            {
                switchDirection();
                markVisible();
            }
            if((GameUtil.keyCode == -3 || GameUtil.keyCode == 52) && phase == 0 && direction == 3)
            {
                switchDirection();
                markVisible();
            }
            if((GameUtil.keyCode == -4 || GameUtil.keyCode == 54) && phase == 0 && direction == 2)
            {
                switchDirection();
                markVisible();
            }
            break;
        }
    }

    final void update()
    {
        GameUtil.updateAudio();
        tickCount++;
        switch(state)
        {
        default:
            break;

        // Loading runs one step per update: step 0 stage graphics, 1 sprites, 2 objectSprites, 3
        // the player, 5 background and play setup, 6 cache release, and 7 startNewGame. Steps 4
        // and 8 do nothing, and loadStep stops at 9.
        case 1007: 
            switch(loadStep)
            {
            default:
                break;

            case 0:
                if(super.stageBadge == null)
                    super.stageBadge = new FrameDrawer(GameUtil.loadSprite(68, 7, false));
                if(super.stageCounter == null)
                    super.stageCounter = new FrameDrawer(GameUtil.loadSprite(69, 7, false));
                break;

            case 1:
                sprites = new FrameDrawer(GameUtil.loadSprite(50, true));
                sprites.setRange(0, 7, true);
                break;

            case 2:
                super.objectSprites = new FrameDrawer(GameUtil.loadSprite(52, true));
                super.objectSprites.setRange(0, 2, true);
                break;

            case 3:
                // GameSave.bonusLevel 0 or 1 selects sprite 53 and other values select 54. Values
                // 0 and 2 build the images once; other values build them twice with different
                // first and last arguments. The pixel data is cleared after building.
                player = new AnimatedSprite(GameUtil.graphics, GameSave.bonusLevel);
                if(GameSave.bonusLevel == 0 || GameSave.bonusLevel == 1)
                    player.frontSprite = new FrameDrawer(GameUtil.loadSprite(53, true));
                else
                    player.frontSprite = new FrameDrawer(GameUtil.loadSprite(54, true));
                if(GameSave.bonusLevel == 0 || GameSave.bonusLevel == 2)
                {
                    player.frontSprite.frames.buildImages(0, 0, -1, -1);
                } else
                {
                    player.frontSprite.frames.buildImages(2, 0, -1, -1);
                    player.frontSprite.frames.buildImages(0, 0, -1, 2);
                }
                player.frontSprite.frames.clearPixelData();
                player.frontSprite.setSpanStep(24, 0, 0, true);
                break;

            case 100: 
                state = 1000;
                break;

                case 5: 
                initPlay();
                super.background = new ScreenHolder(GameUtil.graphics, 0);
                break;

            // startNewGame enters state 1000 and resets the run; state is then set back to 1007 so
            // the remaining loading ticks and handleInput's startWhenLoaded still run.
            case 7:
                startNewGame();
                state = 1007;
                break;


              case 6:
                GameUtil.releaseCaches();
                break;
            }
            if(loadStep < 9)
                loadStep++;
            break;

        case 1001: 
            // In mode 0, when GameSave reports the score has reached its threshold, state 1009
            // begins; the rest of this update still runs the play steps.
            if(GameSave.reachedThreshold(GameScreen4.score) && GameSave.gameMode == 0)
            {
                setState(1009);
            }
            // Order matters: waves and the player move before enemies and shots test against the
            // new positions, and collectBonusItems runs before moveItems, so items are picked up
            // at their positions from the previous update.
            super.background.updateScreen();
            advanceLevel();
            updateScroll();
            updateSequence();
            updateEnemies();
            updateShots();
            collectBonusItems();
            moveItems();
            if(GameScreen4.comboBonus > 0)
                 GameScreen4.comboBonus--;
            break;

        // Play continues without pickups or the comboBonus countdown. advanceLevel returns at
        // once, so no new items arrive, but sequence steps still spawn enemies.
        case 1008: 
            super.background.updateScreen();
            advanceLevel();
            updateScroll();
            updateSequence();
            updateEnemies();
            updateShots();
            moveItems();
            // The marker set by a landed item moves 8 pixels per axis per update toward the player
            // and is clamped so it stops exactly on it; arrival starts the fade. From 40 pixels
            // away horizontally on the same row, it arrives after five updates.
            if((targetX != -100 || targetY != -100) && fadeTimer < 0)
            {
                if(targetX < playerX)
                {
                    targetX += 8;
                    if(targetX > playerX)
                        targetX = playerX;
                }
                if(targetX > playerX)
                {
                    targetX -= 8;
                    if(targetX < playerX)
                        targetX = playerX;
                }
                if(targetY < playerY)
                {
                    targetY += 8;
                    if(targetY > playerY)
                        targetY = playerY;
                }
                if(targetY > playerY)
                {
                    targetY -= 8;
                    if(targetY < playerY)
                        targetY = playerY;
                }
                if(targetX == playerX && targetY == playerY && fadeTimer < 0)
                    fadeTimer = 0;
            }
            // The fade counts up from 0, and setState(1002) runs when the count reaches 21.
            if(fadeTimer >= 0)
                fadeTimer++;
            if(fadeTimer > 20)
                setState(1002);
            break;

        // Like play, but without new sequence steps or the comboBonus countdown. From the 50th
        // update on, GameSave.advanceStory(true) is called on every update.
        case 1009: 
            super.background.updateScreen();
            advanceLevel();
            updateScroll();
            updateEnemies();
            updateShots();
            collectBonusItems();
            moveItems();
            spawnCounter++;
            if(spawnCounter >= 50)
                GameSave.advanceStory(true);
            break;
        }
         previousPoints = points;
    }

    /**
     * Draws the current state; during loading it shows progress toward step 9.
     */
    final void paint()
    {
        switch(state)
        {
        case 1007: 
            drawProgress(loadStep, 9, GameSave.currentScreen);
            break;

        case 1001: 
            super.background.paintScreen(GameUtil.graphics, 0, 0);
            drawItems();
            drawEnemies();
            // While the retry blink is active, the player is drawn on even frames only.
            if(!isBlinkRetrying() || GameView.frameCounter % 2 == 0)
                drawPlayer();
            drawShots();
            showHit(player.targetX, player.targetY - 20);
            paintHud(levelNumber, points);
            if(GameSave.gameMode != 0)
                GameScreen4.drawProgressBar(progress, levelLength, 4, 28);
            break;

        case 1008: 
            super.background.paintScreen(GameUtil.graphics, 0, 0);
            drawItems();
            drawEnemies();
            drawPlayer();
            sprites.drawAnimatedAt(GameUtil.graphics, 23, GameView.frameCounter, player.targetX, player.targetY);
            drawShots();
            if(fadeTimer < 0)
                sprites.drawAnimatedAt(GameUtil.graphics, 21, GameView.frameCounter, targetX, targetY);
            // During the fade, the extra flash is drawn only on the fade's first step.
            if(fadeTimer >= 0)
            {
                GameUtil.drawFade(GameUtil.graphics, fadeTimer);
                if(fadeTimer == 1)
                    GameUtil.drawFlash(GameUtil.graphics);
            }
            paintHud(levelNumber, points);
            if(GameSave.gameMode != 0)
                GameScreen4.drawProgressBar(progress, levelLength, 4, 28);
            // The test reads flashTimer before decrementing it. Starting from 8, the paints that
            // see 8, 6, 4 and 2 fill the screen white, and those that see 7, 5, 3 and 1 do not.
            if(flashTimer > 0 && flashTimer-- % 2 == 0)
            {
                GameUtil.graphics.setColor(0xffffff);
                  GameUtil.graphics.fillRect(0, 0, 240, 320);
            }
            break;

        case 1009: 
            super.background.paintScreen(GameUtil.graphics, 0, 0);
            drawItems();
            drawEnemies();
            drawPlayer();
            drawShots();
            paintHud(levelNumber, points);
            if(GameSave.gameMode != 0)
                GameScreen4.drawProgressBar(progress, levelLength, 4, 28);
            paintGameOver();
            break;
        }
    }
}
