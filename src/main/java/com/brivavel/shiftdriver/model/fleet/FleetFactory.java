/*
 * Turns JSON text into Fleet objects with Gson, either as a top-level array or as one object. Both
 * methods catch any Throwable, print its trace, and then throw an IllegalStateException whose
 * message quotes the raw input.
 */
package com.brivavel.shiftdriver.model.fleet;

import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.google.gson.Gson;

public class FleetFactory {

    /**
     * Expects a JSON array at the top level. A null input yields null.
     */
    public static Fleet[] create(String jsonstr) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonstr, Fleet[].class);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IllegalStateException(String.format("Could not unmarshall %s.  jsonstr response=%s", Fleet.class.getSimpleName(), jsonstr));
        }
    }

    public static Fleet createFleetSingle(String jsonstr) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonstr, Fleet.class);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IllegalStateException(String.format("Could not unmarshall %s.  jsonstr response=%s", Fleet.class.getSimpleName(), jsonstr));
        }
    }
}
