/*
 * Parses a JSON response into an Auth object with Gson; a parse failure prints its stack trace and
 * is rethrown as a RuntimeException quoting the raw JSON.
 */
package com.brivavel.shiftdriver.model.auth;

import com.brivavel.shiftdriver.model.auth.json.Auth;
import com.google.gson.Gson;

public class AuthFactory {

    public static Auth create(String jsonstr) {
        try {
            Auth auth = new Gson().fromJson(jsonstr, Auth.class);
            return auth;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s",
                    Auth.class.getSimpleName(), jsonstr));
        }
    }

}
