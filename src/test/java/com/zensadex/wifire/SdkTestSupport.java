package com.zensadex.wifire;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zensadex.wifire.cache.HotSpotSetCache;
import com.zensadex.wifire.cache.SingleHotSpotCache;
import com.zensadex.wifire.interfaces.AuthListener;
import com.zensadex.wifire.services.LocationProvider;
import com.zensadex.wifire.services.WiFiScanService;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the SDK keeps its state in statics, which Robolectric keeps from one test to the
 * next, so each test starts from reset(). The rest sets up the device's side (Wi-Fi, the signed-in
 * stand-in user, the stand-in database) the way the tests need it.
 */
public final class SdkTestSupport {
    /**
     * The API key passed to WiFire.initialise.
     */
    public static final String KEY = "test-api-key";

    private SdkTestSupport() {
    }

    /** Clears the SDK's static state and every stand-in Firebase app. */
    public static void reset() throws Exception {
        // Clearing the Firebase apps makes the next initialise create "WiFireSDK" again.
        FirebaseApp.clearInstancesForTest();
        WiFire.instance = null;
        set(WiFire.class, "store", null);
        set(WiFire.class, "context", null);
        WiFire.hotSpotListener = null;
        WiFire.connectionListener = null;
        WiFire.networkStateListener = null;
        WiFire.syncEnabled = false;
        WiFire.locationServiceRunning = false;
        set(WiFireStore.class, "firebaseAuth", null);
        set(WiFireStore.class, "loginEngine", null);
        set(WiFireStore.class, "analyticsTracker", null);
        set(WiFireStore.class, "gaTrackerId", null);
        set(WiFireStore.class, "syncInProgress", false);
        WiFireStore.hotspotsByName.clear();
        WiFireStore.scanResultsBySsid.clear();
        WiFireStore.cachedBssids.clear();
        set(WiFireUser.class, "radiusPassword", null);
        set(WiFireUser.class, "radiusUserId", -1L);
        set(WiFireUser.class, "passwordListener", null);
        set(HotSpotSetCache.class, "instance", null);
        set(SingleHotSpotCache.class, "instance", null);
        set(WifiConnector.class, "handler", null);
        set(WifiConnector.class, "wifiManager", null);
        set(WifiConnector.class, "connectingNetworkId", -1);
        set(WifiConnector.class, "pendingSsid", null);
        set(WifiConnector.class, "retryCount", 0);
        set(WiFiStateService.class, "checking", false);
        set(WiFiStateService.class, "retryCount", 0);
        // No probe leaves this machine: the default check url is a closed port on 127.0.0.1.
        WiFiStateService.defaultProbeUrl = WiFiStateService.probeUrl = "http://127.0.0.1:9/generate_204";
        ScriptDatabase.completionListener = null;
        set(CaptiveUtils.class, "configs", new java.util.ArrayList<>());
        LocationProvider.lastLocation = null;
        LocationProvider.queryInFlight = false;
        set(LocationProvider.class, "listening", false);
        set(LocationProvider.class, "instance", null);
        set(WiFiScanService.class, "wifiManager", null);
        set(WiFiScanService.class, "context", null);
        set(WiFiScanService.class, "instance", null);
        WiFiScanService.fastScan = true;
        WiFiScanService.paused = false;
        HotSpotService.syncRadius = HotSpotService.SYNC_RADIUS_DEFAULT;
        HotSpotService.geoQuery = null;
        HotSpotService.mContext = null;
        WiFireAutoLogin.isPaused = true;
        // A snackbar still current from an earlier test would hold the next one in the queue.
        set(Class.forName("android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
    }

    /** Sets a static field, private ones too. */
    public static void set(Class<?> type, String name, Object value) throws Exception {
        // Finds only fields declared on type itself, not inherited ones. The null target means the
        // field must be static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void idle() {
        // Runs everything due now on the paused main looper; delayed tasks wait for the clock to
        // move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in Firebase app the SDK made, or null before WiFire.initialise. */
    public static FirebaseApp sdkApp() {
        for (FirebaseApp app : FirebaseApp.getApps(null)) {
            // Must match the name the SDK gives its Firebase app.
            if (app.getName().equals("WiFireSDK")) return app;
        }
        return null;
    }

    public static DatabaseReference db() {
        // Needs WiFire.initialise to have run, because sdkApp() is null before that.
        return FirebaseDatabase.getInstance(sdkApp()).getReference();
    }

    /**
     * Initialises the SDK behind its licence check: the first call makes the Firebase app, the
     * test's own call signs the stand-in user in, and the second call authenticates. Returns the
     * error, or null on success.
     */
    public static Exception initialiseSignedIn(Context context) {
        WiFire.initialise(context, KEY, null);
        idle();
        // Sign-in comes after the first initialise, because the app it signs into exists only
        // then.
        FirebaseAuth.getInstance(sdkApp()).signInForTest("test-user");
        // The backend's published login engine version, which onAuthenticated checks.
        db().child("loginEngineVersion").setValue(0L);
        // Starts as a failure, so a listener that is never called doesn't count as success.
        final AtomicReference<Exception> result = new AtomicReference<>(new IllegalStateException("no answer"));
        WiFire.initialise(context, KEY, new AuthListener() {
            @Override
            public void onSuccess() {
                result.set(null);
            }

            @Override
            public void onFailure(com.zensadex.wifire.core.WiFireException e) {
                result.set(e);
            }
        });
        idle();
        return result.get();
    }

    /** Makes the device connected to the Wi-Fi network ssid, with internet through it. */
    public static void connectWifi(Context context, String ssid) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        // All earlier networks are dropped, so a second call replaces the first network instead of
        // adding one.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(network, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // Quoted, the way WifiInfo reports SSIDs.
        shadowOf(wifiInfo).setSSID("\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
    }

    /**
     * Starts a server on 127.0.0.1 that counts its requests in hits and answers each with status
     * (a redirect to a login page unless 204), and writes a captive config for ssidRegex whose
     * check url is that server, so no probe leaves this machine. Needs the SDK initialised.
     */
    public static HttpServer probeServer(String ssidRegex, final AtomicInteger status, final AtomicInteger hits) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the check url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            if (status.get() != 204) exchange.getResponseHeaders().add("Location", "http://127.0.0.1/portal");
            // -1 sends the status with no body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        Map<String, Object> config = new HashMap<>();
        config.put("ssidRegex", ssidRegex);
        config.put("connectivityCheckUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204");
        // Idles after writing so the SDK has the config before any probe.
        db().child("captiveConfig/config/local").setValue(config);
        idle();
        return server;
    }

    /** Makes the device offline: no network at all. */
    public static void disconnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        // Without an active network the device reads as offline, not just off Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
