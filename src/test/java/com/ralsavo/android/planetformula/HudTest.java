/*
 * Drives the heads-up strip through the real view: strip() renders GameView into a Robolectric
 * canvas and returns every text drawn, in order, and press() taps a button by sending a down and
 * an up touch at that button's centre. Each test launches MainActivity through AppSupport, acts
 * through these helpers and then checks the side effects: stored preferences under
 * AppSupport.prefs(), sounds recorded by the sound pool's shadow, the MyApp music flag and the
 * Intents the activity starts. Stored preferences are shared state, so the first test seeds level
 * 0's saved progress before launching.
 */
package com.ralsavo.android.planetformula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.MotionEvent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.LeaderboardsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The strip above the board: the level's figures and the Sound, Music, Share and Scores buttons. */
@RunWith(RobolectricTestRunner.class)
public class HudTest {
    /**
     * Button positions from left to right; press() turns each into a quarter of the view's width,
     * so the order must match the drawn order Sound, Music, Share, Scores.
     */
    private static final int SOUND = 0, MUSIC = 1, SHARE = 2, SCORES = 3;

    /**
     * Targets the centre of the button's quarter: x = width × (2 × button + 1) / 8, so on an
     * 800-pixel view SCORES (3) gives 800 × 7 / 8 = 700; y is half a cell (the top-left egg's
     * realWidth) above that egg's y.
     */
    private static void press(GameView view, int button) {
        float cell = view.Eggs[0][0].realWidth;
        float x = view.getWidth() * (2 * button + 1) / 8f, y = view.Eggs[0][0].y - cell / 2;
        AppSupport.touch(view, MotionEvent.ACTION_DOWN, x, y);
        AppSupport.touch(view, MotionEvent.ACTION_UP, x, y);
        AppSupport.idle(100);
    }

    /**
     * Draws the whole view once into a canvas backed by a fresh ARGB_8888 bitmap of the view's
     * size, then reads back ShadowCanvas's text history; the list keeps draw order, which is why
     * tests can pick the figures line as index 1.
     */
    private static List<String> strip(GameView view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    /**
     * The tests use it after a press on the strip to check that the press did not also select an
     * egg on the board.
     */
    private static boolean anySelected(GameView view) {
        for (Egg[] column : view.Eggs) {
            for (Egg egg : column) {
                if (egg.isSelected) return true;
            }
        }
        return false;
    }

    @Test
    public void stripShowsTheLevelsFiguresAsTheyChange() throws Exception {
        // Seeds level 0's saved state (fields as RulesTest lists them: target 999999, 28 moves,
        // score 0) so the figures are known at launch and the single move below leaves the level
        // running.
        AppSupport.prefs().edit().putString(ConstantsMatch3.STORE_KEY + 0, "999999:0:0:0:28:0###").commit();
        MainActivity main = AppSupport.launch().get();
        GameView view = main.gameVw;
        // Exactly six texts in this order: the level line, the figures line, then the four button
        // labels left to right; any other drawn text fails the check.
        assertEquals(List.of("Level 1/125   Student   XP 0", "Score 0/" + main.mTarget + "   Moves 28",
                "Sound", "Music", "Share", "Scores"), strip(view));
        AppSupport.playHint(view);
        // One move takes Moves from 28 to 27; the score part is read back from the view rather
        // than fixed.
        assertEquals("Score " + view.score + "/" + main.mTarget + "   Moves 27", strip(view).get(1));

        // Setting mLevelIndex and calling initLevel switches levels in place; levels 1 and 3 must
        // end the figures line with their ice target and coin count respectively.
        main.mLevelIndex = 1;
        main.initLevel();
        assertTrue(strip(view).get(1).endsWith("   Ice " + main.mTargetIces));
        main.mLevelIndex = 3;
        main.initLevel();
        assertTrue(strip(view).get(1).endsWith("   Coins " + main.mNumOfCoins));
    }

    @Test
    public void soundButtonSilencesEffectsAndTheReminder() throws Exception {
        MainActivity main = AppSupport.launch().get();
        press(main.gameVw, SOUND);
        assertEquals("OFF", AppSupport.prefs().getString("CONF_SOUNDS", null));
        assertFalse(anySelected(main.gameVw));
        // Sound 20 is the one the last check shows playing R.raw.level_won_1, so its absence here
        // shows the OFF setting is honoured.
        main.playSound(20);
        assertFalse(shadowOf(main.soundpool).wasResourcePlayed(R.raw.level_won_1));
        // The reminder's receiver is called directly; the notification it posts under id 1 must
        // then carry no sound.
        new OnAlarmReceiver().onReceive(main.getApplicationContext(), new Intent());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1).sound);

        press(main.gameVw, SOUND);
        assertEquals("ON", AppSupport.prefs().getString("CONF_SOUNDS", null));
        main.playSound(20);
        assertTrue(shadowOf(main.soundpool).wasResourcePlayed(R.raw.level_won_1));
    }

    @Test
    public void musicButtonStopsTheThemeUntilPressedAgain() throws Exception {
        ActivityController<MainActivity> game = AppSupport.launch();
        assertTrue(MyApp.getIsMusicPlaying());
        press(game.get().gameVw, MUSIC);
        assertFalse(MyApp.getIsMusicPlaying());
        // The first activity goes through its full teardown, so the second launch must start with
        // the music still off.
        game.pause().stop().destroy();

        MainActivity main = AppSupport.launch().get();
        assertFalse(MyApp.getIsMusicPlaying());
        press(main.gameVw, MUSIC);
        assertEquals("ON", AppSupport.prefs().getString("CONF_MUSIC", null));
        assertTrue(MyApp.getIsMusicPlaying());
    }

    @Test
    public void shareButtonSendsTheBoardThatTheProviderServes() throws Exception {
        MainActivity main = AppSupport.launch().get();
        press(main.gameVw, SHARE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is served through the app's provider, and its last path segment names the file
        // written to the cache directory.
        assertTrue(image.toString().startsWith("content://" + MediaContentProvider.AUTHORITY + "/img/"));
        byte[] cached = Files.readAllBytes(new File(main.getCacheDir(), image.getLastPathSegment()).toPath());
        assertTrue(cached.length > 0);
        try (InputStream served = main.getContentResolver().openInputStream(image)) {
            // ISO-8859-1 maps each byte to one char, so comparing the two strings compares the
            // file and the served stream byte for byte.
            assertEquals(new String(cached, "ISO-8859-1"), new String(served.readAllBytes(), "ISO-8859-1"));
        }
    }

    @Test
    public void scoresButtonSignsInThenOpensTheLeaderboard() throws Exception {
        MainActivity main = AppSupport.launch().get();
        press(main.gameVw, SCORES);
        // With no account yet, the first press must start the sign-in screen for a result; the
        // result that names an account signs in, and the second press then opens the leaderboard.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "Ann"));
        AppSupport.idle(100);
        press(main.gameVw, SCORES);
        Intent board = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, board.getAction());
        assertEquals(main.getString(R.string.leaderboard_highest_level),
                board.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        assertFalse(anySelected(main.gameVw));
    }
}
