package com.brivavel.shiftdriver.svc;

import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.directions.DirectionsHelper;
import com.brivavel.shiftdriver.eventbus.DriverToADirectionsEvent;
import com.brivavel.shiftdriver.eventbus.DriverToADirectionsEventFactory;
import com.brivavel.shiftdriver.eventbus.LocationEvent;
import com.brivavel.shiftdriver.model.ride.json.Dropoff;
import com.brivavel.shiftdriver.model.ride.json.Pickup;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.model.routes.json.Routes;
import com.brivavel.util.loc.LocationGoogleApiClientManager;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
This service searches for directions from the driver's current location to the pickup location.
 */
public class DriverToADirectionsNonStopIntentService extends NonStopIntentService {
    /**
     * The periodic task runs immediately, then every 30 seconds, on a single thread, so runs never
     * overlap. It posts a sticky DriverToADirectionsEvent with the fixed pickup-to-dropoff route
     * and the current driver-to-pickup route.
     */
    private static final String TAG = DriverToADirectionsNonStopIntentService.class.getSimpleName();

    // Variables that persist between one crumb location update and the next
    private volatile Ride ride;
    private Location currentLocation;
    private Location pickupLocation;
    private Location dropoffLocation;
    private Routes routesStaticAToB;
    private Routes routesDynamicDriverToA;

    /**
     * There is one worker thread, so a slow directions request delays the next run instead of
     * overlapping it.
     */
    ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // An exception that escaped run() would cancel every later run, so everything is
            // caught and logged here.
            try {
                if (ride != null) {
                    pickupLocation = new Location("pickupLocation");

                    Pickup pickup = ride.getPickup();
                    pickupLocation.setLatitude(pickup.getLat());
                    pickupLocation.setLongitude(pickup.getLng());

                    boolean moveCamera = false;

                    // This is null on the first run, after an intent with another ride, and after
                    // any run where the A-to-B fetch came back null. In each case the dropoff and
                    // static route are fetched again and the camera move is requested again.
                    if (routesStaticAToB == null) {
                        // so that the camera is moved only the first time
                        moveCamera = true;

                        // so that it's calculated just in the beginning
                        dropoffLocation = new Location("dropoffLocation");

                        Dropoff dropoff = ride.getDropoff();
                        dropoffLocation.setLatitude(dropoff.getLat());
                        dropoffLocation.setLongitude(dropoff.getLng());

                        // routes for the driver's desired route from A to B
                        routesStaticAToB = fetchRoutes(pickupLocation, dropoffLocation);
                    }

                    // routes for the dynamic route from the driver's current location to A
                    currentLocation = LocationGoogleApiClientManager.getInstance().getLastLocation();

                    // No event is posted until both the static route and a driver location exist,
                    // so early runs can be silent.
                    if (routesStaticAToB != null && currentLocation != null) {
                        routesDynamicDriverToA = fetchRoutes(currentLocation, pickupLocation);

                        if (routesDynamicDriverToA != null) {
                            // push new route information into the bus
                            DriverToADirectionsEvent event = DriverToADirectionsEventFactory.createFromGoogleDirectionsRoutes(
                                    routesStaticAToB,
                                    routesDynamicDriverToA,
                                    pickupLocation,
                                    dropoffLocation,
                                    moveCamera
                            );

                            // A sticky post keeps the latest event, so a subscriber that registers
                            // later still receives the most recent routes.
                            EventBus.getDefault().postSticky(event);
                        }
                    }
                } else {
                    Log.w(TAG, "ride == null");
                }
            } catch (Throwable t) {
                Log.e(TAG, "crumb failed to send", t);
            }
        }
    };

    public DriverToADirectionsNonStopIntentService() {
        super("DriverToADirectionsNonStopIntentService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");

        LocationGoogleApiClientManager.getInstance().requestConnection();

        // If the system kills the service it restarts it, possibly with a null intent.
        // onHandleIntent ignores a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Log.d(TAG, "onHandleIntent");

            if (intent.hasExtra("ride")) {
                ride = (Ride) intent.getSerializableExtra("ride");
                intent.removeExtra("ride");
                // the static route and dropoff are fetched again for this ride
                routesStaticAToB = null;

                currentLocation = LocationGoogleApiClientManager.getInstance().getLastLocation();
                // With no known location yet, the schedule waits for a LocationEvent.
                // registerSticky also delivers an already-posted sticky LocationEvent at once.
                if (currentLocation == null) {
                    if (!EventBus.getDefault().isRegistered(this))
                        EventBus.getDefault().registerSticky(this);
                } else {
                    // a schedule from an earlier intent gives way to this one, which runs at once
                    if (future != null) {
                        future.cancel(false);
                    }
                    future = scheduledExecutorService.scheduleAtFixedRate(runnable, 0, 30, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Callers treat a null result as "no route" and skip posting for that run.
     */
    private Routes fetchRoutes(Location locationFrom, Location locationTo) {
        Routes routes = DirectionsHelper.requestDirections(
                getString(R.string.google_maps_browser_api_key),
                locationFrom,
                locationTo
        );

        return routes;
    }

    // called when location updates
    public void onEventBackgroundThread(LocationEvent event) {
        // Unregistering first means only the first location event starts the schedule.
        EventBus.getDefault().unregister(this);
        currentLocation = event.getLocation();

        future = scheduledExecutorService.scheduleAtFixedRate(runnable, 0, 30, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        // ride is volatile, so a run that reads it after this point takes the "ride == null"
        // branch.
        ride = null;

        // This cancels later periodic runs; a run already in progress finishes.
        scheduledExecutorService.shutdown();
    }
}
