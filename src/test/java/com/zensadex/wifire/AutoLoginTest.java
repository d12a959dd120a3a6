package com.zensadex.wifire;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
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
    final AtomicInteger status = new AtomicInteger(302);

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // the screen's bubbles animate for ever
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Location", "http://127.0.0.1/portal");
            ex.sendResponseHeaders(status.get(), -1);
            ex.close();
        });
        server.start();
        SdkTestSupport.connectWifi(app, "TestNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        assertNull(SdkTestSupport.initialiseSignedIn(app));
        Map<String, Object> config = new HashMap<>();
        config.put("ssidRegex", "Test.*");
        config.put("connectivityCheckUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204");
        SdkTestSupport.db().child("captiveConfig/config/local").setValue(config);
        CaptiveUtils.importScripts(app, "{\"login_engine\":\"/*engine*/\",\"TestNet\":\"/*page*/\"}", 3);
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
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(WiFiStateService.class.getName())) {
                WiFiStateService service = Robolectric.buildService(WiFiStateService.class, intent).create().get();
                service.onHandleIntent(intent);
                service.onDestroy();
            }
        }
        idle();
    }

    WiFireAutoLogin open(Intent intent) {
        WiFireAutoLogin activity = Robolectric.buildActivity(WiFireAutoLogin.class, intent).setup().get();
        idle();
        probe();
        return activity;
    }

    /** Opens the screen on the captive network and lets the web view reach the portal page. */
    WiFireAutoLogin openPortal() {
        WiFireAutoLogin activity = open(new Intent(app, WiFireAutoLogin.class));
        WebView web = web(activity);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("http://127.0.0.1/portal");
        idle();
        return activity;
    }

    static WebView web(WiFireAutoLogin activity) {
        return (WebView) activity.findViewById(R.id.captive_webview);
    }

    static String text(WiFireAutoLogin activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    List<Map<String, Object>> events() {
        final List<Map<String, Object>> events = new ArrayList<>();
        SdkTestSupport.db().child("events").child(app.getPackageName().replace('.', ':'))
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {
                        for (DataSnapshot child : snapshot.getChildren()) events.add((Map<String, Object>) child.getValue());
                    }

                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        return events;
    }

    List<Object> eventNames() {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> event : events()) names.add(event.get("event"));
        return names;
    }

    /** A GSM SMS-DELIVER PDU from 9876543210 with a UCS-2 body. */
    static byte[] pdu(String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 4, 10, (byte) 0x81, (byte) 0x89, 0x67, 0x45, 0x23, 0x01, 0, 8,
                0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0}, 0, 18);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    void receiveSms(String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) pdus[i] = pdu(parts[i]);
        new SMSReceiver().onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
        idle();
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    static void choose(Dialog dialog, int option) {
        ListView list = ((AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(option, null, list), option, option);
        idle();
    }

    @Test
    public void portalIsLoadedFilledAndLoggedInWithTheSmsOtp() {
        WifiNetwork hotspot = new WifiNetwork();
        hotspot.setPlaceName("Cafe");
        WiFireAutoLogin activity = open(new Intent(app, WiFireAutoLogin.class).putExtra("hotspot", hotspot));
        WebView web = web(activity);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/generate_204"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waiting_for_network).getVisibility());

        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("http://127.0.0.1/portal");
        idle();
        assertEquals("/*engine*/", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        activity.userLog(" Reading the login form ");
        idle();
        assertEquals("Reading the login form", text(activity, R.id.subtitle));
        activity.pageLoadComplete();
        idle();
        assertEquals("/*page*/", shadowOf(web).getLastEvaluatedJavascript());
        activity.regexesMatched("[\"otp_form\"]");

        receiveSms("Your code is 48", "2913 for TestNet");
        String args = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(args, args.startsWith("window.wifire_captive_args = ") && args.contains("\"OTP\":\"482913\"")
                && args.contains("\"PHONE\":\"9876543210\"") && args.contains("\"MANUALLOGIN\":false"));

        status.set(204);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        probe();
        assertEquals("You are online", text(activity, R.id.title));
        assertEquals("Enjoy free Wi-Fi at Cafe.", text(activity, R.id.subtitle));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        activity.finish();
        assertEquals(WiFire.CAPTIVE_LOGIN_SUCCESS, shadowOf(activity).getResultCode());
        List<Map<String, Object>> events = events();
        Map<String, Object> success = events.get(events.size() - 1);
        assertEquals("captiveSuccess", success.get("event"));
        assertTrue(eventNames().contains("captiveAttempt"));
        assertEquals(Collections.singletonList("otp_form"), success.get("regexesMatched"));
        assertEquals("TestNet", success.get("ssid"));
    }

    @Test
    public void failureOffersRetryManualLoginAndCancel() {
        WiFireAutoLogin activity = openPortal();
        activity.autoLoginFailure("noLoginForm");
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Automatic login failed", title(options));
        assertFalse(shadowOf(options).isCancelable());
        choose(options, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.ui_overlay).getVisibility());
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("\"MANUALLOGIN\":true"));
        shadowOf(activity).clickMenuItem(R.id.skip_auto_login);
        options = ShadowDialog.getLatestDialog();
        assertEquals("Login options", title(options));
        assertTrue(shadowOf(options).isCancelable());
        choose(options, 2);
        assertTrue(activity.isFinishing());
        assertEquals(WiFire.CAPTIVE_LOGIN_FAILED, shadowOf(activity).getResultCode());
        List<Object> names = eventNames();
        assertEquals(Arrays.asList("captiveFail", "captiveManual"), names.subList(names.size() - 2, names.size()));
        assertEquals("noLoginForm", events().get(names.size() - 2).get("failureType"));

        WiFireAutoLogin other = openPortal();
        shadowOf(other).clickMenuItem(R.id.skip_auto_login);
        choose(ShadowDialog.getLatestDialog(), 2);
        assertEquals(WiFire.CAPTIVE_LOGIN_CANCELLED, shadowOf(other).getResultCode());
        assertEquals("userCancelled", shadowOf(other).getResultIntent().getStringExtra("reason"));
        Map<String, Object> failure = events().get(events().size() - 1);
        assertEquals("captiveFail", failure.get("event"));
        assertEquals("userCancelled", failure.get("failureType"));

        WiFireAutoLogin third = openPortal();
        shadowOf(third).clickMenuItem(R.id.skip_auto_login);
        try {
            choose(ShadowDialog.getLatestDialog(), 0);
        } catch (NullPointerException e) {
            // Robolectric's recreate ends in windowFocusChanged, which needs a free-running Choreographer
        }
        assertTrue(WiFire.networkStateListener instanceof WiFireAutoLogin && WiFire.networkStateListener != third);
        Map<String, Object> retry = events().get(events().size() - 1);
        assertEquals("captiveRetry", retry.get("event"));
        assertEquals("userRetry", retry.get("failureType"));
    }

    @Test
    public void inputRequestsOpenTheInputDialogWhichTheSmsOtpFills() {
        WiFireAutoLogin activity = openPortal();
        activity.nativeInputRequired("[\"OTP\"]");
        idle();
        LoginInputDialog dialog = (LoginInputDialog) activity.getSupportFragmentManager().findFragmentByTag("LoginInputDialog");
        EditText field = dialog.getView().findViewById(R.id.input_edittext);
        assertEquals("OTP", field.getHint().toString());

        receiveSms("Your code is 482913");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
        assertEquals("482913", field.getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("LoginInputDialog"));
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("\"OTP\":\"482913\""));

        activity.errorWithInputReqd("{\"error\":[\"Wrong OTP\"],\"inputRequired\":[\"OTP\"]}");
        idle();
        dialog = (LoginInputDialog) activity.getSupportFragmentManager().findFragmentByTag("LoginInputDialog");
        assertEquals("Wrong OTP\n", ((TextView) dialog.getView().findViewById(R.id.input_subtitle)).getText().toString());
        dialog.getView().findViewById(R.id.cancel).performClick();
        idle();
        assertEquals("Automatic login interrupted", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void statesForMissingUserNoWifiLocalNetworkAndInternet() {
        app.getSharedPreferences("user_details", 0).edit().clear().commit();
        WiFireAutoLogin activity = open(new Intent(app, WiFireAutoLogin.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.brand_image).getVisibility());
        assertTrue(text(activity, R.id.subtitle).endsWith("and enter your details first."));

        WiFire.getInstance().setUserDetails("+91", "9876543210", null, "Asha");
        status.set(204);
        activity = open(new Intent(app, WiFireAutoLogin.class));
        assertEquals("This network already has internet access.", text(activity, R.id.subtitle));
        activity.finish();
        assertEquals(WiFire.CAPTIVE_LOGIN_SUCCESS, shadowOf(activity).getResultCode());

        server.stop(0);
        activity = open(new Intent(app, WiFireAutoLogin.class));
        assertEquals("The login page could not be reached.", text(activity, R.id.subtitle));
        activity.finish();
        assertEquals(WiFire.CAPTIVE_LOGIN_CANCELLED, shadowOf(activity).getResultCode());
        assertEquals("WiFi does not have internet access", shadowOf(activity).getResultIntent().getStringExtra("reason"));

        SdkTestSupport.disconnect(app);
        activity = open(new Intent(app, WiFireAutoLogin.class));
        assertEquals("Disconnected", text(activity, R.id.title));
    }

    @Test
    public void otpIsTheFirstStandaloneRunOfFourToEightDigits() {
        assertEquals("482913", SMSReceiver.extractOtp("Your code is 482913."));
        assertEquals("1234", SMSReceiver.extractOtp("PIN 1234, ref 99887766"));
        assertNull(SMSReceiver.extractOtp("Call 9876543210 or dial 123"));
        assertNull(SMSReceiver.extractOtp("code482913"));
    }
}
