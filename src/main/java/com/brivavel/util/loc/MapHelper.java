package com.brivavel.util.loc;

import android.location.Location;
import android.util.Log;

import com.brivavel.io.okhttp.LoggingInterceptor;
import com.brivavel.shiftdriver.Constants;
import com.brivavel.shiftdriver.model.googleplace.GooglePlaceFactory;
import com.brivavel.shiftdriver.model.googleplace.json.GooglePlace;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.List;

public class MapHelper {
    private static final String TAG = MapHelper.class.getSimpleName();

    /**
     * perform a synchronous okhttp request to get a GooglePlace object
     *
     * @param googleMapsKey the Google Maps API key
     * @param placeId       the Google place id to look up
     */
    public static GooglePlace googleMapsPlaceFromPlaceID(String googleMapsKey, String placeId) throws Exception {
        // execute() below blocks the calling thread, so call this off the main thread. The
        // response body goes to GooglePlaceFactory whatever the HTTP status.
        HttpUrl.Builder httpBuilder = HttpUrl.parse(Constants.GOOGLE_MAPS_PLACE_DETAILS).newBuilder();
        httpBuilder.addQueryParameter("placeid", placeId);
        httpBuilder.addQueryParameter("key", googleMapsKey);
        httpBuilder.addQueryParameter("language", "en");
        HttpUrl httpUrl = httpBuilder.build();
        Request request = new Request.Builder()
                .url(httpUrl.url())
                .get()
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        Response response = null;
        // A new client is built per call, with the logging interceptor attached.
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        response = client.newCall(request).execute();

        Log.i(TAG, "googleMapsPlaceFromPlaceID success");
        String jsonresp = response.body().string();
        GooglePlace googlePlace = GooglePlaceFactory.create(jsonresp);

        return googlePlace;
    }

    /**
     * Builds bounds symmetric about the center, so the center stays in the middle of the map. Each
     * axis extends by the largest distance from the center to any point. Example: center latitude
     * 10 with points at 9 and 13 gives a delta of 3, so latitudes run from 7 to 13. Empty contents
     * give a zero-size box at the center.
     */
    public static LatLngBounds calculateMapFitBounds(Location centerLocation, List<Location> contents) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        //seed the starting values to the center point
        double minLat = centerLocation.getLatitude(); //aka CENTER
        double minLong = centerLocation.getLongitude(); //aka CENTER
        double maxLat = centerLocation.getLatitude(); //aka CENTER
        double maxLong = centerLocation.getLongitude(); //aka CENTER

        for (Location destination : contents) {
            minLat = Math.min(minLat, destination.getLatitude());
            minLong = Math.min(minLong, destination.getLongitude());
            maxLong = Math.max(maxLong, destination.getLongitude());
            maxLat = Math.max(maxLat, destination.getLatitude());
        }

        //for possibly negative latitude and longitude degree values
        double biggestLatDegreesDelta = Math.max(
                Math.abs(centerLocation.getLatitude() - minLat),
                Math.abs(maxLat - centerLocation.getLatitude()));
        double biggestLongDegreesDelta = Math.max(
                Math.abs(centerLocation.getLongitude() - maxLong),
                Math.abs(minLong - centerLocation.getLongitude()));

        //if I calculate a smaller geobounding square then my points will exceed the square
        //this equalizes things out so the points just fit the square (at the max extents)
        minLat = centerLocation.getLatitude() - biggestLatDegreesDelta;
        minLong = centerLocation.getLongitude() - biggestLongDegreesDelta;

        boundsBuilder.include(new LatLng(minLat, minLong));

        maxLat = centerLocation.getLatitude() + biggestLatDegreesDelta;
        maxLong = centerLocation.getLongitude() + biggestLongDegreesDelta;

        boundsBuilder.include(new LatLng(maxLat, maxLong));

        return boundsBuilder.build();
    }
}
