/*
 * Drives the SDK's Wi-Fi state check under Robolectric. A local HTTP server plays the connectivity
 * check. A connectivity broadcast to WiFiChangeReceiver starts WiFiStateService, and runCheck runs
 * that service's work at once before the test reads the newest state-change broadcast. The second
 * test feeds WiFireReceiver state and in-range intents directly and records which callbacks it
 * passes on. Both tests start from SdkTestSupport.reset, because the SDK's statics would otherwise
 * carry over from one test to the next.
 */
package com.zensadex.wifire;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.zensadex.wifire.enums.WiFiState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {
    Application context;
    HttpServer server;
    /**
     * Read by the server's handler thread, hence atomic. At 204 the probe reports internet; any
     * other status is answered as a redirect to a login page.
     */
    final AtomicInteger status = new AtomicInteger(204);
    /**
     * Counts the requests the server received, so a test can tell whether a check probed it at
     * all.
     */
    final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The first test stops and nulls the server partway through, so this only stops a server
        // that is still running.
        if (server != null) server.stop(0);
    }

    @Test
    public void probeTellsInternetCaptiveLocalAndNoWifi() throws Exception {
        server = startProbeServer(context, status, hits);
        final WiFiState[] heard = new WiFiState[1];
        // getCurrentState must start WiFiStateService rather than answer at once; the next lines
        // check that and then run the service.
        WiFire.getInstance().getCurrentState(state -> heard[0] = state);
        Intent check = shadowOf(context).getNextStartedService();
        assertEquals(WiFiStateService.class.getName(), check.getComponent().getClassName());
        runCheck(check);
        assertEquals(WiFiState.WIFI_INTERNET, heard[0]);
        assertEquals(WiFiState.WIFI_INTERNET, lastState(context));
        assertEquals(1, hits.get());

        // With 302 the same SSID now reads as a captive portal and the server is probed a second
        // time. The getCurrentState callback still holds its first answer, so it is called once
        // per request.
        status.set(302);
        assertEquals(WiFiState.WIFI_CAPTIVE_PORTAL, changeAndCheck());
        assertEquals(2, hits.get());
        assertEquals(WiFiState.WIFI_INTERNET, heard[0]);

        // CornerShop does not match the config's Cafe.* pattern, so the probe never reaches this
        // server: the hit count stays at 2 and the result is WIFI_LOCAL.
        SdkTestSupport.connectWifi(context, "CornerShop");
        assertEquals(WiFiState.WIFI_LOCAL, changeAndCheck());
        assertEquals(2, hits.get());

        // A matching SSID whose check server is down also reads as WIFI_LOCAL.
        SdkTestSupport.connectWifi(context, "CafeNet");
        server.stop(0);
        server = null;
        assertEquals(WiFiState.WIFI_LOCAL, changeAndCheck());

        SdkTestSupport.disconnect(context);
        runCheck(new Intent(context, WiFiStateService.class));
        assertEquals(WiFiState.NO_WIFI, lastState(context));
        // After the broadcasts are cleared, a connectivity change while offline starts no service,
        // yet NO_WIFI is broadcast again, so the receiver reports it on its own.
        shadowOf(context).clearBroadcastIntents();
        new WiFiChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNull(shadowOf(context).peekNextStartedService());
        assertEquals(WiFiState.NO_WIFI, lastState(context));
    }

    @Test
    public void wiFireReceiverPassesEachSsidAndStateOnce() {
        final List<String> calls = new ArrayList<>();
        WiFireReceiver receiver = new WiFireReceiver() {
            public void onWiFiStateChange(WiFiState state) {
                calls.add(state.name());
            }

            public void onWiFiNetworkInRange(ArrayList<WiFireHotspot> hotspots) {
                calls.add("inRange " + hotspots.get(0).getSsid());
            }

            public void onCaptivePortalConnected() {
                calls.add("portal");
            }
        };
        SdkTestSupport.connectWifi(context, "CafeNet");
        // On one SSID, repeats of a state are passed on once, and a captive portal state also
        // calls onCaptivePortalConnected.
        for (WiFiState state : new WiFiState[]{WiFiState.WIFI_INTERNET, WiFiState.WIFI_INTERNET,
                WiFiState.WIFI_CAPTIVE_PORTAL, WiFiState.WIFI_CAPTIVE_PORTAL}) {
            receiver.onReceive(context, stateIntent(state));
        }
        // After the SSID changes, the same portal state is passed on again. The two NO_WIFI
        // intents collapse to one, and the portal state after them counts as a change.
        SdkTestSupport.connectWifi(context, "HomeNet");
        receiver.onReceive(context, stateIntent(WiFiState.WIFI_CAPTIVE_PORTAL));
        receiver.onReceive(context, stateIntent(WiFiState.NO_WIFI));
        receiver.onReceive(context, stateIntent(WiFiState.NO_WIFI));
        receiver.onReceive(context, stateIntent(WiFiState.WIFI_CAPTIVE_PORTAL));
        ArrayList<WiFireHotspot> hotspots = new ArrayList<>();
        hotspots.add(new WiFireHotspot("CafeNet", "Cafe", -50, 0, null, null));
        receiver.onReceive(context, new Intent("com.zensadex.wifire.WIFI_IN_RANGE").putExtra("hotspots", hotspots));
        assertEquals(Arrays.asList("WIFI_INTERNET", "WIFI_CAPTIVE_PORTAL", "portal", "WIFI_CAPTIVE_PORTAL", "portal",
                "NO_WIFI", "WIFI_CAPTIVE_PORTAL", "portal", "inRange CafeNet"), calls);
    }

    /**
     * Returns the newest state broadcast so far, which is an earlier one if this check broadcast
     * nothing.
     */
    WiFiState changeAndCheck() {
        new WiFiChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runCheck(shadowOf(context).getNextStartedService());
        return lastState(context);
    }

    static Intent stateIntent(WiFiState state) {
        return new Intent("com.zensadex.wifire.WIFI_STATE_CHANGE").putExtra("wifiState", state);
    }

    /**
     * Signs the SDK in, connects Wi-Fi "CafeNet" and points its captive config's check url at a
     * server on 127.0.0.1 answering status.
     */
    static HttpServer startProbeServer(Context context, AtomicInteger status, AtomicInteger hits) throws IOException {
        SdkTestSupport.initialiseSignedIn(context);
        HttpServer server = SdkTestSupport.probeServer("Cafe.*", status, hits);
        SdkTestSupport.connectWifi(context, "CafeNet");
        return server;
    }

    /** Runs the IntentService's work for this intent as the system would, then ends it. */
    static void runCheck(Intent intent) {
        // onHandleIntent is called directly on the test thread, so the check has finished before
        // the next line runs.
        ServiceController<WiFiStateService> controller = Robolectric.buildService(WiFiStateService.class, intent).create();
        controller.get().onHandleIntent(intent);
        controller.destroy();
        // Runs whatever the check posted to the main looper before the caller inspects the
        // results.
        SdkTestSupport.idle();
    }

    /**
     * Returns the wifiState of the last WIFI_STATE_CHANGE broadcast, or null if there is none;
     * broadcasts removed by clearBroadcastIntents are not seen.
     */
    static WiFiState lastState(Application context) {
        WiFiState state = null;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if ("com.zensadex.wifire.WIFI_STATE_CHANGE".equals(intent.getAction())) {
                state = (WiFiState) intent.getSerializableExtra("wifiState");
            }
        }
        return state;
    }
}
