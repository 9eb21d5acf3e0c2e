package com.brivavel.shiftdriver.eventbus;

import com.brivavel.shiftdriver.model.ride.json.Ride;

/**
 * Event carrying the Ride when the driver has arrived.
 *
 */
public class RideArrivedEvent {

    /**
     * Stored as passed in, without a null check, so getRide may return null.
     */
    Ride ride;

    public RideArrivedEvent(Ride ride) {
        this.ride = ride;
    }

    public Ride getRide() {
        return this.ride;
    }
}
