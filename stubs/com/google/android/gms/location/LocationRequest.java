// Stand-in for Google Play services' LocationRequest: how often, how far apart and from which
// providers FusedLocationProviderApi asks the device's LocationManager for locations. The fastest
// interval (how soon locations asked for by others may arrive) has no LocationManager counterpart.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000;
    float smallestDisplacement;
    int priority = 102; // balanced power accuracy

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
