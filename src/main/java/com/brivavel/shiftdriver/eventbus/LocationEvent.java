package com.brivavel.shiftdriver.eventbus;

import android.location.Location;

/**
 * Event carrying the latest device location; posted sticky, so a new subscriber gets the last one.
 *
 */
public class LocationEvent {

    private Location location;

    public LocationEvent(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return this.location;
    }

}
