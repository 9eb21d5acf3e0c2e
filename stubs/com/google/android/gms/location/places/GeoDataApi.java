// Stand-in for Google Play services' GeoDataApi: asks Google's Places web service (Place
// Autocomplete and Place Details). A status other than OK / ZERO_RESULTS becomes an ERROR status,
// a failed call a NETWORK_ERROR.
package com.google.android.gms.location.places;

import android.location.Location;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class GeoDataApi {
    private static final String PLACE_WEB_SERVICE = "https://maps.googleapis.com/maps/api/place/";

    private final OkHttpClient http = new OkHttpClient();

    /**
     * The client argument is never read here. Each ID gets its own Place Details web request, in
     * order, and the first answer whose status is not OK or ZERO_RESULTS ends the call with that
     * status and no places.
     */
    public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String... placeIds) {
        return new PendingResult<>(new Callable<PlaceBuffer>() {
            @Override
            public PlaceBuffer call() {
                List<Place> places = new ArrayList<>();
                try {
                    for (String placeId : placeIds) {
                        JSONObject answer = ask("details", "placeid", placeId);
                        Status status = statusOf(answer);
                        if (!status.isSuccess()) {
                            return new PlaceBuffer(status, new ArrayList<Place>());
                        }
                        JSONObject result = answer.getJSONObject("result");
                        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
                        places.add(new Place(result.getString("place_id"), result.optString("name"),
                                result.optString("formatted_address"),
                                new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
                    }
                    return new PlaceBuffer(new Status(CommonStatusCodes.SUCCESS, null, null), places);
                } catch (IOException | JSONException e) {
                    return new PlaceBuffer(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString(), null), new ArrayList<Place>());
                }
            }
        });
    }

    // The bounds bias the answer to the circle around their center that reaches their corners.
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
            final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        // The filter argument is never read, unlike Play services, which restricts predictions by
        // it. The client argument is not read either.
        return new PendingResult<>(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                try {
                    JSONObject answer;
                    if (bounds == null) {
                        answer = ask("autocomplete", "input", query);
                    } else {
                        LatLng center = bounds.getCenter();
                        float[] radius = new float[1];
                        Location.distanceBetween(center.latitude, center.longitude,
                                bounds.northeast.latitude, bounds.northeast.longitude, radius);
                        answer = ask("autocomplete", "input", query,
                                "location", center.latitude + "," + center.longitude,
                                "radius", String.valueOf(Math.round(radius[0])));
                    }
                    Status status = statusOf(answer);
                    JSONArray found = answer.optJSONArray("predictions");
                    for (int i = 0; status.isSuccess() && found != null && i < found.length(); i++) {
                        JSONObject prediction = found.getJSONObject(i);
                        predictions.add(new AutocompletePrediction(prediction.getString("place_id"),
                                prediction.getString("description")));
                    }
                    return new AutocompletePredictionBuffer(status, predictions);
                } catch (IOException | JSONException e) {
                    return new AutocompletePredictionBuffer(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString(), null),
                            predictions);
                }
            }
        });
    }

    private JSONObject ask(String service, String... params) throws IOException, JSONException {
        HttpUrl.Builder url = HttpUrl.parse(PLACE_WEB_SERVICE + service + "/json").newBuilder();
        for (int i = 0; i < params.length; i += 2) {
            url.addQueryParameter(params[i], params[i + 1]);
        }
        Request request = new Request.Builder().url(url.build()).get().build();
        return new JSONObject(http.newCall(request).execute().body().string());
    }

    private static Status statusOf(JSONObject answer) {
        String status = answer.optString("status");
        if (status.equals("OK") || status.equals("ZERO_RESULTS")) {
            return new Status(CommonStatusCodes.SUCCESS, status, null);
        }
        return new Status(CommonStatusCodes.ERROR, status, null);
    }
}
