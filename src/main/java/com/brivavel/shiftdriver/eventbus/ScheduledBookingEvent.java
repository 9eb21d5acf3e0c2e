package com.brivavel.shiftdriver.eventbus;

/**
 * Event carrying the id of a newly dispatched scheduled ride.
 *
 */
public class ScheduledBookingEvent {

    private Long rideId;

    public ScheduledBookingEvent(Long rideId) {
        this.rideId = rideId;
    }

}
