/*
 * Holds one WiFi session as a Firebase database record: which network and device, when it
 * connected and disconnected, where, and how much data it used. The constructors fill in the
 * device model, OS level and format constants, and SessionTracker fills in everything else through
 * the setters. The database reads and writes the record through its getter and setter pairs, so
 * stored keys follow those names.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.os.Build;

import com.zensadex.wifire.util.GeoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys in stored data that have no matching property are skipped when a snapshot is mapped onto
 * this class.
 */
@com.google.firebase.database.IgnoreExtraProperties
public class SessionRecord {

    String ssid;
    /**
     * Epoch milliseconds as a decimal string, written when the session starts.
     */
    String connected;
    /**
     * Same format as connected; it stays null while the session is open, and that is how
     * SessionTracker tells an open record from a closed one.
     */
    String disconnected;
    String bssid;
    String deviceId;
    String deviceModel;
    String type;
    String userKey;
    String mac;
    String osVersion;
    float sdkVersion;
    String appVersion;
    String geohash;
    /**
     * Starts as an empty list, so getL returns an empty list rather than null until setL is
     * called; when filled, index 0 is latitude and index 1 is longitude.
     */
    List<Double> coordinates = new ArrayList<>();
    float locationAccuracy;
    double altitude;
    String hotspotKey;
    /**
     * Bytes counted between session start and end, never negative as written by SessionTracker.
     */
    long dataConsumed;
    float sessionLogVersion;
    /**
     * DHCP details kept on one line, with newlines turned into spaces.
     */
    String log;

    /**
     * The no-argument form is the one the database uses to build an instance from a snapshot;
     * stored values then replace the defaults set here, and appVersion stays unset because there
     * is no context.
     */
    protected SessionRecord() {
        onCreate(null);
    }

    protected SessionRecord(Context context) {
        onCreate(context);
    }

    /**
     * Sets the values that come from the running device rather than the session, e.g. brand "acme"
     * with device "xyz" gives the model "acme xyz", and SDK level 30 gives "Android 30".
     */
    private void onCreate(Context context) {
        String manufacturer = Build.BRAND;
        String model = Build.DEVICE;
        setDeviceModel(manufacturer + " " + model);

        String osName = "Android ";
        String osVersion = String.valueOf(Build.VERSION.SDK_INT);

        setOsVersion(osName + osVersion);
        setSdkVersion(16.0f);

        // The app version needs a context to look up, so it is only filled in when one is given.
        if (context != null) {
            String appVersion = GeoUtils.getAppVersionName(context);
            setAppVersion(appVersion);

        }
        setSessionLogVersion(3.0f);
    }

    // Stored under the key "l": latitude and longitude of the session.
    public List<Double> getL() {
        return coordinates;
    }

    public void setL(List<Double> coordinates) {
        this.coordinates = coordinates;
    }

    public void setLocationAccuracy(float locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public float getLocationAccuracy() {
        return this.locationAccuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getConnected() {
        return connected;
    }

    public void setConnected(String connected) {
        this.connected = connected;
    }

    public String getDisconnected() {
        return disconnected;
    }

    public void setDisconnected(String disconnected) {
        this.disconnected = disconnected;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String wapId) {
        this.bssid = wapId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public float getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(float sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    // Stored under the key "g": geohash of the session location.
    public String getG() {
        return geohash;
    }

    public void setG(String geohash) {
        this.geohash = geohash;
    }

    public String getHotspotKey() {
        return hotspotKey;
    }

    public void setHotspotKey(String hotspotKey) {
        this.hotspotKey = hotspotKey;
    }

    public long getDataConsumed() {
        return dataConsumed;
    }

    public void setDataConsumed(long dataConsumed) {
        this.dataConsumed = dataConsumed;
    }

    public float getSessionLogVersion() {
        return sessionLogVersion;
    }

    public void setSessionLogVersion(float logFormatVersion) {
        this.sessionLogVersion = logFormatVersion;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
