/*
 * Helpers shared by the hotspot list tests. They put the device in a ready state: a stored user,
 * location permission and providers on, a last known GPS fix at LAT/LNG and the SDK signed in.
 * They also build hotspots in the SDK's parcel form, write geo-indexed hotspot records to the test
 * database, and read the list's rows back as text. startMain calls deviceReady before building
 * MainActivity, so the activity starts with location and sign-in already in place.
 */
package in.jio.wifi;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.zensadex.wifire.SdkTestSupport;
import com.zensadex.wifire.WiFireHotspot;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the hotspot screens: a logged-in user, location on at HOME, the SDK signed in. */
final class HotspotListSupport {
    /**
     * MALL_LAT is about 0.0138 degrees north of LAT, about 1.53 km at the same longitude, which is
     * the distance the list prints for the mall.
     */
    static final double LAT = 19.0760, LNG = 72.8777, MALL_LAT = 19.08982;

    private HotspotListSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Location permission, GPS on with a last known location, the SDK signed in. */
    static void deviceReady() {
        Application app = app();
        app.getSharedPreferences("user_details", 0).edit().putString("displayName", "Asha")
                .putString("phoneNumber", "9876543210").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        setLocationOn(true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Signed-in set-up must report no error; a non-null result fails the calling test at once.
        assertNull(SdkTestSupport.initialiseSignedIn(app));
    }

    static void setLocationOn(boolean on) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched together, so location is fully on or fully off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    static MainActivity startMain() {
        deviceReady();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A hotspot as the SDK hands it over (its parcel form). */
    static WiFireHotspot hotspot(String ssid, String name, int rssi, double lat, double lng) {
        // Fields are written in the order WiFireHotspot's CREATOR reads them: SSID, name, RSSI,
        // three zero doubles, latitude, longitude.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(ssid);
        parcel.writeString(name);
        parcel.writeInt(rssi);
        parcel.writeDouble(0);
        parcel.writeDouble(0);
        parcel.writeDouble(0);
        parcel.writeDouble(lat);
        parcel.writeDouble(lng);
        // Rewinds to the start, so the CREATOR reads back what was just written.
        parcel.setDataPosition(0);
        return WiFireHotspot.CREATOR.createFromParcel(parcel);
    }

    static ArrayList<WiFireHotspot> list(WiFireHotspot... hotspots) {
        return new ArrayList<>(Arrays.asList(hotspots));
    }

    /** A hotspot record in the stand-in database, placed with GeoFire as the backend does. */
    static void putGeoHotspot(String key, String ssid, String name, double lat, double lng) {
        // GeoFire writes the geohash and position first; updateChildren then adds the other fields
        // beside them without replacing the location.
        new GeoFire(SdkTestSupport.db().child("hotspots")).setLocation(key, new GeoLocation(lat, lng));
        Map<String, Object> fields = new HashMap<>();
        fields.put("ssid", ssid);
        fields.put("placeName", name);
        fields.put("speed", Arrays.asList(1.5, 0.5));
        SdkTestSupport.db().child("hotspots").child(key).updateChildren(fields);
        SdkTestSupport.idle();
    }

    /** The texts of the list's rows, "name|prompt" each. */
    static ArrayList<String> rows(MainActivity activity) {
        ViewGroup list = activity.hotspotList;
        // Measuring and laying out at a phone-sized 1080 by 1920 places the rows as child views;
        // only rows placed this way are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.wifi_ssid)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.prompt_action)).getText());
        }
        return rows;
    }
}
