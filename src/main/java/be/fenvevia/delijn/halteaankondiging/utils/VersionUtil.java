/*
 * Reads this app's versionName from the package manager; the private constructor keeps the class
 * static-only.
 */
package be.fenvevia.delijn.halteaankondiging.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {

    private VersionUtil() {
    }

    /**
     * The versionName that the package manager holds for this app.
     */
    public static String getApplicationVersion(Context context) throws PackageManager.NameNotFoundException {
        // Flag 0 asks for no extra package data; NameNotFoundException goes to the caller.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
