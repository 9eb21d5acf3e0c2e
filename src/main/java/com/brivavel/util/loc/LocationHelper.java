/*
 * Checks that both the GPS and network location providers are enabled and, when either is off,
 * shows a dialog whose OK button opens the system location settings.
 */
package com.brivavel.util.loc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.afollestad.materialdialogs.MaterialDialog;

public class LocationHelper {
    public static boolean locationServicesAvailDeviceCheck(final Activity src) {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = null;
        if (lm == null) {
            lm = (LocationManager) src.getSystemService(Context.LOCATION_SERVICE);
        }
        // Each provider is checked in its own try, so an exception from one leaves only that flag
        // false without skipping the other check.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // The dialog does not block, so the returned value reflects the settings as they were
        // before the user changes anything.
        if (!gps_enabled || !network_enabled) {
            new MaterialDialog.Builder(src)
                    .title("Use location?")
                    .content("Please set Location Services Mode to \"High Accuracy\"\n\nGPS, Wi-Fi, and cell networks are required")
                    .positiveText(android.R.string.ok)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            src.startActivity(myIntent);
                        }
                    })
                    .show();
        }

        return gps_enabled && network_enabled;
    }
}
