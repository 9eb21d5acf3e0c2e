/*
 * Checks that the bookings screen splits the stub server's rides into its tabs, opens a booking's
 * details from a row, and reloads both tabs on a pull to refresh. The static helpers are shared
 * with BookingDetailsActivityTest. openBookings reaches the screen through the map's menu, list
 * finds a tab's RecyclerView by its fragment's index, and row reads a text view from a bound row.
 */
package com.brivavel.shiftdriver.ui.booking;

import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.nextActivity;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookingsActivityTest {

    @After
    public void tearDown() {
        JobTestSupport.stopServices();
    }

    /** Opens the bookings from the map's menu and waits until both tabs hold the server's rides. */
    static BookingsActivity openBookings() {
        // setup takes the map through its whole start-up lifecycle so that its menu can be
        // clicked.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_bookings);
        BookingsActivity bookings = nextActivity(BookingsActivity.class, 5000);
        final RecyclerView offers = list(bookings, 0);
        // The wait is on the offers tab's count becoming positive, so callers must have offered at
        // least one ride first or this fails on its timeout.
        idleUntil("rides listed", () -> offers.getAdapter().getItemCount() > 0, 10000);
        return bookings;
    }

    static RecyclerView list(BookingsActivity bookings, int tab) {
        // Tabs are taken by their fragment's position in the fragment manager's list, which the
        // tests read as 0 for offers and 1 for completed rides. The fragment's view must already
        // exist.
        Fragment f = bookings.getSupportFragmentManager().getFragments().get(tab);
        return (RecyclerView) f.getView().findViewById(R.id.rv);
    }

    static String row(RecyclerView rv, int position, int textId) {
        // The position must already be bound; an unbound one gives a null view holder and a
        // NullPointerException.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    @Test
    public void listsShowTheServersRidesInTheirTabsAndARowOpensTheBooking() throws Exception {
        long driver = signedInDriver("bookings.lists@example.com");
        StubServer.offerRide(driver, "scheduled", "place-porto", "place-porto-airport");
        // Offered three days back (-3 × 24 × 60 = -4320 minutes), this ride lands in neither tab,
        // as the counts of 1 below show.
        StubServer.admin("rides/offer", "driver", driver, "kind", "scheduled", "from", "place-lisbon",
                "to", "place-lisbon-airport", "in_minutes", -3 * 24 * 60);
        // A ride cancelled by the passenger is listed as completed.
        StubServer.cancelRideAsPassenger(StubServer.offerRide(driver, "scheduled", "place-paris", "place-rancon"));

        BookingsActivity bookings = openBookings();
        RecyclerView offers = list(bookings, 0);
        RecyclerView completed = list(bookings, 1);
        assertEquals(1, offers.getAdapter().getItemCount());
        assertEquals("Porto, Portugal", row(offers, 0, R.id.txt_detail));
        assertTrue(row(offers, 0, R.id.txt_title).endsWith(" min"));
        assertEquals(1, completed.getAdapter().getItemCount());
        assertEquals("Paris, France", row(completed, 0, R.id.txt_detail));

        offers.findViewHolderForAdapterPosition(0).itemView.performClick();
        BookingDetailsActivity details = nextActivity(BookingDetailsActivity.class, 5000);
        assertEquals("Porto, Portugal", ((TextView) details.findViewById(R.id.txt_field_pick_up)).getText().toString());
        assertEquals("Porto Airport, Maia, Portugal", ((TextView) details.findViewById(R.id.txt_field_drop_off)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.txt_field_fare)).getText().toString().startsWith("€"));
        assertEquals("Sam Rider", ((TextView) details.findViewById(R.id.txt_field_passenger)).getText().toString());

        // a pull on the offers tab reloads both lists
        StubServer.offerRide(driver, "scheduled", "place-lisbon", "place-lisbon-airport");
        StubServer.cancelRideAsPassenger(StubServer.offerRide(driver, "scheduled", "place-rancon", "place-paris"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) offers.getParent();
        // SwipeRefreshLayout fires its listener only on a user's drag, so the private listener is
        // read by reflection and called directly. This depends on the support library naming the
        // field mListener.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Each tab gains one ride, the new offer and the new cancelled ride, so both counts go
        // from 1 to 2.
        idleUntil("reloaded", () -> offers.getAdapter().getItemCount() == 2 && completed.getAdapter().getItemCount() == 2, 10000);
    }
}
