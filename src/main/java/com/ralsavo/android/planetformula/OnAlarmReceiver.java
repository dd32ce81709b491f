/*
 * Handles an alarm broadcast by posting one notification whose text is the letsplay string
 * formatted with the stored highest-unlocked level plus one. The CONF_SOUNDS preference decides
 * whether the notification plays a sound. Tapping it opens LoadActivity in a new task. On Android
 * 8.0 and later a high-importance channel is created before posting. Exceptions in either method
 * are logged rather than thrown.
 */
package com.ralsavo.android.planetformula;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class OnAlarmReceiver extends BroadcastReceiver {
    /**
     * Because the ID is fixed, each alarm replaces any earlier notification still showing instead
     * of adding another.
     */
    private final int NOTIFICATION_ID = 1;
    /**
     * After a channel exists, creating it again with this ID updates only its name and
     * description, so the sound chosen when it was first created stays in effect.
     */
    private final String CHANNEL_ID = "plntfrml_channel_72";
    private final String CHANNEL_NAME = "Planet Formula notification";
    private Context appCtxt;
    private NotificationManager mNotificationMngr;
    private final String PREFS_NAME = "PLANETFRML_PREFS";
    private final String CONF_SOUNDS_KEY = "CONF_SOUNDS";
    private final String CURRENT_LEVEL_INDEX_KEY = "HighestLevelUnlocked";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            appCtxt = context;

            showNotification();

        } catch (Exception e) {
            Log.e("OnAlarmReceiver", "Exception in onReceive", e);
        }
    }

    private void showNotification() {
        try {
            Resources res = appCtxt.getResources();

            SharedPreferences prefs = appCtxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String setting = prefs.getString(CONF_SOUNDS_KEY, "ON");
            boolean userWantsSounds = !setting.equals("OFF");
            // The stored value is shown plus one, so 0, which is also the default when the key is
            // missing, becomes 1.
            int level_current = prefs.getInt(CURRENT_LEVEL_INDEX_KEY, 0);
            String notificationText = String.format(res.getString(R.string.letsplay), level_current +1);

            mNotificationMngr = (NotificationManager) appCtxt.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent onTapIntent = new Intent(appCtxt, LoadActivity.class);
            onTapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            int flags = 0;
            // FLAG_IMMUTABLE exists from API 23, and from Android 12 a PendingIntent must declare
            // its mutability; older versions pass no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent contentIntent = PendingIntent.getActivity(appCtxt, 0, onTapIntent, flags);

            int lightColor = 0xffffff00;
            // A resource URI that refers to the raw sound by its resource ID, so the notification
            // system can play it directly from the package.
            Uri alarmSound = Uri.parse("android.resource://" + appCtxt.getPackageName() + "/" + R.raw.generic_success);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(lightColor);
                notificationChannel.setDescription(notificationText);
                if (userWantsSounds) {
                    notificationChannel.setSound(alarmSound,
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build());
                    notificationChannel.setShowBadge(true);
                } else {
                    // Passing null for both arguments gives the channel no sound at all.
                    notificationChannel.setSound(null, null);
                }
                mNotificationMngr.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appCtxt, CHANNEL_ID);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setSmallIcon(R.drawable.notification_icon);
            // On Android 8.0 and later the channel's settings override the builder's sound and
            // lights, so these two calls only take effect on older versions.
            if (userWantsSounds)
                notificationBuilder.setSound(alarmSound);
            // The light is on for 1000 ms and off for 1000 ms.
            notificationBuilder.setLights(lightColor, 1000, 1000);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setShowWhen(true);
            // Tapping the notification also removes it.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentTitle(res.getString(R.string.appName));
            notificationBuilder.setContentText(notificationText);
            Notification notification = notificationBuilder.build();

            mNotificationMngr.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.e("OnAlarmReceiver", "Exception in showNotification", e);
        }
    }
}
