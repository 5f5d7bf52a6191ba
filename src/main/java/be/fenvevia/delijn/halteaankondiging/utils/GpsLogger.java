/*
 * Appends GPS debug lines to one file, GpsData/GpsLog.gpx under the shared Downloads directory,
 * and only while LijnApplication.isGpsLogAllowed() returns true. appendLogInformation writes a
 * line of text supplied by the caller. appendLogLocation writes one trkpt element built by
 * formatLocationToGpxString. Both methods find the folder through getStorageDir, create the file
 * on first use and reopen it in append mode on each call, so earlier entries are kept.
 */
package be.fenvevia.delijn.halteaankondiging.utils;

import android.location.Location;
import android.os.Environment;

import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GpsLogger {

    private static final String STORAGE_DIRECTORY = "GpsData";
    private static final String STORAGE_FILE = "GpsLog.gpx";

    private GpsLogger() {
    }

    public static void appendLogInformation(String information) throws IOException {
        if (LijnApplication.isGpsLogAllowed()) {
            File log = new File(getStorageDir(STORAGE_DIRECTORY), STORAGE_FILE);
            // If the file is missing and createNewFile returns false, the line is dropped without
            // an error. An IOException thrown while creating the file goes to the caller.
            if (log.exists() || log.createNewFile()) {
                BufferedWriter buf = new BufferedWriter(new FileWriter(log, true));
                buf.append(information);
                buf.newLine();
                buf.flush();
                buf.close();
            }
        }
    }

    public static void appendLogLocation(Location lastKnownLocation) throws IOException {
        if (LijnApplication.isGpsLogAllowed()) {
            File log = new File(getStorageDir(STORAGE_DIRECTORY), STORAGE_FILE);
            if (log.exists() || log.createNewFile()) {
                BufferedWriter buf = new BufferedWriter(new FileWriter(log, true));
                buf.append(formatLocationToGpxString(lastKnownLocation));
                buf.newLine();
                buf.flush();
                buf.close();
            }
        }
    }

    private static String formatLocationToGpxString(Location location) {
        // The name attribute records when the line was written, not the time of the fix. It uses
        // day-month-year and hours:minutes:seconds in the device time zone.
        String name = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        return "<trkpt lat='" + location.getLatitude() + "' lon='" + location.getLongitude() + "' name='" + name + "'></trkpt>";
    }

    private static File getStorageDir(String directoryName) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), directoryName);
        // mkdirs also creates any missing parent folders, and an existing GpsData folder is reused
        // as it is.
        if (!file.exists() && !file.mkdirs()) {
            throw new IOException("Directory not created");
        }
        return file;
    }
}
