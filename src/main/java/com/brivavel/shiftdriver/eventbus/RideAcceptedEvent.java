package com.brivavel.shiftdriver.eventbus;

import com.brivavel.shiftdriver.model.ride.json.Ride;

/**
 * Event carrying the Ride once it has been accepted.
 *
 */
public class RideAcceptedEvent {

    /**
     * Stored as passed in, without a null check, so getRide may return null.
     */
    Ride ride;

    public RideAcceptedEvent(Ride r) {
        this.ride = r;
    }

    public Ride getRide() {
        return this.ride;
    }

}
