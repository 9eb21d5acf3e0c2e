package com.brivavel.shiftdriver.model.auth.json;

import com.brivavel.shiftdriver.model.authnew.json.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped driver record (a fleet entity), read from GET /fleets/{id} and sent by PUT /fleets:
 * the fields of the sign-in Entity plus logo_url_small.
 */
public class Driver extends Entity {

    @SerializedName("logo_url_small")
    @Expose
    private String logoUrlSmall;

    /**
     * @return The logoUrlSmall
     */
    public String getLogoUrlSmall() {
        return logoUrlSmall;
    }

    /**
     * @param logoUrlSmall The logo_url_small
     */
    public void setLogoUrlSmall(String logoUrlSmall) {
        this.logoUrlSmall = logoUrlSmall;
    }
}
