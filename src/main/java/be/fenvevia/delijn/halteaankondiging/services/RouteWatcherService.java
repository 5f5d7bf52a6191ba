/*
 * Tracks the vehicle's progress along a known, ordered list of stations from location fixes,
 * keeping the closest (last reached) and next station and notifying registered callbacks on every
 * fix. startWatching creates the LocationClient and GPS status listener; the asynchronous
 * onConnected then starts periodic updates, and in the MOCK target also replays GPX points. Each
 * onLocationChanged first advances or corrects the station pair, then lets NotificationUtil alert
 * the user, logs the fix, updates the repeated-location counter and finally calls every
 * LocationWatcherCallback. GPS status events decide isGPSFix and can force the next update to
 * redefine the closest station from scratch.
 */
package be.fenvevia.delijn.halteaankondiging.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.base.BaseActivity;
import be.fenvevia.delijn.halteaankondiging.app.errorhandler.ErrorHandler;
import be.fenvevia.delijn.halteaankondiging.app.errorhandler.ErrorHelper;
import be.fenvevia.delijn.halteaankondiging.dialogs.StationAlertDialog;
import be.fenvevia.delijn.halteaankondiging.model.Station;
import be.fenvevia.delijn.halteaankondiging.utils.GpsLogger;
import be.fenvevia.delijn.halteaankondiging.utils.GpsUtil;
import be.fenvevia.delijn.halteaankondiging.utils.NotificationUtil;
import be.fenvevia.delijn.halteaankondiging.utils.StationUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that makes calls to the execution layer of the app based on location changes.
 * For each location change it will calculate :
 * -the closest station to the last known location.
 * -the next station that is coming up.
 * -the location.
 */
public class RouteWatcherService extends Service implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, GpsStatus.Listener {

    private static final String TAG = RouteWatcherService.class.getSimpleName();

    /**
     * Amount of times we check for a similar location
     */
    private static final int MAX_COUNT_SAME_LOCATION = 5;

    /**
     * List where all callbacks will be registered to that need to be notified for a location update.
     */
    private List<LocationWatcherCallback> locationWatcherCallbacks;
    /**
     * Receives IO errors from GpsLogger; set only by the public constructor.
     */
    private ErrorHandler errorHandler;
    /**
     * Set when a fix repeats the previous coordinates; read in handleLocationUpdate before
     * onLocationChanged updates it, so there it reflects the previous fix.
     */
    private boolean isLocationUpdateFailing = false;
    private final IBinder iBinder = new Binder();

    /**
     * List of stations that will help calculate the closest station based on the last known location.
     */
    private List<Station> stations;
    /**
     * The last known location
    */
    private Location lastKnownLocation;

    /**
     * The station that has been defined as the closest station for the last known location.
     */
    private Station closestStation;

    /**
     * The station that comes up next.
     */
    private Station nextStation;

    private Station destinationStation;
    private GpsStatus gpsStatus;
    private LocationClient locationClient;
    private LocationRequest locationRequest;
    private LocationManager locationManager;
    private Context context;
    private boolean isGPSFix;
    private GpsStatusChangeListener gpsStatusChangeListener;
    private boolean notifiedUser;
    private BaseActivity baseActivity;
    private StationAlertDialog stationAlertDialog;
    /**
     * SystemClock.elapsedRealtime() of the latest onLocationChanged, used to judge whether the GPS
     * fix is still fresh.
     */
    private long mLastLocationMillis;
    /**
     * Set when the GPS fix comes back after being lost; makes the next handleLocationUpdate
     * redefine the closest station from the current location.
     */
    private boolean isRefreshNeeded;
    /**
     * Number of fixes with unchanged coordinates since the last station change or correction.
     */
    private int countSameLocation;
    /**
     * The timer of the newest mock replay. A replay stops once a newer one has started.
     */
    private volatile Timer mockTimer;

    /**
     * Shared by the public constructor so the callback list exists and the counter starts at zero.
     */
    private RouteWatcherService() {
        locationWatcherCallbacks = new ArrayList<>();
        resetSameLocationCount();
    }

