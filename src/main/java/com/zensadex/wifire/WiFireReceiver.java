package com.zensadex.wifire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zensadex.wifire.enums.WiFiState;

import java.util.ArrayList;

/**
 * BroadcastReceiver for receiving various broadcasts from the WiFire SDK.
 *
 * Extend this class to listen to WiFi state change and hotspot in range broadcasts from the
 * WiFire SDK.
 *
 */
public abstract class WiFireReceiver extends BroadcastReceiver {

    /**
     * Called when the WiFi state has changed. The states are defined by {@link WiFiState}
     *
     * @param wiFiState One of the possible values of {@link WiFiState}
     */
    public abstract void onWiFiStateChange(WiFiState wiFiState);

    /**
     * Called whenever a WiFi scan has completed and list of relevant WiFi hotspots in range
     * is available.
     *
     * @param hotspots The available WiFi hotspots within range
     */
    public abstract void onWiFiNetworkInRange(ArrayList<WiFireHotspot> hotspots);

    /**
     * Called when the captive portal is detected.
     */
    public abstract void onCaptivePortalConnected();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action string must match what WiFireStore sends. WIFI_IN_RANGE is broadcast from
        // broadcastHotspots.
        if (action.equals("com.zensadex.wifire.WIFI_STATE_CHANGE")) {

            WiFiState wiFiState = (WiFiState) intent.getSerializableExtra("wifiState");
            if (wiFiState != null) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The key holds the last delivered SSID+state. The WiFireStore constructor clears
                // it, so the first state after start is delivered.
                String lastWiFiState = preferences.getString("last_captive_network_notification", null);
                String currentWiFiState = null;
                if (wiFiState != WiFiState.NO_WIFI) {
                    String currentSSID = WifiConnector.getCurrentSsid(context);
                    if (currentSSID != null) {
                        // Example: SSID "CafeNet" in state WIFI_CAPTIVE_PORTAL gives
                        // "CafeNetWIFI_CAPTIVE_PORTAL". The same state on the same network is
                        // delivered only once.
                        currentWiFiState = currentSSID + wiFiState.name();
                    }
                } else {
                    // NO_WIFI carries no SSID, so repeated loss of Wi-Fi is reported once until
                    // some other state is stored.
                    currentWiFiState = WiFiState.NO_WIFI.name();
                }

                // If the SSID cannot be read, no key is formed and nothing is delivered.
                if (currentWiFiState != null && (lastWiFiState == null || !lastWiFiState.equals(currentWiFiState))) {
                    preferences.edit().putString("last_captive_network_notification", currentWiFiState).apply();
                    onWiFiStateChange(wiFiState);
                    if (wiFiState == WiFiState.WIFI_CAPTIVE_PORTAL) {
                        // A captive portal triggers both callbacks, with onWiFiStateChange first.
                        onCaptivePortalConnected();
                    }
                }
            }
        } else if (action.equals("com.zensadex.wifire.WIFI_IN_RANGE")) {
            ArrayList<WiFireHotspot> hotspots = intent.getParcelableArrayListExtra("hotspots");
            if (hotspots != null) {
                onWiFiNetworkInRange(hotspots);
            }
        }


    }
}
