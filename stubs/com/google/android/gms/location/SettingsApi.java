// Stand-in for Google Play services' SettingsApi: checks the device's LocationManager. SUCCESS when
// the provider the requests need is on (GPS for high accuracy where the device has GPS, else GPS or
// network), RESOLUTION_REQUIRED with the location settings screen as resolution when it is off,
// SETTINGS_CHANGE_UNAVAILABLE when the device has neither provider.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = FusedLocationProviderApi.locationManager(client);
        List<String> providers = manager.getAllProviders();
        boolean hasGps = providers.contains(LocationManager.GPS_PROVIDER);
        boolean needsGps = false;
        for (LocationRequest locationRequest : request.requests) {
            needsGps |= locationRequest != null && locationRequest.priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
        }

        Status status;
        if (!hasGps && !providers.contains(LocationManager.NETWORK_PROVIDER)) {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null, null);
        } else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || (!(needsGps && hasGps) && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS, null, null);
        } else {
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
