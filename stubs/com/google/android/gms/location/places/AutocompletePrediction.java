// Stand-in for Google Play services' AutocompletePrediction: one prediction of a Place Autocomplete
// answer. The answer marks no matched ranges, so the match style has nothing to apply to.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String description;

    public AutocompletePrediction(String placeId, String description) {
        this.placeId = placeId;
        this.description = description;
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return description;
    }
}
