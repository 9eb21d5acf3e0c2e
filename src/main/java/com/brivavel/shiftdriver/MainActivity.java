/*
 * Signs a driver in, either through Facebook login or through an email token, then opens
 * MapActivity on success or RegisterActivity when the backend wants a sign-up. onCreate wires the
 * two buttons and the Facebook callback, handles a sign-out action, and then picks a path. A URI
 * in the intent goes to authConfirmEmailToken; otherwise the stored "auth_origin_name" preference
 * chooses between the email expiry check and the silent Facebook check. Facebook paths end in
 * fbLogin, which fetches profile fields, stores them in the default SharedPreferences and calls
 * socialSignin; the silent path later reads those stored values back. Network calls run in
 * AsyncTasks, and navigation happens in onPostExecute on the UI thread.
 */
package com.brivavel.shiftdriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.authnew.SignupException;
import com.brivavel.shiftdriver.model.authnew.json.AuthNew;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.svc.ActiveRideIntentService;
import com.brivavel.shiftdriver.svc.PreloadDataIntentService;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.util.DateTimeHelper;
import com.brivavel.util.loc.LocationGoogleApiClientManager;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import io.fabric.sdk.android.Fabric;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Target passed to DriverAPI.slackWebHook after each successful sign-in; each path sends a
     * message built by App.slackWebhookStrSignin with a label naming that path.
     */
    private static final String SLACK_WEBHOOK_URL = "https://hooks.slack.com/services/YOUR_WEBHOOK_PATH";

    /**
     * Receives the Facebook login result forwarded from onActivityResult. The callback in onCreate
     * is registered against it, so it must exist before registerCallback runs and before any login
     * result comes back.
     */
    private CallbackManager callbackManager;

    private Button btnFacebook;
    private Button btnEmail;

    /**
     * Indefinite "connecting" bar built by socialSignin. Each call replaces this reference, and
     * only onPause and the retry branch of socialSignin dismiss it.
     */
    private Snackbar snackbarConnecting;
    /**
     * Set in the Facebook success callback and stopped on its first profile change. fbLogin calls
     * stopTracking on it, so it must be assigned before fbLogin runs.
     */
    private ProfileTracker mProfileTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The SDK is initialized before the callback manager is created and before any
        // LoginManager or AccessToken call below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        Fabric.with(this, new Crashlytics());

        // Below Lollipop a dialog that the user cannot cancel is shown, but the setup below still
        // runs behind it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.device_incompatible_title))
                    .content(getString(R.string.device_incompatible_msg))
                    .dismissListener(null)
                    .cancelable(false)
                    .show();
        }

        btnFacebook = (Button) findViewById(R.id.btn_facebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the public_profile and email read permissions. The result reaches
                // onActivityResult, then callbackManager, then the callback registered below.
                LoginManager.getInstance().
                        logInWithReadPermissions(MainActivity.this, Arrays.asList("public_profile", "email"));
            }
        });

        btnEmail = (Button) findViewById(R.id.btn_email);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email button skips Facebook and goes straight to registration, tagging the
                // origin with the email string.
                Intent intent = new Intent(v.getContext(), RegisterActivity.class);
                intent.putExtra("auth_origin_name", getString(R.string.email));
                TransitionsHelper.performSegue(MainActivity.this, 500, intent);
            }
        });

        // On success the Facebook profile may not be loaded yet. A tracker waits for it while the
        // current profile is also checked directly, and either route ends in fbLogin.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Fires when the SDK loads or changes the current profile. It stops itself
                        // at once, so later profile changes do not start another sign-in.
                        mProfileTracker = new ProfileTracker() {
                            @Override
                            protected void onCurrentProfileChanged(Profile oldProfile, final Profile currentProfile) {
                                Log.v("facebook - profile", currentProfile.getFirstName());
                                mProfileTracker.stopTracking();

                                AccessToken accessToken = AccessToken.getCurrentAccessToken();

                                fbLogin(accessToken, currentProfile, loginResult);
                            }
                        };

                        mProfileTracker.startTracking();

                        Profile profile = Profile.getCurrentProfile();

                        profile = Profile.getCurrentProfile();

                        // If the profile is already available, sign-in starts now without waiting
                        // for the tracker.
                        if (profile != null) {
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();

                            fbLogin(accessToken, profile, loginResult);
                        }

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onCancel() {
                System.out.println();
            }

            @Override
            public void onError(FacebookException exception) {
                // A login failure is sent to Crashlytics, logged, and shown with the SDK message
                // placed under the generic error text.
                Crashlytics.logException(exception);
                Log.e(TAG, "FacebookException", exception);
                SnackbarHelper.createSnackbarError(MainActivity.this, String.format("%s\n%s",
                        getString(R.string.fb_login_error), exception.getMessage()));
            }
        });

        Intent intent = getIntent();
        // A sign-out arrives as an intent whose action equals the sign-out menu string. The action
        // is cleared on the held intent so it no longer carries the sign-out request.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(getString(R.string.menu_sign_out))) {
            intent.setAction(null);
            String auth_origin_name = intent.getStringExtra("auth_origin_name");

            if (!TextUtils.isEmpty(auth_origin_name)) {
                // Only a Facebook origin needs an SDK logout. For email, removing the stored
                // origin below is what stops the automatic resume.
                if (auth_origin_name.equals(getString(R.string.facebook))) {
                    LoginManager.getInstance().logOut();
                }
            }
            // the stored origin would resume the session just signed out of
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("auth_origin_name").commit();
        }

        // Read after the sign-out branch, so a just-removed origin comes back null and no
        // automatic sign-in runs.
        String auth_origin_name = PreferenceManager.getDefaultSharedPreferences(this).getString("auth_origin_name", null);
        String tokenExpiry = PreferenceManager.getDefaultSharedPreferences(this).getString("AUTH_DRIVER_API_TOKEN_EXPIRY_DATE", null);

        if (intent != null) {
            Log.d(TAG, "intent != null");

            Uri data = intent.getData();

            // A URI in the intent is treated as an email confirmation link and takes priority over
            // any stored origin.
            if (data != null) {
                authConfirmEmailToken(data);
            }
            else {
                // The stored origin string chooses the resume path. An empty value, or one
                // matching neither string, leaves the user on this screen to pick a button.
                if (!TextUtils.isEmpty(auth_origin_name)) {
                    if (auth_origin_name.equalsIgnoreCase(getString(R.string.email))) {
                        authEmailTokenCheckExpiration(tokenExpiry);
                    } else if (auth_origin_name.equalsIgnoreCase(getString(R.string.facebook))) {
                        authSocialFacebookAccessTokenExists();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The connecting bar has indefinite length, so it is dismissed here when the activity
        // leaves the foreground.
        if (snackbarConnecting != null) {
            snackbarConnecting.dismiss();
        }
    }

    /**
     * Resumes a Facebook session without user action when a usable token exists, and otherwise
     * falls back to interactive login or waits.
     */
    private void authSocialFacebookAccessTokenExists() {
        Log.d(TAG, "authSocialFacebookAccessTokenExists");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            // An expired token restarts the interactive login, which returns through the
            // registered callback and fbLogin.
            if (accessToken.isExpired()) {
                LoginManager.getInstance().
                        logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            } else {
                // A valid token is refreshed in the background, and the sign-in below uses the
                // current token together with the profile values fbLogin stored earlier. Missing
                // values become empty strings, and first and last name are always sent empty on
                // this path.
                AccessToken.refreshCurrentAccessTokenAsync();

                String auth_origin_user_id = PreferenceManager.getDefaultSharedPreferences(this).getString("auth_origin_user_id", "");
                String email = PreferenceManager.getDefaultSharedPreferences(this).getString("auth_origin_email", "");
                String auth_origin_user_name = PreferenceManager.getDefaultSharedPreferences(this).getString("auth_origin_user_name", "");

                socialSignin(accessToken.getToken(), getString(R.string.facebook), getString(R.string.facebook_app_id),
                        auth_origin_user_id, email, auth_origin_user_name,
                        "", "");
            }
        } else {
            // With no token, login starts only for a user flagged as signed up; otherwise nothing
            // happens until a button is pressed.
            boolean signed_up = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.signed_up), false);

            if (signed_up) {
                LoginManager.getInstance().
                        logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            }
        }
    }

    /**
     * The refresh runs only when the stored expiry is non-empty and parses to a date still in the
     * future. For example, an expiry one hour ahead passes now.before and starts the task. A past
     * date does nothing, and a parse failure is only printed.
     */
    private void authEmailTokenCheckExpiration(String tokenExpiry) {
        Log.d(TAG, "authEmailTokenCheckExpiration");

        String token = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("AUTH_DRIVER_API_TOKEN_EXPIRY_DATE", null);
        if (!TextUtils.isEmpty(token)) {

            try {
                Date tokenExpiryDate = DateTimeHelper.parseSdfServer(tokenExpiry);
                Log.d(TAG, String.format("authEmailTokenCheckExpiration tokenExpiry=%s", tokenExpiryDate));
                Date now = new Date();
                if (now.before(tokenExpiryDate)) {
                    new AsyncTask<Void, Void, AuthNew>() {

                        @Override
                        protected AuthNew doInBackground(Void... params) {
                            AuthNew auth = null;
                            try {
                                // Any exception here, including one from dereferencing a null auth
                                // on the next lines, makes the task return null. onPostExecute
                                // treats that as an expired token.
                                auth = DriverAPI.authSigninRefreshToken(MainActivity.this);
                                Crashlytics.setUserIdentifier(auth.getEntityId().toString());
                                Crashlytics.setUserEmail(auth.getEmail());
                                Crashlytics.setUserName(auth.getName());

                                // These side effects run before the auth state is checked, so they
                                // also happen when onPostExecute later rejects a state other than
                                // confirmed.
                                LocationGoogleApiClientManager.getInstance().requestConnection();

                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                Intent intentService = new Intent(MainActivity.this, PreloadDataIntentService.class);
                                intentService.setAction("com.brivavel.shiftdriver.svc.action.FOO");
                                startService(new Intent(intentService));

                                // Long.MIN_VALUE means no vehicle is stored. Only then is the
                                // server asked, and the first returned vehicle is saved. A failed
                                // fetch is logged and sign-in goes on.
                                Long vehicleInUseId = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                    .getLong("VEHICLE_IN_USE", Long.MIN_VALUE);

                                if (vehicleInUseId == Long.MIN_VALUE) {
                                    try {
                                        Vehicle[] vehiclesInUse = DriverAPI.vehiclesInUse(MainActivity.this);

                                        if (vehiclesInUse != null && vehiclesInUse.length > 0) {
                                            Log.d(TAG, String.format("SAVING TO PREFS VEHICLE_IN_USE=%s", vehicleInUseId));

                                            editor.putLong("VEHICLE_IN_USE", vehiclesInUse[0].getVehicleId());
                                            editor.commit();
                                        }
                                    } catch (Throwable t) {
                                        Log.e(TAG, "COULD NOT FETCH DriverAPI.vehiclesInUse");
                                    }
                                } else {
                                    Log.d(TAG, String.format("VEHICLE_IN_USE=%s", vehicleInUseId));
                                }

                                intentService = new Intent(MainActivity.this, ActiveRideIntentService.class);
                                intentService.setAction("com.brivavel.shiftdriver.svc.action.FOO");
                                startService(intentService);

                                DriverAPI.slackWebHook(MainActivity.this, SLACK_WEBHOOK_URL,
                                    App.slackWebhookStrSignin(auth, "email-authEmailTokenCheckExpiration"));

                            }
                            catch (Throwable t) {
                                Log.e(TAG, "Error authSigninRefreshToken", t);
                                auth = null;
                            }

                            return auth;
                        }

                        @Override
                        protected void onPostExecute(AuthNew auth) {
                            // Only a non-null auth whose state is exactly "confirmed" proceeds.
                            // Finishing this activity removes it from the back stack; any other
                            // result shows the token-expired dialog.
                            if (auth != null && auth.getState().equals("confirmed")) {
                                Log.d(TAG, "authConfirmEmail auth success - segue to MapActivity");

                                Intent intent = new Intent(MainActivity.this, MapActivity.class);
                                intent.putExtra("signin", true);
                                startActivity(intent);
                                MainActivity.this.finish();
                            } else {
                                new MaterialDialog.Builder(MainActivity.this)
                                        .content(getString(R.string.token_expired))
                                        .positiveText(android.R.string.ok)
                                        .show();
                            }
                        }

                    }.execute(null, null);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the "token" query parameter from the link, so a URI ending in ?token=abc sends "abc"
     * to authConfirmEmail. A missing or empty token, or any failure, yields null and the
     * token-expired dialog.
     */
    private void authConfirmEmailToken(final Uri uri) {
        new AsyncTask<Void, Void, AuthNew>() {

            @Override
            protected AuthNew doInBackground(Void... params) {
                AuthNew auth = null;

                uri.getAuthority();
                String token = uri.getQueryParameter("token");

                if (!TextUtils.isEmpty(token)) {
                    try {
                        auth = DriverAPI.authConfirmEmail(MainActivity.this, token);

                        DriverAPI.slackWebHook(MainActivity.this, SLACK_WEBHOOK_URL,
                                App.slackWebhookStrSignin(auth, "email-authConfirmEmailToken"));
                    } catch (Throwable t) {
                        Log.e(TAG, "authConfirmEmail failed", t);
                        auth = null;
                    }
                } else {
                    Log.e(TAG, "authConfirmEmail failed no token fromn query parameter");
                }

                return auth;
            }

            @Override
            protected void onPostExecute(AuthNew auth) {
                // Any non-null result is accepted here with no state check, and this activity is
                // not finished, so it stays in the back stack under MapActivity.
                if (auth != null) {
                    Log.d(TAG, "authConfirmEmail auth success - segue to MapActivity");

                    Intent intent = new Intent(MainActivity.this, MapActivity.class);
                    intent.putExtra("signin", true);
                    startActivity(intent);
                } else {
                    new MaterialDialog.Builder(MainActivity.this)
                            .content(getString(R.string.token_expired))
                            .positiveText(android.R.string.ok)
                            .show();
                }
            }

        }.execute(null, null);
    }

    /**
     * Shows a connecting bar, then signs in to the backend with the provider token on a pool
     * thread. The outcome becomes one of three strings: LOGINSUCCESS, SIGNUP, or an error text.
     * onPostExecute routes on that string, and the name fields are used only when sending the user
     * to registration.
     */
    void socialSignin(final String accessToken, final String provider, final String auth_origin_app_id,
                      final String auth_origin_user_id, final String email, final String auth_origin_user_name,
                      final String first_name, final String last_name) {

        snackbarConnecting = Snackbar.make(findViewById(R.id.coordLayout),
                getString(R.string.connecting), Snackbar.LENGTH_INDEFINITE);

        View snackbarConnectingView = snackbarConnecting.getView();
        snackbarConnectingView.setBackgroundColor(Color.WHITE);
        // The snackbar's own text view from the support library is centered and recolored blue on
        // the white background.
        TextView textViewConnecting = (TextView) snackbarConnectingView.findViewById(android.support.design.R.id.snackbar_text);
        textViewConnecting.setGravity(Gravity.CENTER);
        textViewConnecting.setTextColor(MainActivity.this.getResources().
                getColor(android.R.color.holo_blue_dark));

        snackbarConnecting.show();

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String strResponse;

                try {
                    // The user identity is set for crash reports before the network call, so
                    // failures below are attributed to this user.
                    Crashlytics.setUserIdentifier(auth_origin_user_id);
                    Crashlytics.setUserEmail(email);
                    Crashlytics.setUserName(auth_origin_user_name);

                    AuthNew auth = DriverAPI.authSigninSocial(MainActivity.this, email, accessToken,
                        provider, auth_origin_app_id, auth_origin_user_id, "");
                    // A null auth counts as a plain error and not as a sign-up, so it goes to the
                    // retry or registration choice in onPostExecute.
                    if (auth == null) {
                        strResponse = "ERROR: could not login to Driver API";
                    } else {
                        LocationGoogleApiClientManager.getInstance().requestConnection();

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        Intent intentService = new Intent(MainActivity.this, PreloadDataIntentService.class);
                        intentService.setAction("com.brivavel.shiftdriver.svc.action.FOO");
                        startService(new Intent(intentService));

                        Long vehicleInUseId = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                            .getLong("VEHICLE_IN_USE", Long.MIN_VALUE);

                        if (vehicleInUseId == Long.MIN_VALUE) {
                            try {
                                Vehicle[] vehiclesInUse = DriverAPI.vehiclesInUse(MainActivity.this);

                                if (vehiclesInUse != null && vehiclesInUse.length > 0) {
                                    Log.d(TAG, String.format("SAVING TO PREFS VEHICLE_IN_USE=%s", vehicleInUseId));

                                    editor.putLong("VEHICLE_IN_USE", vehiclesInUse[0].getVehicleId());
                                    editor.commit();
                                }
                            } catch (Throwable t) {
                                Log.e(TAG, "COULD NOT FETCH DriverAPI.vehiclesInUse");
                            }
                        } else {
                            Log.d(TAG, String.format("VEHICLE_IN_USE=%s", vehicleInUseId));
                        }

                        // these accounts don't start the active ride service
                        if (!email.equalsIgnoreCase("driver.one@example.com")
                                && !email.equalsIgnoreCase("driver.two@example.com")) {
                            // The address comparisons above ignore case, so the two listed
                            // accounts skip this service in any letter case.
                            intentService = new Intent(MainActivity.this, ActiveRideIntentService.class);
                            intentService.setAction("com.brivavel.shiftdriver.svc.action.FOO");
                            startService(intentService);
                        }

                        DriverAPI.slackWebHook(MainActivity.this, SLACK_WEBHOOK_URL,
                                App.slackWebhookStrSignin(auth, provider));

                        strResponse = "LOGINSUCCESS";
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "ERROR: could not social signin to Driver API", t);
                    boolean signed_up = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean(getString(R.string.signed_up), false);

                    // The backend signals an unknown account by throwing SignupException, which
                    // leads to registration. Every other failure is reported to Crashlytics and
                    // becomes the error text.
                    if (t instanceof SignupException) {
                        strResponse = "SIGNUP";
                    }
                    else {
                        Crashlytics.logException(new IllegalStateException("ERROR: could not sogial signin to Driver API", t));
                        strResponse = "ERROR: could not sogial signin to Driver API";
                    }
                }

                return strResponse;
            }

            @Override
            protected void onPostExecute(String strResponse) {
                // The prefixes match the fixed strings set in doInBackground; the error text
                // starts with neither, so it falls to the last branch.
                if (strResponse.startsWith("LOGINSUCCESS")) {
                    Intent intent = new Intent(MainActivity.this, MapActivity.class);
                    intent.putExtra("signin", true);
                    startActivity(intent);
                    MainActivity.this.finish();
                }
                else if (strResponse.startsWith("SIGNUP")) {
                    // The provider token and profile fields are forwarded so registration can
                    // prefill them and reuse the token.
                    Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                    intent.putExtra("auth_origin_name", provider);
                    intent.putExtra("auth_origin_email", email);
                    intent.putExtra("access_token", accessToken);
                    intent.putExtra("first_name", first_name);
                    intent.putExtra("last_name", last_name);
                    intent.putExtra("full_name", auth_origin_user_name);
                    intent.putExtra("auth_origin_user_id", auth_origin_user_id);
                    TransitionsHelper.performSegue(MainActivity.this, 500, intent);
                }
                else {
                    // For errors, a user already flagged as signed up gets a retry notice. A user
                    // not signed up is sent to registration with the same extras as the SIGNUP
                    // case.
                    boolean signed_up = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean(getString(R.string.signed_up), false);
                    if (signed_up) {
                        // The indefinite connecting bar is dismissed only in this branch; the
                        // other branches leave the screen, and onPause then clears it.
                        if (snackbarConnecting != null) {
                            snackbarConnecting.dismiss();
                        }

                        Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout),
                                Html.fromHtml(String.format("<b>%s</b>", MainActivity.this.getString(R.string.please_try_again))),
                                Snackbar.LENGTH_LONG);

                        View view = snackbar.getView();
                        view.setBackgroundColor(Color.WHITE);
                        TextView textView = (TextView) view.findViewById(android.support.design.R.id.snackbar_text);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextColor(MainActivity.this.getResources().getColor(android.R.color.holo_red_light));
                        snackbar.show();
                    }
                    else {
                        Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                        intent.putExtra("auth_origin_name", provider);
                        intent.putExtra("auth_origin_email", email);
                        intent.putExtra("access_token", accessToken);
                        intent.putExtra("first_name", first_name);
                        intent.putExtra("last_name", last_name);
                        intent.putExtra("full_name", auth_origin_user_name);
                        intent.putExtra("auth_origin_user_id", auth_origin_user_id);
                        TransitionsHelper.performSegue(MainActivity.this, 500, intent);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both the tracker route and the direct profile route can call this, and synchronized keeps
     * their calls from overlapping. The profile argument is not read; the user data comes from the
     * graph request.
     */
    private synchronized void fbLogin(final AccessToken accessToken, Profile profile,
                                      final LoginResult loginResult) {
        mProfileTracker.stopTracking();
        // The graph request uses the login result's token, while the token stored and sent to the
        // backend comes from the accessToken argument.
        final GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),

                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(final JSONObject object, GraphResponse response) {
                        // A null object means the request failed. The response error is shown, and
                        // nothing is stored or signed in.
                        if (object == null) {
                            SnackbarHelper.createSnackbarError(MainActivity.this, String.format("%s\n%s",
                                    getString(R.string.fb_login_error), response.getError()));
                            return;
                        }
                        try {
                            final String id = object.getString("id");
                            final String email = object.getString("email");
                            final String first_name = object.getString("first_name");
                            final String last_name = object.getString("last_name");
                            final String full_name = object.getString("name");

                            SharedPreferences sharedPreferences = PreferenceManager.
                                    getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Saved before sign-in so the silent Facebook path can reuse these
                            // values, and so onCreate picks the Facebook origin on the next
                            // launch.
                            editor.putString("auth_origin_user_id", id);
                            editor.putString("auth_origin_user_name", full_name);
                            editor.putString("auth_origin_email", email);
                            editor.putString("access_token", accessToken.getToken());
                            editor.putString("auth_origin_name", getString(R.string.facebook));
                            editor.commit();

                            socialSignin(accessToken.getToken(), getString(R.string.facebook), getString(R.string.facebook_app_id),
                                    id, email, full_name, first_name, last_name);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            SnackbarHelper.createSnackbarError(MainActivity.this, String.format("%s\n%s",
                                    getString(R.string.fb_login_error), e.getMessage()));
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // The me request returns only the fields listed here. getString in onCompleted throws
        // JSONException for any absent field, for example when email was not granted. The catch
        // then shows the login error without calling socialSignin, and nothing is stored.
        parameters.putString("fields", "id,name,first_name,last_name,email");
        request.setParameters(parameters);

        // fbLogin can be reached from a background thread, so executeAsync is issued on the UI
        // thread. socialSignin, called from the callback, builds views.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                request.executeAsync();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Facebook login request code is forwarded to the callback manager; other
        // activity results are ignored here.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still lets the options menu be displayed.
        return true;
    }

}
