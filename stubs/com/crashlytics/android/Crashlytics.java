// Stand-in for Crashlytics (com.crashlytics.android), a crash-report service: a plain stand-in that writes
// each reported exception, with the user it was told about, to the Android log. Works before Fabric.with ran.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static volatile String userIdentifier;
    private static volatile String userEmail;
    private static volatile String userName;

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception, user id=" + userIdentifier + " email=" + userEmail + " name=" + userName, throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i(TAG, "user id=" + identifier);
    }

    public static void setUserEmail(String email) {
        userEmail = email;
        Log.i(TAG, "user email=" + email);
    }

    public static void setUserName(String name) {
        userName = name;
        Log.i(TAG, "user name=" + name);
    }
}
