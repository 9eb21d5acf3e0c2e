/*
 * Shows a form that creates a new vehicle, or edits one passed in the launching intent under
 * "vehicle", and saves it through DriverAPI. onCreate wires the views and builds the year and
 * capacity lists, then loads app data on a background task. Only after that load does it fill the
 * make, type, size, energy and color spinners and call bind to show the stored vehicle. A chosen
 * photo arrives through onActivityResult and is held in filePhoto until save. The confirm action
 * runs formIsValid, which copies the form into the shared vehicle object, then creates or updates
 * the vehicle and uploads the photo in the background; the up button returns a DIRTY result if a
 * vehicle was created or saved.
 */
package com.brivavel.shiftdriver.ui.vehicle;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.appdata.AppDataFactory;
import com.brivavel.shiftdriver.model.appdata.json.AppData;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.ui.util.ChoosePhotoHelper;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.util.ListUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VehicleDetailsEditActivity extends AppCompatActivity {
    private static final String TAG = VehicleDetailsEditActivity.class.getSimpleName();

    private View coordLayout;
    private ImageView imgVehicleHeader;
    private Spinner spinnerVehicleManufacturer;
    private Spinner spinnerVehicleModel;
    private Spinner spinnerVehicleType;
    private Spinner spinnerVehicleSize;
    private Spinner spinnerVehicleEnergy;
    private Spinner spinnerVehicleColor;
    private EditText editTextVehicleVin;
    private EditText editTextVehicleLicensePlate;
    private Spinner spinnerVehicleYear;
    private Spinner spinnerVehicleCapacity;
    private FloatingActionButton fab;
    /**
     * Year choices: a blank entry, then the current year and the 26 years before it, 28 strings in
     * all; bind looks the stored year up here by its string form.
     */
    private List<String> yearsList;
    /**
     * Capacity choices: a blank entry, then "2" through "20"; bind finds the stored capacity here
     * by its string form.
     */
    private List<String> capacityList;
    /**
     * The vehicle being edited; formIsValid writes the form into it, and a successful save
     * replaces it with the server response.
     */
    private Vehicle vehicle;
    /**
     * Photo picked in onActivityResult; null until one is chosen, and required by formIsValid only
     * when creating.
     */
    private File filePhoto;
    /**
     * True when editing an existing vehicle, and also set to true once a create has returned an
     * id, so later saves become updates.
     */
    private boolean edit = false;
    /**
     * Starts empty and is filled with makes once app data loads; the make listener reads the
     * chosen make from it by position.
     */
    ArrayAdapter<String> vehicleManufacturerAdapter;
    /**
     * Replaced with a new adapter whenever a make is selected or bind runs, so it holds the models
     * of one make at a time.
     */
    ArrayAdapter<String> vehicleModelAdapter;
    /**
     * Result intent for the caller; non-null once a vehicle has been created or saved, and only
     * then does the up button set RESULT_OK.
     */
    Intent intentDirty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_details_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
            actionBar.setTitle(R.string.VEHICLES_BAR_add_vehicle);
        }

        this.coordLayout = findViewById(R.id.coordLayout);
        this.imgVehicleHeader = (ImageView) findViewById(R.id.img_vehicle_header);
        this.spinnerVehicleManufacturer = (Spinner) findViewById(R.id.spinner_vehicle_manufacturer);
        this.spinnerVehicleManufacturer.setFocusable(true);
        this.spinnerVehicleManufacturer.setFocusableInTouchMode(true);
        this.spinnerVehicleModel = (Spinner) findViewById(R.id.spinner_vehicle_model);
        this.spinnerVehicleType = (Spinner) findViewById(R.id.spinner_vehicle_type);
        this.spinnerVehicleSize = (Spinner) findViewById(R.id.spinner_vehicle_size);
        this.spinnerVehicleEnergy = (Spinner) findViewById(R.id.spinner_vehicle_energy);
        this.spinnerVehicleColor = (Spinner) findViewById(R.id.spinner_vehicle_color);
        this.editTextVehicleVin = (EditText) findViewById(R.id.edittext_vehicle_vin);
        this.editTextVehicleLicensePlate = (EditText) findViewById(R.id.edittext_vehicle_license_plate);
        this.spinnerVehicleYear = (Spinner) findViewById(R.id.spinner_vehicle_year);
        this.spinnerVehicleCapacity = (Spinner) findViewById(R.id.spinner_vehicle_capacity);
        this.fab = (FloatingActionButton) findViewById(R.id.fab_camera);
        // The camera button starts the photo chooser; its result comes back in onActivityResult.
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChoosePhotoHelper.openImageIntent(view, VehicleDetailsEditActivity.this);
            }
        });

        Intent intent = getIntent();

        // A vehicle extra means edit mode; otherwise a blank Vehicle is filled in by formIsValid
        // on save.
        if (intent.hasExtra("vehicle")) {
            vehicle = (Vehicle) intent.getSerializableExtra("vehicle");
            edit = true;
        } else {
            vehicle = new Vehicle();
            edit = false;
        }

        // Rebuilds the model spinner whenever a make is selected, whether by the user or by bind.
        this.spinnerVehicleManufacturer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is ignored and the model list stays as it was; bind adds one to make
                // indices, so real makes start at position 1.
                if (position > 0) {
                    // App data must already be loaded here; the models are fetched for the
                    // selected make's name.
                    List<String> vehicleModelsList = App.INSTANCE.appData().vehicleModels(vehicleManufacturerAdapter.getItem(position));
                    vehicleModelAdapter =
                            new ArrayAdapter<>(VehicleDetailsEditActivity.this, R.layout.spinner_item, vehicleModelsList);
                    vehicleModelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spinnerVehicleModel.setAdapter(vehicleModelAdapter);
                    // This also fires after bind selects the stored make: its model stays selected.
                    if (vehicleManufacturerAdapter.getItem(position).equals(vehicle.getMake())) {
                        spinnerVehicleModel.setSelection(vehicleModelsList.indexOf(vehicle.getModel()));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The adapters are set before the load starts, so the make adapter exists when
        // onPostExecute adds to it and when the listener reads it.
        initSpinnerAdapters();

        // App data is fetched off the main thread; only a successful load fills the spinners and
        // runs bind, while a failure shows just an error snackbar.
        new AsyncTask<Void, Void, AppData>() {
            @Override
            protected void onPreExecute() {
                App.INSTANCE.startProgressBar(VehicleDetailsEditActivity.this);
            }

            @Override
            protected AppData doInBackground(Void... voids) {
                AppData appData = null;

                try {
                    String jsonAppData = DriverAPI.appDataAll(VehicleDetailsEditActivity.this);
                    appData = AppDataFactory.create(jsonAppData);
                } catch (Throwable t) {
                    Log.e(TAG,"Error getting appdata",t);
                }

                return appData;
            }

            @Override
            protected void onPostExecute(AppData appData) {
                if (appData != null) {
                    // Stored on App so that the listener, bind and formIsValid all read this same
                    // data.
                    App.INSTANCE.setAppData(appData);

                    // addAll keeps the spinner's existing adapter object, so the listener's
                    // reference to vehicleManufacturerAdapter stays the one shown.
                    vehicleManufacturerAdapter.addAll(App.INSTANCE.appData().vehicleManufacturersList());

                    // Type, size, energy and color each get a fresh adapter built the same way: an
                    // empty list plus the app data entries.
                    ArrayAdapter<String> vehicleTypeAdapter =
                            new ArrayAdapter<>(VehicleDetailsEditActivity.this, R.layout.spinner_item, ListUtils.emptyStringList());
                    vehicleTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    vehicleTypeAdapter.addAll(App.INSTANCE.appData().vehicleTypeList());
                    spinnerVehicleType.setAdapter(vehicleTypeAdapter);

                    ArrayAdapter<String> vehicleSizeAdapter =
                            new ArrayAdapter<>(VehicleDetailsEditActivity.this, R.layout.spinner_item, ListUtils.emptyStringList());
                    vehicleSizeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    vehicleSizeAdapter.addAll(App.INSTANCE.appData().vehicleSizeTypeList());
                    spinnerVehicleSize.setAdapter(vehicleSizeAdapter);

                    ArrayAdapter<String> vehicleEnergyAdapter =
                            new ArrayAdapter<>(VehicleDetailsEditActivity.this, R.layout.spinner_item, ListUtils.emptyStringList());
                    vehicleEnergyAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    vehicleEnergyAdapter.addAll(App.INSTANCE.appData().vehicleEnergyList());
                    spinnerVehicleEnergy.setAdapter(vehicleEnergyAdapter);

                    ArrayAdapter<String> vehicleColorAdapter =
                            new ArrayAdapter<>(VehicleDetailsEditActivity.this, R.layout.spinner_item, ListUtils.emptyStringList());
                    vehicleColorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    vehicleColorAdapter.addAll(App.INSTANCE.appData().vehicleColorList());
                    spinnerVehicleColor.setAdapter(vehicleColorAdapter);

                    // bind runs last because it selects positions in the adapters set just above.
                    bind();

                } else {
                    SnackbarHelper.createSnackbarError(VehicleDetailsEditActivity.this, getString(R.string.please_try_again));
                }

                // The progress bar is stopped on both the success and the failure path.
                App.INSTANCE.stopProgressBar();

            }
        }.execute(null, null);

    }

    /**
     * Creates the make and model adapters empty, and fills the year and capacity spinners, which
     * need no server data.
     */
    private void initSpinnerAdapters() {
        vehicleManufacturerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, ListUtils.emptyStringList());
        vehicleManufacturerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.spinnerVehicleManufacturer.setAdapter(vehicleManufacturerAdapter);

        vehicleModelAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, ListUtils.emptyStringList());
        vehicleModelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.spinnerVehicleModel.setAdapter(vehicleModelAdapter);

        int year = Calendar.getInstance().get(Calendar.YEAR);
        yearsList = new ArrayList<>();
        yearsList.add("");
        yearsList.add(String.valueOf(year));

        // Starting from current year Y, the pre-decrement adds Y-1, Y-2 and so on down to Y-26;
        // afterwards year holds Y-26.
        for (int q = 1; q <= 26; q++) {

            yearsList.add(String.valueOf(--year));
        }

        ArrayAdapter<String> vehicleYearAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, yearsList);
        vehicleYearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.spinnerVehicleYear.setAdapter(vehicleYearAdapter);

        // The argument only sizes the backing array; the list itself starts empty and receives the
        // blank entry plus 19 numbers.
        capacityList = new ArrayList<>(year);
        capacityList.add("");

        // q runs from 2 to 20, so a capacity of 1 is not offered.
        for (int q = 2; q <= 20; q++) {

            capacityList.add(String.valueOf(q));
        }

        ArrayAdapter<String> vehicleCapacityAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, capacityList);
        vehicleCapacityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        this.spinnerVehicleCapacity.setAdapter(vehicleCapacityAdapter);
    }

    /**
     * Copies the edited vehicle into the form and does nothing for a new one; it needs app data
     * loaded and the spinner adapters set, which onPostExecute ensures before calling it.
     */
    private void bind() {
        if (vehicle != null && edit) {

            // Prefers the big photo and falls back to the medium one; with neither, the header
            // keeps the image from the layout.
            if (!TextUtils.isEmpty(vehicle.getPhotoUrlBig())) {
                Picasso.with(this).load(vehicle.getPhotoUrlBig()).placeholder(R.drawable.ph_vehicle_big).into(imgVehicleHeader);
            } else if (!TextUtils.isEmpty(vehicle.getPhotoUrlMedium())) {
                Picasso.with(this).load(vehicle.getPhotoUrlMedium()).placeholder(R.drawable.ph_vehicle_big).into(imgVehicleHeader);
            }

            // The +1 skips position 0, which the make listener ignores, so list index 0 maps to
            // position 1; this selection also fires the listener later.
            int index = (App.INSTANCE.appData().idxVehicleManufacturersList(vehicle.getMake()) + 1);
            this.spinnerVehicleManufacturer.setSelection(index);


            // The model adapter is built here directly rather than waiting for the listener, and
            // the model index is used without the +1 shift applied to the other lookups.
            List<String> vehicleModelsList = App.INSTANCE.appData().vehicleModels(vehicle.getMake());
            this.vehicleModelAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, vehicleModelsList);
            this.vehicleModelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            this.spinnerVehicleModel.setAdapter(vehicleModelAdapter);

            index = App.INSTANCE.appData().idxVehicleModels(vehicle.getMake(), vehicle.getModel());
            this.spinnerVehicleModel.setSelection(index);

            // Type, size and energy are stored as ids and mapped back to list positions through
            // appData, each shifted by one like the make.
            index = (App.INSTANCE.appData().idxVehicleType(vehicle.getType()) + 1);
            this.spinnerVehicleType.setSelection(index);

            index = (App.INSTANCE.appData().idxVehicleSizeType(vehicle.getSizeType()) + 1);
            this.spinnerVehicleSize.setSelection(index);

            index = (App.INSTANCE.appData().idxVehicleEnergyType(vehicle.getEnergyType()) + 1);
            this.spinnerVehicleEnergy.setSelection(index);

            index = (App.INSTANCE.appData().idxVehicleColorList(vehicle.getColor()) + 1);
            this.spinnerVehicleColor.setSelection(index);

            this.editTextVehicleVin.setText(vehicle.getVin());
            this.editTextVehicleLicensePlate.setText(vehicle.getLicensePlate());

            // Year and capacity are matched as strings; for example, capacity 4 becomes "4", which
            // sits at position 3 after "", "2" and "3".
            this.spinnerVehicleYear.setSelection(this.yearsList.indexOf(vehicle.getYear().toString()));
            this.spinnerVehicleCapacity.setSelection(this.capacityList.indexOf(vehicle.getCapacity().toString()));
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only acts when the helper recognises the result as a photo pick.
        if (ChoosePhotoHelper.onActivityResult(requestCode, resultCode, data, this)) {
            new AsyncTask<Void,Void,File>() {
                @Override
                protected void onPreExecute() {
                    App.INSTANCE.startProgressBar(VehicleDetailsEditActivity.this);
                }

                @Override
                protected File doInBackground(Void... voids) {
                    // Turning the returned data into a File runs off the main thread; any error
                    // yields null, which onPostExecute reports.
                    File file = null;

                    try {
                        file = ChoosePhotoHelper.getFileFromCameraData(data,
                                VehicleDetailsEditActivity.this);
                    } catch (Throwable t) {
                        Log.e(TAG,"error getting ChoosePhotoHelper.getFileFromCameraData",t);
                    }
                    return file;
                }

                @Override
                protected void onPostExecute(File file) {
                    if (file != null) {
                        // The file is only previewed now; it is uploaded on the next successful
                        // confirm.
                        filePhoto = file;
                        Picasso.with(VehicleDetailsEditActivity.this).load(filePhoto).into(imgVehicleHeader);
                    } else {
                        SnackbarHelper.createSnackbarError(VehicleDetailsEditActivity.this, getString(R.string.please_try_again));
                    }

                    App.INSTANCE.stopProgressBar();
                }
            }.execute(null, null);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vehicle_details_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_confirm:

                if (formIsValid()) {

                    // Built before the task from the make and model that formIsValid has just
                    // copied into vehicle.
                    final String successMsg = edit
                            ? String.format("%s %s %s", vehicle.getMake(), vehicle.getModel(), getString(R.string.data_updated))
                            : String.format("%s %s %s", vehicle.getMake(), vehicle.getModel(), getString(R.string.data_created));

                    new AsyncTask<Void, Void, Vehicle>(){

                        @Override
                        protected void onPreExecute() {
                            App.INSTANCE.startProgressBar(VehicleDetailsEditActivity.this);
                        }

                        @Override
                        protected Vehicle doInBackground(Void... voids) {
                            Vehicle vehicleResponse = null;
                            try {
                                // The create branch sets edit to true from the background thread,
                                // once the vehicle has its id. If the photo upload then fails, a
                                // later confirm sends an update instead of a second create.
                                if (edit) {
                                    vehicleResponse = DriverAPI.updateVehicle(VehicleDetailsEditActivity.this,vehicle);
                                } else {
                                    vehicleResponse = DriverAPI.createVehicle(VehicleDetailsEditActivity.this,vehicle);

                                    // If createVehicle returns null, this dereference throws, is
                                    // caught below, and the task reports failure with edit still
                                    // false, so the next confirm creates again.
                                    vehicle.setVehicleId(vehicleResponse.getVehicleId());

                                    edit = true;
                                    // Set here as well, so the caller is told of the new vehicle
                                    // even if the photo upload below fails.
                                    intentDirty = new Intent("DIRTY");
                                }

                                // Uses the id from the server response, so the upload targets the
                                // vehicle just created or updated; a failure here returns null
                                // although the vehicle itself was saved.
                                if (filePhoto != null) {
                                    DriverAPI.updateVehiclePhoto(VehicleDetailsEditActivity.this,vehicleResponse.getVehicleId(), filePhoto);
                                }
                            } catch (Throwable t) {
                                Log.e(TAG,"error saving vehicle",t);
                                return null;
                            }

                            return vehicleResponse;
                        }

                        @Override
                        protected void onPostExecute(Vehicle vehicleResponse) {
                            if (vehicleResponse != null){

                                // The server's copy replaces the local vehicle and becomes the
                                // base for the next edit.
                                vehicle = vehicleResponse;
                                intentDirty = new Intent("DIRTY");

                                SnackbarHelper.createSnackbarMessage(coordLayout, successMsg, Snackbar.LENGTH_SHORT);
                            } else {
                                SnackbarHelper.createSnackbarError(VehicleDetailsEditActivity.this, getString(R.string.please_try_again));
                            }

                            App.INSTANCE.stopProgressBar();
                        }
                    }.execute(null, null);
                }
                break;
            case android.R.id.home:
                // Only a save sets intentDirty; leaving without one finishes with no result set.
                if (intentDirty != null) {
                    setResult(RESULT_OK, intentDirty);
                    intentDirty.putExtra("EDITED", true);
                }
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Checks every field rather than stopping at the first error, so all problems are marked at
     * once; valid values are written into vehicle as it goes, even when the form fails overall.
     */
    private boolean formIsValid() {
        boolean valid = true;

        // A photo is required only for a new vehicle, since an edit can keep its existing photo.
        if (filePhoto == null && !edit) {
            valid = false;
            SnackbarHelper.createSnackbarMessage(coordLayout, getString(R.string.vehicle_photo_required),Snackbar.LENGTH_LONG);
        }

        String manufacturer = (String) this.spinnerVehicleManufacturer.getSelectedItem();
        if (!TextUtils.isEmpty(manufacturer)) {
            this.vehicle.setMake(manufacturer);
        } else {
            valid = false;
            // An empty selection gets an error icon, red text and the mandatory message on the
            // spinner's selected view.
            TextView errorText = (TextView) spinnerVehicleManufacturer.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory);
        }

        String model = (String) this.spinnerVehicleModel.getSelectedItem();
        if (!TextUtils.isEmpty(model)) {
            this.vehicle.setModel(model);
        } else {
            valid = false;
            TextView errorText = (TextView) spinnerVehicleModel.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory);
        }

        String type = (String) spinnerVehicleType.getSelectedItem();
        if (!TextUtils.isEmpty(type)) {
            // Type, size and energy are stored as ids looked up from the chosen text, while make,
            // model and color are stored as the text itself.
            this.vehicle.setType(App.INSTANCE.appData().vehicleTypeId(type));
        } else {
            valid = false;
            TextView errorText = (TextView) spinnerVehicleType.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory);
        }

        String size = (String) spinnerVehicleSize.getSelectedItem();
        if (!TextUtils.isEmpty(size)) {
            this.vehicle.setSizeType(App.INSTANCE.appData().vehicleSizeTypeId(size));
        } else {
            valid = false;
            TextView errorText = (TextView) spinnerVehicleSize.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory);
        }

        String energy = (String) spinnerVehicleEnergy.getSelectedItem();
        if (!TextUtils.isEmpty(energy)) {
            this.vehicle.setEnergyType(App.INSTANCE.appData().vehicleEnergyTypeId(energy));
        } else {
            valid = false;
            TextView errorText = (TextView) spinnerVehicleEnergy.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory);
        }

        String color = (String) spinnerVehicleColor.getSelectedItem();
        if (!TextUtils.isEmpty(color)) {
            this.vehicle.setColor(color);
        } else {
            valid = false;
            TextView errorText = (TextView) spinnerVehicleColor.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory);
        }

        // VIN is optional, and is always written, even when blank.
        String vin = this.editTextVehicleVin.getText().toString();
        this.vehicle.setVin(vin);

        String licensePlate = this.editTextVehicleLicensePlate.getText().toString();
        if (!TextUtils.isEmpty(licensePlate)) {
            this.vehicle.setLicensePlate(licensePlate);
        } else {
            valid = false;
            editTextVehicleLicensePlate.setError(getString(R.string.VALIDATION_MSG_field_is_mandatory));
        }

        String year = (String) this.spinnerVehicleYear.getSelectedItem();
        if (!TextUtils.isEmpty(year)) {
            // Year and capacity come from fixed numeric lists, so Long.valueOf can parse any
            // non-blank choice.
            this.vehicle.setYear(Long.valueOf(year));
        } else {
            valid = false;
            TextView errorText = (TextView) spinnerVehicleYear.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory);
        }

        String capacity = (String) this.spinnerVehicleCapacity.getSelectedItem();
        if (!TextUtils.isEmpty(capacity)) {
            this.vehicle.setCapacity(Long.valueOf(capacity));
        } else {
            valid = false;
            TextView errorText = (TextView) spinnerVehicleCapacity.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED);//just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory);
        }

        // The fleet id comes from the stored driver id preference and is 0 when that preference is
        // absent.
        Long fleetId = PreferenceManager
                .getDefaultSharedPreferences(this).getLong("auth_record_driver_id", 0);
        this.vehicle.setFleetId(fleetId);

        return valid;
    }
}
