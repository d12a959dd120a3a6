/*
 * Lists the connectivity states reported through NetworkStateListener, including a transient
 * checking state.
 */
package com.zensadex.wifire.enums;

public enum WiFiState {
    WIFI_INTERNET, WIFI_LOCAL, WIFI_CAPTIVE_PORTAL, NO_WIFI, CHECKING_CONNECTIVITY


}
