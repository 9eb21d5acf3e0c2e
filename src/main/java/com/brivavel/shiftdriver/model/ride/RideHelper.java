/*
 * Static helpers that classify, order and filter rides. findActiveRide picks an ongoing ride, or
 * an on-demand ride that is confirmed or dispatched. sortDesc orders rides by pickup time, latest
 * first. The two dropoff methods apply the same cut-off, the start of today in the default time
 * zone.
 */
package com.brivavel.shiftdriver.model.ride;

import com.brivavel.shiftdriver.model.ride.json.Dropoff;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.util.DateTimeHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RideHelper {

    /**
     * True when the source api is fleet-api or the product type is anything other than ondemand.
     * The source, its api and the product type must be non-null, or this throws.
     */
    public static boolean isUndispatch(Ride ride) {
        return ride.getSource().getApi().equals("fleet-api") || !ride.getProductType().equals("ondemand");
    }

    public static Ride[] sortDesc(Ride[] rides) {
        // Sorts the given array in place and returns that same array. Rides with equal pickup
        // times keep their relative order, because object sorting is stable.
        Arrays.sort(rides, new Comparator<Ride>() {
            @Override
            public int compare(Ride lhs, Ride rhs) {
                // inverse for desc
                return lhs.getPickup().getTime().compareTo(rhs.getPickup().getTime()) * -1;
            }
        });
        return rides;
    }

    /**
     * Returns the first match in array order, or null when the array is empty or nothing matches.
     */
    public static Ride findActiveRide(Ride[] rides) {
        Ride activeRide = null;
        for (Ride ride : rides) {
            activeRide = findActiveRide(ride);
            if (activeRide != null) break;
        }
        return activeRide;
    }

    /**
     * Example: status dispatched with dispatch type ondemand returns the ride, while the same
     * status with another dispatch type returns null. Status ongoing returns the ride whatever its
     * dispatch type.
     */
    public static Ride findActiveRide(Ride ride) {
        Ride activeRide = null;
        if (ride.getStatus().equals("ongoing")) {
            activeRide = ride;
        } else if (ride.getDispatchType().equals("ondemand")) {
            if (ride.getStatus().equals("confirmed") || ride.getStatus().equals("dispatched")) {
                activeRide = ride;
            }
        }
        return activeRide;
    }

    /**
     * Uses the handling fleet when it is set (greater than 0), else the ride's fleet.
     */
    public static Long fleetId(Ride ride) {
        return (ride.getHandlingFleet() > 0) ? ride.getHandlingFleet() : ride.getFleet();
    }

    public static Ride[] filterPastDropoffTime(Ride[] rides) {
        List<Ride> results = new ArrayList<>();
        // Example: at 15:00, a ride that dropped off at 09:00 today is kept, while one at 23:00
        // yesterday is removed. A dropoff exactly at midnight also counts as past, because after
        // is strict.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        for (int i = 0; i < rides.length; i++) {
            boolean add = false;
            Ride ride = rides[i];
            // dropoff and its time may be missing
            Dropoff dropoff = ride.getDropoff();
            if (dropoff != null && dropoff.getTime() != null) {
                Date date = null;
                String dropoffTime = dropoff.getTime();
                // A time that fails to parse leaves date null, so the ride is dropped instead of
                // raising an error.
                try {
                    date = DateTimeHelper.parseSdfServer(dropoffTime);
                } catch (ParseException pe) {
                    // eat exception
                }

                if (date != null) {
                    if (date.after(cal.getTime())) {
                        add = true;
                    }
                }
            }

            if (add) {
                results.add(ride);
            }
        }

        return results.toArray(new Ride[0]);
    }

    /**
     * Returns true exactly for the rides that filterPastDropoffTime would keep.
     */
    public static boolean dropoffTimeNotExpired(Ride ride) {
        boolean notExpired = false;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // dropoff and its time may be missing
        Dropoff dropoff = ride.getDropoff();
        if (dropoff != null && dropoff.getTime() != null) {
            Date dropoffDate = null;
            String dropoffTime = dropoff.getTime();
            try {
                dropoffDate = DateTimeHelper.parseSdfServer(dropoffTime);
            } catch (ParseException pe) {
                // eat exception
            }

            if (dropoffDate != null) {
                if (dropoffDate.after(cal.getTime())) {
                    notExpired = true;
                }
            }
        }

        return notExpired;
    }
}
