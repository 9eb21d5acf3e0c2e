/*
 * Reads PubNubRideEntity rows newest first: either all of them, or only those whose status is
 * dispatched or starts with errorCallback.
 */
package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.query.Select;

import java.util.List;

public class PubNubRideEntityDao {
    public static List<PubNubRideEntity> getAllTimestampDesc() {
        return new Select().from(PubNubRideEntity.class).orderBy("Timestamp DESC").execute();
    }

    //get all desc where RideStatus = "dispatched" or RideStatus like "errorCallback%"
    public static List<PubNubRideEntity> getAllDescRideStatusDispatchedErrorCallback() {
        // The or clause joins the two conditions, so a row that matches either one is returned.
        return new Select().from(PubNubRideEntity.class).orderBy("Timestamp DESC").where("RideStatus = ?", "dispatched").or("RideStatus LIKE ?", "errorCallback%").execute();
    }
}
