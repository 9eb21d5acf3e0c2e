/*
 * Shows a ride the driver is heading to: the pickup address, the passenger's name and phone, a
 * minute countdown to the pickup time, buttons to report arrival or cancel, and a floating menu of
 * map actions. The ride comes in through newInstance's arguments and is read in onCreate, before
 * onCreateView builds the view from it. Arrival and cancel each run a RideStateMachineManager call
 * on the AsyncTask thread pool. The shared clicked flag keeps a second action from starting while
 * one is pending. Map actions go to the host activity through the FABRideActionListener set in
 * onAttach, and the countdown timer is cancelled in onDestroyView.
 */
package com.brivavel.shiftdriver.ui.ride;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import java.util.Date;

public class RideStartedFragment extends Fragment {
    private static final String TAG = RideStartedFragment.class.getSimpleName();
    private static final String ARG_RIDE = "ride";

    /**
     * Read from the arguments in onCreate. onCreateView dereferences it and its pickup and
     * getTakenBy values without a check, so the fragment must be built through newInstance with a
     * complete ride.
     */
    private Ride ride;
    private TextView txtPickupTime;
    /**
     * Host activity, cast in onAttach; every map action button forwards to it.
     */
    private FABRideActionListener fabRideActionListener;
    /**
     * Details card: hidden while the floating menu is expanded and shown again when the menu
     * collapses.
     */
    private View cvDetails;
    /**
     * Public, and assigned only in onCreateView, so it is null before the view exists.
     */
    public FloatingActionsMenu fabMenu;
    /**
     * Holds the last indefinite "please wait" snackbar from the arrive or cancel flow; null until
     * one of them has run.
     */
    public Snackbar snackbar;
    public View viewBottom;
    /**
     * Parsed pickup time. If parsing fails it keeps its previous value, which is null the first
     * time.
     */
    private Date datePickup;
    /**
     * Created in onCreateView only when the pickup time parses, and otherwise left as it was. This
     * is why onDestroyView checks it for null.
     */
    CountDownTimer countDownTimer;
    /**
     * Guards the arrive and cancel buttons together: while it is set, taps on either do nothing.
     * It is cleared when a request finishes, whether or not it worked, and when the cancel dialog
     * is backed out of.
     */
    private volatile boolean clicked;

