// Stand-in for Firebase's FirebaseApp: named apps; each app's database and auth state hang off its instance.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> INSTANCES = new LinkedHashMap<>();

    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(String name, FirebaseOptions options) {
        this.name = name;
        this.options = options;
    }

    /** The default app; an app already made under that name is returned as it is. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (INSTANCES) {
            FirebaseApp app = INSTANCES.get(DEFAULT_APP_NAME);
            // Empty options here; the real one reads them from resources and returns null without
            // them.
            return app != null ? app : initializeApp(context, new FirebaseOptions.Builder().build(), DEFAULT_APP_NAME);
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(name, options);
            INSTANCES.put(name, app);
            return app;
        }
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (INSTANCES) {
            return new ArrayList<>(INSTANCES.values());
        }
    }

    public String getName() {
        return name;
    }

    /** Test-only: drops every app, and with them their database trees and signed-in users. */
    public static void clearInstancesForTest() {
        synchronized (INSTANCES) {
            INSTANCES.clear();
        }
    }
}
