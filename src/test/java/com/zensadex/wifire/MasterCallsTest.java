/*
 * Covers WiFireMaster entry points. It checks geo-radius search over hotspot records in the
 * database and over cached hotspots, and recognition of known and regex-matched networks. It also
 * checks how offline mode changes the services enableSync starts, and the checks
 * startAutomaticLogin makes before launching its activity. setUp makes AsyncTask work run inline
 * and connects to HomeNet. Each test signs in where it needs to, and results collects whatever the
 * login callback receives.
 */
package com.zensadex.wifire;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.services.LocationProvider;
import com.zensadex.wifire.services.WiFiScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MasterCallsTest {
    Application app;
    final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SdkTestSupport.connectWifi(app, "HomeNet");
    }

    /** A hotspot record as the backend writes it under hotspots/. */
    static void publishHotspot(String key, String ssid, double lat, double lng) {
        Map<String, Object> hotspot = new HashMap<>();
        hotspot.put("ssid", ssid);
        hotspot.put("placeName", ssid + " place");
        hotspot.put("g", new GeoHash(new GeoLocation(lat, lng)).getGeoHashString());
        hotspot.put("l", Arrays.asList(lat, lng));
        hotspot.put("speed", Arrays.asList(4.5, 1.5));
        // A single star bucket, r4 with count 2, gives the 4.0 rating asserted at 563.
        hotspot.put("ratingV2", Collections.singletonMap("r4", 2.0));
        SdkTestSupport.db().child("hotspots").child(key).setValue(hotspot);
    }

    static WifiNetwork network(String ssid, double lat, double lng) {
        WifiNetwork network = new WifiNetwork();
        network.setSsid(ssid);
        network.setL(new ArrayList<>(Arrays.asList(lat, lng)));
        return network;
    }

    @Test
    public void geoRadiusSearchFromTheDatabaseAndFromTheCache() throws Exception {
        assertNull(SdkTestSupport.initialiseSignedIn(app));
        publishHotspot("h1", "JioNet Cafe", 12.9716, 77.5946);
        publishHotspot("h2", "JioNet Delhi", 28.6139, 77.2090);
        List<WiFireHotspot> found = new ArrayList<>();
        // Searching from Bengaluru returns the cafe about 0.002° away; the Delhi record, far
        // outside the radius, is left out.
        WiFireMaster.getHotspotsInGeoRadius(12.97, 77.59, found::addAll);
        SdkTestSupport.idle();
        assertEquals(1, found.size());
        WiFireHotspot cafe = found.get(0);
        assertEquals("JioNet Cafe", cafe.getSsid());
        assertEquals("JioNet Cafe place", cafe.getName());
        assertEquals(4.0, cafe.getRating(), 0);
        assertEquals(4.5, cafe.getAverageDownloadSpeed(), 0);
        assertEquals(12.9716, cafe.getLatitude(), 0);

        found.clear();
        WiFireStore.addHotspot(network("JioNet Mall", 12.93, 77.61), "place-mall");
        WiFireMaster.getHotspotsInGeoRadius(app, found::addAll);
        // The cache-based search does not complete within one idle. The loop sleeps and idles up
        // to 100 times at 20 ms, about two seconds, until the callback fills found.
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(20);
            SdkTestSupport.idle();
        }
        assertEquals("JioNet Mall", found.get(0).getSsid());
        assertEquals(77.61, found.get(0).getLongitude(), 0);
    }

    @Test
    public void knownNetworksRegexSupportAndOfflineMode() throws Exception {
        assertNull(SdkTestSupport.initialiseSignedIn(app));
        WiFireStore.addHotspot(network("JioNet Mall", 12.93, 77.61), "place-mall");
        // While on HomeNet this is false. After connecting to the SSID of a cached hotspot it
        // becomes true.
        assertFalse(WiFire.getInstance().isWiFireNetwork());
        SdkTestSupport.connectWifi(app, "JioNet Mall");
        assertTrue(WiFire.getInstance().isWiFireNetwork());

        // A regex under captiveConfig/config/jio takes effect after idling. Any SSID it matches
        // counts as supported, whatever the BSSID.
        SdkTestSupport.db().child("captiveConfig/config/jio").setValue(Collections.singletonMap("ssidRegex", "JioNet.*"));
        SdkTestSupport.idle();
        assertTrue(WiFireMaster.isRegexSupportedNetwork("JioNet Airport", "aa:bb:cc:dd:ee:01"));
        assertFalse(WiFireMaster.isRegexSupportedNetwork("HomeNet", "aa:bb:cc:dd:ee:02"));

        // Permissions and an enabled GPS provider leave offline mode as the only thing keeping the
        // location services from starting.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WiFireMaster.forceOfflineMode(app, true);
        // Turning offline mode on stops LocationProvider and then HotSpotService. enableSync then
        // starts only WiFiScanService.
        assertEquals(LocationProvider.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(HotSpotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        WiFire.getInstance().enableSync(null);
        assertEquals(WiFiScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        WiFireMaster.forceOfflineMode(app, false);
        WiFire.getInstance().enableSync(null);
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) started.add(intent.getComponent().getClassName());
        // With offline mode off, enableSync starts the scan, location and hotspot services, in
        // that order.
        assertEquals(Arrays.asList(WiFiScanService.class.getName(), LocationProvider.class.getName(), HotSpotService.class.getName()), started);
    }

    @Test
    public void automaticLoginNeedsAuthenticationUserAndSmsPermission() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Before initialisation, startAutomaticLogin throws code 22 instead of calling back.
        try {
            WiFireMaster.startAutomaticLogin(caller, results::add, null);
            fail();
        } catch (WiFireException e) {
            assertEquals(22, e.getErrorCode());
        }
        assertNull(SdkTestSupport.initialiseSignedIn(app));
        WiFireMaster.startAutomaticLogin(caller, results::add, null);
        WiFire.getInstance().setUserDetails("+91", "9876543210", null, "Asha");
        WiFireMaster.startAutomaticLogin(caller, results::add, null);
        // Signed in but without user details gives 41. With details but no SMS permissions gives
        // 45. Neither starts an activity.
        assertEquals(41, ((WiFireException) results.get(0)).getErrorCode());
        assertEquals(45, ((WiFireException) results.get(1)).getErrorCode());
        assertNull(shadowOf(caller).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // With SMS permissions it launches WiFireAutoLogin, carrying the network as the "hotspot"
        // extra. No further callback arrives, so results stays at 2.
        WiFireMaster.startAutomaticLogin(caller, results::add, network("JioNet Mall", 12.93, 77.61));
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(WiFireAutoLogin.class.getName(), started.getComponent().getClassName());
        assertEquals("JioNet Mall", ((WifiNetwork) started.getParcelableExtra("hotspot")).getSsid());
        assertEquals(2, results.size());
    }
}
