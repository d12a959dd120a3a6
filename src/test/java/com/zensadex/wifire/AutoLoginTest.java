/*
 * Robolectric tests drive the WiFireAutoLogin screen through a captive login against a local probe
 * server, whose reply code each test sets through status. setUp resets the SDK, joins a fake
 * TestNet Wi-Fi, signs in, and imports a small login engine and the user's details. open builds
 * the screen, advances the paused main looper and runs the state checks the screen started, since
 * started services do not run on their own here. The web view, SMS receiver and network callbacks
 * are driven by hand, and the connection events written to the events tree are read back to check
 * what each flow recorded.
 */
package com.zensadex.wifire;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zensadex.wifire.logininput.LoginInputDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    Application app;
    HttpServer server;
    /**
     * Reply code of the probe server: it starts at 302, which leaves the screen on the portal, and
     * a test sets 204 to make the network read as online.
     */
    final AtomicInteger status = new AtomicInteger(302);

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // the screen's bubbles animate for ever
        // AsyncTasks run inline on the calling thread, so their results are in place when idle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SdkTestSupport.connectWifi(app, "TestNet");
        assertNull(SdkTestSupport.initialiseSignedIn(app));
        // The server is registered for the pattern "Test.*", which the joined TestNet matches.
        server = SdkTestSupport.probeServer("Test.*", status, new AtomicInteger());
        CaptiveUtils.importScripts(app, "{\"login_engine\":\"/*engine*/\",\"TestNet\":\"/*page*/\"}", 3);
        // These details produce the "PHONE":"9876543210" entry that the first test expects in the
        // args script.
        WiFire.getInstance().setUserDetails("+91", "9876543210", null, "Asha");
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs what is due, past the next frame: the screen animates, and each frame lifts the views' sync barrier. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the state checks the screen started, as the system runs the service. */
    void probe() {
        // Drains every started service intent. Only those for WiFiStateService are run, on the
        // test thread, through create, onHandleIntent and onDestroy; the rest are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(WiFiStateService.class.getName())) {
                WiFiStateService service = Robolectric.buildService(WiFiStateService.class, intent).create().get();
                service.onHandleIntent(intent);
                service.onDestroy();
            }
        }
        // Lets the results the service posted reach the screen.
        idle();
    }

    WiFireAutoLogin open(Intent intent) {
        // setup takes the screen to resumed, and the idle and probe that follow let it run its
        // first connectivity check.
        WiFireAutoLogin activity = Robolectric.buildActivity(WiFireAutoLogin.class, intent).setup().get();
        idle();
        probe();
        return activity;
    }

    /** The portal's redirect takes the web view to the login page. */
    static WiFireAutoLogin toPortal(WiFireAutoLogin activity) {
        // Finishes the first load, the probe url, so the client's callbacks fire before the portal
        // url is loaded.
        shadowOf(web(activity)).performSuccessfulPageLoadClientCallbacks();
        web(activity).loadUrl("http://127.0.0.1/portal");
        idle();
        return activity;
    }

    static WebView web(WiFireAutoLogin activity) {
        return (WebView) activity.findViewById(R.id.captive_webview);
    }

    static String js(WiFireAutoLogin activity) {
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    static String text(Object owner, int id) {
        // owner must be a Dialog or a WiFireAutoLogin; anything else fails the cast.
        View view = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((WiFireAutoLogin) owner).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static void choose(Dialog dialog, int option) {
        ListView list = ((AlertDialog) dialog).getListView();
        // Position and id are both the option index, as for a click on that row.
        list.performItemClick(list.getAdapter().getView(option, null, list), option, option);
        idle();
    }

    /** The connection events written so far; index -1 is the last. */
    Map<?, ?> event(int index) {
        // Dots in the package name become colons in the path, so "a.b.c" reads "events/a:b:c". An
        // index of -1 gives size-1 and -2 gives size-2, so with five events -2 picks the fourth.
        List<Object> events = RadiusUserTest.children("events/" + app.getPackageName().replace('.', ':'));
        return (Map<?, ?>) events.get(index < 0 ? events.size() + index : index);
    }

    /** An SMS in GSM SMS-DELIVER PDUs (UCS-2 bodies, one per part) from 9876543210. */
    void receiveSms(String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // The body is UTF-16BE, two bytes per character: "Your code is 48" has 15 characters
            // and gives 30 bytes.
            byte[] text = parts[i].getBytes(StandardCharsets.UTF_16BE);
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            // A fixed 19-byte header comes before the body, and its last byte is the body length,
            // so a part can hold at most 255 bytes.
            pdu.write(new byte[]{0, 4, 10, (byte) 0x81, (byte) 0x89, 0x67, 0x45, 0x23, 0x01, 0, 8, 0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0, (byte) text.length}, 0, 19);
            pdu.write(text, 0, text.length);
            pdus[i] = pdu.toByteArray();
        }
        // The receiver is called directly, with the extras the platform sets on an incoming SMS
        // broadcast.
        new SMSReceiver().onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp"));
        idle();
    }

    @Test
    public void portalIsLoadedFilledAndLoggedInWithTheSmsOtp() {
        WifiNetwork hotspot = new WifiNetwork();
        hotspot.setPlaceName("Cafe");
        // The place name Cafe comes back in the online subtitle at the end of the test.
        WiFireAutoLogin activity = open(new Intent(app, WiFireAutoLogin.class).putExtra("hotspot", hotspot));
        assertTrue(shadowOf(web(activity)).getLastLoadedUrl().endsWith("/generate_204"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waiting_for_network).getVisibility());
        toPortal(activity);
        assertEquals("/*engine*/", js(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        // Every method of this request answers false, so isForMainFrame is false and the error is
        // for a subresource. The screen must keep the portal page, as the url check below shows.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        shadowOf(web(activity)).getWebViewClient().onReceivedError(web(activity), image, null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Losing a network that is not the Wi-Fi one must leave the login going.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(ShadowNetwork.newInstance(7)); // mobile data
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.cta_name).getVisibility());
        assertEquals("http://127.0.0.1/portal", shadowOf(web(activity)).getLastLoadedUrl());

        // Messages are trimmed, and each stays on screen for about a second, so Step B waits
        // behind Step A until the looper moves on a further second.
        activity.userLog(" Reading the login form ");
        idle();
        assertEquals("Reading the login form", text(activity, R.id.subtitle));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.userLog("Step A");
        activity.userLog("Step B");
        idle();
        assertEquals("Step A", text(activity, R.id.subtitle));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Step B", text(activity, R.id.subtitle));
        // A page load applies the TestNet script, since that SSID has one in the engine.
        activity.pageLoadComplete();
        idle();
        assertEquals("/*page*/", js(activity));
        activity.regexesMatched("[\"otp_form\"]");
        // The code is split across two parts, so this passes only if the parts are joined before
        // the OTP is extracted: "48" plus "2913" gives 482913.
        receiveSms("Your code is 48", "2913 for TestNet");
        assertTrue(js(activity), js(activity).startsWith("window.wifire_captive_args = ") && js(activity).contains("\"OTP\":\"482913\"")
                && js(activity).contains("\"PHONE\":\"9876543210\"") && js(activity).contains("\"MANUALLOGIN\":false"));

        // With the probe now answering 204, the five seconds let the screen's polling start
        // another check, which probe then runs.
        status.set(204);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        probe();
        assertEquals("You are online", text(activity, R.id.title));
        assertEquals("Enjoy free Wi-Fi at Cafe.", text(activity, R.id.subtitle));
        assertTrue(activity.findViewById(R.id.wifire_progress).isShown());
        assertFalse(activity.findViewById(R.id.ripple_container).isShown());
        assertEquals("about:blank", shadowOf(web(activity)).getLastLoadedUrl());
        activity.finish();
        // The first event of the run is the attempt and the last is the success, which carries the
        // matched regex names as a list.
        assertEquals(WiFire.CAPTIVE_LOGIN_SUCCESS, shadowOf(activity).getResultCode());
        assertEquals("captiveAttempt", event(0).get("event"));
        assertEquals("captiveSuccess", event(-1).get("event"));
        assertEquals(Collections.singletonList("otp_form"), event(-1).get("regexesMatched"));
        assertEquals("TestNet", event(-1).get("ssid"));
    }

    @Test
    public void failureOffersManualLoginCancelAndRetry() {
        WiFireAutoLogin activity = toPortal(open(new Intent(app, WiFireAutoLogin.class)));
        // A failure from the engine opens a dialog that cannot be dismissed. Its option 1 switches
        // to manual login, which hides the overlay and sends MANUALLOGIN true.
        activity.autoLoginFailure("noLoginForm");
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Automatic login failed", text(options, R.id.alertTitle));
        assertFalse(shadowOf(options).isCancelable());
        choose(options, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.ui_overlay).getVisibility());
        assertTrue(js(activity).contains("\"MANUALLOGIN\":true"));
        assertEquals("noLoginForm", event(-2).get("failureType"));
        assertEquals("captiveManual", event(-1).get("event"));
        shadowOf(activity).clickMenuItem(R.id.skip_auto_login);
        options = ShadowDialog.getLatestDialog();
        assertEquals("Login options", text(options, R.id.alertTitle));
        assertTrue(shadowOf(options).isCancelable());
        // After a failure, option 2 of the menu's dialog ends with CAPTIVE_LOGIN_FAILED. On a
        // fresh screen, below, the same option ends with CAPTIVE_LOGIN_CANCELLED and the reason
        // userCancelled.
        choose(options, 2);
        assertTrue(activity.isFinishing());
        assertEquals(WiFire.CAPTIVE_LOGIN_FAILED, shadowOf(activity).getResultCode());

        activity = toPortal(open(new Intent(app, WiFireAutoLogin.class)));
        shadowOf(activity).clickMenuItem(R.id.skip_auto_login);
        choose(ShadowDialog.getLatestDialog(), 2);
        assertEquals(WiFire.CAPTIVE_LOGIN_CANCELLED, shadowOf(activity).getResultCode());
        assertEquals("userCancelled", shadowOf(activity).getResultIntent().getStringExtra("reason"));
        assertEquals("captiveFail", event(-1).get("event"));
        assertEquals("userCancelled", event(-1).get("failureType"));

        activity = toPortal(open(new Intent(app, WiFireAutoLogin.class)));
        shadowOf(activity).clickMenuItem(R.id.skip_auto_login);
        try {
            // Option 0 retries by recreating the screen, which registers the new instance as the
            // network state listener and logs a captiveRetry event.
            choose(ShadowDialog.getLatestDialog(), 0);
        } catch (NullPointerException e) {
            // Robolectric's recreate ends in windowFocusChanged, which needs a free-running Choreographer
        }
        assertTrue(WiFire.networkStateListener instanceof WiFireAutoLogin && WiFire.networkStateListener != activity);
        assertEquals("captiveRetry", event(-1).get("event"));
        assertEquals("userRetry", event(-1).get("failureType"));
    }

    @Test
    public void inputRequestsOpenTheInputDialogWhichTheSmsOtpFills() {
        WiFireAutoLogin activity = toPortal(open(new Intent(app, WiFireAutoLogin.class)));
        activity.nativeInputRequired("[\"OTP\"]");
        idle();
        LoginInputDialog dialog = (LoginInputDialog) activity.getSupportFragmentManager().findFragmentByTag("LoginInputDialog");
        EditText field = dialog.getView().findViewById(R.id.input_edittext);
        assertEquals("OTP", field.getHint().toString());
        receiveSms("Your code is 482913");
        // The half second lets the OTP from the SMS go through: the field shows it, the dialog is
        // gone and the args carry it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
        assertEquals("482913", field.getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LoginInputDialog"));
        assertTrue(js(activity).contains("\"OTP\":\"482913\""));

        activity.errorWithInputReqd("{\"error\":[\"Wrong OTP\"],\"inputRequired\":[\"OTP\"]}");
        idle();
        dialog = (LoginInputDialog) activity.getSupportFragmentManager().findFragmentByTag("LoginInputDialog");
        // Each error line ends with a newline in the dialog's subtitle.
        assertEquals("Wrong OTP\n", ((TextView) dialog.getView().findViewById(R.id.input_subtitle)).getText().toString());
        // Cancelling the input dialog interrupts the login and shows its own alert.
        dialog.getView().findViewById(R.id.cancel).performClick();
        idle();
        assertEquals("Automatic login interrupted", text(ShadowDialog.getLatestDialog(), R.id.alertTitle));
    }

    @Test
    public void statesWithoutUserDetailsOnlineOnALocalNetworkAndWithoutWifi() {
        // With no saved details, the screen shows the brand image and asks for them first.
        app.getSharedPreferences("user_details", 0).edit().clear().commit();
        WiFireAutoLogin activity = open(new Intent(app, WiFireAutoLogin.class));
        assertTrue(activity.findViewById(R.id.brand_image).isShown());
        assertTrue(text(activity, R.id.subtitle).endsWith("and enter your details first."));

        WiFire.getInstance().setUserDetails("+91", "9876543210", null, "Asha");
        status.set(204);
        activity = open(new Intent(app, WiFireAutoLogin.class));
        assertEquals("This network already has internet access.", text(activity, R.id.subtitle));
        activity.finish();
        assertEquals(WiFire.CAPTIVE_LOGIN_SUCCESS, shadowOf(activity).getResultCode());

        // With the server stopped, the check gets no answer, which the screen reports as an
        // unreachable login page.
        server.stop(0);
        activity = open(new Intent(app, WiFireAutoLogin.class));
        assertEquals("The login page could not be reached.", text(activity, R.id.subtitle));
        activity.finish();
        assertEquals("WiFi does not have internet access", shadowOf(activity).getResultIntent().getStringExtra("reason"));

        SdkTestSupport.disconnect(app);
        assertEquals("Disconnected", text(open(new Intent(app, WiFireAutoLogin.class)), R.id.title));
    }

    @Test
    public void aScreenDestroyedWithoutFinishStopsPolling() {
        // probe runs the check the screen started before it was destroyed. Six seconds is longer
        // than the five the first test waits for a new check, so no started service means polling
        // stopped.
        Robolectric.buildActivity(WiFireAutoLogin.class, new Intent(app, WiFireAutoLogin.class)).setup().pause().stop().destroy();
        probe();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void otpIsTheFirstStandaloneRunOfFourToEightDigits() {
        assertEquals("482913", SMSReceiver.extractOtp("Your code is 482913."));
        // The first qualifying run wins: 1234 comes before the eight-digit 99887766.
        assertEquals("1234", SMSReceiver.extractOtp("PIN 1234, ref 99887766"));
        // Runs of ten and of three digits fall outside four to eight, and digits joined to letters
        // are not standalone.
        assertNull(SMSReceiver.extractOtp("Call 9876543210 or dial 123"));
        assertNull(SMSReceiver.extractOtp("code482913"));
    }
}
