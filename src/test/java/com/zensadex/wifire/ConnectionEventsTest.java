/*
 * Checks connection-failure events. When the device is online, a failed connect is written to the
 * database under events/in:jio:wifi and an analytics hit is logged under the "Tracker" tag. When
 * offline, only the hit is logged and the event is kept locally until CaptiveUtils.uploadArchives
 * runs online. Uploading a second time must not add the event again.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectionEventsTest {
    Context context;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eventsAreSentAndRecordedOrKeptOfflineAndUploadedLater() {
        // The tracker id is stored before initialisation so the logged hit carries "UA-TEST".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ga_tracker_id", "UA-TEST").commit();
        SdkTestSupport.initialiseSignedIn(context);
        // A null network fails as "Signal too weak", and is recorded with internetAccess true
        // because Wi-Fi is connected.
        WifiConnector.connectToNetwork(context, null);
        List<Map<?, ?>> events = events();
        assertEquals(1, events.size());
        assertEquals("connectionFail", events.get(0).get("event"));
        assertEquals("Signal too weak", events.get(0).get("log"));
        assertEquals(true, events.get(0).get("internetAccess"));
        String hit = ShadowLog.getLogsForTag("Tracker").get(0).msg;
        assertTrue(hit, hit.contains("UA-TEST") && hit.contains("ENG: WiFire connection failure"));

        SdkTestSupport.disconnect(context);
        WifiConnector.connectToNetwork(context, null);
        // Offline, the database still holds one event while the tracker log grows to two.
        assertEquals(1, events().size());
        assertEquals(2, ShadowLog.getLogsForTag("Tracker").size());

        SdkTestSupport.connectWifi(context, "CafeNet");
        CaptiveUtils.uploadArchives(context);
        events = events();
        assertEquals(2, events.size());
        // The order of the values read back is not fixed, so the offline event is picked out by
        // its internetAccess of false.
        Map<?, ?> kept = events.get(0).get("internetAccess").equals(false) ? events.get(0) : events.get(1);
        assertEquals("connectionFail", kept.get("event"));
        assertEquals("Signal too weak", kept.get("log"));
        CaptiveUtils.uploadArchives(context);
        // A second upload leaves the count at 2, so archived events are not sent twice.
        assertEquals(2, events().size());
    }

    static List<Map<?, ?>> events() {
        List<Map<?, ?>> events = new ArrayList<>();
        // Returns an empty list when nothing has been stored under the events path.
        Map<?, ?> all = (Map<?, ?>) SdkInitialiseTest.read("events/in:jio:wifi");
        if (all != null) {
            for (Object event : all.values()) events.add((Map<?, ?>) event);
        }
        return events;
    }
}
