/*
 * Drives the login screen under Robolectric: each submit fills both fields, clicks the button,
 * advances the main looper and reads back whatever snackbar text is on screen. The first test
 * reaches the login screen through the main screen's own request and walks through every
 * validation message. It then connects Wi-Fi so that a valid submit finishes the screen and saves
 * the details in the user_details preferences, and hands the result back to the main screen, which
 * shows them. The second test fixes the order of the checks: connectivity comes before the name,
 * and the length check comes before the digit check.
 */
package in.jio.wifi;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zensadex.wifire.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    /**
     * Submits the form and returns the text of the snackbar it shows, or null. The previous
     * snackbar times out first: a queued one is only weakly held and a collection would lose it.
     */
    static String submit(LoginActivity login, String name, String phone) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ((EditText) login.findViewById(R.id.input_name)).setText(name);
        ((EditText) login.findViewById(R.id.input_number)).setText(phone);
        login.findViewById(R.id.submit_phone_number).performClick();
        // One second of idling lets the click handler run and the snackbar be added before the
        // view tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The search starts at the content root because the snackbar's text view is added
        // somewhere inside it rather than at a known id path.
        TextView text = snackbarText(login.findViewById(android.R.id.content));
        return text == null ? null : text.getText().toString();
    }

    /**
     * Depth-first search that returns the view itself when its id is the snackbar text id,
     * otherwise the match found among its children.
     */
    private static TextView snackbarText(View view) {
        if (view.getId() == android.support.design.R.id.snackbar_text) return (TextView) view;
        TextView found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView text = snackbarText(((ViewGroup) view).getChildAt(i));
                // Later matches overwrite earlier ones instead of returning early, so when two
                // snackbar texts are in the tree the last one in child order is reported.
                if (text != null) found = text;
            }
        }
        return found;
    }

    @Test
    public void eachRuleShowsItsSnackbarAndValidDetailsAreSavedAndShown() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The login intent is taken from the main screen's started-for-result request, so the
        // result later delivered with receiveResult matches that request.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();

        assertEquals("Name cannot be left empty", submit(login, "", "9876543210"));
        assertEquals("Phone number cannot be left empty", submit(login, "Asha", ""));
        assertEquals("Phone number entered is incorrect", submit(login, "Asha", "98765"));
        assertEquals("Enter only digits in the phone number field", submit(login, "Asha", "98765abcde"));
        // Connectivity is broken only after the field checks have run; firstFailingRuleWins shows
        // that this check outranks an empty name.
        SdkTestSupport.disconnect(login);
        assertEquals("Require internet access to be able to login", submit(login, "Asha", "9876543210"));
        // A rejected submit leaves the screen open.
        assertFalse(login.isFinishing());

        SdkTestSupport.connectWifi(login, "Home");
        submit(login, "Asha", "9876543210");
        // With Wi-Fi connected the same valid details now pass every rule and finish the screen.
        assertTrue(login.isFinishing());
        // Mode 0 is MODE_PRIVATE; the keys read here are the ones the login screen writes.
        SharedPreferences user = login.getSharedPreferences("user_details", 0);
        assertEquals("9876543210", user.getString("phoneNumber", null));
        assertEquals("Asha", user.getString("displayName", null));

        assertNull(SdkTestSupport.initialiseSignedIn(login));
        // The login screen's own result code is passed back, so the main screen reacts exactly as
        // it would to a real finish.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity recreated = main.get();
        // Not the login screen again: the SDK starts sync and asks for the location permission.
        assertEquals(1000, shadowOf(recreated).getNextStartedActivityForResult().requestCode);
        // Only one activity was started for a result, so the login screen was not requested a
        // second time.
        assertNull(shadowOf(recreated).getNextStartedActivityForResult());
        assertEquals("Asha", ((TextView) recreated.findViewById(R.id.user_name)).getText().toString());
        assertEquals("9876543210", ((TextView) recreated.findViewById(R.id.user_phone_number)).getText().toString());
    }

    @Test
    public void firstFailingRuleWins() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The name rule fires even though the phone is also both short and non-numeric.
        assertEquals("Name cannot be left empty", submit(login, "", "98ab"));
        // A four-character phone with letters reports the length message, not the digits message.
        assertEquals("Phone number entered is incorrect", submit(login, "Asha", "98ab"));
        // Ten characters including a space pass the length check and fail on digits.
        assertEquals("Enter only digits in the phone number field", submit(login, "Asha", "98765 4321"));
        SdkTestSupport.disconnect(login);
        // Offline, even an empty name and phone report only the connectivity message.
        assertEquals("Require internet access to be able to login", submit(login, "", ""));
    }
}
