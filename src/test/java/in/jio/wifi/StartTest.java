/*
 * Checks cold start. App.onCreate sets the static appContext and firebaseAnalytics and initialises
 * the default Firebase app. A main screen with no stored user then asks LoginActivity for a result
 * with request code 0. Pressing back finishes the login screen, and handing its result code back
 * makes the main screen finish too.
 */
package in.jio.wifi;

import com.google.firebase.FirebaseApp;
import com.zensadex.wifire.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    @Test
    public void appStartsFirebaseAndMainActivityAsksForLoginThenBackClosesIt() {
        App app = (App) RuntimeEnvironment.getApplication();
        // The statics are cleared first, so the assertions prove this onCreate call sets them.
        App.appContext = null;
        App.firebaseAnalytics = null;
        app.onCreate();
        assertEquals(app, App.appContext);
        assertNotNull(App.firebaseAnalytics);
        assertEquals(FirebaseApp.DEFAULT_APP_NAME, FirebaseApp.getApps(app).get(0).getName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(0, login.requestCode);

        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        loginActivity.onBackPressed();
        assertTrue(loginActivity.isFinishing());
        // The main screen stays open until the login result is delivered to it.
        assertFalse(main.isFinishing());
        shadowOf(main).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(), null);
        assertTrue(main.isFinishing());
    }
}
