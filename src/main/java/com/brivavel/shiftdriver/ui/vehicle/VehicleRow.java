/*
 * Pairs a Vehicle with a mutable in-use flag that the vehicle list fills from server data and
 * flips on each toggle.
 */
package com.brivavel.shiftdriver.ui.vehicle;

import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;

import java.io.Serializable;

public class VehicleRow implements Serializable {

    Vehicle vehicle;
    boolean inUse;

    public VehicleRow(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
