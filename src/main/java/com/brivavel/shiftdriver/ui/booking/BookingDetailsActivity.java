/*
 * Shows one ride's booking details, taken from a serialized "ride" extra, and lets the driver move
 * that ride through its states. onCreate reads the ride, fills the views through bind() and
 * initUI(), and wires the action buttons. Those buttons run RideStateMachineManager calls on
 * thread-pool AsyncTasks, and one shared clicked flag lets only one request run at a time. Results
 * arrive as EventBus events while the screen is resumed; these open MapActivity, refresh the
 * bottom bar, or finish after a snackbar. Any state-changing attempt sets intentDirty, which is
 * handed back as RESULT_OK on leaving, and a toggleable lite map shows pickup, dropoff and a
 * fetched route line.
 */
package com.brivavel.shiftdriver.ui.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.directions.DirectionsHelper;
import com.brivavel.shiftdriver.eventbus.RideAcceptedEvent;
import com.brivavel.shiftdriver.eventbus.RideCancelledEvent;
import com.brivavel.shiftdriver.eventbus.RideRejectedEvent;
import com.brivavel.shiftdriver.eventbus.RideStartedEvent;
import com.brivavel.shiftdriver.eventbus.ScheduledBookingEvent;
import com.brivavel.shiftdriver.model.aa.FleetEntity;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.model.ride.RideHelper;
import com.brivavel.shiftdriver.model.ride.RideStateMachineManager;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.model.routes.json.Route;
import com.brivavel.shiftdriver.model.routes.json.Routes;
import com.brivavel.shiftdriver.svc.ActiveRideIntentService;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.brivavel.util.DateTimeHelper;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements both map callbacks because the route drawing needs both. onMapReady stores the map
 * and starts the route fetch, and the later onMapLoaded sets the flag that the fetch waits on.
 */
public class BookingDetailsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback{

    /**
     * Log tag used by the Log.e calls in the button tasks.
     */
    private static final String TAG = BookingDetailsActivity.class.getSimpleName();

    /**
     * bind() sets the time zone of each of these three formatters to the pickup's zone before they
     * are used, so their output depends on that call having run. For one instant, "HH:mm" gives a
     * 24-hour time such as 15:05, "MMMM, dd" gives the full month name plus a two-digit day, and
     * "EEEE" gives the full weekday name, all in the default locale.
     */
    final SimpleDateFormat sdfBookingDetailsTime = new SimpleDateFormat("HH:mm");
    final SimpleDateFormat sdfBookingDetailsMonthDate = new SimpleDateFormat("MMMM, dd");
    final SimpleDateFormat sdfBookingDetailsWeekday = new SimpleDateFormat("EEEE");

    private View viewBottom;
    private View viewDivider;
    private TextView txtVehicleType;
    private Button btnStart;
    private Button btnContinue;
    private Button btnCancel;

    private RelativeLayout layoutBottomBar;

    private ImageView imgFleetLogo;
    private TextView txtFieldFleetName;
    private TextView txtFieldPickUp, txtFieldDropOff;
    private TextView txtFieldWeekDay;
    private TextView txtFieldMonthDay;
    private TextView txtFieldPickUpTime;
    private TextView txtFieldPickUpTimezone;
    private TextView txtFieldFare;
    private TextView txtFieldPassenger;

    private View coordLayout;

    /**
     * One flag shared by every start, accept, cancel and reject listener, so only one state-change
     * request runs at a time. A click sets it and returns at once if it is already set. It is
     * cleared in the task's onPostExecute, on the dialog's negative button, or right away when the
     * active-ride dialog blocks the action.
     */
    private volatile boolean clicked;

    /**
     * Null until a state change is attempted or a ScheduledBookingEvent arrives. When it is
     * non-null it is passed to setResult with RESULT_OK on up navigation and after reject or
     * cancel events, so the caller learns that something may have changed.
     */
    Intent intentDirty;

    /**
     * Set by onMapLoaded. mMap below is set by onMapReady. Both are volatile because the
     * background route task polls them from a worker thread.
     */
    private volatile boolean isMapLayedOut;
    private volatile GoogleMap mMap;
    /**
     * Padding in pixels around the two markers when onMapLoaded fits the camera to their bounds.
     */
    private int paddingMarker;

