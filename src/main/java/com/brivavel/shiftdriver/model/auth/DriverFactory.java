/*
 * Parses a JSON response into a Driver with Gson; a parse failure prints its stack trace and is
 * rethrown as a RuntimeException quoting the raw JSON.
 */
package com.brivavel.shiftdriver.model.auth;

import com.brivavel.shiftdriver.model.auth.json.Driver;
import com.google.gson.Gson;

public class DriverFactory {

    public static Driver create(String jsonstr) {
        try {
            Driver driver = new Gson().fromJson(jsonstr, Driver.class);
            return driver;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s",
                    Driver.class.getSimpleName(), jsonstr));
        }
    }

}
