package com.brivavel.shiftdriver.model.routes.json;

import com.google.gson.annotations.Expose;

/**
 * Gson-mapped entry of legs[].
 */
public class Leg {

    @Expose
    private Distance distance;
    @Expose
    private Duration duration;

    /**
     * @return The distance
     */
    public Distance getDistance() {
        return distance;
    }

    /**
     * @return The duration
     */
    public Duration getDuration() {
        return duration;
    }

}
