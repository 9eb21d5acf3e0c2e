package com.brivavel.shiftdriver.eventbus;

/**
 * When ride is cancelled by Passenger in any of the phases.
 *
 */
public class RideCancelledEvent {

    /**
     * Carries no data; the event type alone signals the cancellation.
     */
    public RideCancelledEvent() {}

}
