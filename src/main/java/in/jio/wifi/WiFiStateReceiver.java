/*
 * Turns WiFire receiver callbacks into two notifications that open MainActivity: id 999 for a
 * captive portal on an operator network and id 888 for an operator network in range. onReceive
 * saves the context before passing the broadcast to the base class, and the callbacks that post or
 * cancel use that saved context. Both kinds are shown only when MainActivity.shouldNotify allows
 * it, and each is logged as an analytics event. State changes record App.wifiState and cancel
 * notifications that no longer fit. WiFiScanReceiver also cancels 888, checking against the SSID
 * stored here.
 */
package in.jio.wifi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.zensadex.wifire.WiFireHotspot;
import com.zensadex.wifire.WiFireReceiver;
import com.zensadex.wifire.enums.WiFiState;

import java.util.ArrayList;

public class WiFiStateReceiver extends WiFireReceiver {
    Context context;
    /**
     * Static so WiFiScanReceiver can use it too; cancelling an id that is not showing has no
     * effect.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Type 1 selects the captive text and any other type the in-range text, and the type travels
     * to MainActivity as an extra with NotificationClicked. The request code is the current time
     * cut to int, so each notification gets its own PendingIntent rather than updating an earlier
     * one's extras.
     */
    private void showNotification(Context context, int type, int notificationId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("NotificationClicked", true);
        intent.putExtra("type", type);
        PendingIntent
                pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.wifire_logo_flame)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .setContentTitle(context.getString(R.string.app_name));
        if (type == 1) {
            mBuilder.setContentText(context.getString(R.string.captive_notif));
        } else {
            mBuilder.setContentText(context.getString(R.string.wifi_in_range_notif));
        }
        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    @Override
    public void onCaptivePortalConnected() {
        if (context != null &&
                LocationUtils.isOperatorNetwork(LocationUtils.getConnectedSsid()) &&
                MainActivity.shouldNotify(context)) {
            showNotification(context, 1, 999);
            LocationUtils.logEvent(null, null, "captive_notification_received");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Assigned before super.onReceive so that callbacks fired during that call see this
        // context.
        this.context = context;
        super.onReceive(context, intent);
    }

    @Override
    public void onWiFiNetworkInRange(ArrayList<WiFireHotspot> hotspots) {
        // Only the first hotspot whose SSID passes isOperatorNetwork notifies, and its SSID is
        // saved for WiFiScanReceiver to look for in later scans.
        if(context != null && !hotspots.isEmpty()
                && MainActivity.shouldNotify(context)){
            for(WiFireHotspot hotspot : hotspots){
                if(LocationUtils.isOperatorNetwork(hotspot.getSsid())){
                    showNotification(context, 2, 888);
                    LocationUtils.logEvent(null, null, "network_notification_received");
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("ssid_from_on_scan_notification", hotspot.getSsid()).apply();
                    break;
                }

            }
        }
    }

    @Override
    public void onWiFiStateChange(WiFiState state) {
        App.wifiState = state;
        if(context != null){
            // WIFI_CAPTIVE_PORTAL cancels 888 and keeps 999; WIFI_INTERNET cancels 999 and then
            // 888; any other state cancels only 999.
            if(state != WiFiState.WIFI_CAPTIVE_PORTAL)
                WiFiStateReceiver.cancelNotification(context, 999);
            else
                WiFiStateReceiver.cancelNotification(context, 888);
            if(state == WiFiState.WIFI_INTERNET){
                WiFiStateReceiver.cancelNotification(context, 888);
            }
        }
    }
}
