/*
 * Shows an incoming ride offer to the driver, loads its details in the background, and lets the
 * driver accept or refuse it within a 20-second countdown. onCreate reads the ride id from the
 * launching intent and wires the two buttons. It then starts a task that fetches the ride and its
 * fleet, retrying once; on success it fills and reveals the details, starts a notification sound
 * and the countdown, and on failure it reports the error and shows a dialog that closes the
 * screen. Button presses run the matching state-machine call off the main thread, guarded by a
 * shared clicked flag that also holds back countdown display updates and the countdown's own
 * close. The screen leaves when an accept, reject or cancel event arrives over the event bus while
 * in the foreground, when the countdown ends without a pending press, or when the error dialog is
 * dismissed.
 */
package com.brivavel.shiftdriver.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.RideAcceptedEvent;
import com.brivavel.shiftdriver.eventbus.RideCancelledEvent;
import com.brivavel.shiftdriver.eventbus.RideRejectedEvent;
import com.brivavel.shiftdriver.model.aa.FleetEntity;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.model.ride.RideHelper;
import com.brivavel.shiftdriver.model.ride.RideStateMachineManager;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.brivavel.util.DateTimeHelper;
import com.brivavel.util.MediaHelper;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.Date;

public class IncomingBookingActivity extends AppCompatActivity {

private static final String TAG = IncomingBookingActivity.class.getSimpleName();

/**
 * Anchor view for every snackbar shown here, including the progress and retry messages and the
 * rejected notice whose dismissal closes the screen.
 */
private View               coordLayout;
private Button             btnReject;
private Button             btnAccept;
private ProgressBar        mProgressBar;

/**
 * Countdown steps elapsed, from 0 to 200 at one step per 100 ms; the countdown thread writes it
 * and the runnables it posts read it.
 */
private int                mProgressStatus     = 0;
/**
 * Created with the activity on the main thread, so runnables posted to it from the countdown
 * thread run on the UI thread.
 */
private Handler            mMainHandler        = new Handler();
private TextView           txtProgress;
private TextView           txtPlaceholderNotification;
private TextView           txtPlaceholderBookingDetails;
private ImageView          imageViewFleetLogo;
private TextView           txtViewFleetName;
private TextView           txtViewLblPickupTime;
private TextView           txtViewPickupTime;
private TextView           txtLblPickup;
private TextView           txtPickup;
private TextView           txtLblJourneyDistance;
private TextView           txtJourneyDistance;
private TextView           txtLblBookingRejected;

/**
 * Stays null until the ride loads successfully, and is not cleared after it is released.
 */
private MediaPlayer mMediaPlayer;
private FleetEntity fleetEntity;
/**
 * Set by the load task; the button handlers read its id.
 */
private Ride        ride;

/**
 * True from a button press until its server call returns. It blocks a second press on either
 * button, stops countdown text updates and keeps the countdown from closing the screen. It is
 * volatile because the countdown thread reads it.
 */
private volatile boolean    clicked;
/**
 * Stays null if the intent had no rideId extra.
 */
private Long rideId;
private String pubNubToken;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_incoming_booking);
    Log.i(TAG, "onCreate");


    // The extras are removed once read, so later reads of this intent no longer carry them.
    if ( getIntent().hasExtra("rideId") ) {
        this.rideId = getIntent().getLongExtra("rideId", Long.MIN_VALUE);
        getIntent().removeExtra("rideId");
        this.pubNubToken = getIntent().getStringExtra("pubNubToken");
        getIntent().removeExtra("pubNubToken");

    }
   else {
        // Only reports the problem; the setup below still runs with rideId left null.
        App.INSTANCE.dialogThisShouldNotOccur(this, "IncomingBookingActivity missing rideId");
    }

    coordLayout = findViewById(R.id.coordLayout);

    // Get text views
    txtPlaceholderNotification  = (TextView) findViewById(R.id.txt_placeholder_notification);
    txtPlaceholderBookingDetails = (TextView) findViewById(R.id.txt_placeholder_booking_details);
    imageViewFleetLogo          = (ImageView) findViewById(R.id.img_fleet_logo);
    txtViewFleetName            = (TextView) findViewById(R.id.txt_fleet_name);
    txtViewLblPickupTime        = (TextView) findViewById(R.id.txt_lbl_pickup_time);
    txtViewPickupTime           = (TextView) findViewById(R.id.txt_pickup_time);
    txtLblPickup                = (TextView) findViewById(R.id.txt_lbl_pickup);
    txtPickup                   = (TextView) findViewById(R.id.txt_pickup);
    txtLblJourneyDistance       = (TextView) findViewById(R.id.txt_lbl_journey_distance);
    txtJourneyDistance          = (TextView) findViewById(R.id.txt_journey_distance);
    txtLblBookingRejected        = (TextView) findViewById(R.id.txt_lbl_booking_will_be_rejected);
    mProgressBar                = (ProgressBar) findViewById(R.id.progress_bar);
    txtProgress                 = (TextView) findViewById(R.id.progress_bar_text);

    // Configure button click for rejection
    btnReject   = (Button) findViewById(R.id.btn_reject);
    btnReject.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A press while either button's call is still running is ignored.
            if ( !clicked ) {
                // The sound stops on the first press even if the server call later fails.
                stopPlayingNotificationSound();
                clicked = true;
                Log.i(TAG, "btnReject onClick");
                final Context ctx = v.getContext();
                SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            // Undispatched rides are rejected, dispatched ones are cancelled
                            boolean isUndispatch = RideHelper.isUndispatch(ride);
                            if ( isUndispatch )
                                RideStateMachineManager.rejectRide(ctx, ride.getId());
                            else
                                RideStateMachineManager.cancelRide(ctx, ride.getId());

                            // The localized success string serves as a marker: onPostExecute
                            // compares the result against it, and any other text, such as the
                            // stack trace below, counts as failure.
                            return getString(R.string.success);
                        } catch (Throwable t) {
                            Log.e(TAG, "rejectRide ERROR", t);
                            return Log.getStackTraceString(t);
                        }
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // On success nothing else happens here; leaving the screen is left to the
                        // ride events and the countdown.
                        if (!result.equals(ctx.getString(R.string.success)))
                            SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_try_again), Snackbar.LENGTH_SHORT);
                        // Reset after either outcome so the driver can press again after a
                        // failure.
                        clicked = false;
                    }
                };
                // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of
                // queueing behind them on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
            }
        }
    });

    btnAccept   = (Button) findViewById(R.id.btn_accept);
    btnAccept.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ( !clicked ) {
                stopPlayingNotificationSound();
                clicked = true;
                Log.i(TAG, "btnAccept onClick");
                final Context ctx = v.getContext();
                SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            // Unlike reject, accept does not branch on dispatch state.
                            RideStateMachineManager.acceptRide(ctx, ride.getId());
                            return getString(R.string.success);
                        } catch (Throwable t) {
                            Log.e(TAG, "acceptRide ERROR", t);
                            return Log.getStackTraceString(t);
                        }
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if (!result.equals(ctx.getString(R.string.success)))
                            SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_try_again), Snackbar.LENGTH_SHORT);
                        clicked = false;
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
            }
        }
    });



    // Loads the ride and its fleet off the main thread. The result map always carries email and
    // msg, and on both paths it also carries ride and fleetEntity, which are null after two
    // failures.
    AsyncTask<Void, Void, SimpleArrayMap<String, Object>> asyncTask = new AsyncTask<Void, Void, SimpleArrayMap<String, Object>>() {
        @Override
        protected SimpleArrayMap<String, Object> doInBackground(Void... params) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IncomingBookingActivity.this);
            // Read here so the error reports can include it; "no email" is the fallback when no
            // value is stored.
            final String email = sharedPreferences.getString("auth_origin_email", "no email");

            SimpleArrayMap<String, Object> simpleArrayMap = new SimpleArrayMap<>();
            simpleArrayMap.put("email", email);
            try {
                // The fields are assigned directly as well as put in the map; onPostExecute reads
                // the fields, which AsyncTask makes visible on the main thread.
                ride = DriverAPI.ride(IncomingBookingActivity.this, rideId);
                // The fleet comes from local storage, keyed by the ride's fleet id; when it is
                // null, onPostExecute leaves the fleet views as laid out.
                fleetEntity = FleetEntityDao.getByFleetId(RideHelper.fleetId(ride));
                simpleArrayMap.put("ride", ride);
                simpleArrayMap.put("fleetEntity", fleetEntity);
                simpleArrayMap.put("msg", getString(R.string.success));
            }
            catch(Throwable t) {
                Log.e(TAG, "ERROR /ride failed", t);
                // Retry once
                try {
                    // Two attempts in total, back to back with no delay; a failure in either the
                    // fetch or the fleet lookup triggers the second one.
                    ride = DriverAPI.ride(IncomingBookingActivity.this, rideId);
                    fleetEntity = FleetEntityDao.getByFleetId(RideHelper.fleetId(ride));
                    simpleArrayMap.put("ride", ride);
                    simpleArrayMap.put("fleetEntity", fleetEntity);
                    simpleArrayMap.put("msg", getString(R.string.success));
                }
                catch(Throwable t1) {
                    Log.e(TAG, "ERROR /ride failed", t1);
                    simpleArrayMap.put("ride", null);
                    simpleArrayMap.put("fleetEntity", null);
                    // This msg no longer equals the success string, which routes onPostExecute to
                    // the error branch.
                    simpleArrayMap.put("msg", String.format("/ride failed %s", Log.getStackTraceString(t1)));
                    Crashlytics.logException(t1);

                    // Sent on its own thread so doInBackground returns without waiting for the
                    // report; a failure to send is only printed.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                DriverAPI.slackWebHook(IncomingBookingActivity.this,
                                        "https://hooks.slack.com/services/SLACK_WEBHOOK_PLACEHOLDER", email + "  " + App.INSTANCE.getPackageName() +
                                                "\n" + Log.getStackTraceString(t1));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
            return simpleArrayMap;
        }

        @Override
        protected void onPostExecute(final SimpleArrayMap<String, Object> simpleArrayMap) {
            // Success is decided by the msg marker alone, since msg is set on every path.
            if ( simpleArrayMap.get("msg").equals(getString(R.string.success)) ) {

                if ( fleetEntity != null ) {
                    final TextView txtViewFleetName = (TextView) findViewById(R.id.txt_fleet_name);
                    final ImageView imageViewFleetLogo = (ImageView) findViewById(R.id.img_fleet_logo);
                    if (!TextUtils.isEmpty(fleetEntity.fleetName)) {
                        txtViewFleetName.setText(fleetEntity.fleetName);
                    }
                    if (!TextUtils.isEmpty(fleetEntity.fleetLogoUrlSmall)) {
                        Picasso.with(IncomingBookingActivity.this).load(fleetEntity.fleetLogoUrlSmall).fit()
                                .placeholder(R.drawable.ph_fleet_small).transform(new CircleTransformation()).into(imageViewFleetLogo);
                    }
                }

                // Show fleet name and logo if the fleet is known
                if (fleetEntity != null) {
                    if (!TextUtils.isEmpty(fleetEntity.fleetName))
                        txtViewFleetName.setText(fleetEntity.fleetName);
                    if (!TextUtils.isEmpty(fleetEntity.fleetLogoUrlSmall)) {
                        Picasso.with(IncomingBookingActivity.this).load(fleetEntity.fleetLogoUrlSmall).fit()
                                .placeholder(R.drawable.ph_fleet_small).transform(new CircleTransformation()).into(imageViewFleetLogo);
                    }
                }

                // Pickup time
                Date dateLocalTime = null;
                try {
                    Log.d(TAG, String.format("ridePickupTime=%s", ride.getPickup().getTime()));
                    // The server time string is parsed to a Date and reformatted for display. If
                    // parsing fails, the pickup time view keeps its layout text and the rest of
                    // the screen still fills in.
                    dateLocalTime = DateTimeHelper.parseSdfServer(ride.getPickup().getTime());
                    String datestr = DateTimeHelper.sdfIncomingBooking.format(dateLocalTime);
                    txtViewPickupTime.setText(datestr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Pickup location
                txtPickup.setText(ride.getPickup().getLocation());

                // Journey distance
                String distanceStr = String.format("%.1f", ride.getEstimatedDistance().doubleValue() / 1000d);
                // The estimated distance is treated as metres: 12345 becomes 12.345 and is shown
                // as 12.3km. String.format uses the default locale, so the decimal separator
                // follows it.
                txtJourneyDistance.setText(String.format("%skm", distanceStr));

                // Show booking details and buttons and play sound
                txtPlaceholderNotification.setVisibility(View.GONE);
                txtPlaceholderBookingDetails.setVisibility(View.GONE);
                imageViewFleetLogo.setVisibility(View.VISIBLE);
                txtViewFleetName.setVisibility(View.VISIBLE);
                txtViewLblPickupTime.setVisibility(View.VISIBLE);
                txtViewPickupTime.setVisibility(View.VISIBLE);
                txtLblPickup.setVisibility(View.VISIBLE);
                txtPickup.setVisibility(View.VISIBLE);
                txtLblJourneyDistance.setVisibility(View.VISIBLE);
                txtJourneyDistance.setVisibility(View.VISIBLE);
                txtLblBookingRejected.setVisibility(View.VISIBLE);
                // The buttons appear only here, on the success path, so a press can only happen
                // once ride has been loaded.
                btnReject.setVisibility(View.VISIBLE);
                btnAccept.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                txtProgress.setVisibility(View.VISIBLE);
                // The returned player is kept so that every exit path can stop it through
                // stopPlayingNotificationSound.
                mMediaPlayer = MediaHelper.playMp3Sound(IncomingBookingActivity.this, R.raw.caribbean, true);

                // The countdown runs only after a successful load. On the error path the screen
                // stays open behind the dialog and closes with it.
                startProgressBar();

            }
            else {
                // ERROR
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The report holds the stored email, the package name and the failure
                            // message, which already carries the stack trace.
                            DriverAPI.slackWebHook(IncomingBookingActivity.this,
                                    "https://hooks.slack.com/services/SLACK_WEBHOOK_PLACEHOLDER", simpleArrayMap.get("email") + "  " + App.INSTANCE.getPackageName() +
                                            "\n" + simpleArrayMap.get("msg"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();

                Log.e(TAG, simpleArrayMap.get("msg").toString());
                // The dismiss listener runs on any dismissal, including the OK button, so every
                // way out of this dialog finishes the activity.
                MaterialDialog materialDialog = new MaterialDialog.Builder(IncomingBookingActivity.this)
                        .title("ERROR")
                        .content("COULD NOT DISPLAY INCOMING BOOKING\nPLEASE CONTACT SUPPORT")
                        .positiveText(android.R.string.ok)
                        // no countdown runs and back is disabled: the screen closes with the dialog
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    };
    // Uses the default serial executor, unlike the button tasks.
    asyncTask.execute(null, null);
}

@Override
protected void onResume() {
    super.onResume();
    // Registration lasts only while the screen is in the foreground and is paired with the
    // unregister in onPause; the check keeps a resume from registering the same subscriber twice.
    if ( !EventBus.getDefault().isRegistered(this) )
        EventBus.getDefault().register(this);
}

@Override
protected void onPause() {
    super.onPause();
    // Events posted while the screen is paused are not delivered here.
    EventBus.getDefault().unregister(this);
}

/**
 * EventBus calls methods named onEventBackgroundThread off the main thread, so the work hops to
 * the UI thread before touching views or starting activities.
 */
public void onEventBackgroundThread(final RideAcceptedEvent event) {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(IncomingBookingActivity.this, MapActivity.class);
            // CLEAR_TOP with NEW_TASK brings MapActivity to the front, removing any activities
            // above an existing instance in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("dispatched", true);
            // The ride passed on is the one carried by the event, not the ride this screen loaded.
            intent.putExtra("ride", event.getRide());
            startActivity(intent);
            stopPlayingNotificationSound();
            finish();
        }
    });

}

/**
 * Shows the rejected notice and closes the screen once the snackbar's view is detached, that is,
 * after the short snackbar is dismissed.
 */
public void onEventBackgroundThread(RideRejectedEvent event) {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            stopPlayingNotificationSound();
            Snackbar snackbar = Snackbar.make(coordLayout, IncomingBookingActivity.this.getString(R.string.booking_rejected), Snackbar.LENGTH_SHORT);
            snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    finish();
                }
            });
            snackbar.show();
        }
    });

}

