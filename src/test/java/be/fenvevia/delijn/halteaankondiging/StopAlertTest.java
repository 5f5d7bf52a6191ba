/*
 * Checks the get-off alert of the route screen. Tapping a row through the inherited tapStop opens
 * an options list, and choosing the first option marks that stop as the destination. Fixes nearing
 * the stop then open an alert dialog fragment with a countdown, or post a notification when the
 * activity is paused. Reaching the stop closes the alert, and choosing the first option a second
 * time cancels it.
 */
package be.fenvevia.delijn.halteaankondiging;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import be.fenvevia.delijn.halteaankondiging.activities.MainActivity;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PhoneHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Get off here", and the alert before that stop. */
@RunWith(RobolectricTestRunner.class)
public class StopAlertTest extends AppTest {

    private static NotificationManager notifications() {
        return (NotificationManager) PhoneHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * This gives null while no alert is shown, which the tests use to check that none is open.
     */
    private DialogFragment alert() {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("chooser-dialog-tag");
    }

    /**
     * The alert must be shown with its view created; otherwise these calls throw
     * NullPointerException.
     */
    private String alertText() {
        return ((TextView) alert().getView().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void getOffHereAlertsWithinThreeMinutesAndEndsAtTheStop() throws Exception {
        openTram4();
        fixAt(1, 10);
        // Row 4 is Gravensteen, as the recreation test shows.
        ListView options = tapStop(4);
        assertEquals("Hier afstappen, Aansluitingen bekijken", optionsOf(options));
        choose(options, 0);
        assertEquals(R.drawable.ic_station_alert, imageOf(row(4), R.id.pearlIcon));
        assertEquals(Typeface.BOLD, ((TextView) row(4).findViewById(R.id.stationName)).getTypeface().getStyle());

        // At row 2 the stop is still too far. At row 3 it is 2 min away, within the three minutes,
        // and the alert opens.
        fixAt(2, 10);
        assertNull(alert());
        fixAt(3, 10);
        assertTrue(alert().isVisible());
        assertEquals("Je halte komt eraan over 2 min. Maak je klaar om uit te stappen.", alertText());
        // Half way to the stop, the countdown follows (from the fix before, as the service measures).
        PhoneHost.fix(51.0568, 3.7205, 10);
        PhoneHost.fix(51.0569, 3.7205, 10);
        assertEquals("Je halte komt eraan over 1 min. Maak je klaar om uit te stappen.", alertText());
        // Arriving closes the alert and makes row 4 the current stop; in the foreground nothing is
        // posted as a notification.
        fixAt(4, 10);
        assertNull(alert());
        assertEquals(R.drawable.ic_station_filled, imageOf(row(4), R.id.pearlIcon));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void openOptionsSurviveRecreationAndSetTheTappedStop() throws Exception {
        openTram4();
        // The options dialog stays open across recreate and is found again by its tag in the new
        // activity.
        tapStop(4);
        controller.recreate();
        main = (FragmentActivity) controller.get();
        PhoneHost.idle();
        // The ride is still followed through one GPS request.
        assertEquals(1, shadowOf(PhoneHost.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog-tag");
        assertEquals("Gravensteen", textOf(dialog.getView(), R.id.dialogTitle));
        choose((ListView) dialog.getView().findViewById(R.id.options), 0);
        // The choice reaches the route watcher service that LijnApplication holds.
        assertEquals("Gravensteen", LijnApplication.getRouteWatcherService().getDestinationStation().getDisplayName());
    }

    @Test
    public void sameStopAgainCancelsTheAlert() throws Exception {
        openTram4();
        choose(tapStop(4), 0);
        // Once the stop is chosen, the first option reads Niet meer afstappen, and choosing it
        // clears the alert mark and the later alert.
        ListView options = tapStop(4);
        assertEquals("Niet meer afstappen, Aansluitingen bekijken", optionsOf(options));
        choose(options, 0);
        assertEquals(R.drawable.ic_station, imageOf(row(4), R.id.pearlIcon));
        fixAt(3, 10);
        assertNull(alert());
    }

    @Test
    public void inTheBackgroundTheAlertIsANotification() throws Exception {
        openTram4();
        fixAt(1, 10);
        choose(tapStop(4), 0);
        // While the activity is paused, the same approach posts a notification instead of the
        // dialog. Its text gives no minutes, and its content intent opens MainActivity.
        controller.pause();
        fixAt(2, 10);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        fixAt(3, 10);
        assertNull(alert());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Je halte komt eraan. Maak je klaar om uit te stappen.", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
