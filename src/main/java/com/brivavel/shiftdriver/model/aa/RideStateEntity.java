/*
 * ActiveAndroid table for ride debug records: which action hit which URL, and the ride, booking,
 * statuses and driver at that moment.
 */
package com.brivavel.shiftdriver.model.aa;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

//this is for logging rides for debugging purpose
@Table(name = "RideStateEntity")
public class RideStateEntity extends Model {

    @Column(name = "Timestamp")
    public Date timestamp;

    /**
     * Free text passed in by the caller of RideStateEntityDao.save.
     */
    @Column(name = "Action")
    public String action;

    @Column(name = "Url")
    public String url;

    @Column(name = "RideId")
    public Long rideId;

    @Column(name = "BookingId")
    public Long bookingId;

    @Column(name = "RideStatus")
    public String rideStatus;

    @Column(name = "RideStatusOngoing")
    public String rideStatusOngoing;

    /**
     * Read from shared preferences at save time; it is 0 when no driver id is stored.
     */
    @Column(name = "DriverId")
    public Long driverId;
}