    /**
     * The ride comes from the intent extra and is replaced when a RideAcceptedEvent arrives.
     * bind() does nothing when it is null. The button tasks read it inside a catch-all, so a
     * failure there becomes a message instead of a crash.
     */
    private Ride ride;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_details);
        // The slide from the bottom takes 200 ms. It is postponed here and only started at the end
        // of onCreate, after bind() has filled the views.
        TransitionsHelper.initActivityTransitionsSlide(this, Gravity.BOTTOM, 200);
        ActivityCompat.postponeEnterTransition(this);

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }
        //toolbar-end

        if (getIntent().hasExtra("ride")) {
            ride = (Ride) getIntent().getSerializableExtra("ride");
            getIntent().removeExtra("ride");
        }

        this.coordLayout = findViewById(R.id.coordLayout);
        this.imgFleetLogo = (ImageView) findViewById(R.id.img_fleet_logo);
        this.txtFieldFleetName = (TextView) findViewById(R.id.txt_fleet_name);
        this.txtFieldWeekDay = (TextView) findViewById(R.id.txt_field_week_day);
        this.txtFieldMonthDay = (TextView) findViewById(R.id.txt_field_month_day);
        this.txtFieldPickUpTime = (TextView) findViewById(R.id.txt_field_pick_up_time);
        this.txtFieldPickUpTimezone = (TextView) findViewById(R.id.txt_field_pick_up_timezone);
        this.txtFieldPickUp = (TextView) findViewById(R.id.txt_field_pick_up);
        this.txtFieldDropOff = (TextView) findViewById(R.id.txt_field_drop_off);
        this.txtFieldFare = (TextView) findViewById(R.id.txt_field_fare);
        this.txtFieldPassenger = (TextView) findViewById(R.id.txt_field_passenger);

        layoutBottomBar = (RelativeLayout) findViewById(R.id.layoutBottomBar);

        txtVehicleType = (TextView) findViewById(R.id.txt_vehicle_type);

        btnStart = (Button) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while a request is running is ignored.
                if (clicked) {
                    return;
                }
                clicked = true;

                final Context ctx = v.getContext();
                // No action is allowed while another ride is active. The flag is reset at once
                // because no task will run to reset it.
                if (App.INSTANCE.onActiveRide()) {
                    new MaterialDialog.Builder(ctx)
                            .title(getString(R.string.currently_on_active_ride))
                            .content(getString(R.string.wait_complete_current_booking))
                            .positiveText(android.R.string.ok)
                            .show();
                    clicked = false;
                } else {
                    // Set before the request runs, so even a failed attempt makes the screen
                    // return RESULT_OK when it closes.
                    intentDirty = new Intent("DIRTY");
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... args) {
                            String msg;
                            try {
                                // The status string picks the action. "confirmed" maps to 0
                                // (start), "pending" to 1 and "dispatched" to 2 (both accept). Any
                                // other status, such as "ongoing", stays -1 and reaches the
                                // default branch. A null status makes the string switch throw, and
                                // the outer catch turns that into a stack-trace message.
                                String status = ride.getStatus();

                                int ride_status = -1;

                                switch (status) {
                                    case "confirmed":
                                        ride_status = 0;
                                        break;
                                    case "pending":
                                        ride_status = 1;
                                        break;
                                    case "dispatched":
                                        ride_status = 2;
                                        break;
                                }

                                switch (ride_status) {
                                    case 0:
                                        //start
                                        try {
                                            // Starting needs the driver to be available and a
                                            // vehicle in use. Otherwise no request is sent and the
                                            // avail_active_vehicle text is shown.
                                            if (App.isDriverAvailable(ctx) &&
                                                    App.isVehicleInUse(ctx) ) {
                                                RideStateMachineManager.startRide(ctx, ride.getId());
                                                msg = getString(R.string.success);
                                            } else {
                                                msg = getString(R.string.avail_active_vehicle);
                                            }
                                        } catch (Throwable t) {
                                            Log.e(TAG, "Error startRide", t);
                                            msg = getString(R.string.please_try_again);
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        //accept
                                        try {
                                            // Only "ondemand" rides get the availability check
                                            // before they are accepted. Any other dispatch type is
                                            // accepted directly. A null dispatch type throws here
                                            // and ends as please_try_again.
                                            if (ride.getDispatchType().equals("ondemand")) {
                                                if (App.isDriverAvailable(ctx) &&
                                                        App.isVehicleInUse(ctx)) {
                                                    RideStateMachineManager.acceptRide(ctx, ride.getId());
                                                    msg = getString(R.string.success);
                                                } else {
                                                    msg = getString(R.string.avail_active_vehicle);
                                                }
                                            } else {
                                                RideStateMachineManager.acceptRide(ctx, ride.getId());
                                                msg = getString(R.string.success);
                                            }
                                        } catch (Throwable t) {
                                            Log.e(TAG, "Error startRide", t);
                                            msg = getString(R.string.please_try_again);
                                        }
                                        break;
                                    default:
                                        // An unexpected status is reported to Crashlytics as a
                                        // logged, non-fatal exception. The user sees
                                        // service_not_available and nothing is thrown.
                                        Throwable t = new IllegalStateException(String.format("BookingDetailsActivity" +
                                                " btnStartAccept invalid rideState=%s", ride.getStatus()));
                                        Crashlytics.logException(t);
                                        msg = getString(R.string.service_not_available);
                                        break;
                                }

                            } catch (Throwable t) {
                                // Anything that escapes the inner handlers, such as a null ride or
                                // status, becomes the full stack-trace text. onPostExecute then
                                // shows it in the snackbar because it is not the success string.
                                msg = Log.getStackTraceString(t);
                            }
                            return msg;
                        }

                        @Override
                        protected void onPostExecute(String msg) {
                            // Success is detected by comparing against the localized success
                            // string, and only other messages are shown. On success the screen
                            // waits for the matching EventBus event to update or close it.
                            if (!msg.equals(ctx.getString(R.string.success))) {
                                SnackbarHelper.createSnackbarMessage(coordLayout, msg,
                                        Snackbar.LENGTH_LONG);
                            }
                            clicked = false;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                }
            }
        });
        // This button works as cancel for confirmed rides and reject for pending or dispatched
        // ones, following the labels initUI sets.
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clicked) {
                    return;
                }
                clicked = true;
                final Context ctx = v.getContext();
                // The same active-ride block as the start button. The flag is reset at once
                // because no dialog callback or task will follow.
                if (App.INSTANCE.onActiveRide()) {
                    new MaterialDialog.Builder(ctx)
                            .title(getString(R.string.currently_on_active_ride))
                            .content(getString(R.string.wait_complete_current_booking))
                            .positiveText(android.R.string.ok)
                            .show();
                    clicked = false;
                } else {
                    // The dialog cannot be dismissed by tapping outside it, so it only closes
                    // through the positive or negative button. Both paths reset clicked, so the
                    // buttons cannot stay locked.
                    new MaterialDialog.Builder(ctx)
                            .title(R.string.cancel_booking_title)
                            .content(R.string.cancel_content_undispatch)
                            .positiveText(R.string.cancel_now)
                            .positiveColorRes(android.R.color.holo_red_dark)
                            .negativeText(R.string.cancel_back)
                            .negativeColorRes(android.R.color.holo_blue_dark)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Marked dirty only once the driver confirms. Backing out
                                    // through the negative button leaves the result untouched.
                                    intentDirty = new Intent("DIRTY");

                                    new AsyncTask<Void, Void, String>() {
                                        @Override
                                        protected String doInBackground(Void... args) {
                                            String msg;
                                            try {
                                                String status = ride.getStatus();

                                                int ride_status = -1;

                                                // "confirmed" maps to undispatch, "pending" and
                                                // "dispatched" map to reject, and any other status
                                                // goes to the Crashlytics default branch below.
                                                switch (status) {
                                                    case "confirmed":
                                                        ride_status = 0;
                                                        break;
                                                    case "pending":
                                                        ride_status = 1;
                                                        break;
                                                    case "dispatched":
                                                        ride_status = 2;
                                                        break;
                                                }

                                                switch (ride_status) {
                                                    case 0:
                                                        //unDispatch
                                                        try {
                                                            // A confirmed ride is handed back with
                                                            // undispatchRide instead of being rejected.
                                                            RideStateMachineManager.undispatchRide(ctx, ride.getId());
                                                            msg = getString(R.string.success);
                                                        } catch (Throwable t) {
                                                            Log.e(TAG, "Error undispatchRide", t);
                                                            msg = getString(R.string.please_try_again);
                                                        }
                                                        break;
                                                    case 1:
                                                    case 2:
                                                        //reject
                                                        try {
                                                            RideStateMachineManager.rejectRide(ctx, ride.getId());
                                                            msg = getString(R.string.success);
                                                        } catch (Throwable t) {
                                                            Log.e(TAG, "Error rejectRide", t);
                                                            msg = getString(R.string.please_try_again);
                                                        }
                                                        break;
                                                    default:
                                                        Throwable t = new IllegalStateException(String.format("BookingDetailsActivity" +
                                                                " btnCancelReject invalid rideState=%s", ride.getStatus()));
                                                        Crashlytics.logException(t);
                                                        msg = getString(R.string.service_not_available);
                                                        break;
                                                }
                                            } catch (Throwable t) {
                                                // As in the start task, a failure outside the inner
                                                // handlers is shown as its raw stack trace.
                                                msg = Log.getStackTraceString(t);
                                            }
                                            return msg;
                                        }

                                        @Override
                                        protected void onPostExecute(String msg) {
                                            if (!msg.equals(ctx.getString(R.string.success))) {
                                                SnackbarHelper.createSnackbarMessage(coordLayout, msg,
                                                        Snackbar.LENGTH_LONG);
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

        // Continue hands the current ride to ActiveRideIntentService. initUI only shows this
        // button for "ongoing" rides and for confirmed rides whose dispatch type is not
        // "scheduled".
        btnContinue = (Button)findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActiveRideIntentService.handleActionFoo(BookingDetailsActivity.this, ride);
            }
        });

        // Expands or collapses the lite map. Loading the map happens inside initMap when it
        // expands.
        ImageButton imgBtnMap = (ImageButton) findViewById(R.id.btn_map);
        imgBtnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initMap();
            }
        });
        
        // bind() runs before startPostponedEnterTransition, so the slide-in shows views that are
        // already filled.
        bind();

        ActivityCompat.startPostponedEnterTransition(this);
    }

    /**
     * Fills the detail views from the ride and then calls initUI() to set up the bottom bar; it
     * does nothing when the ride is null. Fleet name and logo come from a local lookup by fleet
     * id. The logo is loaded by Picasso with a placeholder and a circle crop, and only when a
     * small logo URL exists. A ParseException skips only the three date fields; everything after
     * the try block is still filled.
     */
    private void bind() {
        if (ride != null) {
            try {
                FleetEntity fleetEntity = FleetEntityDao.getByFleetId(RideHelper.fleetId(ride));
                if (fleetEntity != null) {
                    this.txtFieldFleetName.setText(fleetEntity.fleetName);
                    if (!TextUtils.isEmpty(fleetEntity.fleetLogoUrlSmall)) {
                        Picasso.with(BookingDetailsActivity.this).load(fleetEntity.fleetLogoUrlSmall)
                                .fit()
                                .placeholder(R.drawable.ph_fleet_big)
                                .transform(new CircleTransformation())
                                .into(this.imgFleetLogo);
                    }
                }

                // A null or empty zone id means the device's default zone. Otherwise
                // TimeZone.getTimeZone is used, which falls back to GMT for ids it does not know.
                // For example, an instant of 13:00 UTC formatted in a zone at UTC+2 shows as
                // 15:00.
                String timezone_id = ride.getPickup().getTimezoneId();

                if (TextUtils.isEmpty(timezone_id)) {
                    this.sdfBookingDetailsTime.setTimeZone(TimeZone.getDefault());
                    this.sdfBookingDetailsMonthDate.setTimeZone(TimeZone.getDefault());
                    this.sdfBookingDetailsWeekday.setTimeZone(TimeZone.getDefault());
                } else {
                    this.sdfBookingDetailsTime.setTimeZone(TimeZone.getTimeZone(timezone_id));
                    this.sdfBookingDetailsMonthDate.setTimeZone(TimeZone.getTimeZone(timezone_id));
                    this.sdfBookingDetailsWeekday.setTimeZone(TimeZone.getTimeZone(timezone_id));
                }

                // The server time string becomes an absolute Date. The three formatters then show
                // it in the zone chosen above.
                Date date = DateTimeHelper.parseSdfServer(ride.getPickup().getTime());

                String datestr = this.sdfBookingDetailsWeekday.format(date);
                this.txtFieldWeekDay.setText(datestr);

                datestr = this.sdfBookingDetailsMonthDate.format(date);
                this.txtFieldMonthDay.setText(datestr);

                datestr = this.sdfBookingDetailsTime.format(date);
                this.txtFieldPickUpTime.setText(datestr);

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Shows the raw zone id next to the time, or nothing if the ride has none.
            this.txtFieldPickUpTimezone.setText(ride.getPickup().getTimezoneId());
            this.txtFieldPickUp.setText(ride.getPickup().getLocation());
            this.txtFieldDropOff.setText(ride.getDropoff().getLocation());

            // The total is always shown with two decimals, so 12.5 becomes "12.50", with the
            // default locale's decimal separator. The currency code's symbol, also resolved for
            // the default locale, goes in front, giving for example "$12.50".
            String total = String.format("%.2f", ride.getTotal());
            String symbol = Currency.getInstance(ride.getCurrency()).getSymbol();
            String pricestr = String.format("%s%s", symbol, total);

            this.txtFieldFare.setText(pricestr);
            this.txtFieldPassenger.setText(ride.getTakenBy().getFullName());

            initUI(ride);
        }
    }

    /**
     * Toggles the map fragment's height between 0 and 400 pixels. The first tap expands it only if
     * the layout starts at height 0. Every expand calls getMapAsync, which leads to onMapReady and
     * a new route fetch.
     */
    private void initMap() {
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_lite));
        ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();

        if (params.height == 0) {
            params.height = 400;
            mapFragment.getMapAsync(this);
        } else {
            params.height = 0;
        }

        mapFragment.getView().setLayoutParams(params);
    }

    /**
     * Sets the bottom bar from the ride's status. For confirmed, pending, dispatched and ongoing
     * rides, the expiry check runs first; if the ride has expired it hides the bar and shows a
     * notice, and nothing else is set. Cancelled, done and unknown statuses hide the bar without
     * that check.
     */
    private void initUI(Ride ride) {
        switch (ride.getStatus()) {
            case "confirmed":
                if (!applyRideHasExpired(ride)) {
                    layoutBottomBar.setVisibility(View.VISIBLE);
                    btnStart.setText(getResources().getString(R.string.activity_booking_button_start));
                    btnStart.setBackgroundResource(R.drawable.shape_btn_green);
                    btnCancel.setText(getResources().getString(R.string.activity_booking_button_cancel));
                    // Scheduled confirmed rides keep the green Start and the Cancel buttons. Any
                    // other confirmed ride hides both and shows Continue.
                    if (ride.getDispatchType().equals("scheduled")) {
                        layoutBottomBar.setVisibility(View.VISIBLE);
                        btnStart.setText(getResources().getString(R.string.activity_booking_button_start));
                        btnStart.setBackgroundResource(R.drawable.shape_btn_green);
                        btnCancel.setText(getResources().getString(R.string.activity_booking_button_cancel));
                    } else {
                        btnStart.setVisibility(View.GONE);
                        btnCancel.setVisibility(View.GONE);
                        layoutBottomBar.setVisibility(View.VISIBLE);
                        btnContinue.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case "pending":
            case "dispatched":
                if (!applyRideHasExpired(ride)) {
                    layoutBottomBar.setVisibility(View.VISIBLE);
                    btnStart.setText(getResources().getString(R.string.activity_booking_button_accept));
                    btnStart.setBackgroundResource(R.drawable.shape_btn_blue);
                    btnCancel.setText(getResources().getString(R.string.activity_booking_button_reject));

                    // The vehicle type label is only set for pending or dispatched rides. A type
                    // of 2 shows the business_class_vehicle text and 0x10 (16) shows the
                    // van_class_vehicle text. Any other value leaves the label as the layout has
                    // it.
                    if (this.ride.getVehicleType() == 2L) {
                        txtVehicleType.setText(R.string.business_class_vehicle);
                        txtVehicleType.setVisibility(View.VISIBLE);
                    } else if (this.ride.getVehicleType() == 0x10) {
                        txtVehicleType.setText(R.string.van_class_vehicle);
                        txtVehicleType.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case "ongoing":
                if (!applyRideHasExpired(ride)) {
                    layoutBottomBar.setVisibility(View.VISIBLE);
                    btnStart.setVisibility(View.GONE);
                    btnCancel.setVisibility(View.GONE);
                    layoutBottomBar.setVisibility(View.VISIBLE);
                    btnContinue.setVisibility(View.VISIBLE);
                }
                break;
            case "cancelled":
                // A cancelled booking hides all actions and shows an indefinite red snackbar. Its
                // text is made white by looking up the support design library's snackbar_text
                // view.
                layoutBottomBar.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout), getString(R.string.booking_cancelled), Snackbar.LENGTH_INDEFINITE);
                View viewSnackbar = snackbar.getView();
                viewSnackbar.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                TextView tv = (TextView) viewSnackbar.findViewById(android.support.design.R.id.snackbar_text);
                tv.setTextColor(getResources().getColor(android.R.color.white));
                snackbar.show();
                break;
            // Done and any unrecognized status only hide the bottom bar.
            case "done":
            default:
                layoutBottomBar.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A ride counts as expired when RideHelper.dropoffTimeNotExpired returns false. As a side
     * effect it hides the bottom bar and shows an indefinite offer_expired snackbar, so callers
     * only need to skip their own setup when it returns true.
     */
    private boolean applyRideHasExpired(Ride ride) {
        boolean rideExpired = RideHelper.dropoffTimeNotExpired(ride) ? false : true;

        if (rideExpired) {
            layoutBottomBar.setVisibility(View.GONE);
            Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout), getString(R.string.offer_expired), Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        }

        return rideExpired;
    }

    /**
     * Sets the bottom bar and swaps in new click listeners by status. Unlike the onCreate
     * listeners, these skip the active-ride and availability checks. They always show
     * please_try_again on failure rather than the stack trace.
     */
    private void setButtonStates() {

        switch (this.ride.getStatus()) {
            case "confirmed":
                layoutBottomBar.setVisibility(View.VISIBLE);

                btnStart.setText(getResources().getString(R.string.activity_booking_button_start));
                btnStart.setBackgroundResource(R.drawable.shape_btn_green);
                btnStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clicked) {
                            return;
                        }
                        clicked = true;
                        // Marked dirty before the start request runs, so the screen reports a
                        // change even if it fails.
                        intentDirty = new Intent("DIRTY");
                        final Context ctx = v.getContext();
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... args) {
                                String msg;
                                try {
                                    RideStateMachineManager.startRide(ctx, ride.getId());
                                    msg = getString(R.string.success);
                                } catch (Throwable t) {
                                    msg = Log.getStackTraceString(t);
                                }
                                return msg;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                // The result is only compared with the success text; a failure
                                // shows a generic retry message, not its content.
                                if (!result.equals(ctx.getString(R.string.success))) {
                                    SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_try_again), Snackbar.LENGTH_SHORT);
                                }
                                clicked = false;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                    }
                });

                btnCancel.setText(getResources().getString(R.string.activity_booking_button_cancel));
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clicked) {
                            return;
                        }
                        clicked = true;
                        intentDirty = new Intent("DIRTY");

                        final Context ctx = v.getContext();

                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... args) {
                                String msg;
                                try {
                                    // In this version, cancelling a confirmed ride sends
                                    // undispatchRide at once, with no confirmation dialog.
                                    RideStateMachineManager.undispatchRide(ctx, ride.getId());
                                    msg = getString(R.string.success);
                                } catch (Throwable t) {
                                    msg = Log.getStackTraceString(t);
                                }
                                return msg;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (!result.equals(ctx.getString(R.string.success))) {
                                    SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_try_again), Snackbar.LENGTH_SHORT);
                                }
                                clicked = false;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                    }
                });
                break;
            case "pending":
            case "dispatched":
                layoutBottomBar.setVisibility(View.VISIBLE);

                btnStart.setText(getResources().getString(R.string.activity_booking_button_accept));
                btnStart.setBackgroundResource(R.drawable.shape_btn_blue);
                btnStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clicked) {
                            return;
                        }
                        clicked = true;
                        intentDirty = new Intent("DIRTY");
                        final Context ctx = v.getContext();
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... args) {
                                String msg;
                                try {
                                    // Pending and dispatched rides are accepted here without the
                                    // dispatch-type check that the onCreate listener performs.
                                    RideStateMachineManager.acceptRide(ctx, ride.getId());
                                    msg = getString(R.string.success);
                                } catch (Throwable t) {
                                    msg = Log.getStackTraceString(t);
                                }
                                return msg;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (!result.equals(ctx.getString(R.string.success))) {
                                    SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_try_again), Snackbar.LENGTH_SHORT);
                                }
                                clicked = false;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                    }
                });

                btnCancel.setText(getResources().getString(R.string.activity_booking_button_reject));
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clicked) {
                            return;
                        }
                        clicked = true;
                        intentDirty = new Intent("DIRTY");
                        final Context ctx = v.getContext();
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... args) {
                                String msg;
                                try {
                                    // A reject failure is logged with its stack trace as well as
                                    // turned into the retry snackbar.
                                    RideStateMachineManager.rejectRide(ctx, ride.getId());
                                    msg = getString(R.string.success);
                                } catch (Throwable t) {
                                    Log.e(TAG, "rejectRide ERROR", t);
                                    msg = Log.getStackTraceString(t);
                                }
                                return msg;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                if (!result.equals(ctx.getString(R.string.success))) {
                                    SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.please_try_again), Snackbar.LENGTH_SHORT);
                                }
                                clicked = false;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                    }
                });
                break;
            case "cancelled":
            case "done":
            default:
                // Cancelled, done and unknown statuses offer no actions.
                layoutBottomBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // EventBus refuses to register the same subscriber twice, so it is only registered when
        // not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistered in onPause, so ride events posted while the screen is not resumed are not
        // delivered to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * With this EventBus, onEventBackgroundThread handlers run off the main thread, so view and
     * activity work is posted with runOnUiThread. The ride field is replaced first, so initUI and
     * the MapActivity intent both use the accepted ride.
     */
    public void onEventBackgroundThread(final RideAcceptedEvent event) {
        this.ride = event.getRide();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An accepted on-demand ride goes straight to MapActivity with the "dispatched"
                // flag, and this screen finishes. Other accepted rides stay here and only the
                // bottom bar is refreshed.
                if (ride.getDispatchType().equals("ondemand")) {
                    Intent intent = new Intent(BookingDetailsActivity.this, MapActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("dispatched", true);
                    intent.putExtra("ride", ride);

                    startActivity(intent);
                    finish();
                } else {
                    initUI(ride);
                }
            }
        });
    }

    /**
     * A started ride always moves to MapActivity with the event's ride. The flags clear any
     * activities above an existing MapActivity, and this screen finishes.
     */
    public void onEventBackgroundThread(final RideStartedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BookingDetailsActivity.this, MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ride", event.getRide());

                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * The screen finishes only when the snackbar's view is detached, which happens once the short
     * snackbar has gone. This lets the rejection message be seen first. The result is set just
     * before finishing.
     */
    public void onEventBackgroundThread(RideRejectedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout),getString(R.string.booking_rejected), Snackbar.LENGTH_SHORT);
                snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {

                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        if (intentDirty != null) {
                            setResult(Activity.RESULT_OK, intentDirty);
                        }
                        finish();
                    }
                });
                snackbar.show();
            }
        });
    }

    /**
     * Handles a cancellation the same way as a rejection: show a short snackbar, then set the
     * result and finish once it detaches.
     */
    public void onEventBackgroundThread(RideCancelledEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout),getString(R.string.booking_cancelled), Snackbar.LENGTH_SHORT);
                snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {

                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        if (intentDirty != null) {
                            setResult(Activity.RESULT_OK, intentDirty);
                        }
                        finish();
                    }
                });
                snackbar.show();
            }
        });
    }

    /**
     * Nothing is inflated into the menu; returning true still lets the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The action_settings branch only consumes the click. The home branch returns intentDirty as
     * RESULT_OK when it is set, then closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            ok = true;
        }
        else if (id == android.R.id.home) {
            if (intentDirty != null) {
                setResult(Activity.RESULT_OK, intentDirty);
            }

            // finishAfterTransition exists only from Lollipop on, and it plays the slide
            // transition in reverse. Older devices just finish.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                finishAfterTransition();
            } else {
                finish();
            }

            ok = true;
        }else {
            ok =  super.onOptionsItemSelected(item);
        }

        return ok;
    }

    /**
     * Fetches the driving route between pickup and dropoff off the main thread and then draws it.
     * The fetch can finish before the map has loaded, so the worker waits for onMapLoaded before
     * returning the points.
     */
    private void fetchDrawSolidBluePolyLine() {

        new AsyncTask<Void,Void,List<LatLng>>() {
            @Override
            protected List<LatLng> doInBackground(Void... params) {

                List<LatLng> latLngs = null;

                Location pickupLocation = new Location("pickup");
                pickupLocation.setLatitude(ride.getPickup().getLat());
                pickupLocation.setLongitude(ride.getPickup().getLng());

                Location dropoffLocation = new Location("dropoff");
                dropoffLocation.setLatitude(ride.getDropoff().getLat());
                dropoffLocation.setLongitude(ride.getDropoff().getLng());

                // Only the first returned route is used. Its encoded overview polyline is turned
                // into points by PolyUtil.decode.
                Routes routes = DirectionsHelper.requestDirections(getString(R.string.google_maps_browser_api_key), pickupLocation, dropoffLocation);

                // No routes, or a null response, leaves the list null, and nothing is drawn.
                if (routes != null && routes.getRoutes() != null && routes.getRoutes().size() > 0) {
                    Route route = routes.getRoutes().get(0);
                    latLngs = PolyUtil.decode(route.getOverviewPolyline().getPoints());
                }

                // wait until the map is laid out before handing the points over, or the screen is gone
                while ((!isMapLayedOut || mMap == null) && !isDestroyed()) {
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                        // An interrupt is only printed. The loop goes on checking.
                        e.printStackTrace();
                    }
                }

                return latLngs;
            }

            @Override
            protected void onPostExecute(List<LatLng> latLngs) {
                // Checked again here because the wait loop may have ended through destruction
                // rather than the map becoming ready.
                if (isMapLayedOut
                        && mMap != null
                        && latLngs != null) {
                    drawSolidBluePolyLine(latLngs);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
    }

    private void drawSolidBluePolyLine(List<LatLng> latLngs) {
        if (mMap != null) {
            PolylineOptions rectOptions = new PolylineOptions()
                    .addAll(latLngs)
                    .color(getResources().getColor(R.color.map_route_line))
                    .width(5);

            mMap.addPolyline(rectOptions);
        }
    }

    /**
     * Stores the map and removes any click listener. It then registers for the loaded callback and
     * starts the route fetch, which waits until onMapLoaded has set isMapLayedOut.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
        mMap.setOnMapClickListener(null);

        mMap.setOnMapLoadedCallback(this);
        fetchDrawSolidBluePolyLine();
    }

    /**
     * Sets the flag that releases the waiting route task. It then adds markers A (pickup) and B
     * (dropoff) and fits the camera to both points. newLatLngBounds with padding needs a map that
     * has been laid out, which is why this runs here and not in onMapReady.
     */
    @Override
    public void onMapLoaded() {
        isMapLayedOut = true;

        MarkerOptions markerA = new MarkerOptions()
                .position(new LatLng(ride.getPickup().getLat(), ride.getPickup().getLng()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_a));

        MarkerOptions markerB = new MarkerOptions()
                .position(new LatLng(ride.getDropoff().getLat(), ride.getDropoff().getLng()))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_b));

        mMap.addMarker(markerA);
        mMap.addMarker(markerB);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder()
                .include(new LatLng(ride.getPickup().getLat(), ride.getPickup().getLng()))
                .include(new LatLng(ride.getDropoff().getLat(), ride.getDropoff().getLng()));


        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                paddingMarker));
        // After the fit, one extra zoom-out step gives the markers more room at the map's edges.
        mMap.moveCamera(CameraUpdateFactory.zoomOut());
    }

    /**
     * A scheduled-booking event only marks the result as dirty, so the caller gets RESULT_OK when
     * this screen closes through the up button or a reject/cancel event.
     */
    public void onEventBackgroundThread(final ScheduledBookingEvent event) {
        intentDirty = new Intent("DIRTY");
    }
}
