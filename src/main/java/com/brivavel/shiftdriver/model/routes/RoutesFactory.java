/*
 * Parses a JSON string into a Routes object with Gson; any parse failure is printed and rethrown
 * as a RuntimeException whose message embeds the raw input.
 */
package com.brivavel.shiftdriver.model.routes;

import com.brivavel.shiftdriver.model.routes.json.Routes;
import com.google.gson.Gson;

public class RoutesFactory {

	public static Routes create(String jsonstr) {
		try {
			Gson gson = new Gson();
			Routes data = gson.fromJson(jsonstr, Routes.class);
			return data;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException(String.format("Could not unmarshall %s.  jsonstr response=%s", Routes.class.getSimpleName(), jsonstr));
		}
	}

}
