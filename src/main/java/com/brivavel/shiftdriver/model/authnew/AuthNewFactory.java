/*
 * Parses a JSON response into an AuthNew object with Gson; a parse failure prints its stack trace
 * and is rethrown as a RuntimeException quoting the raw JSON.
 */
package com.brivavel.shiftdriver.model.authnew;

import com.brivavel.shiftdriver.model.authnew.json.AuthNew;
import com.google.gson.Gson;

public class AuthNewFactory {

    public static AuthNew create(String jsonstr) {
        try {
            AuthNew authNew = new Gson().fromJson(jsonstr, AuthNew.class);
            return authNew;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s",
                    AuthNew.class.getSimpleName(), jsonstr));
        }
    }

}
