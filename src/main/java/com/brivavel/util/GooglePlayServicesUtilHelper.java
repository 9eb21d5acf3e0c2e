package com.brivavel.util;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.brivavel.shiftdriver.Constants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayServicesUtilHelper {
    private static final String TAG = GooglePlayServicesUtilHelper.class.getSimpleName();

    /**
     * Checks that Google Play services are available. When they are not, shows Google's error
     * dialog (if the error has one), whose result comes back to the activity with request code
     * Constants.PLAY_SERVICES_RESOLUTION_REQUEST.
     *
     * @param activity the activity that shows the dialog
     * @return true if Google Play services are available
     */
    public static boolean servicesConnected(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        Log.w(TAG, String.format("Google Play services not available resultCode=%s", resultCode));
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                Constants.PLAY_SERVICES_RESOLUTION_REQUEST);
        if (errorDialog != null) {
            errorDialog.show();
        }
        return false;
    }

}
