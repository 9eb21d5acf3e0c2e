/*
 * Keeps the driver's device in contact with the backend while the app runs. It is a foreground
 * service that subscribes a PubNub client to a channel named after the driver id and posts a
 * location crumb through DriverAPI every 20 seconds. Locations arrive as EventBus LocationEvents
 * into currentLocation, which the scheduled runnable and sendCrumb read on other threads;
 * sendCrumb writes lastCrumbSent, which the heartbeat report reads. onStartCommand moves the
 * service to the foreground, then onHandleIntent builds the client, resolves the vehicle in use,
 * registers for events and starts the schedule once. Incoming PubNub messages are routed by
 * payload kind to the ride state machine or to fleet affiliation handling, and onDestroy tears all
 * of this down and sends a final unavailable crumb.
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
import android.location.Location;
import android.os.Build;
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
import com.brivavel.shiftdriver.eventbus.CrumbShutdownEvent;
import com.brivavel.shiftdriver.eventbus.LocationEvent;
import com.brivavel.shiftdriver.eventbus.PubNubCrumbServiceHeartbeatEvent;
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
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.notif.NotifierHelper;
import com.brivavel.shiftdriver.ui.util.Foreground;
import com.brivavel.util.loc.LocationGoogleApiClientManager;
import com.google.gson.Gson;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PubNubCrumbNonStopIntentService extends NonStopIntentService {
    private static final String TAG = PubNubCrumbNonStopIntentService.class.getSimpleName();

    /**
     * PubNub client. It is null until initPubNub builds it and again after onDestroy, and
     * initPubNub and the network receiver both test that null to decide whether a client exists.
     */
    private Pubnub pubnub;
    /**
     * Partial wake lock taken when the client is built and released in onDestroy.
     */
    private PowerManager.WakeLock wl = null;
    private String passengerChannel;
    /**
     * Channel the client listens on: the stored driver id as a decimal string. Driver 42 listens
     * on "42", and with no stored id the channel is "0". onDestroy unsubscribes from it.
     */
    private String driverChannel;
    /**
     * Latest location from LocationEvent. It is written on an EventBus background thread and read
     * by the scheduled runnable and sendCrumb. While it is null, no periodic crumb is attempted.
     */
    private Location currentLocation;
    /**
     * Posts affiliation toasts. It is created once in onHandleIntent and cleared in onDestroy.
     */
    private Handler mainHandler;
    /**
     * Handle of the repeating crumb task. A non-null value means the schedule has already started,
     * so later start intents do not add a second one.
     */
    private ScheduledFuture<?>future;
    /**
     * A single thread runs crumb runs one after another, so two runs never overlap.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Time of the last crumb that crumbsNew accepted without throwing. It stays null until then
     * and is reported by the heartbeat handler.
     */
    private Date lastCrumbSent;

    /**
     * Periodic task: sends a crumb while the app runs, otherwise shuts the service down
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Shutdown path. DRIVER_AVAILABLE is set to the not-available string, and commit
            // writes it synchronously so it is stored before the service stops. Then the
            // foreground notification is removed and the service stops, which leads to onDestroy
            // and its final unavailable crumb.
            if(! isAppRunning()) {
                Log.w(TAG, "isAppRunning=false.  SHUTTING DOWN stopSelf()");

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PubNubCrumbNonStopIntentService.this);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("DRIVER_AVAILABLE", PubNubCrumbNonStopIntentService.this.getString(R.string.activity_map_not_available));
                editor.commit();
                stopService(new Intent(PubNubCrumbNonStopIntentService.this,PubNubCrumbNonStopIntentService.class));
                stopForeground(true);
                stopSelf();
            }
            else {
                Log.i(TAG, "isAppRunning=true");
                try {

                    // Long.MIN_VALUE means no vehicle id is stored. A driver id of 0 means none is
                    // stored, and the > 0 test below rejects that case.
                    Long vehicleInUseId = PreferenceManager.getDefaultSharedPreferences(PubNubCrumbNonStopIntentService.this).getLong("VEHICLE_IN_USE", Long.MIN_VALUE);
                    Long driverId = PreferenceManager.getDefaultSharedPreferences(PubNubCrumbNonStopIntentService.this).getLong("auth_record_driver_id", 0);
                    // All three conditions must hold. For example, with a known location and a
                    // vehicle in use but driverId 0, the run only logs an error and sends nothing.
                    if (currentLocation != null && App.isVehicleInUse(PubNubCrumbNonStopIntentService.this) && driverId > 0) {
                        // An unavailable driver gets no periodic crumb; the unavailable state is
                        // sent only from onDestroy.
                        if (App.isDriverAvailable(PubNubCrumbNonStopIntentService.this)) {
                            sendCrumb(vehicleInUseId, App.isDriverAvailable(PubNubCrumbNonStopIntentService.this));
                        }
                        else {
                            Log.d(TAG, "PubNubNonStopIntentService is running, Driver is not available. not sending crumb");
                        }
                    }
                    else {
                        // Logs "true" or "false" for whether a location is present, not the
                        // coordinates.
                        Log.e(TAG, String.format("Could NOT send Crumb currentLocation=%s vehicleInUseId=%s",
                                currentLocation==null?Boolean.FALSE.toString():Boolean.TRUE.toString(), vehicleInUseId));
                    }

                }
                catch (Throwable t) {
                    // Catching Throwable keeps the schedule alive, because scheduleAtFixedRate
                    // suppresses every later run once a run throws.
                    Log.e(TAG, "crumb failed to send", t );
                }
            }
        }
    };


    /**
     * NETWORK CONNECTIVITY CHANGE BROADCAST LISTENER
     */
    private BroadcastReceiver networkConnChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the in-app BROADCAST_INTENT_FILTER_CONN_CHANGE action. An existing client
            // drops its connection and resubscribes; otherwise initPubNub builds a client, which
            // also subscribes.
            Log.d(TAG,"networkConnChangeReceiver onReceive");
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
     * PUBNUB CALLBACK LISTENER
     */
    private com.pubnub.api.Callback callback = new com.pubnub.api.Callback() {
        // The connect, disconnect and reconnect callbacks only log and change no state.
        @Override
        public void connectCallback(String channel, Object message) {
            Log.i(TAG, "SUBSCRIBE : CONNECT on channel:" + channel
                            + " : " + message.getClass() + " : "
                            + message.toString()
            );
        }

        @Override
        public void disconnectCallback(String channel, Object message) {
            Log.i(TAG, "SUBSCRIBE : DISCONNECT on channel:" + channel
                            + " : " + message.getClass() + " : "
                            + message.toString()
            );
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            Log.i(TAG, "SUBSCRIBE : RECONNECT on channel:" + channel
                    + " : " + message.getClass() + " : "
                    + message.toString()
            );
        }

        @Override
        public void successCallback(String channel, Object message, String timeToken) {

            // The email is read up front and kept final so the webhook thread below can capture
            // it; it defaults to "no email".
            final String email = PreferenceManager.getDefaultSharedPreferences(PubNubCrumbNonStopIntentService.this).getString("auth_origin_email", "no email");

            String jsonstr = message.toString();

            Log.i(TAG, String.format("PubnubSuccessCallback message=%s", jsonstr));
            Log.i(TAG, String.format("PubnubSuccessCallback callback=%s pubnub=%s", callback.toString(), pubnub.toString()));

            // Gson parsing into a raw Map turns JSON numbers into Double, so kind is read through
            // Number: "kind": 3 arrives as 3.0 and intValue gives 3. A message without a payload
            // object or a kind is ignored, and so is a kind matching neither case.
            Map<String, Object> mapPubNubMessage = new Gson().fromJson(jsonstr, Map.class);

            if (mapPubNubMessage != null) {
                Map<String, Object> mapPubNubPayload = (Map<String, Object>) mapPubNubMessage.get("payload");

                if (mapPubNubPayload != null && mapPubNubPayload.containsKey("kind")) {
                    int payloadKind = ((Number) mapPubNubPayload.get("kind")).intValue();

                    switch (payloadKind) {

                        // ride
                        case Constants.PUBNUB_PAYLOAD_KIND_RIDE:

                            // The same JSON string is parsed again into the typed DriverPubNub,
                            // which is also what the state machine receives.
                            DriverPubNub driverPubNub = DriverPubNubFactory.create(jsonstr);
                            com.brivavel.shiftdriver.model.pubnub.driver.json.Payload payloadDriverPubNub = driverPubNub.getPayload();

                            Log.i(TAG, String.format("PubnubSuccessCallback PUBNUB_PAYLOAD_KIND_RIDE BookingId=%s, RideId=%s instance=%s",
                                    payloadDriverPubNub.getBookingId(),
                                    payloadDriverPubNub.getRideId(),
                                    PubNubCrumbNonStopIntentService.this));

                            // The entity is filled whether or not it is saved; the driver id comes
                            // from preferences, with 0 when none is stored.
                            Long driverId = PreferenceManager.getDefaultSharedPreferences(PubNubCrumbNonStopIntentService.this).getLong("auth_record_driver_id", 0);

                            final PubNubRideEntity pubNubRideEntity = new PubNubRideEntity();
                            pubNubRideEntity.rideId = payloadDriverPubNub.getRideId();
                            pubNubRideEntity.bookingId = payloadDriverPubNub.getBookingId();
                            pubNubRideEntity.timestamp = new Date();
                            pubNubRideEntity.driverId = driverId;
                            pubNubRideEntity.rideStatus = payloadDriverPubNub.getRideStatus();
                            pubNubRideEntity.rideStatusOngoing = payloadDriverPubNub.getRideStatusOngoingStage();
                            pubNubRideEntity.rideKind = payloadDriverPubNub.getRideKind();

                            //the ride is only saved in dev mode
                            if(App.INSTANCE.devMode()) {
                                pubNubRideEntity.save();
                            }

                            Log.i(TAG, String.format("rideId=%s rideStatus=%s rideStatusOngoing=%s",
                                    pubNubRideEntity.rideId,
                                    pubNubRideEntity.rideStatus,
                                    pubNubRideEntity.rideStatusOngoing));

                            // The webhook post runs on its own thread so the network call does not
                            // hold up the PubNub callback. Any failure is only printed and does
                            // not stop the ride dispatch below.
                            new Thread() {
                                @Override
                                public void run() {
                                    StringBuilder sb;
                                    try {
                                        sb = new StringBuilder();
                                        sb.append(email).append("  ").append(App.INSTANCE.getPackageName());
                                        sb.append("\n");
                                        sb.append(String.format("PubnubSuccessCallback driverChannel=%s", driverChannel));
                                        sb.append("\n");
                                        sb.append(String.format("rideId=%s rideStatus=%s rideStatusOngoing=%s",
                                                pubNubRideEntity.rideId,
                                                pubNubRideEntity.rideStatus,
                                                pubNubRideEntity.rideStatusOngoing));

                                        DriverAPI.slackWebHook(PubNubCrumbNonStopIntentService.this, "https://hooks.slack.com/services/YOUR_WEBHOOK_PATH", sb.toString());
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();

                            //the ride state machine is dispatched from the service
                            RideStateMachineManager.dispatchRide(PubNubCrumbNonStopIntentService.this, driverPubNub);
                            break;

                        // affiliation
                        case Constants.PUBNUB_PAYLOAD_KIND_AFFILIATION:
                            // The affiliation payload is parsed from the same JSON string by its
                            // own factory.
                            Payload payloadAffiliationPubNub = AffiliationPubNubFactory.create(jsonstr).getPayload();
                            Log.d(TAG, String.format("PubNub Affiliation affiliationId=%s buyingFleet=%s sellingFleet=%s",
                                    payloadAffiliationPubNub.getAffiliationId(),
                                    payloadAffiliationPubNub.getBuyingFleet(),
                                    payloadAffiliationPubNub.getSellingFleet()));

                            Fleet fleet = null;

                            // The buying fleet is fetched, and on any Throwable the fetch is
                            // retried once. If the second attempt also fails, the error is logged
                            // and fleet stays null, so nothing is saved or shown.
                            try {
                                fleet = DriverAPI.fleet(PubNubCrumbNonStopIntentService.this, payloadAffiliationPubNub.getBuyingFleet());
                            }
                            catch (Throwable t) {
                                try {
                                    //retry once
                                    fleet = DriverAPI.fleet(PubNubCrumbNonStopIntentService.this, payloadAffiliationPubNub.getBuyingFleet());
                                }
                                catch (Throwable t2) {
                                    Log.e(TAG, "Error retrieving fleet", t2);
                                }
                            }

                            if (fleet != null) {
                                String fleetInvitationStatus = null;

                                 // An accepted invitation saves the fleet locally and builds a
                                 // message with the fleet name. A rejected one builds a message
                                 // only. Any other status leaves the message null, so the driver
                                 // gets no feedback.
                                 switch (payloadAffiliationPubNub.getInvitationStatus().intValue()) {
                                    // accepted
                                    case Constants.FLEET_INVITATION_STATUS_ACCEPTED:
                                        fleetInvitationStatus = PubNubCrumbNonStopIntentService.this.getString(R.string.fleet_accepted, fleet.getName());
                                        FleetEntityDao.save(fleet);
                                        break;

                                    // rejected
                                    case Constants.FLEET_INVITATION_STATUS_REJECTED:
                                        fleetInvitationStatus = PubNubCrumbNonStopIntentService.this.getString(R.string.fleet_rejected, fleet.getName());
                                        break;
                                }

                                if (fleetInvitationStatus != null) {

                                    if (Foreground.get().isForeground()) {
                                        //the toast has to be shown on the UI thread because PubNub callbacks do not occur on
                                        // the UI thread
                                        final String finalFleetInvitationStatus = fleetInvitationStatus;
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(PubNubCrumbNonStopIntentService.this, finalFleetInvitationStatus, Toast.LENGTH_LONG).show();
                                            }
                                        });

                                        //if the app is in foreground notify the event
                                        EventBus.getDefault().post(new AffiliationEvent(fleet, payloadAffiliationPubNub.getInvitationStatus().intValue()));
                                    }
                                    else {
                                        //if the app is in background send a notification
                                        NotifierHelper.sendNotification(PubNubCrumbNonStopIntentService.this, getString(R.string.fleet_request), fleetInvitationStatus);
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            // Errors are only logged; no retry or state change happens here.
            Log.e(TAG, String.format("errorCallback channel=%s", channel));
            String pubnubError = String.format("errorCallback PubnubError=%s", error.getErrorString());
            Log.e(TAG, pubnubError);
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName()).append(" ").append(pubnubError);
        }
    };

    /**
     * Passes the worker name to NonStopIntentService.
     */
    public PubNubCrumbNonStopIntentService() {
        super("PubNubCrumbNonStopIntentService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Log.i(TAG, String.format("onStartCommand %s", toString()));

        // Asks the shared LocationGoogleApiClientManager for a connection each time a start
        // command arrives.
        LocationGoogleApiClientManager.getInstance().requestConnection();

        // Tapping the notification opens MapActivity. With CLEAR_TOP and SINGLE_TOP, an existing
        // MapActivity is brought to the top instead of a new copy being stacked.
        Intent showTaskIntent = new Intent(getApplicationContext(), MapActivity.class);
        showTaskIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated start commands reuse one
        // PendingIntent and update it rather than creating more.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                showTaskIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification notification;

        notification = new Notification.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.app_name))
                .setContentText("")
                .setColor(getResources().getColor(R.color.notification_icon_bg))
                .setSmallIcon(R.mipmap.icn_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .build();

        // The notification id is Integer.MAX_VALUE, so repeated start commands replace the same
        // notification. stopForeground(true) in the runnable and in onDestroy removes it.
        startForeground(Integer.MAX_VALUE, notification);

        // With START_STICKY the system may recreate the service after killing it and call
        // onStartCommand with a null intent, on which onHandleIntent stops the service.
        return START_STICKY;


    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, String.format("onHandleIntent %s", toString()));

        // A null intent comes from a sticky restart; in that case no PubNub client, schedule,
        // receiver or EventBus registration is set up here, and the service stops itself. Its
        // CrumbShutdownEvent lets App start it again while the driver is available.
        if (intent != null) {
            // The handler is created only once per instance.
            if (mainHandler == null) {
                mainHandler = new Handler();
            }

            // initPubNub returns at once when a client exists, so repeated intents do not
            // resubscribe or take another wake lock.
            initPubNub();
            Log.d(TAG, "onHandleIntent");

            Long vehicleInUseId = PreferenceManager.getDefaultSharedPreferences(this).getLong("VEHICLE_IN_USE", Long.MIN_VALUE);

            // The server is asked only when no vehicle id is stored, and the first returned
            // vehicle's id is saved. An empty array or a failed call leaves the preference unset,
            // and the lookup is tried again on the next start intent.
            if (vehicleInUseId == Long.MIN_VALUE) {

                //is there a vehicle in use?
                try {
                    Vehicle[] vehicles = DriverAPI.vehiclesInUse(this);

                    if (vehicles != null && vehicles.length > 0) {
                        //get your SharedPreferences.Editor
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = settings.edit();

                        Log.d(TAG, String.format("SAVING TO PREFS VEHICLE_IN_USE=%s", vehicleInUseId));
                        editor.putLong("VEHICLE_IN_USE", vehicles[0].getVehicleId());
                        editor.commit();
                    }
                }
                catch(Throwable t) {
                    Log.e(TAG, "COULD NOT FETCH DriverAPI.vehiclesInUse" );
                }
            }

            else {
                Log.d(TAG, String.format("VEHICLE_IN_USE=%s", vehicleInUseId));
            }

            // The check prevents a second registration on later start intents. registerSticky also
            // delivers the latest sticky event of each subscribed type right away.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().registerSticky(this);
            }

            //send a crumb once in every 20 seconds; later start intents keep the one schedule
            if (future == null) {
                // The first run starts immediately, then runs follow at 20 s, 40 s and so on. On
                // the single thread, a run that takes longer than 20 s delays the next one instead
                // of overlapping it.
                future = scheduledExecutorService.scheduleAtFixedRate(runnable, 0, 20, TimeUnit.SECONDS);
            }

            // The receiver is registered with the local broadcast manager, so it gets only in-app
            // broadcasts with this action. It is unregistered first, so a later start intent does
            // not register it twice, and again in onDestroy.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(networkConnChangeReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(networkConnChangeReceiver, new IntentFilter("BROADCAST_INTENT_FILTER_CONN_CHANGE"));
        }
        else {
            stopSelf();
        }
    }

    /**
     * Creates the PubNub client, subscribes to the driver channel and logs the PubNub host addresses
     */
    private void initPubNub() {

        // The whole setup, including the wake lock and subscription, happens only once per client.
        if (pubnub == null) {

            pubnub = new Pubnub("", getString(R.string.pubnub_subscribe_key), true);

            // The heartbeat callbacks only log.
            pubnub.setHeartbeat(60, new com.pubnub.api.Callback() {
                @Override
                public void successCallback(String channel, Object message) {
                    Log.d(TAG, "pubnub heartbeat received");
                }

                @Override
                public void errorCallback(String channel, PubnubError error) {
                    Log.e(TAG, "error receiving pubnub heartbeat");
                    String pubnubError = String.format("errorCallback PubnubError=%s", error.getErrorString());
                    Log.e(TAG, pubnubError);
                }
            });

            pubnub.setHeartbeatInterval(60);
            // Reconnection settings: the client resumes on reconnect and gives up after 500
            // retries.
            pubnub.setResumeOnReconnect(true);
            pubnub.setMaxRetries(500);

            // The UUID is the driver's email, or "NO EMAIL" followed by nanoTime, so clients with
            // no stored email still get distinct ids.
            pubnub.setUUID(PreferenceManager.getDefaultSharedPreferences(this).getString("auth_origin_email", String.format("NO EMAIL%s", System.nanoTime())));
            pubnub.setSubscribeTimeout(600000);

            // NOTE: driver subscribes to his own channel only
            Long driverId = PreferenceManager.getDefaultSharedPreferences(this).getLong("auth_record_driver_id", 0);
            driverChannel = driverId.toString();

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off, so the
            // subscription and the crumb schedule keep working.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            if (wl != null) {
                wl.acquire();
                Log.i("PUBNUB", "Partial Wake Lock : " + wl.isHeld());
            }

            Log.i("PUBNUB", "PubNubNonStopIntentService created...");



            try {
                Log.d(TAG, String.format("pubnub.subscribe driverChannel %s", driverChannel));
                // The subscribe call is issued first, then the DNS lookup and database logging
                // follow. A failure in any of these steps is logged with the channel, but the
                // client stays set, so initPubNub will not try again.
                pubnub.subscribe(driverChannel, callback);

                //GET ALL ADDRESSES
                InetAddress[] addresses = InetAddress.getAllByName("pubsub.pubnub.com");

                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < addresses.length; i++) {
                    InetAddress inetAddress = addresses[i];
                    sb.append(inetAddress.toString()).append("\n");
                }

                final String log = sb.toString();

                // The parent row is saved first because its returned id links the detail row. A
                // statusCode of 0 marks success, and the detail row reuses the parent's timestamp.
                LoggingInterceptorEntity loggingInterceptorEntity = new LoggingInterceptorEntity();
                loggingInterceptorEntity.timestamp = new Date();
                loggingInterceptorEntity.uri = "pubsub.pubnub.com";
                loggingInterceptorEntity.method = "InetAddress.getAllByName";
                loggingInterceptorEntity.statusCode = 0; //success
                Long parentId = LoggingInterceptorEntityDao.save(loggingInterceptorEntity);

                LoggingInterceptorDetailEntity loggingInterceptorDetailEntity = new LoggingInterceptorDetailEntity();
                loggingInterceptorDetailEntity.parentId = parentId;
                loggingInterceptorDetailEntity.timestamp = loggingInterceptorEntity.timestamp;
                loggingInterceptorDetailEntity.log = log;
                LoggingInterceptorDetailEntityDao.save(loggingInterceptorDetailEntity);
            }
            catch (Throwable t) {
                Log.e(TAG, String.format("ERROR pubnub.subscribe driverChannel %s", driverChannel), t);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver and EventBus are unregistered so no more broadcasts or events reach this
        // instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkConnChangeReceiver);
        EventBus.getDefault().unregister(this);

        // The lock is released and nulled so it cannot be released twice.
        if (wl != null) {
            wl.release();
            Log.i("PUBNUB", "Partial Wake Lock : " + wl.isHeld());
            wl = null;
        }

        // Unsubscribes from the driver channel and drops the client and handler.
        if (pubnub != null) {
            pubnub.unsubscribe(driverChannel);
            pubnub = null;
            mainHandler = null;
        }

        if (future != null) {
            // Passing true interrupts a crumb run that is in progress.
            future.cancel(true);
        }

        //need to send crumb in a seperate thread
        new Thread() {
            @Override
            public void run() {
                try {
                    // The final crumb reports the driver as unavailable. If it throws, it is
                    // retried with vehicle 0. With no location yet, both attempts throw on
                    // currentLocation and only the error log records it.
                    Long vehicleInUseId = PreferenceManager.getDefaultSharedPreferences(PubNubCrumbNonStopIntentService.this).getLong("VEHICLE_IN_USE", Long.MIN_VALUE);
                    sendCrumb(vehicleInUseId, false);
                }
                catch (Throwable e) {
                    try {
                        //assume a value of zero for vehicle
                        sendCrumb(0L, false);
                    }
                    catch (Throwable error) {
                        Log.e(TAG, "Could not send crumb driver NotAvailable", error);
                    }
                }
            }
        }.start();

        //wait for the crumb to be sent
        new Thread() {
            @Override
            public void run() {
                try {
                    // This is a fixed 5 second wait, not a join. A crumb that takes longer is
                    // still in flight when the shutdown event is posted. It runs on its own
                    // thread, so the main thread is not held.
                    Thread.sleep(5000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //notify that the crumb service shut down
                EventBus.getDefault().post(new CrumbShutdownEvent());
            }
        }.start();
        // Removes the foreground notification posted in onStartCommand.
        stopForeground(true);
    }


    /*
     * Keeps the latest location
     */
    public void onEventBackgroundThread(LocationEvent event) {
        // Keeps only the newest location and no history. It runs on an EventBus background thread.
        currentLocation = event.getLocation();
    }


    /**
     * EventBus Callback
     * @param event heartbeat event
     */
    public void onEventBackgroundThread(PubNubCrumbServiceHeartbeatEvent event) {

        final String email = PreferenceManager.getDefaultSharedPreferences(this).getString("auth_origin_email", "");
        Long driverId = PreferenceManager.getDefaultSharedPreferences(this).getLong("auth_record_driver_id", 0);
        final String device = android.os.Build.MANUFACTURER + "  " + android.os.Build.MODEL;
        final String osversion = String.valueOf(Build.VERSION.SDK_INT);

        // Builds a multi-line report with account, app, device and locale details and the time of
        // the last crumb. LastCrumbSent prints as "null" until a crumb has been accepted.
        StringBuilder sb = new StringBuilder();
        sb.append("Android GCM pubnubcrumbservice-heartbeat").append("\n");
        sb.append(email).append("  driverId=").append(driverId).append("\n");
        sb.append(App.INSTANCE.getPackageName()).append("   versionNumber=").append(App.INSTANCE.getVersionNumber()).append("\n");
        sb.append("device=").append(device).append("\n");
        sb.append("osversion=").append(osversion).append("\n");
        sb.append("locale=").append(Locale.getDefault()).append("\n");
        sb.append("InstanceStr=").append(toString()).append("\n");
        sb.append("LastCrumbSent=").append(lastCrumbSent);
        // The webhook call runs on the EventBus background thread, and it is not wrapped in a try,
        // so any exception goes back to EventBus.
        DriverAPI.slackWebHook(this, "https://hooks.slack.com/services/YOUR_WEBHOOK_PATH", sb.toString());
    }

    /**
     * Requires currentLocation to be non-null; otherwise setLat throws. Exceptions from crumbsNew
     * go to the caller, either the scheduled runnable or the onDestroy thread.
     */
    private void sendCrumb(Long vehicleInUseId, boolean driverAvailable) throws Exception {
        com.brivavel.shiftdriver.model.crumb.json.Crumb newCrumb = new com.brivavel.shiftdriver.model.crumb.json.Crumb();

        Long driverId = PreferenceManager.getDefaultSharedPreferences(this).getLong("auth_record_driver_id", 0);
        newCrumb.setDriverId(driverId);
        newCrumb.setVehicleId(vehicleInUseId);
        newCrumb.setDriverAvailable(driverAvailable);
        // Busy reflects App.onActiveRide when the crumb is built. The log line below reads it
        // again, so the two can differ.
        newCrumb.setBusy(App.INSTANCE.onActiveRide());
        newCrumb.setLat(currentLocation.getLatitude());
        newCrumb.setLng(currentLocation.getLongitude());

        DriverAPI.crumbsNew(this, newCrumb);

        // Set only after crumbsNew returns without throwing, so it marks the last accepted crumb.
        lastCrumbSent = new Date();
        Log.d(TAG, String.format("crumb successfully sent driverId=%s  available=%s  busy=%s", driverId.toString(), driverAvailable, App.INSTANCE.onActiveRide()));
    }

    /**
     * Returns true when any running task's base activity belongs to this package. An empty task
     * list gives false, which shuts the service down from the runnable.
     */
    public boolean isAppRunning() {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no limit on how many tasks are returned.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        boolean appFound = false;

        for (ActivityManager.RunningTaskInfo task : taskInfo) {
            if (task.baseActivity.getPackageName().equals(getPackageName())) {
                appFound = true;
                break;
            }
        }

        return appFound;
    }
}
