package com.brivavel.shiftdriver.eventbus;

import com.brivavel.shiftdriver.model.ride.json.Ride;

/**
 * Event carrying the Ride once it has completed.
 *
 */
public class RideCompleteEvent {

    /**
     * Stored as passed in, without a null check, so getRide may return null.
     */
    Ride ride;

    public RideCompleteEvent(Ride ride) {
        this.ride = ride;
    }

    public Ride getRide() {
        return this.ride;
    }
}
