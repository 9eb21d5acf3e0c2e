package com.brivavel.shiftdriver.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.Constants;
import com.brivavel.shiftdriver.MainActivity;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.RideAcceptedEvent;
import com.brivavel.shiftdriver.eventbus.RideArrivedEvent;
import com.brivavel.shiftdriver.eventbus.RideCancelledEvent;
import com.brivavel.shiftdriver.eventbus.RideCompleteEvent;
import com.brivavel.shiftdriver.eventbus.RidePobEvent;
import com.brivavel.shiftdriver.eventbus.RideStartedEvent;
import com.brivavel.shiftdriver.model.ride.RideStateMachineManager;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.svc.PubNubCrumbNonStopIntentService;
import com.brivavel.shiftdriver.ui.booking.BookingsActivity;
import com.brivavel.shiftdriver.ui.fleet.FleetDriverPoolActivity;
import com.brivavel.shiftdriver.ui.fleet.FleetRide2CabsActivity;
import com.brivavel.shiftdriver.ui.fleet.FleetsActivity;
import com.brivavel.shiftdriver.ui.fragment.MapMainFragment;
import com.brivavel.shiftdriver.ui.profile.ProfileActivity;
import com.brivavel.shiftdriver.ui.ride.FABRideActionListener;
import com.brivavel.shiftdriver.ui.ride.RideAcceptedFragment;
import com.brivavel.shiftdriver.ui.ride.RideArrivedFragment;
import com.brivavel.shiftdriver.ui.ride.RidePobFragment;
import com.brivavel.shiftdriver.ui.ride.RideStartedFragment;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.vehicle.VehiclesActivity;
import com.brivavel.shiftdriver.ui.wiz.register.AppIntro2LUMActivity;
import com.brivavel.shiftdriver.ui.xaction.TransactionEntityTotalsActivity;

import de.greenrobot.event.EventBus;

/**
 * Main screen after sign-in: hosts the map, the fragment of the active ride's stage, the
 * availability switch and the menu to the other screens.
 */
public class MapActivity extends AppCompatActivity implements FABRideActionListener {
    private static final String TAG = MapActivity.class.getSimpleName();

    private MapMainFragment mapMainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mapMainFragment = (MapMainFragment) getSupportFragmentManager().findFragmentByTag("map");
        if (mapMainFragment == null) {
            mapMainFragment = MapMainFragment.newInstance(null, null);
            getSupportFragmentManager().beginTransaction().add(R.id.mapLinearLayout, mapMainFragment, "map").commit();
        }

        SwitchCompat switchAvailable = (SwitchCompat) findViewById(R.id.switch_available);
        switchAvailable.setChecked(App.isDriverAvailable(this));
        switchAvailable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDriverAvailable(isChecked);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume follows and reads the extras of this intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sticky, so a passenger cancellation posted while the map was away still arrives.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A ride just accepted ("dispatched") already has its state; any other ride handed in is
     * restored from the server's view of it. Extras are removed once used.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Log.i(TAG, String.format("handleIntent signin=%s", intent.getBooleanExtra("signin", false)));
        Ride ride = (Ride) intent.getSerializableExtra("ride");
        boolean dispatched = intent.getBooleanExtra("dispatched", false);
        intent.removeExtra("signin");
        intent.removeExtra("ride");
        intent.removeExtra("dispatched");
        if (ride != null) {
            if (dispatched) {
                onEventMainThread(new RideAcceptedEvent(ride));
            } else {
                RideStateMachineManager.handleActiveRide(this, ride);
            }
        }
    }

    private void setDriverAvailable(boolean available) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(Constants.DRIVER_AVAILABLE, getString(available ? R.string.activity_map_available : R.string.activity_map_not_available));
        editor.commit();
        Intent intent = new Intent(this, PubNubCrumbNonStopIntentService.class);
        if (available) {
            startService(intent);
        } else {
            stopService(intent);
        }
    }

    private void showRideFragment(Fragment fragment) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.ride_fragment_container);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.ride_fragment_container, fragment).commitAllowingStateLoss();
        } else if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
        }
    }

    public void onEventMainThread(RideAcceptedEvent event) {
        showRideFragment(RideAcceptedFragment.newInstance(event.getRide()));
        mapMainFragment.drawMapABMarkers(event.getRide());
    }

    public void onEventMainThread(RideStartedEvent event) {
        showRideFragment(RideStartedFragment.newInstance(event.getRide()));
    }

    public void onEventMainThread(RideArrivedEvent event) {
        showRideFragment(RideArrivedFragment.newInstance(event.getRide()));
    }

    public void onEventMainThread(RidePobEvent event) {
        showRideFragment(RidePobFragment.newInstance(event.getRide()));
    }

    public void onEventMainThread(RideCompleteEvent event) {
        showRideFragment(null);
        mapMainFragment.clearMapMarkers();
    }

    public void onEventMainThread(RideCancelledEvent event) {
        showRideFragment(null);
        mapMainFragment.clearMapMarkers();
        EventBus.getDefault().removeStickyEvent(RideCancelledEvent.class);
    }

    @Override
    public void onFABActionClick(String type, Ride ride) {
        mapMainFragment.onFABActionClick(type, ride);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        boolean devMode = App.INSTANCE.devMode();
        menu.findItem(R.id.action_log_http).setVisible(devMode);
        menu.findItem(R.id.action_log_crumbs).setVisible(devMode);
        menu.findItem(R.id.action_log_pubnub).setVisible(devMode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_profile) {
            TransitionsHelper.performSegue(this, 500, new Intent(this, ProfileActivity.class));
        } else if (id == R.id.action_fleets) {
            startActivity(new Intent(this, FleetsActivity.class));
        } else if (id == R.id.action_bookings) {
            startActivity(new Intent(this, BookingsActivity.class));
        } else if (id == R.id.action_vehicles) {
            startActivity(new Intent(this, VehiclesActivity.class));
        } else if (id == R.id.action_transactions) {
            startActivity(new Intent(this, TransactionEntityTotalsActivity.class));
        } else if (id == R.id.action_wizard) {
            startActivity(new Intent(this, AppIntro2LUMActivity.class));
        } else if (id == R.id.action_driver_pool) {
            startActivity(new Intent(this, FleetDriverPoolActivity.class));
        } else if (id == R.id.action_ride_2_cabs) {
            startActivity(new Intent(this, FleetRide2CabsActivity.class));
        } else if (id == R.id.action_log_http || id == R.id.action_log_crumbs) {
            startActivity(new Intent(this, LoggingInterceptorRVActivity.class).putExtra("crumbs", id == R.id.action_log_crumbs));
        } else if (id == R.id.action_log_pubnub) {
            startActivity(new Intent(this, PubNubRideEntityActivity.class));
        } else if (id == R.id.action_sign_out) {
            signOut();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Signs out on the server, then restarts MainActivity with the sign-out action and the origin
     * it signed in with, so a Facebook session is closed too.
     */
    private void signOut() {
        final String authOriginName = PreferenceManager.getDefaultSharedPreferences(this).getString("auth_origin_name", null);
        // unavailable before the crumb service stops, so its shutdown does not restart it
        setDriverAvailable(false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    DriverAPI.authSignout(MapActivity.this);
                } catch (Throwable t) {
                    Log.e(TAG, "authSignout failed", t);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Intent intent = new Intent(MapActivity.this, MainActivity.class);
                intent.setAction(getString(R.string.menu_sign_out));
                intent.putExtra("auth_origin_name", authOriginName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
