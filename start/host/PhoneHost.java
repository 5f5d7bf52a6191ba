/*
 * The host's part of a phone, played under Robolectric: the launcher, the GPS, the screen, and the
 * backend stand-in on the port of the app's endpoint setting. The start command and the tests
 * drive the app through it.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Keeps no state of its own: each method acts through Robolectric's current application and main
 * looper, so it drives the app of the test that is running.
 */
public final class PhoneHost {

    private PhoneHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the backend stand-in on the port that the app's endpoint setting names. */
    public static BackendStandIn startBackend() throws IOException {
        // getIdentifier gives 0 when the app has no string named endpoint, and getString(0) then
        // throws. An endpoint written without a port gives -1 from getPort, which
        // InetSocketAddress rejects.
        int id = context().getResources().getIdentifier("endpoint", "string", context().getPackageName());
        return BackendStandIn.start(URI.create(context().getString(id)).getPort());
    }

    /** Starts the activity that the manifest names as the launcher's, as a tap on its icon does. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // getLaunchIntentForPackage gives null when the manifest names no launcher activity, and
        // start then fails on the null intent.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return start(intent);
    }

    /** Starts the activity that the given one asked for last, or returns null when it asked none. */
    public static ActivityController<? extends Activity> next(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // Loads the class that the intent names; asSubclass throws ClassCastException when it is
        // no Activity. setup() takes the activity through create, start, postCreate, resume and
        // visible.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Gives a GPS fix at the given point with the given accuracy in metres, 3 s after the last. */
    public static void fix(double latitude, double longitude, float accuracy) {
        // Moving the looper clock first runs the work due in those 3 s and spaces successive fixes
        // 3 s apart, so n fixes stand for 3n seconds of riding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The elapsed time is read after the idle, so it already includes the 3 s step.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        // Runs what the app's location listeners posted, so the screen reflects the fix when this
        // returns.
        idle();
    }

    public static LocationManager locationManager() {
        return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, as answers from the backend come in. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The limit is 30 s of wall time, not looper time, since backend answers arrive on other
        // threads. Polling every 20 ms, each idle runs the callbacks those threads posted to the
        // main thread; a condition that is already true returns after one idle.
        long end = System.currentTimeMillis() + 30000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** The texts of the shown views under the given one, in layout order. */
    public static StringBuilder texts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped with its whole subtree. Each non-empty TextView
        // adds one line, and children are visited in index order.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a width or height of 0, so the window must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is not read; if the folder is still missing, FileOutputStream
        // throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
