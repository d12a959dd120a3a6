/*
 * Single completion callback whose WiFireException argument reports how the operation ended.
 */
package com.zensadex.wifire.interfaces;

import com.zensadex.wifire.core.WiFireException;

public interface OnCompletionListener {
    void onComplete(WiFireException exception);
}
