package com.brivavel.shiftdriver.eventbus;

import com.brivavel.shiftdriver.model.ride.json.Ride;

/**
 * Event carrying the Ride once it has started.
 *
 */
public class RideStartedEvent {

    /**
     * Stored as passed in, without a null check, so getRide may return null.
     */
    Ride ride;

    public RideStartedEvent(Ride r) {
        this.ride = r;
    }

    public Ride getRide() {
        return this.ride;
    }

}
