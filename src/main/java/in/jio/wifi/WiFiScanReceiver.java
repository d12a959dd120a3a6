/*
 * Cancels the in-range notification 888 on Wi-Fi scan broadcasts once it no longer applies.
 * WiFiStateReceiver shows that notification and records its SSID under
 * ssid_from_on_scan_notification. Here it is cancelled when Wi-Fi is off, when a scan finds
 * nothing, or when that SSID is absent from the results. It stays when its SSID is still seen or
 * when no SSID was recorded.
 */
package in.jio.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

public class WiFiScanReceiver extends BroadcastReceiver {

    List<ScanResult> scanResults;
    WifiManager wifiManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The WifiManager is fetched once per receiver instance from the application context and
        // reused on later broadcasts.
        if(wifiManager == null){
            wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        }
        if (!wifiManager.isWifiEnabled()) {
            WiFiStateReceiver.cancelNotification(context, 888);
            return;
        }
        // Scan results are read only with location permission; without it the notification is left
        // as it is.
        if (PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION)) {
            scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                String ssidFromNotification;
                if (scanResults.size() > 0) { //Networks in range: keep the notification only if its network is among them
                    ssidFromNotification = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("ssid_from_on_scan_notification", null);
                    if (ssidFromNotification != null) {
                        boolean cancelNotification = true;
                        for (ScanResult result : scanResults) {
                            // The SSID comparison is exact and case-sensitive.
                            if (result.SSID.equals(ssidFromNotification)) {
                                cancelNotification = false;
                                break;
                            }
                        }
                        if (cancelNotification)
                            //No such network available anymore
                            WiFiStateReceiver.cancelNotification(context,
                                    888);
                        return;
                    }
                } else if (App.appContext != null) { //Scan results empty, cancel notification
                    WiFiStateReceiver.cancelNotification(context, 888);
                }
            }
        } else {
            Log.d("WiFiScanReceiver", "Location permission denied");
        }
    }
}
