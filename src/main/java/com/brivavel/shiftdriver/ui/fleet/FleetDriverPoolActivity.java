/*
 * Shows the fleet whose id is held in driverPoolFleetId and lets the driver ask to join it.
 * onCreate starts a background load that fetches the fleet and decides whether the driver has
 * already joined or has a pending request. It does this by checking the local fleet store first
 * and then the driver's affiliations. The load writes its results to fields, which onPostExecute
 * reads to bind the views and set the banner and join button. The join button sends an affiliation
 * request for the same id and closes the screen once the confirmation message is dismissed.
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

public class FleetDriverPoolActivity extends AppCompatActivity {
	
	private final static String TAG = FleetDriverPoolActivity.class.getSimpleName();

	private FloatingActionButton fabFleetJoin;
	private TextView txtFieldFleetName, txtFleetRequestStatus, 
					 txtFieldFleetLocation, txtFieldTermsConditions;
	private ImageView imgFleetLogo;

	/**
	 * Set by the background load; it stays null when the fetch throws, and onPostExecute then
	 * shows an error instead of binding.
	 */
	private Fleet fleetDriverPool;
	private Affiliation affiliationDriverPool;

	private String requestStatus;
	/**
	 * Written in doInBackground and read in onPostExecute and bind. pendingRequest starts false
	 * and is only ever set to true.
	 */
	private boolean joinedFleet;
	private boolean pendingRequest;

	/**
	 * The one fleet id used for loading the fleet, matching affiliations and sending the join
	 * request.
	 */
	private Long driverPoolFleetId = 5730082031140864L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fleet_driver_pool);

		TransitionsHelper.initActivityTransitionsSlide(this, Gravity.RIGHT, 150);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
		}


		imgFleetLogo = (ImageView) findViewById(R.id.img_fleet_logo_driver_pool);
		txtFieldFleetName = (TextView) findViewById(R.id.txt_fleet_name_driver_pool);
		txtFleetRequestStatus = (TextView) findViewById(R.id.txt_fleet_request_status_driver_pool);
		txtFieldFleetLocation = (TextView) findViewById(R.id.txt_fleet_location_driver_pool);
		txtFieldTermsConditions = (TextView) findViewById(R.id.txt_field_terms_conditions);

        //TODO Update with actual pull
		txtFieldTermsConditions.setText("Terms go here:");

		fabFleetJoin = (FloatingActionButton) findViewById(R.id.fab_fleet_join);
		fabFleetJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                v.getContext();
				new AsyncTask<Void, Void, Affiliation>() {

					@Override
					protected void onPreExecute() {
						// Disabled during the request so one tap sends one request; only the
						// failure branch enables it again.
						fabFleetJoin.setEnabled(false);
					}

					@Override
					protected Affiliation doInBackground(Void... params) {
						Affiliation affiliation = null;
						try {
							// A thrown error is logged and yields null, which leads to the retry
							// message below.
							affiliation = DriverAPI.createAffiliation(FleetDriverPoolActivity.this, driverPoolFleetId);
						} catch (Throwable t) {
							Log.e(TAG, "Error createFleetAffiliation", t);
						}
						return affiliation;
					}

					@Override
					protected void onPostExecute(Affiliation affiliation) {
						if (affiliation != null) {
							Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout), 
								getString(R.string.request_sent),
								Snackbar.LENGTH_SHORT);

								// Close the screen once the message is dismissed
								snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
									@Override
									public void onViewAttachedToWindow(View v) { }

									@Override
									public void onViewDetachedFromWindow(View v) {
										// Runs when the snackbar view is removed on dismissal, so
										// the screen closes after the short message ends or is
										// swiped away.
										finish();
									}
								});

								snackbar.show();
							}

							else {
								SnackbarHelper.createSnackbarError(FleetDriverPoolActivity.this,
									getString(R.string.please_try_again));
								// Enabled again so the driver can retry after the error message.
								fabFleetJoin.setEnabled(true);
								
							}
						}

					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
				}
			});

		// Reset before the load; bind reads it to choose the title.
		joinedFleet = false;

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background work starts.
				App.INSTANCE.startProgressBar(FleetDriverPoolActivity.this);
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Fetched first; if this throws, the catch also skips the membership checks,
					// so no join state is derived.
					fleetDriverPool = DriverAPI.fleet(FleetDriverPoolActivity.this, driverPoolFleetId);
					// A stored local record for this fleet id counts as joined, and the
					// affiliation list is then not requested.
					FleetEntity fleetEntity = FleetEntityDao.getByFleetId(driverPoolFleetId);

					if (fleetEntity != null) {
						joinedFleet = true;
					}

					else {
						joinedFleet = false;
						Affiliation[] affiliations = DriverAPI.affiliatedAll(FleetDriverPoolActivity.this);
						for (int i = 0; i < affiliations.length; i++) {
							Affiliation affiliation = affiliations[i];
							// Only invitations sent to this fleet count. Because the flags are
							// only ever set to true, any matching pending or accepted invitation
							// sets them, whatever order the list is in.
							if (affiliation.getInvitation().getSentTo().getFleet().equals(driverPoolFleetId)) {
								affiliationDriverPool = affiliation;
								// Invitation status: 0 pending, 1 accepted, 2 rejected
								if (affiliation.getInvitation().getStatus().longValue() == Constants.FLEET_INVITATION_STATUS_PENDING) {
									pendingRequest = true;
								}

								else if (affiliation.getInvitation().getStatus().longValue() == Constants.FLEET_INVITATION_STATUS_ACCEPTED) {
									joinedFleet = true;
								}

								else if (affiliation.getInvitation().getStatus().longValue() == Constants.FLEET_INVITATION_STATUS_REJECTED) {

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
			protected void onPostExecute(Void aVoid) {
                // Stopped whether or not the load succeeded.
                App.INSTANCE.stopProgressBar();
				if (fleetDriverPool != null) {
					bind();

					// With pending set, the banner shows and the button keeps its current
					// visibility, even if joined is also set. With only joined set, the button
					// becomes invisible. With neither set, the button is shown and enabled.
					if (joinedFleet || pendingRequest) {
						if (pendingRequest) {
							txtFleetRequestStatus.setVisibility(View.VISIBLE);
							txtFleetRequestStatus.setBackgroundColor(getResources().getColor(R.color.fleet_info_request_pending));
							txtFleetRequestStatus.setText(getResources().getString(R.string.activity_fleets_request_pending));
						}
						else {
							//set button to invisible
							fabFleetJoin.setVisibility(View.INVISIBLE);
						}
					}

					else {
						fabFleetJoin.setVisibility(View.VISIBLE);
						fabFleetJoin.setEnabled(true);
					}
				}

				else {
					SnackbarHelper.createSnackbarError(FleetDriverPoolActivity.this,
							getString(R.string.please_try_again));
			}
		}
	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);

	// Runs as soon as the load has started, before its results arrive.
	ActivityCompat.startPostponedEnterTransition(this);
}

/**
 * The title depends on joinedFleet: a fleet named X reads "X" once joined and "Join X" otherwise.
 * The small logo is fitted and centred inside the view, shows a placeholder while loading and is
 * cropped to a circle.
 */
private void bind() {
	if (joinedFleet) {
		txtFieldFleetName.setText(fleetDriverPool.getName());
	}
	else {
		txtFieldFleetName.setText(String.format("Join %s", fleetDriverPool.getName()));
	}

	
	txtFieldFleetLocation.setText(fleetDriverPool.getAddress());

	if (!TextUtils.isEmpty(fleetDriverPool.getLogoUrlSmall())) {
		Picasso.with(this).load(fleetDriverPool.getLogoUrlSmall())
		.fit().centerInside()
		.placeholder(R.drawable.ph_fleet_big)
		.transform(new CircleTransformation())
		.into(imgFleetLogo);
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// No items are inflated, so the bar holds only the up button.
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean ret;
	// Up closes this screen and returns to whoever launched it.
	if (item.getItemId() == android.R.id.home) {
		finish();
		ret = true;
	} else {
		ret = super.onOptionsItemSelected(item);
	}
	return ret;
}
}
