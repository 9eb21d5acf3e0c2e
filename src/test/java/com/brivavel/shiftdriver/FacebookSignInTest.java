/*
 * Robolectric tests of the Facebook paths through MainActivity, RegisterActivity and MapActivity,
 * with ShadowGraphConnection as a shadow and the com.facebook package instrumented.
 * facebookAccount registers an account with StubServer and builds a matching AccessToken.
 * facebookLogsIn clicks the Facebook button, takes the login request MainActivity started and
 * delivers a hand-built success result to it. Sessions are checked through the default
 * SharedPreferences, AccessToken's current token and EmailSignInTest's mapOpened and driverId.
 * Unlike EmailSignInTest, setUp does not reset the process state.
 */
package com.brivavel.shiftdriver;

import static com.brivavel.shiftdriver.EmailSignInTest.driverId;
import static com.brivavel.shiftdriver.EmailSignInTest.mapOpened;
import static com.brivavel.shiftdriver.JobTestSupport.app;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.nextActivity;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.transition.TransitionManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.stubserver.StubServer;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

/** Sign in and sign up with Facebook, resume a Facebook session, sign out of it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGraphConnection.class, instrumentedPackages = "com.facebook")
public class FacebookSignInTest {

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        EmailSignInTest.deviceHasALocationFix();
    }

    @After
    public void tearDown() {
        JobTestSupport.stopServices();
    }

    /** A live token of a Facebook account that Graph answers for. */
    private static AccessToken facebookAccount(String token, String userId, String first, String last, String email) {
        // The token is valid for one hour from now (3600000 ms), and its last refresh is set to
        // the current time.
        StubServer.registerFacebookAccount(token, userId, first, last, email);
        return new AccessToken(token, app().getString(R.string.facebook_app_id), userId,
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600000L), new Date());
    }

    /**
     * Stands in for Facebook's login screen (a sign-in service): takes the login request the app
     * started and hands back what FacebookActivity returns when the person logs in, the result
     * parcel carrying the token and the request.
     */
    private static void facebookLogsIn(MainActivity main, AccessToken token) {
        // The click makes MainActivity start FacebookActivity for a result, and loginRequest
        // collects that intent.
        main.findViewById(R.id.btn_facebook).performClick();
        Intent login = loginRequest(main);
        // The original request is echoed back inside the result, as the SDK expects to match them.
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Parcel result = Parcel.obtain();
        // readParcelable reads the class name first, then the fields in the order the SDK's Result
        // reads them, so these writes must follow that order exactly.
        result.writeString("com.facebook.login.LoginClient$Result");
        result.writeString("SUCCESS");
        result.writeParcelable(token, 0);
        result.writeString(null);
        result.writeString(null);
        result.writeParcelable(request, 0);
        result.writeInt(-1);
        // The parcel is rewound so it is read from the start.
        result.setDataPosition(0);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                result.<Parcelable>readParcelable(FacebookActivity.class.getClassLoader()));
        // Delivers RESULT_OK to MainActivity against the exact intent it started, as if the login
        // screen had returned.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, data);
    }

    /** The Facebook login screen MainActivity asked for. */
    private static Intent loginRequest(final MainActivity main) {
        final ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
        idleUntil("the Facebook login request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivityForResult removes the intent from the queue, so the intent
                // is collected only once.
                login[0] = shadowOf(main).getNextStartedActivityForResult();
                return login[0] != null;
            }
        }, 5000);
        assertEquals(FacebookActivity.class.getName(), login[0].intent.getComponent().getClassName());
        return login[0].intent;
    }

    @Test
    public void theFacebookButtonSignsAKnownDriverIn() throws Exception {
        signedInDriver("fb.known@example.com");
        // Clearing preferences leaves the account known to the server but signed out on the
        // device.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        AccessToken token = facebookAccount("fb-token-known", "7001", "Rui", "Costa", "fb.known@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        facebookLogsIn(main, token);

        assertTrue(mapOpened(15000).getBooleanExtra("signin", false));
        assertTrue(driverId() > 0);
        assertEquals(app().getString(R.string.facebook),
                PreferenceManager.getDefaultSharedPreferences(app()).getString("auth_origin_name", null));
        // MainActivity finishes itself once the map is open.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aFailedProfileRequestShowsTheLoginError() {
        // a token Graph knows no account for: the me request fails
        AccessToken token = new AccessToken("fb-token-unknown", app().getString(R.string.facebook_app_id), "7006",
                Arrays.asList("public_profile", "email"), null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3600000L), new Date());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the profile the SDK keeps from an earlier session
        Profile.setCurrentProfile(new Profile("7006", "Rui", null, "Costa", "Rui Costa", null));
        facebookLogsIn(main, token);

        idleUntil("the login error", () -> {
            TextView message = (TextView) main.findViewById(R.id.snackbar_text);
            // startsWith is used because the snackbar may append more text after the login error
            // string.
            return message != null && message.getText().toString().startsWith(app().getString(R.string.fb_login_error));
        }, 15000);
        // No origin may be stored after the failure.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("auth_origin_name", null));
    }

    @Test
    public void anUnknownFacebookAccountSignsUpOnThePrefilledForm() throws Exception {
        AccessToken token = facebookAccount("fb-token-new", "7002", "Ines", "Sousa", "fb.new@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        facebookLogsIn(main, token);

        RegisterActivity register = nextActivity(RegisterActivity.class, 15000);
        // MainActivity opens the form with a scene transition, and the form fills itself when the
        // window's enter transition ends; Robolectric runs none, so the test runs it as the window would
        ViewGroup content = (ViewGroup) register.findViewById(android.R.id.content);
        // Starts the window's enter transition on the content view; requestLayout schedules the
        // layout pass that lets it run while signUpFormShown idles the looper.
        TransitionManager.beginDelayedTransition(content, register.getWindow().getEnterTransition());
        content.requestLayout();
        EmailSignInTest.signUpFormShown(register);
        EditText email = (EditText) register.findViewById(R.id.edit_email);
        assertEquals("fb.new@example.com", email.getText().toString());
        // The e-mail comes from Facebook and the field is locked against editing.
        assertFalse(email.isEnabled());
        assertEquals("Ines", ((TextView) register.findViewById(R.id.edit_first_name)).getText().toString());
        ((TextView) register.findViewById(R.id.edit_mobile_phone)).setText("+351555010203");
        EmailSignInTest.pickAddressAndSignUp(register, "Porto");

        mapOpened(15000);
        assertTrue(driverId() > 0);
        // The Facebook token is stored under access_token when the sign-up completes.
        assertEquals("fb-token-new", PreferenceManager.getDefaultSharedPreferences(app()).getString("access_token", null));
    }

    @Test
    public void aLiveFacebookTokenResumesAtLaunch() throws Exception {
        signedInDriver("fb.resume@example.com");
        // The e-mail session's client token is kept so it can be compared with the one the
        // Facebook resume produces.
        String emailSession = PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.driver_api_client_token), null);
        AccessToken token = facebookAccount("fb-token-resume", "7003", "Joao", "Pinto", "fb.resume@example.com");
        // These origin keys make the stored state read as a Facebook session for that user.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("auth_origin_name", app().getString(R.string.facebook))
                .putString("auth_origin_user_id", "7003")
                .putString("auth_origin_email", "fb.resume@example.com")
                .putString("auth_origin_user_name", "Joao Pinto").commit();
        // the token the last session left with the SDK
        FacebookSdk.sdkInitialize(app());
        AccessToken.setCurrentAccessToken(token);
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(mapOpened(15000).getBooleanExtra("signin", false));
        // a new driver API session, opened with the Facebook token
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.driver_api_client_token), null));
        // The client token must differ from the e-mail session's, which shows a new session was
        // opened.
        assertFalse(emailSession.equals(PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.driver_api_client_token), null)));
    }

    @Test
    public void anExpiredFacebookTokenAtLaunchOpensTheLoginAgain() {
        FacebookSdk.sdkInitialize(app());
        // The token expired a minute ago, and its last refresh is set to epoch 0.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-expired", app().getString(R.string.facebook_app_id), "7005",
                Arrays.asList("email"), null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() - 60000L), new Date(0L)));
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("auth_origin_name", app().getString(R.string.facebook)).commit();

        // loginRequest's own assertion that FacebookActivity was started is the only check in this
        // test.
        loginRequest(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void signingOutFromTheMapLogsOutOfFacebook() throws Exception {
        signedInDriver("fb.signout@example.com");
        AccessToken token = facebookAccount("fb-token-signout", "7004", "Ana", "Reis", "fb.signout@example.com");
        FacebookSdk.sdkInitialize(app());
        AccessToken.setCurrentAccessToken(token);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("auth_origin_name", app().getString(R.string.facebook)).commit();
        // The map opens with both a stored driver session and a current Facebook token.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();

        // Choosing sign out must lead back to MainActivity and clear both the SDK token and the
        // stored origin.
        shadowOf(map).clickMenuItem(R.id.action_sign_out);
        nextActivity(MainActivity.class, 10000);
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("auth_origin_name", null));
    }
}
