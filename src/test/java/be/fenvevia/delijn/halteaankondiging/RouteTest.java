/*
 * Drives the route screen of tram 4 under Robolectric and checks what the rider sees as GPS fixes
 * come in. Each test opens the route through the inherited openTram4, feeds fixes through fixAt or
 * PhoneHost.fix, and reads drawable ids and texts from the header and the list rows. PhoneHost.fix
 * moves the main looper on by three seconds before each fix, so the number of fixes sets how much
 * time passes. The inherited main, stops and controller fields are shared with AppTest, and main
 * and stops must be fetched again after the activity is recreated.
 */
package be.fenvevia.delijn.halteaankondiging;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import host.PhoneHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stops of the chosen route, and following the ride along them. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest extends AppTest {

    /**
     * Idles first so that work the last fix posted, such as a menu refresh, has run;
     * getCreatedFromResId then gives the drawable resource the icon was loaded from, which is
     * compared with R.drawable ids.
     */
    private int gpsMenuIcon() {
        PhoneHost.idle();
        return shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.gps).getIcon()).getCreatedFromResId();
    }

    private static ShadowLocationManager gps() {
        return shadowOf(PhoneHost.locationManager());
    }

    /**
     * Delivers one GNSS status with no satellites to the registered status callbacks and runs what
     * they post.
     */
    private static void satellites() {
        gps().simulateGnssStatus(new GnssStatus.Builder().build());
        PhoneHost.idle();
    }

    @Test
    public void tappedRouteShowsItsStopsAsPearls() throws Exception {
        openTram4();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View header = main.findViewById(R.id.header);
        assertEquals("4", textOf(header, R.id.number));
        assertEquals("Evergem Brielken", textOf(header, R.id.description));
        // The line colour is read from the badge's GradientDrawable, here rgb(204, 0, 51).
        assertEquals(Color.rgb(204, 0, 51), ((GradientDrawable) header.findViewById(R.id.vwLijn).getBackground()).getColor().getDefaultColor());
        assertEquals(8, stops.getCount());

        // After a fix at row 1, row 0 is passed (grey, arrow), row 1 is current (filled, tram),
        // and later rows are plain with their minutes: 2' for row 2 and 15' for the last of the
        // eight.
        fixAt(1, 10);
        assertEquals(R.drawable.ic_station_grey, imageOf(row(0), R.id.pearlIcon));
        assertEquals(R.drawable.ic_arrow_down, imageOf(row(0), R.id.stationStatus));
        assertEquals(R.drawable.ic_station_filled, imageOf(row(1), R.id.pearlIcon));
        assertEquals(R.drawable.ic_tram, imageOf(row(1), R.id.stationStatus));
        assertEquals(R.drawable.ic_station, imageOf(row(2), R.id.pearlIcon));
        assertEquals("Zuid", textOf(row(2), R.id.stationName));
        assertEquals("2'", textOf(row(2), R.id.minutes));
        assertEquals("15'", textOf(row(7), R.id.minutes));

        // The GPS menu icon: bad until the first fix, then from the accuracy, bad again when the fix is lost.
        assertEquals(R.drawable.ic_gps_status_bad, gpsMenuIcon());
        // The earlier fix left the icon bad; only after this first-fix status does a 10 m fix make
        // it good, and a 30 m fix medium.
        gps().simulateGnssStatusFirstFix(1000);
        fixAt(1, 10);
        assertEquals(R.drawable.ic_gps_status_good, gpsMenuIcon());
        PhoneHost.fix(51.0403, 3.7155, 30);
        assertEquals(R.drawable.ic_gps_status_medium, gpsMenuIcon());
        // Six seconds without a fix is longer than the three-second step of PhoneHost.fix, so the
        // next status update marks the fix as lost.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        satellites();
        assertEquals(R.drawable.ic_gps_status_bad, gpsMenuIcon());
        fixAt(1, 10);
        satellites();
        PhoneHost.fix(51.0402, 3.7156, 10);
        assertEquals(R.drawable.ic_gps_status_good, gpsMenuIcon());

        // recreate builds a new activity, so main and stops still point at the old one until they
        // are fetched again; the header and last row show that the route was kept.
        controller.recreate();
        main = (FragmentActivity) controller.get();
        PhoneHost.idle();
        stops = (ListView) main.findViewById(R.id.listView);
        assertEquals("4", textOf(main.findViewById(R.id.header), R.id.number));
        assertEquals("Evergem Brielken", textOf(row(7), R.id.stationName));

        // Home leaves the route: the line badge is gone and the search-again view is shown.
        shadowOf(main).clickMenuItem(android.R.id.home);
        PhoneHost.idle();
        assertNull(main.findViewById(R.id.vwLijn));
        assertTrue(main.findViewById(R.id.searchAgain).isShown());
    }

    @Test
    public void farFromEveryStopAsksWhetherStillMoving() throws Exception {
        openTram4();
        PhoneHost.fix(51.2, 3.9, 10);
        // The question appears only once the activity resumes after the far fix, and answering no
        // leaves the route.
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nog onderweg?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PhoneHost.idle();
        assertNull(main.findViewById(R.id.vwLijn));
    }

    @Test
    public void rideMovesOnCorrectsSkippedStopsAndStopsAtTheEnd() throws Exception {
        openTram4();
        fixAt(1, 10);
        assertEquals(R.drawable.ic_station_filled, imageOf(row(1), R.id.pearlIcon));
        // Zuid is skipped: the fix at Korenmarkt corrects the closest stop to it.
        fixAt(3, 10);
        // The skipped stop turns grey like a passed one, and the minutes now count from row 3: 2'
        // to row 4.
        assertEquals(R.drawable.ic_station_grey, imageOf(row(2), R.id.pearlIcon));
        assertEquals(R.drawable.ic_station_filled, imageOf(row(3), R.id.pearlIcon));
        assertEquals("2'", textOf(row(4), R.id.minutes));
        // The first fix at the last stop marks it current and keeps the GPS request; a second fix
        // there ends the ride and removes the request.
        fixAt(7, 10);
        assertEquals(R.drawable.ic_station_filled, imageOf(row(7), R.id.pearlIcon));
        assertFalse(gps().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        fixAt(7, 10);
        assertTrue(gps().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void lostAndRegainedFixRecomputesTheClosestStop() throws Exception {
        openTram4();
        gps().simulateGnssStatusFirstFix(1000);
        fixAt(1, 10);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        satellites();
        // Between Korenmarkt and Gravensteen, nearer the latter, and at no stop.
        PhoneHost.fix(51.0580, 3.7200, 10);
        // The first fix after the fix was regained leaves the ride as it was: row 3 is still
        // upcoming.
        assertEquals(R.drawable.ic_station, imageOf(row(3), R.id.pearlIcon));
        satellites();
        PhoneHost.fix(51.0581, 3.7200, 10);
        // The second fix recomputes the closest stop: rows 3 and 4 turn grey and row 5 is next.
        assertEquals(R.drawable.ic_station_grey, imageOf(row(3), R.id.pearlIcon));
        assertEquals(R.drawable.ic_station_grey, imageOf(row(4), R.id.pearlIcon));
        assertEquals(R.drawable.ic_station, imageOf(row(5), R.id.pearlIcon));
    }

    @Test
    public void stuckLocationRecomputesTheClosestStopOnTheSecondFreshFix() throws Exception {
        openTram4();
        fixAt(1, 10);
        // Six fixes at one point make the location stuck; the first fresh fix after them changes
        // nothing, and the second recomputes the closest stop.
        for (int i = 0; i < 6; i++) {
            PhoneHost.fix(51.0580, 3.7200, 10);
        }
        PhoneHost.fix(51.0581, 3.7200, 10);
        assertEquals(R.drawable.ic_station, imageOf(row(3), R.id.pearlIcon));
        PhoneHost.fix(51.0582, 3.7200, 10);
        assertEquals(R.drawable.ic_station_grey, imageOf(row(4), R.id.pearlIcon));
        assertEquals(R.drawable.ic_station, imageOf(row(5), R.id.pearlIcon));
    }
}
