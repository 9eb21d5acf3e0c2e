/*
 * Shows an accepted ride's pickup and fare, with buttons to start or cancel the ride and a
 * floating menu of marker actions. Start and cancel run a RideStateMachineManager call on a
 * background thread while an indefinite "please wait" snackbar is shown. A shared clicked flag
 * blocks a second start or cancel until the first one finishes. The marker buttons pass a type
 * string and the ride to the host activity, which onAttach casts to FABRideActionListener. The
 * ride comes from the arguments set in newInstance.
 */
package com.brivavel.shiftdriver.ui.ride;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.brivavel.shiftdriver.model.ride.RideHelper;
import com.brivavel.shiftdriver.model.ride.RideStateMachineManager;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.Currency;

public class RideAcceptedFragment extends Fragment {

    private static final String TAG = RideAcceptedFragment.class.getSimpleName();
    /**
     * Assigned in onAttach by casting the host activity, so a host that does not implement
     * FABRideActionListener fails there with a ClassCastException.
     */
    private FABRideActionListener fabRideActionListener;
    /**
     * Read from the arguments in onCreate. onCreateView dereferences it without a check, so the
     * fragment needs a non-null ride from newInstance.
     */
    private Ride ride;
    /**
     * Shared guard for the start and cancel buttons. It is set on the first tap and cleared in
     * onPostExecute, or by the dialog's negative button. It is volatile because the task callbacks
     * and the click handlers both read it.
     */
    private volatile boolean clicked;

    public FloatingActionsMenu fabMenu;

    //hidden while the fab menu is expanded
    public View cvDetails;

    public View viewBottom;

    //snackbar
    public Snackbar snackbar;

    public static RideAcceptedFragment newInstance(Ride ride) {
        RideAcceptedFragment fragment = new RideAcceptedFragment();
        Bundle args = new Bundle();
        // The ride is stored as a Serializable under the key "ride", which onCreate reads back, so
        // it survives when the system recreates the fragment.
        args.putSerializable("ride", ride);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ride = (Ride) getArguments().get("ride");
        }
        // A freshly created fragment starts with no action in flight.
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
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_ride_accepted, container, false);

        cvDetails = view.findViewById(R.id.cv_details);

        viewBottom = view.findViewById(R.id.view_bottom);
        Button btnStart = (Button) view.findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps made while an earlier start or cancel is still pending are ignored.
                if (!clicked) {
                    clicked = true;

                    snackbar = Snackbar.make(view.findViewById(R.id.coordLayout), getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                    snackbar.show();

                    // The view's context is captured here so the background work and the result
                    // check do not depend on getActivity, which may be null by then.
                    final Context ctx = v.getContext();
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            String result;
                            try {
                                // A blocking call, so it runs on THREAD_POOL_EXECUTOR rather than
                                // the main thread.
                                RideStateMachineManager.startRide(ctx, ride.getId());
                                result = ctx.getString(R.string.success);
                            } catch (Throwable t) {
                                Log.e(TAG, "acceptRide ERROR", t);
                                // On failure the result is the stack trace. That text cannot equal
                                // the success string, so onPostExecute treats any result other
                                // than the success string as an error.
                                result = Log.getStackTraceString(t);
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(String result) {

                            // The fragment may have been detached while the task ran. In that case
                            // the error snackbar is skipped, but the flag below is still cleared.
                            if (getActivity() != null && isAdded()) {
                                if (!result.equals(ctx.getString(R.string.success))) {
                                    SnackbarHelper.createSnackbarMessage(view.findViewById(R.id.coordLayout),
                                            getString(R.string.please_try_again),
                                            Snackbar.LENGTH_LONG);
                                }
                            }

                            // This is cleared on both success and failure, so the buttons accept
                            // taps again.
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
                    clicked = true;

                    final Context ctx = v.getContext();
                    // This is decided once at tap time. It selects both the dialog text and
                    // whether undispatchRide or cancelRide runs.
                    final boolean isUndispatch = RideHelper.isUndispatch(ride);

                    //show alert
                    new MaterialDialog.Builder(ctx)
                            .title(R.string.cancel_booking_title)
                            .content(isUndispatch ? R.string.cancel_content_undispatch : R.string.cancel_content_common)
                            .positiveText(R.string.cancel_now)
                            .positiveColorRes(android.R.color.holo_red_dark)
                            .negativeText(R.string.cancel_back)
                            .negativeColorRes(android.R.color.holo_blue_dark)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {

                                @Override
                                public void onPositive(MaterialDialog materialDialog) {

                                    // The snackbar appears only after the user confirms. Until
                                    // then the flag stays set while the dialog is open.
                                    snackbar = Snackbar.make(view.findViewById(R.id.coordLayout), getString(R.string.please_wait), Snackbar.LENGTH_INDEFINITE);
                                    snackbar.show();

                                    new AsyncTask<Void, Void, String>() {

                                        @Override
                                        protected String doInBackground(Void... params) {
                                            String result;
                                            try {
                                                // The same isUndispatch value that chose the dialog
                                                // text chooses the state-machine call here.
                                                if (isUndispatch) {
                                                    RideStateMachineManager.undispatchRide(ctx, ride.getId());
                                                } else {
                                                    RideStateMachineManager.cancelRide(ctx, ride.getId());
                                                }
                                                result = ctx.getString(R.string.success);
                                            } catch (Throwable t) {
                                                Log.e(TAG, "cancelRide ERROR", t);
                                                result = Log.getStackTraceString(t);
                                            }
                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {

                                            if (getActivity() != null && isAdded()) {
                                                if (!result.equals(ctx.getString(R.string.success))) {
                                                    SnackbarHelper.createSnackbarMessage(view.findViewById(R.id.coordLayout),
                                                            getString(R.string.please_try_again),
                                                            Snackbar.LENGTH_LONG);
                                                }
                                            }

                                            clicked = false;
                                        }

                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                                }

                                @Override
                                public void onNegative(MaterialDialog materialDialog) {
                                    // The dialog is built non-cancelable, so the negative button
                                    // is the only way to close it without acting. That is why it
                                    // must clear the flag.
                                    clicked = false;
                                }

                            })
                            .show();
                }

            }
        });

        //pickup
        TextView txtPickup = (TextView) view.findViewById(R.id.txt_pickup);
        // Throws a NullPointerException if the ride has no pickup.
        txtPickup.setText(ride.getPickup().getLocation());

        //fare
        TextView txtFare = (TextView) view.findViewById(R.id.txt_fare);
        // Formats using the default locale, so the decimal separator may be a comma. For example,
        // a total of 12.5 becomes "12.50" or "12,50".
        String total = String.format("%.2f", ride.getTotal());
        // The ride's currency must be a valid ISO 4217 code, or getInstance throws
        // IllegalArgumentException. For example, "USD" with a total of 12.5 gives "$12.50" in a US
        // locale.
        String symbol = Currency.getInstance(ride.getCurrency()).getSymbol();
        String pricestr = String.format("%s%s", symbol, total);
        txtFare.setText(pricestr);


        //FAB Menu
        fabMenu = (FloatingActionsMenu) view.findViewById(R.id.fab_menu);
        // The details card is hidden while the menu is open and shown again when it collapses.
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


                // Each marker button sends one type string: "A", "B", "AToB" or "Location". It
                // then collapses the menu, which brings the details card back through the update
                // listener.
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
        // This throws if the host does not implement the interface, so the marker buttons always
        // have a listener after a successful attach.
        fabRideActionListener = (FABRideActionListener) activity;
    }
}
