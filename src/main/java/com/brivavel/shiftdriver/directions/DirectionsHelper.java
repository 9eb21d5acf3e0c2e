/*
 * Fetches a route between two Locations from the Google Maps Directions API and parses it into a
 * Routes object. The request URL is built from the endpoint constant and four query parameters,
 * then run synchronously on a new OkHttpClient with a LoggingInterceptor. The JSON body goes to
 * RoutesFactory. Any Throwable along the way is logged, reported to Crashlytics and turned into a
 * null return, so callers see failure only as null.
 */
package com.brivavel.shiftdriver.directions;

import android.location.Location;
import android.util.Log;

import com.brivavel.io.okhttp.LoggingInterceptor;
import com.brivavel.shiftdriver.Constants;
import com.brivavel.shiftdriver.model.routes.RoutesFactory;
import com.brivavel.shiftdriver.model.routes.json.Routes;
import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Helper class for requesting routes from the Google Maps Directions API.
 *
 */
public class DirectionsHelper {

    private final static String TAG = DirectionsHelper.class.getSimpleName();

    /**
     * Generates a directions call to Google Maps Directions API.
     *
     * @return Routes object with the routing info between two locations,
     *         or null if the request failed
     */
    public static Routes requestDirections(String googleMapsKey, Location locationFrom,
                                           Location locationTo) {
        // Starts as null and is assigned only after parsing succeeds, so an exception at any
        // earlier step makes the method return null.
        Routes routes = null;

        try {
            // Each location becomes a "lat,lng" string; with latitude 52.5 and longitude 13.4, %s
            // formats the doubles to give origin=52.5,13.4. If the endpoint constant is not a
            // well-formed http or https URL, HttpUrl.parse returns null and the chained newBuilder
            // call throws, which ends in the catch.
            HttpUrl urlEndpoint =
                    HttpUrl
                        .parse(Constants.GOOGLE_MAPS_DIRECTIONS)
                            .newBuilder()
                                .addQueryParameter(
                                    "origin",
                                    String.format(
                                        "%s,%s",
                                        locationFrom.getLatitude(),
                                        locationFrom.getLongitude()))
                                .addQueryParameter(
                                    "destination",
                                    String.format(
                                        "%s,%s",
                                        locationTo.getLatitude(),
                                        locationTo.getLongitude()))
                                .addQueryParameter(
                                    "key",
                                    googleMapsKey)
                                .addQueryParameter(
                                    "sensor",
                                    "true")
                                .build();

            Request request =
                    new Request
                            .Builder()
                                .url(urlEndpoint.url())
                                    .get()
                                        .header(
                                            "Accept",
                                            "application/json")
                                        .header(
                                            "Content-Type",
                                            "application/json")
                                                .build();

            OkHttpClient client = new OkHttpClient();

            // The interceptor is added only to this call's client, so the logging covers this
            // single request.
            client.interceptors().add(new LoggingInterceptor());

            // execute() blocks the calling thread until the response arrives or an IOException is
            // thrown.
            Response response = client.newCall(request).execute();

            Log.i(TAG, "requestDirections success");

            // The body can be consumed only once, so it is read fully into a String before
            // parsing.
            String jsonresp = response.body().string();

            routes = RoutesFactory.create(jsonresp);

        }catch(Throwable t) {

            // Failures are both logged locally and sent to Crashlytics; nothing is rethrown, and
            // routes stays null.
            Log.e(TAG, "ERROR requestDirections", t);
            Crashlytics.logException(t);

        }

        return routes;
    }

}