/**
 * Handled the same way as a rejection, with the same booking_rejected text.
 */
public void onEventBackgroundThread(RideCancelledEvent event) {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            stopPlayingNotificationSound();
            Snackbar snackbar = Snackbar.make(coordLayout, IncomingBookingActivity.this.getString(R.string.booking_rejected), Snackbar.LENGTH_SHORT);
            snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    finish();
                }
            });
            snackbar.show();
        }
    });
}

/**
 * Runs on a plain thread so the sleeps do not block the UI, and posts progress back through
 * mMainHandler. Since mProgressStatus is never reset, the countdown runs once per activity.
 */
private void startProgressBar() {
    new Thread(new Runnable() {
        public void run() {
            // Count down 20 seconds in 100ms steps, then close unless a button was pressed
            while (mProgressStatus < 200) {
                try {
                    // An interrupt only shortens that one step; the loop carries on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                mProgressStatus++;
                // While a press is pending no updates are posted, though the count keeps
                // advancing.
                if ( !clicked ) {
                    mMainHandler.post(new Runnable() {
                        public void run() {
                            mProgressBar.setProgress(mProgressStatus);
                            // The label shows whole seconds left: at step 15 it shows 20 - 1 = 19,
                            // and at step 200 it shows 0. The bar is set to the raw step count, so
                            // it fills completely only if its maximum is 200.
                            txtProgress.setText(Integer.toString(20 - mProgressStatus / 10));
                        }
                    });
                }
            }
            // The sound stops when the countdown ends, whether or not a button was pressed.
            stopPlayingNotificationSound();
            // If a press is still pending at the end, the screen stays open and what happens next
            // depends on that press's outcome.
            if ( !clicked ) {
                finish();
            }
        }
    }).start();
}

/**
 * Back is ignored, so the screen leaves only through the ride events, the countdown or the error
 * dialog.
 */
@Override
public void onBackPressed() {
    // do nothing
}

/**
 * Called from both buttons, the countdown and the event handlers, so it can run more than once.
 * The field is not cleared after release, and any error from calling a released player is logged
 * instead of thrown.
 */
private void stopPlayingNotificationSound() {
    if( mMediaPlayer != null ) {
        try {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        catch(Throwable e) {
            Log.e(TAG, "Error stopPlayingNotificationSound", e);
        }
    }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_incoming_booking, menu);
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_settings) {
        // The settings item is consumed with no action; other items get the default handling.
        return true;
    }

    return super.onOptionsItemSelected(item);
}
}
