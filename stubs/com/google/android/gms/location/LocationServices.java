// Stand-in for Google Play services' LocationServices: fused updates come from the platform LocationManager, and the
// settings check answers from its providers' state.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

        @Override
        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                         final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forwarder = (Location location) -> listener.onLocationChanged(location);
            forwarders.put(listener, forwarder);
            // Unlike the fused provider, one platform provider serves the request: GPS for high
            // accuracy, network for every other priority. The request's fastestInterval is not
            // used.
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            locationManager(client).requestLocationUpdates(provider, request.interval, 0f, forwarder, Looper.getMainLooper());
            return new Ready<>(Status.RESULT_SUCCESS);
        }

        @Override
        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                locationManager(client).removeUpdates(forwarder);
            }
            return new Ready<>(Status.RESULT_SUCCESS);
        }
    };

    public static final SettingsApi SettingsApi = new SettingsApi() {
        /** High accuracy needs GPS on; other priorities need GPS or network location on. */
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                           LocationSettingsRequest request) {
            // Only the providers' state is read here. alwaysShow is ignored, and a failing check
            // resolves to the system location settings screen rather than the real API's dialog.
            LocationManager manager = locationManager(client);
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean satisfied = true;
            for (LocationRequest locationRequest : request.requests) {
                satisfied &= locationRequest.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : gps || network;
            }
            Context context = client.getContext();
            Status status = satisfied ? new Status(LocationSettingsStatusCodes.SUCCESS)
                    : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE));
            return new Ready<>(new LocationSettingsResult(status));
        }
    };

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A result that is already there: the callback gets it on the main thread. */
    private static final class Ready<R extends Result> extends PendingResult<R> {
        private final R result;

        Ready(R result) {
            this.result = result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }
    }
}
