/*
 * Runs the passenger-on-board stage of a ride: it shows the drop-off location, the fare and a live
 * driver-to-B distance, and lets the driver complete or cancel the ride. The ride comes from the
 * arguments written by newInstance. While resumed, the fragment is registered with EventBus, so
 * DriverToBDirectionsEvent posts reach onEventBackgroundThread, which moves the distance text onto
 * the UI thread. Complete and cancel call RideStateMachineManager on AsyncTask's thread pool,
 * guarded by the clicked flag. A failed completion is also logged to Crashlytics and sent through
 * DriverAPI.slackWebHook. The map buttons forward a tag and the ride to the host activity.
 */
package com.brivavel.shiftdriver.ui.ride;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.DriverToBDirectionsEvent;
import com.brivavel.shiftdriver.model.ride.RideStateMachineManager;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import de.greenrobot.event.EventBus;

import java.util.Currency;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RidePobFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RidePobFragment extends Fragment {
    private static final String TAG = RidePobFragment.class.getSimpleName();
    /**
     * Assigned in onCreateView and updated later from onEventBackgroundThread through
     * runOnUiThread.
     */
    private TextView txtDistance;
    public Snackbar snackbar;
    private Ride ride;
    private FABRideActionListener fabRideActionListener;
    /**
     * Blocks starting a second ride action while a request or the cancel dialog is pending; it is
     * reset by onPostExecute or by the dialog's negative button.
     */
    private volatile boolean clicked;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param ride
     * @return A new instance of fragment RidePobFragment.
     */
    public static RidePobFragment newInstance(Ride ride) {
        RidePobFragment fragment = new RidePobFragment();
        Bundle args = new Bundle();
        // The ride travels as a Serializable argument, so a fragment the framework recreates can
        // read it again in onCreate.
        args.putSerializable("ride", ride);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public RidePobFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ride = (Ride) getArguments().get("ride");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // post will be received by onEventBackgroundThread
        if(!EventBus.getDefault().isRegistered(this)) {
            // A sticky registration delivers the last posted sticky event at once, so the distance
            // can appear without waiting for the next post. The isRegistered check avoids
            // registering twice, which EventBus rejects.
            EventBus.getDefault().registerSticky(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Events posted while paused are not delivered, and the next sticky registration in
        // onResume catches up with the latest one.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_ride_pob, container, false);

        final View cvDetails = view.findViewById(R.id.cv_details);

        Button btnComplete = (Button) view.findViewById(R.id.btn_complete);
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!clicked) {
                    Log.i(TAG, "btnComplete Tapped");
                    clicked = true;

                    snackbar = Snackbar.make(view.findViewById(R.id.coordLayout), getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();

                    final Context ctx = v.getContext();
                    // The result is either the localized success string or a stack trace, and
                    // onPostExecute tells them apart by comparing with the success string.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String result = "";
                            try {
                                RideStateMachineManager.completeRide(ctx, ride.getId());
                                result = ctx.getString(R.string.success);
                            } catch (Throwable t) {
                                Log.e(TAG, "completeRide ERROR", t);
                                // Failures are logged to Crashlytics as well as to Logcat, unlike
                                // the cancel path.
                                Crashlytics.logException(t);
                                result = Log.getStackTraceString(t);
                            }
                            return result;
                        }


                        @Override
                        protected void onPostExecute(String result) {
                            if(getActivity() != null && isAdded()) {
                                if (!result.equals(ctx.getString(R.string.success))) {
                                    SnackbarHelper.createSnackbarMessage(view.findViewById(R.id.coordLayout), getString(R.string.please_try_again), Snackbar.LENGTH_LONG);

                                    // The failure report runs on its own thread because
                                    // onPostExecute is on the UI thread. Its exceptions are only
                                    // printed and do not affect clicked or the snackbar.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                String msg = "@alex Android Driver UI shown Please try again for /ride/complete";
                                                DriverAPI.slackWebHook(ctx, "https://hooks.slack.com/services/YOUR_WEBHOOK_PATH", msg);
                                                Crashlytics.logException(new Exception(msg));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.start();
                                }
                            }
                            // Reset whether or not the fragment is still attached, so the buttons
                            // work again after any outcome.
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
                    // The dialog is not cancelable, so it closes only through its two buttons, and
                    // each of them resets clicked.
                    new MaterialDialog.Builder(ctx)
                            .title(R.string.cancel_booking_title)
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
                                            String result = "";
                                            try {
                                                // Cancels the ride unconditionally. This dialog
                                                // offers no no-show choice, unlike the arrived
                                                // stage.
                                                RideStateMachineManager.cancelRide(ctx, ride.getId());
                                                result = ctx.getString(R.string.success);
                                            } catch (Throwable t) {
                                                Log.e(TAG, "cancelRide ERROR", t);
                                                result = Log.getStackTraceString(t);
                                            }
                                            return result;
                                        }


                                        @Override
                                        protected void onPostExecute(String result) {
                                            if(getActivity() != null && isAdded()) {
                                                if (!result.equals(ctx.getString(R.string.success))) {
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

        TextView txtDropOff = (TextView) view.findViewById(R.id.txt_dropoff);
        txtDropOff.setText(ride.getDropoff().getLocation());

        txtDistance = (TextView) view.findViewById(R.id.txt_distance);

        TextView txtFare = (TextView) view.findViewById(R.id.txt_fare);
        // Rounds to two decimals using the default locale, for example a total of 12.5 becomes
        // "12.50".
        String total = String.format("%.2f", ride.getTotal());
        // Currency.getInstance throws IllegalArgumentException for a code it does not know. With
        // "USD" in a US locale the symbol is "$", so the fare reads "$12.50".
        String symbol = Currency.getInstance(ride.getCurrency()).getSymbol();
        String pricestr = String.format("%s%s", symbol, total);
        txtFare.setText(pricestr);

        // Expanding the menu hides the details card, and collapsing it restores the card.
        final FloatingActionsMenu fabMenu = (FloatingActionsMenu) view.findViewById(R.id.fab_menu);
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
                // ride, then collapses the menu, which shows the details card again.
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
        // Throws ClassCastException at attach time if the host activity does not implement
        // FABRideActionListener.
        fabRideActionListener = (FABRideActionListener) activity;
    }

    /**
     * EventBus calls this method on a background thread because of its name, so the text update is
     * posted to the UI thread rather than done here.
     */
    public void onEventBackgroundThread(DriverToBDirectionsEvent event) {
        final String distanceDriverToB = event.getDistanceDriverToB();
        // An empty distance keeps the previous text. txtDistance is null until onCreateView has
        // run.
        // null once the fragment is detached
        final Activity activity = getActivity();
        if(!TextUtils.isEmpty(distanceDriverToB) && txtDistance != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtDistance.setText(distanceDriverToB);
                }
            });
        }
    }
}
