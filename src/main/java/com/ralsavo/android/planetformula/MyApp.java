/*
 * An Application that keeps process-wide state in static fields: itself as a Context, the Firebase
 * Analytics handle, a lazily created ConstantsMatch3, and the theme music player. It observes
 * ProcessLifecycleOwner, so music starts when the app comes to the foreground and stops when it
 * goes to the background. Stopping queues the player and stops and releases it 50 ms later through
 * a Handler. initializeMobileAds starts the ads SDK and sets the test device list once the SDK
 * reports completion.
 */
package com.ralsavo.android.planetformula;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MyApp extends Application implements LifecycleObserver {
    private static final String TAG = "MyApp";
    private static MyApp instance;
    private static MediaPlayer mpMusic;
    /**
     * This flag gates both directions: start creates a player only while it is false, and stop
     * queues the current player only while it is true, so two starts in a row create just one
     * player.
     */
    private static boolean isMusicPlaying;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static ConstantsMatch3 constants;
    /**
     * Players waiting to be released, oldest at the head.
     */
    private static final LinkedList<MediaPlayer> stoppedPlayers = new LinkedList<>();
    /**
     * The runnable releases the players in the order that they were stopped, so a player started
     * again within the 50 ms keeps playing.
     */
    private static final Runnable releaseMediaPlayerRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each run takes one player, matching the single post made for each add, so
                    // the queue empties as the posted runs fire.
                    MediaPlayer player = stoppedPlayers.poll();
                    if (player != null) {
                        player.stop();
                        player.release();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in releaseMediaPlayerRunnable.run", e);
                }
            }
    };

    public MyApp() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static boolean getIsMusicPlaying() {
        return isMusicPlaying;
    }

    public static FirebaseAnalytics getAnalytics() {
        return mFirebaseAnalytics;
    }

    public static void setIsMusicPlaying(boolean flag) {
        isMusicPlaying = flag;
    }

    public static void loadConstants() {
        // The first call builds ConstantsMatch3, whose constructor also records it as its own
        // static instance, and later calls reuse that object.
        if (constants == null) {
            constants = new ConstantsMatch3();
        }
    }

    public static ConstantsMatch3 getConstants() {
        loadConstants();
        return constants;
    }

    public static boolean isTV() {
        // Reports a TV when the UI mode is television, or failing that when the package manager
        // lists either of two TV feature names.
        UiModeManager uiModeManager = (UiModeManager) instance.getSystemService(UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }

        PackageManager pm = instance.getPackageManager();
        return pm.hasSystemFeature("com.google.android.tv") || pm.hasSystemFeature("amazon.hardware.fire_tv");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Observing the process lifecycle means the ON_START and ON_STOP handlers below fire when
        // the app as a whole enters or leaves the foreground, not on each activity change.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        stopPlayingMusic();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        startPlayingMusic(instance);
    }

    public static boolean startPlayingMusic(Context context) {
        try {
            loadConstants();
            SharedPreferences prefs = getContext().getSharedPreferences(ConstantsMatch3.PREFS_NAME, MODE_PRIVATE);
            // Music is on unless the stored CONF_MUSIC value is exactly "OFF"; a missing key
            // counts as on.
            String setting = prefs.getString("CONF_MUSIC", "ON");
            if (setting.equals("OFF")) {
                return false;
            }
            if (!isMusicPlaying) {
                // MediaPlayer.create returns null when it fails; the exception that follows is
                // caught below, so the method returns false and isMusicPlaying stays false.
                mpMusic = MediaPlayer.create(context, R.raw.theme);
                mpMusic.setLooping(true);
                mpMusic.setVolume(0.2f, 0.2f);
                mpMusic.start();
                isMusicPlaying = true;
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean stopPlayingMusic() {
        if (isMusicPlaying) {
            // The player is neither stopped nor released here, because both happen 50 ms later, so
            // music can keep playing briefly after this returns true.
            releaseMediaPlayer();
            isMusicPlaying = false;
            return true;
        } else {
            return false;
        }
    }

    private static void releaseMediaPlayer() {
        stoppedPlayers.add(mpMusic);
        // new Handler() binds to the calling thread's Looper, so this call needs a thread that has
        // one, such as the main thread.
        new Handler().postDelayed(releaseMediaPlayerRunnable, 50);
    }

    /**
     * Returns true as soon as initialize has been called; the listener runs later, when the SDK
     * finishes.
     */
    public static boolean initializeMobileAds() {
        MobileAds.initialize(getContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Ad requests from these listed devices are treated as test requests.
                List deviceIds = Arrays.asList(
                        "C8455CF1D0DE12281140EB8B9E531E27",
                        "7BAE9404964B3BEC82E712FC279BC64A",
                        "B26B5BC1CDA7813882C020EB1C00D747");
                RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
                builder.setTestDeviceIds(deviceIds);
                MobileAds.setRequestConfiguration(builder.build());
            }
        });
        return true;
    }
}
