/*
 * Callback that receives a password string once it has been fetched.
 */
package com.zensadex.wifire.interfaces;

public interface RadiusPasswordListener {
    void onPasswordFetched(String password);
}
