/*
 * Runs the puzzle game screen: onResume sets the layout, loads the sound pool, restores progress
 * from SharedPreferences and starts a 25 ms redraw loop on GameView one second later. It also
 * preloads a full-screen ad. initLevel builds each level from a JSON asset, then overlays any
 * board state that onDestroy encoded into one string per level, using a letter-coded format that
 * the two methods must keep in step. advanceLevel persists the unlocked level, XP and a timestamp,
 * and loadGame reads that timestamp to decide whether to show a bonus wheel whose spin adds XP.
 * Play Games sign-in fills the leaderboard, event, achievement and player clients, and
 * onDisconnected clears them again.
 */
package com.ralsavo.android.planetformula;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.ralsavo.android.planetformula.entities.Achievement;
import com.ralsavo.android.planetformula.entities.Level;
import com.ralsavo.android.util.ParticleDirection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;

/**
 * Activity that owns the game view, its redraw loop, level loading and saving, sounds, ads, the
 * bonus wheel and Play Games access. It implements AnimationListener so the wheel's
 * RotateAnimation reports its start and end back to this class, which then plays the spin sound
 * and pays out points.
 */
public class MainActivity extends Activity implements Animation.AnimationListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on RC_SIGN_IN, so
     * the results of the achievement and leaderboard screens are ignored.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    private static final int RC_LEADERBOARD_UI = 9004;
    private static final int RC_SIGN_IN = 9001;


    /**
     * Canvas view looked up by id in loadGame and init; startGame, playSound and onDestroy read
     * and write its fields, so it must be set before any of them runs.
     */
    GameView gameVw;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the UI thread; onPause clears all of its pending callbacks at once.
     */
    Handler frameHandler =  new Handler();

    /**
     * 25 ms between invalidations gives about 40 redraws per second.
     */
    final int FRAME_RATE = 25; // delay between frames in milliseconds

    /**
     * Zero-based level index: it names the asset file level_<index>.json and the saved-state key
     * STORE_KEY + index, and it is shown to the player as index + 1.
     */
    int mLevelIndex = 0;
    /**
     * Level parameters copied from the level JSON in initLevel; mTarget and mMoves may then be
     * overridden by a saved in-progress game.
     */
    int mMap = 0;
    int mNumOfColors = 0;
    int mTarget = 0;
    int mMoves = 0;
    int mNumOfCoins = 0;
    int mMode = 0;
    /**
     * Count of ice tiles in the level's tile layout, recounted in initLevel from the JSON tiles
     * whether or not a saved state exists.
     */
    int mTargetIces = 0;
    /**
     * The three overlay arrays are indexed [x][y] on a 9x9 board, while TileArray keeps the JSON's
     * [row][column] order and is replaced wholesale by level.getTiles(), so its size comes from
     * the level file.
     */
    int[][] TileArray = new int[9][9];
    int[][] IceArray = new int[9][9];
    int[][] CoinArray = new int[9][9];
    int[][] WallArray = new int[9][9];
    /**
     * XP total loaded from PREFS_XP, raised by wheel payouts and written back in advanceLevel and
     * awardWheelPoints.
     */
    int currentXp;
    /**
     * Highest level index saved so far; loadGame also starts play at this index, so the player
     * resumes at the newest unlocked level.
     */
    int highestLevelUnlocked;
    /**
     * Rate-prompt count read from preferences when the prompt opens, then changed and saved by the
     * dialog buttons.
     */
    private int currentRatePromptCount = 0;



    /**
     * Epoch milliseconds of the last level-up or wheel payout; loadGame turns it into an age in
     * hours to decide whether the wheel appears.
     */
    private long mLastUpdateTime = 0;
    /**
     * Set by onAnimationStart and cleared by onAnimationEnd; rotateWheel ignores taps while it is
     * true.
     */
    private boolean isWheelRotating = false;
    /**
     * Final wheel angle in degrees, 0 to 359, kept so awardWheelPoints can pick the sector once
     * the animation ends.
     */
    private float wheelAngle = 0;


    /**
     * When true, onDestroy encodes the current board into preferences; removeLevelMoveMemory
     * clears it so a deleted save is not written back.
     */
    private boolean mHasCurrentLevelMoveMemory = false;
    /**
     * Keeps a second level-info dialog from opening while one is already on screen.
     */
    private boolean showLevelInfoDialogVisible = false;
    /**
     * Set when music was stopped to show an ad, so that the dismiss or show-failure callback knows
     * to start it again.
     */
    private boolean shouldRestartMusic = false;

    /**
     * Holds one loaded interstitial; null means nothing is ready, and the show callbacks reset it
     * to null before requesting the next one.
     */
    private InterstitialAd myIntersitialAd;

    private final String TAG = "PLNTFRML";
    private LeaderboardsClient mLeaderboardsClient;
    private EventsClient mEventsClient;
    private PlayersClient mPlayersClient;
    private AchievementsClient mAchievementsClient;
    private GoogleSignInClient mGoogleSignInClient;
    private CountDownTimer tmrParticle;
    private CountDownTimer tmrHand;
    private CountDownTimer tmrFlyingText;
    /**
     * Container for the wheel and pin images while the bonus wheel is on screen; null otherwise.
     */
    private ViewGroup wheelView;



    /**
     * One redraw tick: any queued copy of itself is removed first so only one tick is ever
     * pending, then the view is invalidated and the next tick is queued 25 ms later.
     */
    private final Runnable frameUpdate = new Runnable() {
        @Override
        public synchronized void run() {
            frameHandler.removeCallbacks(frameUpdate);
            gameVw.invalidate();
            frameHandler.postDelayed(frameUpdate, FRAME_RATE);
        }
    };


    /**
     * Sound pool recreated in every onResume and released in every onPause; the int fields below
     * hold the sample ids that load returns.
     */
    SoundPool soundpool;
    /**
     * Ids played by playSound: codes 1 and 2 for a swap and an invalid swap, and codes 3 to 12 for
     * the ten match ids.
     */
    int sound_swap;
    int sound_swap_invalid;
    int sound_swap_match;
    int sound_swap_match2;
    int sound_swap_match3;
    int sound_swap_match4;
    int sound_swap_match5;
    int sound_swap_match6;
    int sound_swap_match7;
    int sound_swap_match8;
    int sound_swap_match9;
    int sound_swap_match10;

    /**
     * Effect ids that playSound maps to codes 14 through 26.
     */
    int sound_level_won;
    int sound_level_fail;
    int sound_coin;
    int sound_magic_destroy;
    int sound_magic_create;
    int sound_4_match;
    int sound_t_and_l_shape;
    int sound_special_create;
    int sound_wall_remove;
    int sound_wall_grow;
    int sound_earn_points;
    int sound_wheel;
    int sound_generic_success;

    /**
     * Starts the TrophyList activity of this package by class name; a failure to start it is
     * logged instead of crashing.
     */
    private final View.OnClickListener ImgViewTrophyListClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        String packageName = getPackageName();

                        Intent i = new Intent();
                        i.setClassName(packageName, packageName + ".TrophyList");

                        startActivity(i);
                    } catch(Exception e) {
                        Log.e(TAG,"Exception in ImgViewTrophyListClickListener", e);
                    }
                }
            };


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the base call happens here; the layout, sounds and game state are all set up in
        // onResume, so they are rebuilt every time the activity comes back to the foreground.
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a pool of at most 10 simultaneous streams on the music stream and queues every
     * effect; SoundPool loads in the background, so a sound played right after this may not yet be
     * audible.
     */
    private void setupSoundEffects() {
        soundpool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);

        this.sound_swap = this.soundpool.load(this, R.raw.swap_3, 1);
        this.sound_swap_invalid = this.soundpool.load(this, R.raw.swap_invalid, 1);

        // All ten match ids load the same clip, giving ten separate sample ids for playSound codes
        // 3 to 12.
        this.sound_swap_match = this.soundpool.load(this, R.raw.swap_match_3, 1);
        this.sound_swap_match2 = this.soundpool.load(this, R.raw.swap_match_3, 1);
        this.sound_swap_match3 = this.soundpool.load(this, R.raw.swap_match_3, 1);
        this.sound_swap_match4 = this.soundpool.load(this, R.raw.swap_match_3, 1);
        this.sound_swap_match5 = this.soundpool.load(this, R.raw.swap_match_3, 1);
        this.sound_swap_match6 = this.soundpool.load(this, R.raw.swap_match_3, 1);
        this.sound_swap_match7 = this.soundpool.load(this, R.raw.swap_match_3, 1);
        this.sound_swap_match8 = this.soundpool.load(this, R.raw.swap_match_3, 1);
        this.sound_swap_match9 = this.soundpool.load(this, R.raw.swap_match_3, 1);
        this.sound_swap_match10 = this.soundpool.load(this, R.raw.swap_match_3, 1);

        this.sound_level_won = this.soundpool.load(this, R.raw.level_won_1, 1);
        this.sound_level_fail = this.soundpool.load(this, R.raw.level_fail, 1);
        this.sound_coin = this.soundpool.load(this, R.raw.coin, 1);
        this.sound_magic_destroy = this.soundpool.load(this, R.raw.magic_destroy, 1);
        this.sound_magic_create = this.soundpool.load(this, R.raw.magic_create, 1);
        this.sound_4_match = this.soundpool.load(this, R.raw.four_match_2, 1);
        this.sound_t_and_l_shape = this.soundpool.load(this, R.raw.t_and_l_shape_2, 1);
        this.sound_special_create = this.soundpool.load(this, R.raw.special_create_2, 1);
        this.sound_wall_remove = this.soundpool.load(this, R.raw.wall_remove_2, 1);
        this.sound_wall_grow = this.soundpool.load(this, R.raw.wall_grow_2, 1);
        this.sound_earn_points = this.soundpool.load(this, R.raw.earnpoints1, 1);
        this.sound_wheel = this.soundpool.load(this, R.raw.wheel, 1);
        this.sound_generic_success = this.soundpool.load(this, R.raw.generic_success, 1);
    }

    /**
     * Restores the saved level, XP and timestamp, binds the game view, schedules the redraw loop
     * and may show the bonus wheel; onResume calls it after setContentView, because findViewById
     * needs the layout in place.
     */
    private void loadGame() {
        SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
        this.highestLevelUnlocked =
                prefs.getInt(ConstantsMatch3.PREFS_HIGHEST_LEVEL_UNLOCKED, 0);
        this.mLastUpdateTime = prefs.getLong(ConstantsMatch3.LAST_UPDATE_TIME_LONG_KEY, 0);
        this.currentXp = prefs.getInt(ConstantsMatch3.PREFS_XP, 0);

        // Play resumes at the highest unlocked level rather than at any level chosen earlier.
        this.mLevelIndex = highestLevelUnlocked;

        gameVw = findViewById(R.id.canvas);
        // A hardware layer lets the view's frequent redraws be composited by the GPU.
        gameVw.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The redraw loop starts one second after the layout is set, unless onPause comes first.
        frameHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 1000);

        // show the bonus wheel when the last update was between one and two days ago
        Utils utils = new Utils();
        int hoursOver = utils.getAge(this.mLastUpdateTime, "hour");
        // Bounds are exclusive below and inclusive above: an age of 30 hours shows the wheel,
        // exactly 24 does not, and exactly 48 does.
        if (hoursOver > 24 && hoursOver <= 48) {
            loadWheel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume loads the sounds again, and loadGame starts the redraw loop again.
        frameHandler.removeCallbacksAndMessages(null);
        // The pool cannot play after release; onResume builds a new one through setupSoundEffects.
        soundpool.release();
    }

    /**
     * Rebuilds the whole screen on each resume, so views added at runtime such as the wheel, the
     * hand and flying text are dropped with the old layout.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try
        {
            // Must come first, because loadGame and loadWheel look up views that exist only after
            // the layout is set.
            setContentView(R.layout.match3_activity_game);

            this.setupSoundEffects();

            this.loadGame();

            this.setupAndLoadInterstitial();
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }

    /**
     * Starts or restarts the redraw loop; removing frameUpdate before posting means repeated calls
     * never leave two loops running.
     */
    public synchronized void init() {
        gameVw = findViewById(R.id.canvas);
        frameHandler.removeCallbacks(frameUpdate);
        frameHandler.postDelayed(frameUpdate, FRAME_RATE);
    }

    /**
     * Requests an interstitial unless one is already held or the player is marked as a purchaser;
     * the callbacks keep myIntersitialAd in step with the ad's life and pause or resume background
     * music around it.
     */
    private void setupAndLoadInterstitial() {
        // An ad that is still loaded is kept; the early return is only logged to analytics.
        if (this.myIntersitialAd != null ) {
            String methodName = "MainActivity:setupAndLoadInterstitial";
            Bundle params = new Bundle();
            params.putString("METHOD", methodName);
            MyApp.getAnalytics().logEvent("AD_ALREADY_LOADED", params);
            return;
        }

        // get is IAP user from preferences
        SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
        String isIapUser = prefs.getString("IAP_USER", "0");

        // Purchasers, stored as the string "1" under IAP_USER, never load ads, so showInterstitial
        // only logs for them.
        if (isIapUser.equals("1")) return;

        AdRequest adRequest = new AdRequest.Builder().build();

        // Loaded with the application context, so the pending request does not hold this activity.
        InterstitialAd.load(MyApp.getContext(),ConstantsMatch3.ADMOB_INTERSTITIAL_AD_UNIT_ID, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        myIntersitialAd = interstitialAd;
                        myIntersitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            // After the player closes the ad the slot is cleared, another load
                            // starts, and music resumes only if it was stopped for this ad.
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                myIntersitialAd = null;
                                setupAndLoadInterstitial();

                                Bundle params = new Bundle();
                                params.putString("METHOD", "MainActivity:onAdLoaded");
                                MyApp.getAnalytics().logEvent("AD_DISMISSED", params);

                                if (shouldRestartMusic && !MyApp.getIsMusicPlaying()) {
                                    // start the music
                                    MyApp.startPlayingMusic(MyApp.getContext());
                                }
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d(TAG, "The ad failed to show.");

                                Bundle params = new Bundle();
                                params.putString("METHOD", "MainActivity:onAdLoaded");
                                MyApp.getAnalytics().logEvent("AD_FAILED_TO_SHOW", params);

                                if (shouldRestartMusic && !MyApp.getIsMusicPlaying()) {
                                    // start the music
                                    MyApp.startPlayingMusic(MyApp.getContext());
                                }

                            }

                            // The slot is cleared as soon as the ad is on screen so the next one
                            // can preload; music that was playing is stopped and flagged for
                            // restart.
                            @Override
                            public void onAdShowedFullScreenContent() {
                                myIntersitialAd = null;
                                setupAndLoadInterstitial();

                                Bundle params = new Bundle();
                                params.putString("METHOD", "MainActivity:onAdLoaded");
                                MyApp.getAnalytics().logEvent("AD_SHOWED", params);

                                if (MyApp.getIsMusicPlaying()) {
                                    // stop the music
                                    MyApp.stopPlayingMusic();
                                    shouldRestartMusic = true;
                                }

                            }

                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                            }
                        });

                        Bundle params = new Bundle();
                        params.putString("METHOD", "MainActivity:onAdLoaded");
                        MyApp.getAnalytics().logEvent("AD_LOADED", params);

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        loadAdError.getCode();
                        // A failed load leaves the slot empty, and nothing here retries, so the
                        // next call to setupAndLoadInterstitial must request again.
                        myIntersitialAd = null;

                        Bundle params = new Bundle();
                        params.putString("METHOD", "MainActivity:onAdLoaded");
                        MyApp.getAnalytics().logEvent("AD_LOAD_ERR", params);

                    }
                });


    }

    /**
     * Shows the preloaded ad if there is one; otherwise it only logs, and no ad is requested here.
     */
    public synchronized void showInterstitial() {
        if (this.myIntersitialAd != null) {
            this.myIntersitialAd.show(this);
        } else {
            Log.d(TAG, "The interstitial ad wasn't ready yet.");
        }

    }

    /**
     * Only above MIN_LEVEL_SHOW_ADS, one call in three on average offers the rating dialog instead
     * of an ad; if the rate prompt has already been used up (showRatePrompt returns -1), the ad is
     * shown in its place.
     */
    public synchronized void  showAdvertisment_GameStart() {
        if (mLevelIndex > ConstantsMatch3.MIN_LEVEL_SHOW_ADS) {
            Random rnd = new Random();
            // one time in three offer the rate prompt instead of an ad
            int c = rnd.nextInt(3);
            if (c == 0) {
                int res = this.showRatePrompt();
                if (res < 0) {
                    // rating was already prompted!
                    this.showInterstitial();
                }
            } else {
                // show an interstitial ad
                this.showInterstitial();
            }
        }

    }

    /**
     * Reads assets/level_<levelIndex>.json whole as UTF-8, sizing the buffer from available() and
     * reading it in one call; returns null if the asset can't be opened or read.
     */
    public String loadJSONFromAsset(int levelIndex) {
        String json = null;
        String filePath = "level_" + levelIndex + ".json";
        try {
            InputStream is = MyApp.getContext().getAssets().open(filePath);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Builds the current level: clears the overlay arrays, loads the level JSON, overlays any
     * saved progress, places coins, walls and ices from the tile codes, shows the goal dialog and
     * starts the view. Past the last level it shows the all-levels-done dialog instead.
     */
    public synchronized void initLevel() {
        for(int i=0; i<9; i++ )
            for(int j=0; j<9; j++ ){
                this.IceArray[i][j] = 0;
                this.CoinArray[i][j] = 0;
                this.WallArray[i][j] = 0;
                this.TileArray[i][j] = 0;

            }

        // Set to 1 once a saved counts section is parsed; from then on the saved overlays replace
        // the tile-derived ones, even when a saved section is empty.
        int icesSavedState = 0;
        int coinsSavedState = 0;
        int wallsSavedState = 0;

        if ( mLevelIndex < ConstantsMatch3.LEVEL_COUNT) {

            String jsonString = this.loadJSONFromAsset(mLevelIndex);
            Gson gson = new Gson();
            Level level = gson.fromJson(jsonString, Level.class);

            mMap = level.getMap();
            mNumOfColors = level.getNumOfColors();
            mTarget = level.getTarget();
            mMoves = level.getMoves();
            mNumOfCoins = level.getNumOfCoins();
            mMode = level.getMode();

            // get the tiles from the json level file
            TileArray = level.getTiles();

            SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);

            String storedLevelData = prefs.getString(ConstantsMatch3.STORE_KEY + mLevelIndex, null);

            int score = 0;
            int collectedIces = 0;
            int collectedCoins = 0;
            int spawnedCoins = 0;

            int fieldIndex = 0;
            // The '#' must come after at least one character; onDestroy always writes the counts
            // before the first '#', so its strings pass this check.
            if (storedLevelData != null && storedLevelData.indexOf('#') > 0) {
                // split drops trailing empty pieces, so when the wall and coin sections are empty
                // the array has only two entries, and the length checks below skip the missing
                // sections.
                String[] savedDataArray = storedLevelData.split("#");

                // data is saved in this order:
                // target:collectedIces:collectedCoins:spawnedCoins:moves:score#ices#walls#coins

                if (savedDataArray.length > 0) {
                    String countsData = savedDataArray[0];
                    // Example: "500:3:1:2:10:1200" gives target 500, 3 ices and 1 coin collected,
                    // 2 coins spawned, 10 moves left and score 1200.
                    if (countsData.indexOf(':') > 0) {
                        String[] countValues = countsData.split(":");
                        // Fields are read in save order, and trailing ones may be missing.
                        // fieldIndex moves one step per field read. A non-numeric field throws
                        // NumberFormatException out of initLevel.
                        if (countValues.length > 0)
                            mTarget = Integer.parseInt(countValues[fieldIndex++]);
                        if (countValues.length > 1)
                            collectedIces = Integer.parseInt(countValues[fieldIndex++]);
                        if (countValues.length > 2)
                            collectedCoins = Integer.parseInt(countValues[fieldIndex++]);
                        if (countValues.length > 3)
                            spawnedCoins = Integer.parseInt(countValues[fieldIndex++]);
                        if (countValues.length > 4)
                            mMoves = Integer.parseInt(countValues[fieldIndex++]);
                        if (countValues.length > 5)
                            score = Integer.parseInt(countValues[fieldIndex++]);

                        // The flags are raised only when the counts parse, so a save with an
                        // unreadable counts section falls back to the level's own overlay layout.
                        icesSavedState = 1;
                        coinsSavedState = 1;
                        wallsSavedState = 1;

                    }
                }

                if (savedDataArray.length > 1) {
                    String iceData = savedDataArray[1];

                    Log.w("^^^^^^^^^^","^^^^^^^^iceData="+iceData);

                    if (iceData.length() > 0) {

                        // each entry is three letters: level, x, y
                        for (int i = 0; i < iceData.length(); i += 3) {
                            // Each three-letter entry is level, x, y, each stored as an offset
                            // from 'A'; "BCD" puts an ice of level 1 at x 2, y 3. A section whose
                            // length is not a multiple of three throws
                            // StringIndexOutOfBoundsException.
                            int iceLevelLetter = iceData.charAt(i);

                            int iceLevel = iceLevelLetter - 'A';
                            int x = iceData.charAt(i + 1) - 'A';
                            int y = iceData.charAt(i + 2) - 'A';

                            IceArray[x][y] = iceLevel;
                        }
                    }
                }

                if (savedDataArray.length > 2) {
                    String wallData = savedDataArray[2];

                    Log.w("^^^^^^^^^^","^^^^^^^^wallData="+wallData);

                    if (wallData.length() > 0) {

                        // Wall entries use the same three-letter form; onDestroy always writes 'B'
                        // first, so a restored wall cell gets the value 1.
                        for (int i = 0; i < wallData.length(); i += 3) {
                            int wallLevelLetter = wallData.charAt(i);
                            int wallLevel = wallLevelLetter - 'A';

                            int x = wallData.charAt(i + 1) - 'A';
                            int y = wallData.charAt(i + 2) - 'A';

                            WallArray[x][y] = wallLevel;
                        }
                    }
                }

                if (savedDataArray.length > 3) {
                    String coinData = savedDataArray[3];

                    Log.w("^^^^^^^^^^","^^^^^^^^coinData="+coinData);

                    if (coinData.length() > 0) {

                        // Coin entries follow the same form, and the 'B' written by onDestroy
                        // restores a coin value of 1.
                        for (int i = 0; i < coinData.length(); i += 3) {
                            int coinLevelLetter = coinData.charAt(i);
                            int coinLevel = coinLevelLetter - 'A';

                            int x = coinData.charAt(i + 1) - 'A';
                            int y = coinData.charAt(i + 2) - 'A';

                            CoinArray[x][y] = coinLevel;
                        }
                    }
                }
            }

            // A saved move count of 0 reads the same as no saved count, so the level restarts with
            // its full move allowance.
            if (mMoves == 0) {
                // moves was never saved, get it from the original level.
                mMoves = level.getMoves();
            }


            // set coin and ice positions on the map
            mTargetIces = 0;

            for(int i=0; i<TileArray.length; i++){
                for (int j = 0; j < TileArray[i].length; j++) {
                    // Tile codes: 9 coin, 8 wall, 4 double ice, 2 single ice. Writing to [j][i]
                    // turns the JSON's [row][column] into the overlays' [x][y].
                    if (TileArray[i][j] == 9) {
                        // in tile array a coin was found
                        if (coinsSavedState != 1) {
                            // coins never saved, add it to CoinArray

                            CoinArray[j][i] = 1;
                        }
                    } else if (TileArray[i][j] == 8) {
                        // in tile array a wall was found
                        if (wallsSavedState != 1) {

                            WallArray[j][i] = 1;
                        }
                    } else if (TileArray[i][j] == 4) {
                        // in tile array a double ice was found
                        if (icesSavedState != 1) {
                            // A double ice starts at level 2 and a single ice at level 1, matching
                            // the levels onDestroy saves as letters after 'A'.
                            IceArray[j][i] = 2;
                        }
                        mTargetIces++;
                    } else if (TileArray[i][j] == 2) {
                        if (icesSavedState != 1) {
                            IceArray[j][i] = 1;
                        }
                        mTargetIces++;
                    }
                }
            }

            // For index 4 this builds "Level 5" followed by "/" and LEVEL_COUNT, as formatted by
            // the levelx string.
            int levelNumber = mLevelIndex + 1;
            String info1 = String.format(this.getString(R.string.levelx), levelNumber);
            info1 += "/"+ConstantsMatch3.LEVEL_COUNT;

            String info2 = "";
            // Mode 1 is reach the score, 2 break the ice, 3 both, and 4 bring down the coins; any
            // other mode leaves the message empty.
            if (mMode==1)
                info2 = String.format(this.getString(R.string.reachscorex), mTarget);
            else if(mMode==2)
                info2 = this.getString(R.string.breakice);
            else if(mMode==3) // mode 3: break the ices and reach the score
                info2 = String.format("%s\n\n%s", this.getString(R.string.breakice), String.format(this.getString(R.string.reachscorex), mTarget));
            else if(mMode==4)
                info2 = this.getString(R.string.bringdowncoins);


            this.showLevelInformation(info1, info2);

            // The saved counters go straight to the view; without a save they are all zero and a
            // fresh game starts.
            gameVw.startGame(score,collectedIces,collectedCoins,spawnedCoins);
        } else {
            this.showAlertAllLevelsCompleted();
        }

    }


    /**
     * Deletes the saved board for one level and clears the dirty flag, so onDestroy won't write
     * the state straight back.
     */
    public void removeLevelMoveMemory(int levelIndex) {
        SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(ConstantsMatch3.STORE_KEY + levelIndex);

        editor.apply();

        this.mHasCurrentLevelMoveMemory = false;
    }

    /**
     * Marks whether the board has changed since the level began, which decides whether onDestroy
     * saves it.
     */
    public void updateCurrentLevelMoveMemory(boolean moveMade) {
        this.mHasCurrentLevelMoveMemory = moveMade;
    }

    /**
     * Shown when initLevel runs past the last level; OK closes it and starts the Main activity of
     * this package by class name.
     */
    private void showAlertAllLevelsCompleted() {
        final String Title = this.getString(R.string.appName);
        final String Message = this.getString(R.string.alllevelsdone);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this );

        builder.setTitle(Title);
        builder.setIcon(R.drawable.icon);

        builder.setMessage(Message);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                String packageName = getPackageName();

                Intent i = new Intent();
                i.setClassName(packageName, packageName + ".Main");

                startActivity(i);
            }


        });  // end click OK

        // A dialog can't be shown on a finishing activity, so in that case nothing appears.
        if (!isFinishing()) {
            builder.show();
        }



    }




    /**
     * Shows the level goal as a modal dialog; while one is visible further calls do nothing, and
     * the OK button and the dismiss listener both clear the flag so the next level can show its
     * own dialog.
     */
    private void showLevelInformation(String Title, String Message) {
        if (this.showLevelInfoDialogVisible) return; // do not show a subsequent dialog for now
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this );

        builder.setTitle(Title);
        builder.setIcon(R.drawable.icon);

        builder.setMessage(Message);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                showLevelInfoDialogVisible = false;
            }


        });  // end click OK

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.cancel();
                showLevelInfoDialogVisible = false;
            }
        });

        if (!isFinishing()) {
            builder.show();
            this.showLevelInfoDialogVisible = true;
        }
    }

    /**
     * Persists progress only when mLevelIndex has already moved past the stored highest level and
     * is not beyond LEVEL_COUNT; it doesn't change mLevelIndex itself, and highestLevelUnlocked
     * keeps its loaded value until the next loadGame.
     */
    public synchronized void advanceLevel() {
        if (this.mLevelIndex > this.highestLevelUnlocked &&
                this.mLevelIndex <= ConstantsMatch3.LEVEL_COUNT) {
            // save the game level

            Date date = new Date();

            // The new timestamp also restarts the 24 to 48 hour window that loadGame checks before
            // showing the wheel.
            mLastUpdateTime = date.getTime();
            SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(ConstantsMatch3.PREFS_HIGHEST_LEVEL_UNLOCKED, this.mLevelIndex);
            editor.putInt(ConstantsMatch3.PREFS_XP, this.currentXp);
            editor.putLong(ConstantsMatch3.LAST_UPDATE_TIME_LONG_KEY, mLastUpdateTime);
            editor.apply();

            // save to google play
            this.submitLeaderboardEntry(getString(R.string.leaderboard_highest_level), this.mLevelIndex+1);

            // When the index equals LEVEL_COUNT every level is done, so no reminder alarm is set.
            if (this.mLevelIndex < ConstantsMatch3.LEVEL_COUNT) {
                this.setupAlarm();
            }

            Bundle params = new Bundle();
            String methodName = "advanceLevel";
            params.putString("method", methodName);
            params.putLong("level", this.mLevelIndex);
            MyApp.getAnalytics().logEvent("level_up", params);

        }
    }

    /**
     * Plays one effect by numeric code when the view has audio on; codes with no branch, such as
     * 13, play nothing. Volume is the music stream's current level over its maximum, so level 5 of
     * 15 plays both channels at about 0.33.
     */
    public synchronized void playSound(int value) {

        if(gameVw.isAudioOn) {

            AudioManager mgrAudio = (AudioManager) this.getSystemService(this.AUDIO_SERVICE);

            float curVolume = mgrAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = mgrAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float leftVolume = curVolume / maxVolume;
            float rightVolume = curVolume / maxVolume;
            int priority = 1;
            int no_loop = 0;
            float normal_playback_rate = 1f;

            if (value == 1)
                this.soundpool.play(this.sound_swap, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 2)
                this.soundpool.play(this.sound_swap_invalid, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);

            if (value == 3)
                this.soundpool.play(this.sound_swap_match, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 4)
                this.soundpool.play(this.sound_swap_match2, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 5)
                this.soundpool.play(this.sound_swap_match3, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 6)
                this.soundpool.play(this.sound_swap_match4, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 7)
                this.soundpool.play(this.sound_swap_match5, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 8)
                this.soundpool.play(this.sound_swap_match6, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 9)
                this.soundpool.play(this.sound_swap_match7, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 10)
                this.soundpool.play(this.sound_swap_match8, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 11)
                this.soundpool.play(this.sound_swap_match9, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 12)
                this.soundpool.play(this.sound_swap_match10, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);

            if (value == 14) //magic create
                this.soundpool.play(this.sound_magic_create,leftVolume,rightVolume,priority,no_loop,normal_playback_rate);
            if (value == 15) //L or T Shape
                this.soundpool.play(this.sound_t_and_l_shape,leftVolume,rightVolume,priority,no_loop,normal_playback_rate);
            if (value == 16) //special power up  shape
                this.soundpool.play(this.sound_special_create,leftVolume,rightVolume,priority,no_loop,normal_playback_rate);
            if (value == 17) //magic destroy
                this.soundpool.play(this.sound_magic_destroy,leftVolume,rightVolume,priority,no_loop,normal_playback_rate);
            if (value == 18) //4 similar icons matched
                this.soundpool.play(this.sound_4_match,leftVolume,rightVolume,priority,no_loop,normal_playback_rate);
            if (value == 19) //coin down
                this.soundpool.play(this.sound_coin,leftVolume,rightVolume,priority,no_loop,normal_playback_rate);
            if (value == 20) //level won
                this.soundpool.play(this.sound_level_won,leftVolume,rightVolume,priority,no_loop,normal_playback_rate);

            if (value == 21) //level fail
                this.soundpool.play(this.sound_level_fail,leftVolume,rightVolume,priority,no_loop,normal_playback_rate);

            if (value == 22) // wall grow
                this.soundpool.play(this.sound_wall_grow, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);

            if (value == 23) // wall remove
                this.soundpool.play(this.sound_wall_remove, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 24) // score added to player
                this.soundpool.play(this.sound_earn_points, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 25) // wheel spin
                this.soundpool.play(this.sound_wheel, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            if (value == 26) // generic success
                this.soundpool.play(this.sound_generic_success, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
        }

    }


    /**
     * Walks the achievement list from the end down to index 1 and returns the first entry whose
     * level is at or below the given level; index 0 is never tested and is returned when nothing
     * else matches.
     */
    private Achievement getLatestAchievementByLevel(int level) {
        Achievement[] achievementList = ConstantsMatch3.getAchievementList();
        Achievement latestAchievement = achievementList[0];

        for (int i = achievementList.length - 1; i > 0; i--) {
            if (achievementList[i].getLevel() <= level) {
                latestAchievement = achievementList[i];
                break;
            }
        }

        return latestAchievement;
    }

    /**
     * Turns the matched achievement's id into a string through getString, so that id must be a
     * string resource.
     */
    public String getCurrentRankByLevel(int level) {
        Achievement achievement = this.getLatestAchievementByLevel(level);
        int id = achievement.getId();
        return this.getString(id);
    }

    /**
     * Returns the entry whose level equals the given level exactly, or null if there is none;
     * index 0 is never checked.
     */
    private Achievement getAchievementByLevel(int level) {
        Achievement[] achievementList = ConstantsMatch3.getAchievementList();
        Achievement achievement = null;

        for (int i = achievementList.length - 1; i > 0; i--) {
            if (achievementList[i].getLevel() == level) {
                achievement = achievementList[i];
                break;
            }
        }

        return achievement;
    }

    /**
     * Clears notification 1 and schedules a broadcast to OnAlarmReceiver ALARM_MILLIS from now.
     * Before Android M it repeats inexactly every third of that period, so 9 hours would repeat
     * every 3 hours; from M on it is a single alarm allowed to fire in Doze.
     */
    private void setupAlarm() {
        Log.w("$$$$$ PlayActivity","setupAlarm::Setting up alarm manager");

        int pendingIntentFlags = 0;

        final NotificationManager mgr = (NotificationManager)getSystemService(this.NOTIFICATION_SERVICE);

        if (mgr != null) {
            mgr.cancel(1);
        }

        Intent launchNotification = new Intent(MyApp.getContext(), OnAlarmReceiver.class);
        // Newer Android versions require PendingIntents to state their mutability, and the
        // immutable flag exists from API 23 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        }

        // The same request code and intent are used every time, so each new call replaces the
        // alarm set before rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast
                (MyApp.getContext(), 0, launchNotification, pendingIntentFlags);

        long interval = MyApp.getConstants().ALARM_MILLIS/3;


        AlarmManager alarmManager =
                (AlarmManager) getSystemService(this.ALARM_SERVICE);

        if (alarmManager != null) {
            // setInexactRepeating() allows the system to tweak the
            // alarm delivery times to save battery power.
            Log.w("$$$$$ PlayActivity", "setupAlarm::before the call setRepeating");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + MyApp.getConstants().ALARM_MILLIS,
                        interval,
                        pendingIntent);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MyApp.getConstants().ALARM_MILLIS, pendingIntent);
            }
        }
    }

    private ImageView imgViewWheel;
    private ImageView imgViewHand;
    /**
     * Builds the bonus wheel, a wheel image with the pin image stacked on top at the same size,
     * centres it on the screen and adds it to the play view, then shows the pointing hand; any
     * earlier wheel is removed first so only one exists.
     */
    private void loadWheel() {
        removeWheel();

        Resources res = MyApp.getContext().getResources();
        DisplayMetrics srcMetrics = res.getDisplayMetrics();

        Utils utils = new Utils();

        float defaultDensity = utils.getDefaultDensity();

        Drawable drawableWheel =
                res.getDrawable(R.drawable.wheel);

        int wheelWidth = drawableWheel.getIntrinsicWidth();
        int wheelHeight = drawableWheel.getIntrinsicHeight();

        Drawable drawablePin =
                res.getDrawable(R.drawable.pin_full);


        wheelView = new FrameLayout(this);

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        wheelWidth,
                        wheelHeight);


        lp.setMargins(0, 0, 0, 0);

        imgViewWheel = new ImageView(getApplicationContext());
        imgViewWheel.setImageDrawable(drawableWheel);
        // The wheel can be spun by a tap or by the D-pad centre key, which is why it is made
        // focusable.
        imgViewWheel.setOnKeyListener(ImgViewWheelKeyListener);
        imgViewWheel.setOnClickListener(ImgViewWheelClickListener);
        imgViewWheel.setFocusable(true);

        wheelView.addView(imgViewWheel, lp);


        ImageView imgViewPin = new ImageView(getApplicationContext());
        imgViewPin.setImageDrawable(drawablePin);
        wheelView.addView(imgViewPin, lp);

        ViewGroup layout = findViewById(R.id.playView);

        FrameLayout.LayoutParams lp6 =
                new FrameLayout.LayoutParams(
                        wheelWidth,
                        wheelHeight);

        // center the wheel on the screen
        int margin = (srcMetrics.widthPixels/2) - (wheelWidth/2);
        lp6.leftMargin = margin;
        lp6.topMargin = srcMetrics.heightPixels/2 - wheelHeight/2;

        layout.addView(wheelView, lp6);
        this.showHand(srcMetrics.widthPixels/2, srcMetrics.heightPixels/2);
    }

    // method to remove the wheel
    private void removeWheel() {
        // Clears the wheel's children and detaches it, nulling both references so rotateWheel and
        // loadWheel see that no wheel is present.
        LinearLayout ll = findViewById(R.id.playView);

        if (wheelView != null) {
            wheelView.removeAllViews();
            this.imgViewWheel = null;

            ll.removeView(wheelView);
            wheelView = null;

        }
    }

    /**
     * Spins the wheel several full turns plus a random extra angle over 2.5 seconds and records
     * the resting angle for the payout; a call while a spin is running is ignored.
     */
    private void rotateWheel() {
        if (this.isWheelRotating) return;

        Random random = new Random();
        int randomMultiplier = random.nextInt(2) + 2;
        // fullTurns is 6 or 9, so the angle runs from 2160 to 3600 degrees. For example, 6
        // turns plus 100 gives 2260.
        int fullTurns = randomMultiplier * 3;

        // nextInt(361) yields 0 to 360, so the remainder below maps an extra 360 to an angle of 0.
        int randomIncrementAngle = random.nextInt(361);
        int angle = fullTurns * 360 + randomIncrementAngle;
        this.wheelAngle = angle % 360;

        // Both pivots are at 0.5 of the view's own size, so the wheel turns about its centre.
        RotateAnimation anim = new RotateAnimation(0.0f,  angle,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(2500);

        // keep the wheel at its final angle after the animation ends
        anim.setFillAfter(true);
        // A linear interpolator keeps the spin speed constant until it stops.
        anim.setInterpolator(new LinearInterpolator());
        // Registers this activity, so onAnimationStart and onAnimationEnd drive the rotation flag,
        // the sound and the payout.
        anim.setAnimationListener(this);
        this.imgViewWheel.startAnimation(anim);


    }

    /**
     * The D-pad centre key spins the wheel on key-down only and consumes that event; every other
     * key is passed on.
     */
    private final View.OnKeyListener ImgViewWheelKeyListener =
            new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                    {
                        if (event.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            try {
                                rotateWheel();
                            } catch(Exception e) {
                                Log.e(TAG,"Exception in ImgViewWheelKeyListener",e);
                            }

                            return true;
                        }
                    }

                    return false;
                }
            };

    /**
     * Taps spin the wheel; any exception from rotateWheel is logged instead of crashing.
     */
    private final View.OnClickListener ImgViewWheelClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        rotateWheel();
                    } catch(Exception e) {
                        Log.e(TAG,"Exception in ImgViewWheelClickListener", e);
                    }
                }
            };

    /**
     * Runs when the spin finishes and the wheel rests at wheelAngle.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        this.isWheelRotating = false;
        this.awardWheelPoints();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        this.isWheelRotating = true;
        this.playSound(25);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        this.isWheelRotating = true;
    }

    /**
     * Maps the resting angle to a payout from the seven-entry table, saves any XP earned with a
     * new timestamp, and schedules the feedback one second later.
     */
    private void awardWheelPoints() {
        int[] wheelPoints = {10, 20, 30, 40, 50, 60, 0};

        // the wheel has seven sectors of about 51 degrees each
        int index = wheelPoints.length - (int) (wheelAngle / 51) - 1;

        // Angles from 357 up give 357/51 = 7 and an index of -1, which is clamped to the last
        // entry, paying 0.
        if (index < 0 || index >= wheelPoints.length) {
            index = wheelPoints.length - 1;
        }

        int earnedPoints = wheelPoints[index];

        if (earnedPoints > 60) earnedPoints = 0;
        Log.w(TAG,"***** awardWheelPoints, earnedPoints=" + earnedPoints);

        // A zero payout saves nothing, so the timestamp stays old and the wheel can appear again
        // on a later resume within the same window.
        if (earnedPoints>0) {
            Date date = new Date();

            int newXp = this.currentXp + earnedPoints;
            this.currentXp = newXp;
            mLastUpdateTime = date.getTime();
            SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(ConstantsMatch3.PREFS_XP, newXp);
            editor.putLong(ConstantsMatch3.LAST_UPDATE_TIME_LONG_KEY, this.mLastUpdateTime);
            editor.apply();

        }

        // The delay lets the wheel rest visibly at its final angle before WheelRotateFeedback
        // removes it.
        WheelRotateFeedback wheelRotatePoints = new WheelRotateFeedback(earnedPoints);
        Handler handler = new Handler();
        handler.postDelayed(wheelRotatePoints, 1000);
    }

    /**
     * Returns -1 without a dialog once the stored count is above RATE_PROMPT_COUNT_MAX; otherwise
     * it shows the rating dialog and returns 1, even when the activity is finishing and no dialog
     * appears.
     */
    private int showRatePrompt() {
        // first check if the count had exceeded the maximum
        SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);

        // The count is stored as a string and parsed here, so a non-numeric stored value throws
        // NumberFormatException.
        String countStr = prefs.getString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, "0");
        int count = Integer.parseInt(countStr);

        if (count > ConstantsMatch3.RATE_PROMPT_COUNT_MAX) return -1;
        currentRatePromptCount = count;

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this );

        String title = String.format(this.getString(R.string.ratePromptTitle), getString(R.string.appName));

        String message = String.format(this.getString(R.string.ratePromptBlurb), getString(R.string.appName));

        builder.setTitle(title);
        builder.setIcon(R.drawable.icon);

        builder.setMessage(message);

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                // Yes and Never both save 99, which ends further prompts as long as the maximum is
                // below 99; No only adds one, so a count of 2 becomes 3.
                currentRatePromptCount = 99;

                SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, Integer.toString(currentRatePromptCount));
                editor.apply();

                checkMarketApp();

            }


        });  // end click Yes

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // update the count
                ++currentRatePromptCount;
                SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, Integer.toString(currentRatePromptCount));
                editor.apply();
            }
        });  // end click No

        builder.setNeutralButton(getString(R.string.never), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                currentRatePromptCount = 99;

                SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, Integer.toString(currentRatePromptCount));
                editor.apply();
            }
        });

        if (!isFinishing()) {
            builder.show();
        }

        return 1;
    }

    /**
     * Opens the store page for this package through a market URI; if no app handles it, the
     * exception is logged.
     */
    private void checkMarketApp() {
        try
        {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());

            Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);

            startActivity(myIntent);
        }
        catch(Exception e)
        {
            Log.e(TAG,"Exception in checkMarketApp",e);
        }
    }

    /**
     * Delayed step after a spin: removes the wheel and, for a payout above zero, plays the points
     * sound and floats "+N" from the centre of the game view.
     */
    private class WheelRotateFeedback implements Runnable {
        private final int earnedPoints;

        public WheelRotateFeedback(int earnedPoints) {
            this.earnedPoints = earnedPoints;
        }

        @Override
        public void run() {
            // remove the wheel
            removeWheel();

            Log.w(TAG,"***** WheelRotateFeedback.run, this.earnedPoints=" + this.earnedPoints);

            if (this.earnedPoints>0) {
                playSound(24);
                Utils utils = new Utils();
                // getRelativeLeft and getRelativeTop plus half the view size give the view's
                // centre, where the floating text starts.
                int left = utils.getRelativeLeft(gameVw) + gameVw.getWidth()/2;
                int top = utils.getRelativeTop(gameVw) + gameVw.getHeight()/2;
                String points = "+" + this.earnedPoints;
                showFlyingTextView(points, ParticleDirection.Disperse, left, top);
            }
        }
    }

    /**
     * Places the pointing hand at the given margins in the play view, replacing any earlier hand,
     * removes it after 4 seconds and starts its scale animation 300 ms after adding it.
     */
    public void showHand(int left, int top) {
        final LinearLayout ll = findViewById(R.id.playView);
        if (this.imgViewHand != null) {
            ll.removeView(this.imgViewHand);
            this.imgViewHand = null;
        }


        Resources res = MyApp.getContext().getResources();
        Drawable drawableHandTop1 =
                res.getDrawable(R.drawable.finger_top1);

        int handWidth = drawableHandTop1.getIntrinsicWidth();
        int handHeight = drawableHandTop1.getIntrinsicHeight();

        this.imgViewHand = new ImageView(getApplicationContext());
        this.imgViewHand.setImageDrawable(drawableHandTop1);

        FrameLayout.LayoutParams lp6 =
                new FrameLayout.LayoutParams(
                        handWidth,
                        handHeight);

        lp6.leftMargin = left;
        lp6.topMargin = top;

        ll.addView(this.imgViewHand, lp6);

        tmrHand = new CountDownTimer(4000,1000){
            public void onTick(long millisUntilFinished){
            }
            public void onFinish(){
                // The removal reads imgViewHand when the timer fires, so it removes whichever hand
                // is current at that moment.
                ll.removeView(imgViewHand);
            }
        }.start();

        this.startHandScaleAnimation();
    }

    /**
     * Loads the hand scale animation and applies it to the hand image that is current when the
     * post runs.
     */
    private final Runnable startHandScaleAnimationRunnable = new Runnable()
    {
        public void run()
        {
            Animation anim   = AnimationUtils.loadAnimation(MyApp.getContext(),R.anim.scale_hand);
            imgViewHand.startAnimation(anim);
        }
    };

    private void startHandScaleAnimation() {
        Handler handler = new Handler();
        handler.postDelayed(startHandScaleAnimationRunnable, 300);
    }

    //Particle is a set of scattered text

    private void showFlyingTextView(String text, ParticleDirection direction, int left, int top) {
        final ImageView imgViewParticle1 = new ImageView(getApplicationContext());
        final ImageView imgViewParticle2 = new ImageView(getApplicationContext());
        final ImageView imgViewParticle3 = new ImageView(getApplicationContext());

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fst_b.ttf"); //font name has to be the .ttf file name
        Utils utils = new Utils();
        int textSize = 20;
        Bitmap bmp = utils.textAsBitmap(text, myTypeface, textSize);

        imgViewParticle1.setImageBitmap(bmp);
        imgViewParticle2.setImageBitmap(bmp);
        imgViewParticle3.setImageBitmap(bmp);

        final LinearLayout ll = findViewById(R.id.playView);

        FrameLayout.LayoutParams lp6 =
                new FrameLayout.LayoutParams(
                        bmp.getWidth(),
                        bmp.getHeight());

        lp6.leftMargin = left;
        lp6.topMargin = top;

        ll.addView(imgViewParticle1, lp6);
        ll.addView(imgViewParticle2, lp6);
        ll.addView(imgViewParticle3, lp6);

        tmrFlyingText = new CountDownTimer(1200, 300){
            public void onTick(long millisUntilFinished){
            }
            public void onFinish(){
                ll.removeView(imgViewParticle1);
                ll.removeView(imgViewParticle2);
                ll.removeView(imgViewParticle3);
            }
        }.start();

        DecelerateInterpolator decelerate = new DecelerateInterpolator();
        // Relative offsets are multiples of the bitmap's size: the copies end 2, 6 and 7 widths
        // right and 6, 4 and 1 heights up, and any other direction leaves them still until the
        // timer removes them.
        if (direction == ParticleDirection.Disperse) {
            TranslateAnimation animP1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF, 2f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -6f);

            TranslateAnimation animP2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF, 6f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -4f);

            TranslateAnimation animP3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF,  0.0f, Animation.RELATIVE_TO_SELF, 7f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1f);

            final int Duration = 1200;
            animP1.setDuration(Duration);
            animP1.setRepeatCount(0);
            animP1.setInterpolator(decelerate);
            // fillAfter keeps each copy at its end point until the timer removes it, instead of
            // snapping back to the start.
            animP1.setFillAfter(true);

            animP2.setDuration(Duration);
            animP2.setRepeatCount(0);
            animP2.setInterpolator(decelerate);
            animP2.setFillAfter(true);

            animP3.setDuration(Duration);
            animP3.setRepeatCount(0);
            animP3.setInterpolator(decelerate);
            animP3.setFillAfter(true);

            imgViewParticle1.startAnimation(animP1);
            imgViewParticle2.startAnimation(animP2);
            imgViewParticle3.startAnimation(animP3);

        }

    }

    /**
     * Draws the view's current content into a new ARGB bitmap of its current size; a view that
     * hasn't been laid out has zero size, and createBitmap then throws IllegalArgumentException.
     */
    private Bitmap takeScreenShot(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        v.draw(c);
        return bitmap;
    }

    /**
     * Captures the game view to a PNG in the cache directory, then opens a chooser with that
     * image, the app name and a store link; success and failure are both reported to analytics.
     */
    protected void shareScreenshot() {
        try {
            Bitmap bmp = this.takeScreenShot(gameVw);

            // The file name and the content URI below must match, because the share target reads
            // the image through the URI built from the same string; hh is the 12-hour clock.
            String dateStr = DateFormat.format("Planet_Formula_yyyy-MM-dd_hh:mm:ss.png", new Date()).toString();
            this.copyFileCacheDir(bmp, dateStr);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setType("image/png");


            // The share target opens the image through this content URI, so the app's provider
            // must map the img path to the cache file written above.
            String contentUri = "content://com.ralsavo.android.planetformula.media/img/" + dateStr;
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUri));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,this.getString(R.string.appName));
            String link = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
            String sMessage = this.getString(R.string.appName) + "\n\n" + link;
            shareIntent.putExtra(Intent.EXTRA_TEXT,sMessage);
            startActivity(Intent.createChooser(shareIntent, this.getString(R.string.howtoshare)));


            String methodName = "shareScreenshot";
            Bundle params = new Bundle();
            params.putString("method", methodName);
            params.putString("content_type","image");
            params.putString("item_id","1");
            MyApp.getAnalytics().logEvent("share", params);

        } catch (Exception e) {
            Log.e(TAG, "Exception shareImage", e);

            String methodName = "MainActivity:shareScreenshot";
            Bundle params = new Bundle();
            params.putString("METHOD", methodName);
            params.putString("MESSAGE", e.getMessage());
            MyApp.getAnalytics().logEvent("ERROR_SHARE", params);
        }
    }

    private void copyFileCacheDir(Bitmap bmp, String fileName) {

        try {
            OutputStream fOut = null;
            File file = new File(getCacheDir(), fileName);
            String absolutePath = file.getAbsolutePath();

            fOut = new FileOutputStream(absolutePath);
            // PNG is lossless, so the quality argument of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e(TAG, "Exception in copyFileCacheDir", e);
        }
    }

    /**
     * Saves the unfinished board when moves were made, using the format initLevel parses, then
     * recycles the view's bitmaps before the base call.
     */
    @Override
    protected void onDestroy() {
        if (mHasCurrentLevelMoveMemory) {
            SharedPreferences prefs = getSharedPreferences(ConstantsMatch3.PREFS_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();

            String keyName = ConstantsMatch3.STORE_KEY + this.mLevelIndex;
            StringBuilder builder = new StringBuilder();
            // Counts section, read back in this order by initLevel, for example
            // "500:3:1:2:10:1200#".
            builder.append(gameVw.target).append(':').
                    append(gameVw.collectedIces).append(':').
                    append(gameVw.collectedCoins).append(':').
                    append(gameVw.spawnedCoins).append(':').
                    append(gameVw.moves).append(':').
                    append(gameVw.score).
                    append('#');

            // Ice level, x and y are each written as an offset from 'A', so a level-1 ice at i 2,
            // j 3 becomes "BCD".
            int iceAsciiLevel = 'A';
            int asciiXOrigin = 'A';
            int asciiYOrigin = 'A';

            // positions and levels are encoded as letters starting at 'A'
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    int asciiIceLevel = iceAsciiLevel + gameVw.Ices[i][j].iceLevel;

                    // Cells with ice level 0 are skipped, so a board with every ice broken leaves
                    // this section empty.
                    if (asciiIceLevel > iceAsciiLevel) {
                        builder.append((char) asciiIceLevel);
                        int x = asciiXOrigin + i;
                        int y = asciiYOrigin + j;

                        builder.append((char) x);
                        builder.append((char) y);
                    }
                }
            }

            builder.append('#');

            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    int wall_type = gameVw.Eggs[i][j].eggType;

                    // Only wall cells are written, each as 'B' plus its x and y letters, which
                    // restores to 1 in WallArray.
                    if (wall_type == GameView.WALL) {
                        char BWallIndicator = 'B';
                        builder.append(BWallIndicator);
                        int x = asciiXOrigin + i;
                        int y = asciiYOrigin + j;

                        builder.append((char) x);
                        builder.append((char) y);
                    }
                }
            }

            builder.append('#');

            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < 9; j++) {
                    int coin_type = gameVw.Eggs[i][j].eggType;

                    // Cells whose type lies strictly between GameView.COIN and 1100 count as coins
                    // and are written in the same 'B' form.
                    if (coin_type > GameView.COIN && coin_type < 1100) {
                        char BCoinIndicator = 'B';
                        builder.append(BCoinIndicator);
                        int x = asciiXOrigin + i;
                        int y = asciiYOrigin + j;

                        builder.append((char) x);
                        builder.append((char) y);
                    }
                }
            }

            editor.putString(keyName, builder.toString());
            editor.apply();
        }

        // Recycling frees the bitmap memory straight away; each field is set to null so no later
        // draw touches a recycled bitmap.
        if (gameVw != null) {
            if (gameVw.bmpIce != null) {
                gameVw.bmpIce.recycle();
                gameVw.bmpIce = null;
            }

            if (gameVw.bmpIce2 != null) {
                gameVw.bmpIce2.recycle();
                gameVw.bmpIce2 = null;
            }

            if (gameVw.bmpCoin != null) {
                gameVw.bmpCoin.recycle();
                gameVw.bmpCoin = null;
            }

            if (gameVw.bmpWall != null) {
                gameVw.bmpWall.recycle();
                gameVw.bmpWall = null;
            }

        }

        super.onDestroy();
    }

    /**
     * Update an event this time get no feedback
     */
    public void submitEvent(final String eventId) {

        if (this.isSignedIn()) {
            if (this.mEventsClient != null) {
                mEventsClient.increment(eventId, 1);
            }
        }
    }


    /**
     * Checks only for a last signed-in account; the game clients may still be null, so callers
     * also test the client they need.
     */
    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Tries sign-in without UI. On success it builds the game clients without a greeting; on
     * failure it either opens the interactive sign-in or clears the clients, as forceSigninUI
     * decides.
     */
    private void signInSilently(final boolean forceSigninUI) {
        Log.d(TAG, "signInSilently()");

        // startSignInIntent and signOut use this client, so it must be created here before either
        // of them runs.
        mGoogleSignInClient =
                GoogleSignIn.getClient(this,
                        GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInSilently(): success");
                            onConnected(task.getResult(), false);
                        } else {
                            Log.d(TAG, "signInSilently(): failure", task.getException());

                            if (forceSigninUI) {
                                startSignInIntent();
                            } else {
                                onDisconnected();
                            }
                        }
                    }
                });
    }

    /**
     * Opens the achievements screen when connected; otherwise it starts sign-in with the UI
     * allowed, and the player has to ask again afterwards.
     */
    private void showAchievements() {
        if (this.isSignedIn()) {
            if (this.mAchievementsClient != null) {
                mAchievementsClient.getAchievementsIntent()
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                            }
                        });
                return;
            }
        }
        // not connected yet, sign in first
        this.signInSilently(true);
    }

    /**
     * Submits the score when connected; otherwise it only starts a silent sign-in, and this score
     * is not sent again once sign-in completes.
     */
    private void submitLeaderboardEntry(String leaderboard_id, int score) {
        if (this.isSignedIn()) {
            if (this.mLeaderboardsClient != null) {
                // submit the score
                this.mLeaderboardsClient.submitScore(leaderboard_id, score);
                return;
            }
        }
        // sign in silently without showing the sign in UI
        this.signInSilently(false);
    }

    /**
     * Opens the highest-level leaderboard when connected; otherwise it starts sign-in with the UI
     * allowed.
     */
    public void showLeaderboard() {
        String leaderboard_id = this.getString(R.string.leaderboard_highest_level);
        if (this.isSignedIn() ) {
            if (this.mLeaderboardsClient != null) {
                // show the leaderboard
                this.mLeaderboardsClient.getLeaderboardIntent(leaderboard_id)
                        .addOnSuccessListener(new OnSuccessListener<Intent>() {
                            @Override
                            public void onSuccess(Intent intent) {
                                startActivityForResult(intent, RC_LEADERBOARD_UI);
                            }
                        });
                return;
            }
        }
        // not connected yet, sign in first
        this.signInSilently(true);
    }

    /**
     * Launches the interactive sign-in; the answer comes back in onActivityResult under
     * RC_SIGN_IN.
     */
    private void startSignInIntent() {
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Signs out only when an account is present, and clears the clients whether or not sign-out
     * succeeds.
     */
    private void signOut() {
        Log.d(TAG, "signOut()");

        if (!this.isSignedIn()) {
            Log.w(TAG, "signOut() called, but was not signed in!");
            return;
        }

        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        Log.d(TAG, "signOut(): " + (successful ? "success" : "failed"));

                        onDisconnected();
                    }
                });
    }



    /**
     * Handles the interactive sign-in result: a valid account connects and greets the player,
     * while an ApiException clears the clients and logs its message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);

            try {
                GoogleSignInAccount account =
                        task.getResult(ApiException.class);
                onConnected(account, true);
            } catch (ApiException apiException) {
                String message = apiException.getMessage();
                // A null or empty exception message is replaced with "err" before logging.
                if (message == null || message.isEmpty()) {
                    message = "err";
                }

                onDisconnected();

                Log.d("ApiException", message);
            }
        }
    }

    /**
     * Creates the achievements, leaderboards, events and players clients for the account, then
     * looks up the player's name for an optional greeting toast.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount, final boolean showGreeting) {
        Log.d(TAG, "onConnected(): connected to Google APIs");

        this.mAchievementsClient = Games.getAchievementsClient(this, googleSignInAccount);
        this.mLeaderboardsClient = Games.getLeaderboardsClient(this, googleSignInAccount);
        this.mEventsClient = Games.getEventsClient(this, googleSignInAccount);
        this.mPlayersClient = Games.getPlayersClient(this, googleSignInAccount);

        this.mPlayersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                String displayName;
                if (task.isSuccessful()) {
                    displayName = task.getResult().getDisplayName();
                } else {
                    // If the player lookup fails, the greeting falls back to the name "player".
                    displayName = "player";
                }

                if (showGreeting) {
                    Toast.makeText(MainActivity.this, String.format(getString(R.string.hellox), displayName), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Drops all four game clients so the submit and show methods take their sign-in path; the
     * signed-in account itself is left as it is.
     */
    private void onDisconnected() {
        Log.d(TAG, "onDisconnected()");

        mPlayersClient = null;
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        mEventsClient = null;
    }

}
