package com.brivavel.shiftdriver.model.googleplace.json;

import com.google.gson.annotations.Expose;

/**
 * Gson-mapped Google Place Details answer (maps/api/place/details/json).
 */
public class GooglePlace {

    @Expose
    private Result result;

    /**
     * @return The result
     */
    public Result getResult() {
        return result;
    }

}
