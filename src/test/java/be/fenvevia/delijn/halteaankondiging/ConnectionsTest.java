/*
 * Checks the connections list that a stop's dialog opens: the header for the stop, the sort order,
 * the row texts and colours, and the way back. One test skips the dialog and feeds
 * ConnectionsFragment directly, to check how times are parsed and sorted. openConnections taps a
 * stop, picks an option, waits for the header row and returns the list under it. rows flattens
 * each row to "number description minutes".
 */
package be.fenvevia.delijn.halteaankondiging;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;

import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.fragments.ConnectionsFragment;
import be.fenvevia.delijn.halteaankondiging.model.Route;
import be.fenvevia.delijn.halteaankondiging.model.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import host.PhoneHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The routes leaving a stop, from its options. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest extends AppTest {

    private ListView openConnections(int stop, int option) throws Exception {
        // Stops the tap and the choice on the rowHeader view, which only the connections screen
        // has.
        choose(tapStop(stop), option);
        PhoneHost.waitFor(() -> main.findViewById(R.id.rowHeader) != null);
        return (ListView) main.findViewById(R.id.listView);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(textOf(row, R.id.number) + " " + textOf(row, R.id.description) + " " + textOf(row, R.id.minutes));
        }
        return rows;
    }

    @Test
    public void secondOptionListsTheRoutesLeavingTheStopSoonestFirst() throws Exception {
        openTram4();
        fixAt(1, 10);
        // After a fix at stop 1, stop 3 is still ahead, and its dialog lists connections as the
        // second option, index 1.
        ListView list = openConnections(3, 1);
        View header = main.findViewById(R.id.rowHeader);
        assertEquals("Korenmarkt", textOf(header, R.id.stationName));
        // An upcoming stop shows its minutes in the header; for a passed stop the last test
        // expects the minutes view to be gone.
        assertEquals("5'", textOf(header, R.id.minutes));
        assertEquals(R.drawable.ic_station, imageOf(header, R.id.pearlIcon));

        // Soonest first; tram 4 runs late, so it has real-time minutes, and bus 70 its timetable time.
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.size() > 4);
        // Each route's getTimeDifference must not exceed the next one's, so the list runs soonest
        // first.
        for (int i = 1; i < list.getCount(); i++) {
            assertTrue(((Route) list.getItemAtPosition(i - 1)).getTimeDifference() <= ((Route) list.getItemAtPosition(i)).getTimeDifference());
        }
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.matches("4 Evergem Brielken [0-9]+'")));
        assertTrue(rows.toString(), rows.stream().anyMatch(row -> row.matches("70 Gent Blaarmeersen [0-9]{2}:[0-9]{2}")));
        // Each row keeps its own route colour once later rows are drawn.
        List<View> views = new ArrayList<>();
        // All row views are built before any is checked, so a background drawable shared between
        // rows would show the last row's colour and fail the check.
        for (int i = 0; i < list.getCount(); i++) {
            views.add(list.getAdapter().getView(i, null, list));
        }
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(((Route) list.getItemAtPosition(i)).getBackgroundColor(),
                    ((GradientDrawable) views.get(i).findViewById(R.id.number).getBackground()).getColor().getDefaultColor());
        }

        // Back pops the connections fragment and shows the stops screen again.
        main.onBackPressed();
        PhoneHost.idle();
        assertNull(main.findViewById(R.id.rowHeader));
        assertTrue(main.findViewById(R.id.vwLijn) != null);
        // Only the stops screen is left listening to the ride.
        assertEquals(1, LijnApplication.getRouteWatcherService().getLocationWatcherCallbacks().size());
    }

    private static Route route(String number, String theoreticalTime, String actualTime) {
        Route route = new Route();
        // Every test route gets the same type; only the number and the times vary.
        route.setRouteType(2.0);
        route.setRouteNr(number);
        route.setTheoreticalTime(theoreticalTime);
        route.setActualTime(actualTime);
        return route;
    }

    @Test
    public void timesAreParsedAndSortedWithUnreadableOnesKept() throws Exception {
        openTram4();
        // The same pattern formats routes 1 and 2. Route 3 keeps a fixed string whose offset has a
        // colon.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        Date inTwenty = new Date(now + 20 * 60000);
        ArrayList<Route> routes = new ArrayList<>(Arrays.asList(
                route("1", format.format(inTwenty), null),
                route("2", format.format(new Date(now)), format.format(new Date(now + 10 * 60000 + 30000))),
                route("3", "2026-01-01T10:00:00+01:00", null)));
        Station station = new Station();
        station.setDisplayName("Zuid");
        // The station only fills the header; its name and passage time are not checked here.
        station.setTimeStamp("0001-01-01T10:00:00+0000");
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ConnectionsFragment.newInstance(routes, station)).commit();
        PhoneHost.idle();
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Rows are number, space, description, space, time. No description is set, so the expected
        // list is "3  " with no time at all and sorted first, then "2  10'", then route 1 with its
        // clock time as HH:mm.
        assertEquals("[3  , 2  10', 1  " + new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(inTwenty) + "]", rows(list).toString());
    }

    @Test
    public void anyOptionOnAPassedStopListsItsConnections() throws Exception {
        openTram4();
        fixAt(1, 10);
        fixAt(2, 10);
        ListView options = tapStop(1);
        // A passed stop offers this one option only.
        assertEquals("Aansluitingen bekijken", optionsOf(options));
        choose(options, 0);
        PhoneHost.waitFor(() -> main.findViewById(R.id.rowHeader) != null);
        assertEquals("Kortrijksepoort", textOf(main.findViewById(R.id.rowHeader), R.id.stationName));
        // A passed stop's header hides its minutes.
        assertEquals(View.GONE, main.findViewById(R.id.rowHeader).findViewById(R.id.minutes).getVisibility());
    }
}
