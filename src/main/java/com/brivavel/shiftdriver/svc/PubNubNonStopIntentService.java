/*
 * Keeps a foreground service subscribed to a PubNub channel named after the stored driver id, and
 * turns incoming messages into app actions. onStartCommand posts the ongoing notification and
 * starts a check every minute that stops the service once no task of this package is running.
 * onHandleIntent builds the client once through initPubNub and registers a local connectivity
 * receiver that resubscribes. The subscribe callback reads each message's payload kind:
 * affiliation messages fetch the buying fleet and tell the user whether an invitation was accepted
 * or rejected, and ride messages go to RideStateMachineManager. The client, wake lock, handler and
 * channel are shared fields that onDestroy releases.
 */
package com.brivavel.shiftdriver.svc;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.Constants;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.AffiliationEvent;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorDetailEntity;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorDetailEntityDao;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorEntity;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorEntityDao;
import com.brivavel.shiftdriver.model.aa.PubNubRideEntity;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.model.pubnub.affiliation.AffiliationPubNubFactory;
import com.brivavel.shiftdriver.model.pubnub.affiliation.json.Payload;
import com.brivavel.shiftdriver.model.pubnub.driver.DriverPubNubFactory;
import com.brivavel.shiftdriver.model.pubnub.driver.json.DriverPubNub;
import com.brivavel.shiftdriver.model.ride.RideStateMachineManager;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.notif.NotifierHelper;
import com.brivavel.shiftdriver.ui.util.Foreground;
import com.google.gson.Gson;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PubNubNonStopIntentService extends NonStopIntentService {
    private final static String TAG = PubNubNonStopIntentService.class.getSimpleName();

    /**
     * Null until initPubNub runs and again after onDestroy; initPubNub and the connectivity
     * receiver both treat null as "build a new client".
     */
    private Pubnub pubnub;
    private String passengerChannel;
    /**
     * Decimal text of the stored driver id; for example, id 42 gives channel "42", and no stored
     * id gives "0".
     */
    private String driverChannel;

    /**
     * Taken once each time a client is built, and released only in onDestroy.
     */
    private PowerManager.WakeLock wl = null;
    /**
     * Bound to the looper of the thread that first runs onHandleIntent; the affiliation branch
     * posts its toast through it.
     */
    private Handler mainHandler;

    public PubNubNonStopIntentService() {
        super("PubNubNonStopIntentService");
    }

    /**
     * A single thread runs the periodic app check, so two checks never overlap; onDestroy shuts it
     * down.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null once the check is scheduled, which keeps later start commands from scheduling it
     * again.
     */
    private ScheduledFuture<?> future;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Intent showTaskIntent = new Intent(getApplicationContext(), MapActivity.class);
        showTaskIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes each start reuse one PendingIntent and
        // refresh its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                showTaskIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(getApplicationContext())
            .setContentTitle(getString(R.string.app_name))
            .setContentText("")
            .setSmallIcon(R.mipmap.icn_notification)
            .setColor(getResources().getColor(R.color.notification_icon_bg))
            .setWhen(System.currentTimeMillis())
            .setContentIntent(contentIntent)
            .build();

        // A fixed id means a repeated start updates the same notification instead of adding a
        // second one.
        startForeground(Integer.MAX_VALUE, notification);

        try {
            // later start commands keep the one schedule
            if (future == null) {
                // An initial delay of 0 runs the check at once and then every 60 seconds; if a run
                // is slow, the next run is delayed rather than run in parallel.
                future = scheduledExecutorService.scheduleAtFixedRate(runnable, 0, 60, TimeUnit.SECONDS);
            }
        }
        catch (Throwable t) {
            // A scheduling failure is only printed, and the service still stays started.
            t.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed, and it may then
        // pass a null intent.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing here, so the client and receiver are set up only from a real
        // start intent.
        if (intent != null) {
            if (mainHandler == null) {
                mainHandler = new Handler();
            }

            // Once a client exists, this call does nothing, so repeated intents keep one
            // subscription.
            initPubNub();

            // unregistered first, so a later start intent does not register it twice
            LocalBroadcastManager.getInstance(this).unregisterReceiver(networkConnChangeReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(networkConnChangeReceiver,
                    new IntentFilter("BROADCAST_INTENT_FILTER_CONN_CHANGE"));
        }
    }

    /**
     * Builds, configures and subscribes the client only when none exists, then logs the resolved
     * PubNub host addresses to the local database.
     */
    private void initPubNub() {

        if (pubnub == null) {
            // The third argument turns SSL on; only the subscribe key comes from resources.
            pubnub = new Pubnub("", getString(R.string.pubnub_subscribe_key), true);

            // Presence heartbeat every 60 seconds; both of its callbacks only log.
            pubnub.setHeartbeat(60, new com.pubnub.api.Callback() {
                @Override
                public void successCallback(String channel, Object message) {
                    Log.d(TAG, "pubnub heartbeat received");
                }

                @Override
                public void errorCallback(String channel, PubnubError error) {
                    Log.e(TAG, "error receiving pubnub heartbeat");
                    String errorMessage = String.format("errorCallback PubnubError=%s", error.getErrorString());
                    Log.e(TAG, errorMessage);
                }
            });

            pubnub.setHeartbeatInterval(60);
                    pubnub.setResumeOnReconnect(true);

                    // Together with resume on reconnect, the client retries up to 500 times after
                    // a dropped connection before it gives up.
                    pubnub.setMaxRetries(500);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String email;
            // With no stored email, the UUID falls back to text ending in System.nanoTime(), so it
            // differs each time a client is built.
            email = preferences.getString("auth_origin_email", String.format("NO EMAIL%s", System.nanoTime()));

            pubnub.setUUID(email);

            pubnub.setSubscribeTimeout(600000); //10min

            SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(PubNubNonStopIntentService.this);
            // The default 0 applies when no driver is stored; nothing here stops the service in
            // that case, so it subscribes to channel "0".
            Long driverId = settings2.getLong("auth_record_driver_id", 0);
            driverChannel = driverId.toString();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off so the subscription
            // keeps receiving.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            if (wl != null) {
                wl.acquire();
                Log.i("PUBNUB", "Partial Wake Lock : " + wl.isHeld());
            }

            Log.i("PUBNUB", "PubNubNonStopIntentService created...");

            try {
                Log.d(TAG, String.format("pubnub.subscribe driverChannel %s", driverChannel));
                // Subscribing comes first, so a failure in the DNS lookup or the database writes
                // below is only logged and leaves the subscription in place.
                pubnub.subscribe(driverChannel, callback);

                // Log the addresses of pubsub.pubnub.com
                InetAddress[] ipAddressesBefore = InetAddress.getAllByName("pubsub.pubnub.com");
                StringBuilder addressBuffer = new StringBuilder();
                for (int i = 0; i < ipAddressesBefore.length; i++) {
                    InetAddress inetAddress = ipAddressesBefore[i];
                    addressBuffer.append(inetAddress.toString()).append("\n");
                }
                String log = addressBuffer.toString();

                LoggingInterceptorEntity loggingInterceptorEntity = new LoggingInterceptorEntity();
                loggingInterceptorEntity.timestamp = new Date();
                loggingInterceptorEntity.uri = "pubsub.pubnub.com";
                loggingInterceptorEntity.method = "InetAddress.getAllByName";
                loggingInterceptorEntity.statusCode = 0;

                // The parent row must be saved first because its returned id becomes the detail
                // row's parentId.
                Long id = LoggingInterceptorEntityDao.save(loggingInterceptorEntity);

                LoggingInterceptorDetailEntity loggingInterceptorDetailEntity = new LoggingInterceptorDetailEntity();
                loggingInterceptorDetailEntity.parentId = id;
                loggingInterceptorDetailEntity.timestamp = loggingInterceptorEntity.timestamp;
                loggingInterceptorDetailEntity.log = log;

                LoggingInterceptorDetailEntityDao.save(loggingInterceptorDetailEntity);
            } catch (Throwable t) {
                // Catches failures from the subscribe, the lookup and both saves alike, and only
                // logs them.
                Log.e(TAG, String.format("ERROR pubnub.subscribe driverChannel %s", driverChannel), t);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the receiver keeps a later connectivity broadcast from calling initPubNub on a
        // destroyed service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkConnChangeReceiver);

        if (wl !=null) {
            // Releases the lock taken in initPubNub; the field is then nulled so it is never
            // released twice.
            wl.release();
            Log.i("PUBNUB", "Partial Wake Lock : " + wl.isHeld());
            wl = null;
        }

        if (pubnub != null) {
            // Leaves the driver channel; nulling the client lets a later initPubNub build a new
            // one.
            pubnub.unsubscribe(driverChannel);
            pubnub = null;
            mainHandler = null;
        }

        // Ends the periodic check; a new service instance gets a fresh executor from the field
        // initializer.
        scheduledExecutorService.shutdown();
        stopForeground(true);
    }

    /**
     * Handles messages on the driver channel; the connect, disconnect and reconnect callbacks only
     * log.
     */
    private com.pubnub.api.Callback callback = new com.pubnub.api.Callback() {

        public void connectCallback(String channel, Object message) {
            Log.i(TAG, "SUBSCRIBE : CONNECT on channel:" + channel + " : " + message.getClass() + " : "
                    + message.toString());
        }

        public void disconnectCallback(String channel, Object message) {
            Log.i(TAG, "SUBSCRIBE : DISCONNECT on channel:" + channel + " : " + message.getClass() + " : "
                    + message.toString());
        }

        public void reconnectCallback(String channel, Object message) {
            Log.i(TAG, "SUBSCRIBE : RECONNECT on channel:" + channel + " : " + message.getClass() + " : "
                    + message.toString());
        }

        @Override
        public void successCallback(String channel, Object message, final String timeToken) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(PubNubNonStopIntentService.this);
            final String email = p.getString("auth_origin_email", "no email");

            String jsonstr = message.toString();

            Log.i(TAG, String.format("PubnubSuccessCallback message=%s", jsonstr));

            // In a raw Map, Gson reads JSON numbers as Double, so kind is read through
            // Number.intValue(); for example, a kind sent as 1 arrives as 1.0 and becomes 1.
            Map<String,Object> mapPubNubMessage = new Gson().fromJson(jsonstr, Map.class);

            if(mapPubNubMessage != null) {
                Map<String, Object> mapPubNubPayload = (Map) mapPubNubMessage.get("payload");

                if (mapPubNubPayload != null && mapPubNubPayload.containsKey("kind")) {

                    switch (((Number) mapPubNubPayload.get("kind")).intValue()) {
                        case Constants.PUBNUB_PAYLOAD_KIND_AFFILIATION: // affiliation
                            // The full message is parsed again into typed classes for this kind.
                            Payload payloadAffiliationPubNub = AffiliationPubNubFactory.create(jsonstr).getPayload();

                            Log.d(TAG, String.format("PubNub Affiliation affiliationId=%s buyingFleet=%s sellingFleet=%s", payloadAffiliationPubNub.getAffiliationId(), payloadAffiliationPubNub.getBuyingFleet(), payloadAffiliationPubNub.getSellingFleet()));

                            Fleet fleet = null;
                            // The fleet lookup is tried twice; if both tries fail, fleet stays
                            // null and the message is dropped after logging.
                            try {
                                fleet = DriverAPI.fleet(PubNubNonStopIntentService.this, payloadAffiliationPubNub.getBuyingFleet());
                            } catch (Throwable t) {
                                try {
                                    fleet = DriverAPI.fleet(PubNubNonStopIntentService.this, payloadAffiliationPubNub.getBuyingFleet());
                                } catch (Throwable t2) {
                                    Log.e(TAG, "Error retrieving fleet", t2);
                                }
                            }

                            if (fleet != null) {
                                String fleetInvitationStatus = null;
                                // Only an accepted or rejected status produces a text, and only an
                                // accepted fleet is saved locally; any other status shows nothing.
                                switch (payloadAffiliationPubNub.getInvitationStatus().intValue()) {
                                    case Constants.FLEET_INVITATION_STATUS_ACCEPTED: // accepted
                                        fleetInvitationStatus = getString(R.string.fleet_accepted, fleet.getName());
                                        FleetEntityDao.save(fleet);
                                        break;
                                    case Constants.FLEET_INVITATION_STATUS_REJECTED: // rejected
                                        fleetInvitationStatus = getString(R.string.fleet_rejected, fleet.getName());
                                        break;
                                }

                                if (fleetInvitationStatus != null) {

                                    // In the foreground, the user gets a toast and subscribers get
                                    // an AffiliationEvent; otherwise only a system notification is
                                    // sent and no event is posted.
                                    if (Foreground.get().isForeground()) {
                                        final String finalFleetInvitationStatus = fleetInvitationStatus;
                                        // The toast is posted to mainHandler's looper instead of
                                        // being shown from the callback thread.
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(PubNubNonStopIntentService.this, finalFleetInvitationStatus, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        EventBus.getDefault().post(new AffiliationEvent(fleet, payloadAffiliationPubNub.getInvitationStatus().intValue()));
                                    }
                                    else {
                                        NotifierHelper.sendNotification(PubNubNonStopIntentService.this, getString(R.string.fleet_request), fleetInvitationStatus);
                                    }
                                }
                            }
                            break;
                        case Constants.PUBNUB_PAYLOAD_KIND_RIDE: // ride
                            final DriverPubNub driverPubNubRide = DriverPubNubFactory.create(jsonstr);

                            final com.brivavel.shiftdriver.model.pubnub.driver.json.Payload payload = driverPubNubRide.getPayload();

                            Log.i(TAG, "PubnubSuccessCallback PUBNUB_PAYLOAD_KIND_RIDE");

                            // In dev mode only, each ride message is stored as a PubNubRideEntity
                            // and reported to a web hook; the ride is dispatched in either case.
                            if (App.INSTANCE.devMode()) {
                                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PubNubNonStopIntentService.this);
                                // The driver id is read again from preferences, default 0, for the
                                // stored record.
                                Long driverId = settings.getLong("auth_record_driver_id", 0);

                                final PubNubRideEntity pubNubRideEntity = new PubNubRideEntity();
                                pubNubRideEntity.rideId = payload.getRideId();
                                pubNubRideEntity.bookingId = payload.getBookingId();
                                pubNubRideEntity.timestamp = new Date();
                                pubNubRideEntity.driverId = driverId;
                                pubNubRideEntity.rideStatus = payload.getRideStatus();
                                pubNubRideEntity.rideStatusOngoing = payload.getRideStatusOngoingStage();
                                pubNubRideEntity.rideKind = payload.getRideKind();
                                pubNubRideEntity.save();

                                Log.i(TAG, String.format("rideId=%s rideStatus=%s rideStatusOngoing=%s", pubNubRideEntity.rideId, pubNubRideEntity.rideStatus, pubNubRideEntity.rideStatusOngoing));

                                // The web hook call runs on its own thread so network I/O stays
                                // off the callback thread; its failures are only printed.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append(email).append("  ").append(App.INSTANCE.getPackageName()).append("\n");
                                            sb.append(String.format("PubnubSuccessCallback driverChannel=%s", driverChannel)).append("\n");
                                            sb.append(String.format("rideId=%s rideStatus=%s rideStatusOngoing=%s", pubNubRideEntity.rideId, pubNubRideEntity.rideStatus, pubNubRideEntity.rideStatusOngoing));
                                            DriverAPI.slackWebHook(PubNubNonStopIntentService.this, "https://hooks.slack.com/services/YOUR_WEBHOOK_PATH", sb.toString());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }.start();
                            }

                            // Every ride message reaches the state machine with the full parsed
                            // message.
                            RideStateMachineManager.dispatchRide(PubNubNonStopIntentService.this, driverPubNubRide);

                            break;
                    }
                }
            }

        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            Log.e(TAG, String.format("errorCallback channel=%s", channel));
            String errorMessage = String.format("errorCallback PubnubError=%s", error.getErrorString());
            Log.e(TAG, errorMessage);

            StringBuilder sb = new StringBuilder();
            sb.append(this.getClass().getSimpleName()).append(" ").append(errorMessage);
        }
    };

    /**
     * Reacts to the local BROADCAST_INTENT_FILTER_CONN_CHANGE action: an existing client drops its
     * connection and resubscribes, and with no client one is built from scratch.
     */
    private BroadcastReceiver networkConnChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "networkConnChangeReceiver onReceive");
            if (pubnub != null) {
                Log.d(TAG, "networkConnChangeReceiver pubnub.disconnectAndResubscribe()");
                pubnub.disconnectAndResubscribe();
            }
            else {
                Log.d(TAG, "networkConnChangeReceiver pubnub is null, initPubNub()");
                initPubNub();
            }
        }
    };

    /**
     * Verifies if the activity of this package is running
     *
     * @return True if a task is found for this package, otherwise false
     */
    public boolean isAppRunning() {
        ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit asks for every task; an empty list yields false, which
        // stops the service.
        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);

        for(ActivityManager.RunningTaskInfo task : taskList) {
            if(task.baseActivity.getPackageName().equals(getPackageName()))
                return true;
        }

        return false;
    }

    /**
     * When no task of this package is left, marks the driver as not available and stops the
     * service, whose onDestroy then frees the client, lock and scheduler.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (isAppRunning()) {
                Log.i(TAG, "isAppRunning=true");
            }
            else {
                Log.w(TAG, "isAppRunning=false.  SHUTTING DOWN stopSelf()");

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PubNubNonStopIntentService.this);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("DRIVER_AVAILABLE", getString(R.string.activity_map_not_available));
                // commit writes synchronously, so the flag is stored before the service stops.
                editor.commit();
                stopForeground(true);
                stopSelf();
            }
        }
    };

}
