/*
 * Holds the game's tuning numbers and preference key names, mostly as static fields, along with
 * the achievement table. Creating an instance stores it in a private static field, and only an
 * instance carries the two non-static values ALARM_MILLIS and RATE_PROMPT_MIN_LEVEL_INDEX.
 * getAchievementList builds a new array of new Achievement objects on every call. Each entry pairs
 * a title string resource and a rising number with one of the static trophy characters, and those
 * trophies are shared by every array the method returns.
 */
package com.ralsavo.android.planetformula;

import com.ralsavo.android.planetformula.entities.Achievement;
import com.ralsavo.android.planetformula.entities.TrophyCharacter;
import com.ralsavo.android.planetformula.entities.TrophyCharacterContainerType;

public class ConstantsMatch3 {
    public static int LEVEL_COUNT = 125;
    public static int AWARD_CHAIN = 5;
    public static int AWARD_CHAIN_MAGIC = 75;
    public static int AWARD_CHAIN_L = 850;
    public static int AWARD_CHAIN_T = 650;
    public static int MAX_KARMA_SHOW_HAND = 150;
    public static int RATE_PROMPT_COUNT_MAX = 3; // maximum number of rate prompts
    public static String PREFS_RATE_PROMPT_COUNT = "RATE_PROMPT_COUNT"; // key to read/write the prompt counter from SharedPreferences
    /**
     * OnAlarmReceiver reads this preference file and the highest-level key through its own copies
     * of the same literals, so those reads only work while the two sets of names stay equal.
     */
    public static String PREFS_NAME = "PLANETFRML_PREFS";
    public static String PREFS_HIGHEST_LEVEL_UNLOCKED = "HighestLevelUnlocked";
    public static String LAST_UPDATE_TIME_LONG_KEY = "LAST_UPDATE_TIME_LONG";
    public static String STORE_KEY = "STORE";
    public static String PREFS_XP = "XP";
    /**
     * 24*60*60*1000 = 86,400,000 ms, which is one day; the product fits in an int before it is
     * widened to long.
     */
    public long ALARM_MILLIS = 24*60*60*1000; // millis
    public int RATE_PROMPT_MIN_LEVEL_INDEX = 2;
    public static int MIN_LEVEL_SHOW_ADS = 2; // first level suitable for displaying ads
    public static String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000"; // Planet Formula
    public static String ADMOB_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"; // Planet Formula
    private static ConstantsMatch3 instance;

    /**
     * Each construction overwrites the static instance; MyApp.loadConstants creates one only while
     * its own reference is still null.
     */
    public ConstantsMatch3() {
        instance = this;
    }
    /**
     * Each trophy is built once when the class loads, and its value is a power of two; the last
     * argument is a layout resource for four trophies (512, 1024, 524288, 2097152) and 0 for the
     * rest.
     */
    private static final TrophyCharacter trophy32 = new TrophyCharacter(32, "miss ellen loise", TrophyCharacterContainerType.EggPinkWhiteBrown, 0);
    private static final TrophyCharacter trophy256 = new TrophyCharacter(256, "mister brown", TrophyCharacterContainerType.EggGreenDots, 0);
    private static final TrophyCharacter trophy512 = new TrophyCharacter(512, "chester", TrophyCharacterContainerType.EggBrownDots, R.layout.trophycharacter512_steps);
    private static final TrophyCharacter trophy1024 = new TrophyCharacter(1024, "kevin", TrophyCharacterContainerType.EggPinkWhiteBrown, R.layout.trophycharacter1024_steps);
    private static final TrophyCharacter trophy2048 = new TrophyCharacter(2048, "mamie", TrophyCharacterContainerType.EggFlowers,0);
    private static final TrophyCharacter trophy4096 = new TrophyCharacter(4096, "miss daisy", TrophyCharacterContainerType.EggFlowers, 0);
    private static final TrophyCharacter trophy32768 = new TrophyCharacter(32768, "miss elizabeth ann", TrophyCharacterContainerType.EggGreenStripe, 0);
    private static final TrophyCharacter trophy65536 = new TrophyCharacter(65536, "theodore", TrophyCharacterContainerType.EggGreenStripe,0);
    private static final TrophyCharacter trophy131072 = new TrophyCharacter(131072, "warren", TrophyCharacterContainerType.EggBlueDots, 0);
    private static final TrophyCharacter trophy524288 = new TrophyCharacter(524288, "joe joe", TrophyCharacterContainerType.EggPinkWhiteBrown, R.layout.trophycharacter524288_steps);
    private static final TrophyCharacter trophy2097152 = new TrophyCharacter(2097152, "miss sarah angelica", TrophyCharacterContainerType.EggGreenStripe, R.layout.trophycharacter2097152_steps);
    /**
     * 8589934592 is 2^33, which is beyond int range, so it needs the L suffix and is passed as a
     * long.
     */
    private static final TrophyCharacter trophy8589934592L = new TrophyCharacter(8589934592L, "abigail", TrophyCharacterContainerType.EggFlowers,0);
    private static final TrophyCharacter trophy4194304 = new TrophyCharacter(4194304, "mister fillmore", TrophyCharacterContainerType.EggGreenStripe, 0);
    private static final TrophyCharacter trophy67108864 = new TrophyCharacter(67108864, "mister polk", TrophyCharacterContainerType.EggBlueDots, 0);
    private static final TrophyCharacter trophy134217728 = new TrophyCharacter(134217728, "spiro", TrophyCharacterContainerType.EggPinkWhiteBrown, 0);

    public static Achievement[] getAchievementList() {
        // The fifteen entries take second arguments rising from 1 to 87, and every third argument
        // is 0; callers get them in this order.
        Achievement[] achievementList = new Achievement[] {
                new Achievement(R.string.student, 1, 0, trophy32),
                new Achievement(R.string.amateur, 2, 0, trophy256),
                new Achievement(R.string.skilled, 3, 0, trophy512),
                new Achievement(R.string.semipro, 5, 0, trophy1024),
                new Achievement(R.string.professional, 7, 0, trophy2048),
                new Achievement(R.string.virtuoso, 11, 0, trophy4096),
                new Achievement(R.string.expert, 15, 0, trophy32768),
                new Achievement(R.string.veteran, 21, 0, trophy65536),
                new Achievement(R.string.master, 27, 0, trophy131072),
                new Achievement(R.string.grandmaster, 35, 0, trophy524288),
                new Achievement(R.string.vip, 43, 0, trophy2097152),
                new Achievement(R.string.superstar, 53, 0, trophy8589934592L),
                new Achievement(R.string.king, 63, 0, trophy4194304),
                new Achievement(R.string.commander, 75, 0, trophy67108864),
                new Achievement(R.string.captain, 87, 0, trophy134217728),

        };
        return achievementList;
    }
}
