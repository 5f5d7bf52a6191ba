/*
 * Sends errors to Crashlytics for the RELEASE and TEST targets and to logcat for the others,
 * choosing the route from the target given at construction.
 */
package be.fenvevia.delijn.halteaankondiging.app.errorhandler;

import android.content.Context;
import android.util.Log;

import be.fenvevia.delijn.halteaankondiging.app.configuration.Target;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ErrorHandlerForCrashlytics implements ErrorHandler {

    private final static String TAG = "HalteAankondiging";

    private final Context context;
    private final Target target;

    public ErrorHandlerForCrashlytics(Context context, Target target) {
        this.context = context;
        this.target = target;
    }

    // Crashlytics are not initialized in development and mock targets
    @Override
    public void init() {
        // After starting Fabric, RELEASE and TEST fall through into the empty default branch,
        // which does nothing more.
        switch (target) {
            case RELEASE:
            case TEST:
                Fabric.with(context, new Crashlytics());
            default:
                break;
        }
    }

    @Override
    public void handleError(final String message, final Throwable throwable) {
        // In RELEASE and TEST only the throwable reaches Crashlytics, and the message is dropped.
        switch (target) {
            case RELEASE:
            case TEST:
                Crashlytics.logException(throwable);
                break;
            default:
                // Logcat gets the message plus the throwable's cause, not the throwable itself. A
                // null throwable, or one without a cause, logs the message alone.
                if (throwable != null && throwable.getCause() != null) {
                    Log.e(TAG, message + " " + throwable.getCause().toString());
                } else {
                    Log.e(TAG, message);
                }
                break;
        }
    }
}
