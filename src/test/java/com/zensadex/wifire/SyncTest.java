/*
 * Exercises the SDK's background sync under Robolectric. It first checks which error enableSync
 * reports while its preconditions are cleared one at a time. It then runs a full sync: three
 * services start, and the hotspot service loads database records within the sync radius into a
 * cache. Each Wi-Fi scan is matched against that cache and broadcast as an in-range list. Location
 * reaches the SDK by writing LocationProvider.lastLocation directly, and time moves only through
 * advance. Results are read from the shadow context's recorded broadcasts and its started and
 * stopped services.
 */
package com.zensadex.wifire;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.core.GeoHash;
import com.zensadex.wifire.cache.SingleHotSpotCache;
import com.zensadex.wifire.interfaces.WiFireErrorListener;
import com.zensadex.wifire.services.LocationProvider;
import com.zensadex.wifire.services.WiFiScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    Application context;
    WifiManager wifi;
    LocationManager locations;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Runs AsyncTask work inline on the calling thread, so database and cache results are in
        // place as soon as the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void enableSyncReportsTheFirstFailingCheckInOrder() {
        final List<Integer> codes = new ArrayList<>();
        WiFireErrorListener listener = e -> codes.add(e.getErrorCode());
        // Every precondition starts out failing; each later step clears one, so the next
        // enableSync call stops at the following check.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
        // Initialised but not yet signed in: the first enableSync reports 22.
        WiFire.initialise(context, SdkTestSupport.KEY, null);
        SdkTestSupport.idle();
        WiFire.getInstance().enableSync(50, listener);
        // Signed in, but location permission not granted yet: 35.
        SdkTestSupport.initialiseSignedIn(context);
        WiFire.getInstance().enableSync(50, listener);
        // With permissions granted, both location providers are still off: 34.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WiFire.getInstance().enableSync(50, listener);
        // The network provider alone is enough for location; Wi-Fi is off and scan-always is
        // unavailable: 33.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WiFire.getInstance().enableSync(50, listener);
        // Scan-always alone clears the Wi-Fi check, so Wi-Fi can stay off; the interval 3001 is
        // then rejected with 36.
        shadowOf(wifi).setIsScanAlwaysAvailable(true);
        WiFire.getInstance().enableSync(3001, listener);
        assertEquals(Arrays.asList(22, 35, 34, 33, 36), codes);
        // None of the failed calls started a service.
        assertNull(shadowOf(context).peekNextStartedService());
        // 3000 passes where 3001 failed, so 3000 is the largest interval accepted; no sixth error
        // arrives and the scan service is started.
        WiFire.getInstance().enableSync(3000, listener);
        assertEquals(5, codes.size());
        assertEquals(WiFiScanService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncScansQueriesHotspotsAroundAndReportsThoseInRange() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SdkTestSupport.initialiseSignedIn(context);
        // Home position; every hotspot below shares its longitude, so distance comes from latitude
        // alone, about 111 km per degree.
        Location here = new Location("gps");
        here.setLatitude(19.0760);
        here.setLongitude(72.8777);
        LocationProvider.lastLocation = here;
        // h1 is about 44 m north, h2 about 1.1 km and h3 about 13.8 km, so the 1500 m radius takes
        // h1 and h2 but not h3.
        hotspot("h1", "CafeNet", 19.0764);
        hotspot("h2", "FarNet", 19.0860);
        hotspot("h3", "AwayNet", 19.2000);
        // CafeNet matches h1's SSID; HomeNet has no record, so only CafeNet can be reported as in
        // range.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("CafeNet", "aa:bb:cc:dd:ee:01", "[ESS]", -60, 2412),
                ShadowScanResult.newInstance("HomeNet", "aa:bb:cc:dd:ee:02", "[WPA2-PSK-CCMP]", -40, 2437)));
        final List<List<WiFireHotspot>> seen = new ArrayList<>();
        // Every in-range list the SDK reports is kept, the newest last.
        WiFire.getInstance().setHotSpotListener(seen::add);

        WiFire.getInstance().enableSync(null);
        // enableSync starts the scan, location and hotspot services in that order, and the queued
        // intents are taken off in the same order.
        Intent scanIntent = shadowOf(context).getNextStartedService();
        assertEquals(LocationProvider.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        Intent hotspotIntent = shadowOf(context).getNextStartedService();
        assertEquals(1500, hotspotIntent.getIntExtra(HotSpotService.EXTRA_SYNC_RADIUS, 0));
        // The hotspot service is driven by hand with its real intent, so the radius extra reaches
        // it.
        ServiceController<HotSpotService> hotspots = Robolectric.buildService(HotSpotService.class, hotspotIntent).create().startCommand(0, 1);
        SdkTestSupport.idle();
        SingleHotSpotCache cache = SingleHotSpotCache.getInstance(context);
        assertEquals("CafeNet", cache.get("h1").getSsid());
        assertEquals("FarNet", cache.get("h2").getSsid());
        assertNull(cache.get("h3"));
        // cachedBssids maps the SSID to the record's key.
        assertEquals("h1", WiFireStore.cachedBssids.get("CafeNet"));

        // Creating the scan service schedules the first scan, which has run within 100 ms.
        ServiceController<WiFiScanService> scanner = Robolectric.buildService(WiFiScanService.class, scanIntent).create();
        advance(100);
        assertEquals(1, count("android.net.wifi.SCAN_RESULTS"));
        List<WiFireHotspot> inRange = seen.get(seen.size() - 1);
        assertEquals(1, inRange.size());
        assertEquals("CafeNet", inRange.get(0).getSsid());
        assertEquals(1, count("com.zensadex.wifire.WIFI_IN_RANGE"));
        Intent broadcast = last("com.zensadex.wifire.WIFI_IN_RANGE");
        assertEquals("CafeNet", broadcast.<WiFireHotspot>getParcelableArrayListExtra("hotspots").get(0).getSsid());

        // In active mode the next scan follows 10 s later.
        advance(10_000);
        assertEquals(2, count("android.net.wifi.SCAN_RESULTS"));
        // In passive mode 60 s of idling yields only one more scan, and the next follows 10 s
        // after that.
        WiFire.getInstance().setPassiveScanningMode(true);
        advance(10_000);
        advance(50_000);
        assertEquals(3, count("android.net.wifi.SCAN_RESULTS"));
        advance(10_000);
        assertEquals(4, count("android.net.wifi.SCAN_RESULTS"));
        // Leaving passive mode scans again within 100 ms.
        WiFire.getInstance().setPassiveScanningMode(false);
        advance(100);
        assertEquals(5, count("android.net.wifi.SCAN_RESULTS"));

        // Moving about 13.8 km north and fetching again brings h3 inside the radius.
        Location moved = new Location("gps");
        moved.setLatitude(19.2000);
        moved.setLongitude(72.8777);
        LocationProvider.lastLocation = moved;
        HotSpotService.fetchData(context);
        SdkTestSupport.idle();
        assertEquals("AwayNet", cache.get("h3").getSsid());

        // disableSync stops the location, scan and hotspot services, in that order.
        WiFire.getInstance().disableSync();
        assertEquals(LocationProvider.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(WiFiScanService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(HotSpotService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // Once the scanner is destroyed, 60 s pass with no scan even with passive mode off, and a
        // new record near home is not cached.
        scanner.destroy();
        WiFire.getInstance().setPassiveScanningMode(false);
        hotspot("h4", "NewNet", 19.0761);
        advance(60_000);
        assertEquals(5, count("android.net.wifi.SCAN_RESULTS"));
        assertNull(cache.get("h4"));

        // After another start command and destroy of the hotspot service, database changes stop
        // reaching the cache: h5, next to the moved position, is never cached.
        hotspots.startCommand(0, 2).destroy();
        hotspot("h5", "NextNet", 19.2001);
        SdkTestSupport.idle();
        assertNull(cache.get("h5"));
        // A captive config whose ssidRegex matches HomeNet makes setAccessPoints add HomeNet to
        // hotspotsByName with both speeds zero, although HomeNet has no hotspot record.
        SdkTestSupport.db().child("captiveConfig/config/home").setValue(Collections.singletonMap("ssidRegex", "HomeNet"));
        SdkTestSupport.idle();
        WiFireStore.setAccessPoints(wifi.getScanResults(), context);
        assertEquals(Arrays.asList(0.0, 0.0), WiFireStore.hotspotsByName.get("HomeNet").getSpeed());
    }

    /**
     * Writes a record in the layout GeoFire queries read: a geohash under g and [lat, lng] under
     * l, with the longitude fixed to home's.
     */
    static void hotspot(String key, String ssid, double latitude) {
        Map<String, Object> value = new HashMap<>();
        value.put("ssid", ssid);
        value.put("type", "open");
        value.put("g", new GeoHash(new GeoLocation(latitude, 72.8777)).getGeoHashString());
        value.put("l", Arrays.asList(latitude, 72.8777));
        SdkTestSupport.db().child("hotspots").child(key).setValue(value);
    }

    /**
     * Moves the main looper's clock forward, running every task due in that span, then calls
     * SdkTestSupport.idle as the other steps do.
     */
    void advance(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        SdkTestSupport.idle();
    }

    /**
     * Counts cover every broadcast since the test began, so assertions compare running totals.
     */
    int count(String action) {
        int n = 0;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) n++;
        }
        return n;
    }

    /**
     * Returns the newest broadcast with the action, or null if none was sent.
     */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }
}
