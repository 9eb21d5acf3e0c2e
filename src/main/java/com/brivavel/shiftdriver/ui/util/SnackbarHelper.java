/*
 * Shows Snackbar messages: either on a caller-supplied view for a caller-chosen duration, or, for
 * errors, on the activity's coordLayout view for LENGTH_LONG.
 */
package com.brivavel.shiftdriver.ui.util;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.brivavel.shiftdriver.R;

public class SnackbarHelper {
    public static void createSnackbarMessage(View coordLayout, String msg, int
            snackBarLength) {
        final Snackbar snackbar = Snackbar.make(coordLayout, msg, snackBarLength);
        snackbar.show();
    }

    public static void createSnackbarError(Activity activity, String msg) {
        final Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.coordLayout),
                msg, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
}
