/*
 * Shows one fleet handed over by the caller and lets the driver ask to join it. onCreate reads the
 * fleet and its request status from the launching intent, or from saved state after recreation.
 * setFleetJoinState then picks the status banner and the join button, and bind fills the text and
 * logo. Tapping the join button sends an affiliation request on a pool thread. On success the
 * screen returns a result to its caller after a delay and closes; on failure the button is enabled
 * again for another try.
 */
package com.brivavel.shiftdriver.ui.fleet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

public class FleetDetailsActivity extends AppCompatActivity {
	
	private final static String TAG = FleetDetailsActivity.class.getSimpleName();

	private FloatingActionButton fabFleetJoin;
	private ImageView imgFleetLogo;
	private TextView txtFieldFleetName, txtFleetRequestStatus, txtFieldFleetLocation,
					 txtFieldFleetSize, txtFieldFleetDescription;
	/**
	 * The fleet on display, taken from the "fleet" extra or from saved state; bind and the join
	 * request both read it.
	 */
	private Fleet fleet;

	/**
	 * Status text from the caller. setFleetJoinState compares it, case-sensitively, with
	 * "pending", "rejected" and "joined".
	 */
	private String requestStatus;
	private Boolean join;
    private int test;

    /**
     * Created on the main thread in onCreate, so the delayed close it posts also runs on the UI
     * thread.
     */
    private Handler mainHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fleet_details);
		
		TransitionsHelper.initActivityTransitionsSlide(this, Gravity.BOTTOM, 200);
        // The enter transition waits until the views are bound, and is restarted at the end of
        // onCreate.
        ActivityCompat.postponeEnterTransition(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        mainHandler = new Handler();

		imgFleetLogo = (ImageView) findViewById(R.id.img_fleet_logo);
		txtFieldFleetName = (TextView) findViewById(R.id.txt_fleet_name);
		txtFleetRequestStatus = (TextView) findViewById(R.id.txt_fleet_request_status);
		txtFieldFleetLocation = (TextView) findViewById(R.id.txt_field_fleet_location);
		txtFieldFleetSize = (TextView) findViewById(R.id.txt_field_fleet_size);
		txtFieldFleetDescription = (TextView) findViewById(R.id.txt_field_fleet_description);

		fabFleetJoin = (FloatingActionButton) findViewById(R.id.fab_fleet_join);
		fabFleetJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                v.getContext();
				new AsyncTask<Void, Void, Affiliation>() {

					@Override
					protected void onPreExecute() {
						// Disabled while the request runs so a second tap cannot send a second
						// request; only the failure branch enables it again.
						fabFleetJoin.setEnabled(false);
					}

					@Override
					protected Affiliation doInBackground(Void... params) {
						Long fleetIdSeleected = fleet.getId();
						Affiliation affiliation = null;
						// Any throwable from the request is logged and leaves affiliation null,
						// which onPostExecute treats as failure.
						try {
							affiliation = DriverAPI.createAffiliation(FleetDetailsActivity.this, fleetIdSeleected);

						} catch (Throwable t) {
							Log.e(TAG, "Error createFleetAffiliation", t);
						}
						return affiliation;
					}

					@Override
					protected void onPostExecute(Affiliation affiliation) {
						if (affiliation != null) {
                            // The indefinite message stays up until the screen closes 3000 ms
                            // later.
                            SnackbarHelper.createSnackbarMessage(findViewById(R.id.coordLayout),
                                    getString(R.string.request_sent),  Snackbar.LENGTH_INDEFINITE);
                            // Report the fleet list as dirty to the caller after the message was shown
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The caller receives RESULT_OK with an intent whose action is
                                    // "DIRTY".
                                    Intent i = new Intent("DIRTY");
                                    setResult(RESULT_OK, i);
                                    finish();
                                }
                            }, 3000);
                        }
                        else {
                            SnackbarHelper.createSnackbarError(FleetDetailsActivity.this, getString(R.string.please_try_again));
                            fabFleetJoin.setEnabled(true);
                        }
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
			}
		});

		Intent intent = getIntent();

		if (intent.hasExtra("fleet")) {
			this.fleet = (Fleet) intent.getSerializableExtra("fleet");
			// Each extra is read once and then removed from the intent.
			intent.removeExtra("fleet");
		}

		if (intent.hasExtra("requestStatus")) {
			this.requestStatus = intent.getStringExtra("requestStatus");
			// A temporary visibility; setFleetJoinState below sets the final state from the
			// status.
			fabFleetJoin.setVisibility(View.VISIBLE);
			intent.removeExtra("requestStatus");
		}

		// A rotation recreates the screen with the same intent, whose extras were removed above.
		if (savedInstanceState != null) {
			// Saved values replace the intent values, because on recreation the intent no longer
			// holds them.
			this.fleet = (Fleet) savedInstanceState.getSerializable("fleet");
			this.requestStatus = savedInstanceState.getString("requestStatus");
		}

		// Both calls need fleet and requestStatus already set by the steps above.
		setFleetJoinState();
		bind();

		ActivityCompat.startPostponedEnterTransition(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores both values under the keys onCreate reads back after recreation.
		outState.putSerializable("fleet", fleet);
		outState.putString("requestStatus", requestStatus);
	}

	/**
	 * Name and address are always set. The description is set only when non-empty, so otherwise
	 * the layout's own text stays. The logo loads only when a URL exists, is fitted to the view,
	 * shows a placeholder while loading and is cropped to a circle.
	 */
	private void bind() {
		txtFieldFleetName.setText(this.fleet.getName());
		txtFieldFleetLocation.setText(this.fleet.getAddress());
		
		if (!TextUtils.isEmpty(this.fleet.getDescription())) {
			txtFieldFleetDescription.setText(this.fleet.getDescription());
		}

		if (!TextUtils.isEmpty(this.fleet.getName())) {
			txtFieldFleetName.setText(this.fleet.getName());
		}

        if (!TextUtils.isEmpty(this.fleet.getLogoUrl())) {
            Picasso.with(this).load(this.fleet.getLogoUrl())
                                .fit().placeholder(R.drawable.ph_fleet_big)
                                .transform(new CircleTransformation())
                                .into(imgFleetLogo);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating items, so the bar holds only the up button handled below.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		// The up arrow closes this screen without setting a result, returning to whoever launched
		// it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * For example, "pending" shows the banner with the pending colour and text and removes the
	 * button; "joined" hides both; any other value, such as "none", hides the banner and shows the
	 * button.
	 */
	private void setFleetJoinState() {

		if (requestStatus.equals("pending")) {
			txtFleetRequestStatus.setVisibility(View.VISIBLE);
			txtFleetRequestStatus.setBackgroundColor(getResources().getColor(R.color.fleet_info_request_pending));
			txtFleetRequestStatus.setText(getResources().getString(R.string.activity_fleets_request_pending));
			fabFleetJoin.setVisibility(View.GONE);
		} else if (requestStatus.equals("rejected")) {
			txtFleetRequestStatus.setVisibility(View.VISIBLE);
			txtFleetRequestStatus.setBackgroundColor(getResources().getColor(R.color.fleet_info_request_rejected));
			txtFleetRequestStatus.setText(getResources().getString(R.string.activity_fleets_request_rejected));
			fabFleetJoin.setVisibility(View.GONE);
		} else if (requestStatus.equals("joined")) {
			txtFleetRequestStatus.setVisibility(View.GONE);
			fabFleetJoin.setVisibility(View.GONE);
		} else {
			txtFleetRequestStatus.setVisibility(View.GONE);
			fabFleetJoin.setVisibility(View.VISIBLE);
		}
	}
}
