package com.brivavel.shiftdriver.model.auth.json;

import com.google.gson.annotations.Expose;

/**
 * Gson-mapped response of the legacy /auth and /signup calls.
 */
public class Auth {

    @Expose
    private Token token;
    @Expose
    private Driver driver;

    /**
     * @return The token
     */
    public Token getToken() {
        return token;
    }

    /**
     * @param token The token
     */
    public void setToken(Token token) {
        this.token = token;
    }

    /**
     * @param driver The driver
     */
    public void setDriver(Driver driver) {
        this.driver = driver;
    }

}
