/*
 * Builds Ride objects from JSON with Gson. create parses one ride, createMultiple parses a
 * top-level array, and createTestDispatch parses a fixed sample ride held in the code. Each path
 * catches any Throwable and rethrows a RuntimeException that names Ride and quotes the input. Only
 * create reports the failure to Crashlytics; the other two print the trace.
 */
package com.brivavel.shiftdriver.model.ride;

import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

public class RideFactory {

    /**
     * A null input yields null instead of throwing, so callers must check the result.
     */
    public static Ride create(String jsonstr) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonstr, Ride.class);
        } catch (Throwable t) {
            // Puts the input in the reported exception's message and makes the parse error its
            // cause, so the Crashlytics report shows both.
            Crashlytics.logException(new IllegalStateException(String.format("jsonstr=%s", jsonstr), t));
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", Ride.class.getSimpleName(), jsonstr));
        }
    }

    /**
     * Expects a JSON array. The result keeps the array's order, which RideHelper.sortDesc can then
     * reorder by pickup time.
     */
    public static Ride[] createMultiple(String jsonstr) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonstr, Ride[].class);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", Ride.class.getSimpleName(), jsonstr));
        }
    }

    /**
     * Each call returns a newly parsed Ride, so a caller can modify it without affecting later
     * calls.
     */
    public static Ride createTestDispatch() {
        // Declared before the try so that the catch block can still quote it in the error message.
        String jsonstr = "";
        try {
            // The sample sets status to dispatched and dispatch_type to ondemand, the values
            // RideHelper.findActiveRide(Ride) checks for. Gson skips any key for which Ride has no
            // field.
            jsonstr = "{\n" +
                    "  \"modified\" : \"0001-01-01T00:00:00Z\",\n" +
                    "  \"vehicle_type\" : 0,\n" +
                    "  \"status\" : \"dispatched\",\n" +
                    "  \"status_ongoing_stage\" : \"\",\n" +
                    "  \"carried_out_by\" : [\n" +
                    "\n" +
                    "  ],\n" +
                    "  \"fleet\" : 5756749483081728,\n" +
                    "  \"pickup\" : {\n" +
                    "    \"lng\" : 1.207558,\n" +
                    "    \"lat\" : 46.138714,\n" +
                    "    \"delay\" : 0,\n" +
                    "    \"time\" : \"2015-08-08T13:41:05.979Z\",\n" +
                    "    \"location\" : \"Rancon, France\"\n" +
                    "  },\n" +
                    "  \"taken_by\" : {\n" +
                    "    \"email\" : \"\",\n" +
                    "    \"organisation\" : 0,\n" +
                    "    \"full_name\" : \"Test Passenger\",\n" +
                    "    \"team\" : 0,\n" +
                    "    \"passenger\" : 0,\n" +
                    "    \"phone_number\" : \"\"\n" +
                    "  },\n" +
                    "  \"estimated_distance\" : 6225,\n" +
                    "  \"duration\" : 0,\n" +
                    "  \"fare\" : {\n" +
                    "    \"per_hour_waiting_price\" : 0,\n" +
                    "    \"per_hour_hiring_price\" : 0,\n" +
                    "    \"Cancellation\" : {\n" +
                    "      \"type\" : \"\",\n" +
                    "      \"value\" : 0\n" +
                    "    },\n" +
                    "    \"minimum_price\" : 0,\n" +
                    "    \"tax\" : 0,\n" +
                    "    \"per_hour_price\" : 0,\n" +
                    "    \"starting_price\" : 0,\n" +
                    "    \"per_km_price\" : 0,\n" +
                    "    \"vehicle_type_markups\" : null,\n" +
                    "    \"energy_type_markups\" : null\n" +
                    "  },\n" +
                    "  \"currency\" : \"EUR\",\n" +
                    "  \"energy_type\" : 0,\n" +
                    "  \"total\" : 0,\n" +
                    "  \"dispatch_type\" : \"ondemand\",\n" +
                    "  \"id\" : 5509821075816448,\n" +
                    "  \"booking\" : 6422457602801664,\n" +
                    "  \"dropoff\" : {\n" +
                    "    \"lng\" : 1.2328149,\n" +
                    "    \"lat\" : 46.1122063,\n" +
                    "    \"delay\" : 0,\n" +
                    "    \"time\" : \"2015-08-08T13:55:56.979Z\",\n" +
                    "    \"location\" : \"Ch\u00e2teauponsac, France\"\n" +
                    "  },\n" +
                    "  \"distance\" : 0,\n" +
                    "  \"estimated_duration\" : 14,\n" +
                    "  \"pob\" : {\n" +
                    "    \"delay\" : 0,\n" +
                    "    \"time\" : \"0001-01-01T00:00:00Z\"\n" +
                    "  },\n" +
                    "  \"created\" : \"0001-01-01T00:00:00Z\"\n" +
                    "}";
            Gson gson = new Gson();
            return gson.fromJson(jsonstr, Ride.class);
        } catch (Throwable t) {
            // Reached only if the sample no longer fits Ride's mapping, because building the
            // string itself cannot fail.
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", Ride.class.getSimpleName(), jsonstr));
        }
    }
}
