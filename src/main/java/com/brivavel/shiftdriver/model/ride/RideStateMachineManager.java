/*
 * Moves a ride through its driver-side stages. Push messages about a ride open the
 * incoming-booking screen, raise a scheduled-ride alert or cancel the ride locally. Each driver
 * action sends a PUT to a per-ride action URL, then copies the returned ride into the app's active
 * ride, the RideStateEntityDao store, the two direction services and EventBus events. All methods
 * share App.INSTANCE's active ride, the RIDE_ARRIVED_PICKUP_START_TIME preference and the sticky
 * direction events, so each stage clears or replaces what the one before set up. handleActiveRide
 * rebuilds the same state from a ride snapshot, and validActiveRide decides when on-demand rides
 * are too old to restore.
 */
package com.brivavel.shiftdriver.model.ride;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.DriverToADirectionsEvent;
import com.brivavel.shiftdriver.eventbus.DriverToBDirectionsEvent;
import com.brivavel.shiftdriver.eventbus.RideAcceptedEvent;
import com.brivavel.shiftdriver.eventbus.RideArrivedEvent;
import com.brivavel.shiftdriver.eventbus.RideCancelledEvent;
import com.brivavel.shiftdriver.eventbus.RideCompleteEvent;
import com.brivavel.shiftdriver.eventbus.RidePobEvent;
import com.brivavel.shiftdriver.eventbus.RideRejectedEvent;
import com.brivavel.shiftdriver.eventbus.RideStartedEvent;
import com.brivavel.shiftdriver.eventbus.ScheduledBookingEvent;
import com.brivavel.shiftdriver.model.aa.RideStateEntityDao;
import com.brivavel.shiftdriver.model.pubnub.driver.json.DriverPubNub;
import com.brivavel.shiftdriver.model.pubnub.driver.json.Payload;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.svc.DriverToADirectionsNonStopIntentService;
import com.brivavel.shiftdriver.svc.DriverToBDirectionsNonStopIntentService;
import com.brivavel.shiftdriver.ui.IncomingBookingActivity;
import com.brivavel.shiftdriver.ui.notif.NotifierHelper;
import com.brivavel.util.DateTimeHelper;
import com.brivavel.util.DateTimeUtils;
import com.brivavel.util.MediaHelper;
import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.Date;

/**
 * Has only static methods and constant fields, so all state passes through App.INSTANCE, the
 * default SharedPreferences and the default EventBus rather than through instances.
 */
public class RideStateMachineManager {

	private static final String TAG = RideStateMachineManager.class.getSimpleName();

	/**
	 * Each constant is the last path segment of an action URL; with rideId 42, ACCEPT builds
	 * "%s/rides/42/accept" after the driver_api_endpoint string. Each action method pairs one of
	 * these with the label it saves to RideStateEntityDao.
	 */
	public final static String ACCEPT = "accept";
	public final static String REJECT = "reject";
	public final static String CANCEL = "cancel";
	public final static String UNDISPATCH = "undispatch";
	public final static String NOSHOW_PASSENGER = "noshow_passenger";
	public final static String PICKUP = "pickup";
	public final static String START = "start";
	public final static String POB = "pob";
	public final static String COMPLETE = "complete";

