/*
 * Handles incoming GCM messages in two ways. A message carrying a non-empty payload string is
 * parsed into a Payload and may become a high-priority notification. That notification opens
 * either the map screen or the booking details of a ride fetched through DriverAPI. Heartbeat
 * messages without a payload come either from the default sender with the heartbeat action or from
 * the heartbeat topic. They are checked against the signed-in driver's stored email or, failing
 * that, the stored driver id, and a match posts PubNubCrumbServiceHeartbeatEvent on the default
 * EventBus. Restart and lum topic messages are accepted and ignored.
 */
package com.brivavel.shiftdriver.svc.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.PubNubCrumbServiceHeartbeatEvent;
import com.brivavel.shiftdriver.model.aa.FleetEntity;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.model.pubnub.driver.json.Payload;
import com.brivavel.shiftdriver.model.pubnub.driver.json.PayloadFactory;
import com.brivavel.shiftdriver.model.ride.RideHelper;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.booking.BookingDetailsActivity;
import com.brivavel.shiftdriver.ui.util.Foreground;
import com.google.android.gms.gcm.GcmListenerService;

import de.greenrobot.event.EventBus;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String alert = data.getString("alert");
        String sound = data.getString("sound");
        Log.d(TAG, "alert: " + alert);
        Log.d(TAG, "sound: " + sound);

        String payloadstr = data.getString("payload");
        // The payload branch comes first: any message with a payload is treated as a ride
        // notification whatever its sender, and no heartbeat check is made for it.
        if (!TextUtils.isEmpty(payloadstr)) {
            Payload payload = PayloadFactory.create(payloadstr);
            sendNotificationPayload(alert, payload);
        } else if (from.startsWith(getString(R.string.gcm_defaultSenderId))) {
            // Messages from the configured default sender act only on the heartbeat action;
            // String.valueOf turns a missing action into "null", so equals cannot throw.
            String action = String.valueOf(data.getString("action"));
            if (action.equals("pubnubcrumbservice-heartbeat")) {
                String emailPayload = data.getString("email");
                // An email in the message takes priority over a driver id. The stored email
                // defaults to an empty string, so when no email is stored a non-empty payload
                // email never matches.
                if (!TextUtils.isEmpty(emailPayload)) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    String email = settings.getString("auth_origin_email", "");
                    if (email.equals(emailPayload)) {
                        EventBus.getDefault().post(new PubNubCrumbServiceHeartbeatEvent());
                    }
                } else {
                    String driverIdPayload = data.getString("driverId");
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    // The ids are compared as text: a stored id of 42 becomes "42" and must equal
                    // the driverId extra exactly. With no stored id the default 0 is compared as
                    // "0", and a missing extra is null, which never matches.
                    Long driverId = settings.getLong("auth_record_driver_id", 0L);
                    if (driverId.toString().equals(driverIdPayload)) {
                        EventBus.getDefault().post(new PubNubCrumbServiceHeartbeatEvent());
                    }
                }
            }
        } else if (from.startsWith("/topics/pubnubcrumbservice-heartbeat")) {
            // Topic heartbeats skip the action check but match the driver exactly as the sender
            // branch above does.
            String emailPayload = data.getString("email");
            if (!TextUtils.isEmpty(emailPayload)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                String email = settings.getString("auth_origin_email", "");
                if (email.equals(emailPayload)) {
                    EventBus.getDefault().post(new PubNubCrumbServiceHeartbeatEvent());
                }
            } else {
                String driverIdPayload = data.getString("driverId");
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                Long driverId = settings.getLong("auth_record_driver_id", 0L);
                if (driverId.toString().equals(driverIdPayload)) {
                    EventBus.getDefault().post(new PubNubCrumbServiceHeartbeatEvent());
                }
            }
        } else if (from.startsWith("/topics/pubnubcrumbservice-restart")) {
            // nothing to do
        } else if (from.startsWith("/topics/lum")) {
            // nothing to do
        }
    }

    /**
     * Decides whether and how to notify for a ride payload, and does nothing for a null payload.
     * It fires whenever the app is in the background. In the foreground it fires only for a
     * scheduled dispatch, or for a cancellation whose ride could be fetched.
     */
    private void sendNotificationPayload(String message, Payload payload) {
        if (payload != null) {
            boolean fireNotification = false;
            if (Foreground.get().isBackground()) {
                fireNotification = true;
            }

            payload.getBookingId();
            payload.getRideId();

            // This is the default target, the map screen. It is used whenever the branches below
            // do not replace it: a background notification for an unhandled status, or a ride that
            // could not be fetched.
            Intent intent = new Intent(this, MapActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            // The message is wrapped in line breaks for the expanded view, so Ride 12 assigned
            // becomes a newline, Ride 12 assigned, then another newline.
            String bigText = String.format("\n%s\n", message);
            String context_text = "";
            String summaryText = "";

            // String.valueOf turns a missing status into the text "null", so the switch never
            // throws. Statuses other than the two below keep the default intent and empty texts.
            String rideStatus = String.valueOf(payload.getRideStatus());
            switch (rideStatus) {
                case "dispatched":
                    String rideKind = String.valueOf(payload.getRideKind());
                    // Only scheduled dispatches notify in the foreground. Other kinds, or none,
                    // leave everything unchanged.
                    switch (rideKind) {
                        case "scheduled":
                            Ride ride = null;
                            // A failed fetch of any kind is retried once. If the retry throws too,
                            // ride stays null and the notification keeps the map intent.
                            try {
                                ride = DriverAPI.ride(this, payload.getRideId());
                            } catch (Throwable throwable) {
                                try {
                                    ride = DriverAPI.ride(this, payload.getRideId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (ride != null) {
                                Intent intentBookingDetailsActivity = new Intent(this, BookingDetailsActivity.class);
                                intentBookingDetailsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intentBookingDetailsActivity.putExtra("ride", ride);

                                TaskStackBuilder tsb = TaskStackBuilder.create(this);
                                tsb.addParentStack(BookingDetailsActivity.class);
                                tsb.addNextIntent(intentBookingDetailsActivity);
                                // FLAG_UPDATE_CURRENT with request code 0 refreshes the extras of
                                // an existing matching PendingIntent, so a tap opens the latest
                                // ride. The parent stack gives the details screen a back path.
                                pendingIntent = tsb.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                                // The summary becomes the fleet name only when FleetEntityDao
                                // returns an entity for the ride's fleet id; otherwise it stays
                                // empty.
                                FleetEntity fleetEntity = FleetEntityDao.getByFleetId(RideHelper.fleetId(ride));
                                if (fleetEntity != null) {
                                    summaryText = fleetEntity.fleetName;
                                }
                            }

                            // Set even when the ride fetch failed, so a scheduled dispatch always
                            // notifies, falling back to the map intent with the raw message as
                            // content text.
                            fireNotification = true;
                            context_text = message;
                            break;
                    }
                    break;
                case "cancelled":
                    // The cancelled text is set before the fetch, so a background notification
                    // still shows it when the ride cannot be loaded.
                    context_text = getString(R.string.gcm_context_text_cancelled);
                    summaryText = "";

                    Ride ride = null;
                    try {
                        ride = DriverAPI.ride(this, payload.getRideId());
                    } catch (Throwable e) {
                        try {
                            ride = DriverAPI.ride(this, payload.getRideId());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    if (ride != null) {
                        context_text = getString(R.string.gcm_context_text_cancelled);

                        Intent intentBookingDetailsActivity = new Intent(this, BookingDetailsActivity.class);
                        intentBookingDetailsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentBookingDetailsActivity.putExtra("ride", ride);

                        TaskStackBuilder tsb = TaskStackBuilder.create(this);
                        tsb.addParentStack(BookingDetailsActivity.class);
                        tsb.addNextIntent(intentBookingDetailsActivity);
                        pendingIntent = tsb.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                        // In the foreground a cancellation notifies only when its ride was
                        // fetched; in the background fireNotification is already true.
                        fireNotification = true;
                    }

                    break;
            }

            if (fireNotification) {
                sendNotificationBigTextStyle(pendingIntent, context_text, bigText, summaryText);
            }
        }
    }

    /**
     * Builds one expanded-text notification with the app name as title, the default notification
     * sound, high priority and auto-cancel on tap.
     */
    private void sendNotificationBigTextStyle(PendingIntent pendingIntent,
                                              String contentText,
                                              String bigText,
                                              String summaryText) {
        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        notiStyle.setBigContentTitle(getString(R.string.app_name));
        notiStyle.bigText(bigText);
        // The summary is applied only when non-empty, for example the fleet name from a scheduled
        // dispatch.
        if (!TextUtils.isEmpty(summaryText)) {
            notiStyle.setSummaryText(summaryText);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icn_notification)
                .setContentTitle(getString(R.string.app_name))
                .setColor(getResources().getColor(R.color.notification_icon_bg))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(notiStyle);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     *
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icn_app)
                .setContentTitle("PubNubGoogleSampleGCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Shares id 0 with the big-text notification, so each one replaces the other.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
