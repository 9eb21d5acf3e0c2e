// Stand-in for Google Play services' AutocompleteFilter: callers pass null (no filter), so it has no
// settings here.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}
