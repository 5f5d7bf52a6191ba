/*
 * Stand-in for the device's old GPS status API. Robolectric's LocationManager throws
 * UnsupportedOperationException from addGpsStatusListener and getGpsStatus on SDK 35, so this
 * shadow passes them on to its GNSS status callbacks: each GNSS event reaches the GpsStatus
 * listeners as the matching GPS_EVENT, and getGpsStatus is made from the last GnssStatus.
 * robolectric.properties registers it for every run of the app.
 */
package shadows;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

    private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<>();
    private GnssStatus lastStatus = new GnssStatus.Builder().build();
    private int timeToFirstFix;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        GnssStatus.Callback callback = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                timeToFirstFix = ttffMillis;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                lastStatus = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        callbacks.put(listener, callback);
        return registerGnssStatusCallback(Runnable::run, callback);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        GnssStatus.Callback callback = callbacks.remove(listener);
        if (callback != null) {
            unregisterGnssStatusCallback(callback);
        }
    }

    /**
     * Unlike Android's LocationManager, which fills a non-null status argument and returns that
     * same object, this stub ignores the argument and returns the result of GpsStatus.create from
     * the last satellite report and first-fix time.
     */
    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(lastStatus, timeToFirstFix);
    }
}
