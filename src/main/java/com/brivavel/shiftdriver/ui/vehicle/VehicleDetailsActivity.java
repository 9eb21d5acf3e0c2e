/*
 * Shows one vehicle's details and lets the driver start or stop using it, edit it or delete it,
 * then reports back to the screen that opened it through result intents. onCreate takes the
 * vehicle and its flags from saved state or from the launch intent. If the shared app data is not
 * yet loaded, onCreate fetches it first, and then bind fills the views. The use button and the
 * delete action each call the server on a background task and update the shared fields vehicle,
 * inUse and intentDirty. The back key and the up arrow hand intentDirty to the caller as the
 * result, and the edit action returns its own EDIT intent instead.
 */
package com.brivavel.shiftdriver.ui.vehicle;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.appdata.AppDataFactory;
import com.brivavel.shiftdriver.model.appdata.json.AppData;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.squareup.picasso.Picasso;

public class VehicleDetailsActivity extends AppCompatActivity {

    private final static String TAG = VehicleDetailsActivity.class.getSimpleName();

    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView imgVehicleHeader;
    private TextView txtBarCarInUse;
    private Button btnVehicleUse;
    private TextView txtFieldManufacturer;
    private TextView txtFieldModel;
    private TextView txtFieldVehicleType;
    private TextView txtFieldVehicleSize;
    private TextView txtFieldVehicleEnergy;
    private TextView txtFieldVehicleColor;
    private TextView txtFieldVin;
    private TextView txtFieldLicensePlate;
    private TextView txtFieldVehicleYear;
    private TextView txtFieldVehicleCapacity;

    /**
     * Holds the DIRTY result once server state has changed, and is returned on up or back. It
     * stays null if nothing changed.
     */
    Intent intentDirty;

