/*
 * Maps three app-defined permission IDs to Android runtime permission groups, either to request
 * them or to check them. The same ID is passed as the request code, so the activity's permission
 * result callback receives 32, 33 or 34. Below API 23 nothing is requested and every check returns
 * true, since those platforms grant permissions at install time.
 */
package in.jio.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    public static final int PERMISSION_LOCATION = 32;
    public static final int PERMISSION_SMS = 33;
    public static final int PERMISSION_ACCOUNTS = 34;


    /**
     * An ID outside the three constants requests nothing.
     */
    public static void requestPermissions(int permissionID, Activity context) {
        if (Build.VERSION.SDK_INT >= 23) {
            switch (permissionID) {
                case PERMISSION_LOCATION:
                    context.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                            permissionID);
                    break;
                case PERMISSION_SMS:
                    context.requestPermissions(new String[]{
                            Manifest.permission.READ_SMS,
                            Manifest.permission.RECEIVE_SMS},
                            permissionID);
                    break;
                case PERMISSION_ACCOUNTS:
                    context.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},
                            permissionID);
                    break;
            }
        }
    }

    /**
     * A group counts as granted only when each permission in it is granted. An unknown ID falls
     * out of the switch and returns true, the same as on older platforms.
     */
    public static boolean hasPermission(int permissionID) {
        if (Build.VERSION.SDK_INT >= 23) {
            switch (permissionID) {
                case PERMISSION_LOCATION:
                    // Both coarse and fine location are required, so coarse alone returns false.
                    return (ContextCompat.checkSelfPermission(App.appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(App.appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED);
                case PERMISSION_SMS:
                    return (ContextCompat.checkSelfPermission(App.appContext, Manifest.permission.READ_SMS)
                            == PackageManager.PERMISSION_GRANTED) &&
                            (ContextCompat.checkSelfPermission(App.appContext, Manifest.permission.RECEIVE_SMS)
                                    == PackageManager.PERMISSION_GRANTED);
                case PERMISSION_ACCOUNTS:
                    return ContextCompat.checkSelfPermission(App.appContext, Manifest.permission.GET_ACCOUNTS)
                            == PackageManager.PERMISSION_GRANTED;
            }
        }
        return true;
    }

    /**
     * Returns false at the first denied permission. A null context, a null array or an empty array
     * all return true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
