package com.zensadex.wifire;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Patterns;

import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.AuthListener;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.interfaces.HotSpotListener;
import com.zensadex.wifire.interfaces.NetworkStateListener;
import com.zensadex.wifire.interfaces.WiFireErrorListener;
import com.zensadex.wifire.services.LocationProvider;
import com.zensadex.wifire.services.WiFiScanService;
import com.zensadex.wifire.util.GeoUtils;
import com.zensadex.wifire.util.PermissionUtils;

import java.util.regex.Pattern;

public class WiFire {

    protected static WiFire instance;
    public static final int CAPTIVE_LOGIN_REQUEST = 2001; //REQUEST
    public static final int CAPTIVE_LOGIN_SUCCESS = 2002; //RESULT SUCCESS
    public static final int CAPTIVE_LOGIN_FAILED = 2003; //RESULT FAILED
    public static final int CAPTIVE_LOGIN_CANCELLED = 2004; //RESULT CANCELLED
    private static Context context;
    static HotSpotListener hotSpotListener;
    static ConnectionListener connectionListener;
    static NetworkStateListener networkStateListener;
    private static WiFireStore store;
    /**
     * syncEnabled is reset whenever a new store is created, so sync must be enabled again after
     * the first initialise.
     */
    static boolean syncEnabled = false, locationServiceRunning = false;

    protected WiFire(Context context) {
        WiFire.context = context;
    }

    public static Context getContext() {
        if (instance == null)
            throw new WiFireException("WiFire has not been initialised", ErrorCodes.APP_UNAUTHENTICATED);
        return context;
    }

    public static WiFire getInstance() {
        if (instance == null)
            throw new WiFireException("Please initialise WiFire before calling getInstance", ErrorCodes.APP_UNAUTHENTICATED);
        return instance;
    }

    /**
     * Initialize WiFire with the specified API kEy
     *
     * @param context Context of the instance calling this method
     * @param apiKey  The API key
     */
    public static void initialise(Context context, String apiKey) {
        initialise(context, apiKey, null);
    }

    /**
     * Initialize WiFire with the specified API kEy
     *
     * @param context         Context of the instance calling this method
     * @param apiKey          The API key
     * @param authEventsClass User implemented class that extends {@link AuthListener}
     */
    public static void initialise(Context context, String apiKey, AuthListener authEventsClass) {
        // Repeated calls keep the first instance and context, but they authenticate again with the
        // given key each time.
        if (instance == null)
            instance = new WiFire(context);
        if (store == null) {
            store = new WiFireStore(context);
            syncEnabled = false;
        }
        WiFireStore.authenticate(apiKey, authEventsClass);
    }

    /**
     * Call this method to connect to the specified network
     *
     * @param hotspot The network to connect to
     */
    public void connectToNetwork(WiFireHotspot hotspot) {
        connectToNetwork(hotspot, null);
    }

    /**
     * Call this method to connect to the specified network
     *
     * @param hotspot  The network to connect to
     * @param listener User implemented class that extends {@link ConnectionListener} interface
     */
    public void connectToNetwork(WiFireHotspot hotspot, ConnectionListener listener) {
        if (!WiFireUser.hasUserDetails(context)) {
            if (listener != null)
                listener.onFailure(new WiFireException("User details not provided", ErrorCodes.USER_NOT_SET));
        } else if (connectionListener != null) {
            if (listener != null)
                listener.onFailure(new WiFireException("Another connection attempt in progress", ErrorCodes.WIFI_ANOTHER_CONNECTION_IN_PROGRESS));
        } else {
            connectionListener = listener;
            WifiConnector.connectToHotspot(context, hotspot);
        }
    }

    /**
     * Call this method to enable syncing
     */
    public void enableSync(WiFireErrorListener listener) {
        enableSync(HotSpotService.SYNC_RADIUS_DEFAULT, listener);
    }

    /**
     * Use this method to enable syncing with a specific radius
     *
     * @param radius   Radius in metres from within which search will be performed. Must be between 100 and 3000
     * @param listener A class that implements {@link WiFireErrorListener}
     */
    public void enableSync(int radius, WiFireErrorListener listener) {
        if (!WiFireStore.isAuthenticated())
            GeoUtils.reportError(new WiFireException("WiFire is unauthenticated", 22), listener);
        else if (!PermissionUtils.isPermissionGranted(32, context))
            GeoUtils.reportError(new WiFireException("Location permission denied", ErrorCodes.LOCATION_PERMISSION_DENIED), listener);
        else if (!GeoUtils.isLocationEnabled(context))
            GeoUtils.reportError(new WiFireException("Location disabled", ErrorCodes.LOCATION_DISABLED), listener);
        else if (!WifiConnector.isWifiEnabled(context) && !WifiConnector.isScanAlwaysAvailable(context))
            GeoUtils.reportError(new WiFireException("WiFi disabled", ErrorCodes.WIFI_DISABLED), listener);
        else if (radius > HotSpotService.SYNC_RADIUS_MAX || radius < HotSpotService.SYNC_RADIUS_MIN)
            GeoUtils.reportError(new WiFireException("Invalid sync radius. Make sure the radius is between " + (int) HotSpotService.SYNC_RADIUS_MIN + " and " + (int) HotSpotService.SYNC_RADIUS_MAX + " metres", ErrorCodes.INVALID_SYNC_RADIUS), listener);
        else {
            GeoUtils.requestLocationUpdate(context);
            context.startService(new Intent(context.getApplicationContext(), WiFiScanService.class));
            // The location and hotspot services are started only when locationServiceRunning is
            // false. The scan service is started every time.
            if (!locationServiceRunning) {
                context.startService(new Intent(context.getApplicationContext(), LocationProvider.class));
                Intent intent = new Intent(context.getApplicationContext(), HotSpotService.class);
                intent.putExtra(HotSpotService.EXTRA_SYNC_RADIUS, radius);
                context.startService(intent);
            }
            syncEnabled = true;
        }
    }

