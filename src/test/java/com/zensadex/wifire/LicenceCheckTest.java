/*
 * An unknown key makes initialise report error code 11 to its AuthListener and leaves the store
 * unauthenticated. Initialising through the signed-in helper then returns no error and
 * authenticates.
 */
package com.zensadex.wifire;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zensadex.wifire.core.WiFireException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    Context context;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void unknownKeyIsRefusedAndSignedInUserPasses() {
        // A one-element array lets the anonymous listener hand its exception back to the test.
        final WiFireException[] failure = new WiFireException[1];
        WiFire.initialise(context, "unknown-key", new com.zensadex.wifire.interfaces.AuthListener() {
            public void onSuccess() {
            }

            public void onFailure(WiFireException e) {
                failure[0] = e;
            }
        });
        // The failure arrives only after queued work runs, so it is read after idling.
        SdkTestSupport.idle();
        assertEquals(11, failure[0].getErrorCode());
        assertTrue(!WiFireStore.isAuthenticated());

        assertNull(SdkTestSupport.initialiseSignedIn(context));
        assertTrue(WiFireStore.isAuthenticated());
    }
}
