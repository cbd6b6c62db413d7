package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the kit loader, which no registry serves: it only notes the kits it is given.
 */
public class Fabric {
    private static final String TAG = "Fabric";

    /**
     * This returns nothing and takes any objects, unlike Fabric, which takes kits and returns its
     * instance.
     */
    public static void with(Context context, Object... kits) {
        Log.d(TAG, "with " + kits.length + " kits");
    }
}
