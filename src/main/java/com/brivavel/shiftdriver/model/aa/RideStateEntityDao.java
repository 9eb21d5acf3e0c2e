/*
 * Turns a Ride, plus the URL and action involved, into a RideStateEntity. The record is stamped
 * with the current time and the stored driver id, then saved only when the app is in dev mode.
 */
package com.brivavel.shiftdriver.model.aa;

import android.content.Context;
import android.preference.PreferenceManager;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.model.ride.json.Ride;

import java.util.Date;

public class RideStateEntityDao {
    public static void save(Context ctx, Ride ride, String url, String action) {
        RideStateEntity rideStateEntity = new RideStateEntity();
        rideStateEntity.timestamp = new Date();
        rideStateEntity.rideId = ride.getId();
        rideStateEntity.bookingId = ride.getBooking();

        // Falls back to 0 when the auth_record_driver_id preference is unset. Because getLong
        // returns a primitive, driverId is never null.
        Long driverId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("auth_record_driver_id", 0L);
        rideStateEntity.driverId = driverId;

        rideStateEntity.rideStatus = ride.getStatus();
        rideStateEntity.rideStatusOngoing = ride.getStatusOngoingStage();
        rideStateEntity.url = url;
        rideStateEntity.action = action;

        save(rideStateEntity);
    }

    //only persisted in dev mode
    public static void save(RideStateEntity entity) {
        if (App.INSTANCE.devMode()) {
            entity.save();
        }
    }
}
