/*
 * Checks the default development target. A tram 4 ride writes start and stop lines and trkpt
 * entries to the GPS log file, and a reported error reaches logcat under the app's tag.
 */
package be.fenvevia.delijn.halteaankondiging;

import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.configuration.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The GPS log and error reporting in the debug build, the default one. */
@RunWith(RobolectricTestRunner.class)
public class DebugBuildTest extends AppTest {

    @Test
    public void rideIsLoggedToTheGpsLog() throws Exception {
        assertEquals(Target.DEVELOPMENT, LijnApplication.getTarget());
        rideTram4();
        String log = new String(Files.readAllBytes(gpsLog().toPath()));
        // The first logged point is stop 1's fix. openTram4's fix at stop 0 comes before "Starting
        // periodic updates" and does not appear.
        assertTrue(log, log.startsWith("Starting periodic updates...\n<trkpt lat='51.0402' lon='3.7155' name='"));
        // At the end of the route the updates stop, logged once for the client and once for the GPS status.
        assertTrue(log, log.contains("'></trkpt>\nStopping periodic updates...\nStopping periodic updates...\n<trkpt lat='51.079' lon='3.705'"));
    }

    @Test
    public void errorsGoToLogcat() {
        // Message and cause are joined with a space on a single log line.
        assertEquals("HalteAankondiging: Testfout java.lang.IllegalStateException: oorzaak\n", reportError());
    }
}
