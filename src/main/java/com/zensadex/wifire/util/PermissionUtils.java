/*
 * Checks runtime permission groups by numeric code: 32 for location, 33 for SMS, 34 for accounts.
 */
package com.zensadex.wifire.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {
    public static boolean isPermissionGranted(int permissionType, Context context) {
        // Before Android M, permissions are granted at install time, so every code reports true;
        // an unlisted code also reports true.
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (permissionType) {
                case 32:
                    // Both coarse and fine location must be granted; either one alone gives false.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        permissionGranted = false;
                    break;
                case 33:
                    // Needs both READ_SMS and RECEIVE_SMS.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
                        permissionGranted = false;
                    break;
                case 34:
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                        permissionGranted = false;
                    break;
            }
        }
        return permissionGranted;
    }
}
