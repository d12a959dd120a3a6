/*
 * Tests MainActivity's hotspot list and HotspotAdapter. In-range operator hotspots from the nearby
 * scan are listed first, then hotspots from the geo database with their distance. The title,
 * explanation and map button follow the location and scan state. Scans are fed by calling the
 * activity's scan listeners directly with parcel-built hotspots, and rows are read back through
 * HotspotListSupport. The adapter test binds one view holder repeatedly to check connection states
 * at set signal levels, row colour, the private distance formatter and the operator name check.
 */
package in.jio.wifi;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;

import com.zensadex.wifire.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.reflect.Method;
import java.util.Arrays;

import static in.jio.wifi.HotspotListSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotspotListTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    private static String text(MainActivity a, int id) {
        return a.getString(id);
    }

    @Test
    public void operatorHotspotsInRangeFirstThenAroundWithDistance() {
        MainActivity a = startMain();
        SdkTestSupport.connectWifi(app(), "HomeNet");
        putGeoHotspot("mall", "JioNet Mall", "Mall", MALL_LAT, LNG);
        putGeoHotspot("cafe", "CafeWifi", "Cafe", LAT + 0.001, LNG);
        // OtherNet and the cafe record are not operator networks, so only the station and the mall
        // appear, the mall with its distance.
        a.nearbyScanListener.onScanComplete(list(hotspot("JioNet Station", "Station", -50, LAT, LNG),
                hotspot("OtherNet", "Other", -50, LAT, LNG)));
        SdkTestSupport.idle();
        assertEquals(Arrays.asList("Station|Tap to connect", "Mall|1.53 km away, tap to navigate"), rows(a));
        assertEquals(text(a, R.string.title_all_in_range), a.titleText.getText().toString());
        assertEquals(text(a, R.string.explain_all_in_range), a.explanationText.getText().toString());
        assertTrue(a.showMapButton.isEnabled());

        // Once connected to the station, it leaves the list and the title reports the connection.
        SdkTestSupport.connectWifi(app(), "JioNet Station");
        a.nearbyScanListener.onScanComplete(list(hotspot("JioNet Station", "Station", -50, LAT, LNG)));
        assertEquals(Arrays.asList("Mall|1.53 km away, tap to navigate"), rows(a));
        assertEquals(text(a, R.string.title_connected_to), a.titleText.getText().toString());
        assertEquals("You are connected to JioNet Station.", a.explanationText.getText().toString());
    }

    @Test
    public void statusTextsWithoutHotspotsAndWithoutLocation() {
        MainActivity a = startMain();
        SdkTestSupport.connectWifi(app(), "HomeNet");
        // The map button stays off until a scan has answered.
        assertFalse(a.showMapButton.isEnabled());
        a.nearbyScanListener.onScanComplete(list());
        SdkTestSupport.idle();
        assertEquals(text(a, R.string.title_no_hotspot), a.titleText.getText().toString());
        assertTrue(a.showMapButton.isEnabled());

        // With location off, the geo scan shows the location-off title, and the next nearby scan
        // shows location-denied with a button offering to enable location.
        setLocationOn(false);
        a.geoScanListener.onScanComplete(list());
        assertEquals(text(a, R.string.title_location_off), a.titleText.getText().toString());
        a.nearbyScanListener.onScanComplete(list());
        assertEquals(text(a, R.string.title_location_denied), a.titleText.getText().toString());
        assertEquals(text(a, R.string.button_text_enable_location), a.showMapButton.getText().toString());

        setLocationOn(true);
        // Location is back on with only a geo hotspot and none in range, which gives the
        // empty-scan texts.
        a.geoScanListener.onScanComplete(list(hotspot("JioNet Mall", "Mall", 0, MALL_LAT, LNG)));
        assertEquals(text(a, R.string.title_empty_scan), a.titleText.getText().toString());
        assertEquals(text(a, R.string.explain_empty_scan), a.explanationText.getText().toString());
    }

    @Test
    public void navigatePromptOpensMapsAtLatLng() {
        MainActivity a = startMain();
        SdkTestSupport.connectWifi(app(), "HomeNet");
        a.geoScanListener.onScanComplete(list(hotspot("JioNet Mall", "Mall", 0, MALL_LAT, LNG)));
        rows(a);
        // Tapping a geo row opens a view intent for a maps URL with the hotspot's latitude and
        // longitude as destination.
        a.hotspotList.getChildAt(0).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://maps.google.com/maps?daddr=" + MALL_LAT + "," + LNG, intent.getDataString());
    }

    @Test
    public void signalLevelsAndDistanceTexts() throws Exception {
        deviceReady();
        HotspotAdapter adapter = new HotspotAdapter(list(hotspot("JioNet A", null, -70, MALL_LAT, LNG)), app());
        HotspotAdapter.HotspotViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app()), 0);
        float[] levels = {0.2f, 0.4f, 1f};
        // At 20 % signal the state is 100; at 40 % and at full signal it is 101.
        int[] states = {100, 101, 101};
        try {
            for (int i = 0; i < levels.length; i++) {
                ShadowWifiManager.setSignalLevelInPercent(levels[i]);
                adapter.onBindViewHolder(holder, 0);
                assertEquals(states[i], holder.connectionState);
            }
        } finally {
            // The signal level is static shadow state, so it is reset even on failure, keeping
            // later tests unaffected.
            ShadowWifiManager.setSignalLevelInPercent(1f);
        }
        // A null place name falls back to the SSID.
        assertEquals("JioNet A", holder.ssidText.getText().toString());
        holder.itemView.performClick(); // no adapter position: nothing happens
        adapter = new HotspotAdapter(list(hotspot("JioNet A", "A", 0, MALL_LAT, LNG), hotspot("JioNet B", "B", -50, LAT, LNG)), app());
        adapter.onBindViewHolder(holder, 1);
        // Index 1 is the home hotspot with RSSI -50, drawn on a white background.
        assertEquals(app().getColor(R.color.white), ((ColorDrawable) holder.itemLayout.getBackground()).getColor());
        adapter.onBindViewHolder(holder, 0);
        // The hotspot with RSSI 0 binds to state 100.
        assertEquals(100, holder.connectionState);

        // The formatter is private, so it is reached by reflection.
        Method format = HotspotAdapter.class.getDeclaredMethod("formatDistance", double.class);
        format.setAccessible(true);
        // 1534.2 m prints as 1.53 km while 1000.0 m stays in metres, so kilometres start only
        // above 1000; a negative distance gives the fallback text.
        assertEquals("1.53 km away, tap to navigate", format.invoke(adapter, 1534.2));
        assertEquals("87.46 m away, tap to navigate", format.invoke(adapter, 87.456));
        assertEquals("1000.0 m away, tap to navigate", format.invoke(adapter, 1000.0));
        assertEquals("Far far away!", format.invoke(adapter, -1.0));

        // A quoted mixed-case operator name is accepted, while the bare upper-case name is not.
        assertTrue(LocationUtils.isOperatorNetwork("\"jioNet Free\""));
        assertFalse(LocationUtils.isOperatorNetwork("JIONET"));
    }
}
