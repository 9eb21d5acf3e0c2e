/*
 * Shows the signed-in driver's profile and lets them edit the name, address, mobile number and
 * photo. onCreate builds a Places client, shows the fields read-only and calls bind(), which
 * fetches the driver in the background into the driver field and fills the views. The edit menu
 * action makes the fields editable; the address box offers place suggestions biased around the
 * last known location. Picking a suggestion resolves its place id, then looks up city and country
 * to rebuild the driver's address. Confirm validates the form, uploads the driver and any picked
 * photo, re-fetches it and stores key values in the default shared preferences.
 */
package com.brivavel.shiftdriver.ui.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.LocationEvent;
import com.brivavel.shiftdriver.model.auth.DriverHelper;
import com.brivavel.shiftdriver.model.auth.json.Driver;
import com.brivavel.shiftdriver.model.googleplace.json.AddressComponent;
import com.brivavel.shiftdriver.model.googleplace.json.GooglePlace;
import com.brivavel.shiftdriver.ui.PlaceAutocompleteAdapter;
import com.brivavel.shiftdriver.ui.transition.TransitionAdapter;
import com.brivavel.shiftdriver.ui.util.ChoosePhotoHelper;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.brivavel.util.loc.LocationGoogleApiClientManager;
import com.brivavel.util.loc.MapHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

/**
 * Implements OnConnectionFailedListener because onCreate passes this activity as the failure
 * listener to enableAutoManage, which connects and disconnects the Places client along with the
 * activity lifecycle.
 */
