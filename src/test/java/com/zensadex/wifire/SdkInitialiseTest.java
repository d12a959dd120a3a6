/*
 * Tests WiFire.initialise twice in one run. Offline, it reports failure. Signed in with phone
 * details already saved, it writes the device record, serves the RADIUS password from the database
 * as it changes, and stores the login engine version. The read helper here, a one-shot database
 * read followed by idling the main looper, is reused by SessionTest.
 */
package com.zensadex.wifire;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.AuthListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkInitialiseTest {
    Context context;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void offlineFailsThenSignedInUserGetsDeviceInfoRadiusPasswordAndEngineVersion() {
        final WiFireException[] failure = new WiFireException[1];
        // Offline, initialise reports error 47 through onFailure, which is read here without
        // idling the looper, and leaves the SDK unauthenticated.
        SdkTestSupport.disconnect(context);
        WiFire.initialise(context, SdkTestSupport.KEY, new AuthListener() {
            public void onSuccess() {
            }

            public void onFailure(WiFireException e) {
                failure[0] = e;
            }
        });
        assertEquals(47, failure[0].getErrorCode());
        assertTrue(!WiFireStore.isAuthenticated());

        SdkTestSupport.connectWifi(context, "CafeNet");
        // The phone details and uid are saved before initialising. The device record then goes
        // under uid phone:u1, and the RADIUS key becomes 919876543210@wifire.
        context.getSharedPreferences("user_details", Context.MODE_PRIVATE).edit()
                .putString("countryCode", "+91").putString("phoneNumber", "9876543210")
                .putString("uid", "phone:u1").commit();
        assertNull(SdkTestSupport.initialiseSignedIn(context));

        Map<?, ?> device = (Map<?, ?>) read("users/in:jio:wifi/phone:u1");
        assertEquals("0.9.9.8-SNAPSHOT", device.get("sdkVersion"));
        assertEquals("android", device.get("deviceType"));
        assertNotNull(device.get("lastOpened"));
        assertNotNull(device.get("timeZone"));

        // The password follows later writes to the database, pw-1 then pw-2, rather than keeping
        // the first value read.
        SdkTestSupport.db().child("radiusUsers/919876543210@wifire").setValue("pw-1");
        SdkTestSupport.idle();
        assertEquals("pw-1", WiFireUser.getRadiusPassword(context));
        SdkTestSupport.db().child("radiusUsers/919876543210@wifire").setValue("pw-2");
        SdkTestSupport.idle();
        assertEquals("pw-2", WiFireUser.getRadiusPassword(context));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 matches the loginEngineVersion that initialiseSignedIn publishes; the default of -1
        // would show that nothing was stored.
        assertEquals(0f, prefs.getFloat("login_engine_version", -1f), 0f);
    }

    /**
     * Returns the value at path, or null if the path is empty or the read is cancelled.
     */
    static Object read(String path) {
        final Object[] value = new Object[1];
        SdkTestSupport.db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        SdkTestSupport.idle();
        return value[0];
    }
}
