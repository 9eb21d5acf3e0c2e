/*
 * Posts a status-bar notification that opens MapActivity when tapped, using either a sound the
 * caller supplies or the system default notification sound. Every call increments a shared static
 * counter and uses it as the notification id. Because the id changes on each call, a new
 * notification appears next to earlier ones instead of replacing them. Both overloads are
 * synchronized on the class, so the counter update and the notify call run one caller at a time.
 */
package com.brivavel.shiftdriver.ui.notif;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.ui.MapActivity;

public class NotifierHelper {

    /**
     * The next notification id; it is incremented before use, so the first notification gets id 1.
     */
    private static volatile int NOTIFY_COUNTER = 0;

    public static synchronized void sendNotification(Context ctx, String title, String message) {
        // A null sound falls through to the system default in the four-argument overload.
        sendNotification(ctx, title, message, null);
    }

    public static synchronized void sendNotification(Context ctx, String title, String message, Uri uriSound) {

        Intent notificationIntent = new Intent(ctx, MapActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        stackBuilder.addNextIntent(notificationIntent);

        // Every call uses request code 0 with FLAG_UPDATE_CURRENT, so all notifications share one
        // PendingIntent that is refreshed each time.
        PendingIntent notificationPendingIntent =
                stackBuilder.getPendingIntent(0, // requestCode
                        PendingIntent.FLAG_UPDATE_CURRENT // flags
                );


        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

        builder.setSmallIcon(R.mipmap.icn_notification)
                .setContentTitle(title)
                .setColor(ctx.getResources().getColor(R.color.notification_icon_bg))
                .setContentText(message)
                .setContentIntent(notificationPendingIntent);

        //custom sound
        if (uriSound != null) {
            builder.setSound(uriSound);
        } else {
            // Without a custom URI the notification still plays the user's default notification
            // sound.
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        synchronized (NotifierHelper.class) {
            // Ids run 1, 2, 3 and so on.
            NOTIFY_COUNTER++;
        }
        mNotificationManager.notify(NOTIFY_COUNTER, builder.build());

    }

}
