/*
 * Opens the info screen from the routes screen's menu and checks its feedback and build texts. The
 * feedback button must lead to a chooser that wraps a send-mail intent, and the home button must
 * close the screen.
 */
package be.fenvevia.delijn.halteaankondiging;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import be.fenvevia.delijn.halteaankondiging.activities.InfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PhoneHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info screen from the routes screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest extends AppTest {

    @Test
    public void menuOpensInfoWhoseButtonMailsTheVersions() throws Exception {
        openMain();
        shadowOf(main).clickMenuItem(R.id.info);
        Activity info = PhoneHost.next(main).get();
        assertTrue(info instanceof InfoActivity);
        String feedback = textOf(info.getWindow().getDecorView(), R.id.feedbackInformation);
        assertTrue(feedback, feedback.startsWith("Feedback\nHeb je een opmerking"));
        // The mail body below repeats the same "1.0" as the app version.
        assertEquals("1.0", textOf(info.getWindow().getDecorView(), R.id.buildInformation));

        info.findViewById(R.id.feedbackButton).performClick();
        // The button starts a chooser, not the mail intent itself; the mail intent sits in the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"feedback@transit-app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback Halteaankondiging", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with two blank lines, then the app version and the device's Android
        // release.
        assertEquals("\n\nApp-versie: 1.0\nAndroid-versie: " + Build.VERSION.RELEASE, email.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(info).clickMenuItem(android.R.id.home);
        // The home (up) item finishes the info activity.
        assertTrue(info.isFinishing());
    }
}
