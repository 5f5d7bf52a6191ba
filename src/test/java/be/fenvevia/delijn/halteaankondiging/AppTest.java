/*
 * Shared base of the end-to-end tests, which drive the app through PhoneHost as a user would. Each
 * test gets a fresh backend, started before it and stopped after it. The setup steps build on each
 * other: openMain reaches the routes screen, openTram4 adds a fix at the first stop and taps the
 * first route, and rideTram4 adds fixes further down the line. The remaining helpers tap stops,
 * choose dialog options and read text, images and visibility from views. Every fix takes its
 * coordinates from STOPS, indexed by stop position.
 */
package be.fenvevia.delijn.halteaankondiging;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.errorhandler.ErrorHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;

import backend.BackendStandIn;
import host.PhoneHost;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app from its start against the backend stand-in, as a user would. */
public abstract class AppTest {

    // Tram 4's stops, towards Evergem Brielken.
    static final double[][] STOPS = {{51.0357, 3.7108}, {51.0402, 3.7155}, {51.0448, 3.7232}, {51.0546, 3.7215},
            {51.0590, 3.7195}, {51.0632, 3.7108}, {51.0710, 3.7080}, {51.0790, 3.7050}};

    BackendStandIn backend;
    ActivityController<? extends Activity> controller;
    FragmentActivity main;
    /**
     * Only openTram4, or a test that opens the stops itself, sets this field; tapStop and row read
     * it, so calling them before then throws a NullPointerException.
     */
    ListView stops;

    @Before
    public void startBackend() throws Exception {
        backend = PhoneHost.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** From the welcome screen's Next to the routes screen. */
    void openMain() throws Exception {
        Activity welcome = PhoneHost.launch().get();
        welcome.findViewById(R.id.next).performClick();
        // The Next click started the routes screen. Its controller is kept so that tests can
        // recreate it or run it to destroy.
        controller = PhoneHost.next(welcome);
        main = (FragmentActivity) controller.get();
        PhoneHost.idle();
    }

    /** On to the stops of tram 4, tapped in the routes list at its first stop. */
    void openTram4() throws Exception {
        openMain();
        // A fix at stop 0 with accuracy 10 lets the routes screen load the routes near there. The
        // list is waited for before its first row is tapped.
        fixAt(0, 10);
        ListView routes = (ListView) main.findViewById(R.id.listView);
        PhoneHost.waitFor(() -> routes.getVisibility() == View.VISIBLE);
        // performItemClick needs a row view, so the adapter builds a fresh one for position 0,
        // with id 0.
        routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, 0);
        PhoneHost.waitFor(() -> main.findViewById(R.id.vwLijn) != null);
        // The stops screen reuses the listView id, so after vwLijn appears this lookup returns the
        // stops list, not the routes list.
        stops = (ListView) main.findViewById(R.id.listView);
    }

    /** Taps a stop and returns the options that its dialog offers. */
    ListView tapStop(int position) {
        stops.performItemClick(row(position), position, position);
        PhoneHost.idle();
        // The tap is processed by idle() first; only then can the dialog be found by its fragment
        // tag.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog-tag");
        return (ListView) dialog.getView().findViewById(R.id.options);
    }

    static void choose(ListView options, int position) {
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
        PhoneHost.idle();
    }

    static String optionsOf(ListView options) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < options.getCount(); i++) {
            // Joins the items with ", " and puts no separator after the last; an empty list gives
            // an empty string.
            out.append(options.getAdapter().getItem(i)).append(i < options.getCount() - 1 ? ", " : "");
        }
        return out.toString();
    }

    /** The GPS log, GpsData/GpsLog.gpx in the public Downloads folder. */
    static File gpsLog() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GpsData/GpsLog.gpx");
    }

    /** Rides tram 4 from its first stop to its end, skipping the stops in between. */
    void rideTram4() throws Exception {
        openTram4();
        // Sends one fix at stop 1, then the fix at the last stop, 7, twice; stops 2 to 6 get no
        // fix.
        fixAt(1, 10);
        fixAt(7, 10);
        fixAt(7, 10);
    }

    /** Hands an error to the app's error handler, as the app does, and returns the logcat tags that it reached. */
    static String reportError() {
        // Clears earlier output so that only this report's log lines come back, each as "tag:
        // message" and a newline.
        ShadowLog.clear();
        ErrorHelper.handleThrowable(LijnApplication.getErrorHandler(), new IOException("Testfout", new IllegalStateException("oorzaak")));
        StringBuilder tags = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            tags.append(item.tag).append(": ").append(item.msg).append('\n');
        }
        return tags.toString();
    }

    static void fixAt(int stop, float accuracy) {
        // STOPS rows hold latitude first, then longitude.
        PhoneHost.fix(STOPS[stop][0], STOPS[stop][1], accuracy);
    }

    View row(int position) {
        return stops.getAdapter().getView(position, null, stops);
    }

    static int imageOf(View view, int id) {
        // Uses Robolectric's shadow to read which drawable resource the image was created from, so
        // tests can compare R.drawable ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        // Throws a NullPointerException if the id is not in the current layout.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
