/*
 * Callback that receives a single WiFiState value describing the current connectivity result.
 */
package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.enums.WiFiState;

public interface NetworkStateListener {
    void onResult(WiFiState wiFiState);
}
