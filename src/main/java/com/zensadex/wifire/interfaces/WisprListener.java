/*
 * Callback for WISPR login and logout; both success and failure report which WisprAction they
 * concern.
 */
package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

public interface WisprListener {
    void onSuccess(WisprAction action);

    void onFailure(WiFireException e, WisprAction action);

    enum WisprAction {
        LOGIN,
        LOGOUT
    }
}
