/*
 * Tests fetching the login engine. publish writes the engine JSON into a temporary folder, which
 * serves as the storage directory through a system property, and writes the version number to the
 * database. forceLoginEngineUpdate downloads whatever is published; checkLoginEngineVersion
 * downloads only a version newer than the stored one. Each JSON key becomes a script:
 * "login_engine" is read with CaptiveUtils.loadScript and SSID keys with PageScriptStore. Each
 * call reports once to the listener, with null for success or an exception whose message names the
 * failure; a failure leaves the stored version unchanged.
 */
package com.zensadex.wifire;

import android.app.Application;

import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.interfaces.OnCompletionListener;
import com.zensadex.wifire.util.PageScriptStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginEngineTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    Application app;
    /**
     * A null entry means that call succeeded.
     */
    final List<WiFireException> results = new ArrayList<>();
    final OnCompletionListener listener = new OnCompletionListener() {
        public void onComplete(WiFireException e) {
            results.add(e);
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The property points storage at the temporary folder before initialisation and is cleared
        // in tearDown.
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        // Wi-Fi is connected first; without internet the update fails at once, as the last step of
        // the second test shows.
        SdkTestSupport.connectWifi(app, "CafeNet");
        assertNull(SdkTestSupport.initialiseSignedIn(app));
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.storage.dir");
    }

    /** The backend publishes an engine: its file in storage and its version in the database. */
    void publish(String json, long version) throws Exception {
        Files.write(new File(storage.getRoot(), "loginEngine.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        SdkTestSupport.db().child("loginEngineVersion").setValue(version);
    }

    @Test
    public void forcedUpdateDownloadsAndImportsTheEngine() throws Exception {
        // Before any update the version is 0 and loadScript returns the bundled engine.
        assertEquals(0, WiFireMaster.getLoginEngineVersion(app));
        assertTrue(CaptiveUtils.loadScript(app, "login_engine").contains("Android.pageLoadComplete()"));
        publish("{\"login_engine\":\"/*v7*/\",\"CafeNet\":\"/*cafe*/\"}", 7);
        WiFireMaster.forceLoginEngineUpdate(app, listener);
        SdkTestSupport.idle();
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertEquals(7, WiFireMaster.getLoginEngineVersion(app));
        assertEquals("/*v7*/", CaptiveUtils.loadScript(app, "login_engine"));
        assertEquals("/*cafe*/", PageScriptStore.getScript("CafeNet"));
    }

    @Test
    public void versionCheckDownloadsOnlyNewerEnginesAndReportsFailures() throws Exception {
        publish("{\"login_engine\":\"/*v2*/\"}", 2);
        WiFireStore.checkLoginEngineVersion(app, false, listener);
        SdkTestSupport.idle();
        assertEquals(2, WiFireMaster.getLoginEngineVersion(app));

        // Republishing version 2 with new content changes nothing, since 2 is not newer. The old
        // script stays, yet both checks report, giving two results.
        publish("{\"login_engine\":\"/*other v2*/\"}", 2);
        WiFireStore.checkLoginEngineVersion(app, false, listener);
        SdkTestSupport.idle();
        assertEquals("/*v2*/", CaptiveUtils.loadScript(app, "login_engine"));
        assertEquals(2, results.size());

        // Malformed JSON under version 3 fails the import and keeps version 2.
        publish("not json", 3);
        WiFireMaster.forceLoginEngineUpdate(app, listener);
        SdkTestSupport.idle();
        assertEquals("Failed to import the login engine", results.get(2).getMessage());
        assertEquals(2, WiFireMaster.getLoginEngineVersion(app));

        // With the file deleted, the forced update fails at the download step.
        new File(storage.getRoot(), "loginEngine.json").delete();
        WiFireMaster.forceLoginEngineUpdate(app, listener);
        SdkTestSupport.idle();
        assertEquals("Failed to download the login engine", results.get(3).getMessage());

        SdkTestSupport.disconnect(app);
        WiFireMaster.forceLoginEngineUpdate(app, listener);
        // Offline, the failure is reported without idling, and the total of five confirms one
        // report per call.
        assertEquals("No internet access", results.get(4).getMessage());
        assertEquals(5, results.size());
    }
}
