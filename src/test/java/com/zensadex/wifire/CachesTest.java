/*
 * Checks that hotspots added through WiFireStore.addHotspot reach both hotspot caches: the
 * single-hotspot cache keyed by place id, and the set cache keyed by SSID, which returns the
 * member nearest a given location. setUp clears shared SDK state and initialises the SDK on the
 * Robolectric application before each test. It then idles so the queued initialisation work has
 * finished before the test touches the store. Removal through the store must shrink the set.
 * Adding hotspots still fills the caches once sync is switched on with a listener set.
 */
package com.zensadex.wifire;

import android.app.Application;
import android.location.Location;

import com.zensadex.wifire.cache.HotSpotSetCache;
import com.zensadex.wifire.cache.SingleHotSpotCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CachesTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        WiFire.initialise(app, SdkTestSupport.KEY, null);
        SdkTestSupport.idle();
    }

    /**
     * Every helper network uses the SSID "JioNet", so all of them fall under one set-cache key. l
     * holds latitude first, then longitude.
     */
    static WifiNetwork network(String placeId, double lat, double lng) {
        WifiNetwork network = new WifiNetwork();
        network.setSsid("JioNet");
        network.setPlaceID(placeId);
        network.setL(new ArrayList<>(Arrays.asList(lat, lng)));
        return network;
    }

    static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void hotspotsAddedByTheSyncFillBothCachesAndTheNearestIsChosen() {
        WifiNetwork mall = network("mall", 12.93, 77.61), station = network("station", 12.977, 77.571),
                unplaced = network("unplaced", 0, 0);
        WiFireStore.addHotspot(mall, "mall");
        WiFireStore.addHotspot(station, "station");
        WiFireStore.addHotspot(unplaced, "unplaced");
        assertSame(station, SingleHotSpotCache.getInstance(app).get("station"));
        HotSpotSetCache cache = HotSpotSetCache.getInstance(app);
        WifiNetwork taggedMall = network("mall", 12.93, 77.61);
        taggedMall.setTag("public");
        // A second network with the existing place id "mall" does not add a member: the count
        // stays 3. The lookup at 66 still returns the original mall object, so the first entry is
        // kept.
        cache.add("JioNet", taggedMall);
        assertEquals(3, cache.get("JioNet").size());

        // The query point is about 0.005° lat and 0.024° lng from the station, against 0.04° and
        // 0.015° from the mall, so the station wins. The point at 66 is 0.01° from the mall on
        // both axes.
        assertSame(station, cache.getHotspot("JioNet", at(12.9716, 77.5946)));
        assertSame(mall, cache.getHotspot("JioNet", at(12.92, 77.62)));
        // A null location does not return null; it returns one of the set's members.
        assertTrue(cache.get("JioNet").contains(cache.getHotspot("JioNet", null)));
        assertNull(cache.getHotspot("OtherNet", at(12.92, 77.62)));

        // Removing through the store also removes from the set cache, taking the count from 3 to
        // 2.
        WiFireStore.removeHotspot(station);
        assertEquals(2, cache.get("JioNet").size());

        WifiNetwork sydney = network("sydney", -33.87, 151.21), perth = network("perth", -31.95, 115.86);
        // With sync enabled and a no-op listener, hotspots are still cached. Perth is added with a
        // null place id and can still be found by location.
        WiFire.syncEnabled = true;
        WiFire.hotSpotListener = hotspots -> { };
        WiFireStore.addHotspot(sydney, "sydney");
        WiFireStore.addHotspot(perth, null);
        assertSame(sydney, cache.getHotspot("JioNet", at(-33.86, 151.2)));
        assertSame(perth, cache.getHotspot("JioNet", at(-31.9, 115.8)));
    }
}
