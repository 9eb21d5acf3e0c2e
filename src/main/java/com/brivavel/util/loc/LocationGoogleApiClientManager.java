/*
 * Keeps one process-wide Google Play services location client and turns its connection callbacks
 * into fused location updates posted on EventBus. Callers use requestConnection and
 * requestDisconnection under the singleton's lock, and the real work happens when onConnected
 * runs: it either finishes a pending disconnection or seeds the current location and registers the
 * update request. Client, request and flags are static, so every caller shares one connection, and
 * the request exists only while updates are registered.
 */
package com.brivavel.util.loc;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.eventbus.LocationEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.Date;

public class LocationGoogleApiClientManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    protected static final String TAG = "LocationGClientManager";

    /**
     * Created at class load and passed to the client as its callbacks and listener, so the
     * synchronized methods and every synchronized (instance) block share this one lock.
     */
    private final static LocationGoogleApiClientManager instance = new LocationGoogleApiClientManager();
    private static GoogleApiClient GOOGLE_CLIENT;
    private static LocationRequest LOC_REQUEST; //single instance

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private static Location mCurrentLocation = null;
    private static String mLastUpdateTime = null;
    /**
     * Set while a disconnection is wanted but cannot finish yet; onConnected and
     * onConnectionSuspended read it to choose between tearing down and reconnecting.
     */
    private static volatile boolean mRequestDisconnection = false;

    public static LocationGoogleApiClientManager getInstance() {
        synchronized (instance) {
            return instance;
        }
    }

    /**
     * Uses the application context so the static client can outlive any screen; connect() is
     * asynchronous and its result arrives through onConnected or onConnectionFailed.
     */
    synchronized private void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        GOOGLE_CLIENT = new GoogleApiClient.Builder(App.INSTANCE)
                .addConnectionCallbacks(instance)
                .addOnConnectionFailedListener(instance)
                .addApi(LocationServices.API)
                .build();

        GOOGLE_CLIENT.connect();
    }

    /**
     * Clears any pending disconnection before connecting so the following onConnected starts
     * updates instead of tearing the client down; an already connected client is left as it is.
     */
    public void requestConnection() {
        Log.i(TAG, "requestConnection");
        synchronized (instance) {
            if (GOOGLE_CLIENT == null) {
                mRequestDisconnection = false;
                buildGoogleApiClient();
            } else if (!GOOGLE_CLIENT.isConnected()) {
                if (GOOGLE_CLIENT.isConnected() && GOOGLE_CLIENT.isConnecting()) {
                    throw new RuntimeException("INVALID STATE.  TODO LATER");
                }
                mRequestDisconnection = false;
                GOOGLE_CLIENT.connect();
            }
        }
    }

    /**
     * Updates are removed while the client is still connected, then it disconnects. If it is not
     * connected yet, it is connected or built instead and the flag stays set, so onConnected calls
     * back here to finish once removal is possible.
     */
    public void requestDisconnection() {
        Log.i(TAG, "requestDisconnection");
        synchronized (instance) {
            mRequestDisconnection = true;
            if (GOOGLE_CLIENT != null) {
                if (GOOGLE_CLIENT.isConnected()) {
                    if (LOC_REQUEST != null) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(GOOGLE_CLIENT, this);
                        // Clearing the request makes getLocRequest return null and trigger a new
                        // connection.
                        LOC_REQUEST = null;
                    }
                    GOOGLE_CLIENT.disconnect();
                    mRequestDisconnection = false;
                } else {
                    GOOGLE_CLIENT.connect();
                }
            } else {
                buildGoogleApiClient();
            }
        }
    }

    public GoogleApiClient getGoogleClient() {
        if (GOOGLE_CLIENT == null) {
            buildGoogleApiClient();
        }

        return GOOGLE_CLIENT;
    }

    /**
     * May return null. The request is created only once the client has connected; until then the
     * existing client is asked to connect, or one is built if none exists.
     */
    synchronized public LocationRequest getLocRequest() {
        if (LOC_REQUEST == null) {
            getGoogleClient().connect();
        }

        return LOC_REQUEST;
    }

    /**
     * Returns null when no client was ever built; any exception from the fused API is printed and
     * also yields null.
     */
    public Location getLastLocation() {
        Location loc = null;
        synchronized (instance) {
            if (GOOGLE_CLIENT != null) {
                try {
                    loc = LocationServices.FusedLocationApi.getLastLocation(GOOGLE_CLIENT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return loc;
    }

    /**
     * Asks for high-accuracy fixes about every 10 seconds, never faster than every 5 seconds, and
     * only after moving at least 50 metres. Registration needs a connected client; otherwise a
     * reconnection is requested and onConnected runs this method again.
     */
    synchronized private void createLocationRequest() {
        LOC_REQUEST = new LocationRequest();
        LOC_REQUEST.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        LOC_REQUEST.setSmallestDisplacement(50);
        LOC_REQUEST.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        LOC_REQUEST.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (GOOGLE_CLIENT.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(GOOGLE_CLIENT, LOC_REQUEST, this);
        } else {
            //try again to connect then create the LocationRequest
            requestConnection();
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (App.INSTANCE.devMode()) {
        }

        // A disconnection requested while the client was still connecting is completed here
        // instead of starting updates.
        if (mRequestDisconnection) {
            requestDisconnection();
        } else {
            // Seeds the cached location from the last known fix only once; later values come from
            // onLocationChanged.
            if (mCurrentLocation == null) {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(GOOGLE_CLIENT);
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            }
            createLocationRequest();
        }
    }

    /**
     * Callback that fires when the location changes.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged");
        mCurrentLocation = location;
        // A sticky post keeps the latest event, so subscribers that register later still receive
        // the most recent location.
        EventBus.getDefault().postSticky(new LocationEvent(location));
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        synchronized (instance) {
            Log.i(TAG, "Connection suspended");

            // The connection to Google Play services was lost for some reason. We call connect() to
            // attempt to re-establish the connection.
            if (!mRequestDisconnection) {
                String warn = String.format("WARNING requestDisconnection=%s Connection suspended", (mRequestDisconnection + ""));
                GOOGLE_CLIENT.connect();
            } else {
                String warn = String.format("OK requestDisconnection=%s Connection suspended", (mRequestDisconnection + ""));
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        int errorCode = result.getErrorCode();
        // Only logged; nothing retries here, so a later requestConnection or getLocRequest call is
        // needed to connect again.
        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + errorCode);
    }
}
