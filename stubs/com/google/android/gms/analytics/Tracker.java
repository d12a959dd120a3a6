// Stand-in for Google Analytics' Tracker: there is no analytics server, so each hit is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private boolean advertisingIdCollection;
    private boolean exceptionReporting;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableExceptionReporting(boolean enable) {
        // Stored only; the real Tracker reports uncaught exceptions.
        exceptionReporting = enable;
    }

    public void send(Map<String, String> params) {
        Log.i("Tracker", "Hit for " + trackingId + ": " + params);
    }
}
