/*
 * Sorts fleet rows in place, nearest first, by straight-line distance from a given location.
 */
package com.brivavel.shiftdriver.ui.fleet;

import android.location.Location;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FleetRowHelper {


    public static void sortFleetRowsByDistance(List<FleetRow> listFleetRows, final Location lastLocation) {
        Collections.sort(listFleetRows, new Comparator<FleetRow>() {
            @Override
            public int compare(FleetRow lhs, FleetRow rhs) {
                Location lhsFleetLocation = new Location("");
                // A fleet without a latitude has its coordinates overwritten with 0,0 on the Fleet
                // object itself, so it is ranked by its distance to that point and keeps those
                // values after the sort.
                if (lhs.getFleet().getLocationLat() == null) {
                    lhs.getFleet().setLocationLat(0d);
                    lhs.getFleet().setLocationLng(0d);
                }
                if (rhs.getFleet().getLocationLat() == null) {
                    rhs.getFleet().setLocationLat(0d);
                    rhs.getFleet().setLocationLng(0d);
                }
                lhsFleetLocation.setLatitude(lhs.getFleet().getLocationLat());
                lhsFleetLocation.setLongitude(lhs.getFleet().getLocationLng());
                Location rhsFleetLocation = new Location("");
                rhsFleetLocation.setLatitude(rhs.getFleet().getLocationLat());
                rhsFleetLocation.setLongitude(rhs.getFleet().getLocationLng());

                // distanceTo gives meters, and lastLocation must be non-null.
                float lhsDistance = lastLocation.distanceTo(lhsFleetLocation);
                float rhsDistance = lastLocation.distanceTo(rhsFleetLocation);

                // Float.compareTo orders the rows ascending, so the smallest distance comes first;
                // Collections.sort is stable, so rows at equal distance keep their order.
                return Float.valueOf(lhsDistance).compareTo(rhsDistance);
            }
        });
    }
}
