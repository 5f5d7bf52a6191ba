/*
 * Covers the routes screen from its waiting state to a list of nearby routes, and its failure
 * paths: backend down, GPS off, leaving before a fix and a recreated activity. Each test starts
 * with openMain and sends fixes with a chosen accuracy through fixAt or PhoneHost.fix. It then
 * checks the list, loading, failure and searchAgain views by their visibility. rows flattens each
 * row to "number description".
 */
package be.fenvevia.delijn.halteaankondiging;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import host.PhoneHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From a GPS fix to the routes near the user, and its failure states. */
@RunWith(RobolectricTestRunner.class)
public class NearbyRoutesTest extends AppTest {

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(textOf(row, R.id.number) + " " + textOf(row, R.id.description));
        }
        return rows;
    }

    @Test
    public void fixListsNearbyRoutesAndSearchAgainReloads() throws Exception {
        openMain();
        // Before any fix, the searching and loading views show and the list is hidden.
        assertTrue(shown(R.id.searching) && shown(R.id.loading));
        assertFalse(shown(R.id.listView));

        fixAt(0, 10);
        ListView list = (ListView) main.findViewById(R.id.listView);
        PhoneHost.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertFalse(shown(R.id.loading) || shown(R.id.failure));
        // Accuracy 10 gives "goed", 40 later gives "matig" and 60 gives "slecht". These follow the
        // GOOD/MEDIUM/BAD cut-offs at 25 and 50 checked in RideRulesTest.
        assertEquals("GPS-signaal: goed", textOf(main.getWindow().getDecorView(), R.id.gpsInfo));
        assertEquals(R.drawable.ic_gps_status_good, imageOf(main.getWindow().getDecorView(), R.id.gpsStatus));

        // Tram 4 and bus 3 in both directions; the type-4 line 950 at the same stop is left out.
        assertEquals("[4 Evergem Brielken, 4 Gent Sint-Pietersstation, 3 Sint-Denijs-Westrem Maria-Middelares, "
                + "3 Gentbrugge Station]", rows(list).toString());
        // Row 0 is the tram; its number is white on the route colour.
        View tram = list.getAdapter().getView(0, null, list);
        TextView number = (TextView) tram.findViewById(R.id.number);
        assertEquals(Color.WHITE, number.getCurrentTextColor());
        assertEquals(R.drawable.ic_tram, imageOf(tram, R.id.trambus));
        assertEquals(R.drawable.ic_bus, imageOf(list.getAdapter().getView(2, null, list), R.id.trambus));
        // Each row keeps its own colour once later rows are drawn.
        assertEquals(Color.rgb(204, 0, 51), ((GradientDrawable) number.getBackground()).getColor().getDefaultColor());

        // Search again returns to loading. The next fix, at stop 3 with accuracy 40, refills the
        // same list view with that stop's routes.
        main.findViewById(R.id.searchAgain).performClick();
        PhoneHost.idle();
        assertTrue(shown(R.id.loading));
        PhoneHost.fix(51.0546, 3.7215, 40);
        PhoneHost.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("GPS-signaal: matig", textOf(main.getWindow().getDecorView(), R.id.gpsInfo));
        assertTrue(rows(list).contains("70 Gent Blaarmeersen"));
    }

    @Test
    public void recreatedListIsStillReloadedBySearchAgain() throws Exception {
        openMain();
        fixAt(0, 10);
        PhoneHost.waitFor(() -> shown(R.id.listView));
        // Recreation builds a new activity, so main is fetched again; its searchAgain must still
        // reload the restored list.
        controller.recreate();
        main = (FragmentActivity) controller.get();
        PhoneHost.idle();
        assertTrue(shown(R.id.listView));

        main.findViewById(R.id.searchAgain).performClick();
        PhoneHost.idle();
        assertTrue(shown(R.id.loading));
        PhoneHost.fix(51.0546, 3.7215, 40);
        ListView list = (ListView) main.findViewById(R.id.listView);
        PhoneHost.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertTrue(rows(list).contains("70 Gent Blaarmeersen"));
    }

    @Test
    public void leavingBeforeAFixStopsTheGps() throws Exception {
        openMain();
        // The routes screen asks for GPS updates as soon as it opens.
        assertFalse(shadowOf(PhoneHost.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        main.finish();
        // Running the lifecycle to destroy before any fix must remove the GPS request.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(PhoneHost.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void failingBackendGivesTheFailureState() throws Exception {
        openMain();
        // With the backend stopped, the request for routes after the fix fails.
        backend.stop();
        PhoneHost.fix(51.0357, 3.7108, 60);
        PhoneHost.waitFor(() -> shown(R.id.failure));
        assertFalse(shown(R.id.listView) || shown(R.id.loading));
        assertTrue(shown(R.id.searchAgain));
        assertEquals("GPS-signaal: slecht", textOf(main.getWindow().getDecorView(), R.id.gpsInfo));
    }

    @Test
    public void gpsOffGivesTheGpsDialogAndTheFailureState() throws Exception {
        // GPS is disabled before openMain, so the screen finds it off at start.
        shadowOf(PhoneHost.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("GPS staat uit", shadowOf(dialog).getTitle().toString());
        assertTrue(shown(R.id.failure));

        main.findViewById(R.id.searchAgain).performClick();
        // searchAgain while GPS is still off shows a new dialog, and the failure state stays.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertTrue(shown(R.id.failure));
    }
}
