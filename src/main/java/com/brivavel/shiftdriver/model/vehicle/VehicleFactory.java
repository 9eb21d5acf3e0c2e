/*
 * Parses JSON text with Gson into either an array of Vehicle objects or a single Vehicle. On any
 * Throwable, each method prints the stack trace and throws a RuntimeException whose message
 * carries the whole input string.
 */
package com.brivavel.shiftdriver.model.vehicle;

import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.google.gson.Gson;

public class VehicleFactory {

	public static Vehicle[] create(String jsonstr) {
		try {
			Gson gson = new Gson();
			Vehicle[] data = gson.fromJson(jsonstr, Vehicle[].class);
			return data;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", Vehicle.class.getSimpleName(), jsonstr));
		}
	}
    /**
     * Expects a single JSON object rather than an array; array payloads go through create.
     */
    public static Vehicle createSingle(String jsonstr) {
        try {
            Gson gson = new Gson();
            Vehicle data = gson.fromJson(jsonstr, Vehicle.class);
            return data;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", Vehicle.class.getSimpleName(), jsonstr));
        }
    }
}
