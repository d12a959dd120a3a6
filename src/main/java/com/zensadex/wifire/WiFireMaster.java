/*
 * Serves as the static entry points for connecting to hotspots, starting automatic login, querying
 * hotspots and managing the password and login engine. Most methods hand the work to
 * WifiConnector, WiFireUser or WiFireStore. The connect and auto-login paths first check the
 * stored user details, and auto-login also checks authentication and a permission. Hotspot lookups
 * answer through HotSpotListener.onScanComplete, either from a GeoFire radius query on
 * WiFireStore.hotspotsRef or from HotSpotSetCache on a worker thread. State is shared through
 * static fields of WiFire, such as connectionListener and locationServiceRunning.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.cache.HotSpotSetCache;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.interfaces.HotSpotListener;
import com.zensadex.wifire.interfaces.OnCompletionListener;
import com.zensadex.wifire.interfaces.RadiusPasswordListener;
import com.zensadex.wifire.interfaces.WiFireErrorListener;
import com.zensadex.wifire.services.LocationProvider;
import com.zensadex.wifire.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class WiFireMaster {

    public static void connectToNetwork(Context context, WifiNetwork network, ScanResult scanResult,
                                        ConnectionListener connectionListener) {
        // The returned instance is discarded; the call is made only for its side effect, before
        // the user check.
        WiFire.getInstance();
        // Without stored user details no connection is attempted, and a non-null listener receives
        // a USER_NOT_SET failure.
        if (!WiFireUser.hasUserDetails(context)) {
            if (connectionListener != null) {
                connectionListener.onFailure(new WiFireException("User details not provided", ErrorCodes.USER_NOT_SET));
            }
            return;
        }
        // The listener goes into a static field of WiFire, so a later result reaches the last
        // non-null listener passed in; passing null keeps the previous one.
        if (connectionListener != null) {
            WiFire.connectionListener = connectionListener;
        }
        WifiConnector.connectToNetwork(context, network, scanResult);
    }

    public static void forceLoginEngineUpdate(Context context, OnCompletionListener listener) {
        WiFireStore.checkLoginEngineVersion(context, true, listener);
    }

    /**
     * The flag simply takes the value of mode; true stops both services, while false stops nothing
     * and starts nothing.
     */
    public static void forceOfflineMode(Context context, boolean mode) {
        WiFire.locationServiceRunning = mode;
        if (WiFire.locationServiceRunning) {
            context.stopService(new Intent(context, LocationProvider.class));
            context.stopService(new Intent(context, HotSpotService.class));
        }
    }

    public static void getHotspotsInGeoRadius(double latitude, double longitude, final HotSpotListener hotSpotListener) {
        // GeoFire measures the query radius in kilometres.
        int RADIUS = 3;
        final ArrayList<String> keys = new ArrayList<>();
        final ArrayList<WiFireHotspot> hotspots = new ArrayList<>();
        // A one-element array gives the anonymous listeners a mutable count of cancelled reads.
        final int[] counter = {0};

        GeoLocation latLng = new GeoLocation(latitude, longitude);
        final GeoQuery geoQuery = new GeoFire(WiFireStore.hotspotsRef).queryAtLocation(latLng, RADIUS);
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            public void onKeyEntered(String key, GeoLocation location) {
                keys.add(key);
            }

            public void onKeyExited(String key) {
            }

            public void onKeyMoved(String key, GeoLocation location) {
            }

            // Answers once every read has answered or been cancelled, an empty area at once.
            void answerWhenComplete() {
                // The scan is complete when loaded plus cancelled reads equal the number of keys;
                // for example, 5 keys with 1 cancelled finish when 4 hotspots have loaded. With a
                // null listener nothing is reported and the listeners are never removed.
                if (hotspots.size() == (keys.size() - counter[0]) && hotSpotListener != null) {
                    hotSpotListener.onScanComplete(hotspots);
                    geoQuery.removeAllListeners();
                }
            }

            public void onGeoQueryReady() {
                // This runs before any read starts, so only an empty area passes the check here (0
                // == 0 - 0); with one or more keys, 0 loaded never matches.
                answerWhenComplete();
                for (final String key : keys) {
                    DatabaseReference ref = WiFireStore.hotspotsRef.child(key);
                    ref.addListenerForSingleValueEvent(new ValueEventListener() {
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot != null) {
                                WifiNetwork hotspot = dataSnapshot.getValue(WifiNetwork.class);
                                hotspots.add(new WiFireHotspot(hotspot, 0));
                                answerWhenComplete();
                            }
                        }

                        // A failed read is counted so that the total still adds up to keys.size().
                        public void onCancelled(DatabaseError error) {
                            counter[0]++;
                            answerWhenComplete();
                        }
                    });
                }
            }

            // A query error ends the scan with whatever hotspots were gathered so far.
            public void onGeoQueryError(DatabaseError error) {
                if (hotSpotListener != null) {
                    hotSpotListener.onScanComplete(hotspots);
                    geoQuery.removeAllListeners();
                }
            }
        });
    }

    /**
     * Flattens every cached hotspot set into one list on a new thread, then posts the result to
     * the main looper so the listener runs on the UI thread.
     */
    public static void getHotspotsInGeoRadius(final Context context, final HotSpotListener hotSpotListener) {
        new Thread(new Runnable() {
            public void run() {
                final ArrayList<WiFireHotspot> hotspots = new ArrayList<>();
                Iterator<HashSet<WifiNetwork>> it = HotSpotSetCache.getInstance(context).snapshot().values().iterator();
                while (it.hasNext()) {
                    Iterator<WifiNetwork> it2 = it.next().iterator();
                    while (it2.hasNext()) {
                        WifiNetwork network = it2.next();
                        // Passes 0 in the position where WiFireStore.broadcastHotspots passes the
                        // live scan level.
                        hotspots.add(new WiFireHotspot(network.getSsid(), network.getPlaceName(), 0, network.getAggregateRating(),
                                network.getSpeed(), network.getL()));
                    }
                }
                if (hotSpotListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            hotSpotListener.onScanComplete(hotspots);
                        }
                    });
                }
            }
        }).start();
    }

    public static long getLoginEngineVersion(Context context) {
        return WiFireStore.getLoginEngine(context).readVersion();
    }

    public static void getWiFirePassword(Context context, RadiusPasswordListener passwordListener) {
        WiFireUser.fetchRadiusPassword(context, passwordListener);
    }

    public static String getWiFireUserId(Context context) {
        return WiFireUser.getUsername(context);
    }

    /**
     * Passes both ssid and bssid to WifiConnector.matchesCredentials, whereas WiFireStore's scan
     * processing passes a null BSSID.
     */
    public static boolean isRegexSupportedNetwork(String ssid, String bssid) {
        return WifiConnector.matchesCredentials(ssid, bssid);
    }

    public static void resetWiFirePassword(Context context, RadiusPasswordListener passwordListener) {
        WiFireUser.resetRadiusPassword(context, passwordListener);
    }

    /**
     * Being unauthenticated throws code 22 instead of reaching the listener. The other two
     * failures call listener.onError, so the listener must not be null there. Success opens
     * WiFireAutoLogin with the network under the "hotspot" extra.
     */
    public static void startAutomaticLogin(Context context, WiFireErrorListener listener, WifiNetwork network) {
        if (!WiFireStore.isAuthenticated()) {
            throw new WiFireException("WiFire is unauthenticated", 22);
        }
        if (!WiFireUser.hasUserDetails(context)) {
            listener.onError(new WiFireException("User details not provided", ErrorCodes.USER_NOT_SET));
        } else if (!PermissionUtils.isPermissionGranted(33, context)) {
            listener.onError(new WiFireException("SMS permission denied", ErrorCodes.SMS_PERMISSION_DENIED));
        } else {
            context.startActivity(new Intent(context, WiFireAutoLogin.class)
                    .putExtra("hotspot", network));
        }

    }
}