    /**
     * Use this method to disable syncing if enabled previously
     */
    public void disableSync() {
        context.stopService(new Intent(context.getApplicationContext(), LocationProvider.class));
        context.stopService(new Intent(context.getApplicationContext(), WiFiScanService.class));
        context.stopService(new Intent(context.getApplicationContext(), HotSpotService.class));
        HotSpotService.disableGeoQuery();
        syncEnabled = false;
    }

    /**
     * Call this method to get current network name on which the device is connected. May return null
     */
    public String getCurrentNetworkName() {
        return WifiConnector.getCurrentSsid(context);
    }

    /**
     * This method enables you to get the current state of the network
     *
     * @param listener User implemented class that extends {@link NetworkStateListener} interface
     */
    public void getCurrentState(NetworkStateListener listener) {
        networkStateListener = listener;
        WiFiStateService.startCheck(context);
    }

    /**
     * @return True if user details are set
     */
    public boolean isUserSet() {
        return WiFireUser.hasUserDetails(getContext());
    }

    /**
     * This method is to check if the currently connected network is a WiFire network or not
     *
     * @return True if current network is a WiFire network. False otherwise
     */
    public boolean isWiFireNetwork() {
        return WifiConnector.isConnectedToKnownNetwork(context);
    }

    /**
     * Call this method to enable/disable passive scanning
     *
     * @param isPassive True to enable passive scanning. False otherwise
     */
    public void setPassiveScanningMode(boolean isPassive) {
        WiFiScanService.setFastScan(!isPassive);
    }

    public void setHotSpotListener(HotSpotListener listener) {
        hotSpotListener = listener;
    }

    /**
     * Use this method to provide the user's details
     *
     * @param firstName    first name. Mandatory. For matching criteria
     * @param mobile       Mobile number. Mandatory. For verification
     * @param emailAddress Email address. Optional. Pass null or an empty string if email address is not available
     * @param lastName     Last name. Optional. Pass null or an empty string if last name is not available
     */
    public void setUserDetails(String firstName, String mobile, String emailAddress, String lastName) {

        // Define the constants to check proper pattern while setting user details
        Pattern p = Pattern.compile("^[0-9]{4,16}+$");

        if ((mobile == null) || (firstName == null) || (firstName.trim().length() < 1) || !p.matcher(mobile).matches()) {
            throw new WiFireException("Invalid phone number");
        } else if (emailAddress != null && emailAddress.trim().length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            throw new WiFireException("Invalid e-mail");
        } else {
            // Empty strings are kept as they are; only null stays null.
            lastName = lastName != null ? lastName.trim() : lastName;
            emailAddress = emailAddress != null ? emailAddress.trim() : emailAddress;
            WiFireUser.saveUserDetails(context, lastName, firstName.trim(), mobile.trim(), emailAddress);
        }
    }

    /**
     * This method is to start automatic captive portal login. Please make sure to call {@link WiFire#setUserDetails(String, String, String, String)}
     * before calling this method
     *
     * @param callingActivity Activity from which this method is called
     * @param listener        User implements WiFireErrorListener interface
     */
    public void startAutomaticLogin(Activity callingActivity, WiFireErrorListener listener) {
        if (!WiFireStore.isAuthenticated()) {
            GeoUtils.reportError(new WiFireException("WiFire is unauthenticated", 22), listener);
        } else {
            if (callingActivity == null)
                throw new IllegalArgumentException("Calling activity is null");
            if (!WiFireUser.hasUserDetails(callingActivity))
                GeoUtils.reportError(new WiFireException("User details not provided", ErrorCodes.USER_NOT_SET), listener);
            else if (!PermissionUtils.isPermissionGranted(33, context))
                GeoUtils.reportError(new WiFireException("SMS permission denied", ErrorCodes.SMS_PERMISSION_DENIED), listener);
            else callingActivity.startActivityForResult(new Intent(callingActivity, WiFireAutoLogin.class), CAPTIVE_LOGIN_REQUEST);
        }
    }
}