public class ProfileActivity extends AppCompatActivity
    implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Logging TAG
     */
    private static final String TAG = ProfileActivity.class.getSimpleName();

    /**
     * Working copy of the driver, null until bind() fetches it successfully; formIsValid and
     * fillGooglePlaceCityCountry write into it, and asyncTaskFormIsValid sends it to the server.
     */
    private Driver driver;
    private ImageView imgProfilePic;
    private TextView txtProfileName;
    private EditText edittextName;
    private EditText edittextEmail;
    private EditText edittextMobile;
    private FloatingActionButton fab;

    private AutoCompleteTextView mAutocompleteViewAddress;

    /**
     * Boxed flag set to false in onCreate before any read, since unboxing a null here would throw;
     * it drives both setEditableState and onPrepareOptionsMenu.
     */
    private Boolean isEditing;
    /**
     * Shared by the autocomplete adapter and by getPlaceById in the suggestion click listener.
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Kept in a field so the listener can remove itself from the enter transition inside its own
     * callback.
     */
    private TransitionAdapter transitionAdapter;

    /**
     * Last known location, used to bias the address autocomplete
     */
    private Location lastLocation;

    /**
     * Adapter that handles Autocomplete requests from the Places Geo Data API.
     */
    private PlaceAutocompleteAdapter placeAutocompleteAdapter;

    /**
     * Id of the place chosen in the address box, set by mUpdatePlaceDetailsCallback and read by
     * fillGooglePlaceCityCountry; it stays null until a suggestion's details arrive.
     */
    private String placeId;

    /**
     * Radius is in meters
     */
    private final int radius = 10000; // 10km


    /**
     * Photo picked in onActivityResult; when non-null it is uploaded on confirm and also satisfies
     * the photo requirement in formIsValid.
     */
    private File filePhoto;

    /**
     * Wires the toolbar, Places client and views, starts in read-only mode and starts the driver
     * fetch; the autocomplete adapter is only created once a location is known.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        // Slides the screen in from the right over 150, the value passed to the helper.
        TransitionsHelper.initActivityTransitionsSlide(this, Gravity.RIGHT, 150);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        // Construct a GoogleApiClient, enabling auto manage
        // and adding Google Places API.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .enableAutoManage(this, 0 /* clientId */, this)
            .addApi(Places.GEO_DATA_API)
            .build();

        imgProfilePic = (ImageView) findViewById(R.id.img_profile_pic);
        txtProfileName = (TextView) findViewById(R.id.txt_profile_name);
        edittextName = (EditText) findViewById(R.id.edittext_name);
        mAutocompleteViewAddress = (AutoCompleteTextView) findViewById(R.id.autocomplete_places_address);
        edittextEmail = (EditText) findViewById(R.id.edittext_email);
        edittextMobile = (EditText) findViewById(R.id.edittext_mobile);

        fab = (FloatingActionButton) findViewById(R.id.fab_camera);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChoosePhotoHelper.openImageIntent(view, ProfileActivity.this);
            }
        });

        // Must precede setEditableState, which reads isEditing; read-only mode also hides the
        // camera button and detaches the suggestion listener.
        isEditing = false;
        setEditableState();

        // Until this fetch succeeds, driver is null and onPrepareOptionsMenu keeps the edit action
        // hidden.
        bind();

        // Runs once the enter transition ends: it uses the cached last location if there is one.
        // Otherwise it registers for sticky events, so a LocationEvent already posted is delivered
        // at once. The isRegistered check matters because EventBus rejects registering the same
        // subscriber twice.
        transitionAdapter = new TransitionAdapter() {
            @Override
            public void onTransitionEnd(final Transition transition) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Removes itself so the location lookup runs once per enter transition; the
                    // listener is only ever added on Lollipop and later.
                    getWindow().getEnterTransition().removeListener(transitionAdapter);
                }
                lastLocation = LocationGoogleApiClientManager.getInstance().getLastLocation();
                if (lastLocation != null) {
                    createPlaceAutoComplete(lastLocation);
                } else {
                    if (!EventBus.getDefault().isRegistered(ProfileActivity.this)) {
                        EventBus.getDefault().registerSticky(ProfileActivity.this);
                    }
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getEnterTransition().addListener(transitionAdapter);
        }

        // Resumes an enter transition that may have been postponed; the compat call does nothing
        // on older platforms.
        ActivityCompat.startPostponedEnterTransition(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only when leaving for good is the exit animation replaced by a slide to the right.
        if (isFinishing()) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    /**
     * Biases suggestions to a box around the location: it offsets the center by radius (10000 m)
     * toward headings 0, 90, 180 and 270 degrees and takes the bounds of the four points, giving a
     * square about 20 km on each side. No filter is passed.
     */
    private void createPlaceAutoComplete(Location location) {
        Log.d(TAG, "createPlaceAutoComplete");

        final LatLng center = new LatLng(
            location.getLatitude(),
            location.getLongitude());

        final LatLngBounds latLngBounds = new LatLngBounds.Builder()
            .include(SphericalUtil.computeOffset(center, radius, 0))
            .include(SphericalUtil.computeOffset(center, radius, 90))
            .include(SphericalUtil.computeOffset(center, radius, 180))
            .include(SphericalUtil.computeOffset(center, radius, 270))
            .build();

        placeAutocompleteAdapter = new PlaceAutocompleteAdapter(this, android.R.layout.simple_list_item_1,
            mGoogleApiClient, latLngBounds, null);

        mAutocompleteViewAddress.setAdapter(placeAutocompleteAdapter);
    }

    /**
     * Listener that handles selections from suggestions from the AutoCompleteTextView that
     * displays Place suggestions.
     * Gets the place id of the selected item and issues a request to the Places Geo Data API
     * to retrieve more details about the place.
     *
     * @see
     *      com.google.android.gms.location.places.GeoDataApi#getPlaceById(com.google.android.gms.common.api.GoogleApiClient,
     *      String...)
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
        = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
             * Retrieve the place ID of the selected item from the Adapter.
             */
            final PlaceAutocompleteAdapter.PlaceAutocomplete item = placeAutocompleteAdapter.getItem(position);
            // The local placeId shadows the field; the field is only updated later, when the
            // details callback receives the place.
            final String placeId = String.valueOf(item.placeId);
            Log.i(TAG, "Autocomplete item selected: " + item.description);

            // The lookup is asynchronous; its result arrives in mUpdatePlaceDetailsCallback on the
            // UI thread.
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
            Log.i(TAG, "Called getPlaceById to get Place details for " + item.placeId);
        }
    };

    /**
     * Callback for results from a Places Geo Data API query; stores the id of the first place
     * result and looks up its city and country.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
        = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // On a failed query the buffer is still released and the driver's address fields are
            // left untouched.
            if (!places.getStatus().isSuccess()) {
                Log.e(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            // Selecting the first object buffer.
            final Place place = places.get(0);
            // Only the first place in the buffer is used; its id becomes the one
            // fillGooglePlaceCityCountry resolves.
            placeId = place.getId();
            String name = place.getName().toString();

            String address = place.getAddress().toString();
            double lat = place.getLatLng().latitude;
            double lng = place.getLatLng().longitude;

            Location l = new Location("place");
            l.setLatitude(lat);
            l.setLongitude(lng);

            try {
                // Values are read from the place before the buffer is released, since the place
                // objects are backed by that buffer.
                places.release();

                // Clearing these means values from an earlier place never mix with the new one. An
                // empty country also makes formIsValid reject confirm until the lookup below has
                // finished.
                driver.setAddress("");
                driver.setCity("");
                driver.setCountry("");

                fillGooglePlaceCityCountry();

            } catch (Throwable t) {
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While editing, only the confirm action is shown.
        if (isEditing) {
            MenuItem menuItemEdit = menu.findItem(R.id.action_edit);
            menuItemEdit.setVisible(false);
            MenuItem menuItemConfirm = menu.findItem(R.id.action_confirm);
            menuItemConfirm.setVisible(true);
        } else { // currently not editing

            // Editing needs the driver, which stays null until the fetch in bind() succeeds.
            MenuItem menuItemEdit = menu.findItem(R.id.action_edit);
            menuItemEdit.setVisible(driver != null);
            MenuItem menuItemConfirm = menu.findItem(R.id.action_confirm);
            menuItemConfirm.setVisible(false);

        }
        return true; // true means menu should be shown, false means it shouldn't be shown
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);

        return true;
    }

    /**
     * Edit switches to editing and rebuilds the menu. Confirm runs the same validate-then-save
     * steps in both branches. Its condition reads driver.getCountry(), which relies on driver
     * being loaded; that holds because the edit action only appears after bind() succeeds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            isEditing = true;
            setEditableState();
            // Forces call to onPrepareOptionsMenu(Menu)
            invalidateOptionsMenu();
        } else if (id == R.id.action_confirm) {
            if (!TextUtils.isEmpty(mAutocompleteViewAddress.getText())
                && TextUtils.isEmpty(driver.getCountry())) {
                if (formIsValid()) {
                    asyncTaskFormIsValid();
                }
            } else {
                if (formIsValid()) {
                    asyncTaskFormIsValid();
                }
            }
        } else if (id == android.R.id.home) {
            // On Lollipop and later, finishAfterTransition plays the reverse of the enter
            // transition before closing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
        }

        // Every item, handled or not, still reaches the superclass, and its return value is what
        // the caller gets.
        return super.onOptionsItemSelected(item);
    }

    /**
     * In the background it updates the driver, uploads the picked photo if any, re-fetches by the
     * id the update returned, and writes the result into the default preferences under the key
     * bind() reads. The UI reports success or failure and then always leaves editing mode.
     */
    private void asyncTaskFormIsValid() {
        new AsyncTask<Void, Void, Driver>() {
            @Override
            protected void onPreExecute() {
                App.INSTANCE.startProgressBar(ProfileActivity.this);
            }
            @Override
            protected Driver doInBackground(final Void... params) {
                Driver driverResponse = null;
                try {
                    driverResponse = DriverAPI.updateDriver(ProfileActivity.this, driver);

                    if (filePhoto != null) {
                        DriverAPI.updateDriverPhoto(ProfileActivity.this, filePhoto);
                    }

                    // Fetching again after both writes makes the values stored below reflect the
                    // server state after the update and the photo upload.
                    driverResponse = DriverAPI.getDriver(ProfileActivity.this, driverResponse.getId());

                    // store the updated driver in the shared preferences
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("auth_record_driver_id", driverResponse.getId());
                    editor.putString("auth_record_driver_name", driverResponse.getName());
                    editor.putString("auth_record_driver_email", driverResponse.getEmail());
                    editor.putString("auth_record_logo_url", driverResponse.getLogoUrl());
                    editor.putString("auth_record_logo_url_small", driverResponse.getLogoUrl());
                    // commit writes synchronously, which is acceptable here because this runs off
                    // the main thread.
                    editor.commit();

                } catch (final Throwable t) {
                    Log.e(TAG, "error saving driver", t);
                    // A failure at any step, even after a successful update, yields null, so the
                    // user sees the retry error and the preferences may not have been written.
                    driverResponse = null;
                }
                return driverResponse;
            }
            @Override
            protected void onPostExecute(Driver driverResponse) {
                if (driverResponse != null) {
                    SnackbarHelper.createSnackbarMessage(findViewById(R.id.coordLayout), String.format("%s %s", getString(R.string.menu_label_account), getString(R.string.data_updated)), Snackbar.LENGTH_SHORT);

                } else {
                    SnackbarHelper.createSnackbarError(ProfileActivity.this, getString(R.string.please_try_again));
                }

                // Editing ends whatever the outcome; invalidateOptionsMenu makes
                // onPrepareOptionsMenu swap confirm back to edit.
                isEditing = false;
                setEditableState();
                invalidateOptionsMenu();

                App.INSTANCE.stopProgressBar();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
    }

    /**
     * Reads the stored driver id, fetches that driver off the main thread and copies its fields
     * into a fresh Driver assigned to the field. If the fetch throws, the field keeps its previous
     * value, null on first load. onPostExecute then fills the views and refreshes the menu, or
     * shows an error dialog.
     */
    private void bind() {
        new AsyncTask<Void, Void, Driver>() { // get driver info
            @Override
            protected void onPreExecute() {
                App.INSTANCE.startProgressBar(ProfileActivity.this);
            }
            @Override
            protected Driver doInBackground(final Void... params) {
                Driver driverResponse = null;
                try {
                    // Defaults to 0 when no id has been stored.
                    final Long driverId = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this).getLong("auth_record_driver_id", 0L);
                    driverResponse = DriverAPI.getDriver(ProfileActivity.this, driverId);

                    // copy the fetched driver into a new Driver
                    driver = new Driver();
                    driver.setId(driverResponse.getId());
                    driver.setAddress(driverResponse.getAddress());
                    driver.setCity(driverResponse.getCity());
                    driver.setCountry(driverResponse.getCountry());
                    driver.setMobilePhoneNumber(driverResponse.getMobilePhoneNumber());
                    driver.setSize(driverResponse.getSize());
                    driver.setEmail(driverResponse.getEmail());
                    driver.setLogoUrl(driverResponse.getLogoUrl());
                    driver.setLogoUrlSmall(driverResponse.getLogoUrlSmall());
                    driver.setActLikeADriver(driverResponse.getActLikeADriver());

                    driver.setName(driverResponse.getName());
                    driver.setState(driverResponse.getState());

                } catch (final Throwable t) {
                    Log.e(TAG, "error fetching driver", t);
                    driverResponse = null;
                }
                return driverResponse;
            }
            @Override
            protected void onPostExecute(Driver driverResponse) {
                // Tests the field rather than the returned value, because the field is what the
                // rest of the activity uses.
                if (driver != null) {
                    // The image is only loaded when a small logo URL exists; otherwise the image
                    // view keeps whatever the layout set.
                    if (!TextUtils.isEmpty(DriverHelper.getLogoUrlSmall(driver))) {
                        Picasso.with(ProfileActivity.this).load(DriverHelper.getLogoUrlSmall(driver))
                            .fit()
                            .placeholder(R.drawable.ph_user)
                            .transform(new CircleTransformation())
                            .into(imgProfilePic);
                    }
                    txtProfileName.setText(driver.getName());

                    edittextName.setText(driver.getName());
                    mAutocompleteViewAddress.setText(driver.getAddress());
                    edittextEmail.setText(driver.getEmail());
                    edittextMobile.setText(driver.getMobilePhoneNumber());
                    // Shows the edit action, now that there is a driver to edit.
                    invalidateOptionsMenu();
                } else {
                    // Shown when no driver could be loaded; in that case the edit action stays
                    // hidden.
                    new MaterialDialog.Builder(ProfileActivity.this)
                        .title("THIS SHOULD NOT OCCUR")
                        .content("Driver is null")
                        .positiveText(android.R.string.ok)
                        .show();
                }
                // Each startProgressBar in this class is paired with a stopProgressBar on both
                // result branches.
                App.INSTANCE.stopProgressBar();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
    }

    /**
     * ChoosePhotoHelper decides whether this result is a photo pick; if so, the image is turned
     * into a File off the main thread. On success it is kept in filePhoto and previewed as a
     * circle, but it is only uploaded on confirm. This task uses the default serial executor,
     * unlike the others, which use the thread pool.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (ChoosePhotoHelper.onActivityResult(requestCode, resultCode, data, this)) {
            new AsyncTask<Void, Void, File>() {
                @Override
                protected void onPreExecute() {
                    App.INSTANCE.startProgressBar(ProfileActivity.this);
                }
                @Override
                protected File doInBackground(final Void... params) {
                    File fileFromCameraData = null;
                    try {
                        fileFromCameraData = ChoosePhotoHelper.getFileFromCameraData(data, ProfileActivity.this);
                    } catch (final Throwable t) {
                        Log.e(TAG, "error getting ChoosePhotoHelper.getFileFromCameraData", t);
                    }
                    return fileFromCameraData;
                }
                @Override
                protected void onPostExecute(File file) {
                    if (file != null) {
                        filePhoto = file;
                        Picasso.with(ProfileActivity.this).load(filePhoto).transform(new CircleTransformation()).into(imgProfilePic);
                    } else {
                        SnackbarHelper.createSnackbarError(ProfileActivity.this, getString(R.string.please_try_again));
                    }
                    App.INSTANCE.stopProgressBar();
                }
            }.execute(null, null);
        }
    }

    /**
     * Switches the name, address and mobile fields between editable and read-only by toggling
     * touch focus and tinting their backgrounds. The email is disabled and greyed while editing,
     * so it is never editable. The suggestion listener and camera button exist only in editing
     * mode.
     */
    private void setEditableState() {
        final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (isEditing) {

            edittextName.setFocusableInTouchMode(true);
            edittextName.getBackground().setColorFilter(getResources().getColor(R.color.theme_map_blue_green), PorterDuff.Mode.SRC_ATOP);
            edittextName.requestFocus();
            // SHOW_IMPLICIT asks the input method to show softly, so the system may decline.
            imm.showSoftInput(edittextName, InputMethodManager.SHOW_IMPLICIT);

            mAutocompleteViewAddress.setFocusableInTouchMode(true);
            mAutocompleteViewAddress.getBackground().setColorFilter(getResources().getColor(R.color.theme_map_blue_green), PorterDuff.Mode.SRC_ATOP);
            // Attached only while editing, so tapping a suggestion outside editing never triggers
            // a place lookup.
            mAutocompleteViewAddress.setOnItemClickListener(mAutocompleteClickListener);

            edittextEmail.setEnabled(false);
            edittextEmail.setFocusableInTouchMode(false);
            edittextEmail.setBackgroundResource(R.color.theme_lighter_gray);

            edittextMobile.setFocusableInTouchMode(true);
            edittextMobile.getBackground().setColorFilter(getResources().getColor(R.color.theme_map_blue_green), PorterDuff.Mode.SRC_ATOP);

            fab.setVisibility(View.VISIBLE);

        } else {

            edittextName.setFocusableInTouchMode(false);
            edittextName.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

            mAutocompleteViewAddress.setFocusableInTouchMode(false);
            mAutocompleteViewAddress.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            mAutocompleteViewAddress.setOnItemClickListener(null);

            edittextEmail.setFocusableInTouchMode(false);
            edittextEmail.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

            edittextMobile.setFocusableInTouchMode(false);
            edittextMobile.getBackground().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

            fab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks every rule without stopping at the first failure, so all errors show together. As a
     * side effect it copies the name and mobile text into driver even when the form is invalid.
     * The typed address text is never copied; the driver's address comes only from the place
     * lookup.
     */
    private boolean formIsValid() {
        boolean formIsValid = true;

        // image is mandatory
        if (TextUtils.isEmpty(driver.getLogoUrl()) && (filePhoto == null)) {
            formIsValid = false;
            Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout), getString(R.string.profile_photo_required), Snackbar.LENGTH_LONG);
            View viewSnackbar = snackbar.getView();
            viewSnackbar.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
            TextView tv = (TextView) viewSnackbar.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            snackbar.show();
        }

        if (!TextUtils.isEmpty(edittextName.getText())) { // name is mandatory
            driver.setName(edittextName.getText().toString());
        } else {
            edittextName.setError(getString(R.string.VALIDATION_MSG_field_is_mandatory));
            formIsValid = false;
        }

        // address is mandatory
        if (TextUtils.isEmpty(mAutocompleteViewAddress.getText())) {
            formIsValid = false;
            mAutocompleteViewAddress.requestFocus();
            mAutocompleteViewAddress.setHintTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
        // An empty country means the place lookup has not finished or found nothing. The lookup is
        // restarted with the current placeId and this attempt fails. For example, picking a
        // suggestion and confirming before the lookup returns leaves the country empty, so the
        // user gets "please try again" and must confirm once more.
        if (TextUtils.isEmpty(driver.getCountry())) {
            formIsValid = false;
            fillGooglePlaceCityCountry();
            Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout), getString(R.string.please_try_again), Snackbar.LENGTH_LONG);
            View viewSnackbar = snackbar.getView();
            viewSnackbar.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
            TextView tv = (TextView) viewSnackbar.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            snackbar.show();
        }

        // mobilePhoneNumber is mandatory
        if (!TextUtils.isEmpty(edittextMobile.getText())) {
            driver.setMobilePhoneNumber(edittextMobile.getText().toString());
        } else {
            edittextMobile.setError(getString(R.string.VALIDATION_MSG_field_is_mandatory));
            formIsValid = false;
        }

        return formIsValid;
    }

    /**
     * Reached through enableAutoManage when the Places client cannot connect; autocomplete then
     * gets no suggestions, and the user only sees a toast.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        Toast.makeText(this,
            "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(),
            Toast.LENGTH_SHORT).show();
    }

    /**
     * By EventBus naming, this handler runs on a background thread. It unregisters after the first
     * event so the adapter is built once, then moves to the UI thread, where the text view's
     * adapter must be set.
     */
    public void onEventBackgroundThread(final LocationEvent event) {
        Log.d(TAG, "onEventBackgroundThread(LocationEvent event)");
        lastLocation = event.getLocation();
        EventBus.getDefault().unregister(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createPlaceAutoComplete(lastLocation);
            }
        });
    }

    /**
     * Resolves placeId to address components using the browser API key, trying a second time if
     * the first call throws. On the UI thread it takes the long names of "country" and "locality"
     * components; a later component of the same type overrides an earlier one. It then rebuilds
     * the address as "city, country". Example: locality "Porto" and country "Portugal" give
     * "Porto, Portugal".
     */
    private void fillGooglePlaceCityCountry() {
        new AsyncTask<Void, Void, GooglePlace>() {
            @Override
            protected GooglePlace doInBackground(Void... params) {
                GooglePlace googlePlace = null;
                try {
                    googlePlace = MapHelper.googleMapsPlaceFromPlaceID(getString(R.string.google_maps_browser_api_key), placeId);
                } catch (final Throwable ignore) {
                    // one retry on failure
                    try {
                        googlePlace = MapHelper.googleMapsPlaceFromPlaceID(getString(R.string.google_maps_browser_api_key), placeId);
                    } catch (final Throwable t) {
                        Log.e(TAG, "ERROR googleMapsPlaceFromPlaceID", t);
                    }
                }
                return googlePlace;
            }
            @Override
            protected void onPostExecute(GooglePlace googlePlace) {
                // When both attempts fail or the reply has no result, the driver's fields stay as
                // they were, which after a suggestion pick means still empty.
                if (googlePlace!= null && googlePlace.getResult() != null) {
                    final List<AddressComponent> addressComponents = googlePlace.getResult().getAddressComponents();
                    for (final AddressComponent addressComponent: addressComponents) {
                        for (final String type: addressComponent.getTypes()) {
                            if (type.equals("country")) {
                                Log.i(TAG, String.format("country=%s  countryCode=%s", addressComponent.getLongName(), addressComponent.getShortName()));
                                driver.setCountry(addressComponent.getLongName());
                            } else if (type.equals("locality")) {
                                Log.i(TAG, String.format("locality=%s  locality_short=%s", addressComponent.getLongName(), addressComponent.getShortName()));
                                driver.setCity(addressComponent.getLongName());
                            }
                        }
                    }
                    // The address is rebuilt even if a component is missing. With no locality
                    // after a pick, the city stays empty and the address becomes ", Portugal";
                    // with no country, formIsValid keeps rejecting confirm.
                    driver.setAddress(String.format("%s, %s", driver.getCity(), driver.getCountry()));
                }
            }
        }.execute(null, null);
    }
}
