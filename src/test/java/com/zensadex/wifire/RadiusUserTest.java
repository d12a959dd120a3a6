/*
 * Tests the RADIUS credentials the SDK derives for a signed-in user. These are the user id built
 * from the phone details, the password read from radiusUsers in the database, the reset round trip
 * through requests/radiusPasswordResets, and the enterprise Wi-Fi configuration built for an EAP
 * network. The test plays the backend by writing the database itself and then idling so the SDK's
 * listeners fire. It reads results back through one-shot snapshot listeners.
 */
package com.zensadex.wifire;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.zensadex.wifire.core.WiFireException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RadiusUserTest {
    static final String USER = "919876543210@wifire";
    Application app;
    final List<String> passwords = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs inline on the calling thread, so tasks the SDK starts finish within
        // the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SdkTestSupport.connectWifi(app, "HomeNet");
        // Every test begins signed in on HomeNet; null means initialisation succeeded.
        assertNull(SdkTestSupport.initialiseSignedIn(app));
    }

    static Object read(String path) {
        return snapshot(path).getValue();
    }

    /** The values of the children at path, in key order. */
    static List<Object> children(String path) {
        List<Object> values = new ArrayList<>();
        for (DataSnapshot child : snapshot(path).getChildren()) values.add(child.getValue());
        return values;
    }

    /**
     * Returns the one-shot snapshot at path, or null if no answer arrived; a cancelled read also
     * gives null, since onCancelled records nothing.
     */
    static DataSnapshot snapshot(String path) {
        final DataSnapshot[] result = {null};
        SdkTestSupport.db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        AutoLoginTest.idle();
        return result[0];
    }

    /**
     * Key of the first pending reset request; only one request is pending whenever the test calls
     * this.
     */
    String pendingReset() {
        return ((Map<?, ?>) read("requests/radiusPasswordResets")).keySet().iterator().next().toString();
    }

    @Test
    public void userIdPasswordAndResetFollowTheBackend() {
        assertFalse(WiFire.getInstance().isUserSet());
        try {
            // Before any user details are set, asking for the user id fails with error code 41.
            WiFireMaster.getWiFireUserId(app);
            fail();
        } catch (WiFireException e) {
            assertEquals(41, e.getErrorCode());
        }
        WiFire.getInstance().setUserDetails("+91", "9876543210", null, "Asha");
        SdkTestSupport.idle();
        assertTrue(WiFire.getInstance().isUserSet());
        assertEquals(USER, WiFireMaster.getWiFireUserId(app));

        // The test plays the backend by writing the password the SDK should read.
        SdkTestSupport.db().child("radiusUsers").child(USER).setValue("s3cret");
        WiFireMaster.getWiFirePassword(app, passwords::add);
        SdkTestSupport.idle();
        // Only the newest answer the listener received is checked.
        assertEquals("s3cret", passwords.get(passwords.size() - 1));

        WiFireMaster.resetWiFirePassword(app, passwords::add);
        SdkTestSupport.idle();
        // The reset writes one request that carries the username.
        String key = pendingReset();
        assertEquals(USER, ((Map<?, ?>) read("requests/radiusPasswordResets/" + key)).get("username"));
        // Writing the new password and then status done makes the SDK deliver the new password and
        // delete the request.
        SdkTestSupport.db().child("radiusUsers").child(USER).setValue("n3w");
        SdkTestSupport.db().child("requests/radiusPasswordResets").child(key).child("status").setValue("done");
        SdkTestSupport.idle();
        assertEquals("n3w", passwords.get(passwords.size() - 1));
        assertNull(read("requests/radiusPasswordResets"));

        WiFireMaster.resetWiFirePassword(app, passwords::add);
        SdkTestSupport.idle();
        // Clearing after the reset call leaves only what arrives once the request fails: a single
        // null, and again the request is removed.
        passwords.clear();
        SdkTestSupport.db().child("requests/radiusPasswordResets").child(pendingReset()).child("status").setValue("failed");
        SdkTestSupport.idle();
        assertEquals(Collections.singletonList((String) null), passwords);
        assertNull(read("requests/radiusPasswordResets"));
    }

    @Test
    public void eapScanResultGivesTheEnterpriseConfigurationWithTheRadiusCredentials() {
        WiFire.getInstance().setUserDetails("+91", "9876543210", null, "Asha");
        SdkTestSupport.db().child("radiusUsers").child(USER).setValue("s3cret");
        SdkTestSupport.idle();
        // The capabilities string marks the network as WPA2-EAP, which selects the enterprise
        // configuration.
        ScanResult eap = ShadowScanResult.newInstance("CorpNet", "00:11:22:33:44:55", "[WPA2-EAP-CCMP][ESS]", -50, 2412);
        // The scan result is registered under its SSID in the SDK's static map as well as passed
        // in.
        WiFireStore.scanResultsBySsid.put("CorpNet", eap);
        WifiNetwork network = new WifiNetwork();
        network.setSsid("CorpNet");
        WiFireMaster.connectToNetwork(app, network, eap, null);
        SdkTestSupport.idle();

        // Only one network is configured in this test, so the first entry is the one just added.
        WifiConfiguration config = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().get(0);
        assertEquals("\"CorpNet\"", config.SSID);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        WifiEnterpriseConfig enterprise = config.enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TTLS, enterprise.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.GTC, enterprise.getPhase2Method());
        // Identity and anonymous identity are both the RADIUS user id; the password is the one
        // stored in radiusUsers.
        assertEquals(Arrays.asList(USER, USER, "s3cret"), Arrays.asList(enterprise.getIdentity(), enterprise.getAnonymousIdentity(), enterprise.getPassword()));
        // The last child in key order under the events path records the attempt with the EAP
        // security type.
        List<Object> events = children("events/in:jio:wifi");
        Map<?, ?> attempt = (Map<?, ?>) events.get(events.size() - 1);
        assertEquals(Arrays.asList("connectionAttempt", "EAP"), Arrays.asList(attempt.get("event"), attempt.get("wifiSecurityType")));
    }
}
