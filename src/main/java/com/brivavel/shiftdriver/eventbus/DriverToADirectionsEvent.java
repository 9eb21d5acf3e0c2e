/*
 * Mutable bean filled by DriverToADirectionsEventFactory with two encoded polylines, the
 * driver-to-pickup duration and distance texts, both trip locations and a camera flag. Fields the
 * factory cannot fill stay null, so subscribers must expect null for any of the strings.
 */
package com.brivavel.shiftdriver.eventbus;

import android.location.Location;

/**
 * Event which carries updates dynamically from Driver to A:
 * 1) Overview polyline points.
 * 2) Duration till pickup (A).
 *
 */
public class DriverToADirectionsEvent {

    /**
     * Encoded overview polyline of the first route from pickup to drop-off; null when that lookup
     * returned no routes.
     */
    private String overviewPolylinePointsStaticAToB;

    /**
     * Encoded overview polyline of the first route from the driver to pickup; null when no route
     * was found.
     */
    private String overviewPolylinePointsDynamicDriverToA;

    /**
     * Display text taken from the first leg of the driver-to-pickup route; null when that route
     * has no legs.
     */
    private String durationDriverToA;

    private String distanceDriverToA;

    /**
     * Passed through from the factory's arguments unchanged, independent of whether any route was
     * found.
     */
    private Location pickupLocation;

    private Location dropoffLocation;

    /**
     * Enable/disable camera movement during polyline drawing.
     */
    private boolean moveCamera;

    /**
     * The no-arg constructor leaves every field null, and moveCamera false until it is set.
     */
    public DriverToADirectionsEvent() {}

    public String getDurationDriverToA() {
        return durationDriverToA;
    }

    public void setDurationDriverToA(String durationDriverToA) {
        this.durationDriverToA = durationDriverToA;
    }

    public String getOverviewPolylinePointsStaticAToB() {
        return overviewPolylinePointsStaticAToB;
    }

    public void setOverviewPolylinePointsStaticAToB(String overviewPolylinePointsStaticAToB) {
        this.overviewPolylinePointsStaticAToB = overviewPolylinePointsStaticAToB;
    }

    public String getOverviewPolylinePointsDynamicDriverToA() {
        return overviewPolylinePointsDynamicDriverToA;
    }

    public void setOverviewPolylinePointsDynamicDriverToA(String overviewPolylinePointsDynamicDriverToA) {
        this.overviewPolylinePointsDynamicDriverToA = overviewPolylinePointsDynamicDriverToA;
    }

    public String getDistanceDriverToA() {
        return distanceDriverToA;
    }

    public void setDistanceDriverToA(String distanceDriverToA) {
        this.distanceDriverToA = distanceDriverToA;
    }

    public Location getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Location pickupLocation) {
        this.pickupLocation = pickupLocation;
    }

    public Location getDropoffLocation() {
        return dropoffLocation;
    }

    public void setDropoffLocation(Location dropoffLocation) {
        this.dropoffLocation = dropoffLocation;
    }

    public boolean shouldMoveCamera() {
        return moveCamera;
    }

    public void setMoveCamera(boolean moveCamera) {
        this.moveCamera = moveCamera;
    }

}
