/*
 * Checks the model classes. It round-trips WifiNetwork, WiFireHotspot and HotSpot through a Parcel
 * and checks password encryption and read-back. It also checks that the aggregate rating is the
 * mean star level. Finally it checks sorting by distance from the last known GPS fix and the
 * nearest-hotspot lookup and removal in HsCache.
 */
package com.zensadex.wifire;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.wifire.cache.HsCache;
import com.zensadex.wifire.models.HotSpot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The position is rewound to 0 so the creator reads from the start. The parcel is recycled
     * once the copy exists.
     */
    static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    static HotSpot hotSpot(String placeId, double lat, double lng) {
        HotSpot hotSpot = new HotSpot();
        hotSpot.setSsid("JioNet");
        hotSpot.setPlaceID(placeId);
        hotSpot.setL(new ArrayList<>(Arrays.asList(lat, lng)));
        return hotSpot;
    }

    /**
     * The value at index i becomes the count for star i+1. For example ratings(2,0,0,0,2) gives
     * r1=2 and r5=2.
     */
    static HashMap<String, Double> ratings(double... counts) {
        HashMap<String, Double> ratings = new HashMap<>();
        for (int i = 0; i < counts.length; i++) ratings.put("r" + (i + 1), counts[i]);
        return ratings;
    }

    @Test
    public void parcelsRoundTrip() {
        WifiNetwork network = new WifiNetwork();
        network.setSsid("CafeNet");
        network.setPassword("stored");
        network.setType("psk");
        network.setPlaceID("place-1");
        network.setG("tdr1y");
        network.setBssid("aa:bb:cc:dd:ee:ff");
        network.setRedirectUrl("http://portal/");
        network.setPlaceName("Cafe");
        network.setTag("public");
        network.setOwner("owner-1");
        network.setCreatedAt(1234L);
        network.setL(new ArrayList<>(Arrays.asList(12.97, 77.59)));
        network.setSpeed(new ArrayList<>(Arrays.asList(4.5, 1.5)));
        network.setRatingV2(ratings(1, 2, 3, 4, 5));
        network.setExpiresOn(99L);
        network.setForceCaptive(true);
        WifiNetwork copy = roundTrip(network, WifiNetwork.CREATOR);
        assertEquals(Arrays.asList("CafeNet", "stored", "psk", "place-1", "tdr1y", "aa:bb:cc:dd:ee:ff", "http://portal/", "Cafe", "public", "owner-1"),
                Arrays.asList(copy.getSsid(), copy.getPassword(), copy.getType(), copy.getPlaceID(), copy.getG(), copy.getBssid(),
                        copy.getRedirectUrl(), copy.getPlaceName(), copy.getTag(), copy.getOwner()));
        assertEquals(1234L, copy.getCreatedAt());
        assertEquals(Arrays.asList(12.97, 77.59), copy.getL());
        assertEquals(Arrays.asList(4.5, 1.5), copy.getSpeed());
        assertEquals(ratings(1, 2, 3, 4, 5), copy.getRatingV2());
        // The copy comes back with expiresOn 0 and forceCaptive false, so these two values are not
        // carried by the parcel.
        assertEquals(0L, copy.getExpiresOn());
        assertFalse(copy.isForceCaptive());

        WiFireHotspot hotspot = roundTrip(new WiFireHotspot("CafeNet", "Cafe", -60, 3.5, Arrays.asList(4.5, 1.5), Arrays.asList(12.97, 77.59)),
                WiFireHotspot.CREATOR);
        assertEquals(Arrays.asList("CafeNet", "Cafe"), Arrays.asList(hotspot.getSsid(), hotspot.getName()));
        // The hotspot holds the raw RSSI of -60, so its 5-step level is compared with the
        // platform's own calculation.
        assertEquals(WifiManager.calculateSignalLevel(-60, 5), hotspot.getSignalLevel(5));
        assertEquals(Arrays.asList(3.5, 4.5, 1.5, 12.97, 77.59), Arrays.asList(hotspot.getRating(), hotspot.getAverageDownloadSpeed(),
                hotspot.getAverageUploadSpeed(), hotspot.getLatitude(), hotspot.getLongitude()));

        HotSpot hotSpot = hotSpot("place-2", 12.9, 77.5);
        hotSpot.encryptAndStorePassword("hs-pass");
        // The stored form never holds the plaintext, yet after the round trip
        // fetchPlaintextPassword still recovers it.
        assertFalse(hotSpot.getPassword().contains("hs-pass"));
        HotSpot hotSpotCopy = roundTrip(hotSpot, HotSpot.CREATOR);
        assertEquals("place-2", hotSpotCopy.getPlaceID());
        assertEquals("hs-pass", hotSpotCopy.fetchPlaintextPassword());
    }

    @Test
    public void passwordsAreStoredEncryptedAndReadBack() {
        WiFireStore.initFirebase(app);
        WifiNetwork network = new WifiNetwork();
        network.encryptAndStorePassword("cafe-pass");
        String stored = network.getPassword();
        assertFalse(stored.contains("cafe-pass"));
        assertEquals("cafe-pass", network.fetchPlaintextPassword());
        // A blank password leaves the earlier encrypted value in place.
        network.encryptAndStorePassword("  ");
        assertEquals(stored, network.getPassword());
        network.setPassword("not:encrypted");
        // A value not produced by encryptAndStorePassword reads back as null instead of being
        // returned raw.
        assertNull(network.fetchPlaintextPassword());
    }

    @Test
    public void aggregateRatingIsTheMeanStarLevel() {
        WifiNetwork network = new WifiNetwork();
        // With no ratings the result is 0. For ratings(2,0,0,0,2): (2×1 + 2×5) / 4 = 3.
        assertEquals(0.0, network.getAggregateRating(), 0);
        network.setRatingV2(ratings(2, 0, 0, 0, 2));
        assertEquals(3.0, network.getAggregateRating(), 0);
        // The negative count at r2 adds nothing, leaving only r4 with count 1, so the mean is 4.
        network.setRatingV2(ratings(0, -3, 0, 1));
        assertEquals(4.0, network.getAggregateRating(), 0);
    }

    @Test
    public void hotspotsSortByDistanceFromTheDevice() {
        // Full initialisation, location permissions and a last known GPS fix let the sort read the
        // device position.
        WiFire.initialise(app, SdkTestSupport.KEY, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(12.9716);
        device.setLongitude(77.5946);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, device);

        // Near is about 0.0004° from the device, mid about 0.03° and far about 0.13°, giving near,
        // mid, far.
        HotSpot far = hotSpot("far", 13.10, 77.60), near = hotSpot("near", 12.972, 77.595), mid = hotSpot("mid", 13.0, 77.6);
        assertEquals(Arrays.asList(near, mid, far), HotSpot.distanceSort(new ArrayList<>(Arrays.asList(far, near, mid))));
        assertEquals(Arrays.asList(near, mid, far), WifiNetwork.sortByDistance(new ArrayList<WifiNetwork>(Arrays.asList(mid, far, near))));

        HsCache cache = new HsCache(app);
        cache.add("JioNet", far);
        cache.add("JioNet", near);
        assertSame(near, cache.getHotSpot("JioNet", device));
        cache.removeHotSpot("JioNet");
        // Removing the same SSID twice does not throw. Afterwards the lookup returns null.
        cache.removeHotSpot("JioNet");
        assertNull(cache.getHotSpot("JioNet", device));
    }
}
