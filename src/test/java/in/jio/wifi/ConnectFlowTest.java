/*
 * Tests the connect flow from a tap on a hotspot row to the state the main screen shows. A local
 * HTTP probe server's status code decides whether the SDK sees internet or a captive portal. setUp
 * leaves Wi-Fi on another network with user details set, and hotspotInRange places one hotspot
 * both in the SDK's cache and in a scan so the list offers it. Connecting is simulated by
 * switching the shadow Wi-Fi and idling the main looper, while the SDK's state check runs in a
 * real service and is polled in real time. The failure test reads the SDK's pending listener by
 * reflection to replay error codes and check each snackbar text.
 */
package in.jio.wifi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zensadex.wifire.SdkTestSupport;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFireAutoLogin;
import com.zensadex.wifire.WiFiStateService;
import com.zensadex.wifire.WiFireStore;
import com.zensadex.wifire.WifiNetwork;
import com.zensadex.wifire.cache.HotSpotSetCache;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.ConnectionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static in.jio.wifi.HotspotListSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {
    static final String SSID = "JioNet Station";
    /**
     * While probeStatus holds 204 the check ends in the internet state; the first test later sets
     * 200, which leads to the captive-portal login.
     */
    final AtomicInteger probeStatus = new AtomicInteger(204);
    HttpServer server;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        deviceReady();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        WiFire.getInstance().setUserDetails("Asha", "9876543210", null, null);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting on another network makes the later switch to SSID a real change of connection.
        SdkTestSupport.connectWifi(app(), "HomeNet");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** The SDK knows the hotspot from its cache and sees it in a scan; the list gets it in range. */
    private void hotspotInRange() {
        WifiNetwork network = new WifiNetwork() {
        };
        network.setSsid(SSID);
        network.setPlaceName("Station");
        network.setType("open");
        network.setL(Arrays.asList(LAT, LNG));
        network.setSpeed(Arrays.asList(1.5, 0.5));
        // The cache is keyed by SSID, so the scan result below must carry the same SSID to be
        // matched.
        HotSpotSetCache.getInstance(app()).add(SSID, network);
        // AsyncTasks run inline, so setAccessPoints has finished when it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WiFireStore.setAccessPoints(Arrays.asList(
                ShadowScanResult.newInstance(SSID, "00:11:22:33:44:55", "[ESS]", -50, 2412)), app());
        SdkTestSupport.idle();
    }

    private void tapAndConnect() {
        a.hotspotList.getChildAt(0).performClick();
        SdkTestSupport.connectWifi(app(), SSID);
        // Three seconds of simulated time let the app's wait for the connection finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Runs the SDK's state check (started by getCurrentState) against the local probe server. */
    private void runStateCheck(BooleanSupplier done) throws Exception {
        ServiceController<WiFiStateService> service = Robolectric.buildService(WiFiStateService.class,
                new Intent(app(), WiFiStateService.class)).create().startCommand(0, 1);
        // The probe is answered on the HTTP server's own thread, so real time must pass. This
        // allows up to 500 rounds of 10 ms, about 5 s, and stops as soon as done holds. On timeout
        // it simply returns, and the caller's assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            SdkTestSupport.idle();
        }
        service.destroy();
    }

    private static String snackbar(MainActivity a) {
        // One second of looper time lets the snackbar appear before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void connectShowsStateAndCaptivePortalStartsAutomaticLogin() throws Exception {
        server = SdkTestSupport.probeServer("JioNet.*", probeStatus, new AtomicInteger());
        hotspotInRange();
        assertEquals(Arrays.asList("Station|Tap to connect"), rows(a));

        // The tap shows a progress dialog that stays up until the connection is seen.
        a.hotspotList.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Connecting to " + SSID, shadowOf((ProgressDialog) dialog).getMessage().toString());
        SdkTestSupport.connectWifi(app(), SSID);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(dialog.isShowing());
        assertEquals("Connected to " + SSID, snackbar(a));
        // With 204 the state check ends with the internet title.
        runStateCheck(() -> a.titleText.getText().toString().equals(a.getString(R.string.title_state_internet)));
        assertEquals(a.getString(R.string.explain_state_internet), a.explanationText.getText().toString());

        // With 200 a second connect makes the check start the automatic login screen for a result.
        probeStatus.set(200);
        tapAndConnect();
        ShadowActivity shadow = shadowOf(a);
        runStateCheck(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(WiFireAutoLogin.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(WiFire.CAPTIVE_LOGIN_REQUEST, login.requestCode);
    }

    @Test
    public void failureCodesShowTheirTexts() throws Exception {
        // Passing state 101 with the click gives the weak-signal text.
        a.onHotspotClicked(hotspot("JioNet Far", "Far", -50, LAT, LNG), 101);
        assertEquals("Signal too weak to connect", snackbar(a));

        hotspotInRange();
        // Reading the rows lays the list out, so row 0 exists to be clicked.
        rows(a);
        a.hotspotList.getChildAt(0).performClick();
        // The listener for the pending attempt sits in a private static field of WiFire; reading
        // it by reflection lets failures be replayed on it.
        Field pending = WiFire.class.getDeclaredField("connectionListener");
        pending.setAccessible(true);
        ConnectionListener listener = (ConnectionListener) pending.get(null);
        // Wi-Fi stays on another network: the SDK's check ends the attempt with its disable reason (0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Connection failed", snackbar(a));
        // Each code pairs with the text at the same index; -1 and 41 both fall to the generic
        // text.
        int[] codes = {5, 2, 4, 1, 3, -1, 41};
        String[] texts = {"Network disabled by system", "DHCP failed", "Rejected by the system", "DNS failed",
                "Wrong password", "Connection failed", "Connection failed"};
        for (int i = 0; i < codes.length; i++) {
            // The last snackbar times out first: one queued behind it is held weakly and a GC may drop it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            listener.onFailure(new WiFireException("failed", codes[i]));
            assertEquals(texts[i], snackbar(a));
        }
    }
}
