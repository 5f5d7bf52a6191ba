/*
 * Stand-in for the Crashlytics kit, which no registry serves: errors handed to it are written to
 * logcat under the tag Crashlytics.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    /**
     * Unlike the kit, nothing is kept for upload.
     */
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
