/*
 * Parses a JSON message into an AffiliationPubNub with Gson. Any failure, Errors included, is
 * printed and rethrown as a RuntimeException that quotes the input.
 */
package com.brivavel.shiftdriver.model.pubnub.affiliation;

import com.brivavel.shiftdriver.model.pubnub.affiliation.json.AffiliationPubNub;
import com.google.gson.Gson;

public class AffiliationPubNubFactory {

    public static AffiliationPubNub create(String jsonstr) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonstr, AffiliationPubNub.class);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", AffiliationPubNub.class.getSimpleName(), jsonstr));
        }
    }
}
