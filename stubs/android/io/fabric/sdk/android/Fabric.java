/*
 * Stand-in for Fabric, which no registry serves: with() starts the given kits, which here only
 * means noting them in logcat.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Returns void; the library's with() returns a Fabric.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
        }
    }
}
