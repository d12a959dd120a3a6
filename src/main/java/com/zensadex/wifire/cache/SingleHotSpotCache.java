/*
 * Maps each string key to a single WifiNetwork in an LRU cache held as a lazily created singleton,
 * sized to 50 entries on low-memory devices and 100 otherwise.
 */
package com.zensadex.wifire.cache;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.zensadex.wifire.WifiNetwork;
import com.zensadex.wifire.util.GeoUtils;

public class SingleHotSpotCache extends LruCache<String, WifiNetwork> {
    private static SingleHotSpotCache instance;

    public static SingleHotSpotCache getInstance(Context context) {
        if (instance == null) instance = new SingleHotSpotCache(getMaxSize(context));

        return instance;
    }

    private static int getMaxSize(Context context) {
        return GeoUtils.isLowMemoryDevice(context) ? 50 : 100;
    }

    /**
     * Private, so getInstance is the only way to get this cache; a put on an existing key replaces
     * its network.
     */
    private SingleHotSpotCache(int maxSize) {
        super(maxSize);

    }
}
