/*
 * Derives the display state and alert state of each station from the route watcher service held in
 * LijnApplication: its closest, next and destination stations, its last known location and its
 * extrapolation factor. It classifies list positions, estimates minutes to a station, tells
 * whether a station is the pending destination, and picks the station nearest a location.
 * Positions are compared by indexOf, so the order of the list is treated as the order of travel.
 */
package be.fenvevia.delijn.halteaankondiging.utils;

import android.location.Location;
import android.location.LocationManager;

import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.model.Station;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StationUtil {

    public static TimeIndication calculateTimeIndication(int position, List<Station> stations) {
        Station closestStation = LijnApplication.getRouteWatcherService().getClosestStation();
        // The index is -1 when the closest station is null or not in the list, and then every
        // position is UPCOMING.
        int closestIndex = stations.indexOf(closestStation);
        if (closestIndex < position) {
            return TimeIndication.UPCOMING_STATION;
        } else if (closestIndex == position) {
            // Stopped when in range of the station or at the last station
            if (!isInRange(position, stations, LijnApplication.getRouteWatcherService().getLastKnownLocation())
                    && position != stations.size() - 1) {
                // At the closest position, the station is STOPPED only within 30 m of the last
                // known location or at the final position. Otherwise it already counts as PASSED.
                return TimeIndication.PASSED_STATION;
            }
            return TimeIndication.STOPPED_AT_STATION;
        } else {
            return TimeIndication.PASSED_STATION;
        }
    }

    private static boolean isInRange(int position, List<Station> stations, Location lastKnownLocation) {
        Station station = stations.get(position);
        Location stationLocation = null;
        if (station != null) {
            stationLocation = new Location(LocationManager.GPS_PROVIDER);
            stationLocation.setLatitude(station.getLatitude());
            stationLocation.setLongitude(station.getLongitude());
        }
        // lastKnownLocation must be non-null whenever the station is non-null.
        if (stationLocation != null && lastKnownLocation.distanceTo(stationLocation) <= GpsUtil.getMinDistanceToStation()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the minutes until the given station, counted from the closest station, using the
     * same formula as NotificationUtil. It returns null when there is no closest station.
     */
    public static Integer calculateMinutesToClosestStation(Station station) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("0001-01-01'T'HH:mm:ssZ", Locale.ENGLISH);
        Integer diffInMinutes = null;
        if (LijnApplication.getRouteWatcherService().getClosestStation() != null) {
            long minutesToStation;
            Date currStationDate = format.parse(LijnApplication.getRouteWatcherService().getClosestStation().getTimeStamp());
            Date stationDate = format.parse(station.getTimeStamp());
            minutesToStation = TimeUnit.MILLISECONDS.toMinutes(stationDate.getTime() - currStationDate.getTime());

            // getNextStation must be non-null whenever a closest station exists. Example: closest
            // 08:00:00, next 08:03:00, station 08:12:00 and factor 1.0 give 12 − 3 = 9.
            Date nextStationDate = format.parse(LijnApplication.getRouteWatcherService().getNextStation().getTimeStamp());
            long differenceNext = nextStationDate.getTime() - currStationDate.getTime();
            long difInSecond = TimeUnit.MILLISECONDS.toSeconds(differenceNext);
            float minutes = difInSecond * LijnApplication.getRouteWatcherService().getExtrapolationFactor() / 60.0f;

            diffInMinutes = Math.round(minutesToStation - Math.round(minutes));
        }
        return diffInMinutes;
    }

    public static boolean hasAlert(Station station, List<Station> stations) {
        // If the closest station is not in the list, its index is -1, so the destination still
        // shows an alert. The alert goes away once the closest station is past the destination.
        return LijnApplication.getRouteWatcherService().getDestinationStation() != null
                && station.getStationId().equals(LijnApplication.getRouteWatcherService().getDestinationStation().getStationId())
                && stations.indexOf(LijnApplication.getRouteWatcherService().getClosestStation()) <= stations.indexOf(station);
    }

    /**
     * Berekent de dichtst bijzijnde station
     *
     * @param stations    lijst stations
     * @param location    computed location
     * @return dichtstbijzijnde station
     */
    public static Station defineClosestStation(List<Station> stations, Location location) {
        // Starts as null, so an empty list or a null location returns null.
        Station closestStation = null;
        float distance = 0;

        for (int i = 0; i < stations.size(); i++) {

            Station currStation = stations.get(i);

            Location destLocation = new Location(LocationManager.GPS_PROVIDER);
            destLocation.setLatitude(currStation.getLatitude());
            destLocation.setLongitude(currStation.getLongitude());

            if (location != null) {

                float distanceCalc = destLocation.distanceTo(location);

                // The first station sets the starting minimum, and a later station replaces it
                // only when it is strictly nearer. On a tie, the earlier station wins.
                if (i == 0) {
                    closestStation = currStation;
                    distance = distanceCalc;
                } else {
                    if (distanceCalc < distance) {
                        closestStation = currStation;
                        distance = distanceCalc;
                    }
                }
            }
        }

        return closestStation;
    }

    public enum TimeIndication {
        PASSED_STATION, STOPPED_AT_STATION, UPCOMING_STATION
    }
}
