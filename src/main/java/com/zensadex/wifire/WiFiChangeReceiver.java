/*
 * On each broadcast it receives, starts a Wi-Fi state probe if Wi-Fi is connected; otherwise it
 * broadcasts NO_WIFI and ends the tracked session.
 */
package com.zensadex.wifire;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zensadex.wifire.enums.WiFiState;

public class WiFiChangeReceiver extends BroadcastReceiver {
    public WiFiChangeReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiConnector.isWifiConnected(context)) {
            WiFiStateService.startCheck(context);
        } else {
            Intent noWiFiIntent = new Intent("com.zensadex.wifire.WIFI_STATE_CHANGE");
            noWiFiIntent.putExtra("wifiState", WiFiState.NO_WIFI);
            context.sendBroadcast(noWiFiIntent);
            SessionTracker.sessionEnded(context);
        }
    }
}
