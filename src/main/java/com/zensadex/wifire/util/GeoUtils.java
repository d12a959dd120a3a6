/*
 * Static helpers for location, HTTP requests, connectivity checks, XOR-based string decoding and
 * small text utilities. Location reads prefer the fix that requestLocationUpdate caches in
 * LocationProvider.lastLocation, then fall back to the system's last known GPS and network fixes.
 * distanceFromDevice and the comparators build on getBestLocation. decrypt and decryptBase64
 * depend on the key pair stored in WifiErrorMessages.
 */
package com.zensadex.wifire.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.interfaces.WiFireErrorListener;
import com.zensadex.wifire.models.NetworkResponse;
import com.zensadex.wifire.services.LocationProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class with geo utility methods
 */

public class GeoUtils
{
    /**
     * Static method to get distance in meters between coordinates.<br/><br/>
     *
     * @param lat1 Latitudes of a location
     * @param lon1 Longitude of a location
     * @param lat2 Latitudes of another location
     * @param lon2 Longitude of another location
     * @return distance between the location coordinates in meters
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2)
    {
        // Location.distanceBetween writes the distance to index 0 and bearings to later indices;
        // only index 0 is read.
        float[] result = new float[4];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    /**
     * Method to get distance of a location from the user's current location
     *
     * @param lat     Latitude of location
     * @param lon     Longitude of location
     * @return distance between location and user's location in meters. Returns -1 if user location is not available or if
     * passed location coordinates are invalid.
     */
    public static double distanceFromDevice(double lat, double lon, Context context)
    {
        Location userLocation = getBestLocation(context);
        // A latitude or longitude of exactly 0 is treated as invalid. For example (0, 77.5)
        // returns -1 even when a device fix exists.
        if (userLocation == null || lat == 0 || lon == 0)
            return -1;
        float[] result = new float[4];
        Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), lat, lon, result);
        return result[0];
    }

    /**
     * In place XOR crypto
     *
     * @param data Data to be decoded
     * @param key  Key byte array
     * @return Number of bytes modified
     */
    public static int xorInPlace(byte[] data, byte[] key)
    {
        int index, keylen;

        keylen = key.length;
        for (index = 0; index < data.length; ++index)
        {
            // Key bytes repeat cyclically: with 5 data bytes and a 2-byte key, data bytes use key
            // indices 0,1,0,1,0. Running the method twice with the same key restores the data.
            data[index] ^= key[index % keylen];
        }
        // After the loop, index equals data.length.
        return index;
    }

    /**
     * Method to get offset between time since boot and current time in millis
     *
     * @return Difference between current time and elapsed time since boot in millis
     */
    public static long getClockOffset()
    {
        // Gives the wall-clock time at boot; adding it to an elapsedRealtime value converts that
        // value to wall time. For example, 1,000,000 minus 400,000 elapsed gives 600,000.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Method to get best available location
     *
     * @return Android location object
     */
    public static Location getBestLocation(Context context)
    {
        // 32: location permissions
        if (!PermissionUtils.isPermissionGranted(32, context) || !isLocationEnabled(context))
            return null;
        Location location;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Order of preference: the cached fix from requestLocationUpdate, then the last GPS fix,
        // then the last network fix; any of these can be null.
        if (PermissionUtils.isPermissionGranted(32, context))
            if (LocationProvider.lastLocation != null)
            {
                location = LocationProvider.lastLocation;
            } else
            {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null)
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        else
        {
            location = null;
            WiFireLogger.error("Location permission denied");
        }
        return location;
    }

    public static NetworkResponse sendRequest(String url, String agent, String type)
    {
        return sendRequest(url, agent, type, null);
    }

    public static NetworkResponse sendRequest(String url, String agent, String type, Map<String, Object> params)
    {
        NetworkResponse networkResponse;
        HttpURLConnection conn = null;
        // -1 marks a failure before any response arrived: a malformed URL, a connect error or a
        // timeout.
        networkResponse = new NetworkResponse().setStatusCode(-1);
        try
        {
            URL serverUrl = new URL(url);
            conn = (HttpURLConnection) serverUrl.openConnection();
            if (conn != null)
            {
                if (agent != null)
                    conn.setRequestProperty("User-Agent", agent);
                // Redirects are not followed, so a 3xx status and its Location header reach the
                // caller unchanged.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod(type != null ? type : "GET");
                conn.setUseCaches(false);
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                if (params != null)
                {
                    StringBuilder urlParams = new StringBuilder();
                    // Encodes the params as a form body in the map's iteration order. For example
                    // a="x y", b=2 gives "a=x+y&b=2"; a null value becomes the text "null".
                    for (Map.Entry<String, Object> param : params.entrySet())
                    {
                        if (urlParams.length() != 0)
                            urlParams.append('&');
                        urlParams.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        urlParams.append('=');
                        urlParams.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                    byte[] postBytes = urlParams.toString().getBytes("UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(postBytes.length));
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(postBytes);
                }

                int status = conn.getResponseCode();
                Map<String, List<String>> headers = conn.getHeaderFields();

                // getInputStream throws for statuses of 400 and above after the status and headers
                // are already set. In that case the returned response has the status and headers
                // but no content.
                networkResponse = new NetworkResponse();
                networkResponse.setHeaders(headers)
                        .setStatusCode(status)
                        .setContent(conn.getInputStream());
            }
        } catch (IOException e)
        {
            e.getMessage();
        } finally
        {
            // The connection is closed before returning, so the content stream passed to
            // NetworkResponse is only usable if setContent consumes it.
            if (conn != null)
                conn.disconnect();
        }
        return networkResponse;
    }

    public static String readAssetFile(Context context, String fileName) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        InputStream stream = context.getAssets().open(fileName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null)
            sb.append(line.trim());
        reader.close();
        return sb.toString();
    }

    public static String sanitize(String s)
    {
        // Every character outside ASCII letters and digits becomes "_": " My Wifi-5 " becomes
        // "My_Wifi_5".
        return s != null ?
                s.trim().replaceAll("[^a-zA-Z0-9]", "_") :
                null;
    }

    public static <T> List<T> listOf(T... objects)
    {
        // Returns a new mutable list, in argument order.
        List<T> list = new ArrayList<>();
        for (T o : objects)
            list.add(o);
        return list;
    }

    public static void reportError(WiFireException e, WiFireErrorListener listener)
    {
        if (listener != null)
            listener.onError(e);
        else
            throw e;
    }

    public static String decrypt(String text)
    {
        byte[] key1Bytes = Base64.decode(WifiErrorMessages.encodedKeys[0], Base64.DEFAULT);
        byte[] key2Bytes = Base64.decode(WifiErrorMessages.encodedKeys[1], Base64.DEFAULT);
        // The key is the byte-wise XOR of the two Base64 keys from WifiErrorMessages. The same XOR
        // is then applied to the platform-default-charset bytes of text.
        byte[] key = new byte[key1Bytes.length];
        for (int index = 0; index < key2Bytes.length; ++index)
            key[index] = (byte) (key1Bytes[index] ^ key2Bytes[index]);
        byte[] textBytes = text.getBytes();
        xorInPlace(textBytes, key);
        return new String(textBytes);
    }

    public static boolean isLocationEnabled(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try
        {
            // Errors from either provider query are swallowed and count as disabled.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e)
        {
        }
        try
        {
            // The network provider is checked only when GPS is off.
            networkEnabled = !gpsEnabled
                    && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e)
        {
        }
        return gpsEnabled || networkEnabled;
    }

    public static String decryptBase64(String instructionString)
    {
        String userInfo = null;
        // Decodes the Base64, reads the bytes as UTF-8, then applies decrypt; it returns null only
        // if UTF-8 is unsupported.
        byte[] encryptedText = Base64.decode(instructionString, Base64.DEFAULT);
        try
        {
            userInfo = decrypt(new String(encryptedText, "UTF-8"));
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return userInfo;
    }

    public static boolean hasLoginDatabase(Context context)
    {
        // Checks for loginEngine.db in the app's standard databases directory, a sibling of its
        // files directory.
        return new File(context.getFilesDir().getParent() + File.separator + "databases" + File.separator + "loginEngine.db").exists();
    }

    public static boolean isLowMemoryDevice(Context context)
    {
        // API 19 and below always counts as low-memory; otherwise ActivityManager decides.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ||
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
    }

    public static boolean isConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static boolean isMobileDataConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // True only when the active network is connected and is of type mobile.
        return ni != null && ni.isConnected() &&
                ni.getType() != ConnectivityManager.TYPE_WIFI &&
                ni.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static String getNetworkGeneration(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Maps the radio technology to a label; any type not listed here, including unknown,
        // returns "unknown".
        switch (tm.getNetworkType())
        {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "unknown";
        }
    }

    public static void requestLocationUpdate(Context context)
    {
        // 32: location permissions
        if (!isLocationEnabled(context) || !PermissionUtils.isPermissionGranted(32, context))
            return;
        // Asks for one low-accuracy, low-power fix; the result arrives later, not before this
        // method returns.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (PermissionUtils.isPermissionGranted(32, context))
            locationManager.requestSingleUpdate(criteria, new LocationListener()
            {
                @Override
                public void onLocationChanged(Location location)
                {
                    if (location != null)
                        LocationProvider.lastLocation = new Location(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras)
                {
                    WiFireLogger.log("forceLocationUpdate - Provider changed " + String.valueOf(status));
                }

                @Override
                public void onProviderEnabled(String provider)
                {
                    WiFireLogger.log("forceLocationUpdate - Provider enabled " + provider);
                }

                @Override
                public void onProviderDisabled(String provider)
                {
                    WiFireLogger.log("forceLocationUpdate - Provider disabled " + provider);
                }
            }, null);
    }

    public static String getAppVersionName(Context context)
    {
        PackageInfo pInfo = null;
        try
        {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Null when the package manager cannot find this app's own package.
        return pInfo != null ? pInfo.versionName : null;
    }
}
