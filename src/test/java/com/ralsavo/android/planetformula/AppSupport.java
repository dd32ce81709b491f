package com.ralsavo.android.planetformula;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts and plays the app under Robolectric as Android and a player would. */
final class AppSupport {
    private AppSupport() {
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(ConstantsMatch3.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Installs the manifest's providers, which Robolectric leaves out, and describes every sound
     * to the fake media player. ProcessLifecycleOwner, the music flag and the signed-in account
     * outlive a test, so they are set back first.
     */
    static void installProviders() throws Exception {
        set(AppInitializer.class, null, "sInstance", null);
        Object owner = ProcessLifecycleOwner.get();
        set(ProcessLifecycleOwner.class, owner, "startedCounter", 0);
        set(ProcessLifecycleOwner.class, owner, "resumedCounter", 0);
        set(ProcessLifecycleOwner.class, owner, "pauseSent", true);
        set(ProcessLifecycleOwner.class, owner, "stopSent", true);
        MyApp.setIsMusicPlaying(false);
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(InitializationProvider.class,
                BuildConfig.APPLICATION_ID + ".androidx-startup");
        Robolectric.setupContentProvider(MediaContentProvider.class, MediaContentProvider.AUTHORITY);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The Intent that the activity starts, waiting for a background thread to start it. */
    static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle(0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }

    /** Starts the launcher, follows it to MainActivity and runs until the level shows. */
    static ActivityController<MainActivity> launch() throws Exception {
        installProviders();
        ActivityController<LoadActivity> load = Robolectric.buildActivity(LoadActivity.class).setup();
        Intent next = awaitStartedActivity(load.get());
        load.pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        load.stop().destroy();
        idle(1500);
        return main;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Draws the given number of frames, as the redraw loop does every 25 ms. */
    static void frames(GameView view, int count) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            view.draw(new Canvas(screen));
        }
    }

    /** Draws frames until the board is still and waits for the player. */
    static void until(GameView view, int state) {
        for (int i = 0; i < 100 && view.state != state; i++) {
            frames(view, 1);
        }
    }

    static void settle(GameView view) {
        for (int i = 0; i < 5000 && (i == 0 || view.state != GameView.IDLE); i++) {
            frames(view, 1);
        }
    }

    static void touch(GameView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(GameView view, Egg egg) {
        touch(view, MotionEvent.ACTION_DOWN, egg.x + egg.realWidth / 2f, egg.y + egg.realWidth / 2f);
        touch(view, MotionEvent.ACTION_UP, egg.x + egg.realWidth / 2f, egg.y + egg.realWidth / 2f);
    }

    /** Swaps the eggs at two cells by tapping one, then the other, and lets the board settle. */
    static void swap(GameView view, int c1, int r1, int c2, int r2) {
        Egg first = view.Eggs[c1][r1];
        tap(view, first);
        tap(view, view.Eggs[c2][r2]);
        settle(view);
    }

    /** Waits for the hint, then makes the move it shows. */
    static void playHint(GameView view) {
        Egg[] hint = new Egg[2];
        for (int i = 0; i < ConstantsMatch3.MAX_KARMA_SHOW_HAND + 1 && hint[1] == null; i++) {
            frames(view, 1);
            int n = 0;
            for (Egg[] column : view.Eggs) {
                for (Egg egg : column) {
                    if (egg.isAllowedToHintAnimate && n < 2) hint[n++] = egg;
                }
            }
        }
        swap(view, hint[0].column, hint[0].row, hint[1].column, hint[1].row);
    }

    /**
     * Builds a board from nine rows: '.' a colour of a pattern that holds no line and no move,
     * '0' a hole, '1' to '6' a colour, 'W' a wall, 'C' a coin and 'M' a magic egg.
     */
    static GameView craft(MainActivity main, String... rows) {
        main.mNumOfColors = 6;
        main.mMode = 1;
        main.mTarget = 100000;
        main.mMoves = 20;
        main.mNumOfCoins = 0;
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                char ch = rows[r].charAt(c);
                main.TileArray[r][c] = ch == '0' ? 0 : 1;
                main.WallArray[c][r] = ch == 'W' ? 1 : 0;
                main.CoinArray[c][r] = ch == 'C' ? 1 : 0;
            }
        }
        GameView view = main.gameVw;
        view.startGame(0, 0, 0, 0);
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                char ch = rows[r].charAt(c);
                if (ch == '.') view.Eggs[c][r].eggType = (c + 2 * r) % 4 + 1;
                if (ch >= '1' && ch <= '6') view.Eggs[c][r].eggType = ch - '0';
                if (ch == 'M') view.Eggs[c][r].eggType = GameView.MAGIC;
            }
        }
        return view;
    }
}
