/*
 * Builds app notifications with a fixed title and icon, keeps one cached NotificationManager, and
 * registers a high-importance channel on Android 8.0 and later. On those versions a notification
 * posted to a channel id that was never created is not shown, so the id given to getNotification
 * has to be one registered through createNotificationChannel first.
 */
package com.valsavan.luciddream.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valsavan.luciddream.R;

public class NotificationUtils {

    /**
     * Filled by getNotificationManager from the first Context passed in, and reused for all later
     * calls.
     */
    static NotificationManager notificationManager;
    private static final String TITLE = "Lucid Dream";

    public static Notification getNotification (String text, Context context, NotificationCompat.Style style, String channelId) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder.setContentTitle(TITLE);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_eye);
        // Auto-cancel dismisses the notification when the user taps it.
        builder.setAutoCancel(true);
        builder.setChannelId(channelId);
        builder.setStyle(style);

        return builder.build();
    }

    public static NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public static NotificationChannel createNotificationChannel(NotificationManager notificationManager, String channelId, String channelName) {
        NotificationChannel notificationChannel = null;
        // Channels exist only from API 26, so on older devices nothing is registered and null is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return notificationChannel;
    }
}
