/*
 * Registers a device push token with PubNub push for the driver's channel, using its own subscribe
 * key. Each start intent carries the token as the "gcmToken" extra, and onHandleIntent passes it
 * to initPubNub, which builds the client only once. The service stops itself when the intent is
 * null, the token is empty or no driver id is stored; a missing id is also reported to
 * Crashlytics. Otherwise it holds a partial wake lock, subscribes with a callback that does
 * nothing and enables push on the channel, and onDestroy releases the lock and shuts the client
 * down.
 */
package com.brivavel.shiftdriver.svc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.crashlytics.android.Crashlytics;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

public class PubNubPushNonStopIntentService extends NonStopIntentService {
    private final static String TAG = PubNubPushNonStopIntentService.class.getSimpleName();

    /**
     * Built once by initPubNub, and null again after onDestroy.
     */
    Pubnub pubnub;
    String driverChannel;

    PowerManager.WakeLock wl = null;
    private Handler mainHandler;

    public PubNubPushNonStopIntentService() {
        super("PubNubPushNonStopIntentService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY may bring the service back with a null intent, which onHandleIntent turns
        // into stopSelf.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if (mainHandler == null) {
                // Created on the thread that handles the intent; nothing in this class posts to
                // it.
                mainHandler = new Handler();
            }
            String gcmToken = intent.getStringExtra("gcmToken");
            initPubNub(gcmToken);
        }
        else {
            // With no intent there is no token, so the service stops.
            stopSelf();
        }
    }

    private void initPubNub(final String gcmToken) {

        // Once a client exists, later intents are ignored, even if they carry a different token.
        if (pubnub == null) {
            pubnub = new Pubnub("", getString(R.string.pubnub_push_subscribe_key), true);

            pubnub.setHeartbeatInterval(60);
            pubnub.setResumeOnReconnect(true);

            pubnub.setMaxRetries(500);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String email;
            email = preferences.getString("auth_origin_email", String.format("NO EMAIL%s", System.nanoTime()));

            pubnub.setUUID(email);

            pubnub.setSubscribeTimeout(600000); //10min

            SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(PubNubPushNonStopIntentService.this);
            // The default 0 means no driver is stored; in that case the service stops even if a
            // token is present.
            Long driverId = settings2.getLong("auth_record_driver_id", 0);
            driverChannel = driverId.toString();

            boolean pushService = true;
            if (TextUtils.isEmpty(gcmToken)) {
                pushService = false;
            }

            if (driverId == 0) {
                Log.e(TAG, "ERROR pubnub.subscribe driverId == 0L. Stopping Service (stopSelf)");

                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(App.INSTANCE);
                String originEmail = p.getString("auth_origin_email", "no email");
                String auth_origin_user_id = p.getString("auth_origin_user_id", "no user id");
                // The account fields are set before the exception is logged, so the report carries
                // them.
                Crashlytics.setUserIdentifier(auth_origin_user_id);
                Crashlytics.setUserEmail(originEmail);
                Crashlytics.setUserName(originEmail);
                Crashlytics.logException(new IllegalStateException("ERROR pubnub.subscribe driverId == 0L"));
                pushService = false;
            }

            if (pushService) {

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                if (wl != null) {
                    wl.acquire();
                    Log.i("PUBNUB", "Partial Wake Lock : " + wl.isHeld());
                }

                Log.i("PUBNUB", "PubNubNonStopIntentService created...");

                try {
                    Log.d(TAG, String.format("pubnub.subscribe driverChannel %s  driverChannel%s", driverChannel, driverId));
                    // The empty callback uses Callback's default methods, so messages on this
                    // channel are not handled here.
                    pubnub.subscribe(new String[]{driverChannel}, new com.pubnub.api.Callback() {});


                    // Ties push delivery on the driver channel to the token; the result is only
                    // logged.
                    pubnub.enablePushNotificationsOnChannel(driverChannel, gcmToken,
                        new com.pubnub.api.Callback() {
                            public void connectCallback(String channel, Object message) {
                                super.connectCallback(channel, message);
                            }

                            public void successCallback(String channel, Object response) {
                                Log.i(TAG, String.format("pubnub.enablePushNotificationsOnChannel successCallback"));
                            }

                            public void errorCallback(String channel, PubnubError error) {
                                Log.e(TAG, String.format("pubnub.enablePushNotificationsOnChannel successCallback %s", error.getErrorString()));
                            }
                        }
                    );
                } catch (Throwable t) {
                    // Any subscribe or registration failure is only logged; the service keeps
                    // running and the wake lock stays held.
                    Log.e(TAG, String.format("ERROR pubnub.subscribe driverChannel %s", driverChannel), t);
                }
            }
            else {
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (wl !=null) {
            wl.release();
            Log.i("PUBNUB", "Partial Wake Lock : " + wl.isHeld());
            wl = null;
        }

        if (pubnub != null) {
            pubnub.unsubscribe(driverChannel);
            // Unsubscribes first, then shuts the client down, then nulls it so a later initPubNub
            // can build a new one.
            pubnub.shutdown();
            pubnub = null;
        }
    }
}