    /**
     * The ride goes in as a Serializable argument, so it comes back with the fragment when the
     * system recreates it.
     */
    public static RideStartedFragment newInstance(Ride ride) {
        RideStartedFragment fragment = new RideStartedFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RIDE, ride);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The system recreates fragments through this no-argument constructor, so all state has to
     * come from the arguments.
     */
    public RideStartedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ride = (Ride) getArguments().get(ARG_RIDE);
        }
        // Each new instance starts with no action pending.
        clicked = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts a new one for the next view
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_ride_started, container, false);

        cvDetails = view.findViewById(R.id.cv_details);
        viewBottom = view.findViewById(R.id.view_bottom);

        Button btnArrived = (Button) view.findViewById(R.id.btn_arrived);
        btnArrived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while an arrive or cancel request, or the cancel dialog, is
                // still open.
                if (!clicked) {
                    clicked = true;
                    // Indefinite message. It stays on screen until another snackbar takes its
                    // place, such as the "try again" one shown on failure.
                    snackbar = Snackbar.make(view.findViewById(R.id.coordLayout), getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();
                    // Captured here so the background task can load strings without going through
                    // the fragment, which may be detached by then.
                    final Context ctx = v.getContext();
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String message;
                            // Any Throwable, not only exceptions, becomes the stack-trace text.
                            // The task therefore always returns a string, and onPostExecute tells
                            // a failure from the success text by comparing them.
                            try {
                                RideStateMachineManager.arrivedRide(ctx, ride.getId());
                                message = ctx.getString(R.string.success);
                            } catch (Throwable t) {
                                Log.e(TAG, "acceptRide ERROR", t);
                                message = Log.getStackTraceString(t);
                            }
                            return message;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            // getString needs an attached fragment, so the retry message is shown
                            // only while the fragment is added. Any result other than the success
                            // text means the call threw.
                            if (getActivity() != null && isAdded() && !result.equals(ctx.getString(R.string.success))) {
                                SnackbarHelper.createSnackbarMessage(view.findViewById(R.id.coordLayout), getString(R.string.please_try_again), Snackbar.LENGTH_LONG);
                            }
                            // Cleared whether or not the call worked, so the driver can retry or
                            // use the other button.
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
                if (!clicked) {
                    // Set before the dialog opens, so a second tap can't open another dialog.
                    clicked = true;
                    final Context ctx = v.getContext();
                    // The dialog can't be dismissed with back or an outside tap, so it closes only
                    // through one of its two buttons. Each path clears clicked: onNegative at
                    // once, and onPositive when its request ends.
                    new MaterialDialog.Builder(ctx).title(R.string.cancel_booking_title)
                            .content(R.string.cancel_content_passenger)
                            .positiveText(R.string.cancel_now)
                            .positiveColorRes(android.R.color.holo_red_dark)
                            .negativeText(R.string.cancel_back)
                            .negativeColorRes(android.R.color.holo_blue_dark)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    snackbar = Snackbar.make(view.findViewById(R.id.coordLayout), getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                                    snackbar.show();
                                    new AsyncTask<Void, Void, String>() {
                                        @Override
                                        protected String doInBackground(Void... params) {
                                            String message;
                                            try {
                                                // Same pattern as the arrive flow: a thrown error
                                                // becomes the stack-trace text instead of the
                                                // success text.
                                                RideStateMachineManager.cancelRide(ctx, ride.getId());
                                                message = ctx.getString(R.string.success);
                                            } catch (Throwable t) {
                                                Log.e(TAG, "cancelRide ERROR", t);
                                                message = Log.getStackTraceString(t);
                                            }
                                            return message;
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {
                                            if (getActivity() != null && isAdded() && !result.equals(ctx.getString(R.string.success))) {
                                                SnackbarHelper.createSnackbarMessage(view.findViewById(R.id.coordLayout), getString(R.string.please_try_again), Snackbar.LENGTH_LONG);
                                            }
                                            clicked = false;
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    // Backing out sends no request, so the guard is released right
                                    // away.
                                    clicked = false;
                                }
                            })
                            .show();
                }

            }
        })
        ;

        TextView txtPickup = (TextView) view.findViewById(R.id.txt_pickup);
        txtPickup.setText(ride.getPickup().getLocation().toString()
        );

        txtPickupTime = (TextView) view.findViewById(R.id.txt_pickup_time);

        try {
            // If parsing fails, the whole countdown block is skipped: the time label keeps its
            // layout text and no timer is created.
            datePickup = DateTimeHelper.parseSdfServer(ride.getPickup().getTime());
            float minutes = DateTimeUtils.getElapsedMinutes(datePickup.getTime(), new Date().getTime());
            // The float minute count is truncated toward zero, for example 12.7 becomes 12. That
            // whole number both fills the label and sets the length of the timer.
            long minutesLong = Float.valueOf(minutes).longValue();
            String text = DateTimeUtils.convertMinutesToHoursMinStr(minutesLong);
            txtPickupTime.setText(text);
            // For example, 12 minutes gives 720000 ms with one tick per minute. If the value is
            // zero or negative, CountDownTimer.start calls onFinish at once and the label reads "0
            // min".
            long millisInFuture = minutesLong * DateTimeUtils.MILLISECONDS_ONE_MINUTE;
            countDownTimer = new CountDownTimer(millisInFuture, DateTimeUtils.MILLISECONDS_ONE_MINUTE) {

                public void onTick(long millisUntilFinished) {
                    // The remaining time is rounded down to whole minutes: 660000 ms left is 660
                    // s, shown as 11 min.
                    int secs = (int) (millisUntilFinished / 1000);
                    long minutes = secs / 60;
                    String text = DateTimeUtils.convertMinutesToHoursMinStr(minutes);
                    txtPickupTime.setText(text);
                }

                public void onFinish() {
                    txtPickupTime.setText("0 min");
                }
            };
            countDownTimer.start();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TextView txtName = (TextView) view.findViewById(R.id.txt_name);
        txtName.setText(ride.getTakenBy().getFullName());

        TextView txtPhone = (TextView) view.findViewById(R.id.txt_phone);
        txtPhone.setText(ride.getTakenBy().getPhoneNumber());

        fabMenu = (FloatingActionsMenu) view.findViewById(R.id.fab_menu);
        // The details card's visibility follows the menu. Every action button below collapses the
        // menu, and that brings the card back through onMenuCollapsed.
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
                // The string tag tells the listener which action was chosen; the same ride object
                // goes with every tag.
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
        // The host activity must implement FABRideActionListener, otherwise this cast throws
        // ClassCastException when the fragment attaches.
        fabRideActionListener = (FABRideActionListener) activity;
    }
}