    /**
     * The vehicle on screen. It is replaced by the server's response after a successful use
     * toggle. It stays null if neither saved state nor the intent supplied one; then bind draws
     * nothing and the use button ends in the error snackbar.
     */
    private Vehicle vehicle;
    /**
     * Whether the signed-in driver is currently using this vehicle. It decides which server call
     * the use button makes and which label it shows, and it flips only after a non-null server
     * response.
     */
    private boolean inUse;
    /**
     * Fleet vehicles cannot be edited or deleted here: onPrepareOptionsMenu hides both items when
     * this is true.
     */
    private boolean isFleetVehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_details);

        TransitionsHelper.initActivityTransitionsSlide(this, Gravity.BOTTOM, 200);
        // The enter slide is held until the end of onCreate. It is released at that point even
        // while app data is still loading, so the transition does not wait for bind.
        ActivityCompat.postponeEnterTransition(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        collapsingToolbar = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);

        imgVehicleHeader = (ImageView)findViewById(R.id.img_vehicle_header);

        txtBarCarInUse = (TextView)findViewById(R.id.txt_bar_car_in_use);
        // The in-use bar starts hidden, and bind shows it only for a vehicle already in use.
        txtBarCarInUse.setVisibility(View.GONE);
        btnVehicleUse = (Button)findViewById(R.id.btn_vehicle_use);

        txtFieldManufacturer = (TextView)findViewById(R.id.txt_field_manufacturer);
        txtFieldModel = (TextView) findViewById(R.id.txt_field_model);
        txtFieldVehicleType = (TextView) findViewById(R.id.txt_field_vehicle_type);
        txtFieldVehicleSize = (TextView) findViewById(R.id.txt_field_vehicle_size);
        txtFieldVehicleEnergy = (TextView) findViewById(R.id.txt_field_vehicle_energy);
        txtFieldVehicleColor = (TextView) findViewById(R.id.txt_field_vehicle_color);
        txtFieldVin = (TextView) findViewById(R.id.txt_field_vin);
        txtFieldLicensePlate = (TextView) findViewById(R.id.txt_field_license_plate);
        txtFieldVehicleYear = (TextView) findViewById(R.id.txt_field_vehicle_year);
        txtFieldVehicleCapacity = (TextView) findViewById(R.id.txt_field_vehicle_capacity);

        btnVehicleUse.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Context ctx = v.getContext();

                // While a ride is active, the vehicle cannot be switched; only an informational
                // dialog appears and no server call is made.
                if (App.INSTANCE.onActiveRide()) {

                    new MaterialDialog.Builder(ctx)
                            .title(getString(R.string.currently_on_active_ride))
                            .content(getString(R.string.wait_complete_current_booking))
                            .positiveText(android.R.string.ok)
                            .show();

                } else {

                    // The network call runs off the main thread. onPreExecute starts the progress
                    // bar and onPostExecute stops it on both the success and failure paths.
                    new AsyncTask<Void, Void, Vehicle>() {
                        @Override
                        protected void onPreExecute() {
                            App.INSTANCE.startProgressBar(ctx);
                        }

                        @Override
                        protected Vehicle doInBackground(Void... params) {

                            Vehicle vehicle = null;
                            try {
                                if (VehicleDetailsActivity.this.vehicle != null) {
                                    // Stopping use sends 0L as the driver id, while starting use
                                    // sends the signed-in driver's id.
                                    if (VehicleDetailsActivity.this.inUse) {
                                        vehicle = DriverAPI.affiliateDriverToVehicle(ctx, VehicleDetailsActivity.this.vehicle, 0L);
                                    } else {
                                        // This reads the stored driver id and defaults to 0L when
                                        // none is saved; in that case the start call is the same
                                        // as the stop call.
                                        Long driverId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("auth_record_driver_id", 0L);
                                        vehicle = DriverAPI.affiliateDriverToVehicle(ctx, VehicleDetailsActivity.this.vehicle, driverId);
                                    }

                                    // This is set whenever the call returns without throwing, so
                                    // even a null response marks the caller's lists as needing a
                                    // reload.
                                    VehicleDetailsActivity.this.intentDirty = new Intent("DIRTY");
                                }

                            } catch (Throwable t) {
                                Log.e(TAG, "Error affiliateDriverToVehicle", t);
                                // Any exception becomes a null result, which onPostExecute shows
                                // as the retry snackbar.
                                return null;
                            }

                            return vehicle;
                        }

                        @Override
                        protected void onPostExecute(Vehicle vehicleResponse) {
                            if (vehicleResponse != null) {
                                vehicle = vehicleResponse;

                                // The button and bar change the same way bind sets them. For
                                // example, with inUse true the stop call succeeds, inUse becomes
                                // false, the button reads "use" again and the bar hides.
                                if (inUse) {
                                    inUse = false;
                                    btnVehicleUse.setBackgroundResource(R.drawable.shape_btn_vehicle_use);
                                    btnVehicleUse.setText(R.string.activity_vehicles_use);
                                    txtBarCarInUse.setVisibility(View.GONE);
                                } else {
                                    inUse = true;
                                    btnVehicleUse.setBackgroundResource(R.drawable.shape_btn_vehicle_stop_using);
                                    btnVehicleUse.setText(R.string.activity_vehicles_stop_using);
                                    txtBarCarInUse.setVisibility(View.VISIBLE);
                                }

                            } else {
                                SnackbarHelper.createSnackbarError(VehicleDetailsActivity.this, getString(R.string.please_try_again));
                            }

                            App.INSTANCE.stopProgressBar();
                        }
                    }.execute(null, null);
                }
            }
        });


        // Each extra is removed once read, and the intent a rotation recreates this screen with
        // no longer carries them: the state saved in onSaveInstanceState takes their place.
        if (savedInstanceState != null) {
            // After a recreation, the saved fields are used in place of the extras, which were
            // already removed on the first launch.
            vehicle = (Vehicle) savedInstanceState.getSerializable("vehicle");
            inUse = savedInstanceState.getBoolean("inUse");
            isFleetVehicle = savedInstanceState.getBoolean("isFleetVehicle");
            intentDirty = savedInstanceState.getParcelable("intentDirty");
        } else if (getIntent().hasExtra("vehicle")) {
            vehicle = (Vehicle)getIntent().getSerializableExtra("vehicle");
            getIntent().removeExtra("vehicle");

            inUse = getIntent().getBooleanExtra("inUse", false);
            getIntent().removeExtra("inUse");

            isFleetVehicle = getIntent().getBooleanExtra("isFleetVehicle", false);
            getIntent().removeExtra("isFleetVehicle");
        }

        // bind needs app data to turn type codes into text. The data is fetched once and cached on
        // App.INSTANCE; if the fetch fails, bind never runs and only the snackbar appears.
        if (App.INSTANCE.appData() == null) {
            new AsyncTask<Void, Void, AppData>() {
                @Override
                protected void onPreExecute() {
                    App.INSTANCE.startProgressBar(VehicleDetailsActivity.this);
                }

                @Override
                protected AppData doInBackground(Void... params) {

                    AppData appData = null;
                    try {
                        // The raw response string is parsed by AppDataFactory. Any failure in
                        // either step leaves appData null.
                        String data = DriverAPI.appDataAll(VehicleDetailsActivity.this);
                        appData = AppDataFactory.create(data);

                    } catch (Throwable t) {
                        Log.e(TAG, "Error getting appdata", t);
                    }

                    return appData;
                }

                @Override
                protected void onPostExecute(AppData appData) {

                    if (appData != null) {
                        App.INSTANCE.setAppData(appData);
                        bind();

                    } else {
                        SnackbarHelper.createSnackbarError(VehicleDetailsActivity.this, getString(R.string.please_try_again));
                    }

                    App.INSTANCE.stopProgressBar();
                }
            }.execute(null, null);

        } else {
            bind();
        }

        // Paired with the postpone at the start of onCreate; without this call, the postponed
        // enter transition would never start.
        ActivityCompat.startPostponedEnterTransition(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Vehicle is stored as a Serializable, the same way it arrives in the launch intent.
        outState.putSerializable("vehicle", vehicle);
        outState.putBoolean("inUse", inUse);
        outState.putBoolean("isFleetVehicle", isFleetVehicle);
        // Saving intentDirty means a change made before a rotation is still reported to the caller
        // afterwards.
        outState.putParcelable("intentDirty", intentDirty);
    }

    private void bind() {
        if (vehicle != null) {
            // The large photo is preferred and the medium one is the fallback. If neither URL is
            // set, the header keeps whatever image the layout gives it.
            if (!TextUtils.isEmpty(vehicle.getPhotoUrlBig())) {
                Picasso.with(this).load(vehicle.getPhotoUrlBig()).placeholder(R.drawable.ph_vehicle_big).into(imgVehicleHeader);

            } else if (!TextUtils.isEmpty(vehicle.getPhotoUrlMedium())) {
                Picasso.with(this).load(vehicle.getPhotoUrlMedium()).placeholder(R.drawable.ph_vehicle_big).into(imgVehicleHeader);
            }

            // Only the in-use look is applied here. The not-in-use look is the layout default plus
            // the bar hidden in onCreate.
            if (inUse) {
                btnVehicleUse.setBackgroundResource(R.drawable.shape_btn_vehicle_stop_using);
                btnVehicleUse.setText(R.string.activity_vehicles_stop_using);
                txtBarCarInUse.setVisibility(View.VISIBLE);
            }

            // The title joins make and model with a space, for example "Ford" and "Focus" give
            // "Ford Focus".
            collapsingToolbar.setTitle(String.format("%s %s", vehicle.getMake(), vehicle.getModel()));

            txtFieldManufacturer.setText(vehicle.getMake());
            txtFieldModel.setText(vehicle.getModel());
            // Type, size and energy are stored as codes and shown through app data lookups.
            // onCreate only calls bind once App.INSTANCE.appData() is non-null.
            txtFieldVehicleType.setText(App.INSTANCE.appData().vehicleType(vehicle.getType()));
            txtFieldVehicleSize.setText(App.INSTANCE.appData().vehicleSizeType(vehicle.getSizeType()));
            txtFieldVehicleEnergy.setText(App.INSTANCE.appData().vehicleEnergyType(vehicle.getEnergyType()));
            txtFieldVehicleColor.setText(vehicle.getColor());
            txtFieldVin.setText(vehicle.getVin());
            txtFieldLicensePlate.setText(vehicle.getLicensePlate());
            // Year and capacity are objects, so they are turned into text with toString before
            // display.
            txtFieldVehicleYear.setText(vehicle.getYear().toString());
            txtFieldVehicleCapacity.setText(vehicle.getCapacity().toString());
        }
    }

    @Override
    public void onBackPressed() {
        // As with the up arrow: the caller reloads its lists after a change.
        if (intentDirty != null) {
            // The result must be set before super finishes the activity, or the caller would not
            // receive it.
            setResult(RESULT_OK, intentDirty);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_vehicle_details, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemEdit = menu.findItem(R.id.action_edit);
        // Both items are hidden for fleet vehicles; this runs each time the menu is prepared.
        menuItemEdit.setVisible(!isFleetVehicle);

        MenuItem menuItemDelete = menu.findItem(R.id.action_delete);
        menuItemDelete.setVisible(!isFleetVehicle);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up arrow returns the same result as the back key.
                if (intentDirty != null) {
                    setResult(RESULT_OK, intentDirty);
                }

                finish();
                break;

            case R.id.action_edit:
                // The edit action returns the current vehicle under an EDIT action and closes this
                // screen; the caller handles the editing.
                Intent intentEdit = new Intent("EDIT");
                intentEdit.putExtra("vehicle", vehicle);
                setResult(RESULT_OK, intentEdit);

                finish();
                break;

            case R.id.action_delete:

                // The dialog is not cancelable, so only OK or Cancel can close it, and only OK
                // starts the delete.
                new MaterialDialog.Builder(this)
                        .title(R.string.confirm)
                        .content(R.string.remove_vehicle)
                        .positiveText(android.R.string.ok)
                        .negativeText(android.R.string.cancel)
                        .cancelable(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {

                                // Unlike the other tasks here, this one runs on the thread pool
                                // executor rather than through execute.
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected void onPreExecute() {
                                        App.INSTANCE.startProgressBar(VehicleDetailsActivity.this);
                                    }

                                    @Override
                                    protected Boolean doInBackground(Void... params) {

                                        Boolean result = false;
                                        try {
                                            // The vehicle is deleted by its id. Both a false
                                            // result and an exception leave the screen open with
                                            // the retry snackbar.
                                            result = DriverAPI.deleteVehicle(VehicleDetailsActivity.this, vehicle.getVehicleId());

                                        } catch (Throwable t) {
                                            Log.e(TAG, "error deleting vehicle", t);
                                            result = false;
                                        }

                                        return result;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean success) {

                                        // On success, the DIRTY result is set and the screen
                                        // closes at once, so the caller reloads without the
                                        // deleted vehicle.
                                        if (success) {
                                            intentDirty = new Intent("DIRTY");
                                            setResult(RESULT_OK, intentDirty);

                                            finish();

                                        } else {
                                            SnackbarHelper.createSnackbarError(VehicleDetailsActivity.this, getString(R.string.please_try_again));
                                        }

                                        App.INSTANCE.stopProgressBar();
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                            }
                        })
                        .show();

                break;

            default:
                // Any other item goes to the default handling, and its return value is passed on.
                return super.onOptionsItemSelected(item);
        }

        // Every item handled above reports the selection as consumed.
        return true;
    }
}
