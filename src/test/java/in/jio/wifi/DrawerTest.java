/*
 * Checks each navigation drawer item of MainActivity for a stored user. The map item stays off
 * until the geo scan listener has answered, then opens MapsActivity with the spots. Help opens a
 * mail compose intent only once a mail app is registered, and settings opens SettingsActivity.
 * Logout clears the login and starts the login screen for a result. Every check reads the shadow
 * activity's queue of started intents.
 */
package in.jio.wifi;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.zensadex.wifire.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        // commit writes the stored user synchronously, before the activity is built and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_details", 0).edit()
                .putString("phoneNumber", "9876543210").putString("displayName", "Asha").commit();
    }

    @Test
    public void mapHelpSettingsAndLogout() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowActivity shadow = shadowOf(main);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        // The map item stays off until the geo scan answers.
        assertFalse(menu.performIdentifierAction(R.id.nav_jio_map, 0));
        // An empty scan result is enough to turn the map item on.
        main.geoScanListener.onScanComplete(new ArrayList<>());
        assertTrue(menu.performIdentifierAction(R.id.nav_jio_map, 0));
        Intent map = shadow.getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.hasExtra("geoSpots"));

        // Help sends feedback only when a mail app can take it.
        menu.performIdentifierAction(R.id.nav_help, 0);
        // With no activity able to take the mail intent, nothing is started.
        assertNull(shadow.getNextStartedActivity());
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // Registering an activity with a SENDTO filter on the mailto scheme and the default
        // category lets the intent resolve.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        menu.performIdentifierAction(R.id.nav_help, 0);
        Intent help = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, help.getAction());
        assertEquals("mailto:", help.getDataString());
        assertArrayEquals(new String[]{"feedback@hotspot-app.example"}, help.getStringArrayExtra(Intent.EXTRA_EMAIL));

        menu.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Logout finishes through asynchronous work, so idle runs before the checks.
        menu.performIdentifierAction(R.id.nav_logout, 0);
        SdkTestSupport.idle();
        assertFalse(MainActivity.isLoggedIn(main));
        ShadowActivity.IntentForResult login = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(0, login.requestCode);
    }
}
