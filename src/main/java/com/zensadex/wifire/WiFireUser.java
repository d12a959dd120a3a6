package com.zensadex.wifire;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.RadiusPasswordListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class encapsulates functions for managing the current user.
 */
public class WiFireUser {

    /**
     * Cached password. Null means it was not fetched, is missing on the server, or was cleared
     * when the user details changed.
     */
    private static String radiusPassword = null;
    /**
     * -1 means unknown. getRadiusUserId reloads the id from preferences while the value is below
     * 1.
     */
    private static long radiusUserId = -1;
    /**
     * Only the most recently registered listener is notified. Each fetch or reset replaces it.
     */
    private static RadiusPasswordListener passwordListener = null;
    private static ValueEventListener passwordFetchCallback;
    private static DatabaseReference radiusPasswordRef;

    static {
        // A single shared callback, so listenForRadiusPassword can detach it from the previous
        // reference by identity.
        passwordFetchCallback  = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String password = null;

                if (dataSnapshot != null) {
                    try {
                        // A value that is not a String throws here and is stored as null.
                        password = (String) dataSnapshot.getValue();
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }

                // Runs on every change, including deletion, so the cache and the listener see the
                // latest value or null.
                storeRadiusPassword(password);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                storeRadiusPassword(null);
            }
        };
    }

    /**
     * Gets the cached password that the user will use to authenticate against the RADIUS server.
     *
     * @return The radius password.
     */
    static String getRadiusPassword(Context context) {
        // Throws when no phone number or country code is stored. May return null before a fetch
        // completes.
        if (hasUserDetails(context)) {
            return radiusPassword;
        } else {
            throw new WiFireException("User details not provided", ErrorCodes.USER_NOT_SET);
        }
    }

    /**
     * Fetches the user's current enterprise credentials from the server and applies it to the given configuration.
     *
     * @param context       The App context.
     * @param pendingConfig The config to apply the password to. Can be null.
     */
    static void fetchEnterprisePassword(final Context context, final WifiNetwork pendingConfig) {
        // getUsername throws when user details are missing, before any listener is added.
        DatabaseReference passwordRef = WiFireStore.databaseRoot.child("radiusUsers").child(getUsername(context));

        passwordRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    String password = null;

                    try {
                        password = (String) dataSnapshot.getValue();
                    } catch (Exception e) {
                        if (pendingConfig != null) {
                            WifiConnector.reportFailure(
                                    "Unable to fetch enterprise password",
                                    ErrorCodes.WIFI_COULD_NOT_FETCH_EAP_PASSWORD);
                        }
                    }

                    // Caches the result, which may be null, and notifies the listener before
                    // deciding whether to connect.
                    storeRadiusPassword(password);

                    // A connection is started only when a password is present. Without a pending
                    // config this call only refreshes the cache.
                    if (pendingConfig != null && password != null) {
                        WifiConnector.startConnection(pendingConfig, WiFire.getContext());
                    } else if (pendingConfig != null && dataSnapshot.getValue() == null) {
                        // No password is stored for the user; one that is not text was reported above.
                        WifiConnector.reportFailure(
                                "Unable to fetch enterprise password",
                                ErrorCodes.WIFI_COULD_NOT_FETCH_EAP_PASSWORD);
                    }
                } else {
                    if (pendingConfig != null) {
                        storeRadiusPassword(null);
                        WifiConnector.reportFailure(
                                "Unable to fetch enterprise password",
                                ErrorCodes.WIFI_COULD_NOT_FETCH_EAP_PASSWORD);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                storeRadiusPassword(null);

                if (pendingConfig != null) {
                    WifiConnector.reportFailure(
                            "Unable to fetch enterprise password",
                            ErrorCodes.WIFI_COULD_NOT_FETCH_EAP_PASSWORD);
                }
            }
        });
    }

    /**
     * Requests a reset of the user's radius password on the server and watches the status of the request.
     *
     * @param context         The App context.
     * @param passwordListener A method to call back to when the new enterprise password is fetched from the server.
     */
    static void resetRadiusPassword(Context context, RadiusPasswordListener passwordListener) {
        WiFireUser.passwordListener = passwordListener;
        DatabaseReference requestTree = WiFireStore.databaseRoot.child("requests");
        // Each reset is a new request node holding the username and the request time.
        final DatabaseReference resetRef = requestTree.child("radiusPasswordResets").push();

        Map<String, Object> resetData = new HashMap<>();
        resetData.put("username", getUsername(context));
        resetData.put("timestamp", System.currentTimeMillis());

        resetRef.setValue(resetData);

        resetRef.child("status").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    String status = (String) dataSnapshot.getValue();

                    // Any status other than "done" is reported to the listener as a null password.
                    // In both cases the request node is deleted once a status appears.
                    if (status != null) {
                        if (status.equals("done")) {
                            resetRef.removeEventListener(this);
                        } else {
                            notifyPasswordFetched(null);
                        }

                        resetRef.removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                notifyPasswordFetched(null);
            }
        });
    }

    /**
     * Saves the user details to a local Android shared preferences file for later retrieval. A '+' is prepended to the
     * country code if it has none.
     *
     * @param context          The Application context.
     * @param displayName      Display name
     * @param countryCodeInput Country code
     * @param phoneNumber      Phone number
     * @param email            Email ID
     */
    protected static void saveUserDetails(final Context context, final String displayName,
                                          String countryCodeInput, final String phoneNumber, final String email) {
        final SharedPreferences userPrefs = context.getSharedPreferences("user_details", Context.MODE_PRIVATE);
        final String finalCountryCode;

        // A '+' anywhere in the input counts as present. Example: "1" becomes "+1", and "+1" is
        // kept. countryCodeInput must not be null.
        if (!countryCodeInput.contains("+")) {
            finalCountryCode = "+" + countryCodeInput;
        } else {
            finalCountryCode = countryCodeInput;
        }

        userPrefs.edit()
            .putString("displayName", displayName)
            .putString("countryCode", finalCountryCode)
            .putString("phoneNumber", phoneNumber)
            .putString("email", email)
            .apply();

        // Clears the previous user's password, so getRadiusPassword returns null until the new one
        // arrives.
        radiusPassword = null;

        // run() executes the body on the calling thread, so the uid is stored before
        // saveUserDetails returns. The advertising id and the password listener follow later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    // The hash input includes the '+'. Example: "+1" and "5550100" hash the string
                    // "+15550100".
                    messageDigest.update((finalCountryCode + phoneNumber).getBytes());
                    byte[] byteData = messageDigest.digest();
                    StringBuilder sb = new StringBuilder();

                    for (byte aByteData : byteData) {
                        // Adding 0x100 forces three hex digits, and substring(1) keeps the last
                        // two, giving a zero-padded pair per byte. Example: 0x0a gives "10a", then
                        // "0a"; -1 gives "1ff", then "ff". The 16 digest bytes give 32 characters.
                        sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
                    }

                    final String uid = "phone:" + sb.toString();

                    Map<String, Object> additionalData = new HashMap<>();
                    additionalData.put("email", email);
                    additionalData.put("countryCode", finalCountryCode);
                    additionalData.put("phoneNumber", phoneNumber);
                    additionalData.put("displayName", displayName);
                    additionalData.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

                    writeUserData(uid, additionalData);

                    // The uid must be stored before uploadDeviceInfo runs, because that method
                    // reads it from preferences and does nothing without it.
                    userPrefs.edit().putString("uid", uid).apply();

                    uploadDeviceInfo(context);

                    WiFireStore.userRef.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // createdAt is written only once, so a repeated login keeps the first
                            // time.
                            if (dataSnapshot != null && !dataSnapshot.hasChild("createdAt")) {
                                Map<String, Object> createData = new HashMap<>();
                                createData.put("createdAt", System.currentTimeMillis());
                                writeUserData(uid, createData);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            databaseError.getMessage();
                        }
                    });

                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String googleAdId = null;

                            AdvertisingIdClient.Info adInfo = null;

                            try {
                                adInfo = AdvertisingIdClient
                                        .getAdvertisingIdInfo(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // If the lookup failed, adInfo is null and this call throws. The
                            // exception is caught and the id stays null.
                            try {
                                googleAdId = adInfo.getId();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return googleAdId;
                        }

                        @Override
                        protected void onPostExecute(String googleAdId) {
                            if (uid != null) {
                                Map<String, Object> updateData = new HashMap<>();
                                // A null id removes the googleAdvertisementId child, since
                                // updateChildren deletes keys set to null.
                                updateData.put("googleAdvertisementId", googleAdId);
                                writeUserData(uid, updateData);
                            }

                            // Starts watching the new username's password only after the user data
                            // has been written.
                            listenForRadiusPassword(context);
                        }

                    }.execute();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        }).run();
    }

    /**
     * Fetches the user's radius password from the server.
     *
     * @param context         The App context.
     * @param passwordListener A method to call back to when the new enterprise password is fetched from the server.
     */
    protected static void fetchRadiusPassword(final Context context, RadiusPasswordListener passwordListener) {
        // Replaces any listener set by an earlier fetch or reset.
        WiFireUser.passwordListener = passwordListener;

        try {
            String username = getUsername(context);

            DatabaseReference passwordRef = WiFireStore.databaseRoot.child("radiusUsers").child(username);
            passwordRef.addListenerForSingleValueEvent(passwordFetchCallback);
        } catch (IllegalArgumentException e) {
            e.getMessage();
        }
    }

    private static void writeUserData(String uid, Map<String,Object> data) {
        DatabaseReference usersRef = WiFireStore.userRef;

        // updateChildren changes only the given keys and keeps the other user fields. A null uid
        // writes nothing.
        if (uid != null) {
            usersRef.child(uid).updateChildren(data);
        }
    }

    /**
     * Returns the stored username for the user. The username is the concatenation of the country code without '+', the
     * phone number and the '@wifire' suffix, much like an email address.
     *
     * @param context The App context.
     * @return The stored username
     */
    static String getUsername(Context context) {
        if (hasUserDetails(context)) {
            SharedPreferences preferences = getPreferences(context);
            String phoneNumber = preferences.getString("phoneNumber", null);
            String countryCode = preferences.getString("countryCode", null);

            // Every '+' is removed. Example: "+1" and "5550100" give "15550100@wifire".
            return String.format(
                    "%1$s%2$s@wifire",
                    (countryCode != null && countryCode.contains("+")) ? countryCode.replace("+", "") : countryCode,
                    phoneNumber);
        } else {
            throw new WiFireException("User details not provided", ErrorCodes.USER_NOT_SET);
        }
    }

    private static void storeRadiusPassword(String password) {
        radiusPassword = password;
        notifyPasswordFetched(password);
    }

    static boolean hasUserDetails(Context context) {
        SharedPreferences preferences = getPreferences(context);

        String phoneNumber = preferences.getString("phoneNumber", null);
        String countryCode = preferences.getString("countryCode", null);

        // Only the phone number and country code are required. Name and email are not checked.
        return phoneNumber != null && countryCode != null;
    }

    /**
     * Uploads the device information to the server: last opened time, SDK version, device type, locale, time zone and
     * advertising id.
     *
     * @param context The App context.
     */
    static void uploadDeviceInfo(Context context) {
        DatabaseReference databaseRoot = WiFireStore.databaseRoot;
        DatabaseReference usersRef = databaseRoot.child("users");

        final String uid = getStoredUid(context);

        // Nothing is uploaded until saveUserDetails has stored a uid.
        if (uid != null) {
            // Locale and time zone are read on the calling thread, before the background lookup
            // starts.
            final String locale = context.getResources().getConfiguration().locale.toString();
            final String timeZone = TimeZone.getDefault().getID();

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String googleAdId = null;

                    AdvertisingIdClient.Info adInfo = null;

                    try {
                        adInfo = AdvertisingIdClient
                                .getAdvertisingIdInfo(WiFire.getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        googleAdId = adInfo.getId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return googleAdId;
                }

                @Override
                protected void onPostExecute(String googleAdId) {
                    Map<String, Object> updateMap = new HashMap<>();
                    updateMap.put("lastOpened", System.currentTimeMillis());
                    updateMap.put("sdkVersion", "0.9.9.8-SNAPSHOT");
                    updateMap.put("deviceType", "android");
                    updateMap.put("locale", locale);
                    updateMap.put("timeZone", timeZone);
                    updateMap.put("googleAdvertisementId",googleAdId);
                    writeUserData(uid, updateMap);
                }
            }.execute();

        }
    }

    private static void notifyPasswordFetched(String password) {
        if (passwordListener != null) {
            passwordListener.onPasswordFetched(password);
        }
    }

    /**
     * Returns the unique identifier of the logged in user. The identifier is the MD5 hash of the country code and phone
     * number with a 'phone:' prefix.
     *
     * @param context The App context.
     * @return The User's unique identifier.
     */
    protected static String getUid(Context context) {
        // Reads the same stored value as getStoredUid. Null until saveUserDetails has stored it.
        return getPreferences(context).getString("uid", null);
    }

    /**
     * Listens for a change in the radius password for the current username. This is invoked from {@code saveUserDetails}
     * to update credentials when the user logs in afresh.
     *
     * @param context The App context.
     */
    static void listenForRadiusPassword(Context context) {
        // Only the current username's password is listened for.
        if (radiusPasswordRef != null) {
            radiusPasswordRef.removeEventListener(passwordFetchCallback);
        }
        // The reference is kept so the next call can detach the callback from it.
        DatabaseReference radiusUsersRef = radiusPasswordRef = WiFireStore.databaseRoot.child("radiusUsers").child(getUsername(context));
        // Keeps this node cached and updated locally even when no read is active.
        radiusUsersRef.keepSynced(true);

        try {
            radiusUsersRef.addValueEventListener(passwordFetchCallback);
        } catch (IllegalArgumentException e){
            e.getMessage();
        }
    }

    /**
     * Fetches the user's radius user ID from the server.
     *
     * @param context The App context.
     */
    protected static void fetchRadiusUserId(final Context context) {
        DatabaseReference userRef = WiFireStore.userRef;

        final String uid = getStoredUid(context);

        if (uid != null) {
            DatabaseReference radiusUserIdRef = userRef.child(uid).child("radiusUserId");
            radiusUserIdRef.keepSynced(true);

            try {
                radiusUserIdRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            try {
                                // A missing value fails when null is unboxed, and a value that is
                                // not a Long throws. Both are caught, leaving the cached id and
                                // the stored preference unchanged.
                                radiusUserId = (Long) dataSnapshot.getValue();
                                getPreferences(context).edit().putLong("radius_user_id", radiusUserId).apply();
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        databaseError.getMessage();
                    }
                });
            } catch (IllegalArgumentException e) {
                e.getMessage();
            }
        }
    }

    /**
     * Builds the WISPr login name for the user and increments the stored login try count.
     *
     * @param context The App context.
     * @return The built login name.
     */
    static String buildWisprLoginName(Context context) {
        // -1 when no radius user id has been fetched or stored.
        String userId = String.valueOf(getRadiusUserId(context));
        SharedPreferences preferences = getPreferences(context);

        String phoneNumber = preferences.getString("phoneNumber", "");
        String countryCode = preferences.getString("countryCode", "");

        String username = countryCode + phoneNumber;
        username = username.contains("+") ? username.replace("+", "") : username;

        // The try count is read before it is incremented. Example: id 42, count 0, "+1" and "555"
        // give a name starting "wifire/42-0!!wifireapp!1555", and the stored count becomes 1.
        String loginName = String.format("wifire/%1$s-%2$s!!wifireapp!%3$s@hotspot-login.example",
                userId,
                preferences.getInt("wispr_login_try_count", 0),
                username);

        // The count increases on every call and is never reset here.
        preferences.edit().putInt("wispr_login_try_count", preferences.getInt("wispr_login_try_count", 0) + 1).apply();

        return loginName;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("user_details", Context.MODE_PRIVATE);
    }

    private static String getStoredUid(Context context) {
        return getPreferences(context).getString("uid", null);
    }

    private static long getRadiusUserId(Context context) {
        // Values below 1 count as unset. The preference default of -1 keeps the id unset.
        if (radiusUserId < 1) {
            radiusUserId = getPreferences(context).getLong("radius_user_id", -1);
        }

        return radiusUserId;
    }
}
