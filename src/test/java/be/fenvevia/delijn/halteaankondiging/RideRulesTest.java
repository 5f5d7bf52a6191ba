/*
 * Checks the rules behind the route detail without a backend: the closest station, the passed,
 * stopped or upcoming indication, extrapolation towards the next station, the GPS status cut-offs
 * and the Parcel round trip of Route and Station. The tests share the app's single
 * RouteWatcherService. Each test sets the closest station, next station and last location it needs
 * directly on the service before querying.
 */
package be.fenvevia.delijn.halteaankondiging;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;

import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.model.Route;
import be.fenvevia.delijn.halteaankondiging.model.Station;
import be.fenvevia.delijn.halteaankondiging.services.RouteWatcherService;
import be.fenvevia.delijn.halteaankondiging.utils.GpsUtil;
import be.fenvevia.delijn.halteaankondiging.utils.StationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static be.fenvevia.delijn.halteaankondiging.utils.StationUtil.TimeIndication.PASSED_STATION;
import static be.fenvevia.delijn.halteaankondiging.utils.StationUtil.TimeIndication.STOPPED_AT_STATION;
import static be.fenvevia.delijn.halteaankondiging.utils.StationUtil.TimeIndication.UPCOMING_STATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The rules that the route detail and the ride rest on. */
@RunWith(RobolectricTestRunner.class)
public class RideRulesTest {

    private static Station station(String id, double latitude, double longitude) {
        Station station = new Station();
        station.setStationId(id);
        station.setDisplayName("Halte " + id);
        // Every station gets the same passage time; only the id, name and position differ.
        station.setTimeStamp("0001-01-01T10:00:00+0000");
        station.setLatitude(latitude);
        station.setLongitude(longitude);
        return station;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    // Three stops about 1.1 km apart on one meridian.
    private final List<Station> stations = Arrays.asList(station("1", 51.00, 3.7), station("2", 51.01, 3.7), station("3", 51.02, 3.7));
    /**
     * One shared instance whose state is not reset between tests, so each test sets every value it
     * reads.
     */
    private final RouteWatcherService service = LijnApplication.getRouteWatcherService();

    @Test
    public void closestStationIsTheNearestAndNullWithoutLocation() {
        // Without a location there is no closest station.
        assertNull(StationUtil.defineClosestStation(stations, null));
        // 51.012 is 0.002 degrees from stop index 1 and 0.008 from index 2, so index 1 is nearest.
        assertSame(stations.get(1), StationUtil.defineClosestStation(stations, location(51.012, 3.7)));
        // A point before the start of the list gives the first station.
        assertSame(stations.get(0), StationUtil.defineClosestStation(stations, location(50.9, 3.7)));
    }

    @Test
    public void timeIndicationAroundTheClosestStation() {
        service.setClosestStation(stations.get(1));
        // 51.0101 is about 11 m past stop index 1, so that stop counts as stopped at. Earlier
        // stops count as passed and later ones as upcoming.
        service.setLastKnownLocation(location(51.0101, 3.7));
        assertEquals(PASSED_STATION, StationUtil.calculateTimeIndication(0, stations));
        assertEquals(STOPPED_AT_STATION, StationUtil.calculateTimeIndication(1, stations));
        assertEquals(UPCOMING_STATION, StationUtil.calculateTimeIndication(2, stations));
        // Out of range, the closest station counts as passed, but for the last one.
        service.setLastKnownLocation(location(51.015, 3.7));
        assertEquals(PASSED_STATION, StationUtil.calculateTimeIndication(1, stations));
        service.setClosestStation(stations.get(2));
        assertEquals(STOPPED_AT_STATION, StationUtil.calculateTimeIndication(2, stations));
        // A closest station outside the list leaves every stop upcoming.
        service.setClosestStation(station("9", 0, 0));
        assertEquals(UPCOMING_STATION, StationUtil.calculateTimeIndication(0, stations));
    }

    @Test
    public void extrapolationFactorIsTheShareOfTheWayToTheNextStation() {
        service.setClosestStation(stations.get(0));
        service.setNextStation(stations.get(1));
        service.setLastKnownLocation(null);
        // Without a location the factor is 0.
        assertEquals(0, service.getExtrapolationFactor(), 0);
        // 51.0025 is a quarter of the 0.01-degree gap from stop index 0 to index 1, so the factor
        // is about 0.25.
        service.setLastKnownLocation(location(51.0025, 3.7));
        assertEquals(0.25, service.getExtrapolationFactor(), 0.01);
    }

    @Test
    public void gpsStatusThresholds() {
        assertEquals(GpsUtil.GpsStatus.BAD, GpsUtil.getGpsStatus(null));
        // Cut-offs: below 25 is GOOD, 25 up to below 50 is MEDIUM, and 50 and above is BAD, as is
        // a null location.
        float[] accuracies = {24.9f, 25, 49.9f, 50};
        GpsUtil.GpsStatus[] expected = {GpsUtil.GpsStatus.GOOD, GpsUtil.GpsStatus.MEDIUM, GpsUtil.GpsStatus.MEDIUM, GpsUtil.GpsStatus.BAD};
        for (int i = 0; i < accuracies.length; i++) {
            Location location = location(51, 3.7);
            location.setAccuracy(accuracies[i]);
            assertEquals(expected[i], GpsUtil.getGpsStatus(location));
        }
    }

    @Test
    public void routeAndStationThroughAParcel() {
        Route route = new Route();
        route.setRouteType(1.0);
        route.setRouteNr("4");
        route.setInternRouteNr(1004.0);
        route.setDescription("Evergem Brielken");
        route.setBackgroundColor(7);
        route.setStationId(101);
        route.setIdentifiers(new ArrayList<>(Arrays.asList("1004-HEEN")));
        route.setDirection("HEEN");
        route.setActualTime("t");
        // Both objects are written into one parcel, rewound to 0 and read back in the same order.
        // An extra or missing field in Route would shift the Station's values and fail the second
        // assertion.
        Parcel parcel = Parcel.obtain();
        route.writeToParcel(parcel, 0);
        stations.get(2).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Route read = Route.CREATOR.createFromParcel(parcel);
        Station station = Station.CREATOR.createFromParcel(parcel);
        // getInternRouteNr is a double, so it prints as 1004.0.
        assertEquals("4 1004.0 Evergem Brielken 7 101 [1004-HEEN] HEEN t", read.getRouteNr() + " " + read.getInternRouteNr() + " "
                + read.getDescription() + " " + read.getBackgroundColor() + " " + read.getStationId() + " "
                + read.getIdentifiers() + " " + read.getDirection() + " " + read.getActualTime());
        assertEquals("3 Halte 3 0001-01-01T10:00:00+0000 51.02 3.7", station.getStationId() + " " + station.getDisplayName() + " "
                + station.getTimeStamp() + " " + station.getLatitude() + " " + station.getLongitude());
    }
}
