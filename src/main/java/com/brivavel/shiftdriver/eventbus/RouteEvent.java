package com.brivavel.shiftdriver.eventbus;

/**
 * Event carrying one route from the Google Directions API: overview polyline points and the
 * first leg's duration and distance display texts.
 *
 */
public class RouteEvent {

    private String overviewPolylinePoints;

    private String duration;

    private String distance;

    public RouteEvent() {}

    public void setOverviewPolylinePoints(String overviewPolylinePoints) {
        this.overviewPolylinePoints = overviewPolylinePoints;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

}
