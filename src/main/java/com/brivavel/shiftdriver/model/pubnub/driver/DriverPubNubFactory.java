/*
 * Parses a JSON message into a DriverPubNub with Gson. Any Throwable is printed and replaced by a
 * RuntimeException whose message includes the raw input.
 */
package com.brivavel.shiftdriver.model.pubnub.driver;

import com.brivavel.shiftdriver.model.pubnub.driver.json.DriverPubNub;
import com.google.gson.Gson;

public class DriverPubNubFactory {

    public static DriverPubNub create(String jsonstr) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonstr, DriverPubNub.class);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", DriverPubNub.class.getSimpleName(), jsonstr));
        }
    }
}
