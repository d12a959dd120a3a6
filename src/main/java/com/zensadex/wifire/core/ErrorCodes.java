/*
 * Collects the integer codes carried by WiFireException: -1 for unknown, codes from 11 to 53
 * grouped by area (settings and authentication, captive login, WISPR), and a separate range from 0
 * to 9 for the reasons Wi-Fi was disabled.
 */
package com.zensadex.wifire.core;

public class ErrorCodes {

    /**
     * Same value as WiFireException's default errorCode, so an exception built without a code
     * reports UNKNOWN_ERROR.
     */
    public static final int UNKNOWN_ERROR = -1;

    public static final int WIFI_DISABLED = 33;

    //Global Settings Error Code
    public static final int USER_NOT_SET = 41;
    public static final int LOCATION_PERMISSION_DENIED = 35;
    public static final int LOCATION_DISABLED = 34;
    public static final int INVALID_SYNC_RADIUS = 36;
    public static final int APP_UNAUTHENTICATED = 22;
    public static final int INVALID_API_KEY = 11;
    public static final int SMS_PERMISSION_DENIED = 45;

    //Captive Login
    //    General Error code
    public static final int CAPTIVE_LOGIN_ERROR_NO_WIFI = 42;
    public static final int CAPTIVE_LOGIN_ERROR_NO_RESPONSE = 43;
    public static final int CAPTIVE_LOGIN_ERROR_UNKNOWN = 44;
    public static final int CAPTIVE_LOGIN_ERROR_HAS_INTERNET_ACCESS = 46;

    public static final int INTERNET_NOT_AVAILABLE = 47;

    //WISPR
    public static final int WISPR_SERVER_ERROR = 51;
    public static final int WISPR_INVALID_NETWORK = 52;
    public static final int WISPR_NOT_LOGGED_IN = 53;

    //WiFi Codes Definition
    public static final int WIFI_DISABLED_UNKNOWN_REASON = 0;
    public static final int WIFI_DISABLED_DNS_FAILURE = 1;
    public static final int WIFI_DISABLED_DHCP_FAILURE = 2;
    public static final int WIFI_DISABLED_AUTH_FAILURE = 3;
    public static final int WIFI_DISABLED_ASSOCIATION_REJECT = 4;
    public static final int WIFI_DISABLED_BY_WIFI_MANAGER = 5;
    public static final int WIFI_DISABLED_LOW_SIGNAL = 6;
    public static final int WIFI_COULD_NOT_FETCH_EAP_PASSWORD = 7;
    public static final int WIFI_DISABLED_BY_USER = 8;
    public static final int WIFI_ANOTHER_CONNECTION_IN_PROGRESS = 9;
}
