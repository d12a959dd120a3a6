package com.zensadex.wifire;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.webkit.WebView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.models.CaptiveConfig;
import com.zensadex.wifire.util.GeoUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Captive portal helpers: the captive configs, the login engine's scripts, and binding to the
 * Wi-Fi network.
 *
 * The login engine is a JSON object of script names to scripts: "login_engine" is the engine
 * injected into each portal page, and any other name is an SSID whose page script is applied when
 * the engine reports a page loaded.
 */
public class CaptiveUtils {
    /**
     * Each change swaps in a new list and never edits the old one. volatile lets readers see the
     * newest list, and a loop in findConfig never sees a change midway.
     */
    private static volatile List<CaptiveConfig> configs = new ArrayList<>();

    /**
     * Imports the engine bundled in the assets when no engine database exists yet.
     */
    static void loadBundledScripts(Context context) {
        // The bundled engine is stored with version 0.
        if (!GeoUtils.hasLoginDatabase(context)) {
            try {
                importScripts(context, GeoUtils.readAssetFile(context, "loginEngine.json"), 0);
            } catch (IOException e) {
                WiFireLogger.error("No bundled login engine");
            }
        }
    }

    /**
     * Stores the engine's scripts with their version, then tells and clears the waiting listener.
     */
    static void importScripts(Context context, String json, long version) {
        // The listener is told in both outcomes; a null exception means success.
        WiFireException exception = null;
        try {
            WiFireStore.getLoginEngine(context).saveScripts(new JSONObject(json), version);
            WiFireLogger.log("Login engine " + version + " imported");
        } catch (JSONException e) {
            WiFireLogger.error("Failed to import the login engine");
            exception = new WiFireException("Failed to import the login engine", e);
        }
        // This sits after the catch, so a waiting listener is also released when the JSON is bad.
        ScriptDatabase.notifyCompletion(exception);
    }

    /**
     * Keeps the captive configs current with the ones under captiveConfig/config.
     */
    static void loadConfigs() {
        // The listener stays registered, so every change under the node rebuilds the whole list.
        WiFireStore.captiveConfigRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<CaptiveConfig> loaded = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    loaded.add(child.getValue(CaptiveConfig.class));
                }
                // The list keeps the snapshot's child order, and findConfig takes the first match,
                // so the earliest matching child wins.
                configs = loaded;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                WiFireLogger.error("Failed to load captive configs: " + error.getMessage());
            }
        });
    }

    /**
     * Returns the first config whose ssidRegex matches the SSID; null when none does. The second
     * argument, a BSSID or null from the callers, is not matched.
     */
    static CaptiveConfig findConfig(String ssid, String bssid) {
        if (ssid == null) {
            return null;
        }
        for (CaptiveConfig config : configs) {
            // String.matches needs the regex to match the whole SSID: "Test.*" matches "TestNet"
            // but "Test" does not. A malformed regex throws PatternSyntaxException out of here.
            if (config.getSsidRegex() != null && ssid.matches(config.getSsidRegex())) {
                return config;
            }
        }
        return null;
    }

    /**
     * Returns the matching config's connectivity check url, else the default probe url.
     */
    static String getConnectivityUrl(String ssid, String bssid) {
        CaptiveConfig config = findConfig(ssid, bssid);
        if (config != null && config.getConnectivityCheckUrl() != null) {
            return config.getConnectivityCheckUrl();
        }
        return WiFiStateService.defaultProbeUrl;
    }

    /**
     * Returns the first network with Wi-Fi transport, or null when there is none. The network need
     * not have internet access.
     */
    static Network findWifiNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return network;
            }
        }
        return null;
    }

    static void bindNetwork(Context context, Network network) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // bindProcessToNetwork exists from API 23; older versions use the static call. Either way,
        // all of the process's sockets use this network until it is unbound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    static void unbindNetwork(Context context) {
        // Binding to null clears the binding, so traffic follows the system default again.
        bindNetwork(context, null);
    }

    /**
     * Writes the connection events kept while there was no internet access.
     */
    static void uploadArchives(Context context) {
        // takeArchived clears the store before these pushes are made, so an event whose write does
        // not complete is not kept again.
        for (Map<String, Object> event : AnalyticsTracker.takeArchived(context)) {
            WiFireStore.eventsRef.push().setValue(event);
        }
    }

    /**
     * Builds the script that sets wifire_captive_args: the user's details, then the given json's
     * entries, then the OTP when there is one.
     */
    static String buildArgsScript(Context context, String otp, JSONObject json) {
        SharedPreferences user = context.getSharedPreferences("user_details", Context.MODE_PRIVATE);
        JSONObject args = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so a detail the user never gave
            // leaves no key at all.
            args.put("NAME", user.getString("displayName", null));
            args.put("COUNTRY_CODE", user.getString("countryCode", null));
            args.put("PHONE", user.getString("phoneNumber", null));
            args.put("EMAIL", user.getString("email", null));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // An entry here overwrites a user detail with the same key, and a non-null otp
                // below overwrites any "OTP" entry.
                args.put(key, json.get(key));
            }
            if (otp != null) {
                args.put("OTP", otp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "window.wifire_captive_args = " + args.toString() + ";";
    }

    public static String loadScript(Context context, String name) {
        return WiFireStore.getLoginEngine(context).readScript(name);
    }

    static void applyPageScript(Context context, WebView webView, String script) {
        // evaluateJavascript exists from API 19; before that the script runs through a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl(toJavascriptUrl(script));
        }
    }

    static String toJavascriptUrl(String js) {
        // The wrapper gives the script its own function scope: "a=1" becomes
        // "javascript:(function(){a=1})()". Globals must be set through window.
        return "javascript:(function(){" + js + "})()";
    }
}
