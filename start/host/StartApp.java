/*
 * The start command (see README): launches the app as a phone's launcher does, with the backend
 * stand-in up, prints the texts that the screen shows and saves a screenshot of it.
 */
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import backend.BackendStandIn;

/**
 * The qualifiers give a 360 × 640 dp screen at xhdpi, twice the base density, so the screen is 720
 * × 1280 pixels. NATIVE graphics mode makes draw paint real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The backend is up before launch so the app's first requests reach it. The finally stops
        // it even when launch or the screenshot fails, freeing the port.
        BackendStandIn backend = PhoneHost.startBackend();
        try {
            Activity activity = PhoneHost.launch().get();
            PhoneHost.idle();
            File file = new File("target/screenshots/start.png");
            PhoneHost.screenshot(activity, file);
            System.out.println("== " + activity.getClass().getSimpleName() + " ==");
            System.out.print(PhoneHost.texts(activity.getWindow().getDecorView(), new StringBuilder()));
            System.out.println("== screenshot: " + file.getAbsolutePath() + " ==");
        } finally {
            backend.stop();
        }
    }
}