    /**
     * The context is used for the Play services check, the LocationClient, the LocationManager and
     * NotificationUtil.
     */
    public RouteWatcherService(final Context applicationContext, final ErrorHandler errorHandler) {
        this();
        this.context = applicationContext;
        this.errorHandler = errorHandler;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START_STICKY asks the system to recreate the service if it kills it while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A plain Binder, so binding gives no access to this instance's methods through it.
        return iBinder;
    }

    /**
     * Runs after locationClient.connect() in startWatching succeeds; updates start only if Google
     * Play services is available, while the mock replay starts in the MOCK target regardless.
     */
    @Override
    public void onConnected(final Bundle bundle) {
        // Check if Google Play services is available
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            startPeriodicUpdates();
        }
        switch (LijnApplication.getTarget()) {
            case MOCK:
                locationClient.setMockMode(true);
                sendMockLocations();
            default:
                // No action needed.
                break;
        }
    }

    @Override
    public void onDisconnected() {
        // Reconnects at once after losing the connection, unless a connect is already in progress.
        if (!(locationClient.isConnecting())) {
            locationClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // A failed connection is retried the same way, without inspecting connectionResult.
        if (!(locationClient.isConnecting())) {
            locationClient.connect();
        }
    }

    public boolean isGPSFix() {
        return isGPSFix;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Passing the previous GpsStatus lets LocationManager refill that object.
        gpsStatus = locationManager.getGpsStatus(gpsStatus);
        Boolean oldGPSFix = isGPSFix;
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                isGPSFix = true;
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (lastKnownLocation != null) {
                    // The fix counts as present only if a location arrived less than 5000 ms ago;
                    // until the first location arrives the previous value is kept.
                    isGPSFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 5000;
                }

                if (!isGPSFix) {
                    // Requires a registered GpsStatusChangeListener; the listener is told on every
                    // satellite event while there is no fix.
                    gpsStatusChangeListener.notifyGpsStatusChanged();
                } else {
                    if (!oldGPSFix) {
                        // A fix that has just returned flags a refresh, so the next update
                        // redefines the closest station instead of trusting the old one.
                        isRefreshNeeded = true;
                    } else {
                        // If the fix was already held at the previous event, any pending refresh
                        // flag is cleared.
                        resetRefreshNeeded();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        mLastLocationMillis = SystemClock.elapsedRealtime();

        // Station tracking runs before lastKnownLocation and the same-location state are updated
        // for this fix.
        handleLocationUpdate(location);

        // Needs setBaseActivity to have been called, since the activity's fragment manager and
        // active state are read.
        handleNotificationOrAlertIfNeeded();

        try {
            GpsLogger.appendLogLocation(location);
        } catch (IOException e) {
            ErrorHelper.handleThrowable(errorHandler, e);
        }

        //  If the last location is equal to the current location,
        //  the location update is failing.
        if (lastKnownLocation != null && lastKnownLocation.getLongitude() == location.getLongitude()
                && location.getLatitude() == lastKnownLocation.getLatitude()) {
            // lastKnownLocation is left unchanged here, so later fixes are compared against the
            // first fix of a repeated run.
            countSameLocation++;
            isLocationUpdateFailing = true;
        } else {
            isLocationUpdateFailing = false;
            this.lastKnownLocation = location;
        }

        // Notify all locationWatcherCallbacks that the location has changed.
        for (final LocationWatcherCallback locationWatcherCallback : locationWatcherCallbacks) {
            // For each callback call locationUpdated.
            locationWatcherCallback.locationUpdated();
        }
    }

    public void setBaseActivity(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public void registerGpsStatusChangeListener(GpsStatusChangeListener gpsStatusChangeListener) {
        this.gpsStatusChangeListener = gpsStatusChangeListener;
    }

    public Station getClosestStation() {
        return closestStation;
    }

    public void setClosestStation(Station closestStation) {
        this.closestStation = closestStation;
    }

    public Station getNextStation() {
        return nextStation;
    }

    public void setNextStation(Station nextStation) {
        this.nextStation = nextStation;
    }

    public List<Station> getStations() {
        return stations;
    }

    public void setStations(final List<Station> stations) {
        this.stations = stations;
    }

    public List<LocationWatcherCallback> getLocationWatcherCallbacks() {
        return locationWatcherCallbacks;
    }

    /**
     * Callbacks are only added; each registration is called once per fix, so adding the same
     * callback twice calls it twice.
     */
    public void addLocationWatcherCallback(final LocationWatcherCallback locationWatcherCallback) {
        this.locationWatcherCallbacks.add(locationWatcherCallback);
    }

    public boolean isConnected() {
        return locationClient != null && locationClient.isConnected();
    }

    /**
     * Call before relying on the location client: it builds the request used by
     * startPeriodicUpdates and starts an asynchronous connect whose onConnected begins the
     * updates.
     */
    public void startWatching() {
        stationAlertDialog = StationAlertDialog.newInstance();
        // Create the LocationRequest object
        locationRequest = GpsUtil.createLocationRequest();

        // Create the location client, after releasing the one that an earlier call made.
        if (locationClient != null) {
            locationClient.disconnect();
        }
        // The service passes itself both as connection and failure listener.
        locationClient = new LocationClient(context, this, this);

        // Connect the client.
        locationClient.connect();

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS status listener is registered on every call to startWatching.
        locationManager.addGpsStatusListener(this);
        if (gpsStatusChangeListener != null) {
            // Lets the listener read the initial isGPSFix state right away.
            gpsStatusChangeListener.notifyGpsStatusChanged();
        }
    }

    /**
     * Does nothing until the client is connected; onConnected calls it again once the connection
     * is made.
     */
    public void startPeriodicUpdates() {
        if (isConnected()) {
            String logInformation = "Starting periodic updates...";
            Log.d(TAG, logInformation);
            try {
                GpsLogger.appendLogInformation(logInformation);
            } catch (IOException e) {
                ErrorHelper.handleThrowable(errorHandler, e);
            }

            // Updates use the request built in startWatching and are delivered to
            // onLocationChanged.
            locationClient.requestLocationUpdates(locationRequest, this);
        }
    }

    /**
     * Stops location updates but keeps the GPS status listener, and clears the selected
     * destination.
     */
    public void stopPeriodicLocationUpdates() {
        if (locationClient != null) {
            String logInformation = "Stopping periodic updates...";
            Log.d(TAG, logInformation);
            try {
                GpsLogger.appendLogInformation(logInformation);
            } catch (IOException e) {
                ErrorHelper.handleThrowable(errorHandler, e);
            }
            locationClient.removeLocationUpdates(this);
        }
        destinationStation = null;
    }

    /**
     * Stops both location updates and GPS status events and clears the destination;
     * handleLocationUpdate calls it when no next station is left.
     */
    public void stopPeriodicUpdates() {
        String logInformation = "Stopping periodic updates...";
        Log.d(TAG, logInformation);
        if (locationClient != null) {
            locationClient.removeLocationUpdates(this);
            try {
                GpsLogger.appendLogInformation(logInformation);
            } catch (IOException e) {
                ErrorHelper.handleThrowable(errorHandler, e);
            }
        }
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(this);
            try {
                GpsLogger.appendLogInformation(logInformation);
            } catch (IOException e) {
                ErrorHelper.handleThrowable(errorHandler, e);
            }
        }

        destinationStation = null;
    }

    /**
     * Calculate how far the vehicle is between two stations.
     *
     * @return a value between 0 (the closest station) and 1 (the next station).
     */
    public float getExtrapolationFactor() {
        // Stays 0 when any of the two stations or the location is unknown.
        float factor = 0;
        if (closestStation != null && nextStation != null && lastKnownLocation != null) {

            Location closestLocation = new Location(LocationManager.GPS_PROVIDER);
            closestLocation.setLongitude(closestStation.getLongitude());
            closestLocation.setLatitude(closestStation.getLatitude());

            Location nextLocation = new Location(LocationManager.GPS_PROVIDER);
            nextLocation.setLongitude(nextStation.getLongitude());
            nextLocation.setLatitude(nextStation.getLatitude());

            float distanceAX = lastKnownLocation.distanceTo(closestLocation);
            float distanceBX = lastKnownLocation.distanceTo(nextLocation);

            float totalDistance = distanceAX + distanceBX;

            // The ratio uses straight-line distances, not a projection on the route: 300 m from
            // the closest and 100 m from the next station gives 300 / 400 = 0.75.
            factor = distanceAX / totalDistance;
        }
        return factor;
    }

    public void setNotifiedUser(boolean notifiedUser) {
        this.notifiedUser = notifiedUser;
    }

    public float calculateShortestDistance() {
        // Starts at the cap from GpsUtil, so the cap is returned when no location is known or no
        // station is within it.
        float closestDistance = GpsUtil.getMaxClosestDistance();
        // Requires stations to have been set; every station is compared against the last known
        // location.
        for (final Station station : stations) {

            final Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(station.getLatitude());
            location.setLongitude(station.getLongitude());

            if (lastKnownLocation != null && location.distanceTo(lastKnownLocation) <= closestDistance) {
                closestDistance = location.distanceTo(lastKnownLocation);
            }
        }
        return closestDistance;
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLastKnownLocation(Location lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
    }

    /**
     * The station selected by the user.
     *
     * @return the destination station, or null if none is selected.
     */
    public Station getDestinationStation() {
        return destinationStation;
    }

    public void setDestinationStation(Station destinationStation) {
        this.destinationStation = destinationStation;
    }

    /**
     * Replays GPX points only in the MOCK target, called from onConnected after mock mode is
     * enabled.
     */
    @SuppressLint("NewApi")
    private void sendMockLocations() {
        // Replays the GPX points on a Timer thread, one every 500 ms, after a 1 s delay. Each
        // point is restamped with the current time. A replay ends once a newer one has started.
        final Timer timer = new Timer();
        // Stored in a volatile field so a running replay sees a newer timer and stops at its next
        // point.
        mockTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked before each point, so a replay ends after the last point or as soon as a
                // newer replay has replaced mockTimer.
                for (int i = 0; i < LijnApplication.getGpxReaderUtil().getLocations().size() && timer == mockTimer; i++) {
                    Location mockLocation = LijnApplication.getGpxReaderUtil().getLocations().get(i);
                    // The stored GPX Location objects themselves get new timestamps on each pass.
                    mockLocation.setTime(System.currentTimeMillis());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                    if (locationClient != null && locationClient.isConnected()) {
                        locationClient.setMockLocation(mockLocation);
                        Log.i(TAG, mockLocation.toString());
                    } else if (!locationClient.isConnecting()) {
                        // A point sent while the client is disconnected is skipped, not retried,
                        // and the client reconnects unless a connect is already pending.
                        locationClient.connect();
                    }
                    try {
                        // The 500 ms pause between points runs on the Timer's own thread, not the
                        // main thread.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Something went wrong while sleeping...");
                    }
                }
                // Ends the Timer thread once this replay is over.
                timer.cancel();
            }
        }, 1000);
    }

    /**
     * Implemented by anything that wants a call after each processed fix, once station tracking
     * and notification handling for that fix have run.
     */
    public interface LocationWatcherCallback {
        void locationUpdated();
    }

    /**
     * Called when the fix is lost on a satellite event and once from startWatching.
     */
    public interface GpsStatusChangeListener {
        void notifyGpsStatusChanged();
    }

    private void handleNotificationOrAlertIfNeeded() {
        // Lets NotificationUtil change this service's state: it marks the user as notified, or
        // drops the destination and resets that mark.
        final NotificationUtil.NotificationCallback notificationCallback = new NotificationUtil.NotificationCallback() {
            @Override
            public void notifiedUser() {
                notifiedUser = true;
            }

            @Override
            public void invalidateDestinationStation() {
                notifiedUser = false;
                destinationStation = null;
            }
        };

        // Passes the station state already updated for this fix, plus the extrapolation factor
        // from the previous lastKnownLocation.
        NotificationUtil.handleAlertOrNotificationToUser(context, baseActivity.getSupportFragmentManager(), notificationCallback, getDestinationStation(), getClosestStation(), getNextStation(), stationAlertDialog, stations,
                getExtrapolationFactor(), notifiedUser, baseActivity.isActive());
    }

    private void handleLocationUpdate(final Location location) {
        // With no closest station yet, index 0 makes the second station the next one. A closest
        // station missing from the list gives index -1, so the first station becomes next.
        int currentIndex = closestStation != null ? stations.indexOf(closestStation) : 0;

        //  Check next station.
        nextStation = currentIndex + 1 < stations.size() ? stations.get(currentIndex + 1) : null;

        if (nextStation != null) {
            final Location locationTempForDistanceCalculation = new Location(LocationManager.GPS_PROVIDER);
            locationTempForDistanceCalculation.setLatitude(nextStation.getLatitude());
            locationTempForDistanceCalculation.setLongitude(nextStation.getLongitude());
            // Reaching the next station within the minimum distance makes it the closest one and
            // clears both the refresh flag and the same-location count.
            if (locationTempForDistanceCalculation.distanceTo(location) <= GpsUtil.getMinDistanceToStation()) {
                closestStation = nextStation;
                resetRefreshNeeded();
                resetSameLocationCount();
                return;
            }
        }

        // We should not check again the current station.
        // The next station has already been checked in the previous if statement.
        int start = currentIndex + 2;
        for (int i = start; i < stations.size(); i++) {
            final Station nextNextStation = i < stations.size() ? stations.get(i) : null;
            if (nextNextStation != null) {
                final Location locationTempForDistanceCalculation = new Location(LocationManager.GPS_PROVIDER);
                locationTempForDistanceCalculation.setLatitude(nextNextStation.getLatitude());
                locationTempForDistanceCalculation.setLongitude(nextNextStation.getLongitude());
                if (locationTempForDistanceCalculation.distanceTo(location) <= GpsUtil.getMinDistanceToStation()) {
                    closestStation = nextNextStation;
                    resetRefreshNeeded();
                    resetSameLocationCount();
                    Log.e(TAG, "Oops. Auto corrected station to " + closestStation.getDisplayName());
                    return;
                }
            }
        }

        // With no next station the closest one is the last, so tracking stops: location updates
        // and GPS status events end and the destination is cleared.
        if (nextStation == null) {
            stopPeriodicUpdates();
            return;
        } else {
            // Read as (not failing and count at least 5) or refresh needed. For example, one fix A
            // then five repeats of A bring the count to 5 with the flag set; a new fix B still
            // sees the flag, and only the fix after B, with the flag cleared, triggers the
            // correction.
            if ((!isLocationUpdateFailing) && countSameLocation >= MAX_COUNT_SAME_LOCATION || isRefreshNeeded) {
                // When we have checked the same location MAX_COUNT_SAME_LOCATION times we don't want to keep the same station,
                // it's best to assume the closestStation did not get updated because of some issue.
                // let's reset the closestStation based on the current location.
                Log.e(TAG, "Oops. Auto corrected station to  " + (closestStation != null ? closestStation.getDisplayName() : null) + " after failing " + countSameLocation + " times to get new location");
                resetRefreshNeeded();
                resetSameLocationCount();
                // The closest station is recomputed from the whole list for the current fix.
                setClosestStation(StationUtil.defineClosestStation(stations, location));
                // The next station follows the recomputed closest one, or is null when that
                // station is the last in the list.
                setNextStation(stations.indexOf(closestStation) < stations.size() - 1 ? stations.get(stations.indexOf(closestStation) + 1) : null);
            }
        }
    }

    private void resetRefreshNeeded() {
        isRefreshNeeded = false;
    }

    private void resetSameLocationCount() {
        countSameLocation = 0;
    }
}
