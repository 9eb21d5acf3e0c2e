package com.brivavel.shiftdriver.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

/**
 * Builds, for asynchronous use, the same requests that {@link DriverAPI} sends synchronously,
 * with the headers of its GET and POST helpers: the stored token is sent only when present.
 */
public class DriverAPIRequestBuilder {

    /**
     * GET /affiliations/available, answered with a Fleet[] (as DriverAPI.availFleets).
     */
    public static Request availFleets(Context ctx) {
        String url = String.format("%s/affiliations/available", ctx.getString(R.string.driver_api_endpoint));
        return builder(ctx, url).get().build();
    }

    /**
     * POST /affiliations with {"buying_fleet":fleetId}, answered with an Affiliation (as
     * DriverAPI.createAffiliation).
     */
    public static Request createAffiliation(Context ctx, Long fleetId) {
        Affiliation affiliationBody = new Affiliation();
        affiliationBody.setBuyingFleet(fleetId);
        String payload = new Gson().toJson(affiliationBody);
        String url = String.format("%s/affiliations", ctx.getString(R.string.driver_api_endpoint));

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        return builder(ctx, url).post(body).build();
    }

    /**
     * GET /appdata/all, answered with the raw app data object (as DriverAPI.appDataAll).
     */
    public static Request appDataAll(Context ctx) {
        String url = String.format("%s/appdata/all", ctx.getString(R.string.driver_api_endpoint));
        return builder(ctx, url).get().build();
    }

    private static Request.Builder builder(Context ctx, String url) {
        String driverApiClientToken = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.driver_api_client_token), null);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json");
        if(!TextUtils.isEmpty(driverApiClientToken)) {
            builder.addHeader("Authorization", driverApiClientToken);
            builder.addHeader("Client-Token", driverApiClientToken);
        }
        return builder;
    }

}
