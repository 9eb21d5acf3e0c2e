package com.brivavel.shiftdriver.svc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.ride.RideHelper;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.ui.MapActivity;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ActiveRideIntentService extends IntentService {

	private static final String TAG = ActiveRideIntentService.class
			.getSimpleName();

	public static final String ACTION_FOO = "com.brivavel.shiftdriver.svc.action.FOO";
	private static final String ACTION_BAZ = "com.brivavel.shiftdriver.svc.action.BAZ";

	private static final String EXTRA_PARAM1 = "com.brivavel.shiftdriver.svc.extra.PARAM1";
	private static final String EXTRA_PARAM2 = "com.brivavel.shiftdriver.svc.extra.PARAM2";

	/**
	 * Starts this service to perform action Foo with the given parameters. If
	 * the service is already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	public static void startActionFoo(Context context, String param1,
			String param2) {
		Intent intent = new Intent(context, ActiveRideIntentService.class);
		intent.setAction(ACTION_FOO);
		intent.putExtra(EXTRA_PARAM1, param1);
		intent.putExtra(EXTRA_PARAM2, param2);
		context.startService(intent);
	}

	/**
	 * Starts this service to perform action Baz with the given parameters. If
	 * the service is already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	public static void startActionBaz(Context context, String param1,
			String param2) {
		Intent intent = new Intent(context, ActiveRideIntentService.class);
		intent.setAction(ACTION_BAZ);
		intent.putExtra(EXTRA_PARAM1, param1);
		intent.putExtra(EXTRA_PARAM2, param2);
		context.startService(intent);
	}

	public ActiveRideIntentService() {
		super("ActiveRideIntentService");
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. A null intent is ignored, and
	 * only ACTION_FOO is acted on.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_FOO.equals(action)) {

				try {
					/*
					 * check if there is an ActiveRide
					 */
					Ride activeRide = pullAndFindActiveRide(this);
					// With no active ride found, App's record of the active ride is cleared.
					if (activeRide != null) {
						Log.i(TAG, String.format("found ActiveRide %s %s %s",
								activeRide.getId(), activeRide.getStatus(),
								activeRide.getStatusOngoingStage()));
						handleActionFoo(this, activeRide);
					} else {
						App.INSTANCE.clearActiveRide();
					}
				} catch (Throwable t) {
					/*
					 * retry
					 */
					try {
						// A single retry of the whole fetch. If the retry also fails, the error is
						// dropped and App's state is left as it was.
						Ride activeRide = pullAndFindActiveRide(this);
						if (activeRide != null) {
							handleActionFoo(this, activeRide);
						} else {
							App.INSTANCE.clearActiveRide();
						}
					} catch (Throwable td) {
						// a failed retry is ignored
					}
				}
			}
		}
	}

	/**
	 * Fetches the rides, sorts them descending and returns the active one, or null if none is
	 * active. Network and parse errors propagate to the caller.
	 */
	public static Ride pullAndFindActiveRide(Context ctx) throws Exception {
		/*
		 * check if this is still an ActiveRide
		 */
		Ride[] rides = DriverAPI.rides(ctx);
		Ride activeRide = RideHelper.findActiveRide(RideHelper
				.sortDesc(rides));
		return activeRide;
	}

	/**
	 * Starts the crumb service and opens the map for the given active ride.
	 */
	public static void handleActionFoo(Context ctx, Ride activeRide) {
		
        Log.d(TAG, "startService PubNubCrumbNonStopIntentService ActiveRideIntentService");
		// The crumb service is started before the map is opened.
		ctx.startService(new Intent(ctx, PubNubCrumbNonStopIntentService.class));

		Intent i = new Intent(ctx, MapActivity.class);
		// putExtra only accepts the Ride because it is Serializable or Parcelable.
		i.putExtra("ride", activeRide);
		// NEW_TASK is required because ctx may be a service rather than an activity. CLEAR_TOP
		// brings an existing MapActivity forward and closes the activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(i);

	}

	/**
	 * Handle action Baz in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionBaz(String param1, String param2) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
