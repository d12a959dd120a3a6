/*
 * Keeps, per string key, a small set of WifiNetwork entries in an LRU cache that is shared through
 * a lazily created singleton. add copies the stored set, adds the network and puts the copy back.
 * getHotspot picks the stored entry closest to a Location, and removeHotspot drops one entry. Each
 * change works on a fresh copy and then calls put, so a set already handed out by get is not
 * changed in place.
 */
package com.zensadex.wifire.cache;

import android.content.Context;
import android.location.Location;
import android.support.v4.util.LruCache;

import com.zensadex.wifire.WifiNetwork;
import com.zensadex.wifire.util.GeoUtils;

import java.util.HashSet;
import java.util.Iterator;

public class HotSpotSetCache extends LruCache<String, HashSet<WifiNetwork>> {
    private static HotSpotSetCache instance;
    private LruCache<String, WifiNetwork> lru;

    protected HotSpotSetCache(Context context) {
        // LruCache's default sizeOf counts each entry as 1, so this limit is a number of keys: a
        // key holding ten networks still uses one slot.
        super(getMaxSize(context));
    }

    public static HotSpotSetCache getInstance(Context context) {
        // Created on the first call; later calls ignore the context and return the same instance.
        if (instance == null) instance = new HotSpotSetCache(context);

        return instance;
    }

    private static int getMaxSize(Context context) {
        return GeoUtils.isLowMemoryDevice(context) ? 50 : 100;
    }

    public void add(String key, WifiNetwork hotspot) {
        HashSet<WifiNetwork> set = null;

        // A missing key, including one the LRU has evicted, starts a new empty set.
        if (get(key) == null)
            set = new HashSet<>();
        else
            set = new HashSet<>(get(key));


        // Duplicates collapse according to WifiNetwork's equals and hashCode, so adding an equal
        // network again leaves the size unchanged.
        set.add(hotspot);

        put(key, set);
    }

    // Returns the hotspot nearest to the given location, or any stored one if no distance is known
    public WifiNetwork getHotspot(String key, Location location) {
        HashSet<WifiNetwork> set = null;
        if (get(key) != null)
            set = new HashSet<WifiNetwork>(get(key));

        // A missing key and an empty stored set both return null.
        if (set != null && set.size() >= 1) {
            WifiNetwork nearest = null;
            Iterator<WifiNetwork> it = set.iterator();
            // Starting at Integer.MAX_VALUE lets the first positive distance win.
            double smallestDistance = Integer.MAX_VALUE;

            while (it.hasNext()) {
                WifiNetwork hotspot = it.next();
                // Distance stays 0 when the location or the hotspot coordinates are missing or
                // have latitude 0, and a 0 distance is never picked.
                double distance = 0;
                if (location != null && location.getLatitude() != 0 &&
                        hotspot.getL() != null && hotspot.getL().size() == 2 && hotspot.getL().get(0) != 0

                        )
                    distance = GeoUtils.distanceMeters(location.getLatitude(), location.getLongitude(), hotspot.getL().get(0), hotspot.getL().get(1));

                // Example: the location is known, A has no coordinates (distance 0), B is 500 m
                // away and C is 200 m away; B sets smallest to 500, C lowers it to 200, so C is
                // returned.
                if (distance > 0 && distance < smallestDistance) {
                    smallestDistance = distance;
                    nearest = hotspot;
                }
            }

            if (nearest == null)
                return set.iterator().next();
            else
                return nearest;
        } else
            return null;
    }

    // Removes the last element reached by the set's iterator
    public void removeHotspot(String key) {
        HashSet<WifiNetwork> set = null;
        if (get(key) != null)
            set = new HashSet<WifiNetwork>(get(key));
        if (set != null && set.size() >= 1) {
            WifiNetwork hotspot = null;

            Iterator<WifiNetwork> it = set.iterator();
            while (it.hasNext()) {
                // Which network ends up last depends on hash order, not on insertion order or
                // distance.
                hotspot = it.next();
            }

            if (hotspot != null)
                set.remove(hotspot);

            // A set emptied by the removal is still stored under the key, so later getHotspot
            // calls for that key return null.
            put(key, set);
        }
    }
}
