/*
 * Plain data holder for captive-portal settings read through Firebase Realtime Database: a
 * provider, a connectivity check URL and two regex strings. The public no-argument constructor and
 * the getter and setter pairs let Firebase map stored fields onto it. The annotation makes
 * Firebase ignore stored fields that have no matching property instead of warning about them.
 */
package com.zensadex.wifire.models;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class CaptiveConfig {
    private String provider;
    private String connectivityCheckUrl;
    /**
     * Regexes are kept as raw strings; nothing here compiles or checks them, so a bad pattern only
     * shows up where it is used.
     */
    private String ssidRegex;
    private String urlRegex;

    public CaptiveConfig() {
    }

    public String getConnectivityCheckUrl() {
        return connectivityCheckUrl;
    }

    public String getProvider() {
        return provider;
    }

    public String getSsidRegex() {
        return ssidRegex;
    }

    public String getUrlRegex() {
        return urlRegex;
    }

    public void setConnectivityCheckUrl(String connectivityCheckUrl) {
        this.connectivityCheckUrl = connectivityCheckUrl;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setSsidRegex(String ssidRegex) {
        this.ssidRegex = ssidRegex;
    }

    public void setUrlRegex(String urlRegex) {
        this.urlRegex = urlRegex;
    }
}
