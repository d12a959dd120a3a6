/*
 * Callback that receives errors as a WiFireException, whose getErrorCode gives an ErrorCodes
 * value.
 */
package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

public interface WiFireErrorListener {
    void onError(WiFireException e);
}
