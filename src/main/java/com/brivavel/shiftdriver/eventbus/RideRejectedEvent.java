package com.brivavel.shiftdriver.eventbus;

/**
 * When ride is rejected during being offered to the driver.
 *
 */
public class RideRejectedEvent {

    /**
     * Carries no data; the event type alone signals the rejection.
     */
    public RideRejectedEvent() { }

}
