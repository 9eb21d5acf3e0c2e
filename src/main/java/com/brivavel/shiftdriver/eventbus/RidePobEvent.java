package com.brivavel.shiftdriver.eventbus;

import com.brivavel.shiftdriver.model.ride.json.Ride;

/**
 * Event carrying the Ride.
 * <p>
 * Triggered when driver taps POB button (PassengerOnBoard)
 * </p>
 *
 */
public class RidePobEvent {

    /**
     * Stored as passed in, without a null check, so getRide may return null.
     */
    Ride ride;

    public RidePobEvent(Ride ride) {
        this.ride = ride;
    }

    public Ride getRide() {
        return this.ride;
    }
}
