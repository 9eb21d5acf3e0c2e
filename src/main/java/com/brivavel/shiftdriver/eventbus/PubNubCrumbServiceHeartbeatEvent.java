package com.brivavel.shiftdriver.eventbus;

/**
 * Event which triggers a heartbeat for the crumb service.
 *
 */
public class PubNubCrumbServiceHeartbeatEvent {

    /**
     * Carries no data; the event type alone is the signal.
     */
    public PubNubCrumbServiceHeartbeatEvent() {}

}
