/*
 * Tests Wi-Fi session records. A check that finds internet opens a session in the database and
 * saves its id in default preferences. Losing Wi-Fi closes that session with the data used and the
 * last known location. Traffic counters, location permission and the last location are set by hand
 * before each step so the recorded numbers can be checked exactly. The test reuses
 * NetworkStateTest's probe server and runCheck, and SdkInitialiseTest's read.
 */
package com.zensadex.wifire;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    Application context;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void internetOpensASessionAndWifiLossClosesItWithDataUsed() throws Exception {
        // The probe server answers 204, so the first check finds internet on CafeNet.
        server = NetworkStateTest.startProbeServer(context, new AtomicInteger(204), new AtomicInteger());
        // Only total received bytes change in this test and the other counters stay 0, so the data
        // used is the rise in received bytes since the session opened.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        NetworkStateTest.runCheck(new Intent(context, WiFiStateService.class));
        String id = PreferenceManager.getDefaultSharedPreferences(context).getString("current_session_id", null);
        Map<?, ?> sessions = (Map<?, ?>) SdkInitialiseTest.read("sessions/in:jio:wifi");
        assertEquals(1, sessions.size());
        Map<?, ?> session = (Map<?, ?>) sessions.get(id);
        assertEquals("CafeNet", session.get("ssid"));
        assertNotNull(session.get("connected"));
        assertNull(session.get("disconnected"));

        // A second check while still online adds no session.
        NetworkStateTest.runCheck(new Intent(context, WiFiStateService.class));
        assertEquals(1, ((Map<?, ?>) SdkInitialiseTest.read("sessions/in:jio:wifi")).size());

        // 5096 − 1000 = 4096 bytes are expected when the session closes.
        ShadowTrafficStats.setTotalRxBytes(5096);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location("gps");
        here.setLatitude(19.076);
        here.setLongitude(72.8777);
        // Set as the last known location, which the closed session stores as l in latitude,
        // longitude order, along with a g value.
        com.zensadex.wifire.services.LocationProvider.lastLocation = here;
        SdkTestSupport.disconnect(context);
        // Losing Wi-Fi and signalling it closes the session and clears the saved session id.
        new WiFiChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkTestSupport.idle();
        session = (Map<?, ?>) SdkInitialiseTest.read("sessions/in:jio:wifi/" + id);
        assertNotNull(session.get("disconnected"));
        assertEquals(4096L, session.get("dataConsumed"));
        assertEquals(Arrays.asList(19.076, 72.8777), session.get("l"));
        assertNotNull(session.get("g"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("current_session_id", null));

        SdkTestSupport.connectWifi(context, "CafeNet");
        NetworkStateTest.runCheck(new Intent(context, WiFiStateService.class));
        id = PreferenceManager.getDefaultSharedPreferences(context).getString("current_session_id", null);
        // A session opened while a location is already known has g from the start.
        assertNotNull(((Map<?, ?>) SdkInitialiseTest.read("sessions/in:jio:wifi/" + id)).get("g"));
        // The baseline is taken again for each session: 7096 − 5096 = 2000.
        ShadowTrafficStats.setTotalRxBytes(7096);
        SdkTestSupport.disconnect(context);
        new WiFiChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkTestSupport.idle();
        assertEquals(2000L, ((Map<?, ?>) SdkInitialiseTest.read("sessions/in:jio:wifi/" + id)).get("dataConsumed"));
    }
}
