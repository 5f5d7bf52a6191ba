/*
 * Stand-in for Google Play services' old LocationClient, which no registry serves. It hands on to
 * the device's GPS, Android's LocationManager: connect calls back onConnected on the main thread,
 * location updates are registered with the GPS provider until they are removed or the client
 * disconnects, and in mock mode each mock location is handed to the listeners registered with this
 * client.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

    private final LocationManager locationManager;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
    private boolean connecting;
    private boolean connected;
    private boolean mockMode;

    /**
     * connectionFailedListener is ignored: connecting always succeeds here, unlike the library,
     * which can call onConnectionFailed.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                connected = true;
                connectionCallbacks.onConnected(null);
            }
        });
    }

    /** Drops the connection and the updates that were asked through it, without calling back. */
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        for (LocationListener listener : listeners.keySet().toArray(new LocationListener[0])) {
            removeLocationUpdates(listener);
        }
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * The library throws IllegalStateException before onConnected, but this stub registers at any
     * time. It always uses the GPS provider and reads only the interval.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener deviceListener = listeners.get(listener);
        if (deviceListener == null) {
            deviceListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, deviceListener);
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, deviceListener,
                Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener deviceListener = listeners.remove(listener);
        if (deviceListener != null) {
            locationManager.removeUpdates(deviceListener);
        }
    }

    /**
     * Unlike the library, mock mode here does not stop real GPS updates and needs no mock-location
     * permission.
     */
    public void setMockMode(boolean isMockMode) {
        mockMode = isMockMode;
    }

    /** In mock mode, hands the location to this client's registered listeners on the main thread. */
    public void setMockLocation(Location mockLocation) {
        final Location location = new Location(mockLocation);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mockMode) {
                    for (LocationListener listener : listeners.keySet().toArray(new LocationListener[0])) {
                        listener.onLocationChanged(location);
                    }
                }
            }
        });
    }
}
