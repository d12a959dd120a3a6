/*
 * Exercises how the main screen handles permissions and location settings for a stored user whose
 * location providers start off. The tests call onRequestPermissionsResult and onActivityResult by
 * hand and read the explanation title, the action button and the visibility of the list and
 * loading views. Answers are kept apart by request code (1000, 32, 33, and 1 for the settings
 * prompt), so answers sent under one code leave the screen another code set up. Once location is
 * granted and a provider is on, the button reads "Show map", loading and list show, and
 * WiFiScanService starts.
 */
package in.jio.wifi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.zensadex.wifire.SdkTestSupport;
import com.zensadex.wifire.WiFireAutoLogin;
import com.zensadex.wifire.services.WiFiScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    static final String[] SMS = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS};
    /**
     * The fields are rebuilt by setUp for every test.
     */
    Application app;
    MainActivity main;
    ShadowLocationManager location;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // User details are written before initialisation and before the activity is built, so both
        // already see them.
        app.getSharedPreferences("user_details", 0).edit()
                .putString("phoneNumber", "9876543210").putString("countryCode", "+91").commit();
        location = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        // Both providers start off, so location is unavailable until a test enables GPS.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertNull(SdkTestSupport.initialiseSignedIn(app));
        // setup() runs create, start and resume, which issue the first permission request that the
        // tests read back.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Besides the title and button text, every state under test must leave the action button
     * enabled.
     */
    private void assertScreen(String title, String button) {
        assertEquals(title, text(R.id.explanation_title));
        assertEquals(button, text(R.id.show_jio_map));
        assertTrue(main.findViewById(R.id.show_jio_map).isEnabled());
    }

    @Test
    public void locationDeniedThenEnabledThroughTheSettingsPrompt() {
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(1000, asked.requestCode);
        // The first request, code 1000, asks for four permissions at once, and all four are denied
        // here.
        assertEquals(4, asked.requestedPermissions.length);
        main.onRequestPermissionsResult(1000, asked.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        assertScreen("Location permission denied", "Enable location");
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_hotspot_detected).getVisibility());

        // With location denied, the button asks again under code 32 and also raises a settings
        // intent-sender prompt with code 1.
        main.findViewById(R.id.show_jio_map).performClick();
        SdkTestSupport.idle();
        assertEquals(32, shadow.getLastRequestedPermission().requestCode);
        assertEquals(1, shadow.getLastIntentSenderRequest().requestCode);

        shadow.callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        assertScreen("Location unavailable", "Enable location");
        // Cancelling the settings prompt changes the title and hides the hotspot list.
        assertEquals(View.GONE, main.findViewById(R.id.jio_wifi_list).getVisibility());

        shadowOf(app).grantPermissions(LOCATION);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Earlier starts are cleared so the next started service can only come from this settings
        // result.
        shadowOf(app).clearStartedServices();
        // Location is granted and GPS is enabled before the OK result, because the screen checks
        // both when the result arrives.
        shadow.callOnActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("Show map", text(R.id.show_jio_map));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.jio_wifi_list).getVisibility());
        assertEquals(WiFiScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void smsAnswersCountOnlyForTheirOwnRequest() {
        // SMS answers sent under the location code change nothing, so the title still reflects the
        // disabled providers.
        main.onRequestPermissionsResult(1000, SMS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("Location is off", text(R.id.explanation_title));

        main.onRequestPermissionsResult(33, SMS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertScreen("SMS permission denied", "Allow SMS access");
        main.findViewById(R.id.show_jio_map).performClick();
        // Tapping the button while SMS is denied asks again under code 33.
        assertEquals(33, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(SMS);
        main.onRequestPermissionsResult(33, SMS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("Show map", text(R.id.show_jio_map));
        // Granting SMS under its own code starts the SDK auto-login activity.
        assertEquals(WiFireAutoLogin.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        main.onRequestPermissionsResult(32, LOCATION, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        // A location grant under code 32 then moves the screen to searching, with loading shown.
        assertEquals("Looking for hotspots", text(R.id.explanation_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading).getVisibility());
    }
}
