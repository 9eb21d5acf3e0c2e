/*
 * Drives the booking details screen end to end against the stub server. Each test signs a driver
 * in, offers a ride, opens the bookings list through the map's menu and taps the first offer to
 * reach the details. The accept test follows the confirmation to the server, hands the details'
 * result back to the list by hand and waits for the offers tab to empty. The refusal test changes
 * the availability and vehicle preferences between taps and reads snackbar texts off the window.
 * List lookups come from BookingsActivityTest's helpers, and each wait goes through idleUntil with
 * a timeout.
 */
package com.brivavel.shiftdriver.ui.booking;

import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.nextActivity;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivavel.shiftdriver.Constants;
import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.R;
import com.brivavel.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BookingDetailsActivityTest {

    /**
     * JUnit runs this after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        JobTestSupport.stopServices();
    }

    /** Bookings from the map's menu, then the first offer's row. */
    private static BookingDetailsActivity openFirstOffer(BookingsActivity bookings) {
        // Needs the offers tab already laid out with a row at position 0; otherwise
        // findViewHolderForAdapterPosition gives null and the click throws.
        BookingsActivityTest.list(bookings, 0).findViewHolderForAdapterPosition(0).itemView.performClick();
        return nextActivity(BookingDetailsActivity.class, 5000);
    }

    /** Texts of the snackbars shown on the screen. */
    private static String snackbar(View v) {
        // Depth-first walk of the view tree. A snackbar text view returns its own text, a group
        // returns its children's texts joined, and any other view returns an empty string, so the
        // result is empty only when no snackbar text is showing.
        if (v.getId() == android.support.design.R.id.snackbar_text) {
            return ((TextView) v).getText().toString();
        }
        String found = "";
        // The instanceof check sits in the loop condition, so for a view that is not a group the
        // loop never runs.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found += snackbar(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    @Test
    public void acceptOfAnOfferConfirmsItOnTheServerAndTheListReloads() throws Exception {
        long driver = signedInDriver("bookings.accept@example.com");
        final long ride = StubServer.offerRide(driver, "scheduled", "place-porto", "place-porto-airport");
        BookingsActivity bookings = BookingsActivityTest.openBookings();
        final BookingDetailsActivity details = openFirstOffer(bookings);
        final Button button = (Button) details.findViewById(R.id.btn_start);
        // The same button first offers Accept and, once the ride is confirmed, is relabelled
        // Start.
        assertEquals("Accept", button.getText().toString());

        button.performClick();
        // Waits for both the server's status and the relabelled button, since the server call and
        // the screen's update finish at different times.
        idleUntil("accepted", () -> StubServer.rideStatus(ride).equals("confirmed") && button.getText().toString().equals("Start"), 10000);

        // Up finishes the details with RESULT_OK. Robolectric does not pass that result to the
        // list by itself, so it is fed back by hand with the intent the list started the details
        // with.
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        shadowOf(bookings).receiveResult(shadowOf(bookings).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(details).getResultIntent());
        final RecyclerView offers = BookingsActivityTest.list(bookings, 0);
        // The only offer is now confirmed, so the reloaded offers tab has no rows.
        idleUntil("reloaded", () -> offers.getAdapter().getItemCount() == 0, 10000);
    }

    @Test
    public void acceptOfAnOnDemandOfferIsRefusedUntilTheDriverIsAvailableWithAVehicleInUse() throws Exception {
        long driver = signedInDriver("bookings.refused@example.com");
        long ride = StubServer.offerRide(driver, "ondemand", "place-porto", "place-porto-airport");
        Context ctx = JobTestSupport.app();
        BookingDetailsActivity details = openFirstOffer(BookingsActivityTest.openBookings());
        View root = details.getWindow().getDecorView();
        String refused = ctx.getString(R.string.avail_active_vehicle);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // a vehicle in use (as the vehicles screen keeps it) but not available
        prefs.edit().putLong(Constants.VEHICLE_IN_USE, 1L).commit();
        // The preference was written with commit, which is synchronous, so this tap already sees
        // it.
        details.findViewById(R.id.btn_start).performClick();
        idleUntil("refused", () -> snackbar(root).contains(refused), 10000);
        // Advancing the main looper's clock by five seconds lets the snackbar time out. Waiting
        // until it is gone means the next check cannot pass on this first message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil("message gone", () -> snackbar(root).isEmpty(), 5000);

        // available (as the map's switch keeps it) but no vehicle in use
        prefs.edit().remove(Constants.VEHICLE_IN_USE)
                .putString(Constants.DRIVER_AVAILABLE, ctx.getString(R.string.activity_map_available)).commit();
        details.findViewById(R.id.btn_start).performClick();
        idleUntil("refused again", () -> snackbar(root).contains(refused), 10000);
        // Neither refused tap reached the server: the ride still has the status it was offered
        // with.
        assertEquals("dispatched", StubServer.rideStatus(ride));
    }
}
