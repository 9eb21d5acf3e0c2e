package com.brivavel.shiftdriver.ui.vehicle;

/**
 * Used to set the vehicle state when the driver make that action, because the visual perception
 * is that is status are offline, available, occupied and the request to make all this have to
 * fill the vehicle list(put in offline) and the slot(put available)
 */
public interface VehicleFragmentPutInUseListener {

    /**
     * Notify the fragment container of the new state
     */
    void vehiclePutInUse();
}
