/*
 * Presents an incoming ride offer for a limited time. onResume fills in the fleet, pickup time,
 * pickup location and distance, then starts a looping alert sound and a 20-second countdown on its
 * own thread. Accept and reject send their request on the AsyncTask thread pool. The volatile
 * clicked flag, shared between those buttons and the countdown thread, blocks repeat taps and
 * keeps the countdown from reporting a timeout. Outcomes arrive as EventBus events while the
 * fragment is registered, between onResume and onPause: an accepted ride opens MapActivity, and a
 * rejected one finishes the host activity after a snackbar. If the countdown ends untouched, the
 * host activity is notified through IncomingProgressBarFinishedListener.
 */
package com.brivavel.shiftdriver.ui.ride.incoming;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.eventbus.RideAcceptedEvent;
import com.brivavel.shiftdriver.eventbus.RideRejectedEvent;
import com.brivavel.shiftdriver.model.aa.FleetEntity;
import com.brivavel.shiftdriver.model.ride.RideHelper;
import com.brivavel.shiftdriver.model.ride.RideStateMachineManager;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.brivavel.util.DateTimeHelper;
import com.brivavel.util.MediaHelper;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.Date;

/**
 * Use the {@link IncomingBookingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IncomingBookingFragment extends Fragment {
    private static final String TAG = IncomingBookingFragment.class.getSimpleName();
    private static final String ARG_RIDE = "ride";
    private static final String ARG_FLEETENTITY = "fleetEntity";

    /**
     * Set from the host activity in onAttach. It is called from the countdown thread, not the UI
     * thread.
     */
    private IncomingProgressBarFinishedListener incomingProgressBarFinishedListener;
    private ProgressBar mProgressBar;
    /**
     * Created in the constructor with the no-argument Handler, so it is bound to the looper of the
     * thread that builds the fragment, and that thread must have one. The countdown thread posts
     * its UI updates through it.
     */
    private Handler mMainHandler;
    /**
     * Countdown step, from 0 to 200, one step per 100 ms. It is written only by the countdown
     * thread and read by the runnables that thread posts. It is never reset, so it keeps its value
     * across resumes.
     */
    private int mProgressStatus = 0;

    private View coordLayout;

    private TextView txtProgress;
    private TextView txtViewPickupTime;
    private TextView txtViewFleetName;
    private ImageView imageViewFleetLogo;
    private TextView txtPickup;
    private TextView txtJourneyDistance;

    private String mParam1;
    private String mParam2;

    private Ride ride;
    private FleetEntity fleetEntity;
    private Button btnAccept;
    private Button btnReject;

    /**
     * Player started in each onResume. stopPlayingNotificationSound releases it but does not clear
     * the field.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Countdown thread. startProgressBar checks it so that a resume does not start a second thread
     * while this one runs.
     */
    private Thread progressThread;

    /**
     * Also read by the progress thread. While it is set, progress updates stop and the timeout
     * listener is skipped. volatile makes the UI thread's writes visible there. It is cleared when
     * a request fails, so the countdown display and timeout resume.
     */
    private volatile boolean clicked;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param ride   ride
     * @param fleetEntity  fleetEntity
     * @return A new instance of fragment IncomingBookingFragment.
     */
    public static IncomingBookingFragment newInstance(Ride ride, FleetEntity fleetEntity) {
        IncomingBookingFragment fragment = new IncomingBookingFragment();
        Bundle args = new Bundle();
        // Both go in as Serializable arguments, so they come back when the system recreates the
        // fragment.
        args.putSerializable(ARG_RIDE, ride);
        args.putSerializable(ARG_FLEETENTITY, fleetEntity);
        fragment.setArguments(args);
        return fragment;
    }

    public IncomingBookingFragment() {
        // Required empty public constructor
        mMainHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, ride stays null while onResume dereferences it, so the fragment must
        // come from newInstance. fleetEntity may be null, and onResume checks for that.
        if (getArguments() != null) {
            ride = (Ride) getArguments().get(ARG_RIDE);
            fleetEntity = (FleetEntity) getArguments().get(ARG_FLEETENTITY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_incoming_booking, container, false);
        final Context ctx = view.getContext();
        coordLayout = view.findViewById(R.id.coordLayout);

        btnAccept = (Button) view.findViewById(R.id.btn_accept);

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a request is pending or after an accept or reject has
                // succeeded. The countdown thread reads the same flag.
                if (!clicked) {
                    // The sound stops before the request is sent, even if the request then fails.
                    stopPlayingNotificationSound();
                    // From here on, the countdown thread stops updating the bar. Unless a failure
                    // clears the flag again, it also won't report a timeout.
                    clicked = true;
                    Log.i(TAG, "btnAccept onClick");
                    final Context ctx = v.getContext();
                    SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String message;
                            // Any Throwable becomes the stack-trace text, so onPostExecute tells a
                            // failure from success by comparing the result with the success
                            // string.
                            try {
                                RideStateMachineManager.acceptRide(ctx, ride.getId());
                                message = ctx.getString(R.string.success);
                            } catch (Throwable t) {
                                Log.e(TAG, "acceptRide ERROR", t);
                                message = Log.getStackTraceString(t);
                            }
                            return message;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // Only the retry message needs the fragment to be attached, because of
                            // getString. The flag handling below runs either way.
                            if (getActivity() != null && isAdded() && !result.equals(ctx.getString(R.string.success))) {
                                SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_try_again), Snackbar.LENGTH_SHORT);
                            }
                            // an accepted ride ends the countdown; after a failure it goes on
                            if (!result.equals(ctx.getString(R.string.success))) {
                                clicked = false;
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                }
            }
        });

        btnReject = (Button) view.findViewById(R.id.btn_reject);
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clicked) {
                    stopPlayingNotificationSound();
                    clicked = true;

                    Log.i(TAG, "btnReject onClick");
                    final Context ctx = v.getContext();
                    SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String message;
                            try {
                                // isUndispatch picks the request: true sends rejectRide, false
                                // sends cancelRide, both for the same ride id.
                                boolean isUndispatch = RideHelper.isUndispatch(ride);
                                if (isUndispatch) {
                                    RideStateMachineManager.rejectRide(ctx, ride.getId());
                                } else {
                                    RideStateMachineManager.cancelRide(ctx, ride.getId());
                                }
                                message = ctx.getString(R.string.success);
                            } catch (Throwable t) {
                                Log.e(TAG, "rejectRide ERROR", t);
                                message = Log.getStackTraceString(t);
                            }
                            return message;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            if (getActivity() != null && isAdded() && !result.equals(ctx.getString(R.string.success))) {
                                SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_try_again), Snackbar.LENGTH_SHORT);
                            }
                            // a turned-down ride ends the countdown; after a failure it goes on
                            if (!result.equals(ctx.getString(R.string.success))) {
                                clicked = false;
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                }
            }
        });

        txtViewPickupTime = (TextView) view.findViewById(R.id.txt_pickup_time);
        txtPickup = (TextView) view.findViewById(R.id.txt_pickup);
        txtJourneyDistance = (TextView) view.findViewById(R.id.txt_journey_distance);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        txtProgress = (TextView) view.findViewById(R.id.progress_bar_text);

        txtViewFleetName = (TextView) view.findViewById(R.id.txt_fleet_name);
        imageViewFleetLogo = (ImageView) view.findViewById(R.id.img_fleet_logo);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run many times, and EventBus throws when an already registered subscriber
        // registers again. onPause unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Fleet data is optional. The name and logo are set only when present and non-empty;
        // otherwise the layout's text and image stay.
        if (fleetEntity != null) {
            if (!TextUtils.isEmpty(fleetEntity.fleetName)) {
                txtViewFleetName.setText(fleetEntity.fleetName);
            }
            if (!TextUtils.isEmpty(fleetEntity.fleetLogoUrlSmall)) {
                // Picasso loads the small logo asynchronously, shows the placeholder until it
                // arrives, and crops it to a circle.
                Picasso.with(getActivity())
                        .load(fleetEntity.fleetLogoUrlSmall)
                        .fit()
                        .placeholder(R.drawable.ph_fleet_small)
                        .transform(new CircleTransformation())
                        .into(imageViewFleetLogo);
            }
        }

        try {
            Log.d(TAG, String.format("ridePickupTime=%s", ride.getPickup().getTime()));
            // A pickup time that fails to parse leaves the time label unchanged, and the rest of
            // onResume still runs.
            Date dateLocalTime = DateTimeHelper.parseSdfServer(ride.getPickup().getTime());
            String datestr = DateTimeHelper.sdfIncomingBooking.format(dateLocalTime);
            txtViewPickupTime.setText(datestr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        txtPickup.setText(ride.getPickup().getLocation());


        // The distance is divided by 1000 and formatted with one decimal in the default locale.
        // For example, 12345 becomes "12.3", so the label reads "12.3km".
        String distanceStr = String.format("%.1f", ride.getEstimatedDistance().doubleValue() / 1000.0);

        txtJourneyDistance.setText(String.format("%skm", distanceStr));

        // The sound starts on every resume. Either button stops it, and so do a pause and the end
        // of the countdown.
        mMediaPlayer = MediaHelper.playMp3Sound(getActivity(), R.raw.caribbean, true);

        // Does nothing if the countdown thread from an earlier resume is still running.
        startProgressBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        // onResume plays it again
        stopPlayingNotificationSound();
    }

    /**
     * Once a thread has finished, mProgressStatus stays at 200. A thread started by a later resume
     * therefore skips the loop and goes straight to stopping the sound and, if nothing was
     * clicked, notifying the listener.
     */
    private void startProgressBar() {
        // Counts up to 200 steps of 100 ms (20 seconds), then notifies the listener unless a button was clicked.
        // A resume within the window keeps the countdown that runs.
        if (progressThread != null && progressThread.isAlive()) {
            return;
        }
        progressThread = new Thread(new Runnable() {
            public void run() {
                // The step count keeps rising while clicked is set; only the UI updates are
                // skipped. So if an accept fails at second 15, the display picks up at the real
                // elapsed time.
                while (mProgressStatus < 200) {
                    try {
                        // Interrupts are swallowed, so an interrupt cannot end the loop early; it
                        // only shortens that one step.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    mProgressStatus++;
                    if (!clicked) {
                        // Update the progress status
                        mMainHandler.post(new Runnable() {
                            public void run() {
                                // mProgressStatus is read when the runnable runs, not when it was
                                // posted, so the bar can show a later step. For example, step 57
                                // shows 20 - 5 = 15 seconds. Integer division keeps each number up
                                // for ten steps, and step 200 shows 0.
                                mProgressBar.setProgress(mProgressStatus);
                                // Show the remaining seconds on TextView
                                txtProgress.setText("" + (20 - (mProgressStatus / 10)));
                            }
                        });
                    }
                }

                // Runs on the countdown thread after 20 seconds, whether or not anything was
                // clicked. If a button or a pause already stopped the player, this call lands on a
                // released player, and its error is caught and logged.
                stopPlayingNotificationSound();

                if (!clicked) {
                    // Called on the countdown thread, so an implementation that touches views must
                    // switch to the UI thread itself.
                    incomingProgressBarFinishedListener.progressBarFinished();
                }


            }
        });
        progressThread.start(); // Start the operation
    }

    /**
     * Called from the UI thread (the buttons and onPause) and from the countdown thread. stop,
     * reset and release run in that order. Any error, such as calling them on an already released
     * player, is logged instead of thrown.
     */
    void stopPlayingNotificationSound() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (Throwable e) {
                Log.e(TAG, "Error stopPlayingNotificationSound", e);
            }

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the interface, otherwise this cast throws
        // ClassCastException on attach.
        incomingProgressBarFinishedListener = (IncomingProgressBarFinishedListener) activity;
    }

    /**
     * EventBus calls methods with this name on a background thread, so the UI work is posted with
     * runOnUiThread. Events reach this method only while it is registered, between onResume and
     * onPause.
     */
    public void onEventBackgroundThread(final RideAcceptedEvent event) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), MapActivity.class);
                // With NEW_TASK and CLEAR_TOP, any activities above an existing MapActivity are
                // closed instead of a new one being stacked on top. This screen's activity is then
                // finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("dispatched", true);
                intent.putExtra("ride", event.getRide());
                IncomingBookingFragment.this.startActivity(intent);
                IncomingBookingFragment.this.getActivity().finish();
            }
        });
    }

    public void onEventBackgroundThread(RideRejectedEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Snackbar snackbar = Snackbar.make(coordLayout, getString(R.string.booking_rejected), Snackbar.LENGTH_SHORT);
                // The activity is finished only when the snackbar's view detaches, which happens
                // after the short message is dismissed. The driver therefore sees the message
                // before the screen closes.
                snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {

                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        IncomingBookingFragment.this.getActivity().finish();
                    }
                });
                snackbar.show();
            }
        });
    }
}
