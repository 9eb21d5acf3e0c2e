/*
 * Wraps one Fleet as a row item for the fleet list adapter.
 */
package com.brivavel.shiftdriver.ui.fleet;

import com.brivavel.shiftdriver.model.fleet.json.Fleet;

public class FleetRow {
    Fleet fleet;

    public FleetRow(Fleet fleet) {
        this.fleet = fleet;
    }

    public Fleet getFleet() {
        return fleet;
    }
}
