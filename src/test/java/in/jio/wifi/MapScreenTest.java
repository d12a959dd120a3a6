/*
 * Checks the map screen using hotspots placed through HotspotListSupport. The rows inside the map
 * fragment's view list only some hotspots near the camera, and the list grows as the camera moves.
 * A tapped row fills a popup and enables a button that opens directions. The second test turns
 * location off and checks that cancelling the settings prompt, request code 1, finishes the
 * screen.
 */
package in.jio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zensadex.wifire.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static in.jio.wifi.HotspotListSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        deviceReady();
    }

    @Test
    public void operatorMarkersAroundCameraAndDirections() {
        // The cafe hotspot sits only 0.001 degrees from LAT, but its SSID lacks the prefix the
        // other two share, and it never shows as a row.
        putGeoHotspot("mall", "JioNet Mall", "Mall", MALL_LAT, LNG);
        putGeoHotspot("cafe", "CafeWifi", "Cafe", LAT + 0.001, LNG);
        // Far is 0.2 degrees of latitude from LAT and is missing from the first list.
        putGeoHotspot("far", "JioNet Far", "Far", LAT + 0.2, LNG);
        MapsActivity m = Robolectric.buildActivity(MapsActivity.class).setup().get();
        SdkTestSupport.idle();
        // The first child of the map fragment's view is the container whose children are the
        // hotspot rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) m.getSupportFragmentManager().findFragmentById(R.id.map)
                .getView()).getChildAt(0);
        assertEquals(1, rows.getChildCount());
        assertEquals("Mall", ((TextView) rows.getChildAt(0)).getText().toString());
        // A one-element array lets the lambda hand the map back out.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> map[0] = g);
        SdkTestSupport.idle();
        // The camera stops at Far's latitude and then returns to LAT; Far, found at the first
        // stop, stays in the list and is appended after Mall.
        for (double lat : new double[]{LAT + 0.2, LAT}) {
            map[0].moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, LNG)));
            SdkTestSupport.idle();
        }
        assertEquals(2, rows.getChildCount());
        assertEquals("Far", ((TextView) rows.getChildAt(1)).getText().toString());

        rows.getChildAt(0).performClick();
        // The popup shows the tapped row's place name followed by a fixed suffix.
        assertEquals("Mall powered by Examplenet", m.popupPlaceName.getText().toString());
        assertEquals(View.VISIBLE, m.fabNavigation.getVisibility());
        m.fabNavigation.performClick();
        Intent directions = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions data URI puts the hotspot's latitude and longitude in daddr.
        assertEquals("http://maps.google.com/maps?daddr=" + MALL_LAT + "," + LNG, directions.getDataString());
    }

    @Test
    public void cancellingLocationSettingsClosesTheMap() {
        setLocationOn(false);
        MapsActivity m = Robolectric.buildActivity(MapsActivity.class).setup().get();
        SdkTestSupport.idle();
        ShadowActivity.IntentForResult prompt = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(1, prompt.requestCode);
        shadowOf(m).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertTrue(m.isFinishing());
    }
}
