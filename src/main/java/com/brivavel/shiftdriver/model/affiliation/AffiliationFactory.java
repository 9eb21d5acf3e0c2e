/*
 * Parses affiliation JSON with Gson, either as an array or as a single object. Any parse failure
 * is printed and then rethrown as an IllegalStateException whose message includes the raw JSON
 * text.
 */
package com.brivavel.shiftdriver.model.affiliation;

import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.google.gson.Gson;

public class AffiliationFactory {
    public static Affiliation[] create(String jsonstr) {
        try {
            return new Gson().fromJson(jsonstr, Affiliation[].class);
        } catch (Throwable t) {
            t.printStackTrace();
            // Catching Throwable turns errors as well as exceptions into this
            // IllegalStateException. The original cause is not attached to it.
            throw new IllegalStateException(String.format("Could not unmarshall %s.  jsonstr response=%s", Affiliation.class.getSimpleName(), jsonstr));
        }
    }

    public static Affiliation createSingle(String jsonstr) {
        try {
            return new Gson().fromJson(jsonstr, Affiliation.class);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IllegalStateException(String.format("Could not unmarshall %s.  jsonstr response=%s", Affiliation.class.getSimpleName(), jsonstr));
        }
    }
}
