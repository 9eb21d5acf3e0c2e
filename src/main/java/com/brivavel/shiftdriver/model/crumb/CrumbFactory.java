/*
 * Parses a JSON response into a Crumb object with Gson; a parse failure prints its stack trace and
 * is rethrown as a RuntimeException quoting the raw JSON.
 */
package com.brivavel.shiftdriver.model.crumb;

import com.brivavel.shiftdriver.model.crumb.json.Crumb;
import com.google.gson.Gson;

public class CrumbFactory {

    public static Crumb create(String jsonstr) {
        try {
            Crumb crumb = new Gson().fromJson(jsonstr, Crumb.class);
            return crumb;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s",
                    Crumb.class.getSimpleName(), jsonstr));
        }
    }

}
