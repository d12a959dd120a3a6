/*
 * Callback for a connection attempt, reporting success or a WiFireException with its error code.
 */
package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

public interface ConnectionListener {
    void onSuccess();

    void onFailure(WiFireException e);
}
