/*
 * Plain bean for the driver-to-drop-off route: an encoded polyline plus duration and distance
 * display texts. DriverToBDirectionsEventFactory fills it, and each field stays null when the
 * route data lacks it.
 */
package com.brivavel.shiftdriver.eventbus;

/**
 * Event which carries updates dynamically from Driver to B:
 * 1) Overview polyline points (static) Driver to drop-off (B).
 * 2) Duration till drop-off (B).
 *
 */
public class DriverToBDirectionsEvent {

    /**
     * Encoded overview polyline of the first route from the driver to drop-off.
     */
    private String overviewPolylinePointsStaticDriverToB;

    /**
     * Display text of the first leg's duration; null when the route has no legs.
     */
    private String durationDriverToB;

    private String distanceDriverToB;

    public DriverToBDirectionsEvent() {}

    public String getDurationDriverToB() {
        return durationDriverToB;
    }

    public void setDurationDriverToB(String durationDriverToB) {
        this.durationDriverToB = durationDriverToB;
    }

    public String getOverviewPolylinePointsStaticDriverToB() {
        return overviewPolylinePointsStaticDriverToB;
    }

    public void setOverviewPolylinePointsStaticDriverToB(String overviewPolylinePointsStaticDriverToB) {
        this.overviewPolylinePointsStaticDriverToB = overviewPolylinePointsStaticDriverToB;
    }

    public String getDistanceDriverToB() {
        return distanceDriverToB;
    }

    public void setDistanceDriverToB(String distanceDriverToB) {
        this.distanceDriverToB = distanceDriverToB;
    }

}
