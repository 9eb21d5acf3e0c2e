/*
 * Turns a JSON response into an AppData object and reads the vehicle manufacturer table out of the
 * parsed map. create parses the JSON into a generic Map and passes it to the AppData constructor,
 * which calls back into vehicleManufacturersFull.
 */
package com.brivavel.shiftdriver.model.appdata;

import com.brivavel.shiftdriver.model.appdata.json.AppData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

public class AppDataFactory {

    public static AppData create(String jsonstr) {
        try {
            // Parsing into raw Map.class makes Gson build nested maps for JSON objects, lists for
            // arrays and Double for numbers, so later lookups must cast.
            Map<String, Object> appDataMap = new Gson().fromJson(jsonstr, Map.class);
            AppData appData = new AppData(appDataMap);
            return appData;
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure in parsing or in the AppData constructor, such as a missing key, ends up
            // here; the cause is only printed, not attached to the thrown exception.
            throw new IllegalStateException(String.format("Could not unmarshall %s.  jsonstr response=%s",
                    Map.class.getSimpleName(), jsonstr));
        }
    }

    public static Map<String, ArrayList<String>> vehicleManufacturersFull(Map<String, Object> appDataMap) throws Exception {
        try {
            // Unchecked cast: an absent key returns null, and the later use fails instead.
            Map<String, ArrayList<String>> vehicleManufacturers = (Map) appDataMap.get("vehicle_manufacturers");
            return vehicleManufacturers;
        } catch (Throwable t) {
            throw new IllegalStateException("Could not convert vehicleManufacturersFull", t);
        }
    }

}
