/*
 * Holds one route of a Directions answer: Gson fills its encoded overview polyline and its legs,
 * each with distance and duration texts.
 */
package com.brivavel.shiftdriver.model.routes.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped entry of routes[].
 */
public class Route {

    @SerializedName("overview_polyline")
    @Expose
    private OverviewPolyline overviewPolyline;
    /**
     * Starts empty, so getLegs() returns an empty list, not null, when legs is absent.
     */
    @Expose
    private List<Leg> legs = new ArrayList<Leg>();

    /**
     * @return The overviewPolyline
     */
    public OverviewPolyline getOverviewPolyline() {
        return overviewPolyline;
    }

    /**
     * @return The legs
     */
    public List<Leg> getLegs() {
        return legs;
    }

}
