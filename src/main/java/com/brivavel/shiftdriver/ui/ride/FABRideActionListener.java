/*
 * A callback through which the host receives the map-marker action chosen for a ride.
 */
package com.brivavel.shiftdriver.ui.ride;

import com.brivavel.shiftdriver.model.ride.json.Ride;

public interface FABRideActionListener {

    void onFABActionClick(String type, Ride ride);
}