	/**
	 * Unlike dispatchRide, this fetches the ride from the server and branches on the fetched
	 * status rather than the payload's status, passes the whole Ride to IncomingBookingActivity,
	 * and cancels locally on a cancelled status without checking whether that ride is the active
	 * one.
	 */
	public static void dispatchRideOldDoNotUse(final Context ctx, DriverPubNub driverPubNub) {

		Log.i(TAG, "dispatchRide");

	    boolean ok = true;

	    //always call the confirmation
	    try {
	        // The confirmation is tried twice, and any Throwable from the first call triggers the
	        // retry.
	        DriverAPI.notificationsConfirm(ctx, driverPubNub.getToken());
	    }
	    catch (Throwable t) {
	        ok = false;
	    }
	    if (!ok) {
	        //try again
	        try {
	            DriverAPI.notificationsConfirm(ctx, driverPubNub.getToken());
	            ok = true;
	        } catch (Throwable t2) {
	            Log.e(TAG, "dispatchRide notificationsConfirm", t2);
	            // Both branches leave ok true, so a second confirmation failure is only logged and
	            // the ride lookup below still runs.
	            ok = true;
	        }
	    }

	    if (ok) {

	        Ride aRide = null;

	        final Long rideId = driverPubNub.getPayload().getRideId();

	        try {
	            // The fetch is also tried twice; if both attempts fail, aRide stays null and the
	            // null branch below reports it.
	            aRide = DriverAPI.ride(ctx, rideId);
	        }
	        catch (Throwable t) {
	            Log.e(TAG, "dispatchRide ride", t);
	            try {
	                aRide = DriverAPI.ride(ctx, rideId);
	            } catch (Throwable t2) {
	                Log.e(TAG, "dispatchRide ride", t2);
	            }
	        }
	        if (aRide == null) {
	            Log.e(TAG, "dispatchRide ride is NULL");

	            // The missing ride is recorded as a non-fatal exception and nothing is rethrown,
	            // so the push is dropped here; the local notification below appears only in dev
	            // mode.
	            Crashlytics.logException(new IllegalStateException("RideStateMachineManager.dispatchRide ride is NULL"));

	            if (App.INSTANCE.devMode()) {
	                NotifierHelper.sendNotification(ctx, "dispatchRide ride is NULL", "RideStateMachineManager.dispatchRide ride is NULL");
	            }
	        }
	        else {
	            if (aRide.getStatus().equals("dispatched")  ) {

	                switch (driverPubNub.getPayload().getRideKind()) {
	                case "ondemand":

	                    Log.d(TAG, "PUBNUB_PAYLOAD_RIDE_KIND_ONDEMAND about to startActivity");

	                    Intent intent = new Intent(ctx, IncomingBookingActivity.class);
	                    // Passes the whole Ride as an extra, so Ride must be Serializable or
	                    // Parcelable. dispatchRide passes "rideId" and "pubNubToken" instead.
	                    intent.putExtra("ride", aRide);
	                    // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
	                    // non-Activity context; CLEAR_TOP closes activities above an existing
	                    // IncomingBookingActivity instead of stacking another copy.
	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

	                    ctx.startActivity(intent);

	                    Log.d(TAG, "PUBNUB_PAYLOAD_RIDE_KIND_ONDEMAND started Activity");

	                    break;

	                case "scheduled":

	                	// The event is posted straight away on the calling thread; only the sound
	                	// and toast wait for the main thread.
	                	EventBus.getDefault().post(new ScheduledBookingEvent(aRide.getId()));
	                	
	                    //sounds MUST be played on the UI thread
	                    AsyncTask<Void, Void, Void> q = new AsyncTask<Void, Void, Void>() {
	                        @Override
	                        protected Void doInBackground(Void... params) {
	                            return null;
	                        }


	                        @Override
	                        protected void onPostExecute(Void aVoid) {

	                            //alert sound
	                            MediaHelper.playMp3Sound(ctx, R.raw.bingbong, 5);

	                            //alert toast
	                            Toast.makeText(ctx, "New scheduled ride",  Toast.LENGTH_LONG).show();
	                        }
	                    };
	                    // doInBackground does nothing, so the task exists only to run
	                    // onPostExecute on the main thread.
	                    q.execute(null, null);

	                    break;
	                }
	            }
	            else if (aRide.getStatus().equals("cancelled")) {
	                try {
	                    // Retried once; a second failure is only logged, leaving whatever part of
	                    // the local cleanup had already run.
	                    passengerCancelRide(ctx);
	                }
	                catch (Throwable t) {
	                    Log.e(TAG, "failed to cancel ride, trying again", t);
	                    try {
	                        passengerCancelRide(ctx);
	                    }
	                    catch (Throwable t2) {
	                        Log.e(TAG, "failed to cancel ride 2nd time", t2);
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Handles a push for one ride. Only "dispatched" and "cancelled" statuses act; any other
	 * status, or none, is ignored and not confirmed. A null ride id throws here.
	 */
	public static void dispatchRide(final Context ctx, DriverPubNub driverPubNub) {

	    Log.i(TAG, "RideStateMachineManager.dispatchRide");

	    //does NOT check if pubNubPayload is valid
	    Payload pubNubPayload = driverPubNub.getPayload();

	    // Read from driverPubNub again rather than from pubNubPayload; it is final so the
	    // anonymous AsyncTask below can capture it.
	    final Long rideId = driverPubNub.getPayload().getRideId();

	    // The constant is on the left of equals, so a null status matches neither branch instead
	    // of throwing.
	    if ("dispatched".equals(pubNubPayload.getRideStatus())) {

	    	Log.i(TAG, "RideStateMachineManager.dispatchRide RIDE_STATUS_DISPATCHED");

	        //always call the confirmation
	        DriverAPI.notificationsConfirmSafeIgnore(ctx, driverPubNub.getToken());

	        // A kind other than "ondemand" or "scheduled", or none, does nothing beyond the
	        // confirmation already sent.
	        switch (String.valueOf(pubNubPayload.getRideKind())) {
	        case "ondemand":

	            Log.d(TAG, "PUBNUB_PAYLOAD_RIDE_KIND_ONDEMAND about to startActivity");

	            //start the activity from the UI thread
	            AsyncTask<Void, Void, Void> q = new AsyncTask<Void, Void, Void>() {
	                @Override
	                protected Void doInBackground(Void... params) {
	                    return null;
	                }


	                // Runs on the main thread after the empty background step, which is where the
	                // activity is started.
	                @Override
	                protected void onPostExecute(Void aVoid) {

	                    Intent intent = new Intent(ctx, IncomingBookingActivity.class);
	                    // Only the id and the push token travel in the intent; unlike the older
	                    // method, the ride object itself is not passed.
	                    intent.putExtra("rideId", rideId);
	                    intent.putExtra("pubNubToken", driverPubNub.getToken());
	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

	                    ctx.startActivity(intent);

	                    Log.d(TAG, "PUBNUB_PAYLOAD_RIDE_KIND_ONDEMAND started Activity");
	                }
	            };
	            q.execute(null, null);

	            break;

	        case "scheduled":

	            // The rideId comes from the payload and is posted without any server lookup of the
	            // ride.
	            EventBus.getDefault().post(new ScheduledBookingEvent(rideId));

	            //sounds MUST be played on the UI thread
	            AsyncTask<Void, Void, Void> q2 = new AsyncTask<Void, Void, Void>() {
	                @Override
	                protected Void doInBackground(Void... params) {
	                    return null;
	                }

	                @Override
	                protected void onPostExecute(Void aVoid) {

	                    //alert sound
	                    MediaHelper.playMp3Sound(ctx, R.raw.bingbong, 5);

	                    //alert toast
	                    Toast.makeText(ctx, ctx.getString(R.string.new_scheduled_ride),  Toast.LENGTH_LONG).show();
	                }
	            };
	            q2.execute(null, null);

	            break;
	        }
	    }
	    else if ("cancelled".equals(pubNubPayload.getRideStatus())) {
	        try {
	    	    Log.i(TAG, "RideStateMachineManager.dispatchRide RIDE_STATUS_CANCELLED");

	            //always call the confirmation
	            DriverAPI.notificationsConfirmSafeIgnore(ctx, driverPubNub.getToken());

	            // Acts only when the driver is on a ride whose id matches the cancelled one; a
	            // cancel for another ride is confirmed and otherwise ignored. If onActiveRide is
	            // false, short-circuiting means the payload id is never read.
	            if (  (App.INSTANCE.onActiveRide()) && (pubNubPayload.getRideId().equals(  App.INSTANCE.activeRideId()) )  ) {
	                passengerCancelRide(ctx);
	            }
	        }
	        catch (Throwable t) {
	            // Any Throwable in the try lands here, including one from the confirmation or the
	            // id comparison. passengerCancelRide then runs even when the ids were never
	            // compared.
	            Log.e(TAG, "failed to cancel ride, trying again", t);
	            try {
	                passengerCancelRide(ctx);
	            }
	            catch (Throwable t2) {
	                Log.e(TAG, "failed to cancel ride 2nd time", t2);
	            }
	        }
	    }
	}

	/**
	 * Unlike the other actions, this clears the active ride before the server call, so a failed
	 * PUT still leaves no active ride. Every failure, including a null rideId failing at toString,
	 * reaches callers as a RuntimeException wrapping the cause.
	 */
	public static void rejectRide(Context ctx, Long rideId) throws Exception {

		Log.i(TAG, "rejectRide");

		try {
			App.INSTANCE.clearActiveRide();    		
			String url = String.format("%s/rides/%s/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString(), REJECT);
			Ride updatedRide = DriverAPI.putRideAction(ctx, url);
			App.INSTANCE.clearActiveRide();
			// Saves the ride the server returned together with the URL and a button label, so each
			// stored snapshot records the action that produced it.
			RideStateEntityDao.save(ctx, updatedRide, url, "btnClick REJECT");
			EventBus.getDefault().post(new RideRejectedEvent());
		} catch (Throwable t) {
			throw new RuntimeException("rejectRide failed", t);
		}

	}

	/**
	 * The PUT comes first, so a failed request leaves local state untouched. After it come the
	 * active ride, the saved snapshot, both direction services and their sticky events, and the
	 * pickup start time; the event is posted last, once that state is cleared.
	 */
	static public void cancelRide(Context ctx, Long rideId) throws Exception {

        Log.i(TAG, "cancelRide");

        try {
            String url = String.format("%s/rides/%s/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString(), CANCEL);
            Ride driversLatestRideSnapshot = DriverAPI.putRideAction(ctx, url);

            App.INSTANCE.clearActiveRide();

            RideStateEntityDao.save(ctx, driversLatestRideSnapshot, url, "btnClick CANCEL");

            // Both legs' services are stopped because this method does not check which leg the
            // ride is in. Removing the sticky events keeps later subscribers from receiving stale
            // directions.
            ctx.stopService(new Intent(ctx, DriverToADirectionsNonStopIntentService.class));
            EventBus.getDefault().removeStickyEvent(DriverToADirectionsEvent.class);

            ctx.stopService(new Intent(ctx, DriverToBDirectionsNonStopIntentService.class));
            EventBus.getDefault().removeStickyEvent(DriverToBDirectionsEvent.class);

            //cleanup
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("RIDE_ARRIVED_PICKUP_START_TIME");
            // commit writes synchronously, so the key is gone before RideCancelledEvent is posted.
            editor.commit();

            //final action
            EventBus.getDefault().post(new RideCancelledEvent());
        }
        catch (Throwable t) {
            throw new RuntimeException("cancelRide failed", t);
        }
    }

	/**
	 * Same local cleanup as cancelRide, but it calls the undispatch action and saves before
	 * clearing the active ride. Subscribers receive the same RideCancelledEvent, so they cannot
	 * tell the two actions apart.
	 */
	static public void undispatchRide(Context ctx, Long rideId) throws Exception {
		
		Log.i(TAG, "undispatchRide");
        
        try {
            String url = String.format("%s/rides/%s/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString(), UNDISPATCH);
            Ride driversLatestRideSnapshot = DriverAPI.putRideAction(ctx, url);

            RideStateEntityDao.save(ctx, driversLatestRideSnapshot, url, "btnClick CANCEL (UNDISPATCH)");

            App.INSTANCE.clearActiveRide();

            ctx.stopService(new Intent(ctx, DriverToADirectionsNonStopIntentService.class));
            EventBus.getDefault().removeStickyEvent(DriverToADirectionsEvent.class);

            ctx.stopService(new Intent(ctx, DriverToBDirectionsNonStopIntentService.class));
            EventBus.getDefault().removeStickyEvent(DriverToBDirectionsEvent.class);

            //cleanup
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("RIDE_ARRIVED_PICKUP_START_TIME");
            editor.commit();

            //final action
            EventBus.getDefault().post(new RideCancelledEvent());
        }
        catch (Throwable t) {
            throw new RuntimeException("cancelRide failed", t);
        }

	}
	
	/**
	 * Calls the noshow_passenger action with the same ordering and cleanup as cancelRide, and also
	 * ends with a RideCancelledEvent.
	 */
	static public void noshowPassengerRide(Context ctx, Long rideId) throws Exception {
		
		Log.i(TAG, "undispatchRide");
        
try {

    String url = String.format("%s/rides/%s/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString(), NOSHOW_PASSENGER);
    Ride driversLatestRideSnapshot = DriverAPI.putRideAction(ctx, url);

    App.INSTANCE.clearActiveRide();

    RideStateEntityDao.save(ctx, driversLatestRideSnapshot, url, "btnClick NOSHOW_PASSENGER");

    ctx.stopService(new Intent(ctx, DriverToADirectionsNonStopIntentService.class));
    EventBus.getDefault().removeStickyEvent(DriverToADirectionsEvent.class);

    ctx.stopService(new Intent(ctx, DriverToBDirectionsNonStopIntentService.class));
    EventBus.getDefault().removeStickyEvent(DriverToBDirectionsEvent.class);

    //cleanup
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove("RIDE_ARRIVED_PICKUP_START_TIME");
    editor.commit();

    //final action
    EventBus.getDefault().post(new RideCancelledEvent());
}
catch (Throwable t) {
    throw new RuntimeException("cancelRide failed", t);
}

	}
	
	
	/**
	 * Local-only cancel used by the cancelled-push branches, with no PUT and nothing saved to
	 * RideStateEntityDao. Taking no rideId, it clears whatever ride is active. It ends with
	 * postSticky rather than post, so EventBus keeps the event and hands it to screens that
	 * register later, until something removes it.
	 */
	static public void passengerCancelRide(Context ctx) {

        Log.i(TAG, "passengerCancelRide");

        try {

            App.INSTANCE.clearActiveRide();

            ctx.stopService(new Intent(ctx, DriverToADirectionsNonStopIntentService.class));
            EventBus.getDefault().removeStickyEvent(DriverToADirectionsEvent.class);

            ctx.stopService(new Intent(ctx, DriverToBDirectionsNonStopIntentService.class));
            EventBus.getDefault().removeStickyEvent(DriverToBDirectionsEvent.class);

            //cleanup
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("RIDE_ARRIVED_PICKUP_START_TIME");
            editor.commit();

            //final action
            EventBus.getDefault().postSticky(new RideCancelledEvent());
        }
        catch (Throwable t) {
            throw new RuntimeException("cancelRide failed", t);
        }
    }

	static public void acceptRide(Context ctx, Long rideId) throws Exception {

        Log.i(TAG, "acceptRide");

        try {
            String url = String.format("%s/rides/%s/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString(), ACCEPT);
            Ride updatedRideObj = DriverAPI.putRideAction(ctx, url);

            // Only on-demand rides become the active ride and start the driver-to-pickup
            // directions service; an accepted scheduled ride is only saved and announced. A null
            // dispatch type throws and is wrapped like any other failure.
            if (updatedRideObj.getDispatchType().equals("ondemand")) {
                App.INSTANCE.setActiveRide(updatedRideObj);

                Intent driverToAIntent = new Intent(ctx, DriverToADirectionsNonStopIntentService.class);
                driverToAIntent.putExtra("ride", updatedRideObj);
                ctx.startService(driverToAIntent);
            }
            
            RideStateEntityDao.save(ctx, updatedRideObj, url, "btnClick ACCEPT");

            EventBus.getDefault().post(new RideAcceptedEvent(updatedRideObj));
        }
        catch (Throwable t) {
            throw new RuntimeException("acceptRide failed", t);
        }
	}
	
	/**
	 * Replaces the active ride with the server's copy but neither starts nor stops a service, so
	 * the A directions service started by acceptRide keeps running.
	 */
	static public void startRide(Context ctx, final Long rideId) throws Exception {
		
		Log.i(TAG, "startRide");

        try {
            String url = String.format("%s/rides/%s/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString(), START);
            Ride updatedRideObj = DriverAPI.putRideAction(ctx, url);

            App.INSTANCE.setActiveRide(updatedRideObj);

            RideStateEntityDao.save(ctx, updatedRideObj, url, "btnClick ON THE WAY");

            EventBus.getDefault().post(new RideStartedEvent(updatedRideObj));
        }
        catch (Throwable t) {
            throw new RuntimeException("startRide failed", t);
        }
	}

	static public void arrivedRide(Context ctx, Long rideId) throws Exception {

        Log.i(TAG, "arrivedRide");

        try {
            String url = String.format("%s/rides/%s/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString(), PICKUP);
            Ride updatedRideObj = DriverAPI.putRideAction(ctx, url);

            App.INSTANCE.setActiveRide(updatedRideObj);

            RideStateEntityDao.save(ctx, updatedRideObj, url, "btnClick ARRIVED");

            // Hands over from the pickup leg to the destination leg: the A service and its sticky
            // event are removed, then the B service starts with the updated ride.
            ctx.stopService(new Intent(ctx, DriverToADirectionsNonStopIntentService.class));
            EventBus.getDefault().removeStickyEvent(DriverToADirectionsEvent.class);

            Intent driverToBIntent = new Intent(ctx, DriverToBDirectionsNonStopIntentService.class);
            driverToBIntent.putExtra("ride", updatedRideObj);
            ctx.startService(driverToBIntent);

            EventBus.getDefault().post(new RideArrivedEvent(updatedRideObj));
        }
        catch (Throwable t) {
            throw new RuntimeException("arrivedRide failed", t);
        }
	}
	
	/**
	 * Stores the updated active ride and removes the pickup start time while leaving the B
	 * directions service running; completeRide is the method that stops it.
	 */
	static public void pobRide(Context ctx, Long rideId) throws Exception {

        Log.i(TAG, "pobRide");

        try {
            String url = String.format("%s/rides/%s/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString(), POB);
            Ride updatedRideObj = DriverAPI.putRideAction(ctx, url);

            App.INSTANCE.setActiveRide(updatedRideObj);

            //cleanup
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("RIDE_ARRIVED_PICKUP_START_TIME");
            editor.commit();

            RideStateEntityDao.save(ctx, updatedRideObj, url, "btnClick POB");

            EventBus.getDefault().post(new RidePobEvent(updatedRideObj));
        }
        catch (Throwable t) {
            throw new RuntimeException("pobRide failed", t);
        }
	}

	
	/**
	 * Split into a primary block, whose failure is reported and rethrown, and a secondary block,
	 * whose failure is reported and swallowed.
	 */
	static public void completeRide(Context ctx, Long rideId) throws Exception {

        Log.i(TAG, "completeRide");

        // Declared outside the try so the secondary block can reuse the URL and the returned ride.
        String url = null;
        Ride updatedRideObj = null;

        try {
            url = String.format("%s/rides/%s/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString(), COMPLETE);
            updatedRideObj = DriverAPI.putRideAction(ctx, url);

            App.INSTANCE.clearActiveRide();

            //cleanup after the action
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("RIDE_ARRIVED_PICKUP_START_TIME");
            editor.commit();

            // Unlike the other actions, the event is posted before the snapshot is saved, so
            // subscribers hear of completion even if the secondary steps fail.
            EventBus.getDefault().post(new RideCompleteEvent(updatedRideObj));
        }
        catch (Throwable t) {
            // The failure is logged, sent through DriverAPI.slackWebHook and recorded in
            // Crashlytics with its stack trace, then rethrown wrapped, as the other actions do.
            String msg =  "RideStateMachineManager completeRide putRideAction ERROR";
            Log.e(TAG, msg, t);
            final String formattedMsg = String.format("%s: %s", msg, Log.getStackTraceString(t));
            DriverAPI.slackWebHook(ctx, "https://hooks.slack.com/services/YOUR/WEBHOOK/PATH", formattedMsg);
            Crashlytics.logException(  new Exception(formattedMsg)    );
            throw new RuntimeException(msg, t);
        }
        // Reaching this line means the primary block finished, so url is set. updatedRideObj is
        // null only if putRideAction returned null, in which case the B service keeps running and
        // nothing is saved.
        if (
        		(updatedRideObj!=null) &&
        		(url!=null)
        	)
        {
            try {
                ctx.stopService(new Intent(ctx, DriverToBDirectionsNonStopIntentService.class));
                EventBus.getDefault().removeStickyEvent(DriverToBDirectionsEvent.class);

                //TERTIARY STEPS - THESE WILL BE SWALLOWED IF THEY FAIL
                RideStateEntityDao.save(ctx, updatedRideObj, url, "btnClick COMPLETE");
            }
            catch (Throwable t) {
                // Reported the same way as a primary failure, but nothing is rethrown, so the
                // caller still treats the ride as complete.
                String msg = "RideStateMachineManager completeRide Secondary Ops failed: SWALLOWED";
                Log.e(TAG, msg, t);
                final String formattedMsg = String.format("%s: %s", msg, Log.getStackTraceString(t));
                DriverAPI.slackWebHook(ctx, "https://hooks.slack.com/services/YOUR/WEBHOOK/PATH", formattedMsg);
                Crashlytics.logException(  new Exception(String.format("%s: %s", msg, Log.getStackTraceString(t)))   );
            }
        	
        }
	}

	/**
	 * Rebuilds local ride state from a snapshot by mapping status and ongoing stage to what the
	 * action methods set up, with no server call and no save. A null ride, a ride that fails
	 * validActiveRide, or any unlisted status or stage clears the active ride.
	 */
	static public void handleActiveRide(Context ctx, Ride activeRide) {

		if (activeRide!=null) {
			if (validActiveRide(activeRide)) {
				switch (activeRide.getStatus()) {
				case "dispatched":

					// A dispatched ride is cleared rather than set as active; the only thing
					// restored is the booking screen.
					App.INSTANCE.clearActiveRide();

					Log.i(TAG, "handleActiveRide  RIDE_STATUS_DISPATCHED");

					try {

						final String pickupTime = activeRide.getPickup().getTime();

						final Date d = DateTimeHelper.parseSdfServer(pickupTime);

						final float elapsedSeconds = DateTimeUtils.getElapsedSeconds(System.currentTimeMillis(), d.getTime());

						// Example: with elapsedSeconds 12 the booking screen is reopened; at 45
						// the skip is only logged. getElapsedSeconds receives now and the pickup
						// time, both in milliseconds.
						if (elapsedSeconds <= 30f) {
							//force user to check accept / reject button push
                            Intent intent = new Intent(ctx, IncomingBookingActivity.class);
                            intent.putExtra("rideId", activeRide.getId());
                            ctx.startActivity(intent);


						}
						else {
							Log.d(TAG, String.format("RIDE_STATUS_DISPATCHED not launching IncomingBookingActivity - elapsed seconds = %s", elapsedSeconds));

							 
						}
					}
					catch (ParseException pex) {
						// An unparseable pickup time falls back to showing the booking screen
						// rather than dropping the ride.
						Log.e(TAG, "parseException: could not handleActiveRide RIDE_STATUS_DISPATCHED", pex);
						//go ahead and display it on the driver's UI as a fallback... 
						Log.e(TAG, "starting IncomingBookintActivity fallback", pex);
						Crashlytics.logException(pex);
                        Intent intent = new Intent(ctx, IncomingBookingActivity.class);
                        intent.putExtra("rideId", activeRide.getId());
                        ctx.startActivity(intent);
					}

					break;

				case "confirmed":

					Log.i(TAG, "handleActiveRide  RIDE_STATUS_CONFIRMED post RideAcceptedEvent");

					// Sets the active ride for whichever dispatch type passed validActiveRide,
					// then restores the A directions service as acceptRide would.
					App.INSTANCE.setActiveRide(activeRide);

					Intent intentService0 = new Intent(ctx, DriverToADirectionsNonStopIntentService.class);
					intentService0.putExtra("ride", activeRide);
					ctx.startService(intentService0);

					EventBus.getDefault().post(new RideAcceptedEvent(activeRide));

					break;

				case "ongoing":


					// The stage names match the START, PICKUP and POB action segments, and each
					// case restores the service and event that startRide, arrivedRide or pobRide
					// would leave behind.
					switch (activeRide.getStatusOngoingStage()) {
					case "start":

						Log.i(TAG, "handleActiveRide  RIDE_STATUS_ONGOING RIDE_STATUS_ONGOING_STAGE_START post RideStartedEvent");

						App.INSTANCE.setActiveRide(activeRide);

						Intent intentService1 = new Intent(ctx, DriverToADirectionsNonStopIntentService.class);
						intentService1.putExtra("ride", activeRide);
						ctx.startService(intentService1);

						EventBus.getDefault().post(new RideStartedEvent(activeRide));

						break;

					case "pickup":

						Log.i(TAG, "handleActiveRide  RIDE_STATUS_ONGOING RIDE_STATUS_ONGOING_STAGE_PICKUP post RideArrivedEvent");

						App.INSTANCE.setActiveRide(activeRide);

						Intent intentService2 = new Intent(ctx, DriverToBDirectionsNonStopIntentService.class);
						intentService2.putExtra("ride", activeRide);
						ctx.startService(intentService2);

						EventBus.getDefault().post(new RideArrivedEvent(activeRide));

						break;

					case "pob":

						Log.i(TAG, "handleActiveRide  RIDE_STATUS_ONGOING RIDE_STATUS_ONGOING_STAGE_POB post RidePobEvent");

						App.INSTANCE.setActiveRide(activeRide);

						Intent intentService3 = new Intent(ctx, DriverToBDirectionsNonStopIntentService.class);
						intentService3.putExtra("ride", activeRide);
						ctx.startService(intentService3);

						EventBus.getDefault().post(new RidePobEvent(activeRide));

						break;

					// An unrecognised ongoing stage clears the active ride, as an unknown status
					// does.
					default:
						App.INSTANCE.clearActiveRide();
						break;
					}

					break;

				default:
					App.INSTANCE.clearActiveRide();
					break;

				}


			} else {
				App.INSTANCE.clearActiveRide();
			}

		}
		else {
			//activeRide passed thru as null = clear it
			App.INSTANCE.clearActiveRide();
		}
	}
	
	/**
	 * Scheduled rides are always valid; on-demand rides are valid only up to 24 elapsed hours from
	 * pickup; any other dispatch type is invalid. Only ParseException is caught, so other
	 * exceptions, such as a missing pickup, reach the caller.
	 */
	public static boolean validActiveRide(Ride activeRide) {

		boolean b = true;

		try {
			final String pickupTime = activeRide.getPickup().getTime();

			final Date d = DateTimeHelper.parseSdfServer(pickupTime);

			// Example: an on-demand ride with elapsedHours 25 fails both tests, logs a warning and
			// returns false, so handleActiveRide clears it; a scheduled ride at 25 hours passes.
			final float elapsedHours = DateTimeUtils.getElapsedHours(System.currentTimeMillis(), d.getTime());

			if   (   
					( (elapsedHours <= 24f) && ( (activeRide.getDispatchType().equals("ondemand") )) )
					|| (activeRide.getDispatchType().equals("scheduled") )
					) 
			{
				b = true;
			}
			else {
				Log.w(TAG, String.format("will not handleActiveRide - elapsed hours = %s", elapsedHours));
				b = false;
			}    				
		} catch (ParseException pex) {
			//unparseable pickup time still counts as valid
			Log.e(TAG, "parseException: could not handleActiveRide", pex);
			Crashlytics.logException(pex);
		}				


		// b starts true, so it is false only when the dispatch-type test ran and failed.
		return b;
	}



}
