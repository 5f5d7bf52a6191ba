/*
 * Holds shared GPS settings: a high-accuracy location request with a 3 s interval and a fastest
 * rate of 1 s, a check that the GPS provider is on, and a mapping from a fix's accuracy radius to
 * BAD, MEDIUM or GOOD. StationUtil.isInRange compares distanceTo results, which are in meters,
 * against getMinDistanceToStation.
 */
package be.fenvevia.delijn.halteaankondiging.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationRequest;

public class GpsUtil {

    private static final int INTERVAL = 3 * 1000; // 3 seconde
    private static final int FASTEST_INTERVAL = 1000; // 1 seconde
    private static final int MIN_DISTANCE_TO_STATION = 30;
    private static final int MAX_CLOSEST_DISTANCE = 10000;

    private GpsUtil() {
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location being on does not count.
        return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        return locationRequest;
    }

    /**
     * Location wordt afgekeurd indien groter dan 50 meter (accuraat)
     *
     * @param location de locatie
     */
    public static GpsStatus getGpsStatus(Location location) {
        if (location != null) {
            float accuracy = location.getAccuracy();
            // Both bounds are exclusive: accuracy 24.9 is GOOD, 25 is MEDIUM and 50 is BAD. A null
            // location is also BAD.
            if (accuracy < 25) {
                return GpsStatus.GOOD;
            } else if (accuracy < 50) {
                return GpsStatus.MEDIUM;
            }
        }
        return GpsStatus.BAD;
    }

    public static int getMinDistanceToStation() {
        return MIN_DISTANCE_TO_STATION;
    }

    public static int getMaxClosestDistance() {
        return MAX_CLOSEST_DISTANCE;
    }

    public enum GpsStatus {
        BAD, MEDIUM, GOOD
    }
}
