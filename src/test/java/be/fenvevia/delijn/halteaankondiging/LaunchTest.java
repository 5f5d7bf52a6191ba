/*
 * Checks the launch flow across two launches in one test. The first launch shows the welcome
 * screen and waits; its Next finishes it and starts MainActivity. The class does not extend
 * AppTest, so no backend runs.
 */
package be.fenvevia.delijn.halteaankondiging;

import android.app.Activity;

import be.fenvevia.delijn.halteaankondiging.activities.LaunchActivity;
import be.fenvevia.delijn.halteaankondiging.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PhoneHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen on the first launch only. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchWaitsForNextThenLaterLaunchesGoStraightOn() throws Exception {
        Activity welcome = PhoneHost.launch().get();
        assertTrue(welcome instanceof LaunchActivity);
        assertFalse(welcome.isFinishing());
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());

        welcome.findViewById(R.id.next).performClick();
        assertTrue(welcome.isFinishing());
        assertTrue(PhoneHost.next(welcome).get() instanceof MainActivity);

        // The earlier Next click is remembered, so this launch finishes at once and starts
        // MainActivity directly.
        Activity later = PhoneHost.launch().get();
        assertTrue(later.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
