/*
 * Shows the details of one fixed fleet and lets the driver ask to join it. onCreate wires up the
 * views and the join button, then starts a background task. That task fetches the fleet and checks
 * the local store for an existing affiliation; if there is none, it scans the driver's
 * affiliations on the server for one sent to this fleet. The task fills fleetDriverPool,
 * joinedFleet and pendingRequest off the main thread, and its onPostExecute reads them to bind the
 * texts and logo and to choose between a pending banner, a hidden join button or an enabled one.
 * Pressing the join button runs a second task that creates the affiliation and closes the screen
 * once the confirmation snackbar goes away.
 */
package com.brivavel.shiftdriver.ui.fleet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.Constants;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.aa.FleetEntity;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

public class FleetRide2CabsActivity extends AppCompatActivity {

    private static final String TAG = FleetRide2CabsActivity.class.getSimpleName();

    private ImageView imgFleetLogo;
    private TextView txtFieldFleetName;
    private TextView txtFleetRequestStatus;
    private TextView txtFieldFleetLocation;
    private FloatingActionButton fabFleetJoin;
    private TextView txtFieldTermsConditions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fleet_driver_pool);
        TransitionsHelper.initActivityTransitionsSlide(this, Gravity.RIGHT, 150);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Back icon
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The back arrow comes through as android.R.id.home, which onOptionsItemSelected
            // handles by finishing the activity.
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        imgFleetLogo = (ImageView) findViewById(R.id.img_fleet_logo_driver_pool);
        txtFieldFleetName = (TextView) findViewById(R.id.txt_fleet_name_driver_pool);
        txtFleetRequestStatus = (TextView) findViewById(R.id.txt_fleet_request_status_driver_pool);
        txtFieldFleetLocation = (TextView) findViewById(R.id.txt_fleet_location_driver_pool);
        txtFieldTermsConditions = (TextView) findViewById(R.id.txt_field_terms_conditions);
        txtFieldTermsConditions.setText("Terms go here:");
        fabFleetJoin = (FloatingActionButton) findViewById(R.id.fab_fleet_join);
        // The join button sends an affiliation request for driverPoolFleetId on a background
        // thread.
        fabFleetJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                v.getContext();

                AsyncTask<Void, Void, Affiliation> createTastk = new AsyncTask<Void, Void, Affiliation>() {
                    @Override
                    protected void onPreExecute() {
                        // The button is disabled while the request runs, so repeated taps cannot
                        // send it twice; it is re-enabled only on failure.
                        fabFleetJoin.setEnabled(false);
                    }

                    @Override
                    protected Affiliation doInBackground(Void... params) {
                        Affiliation affiliation = null;
                        try {
                            // Any throwable is logged and swallowed, leaving null, so a network
                            // error and a null result both reach the failure branch in
                            // onPostExecute.
                            affiliation = DriverAPI.createAffiliation(FleetRide2CabsActivity.this, driverPoolFleetId);
                        } catch (Throwable t) {
                            Log.e(TAG, "Error createFleetAffiliation", t);
                        }
                        return affiliation;
                    }

                    @Override
                    protected void onPostExecute(final Affiliation affiliation) {
                        if (affiliation != null) {
                            Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout), getString(R.string.request_sent), Snackbar.LENGTH_SHORT);
                            // finish is tied to the snackbar's view detaching, rather than being
                            // called now, so the confirmation is seen before the screen closes.
                            snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                @Override
                                public void onViewAttachedToWindow(View v) {

                                }

                                @Override
                                public void onViewDetachedFromWindow(View v) {
                                    // finish activity once snackbar is dismissed
                                    finish();
                                }
                            });
                            snackbar.show();

                        } else {
                            // Re-enabling the button after a failure lets the driver try again.
                            SnackbarHelper.createSnackbarError(FleetRide2CabsActivity.this, getString(R.string.please_try_again));
                            fabFleetJoin.setEnabled(true);
                        }
                    }
                };

                // THREAD_POOL_EXECUTOR lets this task run alongside the load task instead of
                // queuing behind it on the serial default executor.
                createTastk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);

            }

        });

        // Starts as not joined, so that bind and the button logic see false unless the load task
        // sets it.
        joinedFleet = false;


        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // The progress bar shown here is stopped in onPostExecute whatever the outcome.
            @Override
            protected void onPreExecute() {
                // Show progress
                 App.INSTANCE.startProgressBar(FleetRide2CabsActivity.this);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // If the fleet fetch throws, fleetDriverPool stays null and onPostExecute shows
                // only a retry error.
                try {
                    // Fetch the fleet details
                    fleetDriverPool = DriverAPI.fleet(FleetRide2CabsActivity.this, driverPoolFleetId);

                    // CHECK if we are already affiliated with this fleet (someone else invited us)
                    FleetEntity fleetDriverPoolEntity = FleetEntityDao.getByFleetId(driverPoolFleetId);
                    // A locally stored entity for this fleet id counts as joined, and the server
                    // scan is then skipped.
                    if (fleetDriverPoolEntity != null) {
                        // we are affiliated (someone else invited us)
                        joinedFleet = true;
                    } else {
                        // we are NOT affiliated

                        joinedFleet = false;
                        // CHECK if there is a pending request
                        Affiliation[] affiliatedAll = DriverAPI.affiliatedAll(FleetRide2CabsActivity.this);
                        // Every affiliation is checked. A later match overwrites
                        // affiliationDriverPool, and a flag once set to true is never cleared, so
                        // both flags can end up true.
                        for (int i = 0; i < affiliatedAll.length; i++) {
                            Affiliation affiliation = affiliatedAll[i];

                            // A null invitation, recipient or fleet id here throws; the outer
                            // catch logs it, and the scan ends with whatever flags were set so
                            // far.
                            Long sentToFleetId = affiliation.getInvitation().getSentTo().getFleet();

                            // Long.equals compares the values, so two boxed ids match even when
                            // they are different objects.
                            if (sentToFleetId.equals(driverPoolFleetId)) {
                                // this is us
                                affiliationDriverPool = affiliation;

                                long status = affiliationDriverPool.getInvitation()
                                        .getStatus().longValue();

                                // A rejected status sets neither flag, so the join button is
                                // offered again.
                                if (status == Constants.FLEET_INVITATION_STATUS_PENDING) {
                                    pendingRequest = true;
                                } else if (status == Constants.FLEET_INVITATION_STATUS_ACCEPTED) {
                                    joinedFleet = true;

                                } else if (status == Constants.FLEET_INVITATION_STATUS_REJECTED) {
                                    // fine
                                }

                            }
                        }

                    }

                } catch (Throwable t) {
                    Log.e(TAG, "Error affiliatedAll", t);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                App.INSTANCE.stopProgressBar();
                // fleetDriverPool is null only when the fleet fetch failed. A failure after the
                // fetch still shows the fleet, with the flags found up to that point.
                if (fleetDriverPool != null) {
                    bind();

                    if (joinedFleet || pendingRequest) {

                        // Pending takes priority: with both flags true the banner is shown and the
                        // button's visibility is left unchanged.
                        if (pendingRequest) {
                            // Show pending request
                            txtFleetRequestStatus.setVisibility(View.VISIBLE);
                            txtFleetRequestStatus.setBackgroundColor(getResources().getColor(R.color.fleet_info_request_pending));
                            txtFleetRequestStatus.setText(getResources().getString(R.string.activity_fleets_request_pending));

                        } else {
                            // Joined without a pending request: there is nothing to join, so the
                            // button is hidden.
                            fabFleetJoin.setVisibility(View.INVISIBLE);
                        }

                    } else {
                        // Neither joined nor pending: the button is shown and enabled.
                        fabFleetJoin.setVisibility(View.VISIBLE);
                        fabFleetJoin.setEnabled(true);

                    }
                } else {
                    SnackbarHelper.createSnackbarError(FleetRide2CabsActivity.this, getString(R.string.please_try_again));
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);


        // Lets the enter transition run at once, without waiting for the fleet to load.
        ActivityCompat.startPostponedEnterTransition(this);
    }


    /**
     * Written by the load task in doInBackground and read in onPostExecute; AsyncTask makes those
     * writes visible to the main thread.
     */
    private Fleet fleetDriverPool;
    /**
     * Holds the last affiliation found for this fleet during the server scan.
     */
    private Affiliation affiliationDriverPool;
    private boolean joinedFleet;
    /**
     * Set to true only when an affiliation sent to this fleet has pending status.
     */
    private boolean pendingRequest;
    private String requestStatus;
    /**
     * Every request in this activity uses this one fleet id. Field initializers run before
     * onCreate, so the id is set when the tasks start.
     */
    private Long driverPoolFleetId = 5089770455695360L;

    /**
     * Fills the name, address and logo from fleetDriverPool, so it must only be called once that
     * field is non-null.
     */
    private void bind() {
        // TOOLBAR TITLE
        if (joinedFleet) {
            // Joined drivers see the plain name; others see it prefixed, so a fleet named North
            // shows as Join North.
            txtFieldFleetName.setText(fleetDriverPool.getName());

        } else {
            txtFieldFleetName.setText(String.format("Join %s", fleetDriverPool.getName()));
        }

        txtFieldFleetLocation.setText(fleetDriverPool.getAddress());

        // LOGO
        if (!TextUtils.isEmpty(fleetDriverPool.getLogoUrlSmall())) {
            // Without a logo URL no image is loaded, and the view keeps whatever the layout gives
            // it.
            Picasso.with(FleetRide2CabsActivity.this).load(fleetDriverPool.getLogoUrlSmall())
                    .fit().centerInside()
                    .placeholder(R.drawable.ph_fleet_big)
                    .transform(new CircleTransformation())
                    .into(imgFleetLogo);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated yields an empty options menu; the toolbar still
        // shows the back arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            // The back arrow closes this activity, just as the back button would.
            case android.R.id.home:
                finish();
                break;
            default:
                // Other ids fall through to the default handling.
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }
}
