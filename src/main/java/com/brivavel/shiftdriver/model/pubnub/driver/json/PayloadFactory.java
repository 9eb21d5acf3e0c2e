/*
 * Parses JSON into a Payload with Gson. On any failure it reports the error to Crashlytics and
 * then throws a RuntimeException that quotes the input.
 */
package com.brivavel.shiftdriver.model.pubnub.driver.json;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

public class PayloadFactory {

    public static Payload create(String jsonstr) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(jsonstr, Payload.class);
        } catch (Throwable t) {
            // Uses the stack trace text as the message so that it appears in the report.
            Crashlytics.logException(new IllegalStateException(Log.getStackTraceString(t), t));
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", Payload.class.getSimpleName(), jsonstr));
        }
    }
}
