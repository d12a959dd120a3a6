/*
 * Callback that receives the list of WiFireHotspot results when a scan completes.
 */
package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.WiFireHotspot;

import java.util.ArrayList;

public interface HotSpotListener {
    void onScanComplete(ArrayList<WiFireHotspot> hotspots);
}
