/*
 * Feeds the app, by hand, the broadcasts it listens for: SDK Wi-Fi state changes, SDK in-range
 * hotspot lists and system scan results. It then reads notifications 999 and 888 through the
 * shadow notification manager. The captive notification 999 appears on a captive portal for the
 * prefixed network but not for the cafe one, and clears once the state reaches internet. The
 * in-range notification 888 clears on internet, when a scan no longer lists the stored SSID, when
 * Wi-Fi is switched off, or when the device joins that network behind a captive portal. With the
 * notifications preference off nothing is posted. Tapping 999 opens the main screen, which starts
 * SDK auto-login and removes the notification.
 */
package in.jio.wifi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.zensadex.wifire.SdkTestSupport;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFireAutoLogin;
import com.zensadex.wifire.WiFireHotspot;
import com.zensadex.wifire.enums.WiFiState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;

import static in.jio.wifi.HotspotListSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationFlowTest {
    /**
     * Shadow of the notification manager, refreshed in every setUp, through which posted
     * notifications are looked up by id.
     */
    ShadowNotificationManager notes;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        notes = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // Location permissions are granted for every test; the auto-login test adds SMS
        // permissions itself.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void state(WiFiState state) {
        // Each helper broadcasts and then idles, so the receivers have finished before the next
        // assertion runs.
        app().sendBroadcast(new Intent("com.zensadex.wifire.WIFI_STATE_CHANGE").putExtra("wifiState", state));
        SdkTestSupport.idle();
    }

    private static void inRange(WiFireHotspot... hotspots) {
        app().sendBroadcast(new Intent("com.zensadex.wifire.WIFI_IN_RANGE").putExtra("hotspots", list(hotspots)));
        SdkTestSupport.idle();
    }

    private static void scan(String... ssids) {
        ArrayList<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Every result shares one BSSID, capabilities string, signal level of -50 and
            // frequency of 2412; only the SSID differs.
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[ESS]", -50, 2412));
        }
        // The scan results are set on the shadow before the broadcast, because receivers read them
        // from WifiManager when the broadcast arrives.
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        SdkTestSupport.idle();
    }

    private String text(int id) {
        Notification n = notes.getNotification(id);
        // Returns null when nothing is posted under the id, which is how the tests check that a
        // notification was cleared.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void operatorNotificationsPostedAndCleared() {
        SdkTestSupport.connectWifi(app(), "JioNet Free");
        state(WiFiState.WIFI_CAPTIVE_PORTAL);
        assertEquals(app().getString(R.string.captive_notif), text(999));
        Intent tap = shadowOf(notes.getNotification(999).contentIntent).getSavedIntent();
        // The tap intent targets MainActivity with NotificationClicked set and type 1, the extras
        // the main screen uses to start auto-login.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("NotificationClicked", false));
        assertEquals(1, tap.getIntExtra("type", 0));

        inRange(hotspot("CafeWifi", "Cafe", -50, LAT, LNG), hotspot("JioNet Mall", "Mall", -50, LAT, LNG));
        assertEquals(app().getString(R.string.wifi_in_range_notif), text(888));
        // Of the two hotspots in range, only the prefixed SSID is stored for the in-range
        // notification.
        assertEquals("JioNet Mall", PreferenceManager.getDefaultSharedPreferences(app())
                .getString("ssid_from_on_scan_notification", null));
        state(WiFiState.WIFI_INTERNET);
        // The internet state clears both notifications at once.
        assertNull(text(999));
        assertNull(text(888));

        inRange(hotspot("JioNet Mall", "Mall", -50, LAT, LNG));
        // A scan that still lists the stored SSID keeps notification 888, and one without it
        // removes the notification.
        scan("CafeWifi", "JioNet Mall");
        assertNotNull(text(888));
        scan("CafeWifi");
        assertNull(text(888));
        inRange(hotspot("JioNet Mall", "Mall", -50, LAT, LNG));
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Only the broadcast makes the app notice that Wi-Fi is off; setWifiEnabled on its own
        // posts nothing.
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        SdkTestSupport.idle();
        assertNull(text(888));

        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        inRange(hotspot("JioNet Mall", "Mall", -50, LAT, LNG));
        SdkTestSupport.connectWifi(app(), "JioNet Mall");
        state(WiFiState.WIFI_CAPTIVE_PORTAL);
        // Joining the in-range network behind a captive portal replaces 888 with 999.
        assertNull(text(888));
        assertNotNull(text(999));
    }

    @Test
    public void nothingPostedForOtherNetworksOrWithNotificationsOff() {
        SdkTestSupport.connectWifi(app(), "CafeWifi");
        state(WiFiState.WIFI_CAPTIVE_PORTAL);
        inRange(hotspot("CafeWifi", "Cafe", -50, LAT, LNG));
        // The cafe network produces neither notification.
        assertEquals(0, notes.size());

        // commit writes synchronously, so the next broadcast already sees notifications switched
        // off.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notifications", false).commit();
        SdkTestSupport.connectWifi(app(), "JioNet Free");
        state(WiFiState.WIFI_CAPTIVE_PORTAL);
        inRange(hotspot("JioNet Mall", "Mall", -50, LAT, LNG));
        assertEquals(0, notes.size());
    }

    @Test
    public void tappingCaptiveNotificationStartsAutomaticLogin() {
        deviceReady();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // User details and SMS permissions are in place, so opening from the tap goes straight to
        // auto-login.
        WiFire.getInstance().setUserDetails("Asha", "9876543210", null, null);
        SdkTestSupport.connectWifi(app(), "JioNet Free");
        state(WiFiState.WIFI_CAPTIVE_PORTAL);
        Intent tap = shadowOf(notes.getNotification(999).contentIntent).getSavedIntent();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(WiFireAutoLogin.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(WiFire.CAPTIVE_LOGIN_REQUEST, login.requestCode);
        // Handling the tap also cancels the captive notification.
        assertNull(text(999));
    }
}
