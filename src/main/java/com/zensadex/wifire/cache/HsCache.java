/*
 * Narrows the set cache to HotSpot values by forwarding each call to HotSpotSetCache. An HsCache
 * made with new is a separate cache from the shared instance that getInstance returns.
 */
package com.zensadex.wifire.cache;

import android.content.Context;
import android.location.Location;

import com.zensadex.wifire.models.HotSpot;

public class HsCache extends HotSpotSetCache {

    public HsCache(Context context) {
        super(context);
    }

    public void add(String key, HotSpot hotspot) {
        super.add(key, hotspot);
    }

    public HotSpot getHotSpot(String key, Location location) {
        // The cast throws ClassCastException if the chosen entry is a WifiNetwork that is not a
        // HotSpot; a null result passes through.
        return (HotSpot) super.getHotspot(key, location);
    }

    public void removeHotSpot(String key) {
        super.removeHotspot(key);
    }
}
