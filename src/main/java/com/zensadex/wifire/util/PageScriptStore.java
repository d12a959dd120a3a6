package com.zensadex.wifire.util;

import com.zensadex.wifire.CaptiveUtils;
import com.zensadex.wifire.WiFire;

public class PageScriptStore {
    /**
     * Returns the login engine's script for the given SSID, or null when it has none.
     */
    public static String getScript(String ssid) {
        // The null check returns before the context or the login engine database is touched.
        return ssid != null ? CaptiveUtils.loadScript(WiFire.getContext(), ssid) : null;
    }
}
