package com.brivavel.shiftdriver.model.routes.json;

import com.google.gson.annotations.Expose;

/**
 * Gson-mapped overview_polyline of a route; points is the encoded polyline.
 */
public class OverviewPolyline {

    @Expose
    private String points;

    /**
     * @return The points
     */
    public String getPoints() {
        return points;
    }

}
