/*
 * Builds the app-wide services once when the process starts and exposes them through static
 * getters, so any class can reach them without a Context. The build target is read first from a
 * string resource, because both the error handler and the GPX reader depend on it. The error
 * handler is then handed to the route watcher. Every getter returns null until onCreate has run,
 * and the GPX reader stays null outside the MOCK target.
 */
package be.fenvevia.delijn.halteaankondiging.app;

import android.app.Application;
import android.content.Context;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.app.configuration.Target;
import be.fenvevia.delijn.halteaankondiging.app.errorhandler.ErrorHandler;
import be.fenvevia.delijn.halteaankondiging.app.errorhandler.ErrorHandlerForCrashlytics;
import be.fenvevia.delijn.halteaankondiging.rest.NetworkService;
import be.fenvevia.delijn.halteaankondiging.services.RouteWatcherService;
import be.fenvevia.delijn.halteaankondiging.utils.GpxReaderUtil;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class LijnApplication extends Application {

    /**
     * Set first in onCreate; the other fields and isGpsLogAllowed depend on it.
     */
    private static Target target;
    private static ErrorHandler errorHandler;

    private static NetworkService networkService;
    private static RouteWatcherService routeWatcherService;
    private static GpxReaderUtil gpxReaderUtil;

    @Override
    public void onCreate() {
        super.onCreate();

        target = defineTarget(this);

        // Must come after defineTarget, since getTarget() would still return null before that.
        errorHandler = new ErrorHandlerForCrashlytics(this, getTarget());
        errorHandler.init();

        networkService = createNetworkService();

        routeWatcherService = createRouteWatcherService(this, errorHandler);

        // Only the MOCK target gets a GPX reader; in every other target getGpxReaderUtil returns
        // null.
        if (getTarget().equals(Target.MOCK)) {
            gpxReaderUtil = createGpxReaderUtil(this);
        }
    }

    private static Target defineTarget(Context context) {
        Target newTarget;
        // Maps the target resource string to the enum; an unrecognised value such as "staging"
        // falls back to DEVELOPMENT, the same as "debug".
        switch (context.getString(R.string.target)) {
            case "debug":
                newTarget = Target.DEVELOPMENT;
                break;
            case "mock":
                newTarget = Target.MOCK;
                break;
            case "test":
                newTarget = Target.TEST;
                break;
            case "release":
                newTarget = Target.RELEASE;
                break;
            default:
                newTarget = Target.DEVELOPMENT;
                break;
        }
        return newTarget;
    }

    public static ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public static Target getTarget() {
        return target;
    }

    public static NetworkService getNetworkService() {
        return networkService;
    }

    public static RouteWatcherService getRouteWatcherService() {
        return routeWatcherService;
    }

    public static GpxReaderUtil getGpxReaderUtil() {
        return gpxReaderUtil;
    }

    /**
     * True only for DEVELOPMENT and TEST. Switching on a null target throws, so this requires
     * onCreate to have run.
     */
    public static boolean isGpsLogAllowed() {
        switch (target) {
            case DEVELOPMENT:
            case TEST:
                return true;
            default:
                return false;
        }
    }

    private NetworkService createNetworkService() {
        // Reads that take longer than 20 seconds fail the call; connect and write timeouts keep
        // the client defaults.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);

        // Retrofit turns the NetworkService interface into an implementation whose calls go to the
        // endpoint string resource, with bodies converted by Gson.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(new Gson()))
                .setEndpoint(getString(R.string.endpoint))
                .setClient(new OkClient(okHttpClient))
                .build();

        return restAdapter.create(NetworkService.class);
    }

    private static RouteWatcherService createRouteWatcherService(Context context, ErrorHandler errorHandler) {
        return new RouteWatcherService(context, errorHandler);
    }

    private static GpxReaderUtil createGpxReaderUtil(Context context) {
        return new GpxReaderUtil(context.getResources());
    }

}
