/*
 * Runs a service that subscribes to low-power fused location updates once Google Play services
 * connects, and triggers a hotspot data fetch when the device has moved. onCreate builds the
 * location request and API client and starts connecting; onConnected then starts updates. Other
 * code can stop or restart updates with an "updateSwitch" local broadcast carrying a stop extra.
 * Each new fix goes into the static lastLocation and is compared with the last query point kept in
 * shared preferences. The static listening flag prevents registering or removing the listener
 * twice.
 */
package com.zensadex.wifire.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zensadex.wifire.HotSpotService;
import com.zensadex.wifire.util.GeoUtils;
import com.zensadex.wifire.util.PermissionUtils;
import com.zensadex.wifire.core.WiFireLogger;

public class LocationProvider extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    Context context;
    GoogleApiClient apiClient;
    LocationRequest locationRequest;
    SharedPreferences prefs;
    /**
     * Static and replaced on every update; null until the first fix arrives.
     */
    public static Location lastLocation;
    /**
     * Reset to false by every location update.
     */
    public static boolean queryInFlight = false;
    /**
     * Static, so it is shared by all instances; onDestroy clears it even when removal was skipped.
     */
    static boolean listening = false;
    private static LocationProvider instance;

    /**
     * An intent whose stop extra is true stops updates; any other intent on this filter, including
     * one without the extra, starts them.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("stop", false)) {
                stopLocationUpdates();
            } else {
                startLocationUpdates();
            }
        }
    };

    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * The value is stored as the long bit pattern of the double and decoded with
     * Double.longBitsToDouble; when the key is absent, def is returned instead.
     */
    double getPrefDouble(SharedPreferences prefs, String key, double def) {
        return prefs.contains(key) ? Double.longBitsToDouble(prefs.getLong(key, 0))
                : def;
    }

    /**
     * Asks for updates about every 300000 ms (5 minutes) and no faster than every 120000 ms (2
     * minutes), at low-power priority.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(300000L);
        locationRequest.setFastestInterval(120000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    protected void startLocationUpdates() {
        if (PermissionUtils.isPermissionGranted(32, context)) {

            // Registering needs a connected client, and the listening check blocks a second
            // registration when both onConnected and the updateSwitch broadcast call this; if
            // either condition fails, an error is logged.
            boolean running = (apiClient != null && apiClient.isConnected());
            if (running && !listening) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                listening = true;
            } else {
                WiFireLogger.error("Could not start listening to location updates");
            }
        } else {
            WiFireLogger.warning("Location permission denied");
        }
    }

    protected void stopLocationUpdates() {
        if (PermissionUtils.isPermissionGranted(32, context)) {
            // Removal needs the same two conditions: a connected client and an active listener.
            boolean running = (apiClient != null && apiClient.isConnected());
            if (running && listening) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                listening = false;
            } else {
                WiFireLogger.error("Location update listener failed to stop");
            }
        } else {
            WiFireLogger.warning("Location permission denied");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        WiFireLogger.error("Connection failed to GMS");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!isPlayServicesAvailable()) {
            stopSelf();
        }

        prefs = getSharedPreferences("query_shared_preferences",
                MODE_PRIVATE);
        context = this;
        createLocationRequest();

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connecting is asynchronous, so updates begin in onConnected rather than here.
        apiClient.connect();

        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                    new IntentFilter("updateSwitch"));
        } catch (IllegalArgumentException e) {
            Log.e("LocationProvider", e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Updates are removed while the client is still connected, because stopLocationUpdates
        // does nothing once it is disconnected.
        if (apiClient.isConnected()) {
            stopLocationUpdates();
            apiClient.disconnect();
        }
        listening = false;
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e("LocationProvider", e.getMessage());
        }
        instance = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        queryInFlight = false;
        if (prefs == null) {
            prefs = getSharedPreferences("query_shared_preferences",
                    MODE_PRIVATE);
        }
        double lastQueryLatitude = getPrefDouble(prefs,
                "last_geo_query_lat", 00.0);
        double lastQueryLongitude = getPrefDouble(prefs,
                "last_geo_query_lng", 00.0);
        // Missing keys read as 0.0, so having no stored query and a stored point of exactly 0.0,
        // 0.0 both count as never queried.
        boolean hasQueried = (lastQueryLatitude != 00.0 || lastQueryLongitude != 00.0);
        double distance = 0.0;
        if (hasQueried) {
            distance = GeoUtils.distanceFromDevice(lastQueryLatitude,
                    lastQueryLongitude, context);
        }

        // With no prior query, distance stays 0.0 and the first fix fetches at once; after that, a
        // fetch needs the device to be farther than HotSpotService.syncRadius from the last query
        // point. In both cases HotSpotService must report itself running.
        if ((!hasQueried || distance > HotSpotService.syncRadius)
                && HotSpotService.isServiceRunning(context)) {
            HotSpotService.fetchData(context);
        }
    }
}
