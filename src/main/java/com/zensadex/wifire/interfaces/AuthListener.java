/*
 * Callback for an authentication attempt: success with no data, or failure carrying a
 * WiFireException.
 */
package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

public interface AuthListener {
    void onSuccess();

    void onFailure(WiFireException e);
}
