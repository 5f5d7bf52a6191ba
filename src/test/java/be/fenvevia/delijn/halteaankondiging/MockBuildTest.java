/*
 * Runs under the mock target, where the ride replays a bundled GPX track. The first test opens
 * tram 4 without sending a single fix and waits until the ride has ended by itself. The second
 * reads the GPX waypoints directly through GpxReaderUtil.
 */
package be.fenvevia.delijn.halteaankondiging;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.configuration.Target;
import be.fenvevia.delijn.halteaankondiging.utils.GpxReaderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.PhoneHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mock build (-Dtarget=mock): the GPX ride replays by itself to the end of the route. */
@RunWith(RobolectricTestRunner.class)
public class MockBuildTest extends AppTest {

    @Test
    public void gpxRideRunsByItselfToTheEndOfTheRoute() throws Exception {
        assertEquals(Target.MOCK, LijnApplication.getTarget());
        openMain();
        ListView routes = (ListView) main.findViewById(R.id.listView);
        PhoneHost.waitFor(() -> routes.getVisibility() == View.VISIBLE);
        assertEquals("4", textOf(routes.getAdapter().getView(0, null, routes), R.id.number));
        routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, 0);
        PhoneHost.waitFor(() -> main.findViewById(R.id.vwLijn) != null);
        stops = (ListView) main.findViewById(R.id.listView);
        // Before the replay moves on, stop 0 is drawn filled.
        assertEquals(R.drawable.ic_station_filled, imageOf(row(0), R.id.pearlIcon));
        // Waits for two conditions at once: the closest station is index 7, the last of STOPS, and
        // no GPS requests are left, meaning updates stopped at the route's end.
        PhoneHost.waitFor(() -> LijnApplication.getRouteWatcherService().getClosestStation() == LijnApplication.getRouteWatcherService().getStations().get(7)
                && shadowOf(PhoneHost.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Earlier stops are grey once passed, and the final stop is filled.
        assertEquals(R.drawable.ic_station_grey, imageOf(row(6), R.id.pearlIcon));
        assertEquals(R.drawable.ic_station_filled, imageOf(row(7), R.id.pearlIcon));
        // The mock target writes no GPS log.
        assertFalse(gpsLog().exists());
    }

    @Test
    public void gpxWaypointsAreReadInOrder() {
        List<Location> points = new GpxReaderUtil(PhoneHost.context().getResources()).getLocations();
        // 31 waypoints in file order: the first lies within 30 m of stop 0, and the last lies at
        // latitude 51.07908, near the last stop.
        assertEquals(31, points.size());
        float[] distance = new float[1];
        Location.distanceBetween(STOPS[0][0], STOPS[0][1], points.get(0).getLatitude(), points.get(0).getLongitude(), distance);
        assertTrue(distance[0] < 30);
        assertEquals(51.07908, points.get(30).getLatitude(), 1e-6);
        for (Location point : points) {
            // Every accuracy lies in [0, 75).
            assertTrue(point.getAccuracy() >= 0 && point.getAccuracy() < 75);
        }
    }
}
