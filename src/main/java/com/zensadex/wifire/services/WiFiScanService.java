/*
 * Runs a scan loop that reschedules itself on a static Handler: onCreate posts scanTask after 100
 * ms, each run requests a Wi-Fi scan and reposts itself, and onDestroy cancels it. The interval is
 * 60 s normally and 10 s while fastScan is set. Before each scan, stored access points are cleared
 * when Wi-Fi and always-available scanning are both off, or, on API 23 and above, when location is
 * off or the permission check fails. State lives in static fields so that setFastScan can reach
 * the running loop.
 */
package com.zensadex.wifire.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zensadex.wifire.WiFireStore;
import com.zensadex.wifire.WifiConnector;
import com.zensadex.wifire.util.GeoUtils;
import com.zensadex.wifire.util.PermissionUtils;

import java.util.ArrayList;

public class WiFiScanService extends Service {

    static WifiManager wifiManager;
    static Context context;
    /**
     * Created at class load, so it posts to the looper of the thread that first loads this class.
     */
    private static Handler handler = new Handler();

    public static boolean fastScan = true;

    public static void setFastScan(boolean toggle) {
        fastScan = toggle;
        // Null until onCreate runs and again after onDestroy. Then only the flag changes.
        if (wifiManager != null) {
            // Turning fast scan on moves the next run to 100 ms from now so the shorter interval
            // applies right away; turning it off lets the pending run keep its current delay.
            if (toggle) {
                handler.removeCallbacks(scanTask);
                handler.postDelayed(scanTask,100);
            }
        }
    }

    public static boolean paused = false;
    private static Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            // 60000 ms normally, or 10000 ms with fastScan.
            int interval = 60 * 1000;
            if (fastScan) {
                interval = interval / 6;
            }
            // Clear stored access points when scan results can't be used
            if (WifiConnector.isWifiEnabled(context)
                    || WifiConnector.isScanAlwaysAvailable(context)) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!GeoUtils.isLocationEnabled(context) || !PermissionUtils.isPermissionGranted(32, context)) {
                        WiFireStore.setAccessPoints(new ArrayList<>(), context);
                    }
                }
            } else {
                WiFireStore.setAccessPoints(new ArrayList<>(), context);
            }
            wifiManager.startScan();
            // Removing before reposting keeps at most one pending run, even if setFastScan or
            // onCreate also posted the task.
            handler.removeCallbacks(this);
            handler.postDelayed(this, interval);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        paused = false;
        context = this;
        handler.postDelayed(scanTask,100);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        wifiManager = null;
        if (handler != null) {
            handler.removeCallbacks(scanTask);
        }
    }

    static WiFiScanService instance;
}
