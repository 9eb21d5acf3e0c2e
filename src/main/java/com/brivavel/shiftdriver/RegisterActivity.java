/*
 * Runs the driver registration screen, which first works as an email sign-in form and then
 * switches to a sign-up form with name, mobile phone and address fields. Each submit is validated
 * by formIsValid and then sent to DriverAPI on a background AsyncTask, whose result string chooses
 * what happens next: a retry message, the sign-up animation, the PIN confirmation screen, or a
 * success message followed by the map. The address field autocompletes Places suggestions within a
 * box around the device's last location; that location comes from the shared location manager in
 * onResume or from a sticky LocationEvent on the EventBus. Choosing a suggestion stores its place
 * id and looks up its city and country into entity, the payload sent on sign-up. The flags signin
 * and signupShown, and the fields filled by formIsValid, are shared between UI callbacks and
 * background tasks. A location settings check in onResume can open a system dialog, whose answer
 * returns through onActivityResult.
 */
package com.brivavel.shiftdriver;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.LocationEvent;
import com.brivavel.shiftdriver.model.authnew.SignupException;
import com.brivavel.shiftdriver.model.authnew.json.AuthNew;
import com.brivavel.shiftdriver.model.authnew.json.Entity;
import com.brivavel.shiftdriver.model.googleplace.json.AddressComponent;
import com.brivavel.shiftdriver.model.googleplace.json.GooglePlace;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.PinConfirmActivity;
import com.brivavel.shiftdriver.ui.PlaceAutocompleteAdapter;
import com.brivavel.shiftdriver.ui.transition.TransitionAdapter;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.util.GooglePlayServicesUtilHelper;
import com.brivavel.util.loc.LocationGoogleApiClientManager;
import com.brivavel.util.loc.LocationHelper;
import com.brivavel.util.loc.MapHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends AppCompatActivity implements
		GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<LocationSettingsResult> {
	private static final String TAG = RegisterActivity.class.getSimpleName();
	private static final String EMAIL_PATTERN = "^[a-zA-Z0-9#_~!$&'()*+,;=:.\"(),:;<>@\\[\\]\\\\]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$";

	/**
	 * Distance in meters passed to SphericalUtil.computeOffset when building the autocomplete
	 * bounds, so 10000 reaches 10 km from the location in each direction.
	 */
	private final int radius = 10000;

	private LinearLayout linearLayout;
	private TextInputLayout txtInputLayoutEmail;
	private TextInputLayout txtInputLayoutFirstName;
	private TextInputLayout txtInputLayoutLastName;
	private TextInputLayout txtInputLayoutMobile;
	private EditText editEmail;
	private EditText editFirstName;
	private EditText editLastName;
	private EditText editMobilePhone;
	private Button btnStartUsingShift;

	private TransitionAdapter transitionAdapter;

	/**
	 * Reused by every validateEmail call; the pattern itself is compiled once per activity
	 * instance.
	 */
	private Matcher matcher;
	private Pattern pattern = Pattern.compile(EMAIL_PATTERN);

	/**
	 * Read from the launch intent in onCreate and null when the intent has no such extra. The
	 * sign-up branch and the focus choice in slideToLeft compare it with string resources.
	 */
	private String auth_origin_name;
	private String accessToken, full_name, auth_origin_user_id;// from facebook
																// signup

	private volatile boolean clicked, signin = true, signupShown;

	/**
	 * Captured by formIsValid before the auth task reads them. placeId is set by the place details
	 * callback and read by both city and country lookups.
	 */
	private String email, firstName, lastName, mobilePhone, placeId;

	private AutoCompleteTextView mAutocompleteViewAddress;

	/**
	 * Null until onResume or a LocationEvent supplies a fix. While it is null, a button click
	 * never submits anything and the sign-up form never validates.
	 */
	private Location lastLocation;

	/**
	 * Built up across callbacks: the address, city and country from the place lookups, the name,
	 * email and phone from formIsValid, and the logo URL from social sign-up. It is passed whole
	 * to both sign-up calls.
	 */
	private final Entity entity = new Entity();

	/**
	 * Auto-managed client that carries only the Places geo data API. It serves autocomplete and
	 * getPlaceById. The location settings checks use the location manager's own client instead.
	 */
	protected GoogleApiClient mGoogleApiClient;

	private PlaceAutocompleteAdapter placeAutocompleteAdapter;

	// Settings for checking that the user has the required location settings.
	protected LocationSettingsRequest mLocationSettingsRequest;

	/**
	 * Shared by every text field, so Enter or the IME Done action anywhere runs the same path as
	 * tapping the button.
	 */
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The KeyEvent is null for IME actions, so it is null-checked before its key code is
			// read.
			if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
					|| (actionId == EditorInfo.IME_ACTION_DONE)) {
				Log.i(TAG, "Enter pressed");
				btnStartUsingShift.performClick();
			}
			// Returning false leaves the default editor action handling in place after the click.
			return false;
		}
	};

	/**
	 * Listener that handles selections from suggestions from the
	 * AutoCompleteTextView that displays Place suggestions. Gets the place id
	 * of the selected item and issues a request to the Places Geo Data API to
	 * retrieve more details about the place.
	 *
	 * @see com.google.android.gms.location.places.GeoDataApi#getPlaceById(com.google.android.gms.common.api.GoogleApiClient,
	 *      String...)
	 */
	private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			/*
			 * Retrieve the place ID of the selected item from the Adapter. The
			 * adapter stores each Place suggestion in a PlaceAutocomplete object
			 * from which we read the place ID.
			 */
			final PlaceAutocompleteAdapter.PlaceAutocomplete item = placeAutocompleteAdapter
					.getItem(position);
			// The local placeId is used only for this request. The field of the same name is set
			// later, in the callback, from the returned Place.
			final String placeId = String.valueOf(item.placeId);

			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
					.getPlaceById(mGoogleApiClient, placeId);
			// The details arrive later, on the main thread, in mUpdatePlaceDetailsCallback.
			placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
		}
	};

	/**
	 * Callback for results from a Places Geo Data API query; stores the
	 * selected place id and looks up its city and country.
	 */
	private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
		@Override
		public void onResult(PlaceBuffer places) {
			// On a failed lookup the buffer is still released and entity keeps its earlier
			// address, city and country.
			if (!places.getStatus().isSuccess()) {
				/*
				 * Request did not complete successfully
				 */

				places.release();
				return;
			} else {
				final Place place = places.get(0);

				// The city and country lookups read this field, so it must be set before
				// fillGooglePlaceCityCountry runs below.
				placeId = place.getId();

				double lat = 0, lng = 0;
				String addressName = place.getName().toString(), addressAddress = place
						.getAddress().toString();
				lat = place.getLatLng().latitude;
				lng = place.getLatLng().longitude;
				Location location = new Location("place");
				location.setLatitude(lat);
				location.setLongitude(lng);

				// Everything needed from the Place is read above, before the buffer is released,
				// because Place objects taken from a PlaceBuffer must not be used after release.
				try {
					places.release();

					// Clearing these makes an empty country mean that the lookup for the new place
					// is still pending. formIsValid and the click handler both test for that.
					entity.setAddress("");
					entity.setCity("");
					entity.setCountry("");

					fillGooglePlaceCityCountry();
				} catch (Throwable e) {
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		TransitionsHelper.initActivityTransitionsSlideRight(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
			actionBar.setTitle("");
		}

		// Asks the shared location manager to connect so that its getLastLocation can later return
		// a fix.
		LocationGoogleApiClientManager.getInstance().requestConnection();

		// enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
		// connection failures to onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, 0 /* clientId */, this)
				.addApi(Places.GEO_DATA_API).build();

		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		txtInputLayoutEmail = (TextInputLayout) findViewById(R.id.txt_input_email);
		txtInputLayoutEmail.setHint(getString(R.string.email_hint));
		
		txtInputLayoutFirstName = (TextInputLayout) findViewById(R.id.txt_input_first_name);
		txtInputLayoutFirstName.setHint(getString(R.string.first_name));

		txtInputLayoutLastName = (TextInputLayout) findViewById(R.id.txt_input_last_name);
		txtInputLayoutLastName.setHint(getString(R.string.last_name));

		txtInputLayoutMobile = (TextInputLayout) findViewById(R.id.txt_input_mobile);
		txtInputLayoutMobile.setHint(getString(R.string.mobile_phone));

		editEmail = (EditText) findViewById(R.id.edit_email);
		editEmail.setOnEditorActionListener(editorActionListener);

		editFirstName = (EditText) findViewById(R.id.edit_first_name);
		editFirstName.setOnEditorActionListener(editorActionListener);

		editLastName = (EditText) findViewById(R.id.edit_last_name);
		editLastName.setOnEditorActionListener(editorActionListener);

		editMobilePhone = (EditText) findViewById(R.id.edit_mobile_phone);
		editMobilePhone.setOnEditorActionListener(editorActionListener);

		mAutocompleteViewAddress = (AutoCompleteTextView) findViewById(R.id.autocomplete_places_address);
		mAutocompleteViewAddress.setOnItemClickListener(mAutocompleteClickListener);
		mAutocompleteViewAddress.setOnEditorActionListener(editorActionListener);
		
		
		btnStartUsingShift = (Button) findViewById(R.id.btn_start_using_shift);
		btnStartUsingShift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Context ctx = v.getContext();
				// Ignores taps while the flag is set. It is cleared at the end of this handler and
				// again when the auth task finishes.
				if (clicked)
					return;
				clicked = true;

				// Without Play services the click does nothing beyond setting and clearing the
				// flag.
				if (GooglePlayServicesUtilHelper.servicesConnected(RegisterActivity.this)) {
					// Every submit, sign-in included, needs lastLocation. Without it the click
					// only sets the address hint, to the location prompt if the manager already
					// has a fix or to the location services message if it does not.
					if (lastLocation == null) {

						// Check if location service is available on this
						// device
						if (LocationHelper
								.locationServicesAvailDeviceCheck(RegisterActivity.this)) {
							Location location = LocationGoogleApiClientManager
									.getInstance().getLastLocation();
							if (location != null) { // location available on
													// this device

								mAutocompleteViewAddress.setEnabled(true);
								mAutocompleteViewAddress.setHint(RegisterActivity.this.getString(R.string.activity_register_your_location));
							} else {
								mAutocompleteViewAddress.setHint(RegisterActivity.this.getString(R.string.location_services));
							}
						}

					} else if (!TextUtils.isEmpty(mAutocompleteViewAddress
							.getText()) && TextUtils.isEmpty(entity.getCountry())) {
						// Same fetch and parse as fillGooglePlaceCityCountry, with one retry on
						// any error, except that onPostExecute goes on to validate and submit.
						new AsyncTask<Void, Void, GooglePlace>() {
							@Override
							protected GooglePlace doInBackground(
									Void... voids) {
								GooglePlace googlePlace = null;
								try {
									googlePlace = MapHelper
											.googleMapsPlaceFromPlaceID(
													getString(R.string.google_maps_browser_api_key),
													placeId);
								} catch (Throwable e) {
									// retry once
									try {
										googlePlace = MapHelper
												.googleMapsPlaceFromPlaceID(
														getString(R.string.google_maps_browser_api_key),
														placeId);
									} catch (Throwable t2) {
										Log.e(TAG,
												"ERROR googleMapsPlaceFromPlaceID",
												t2);
									}
								}
								return googlePlace;
							}

							protected void onPostExecute(
									GooglePlace googlePlace) {
								if (googlePlace != null
										&& googlePlace.getResult() != null) {
									List<AddressComponent> addressComponents = googlePlace
											.getResult()
											.getAddressComponents();

									for (AddressComponent addrComp : addressComponents) {
										for (String type : addrComp.getTypes()) {
											if (type.equals("country")) {
												Log.i(TAG,
														String.format(
																"country=%s  countryCode=%s",
																addrComp.getLongName(),
																addrComp.getShortName()));
												entity.setCountry(addrComp
														.getLongName());
											} else if (type.equals("locality")) {
												Log.i(TAG,
														String.format(
																"locality=%s  locality_short=%s",
																addrComp.getLongName(),
																addrComp.getShortName()));
												entity.setCity(addrComp
														.getLongName());
											}

										}
									}

									// Address is "city, country", so Lyon and France give "Lyon,
									// France". If no component has the locality type, the city
									// keeps its previous value.
									entity.setAddress(String
											.format("%s, %s", entity.getCity(), entity
													.getCountry()));

									// if user click signup after entering
									// address and signup info correct, still
									// do asynchronous check
									if (formIsValid()) {
										asyncTaskFormIsValid(ctx);
									}

								}
							}
						}.execute(null, null);
					} else if (formIsValid()) {
						asyncTaskFormIsValid(ctx);
					}
				}

				clicked = false;
			}
		});
		// Moves the button to child index 2 of the layout for the sign-in form. animateSignup
		// removes it again, and slideToLeft re-adds it at index 6, below the sign-up fields.
		linearLayout.removeView(btnStartUsingShift);
		linearLayout.addView(btnStartUsingShift, 2);

		// check if started for a social signup
		final Intent intent = getIntent();
		auth_origin_name = intent.getStringExtra("auth_origin_name");
		// From Lollipop on, the social sign-up setup waits until the enter transition ends, so its
		// slide animations start after the transition. The listener removes itself so that it runs
		// only once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			transitionAdapter = new TransitionAdapter() {
				@Override
				public void onTransitionEnd(Transition transition) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						getWindow().getEnterTransition().removeListener(
								transitionAdapter);
					}

					initSocialSignup(intent);
				}
			};
			getWindow().getEnterTransition().addListener(transitionAdapter);
		} else {
			initSocialSignup(intent);
		}

		// resume the postponed enter transition
		ActivityCompat.startPostponedEnterTransition(this);
	}

	/**
	 * UI operations that are time-consuming like checking network services if
	 * email is valid Don't want this done on the UI thread
	 * */
	private void asyncTaskFormIsValid(final Context ctx) {
		// The result string drives onPostExecute. Null or empty shows a retry message,
		// "SIGNUP_GO_TO" shows the sign-up fields, the confirm_email resource text opens
		// PinConfirmActivity, and "SIGNIN_CONFIRMED" shows success and then the map.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				App.INSTANCE.startProgressBar(ctx);
			}

			@Override
			protected String doInBackground(Void... params) {
				String ret = null;

				String domain = getString(R.string.auth_domain);

				// Sign-in sends only the email held by the last formIsValid call.
				if (signin) { // if signin
					try {
						AuthNew auth = DriverAPI.authSigninEmail(ctx, email,
								domain);
						// A null auth leaves ret null, which onPostExecute treats as an error.
						if (auth != null) {
							// Any state other than "confirmed", ignoring case, sends the user to
							// PIN entry and switches this activity to sign-up mode.
							if (!auth.getState().equalsIgnoreCase("confirmed")) {
								// not confirmed so go to pinconfirmactivity
								signin = false;
								ret = getString(R.string.confirm_email);
							} else {
								ret = "SIGNIN_CONFIRMED";
							}
						}
					} catch (SignupException e) {
						// SignupException leads to the sign-up form: signin turns false so the
						// next submit takes the full-form path.
						signin = false;
						ret = "SIGNUP_GO_TO";
					} catch (Throwable t) {
						Log.e(TAG, "Error signin", t);
						// Any other failure returns an empty string, which is handled the same way
						// as null.
						ret = "";
					}
				} else { // not signin, signup
					try {
						// if signup & facebook, don't confirm
						if (auth_origin_name
								.equals(getString(R.string.facebook))) {
							DriverAPI.authSignupSocial(
									ctx,
									email,
									firstName,
									lastName,
									accessToken,
									RegisterActivity.this
											.getString(R.string.facebook),
									RegisterActivity.this
											.getString(R.string.facebook_app_id),
									auth_origin_user_id, domain, entity);

							ret = "SIGNIN_CONFIRMED";

						} else { // if signup with email, must confirm
							DriverAPI.authSignupEmail(ctx, email, firstName,
									lastName, domain, entity);

							// not confirmed so go to pinconfirmactivity
							ret = getString(R.string.confirm_email);
						}
					} catch (Throwable t) {
						// An error whose message contains "exists" is taken as an account that
						// already exists and goes to PIN confirmation. Any other error leaves ret
						// null and shows the retry message.
						if (t.getMessage() != null
								&& t.getMessage().trim().contains("exists")) {
							// account already exists, so confirm at this point
							ret = getString(R.string.confirm_email);
						}
					}

				}
				return ret;
			}

			@Override
			protected void onPostExecute(String msg) {
				App.INSTANCE.stopProgressBar();

				// isEmpty is true for both null and "", covering both failure results.
				if (TextUtils.isEmpty(msg)) {

					Snackbar snackbar = Snackbar.make(
							findViewById(R.id.coordLayout),
							Html.fromHtml(String.format("<b>%s</b>", getString(R.string.please_try_again))),
							Snackbar.LENGTH_LONG);
					// set the snackbar text view to center
					View viewSnackbar = snackbar.getView();
					viewSnackbar.setBackgroundColor(Color.WHITE);
			        TextView tv = (TextView) viewSnackbar.findViewById(R.id.snackbar_text);
			        tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					tv.setTextColor(getResources().getColor(
							android.R.color.holo_red_light));
					snackbar.show();

				} else if (msg.equals("SIGNUP_GO_TO")) {
					animateSignup();
				} else if (msg
						.equals(getString(R.string.confirm_email))) {
					Intent intentPinConfirm = new Intent(ctx,
							PinConfirmActivity.class);
					intentPinConfirm.putExtra("email", email);
					startActivity(intentPinConfirm);
				} else if (msg.equals("SIGNIN_CONFIRMED")) {
					Log.d(TAG, "onPostExecute auth valid");

					// show success and launch the map once it is gone
					final Snackbar snackbar = Snackbar.make(
							findViewById(R.id.coordLayout),
							RegisterActivity.this
									.getString(R.string.signup_success),
							Snackbar.LENGTH_SHORT);

					// set the snackbar text view to center
					View viewSnackbar = snackbar.getView();
					viewSnackbar.setBackgroundColor(Color.WHITE);
			        TextView tv = (TextView) viewSnackbar.findViewById(R.id.snackbar_text);
			        tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
					tv.setTextColor(getResources().getColor(
							android.R.color.holo_blue_dark));

					// listener that will detect when snackbar is gone
					snackbar.getView()
							.addOnAttachStateChangeListener(
									new View.OnAttachStateChangeListener() {
										@Override
										public void onViewAttachedToWindow(
												View v) {
										}

										@Override
										public void onViewDetachedFromWindow(
												View v) {
											Log.d(TAG, "starting Map");
											Intent intentMap = new Intent(ctx,
													MapActivity.class);
											startActivity(intentMap);
										}
									});

					snackbar.show();

				}

				// Allows the next submit only after the outcome has been handled.
				clicked = false;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
	}

	/**
	 * Acts only when the intent carries an auth_origin_name extra equal to the facebook string
	 * resource. It fills the email, with editing disabled, and the names; stores the token and
	 * user id; builds the logo URL from that id; removes the extras; and switches to sign-up.
	 */
	private void initSocialSignup(final Intent intent) {
		// check for facebook signup intent, to jump to second view
		if (intent.hasExtra("auth_origin_name")
				&& intent.getStringExtra("auth_origin_name").equals(
						getString(R.string.facebook))) {

			// get user details, user ID, and access token
			if (auth_origin_name.equals(getString(R.string.facebook))) {

				editEmail.setText(intent.getStringExtra("auth_origin_email"));
				editEmail.setEnabled(false);
				editFirstName.setText(intent.getStringExtra("first_name"));
				editLastName.setText(intent.getStringExtra("last_name"));

				accessToken = intent.getStringExtra("access_token");
				full_name = intent.getStringExtra("full_name");
				auth_origin_user_id = intent.getStringExtra("auth_origin_user_id");
				
				entity.setLogoUrl(String.format(
						"https://graph.facebook.com/%s/picture?type=small", auth_origin_user_id));
			}

			// clear the intent extra
			intent.removeExtra("auth_origin_name");
			intent.removeExtra("auth_origin_email");
			intent.removeExtra("first_name");
			intent.removeExtra("last_name");
			intent.removeExtra("access_token");
			intent.removeExtra("full_name");
			intent.removeExtra("auth_origin_user_id");

			// Set before the animation so the first submit already takes the full-form path.
			signin = false;

			animateSignup();
		}
	}

	private void animateSignup() {
		// Set first so that onResume no longer puts the screen back into sign-in mode.
		signupShown = true;
		// first part of items move down, fade, and go away
		int slideTo = (editEmail.getHeight()) * 4;
		btnStartUsingShift.animate().alpha(0f).setDuration(500).setStartDelay(500)
				.translationYBy(slideTo)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// remove views
						linearLayout.removeView(btnStartUsingShift);
						// A ViewPropertyAnimator keeps its listener for later animations of the
						// same view, so it is cleared here to stop this end handler from running
						// again.
						btnStartUsingShift.animate().setListener(null);

						// second part of items slide in from right of screen
						final int screenWidth = getWindow().getDecorView()
								.getWidth();

						// Start delays of 0, 100, 200 and 300 ms stagger the fields. Only the last
						// call carries the button, which therefore comes back after the address
						// field has arrived.
						slideToLeft(txtInputLayoutFirstName.getX(),
								screenWidth, txtInputLayoutFirstName, 0, null);
						slideToLeft(txtInputLayoutLastName.getX(), screenWidth,
								txtInputLayoutLastName, 100, null);
						slideToLeft(txtInputLayoutMobile.getX(), screenWidth,
								txtInputLayoutMobile, 200, null);
						slideToLeft(mAutocompleteViewAddress.getX(), screenWidth,
								mAutocompleteViewAddress, 300, btnStartUsingShift);
					}
				}).start();
	}

	/**
	 * Places the view one width to the right of initialX, makes it visible and animates it
	 * leftward while it fades to full opacity. For example a 600 px wide view at initialX 48
	 * starts at x 648.
	 */
	public void slideToLeft(float initialX, final int screenWidth,
			final View view, long offsetMS, final Button btn) {
		final float moveX = view.getWidth();
		view.setX(moveX + initialX);
		view.setVisibility(View.VISIBLE);
		view.animate().alpha(1).setDuration(500).setStartDelay(offsetMS)
				.translationX(initialX).translationXBy(-moveX)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Only the call that carries the button re-adds it, at child index 6,
						// relabels it for sign-up and fades it in over 300 ms.
						if (btn != null) {
							// add views
							linearLayout.addView(btn, 6);
							// setY(getTop()) sets the Y translation back to zero, undoing the
							// downward slide from animateSignup.
							btn.setY(btn.getTop());
							btn.setText(getString(R.string.signup));

							btn.animate().alpha(1).setDuration(300)
									.setListener(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(
												Animator animation) {
											float y = btn.getY();
											// Focus goes to the mobile phone field unless
											// auth_origin_name equals the email string resource,
											// in which case it goes to the first name field.
											if (TextUtils
													.isEmpty(auth_origin_name) ||
													!auth_origin_name
													.equals(getString(R.string.email))) {
												editMobilePhone.requestFocus();
											} else {
												editFirstName.requestFocus();
											}
										}
									}).start();
						}
					}
				}).start();
	}

	private void createPlaceAutoComplete(Location location) {
		Log.d(TAG, "createPlaceAutoComplete");

		// Set up the adapter that will retrieve suggestions from the Places Geo
		// Data API within the radius around the given location.

		LatLng latLng = new LatLng(location.getLatitude(),
				location.getLongitude());

		// Headings 0, 90, 180 and 270 give points radius meters north, east, south and west, so
		// the bounds form a box about 20 km across, centered on the location.
		LatLngBounds latLngBounds = new LatLngBounds.Builder()
				.include(SphericalUtil.computeOffset(latLng, radius, 0))
				.include(SphericalUtil.computeOffset(latLng, radius, 90))
				.include(SphericalUtil.computeOffset(latLng, radius, 180))
				.include(SphericalUtil.computeOffset(latLng, radius, 270))
				.build();

		// The adapter queries Places through the auto-managed client and favors results inside
		// these bounds. The filter argument is null.
		placeAutocompleteAdapter = new PlaceAutocompleteAdapter(this,
				android.R.layout.simple_list_item_1, mGoogleApiClient,
				latLngBounds, null);
		mAutocompleteViewAddress.setAdapter(placeAutocompleteAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// start again in signin mode, unless the signup form is shown
		if (!signupShown) {
			signin = true;
		}

		// The settings check result is delivered to onResult(LocationSettingsResult) below.
		if (GooglePlayServicesUtilHelper
						.servicesConnected(RegisterActivity.this)) {
			// user should always be prompted to improve location
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
			// Set the accuracy of requested location
			LocationRequest locRequest = LocationGoogleApiClientManager.getInstance().getLocRequest();
			builder.addLocationRequest(locRequest);
			
			mLocationSettingsRequest = builder.build();
			
			// Check if the device's location settings are adequate for the app's needs using the
	        // PendingResult<LocationSettingsResult>
	        // LocationSettingsApi.checkLocationSettings(GoogleApiClient, LocationSettingsRequest).
	        // Result processed in onResult().
	        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(LocationGoogleApiClientManager.getInstance().getGoogleClient(), 
	        		mLocationSettingsRequest);
	        result.setResultCallback(this);
		}
		
		// If the manager has no fix yet, the address field stays disabled until a LocationEvent
		// arrives through the EventBus.
		lastLocation = LocationGoogleApiClientManager.getInstance().getLastLocation();
		if (lastLocation != null) { // location available on this device
			
			 InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			 imm.showSoftInput(editMobilePhone, InputMethodManager.SHOW_IMPLICIT);
			 editMobilePhone.requestFocus();
			 
			Log.i(TAG, "location Found");

			mAutocompleteViewAddress.setEnabled(true);
			mAutocompleteViewAddress.setHint(getString(R.string.activity_register_your_location));

			// Now that we have lastLocation, we create
			// the autocompleteview
			createPlaceAutoComplete(lastLocation);

		} else {

			Log.w(TAG, "location not found");

			mAutocompleteViewAddress.setEnabled(false);
			mAutocompleteViewAddress.setHint(getString(R.string.searching_location));

			// EventBus throws when the same subscriber registers twice, so registration is skipped
			// if it is already in place. Sticky registration also delivers an event that was
			// posted before this call.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().registerSticky(this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs every check, not only up to the first failure, so all errors show at once. It also
	 * stores the field values, may start a city and country lookup, and fills entity in sign-up
	 * mode.
	 */
	private boolean formIsValid() {
		boolean valid = true;
		// if signin then validate only email
		// if signup then validate location, address and all 4 fields (first,last,mobile,email)
		if (signin) {
			email = editEmail.getText().toString();
			if (!validateEmail(email)) {
				valid = false;

				// Show error message
				txtInputLayoutEmail.setError("Please enter a valid email address");
			} else {
				txtInputLayoutEmail.setError("");
			}
		} else {

			// A missing location makes the form invalid without showing any message.
			if (lastLocation == null) {
				valid = false;
			}

			if (TextUtils.isEmpty(mAutocompleteViewAddress.getText())) {
				valid = false;
				mAutocompleteViewAddress.requestFocus();
				mAutocompleteViewAddress.setHintTextColor(this.getResources().getColor(
						android.R.color.holo_red_light));
			}

			// Starts the lookup so that a later tap can pass once the country has been filled in.
			if (TextUtils.isEmpty(entity.getCountry())) {
				valid = false;
				fillGooglePlaceCityCountry();
			}

			email = editEmail.getText().toString();
			if (!validateEmail(email)) {
				valid = false;

				// Show error message
				txtInputLayoutEmail.setError("Please enter a valid email address");
			} else {
				txtInputLayoutEmail.setError("");
			}

			firstName = editFirstName.getText().toString().trim();
			if (TextUtils.isEmpty(firstName)) {
				valid = false;

				// Show error message
				txtInputLayoutFirstName.setError("Please enter your First Name");
			} else {
				txtInputLayoutFirstName.setError("");
			}
			lastName = editLastName.getText().toString().trim();
			if (TextUtils.isEmpty(lastName)) {
				valid = false;

				// Show error message
				txtInputLayoutLastName.setError("Please enter your Last Name");
			} else {
				txtInputLayoutLastName.setError("");
			}
			mobilePhone = editMobilePhone.getText().toString().trim();
			if (TextUtils.isEmpty(mobilePhone)) {
				valid = false;

				// Show error message
				txtInputLayoutMobile.setError("Please enter your Mobile Phone Number");
			} else {
				txtInputLayoutMobile.setError("");
			}


			entity.setActLikeADriver(true);
			// Name is the trimmed first and last names joined by one space, for example "Ana" and
			// "Li" give "Ana Li".
			entity.setName(firstName.concat(" ").concat(lastName));
			entity.setEmail(email);
			entity.setMobilePhoneNumber(mobilePhone);

		}

		return valid;
	}

	/**
	 * Validate email with regular expression
	 * 
	 * @param email
	 *            email for validation
	 * @return true valid email, false invalid email
	 */
	public boolean validateEmail(final String email) {

		// The email is not trimmed here or in formIsValid, so a leading or trailing space makes
		// the match fail.
		matcher = pattern.matcher(email);
		return matcher.matches();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_CHECK_SETTINGS is the request code passed to startResolutionForResult in onResult.
		switch (requestCode) {
			// Answer from the dialog opened by startResolutionForResult in onResult.
			case Constants.REQUEST_CHECK_SETTINGS:
				switch (resultCode) {
					case Activity.RESULT_OK:
						Log.i(TAG, "User agreed to make required location settings changes.");
						// After the user enables location, the manager connects again on a pool
						// thread.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								LocationGoogleApiClientManager.getInstance().requestConnection();
								return null;
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
						break;

					case Activity.RESULT_CANCELED:
						Log.i(TAG, "User chose not to make required location settings changes.");

						// Cancelling runs the same settings check again, which reopens the dialog
						// while settings stay unresolved, so the user is asked until they agree.
						mAutocompleteViewAddress.setHint(getString(R.string.location_services));

						// if user says NO to location settings,
						// ask again
						LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
						// Set the accuracy of requested location
						LocationRequest locRequest = LocationGoogleApiClientManager.getInstance().getLocRequest();
						builder.addLocationRequest(locRequest);
						mLocationSettingsRequest = builder.build();
						
						// This local is the location manager's client and hides the Places client
						// field of the same name.
						GoogleApiClient mGoogleApiClient = LocationGoogleApiClientManager.getInstance().getGoogleClient();
						// user should always be prompted to improve location
				        PendingResult<LocationSettingsResult> result =
				                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient,
				                		mLocationSettingsRequest);
				        result.setResultCallback(this);
				        
						break;
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean fromOptionsItemSelected;

		switch (item.getItemId()) {
		case android.R.id.home:
			// From Lollipop on, closing plays the reverse activity transition.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				finishAfterTransition();
			} else {
				finish();
			}
			fromOptionsItemSelected = true;
			break;
		default:
			fromOptionsItemSelected = super.onOptionsItemSelected(item);
		}
		return fromOptionsItemSelected;
	}

	/**
	 * Callback for the pending result of a call to
	 * checkLocationSettings
	 */
	@Override
	public void onResult(LocationSettingsResult locationSettingsResult) {

		final Status status = locationSettingsResult.getStatus();

		switch (status.getStatusCode()) {
            // Settings are adequate, so the manager connects again off the main thread to start
            // getting fixes.
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");

                
                new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						LocationGoogleApiClientManager.getInstance().requestConnection();

						return null;
					}
				}.execute(null, null);
                
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog toupgrade location settings ");

                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(RegisterActivity.this,
                    		Constants.REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            // Makes the same resolution call as RESOLUTION_REQUIRED, and any SendIntentException
            // is logged.
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                
                try {
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(RegisterActivity.this,
                    		Constants.REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                
                break;
        }
	}
	
	/**
	 * EventBus calls this on a background thread. Unregistering at once means only the first
	 * location is used, and the view changes are posted to the UI thread.
	 */
	public void onEventBackgroundThread(final LocationEvent event) {
		Log.d(TAG, "onEventBackgroundThread(LocationEvent event)");

		lastLocation = event.getLocation();
		EventBus.getDefault().unregister(this);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAutocompleteViewAddress.setEnabled(true);
				mAutocompleteViewAddress.setHint(RegisterActivity.this.getString(R.string.activity_register_your_location));

				// Now that we have lastLocation, we create
				// the autocompleteview
				createPlaceAutoComplete(lastLocation);
			}
		});

	}

	/**
	 * Called by Google Play services if the connection to GoogleApiClient
	 * fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Reports failures of the auto-managed Places client, the one given this activity as its
		// failure listener.
		Log.e(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

		// Show the error
		Toast.makeText(this, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fetches place details for the current placeId with the browser API key, retrying once on any
	 * error. On the main thread each address component tagged "country" or "locality" sets the
	 * country or the city, and the last one wins when several match. The address then becomes
	 * "city, country". Unlike the copy in the click handler, this one does not submit afterwards.
	 */
	private void fillGooglePlaceCityCountry() {
		new AsyncTask<Void, Void, GooglePlace>() {
			@Override
			protected GooglePlace doInBackground(
					Void... voids) {
				GooglePlace googlePlace = null;
				try {
					googlePlace = MapHelper
							.googleMapsPlaceFromPlaceID(
									getString(R.string.google_maps_browser_api_key),
									placeId);
				} catch (Throwable e) {
					// retry once
					try {
						googlePlace = MapHelper
								.googleMapsPlaceFromPlaceID(
										getString(R.string.google_maps_browser_api_key),
										placeId);
					} catch (Throwable t2) {
						Log.e(TAG,
								"ERROR googleMapsPlaceFromPlaceID",
								t2);
					}
				}
				return googlePlace;
			}

			protected void onPostExecute(
					GooglePlace googlePlace) {
				if (googlePlace != null
						&& googlePlace.getResult() != null) {
					List<AddressComponent> addressComponents = googlePlace
							.getResult()
							.getAddressComponents();

					for (AddressComponent addrComp : addressComponents) {
						for (String type : addrComp.getTypes()) {
							if (type.equals("country")) {
								Log.i(TAG,
										String.format(
												"country=%s  countryCode=%s",
												addrComp.getLongName(),
												addrComp.getShortName()));
								entity.setCountry(addrComp
										.getLongName());
							} else if (type.equals("locality")) {
								Log.i(TAG,
										String.format(
												"locality=%s  locality_short=%s",
												addrComp.getLongName(),
												addrComp.getShortName()));
								entity.setCity(addrComp
										.getLongName());
							}

						}
					}

					entity.setAddress(String
							.format("%s, %s", entity.getCity(), entity
									.getCountry()));

				
				}
			}
		}.execute(null, null);
	}

}
