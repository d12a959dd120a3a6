/*
 * Classifies the connected Wi-Fi by probing a connectivity URL on the IntentService worker thread.
 * Status 204 means Internet, -1 (after retries) means local only, and any other code means captive
 * portal. Each result is broadcast and also handed once to WiFire.networkStateListener on the main
 * thread. The static checking flag, set by checkConnectivity and cleared in onDestroy, makes
 * startCheck ignore requests while a check is running. On Lollipop and later the process is bound
 * to the Wi-Fi network during the probe and unbound afterwards, unless a captive portal is found
 * while auto login is not paused.
 */
package com.zensadex.wifire;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.zensadex.wifire.cache.HotSpotSetCache;
import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.models.NetworkResponse;
import com.zensadex.wifire.util.GeoUtils;

import java.util.List;
import java.util.Map;

/**
 * WiFi state checker. Checks if the device has Internet connectivity or captive portal
 */
public class WiFiStateService extends IntentService {

    protected static boolean checking = false;
    static String defaultProbeUrl = "http://clients3.google.com/generate_204";
    static String probeUrl = defaultProbeUrl;
    /**
     * Counts retries after a -1 status; reset when a plain check starts and on every broadcast.
     */
    private static int retryCount = 0;
    Context context;
    Handler handler;
    WifiNetwork hotspot;


    public WiFiStateService() {
        super("WifiStateService");
    }

    protected static void startCheck(Context context) {
        Intent wifiStateIntent = new Intent(context, WiFiStateService.class);
        if (!checking && context != null)
            context.startService(wifiStateIntent);
    }

    /**
     * The listener is cleared after one call, so a later check does not report to it again unless
     * getCurrentState sets a new one.
     */
    private synchronized void broadcastState(final WiFiState state) {
        retryCount = 0;
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.zensadex.wifire.WIFI_STATE_CHANGE");
        msgIntent.putExtra("wifiState", state);
        sendBroadcast(msgIntent);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (WiFire.networkStateListener != null) {
                    WiFire.networkStateListener.onResult(state);
                    WiFire.networkStateListener = null;
                }
            }
        });
    }

    static ProbeResult checkConnectivity(Context context) {
        // Probe a connectivity URL to tell Internet access, local network or captive portal apart
        checking = true;
        ProbeResult probeResult;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
        // The probe URL is chosen per current SSID and replaces the shared static value for all
        // later probes.
        if (wifiManager.getConnectionInfo() != null) {
            String ssid = WifiConnector.stripQuotes(wifiManager.getConnectionInfo().getSSID());
            probeUrl = CaptiveUtils.getConnectivityUrl(ssid, null);
        }

        // Binding sends the probe over Wi-Fi rather than another network; with no Wi-Fi network
        // found it returns -1 without any request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network wifiNetwork = CaptiveUtils.findWifiNetwork(context);
            if (wifiNetwork != null) {
                CaptiveUtils.bindNetwork(context, wifiNetwork);
            } else
                return new ProbeResult().setStatusCode(-1);
        }

        NetworkResponse networkResponse = GeoUtils.sendRequest(probeUrl, null, null);
        String location = null;
        Map<String, List<String>> headers = networkResponse.getHeaders();
        // The first Location header value is kept as the redirect target.
        if (headers != null && headers.containsKey("Location"))
            location = headers.get("Location").get(0);

        probeResult = new ProbeResult().setLocation(location).setStatusCode(networkResponse.getStatusCode());
        switch (networkResponse.getStatusCode()) {
            // A -1 status is retried recursively up to three times; four failures in a row return
            // -1 after one first attempt and three retries.
            case -1:
                if (retryCount < 3) {
                    ++retryCount;
                    probeResult = checkConnectivity(context);
                }
        }
        return probeResult;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        checking = false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ProbeResult probeResult = null;
        if (intent != null) {
            context = this;
            // A null "method" extra runs a plain check, and "captiveLogin" also resolves the
            // hotspot first; any other value gives no probe and no broadcast.
            String action = intent.getStringExtra("method");
            handler = new Handler(getApplicationContext().getMainLooper());
            if (!WifiConnector.isWifiConnected(context)) {
                broadcastState(WiFiState.NO_WIFI);
                return;
            } else if (action == null) {
                retryCount = 0;
                probeResult = checkConnectivity(getApplicationContext());
            } else if (action.equals("captiveLogin")) {
                hotspot = intent.getParcelableExtra("hotspot");
                if (hotspot == null) {
                    //get hotspot and proceed
                    String ssid = WiFire.getInstance().getCurrentNetworkName();
                    if (ssid != null) {
                        // Falls back to the cached hotspot matching the current SSID near the best
                        // known location.
                        hotspot = HotSpotSetCache.getInstance(context).getHotspot(ssid, GeoUtils.getBestLocation(context));
                    }
                }
                probeResult = checkConnectivity(getApplicationContext());
            }

            if (probeResult != null) {
                switch (probeResult.getStatusCode()) {
                    case 204:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            CaptiveUtils.unbindNetwork(context);
                        broadcastState(WiFiState.WIFI_INTERNET);
                        SessionTracker.sessionStarted(context);
                        break;

                    case -1:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            CaptiveUtils.unbindNetwork(context);
                        broadcastState(WiFiState.WIFI_LOCAL);
                        break;
                    // Any other status, such as 200 or a 302 redirect, counts as a captive portal;
                    // the network binding is kept unless WiFireAutoLogin.isPaused is set.
                    default:
                        if (WiFireAutoLogin.isPaused) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                CaptiveUtils.unbindNetwork(context);
                        }
                        broadcastState(WiFiState.WIFI_CAPTIVE_PORTAL);
                }
            }
        }
    }

    /**
     * Holds the probe's status code and redirect location; the setters return this so calls can be
     * chained.
     */
    static class ProbeResult {
        String location;
        int statusCode;

        ProbeResult setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        ProbeResult setLocation(String location) {
            this.location = location;
            return this;
        }

        String getLocation() {
            return location;
        }

        int getStatusCode() {
            return statusCode;
        }
    }
}
