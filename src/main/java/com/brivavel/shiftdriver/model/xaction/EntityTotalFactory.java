/*
 * Parses a JSON array into EntityTotal objects with Gson. On failure, the raw input and the cause
 * are sent to Crashlytics as a non-fatal exception. The thrown RuntimeException carries only the
 * message.
 */
package com.brivavel.shiftdriver.model.xaction;

import com.brivavel.shiftdriver.model.xaction.json.EntityTotal;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

public class EntityTotalFactory {

	public static EntityTotal[] create(String jsonstr) {
        try {
            Gson gson = new Gson();
            EntityTotal[] data = gson.fromJson(jsonstr, EntityTotal[].class);
            return data;
        } catch (Throwable t) {
			Crashlytics.logException(new IllegalStateException(String.format("jsonstr=%s", jsonstr), t));
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", EntityTotal.class.getSimpleName(), jsonstr));
        }
	}

}
