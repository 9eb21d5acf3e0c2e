// Stand-in for Google Play services' CameraUpdateFactory: camera moves with real Web Mercator
// arithmetic (256 dp tiles); fitting bounds uses the map view's size, or the screen's before layout.
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View view) {
                return new CameraPosition(latLng, clampZoom(zoom));
            }
        };
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View view) {
                return new CameraPosition(current.target, clampZoom(current.zoom - 1));
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View view) {
                DisplayMetrics metrics = view.getResources().getDisplayMetrics();
                // Before layout the view's size is 0, so the screen size is used instead. Play
                // services instead throws IllegalStateException for this update when the map view
                // has not been laid out.
                int width = view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
                int height = view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
                double tile = 256 * metrics.density;
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                if (lngSpan < 0) {
                    lngSpan += 360;
                }
                double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
                double zoomX = log2(Math.max(1, width - 2 * padding) / tile * 360 / lngSpan);
                double zoomY = log2(Math.max(1, height - 2 * padding) / tile * 2 * Math.PI / latSpan);
                return new CameraPosition(bounds.getCenter(), clampZoom(Math.min(zoomX, zoomY)));
            }
        };
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
