/*
 * Records WiFi sessions in the Firebase sessions tree in two steps that share state in the default
 * SharedPreferences. sessionStarted pushes a new record and saves its key as "current_session_id",
 * together with the WiFi traffic counter at that moment. sessionEnded reads that key, loads the
 * record once, adds the disconnect time, the bytes used and, if missing, the location, writes the
 * record back, and clears the key. A start is ignored while a key is saved, and an end does
 * nothing without one, so the calls must alternate.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.util.GeoUtils;
import com.zensadex.wifire.core.WiFireLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of WiFi sessions for the current user. When a session starts, a session record with the connection time
 * is stored. When the session ends, the disconnection time is recorded in the matching session record.
 */
class SessionTracker {

    /**
     * Returns the WiFi manager's current DHCP details followed by one newline, which
     * sessionStarted flattens into the record's log.
     */
    private static StringBuilder getLogData(Context context){
        StringBuilder sb = new StringBuilder();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        sb.append(wifiManager.getDhcpInfo().toString()+"\n");
        return sb;
    }

    /**
     * Records the disconnection time of the current session.
     *
     * @param context The App context.
     */
    protected static void sessionEnded(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String recordId = prefs.getString("current_session_id", null);

        // The sessions reference is created lazily; if it is still null after this, nothing is
        // recorded.
        if (WiFireStore.sessionsRef == null)
            WiFireStore.initFirebase(context);

        if (recordId != null && WiFireStore.sessionsRef != null) {
            final DatabaseReference sessionRef = WiFireStore.sessionsRef.child(recordId);
            // The read completes asynchronously, and all changes to the record happen inside this
            // callback.
            sessionRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        long currentTraffic = WifiConnector.getWifiTrafficBytes();
                        // A missing baseline defaults to the current counter, so the result is 0
                        // rather than the whole counter. For example, 5,000,000 now and 3,200,000
                        // at start gives 1,800,000 bytes.
                        long trafficBefore = prefs.getLong("traffic_before_current_session", currentTraffic);
                        long dataConsumed = currentTraffic - trafficBefore;

                        // If the counter reads lower than the baseline, the difference is negative
                        // and is stored as 0.
                        if (dataConsumed < 0)
                            dataConsumed = 0;

                        // Returns null when nothing is stored at this key, and then no write
                        // happens.
                        final SessionRecord session = dataSnapshot.getValue(SessionRecord.class);

                        if (session != null) {
                            // A record that already has a disconnect time is left as it is, so a
                            // repeated end cannot replace the first time or byte count.
                            if (session.getDisconnected() != null) {
                                return;
                            }
                            session.setDisconnected(String.valueOf(System.currentTimeMillis()));
                            session.setDataConsumed(dataConsumed);
                            // The location is added only when the start had none, so a start-time
                            // position is kept.
                            if (session.getG() == null) {
                                Location location = GeoUtils.getBestLocation(context);

                                if (location != null) {
                                    List<Double> list = new ArrayList<>();
                                    list.add(0, location.getLatitude());
                                    list.add(1, location.getLongitude());

                                    session.setL(list);
                                    session.setLocationAccuracy(location.getAccuracy());
                                    session.setAltitude(location.getAltitude());

                                    // The geohash is computed from the same latitude and longitude
                                    // as the list, so the "g" and "l" keys agree.
                                    GeoLocation latLng = new GeoLocation(location.getLatitude(), location.getLongitude());
                                    GeoHash encoder = new GeoHash(latLng);
                                    session.setG(encoder.getGeoHashString());
                                }
                            }

                            // Writes the whole record back, replacing the stored node with this
                            // object.
                            sessionRef.setValue(session);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    WiFireLogger.debug("Session update", error.getMessage());
                }
            });

            // The key is cleared right after the read is registered, without waiting for the
            // callback, so a following sessionStarted can open a new record before this one is
            // closed.
            prefs.edit().remove("current_session_id").apply();
        }
    }

    /**
     * Records the connection time of the current session.
     *
     * @param context The App context.
     */
    protected static void sessionStarted(final Context context) {
        Location location = GeoUtils.getBestLocation(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String recordId = prefs.getString("current_session_id", null);

        if (WiFireStore.sessionsRef == null)
            WiFireStore.initFirebase(context);

        // A new record is created only when no session key is saved and the store is available.
        if (recordId == null && WiFireStore.sessionsRef != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                String ssid = WifiConnector.stripQuotes(wifiInfo.getSSID());
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String userSsidType = WifiConnector.getSecurityTypeForSsid(ssid);
                // The user id comes from the "user_details" file, not the default preferences, and
                // is null if no user details were saved.
                SharedPreferences userPrefs = context.getSharedPreferences("user_details", Context.MODE_PRIVATE);
                String userUid = userPrefs.getString("uid", null);
                String mac = wifiInfo.getMacAddress();

                SessionRecord session = new SessionRecord(context);
                session.setSsid(ssid);
                session.setConnected(String.valueOf(System.currentTimeMillis()));
                session.setBssid(wifiInfo.getBSSID());
                session.setDeviceId(deviceId);
                session.setType(userSsidType);
                session.setUserKey(userUid);
                session.setMac(mac);

                if (location != null) {
                    List<Double> list = new ArrayList<>();
                    list.add(0, location.getLatitude());
                    list.add(1, location.getLongitude());

                    session.setL(list);
                    session.setLocationAccuracy(location.getAccuracy());
                    session.setAltitude(location.getAltitude());

                    GeoLocation latLng = new GeoLocation(location.getLatitude(), location.getLongitude());
                    GeoHash encoder = new GeoHash(latLng);
                    session.setG(encoder.getGeoHashString());
                }

                // The cache is looked up by SSID here, and the stored value is prefixed with
                // "hotspots/".
                if (WiFireStore.cachedBssids.containsKey(ssid)) {
                    String hotspotKey = WiFireStore.cachedBssids.get(ssid);
                    session.setHotspotKey("hotspots/" + hotspotKey);
                }


                String logData = getLogData(context).toString();

                if (logData.contains("\n")) {
                    // Store the log on a single line
                    logData = logData.replaceAll("\n", " ");
                }

                session.setLog(logData);

                // push creates a new unique child key on the client, so the key can be saved right
                // away while the write finishes in the background.
                DatabaseReference sessionRecord = WiFireStore.sessionsRef.push();

                sessionRecord.setValue(session);
                String sessionKey = sessionRecord.getKey();

                // These are the keys sessionEnded reads: the record key and the traffic baseline
                // used for the byte count.
                prefs.edit().putString("current_session_id", sessionKey).apply();
                prefs.edit().putLong("traffic_before_current_session", WifiConnector.getWifiTrafficBytes()).apply();
                prefs.edit().putLong("boot_time_before_current_session", GeoUtils.getClockOffset()).apply();

                // Runs only after a record has been created, together with the analytics event
                // that is labelled with the SSID.
                CaptiveUtils.uploadArchives(context);
                new AnalyticsTracker.EventBuilder(context)
                        .setCategory("Engagement")
                        .setAction("ENG: Connected to internet")
                        .setLabel(ssid)
                        .setTracker(new ConnectionEvent(context, ConnectionEvent.eventMap.get("ENG: Connected to internet")))
                        .send();

            }
        }
    }
}
