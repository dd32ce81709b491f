/*
 * Robolectric tests play levels as a player would, through MainActivity and its GameView, using
 * AppSupport to launch, draw frames and make the hinted move. Progress is written to preferences
 * before launch: the highest unlocked level index, XP, and STORE_KEY plus a level index holding
 * target:ices:coins:spawnedCoins:moves:score followed by '#'. Saving a target of 1 lets a single
 * move win a level, and a very large target keeps a level running. The checks read the activity's
 * fields, the shown dialogs, the played sounds, the logs and the stored preferences.
 */
package com.ralsavo.android.planetformula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioPlaybackConfiguration;
import android.media.SoundPool;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** A game as a player runs it: the screen, moves, hints, levels won, left and finished. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Reads the title of the most recent alert dialog; it fails if no dialog has been shown.
     */
    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void gameScreenStartsFromSavedProgress() throws Exception {
        // Index 4 becomes the current level and is shown as "Level 5/125", one-based.
        AppSupport.prefs().edit().putInt(ConstantsMatch3.PREFS_HIGHEST_LEVEL_UNLOCKED, 4)
                .putInt(ConstantsMatch3.PREFS_XP, 250).commit();
        ActivityController<MainActivity> controller = AppSupport.launch();
        MainActivity main = controller.get();
        assertEquals(4, main.mLevelIndex);
        assertEquals(250, main.currentXp);
        assertEquals("Level 5/125", dialogTitle());
        assertEquals("Break all the ice\n\nReach a score of " + main.mTarget,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(main.soundpool);
        shadowOf(main.gameVw).clearWasInvalidated();
        // Idling 25 ms is enough for the redraw loop to invalidate the view.
        AppSupport.idle(25);
        assertTrue(shadowOf(main.gameVw).wasInvalidated());
        assertEquals("AD_LOADED METHOD=MainActivity:onAdLoaded", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);

        SoundPool sounds = main.soundpool;
        // While paused, nothing is redrawn for 1.5 s and the sound pool is released; its state is
        // read by reflection. Resuming restarts the redraw.
        controller.pause();
        shadowOf(main.gameVw).clearWasInvalidated();
        AppSupport.idle(1500);
        assertFalse(shadowOf(main.gameVw).wasInvalidated());
        assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, (int) ReflectionHelpers.getField(sounds, "mState"));
        controller.resume();
        AppSupport.idle(1500);
        assertTrue(shadowOf(main.gameVw).wasInvalidated());
    }

    @Test
    public void hintShowsAMoveThatThePlayerMakes() throws Exception {
        // A target of 999999 keeps the hinted move from ending level 0, and its 28 moves drop to
        // 27 after it.
        AppSupport.prefs().edit().putString(ConstantsMatch3.STORE_KEY + 0, "999999:0:0:0:28:0###").commit();
        MainActivity main = AppSupport.launch().get();
        GameView view = main.gameVw;
        ViewGroup playView = main.findViewById(R.id.playView);
        // One frame short of MAX_KARMA_SHOW_HAND, the hand is not yet in playView.
        AppSupport.frames(view, ConstantsMatch3.MAX_KARMA_SHOW_HAND - 1);
        assertEquals(0, playView.getChildCount());
        AppSupport.playHint(view);
        assertEquals(1, playView.getChildCount()); // the hand
        assertEquals(27, view.moves);
        // The move scores at least three times AWARD_CHAIN.
        assertTrue(view.score >= 3 * ConstantsMatch3.AWARD_CHAIN);
    }

    @Test
    public void wonLevelSavesProgressAndLoadsTheNext() throws Exception {
        // Level index 2 is saved as target 1 with 20 moves, so the hinted move wins it.
        AppSupport.prefs().edit().putInt(ConstantsMatch3.PREFS_HIGHEST_LEVEL_UNLOCKED, 2)
                .putString(ConstantsMatch3.STORE_KEY + 2, "1:0:0:0:20:0###").commit();
        MainActivity main = AppSupport.launch().get();
        // Dismisses the level's opening dialog before making the move.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppSupport.idle(0);
        AppSupport.playHint(main.gameVw);
        AppSupport.idle(100);
        assertTrue(shadowOf(main.soundpool).wasResourcePlayed(R.raw.level_won_1));
        // Winning moves to index 3 and stores it as highest unlocked, stores XP and the update
        // time, deletes level 2's saved board and schedules the reminder alarm.
        assertEquals(3, main.mLevelIndex);
        assertEquals(3, AppSupport.prefs().getInt(ConstantsMatch3.PREFS_HIGHEST_LEVEL_UNLOCKED, 0));
        assertTrue(main.currentXp > 0);
        assertEquals(main.currentXp, AppSupport.prefs().getInt(ConstantsMatch3.PREFS_XP, 0));
        long saved = AppSupport.prefs().getLong(ConstantsMatch3.LAST_UPDATE_TIME_LONG_KEY, 0);
        assertTrue(System.currentTimeMillis() - saved < 60000);
        assertFalse(AppSupport.prefs().contains(ConstantsMatch3.STORE_KEY + 2));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("level_up")));
        // The second shown dialog introduces the next level, whose full move count is already on
        // the board.
        assertEquals("Level 4/125", shadowOf(ShadowAlertDialog.getShownDialogs().get(1)).getTitle().toString());
        assertEquals(main.mMoves, main.gameVw.moves);
        // from index 3 on: an interstitial, or one time in three the rate prompt
        boolean adShown = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("AD_SHOWED"));
        assertTrue(adShown || dialogTitle().equals("Rate Planet Formula"));
    }

    @Test
    public void leftLevelResumesWhereItWas() throws Exception {
        for (int level : new int[]{99, 93}) { // ice and walls, walls and coins
            AppSupport.prefs().edit().putInt(ConstantsMatch3.PREFS_HIGHEST_LEVEL_UNLOCKED, level).commit();
            ActivityController<MainActivity> game = AppSupport.launch();
            GameView before = game.get().gameVw;
            AppSupport.playHint(before);
            // Destroying the activity stores the board's counters in that order, followed by the
            // cell data after '#'.
            game.pause().stop().destroy();
            assertTrue(AppSupport.prefs().getString(ConstantsMatch3.STORE_KEY + level, "")
                    .startsWith(before.target + ":" + before.collectedIces + ":" + before.collectedCoins + ":"
                            + before.spawnedCoins + ":" + before.moves + ":" + before.score + "#"));

            // A fresh launch restores the counters, each cell's ice level and the cells holding a
            // wall or COIN + 1 exactly as they were.
            GameView after = AppSupport.launch().get().gameVw;
            assertEquals(before.moves, after.moves);
            assertEquals(before.score, after.score);
            assertEquals(before.collectedIces, after.collectedIces);
            assertEquals(before.collectedCoins, after.collectedCoins);
            int walls = 0, coins = 0;
            for (int c = 0; c < 9; c++) {
                for (int r = 0; r < 9; r++) {
                    assertEquals(before.Ices[c][r].iceLevel, after.Ices[c][r].iceLevel);
                    int type = before.Eggs[c][r].eggType;
                    if (type == GameView.WALL || type == GameView.COIN + 1) {
                        assertEquals(type, after.Eggs[c][r].eggType);
                        if (type == GameView.WALL) walls++; else coins++;
                    }
                }
            }
            // Level 99 only needs walls; level 93 must also have coins.
            assertTrue(walls > 0 && (level == 99 || coins > 0));
            // Clearing preferences keeps the first level's saved state from reaching the second
            // run.
            AppSupport.prefs().edit().clear().commit();
        }
    }

    @Test
    public void allLevelsDoneOpensTheMainScreen() throws Exception {
        // With 125 unlocked there is no level left, so the completion message shows instead of a
        // level.
        AppSupport.prefs().edit().putInt(ConstantsMatch3.PREFS_HIGHEST_LEVEL_UNLOCKED, 125).commit();
        MainActivity main = AppSupport.launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have completed all the levels!", shadowOf(dialog).getMessage().toString());
        // Confirming starts the ".Main" activity alias, whose target is MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSupport.idle(0);
        Intent next = shadowOf(main).getNextStartedActivity();
        ComponentName alias = next.getComponent();
        assertEquals(BuildConfig.APPLICATION_ID + ".Main", alias.getClassName());
        ActivityInfo info = main.getPackageManager().getActivityInfo(alias, 0);
        assertEquals(MainActivity.class.getName(), info.targetActivity);
    }

    @Test
    public void rankFollowsTheLevelReached() throws Exception {
        MainActivity main = AppSupport.launch().get();
        // The rank names come from the level number passed in: 1 gives Student, 2 Amateur, 4
        // Skilled and 125 Captain.
        assertEquals("Student", main.getCurrentRankByLevel(1));
        assertEquals("Amateur", main.getCurrentRankByLevel(2));
        assertEquals("Skilled", main.getCurrentRankByLevel(4));
        assertEquals("Captain", main.getCurrentRankByLevel(125));
    }
}
