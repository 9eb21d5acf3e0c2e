/*
 * Runs the arrived-at-pickup stage of a ride: it shows the passenger's name and phone, the
 * scheduled pickup time and a waiting clock, and lets the driver mark the passenger on board,
 * report a no-show or cancel. newInstance puts the Ride into the arguments, and onCreate reads it
 * back. onCreateView wires the views and buttons. onResume records the clock's start time in
 * default shared preferences, only if it is not there yet, and schedules the ticking runnable,
 * which onPause removes. Ride actions call RideStateMachineManager on AsyncTask's thread pool, and
 * the shared clicked flag blocks a second action until the first one ends. The map buttons forward
 * a string tag and the ride to the host activity.
 */
package com.brivavel.shiftdriver.ui.ride;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.model.ride.RideStateMachineManager;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.util.DateTimeHelper;
import com.brivavel.util.DateTimeUtils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RideArrivedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RideArrivedFragment extends Fragment {
    private static final String TAG = RideArrivedFragment.class.getSimpleName();
    public View cvDetails;
    public View viewBottom;
    /**
     * Holds the most recent indefinite "please wait" snackbar, which is replaced each time a
     * request starts.
     */
    public Snackbar snackbar;
    public FloatingActionsMenu fabMenu;
    private Ride ride;
    /**
     * Set in onAttach by casting the host activity, so every map button depends on the activity
     * implementing this interface.
     */
    private FABRideActionListener fabRideActionListener;
    private TextView txtLblPickup;
    private TextView txtTimePickup;
    private TextView txtWaitingTime;
    /**
     * Created in onCreate on the main thread, so the runnable it posts runs on the UI thread and
     * may touch txtWaitingTime.
     */
    private Handler mainHandler;
    /**
     * Blocks a second ride action while a request or the cancel dialog is open; it is reset by
     * onPostExecute or by the dialog's negative button.
     */
    private volatile boolean clicked;
    /**
     * Formats the pickup time in 24-hour form, for example 14:05.
     */
    final SimpleDateFormat sdfBookingDetailsTime = new SimpleDateFormat("HH:mm");

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param ride
     * @return A new instance of fragment RideArrivedFragment.
     */
    public static RideArrivedFragment newInstance(Ride ride) {
        RideArrivedFragment fragment = new RideArrivedFragment();
        Bundle args = new Bundle();
        // The ride travels as a Serializable argument, so a fragment the framework recreates can
        // read it again in onCreate.
        args.putSerializable("ride", ride);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, and the ride
     * then comes from the arguments rather than from here.
     */
    public RideArrivedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ride = (Ride) getArguments().get("ride");
        }

        clicked = false;
        mainHandler = new Handler();
    }

    /**
     * Ticks once a second, rewriting the waiting time from the stored start each time. It stops
     * rescheduling itself once the fragment has no context.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(getContext() != null) {
                // If the key is missing, the start defaults to now, so the clock shows 00:00
                // rather than failing.
                long startTime = PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getLong("RIDE_ARRIVED_PICKUP_START_TIME", System.currentTimeMillis());
                // Shown as minutes and seconds: 125 is shown as "02:05", and 3725 as "62:05",
                // because minutes do not roll into hours.
                Integer secondsFromStart = Float.valueOf(DateTimeUtils.getElapsedSeconds(System.currentTimeMillis(), startTime)).intValue();
                String displayValue = String.format(Locale.getDefault(), "%02d:%02d", (secondsFromStart / 60), (secondsFromStart % 60));
                txtWaitingTime.setText(displayValue);

                // Re-posts itself every 1000 ms. onPause removes the pending post so that no tick
                // runs while the fragment is paused.
                mainHandler.postDelayed(runnable, 1000);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // A ParseException skips both the clock scheduling and the pickup label, leaving the "0
        // min" placeholder set in onCreateView.
        try {
            Date now = new Date();
            Date dateRidePickupLocalTime = DateTimeHelper.parseSdfServer(ride.getPickup().getTime());
            long delayMillis;

            if(getContext() != null) {
                Context ctx = getContext();

                // The start time is written only once and is kept across pause and resume, so the
                // clock goes on from the original start instead of restarting.
                if (!PreferenceManager.getDefaultSharedPreferences(ctx).contains("RIDE_ARRIVED_PICKUP_START_TIME")) {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                    // Stores the later of now and the pickup time. With pickup at 10:00 and
                    // arrival at 09:55, the start is 10:00; arriving at 10:03 stores 10:03.
                    if(now.after(dateRidePickupLocalTime))
                        edit.putLong("RIDE_ARRIVED_PICKUP_START_TIME", now.getTime());
                    else
                        edit.putLong("RIDE_ARRIVED_PICKUP_START_TIME", dateRidePickupLocalTime.getTime());
                    edit.commit();
                }
            }

            // Before the pickup time the first tick is delayed until pickup, so the clock starts
            // at 00:00 then. With pickup 10:00 and now 09:55, the delay is 300000 ms.
            if(now.after(dateRidePickupLocalTime)) {
                mainHandler.post(runnable);
            }
            else {
                delayMillis = dateRidePickupLocalTime.getTime() - now.getTime();
                mainHandler.postDelayed(runnable, delayMillis);
            }

            String datestr = sdfBookingDetailsTime.format(dateRidePickupLocalTime);
            txtTimePickup.setText(datestr);
        } catch (ParseException e) {
            Log.e(TAG, "ParseException");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the clock again
        mainHandler.removeCallbacks(runnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_ride_arrived, container, false);

        // The details card is hidden while the FAB menu is expanded and shown again when it
        // collapses.
        cvDetails = view.findViewById(R.id.cv_details);
        viewBottom = view.findViewById(R.id.view_bottom);

        Button btnPob = (Button) view.findViewById(R.id.btn_pob);
        btnPob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check and set happen on the UI thread in the click handler, so a double tap
                // starts only one request.
                if(!clicked) {
                    clicked = true;

                    snackbar = Snackbar.make(view.findViewById(R.id.coordLayout), getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();

                    final Context ctx = v.getContext();
                    // doInBackground returns the localized success string or a stack trace, and
                    // onPostExecute compares the result with that string to choose between silence
                    // and a retry message.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String result = "";
                            try {
                                // Marks the passenger on board. Any Throwable, including runtime
                                // errors, is caught and turned into a stack-trace string so that
                                // the result always reaches onPostExecute.
                                RideStateMachineManager.pobRide(ctx, ride.getId());
                                result = ctx.getString(R.string.success);
                            } catch (Throwable t) {
                                Log.e(TAG, "pobRide ERROR", t);
                                result = Log.getStackTraceString(t);
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // Views are touched only while the fragment is still attached, but
                            // clicked is reset in every case so that the buttons become usable
                            // again.
                            if(getActivity() != null && isAdded()) {
                                if(!result.equals(ctx.getString(R.string.success))) {
                                    SnackbarHelper.createSnackbarMessage(view.findViewById(R.id.coordLayout), getString(R.string.please_try_again), Snackbar.LENGTH_LONG);
                                }
                            }
                            clicked = false;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);

                }
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clicked) {
                    clicked = true;

                    final Context ctx = v.getContext();
                    // The dialog is not cancelable, so only its positive or negative button can
                    // close it, and both paths reset clicked.
                    new MaterialDialog.Builder(ctx)
                            .title(R.string.cancel_booking_title)
                            .items(R.array.noshow)
                            .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                    return true;
                                }
                            })
                            .positiveText(R.string.cancel_now)
                            .positiveColorRes(android.R.color.holo_red_dark)
                            .negativeText(R.string.cancel_back)
                            .negativeColorRes(android.R.color.holo_blue_dark)
                            .cancelable(false)
                            .widgetColorRes(android.R.color.holo_blue_light)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Index 0 reports a passenger no-show, and any other index
                                    // cancels the ride.
                                    final int idx = dialog.getSelectedIndex();

                                    snackbar = Snackbar.make(view.findViewById(R.id.coordLayout), getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                                    snackbar.show();

                                    new AsyncTask<Void, Void, String>() {
                                        @Override
                                        protected String doInBackground(Void... params) {
                                            String result = "";
                                            try {
                                                if(idx == 0)
                                                    RideStateMachineManager.noshowPassengerRide(ctx, ride.getId());
                                                else
                                                    RideStateMachineManager.cancelRide(ctx, ride.getId());
                                                result = ctx.getString(R.string.success);
                                            } catch (Throwable t) {
                                                if(idx == 0)
                                                    Log.e(TAG, "noshowPassengerRide ERROR", t);
                                                else
                                                    Log.e(TAG, "cancelRide ERROR", t);

                                                result = Log.getStackTraceString(t);
                                            }
                                            return result;
                                        }


                                        @Override
                                        protected void onPostExecute(String result) {
                                            if(getActivity() != null && isAdded()) {
                                                if(!result.equals(ctx.getString(R.string.success))) {
                                                    SnackbarHelper.createSnackbarMessage(view.findViewById(R.id.coordLayout), getString(R.string.please_try_again), Snackbar.LENGTH_LONG);
                                                }
                                            }
                                            clicked = false;
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    clicked = false;
                                }
                            })
                            .show();
                }
            }
        });

        txtLblPickup = (TextView) view.findViewById(R.id.txt_lbl_pickup);
        txtTimePickup = (TextView) view.findViewById(R.id.txt_pickup);
        // Placeholder until onResume parses the pickup time and replaces it with HH:mm.
        txtTimePickup.setText("0 min");

        TextView txtName = (TextView) view.findViewById(R.id.txt_name);
        // Name and phone come from the ride's getTakenBy object.
        txtName.setText(ride.getTakenBy().getFullName());
        TextView txtPhone = (TextView) view.findViewById(R.id.txt_phone);
        txtPhone.setText(ride.getTakenBy().getPhoneNumber());
        txtWaitingTime = (TextView) view.findViewById(R.id.txt_waiting_time);

        fabMenu = (FloatingActionsMenu) view.findViewById(R.id.fab_menu);
        // Expanding the menu hides the details card, and collapsing it restores the card.
        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                cvDetails.setVisibility(View.GONE);
            }

            @Override
            public void onMenuCollapsed() {
                cvDetails.setVisibility(View.VISIBLE);
            }
        });

        FloatingActionButton fabActionAMarker = (FloatingActionButton) view.findViewById(R.id.fab_action_a_marker);
        fabActionAMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each map button sends its own tag ("A", "B", "AToB" or "Location") with the
                // ride, then collapses the menu, which brings the details card back.
                fabRideActionListener.onFABActionClick("A", ride);
                fabMenu.collapse();
            }
        });

        FloatingActionButton fabActionBMarker = (FloatingActionButton) view.findViewById(R.id.fab_action_b_marker);
        fabActionBMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabRideActionListener.onFABActionClick("B", ride);
                fabMenu.collapse();
            }
        });

        FloatingActionButton fabActionABMarker = (FloatingActionButton) view.findViewById(R.id.fab_action_ab_marker);
        fabActionABMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabRideActionListener.onFABActionClick("AToB", ride);
                fabMenu.collapse();
            }
        });

        FloatingActionButton fabActionLocationMarker = (FloatingActionButton) view.findViewById(R.id.fab_action_location_marker);
        fabActionLocationMarker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabRideActionListener.onFABActionClick("Location", ride);
                fabMenu.collapse();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException at attach time if the activity does not implement
        // FABRideActionListener.
        fabRideActionListener = (FABRideActionListener) activity;
    }
}
