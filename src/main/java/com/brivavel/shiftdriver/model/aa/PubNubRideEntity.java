/*
 * ActiveAndroid table holding one row per recorded ride state: the ride and booking ids, two
 * status strings and the driver id.
 */
package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

//we can sort using timestamp desc to give us the latest
@Table(name = "PubNubRideEntity")
public class PubNubRideEntity extends Model {

    @Column(name = "Timestamp")
    public Date timestamp;

    @Column(name = "RideId")
    public Long rideId;

    @Column(name = "BookingId")
    public Long bookingId;

    /**
     * Plain string; the DAO matches "dispatched" exactly and also any value that starts with
     * "errorCallback".
     */
    @Column(name = "RideStatus")
    public String rideStatus;

    @Column(name = "RideKind")
    public String rideKind;

    @Column(name = "RideStatusOngoing")
    public String rideStatusOngoing;

    @Column(name = "DriverId")
    public Long driverId;
}
