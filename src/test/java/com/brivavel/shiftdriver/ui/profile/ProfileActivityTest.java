/*
 * Tests the profile screen in two cases. An edit that changes the name, photo and address must
 * reach the stub server and be mirrored in the stored driver preferences, and a profile whose load
 * failed must not offer editing. The edit test opens the profile from the map's menu with the
 * intent and options the map used, and plays the enter transition by hand. It then fills the form
 * and keeps pressing confirm, draining the serial AsyncTask queue before each press, until the
 * stored name changes.
 */
package com.brivavel.shiftdriver.ui.profile;

import static com.brivavel.shiftdriver.JobTestSupport.app;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.pump;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.transition.TransitionManager;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.stubserver.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @After
    public void tearDown() {
        JobTestSupport.stopServices();
    }

    @Test
    public void anEditedProfileReachesTheServerAndTheStoredDriverFollows() throws Exception {
        JobTestSupport.newProcess();
        signedInDriver("profile.driver@example.com");
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // near Lisbon: the address suggestions are biased to the device's position
        JobTestSupport.deviceAt(38.72, -9.14);
        shadowOf(map).clickMenuItem(R.id.action_profile);
        // The map starts the profile for a result, and its intent and options are reused so the
        // profile is built as the map launched it.
        IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started.intent, started.options).setup().get();
        // Robolectric runs no window transitions: the enter transition plays as the framework would
        TransitionManager.beginDelayedTransition((ViewGroup) profile.getWindow().getDecorView(), profile.getWindow().getEnterTransition());
        EditText email = (EditText) profile.findViewById(R.id.edittext_email);
        idleUntil("profile", () -> email.getText().toString().equals("profile.driver@example.com"), 5000);
        // Editing is offered only once the profile has loaded; the second test checks the failed
        // case.
        idleUntil("edit offered", () -> editAction(profile).isVisible(), 5000);

        shadowOf(profile).clickMenuItem(R.id.action_edit);
        ((EditText) profile.findViewById(R.id.edittext_name)).setText("Rita Lisboa");
        // a photo picked in the gallery
        profile.findViewById(R.id.fab_camera).performClick();
        JobTestSupport.pickGalleryPhoto(profile);
        // the address picked among the suggestions of the Places stand-in
        AutoCompleteTextView address = (AutoCompleteTextView) profile.findViewById(R.id.autocomplete_places_address);
        // The address field gets its suggestion adapter later, so the text is typed only after the
        // adapter exists.
        idleUntil("address adapter", () -> address.getAdapter() != null, 5000);
        address.setText("Lisbon Air");
        idleUntil("address suggestions", () -> address.getAdapter().getCount() > 0, 5000);
        // a tap on the first suggestion: its text goes in the field and the field's listener hears of it
        address.setText(address.getAdapter().getItem(0).toString());
        // setText alone does not fire the item listener, so it is called by hand for position 0.
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);

        // confirm, again after "please try again" while the address is being resolved
        long[] next = {0};
        idleUntil("profile saved", () -> {
            if (System.currentTimeMillis() > next[0]) {
                drainSerialTasks();
                shadowOf(profile).clickMenuItem(R.id.action_confirm);
                next[0] = System.currentTimeMillis() + 2000;
            }
            // The save counts as done when the new name shows up in the stored driver preferences.
            return "Rita Lisboa".equals(PreferenceManager.getDefaultSharedPreferences(app()).getString("auth_record_driver_name", null));
        }, 15000);
        JsonObject driver = new JsonParser().parse(StubServer.admin("drivers", "email", "profile.driver@example.com"))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Rita Lisboa", driver.get("name").getAsString());
        // The picked suggestion is saved as a resolved address and country, not as the typed text.
        assertEquals("Lisbon, Portugal", driver.get("address").getAsString());
        assertEquals("Portugal", driver.get("country").getAsString());
        // The photo's URL, as the server stored it, is also kept locally.
        assertEquals(driver.get("logo_url").getAsString(),
                PreferenceManager.getDefaultSharedPreferences(app()).getString("auth_record_logo_url", null));
    }

    @Test
    public void aProfileThatDidNotLoadOffersNoEditing() throws Exception {
        JobTestSupport.newProcess();
        signedInDriver("profile.expired@example.com");
        // the session ended on the server: the driver's fetch fails
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove(app().getString(R.string.driver_api_client_token)).commit();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The wait ends when the progress bar is hidden, and pump then lets the failure's handling
        // finish before the menu is checked.
        idleUntil("fetch failed", () -> !App.INSTANCE.isProgressBarVisible(), 5000);
        pump();
        assertFalse(editAction(profile).isVisible());
    }

    private static MenuItem editAction(ProfileActivity profile) {
        return ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_edit);
    }

    /** Lets the AsyncTasks queued on the serial executor finish and deliver their results. */
    private static void drainSerialTasks() throws Exception {
        // The no-op task queues behind everything already on the serial executor. That executor
        // runs tasks one at a time in order, so get returns only after all of them have run, and
        // pump then delivers their results on the main thread.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get();
        pump();
    }
}
