/*
 * One Robolectric test builds a driver's earnings on the stub server, two completed rides and one
 * charge in a joined fleet. It then checks the totals screen reached from MapActivity's menu and
 * the transactions screen opened from its row. Amounts are compared as strings built by euros, and
 * row returns a list row once the list holds the expected count.
 */
package com.brivavel.shiftdriver.ui.xaction;

import static com.brivavel.shiftdriver.JobTestSupport.app;
import static com.brivavel.shiftdriver.JobTestSupport.idleUntil;
import static com.brivavel.shiftdriver.JobTestSupport.nextActivity;
import static com.brivavel.shiftdriver.JobTestSupport.signedInDriver;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivavel.shiftdriver.JobTestSupport;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.svc.PreloadDataIntentService;
import com.brivavel.shiftdriver.ui.MapActivity;
import com.brivavel.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionEntityTotalsActivityTest {

    /**
     * Fleet id the driver joins; the test expects this fleet to be shown as Ride Two Cabs.
     */
    private static final long RIDE_TWO_CABS = 5089770455695360L;

    @After
    public void tearDown() {
        JobTestSupport.stopServices();
    }

    @Test
    public void totalsPerJoinedFleetOpenTheFleetsTransactionsWithTheirSums() throws Exception {
        long driverId = signedInDriver("xaction.driver@example.com");
        DriverAPI.createAffiliation(app(), RIDE_TWO_CABS);
        StubServer.answerAffiliation(driverId, RIDE_TWO_CABS, 1);
        // as after sign-in: the preload service stores the joined fleets
        app().startService(new Intent(app(), PreloadDataIntentService.class).setAction(PreloadDataIntentService.ACTION_FOO));
        // Waits for exactly one stored fleet, the one just joined.
        idleUntil("stored fleets", () -> FleetEntityDao.fleets().size() == 1, 10000);
        // earned sums the driver totals the server returns on completing each ride, so the test
        // fixes no ride amounts of its own.
        double earned = completedRide(driverId, "place-lisbon", "place-lisbon-airport")
                + completedRide(driverId, "place-lisbon-airport", "place-lisbon");
        StubServer.chargeDriver(driverId, RIDE_TWO_CABS, 2.5);

        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        shadowOf(map).clickMenuItem(R.id.action_transactions);
        TransactionEntityTotalsActivity totals = nextActivity(TransactionEntityTotalsActivity.class, 5000);
        View row = row((RecyclerView) totals.findViewById(R.id.rv), 1, 0);
        assertEquals("Ride Two Cabs", text(row, R.id.txt_title));
        // The row shows the fleet's net. For example, 30.00 earned less the 2.50 charge gives
        // €27.50.
        assertEquals(euros(earned - 2.5), text(row, R.id.txt_detail));
        assertEquals(totals.getResources().getColor(R.color.transactions_green), ((TextView) row.findViewById(R.id.txt_detail)).getCurrentTextColor());

        row.performClick();
        TransactionsActivity transactions = nextActivity(TransactionsActivity.class, 5000);
        // Three rows, the two rides and the charge, with the charge expected at position 2.
        View charge = row((RecyclerView) transactions.findViewById(R.id.rv), 3, 2);
        // A charge is listed as a negative amount, in red.
        assertEquals(euros(-2.5), text(charge, R.id.txt_total));
        assertEquals(transactions.getResources().getColor(R.color.transactions_red), ((TextView) charge.findViewById(R.id.txt_total)).getCurrentTextColor());
        // The fleet name and the plus and minus totals are outside the list, so they are looked up
        // from the window's root view.
        View header = transactions.getWindow().getDecorView();
        assertEquals("Ride Two Cabs", text(header, R.id.txt_fleet_name));
        assertEquals(euros(earned), text(header, R.id.txt_total_plus));
        // The minus total shows the charge as a positive 2.50, while the plus total is the rides'
        // sum alone.
        assertEquals(euros(2.5), text(header, R.id.txt_total_minus));
    }

    /** A ride offered to the driver and driven to the end through the app's DriverAPI; its driver total. */
    private static double completedRide(long driverId, String from, String to) throws Exception {
        long rideId = StubServer.offerRide(driverId, "ondemand", from, to);
        // Steps the ride through each state in this order before completing it; the complete
        // call's response carries the driver total.
        for (String action : new String[]{"accept", "start", "pickup", "pob"}) {
            DriverAPI.putRideAction(app(), rideId, action);
        }
        return DriverAPI.putRideAction(app(), rideId, "complete").getDriverTotal();
    }

    private static String euros(double amount) {
        // String.format without a locale uses the default one; 27.5 gives €27.50 where the decimal
        // mark is a point.
        return String.format("€%.2f", amount);
    }

    /** The row at position, once the list holds count rows. */
    private static View row(final RecyclerView rv, int count, int position) {
        // Waits for the exact count before laying out; position must be one of the laid-out rows,
        // here 0 to 2.
        idleUntil(count + " rows", () -> rv.getAdapter().getItemCount() == count, 5000);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
