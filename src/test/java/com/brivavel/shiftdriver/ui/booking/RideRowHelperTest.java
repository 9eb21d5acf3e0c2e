/*
 * Unit-tests RideRowHelper.filterAcceptedOffersCompleted on a hand-made array of rides, without
 * Robolectric. Each ride's times are placed relative to today's local midnight, and the assertions
 * read back the ids listed under each of the helper's three keys.
 */
package com.brivavel.shiftdriver.ui.booking;

import static org.junit.Assert.assertEquals;

import android.support.v4.util.SimpleArrayMap;

import com.brivavel.shiftdriver.model.ride.json.Dropoff;
import com.brivavel.shiftdriver.model.ride.json.Pickup;
import com.brivavel.shiftdriver.model.ride.json.Ride;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The split of GET /rides into the bookings tabs: by status, and expiry at the device's local midnight. */
public class RideRowHelperTest {

    /**
     * Today's local midnight, computed once when the class loads; every test ride's drop-off is
     * placed from it.
     */
    private static final long midnight;

    static {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        midnight = cal.getTimeInMillis();
    }

    private static Ride ride(long id, String status, int dropoffMinutesAfterMidnight) {
        // Times are written as the server sends them, in UTC with a literal Z, while the minutes
        // count from local midnight. For example, 600 puts the drop-off at 10:00 local and the
        // pick-up an hour earlier, at 09:00.
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        server.setTimeZone(TimeZone.getTimeZone("UTC"));
        long dropoff = midnight + dropoffMinutesAfterMidnight * 60000L;
        Ride ride = new Ride();
        ride.setId(id);
        ride.setStatus(status);
        ride.setPickup(new Pickup());
        ride.getPickup().setTime(server.format(dropoff - 3600000L));
        ride.setDropoff(new Dropoff());
        ride.getDropoff().setTime(server.format(dropoff));
        return ride;
    }

    private static List<Long> ids(SimpleArrayMap<String, List<RideRow>> map, String key) {
        List<Long> ids = new ArrayList<>();
        // Throws a NullPointerException if the map has no list under the key.
        for (RideRow row : map.get(key)) {
            ids.add(row.ride.getId());
        }
        return ids;
    }

    @Test
    public void ridesAreSplitByStatusAndOpenOnesExpireAtLocalMidnight() {
        // Rides 3 and 6 end one minute before midnight and are missing from the expected lists,
        // while ride 7, done 3000 minutes before midnight, is still listed as completed.
        SimpleArrayMap<String, List<RideRow>> map = RideRowHelper.filterAcceptedOffersCompleted(new Ride[]{
                ride(1, "confirmed", 600), ride(2, "ongoing", 1), ride(3, "confirmed", -1),
                ride(4, "dispatched", 1), ride(5, "pending", 600), ride(6, "dispatched", -1),
                ride(7, "done", -3000), ride(8, "cancelled", 60)});

        // Within each tab the expected order puts the later ride of the input first.
        assertEquals(List.of(2L, 1L), ids(map, RideRowHelper.ACCEPTED));
        assertEquals(List.of(5L, 4L), ids(map, RideRowHelper.OFFERS));
        assertEquals(List.of(8L, 7L), ids(map, RideRowHelper.COMPLETED));
    }
}
