package com.zensadex.wifire.util;

/**
 * The SDK's Firebase options, kept as encoded payloads in the order the options builder takes them.
 */
public class FirebaseConfig {
    /**
     * Each getter returns its payload as stored. Nothing here decodes it, so callers receive the
     * encoded form.
     */
    public static String getApiKey() {
        return WifiErrorMessages.getEncodedPayload1();
    }

    public static String getApplicationId() {
        return WifiErrorMessages.getEncodedPayload2();
    }

    public static String getDatabaseUrl() {
        return WifiErrorMessages.getEncodedPayload3();
    }

    public static String getStorageBucket() {
        return WifiErrorMessages.getEncodedPayload4();
    }

    public static String getGcmSenderId() {
        return WifiErrorMessages.getEncodedPayload5();
    }
}
