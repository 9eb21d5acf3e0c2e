/*
 * Runs a loop that, every 20 seconds, posts the driver's position as a Crumb through DriverAPI
 * when a location is known, a vehicle is in use and the driver is available. Start intents cache a
 * vehicle id in default SharedPreferences under VEHICLE_IN_USE, register with the default EventBus
 * and schedule the tick once. LocationEvents fill currentLocation, which the tick reads. Each
 * sending tick also restarts PubNubNonStopIntentService if it is not running, and onDestroy stops
 * the ticks, sends a final unavailable crumb and posts CrumbShutdownEvent.
 */
package com.brivavel.shiftdriver.svc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.CrumbShutdownEvent;
import com.brivavel.shiftdriver.eventbus.LocationEvent;
import com.brivavel.shiftdriver.model.crumb.json.Crumb;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.ui.notif.NotifierHelper;
import com.brivavel.util.loc.LocationGoogleApiClientManager;
import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CrumbNonStopIntentService extends NonStopIntentService {

	private static final String TAG = CrumbNonStopIntentService.class.getSimpleName();

	/**
	 * Written on an EventBus background thread and read on the executor thread; while it is null,
	 * no crumb is sent.
	 */
	private Location currentLocation;

	public CrumbNonStopIntentService() {
		super("CrumbNonStopIntentService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// The superclass runs first, then the shared location client manager is asked to connect;
		// START_STICKY makes Android recreate the service after its process is killed.
		super.onStartCommand(intent, flags, startId);
		LocationGoogleApiClientManager.getInstance().requestConnection();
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
			/*
			 * Get the current VEHICLE_IN_USE, if not set fetch
			 */
			Long vehicleInUseId = PreferenceManager.getDefaultSharedPreferences(this)
					.getLong("VEHICLE_IN_USE", Long.MIN_VALUE);
			// Long.MIN_VALUE is the getLong default, so it means no vehicle id is stored yet; only
			// then is the API asked.
			if (vehicleInUseId == Long.MIN_VALUE) {
				try {
					/*
					 * Get valid vehicles, if any
					 */
					Vehicle[] vehiclesInUse = DriverAPI.vehiclesInUse(this);
					// A null or empty result leaves the key unset, so the next start intent tries
					// the fetch again.
					if (vehiclesInUse != null && vehiclesInUse.length > 0) {
						final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = settings.edit();
						/*
						 * The first vehicle in use is stored
						 */
						Log.d(TAG, String.format("SAVING TO PREFS VEHICLE_IN_USE=%s", vehicleInUseId));
						editor.putLong("VEHICLE_IN_USE", vehiclesInUse[0].getVehicleId());
						// commit writes synchronously, so the key is in place before the tick is
						// scheduled below.
						editor.commit();
					}
				} catch (Throwable t) {
					// Failures are only logged; registration and scheduling below still happen.
					Log.e(TAG, "COULD NOT FETCH DriverAPI.vehiclesInUse");
				}
			} else {
				Log.d(TAG, String.format("VEHICLE_IN_USE=%s", vehicleInUseId));
			}

			/**
			 * Get <<shared>> eventbus
			 */
			if (!EventBus.getDefault().isRegistered(this)) {
				// registerSticky also delivers the last sticky LocationEvent, if any, so
				// currentLocation can be set before a new fix arrives.
				EventBus.getDefault().registerSticky(this);
			}
			// First tick runs immediately, then every 20 seconds. The executor has a single
			// thread, so ticks never overlap; later start intents keep the one schedule.
			if (future == null) {
				future = scheduledExecutorService.scheduleAtFixedRate(runnable, 0, 20, TimeUnit.SECONDS);
			}
		}
	}

	ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> future;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Read fresh each tick, so a vehicle id stored after scheduling is picked up.
				Long vehicleInUseId = PreferenceManager
						.getDefaultSharedPreferences(CrumbNonStopIntentService.this)
						.getLong("VEHICLE_IN_USE", Long.MIN_VALUE);
				// 0 is returned when the key is absent, and nothing is sent unless the id is
				// positive.
				Long driverId = PreferenceManager
						.getDefaultSharedPreferences(CrumbNonStopIntentService.this)
						.getLong("auth_record_driver_id", 0);

				// send crumb
				if (currentLocation != null && App.isVehicleInUse(CrumbNonStopIntentService.this)
						&& driverId > 0) {
					// Example: location known, vehicle in use, driver id 42, driver unavailable;
					// the else branch only logs, so nothing is sent and the PubNub check is
					// skipped.
					if (App.isDriverAvailable(CrumbNonStopIntentService.this)) {
						// If sending throws, the outer catch logs it and the PubNub check is
						// skipped for this tick.
						sendCrumb(vehicleInUseId, App.isDriverAvailable(CrumbNonStopIntentService.this));
						boolean isPubNubServiceRunning = App.INSTANCE.isServiceRunning(PubNubNonStopIntentService.class);
						if (!isPubNubServiceRunning) {
							Log.e(TAG, "PubNubNonStopIntentService is NOT RUNNING!  RESTARTING");
							if (App.INSTANCE.me()) {
								// The AsyncTask's background step does nothing, so its only effect
								// is sending the notification from onPostExecute on the main
								// thread.
								new AsyncTask<Void, Void, Void>() {

									@Override
									protected Void doInBackground(Void... params) {
										return null;
									}

									@Override
									protected void onPostExecute(Void aVoid) {
										NotifierHelper.sendNotification(CrumbNonStopIntentService.this,
												"PubNubService NotRunning", "Restarting PubNubNonStopIntentService");
									}
								}.execute(null, null);
							}
							if (App.INSTANCE.devMode()) {
								// In dev mode, a report with the stored email and package name
								// goes to a webhook on its own thread, keeping the network call
								// off the tick; errors are only printed.
								new Thread() {
									@Override
									public void run() {
										try {
											String emailLoggedInAs = PreferenceManager
													.getDefaultSharedPreferences(
															CrumbNonStopIntentService.this)
													.getString("auth_origin_email", "no email");
											StringBuilder sb = new StringBuilder();
											sb.append(emailLoggedInAs);
											sb.append("  ");
											sb.append(App.INSTANCE.getPackageName());
											sb.append("\n");
											sb.append("PubNubNonStopIntentService is NOT RUNNING!  RESTARTING");
											DriverAPI
													.slackWebHook(
															CrumbNonStopIntentService.this,
															"https://hooks.slack.com/services/YOUR_WEBHOOK_PATH",
															sb.toString());
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}.start();
							}

							// Reported without throwing, then PubNubNonStopIntentService is
							// started again from this tick.
							Crashlytics.logException(new IllegalStateException("PubNubService NOT RUNNING Restarting PubNubNonStopIntentService"));
							startService(new Intent(
									CrumbNonStopIntentService.this,
									PubNubNonStopIntentService.class));
						} else {
							Log.d(TAG, "PubNubNonStopIntentService is running");
						}
					} else {
						Log.d(TAG, "PubNubNonStopIntentService is running, Driver is not available. not sending crumb");
					}
				} else {
					// Reached when location is missing, no vehicle counts as in use, or the driver
					// id is not positive.
					Log.e(TAG, String.format("Could NOT send Crumb currentLocation=%s vehicleInUseId=%s", (currentLocation == null ? false : true)+"", vehicleInUseId));
				}
			} catch (Throwable t) {
				// Catching Throwable keeps the schedule alive, because an exception escaping run()
				// would cancel all later executions of a scheduleAtFixedRate task.
				Log.e(TAG, "crumb failed to send", t);
			}
		}
	};

	/**
	 * Combines the stored driver id, the given vehicle id and availability, the busy flag from App
	 * and currentLocation; a null currentLocation makes it throw, which its callers catch.
	 */
	private void sendCrumb(Long vehicleInUseId, boolean driverAvailable) throws Exception {
		Crumb crumb = new Crumb();
		Long driverId = PreferenceManager
				.getDefaultSharedPreferences(CrumbNonStopIntentService.this)
				.getLong("auth_record_driver_id", 0);
		crumb.setDriverId(driverId);
		crumb.setVehicleId(vehicleInUseId);
		crumb.setDriverAvailable(driverAvailable);
		crumb.setBusy(App.INSTANCE.onActiveRide());
		crumb.setLat(currentLocation.getLatitude());
		crumb.setLng(currentLocation.getLongitude());
		DriverAPI.crumbsNew(CrumbNonStopIntentService.this, crumb);
		Log.d(TAG, String.format("crumb successfully sent driverId=%s  available=%s  busy=%s", driverId.toString(), driverAvailable, App.INSTANCE.onActiveRide()));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Order matters: unregister and stop the ticks, send a final unavailable crumb on a
		// separate thread, then post CrumbShutdownEvent from another thread after a 5000 ms wait,
		// so the main thread is not held.
		Log.w(TAG, String.format("onDestroy  driverAvail=%s", App.isDriverAvailable(CrumbNonStopIntentService.this)));
		EventBus.getDefault().unregister(this);
		// shutdown lets a running tick finish but stops further periodic runs.
		scheduledExecutorService.shutdown();
		/*
		 * send a non-driver-available crumb
		 */
		new Thread() {
			@Override
			public void run() {
				try {
					Long vehicleInUseId = PreferenceManager
							.getDefaultSharedPreferences(CrumbNonStopIntentService.this)
							.getLong("VEHICLE_IN_USE", Long.MIN_VALUE);
					// If this throws for any reason, one retry with vehicle id 0 follows, and a
					// second failure is only logged.
					sendCrumb(vehicleInUseId, false);
				} catch (Throwable e) {
					try {
						sendCrumb(0L, false);
					} catch (Throwable t) {
						Log.e(TAG, "Could not send crumb driver NotAvailable", t);
					}
				}
			}
		}.start();

		/**
		 * Broadcast the shutdown to other services
		 */
		new Thread() {
			@Override
			public void run() {
				try {
					// An interrupt only ends the wait early; the event is still posted.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				EventBus.getDefault().post(new CrumbShutdownEvent());
			}
		}.start();
	}

	/**
	 * Saves the latest location information
	 *
	 * @param locationEvent
	 */
	public void onEventBackgroundThread(LocationEvent locationEvent) {
		// The onEventBackgroundThread name makes EventBus call this off the main thread; each
		// event replaces the reference, so ticks use the latest fix.
		currentLocation = locationEvent.getLocation();
	}

	/**
	 * Returns true at the first running task whose base activity belongs to this package; an empty
	 * task list gives false.
	 */
	public boolean isAppRunning() {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> RunningTask = mActivityManager
				.getRunningTasks(Integer.MAX_VALUE);
		boolean isAppRunning = false;
		for (ActivityManager.RunningTaskInfo ar : RunningTask) {
			if (ar.baseActivity.getPackageName().equals(getPackageName())) {
				isAppRunning = true;
				break;
			}
		}
		return isAppRunning;
	}

}
