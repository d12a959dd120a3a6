/*
 * Handles each broadcast by reading the Wi-Fi manager's latest scan results and, when the
 * permission check passes and the list is not empty, passing them through
 * WifiConnector.sortByStrength and storing the outcome in WiFireStore. The WifiManager is looked
 * up on the first broadcast and kept in a field for later ones.
 */
package com.zensadex.wifire.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFireStore;
import com.zensadex.wifire.WifiConnector;
import com.zensadex.wifire.util.PermissionUtils;
import com.zensadex.wifire.core.WiFireLogger;

import java.util.List;

public class WiFiScanReceiver extends BroadcastReceiver {

    List<ScanResult> scanResults;
    WifiManager wifiManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        }
        if (PermissionUtils.isPermissionGranted(32, context)) {
            scanResults = wifiManager.getScanResults();
            // A null or empty result leaves the stored access points as they were rather than
            // clearing them.
            if (scanResults != null && scanResults.size() > 0) {
                // Any exception while sorting or storing is caught, so the previously stored list
                // stays in place.
                try {
                    WiFire.getContext();
                    WiFireStore.setAccessPoints(WifiConnector.sortByStrength(scanResults), context);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        } else {
            WiFireLogger.warning("Location permission denied");
        }
    }
}
