/*
 * Checks the rating dialog the main screen adds, tagged "Dialog Fragment", when the auto-login
 * request returns result code 2002. The user_reaction default preference decides whether it
 * appears: it shows when the key is absent or exactly "later", and not for "never" or the other
 * values tried, one of them only differing in capital letters. Later stores "later" and opens
 * nothing; rate stores "never" and opens the store page with ACTION_VIEW; never stores "never" and
 * opens nothing.
 */
package in.jio.wifi;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.zensadex.wifire.SdkTestSupport;
import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFireAutoLogin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // A stored user keeps the main screen from asking for login, so the activity results below
        // reach its rating logic.
        app.getSharedPreferences("user_details", 0).edit()
                .putString("phoneNumber", "9876543210").putString("countryCode", "+91").commit();
    }

    /** The prompt after one more successful captive login, or null when none shows. */
    static Fragment promptAfterLogin(MainActivity main) {
        // callOnActivityResult delivers the result straight away, with no started request to
        // match.
        shadowOf(main).callOnActivityResult(WiFire.CAPTIVE_LOGIN_REQUEST, 2002, null);
        SdkTestSupport.idle();
        // null means no dialog was added for this login.
        return main.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
    }

    static void tap(Fragment prompt, int button) {
        prompt.getView().findViewById(button).performClick();
        SdkTestSupport.idle();
    }

    static String reaction() {
        // Read from the default preferences, not from user_details.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("user_reaction", null);
    }

    @Test
    public void captiveLoginSuccessPromptsRateLaterNever() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        assertNull(SdkTestSupport.initialiseSignedIn(app));
        // This intent carries the same extras as a tapped captive notification, so with SMS
        // granted the main screen starts auto-login at once.
        Intent tapped = new Intent(app, MainActivity.class).putExtra("NotificationClicked", true).putExtra("type", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        ShadowActivity.IntentForResult autoLogin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WiFireAutoLogin.class.getName(), autoLogin.intent.getComponent().getClassName());
        assertEquals(WiFire.CAPTIVE_LOGIN_REQUEST, autoLogin.requestCode);
        // Cleared so the only started activity left afterwards can be the store page.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(autoLogin.intent, 2002, null);
        SdkTestSupport.idle();
        Fragment prompt = main.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");

        tap(prompt, R.id.later);
        assertEquals("later", reaction());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Dialog Fragment"));
        // Later opens nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Rate also records "never", so the prompt after the next login is suppressed.
        tap(promptAfterLogin(main), R.id.rate);
        assertEquals("never", reaction());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=in.jio.wifi", store.getDataString());
        assertNull(promptAfterLogin(main));

        // Removing the reaction re-arms the prompt for the never-button case.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("user_reaction").commit();
        tap(promptAfterLogin(main), R.id.never);
        assertEquals("never", reaction());
        assertNull(promptAfterLogin(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void laterReArmsAnyOtherAnswerSuppresses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Putting null removes the key, so the first pass covers a missing reaction.
        String[] shown = {null, "later"};
        for (String saved : shown) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_reaction", saved).commit();
            Fragment prompt = promptAfterLogin(main);
            // The saved value is the failure message, naming the case that broke.
            assertNotNull(saved, prompt);
            ((RatingDialogFragment) prompt).dismiss();
            SdkTestSupport.idle();
        }
        for (String saved : new String[]{"never", "Later", ""}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_reaction", saved).commit();
            // Exact match only: a capitalised variant and other values all suppress the prompt.
            assertNull(saved, promptAfterLogin(main));
        }
    }
}
