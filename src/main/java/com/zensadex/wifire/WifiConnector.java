/*
 * Connects the device to a stored WiFi network and reports whether the connection worked.
 * connectToNetwork records the target SSID, logs an attempt event, and then either fetches an
 * enterprise password or calls startConnection. startConnection builds or re-enables a
 * WifiConfiguration through WifiManager and posts the connectionCheck runnable for 3 seconds
 * later. That runnable reposts itself until WiFi connects, the system reports a disable reason,
 * WiFi is off or the retries run out, and then it calls the listener's onSuccess or reportFailure.
 * The pending SSID, network id, retry count and handler are static state shared by these steps,
 * and resetState clears it after each outcome.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.zensadex.wifire.util.WifiErrorMessages;
import com.zensadex.wifire.util.GeoUtils;
import com.zensadex.wifire.util.ScanLevelComparator;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WifiConnector {

    /**
     * Shared Handler that runs connectionCheck; startConnection replaces it for every attempt, and
     * connectionCheck reposts itself through it.
     */
    private static Handler handler;
    /**
     * Cached manager filled lazily by connectionCheck and getCurrentSsid; the other methods look
     * up their own WifiManager instead.
     */
    private static WifiManager wifiManager;

    /**
     * Id returned by connectWithConfig for the current attempt; it is -1 when idle and -2 when no
     * configuration could be built.
     */
    private static int connectingNetworkId = -1;
    /**
     * Unquoted SSID of the network being joined; connectionCheck compares it with the SSID the
     * device is actually on.
     */
    private static String pendingSsid = null;

    /**
     * Number of times connectionCheck has reposted itself; startConnection sets it back to 0.
     */
    private static int retryCount = 0;

    /**
     * Polls the connection state. If WiFi is connected it decides between success and failure at
     * once; otherwise it waits 3 seconds more or gives up.
     */
    private static Runnable connectionCheck = new Runnable() {
        public void run() {
            String ssid = null;
            if (isWifiConnected(WiFire.getContext())) {
                if (WifiConnector.wifiManager == null) {
                    WifiConnector.wifiManager = (WifiManager) WiFire.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }

                if (WifiConnector.wifiManager.getConnectionInfo() != null) {
                    ssid = stripQuotes(WifiConnector.wifiManager.getConnectionInfo().getSSID());
                }
                // Being on WiFi is not enough: it must be the pending SSID with an assigned id, so
                // a device that rejoins some other network is reported as a failure.
                if (pendingSsid != null && connectingNetworkId > -1 && ssid != null && pendingSsid.equals(ssid)) {
                    if (WiFire.connectionListener != null) {
                        WiFire.connectionListener.onSuccess();
                    }
                    String type = null;
                    // The security type is only known when the SSID is in the scan cache;
                    // otherwise the event carries null.
                    if (WiFireStore.scanResultsBySsid.containsKey(pendingSsid)) {
                        type = getSecurityType(WiFireStore.scanResultsBySsid.get(pendingSsid));
                    }
                    new AnalyticsTracker.EventBuilder(WiFire.getContext())
                            .setCategory("Engagement")
                            .setAction("ENG: WiFire connection success")
                            .setLabel(pendingSsid)
                            .setTracker(new ConnectionEvent(WiFire.getContext(), ConnectionEvent.eventMap.get("ENG: WiFire connection success"))
                                    .setSsid(pendingSsid)
                                    .setWifiSecurityType(type)
                            )
                            .send();
                    // Clears the listener as well, so a later outcome is not delivered to this
                    // attempt's listener.
                    resetState();
                } else {
                    reportFailure(getFailureMessage(connectingNetworkId), getDisableReason(connectingNetworkId, WiFire.getContext()));
                }
            } else {
                boolean wifiEnabled = isWifiEnabled(WiFire.getContext());

                // The first check runs at 3 s and each retry adds 3 s. The check at 63 s, with
                // retryCount already 20, falls through to failure. A non-zero disable reason ends
                // the wait at once.
                if (wifiEnabled && retryCount < 20 && getDisableReason(connectingNetworkId, WiFire.getContext()) == 0) {
                    if (handler == null){
                        handler = new Handler();
                    }
                    handler.postDelayed(this, 3000);
                    retryCount++;
                } else {
                    // Reached when WiFi is off, the retries are used up or the system has disabled
                    // the network.
                    String failureMessage = getFailureMessage(connectingNetworkId);
                    int failureCode = getDisableReason(connectingNetworkId, WiFire.getContext());

                    // wifi is switched off
                    if (!wifiEnabled) {
                        // A switched-off radio overrides whatever disable reason the configuration
                        // holds.
                        failureMessage = WifiErrorMessages.errorMessages.get(ErrorCodes.WIFI_DISABLED_BY_USER);
                        failureCode = ErrorCodes.WIFI_DISABLED_BY_USER;
                    }
                    reportFailure(failureMessage, failureCode);
                }
            }
        }
    };

    /**
     * Returns the id of the first configured network whose SSID, with quotes removed, equals ssid.
     * It returns -1 when there is no match or the system returns no list.
     */
    static int findNetworkIdForSsid(String ssid, Context context) {
        int networkId = -1;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if (configuredNetworks != null) {
            Iterator<WifiConfiguration> it = configuredNetworks.iterator();
            while (it.hasNext()) {
                WifiConfiguration next = it.next();
                if (stripQuotes(next.SSID).equals(ssid)) {
                    networkId = next.networkId;
                    break;
                }
            }
        }
        return networkId;
    }

    static long getWifiTrafficBytes() {
        // Counts every non-mobile byte as WiFi traffic: total received plus sent, minus mobile
        // received plus sent.
        return TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() - (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes());
    }

    /**
     * Builds the record stored for a scanned network from the best known location. Without a
     * location both the coordinate list and the geohash use the point (0, 0).
     */
    static WifiNetwork createNetworkEntry(ScanResult result, Context context) {
        Location location = GeoUtils.getBestLocation(context);
        WifiNetwork network = new WifiNetwork();
        network.setSsid(result.SSID);

        // Index 0 holds the latitude and index 1 the longitude.
        List<Double> geoList = new ArrayList<Double>();
        if (location != null) {
            geoList.add(0, location.getLatitude());
            geoList.add(1, location.getLongitude());
        } else {
            geoList.add(0.0);
            geoList.add(0.0);
        }
        network.setL(geoList);
        // no known security in the capabilities means an open network
        if (getSecurityType(result).equals("open")) {
            network.setType("open");
            network.setPassword(null);
        } else {
            network.setType("psk");
        }

        GeoLocation geoLocation;
        if (location != null) {
            geoLocation = new GeoLocation(location.getLatitude(), location.getLongitude());
        } else {
            geoLocation = new GeoLocation(0.0, 0.0);
        }
        GeoHash encoder = new GeoHash(geoLocation);
        network.setG(encoder.getGeoHashString());
        return network;
    }

    /**
     * The order of the tests matters. For example, "[WPA2-EAP-CCMP]" yields EAP, and
     * "[WPA2-PSK-CCMP]" also contains "WPA", so WPA2 must be tested before WPA. A string like
     * "[ESS]" with no match yields "open".
     */
    static String getSecurityType(ScanResult result) {
        String type;
        String capabilities = result.capabilities;
        if (capabilities.contains("EAP")) {
            type = "EAP";
        } else if (capabilities.contains("WPA2")) {
            type = "WPA2";
        } else if (capabilities.contains("WPA")) {
            type = "WPA";
        } else if (capabilities.contains("WEP")) {
            type = "WEP";
        } else {
            type = "open";
        }
        return type;
    }

    /**
     * Config SSIDs carry quotes, so they are stripped before being compared with the scan SSIDs.
     * The first matching result decides the type, and null means there is no scan cache or no
     * match.
     */
    static String getSecurityTypeForConfig(WifiConfiguration config) {
        List<ScanResult> scanResults = WiFireStore.getScanResults();
        if (scanResults == null) {
            return null;
        }
        for (ScanResult result : scanResults) {
            if (result.SSID.equals(stripQuotes(config.SSID))) {
                return getSecurityType(result);
            }
        }
        return null;
    }

    /**
     * Accepts a quoted or unquoted SSID, because stripQuotes normalises it before the comparison.
     */
    static String getSecurityTypeForSsid(String ssid) {
        List<ScanResult> scanResults = WiFireStore.getScanResults();
        for (ScanResult result : scanResults) {
            if (result.SSID.equals(stripQuotes(ssid))) {
                return getSecurityType(result);
            }
        }
        return null;
    }

    /**
     * Sorts the caller's list in place and returns the same instance. The order comes entirely
     * from the inherited ScanLevelComparator.compareLevels.
     */
    public static List<ScanResult> sortByStrength(List<ScanResult> scanResults) {
        Collections.sort(scanResults, new ScanLevelComparator() {
            @Override
            public int compareLevels(ScanResult lhs, ScanResult rhs) {
                return super.compareLevels(lhs, rhs);
            }

            @Override
            public int compare(ScanResult lhs, ScanResult rhs) {
                return compareLevels(lhs, rhs);
            }
        });
        return scanResults;
    }

    static void connectToHotspot(Context context, WiFireHotspot hotspot) {
        // A hotspot with no stored network yields null, which connectToNetwork reports as a
        // weak-signal failure.
        connectToNetwork(context, WiFireStore.hotspotsByName.get(hotspot.getSsid()));
    }

    static void connectToNetwork(Context context, WifiNetwork network) {
        connectToNetwork(context, network, null);
    }

    static void connectToNetwork(Context context, WifiNetwork network, ScanResult result) {

        // Makes sure the store is initialised before it is used.
        if (WiFireStore.primaryKeyConfig == null) {
            WiFireStore.initFirebase(context);
        }

        // Clears the previous attempt's target; the listener set by the caller is left in place.
        connectingNetworkId = -1;
        pendingSsid = null;
        if (network == null) {
            reportFailure("Signal too weak", ErrorCodes.WIFI_DISABLED_LOW_SIGNAL);
        } else {
            pendingSsid = network.getSsid();
            // Falls back on the cached scan result so the security type can still be found.
            if (result == null && WiFireStore.scanResultsBySsid.containsKey(network.getSsid())) {
                result = WiFireStore.scanResultsBySsid.get(network.getSsid());
            }
            String type = result != null ? getSecurityType(result) : null;
            new AnalyticsTracker.EventBuilder(context)
                    .setCategory("Engagement")
                    .setAction("ENG : WiFire connection attempt")
                    .setLabel(pendingSsid)
                    .setTracker(new ConnectionEvent(WiFire.getContext(), ConnectionEvent.eventMap.get("ENG : WiFire connection attempt"))
                            .setSsid(pendingSsid)
                            .setWifiSecurityType(type)
                    )
                    .send();
            // EAP networks need the enterprise password before connecting
            boolean eapNetwork = (result != null && type.equalsIgnoreCase("EAP"));
            // Falls back on the stored network type when the scan does not mark the network as
            // EAP.
            if(!eapNetwork){
                eapNetwork = (network.getType() != null && network.getType().equalsIgnoreCase("eap"));
            }
            // An EAP network with no stored RADIUS password is passed to fetchEnterprisePassword,
            // and no connection is started here.
            if (eapNetwork && WiFireUser.getRadiusPassword(context) == null) {
                WiFireUser.fetchEnterprisePassword(context, network);
            } else {
                startConnection(network, context);
            }
        }
    }

    static void startConnection(WifiNetwork network, Context context) {
        // The configuration is applied before polling starts, and the retry budget is restored for
        // the new attempt.
        connectingNetworkId = connectWithConfig(network, context);
        retryCount = 0;
        // A new Handler replaces any previous one, so this must be called on a thread with a
        // Looper. Checks still posted for an earlier attempt are cancelled first.
        if (WifiConnector.handler != null) {
            WifiConnector.handler.removeCallbacks(connectionCheck);
        }
        WifiConnector.handler = new Handler();
        WifiConnector.handler.postDelayed(connectionCheck, 3000);
    }

    /**
     * Logs a failure event with the pending SSID, the reason and the security type, and passes the
     * reason and code to the listener as a WiFireException. It then clears the attempt state.
     */
    static void reportFailure(String reason, int code) {
        String type = null;
        if (WiFireStore.scanResultsBySsid.containsKey(pendingSsid)) {
            type = getSecurityType(WiFireStore.scanResultsBySsid.get(pendingSsid));
        }
        new AnalyticsTracker.EventBuilder(WiFire.getContext())
                .setCategory("Engagement")
                .setAction("ENG: WiFire connection failure")
                .setLabel(pendingSsid)
                .setTracker(new ConnectionEvent(WiFire.getContext(), ConnectionEvent.eventMap.get("ENG: WiFire connection failure"))
                        .setSsid(pendingSsid)
                        .setLog(reason)
                        .setWifiSecurityType(type)
                )
                .send();

        if (WiFire.connectionListener != null) {
            WiFire.connectionListener.onFailure(new WiFireException(reason, code));
        }
        resetState();
    }

    /**
     * On API 21 and later it returns true if any WiFi network is connected, even one that is not
     * the default. Below 21 only the active network is checked.
     */
    static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isWifiConnected = false;
        if (Build.VERSION.SDK_INT >= 21) {
            Network[] networks = cm.getAllNetworks();
            if (networks != null && networks.length > 0) {
                for (Network network : networks) {
                    try {
                        NetworkInfo networkInfo = cm.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (networkInfo.isConnected()) {
                                isWifiConnected = true;
                            }
                        }
                    } catch (NullPointerException ne) {
                        ne.printStackTrace();
                    }
                }
            }
        } else {
            if (activeNetwork != null &&
                    activeNetwork.isConnected() &&
                    activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiConnected = true;
            }
        }
        return isWifiConnected;
    }

    static boolean matchesCredentials(String ssid, String bssid){
        // True when CaptiveUtils has a stored configuration for this SSID and BSSID pair.
        return CaptiveUtils.findConfig(ssid, bssid) != null;
    }

    /*
        disableReason is a hidden field of WifiConfiguration, so it is read by reflection
     */
    private static int getDisableReason(int networkId, Context context) {
        // Returns the disable reason of the configured network with this id. It returns 0 when
        // there is no list, no match or the reflection fails, and connectionCheck treats 0 as a
        // reason to keep waiting.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if (configuredNetworks != null) {
            Iterator<WifiConfiguration> iterator = configuredNetworks.iterator();
            while (iterator.hasNext()) {
                WifiConfiguration next = iterator.next();
                if (next != null && next.networkId == networkId) {
                    try {
                        Class<?> wifiConfigClass = Class.forName("android.net.wifi.WifiConfiguration");
                        Field disableReason = wifiConfigClass.getField("disableReason");
                        Integer value = (Integer) disableReason.get(next);
                        // a disable reason of 5 on a network with a weak signal is reported as poor signal (11)
                        if (value == ErrorCodes.WIFI_DISABLED_BY_WIFI_MANAGER && WiFireStore.scanResultsBySsid != null  &&
                                WiFireStore.scanResultsBySsid.containsKey(stripQuotes(next.SSID))) {
                            // A level below -85 dBm, for example -90, turns the reason into 11.
                            if (WiFireStore.scanResultsBySsid.get(stripQuotes(next.SSID)).level < -85)
                                return 11;
                        }
                        return value;
                    } catch (ClassNotFoundException cnfe) {
                        cnfe.getMessage();
                    } catch (NullPointerException npe) {
                        npe.getMessage();
                    } catch (IllegalAccessException ie) {
                        ie.getMessage();
                    } catch (NoSuchFieldException nsfe) {
                        nsfe.getMessage();
                    }
                    // Reached only after one of the caught exceptions, so a reflection failure
                    // reads as "not disabled".
                    return 0;
                }
            }
        }
        return 0;
    }

    // returns the network id of the config, or -2 if it failed
    private static int connectWithConfig(WifiNetwork network, Context context) {
        // Turns WiFi on if needed and drops any current WiFi connection first, so the device does
        // not stay on the old network while the new configuration is applied.
        int networkId;
        if (network == null) {
            return -2;
        }

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        if (isWifiConnected(context)) {
            wifiManager.disconnect();
        }

        String password = null;
        // The plaintext is fetched only when a password is stored, so open networks build their
        // configuration with null.
        if (network.getPassword() != null) {
            password = network.fetchPlaintextPassword();
        }
        WifiConfiguration config = network.createWiFiConfiguration(password, context);
        if (config == null) {
            return -2;
        }
        // A non-negative id means createWiFiConfiguration matched a configuration that already
        // exists.
        if (config.networkId > -1) {
            // network is already configured, so re-enable it
            if (Build.VERSION.SDK_INT < 23) {
                // Below API 23, an open network is removed and added again as a fresh entry, while
                // a secured one is updated in place with the new password.
                if (password == null) {
                    // remove this network and add it again
                    removeNetwork(config.networkId, context);
                    config.networkId = -1;
                    networkId = wifiManager.addNetwork(config);
                    wifiManager.enableNetwork(networkId, true);
                } else {
                    networkId = wifiManager.updateNetwork(config);
                    wifiManager.enableNetwork(networkId, true);
                }
            } else {
                networkId = config.networkId;
                // On API 23 and later, only enterprise configurations whose identity contains
                // "wifire" are updated. An exception from the update is logged and the enable
                // still happens.
                if(config.enterpriseConfig != null && config.enterpriseConfig.getIdentity() != null && config.enterpriseConfig.getIdentity().contains("wifire")){
                    try{
                        wifiManager.updateNetwork(config);
                    }catch (Exception e){
                        WiFireLogger.error(e.getMessage());
                    }
                }
                // The existing config's id is enabled and polled, also when the system refuses
                // the update (-1).
                wifiManager.enableNetwork(config.networkId, true);
            }
        } else {
            // A new configuration is added and enabled; a -1 from addNetwork is returned as it is.
            networkId = wifiManager.addNetwork(config);
            wifiManager.enableNetwork(networkId, true);
        }
        return networkId;
    }

    /**
     * Removes every double quote, not only the outer pair. For example, "\"Cafe\"" becomes Cafe,
     * and null is returned unchanged.
     */
    static String stripQuotes(String ssid) {
        if (ssid != null) {
            if (ssid.contains("\"")) {
                ssid = ssid.replaceAll("\"", "");
            }
        }
        return ssid;
    }

    public static boolean isWifiEnabled(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    private static String getFailureMessage(int networkId) {
        // The reason is read for the field connectingNetworkId, not for the parameter, which is
        // used only for the -2 test. The callers in this file pass that same field.
        int reason = getDisableReason(connectingNetworkId, WiFire.getContext());
        String failureMessage = "Failed to connect";
        // -2 always maps to "Signal too weak". Otherwise the message is looked up by disable
        // reason, and a reason with no entry keeps "Failed to connect".
        if (networkId == -2) {
            failureMessage = "Signal too weak";
        } else if (WifiErrorMessages.errorMessages.containsKey(reason)) {
            failureMessage = WifiErrorMessages.errorMessages.get(reason);
        }

        return failureMessage;
    }

    private static void removeNetwork(int networkId, Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.removeNetwork(networkId);
    }

    public static boolean isScanAlwaysAvailable(Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The version test short-circuits, so isScanAlwaysAvailable is only called on API 18 and
        // later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && wifiManager.isScanAlwaysAvailable();
    }

    /**
     * Returns the current SSID without quotes, or null when there is no connection info or SSID.
     */
    static String getCurrentSsid(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        String ssid = null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null && (ssid = wifiInfo.getSSID()) != null) {
            ssid = stripQuotes(ssid);
        }
        return ssid;
    }

    static String formatLogMessage(String message) {
        return message.trim();
    }

    static boolean isConnectedToKnownNetwork(Context context) {
        String ssid = getCurrentSsid(context);
        // True only when the current SSID is a key of the stored hotspot map.
        return ssid != null && WiFireStore.hotspotsByName.containsKey(ssid);
    }

    /**
     * Clears the target, the network id and the listener. The handler and retry count stay as they
     * are until the next startConnection replaces them.
     */
    private static void resetState() {
        pendingSsid = null;
        connectingNetworkId = -1;
        WiFire.connectionListener = null;
    }
}
