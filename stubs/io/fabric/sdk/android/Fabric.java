// Stand-in for Fabric (io.fabric.sdk.android), the crash-report SDK's starter: a plain stand-in that notes
// the start and its kits in the Android log. The kits work whether or not it ran.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        StringBuilder names = new StringBuilder();
        for (Kit kit : kits) {
            names.append(' ').append(kit.getClass().getSimpleName());
        }
        Log.i(TAG, "started for " + context.getClass().getName() + " with" + names);
        return new Fabric();
    }
}
