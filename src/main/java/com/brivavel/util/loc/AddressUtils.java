package com.brivavel.util.loc;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.move.withmove.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that turn a Location into Geocoder results or one printable address line.
 */
public class AddressUtils {
    protected static final String TAG = AddressUtils.class.getName();

    /**
     * Geocodes in English and asks for at most one result. I/O failures and invalid coordinates
     * are both rethrown as IllegalStateException carrying the localized message, so callers handle
     * a single exception type.
     */
    public static List<Address> geocodeLocationListAddresses(Context ctx, Location location) throws Exception {
        Geocoder geocoder = new android.location.Geocoder(ctx, Locale.ENGLISH);

        // Address found using the Geocoder.
        List<Address> addresses = null;
        String errorMessage = null;

        try {
            // Using getFromLocation() returns an array of Addresses for the area immediately
            // surrounding the given latitude and longitude. The results are a best guess and are
            // not guaranteed to be accurate.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = ctx.getString(R.string.service_not_available);
            Log.e(TAG, errorMessage, ioException);
            throw new IllegalStateException(errorMessage);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = ctx.getString(R.string.invalid_lat_long_used);
            Log.e(TAG, errorMessage + ". " +
                            "Latitude = " + location.getLatitude() +
                            ", Longitude = " + location.getLongitude(),
                    illegalArgumentException);
            throw new IllegalStateException(errorMessage);
        }

        return addresses; //<-- can be empty!
    }

    /**
     * Uses the device locale, unlike the English lookup above. The returned string is one of three
     * things: the first non-empty address line, null when nothing was found, or the localized
     * error text on failure.
     */
    public static String geocodeLocation(final Activity activity, Location location) {
        String errorMessage = "";
        try {
            android.location.Geocoder geocoder = new android.location.Geocoder(activity, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            errorMessage = AddressUtils.firstValidAddressLine(addresses);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = activity.getString(R.string.service_not_available);
            Log.e(TAG, errorMessage, ioException);
            final String finalErrorMessage = errorMessage;
            // getFromLocation blocks, so this may run off the main thread. The snackbar has to be
            // posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnackbarHelper.createSnackbarError(activity, finalErrorMessage);
                }
            });
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = activity.getString(R.string.invalid_lat_long_used);
            Log.e(TAG, errorMessage + ". " +
                            "Latitude = " + location.getLatitude() +
                            ", Longitude = " + location.getLongitude(),
                            illegalArgumentException
            );
            final String finalErrorMessage = errorMessage;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SnackbarHelper.createSnackbarError(activity, finalErrorMessage);
                }
            });
        }

        return errorMessage;
    }

    /**
     * Only the first Address is examined and later entries are ignored. Returns null for a null
     * list (a Geocoder with no backend service gives one), an empty list, or when every line is
     * empty.
     */
    public static String firstValidAddressLine(List<Address> addressList) {
        if (addressList != null && !addressList.isEmpty()) {
            Address address = addressList.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();
            // Return the first non-empty address line (getMaxAddressLineIndex() is inclusive).
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (!address.getAddressLine(i).isEmpty()) {
                    return address.getAddressLine(i);
                }
            }
        }

        return null;
    }
}
