// Constant tables — default scores and names, derived offsets, sound names.
interface GameConstants {
    // Default high scores: 12 rows of 10.
    int[][] scoreTable = new int[][]{
            {2300, 2172, 1924, 1781, 1429, 1320, 1212, 1007, 993, 771},
            {6100, 6025, 5217, 5056, 5000, 4891, 4843, 3994, 3731, 2140},
            {1454, 1137, 792, 564, 553, 367, 336, 330, 325, 300},
            {1200, 1110, 828, 709, 697, 613, 610, 536, 475, 363},
            {2000, 1848, 1155, 1091, 1086, 933, 864, 859, 807, 602},
            {1300, 1242, 1064, 638, 320, 248, 192, 184, 162, 102},
            {2700, 2602, 2553, 1625, 493, 398, 387, 345, 317, 199},
            {2000, 1850, 1705, 1159, 708, 610, 563, 483, 421, 355},
            {1300, 1186, 907, 846, 795, 756, 620, 578, 412, 322},
            {750, 603, 549, 408, 342, 304, 281, 271, 232, 145},
            {780, 714, 638, 612, 463, 441, 302, 289, 165, 117},
            {1300, 1186, 940, 751, 685, 625, 600, 540, 320, 244}
    };
    /**
     * Ten names, indices 0 to 9; the list ends with a trailing comma, which Java ignores.
     */
    String[] characterNames = new String[]{
            "Ace", "Blaze", "Comet", "Dash",
            "Echo", "Flint", "Gale", "Hawk",
            "Ivy", "Jet",
    };
    /**
     * tabCount follows the array length, so adding an id here widens tabSpan and moves every
     * offset below it.
     */
    int[] tabIds = new int[]{0, 1, 2, 3};
    int tabCount = tabIds.length;
    /**
     * With four ids this is 4 × 12 = 48.
     */
    int tabSpan = tabCount * 12;
    /**
     * Each constant from here starts where the previous block ends: menuTop = 394 + 48 = 442.
     */
    int menuTop = 394 + tabSpan;
    /**
     * Skips a 12-entry block plus one: 442 + 13 = 455; finalUnlockSlot follows at 456.
     */
    int maxLevelSlot = menuTop + 12 + 1;
    int finalUnlockSlot = maxLevelSlot + 1;
    /**
     * clearedSlots = 457 reserves four entries (457 to 460), so playedSlots lands on 461 and its
     * own four entries push currentSlot to 465.
     */
    int clearedSlots = finalUnlockSlot + 1;
    int playedSlots = clearedSlots + 4;
    int currentSlot = playedSlots + 4;
    /**
     * triesSlot = 466, iconSpacing = 467 and labelRow = 468, each one entry wide.
     */
    int triesSlot = currentSlot + 1;
    int iconSpacing = triesSlot + 1;
    int labelRow = iconSpacing + 1;
    /**
     * startedSlots = 480 after the 12 entries of labelRow; saveValueCount = 492 is one past the
     * end of this last 12-entry block, so it counts every slot before it.
     */
    int startedSlots = labelRow + 12;
    int saveValueCount = startedSlots + 12;

    // Sound asset names, indices 0..24.
    String[] soundNames = new String[]{
            "m_minigame_03",                // 0
            "m_minigame_04",                // 1
            "sfx_bgm_whale_breathe",        // 2
            "sfx_bgm_asteroid",             // 3
            "sfx_bgm_banana_boat",          // 4
            "m_minigame_02",                // 5
            "m_minigame_08",                // 6
            "m_minigame_01",                // 7
            "m_minigame_06",                // 8
            "m_minigame_07",                // 9
            "m_minigame_05",                // 10
            "sfx_bgm_bubble_shot",          // 11
            "sfx_game_start",               // 12
            "sfx_game_over",                // 13
            "sfx_level_up",                 // 14
            "sfx_shell",                    // 15
            "sfx_game_siren",               // 16
            "sfx_asteroid_jump",            // 17
            "sfx_banana_boat_wheel",        // 18
            "sfx_bubble_shot_fire",         // 19
            "sfx_whale_jump",               // 20
            "m_intro",                      // 21
            "sfx_game_open",                // 22
            "m_character_select",           // 23
            "sfx_whale_jump",               // 24
    };
}
