/*
 * Robolectric tests that drive MainActivity, RegisterActivity and PinConfirmActivity against
 * StubServer. Each test starts with the stub server running, a fresh process state from
 * JobTestSupport and a simulated location fix. Outcomes are read from the default
 * SharedPreferences, the application's queue of started activities and dialogs or snackbars. The
 * package-visible static helpers (deviceHasALocationFix, mapOpened, signUpFormShown,
 * pickAddressAndSignUp, driverId) are reused by FacebookSignInTest.
 */
package com.brivavel.shiftdriver;

import static com.brivavel.shiftdriver.JobTestSupport.app;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.nextActivity;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.auth.json.Driver;
import com.brivavel.shiftdriver.model.authnew.json.Entity;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.shiftdriver.ui.PinConfirmActivity;
import com.brivavel.stubserver.StubServer;
import com.brivavel.util.loc.LocationGoogleApiClientManager;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** E-mail sign-in and sign-up with a PIN, an expired session at launch, confirm by link. */
@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {

    @Before
    public void setUp() throws Exception {
        // The stub server is started if it is not already running, and the process state is reset
        // before the location fix is simulated.
        StubServer.ensureStarted();
        JobTestSupport.newProcess();
        deviceHasALocationFix();
    }

    /** The device has a location fix, as RegisterActivity's button needs. */
    static void deviceHasALocationFix() {
        // Both providers are enabled before the fix is simulated on the network provider, and the
        // fix carries the current time.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(46.1387);
        fix.setLongitude(1.2075);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    @After
    public void tearDown() {
        // Services started during the test are stopped so they do not run on into the next test.
        JobTestSupport.stopServices();
    }

    /** A signed-out driver whose account exists on the server. */
    private static void signedOutDriver(String email) throws Exception {
        // signedInDriver creates the account on the server and stores a session. Clearing every
        // default preference afterwards drops the session, and every other stored key along with
        // it.
        signedInDriver(email);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
    }

    /** MainActivity's e-mail button, then the address typed and the button on RegisterActivity. */
    private static RegisterActivity signIn(String email) {
        // setup() takes the activity through create, start and resume, so its views are ready to
        // be clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_email).performClick();
        // Waits up to 5000 ms for the e-mail button to start RegisterActivity.
        RegisterActivity register = nextActivity(RegisterActivity.class, 5000);
        ((EditText) register.findViewById(R.id.edit_email)).setText(email);
        register.findViewById(R.id.btn_start_using_shift).performClick();
        return register;
    }

    /** Types the PIN into the six boxes and presses confirm. */
    private static void enterPin(PinConfirmActivity pinScreen, String pin) {
        int[] boxes = {R.id.edit_pin1, R.id.edit_pin2, R.id.edit_pin3, R.id.edit_pin4, R.id.edit_pin5, R.id.edit_pin6};
        // The PIN must have at least six characters, or substring throws. Each box gets exactly
        // one character.
        for (int i = 0; i < 6; i++) {
            EditText box = (EditText) pinScreen.findViewById(boxes[i]);
            // a tap focuses the box; Robolectric's Activity.getCurrentFocus is told so
            box.requestFocus();
            shadowOf(pinScreen).setCurrentFocus(box);
            box.setText(pin.substring(i, i + 1));

        }
        pinScreen.findViewById(R.id.btn_pin_confirm).performClick();
    }

    /** Lets the clock run (snackbars time out) until the app opens the map. */
    static Intent mapOpened(long millis) {
        // A one-element array holds the result because the anonymous Callable can only capture
        // effectively final locals.
        final Intent[] found = new Intent[1];
        idleUntil("the map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the main looper by 500 ms of virtual time, so snackbars and
                // delayed posts can expire.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Intent intent;
                // Drains the started-activity queue. Intents for other activities are taken off
                // the queue and discarded, and the loop stops once MapActivity is found, leaving
                // any later intents queued.
                while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MapActivity.class.getName())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        }, millis);
        return found[0];
    }

    /** Lets the form's animation run until the sign-up fields and button show. */
    static void signUpFormShown(final RegisterActivity register) {
        idleUntil("sign-up form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                // isShown is true only when the view and all of its ancestors are visible, so this
                // waits for the form's animation to finish.
                return register.findViewById(R.id.edit_first_name).isShown() && register.findViewById(R.id.btn_start_using_shift).isShown();
            }
        }, 10000);
    }

    /** Types into the address field, picks the first suggestion and, a moment later, presses sign up. */
    static void pickAddressAndSignUp(RegisterActivity register, String typed) {
        final AutoCompleteTextView address = (AutoCompleteTextView) register.findViewById(R.id.autocomplete_places_address);
        address.setText(typed);
        idleUntil("address suggestions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the adapter holds at least one suggestion. The typed text alone
                // triggers the lookup.
                return address.getAdapter().getCount() > 0;
            }
        }, 10000);
        // Parent and view are passed as null, so this relies on the listener going only by the
        // position, 0.
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The field is then given the first suggestion's text, as a real tap on it would show.
        address.setText(address.getAdapter().getItem(0).toString());
        // the place's city and country are looked up meanwhile and go out with the sign-up
        JobTestSupport.idleFor(2000);
        register.findViewById(R.id.btn_start_using_shift).performClick();
    }

    static long driverId() {
        // 0 is the default when no session is stored, so tests read 0 as signed out and any
        // positive id as signed in.
        return PreferenceManager.getDefaultSharedPreferences(app()).getLong("auth_record_driver_id", 0L);
    }

    @Test
    public void signInByEmailMailsAPinThatOpensTheMap() throws Exception {
        signedOutDriver("signin.pin@example.com");
        signIn("signin.pin@example.com");

        PinConfirmActivity pinScreen = nextActivity(PinConfirmActivity.class, 10000);
        // the e-mail alone opens no session
        assertEquals(0L, driverId());
        // lastPin returns the PIN the stub server generated for that address.
        enterPin(pinScreen, StubServer.lastPin("signin.pin@example.com"));

        mapOpened(10000);
        assertTrue(driverId() > 0);
        // The stored origin e-mail confirms the session came from the e-mail route.
        assertEquals("signin.pin@example.com", PreferenceManager.getDefaultSharedPreferences(app()).getString("auth_origin_email", null));
    }

    @Test
    public void unknownAddressSignsUpWithAnAutocompletedAddressThenThePinOpensTheMap() throws Exception {
        // No account is created first, so the server does not know this address.
        RegisterActivity register = signIn("signup.places@example.com");
        // the server knows no such account: the form grows the sign-up fields
        signUpFormShown(register);
        // the location settings dialog comes and goes: the form stays a sign-up
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(register);
        // The pause and resume calls reproduce the lifecycle of a settings dialog without showing
        // one.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(register);
        ((TextView) register.findViewById(R.id.edit_first_name)).setText("Ana");
        ((TextView) register.findViewById(R.id.edit_last_name)).setText("Silva");
        ((TextView) register.findViewById(R.id.edit_mobile_phone)).setText("+33555010203");
        pickAddressAndSignUp(register, "Ranc");

        PinConfirmActivity pinScreen = nextActivity(PinConfirmActivity.class, 10000);
        enterPin(pinScreen, StubServer.lastPin("signup.places@example.com"));
        mapOpened(10000);
        // The driver is read back from the server by the id stored locally, so the check covers
        // what the sign-up actually sent.
        Driver driver = DriverAPI.getDriver(app(), driverId());
        assertEquals("Ana Silva", driver.getName());
        // The stored address combines the chosen suggestion with the city and country looked up
        // for it.
        assertEquals("Rancon, France", driver.getAddress());
    }

    @Test
    public void anInvalidAddressShowsItsMessageAndSendsNothing() {
        // The address has no "@", so validation rejects it before anything is sent.
        RegisterActivity register = signIn("driver.example.com");
        assertEquals("Please enter a valid email address",
                ((TextInputLayout) register.findViewById(R.id.txt_input_email)).getError().toString());
        // Half a second of idle gives any stray request time to start an activity; none may.
        JobTestSupport.idleFor(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aRejectedPinAsksToTryAgainAndOpensNoSession() throws Exception {
        signedOutDriver("signin.wrongpin@example.com");
        signIn("signin.wrongpin@example.com");
        final PinConfirmActivity pinScreen = nextActivity(PinConfirmActivity.class, 10000);
        StringBuilder wrong = new StringBuilder();
        // Each digit is shifted by one modulo 10, so every position differs from the real PIN; for
        // example, 483920 becomes 594031, with 9 wrapping to 0. This assumes the PIN contains
        // digits only.
        for (char digit : StubServer.lastPin("signin.wrongpin@example.com").toCharArray()) {
            wrong.append((char) ('0' + (digit - '0' + 1) % 10));
        }
        enterPin(pinScreen, wrong.toString());
        idleUntil("the retry message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView message = (TextView) pinScreen.findViewById(R.id.snackbar_text);
                // snackbar_text is the design library's id for a Snackbar's message view, and it
                // exists only while a snackbar is shown.
                return message != null && message.getText().toString().equals(app().getString(R.string.please_try_again));
            }
        }, 10000);
        // The driver id must stay at 0 after the rejected PIN.
        assertEquals(0L, driverId());
    }

    @Test
    public void aStoredSessionTheServerRejectsShowsTheExpiredTokenDialog() throws Exception {
        signedInDriver("resume.stale@example.com");
        // The account is valid, but the stored client token is replaced with one the server
        // rejects.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.driver_api_client_token), "stale-token").commit();
        Robolectric.buildActivity(MainActivity.class).setup();

        idleUntil("the expired-token dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog())
                        .getContentView().getText().toString().equals(app().getString(R.string.token_expired));
            }
        }, 10000);
        // The dialog appears in place of any navigation, so no activity may have been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theSignOutActionResumesNoStoredSession() throws Exception {
        signedInDriver("signout.stored@example.com");
        // MainActivity is launched with the sign-out menu string as its intent action.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).setAction(app().getString(R.string.menu_sign_out))).setup();

        // The origin is already cleared once setup has returned.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("auth_origin_name", null));
        JobTestSupport.idleFor(2000);
        // Even after two seconds of idle, the cleared session leads to no screen being opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theConfirmationLinkOpensTheMap() throws Exception {
        Entity entity = new Entity();
        entity.setName("Link Driver");
        entity.setEmail("confirm.link@example.com");
        // Signing up through the API directly makes the stub server issue a confirmation token for
        // that address.
        DriverAPI.authSignupEmail(app(), "confirm.link@example.com", "Link", "Driver", app().getString(R.string.auth_domain), entity);
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://driver.shift.test/confirm?token=" + StubServer.lastConfirmToken("confirm.link@example.com")));
        // Checks that the manifest routes the confirmation link to MainActivity before launching
        // it.
        assertEquals(MainActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(MainActivity.class, link).setup();

        // The map intent must carry signin=true, and a driver id must now be stored.
        assertTrue(mapOpened(10000).getBooleanExtra("signin", false));
        assertTrue(driverId() > 0);
    }

    @Test
    public void theLocationRequestAskedForWhileConnectingKeepsTheConnectingClient() throws Exception {
        JobTestSupport.newProcess();
        // The connection is requested but not completed, so the manager's client is still
        // connecting.
        LocationGoogleApiClientManager.getInstance().requestConnection();
        GoogleApiClient connecting = LocationGoogleApiClientManager.getInstance().getGoogleClient();
        // as RegisterActivity asks for it on resume, before the client has connected
        assertNull(LocationGoogleApiClientManager.getInstance().getLocRequest());
        // Asking for the location request must not replace the client that is still connecting.
        assertSame(connecting, LocationGoogleApiClientManager.getInstance().getGoogleClient());
    }
}
