/*
 * Picks a small logo URL for a driver: the stored small URL if it is non-empty, otherwise the full
 * URL with "=200" appended, otherwise null.
 */
package com.brivavel.shiftdriver.model.auth;

import android.text.TextUtils;

import com.brivavel.shiftdriver.model.auth.json.Driver;

public class DriverHelper {

    public static String getLogoUrlSmall(Driver driver) {
        return !TextUtils.isEmpty(driver.getLogoUrlSmall()) ?
                driver.getLogoUrlSmall() :
                !TextUtils.isEmpty(driver.getLogoUrl()) ?
                        String.format("%s=200", driver.getLogoUrl()) :
                        null;
    }

}
