/*
 * Reports each event as an analytics hit and, when a connection record is attached, stores that
 * record straight under the events reference or, without internet access, in a JSON array kept in
 * the default shared preferences. EventBuilder gathers the fields and send picks the path. archive
 * appends by reading the array, adding one record and writing it back, and takeArchived reads the
 * whole array back as maps and clears it. Both are synchronized on the class, so an append never
 * interleaves with a take.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.util.GeoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reports events to Google Analytics and writes their connection records to the events tree.
 * Records made without internet access are kept in the preferences until uploadArchives sends them.
 */
class AnalyticsTracker {
    /**
     * Preference key whose value is the JSON array text of the kept records; when the key is
     * absent, no records are kept.
     */
    private static final String ARCHIVE_KEY = "archived_connection_events";

    /**
     * Setters return the builder for chaining, and any field left unset stays null. send may be
     * called again, which reports the same event a second time.
     */
    static class EventBuilder {
        private final Context context;
        private String category;
        private String action;
        private String label;
        private ConnectionEvent connectionEvent;

        EventBuilder(Context context) {
            this.context = context;
        }

        EventBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        EventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        EventBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Attaches the connection record; without one, send only reports the analytics hit.
         */
        EventBuilder setTracker(ConnectionEvent connectionEvent) {
            this.connectionEvent = connectionEvent;
            return this;
        }

        void send() {
            // A null tracker skips only the hit; the record below is still stored.
            Tracker tracker = WiFireStore.getAnalyticsTracker(context);
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
            }
            if (connectionEvent != null) {
                if (GeoUtils.isConnected(context)) {
                    WiFireStore.eventsRef.push().setValue(connectionEvent);
                } else {
                    archive(context, connectionEvent);
                }
            }
        }
    }

    /**
     * Keeps the event's properties, named as its getters name them, as JSON in the preferences.
     */
    private static synchronized void archive(Context context, ConnectionEvent event) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            JSONArray archived = new JSONArray(preferences.getString(ARCHIVE_KEY, "[]"));
            JSONObject record = new JSONObject();
            // Getter names become keys by dropping "get" and lowering the next letter, so getSsid
            // gives "ssid" and getRegexesMatched gives "regexesMatched". A bare "get" is excluded
            // by the length check, only methods declared on ConnectionEvent itself are read, and
            // null values are left out.
            for (Method method : ConnectionEvent.class.getDeclaredMethods()) {
                String name = method.getName();
                if (name.startsWith("get") && name.length() > 3 && method.getParameterTypes().length == 0) {
                    Object value = method.invoke(event);
                    if (value != null) {
                        record.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), JSONObject.wrap(value));
                    }
                }
            }
            archived.put(record);
            preferences.edit().putString(ARCHIVE_KEY, archived.toString()).apply();
        } catch (Exception e) {
            WiFireLogger.error("Failed to keep the connection event: " + e.getMessage());
        }
    }

    /**
     * Returns the kept events as maps of their properties and forgets them.
     */
    static synchronized List<Map<String, Object>> takeArchived(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<Map<String, Object>> events = new ArrayList<>();
        try {
            JSONArray archived = new JSONArray(preferences.getString(ARCHIVE_KEY, "[]"));
            for (int i = 0; i < archived.length(); i++) {
                JSONObject record = archived.getJSONObject(i);
                Map<String, Object> event = new HashMap<>();
                for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = record.get(key);
                    // Top-level arrays become Lists, so list properties such as regexesMatched
                    // come back as lists; values nested inside them keep their JSON types.
                    if (value instanceof JSONArray) {
                        List<Object> list = new ArrayList<>();
                        for (int j = 0; j < ((JSONArray) value).length(); j++) {
                            list.add(((JSONArray) value).get(j));
                        }
                        value = list;
                    }
                    event.put(key, value);
                }
                events.add(event);
            }
        } catch (JSONException e) {
            // On a parse error, the records read before it are still returned.
            WiFireLogger.error("Failed to read the kept connection events");
        }
        // The key is removed after the read in every case, so a second call returns an empty list
        // until archive keeps more.
        preferences.edit().remove(ARCHIVE_KEY).apply();
        return events;
    }
}
