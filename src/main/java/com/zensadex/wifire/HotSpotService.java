/*
 * Keeps a GeoFire radius query around the device's best known location over the hotspot records in
 * Firebase, and feeds matching records into WiFireStore or the local caches. onStartCommand reads
 * the sync radius from the intent, and fetchData then replaces the single static query and saves
 * the query coordinates in shared preferences. Query events for keys that SingleHotSpotCache does
 * not hold trigger a one-time read of that record. Its result is either added to the store, when a
 * current scan result for the same SSID is strong enough, or parked in the caches. Listener
 * callbacks reach the caches through the static mContext, which is only set once onCreate has run.
 */
package com.zensadex.wifire;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.cache.HotSpotSetCache;
import com.zensadex.wifire.cache.SingleHotSpotCache;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.util.GeoUtils;

public class HotSpotService extends Service {

    public static final String EXTRA_SYNC_RADIUS = "sync_radius";

    public static final double SYNC_RADIUS_MAX = 3000;
    public static final double SYNC_RADIUS_MIN = 100;
    public static final int SYNC_RADIUS_DEFAULT = 1500;
    /**
     * Radius in metres; each service start overwrites it from the intent extra, and every later
     * query uses it.
     */
    public static double syncRadius = SYNC_RADIUS_DEFAULT;
    private static final String PREFS_QUERY = "query_shared_preferences";
    private static final String PREFS_KEY_LAST_GEO_QUERY_LAT = "last_geo_query_lat";
    private static final String PREFS_KEY_LAST_GEO_QUERY_LNG = "last_geo_query_lng";
    private static final String TAG = "HotSpotService";
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not alive.
     */
    static HotSpotService mInstance;
    static Context mContext;
    static SharedPreferences sharedPreferences;
    /**
     * Only one query exists at a time; performGeoQuery detaches the old one before assigning a new
     * one here.
     */
    static GeoQuery geoQuery;

    /**
     * Shared by every query, so callbacks from a replaced query stop only because its listeners
     * were removed.
     */
    static GeoQueryEventListener geoQueryEventListener = new GeoQueryEventListener() {
        @Override
        public void onKeyEntered(String key, GeoLocation location) {
            // A key already in SingleHotSpotCache is not fetched again when it enters the radius.
            if (SingleHotSpotCache.getInstance(mContext).get(key) == null)
                getHotSpotFromFirebase(key, true);
        }

        @Override
        public void onKeyExited(String key) {
            // An uncached key is read with add set to false so the fetched record can be removed
            // from the store; a cached one is removed directly from the cache entry.
            if (SingleHotSpotCache.getInstance(mContext).get(key) == null)
                getHotSpotFromFirebase(key, false);
            else
                WiFireStore.removeHotspot(SingleHotSpotCache.getInstance(mContext).get(key));

        }

        @Override
        public void onKeyMoved(String key, GeoLocation location) {
            if (SingleHotSpotCache.getInstance(mContext).get(key) == null)
                getHotSpotFromFirebase(key, true);
        }

        @Override
        public void onGeoQueryReady() {
        }

        @Override
        public void onGeoQueryError(DatabaseError databaseError) {
            WiFireLogger.debug(TAG, databaseError.getMessage());
        }
    };

    /**
     * Only detaches listeners; the geoQuery reference stays set until onDestroy nulls it.
     */
    protected static void disableGeoQuery() {
        if (geoQuery != null)
            geoQuery.removeAllListeners();

    }

    public static void fetchData(Context context) {
        Location location = GeoUtils.getBestLocation(context);
        if (location != null) {
            // Created lazily from whichever context first calls fetchData, then reused.
            if (sharedPreferences == null)
                sharedPreferences = context.getSharedPreferences(PREFS_QUERY, Context.MODE_PRIVATE);

            performGeoQuery(location.getLatitude(), location.getLongitude());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // SharedPreferences has no double type, so the bits are stored as a long and must be
            // read back with Double.longBitsToDouble.
            editor.putLong(PREFS_KEY_LAST_GEO_QUERY_LAT, Double.doubleToRawLongBits(location.getLatitude()));
            editor.putLong(PREFS_KEY_LAST_GEO_QUERY_LNG, Double.doubleToRawLongBits(location.getLongitude()));
            editor.apply();
        } else WiFireLogger.error("Location disabled");
    }

    /**
     * Reads the record once; with add it may insert or cache the record, and without add it
     * removes the matching hotspot from the store.
     */
    private static void getHotSpotFromFirebase(final String key, final boolean add) {
        WiFireStore.hotspotsRef.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    // Records whose type is "eap", compared case-insensitively, are dropped on API
                    // levels below 18.
                    if (dataSnapshot.hasChild("type")) {
                        DataSnapshot typeSnapshot = dataSnapshot.child("type");
                        if (typeSnapshot != null)
                            if (typeSnapshot.getValue() != null && typeSnapshot.getValue().toString().equalsIgnoreCase("eap") && Build.VERSION.SDK_INT < 18)
                                return;
                    }

                    WifiNetwork bssIdData = dataSnapshot.getValue(WifiNetwork.class);
                    // Nothing is stored or removed while scanResultsBySsid is still null.
                    if (bssIdData != null && bssIdData.getSsid() != null && WiFireStore.scanResultsBySsid != null) {
                        if (add) {
                            if (WiFireStore.scanResultsBySsid != null) {
                                // The record is only added live when the same SSID was seen above
                                // -80 dBm; for example -70 adds it, while -85 or an unseen SSID
                                // only caches it.
                                if (WiFireStore.scanResultsBySsid.containsKey(bssIdData.getSsid()) && WiFireStore.scanResultsBySsid.get(bssIdData.getSsid()).level > -80) {
                                    WiFireStore.addHotspot(bssIdData, key);
                                } else {
                                    HotSpotSetCache.getInstance(mContext).add(bssIdData.getSsid(), bssIdData);
                                    SingleHotSpotCache.getInstance(mContext).put(key, bssIdData);
                                }
                                // Maps SSID to record key, so a later record with the same SSID
                                // replaces the earlier key.
                                if (WiFireStore.cachedBssids != null)
                                    WiFireStore.cachedBssids.put(bssIdData.getSsid(), key);
                            }
                        } else
                            WiFireStore.removeHotspot(bssIdData);

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public static HotSpotService getInstance() {
        return mInstance;
    }

    public static boolean isServiceRunning(Context context) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (HotSpotService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    private static void performGeoQuery(double latitude, double longitude) {
        // For example the default 1500 m becomes 1.5 km.
        double radius = syncRadius / 1000; //geoQuery accepts a value in km.
        GeoLocation location = new GeoLocation(latitude, longitude);
        // Each call replaces the static query once the previous query's listeners are removed.
        disableGeoQuery();
        geoQuery = new GeoFire(WiFireStore.hotspotsRef).queryAtLocation(location, radius);
        try {
            geoQuery.addGeoQueryEventListener(geoQueryEventListener);
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mInstance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disableGeoQuery();
        geoQuery = null;
        mInstance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means a killed service is not restarted on its own; a new start with
        // the extra is needed to sync again.
        syncRadius = intent.getIntExtra(EXTRA_SYNC_RADIUS, SYNC_RADIUS_DEFAULT);
        HotSpotService.fetchData(HotSpotService.this);
        return START_NOT_STICKY;
    }
}
