/*
 * Periodically fetches driving directions from the driver's last known location to the ride's
 * dropoff point and posts them on the event bus as a sticky event. A ride arrives as a
 * serializable intent extra; if a last location is already known the runnable is scheduled at once
 * and then every 30 seconds on a single background thread, otherwise the service subscribes to
 * location events and starts the schedule on the first one. The ride field is shared between the
 * intent thread and the executor thread, and onDestroy clears it and shuts the executor down.
 */
package com.brivavel.shiftdriver.svc;

import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.util.Log;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.directions.DirectionsHelper;
import com.brivavel.shiftdriver.eventbus.DriverToBDirectionsEvent;
import com.brivavel.shiftdriver.eventbus.DriverToBDirectionsEventFactory;
import com.brivavel.shiftdriver.eventbus.LocationEvent;
import com.brivavel.shiftdriver.model.ride.json.Dropoff;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.model.routes.json.Routes;
import com.brivavel.util.loc.LocationGoogleApiClientManager;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/*
This service searches for directions from the driver's current location to the dropoff location.
 */
public class DriverToBDirectionsNonStopIntentService extends NonStopIntentService {
    private static final String TAG = DriverToBDirectionsNonStopIntentService.class.getSimpleName();

    // Variables that persist between one crumb location update and the next
    private volatile Ride ride;
    /**
     * Written by the intent and event handlers but reread from the location manager at the start
     * of each run, so the runnable routes from the freshest last location.
     */
    private Location currentLocation;

    ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Catching every Throwable keeps the fixed-rate schedule alive, since a scheduled
            // executor stops repeating a task whose run throws.
            try {
                if (ride != null) {
                    // The dropoff point is rebuilt from the ride on every run, so a ride replaced
                    // by a later intent is picked up on the next tick.
                    Location dropoffLocation = new Location("dropoffLocation");
                    Dropoff dropoff = ride.getDropoff();
                    dropoffLocation.setLatitude(dropoff.getLat());
                    dropoffLocation.setLongitude(dropoff.getLng());

                    currentLocation = LocationGoogleApiClientManager.getInstance().getLastLocation();
                    // With no last location the run posts nothing and waits for the next tick.
                    if (currentLocation != null) {
                        Routes routesDynamicDriverToB = DirectionsHelper.requestDirections(
                                getString(R.string.google_maps_browser_api_key),
                                currentLocation,
                                dropoffLocation
                        );

                        // push new route information into the bus
                        DriverToBDirectionsEvent event = DriverToBDirectionsEventFactory.createFromGoogleDirectionsRoutes(
                                routesDynamicDriverToB
                        );

                        EventBus.getDefault().postSticky(event);
                    }
                } else {
                    Log.w(TAG, "ride == null");
                }
            } catch (Throwable t) {
                Log.e(TAG, "crumb failed to send", t);
            }
        }
    };

    public DriverToBDirectionsNonStopIntentService() {
        super("DriverToBDirectionsNonStopIntentService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");

        LocationGoogleApiClientManager.getInstance().requestConnection();

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        if (intent != null) {
            if (intent.hasExtra("ride")) {
                ride = (Ride) intent.getSerializableExtra("ride");
                intent.removeExtra("ride");

                currentLocation = LocationGoogleApiClientManager.getInstance().getLastLocation();
                // registerSticky also delivers the latest sticky LocationEvent at once if one was
                // posted, so the schedule can start without waiting for a new fix.
                if (currentLocation == null) {
                    if (!EventBus.getDefault().isRegistered(this))
                        EventBus.getDefault().registerSticky(this);
                } else {
                    scheduledExecutorService.scheduleAtFixedRate(runnable, 0, 30, TimeUnit.SECONDS);
                }
            }
        }
    }

    // called when location updates
    public void onEventBackgroundThread(LocationEvent event) {
        // Unregistering first means only the first location event after registration starts a
        // schedule.
        EventBus.getDefault().unregister(this);
        currentLocation = event.getLocation();

        scheduledExecutorService.scheduleAtFixedRate(runnable, 0, 30, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        ride = null;

        scheduledExecutorService.shutdown();
    }
}
