package com.brivavel.shiftdriver.ui;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Address suggestions for an AutoCompleteTextView, asked from the Places Geo Data API through the
 * caller's GoogleApiClient. The query runs on the Filter's worker thread and waits for the answer
 * there; each row shows a suggestion's full text.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete> implements Filterable {
    private static final String TAG = PlaceAutocompleteAdapter.class.getSimpleName();

    /**
     * Longest wait for one set of suggestions.
     */
    private static final long AUTOCOMPLETE_TIMEOUT_SECONDS = 60;

    private final GoogleApiClient googleApiClient;
    private final LatLngBounds bounds;
    private final AutocompleteFilter placeFilter;

    /**
     * Suggestions for the last finished query; replaced as a whole on each new result.
     */
    private List<PlaceAutocomplete> resultList = new ArrayList<>();

    /**
     * @param bounds      area the suggestions are biased to
     * @param placeFilter restricts the kinds of places, or null for all
     */
    public PlaceAutocompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                    LatLngBounds bounds, AutocompleteFilter placeFilter) {
        super(context, resource);
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;
        this.placeFilter = placeFilter;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<PlaceAutocomplete> suggestions = null;
                if (constraint != null) {
                    suggestions = getAutocomplete(constraint);
                }
                // No text or a failed query shows no suggestions.
                if (suggestions == null) {
                    suggestions = new ArrayList<>();
                }
                results.values = suggestions;
                results.count = suggestions.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                resultList = (List<PlaceAutocomplete>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Runs on the Filter's worker thread and blocks until the API answers. Returns null when the
     * client is not connected or the query fails.
     */
    private List<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {
        if (!googleApiClient.isConnected()) {
            Log.e(TAG, "GoogleApiClient not connected, no autocomplete for " + constraint);
            return null;
        }

        PendingResult<AutocompletePredictionBuffer> pendingResult = Places.GeoDataApi
                .getAutocompletePredictions(googleApiClient, constraint.toString(), bounds, placeFilter);
        AutocompletePredictionBuffer predictions = pendingResult.await(AUTOCOMPLETE_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        // The buffer is released on both paths.
        if (!predictions.getStatus().isSuccess()) {
            Log.e(TAG, "Error getting autocomplete predictions: " + predictions.getStatus());
            predictions.release();
            return null;
        }

        List<PlaceAutocomplete> suggestions = new ArrayList<>(predictions.getCount());
        for (AutocompletePrediction prediction : predictions) {
            suggestions.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
        }
        predictions.release();
        return suggestions;
    }

    /**
     * One suggestion: the place id to look the place up by, and the text shown for it.
     */
    public static class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        /**
         * The row text, and the text the AutoCompleteTextView fills in when a row is picked.
         */
        @Override
        public String toString() {
            return description.toString();
        }
    }
}
