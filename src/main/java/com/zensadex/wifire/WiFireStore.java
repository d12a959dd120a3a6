/*
 * Holds the static Firebase state behind the other classes: the named app, auth, storage and
 * database references, plus the in-memory maps of scan results and hotspots in range. authenticate
 * looks up an identity record for the API key and signs in with it. After sign-in,
 * checkLoginEngineVersion compares the remote login engine version and downloads the script from
 * storage when needed. setAccessPoints runs processScanResults on an AsyncTask, which updates
 * scanResultsBySsid and hotspotsByName and ends in broadcastHotspots. broadcastHotspots notifies
 * WiFire.hotSpotListener and may send a WIFI_IN_RANGE broadcast. The constructor must run first,
 * because it assigns preferences and, through initFirebase, the database references that later
 * calls use.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.zensadex.wifire.cache.HotSpotSetCache;
import com.zensadex.wifire.cache.SingleHotSpotCache;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.interfaces.AuthListener;
import com.zensadex.wifire.interfaces.OnCompletionListener;
import com.zensadex.wifire.util.CryptoUtils;
import com.zensadex.wifire.util.FirebaseConfig;
import com.zensadex.wifire.util.GeoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class WiFireStore {
    private static FirebaseAuth firebaseAuth;
    private static StorageReference storage;
    static DatabaseReference databaseRoot,
            hotspotsRef;
    static DatabaseReference userRef,
            sessionsRef,
            eventsRef,
            captiveConfigRef;
    private static ScriptDatabase loginEngine;
    private static Tracker analyticsTracker;
    private static String gaTrackerId;
    /**
     * Hotspots treated as in range, keyed by SSID; addHotspot and processScanResults fill it, and
     * each scan prunes it.
     */
    static HashMap<String, WifiNetwork> hotspotsByName = new HashMap<>();
    /**
     * The latest scan, rebuilt on every processScanResults; it keeps the first result seen for
     * each SSID.
     */
    static HashMap<String, ScanResult> scanResultsBySsid = new HashMap<>();
    static HashMap<String, String> cachedBssids = new HashMap<>();

    static CryptoUtils.EncryptionKeys primaryKeyConfig = null;
    static CryptoUtils.EncryptionKeys secondaryKeyConfig = null;

    /**
     * True from onPreExecute until onPostExecute of an AccessPointTask; it drops overlapping scan
     * tasks and suppresses addHotspot broadcasts during a scan.
     */
    private static boolean syncInProgress = false;
    private static SharedPreferences preferences;

    /**
     * Sorts a copy of the current scan values, so callers cannot change the map.
     */
    static List<ScanResult> getScanResults() {
        return WifiConnector.sortByStrength(new ArrayList<ScanResult>(scanResultsBySsid.values()));
    }

    /**
     * Firebase is set up before anything else. Removing the stored notification key makes
     * WiFireReceiver report the first WiFi state after startup, even if it matches the one saved
     * before.
     */
    protected WiFireStore(Context context) {
        initFirebase(context);
        CaptiveUtils.loadBundledScripts(context);
        getLoginEngine(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove("last_captive_network_notification").apply();
    }

    /**
     * Looks for an existing app registered under the SDK's own name, so the setup below runs once
     * per process.
     */
    private static boolean isFirebaseAppInitialized(Context context) {
        if (FirebaseApp.getApps(context).size() > 0) {
            Iterator<FirebaseApp> it = FirebaseApp.getApps(context).iterator();
            while (it.hasNext()) {
                if (it.next().getName().equals("WiFireSDK")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The setup sits inside the existence check because setPersistenceEnabled must be called
     * before any other use of that database instance. If the app already exists, the static
     * references keep their earlier values.
     */
    static void initFirebase(final Context context) {
        syncInProgress = false;
        primaryKeyConfig = new CryptoUtils.EncryptionKeys(getSecondaryKey());
        secondaryKeyConfig = new CryptoUtils.EncryptionKeys(getPrimaryKey());
        if (!isFirebaseAppInitialized(context)) {
            FirebaseApp firebaseApp = FirebaseApp.initializeApp(context, buildFirebaseOptions(), "WiFireSDK");
            FirebaseDatabase.getInstance(firebaseApp).setPersistenceEnabled(true);
            firebaseAuth = FirebaseAuth.getInstance(firebaseApp);
            storage = FirebaseStorage.getInstance(firebaseApp).getReference();
            databaseRoot = FirebaseDatabase.getInstance(firebaseApp).getReference();
            hotspotsRef = databaseRoot.child("hotspots");
            // Firebase keys may not contain '.', so "com.example.app" becomes "com:example:app"
            // for the session and event paths.
            String packageName = context.getPackageName().replace('.', ':');
            sessionsRef = databaseRoot.child("sessions").child(packageName);
            eventsRef = databaseRoot.child("events").child(packageName);
            captiveConfigRef = databaseRoot.child("captiveConfig").child("config");
            captiveConfigRef.keepSynced(true);
            CaptiveUtils.loadConfigs();
        }
    }

    /**
     * The listener is stored statically on ScriptDatabase, and every online path finishes through
     * ScriptDatabase.notifyCompletion. Offline, the listener is called directly and the stored
     * listener is left unchanged.
     */
    static void checkLoginEngineVersion(final Context context, final boolean force, final OnCompletionListener listener) {
        if (GeoUtils.isConnected(context)) {
            ScriptDatabase.completionListener = listener;
            DatabaseReference engineRef = databaseRoot.child("loginEngineVersion");
            engineRef.addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {
                    long existingVersion = loginEngine.readVersion();
                    long availableVersion = (Long) dataSnapshot.getValue();
                    preferences.edit().putFloat("login_engine_version", (float) availableVersion).apply();
                    // For example, a local version 3 with a remote version 4 starts a download;
                    // equal versions download only when force is true.
                    if (force || availableVersion > existingVersion) {
                        downloadLoginEngine(availableVersion);
                    } else {
                        ScriptDatabase.notifyCompletion(null);
                    }
                }

                public void onCancelled(DatabaseError error) {
                    WiFireLogger.error("Failed to checked for login engine updates");
                    ScriptDatabase.notifyCompletion(new WiFireException(error.getMessage()));
                }
            });
            // Keeps the version node cached locally so later reads can be answered from the local
            // cache.
            engineRef.keepSynced(true);
        } else if (listener != null) {
            listener.onComplete(new WiFireException("No internet access"));
        }
    }

    private static void downloadLoginEngine(final long version) {
        // Reads at most 1048576 bytes (1 MiB); a larger file makes the task fail. Only failures
        // are reported from this callback.
        storage.child("loginEngine.json").getBytes(1048576L).addOnCompleteListener(new OnCompleteListener<byte[]>() {
            @Override
            public void onComplete(Task<byte[]> task) {
                WiFireException failure = null;
                if (task.isSuccessful()) {
                    try {
                        String script = new String(task.getResult(), "UTF-8");
                        CaptiveUtils.importScripts(WiFire.getContext(), script, version);
                    } catch (Exception e) {
                        WiFireLogger.error("Failed to import the automatic login update");
                        failure = new WiFireException("Failed to import the login engine", e);
                    }
                } else {
                    WiFireLogger.error("Failed to check for automatic login updates");
                    failure = new WiFireException("Failed to download the login engine", task.getException());
                }
                if (failure != null) {
                    ScriptDatabase.notifyCompletion(failure);
                }
            }
        });
    }

    /**
     * A null network or SSID is ignored; otherwise the SSID is removed from both the map and the
     * persistent set cache.
     */
    static void removeHotspot(WifiNetwork network) {
        if (!(network == null || network.getSsid() == null)) {
            if (hotspotsByName.containsKey(network.getSsid())) {
                hotspotsByName.remove(network.getSsid());
            }
            HotSpotSetCache.getInstance(WiFire.getContext()).removeHotspot(network.getSsid());
        }
    }

    static void addHotspot(WifiNetwork network, String placeId) {
        if (placeId != null) {
            // "pre_seeded" marks an entry built from a local credential match. For other place
            // IDs, a missing BSSID is copied from the latest scan with the same SSID.
            if (placeId.equals("pre_seeded")) {
                network.setPlaceID("pre_seeded");
            } else if (network.getBssid() == null) {
                ScanResult result = scanResultsBySsid.get(network.getSsid());
                if (result != null) {
                    String bssid = result.BSSID;
                    if (bssid != null) {
                        network.setBssid(bssid);
                    }
                }
            }
        }
        hotspotsByName.put(network.getSsid(), network);
        HotSpotSetCache.getInstance(WiFire.getContext()).add(network.getSsid(), network);
        if (placeId != null)
            SingleHotSpotCache.getInstance(WiFire.getContext()).put(placeId, network);
        // No broadcast happens during scan processing or for pre-seeded entries, because
        // processScanResults broadcasts once at its end.
        if (WiFire.syncEnabled && WiFire.hotSpotListener != null && !syncInProgress && !"pre_seeded".equals(placeId)) {
            broadcastHotspots(false);
        }
    }

    /**
     * Stays false until initFirebase has created the auth instance and a user is signed in.
     */
    static boolean isAuthenticated() {
        return (firebaseAuth == null || firebaseAuth.getCurrentUser() == null) ? false : true;
    }

    /**
     * A null key fails with code 11, and offline fails with code 47. If a user is already signed
     * in, sign-in is skipped and only the tracker ID is loaded. Otherwise the identity record
     * under the key is read, and it must hold an email, a password and an app value equal to the
     * colon-separated package name.
     */
    static void authenticate(String key, final AuthListener listener) {
        if (key == null) {
            if (listener != null) {
                listener.onFailure(new WiFireException("Invalid API key", 11));
            }
            WiFireLogger.error("Invalid API key");
            return;
        }
        final String packageName = WiFire.getContext().getPackageName().replace('.', ':');
        userRef = databaseRoot.child("users").child(packageName);
        if (firebaseAuth.getCurrentUser() != null) {
            onAuthenticated(listener);
            loadGaTrackerId(key);
        } else if (GeoUtils.isConnected(WiFire.getContext())) {
            databaseRoot.child("identities").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                public final void onDataChange(DataSnapshot dataSnapshot) {
                    String email = (String) dataSnapshot.child("email").getValue();
                    String password = (String) dataSnapshot.child("pass").getValue();
                    String app = (String) dataSnapshot.child("app").getValue();
                    if (dataSnapshot.hasChild("gaTracker")) {
                        // The ID found here stays in memory only; just loadGaTrackerId writes it
                        // to preferences.
                        gaTrackerId = (String) dataSnapshot.child("gaTracker").getValue();
                    }
                    if (email == null || password == null || app == null || !app.equals(packageName)) {
                        if (listener != null) {
                            listener.onFailure(new WiFireException("Invalid API key", 11));
                        }
                        WiFireLogger.error("Invalid API key");
                        return;
                    }
                    firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        public final void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                onAuthenticated(listener);
                                return;
                            }
                            WiFireLogger.error("Authentication failed");
                            if (listener != null) {
                                listener.onFailure(new WiFireException("Authentication failed"));
                            }
                        }
                    });
                }

                public final void onCancelled(DatabaseError error) {
                    WiFireLogger.error("Failed to authenticate. Internal error");
                    if (listener != null) {
                        listener.onFailure(new WiFireException("Failed to authenticate. Internal error"));
                    }
                }
            });
        } else if (listener != null) {
            listener.onFailure(new WiFireException("No internet access", 47));
        }
    }

    /**
     * Device info is uploaded and the caller is told of success first. If WiFi is not connected,
     * the session is ended. With user details present, the RADIUS listener and user ID fetch
     * start. Last comes a non-forced engine check that has no listener.
     */
    private static void onAuthenticated(AuthListener listener) {
        WiFireLogger.log("Authentication succeeded");
        WiFireUser.uploadDeviceInfo(WiFire.getContext());
        if (listener != null) {
            listener.onSuccess();
        }
        Context context = WiFire.getContext();
        if (!WifiConnector.isWifiConnected(context)) {
            SessionTracker.sessionEnded(context);
        }
        if (WiFireUser.hasUserDetails(WiFire.getContext())) {
            WiFireUser.listenForRadiusPassword(WiFire.getContext());
            WiFireUser.fetchRadiusUserId(WiFire.getContext());
        }
        checkLoginEngineVersion(context, false, null);
    }

    /**
     * Created lazily and then reused, so every caller shares one ScriptDatabase.
     */
    static ScriptDatabase getLoginEngine(Context context) {
        if (loginEngine == null) {
            loginEngine = new ScriptDatabase(context);
        }
        return loginEngine;
    }

    /**
     * Preferences are read first; only a missing value triggers a database read, which persists
     * the ID for later starts. Read errors are ignored.
     */
    private static void loadGaTrackerId(String key) {
        gaTrackerId = preferences.getString("ga_tracker_id", null);
        if (gaTrackerId == null) {
            databaseRoot.child("identities").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                public void onCancelled(DatabaseError error) {
                    error.getMessage();
                }

                public final void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChild("gaTracker")) {
                        gaTrackerId = (String) dataSnapshot.child("gaTracker").getValue();
                        preferences.edit().putString("ga_tracker_id", gaTrackerId).apply();
                    }
                }
            });
        }
    }

    /**
     * Returns null while no tracker ID is known; because the field then stays null, a later call
     * tries again.
     */
    static synchronized Tracker getAnalyticsTracker(Context context) {
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            if (gaTrackerId != null) {
                analyticsTracker = analytics.newTracker(gaTrackerId);
                analyticsTracker.enableAdvertisingIdCollection(false);
                analyticsTracker.enableExceptionReporting(true);
            }
        }
        return analyticsTracker;
    }

    /**
     * Each call to setAccessPoints builds a new task, so getStatus is always PENDING in start;
     * syncInProgress alone drops a scan that arrives while another is processing. Dropped results
     * are not queued.
     */
    private static class AccessPointTask extends AsyncTask<Void, Void, Void> {
        Context context;
        List<ScanResult> results;

        protected Void doInBackground(Void... voids) {
            processScanResults(results, context);
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            syncInProgress = false;
        }

        void start(List<ScanResult> scanResults, Context context) {
            if (!syncInProgress && getStatus() != Status.RUNNING) {
                results = scanResults;
                this.context = context;
                execute();
            }
        }

        /**
         * execute() calls this before it returns, so the flag is already set when start finishes.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            syncInProgress = true;
        }
    }

    public static void setAccessPoints(List<ScanResult> results, Context context) {
        new AccessPointTask().start(results, context);
    }

    private static void processScanResults(List<ScanResult> results, Context context) {
        scanResultsBySsid.clear();
        Location location = GeoUtils.getBestLocation(context);
        boolean shouldNotify = false;
        // SSIDs of the last broadcast group, joined with "BREAK"
        String lastGroup = preferences.getString("last_notification_group", null);
        // When there is no previous group, shouldNotify is already true, so the later contains
        // check on this null set is always skipped.
        HashSet<String> lastGroupSsids = null;
        if (lastGroup != null) {
            lastGroupSsids = new HashSet<>(Arrays.asList(lastGroup.split("BREAK")));
        } else {
            shouldNotify = true;
        }
        HotSpotSetCache hotSpotSetCache = HotSpotSetCache.getInstance(WiFire.getContext());
        for (ScanResult result : results) {
            // EAP networks are skipped below API 18.
            if (!WifiConnector.getSecurityType(result).equalsIgnoreCase("EAP") || Build.VERSION.SDK_INT >= 18) {
                String ssid = WifiConnector.stripQuotes(result.SSID);
                // Blank SSIDs and repeat SSIDs are not recorded, yet the cache lookup still runs
                // for them.
                if (!(ssid == null || ssid.trim().length() <= 0 || scanResultsBySsid.containsKey(ssid))) {
                    scanResultsBySsid.put(ssid, result);
                }
                WifiNetwork network = hotSpotSetCache.getHotspot(ssid, location);
                WifiNetwork hotspot;
                if (network != null) {
                    // A cached hotspot is admitted when not already tracked, its level is above
                    // -80 dBm, and its distance is under 500 or unknown (-1). For example, -75 dBm
                    // at 320 is admitted, while -85 dBm is not.
                    if (!hotspotsByName.containsKey(ssid) && result.level > -80) {
                        double distance = -1;
                        if (network.getL() != null) {
                            distance = GeoUtils.distanceFromDevice(
                                    network.getL().get(0),
                                    network.getL().get(1),
                                    context);
                        }
                        if (distance == -1.0d || distance < 500.0d) {
                            hotspotsByName.put(ssid, network);
                        }
                    }
                } else if (isAuthenticated() && WifiConnector.matchesCredentials(ssid, null)) {
                    hotspot = WifiConnector.createNetworkEntry(result, context);
                    hotspot.setPlaceID("pre_seeded");
                    List<Double> placeCoordinates = GeoUtils.listOf(0.0, 0.0);
                    if (location != null) {
                        placeCoordinates = GeoUtils.listOf(location.getLatitude(),
                                location.getLongitude());
                    }
                    hotspot.setL(placeCoordinates);
                    hotspot.setSpeed(GeoUtils.listOf(0.0, 0.0));
                    addHotspot(hotspot, "pre_seeded");
                }
            }
        }
        List<WifiNetwork> itemsToRemove = new ArrayList<>();
        // If every hotspot has gone but the previous group was non-empty, receivers are told that
        // the list is now empty.
        if (hotspotsByName.isEmpty() && lastGroup != null && !lastGroup.equals("")) {
            shouldNotify = true;
        }
        // Stale entries are collected first and removed afterwards, since removing during
        // iteration would throw ConcurrentModificationException. For example, a saved group
        // "ABREAKBBREAK" splits into {A, B}, so a scan that tracks C causes a notification.
        for (WifiNetwork storedHotspot : hotspotsByName.values()) {
            if (!scanResultsBySsid.containsKey(storedHotspot.getSsid())) {
                itemsToRemove.add(storedHotspot);
            } else if (!shouldNotify && !lastGroupSsids.contains(storedHotspot.getSsid())) {
                shouldNotify = true;
            }
        }
        for (WifiNetwork staleHotspot : itemsToRemove) {
            hotspotsByName.remove(staleHotspot.getSsid());
        }
        broadcastHotspots(shouldNotify);
    }

    /**
     * Does nothing without a WiFire instance, or when there is neither a listener nor a need to
     * notify. Only tracked hotspots present in the latest scan are reported, sorted by distance
     * and carrying their live level.
     */
    private static void broadcastHotspots(boolean shouldNotify) {
        StringBuilder hotspotBuilder = new StringBuilder();
        final ArrayList<WiFireHotspot> hotspots = new ArrayList<>();
        if (WiFire.instance != null && (WiFire.hotSpotListener != null || shouldNotify)) {
            for (WifiNetwork sortedHotspot : getStoredHotspots()) {
                if (scanResultsBySsid != null && scanResultsBySsid.containsKey(sortedHotspot.getSsid())) {
                    ScanResult scanResult = scanResultsBySsid.get(sortedHotspot.getSsid());
                    WiFireHotspot hotspot = new WiFireHotspot(sortedHotspot.getSsid(),
                            sortedHotspot.getPlaceName(), scanResult.level,
                            sortedHotspot.getAggregateRating(),
                            sortedHotspot.getSpeed(),
                            sortedHotspot.getL());
                    hotspots.add(hotspot);
                    hotspotBuilder.append(hotspot.getSsid()).append("BREAK");
                }
            }
            if (WiFire.hotSpotListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        WiFire.hotSpotListener.onScanComplete(hotspots);
                    }
                });
            }
            // The SSID string saved here is the group that the next processScanResults compares
            // against; it is written only when a broadcast is sent.
            if (shouldNotify) {
                Intent intent = new Intent();
                intent.setAction("com.zensadex.wifire.WIFI_IN_RANGE");
                intent.putExtra("hotspots", hotspots);
                WiFire.getContext().sendBroadcast(intent);
                preferences.edit().putString("last_notification_group", hotspotBuilder.toString()).apply();
            }
        }
    }

    private static ArrayList<WifiNetwork> getStoredHotspots() {
        return WifiNetwork.sortByDistance(new ArrayList<>(hotspotsByName.values()));
    }

    private static String getPrimaryKey() {
        return GeoUtils.decryptBase64("ChwafAI3Lj0dIxN2ASc+USApCC1aAVRPXwUNDVQ2GhkuJgcGQw5aRkNdIChdN0gBEyoLGgMWKwUZ\nKR5LBRVUXCJZNn9K\n");
    }

    private static String getSecondaryKey() {
        return GeoUtils.decryptBase64("Gw0lZzUgAyIHCg1cRAULGEoDeTE9N1RPXzgHIzseWmIdBA0AOBcZQBsGECoIMlUlLQJeJw8FMiJM\nJyoePTolGkERAUVK\n");
    }

    /**
     * Each FirebaseConfig value passes through ScriptDatabase.decrypt; initFirebase uses these
     * options only when the named app does not exist yet.
     */
    private static FirebaseOptions buildFirebaseOptions() {
        return new FirebaseOptions.Builder().setApiKey(ScriptDatabase.decrypt(FirebaseConfig.getApiKey())).setApplicationId(ScriptDatabase.decrypt(FirebaseConfig.getApplicationId())).setDatabaseUrl(ScriptDatabase.decrypt(FirebaseConfig.getDatabaseUrl())).setStorageBucket(ScriptDatabase.decrypt(FirebaseConfig.getStorageBucket())).setGcmSenderId(ScriptDatabase.decrypt(FirebaseConfig.getGcmSenderId())).build();
    }
}
