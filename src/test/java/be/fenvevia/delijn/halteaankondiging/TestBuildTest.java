/*
 * Checks that a run built for the test target has LijnApplication report that target and allow the
 * GPS log, and that errors go to the Crashlytics stub, whose logcat line, tag and message, is what
 * the inherited reportError gives.
 */
package be.fenvevia.delijn.halteaankondiging;

import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.configuration.Target;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The test build (-Dtarget=test): a GPS log, and errors to Crashlytics. */
@RunWith(RobolectricTestRunner.class)
public class TestBuildTest extends AppTest {

    @Test
    public void gpsLogIsAllowedAndErrorsGoToCrashlytics() {
        assertEquals(Target.TEST, LijnApplication.getTarget());
        assertTrue(LijnApplication.isGpsLogAllowed());
        assertEquals("Crashlytics: Non-fatal exception\n", reportError());
    }
}
