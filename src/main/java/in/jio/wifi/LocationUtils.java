/*
 * Static helpers for location, connectivity, Wi-Fi, snackbars and analytics used by the screens
 * and receivers. Several read the application-wide App.appContext instead of taking a context, so
 * it must be set before they run. distanceTo builds on getLastKnownLocation, which first checks
 * PermissionUtils.hasPermission and isLocationEnabled, and it returns -1 when no fix is available.
 * checkLocationSettings asks Play services whether high-accuracy location is usable. When the user
 * can fix the settings, it starts a resolution dialog with request code 1, which the calling
 * activity handles in onActivityResult.
 */
package in.jio.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.regex.Pattern;

public class LocationUtils {

    /**
     * Returns meters from the last known user position to the given point, or -1 when
     * getLastKnownLocation yields null. Location.distanceBetween writes the distance to element 0
     * and bearings to later elements, so only resultArray[0] is read.
     */
    public static double distanceTo(double latitude, double longitude) {
        Location userLocation = getLastKnownLocation(App.appContext);
        if (userLocation != null) {
            float[] resultArray = new float[4];
            Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                    latitude, longitude, resultArray);
            return resultArray[0];
        }
        return -1;
    }

    /**
     * Returns null without touching LocationManager when location permission is missing or no
     * provider is enabled. Otherwise it prefers the GPS provider's cached fix and falls back to
     * the network provider's, and the result is still null when neither has one.
     */
    public static Location getLastKnownLocation(Context context) {
        if (!PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION)
                || !isLocationEnabled()) {
            return null;
        }
        // Get LocationManager object from System Service LOCATION_SERVICE
        LocationManager mLocationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location myLocation = null;
        if (PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION)) {
            // Get last known location, GPS first, then network
            myLocation = mLocationManager.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER);
            if (myLocation == null) {
                myLocation = mLocationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER);
            }
        } else {
            Log.e("Location request", "Permission denied");
        }
        return myLocation;
    }

    public static void hideKeyboard(Activity activity, View viewToClearFocus) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies the window token; the keyboard attached to that window is hidden.
        imm.hideSoftInputFromWindow(viewToClearFocus.getWindowToken(), 0);
    }

    public static void checkLocationSettings(Context context, final Activity activity) {
        // A separate client is built for this one settings check and disconnected as soon as the
        // result arrives.
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The 10 s and 5 s intervals only describe the request being checked; no location updates
        // are requested here.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                // Only these two status codes are handled; success and any other code end the
                // callback without action.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Request code 1 is the value MapsActivity.onActivityResult checks, and a
                        // cancelled dialog there closes the map screen.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(activity, 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.d("Location dialog", "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("Location dialog", "Location settings are inadequate, and cannot be " +
                                "fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    /**
     * Posts to the UI thread, so it may be called from other threads; a null activity drops the
     * message. With textColor set, the text grows to 16sp and takes Color.parseColor(textColor),
     * which accepts a string like "#FF0000" but throws IllegalArgumentException for an unparseable
     * one such as "red-ish".
     */
    public static void showSnackbar(final String message, final Activity activity,
                                    final String textColor) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar snackbar = Snackbar.make(
                            activity.findViewById(android.R.id.content), message,
                            Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(Color.RED);
                    if (textColor != null) {
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                        textView.setTextColor(Color.parseColor(textColor));
                    }
                    snackbar.show();
                }
            });
        }
    }
    /**
     * Logs eventName to Firebase Analytics; the single parameter is attached only when both name
     * and value are non-null, otherwise the event is sent with an empty bundle.
     */
    public static void logEvent(String paramName, String paramValue, String eventName){

        Bundle bundle = new Bundle();
        if (paramValue != null && paramName != null) {
            bundle.putString(paramName, paramValue);
        }
        App.firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * True when either the GPS or the network provider is enabled; the network provider is asked
     * only when GPS is off. Exceptions from either query are swallowed and leave the result false.
     */
    public static boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager)
                App.appContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        // getting GPS status
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        // getting network status
        try {
            gpsEnabled = !gpsEnabled ? locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER) : gpsEnabled;
        } catch (Exception e) {
        }
        return gpsEnabled;

    }

    /**
     * The two character classes let the first and fourth letters of the name be upper or lower
     * case while the rest must match exactly. The lazy wildcards allow any text, quotes included,
     * before and after the name. A null ssid makes Pattern.matcher throw.
     */
    public static boolean isOperatorNetwork(String ssid){
        return Pattern.compile(".*?[Jj]io[Nn]et.*?").matcher(ssid).matches();
    }

    /**
     * Returns WifiInfo.getSSID for the current connection; Android usually wraps it in double
     * quotes, which the wildcards in isOperatorNetwork tolerate.
     */
    public static String getConnectedSsid(){
        WifiManager wifiManager = (WifiManager) App.appContext
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * False when there is no active network or it is not connected; any network type counts, not
     * only Wi-Fi.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.appContext.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected();
    }
}
