/*
 * Checks the release target: crash reporting starts at launch, a full tram 4 ride leaves no GPS
 * log, and a reported error goes to the crash reporter's tag, not the app's.
 */
package be.fenvevia.delijn.halteaankondiging;

import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.configuration.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The release build (-Dtarget=release): no GPS log, errors to Crashlytics. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseBuildTest extends AppTest {

    @Test
    public void rideIsNotLoggedAndErrorsGoToCrashlytics() throws Exception {
        assertEquals(Target.RELEASE, LijnApplication.getTarget());
        // The Fabric tag's first log line is the start message.
        assertEquals("Started Crashlytics", ShadowLog.getLogsForTag("Fabric").get(0).msg);
        rideTram4();
        assertFalse(gpsLog().exists());
        assertEquals("Crashlytics: Non-fatal exception\n", reportError());
    }
}
