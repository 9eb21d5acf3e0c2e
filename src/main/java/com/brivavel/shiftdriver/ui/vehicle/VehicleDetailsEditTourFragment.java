/*
 * Builds a form of spinners and a text field for a vehicle's make, model, type, size, energy,
 * color, license plate, year and capacity, fills it from app data fetched on each resume, and
 * saves it through the driver API. onResume resets the adapters through initSpinnerAdapters, then
 * enqueues the app-data request. On success, and on the UI thread, it stores the data in App,
 * fills the lookup spinners and calls bind, which copies the held Vehicle into the form only when
 * edit is true. Choosing a manufacturer rebuilds the model spinner from that make's models. A
 * containing screen calls save, which runs formIsValid to copy the selections into the vehicle
 * field and then creates or updates it in the background, replacing the field with the server's
 * answer.
 */
package com.brivavel.shiftdriver.ui.vehicle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivavel.io.okhttp.OkHttpClientHelper;
import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.api.DriverAPIRequestBuilder;
import com.brivavel.shiftdriver.model.appdata.AppDataFactory;
import com.brivavel.shiftdriver.model.appdata.json.AppData;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.util.ListUtils;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment for the Edit Vehicle Details Screen in the Tour.
 * Use the {@link VehicleDetailsEditTourFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 * @see Vehicle
 *
 */
public class VehicleDetailsEditTourFragment extends Fragment {

    /**
     * Log tag for the app-data and save error logs.
     */
    private static final String TAG = VehicleDetailsEditTourFragment.class.getSimpleName();
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments in onCreate; they stay null when no arguments were set.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Target of onButtonPressed, which does nothing while this is null; cleared again in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Form views found in onCreateView; formIsValid reads each one's current selection or text.
     */
    private Spinner spinnerVehicleManufacturer;
    private Spinner spinnerVehicleModel;
    private Spinner spinnerVehicleType;
    private Spinner spinnerVehicleSize;
    private Spinner spinnerVehicleEnergy;
    private Spinner spinnerVehicleColor;
    private EditText editTextVehicleLicensePlate;
    private Spinner spinnerVehicleYear;
    private Spinner spinnerVehicleCapacity;

    /**
     * Kept as fields because the manufacturer listener, the app-data callback and bind all replace
     * or fill them after they are first created.
     */
    ArrayAdapter<String> vehicleManufacturerAdapter;
    ArrayAdapter<String> vehicleModelAdapter;

    /**
     * Starts as a blank Vehicle in onCreateView, is filled by formIsValid, and is replaced by the
     * server's answer after a successful save.
     */
    private Vehicle vehicle;

    /**
     * Makes save call update rather than create, and lets bind run; it is false until a create
     * returns.
     */
    private boolean edit = false;

    /**
     * Backing lists of the year and capacity spinners, kept so bind can turn a stored value into a
     * position with indexOf.
     */
    private List<String> capacityList;
    private List<String> yearsList;

    /* Factory Method ------------------------------------------------------------------------- */

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A Fragment.
     */
    public static VehicleDetailsEditTourFragment newInstance(String param1, String param2) {
        // The strings travel in the arguments Bundle so the framework can rebuild the fragment
        // through the empty constructor and still find them.
        VehicleDetailsEditTourFragment fragment = new VehicleDetailsEditTourFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /* Lifecycle ------------------------------------------------------------------------------ */

    public VehicleDetailsEditTourFragment() {
        // Required empty public constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Finds the form views and hooks the manufacturer listener, but sets no adapters; those are
     * created in onResume before any data arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vehicle_details_edit_tour_percent_rel, container, false);

        spinnerVehicleManufacturer = (Spinner) view.findViewById(R.id.spinner_vehicle_manufacturer);
        // Lets the manufacturer spinner take focus when the screen is used by touch as well as by
        // keys.
        spinnerVehicleManufacturer.setFocusable(true);
        spinnerVehicleManufacturer.setFocusableInTouchMode(true);
        spinnerVehicleModel = (Spinner) view.findViewById(R.id.spinner_vehicle_model);
        spinnerVehicleType = (Spinner) view.findViewById(R.id.spinner_vehicle_type);
        spinnerVehicleSize = (Spinner) view.findViewById(R.id.spinner_vehicle_size);
        spinnerVehicleEnergy = (Spinner) view.findViewById(R.id.spinner_vehicle_energy);
        spinnerVehicleColor = (Spinner) view.findViewById(R.id.spinner_vehicle_color);
        editTextVehicleLicensePlate = (EditText) view.findViewById(R.id.edittext_vehicle_license_plate);
        spinnerVehicleYear = (Spinner) view.findViewById(R.id.spinner_vehicle_year);
        spinnerVehicleCapacity = (Spinner) view.findViewById(R.id.spinner_vehicle_capacity);


        /* 0 Manufacturer ----------------------------------------------------------------------- */

        spinnerVehicleManufacturer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Position 0 is ignored, matching bind, which adds 1 to the manufacturer's app-data
            // index: a make at app-data index 2 sits at spinner position 3, so entry 0 is not a
            // make from that list.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    String vehicleManufacturer = vehicleManufacturerAdapter.getItem(position);
                    // Reads App's current app data, so the model list is only correct once the
                    // app-data request in onResume has succeeded.
                    List<String> modelList = App.INSTANCE.appData().vehicleModels(vehicleManufacturer);
                    // A new adapter is built on every choice so models of a previously chosen make
                    // never remain in the list.
                    vehicleModelAdapter = new ArrayAdapter<>(
                            getActivity(),
                            R.layout.spinner_item_dark_bg, modelList);
                    vehicleModelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    spinnerVehicleModel.setAdapter(vehicleModelAdapter);
                    // This also fires after bind selects the stored make: its model stays selected.
                    if (vehicleManufacturer.equals(vehicle.getMake())) {
                        spinnerVehicleModel.setSelection(modelList.indexOf(vehicle.getModel()));
                    }
                }
            }

            // Left empty, so the model spinner keeps whatever list it last had.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });




        // Created after the views so formIsValid and the manufacturer listener have a vehicle to
        // write to and read; rebuilding the view resets it to a blank one.
        vehicle = new Vehicle();
        return view;
    }

    /**
     * Runs on every return to the fragment, so the adapters are rebuilt empty and the app data is
     * fetched and bound again each time.
     */
    @Override
    public void onResume() {
        super.onResume();

        initSpinnerAdapters();

        // Stopped inside the UI-thread runnables of both the failure and the success path below.
        App.INSTANCE.startProgressBar(getActivity());

        // The callbacks post all of their view work through runOnUiThread rather than touching
        // views directly.
        OkHttpClientHelper.getInstance().enqueue(DriverAPIRequestBuilder.appDataAll(getActivity()), new OkHttpClientHelper.HttpCallback() {
            @Override
            public void onFailure(Response response, Throwable throwable) {
                Log.e(TAG, "Error getting appdata", throwable);
                // The fragment may have been detached while the request was in flight, and
                // getActivity would then be null.
                if (getActivity() == null || !isAdded()) return;

                // As for an answer that holds no app data: the progress bar started above stops and
                // the user is asked to try again.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        App.INSTANCE.stopProgressBar();
                        SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                    }
                });
            }

            @Override
            public void onSuccess(Response response) {
                String jsonstr;
                try {
                    // Reads the whole body as one string; a read error is sent to onFailure so it
                    // gets the same log line and retry message.
                    jsonstr = response.body().string();
                } catch (IOException e) {
                    onFailure(response, e);
                    return;
                }
                // Parsed before the attach check and off the UI thread; a null result means no
                // usable app data and leads to the retry message below.
                final AppData appData = AppDataFactory.create(jsonstr);


                if (getActivity() == null || !isAdded()) return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        App.INSTANCE.stopProgressBar();

                        if (appData != null) {
                            // Stored in App so the manufacturer listener, bind and formIsValid all
                            // look up lists, positions and ids in this same data.
                            App.INSTANCE.setAppData(appData);
                            // Appends to the adapter made by initSpinnerAdapters, after the
                            // entries it was seeded with from ListUtils.emptyStringList.
                            vehicleManufacturerAdapter.addAll(App.INSTANCE.appData().vehicleManufacturersList());


                            // Type, size, energy and color each get a new adapter seeded the same
                            // way and then filled; bind adds 1 to each app-data index for these,
                            // so app-data index 0 lands at position 1.
                            ArrayAdapter<String> spinnerVehicleTypeAdapter = new ArrayAdapter<String>(
                                    getActivity(),
                                    R.layout.spinner_item_dark_bg, ListUtils.emptyStringList());
                            spinnerVehicleTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            spinnerVehicleTypeAdapter.addAll(App.INSTANCE.appData().vehicleTypeList());
                            spinnerVehicleType.setAdapter(spinnerVehicleTypeAdapter);


                            ArrayAdapter<String> spinnerVehicleSizeAdapter = new ArrayAdapter<String>(
                                    getActivity(),
                                    R.layout.spinner_item_dark_bg, ListUtils.emptyStringList());
                            spinnerVehicleSizeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            spinnerVehicleSizeAdapter.addAll(App.INSTANCE.appData().vehicleSizeTypeList());
                            spinnerVehicleSize.setAdapter(spinnerVehicleSizeAdapter);


                            ArrayAdapter<String> spinnerVehicleEnergyAdapter = new ArrayAdapter<String>(
                                    getActivity(),
                                    R.layout.spinner_item_dark_bg, ListUtils.emptyStringList());
                            spinnerVehicleEnergyAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            spinnerVehicleEnergyAdapter.addAll(App.INSTANCE.appData().vehicleEnergyList());
                            spinnerVehicleEnergy.setAdapter(spinnerVehicleEnergyAdapter);


                            ArrayAdapter<String> spinnerVehicleColorAdapter = new ArrayAdapter<String>(
                                    getActivity(),
                                    R.layout.spinner_item_dark_bg, ListUtils.emptyStringList());
                            spinnerVehicleColorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            spinnerVehicleColorAdapter.addAll(App.INSTANCE.appData().vehicleColorList());
                            spinnerVehicleColor.setAdapter(spinnerVehicleColorAdapter);

                            // Runs last because it selects by position, which needs every adapter
                            // to hold its full list.
                            bind();
                        } else {
                            // Same retry message as a failed request, so the user sees one outcome
                            // for both kinds of failure.
                            SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                        }
                    }
                });
            }
        });
    }

    /**
     * Called from onResume before the request, so the success callback finds
     * vehicleManufacturerAdapter already attached and only has to append to it.
     */
    private void initSpinnerAdapters() {
        vehicleManufacturerAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.spinner_item_dark_bg, ListUtils.emptyStringList());
        vehicleManufacturerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerVehicleManufacturer.setAdapter(vehicleManufacturerAdapter);


        vehicleModelAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.spinner_item_dark_bg, ListUtils.emptyStringList());
        vehicleModelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerVehicleModel.setAdapter(vehicleModelAdapter);

        // With current year Y the list becomes a blank entry, then Y, Y-1 and so on down to Y-10:
        // 12 entries, with Y at position 1.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        yearsList = new ArrayList<>();
        yearsList.add("");
        yearsList.add(String.valueOf(currentYear));

        // Decrements currentYear on each pass, so after the loop it holds the oldest listed year,
        // Y-10.
        for(int i = 1; i <= 10; i++) {
            currentYear--;
            yearsList.add(String.valueOf(currentYear));
        }


        ArrayAdapter<String> dataAdapterYear = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_item_dark_bg, yearsList);
        dataAdapterYear.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerVehicleYear.setAdapter(dataAdapterYear);

        // The list becomes a blank entry followed by "2" through "20", 20 entries in all; a
        // capacity of 5 therefore sits at position 4.
        capacityList = new ArrayList<>(currentYear);
        capacityList.add("");

        for(int i = 2; i <= 20; i++){
            capacityList.add(String.valueOf(i));
        }

        ArrayAdapter<String> dataAdapterCapacity = new ArrayAdapter<String>(
                getActivity(),
                R.layout.spinner_item_dark_bg, capacityList);
        dataAdapterCapacity.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerVehicleCapacity.setAdapter(dataAdapterCapacity);


    }

    /**
     * Copies the held vehicle into the form only when editing; spinners fed from app data get the
     * app-data index plus 1, so a color at app-data index 0 is selected at position 1.
     */
    private void bind() {
        if(vehicle != null && edit) {

            int idx = App.INSTANCE.appData().idxVehicleManufacturersList(vehicle.getMake()) + 1;
            spinnerVehicleManufacturer.setSelection(idx);

            // The model adapter is built here directly as well, so the model selection below has a
            // list to index without relying on the manufacturer listener.
            List<String> modelList = App.INSTANCE.appData().vehicleModels(vehicle.getMake());
            vehicleModelAdapter = new ArrayAdapter<>(
                    getActivity(),
                    R.layout.spinner_item_dark_bg, modelList);
            vehicleModelAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinnerVehicleModel.setAdapter(vehicleModelAdapter);


            // No offset here: the model list comes straight from vehicleModels with no entry added
            // in front by this fragment, so idxVehicleModels is used as it is.
            idx = App.INSTANCE.appData().idxVehicleModels(vehicle.getMake(), vehicle.getModel());
            spinnerVehicleModel.setSelection(idx);


            idx = App.INSTANCE.appData().idxVehicleType(vehicle.getType()) + 1;
            spinnerVehicleType.setSelection(idx);

            idx = App.INSTANCE.appData().idxVehicleSizeType(vehicle.getSizeType()) + 1;
            spinnerVehicleSize.setSelection(idx);

            idx = App.INSTANCE.appData().idxVehicleEnergyType(vehicle.getEnergyType()) + 1;
            spinnerVehicleEnergy.setSelection(idx);

            idx = App.INSTANCE.appData().idxVehicleColorList(vehicle.getColor()) + 1;
            spinnerVehicleColor.setSelection(idx);

            // The plate is the only free-text field and is copied as it is.
            editTextVehicleLicensePlate.setText(vehicle.getLicensePlate());

            // Both values are matched as strings in the local lists, so getYear and getCapacity
            // must not be null here; indexOf gives -1 for a year older than Y-10.
            spinnerVehicleYear.setSelection(yearsList.indexOf(vehicle.getYear().toString()));
            spinnerVehicleCapacity.setSelection(capacityList.indexOf(vehicle.getCapacity().toString()));
        }
    }

    /* Public --------------------------------------------------------------------------------- */

    public Vehicle getVehicle(){
        // Returns the field itself, which holds the form's values only after formIsValid has run
        // and becomes the server's object after a successful save.
        return vehicle;
    }

    /**
     * Checks every field instead of stopping at the first empty one, so all missing fields are
     * marked at once; filled fields are written into vehicle even when others fail.
     */
    public boolean formIsValid() {
        // Make
        boolean valid = true;

        String make = (String) spinnerVehicleManufacturer.getSelectedItem();
        if(!TextUtils.isEmpty(make)){
            vehicle.setMake(make);
        }else{
            // getSelectedView is cast to TextView, which holds because the adapters are plain
            // ArrayAdapters whose item layout must be a single TextView.
            TextView errorText = (TextView) spinnerVehicleManufacturer.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED); //just to highlight that this is an error
            // Only the shown row's text changes; the adapter's data and the spinner's selection
            // stay as they were.
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory); //changes the selected item text to this
            valid = false;
        }

        String model = (String) spinnerVehicleModel.getSelectedItem();
        if(!TextUtils.isEmpty(model)) {
            vehicle.setModel(model);
        }else{
            TextView errorText = (TextView) spinnerVehicleModel.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED); //just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory); //changes the selected item text to this
            valid = false;
        }

        String type = (String) spinnerVehicleType.getSelectedItem();
        if(!TextUtils.isEmpty(type)) {
            // Type, size and energy are stored as ids looked up in the app data, while make, model
            // and color are stored as the shown text.
            vehicle.setType(App.INSTANCE.appData().vehicleTypeId(type));
        }else{
            TextView errorText = (TextView) spinnerVehicleType.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED); //just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory); //changes the selected item text to this
            valid = false;
        }

        String size = (String) spinnerVehicleSize.getSelectedItem();
        if(!TextUtils.isEmpty(size)) {
            vehicle.setSizeType(App.INSTANCE.appData().vehicleSizeTypeId(size));
        }else{
            TextView errorText = (TextView) spinnerVehicleSize.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED); //just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory); //changes the selected item text to this
            valid = false;
        }

        String energy = (String) spinnerVehicleEnergy.getSelectedItem();
        if(!TextUtils.isEmpty(energy)) {
            vehicle.setEnergyType(App.INSTANCE.appData().vehicleEnergyTypeId(energy));
        }else{
            TextView errorText = (TextView) spinnerVehicleEnergy.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED); //just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory); //changes the selected item text to this
            valid = false;
        }

        String color = (String) spinnerVehicleColor.getSelectedItem();
        if(!TextUtils.isEmpty(color)) {
            vehicle.setColor(color);
        }else{
            TextView errorText = (TextView) spinnerVehicleColor.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED); //just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory); //changes the selected item text to this
            valid = false;
        }

        String licensePlate = editTextVehicleLicensePlate.getText().toString();
        if(!TextUtils.isEmpty(licensePlate)) {
            vehicle.setLicensePlate(licensePlate);
        }else{
            // The text field shows the real message through setError, unlike the spinner rows.
            editTextVehicleLicensePlate.setError(getString(R.string.VALIDATION_MSG_field_is_mandatory));
            valid = false;
        }


        String year = (String) spinnerVehicleYear.getSelectedItem();
        if(!TextUtils.isEmpty(year)) {
            // Only entries from yearsList reach here, so the string is digits and parses into a
            // Long.
            vehicle.setYear(Long.valueOf(year));
        }else{
            TextView errorText = (TextView) spinnerVehicleYear.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED); //just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory); //changes the selected item text to this
            valid = false;
        }

        String capacity = (String) spinnerVehicleCapacity.getSelectedItem();
        if(!TextUtils.isEmpty(capacity)) {
            vehicle.setCapacity(Long.valueOf(capacity));
        }else{
            TextView errorText = (TextView) spinnerVehicleCapacity.getSelectedView();
            errorText.setError("anything here, just to add the icon");
            errorText.setTextColor(Color.RED); //just to highlight that this is an error
            errorText.setText(R.string.VALIDATION_MSG_field_is_mandatory); //changes the selected item text to this
            valid = false;
        }

        // The fleet id comes from the stored value under "auth_record_driver_id", defaulting to 0
        // when absent, and is set whether or not the form is valid.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Long driverId = sharedPreferences.getLong("auth_record_driver_id", 0);
        vehicle.setFleetId(driverId);

        return valid;
    }

    /**
     * Does nothing unless the form is valid; the API call runs in doInBackground while the
     * progress bar and the result handling run on the UI thread through AsyncTask.
     */
    public void save(final Activity activity) {
        if (formIsValid()) {
            new AsyncTask<Void,Void,Vehicle>() {

                @Override
                protected void onPreExecute() {
                    App.INSTANCE.startProgressBar(getContext());
                }

                @Override
                protected Vehicle doInBackground(Void... params) {

                    Vehicle vehicleResponse;
                    try {
                        if (edit) {
                            vehicleResponse = DriverAPI.updateVehicle(getContext(), vehicle);
                        } else {
                            vehicleResponse = DriverAPI.createVehicle(getContext(), vehicle);
                            vehicle.setVehicleId(
                                    vehicleResponse.getVehicleId()
                            );
                            // Set once the response id is read, so from here on later saves of
                            // this fragment call updateVehicle instead of creating again. If
                            // createVehicle throws or returns null, edit stays false.
                            edit = true;
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "error saving vehicle", t);
                        vehicleResponse = null;
                    }

                    return vehicleResponse;
                }

                @Override
                protected void onPostExecute(final Vehicle vehicleResponse) {
                    if (vehicleResponse != null) {
                        // After a successful save getVehicle returns the server's object instead
                        // of the one built by formIsValid.
                        vehicle = vehicleResponse;
                    } else {
                        // Uses the activity passed to save rather than getActivity to show the
                        // message.
                        SnackbarHelper.createSnackbarError(activity, getString(R.string.please_try_again));
                    }
                    // Stopped on both outcomes, pairing with the start in onPreExecute.
                    App.INSTANCE.stopProgressBar();
                }
            }.execute(null, null);
        }

    }

    /**
     * Forwards the Uri to the listener only while one is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener so the fragment keeps no reference to it once detached.
        mListener = null;
    }



    /* Interfaces ----------------------------------------------------------------------------- */

    /**
     * This interface must be implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity and potentially other
     * fragments contained in that activity.
     * See the Android Training lesson
     * <a href="http://developer.android.com/training/basics/fragments/communicating.html">
     * Communicating with Other Fragments</a>.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
