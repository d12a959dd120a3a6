/*
 * Builds a snapshot of the device's connectivity state for one connection or captive-portal event,
 * shaped as a bean for the Firebase database mapper. The Context constructor gathers everything in
 * one pass: the user and session keys, the stored login engine version, the app version, location
 * with its geohash, internet and mobile data status, and details of the connected Wi-Fi network.
 * The two-argument constructor then sets an event code. The setters that return this let callers
 * chain the error, log, failure type, redirect URL, SSID, security type and matched regexes onto
 * the same instance.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.zensadex.wifire.util.GeoUtils;
import com.zensadex.wifire.util.PermissionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * When the Firebase mapper reads a record back, this annotation makes it skip stored properties
 * that have no matching getter or setter here.
 */
@com.google.firebase.database.IgnoreExtraProperties
public class ConnectionEvent {
    /**
     * Short event codes kept in the event field; eventMap below turns the longer label texts into
     * these codes.
     */
    public static final String EVENT_CONNECTION_ATTEMPT = "connectionAttempt";
    public static final String EVENT_CONNECTION_SUCCESS = "connectionSuccess";
    public static final String EVENT_CONNECTION_FAIL = "connectionFail";
    public static final String EVENT_INTERNET_SUCCESS = "internetSuccess";
    public static final String EVENT_CAPTIVE_ATTEMPT = "captiveAttempt";
    public static final String EVENT_CAPTIVE_RETRY = "captiveRetry";
    public static final String EVENT_CAPTIVE_FAIL = "captiveFail";
    public static final String EVENT_CAPTIVE_SUCCESS = "captiveSuccess";
    public static final String EVENT_CAPTIVE_MANUAL = "captiveManual";
    public static final String EVENT_CAPTIVE_ERROR_FAIL = "captiveErrorFail";

    /**
     * An anonymous HashMap subclass whose instance initializer fills it once, when the class
     * loads. A lookup matches only on the exact label text, spacing included, and returns null for
     * any label not listed.
     */
    public static final Map<String, String> eventMap = new HashMap<String, String>() {{
        put("ENG : WiFire connection attempt", EVENT_CONNECTION_ATTEMPT);
        put("ENG: WiFire connection success", EVENT_CONNECTION_SUCCESS);
        put("ENG: WiFire connection failure", EVENT_CONNECTION_FAIL);
        put("ENG: Connected to internet", EVENT_INTERNET_SUCCESS);

        put("Captive auto-login attempt", EVENT_CAPTIVE_ATTEMPT);
        put("Captive retry", EVENT_CAPTIVE_RETRY);
        put("Captive login failure", EVENT_CAPTIVE_FAIL);
        put("Captive auto-login success", EVENT_CAPTIVE_SUCCESS);
        put("Captive login manually", EVENT_CAPTIVE_MANUAL);
        put("Captive provider error", EVENT_CAPTIVE_ERROR_FAIL);
    }};

    /**
     * Field initializers run before the constructor body, so this records when the snapshot was
     * built, not when any later setter runs.
     */
    private Long timestamp = System.currentTimeMillis();
    private String event;
    private String log;
    private String error;
    private String deviceType = "Android";
    private String deviceModel = Build.BRAND + " " + Build.DEVICE;
    /**
     * Holds the API level as text, for example "Android 28" on an API 28 device.
     */
    private String osVersion = "Android " + String.valueOf(Build.VERSION.SDK_INT);
    private String appVersion;
    private String sdkVersion = "0.9.9.8-SNAPSHOT";
    private String userKey;
    private String sessionKey;
    /**
     * The constructor leaves this as "false", "true_noPermission", "true_unavailable" or "true".
     * coordinates and geoHash are filled only in the "true" case.
     */
    private String locationStatus;
    private String geoHash;
    private List<Double> coordinates;
    private Boolean internetAccess;
    /**
     * Either "false" or "true_" followed by the network generation string, when mobile data is
     * connected.
     */
    private String dataConnectivityStatus;
    private Boolean wifiEnabled;
    private Boolean wifiConnected;
    private Long wifiRssi;
    private Double wifiSignalStrength;
    private String ssid;
    private String bssid;
    private String wifiSecurityType;
    private String hotspotKey;
    private String failureType;
    private List<String> regexesMatched;
    private String redirectUrl;
    private float captiveVersion;

