/*
 * Finds the device's position, asks the network service for nearby routes, and lets the user drill
 * into a route's stations or a station's real-time connections, each shown as a fragment in one
 * container. initLocationServices connects a LocationClient; onConnected starts periodic updates,
 * and the first location fix sends the routes request and stops updates again. All three network
 * requests report to the same success and failure callbacks, which pick a branch by which key the
 * response map holds. chosenRoute and chosenStation keep the item picked before a request so its
 * result can be shown with it. onFailure clears the loading state in the routes fragment and the
 * progress dialog.
 */
package be.fenvevia.delijn.halteaankondiging.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.base.BaseActivity;
import be.fenvevia.delijn.halteaankondiging.fragments.ConnectionsFragment;
import be.fenvevia.delijn.halteaankondiging.fragments.RouteDetailFragment;
import be.fenvevia.delijn.halteaankondiging.fragments.RoutesFragment;
import be.fenvevia.delijn.halteaankondiging.model.Route;
import be.fenvevia.delijn.halteaankondiging.model.Station;
import be.fenvevia.delijn.halteaankondiging.rest.RequestBodyBuilder;
import be.fenvevia.delijn.halteaankondiging.rest.RequestResponseParser;
import be.fenvevia.delijn.halteaankondiging.utils.GpsUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends BaseActivity implements Callback<HashMap>,
                                                          GooglePlayServicesClient.ConnectionCallbacks,
                                                          GooglePlayServicesClient.OnConnectionFailedListener,
                                                          LocationListener,
                                                          RoutesFragment.ListActivityCallback
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code given to the Google Play services error dialogs; when a resolution started from
     * them returns, onActivityResult reconnects the location client.
     */
    private static final int LOCATION_REQUEST_CODE = 996;

    /**
     * Tag under which the routes fragment is added, so onCreate can find the restored instance
     * after recreation.
     */
    private static final String ROUTES_TAG = "routes";

    private LocationClient locationClient;
    private LocationRequest locationRequest;

    private RoutesFragment routesFragment;

    /**
     * Set just before each network request and cleared in success and failure; onConnected does
     * not start location updates while it is set.
     */
    private boolean callInProgress;
    /**
     * Shown when the user picks a route or a station, and dismissed on any response or in
     * onFailure.
     */
    private ProgressDialog progressDialog;
    /**
     * Route picked in navigateToRoute, read when the "Haltes" response arrives so the detail
     * fragment gets both the route and its stations.
     */
    private Route chosenRoute;
    private Station chosenStation;

    public static void startNewInstance(Activity activity)
    {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only on a fresh start. After recreation the fragment manager restores the fragments, the
        // restored route list is looked up again, and locationClient stays null until
        // startPeriodicUpdates sets it.
        if (savedInstanceState == null)
        {
            initLocationServices();
            showRoutesFragment();
        }
        else
        {
            routesFragment = (RoutesFragment) getSupportFragmentManager().findFragmentByTag(ROUTES_TAG);
        }
    }

    @Override
    protected void onDestroy()
    {
        // locationClient is null after a recreation until startPeriodicUpdates creates it, hence
        // the check.
        if (locationClient != null)
        {
            locationClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LijnApplication.getRouteWatcherService().setBaseActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case LOCATION_REQUEST_CODE:
                // Reconnects only if a client exists and is not connected yet, for example after
                // the user resolved a Play services error from the dialog.
                if (locationClient != null && !locationClient.isConnected())
                {
                    locationClient.connect();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home behaves like Back: it pops a detail fragment from the back stack, or closes
                // the activity when only the routes list is shown.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void success(HashMap hashMap, Response response)
    {
        Log.d(TAG, "Success request! " + hashMap);

        callInProgress = false;

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        // The branch is chosen by the first key present, in this order. For example, a map holding
        // both "Lijnen" and "Haltes" is handled only as a routes reply.
        if (hashMap.get("Lijnen") != null)
        {
            List<Route> routes = new ArrayList<>();
            List<LinkedTreeMap> objects = (ArrayList) hashMap.get("Lijnen");
            for (LinkedTreeMap treeMap : objects)
            {
                Route route = RequestResponseParser.parseRoute(treeMap);
                // Routes whose type is 0 or 4 are left out of the nearby list. The type is
                // compared as a double, so a route of type 3 is kept.
                if (route.getRouteType().doubleValue() != 0.0 && route.getRouteType().doubleValue() != 4.0)
                {
                    routes.add(route);
                }
            }

            // Results are passed on only while the activity is active and the routes fragment is
            // still attached; onRoutesFragmentDetached nulls it.
            if (isActive() && routesFragment != null)
            {
                routesFragment.notifyRoutes(routes);
                routesFragment.notifyStopLoading();
            }
        }
        else if (hashMap.get("Haltes") != null)
        {
            List<Station> stations = new ArrayList<>();
            List<LinkedTreeMap> objects = (ArrayList) hashMap.get("Haltes");
            for (LinkedTreeMap treeMap : objects)
            {
                Station station = RequestResponseParser.createStation(treeMap);
                stations.add(station);
            }

            if (isActive())
            {
                showRouteDetailsFragment(chosenRoute, stations);
            }
        }
        else if (hashMap.get("RealTimeLijnen") != null)
        {
            List<Route> routes = new ArrayList<>();
            List<LinkedTreeMap> objects = (ArrayList) hashMap.get("RealTimeLijnen");
            // Only the first entry of "RealTimeLijnen" is read, and the routes come from its
            // "realTimeLijn" list.
            LinkedTreeMap mapObject = objects.get(0);
            for (LinkedTreeMap treeMap : (ArrayList<LinkedTreeMap>) mapObject.get("realTimeLijn"))
            {
                Route route = RequestResponseParser.parseRoute(treeMap);
                routes.add(route);
            }

            if (isActive())
            {
                showConnectionsFragment(chosenStation, routes);
            }
        }
        else
        {
            // A map that holds none of the three keys is treated like a failed request.
            onFailure();
        }
    }

    @Override
    public void failure(RetrofitError error)
    {
        // HTTP errors carry no cause
        Log.d(TAG, "Retrofit Error! " + error.getCause());
        // Cleared before onFailure so that a later onConnected may start location updates again.
        callInProgress = false;

        onFailure();
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // servicesConnected shows an error dialog itself when Play services are unavailable, and
        // in that case no updates are requested.
        if (servicesConnected())
        {
            if(!callInProgress)
            {
                startPeriodicUpdates();
            }
        }

        switch (LijnApplication.getTarget())
        {
            // Under the MOCK target, the client switches to mock mode and, one second later,
            // pushes the first GPX location. The timer cancels itself after that single run so its
            // background thread ends.
            case MOCK:
                locationClient.setMockMode(true);
                final Timer timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        sendInitialMockLocation();
                        timer.cancel();
                    }
                }, 1000);

                break;
            default:
                break;
        }
    }

    @Override
    public void onDisconnected()
    {
        // On disconnect, startPeriodicUpdates finds the client not connected and calls connect,
        // which leads back to onConnected.
        startPeriodicUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Updates are removed only while the client is connected, before the error dialog is
        // shown.
        if(locationClient.isConnected())
        {
            locationClient.removeLocationUpdates(MainActivity.this);
        }

        GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, LOCATION_REQUEST_CODE).show();
        onFailure();
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // One fix is enough: routes are requested for it, the location is stored in the route
        // watcher service, and updates stop until refreshRoutes or a reconnect starts them again.
        getRoutes(location);

        LijnApplication.getRouteWatcherService().setLastKnownLocation(location);

        stopPeriodicUpdates();

        if (routesFragment != null)
        {
            routesFragment.notifyStartLoading();
            routesFragment.notifyGpsStatusViews();
        }
    }

    @Override
    public void navigateToRoute(Route route, int position)
    {
        Log.d(TAG, "Route stationId: " + route.getStationId());
        chosenRoute = route;
        // The dialog stays until success or onFailure dismisses it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.tLoading));

        getRouteDetails(route);
    }

    @Override
    public void navigateToConnections(Station station)
    {
        Log.d(TAG, "Station stationId: " + station.getStationId());
        chosenStation = station;
        progressDialog = ProgressDialog.show(this, "", getString(R.string.tLoading));

        getConnections(station);
    }

    @Override
    public void onRoutesFragmentDetached()
    {
        // Cleared so that later callbacks skip the detached fragment; each use of routesFragment
        // checks for null.
        routesFragment = null;
    }

    @Override
    public void refreshRoutes()
    {
        // With GPS off, the dialog is shown and onFailure ends the loading state; no updates are
        // requested.
        if(GpsUtil.isGPSEnabled(this))
        {
            startPeriodicUpdates();
            if (routesFragment != null)
            {
                routesFragment.notifyStartLoading();
            }
        }
        else
        {
            showGpsNeedsToBeEnabled();
        }
    }

    private void initLocationServices()
    {
        locationRequest = GpsUtil.createLocationRequest();
        // The activity serves as both the connection callback and the connection-failure listener.
        locationClient = new LocationClient(this, this, this);

        if(GpsUtil.isGPSEnabled(this))
        {
            locationClient.connect();
        }
        else
        {
            showGpsNeedsToBeEnabled();
        }
    }

    private void startPeriodicUpdates()
    {
        Log.d(TAG, "Starting periodic updates...");
        // Creates the client when it is absent, as after a recreation, before it is used below.
        if (locationClient == null)
        {
            initLocationServices();
        }

        // When already connected, updates are requested directly. Otherwise connect leads to
        // onConnected, which calls this method again and takes this branch.
        if (locationClient.isConnected())
        {
            locationClient.requestLocationUpdates(locationRequest, this);
        }
        else
        {
            locationClient.connect();
        }
    }

    private void stopPeriodicUpdates()
    {
        Log.d(TAG, "Stopping periodic updates...");
        // Updates are removed only while connected.
        if (locationClient.isConnected())
        {
            locationClient.removeLocationUpdates(this);
        }
    }

    private void showRoutesFragment()
    {
        // Adding with ROUTES_TAG lets onCreate find the same fragment after recreation.
        routesFragment = RoutesFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, routesFragment, ROUTES_TAG)
                .commit();
    }

    private void showRouteDetailsFragment(Route route, List<Station> stations)
    {
        // The transaction goes on the back stack so Back returns to the routes list.
        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.container, RouteDetailFragment.newInstance(stations, route))
                                   .addToBackStack("route-details")
                                   .commit();
    }

    private void showConnectionsFragment(Station station, List<Route> routes)
    {
        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.container, ConnectionsFragment.newInstance(routes, station))
                                   .addToBackStack("connections")
                                   .commit();
    }

    private void getRoutes(Location location)
    {
        // Each request method sets callInProgress and passes this activity as the Retrofit
        // callback, so the reply arrives in success or failure.
        callInProgress = true;
        LijnApplication.getNetworkService().getRoutes(RequestBodyBuilder.buildRoutesRequestBody(location), this);
    }

    private void getRouteDetails(Route route)
    {
        callInProgress = true;
        LijnApplication.getNetworkService()
                .getStationsForRoute(RequestBodyBuilder.buildRouteDetailsRequestBody(route), this);
    }

    private void getConnections(Station station)
    {
        callInProgress = true;
        LijnApplication.getNetworkService()
                .getConnections(RequestBodyBuilder.buildConnectionsRequestBody(station), this);
    }

    private boolean servicesConnected()
    {
        // Returns true only for SUCCESS. Any other code shows the Play services error dialog under
        // LOCATION_REQUEST_CODE.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS)
        {
            return true;
        }
        else
        {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, LOCATION_REQUEST_CODE).show();
            return false;
        }
    }

    @SuppressLint("NewApi")
    private void sendInitialMockLocation()
    {
        // Takes the first GPX location and stamps it with the current wall-clock time and, on API
        // 17 and up, the current elapsed-realtime nanoseconds before handing it to the client.
        Location mockLocation = LijnApplication.getGpxReaderUtil().getLocations().get(0);
        mockLocation.setTime(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }

        locationClient.setMockLocation(mockLocation);
        Log.d(TAG, "Mock location has been set");
    }

    private void showGpsNeedsToBeEnabled()
    {
        // The OK button only closes the dialog. onFailure runs right after show, so the loading
        // state ends without waiting for the user.
        new AlertDialog.Builder(this).setTitle(getString(R.string.tGpsErrorTitle))
                                     .setMessage(getString(R.string.tGpsErrorMessage))
                                     .setPositiveButton(getString(R.string.tGpsErrorOk), new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialogInterface, int i)
                                         {
                                         }
                                     }).show();
        onFailure();
    }

    private void onFailure()
    {
        // The failure state is shown only when the activity is active and the routes fragment
        // exists and is added; the progress dialog is dismissed in any case.
        if (isActive() && routesFragment != null && routesFragment.isAdded())
        {
            routesFragment.notifyLoadingFailure();
        }

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }
}
