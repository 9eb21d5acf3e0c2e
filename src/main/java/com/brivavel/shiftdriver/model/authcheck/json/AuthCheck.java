package com.brivavel.shiftdriver.model.authcheck.json;

import com.google.gson.annotations.Expose;

/**
 * Gson-mapped response of POST /auth/check.
 */
public class AuthCheck {

    @Expose
    private Boolean exists;

    /**
     * @return The exists
     */
    public Boolean getExists() {
        return exists;
    }

}