    /**
     * Every value is read once, here. A later change in connectivity or location is not reflected
     * unless a setter overwrites the field.
     */
    public ConnectionEvent(Context context) {
        userKey = WiFireUser.getUid(context);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Stays null when no session id has been stored in the default preferences.
        sessionKey = sharedPreferences.getString("current_session_id", null);
        boolean locationEnabled = GeoUtils.isLocationEnabled(context);
        locationStatus = String.valueOf(locationEnabled);

        // Falls back to 0 when no login engine version has been stored.
        setCaptiveVersion(sharedPreferences.getFloat("login_engine_version", 0f));

        setAppVersion(GeoUtils.getAppVersionName(context));

        if (locationEnabled) {
            // Location is on but the permission check fails, so no fix is read; the status becomes
            // "true_noPermission" and the coordinates stay null.
            if (!PermissionUtils.isPermissionGranted(32, context)) {
                locationStatus += "_noPermission";
            } else {
                Location location = GeoUtils.getBestLocation(context);
                if (location != null) {
                    // coordinates hold [latitude, longitude], and geoHash encodes the same point
                    // as a GeoFire geohash string.
                    coordinates = GeoUtils.listOf(new Double[]{location.getLatitude(), location.getLongitude()});
                    GeoLocation geoLocation = new GeoLocation(location.getLatitude(), location.getLongitude());
                    GeoHash encoder = new GeoHash(geoLocation);
                    geoHash = encoder.getGeoHashString();
                } else {
                    // No last known location was returned, so the status becomes
                    // "true_unavailable" and the coordinates and geohash stay null.
                    locationStatus += "_unavailable";
                }
            }
        }

        internetAccess = GeoUtils.isConnected(context);

        boolean dataConnected = GeoUtils.isMobileDataConnected(context);
        dataConnectivityStatus = String.valueOf(dataConnected);
        // The generation suffix is added only when mobile data is up, so a disconnected device
        // reports plain "false".
        if (dataConnected) {
            dataConnectivityStatus += "_" + GeoUtils.getNetworkGeneration(context);
        }

        wifiEnabled = WifiConnector.isWifiEnabled(context);
        wifiConnected = WifiConnector.isWifiConnected(context);
        // The RSSI, signal, SSID, BSSID, security type and hotspot fields all stay null unless
        // Wi-Fi is connected and a WifiInfo is returned.
        if (wifiConnected) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                wifiRssi = (long) wifiInfo.getRssi();
                // Scales the RSSI to 0–99 and divides by 100. For example, -70 dBm gives (30 × 99)
                // / 45 = 66, which is stored as 0.66; -55 dBm or stronger gives 0.99, so the value
                // never reaches 1.0.
                wifiSignalStrength = ((double) calculateSignalLevel(wifiInfo.getRssi(), 100)) / 100;
                // The SSID is passed through stripQuotes before it is used to look up the security
                // type and the cached hotspot id.
                ssid = WifiConnector.stripQuotes(wifiInfo.getSSID());
                bssid = wifiInfo.getBSSID();
                wifiSecurityType = WifiConnector.getSecurityTypeForSsid(ssid);
                // hotspotKey is set only when this SSID is already in WiFireStore's cache; the key
                // takes the form "hotspots/" plus the cached value.
                if (WiFireStore.cachedBssids.containsKey(ssid)) {
                    hotspotKey = "hotspots/" + WiFireStore.cachedBssids.get(ssid);
                }
            }
        }
    }

    /**
     * Runs the full snapshot gathering first, then stores the event code, typically one of the
     * EVENT_ constants.
     */
    public ConnectionEvent(Context context, String event) {
        this(context);
        setEvent(event);
    }

    /**
     * Maps an RSSI linearly from the range -100 to -55 dBm onto 0 to numLevels - 1, clamping
     * values outside that range. With numLevels 100, -100 or weaker gives 0, -55 or stronger gives
     * 99, and -77.5 gives about 49.
     */
    private static int calculateSignalLevel(int rssi, int numLevels) {
        int MIN_RSSI = -100;
        int MAX_RSSI = -55;
        if (rssi <= MIN_RSSI) {
            return 0;
        } else if (rssi >= MAX_RSSI) {
            return numLevels - 1;
        } else {
            float inputRange = (MAX_RSSI - MIN_RSSI);
            float outputRange = (numLevels - 1);
            return (int) ((float) (rssi - MIN_RSSI) * outputRange / inputRange);
        }
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getBssid() {
        return bssid;
    }

    public float getCaptiveVersion() {
        return captiveVersion;
    }

    public String getDataConnectivityStatus() {
        return dataConnectivityStatus;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getError() {
        return error;
    }

    public String getEvent() {
        return event;
    }

    public String getFailureType() {
        return failureType;
    }

    /**
     * The Firebase mapper derives property names from getters, so the geohash and the coordinates
     * are stored under "g" and "l".
     */
    public String getG() {
        return geoHash;
    }

    public String getHotspotKey() {
        return hotspotKey;
    }

    public Boolean getInternetAccess() {
        return internetAccess;
    }

    public List<Double> getL() {
        return coordinates;
    }

    public String getLocationStatus() {
        return locationStatus;
    }

    public String getLog() {
        return log;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public List<String> getRegexesMatched() {
        return regexesMatched;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSsid() {
        return ssid;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getUserKey() {
        return userKey;
    }

    public Boolean getWifiConnected() {
        return wifiConnected;
    }

    public Boolean getWifiEnabled() {
        return wifiEnabled;
    }

    public Long getWifiRssi() {
        return wifiRssi;
    }

    public String getWifiSecurityType() {
        return wifiSecurityType;
    }

    public Double getWifiSignalStrength() {
        return wifiSignalStrength;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setCaptiveVersion(float captiveVersion) {
        this.captiveVersion = captiveVersion;
    }

    public void setDataConnectivityStatus(String dataConnectivityStatus) {
        this.dataConnectivityStatus = dataConnectivityStatus;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Returns this so calls can be chained onto a new event, for example new
     * ConnectionEvent(context, EVENT_CAPTIVE_FAIL).setError(message).setLog(log).
     */
    public ConnectionEvent setError(String error) {
        this.error = error;
        return this;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public ConnectionEvent setFailureType(String failureType) {
        this.failureType = failureType;
        return this;
    }

    public void setG(String geoHash) {
        this.geoHash = geoHash;
    }

    public void setHotspotKey(String hotspotKey) {
        this.hotspotKey = hotspotKey;
    }

    public void setInternetAccess(Boolean internetAccess) {
        this.internetAccess = internetAccess;
    }

    public void setL(List<Double> coordinates) {
        this.coordinates = coordinates;
    }

    public void setLocationStatus(String locationStatus) {
        this.locationStatus = locationStatus;
    }

    public ConnectionEvent setLog(String log) {
        this.log = log;
        return this;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public ConnectionEvent setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    public ConnectionEvent setRegexesMatched(List<String> regexesMatched) {
        this.regexesMatched = regexesMatched;
        return this;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public ConnectionEvent setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public void setWifiConnected(Boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    public void setWifiEnabled(Boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    public void setWifiRssi(Long wifiRssi) {
        this.wifiRssi = wifiRssi;
    }

    public ConnectionEvent setWifiSecurityType(String wifiSecurityType) {
        this.wifiSecurityType = wifiSecurityType;
        return this;
    }

    public void setWifiSignalStrength(Double wifiSignalStrength) {
        this.wifiSignalStrength = wifiSignalStrength;
    }
}
