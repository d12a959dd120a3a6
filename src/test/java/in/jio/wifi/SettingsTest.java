/*
 * Checks how the two switches on the settings screen change what the main screen does with
 * WiFiScanService on pause and resume. While background scanning is on, pausing only clears the
 * service's fastScan flag and stops nothing, and resuming sets it again. With notifications off
 * through position 1 and bg_scan off through position 0, pausing stops three services and resuming
 * starts the scan service again. The restart also happens when bg_scan is switched back on while
 * the screen is paused.
 */
package in.jio.wifi;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zensadex.wifire.SdkTestSupport;
import com.zensadex.wifire.services.WiFiScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Taps the switch at position in the settings screen. */
    static void tap(ListView list, int position) {
        // No row view is passed; the position doubles as the item id, which is enough for the
        // preference list to toggle that switch.
        list.performItemClick(null, position, position);
    }

    @Test
    public void switchesDecideWhatPauseAndResumeDoWithSync() {
        // A stored phone number, location permissions and GPS on let the main screen authenticate
        // and start scanning during setup.
        app.getSharedPreferences("user_details", 0).edit().putString("phoneNumber", "9876543210").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertNull(SdkTestSupport.initialiseSignedIn(app));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(main.get().authenticated);
        ShadowApplication shadowApp = shadowOf(app);
        assertEquals(WiFiScanService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // Background scanning on: leaving the screen only slows the scans down.
        main.pause();
        assertFalse(WiFiScanService.fastScan);
        // A null here means nothing was stopped on pause.
        assertNull(shadowApp.getNextStoppedService());
        main.resume();
        assertTrue(WiFiScanService.fastScan);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).getView().findViewById(android.R.id.list);
        assertTrue(MainActivity.shouldNotify(app));
        tap(list, 1);
        assertFalse(MainActivity.shouldNotify(app));
        tap(list, 0);
        // The default of true means the assertion can only pass if the switch wrote false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("bg_scan", true));

        // Background scanning off: leaving stops sync, before any result too; coming back restarts it.
        shadowApp.clearStartedServices();
        main.pause();
        assertEquals(3, countStopped(shadowApp));
        main.resume();
        assertEquals(WiFiScanService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // Also when background scanning was turned on meanwhile.
        main.pause();
        // Turning background scanning back on while paused must still lead to a restart on resume.
        tap(list, 0);
        shadowApp.clearStartedServices();
        main.resume();
        assertEquals(WiFiScanService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    private static int countStopped(ShadowApplication shadowApp) {
        int count = 0;
        while (shadowApp.getNextStoppedService() != null) count++;
        return count;
    }
}
