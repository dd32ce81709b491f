/*
 * Robolectric tests check each service around the board through what it leaves behind: the music
 * flag on MyApp, resources played on the shadow SoundPool, FirebaseAnalytics log lines, dialogs,
 * started intents, notifications and stored preferences. Most tests start the app with
 * AppSupport.launch, which first resets state that outlives a test and then follows the launcher
 * into MainActivity. Preferences are written before that launch so the launch already sees them.
 * The main looper is stepped with AppSupport.idle so that delayed work, such as an ad closing or
 * the wheel stopping, runs before the checks.
 */
package com.ralsavo.android.planetformula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The services around the board: music, sounds, ads, prompts, reminders, sharing, Play Games. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * Counts FirebaseAnalytics log lines for one event, where a line is either the bare name or
     * the name followed by a space and details. For example, "AD_LOADED
     * METHOD=MainActivity:onAdLoaded" counts for AD_LOADED. Requiring the space keeps a longer
     * event name that merely starts with the same letters from being counted.
     */
    private static int logged(String event) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(event + " ") || item.msg.equals(event)) n++;
        }
        return n;
    }

    @Test
    public void musicPlaysInTheForegroundOnly() throws Exception {
        ActivityController<MainActivity> game = AppSupport.launch();
        // Music is already playing once launch returns, with no further idling.
        assertTrue(MyApp.getIsMusicPlaying());
        game.pause().stop();
        // The flag is only checked after one simulated second, so the music may stop with a delay
        // after the stop.
        AppSupport.idle(1000);
        assertFalse(MyApp.getIsMusicPlaying());
        // Coming back to the foreground restarts the music straight away; no idling is needed
        // before the check.
        game.start().resume();
        assertTrue(MyApp.getIsMusicPlaying());
    }

    @Test
    public void musicSettingOffKeepsItSilent() throws Exception {
        // The setting is stored as the string "OFF", not as a boolean.
        AppSupport.prefs().edit().putString("CONF_MUSIC", "OFF").commit();
        AppSupport.launch();
        assertFalse(MyApp.getIsMusicPlaying());
    }

    @Test
    public void eachEventPlaysItsSoundUnlessSoundsAreOff() throws Exception {
        MainActivity main = AppSupport.launch().get();
        // Indexed by the value passed to playSound. A 0 means no sound is expected for that value:
        // index 0 is never used, and value 13 is not checked. Values 3 to 12 all expect the same
        // swap_match_3 resource.
        int[] sounds = {0, R.raw.swap_3, R.raw.swap_invalid, R.raw.swap_match_3, R.raw.swap_match_3,
                R.raw.swap_match_3, R.raw.swap_match_3, R.raw.swap_match_3, R.raw.swap_match_3,
                R.raw.swap_match_3, R.raw.swap_match_3, R.raw.swap_match_3, R.raw.swap_match_3, 0,
                R.raw.magic_create, R.raw.t_and_l_shape_2, R.raw.special_create_2, R.raw.magic_destroy,
                R.raw.four_match_2, R.raw.coin, R.raw.level_won_1, R.raw.level_fail, R.raw.wall_grow_2,
                R.raw.wall_remove_2, R.raw.earnpoints1, R.raw.wheel, R.raw.generic_success};
        for (int value = 1; value < sounds.length; value++) {
            // Clearing first makes wasResourcePlayed reflect this one call only, not sounds played
            // earlier in the loop.
            shadowOf(main.soundpool).clearPlayed();
            main.playSound(value);
            if (sounds[value] != 0) assertTrue("sound " + value, shadowOf(main.soundpool).wasResourcePlayed(sounds[value]));
        }
        main.finish();

        // The second launch runs with sounds switched off, so swap_3, which played for value 1
        // above, must now stay silent.
        AppSupport.prefs().edit().putString("CONF_SOUNDS", "OFF").commit();
        main = AppSupport.launch().get();
        main.playSound(1);
        assertFalse(shadowOf(main.soundpool).wasResourcePlayed(R.raw.swap_3));
    }

    @Test
    public void interstitialShowsPausesMusicAndReloads() throws Exception {
        MainActivity main = AppSupport.launch().get();
        // Launching loads exactly one interstitial.
        assertEquals(1, logged("AD_LOADED"));
        main.showInterstitial();
        // After 100 ms the ad is showing and the music has stopped. After 6000 ms more the fake ad
        // has closed and the music is back on.
        AppSupport.idle(100);
        assertEquals(1, logged("AD_SHOWED"));
        assertFalse(MyApp.getIsMusicPlaying());
        AppSupport.idle(6000);
        assertEquals(1, logged("AD_DISMISSED"));
        assertTrue(MyApp.getIsMusicPlaying());
        // A second showInterstitial succeeds, which shows that another ad was ready after the
        // first one closed.
        main.showInterstitial();
        AppSupport.idle(100);
        assertEquals(2, logged("AD_SHOWED"));
    }

    @Test
    public void paidUserGetsNoAds() throws Exception {
        // A stored IAP_USER of "1" stops ads from loading at all, so nothing can be shown even
        // after six seconds.
        AppSupport.prefs().edit().putString("IAP_USER", "1").commit();
        MainActivity main = AppSupport.launch().get();
        main.showInterstitial();
        AppSupport.idle(6000);
        assertEquals(0, logged("AD_LOADED"));
        assertEquals(0, logged("AD_SHOWED"));
    }

    /**
     * The rate prompt does not come up on every game start, so this retries up to 60 times. Each
     * try idles six seconds so that any interstitial shown instead has closed. It returns the
     * first showing dialog titled "Rate Planet Formula", or null if none appeared in 60 tries.
     */
    private static AlertDialog ratePrompt(MainActivity main) {
        for (int i = 0; i < 60; i++) {
            main.showAdvertisment_GameStart();
            AppSupport.idle(6000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && "Rate Planet Formula".equals(shadowOf(dialog).getTitle().toString())) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void ratePromptCountsNoAcrossStartsAndYesOpensTheMarket() throws Exception {
        AppSupport.prefs().edit().putString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, "2").commit();
        MainActivity main = AppSupport.launch().get();
        main.mLevelIndex = 3;
        // Each No raises the stored count by one: "2" becomes "3", then "4". The count is stored
        // as a string.
        ratePrompt(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppSupport.idle(0);
        assertEquals("3", AppSupport.prefs().getString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, null));
        ratePrompt(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppSupport.idle(0);
        assertEquals("4", AppSupport.prefs().getString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, null));

        // With the count at "4", all 60 tries pass without a prompt and log more than 50 new ads,
        // so those game starts showed an interstitial instead.
        int shown = logged("AD_SHOWED");
        assertNull(ratePrompt(main));
        assertTrue(logged("AD_SHOWED") > shown + 50);

        // Resetting the count to "0" brings the prompt back. Yes stores "99" and opens the store
        // page for this application id.
        AppSupport.prefs().edit().putString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, "0").commit();
        ratePrompt(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSupport.idle(0);
        assertEquals("99", AppSupport.prefs().getString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, null));
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID), market.getData());

        // Neutral also stores "99", the same as Yes.
        AppSupport.prefs().edit().putString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, "0").commit();
        ratePrompt(main).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppSupport.idle(0);
        assertEquals("99", AppSupport.prefs().getString(ConstantsMatch3.PREFS_RATE_PROMPT_COUNT, null));
    }

    @Test
    public void wheelSpinAddsItsPointsToXpThatWinningKeeps() throws Exception {
        // The last update is set 30 hours back so the launch offers the wheel, and XP starts at
        // 100 so the wheel's points can be read as the difference.
        long thirtyHoursAgo = System.currentTimeMillis() - 30L * 60 * 60 * 1000;
        AppSupport.prefs().edit().putInt(ConstantsMatch3.PREFS_XP, 100)
                .putLong(ConstantsMatch3.LAST_UPDATE_TIME_LONG_KEY, thirtyHoursAgo).commit();
        ActivityController<MainActivity> game = AppSupport.launch();
        MainActivity main = game.get();
        final List<View> added = new ArrayList<>();
        int points = 0;
        // Spins up to 30 times until some points are won. Each retry pauses and resumes the
        // activity, then idles 1.5 s, so the wheel is put up again.
        for (int spin = 0; spin < 30 && points == 0; spin++) {
            if (spin > 0) {
                game.pause().resume();
                AppSupport.idle(1500);
            }
            ViewGroup playView = main.findViewById(R.id.playView);
            assertEquals(2, playView.getChildCount()); // the wheel and the hand
            playView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                public void onChildViewAdded(View parent, View child) {
                    added.add(child);
                }

                public void onChildViewRemoved(View parent, View child) {
                }
            });
            shadowOf(main.soundpool).clearPlayed();
            ((ViewGroup) playView.getChildAt(0)).getChildAt(0).performClick();
            AppSupport.idle(100);
            assertTrue(shadowOf(main.soundpool).wasResourcePlayed(R.raw.wheel));
            assertFalse(shadowOf(main.soundpool).wasResourcePlayed(R.raw.earnpoints1));
            AppSupport.idle(4000);
            points = AppSupport.prefs().getInt(ConstantsMatch3.PREFS_XP, 0) - 100;
        }
        // A winning spin gives a multiple of ten from 10 to 60. The activity's XP matches the
        // stored XP plus the 100 it started from.
        assertTrue(points >= 10 && points <= 60 && points % 10 == 0);
        assertEquals(100 + points, main.currentXp);
        assertTrue(shadowOf(main.soundpool).wasResourcePlayed(R.raw.earnpoints1));
        assertEquals(3, added.size()); // "+N" flies out

        // Puts the time back again and resumes to get a fresh wheel. This one is spun with
        // DPAD_CENTER; dispatchKeyEvent returning true means the wheel handled the key.
        AppSupport.prefs().edit().putLong(ConstantsMatch3.LAST_UPDATE_TIME_LONG_KEY, thirtyHoursAgo).commit();
        game.pause().resume();
        AppSupport.idle(1500);
        shadowOf(main.soundpool).clearPlayed();
        View wheel = ((ViewGroup) ((ViewGroup) main.findViewById(R.id.playView)).getChildAt(0)).getChildAt(0);
        assertTrue(wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        AppSupport.idle(100);
        assertTrue(shadowOf(main.soundpool).wasResourcePlayed(R.raw.wheel));
        AppSupport.idle(4000);
        int xpBeforeWin = main.currentXp;

        // Saves level 0 as target 1 with 20 moves, in the form
        // target:ices:coins:spawnedCoins:moves:score followed by '#'. With that target, the single
        // hinted move wins, so the level index becomes 1 and the XP rises above what the wheel
        // left.
        AppSupport.prefs().edit().putString(ConstantsMatch3.STORE_KEY + 0, "1:0:0:0:20:0###").commit();
        main.initLevel();
        AppSupport.playHint(main.gameVw);
        assertEquals(1, main.mLevelIndex);
        assertTrue(main.currentXp > xpBeforeWin);
        assertEquals(main.currentXp, AppSupport.prefs().getInt(ConstantsMatch3.PREFS_XP, 0));
    }

    @Test
    public void reminderNotificationInvitesToTheNextLevel() {
        Application app = RuntimeEnvironment.getApplication();
        // Highest unlocked index 6 makes the text ask for level 7, one past the stored index. The
        // notification has id 1, a tap opens LoadActivity, and the channel's sound is the
        // generic_success resource.
        AppSupport.prefs().edit().putInt(ConstantsMatch3.PREFS_HIGHEST_LEVEL_UNLOCKED, 6).commit();
        new OnAlarmReceiver().onReceive(app, new Intent());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Planet Formula", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Let's play level 7!", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoadActivity.class.getName(), tap.getComponent().getClassName());
        NotificationChannel channel = manager.getNotificationChannel("plntfrml_channel_72");
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.generic_success), channel.getSound());
    }

    @Test
    public void reminderIsSilentWhenSoundsAreOff() {
        Application app = RuntimeEnvironment.getApplication();
        // With sounds off, neither the notification nor its channel carries a sound.
        AppSupport.prefs().edit().putString("CONF_SOUNDS", "OFF").commit();
        new OnAlarmReceiver().onReceive(app, new Intent());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1).sound);
        assertNull(manager.getNotificationChannel("plntfrml_channel_72").getSound());
    }

    @Test
    public void mediaProviderServesCachedImagesReadOnlyAndNothingElse() throws Exception {
        AppSupport.installProviders();
        Application app = RuntimeEnvironment.getApplication();
        // Writes a three-byte file into the cache directory for the provider to serve under img/.
        Files.write(new File(app.getCacheDir(), "shot.png").toPath(), "png".getBytes(StandardCharsets.UTF_8));
        String base = "content://" + MediaContentProvider.AUTHORITY + "/";
        // The file is asked for with mode "rw", yet the write below throws IOException, so the
        // descriptor can only be read whatever mode is requested.
        ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(Uri.parse(base + "img/shot.png"), "rw");
        byte[] read = new byte[3];
        assertEquals(3, new FileInputStream(file.getFileDescriptor()).read(read));
        assertEquals("png", new String(read, StandardCharsets.UTF_8));
        try {
            new FileOutputStream(file.getFileDescriptor()).write(1);
            throw new AssertionError("written");
        } catch (IOException expected) {
        }
        // A parent step, a prefix other than img, and a percent-encoded parent step all throw
        // IllegalArgumentException.
        String[] rejected = {"img/../shot.png", "other/shot.png", "img/%2E%2E%2Fshared_prefs%2FPLANETFRML_PREFS.xml"};
        for (String path : rejected) {
            try {
                app.getContentResolver().openFileDescriptor(Uri.parse(base + path), "r");
                throw new AssertionError(path);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A path in a subfolder below img throws FileNotFoundException instead, so only files
        // directly under img are served.
        try {
            app.getContentResolver().openFileDescriptor(Uri.parse(base + "img/deeper/shot.png"), "r");
            throw new AssertionError("deeper");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void playGamesSignsInSubmitsAndShowsTheLeaderboard() throws Exception {
        MainActivity main = AppSupport.launch().get();
        // With no account, the first request starts the sign-in activity. Cancelling it leaves no
        // signed-in account.
        main.showLeaderboard();
        AppSupport.idle(100);
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        AppSupport.idle(100);
        assertNull(GoogleSignIn.getLastSignedInAccount(main));

        main.showLeaderboard();
        AppSupport.idle(100);
        signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        // A successful result carrying the account name "Ann" leads to the greeting toast.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "Ann"));
        AppSupport.idle(100);
        assertEquals("Hello, Ann!", ShadowToast.getTextOfLatestToast());

        main = Robolectric.buildActivity(MainActivity.class).setup().get(); // the account is kept
        AppSupport.idle(1500);
        main.showLeaderboard(); // silent sign-in, no greeting
        AppSupport.idle(100);
        // Drains every intent started so far and checks none of them is a sign-in. Together with
        // the toast count staying at 1, this shows a kept account signs in silently and without
        // greeting.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        }
        assertEquals(1, ShadowToast.shownToastCount());
        // Advancing from level index 1 makes 2 the best score the leaderboard shows. Two level_won
        // submissions produce a second EventsClient log line reading "level_won = 2", so the
        // submitted counts add up.
        main.mLevelIndex = 1;
        main.advanceLevel();
        main.submitEvent("level_won");
        main.submitEvent("level_won");
        main.showLeaderboard();
        AppSupport.idle(100);
        Intent board = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, board.getAction());
        assertEquals(2, board.getLongExtra(LeaderboardsClient.EXTRA_BEST_SCORE, 0));
        assertEquals("level_won = 2", ShadowLog.getLogsForTag("EventsClient").get(1).msg);
    }

    @Test
    public void televisionIsToldByUiModeOrFeature() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(MyApp.isTV());
        // Each feature is switched off before the next check, so the Fire TV feature, the Google
        // TV feature and the television UI mode are each shown to be enough on their own.
        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertTrue(MyApp.isTV());
        shadowOf(app.getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", false);
        shadowOf(app.getPackageManager()).setSystemFeature("com.google.android.tv", true);
        assertTrue(MyApp.isTV());
        shadowOf(app.getPackageManager()).setSystemFeature("com.google.android.tv", false);
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(MyApp.isTV());
    }
}
