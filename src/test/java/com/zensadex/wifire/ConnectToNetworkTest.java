/*
 * Drives WiFire.connectToNetwork and WifiConnector against Robolectric's shadow WifiManager. One
 * shared listener records each outcome in order, as "ok" or "code message". setUp makes AsyncTask
 * work run inline and signs in. inRange registers a hotspot and its scan result in WiFireStore's
 * two maps, so the connector can find both by SSID. advance moves the paused main looper's clock
 * so the connection poll runs. The tests cover refusals before connecting, poll outcomes,
 * security-type detection and the WifiConfiguration written for each type.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.ConnectionListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectToNetworkTest {
    Context context;
    WifiManager wifi;
    /**
     * Outcomes are appended in arrival order, so each index checked below assumes exactly one
     * report per attempt.
     */
    final List<String> results = new ArrayList<>();
    final ConnectionListener listener = new ConnectionListener() {
        public void onSuccess() {
            results.add("ok");
        }

        public void onFailure(WiFireException e) {
            results.add(e.getErrorCode() + " " + e.getMessage());
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Running AsyncTask work on the calling thread makes the saved configuration visible as
        // soon as connectToNetwork returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SdkTestSupport.initialiseSignedIn(context);
    }

    @Test
    public void connectsToWpaHotspotOnceThePollSeesIt() {
        WiFire.getInstance().setUserDetails("+91", "9876543210", null, "Asha");
        inRange("CafeNet", "[WPA2-PSK-CCMP][ESS]", -50, "secret123");
        WiFire.getInstance().connectToNetwork(hotspot("CafeNet"), listener);
        // The second call arrives while the first is still polling. It is refused at once with
        // code 9, which is why it lands at index 0, ahead of the first attempt's success.
        WiFire.getInstance().connectToNetwork(hotspot("CafeNet"), listener);
        assertEquals("9 Another connection attempt in progress", results.get(0));
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        // Android's WifiConfiguration keeps an ASCII SSID and PSK wrapped in double quotes, hence
        // the quoted expectations.
        assertEquals("\"CafeNet\"", config.SSID);
        assertEquals("\"secret123\"", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(shadowOf(wifi).isNetworkEnabled(config.networkId));
        SdkTestSupport.connectWifi(context, "CafeNet");
        advance(3000);
        assertEquals("ok", results.get(1));
        // The static listener is cleared after success, so later Wi-Fi events cannot report to it
        // again.
        assertNull(WiFire.connectionListener);
    }

    @Test
    public void refusalsAndFailuresReachTheListenerOnce() {
        WiFire.getInstance().connectToNetwork(hotspot("CafeNet"), listener);
        // Without user details the attempt is refused with 41 before any scan lookup. "Elsewhere"
        // has no scan result registered, so it fails as a weak signal.
        assertEquals("41 User details not provided", results.get(0));
        WiFire.getInstance().setUserDetails("+91", "9876543210", null, "Asha");
        WiFire.getInstance().connectToNetwork(hotspot("Elsewhere"), listener);
        assertEquals("6 Signal too weak", results.get(1));

        inRange("CafeNet", "[ESS]", -50, null);
        SdkTestSupport.disconnect(context);
        WiFire.getInstance().connectToNetwork(hotspot("CafeNet"), listener);
        // Twenty polls of 3000 ms bring no report while disconnected. One more poll brings "Failed
        // to connect", so the attempt gives up only after that span.
        advance(3000 * 20);
        assertEquals(2, results.size());
        advance(3000);
        assertEquals("0 Failed to connect", results.get(2));

        WiFire.getInstance().connectToNetwork(hotspot("CafeNet"), listener);
        // Switching Wi-Fi off during the poll reports code 8 on the next 3000 ms step.
        wifi.setWifiEnabled(false);
        advance(3000);
        assertEquals("8 WiFi disabled by user after connection request", results.get(3));

        WiFire.getInstance().connectToNetwork(hotspot("CafeNet"), listener);
        // Being connected to a different SSID counts as a failure at the next poll. The 25 polls
        // after it add nothing, so polling stopped once it reported.
        SdkTestSupport.connectWifi(context, "OtherNet");
        advance(3000);
        assertEquals("0 Failed to connect", results.get(4));
        advance(3000 * 25);
        assertEquals(5, results.size());
    }

    @Test
    public void securityTypeChoosesTheConfiguration() {
        // Classification order: EAP wins even when PSK is also listed, WPA2 wins over WPA, then
        // WEP. Anything else, including empty capabilities, is open.
        assertEquals("EAP", WifiConnector.getSecurityType(scan("x", "[WPA2-EAP-CCMP][WPA-PSK]", -50)));
        assertEquals("WPA2", WifiConnector.getSecurityType(scan("x", "[WPA-PSK-TKIP][WPA2-PSK-CCMP]", -50)));
        assertEquals("WPA", WifiConnector.getSecurityType(scan("x", "[WPA-PSK-TKIP]", -50)));
        assertEquals("WEP", WifiConnector.getSecurityType(scan("x", "[WEP][ESS]", -50)));
        assertEquals("open", WifiConnector.getSecurityType(scan("x", "[ESS]", -50)));
        assertEquals("open", WifiConnector.getSecurityType(scan("x", "", -50)));

        WiFire.getInstance().setUserDetails("+91", "9876543210", null, "Asha");
        WifiConnector.connectToNetwork(context, inRange("WepNet", "[WEP]", -50, "wepkey"));
        WifiConfiguration wep = configFor("WepNet");
        // A WEP password goes quoted into key slot 0, used as the transmit key, with key
        // management NONE and SHARED authentication.
        assertEquals("\"wepkey\"", wep.wepKeys[0]);
        assertEquals(0, wep.wepTxKeyIndex);
        assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));

        WifiConnector.connectToNetwork(context, inRange("OpenNet", "[ESS]", -50, null));
        WifiConfiguration open = configFor("OpenNet");
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertNull(open.preSharedKey);
        assertNull(open.wepKeys[0]);
        WifiConnector.connectToNetwork(context, inRange("OpenNet", "[ESS]", -50, null));
        // Connecting to OpenNet a second time does not save another configuration: the count stays
        // at 2, for WepNet and OpenNet.
        assertEquals(2, wifi.getConfiguredNetworks().size());

        // WifiConnector reports through the static WiFire.connectionListener, so the test sets it
        // directly. It sets it again at 221 because success clears it.
        WiFire.connectionListener = listener;
        WifiConnector.connectToNetwork(context, inRange("CorpNet", "[WPA2-EAP-CCMP]", -50, null));
        SdkTestSupport.idle();
        // With no RADIUS password in the database, the enterprise attempt fails with code 7 once
        // the fetch completes.
        assertEquals("[7 Unable to fetch enterprise password]", results.toString());
        // The database key joins the country code without "+" to the number, plus "@wifire". The
        // same string becomes the EAP identity checked at 219.
        SdkTestSupport.db().child("radiusUsers/919876543210@wifire").setValue("radius-pw");
        WifiConnector.connectToNetwork(context, inRange("CorpNet", "[WPA2-EAP-CCMP]", -50, null));
        // Nothing is saved while the password fetch is pending, so the count is still 2. Idling
        // lets the fetch finish, cache the password and write the EAP configuration.
        assertEquals(2, wifi.getConfiguredNetworks().size());
        SdkTestSupport.idle();
        assertEquals("radius-pw", WiFireUser.getRadiusPassword(context));
        WifiConfiguration eap = configFor("CorpNet");
        assertTrue(eap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        assertTrue(eap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X));
        assertEquals("919876543210@wifire", eap.enterpriseConfig.getIdentity());
        // Even when updating the saved CorpNet network is refused, the attempt still ends in "ok"
        // once the device connects.
        shadowOf(wifi).setUpdateNetworkPermission(eap.networkId, false);
        WiFire.connectionListener = listener;
        WifiConnector.connectToNetwork(context, inRange("CorpNet", "[WPA2-EAP-CCMP]", -50, null));
        SdkTestSupport.connectWifi(context, "CorpNet");
        advance(3000);
        assertEquals("ok", results.get(1));

        WifiNetwork gone = new WifiNetwork();
        gone.setSsid("GoneNet");
        // A network with no scan result saves no configuration: the count stays at 3.
        WifiConnector.connectToNetwork(context, gone);
        assertEquals(3, wifi.getConfiguredNetworks().size());
    }

    static WifiNetwork inRange(String ssid, String capabilities, int level, String password) {
        WifiNetwork network = new WifiNetwork();
        network.setSsid(ssid);
        // The type follows the password: a null password means "open", otherwise "psk". Both maps
        // are keyed by SSID, which is how the connector finds the hotspot and its scan.
        network.setType(password == null ? "open" : "psk");
        network.encryptAndStorePassword(password);
        WiFireStore.hotspotsByName.put(ssid, network);
        WiFireStore.scanResultsBySsid.put(ssid, scan(ssid, capabilities, level));
        return network;
    }

    static ScanResult scan(String ssid, String capabilities, int level) {
        // Every scan uses the same BSSID and 2412 MHz. Only SSID, capabilities and level vary.
        return ShadowScanResult.newInstance(ssid, "aa:bb:cc:dd:ee:01", capabilities, level, 2412);
    }

    static WiFireHotspot hotspot(String ssid) {
        // The level is fixed at -50 and speed and location are null. The SSID is what links this
        // hotspot to the registered network.
        return new WiFireHotspot(ssid, "Cafe", -50, 0, null, null);
    }

    WifiConfiguration configFor(String ssid) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // Saved SSIDs are quoted, so the comparison adds the quotes. It returns null when no
            // configuration matches.
            if (config.SSID.equals("\"" + ssid + "\"")) return config;
        }
        return null;
    }

    static void advance(long millis) {
        // Runs every main-looper task that falls due within this much virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
