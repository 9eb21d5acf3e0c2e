/*
 * Parses a JSON response into an AuthCheck object with Gson; a parse failure prints its stack
 * trace and is rethrown as a RuntimeException that quotes the raw JSON.
 */
package com.brivavel.shiftdriver.model.authcheck;

import com.brivavel.shiftdriver.model.authcheck.json.AuthCheck;
import com.google.gson.Gson;

public class AuthCheckFactory {

    public static AuthCheck create(String jsonstr) {
        try {
            AuthCheck authCheck = new Gson().fromJson(jsonstr, AuthCheck.class);
            return authCheck;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s",
                    AuthCheck.class.getSimpleName(), jsonstr));
        }
    }

}
