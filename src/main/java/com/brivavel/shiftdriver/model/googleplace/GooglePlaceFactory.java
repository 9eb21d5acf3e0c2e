/*
 * Parses JSON with Gson into a GooglePlace, or into a Fleet through createFleetSingle. Each method
 * catches any Throwable, prints the trace, and throws a RuntimeException that names the target
 * class and quotes the input.
 */
package com.brivavel.shiftdriver.model.googleplace;

import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.model.googleplace.json.GooglePlace;
import com.google.gson.Gson;

public class GooglePlaceFactory {

    public static GooglePlace create(String jsonstr) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonstr, GooglePlace.class);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", GooglePlace.class.getSimpleName(), jsonstr));
        }
    }

    /**
     * Parses the same way as FleetFactory.createFleetSingle, but fails with a RuntimeException
     * rather than an IllegalStateException.
     */
    public static Fleet createFleetSingle(String jsonstr) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonstr, Fleet.class);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", Fleet.class.getSimpleName(), jsonstr));
        }
    }
}
