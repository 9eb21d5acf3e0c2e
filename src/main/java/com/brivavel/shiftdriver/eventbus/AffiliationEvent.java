/*
 * Holds a Fleet and an int invitation status, both set in the constructor and then only read
 * through the getters, never reassigned.
 */
package com.brivavel.shiftdriver.eventbus;

import com.brivavel.shiftdriver.model.fleet.json.Fleet;

/**
 * Event carrying a {@link Fleet} and its invitation status.
 *
 */
public class AffiliationEvent {

    private Fleet fleet;

    private int fleetInvitationStatus;

    public AffiliationEvent(Fleet f, int fleetInvitationStatus) {
        this.fleetInvitationStatus = fleetInvitationStatus;
        this.fleet = f;
    }

    public Fleet getFleet() {
        return this.fleet;
    }

    public int getFleetInvitationStatus() {
        return fleetInvitationStatus;
    }

}
