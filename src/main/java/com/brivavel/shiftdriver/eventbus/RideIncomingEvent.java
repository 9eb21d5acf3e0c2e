package com.brivavel.shiftdriver.eventbus;

import com.brivavel.shiftdriver.model.ride.json.Ride;

/**
 * Event carrying an incoming Ride offered to the driver.
 *
 */
public class RideIncomingEvent {

    /**
     * Stored as passed in, without a null check, so getRide may return null.
     */
    Ride ride;

    public RideIncomingEvent(Ride r) {
        this.ride = r;
    }

    public Ride getRide() {
        return this.ride;
    }
}
