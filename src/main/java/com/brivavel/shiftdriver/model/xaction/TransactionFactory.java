/*
 * Parses a JSON array into Transaction objects with Gson. On failure, the raw input and the cause
 * are sent to Crashlytics as a non-fatal exception. The thrown RuntimeException carries only the
 * message.
 */
package com.brivavel.shiftdriver.model.xaction;

import com.brivavel.shiftdriver.model.xaction.json.Transaction;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

public class TransactionFactory {

	public static Transaction[] create(String jsonstr) {
        try {
            Gson gson = new Gson();
            Transaction[] data = gson.fromJson(jsonstr, Transaction[].class);
            return data;
        } catch (Throwable t) {
			Crashlytics.logException(new IllegalStateException(String.format("jsonstr=%s", jsonstr), t));
            throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", Transaction.class.getSimpleName(), jsonstr));
        }
	}

}
