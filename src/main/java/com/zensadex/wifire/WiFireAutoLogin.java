/*
 * Runs an assisted login to a Wi-Fi captive portal. pollRunnable calls startDetection every few
 * seconds, and the results come back through onResult. When a portal is detected, the network is
 * bound and the probe URL is loaded into the WebView. Once the page has redirected and passed 10%
 * progress, the WebChromeClient injects an arguments script and the login engine script. The page
 * then reports back through the "Android" JavaScript bridge: progress messages, input requests,
 * matched patterns and failures. Fields such as injected, loggedIn, manualLogin, argsJson, otp and
 * inputRequestCount gate updateState and the input dialogs. logBuilder gathers a trace that is
 * attached to each analytics event, and finish() sets the activity result.
 */
package com.zensadex.wifire;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.CaptivePortal;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensadex.wifire.core.WiFireLogger;
import com.zensadex.wifire.logininput.LoginInputDialog;
import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.interfaces.NetworkStateListener;
import com.zensadex.wifire.util.PageScriptStore;
import com.zensadex.wifire.util.StatusBarUtils;
import com.zensadex.wifire.views.WiFireProgressView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFireAutoLogin extends AppCompatActivity implements LoginInputDialog.LoginInputListener, NetworkStateListener {
    /**
     * Set to false in onResume and true in onPause. Because it is static, it reflects whichever
     * instance changed it last.
     */
    public static boolean isPaused = true;
    /**
     * The last state that updateState actually applied after its early returns. It is null until
     * the first call, and onCreateOptionsMenu and the skip item read it.
     */
    UiState uiState;
    /**
     * Created in onCreate without a looper argument, so it posts to the thread that ran onCreate.
     */
    Handler pollHandler;
    Handler mainHandler;
    TextView titleView;
    TextView ctaView;
    TextView waitingView;
    ImageView brandImage;
    WiFireProgressView progressView;
    FloatingActionButton fab;
    View rippleContainer;
    View uiOverlay;
    SwipeRefreshLayout refreshLayout;
    Context context;
    ContentLoadingProgressBar progressBar;
    AlertDialog loginDialog;
    /**
     * Set once the login scripts are injected and cleared only in onLost. While it is set,
     * updateState drops most states, onResume stops re-registering the network callback, and
     * WIFI_INTERNET counts as a successful login.
     */
    boolean injected = false;
    /**
     * Set the first time onResult sees WIFI_INTERNET, and reset only when the Wi-Fi connection is
     * lost.
     */
    boolean loggedIn = false;
    /**
     * True after the user picks the manual option in the options dialog. It is passed to page
     * scripts as MANUALLOGIN, and it keeps finish() from reporting a failure and onResult from
     * recording an automatic success.
     */
    boolean manualLogin = false;
    /**
     * The reason string placed in the result intent under "reason" and attached to failure and
     * retry events. It is set by the page, by network results before injection, by the options
     * dialog and by the back button.
     */
    String failureType;

    /**
     * Pattern names reported by the page through regexesMatched. The set drops duplicates, and
     * each event receives a fresh list copy.
     */
    HashSet<String> regexMatches = new HashSet<>();
    /**
     * Starts as cancelled. autoLoginFailure sets it to failed and an automatic success sets it to
     * success. The options dialog resets it to cancelled unless it is already failed.
     */
    int resultCode = WiFire.CAPTIVE_LOGIN_CANCELLED;
    /**
     * Maps each page log message to whether it has been shown as the subtitle yet. A HashMap does
     * not iterate in insertion order, so pending messages can appear in any order.
     */
    HashMap<String, Boolean> handledLogs = new HashMap<>();
    // True while userLogRunnable is posted and will look for new lines again
    boolean userLogPosted = false;
    private WebView webView;
    /**
     * The connectivity probe URL for the current SSID. onProgressChanged compares the WebView URL
     * with it to tell the probe load from the portal page it redirects to.
     */
    private URL captiveUrl;
    private TextView subtitleView;
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    boolean networkCallbackRegistered = false;
    /**
     * On API 24 and later it comes from the launching intent. Otherwise it is looked up when a
     * portal is detected, and it is cleared in onLost.
     */
    Network network;
    /**
     * Supplied by the system intent on API 24 and later. Once the portal login succeeds, the
     * system is told the portal was dismissed.
     */
    CaptivePortal captivePortal;
    ColorFilter colorFilter;
    /**
     * Optional parcelable extra. When it has a place name, the success subtitle uses it.
     */
    WifiNetwork hotspot;
    WifiManager wifiManager;
    /**
     * The last error text from errorWithInputReqd. When it is set, finish() reports a provider
     * error instead of a plain login failure.
     */
    String errorText;
    /**
     * Arguments passed to the page. onPageStarted resets it to null, every args injection rebuilds
     * it with MANUALLOGIN, and onSubmitted replaces it with the submitted form data.
     */
    JSONObject argsJson = null;
    /**
     * Filled either by the SMS broadcast or by the first form submission that contains OTP. Once
     * it is set, a request for only an OTP opens no dialog.
     */
    String otp = null;
    /**
     * Number of input dialogs shown since the last page start. userInputDialog refuses a second
     * dialog unless error text comes with it, and errorWithInputReqd reopens the dialog only when
     * the count is exactly 1.
     */
    int inputRequestCount = 0;
    /**
     * Counts finished loads for the whole life of the activity, so only the first load adds no
     * progress.
     */
    int pageLoadCount = 0;
    /**
     * A trace of loads, injections, page messages and user actions. Its current text is attached
     * to every failure, retry, manual and success event.
     */
    StringBuilder logBuilder = new StringBuilder();
    /**
     * Registered for local "otpReceived" broadcasts when a portal is detected. It stores the OTP
     * and injects the arguments again, so a page that is already running gets the code.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            otp = intent.getStringExtra("otp");
            if (argsJson == null) {
                argsJson = new JSONObject();
            }
            try {
                argsJson.put("MANUALLOGIN", manualLogin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The receiver's context parameter shadows the field, so the activity's context is
            // named explicitly here.
            String js = CaptiveUtils.buildArgsScript(WiFireAutoLogin.this.context, otp, argsJson);
            injectScript(js);
            reportEvent("Captive SMS received", null);
            logBuilder.append("\nreceived otp");
        }
    };
    // Re-checks the network state every five seconds
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run triggers a fresh check whose outcome arrives in onResult. Before injection,
            // that can reload the probe URL again.
            startDetection();
            // Reposts itself until finish() or onDestroy removes it, so polling continues through
            // the whole login.
            pollHandler.postDelayed(this, 5_000);
        }
    };

    // Shows the next portal log message not yet shown as subtitle, one at a time
    Runnable userLogRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that, if this run ends without rescheduling, the next userLog call
            // can post the runnable again.
            userLogPosted = false;
            try {
                // Stops once logged in or off Wi-Fi. Any messages still pending stay unshown until
                // a new userLog call starts the chain again.
                if (loggedIn || !WifiConnector.isWifiConnected(context)) return;
                boolean modified = false;
                // Shows at most one pending message per run and marks it shown, adding 4 to the
                // ring each time.
                for (Map.Entry<String, Boolean> entry : handledLogs.entrySet()) {
                    String key = entry.getKey();
                    boolean status = entry.getValue();
                    if (!status) {
                        setSubtitle(WifiConnector.formatLogMessage(key));
                        handledLogs.put(key, true);
                        progressView.setProgress(progressView.getProgress() + 4);
                        modified = true;
                        break;
                    }
                }
                // Reschedules only after showing something. For example, three messages queued
                // together appear at 0, 650 and 1300 ms and add 12 to the ring. The run at 1950 ms
                // finds nothing and the chain stops.
                if (modified && !loggedIn && WifiConnector.isWifiConnected(context)) {
                    userLogPosted = true;
                    mainHandler.postDelayed(this, 650);
                }
            } catch (Exception e) {
                // Exceptions without a message are dropped silently.
                if (e.getMessage() != null) {
                    WiFireLogger.error(e.getMessage());
                }
            }
        }
    };

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.pre_captive_toolbar));
        getSupportActionBar().setTitle(context.getString(R.string.login_assistant));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_36dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rippleContainer = findViewById(R.id.ripple_container);
        uiOverlay = findViewById(R.id.ui_overlay);

        // Giving the overlay a click listener makes it consume taps, so the WebView underneath
        // cannot be touched while the overlay is visible.
        uiOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        waitingView = (TextView) findViewById(R.id.waiting_for_network);
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.webview_progress);
        progressBar.setMax(100);
        webView = (WebView) findViewById(R.id.captive_webview);
        // Both the injected scripts and the bridge callbacks rely on JavaScript being enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        // Below API 17 a page could reach any public method of the bridge through reflection.
        if (Build.VERSION.SDK_INT >= 17) {
            // Exposes this activity's @JavascriptInterface methods to page scripts under the name
            // "Android". These methods run on a WebView thread, not the main thread.
            webView.addJavascriptInterface(this, "Android");
        }

        CookieManager cm = CookieManager.getInstance();
        // Portal sessions usually depend on cookies. On API 21 and later, third-party cookies are
        // enabled separately for each WebView.
        cm.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= 21) {
            cm.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= 19) {

        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Skips about:blank, which stopWebView loads when it flushes the page.
                if (!webView.getUrl().equals("about:blank")) {
                    // The first half of page progress fills the whole bar, so 30 shows as 60. Past
                    // 50, the bar is hidden, except on the probe URL itself, where it keeps its
                    // last value.
                    if (newProgress < 50) {
                        progressBar.setProgress(newProgress * 2);
                    } else if (!(webView.getUrl().equals(captiveUrl.toString()))) {
                        progressBar.hide();
                    }

                    // Injection happens only after the probe has redirected to another page, once
                    // progress passes 10 and while the tag is null. onPageStarted clears the tag
                    // and this block sets it, so each page load is injected once: at progress 5
                    // nothing happens, at 20 the scripts go in, and at 40 the tag blocks a repeat.
                    if (!loggedIn && !(webView.getUrl().equals(captiveUrl.toString()))
                            && newProgress > 10 && webView.getTag() == null) {
                        // Called before injected is set, because updateState drops
                        // LOGIN_IN_PROGRESS once injected is true.
                        updateState(UiState.LOGIN_IN_PROGRESS);
                        injected = true;
                        webView.setTag("");
                        WiFireLogger.debug("WiFireAutoLogin", " injection time " + webView.getUrl());
                        if (argsJson == null) {
                            argsJson = new JSONObject();
                        }
                        try {
                            argsJson.put("MANUALLOGIN", manualLogin);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The arguments script is injected first and the login engine second. The
                        // engine is skipped if loadScript returns null.
                        String js = CaptiveUtils.buildArgsScript(context, otp, argsJson);
                        injectScript(js);
                        String loginEngine = CaptiveUtils.loadScript(context, "login_engine");
                        if (loginEngine != null) {
                            injectScript(loginEngine);
                        }
                    }
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoadCount++;
                // The first finished load gets no progress bump. Each later load, such as the
                // portal's redirects or form posts, adds 10.
                if (pageLoadCount > 1) {
                    progressView.setProgress(progressView.getProgress() + 10);
                }
                // Ends the pull-to-refresh spinner after a reload.
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                WiFireLogger.debug("WiFireAutoLogin", "loaded " + url);
                logBuilder.append("\n Loaded ").append(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new page start resets the per-page state. Injection is allowed again, and
                // queued messages, arguments and the input dialog count are cleared. The otp field
                // is kept.
                webView.setTag(null);
                handledLogs.clear();
                argsJson = null;
                inputRequestCount = 0;
                WiFireLogger.debug("WiFireAutoLogin", "loading " + url);
                logBuilder.append("\n Loading ").append(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A sub-resource that fails, such as an image, leaves the loaded page as it is.
                if (request.isForMainFrame()) {
                    // updateState still drops this once logged in, or when no SSID is known.
                    updateState(UiState.LOGIN_ERROR);
                }
            }
        });
        progressView = (WiFireProgressView) findViewById(R.id.wifire_progress);
        progressView.hideRing();
        brandImage = (ImageView) findViewById(R.id.brand_image);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        ctaView = (TextView) findViewById(R.id.cta_name);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.webview_swipe_refresh);
        // Pulling down reloads the page, and the new load clears the tag so the scripts are
        // injected again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
    }


    /**
     * The only place the screen changes. It filters the requested state against loggedIn and
     * injected, then sets visibility, subtitle, button action and menu for the one state that
     * passes.
     */
    private void updateState(UiState state) {
        String ssid = WifiConnector.getCurrentSsid(context);
        // The title follows the SSID. When the SSID is unknown, the final states OVER_TO_THE_USER,
        // LOGIN_SUCCESS and LOGIN_ERROR are ignored entirely, while the other states continue.
        if (ssid != null) {
            titleView.setText(ssid);
        } else if (state == UiState.OVER_TO_THE_USER || state == UiState.LOGIN_SUCCESS || state == UiState.LOGIN_ERROR) {
            return;
        }

        // After login, any input and options dialogs are closed, and only NO_WIFI and
        // LOGIN_SUCCESS are shown.
        if (loggedIn) {
            LoginInputDialog.sendInputUpdate(context);
            dismissDialog();
            if (state != UiState.NO_WIFI && state != UiState.LOGIN_SUCCESS) {
                return;
            }
        } else if (injected) {
            switch (state) {
                case NO_WIFI:
                case LOGIN_SUCCESS:
                case LOGIN_ERROR:
                case OVER_TO_THE_USER:
                    LoginInputDialog.sendInputUpdate(context);
                    dismissDialog();
                    break;
                default:
                    return;
            }
        }

        // Emptying the queue for these states means a pending userLogRunnable finds nothing and
        // leaves the subtitle alone.
        if (state == UiState.NO_WIFI || state == UiState.OVER_TO_THE_USER || state == UiState.LOGIN_SUCCESS || state == UiState.LOGIN_ERROR) {
            handledLogs.clear();
        }
        // Shared visibility defaults are reset before each state adjusts its own views.
        brandImage.setVisibility(View.GONE);
        waitingView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        uiOverlay.setVisibility(View.VISIBLE);
        uiState = state;
        // The skip menu item's visibility depends on uiState, so the menu is rebuilt whenever the
        // state changes.
        invalidateOptionsMenu();

        switch (state) {
            case NO_WIFI:
                progressView.hideRing();
                titleView.setText(R.string.captive_title_disconnected);
                rippleContainer.setVisibility(View.VISIBLE);
                setSubtitle(context.getString(R.string.captive_subtitle_disconnected));
                ctaView.setText(R.string.captive_action_close);
                // The button's listener is replaced in every state, so tapping it always acts on
                // the state shown last.
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                fab.setImageResource(R.drawable.ic_clear_white_36dp);
                fab.show();
                ctaView.setVisibility(View.VISIBLE);
                hideBubbles();
                break;
            case WIFI_LOCAL:
                progressView.hideRing();
                rippleContainer.setVisibility(View.VISIBLE);
                setSubtitle(context.getString(R.string.captive_subtitle_connectivity_issue));
                ctaView.setText(R.string.captive_action_close);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                fab.setImageResource(R.drawable.ic_clear_white_36dp);
                hideBubbles();
                fab.show();
                ctaView.setVisibility(View.VISIBLE);
                break;
            case LOGIN_ERROR:
                progressView.hideRing();
                rippleContainer.setVisibility(View.VISIBLE);
                setSubtitle(context.getString(R.string.captive_subtitle_failed));
                ctaView.setText(R.string.captive_action_retry);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry reports the attempt and recreates the activity, which starts
                        // detection from scratch.
                        reportRetry();
                        recreate();
                    }
                });
                hideBubbles();
                fab.show();
                ctaView.setVisibility(View.VISIBLE);
                fab.setImageResource(R.drawable.ic_replay_black_24dp);
                break;
            // Shown when no user details are stored, in which case onCreate never starts polling.
            // The button opens this app's own launch activity and closes this screen.
            case USER_DATA_UNAVAILABLE:
                rippleContainer.setVisibility(View.GONE);
                final PackageManager packageManager = getPackageManager();
                final String packageName = getPackageName();
                ApplicationInfo applicationInfo = null;
                try {
                    applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException ignored) {
                }
                final String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
                setSubtitle(String.format(context.getString(R.string.captive_subtitle_no_user_data), applicationName));

                final String ctaText = String.format(context.getString(R.string.captive_action_launch_app), applicationName);
                ctaView.setText(ctaText);
                try {
                    final Drawable icon = packageManager.getApplicationIcon(packageName);
                    brandImage.setImageDrawable(icon);
                } catch (final PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                fab.setImageResource(R.drawable.ic_chevron_right_black_24dp);
                fab.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(packageManager.getLaunchIntentForPackage(packageName));
                        finish();
                    }
                });
                fab.show();
                ctaView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                brandImage.setVisibility(View.VISIBLE);
                break;
            // Reached only before injection, meaning internet was already available without
            // logging in.
            case WIFI_INTERNET:
                progressView.hideRing();
                rippleContainer.setVisibility(View.VISIBLE);
                setSubtitle(context.getString(R.string.captive_subtitle_internet_already));
                ctaView.setText(R.string.captive_action_close);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                fab.setImageResource(R.drawable.ic_clear_white_36dp);
                fab.show();
                ctaView.setVisibility(View.VISIBLE);
                startBubbleAnimation();
                break;

            case LOGIN_IN_PROGRESS:
                progressView.showRing();
                // Progress starts at 0 and is then raised by page messages (4 each) and later page
                // loads (10 each).
                progressView.setProgress(0);
                rippleContainer.setVisibility(View.VISIBLE);
                startBubbleAnimation();
                progressView.showRing();
                fab.hide();
                ctaView.setVisibility(View.GONE);
                reportEvent("Captive web form loaded", null);
                break;

            case LOGIN_SUCCESS:
                progressView.showRing();
                progressView.setProgress(100);
                rippleContainer.setVisibility(View.GONE);
                // Uses the hotspot's place name in the subtitle when one is known.
                if (hotspot != null && hotspot.getPlaceName() != null) {
                    setSubtitle(String.format(context.getString(R.string.captive_subtitle_enjoy_place), hotspot.getPlaceName()));
                } else {
                    setSubtitle(context.getString(R.string.captive_subtitle_enjoy));
                }
                ctaView.setText(R.string.captive_action_start_browsing);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
                        startActivity(intent);
                        finish();
                    }
                });
                fab.setImageResource(R.drawable.ic_done);
                titleView.setText(R.string.captive_title_online);
                fab.show();
                ctaView.setVisibility(View.VISIBLE);
                hideBubbles();
                break;
            case OVER_TO_THE_USER:
                // Hides the overlay so the user can fill in the portal page. The arguments are
                // injected again with the current MANUALLOGIN flag, and the page is made focusable
                // for keyboard input.
                uiOverlay.setVisibility(View.GONE);
                hideBubbles();
                fab.hide();
                ctaView.setVisibility(View.GONE);
                if (argsJson == null) argsJson = new JSONObject();
                try {
                    argsJson.put("MANUALLOGIN", manualLogin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String js = CaptiveUtils.buildArgsScript(context, otp, argsJson);
                injectScript(js);
                webView.setFocusable(true);
                webView.setFocusableInTouchMode(true);
                refreshLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                break;
            case ANALYSING:
                // Shows the waiting text with no overlay or bubbles while detection runs.
                waitingView.setVisibility(View.VISIBLE);
                uiOverlay.setVisibility(View.GONE);
                hideBubbles();
                rippleContainer.setVisibility(View.GONE);
                fab.hide();
                ctaView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Runs a script in the current page. The log entry tells arguments scripts, recognised by the
     * "wifire_captive_args" marker, apart from other scripts.
     */
    private void injectScript(final String js) {
        if (js.contains("wifire_captive_args")) {
            logBuilder.append("\n Injecting args");
        } else {
            logBuilder.append("\n Injecting script");
        }
        // API 19 and later evaluate the script directly and log its result. Older versions load it
        // as a javascript: URL posted to the view's queue.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    WiFireLogger.debug("WiFireAutoLogin injection", s);
                }
            });
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(CaptiveUtils.toJavascriptUrl(js));
                }
            });
        }
    }

    private void reportEvent(String action, ConnectionEvent connectionEvent) {
        // The current SSID is the label. connectionEvent may be null for events without extra
        // detail.
        new AnalyticsTracker.EventBuilder(context).setCategory("Captive auto-login").setAction(action).setLabel(WifiConnector.getCurrentSsid(context)).setTracker(connectionEvent).send();
    }

    /**
     * pauseTimers pauses JavaScript timers for every WebView in the process. onResult resumes them
     * before it loads the probe again.
     */
    private void stopWebView(boolean flush) {
        webView.pauseTimers();
        if (flush) {
            // Flushing empties the document, then replaces it with about:blank, which
            // onProgressChanged ignores, or with clearView on versions before 18.
            injectScript("document.open();document.close();");
            if (Build.VERSION.SDK_INT < 18) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    /**
     * Pulses two bubbles forever, with the second starting 400 ms after the first. Each call also
     * replaces the container's tap handler with a one-off touch bubble.
     */
    private void startBubbleAnimation() {
        final View bubble1 = findViewById(R.id.login_bubble);
        final View bubble2 = findViewById(R.id.login_bubble2);
        final View touchBubble = findViewById(R.id.touch_bubble);

        bubble1.setVisibility(View.VISIBLE);

        AnimationSet bubble1Animation = new AnimationSet(true);
        bubble1Animation.setInterpolator(new DecelerateInterpolator());
        bubble1Animation.addAnimation(createScaleAnimation());
        bubble1Animation.addAnimation(createAlphaAnimation());

        final AnimationSet bubble2Animation = new AnimationSet(true);
        bubble2Animation.setInterpolator(new DecelerateInterpolator());
        bubble2Animation.addAnimation(createScaleAnimation());
        bubble2Animation.addAnimation(createAlphaAnimation());

        bubble1.startAnimation(bubble1Animation);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bubble2.setVisibility(View.VISIBLE);
                bubble2.startAnimation(bubble2Animation);
            }
        }, 400);

        rippleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchBubble.setVisibility(View.VISIBLE);
                AnimationSet touchAnimation = new AnimationSet(true);
                touchAnimation.setInterpolator(new DecelerateInterpolator());
                ScaleAnimation scaleAnimation = createScaleAnimation();
                AlphaAnimation alphaAnimation = createAlphaAnimation();
                // The touch pulse runs 1.2 s per pass with one repeat, and the bubble is hidden
                // when the scale animation ends.
                alphaAnimation.setDuration(1_200);
                alphaAnimation.setRepeatMode(0);
                alphaAnimation.setRepeatCount(1);
                scaleAnimation.setDuration(1_200);
                scaleAnimation.setRepeatMode(0);
                scaleAnimation.setRepeatCount(1);
                touchAnimation.addAnimation(alphaAnimation);
                touchAnimation.addAnimation(scaleAnimation);
                touchBubble.startAnimation(touchAnimation);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        touchBubble.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });
    }

    private void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    /**
     * Stops and hides the two pulsing bubbles. The touch bubble hides itself when its own
     * animation ends.
     */
    private void hideBubbles() {
        View bubble1 = findViewById(R.id.login_bubble);
        View bubble2 = findViewById(R.id.login_bubble2);
        View touchBubble = findViewById(R.id.touch_bubble);
        bubble1.clearAnimation();
        bubble2.clearAnimation();
        bubble1.setVisibility(View.GONE);
        bubble2.setVisibility(View.GONE);
    }

    /**
     * The options array is used by index: 0 retries, 1 hands the page to the user, and 2 closes.
     * Does nothing once the activity is finishing.
     */
    private void showOptionsDialog(String title) {
        if (!isFinishing()) {
            String[] options = getResources().getStringArray(R.array.captive_login_options);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(title);
            // Only the normal title, used by the skip menu item, can be dismissed. The failure and
            // interruption titles force a choice.
            boolean isCancellable = title.equals(context.getString(R.string.captive_options_title_normal));
            dialogBuilder.setCancelable(isCancellable);
            dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // A failure reported by the page is kept. Any other code, including a recorded
                    // success, becomes cancelled.
                    if (resultCode != WiFire.CAPTIVE_LOGIN_FAILED) resultCode = WiFire.CAPTIVE_LOGIN_CANCELLED;
                    switch (i) {
                        case 0:
                            manualLogin = false;
                            reportRetry();
                            recreate();
                            break;
                        case 1:
                            failureType = "userManual";
                            manualLogin = true;
                            updateState(UiState.OVER_TO_THE_USER);
                            reportManualLogin();
                            break;
                        case 2:
                            failureType = "userCancelled";
                            finish();
                            break;
                    }
                }
            });
            // Any exception from creating or showing the dialog is swallowed and no dialog
            // appears.
            try {
                loginDialog = dialogBuilder.create();
                loginDialog.show();
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Grows from 10% to full size around the view's centre over 2 s, keeps the end frame and
     * repeats without end.
     */
    private ScaleAnimation createScaleAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleAnimation.setDuration(2000);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatMode(-1);
        scaleAnimation.setRepeatCount(AnimationSet.INFINITE);
        return scaleAnimation;
    }

    private AlphaAnimation createAlphaAnimation() {
        // Fades from opaque to transparent over the same 2 s as the scale, so each pulse grows
        // while it fades.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setRepeatMode(-1);
        alphaAnimation.setRepeatCount(AlphaAnimation.INFINITE);
        return alphaAnimation;
    }

    private void startDetection() {
        // The listener is a static field, so each call points the service's results at this
        // instance, and they arrive in onResult.
        WiFire.networkStateListener = this;
        WiFiStateService.startCheck(context);
    }

    private void reportLoginFailure() {
        // Sent when the page reports a failure, or from finish() when nothing else explains the
        // exit.
        ConnectionEvent connectionEvent = new ConnectionEvent(context, ConnectionEvent.eventMap.get("Captive login failure"))
                .setSsid(WifiConnector.getCurrentSsid(context)).setFailureType(failureType).setRegexesMatched(new ArrayList<String>(regexMatches)).setLog(logBuilder.toString());
        reportEvent("Captive login failure", connectionEvent);
    }

    private void reportProviderError() {
        // Sent from finish() instead of a plain failure when the portal returned error text.
        ConnectionEvent connectionEvent = new ConnectionEvent(context, ConnectionEvent.eventMap.get("Captive provider error"))
                .setSsid(WifiConnector.getCurrentSsid(context)).setRegexesMatched(new ArrayList<String>(regexMatches)).setLog(logBuilder.toString()).setError(errorText);
        reportEvent("Captive provider error", connectionEvent);
    }

    private void dismissDialog() {
        // Any exception from dismissing is swallowed.
        try {
            if (loginDialog != null && loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setColor(this, Color.BLACK);
        setContentView(R.layout.activity_wi_fire_auto_login);
        WiFireStore.initFirebase(getApplicationContext());
        // initViews reads context, so it must be assigned before that call.
        context = this;
        colorFilter = new PorterDuffColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
        initViews();
        startBubbleAnimation();
        manualLogin = false;
        hotspot = getIntent().getParcelableExtra("hotspot");
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // On API 24 and later, the portal handle and network are read from the launching intent,
        // and either may be absent.
        if (Build.VERSION.SDK_INT > 23) {
            captivePortal = getIntent().getParcelableExtra(ConnectivityManager.EXTRA_CAPTIVE_PORTAL);
            network = getIntent().getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);
            logBuilder.append("\nStarted from system notification");
        }

        // Uses the SSID-specific probe URL when one exists, and the service's default otherwise.
        String url = CaptiveUtils.getConnectivityUrl(WifiConnector.getCurrentSsid(context), null);
        if (url == null) {
            url = WiFiStateService.defaultProbeUrl;
        }
        try {
            captiveUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Bridge methods run off the main thread, so userLog posts through a handler bound to the
        // main looper.
        mainHandler = new Handler(Looper.getMainLooper());
        pollHandler = new Handler();
        if (Build.VERSION.SDK_INT >= 21) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Network callbacks arrive off the main thread, so UI work is posted to the
                    // main looper. A new network restarts detection only when it is Wi-Fi and user
                    // details exist.
                    if (WiFireUser.hasUserDetails(context)) {
                        boolean isWifi = false;
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (connectivityManager.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                                isWifi = true;
                            }
                        }
                        if (isWifi) {
                            Handler handler = new Handler(getApplicationContext().getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateState(UiState.ANALYSING);
                                    startDetection();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onLost(Network network) {
                    if (WiFireUser.hasUserDetails(context) && Build.VERSION.SDK_INT >= 21) {
                        Handler handler = new Handler(getApplicationContext().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Losing one network does not mean Wi-Fi is gone, so the state is
                                // checked again. The reset of injected and loggedIn lets a later
                                // connection run the whole login again.
                                if (Build.VERSION.SDK_INT >= 21 && !WifiConnector.isWifiConnected(context)) {
                                    failureType = "WiFi Disconnected";
                                    updateState(UiState.NO_WIFI);
                                    WiFireAutoLogin.this.network = null;
                                    injected = false;
                                    loggedIn = false;
                                    stopWebView(true);
                                }
                            }
                        });
                    }
                }
            };
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            networkCallbackRegistered = true;
        }

        // Without user details there is no polling. The screen only offers to open the app.
        if (WiFireUser.hasUserDetails(context)) {
            pollHandler.post(pollRunnable);
        } else {
            updateState(UiState.USER_DATA_UNAVAILABLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // The registered flag prevents a second unregister, which would throw for a callback that
        // is not registered.
        if (Build.VERSION.SDK_INT >= 21 && connectivityManager != null && networkCallback != null && networkCallbackRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallbackRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // Re-registers only while nothing has been injected, so after a pause during a login,
        // network changes reach this screen only through polling.
        if (Build.VERSION.SDK_INT >= 21 && connectivityManager != null && networkCallback != null && !injected && !networkCallbackRegistered) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            networkCallbackRegistered = true;
        }
    }

    @JavascriptInterface
    public void autoLoginFailure(String failureType) {
        this.failureType = failureType;
        resultCode = WiFire.CAPTIVE_LOGIN_FAILED;
        WiFireLogger.debug("WebInterface failure", failureType);
        logBuilder.append("\nFailure ").append(failureType);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showOptionsDialog(context.getString(R.string.captive_options_title_failed));
            }
        });
        reportLoginFailure();
    }

    @JavascriptInterface
    public void userLog(String message) {
        if (!handledLogs.containsKey(message)) {
            handledLogs.put(message, false);
            if (!userLogPosted) {
                userLogPosted = true;
                mainHandler.post(userLogRunnable);
            }
        }
    }

    @JavascriptInterface
    public void log(String message) {
        logBuilder.append("\nLog ").append(message);
        WiFireLogger.debug("WiFireAutoLogin log", message);
    }

    @JavascriptInterface
    public void pageLoadComplete() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String script = PageScriptStore.getScript(WifiConnector.getCurrentSsid(context));
                if (script != null) {
                    CaptiveUtils.applyPageScript(context, webView, script);
                }
            }
        });
    }

    @JavascriptInterface
    public void regexesMatched(String matchJson) {
        try {
            JSONArray array = new JSONArray(matchJson);
            for (int i = 0; i < array.length(); i++) {
                regexMatches.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (failureType == null && !loggedIn) {
            failureType = "userCancelled";
        }
        super.onBackPressed();
    }

    private void reportRetry() {
        // Overwrites any earlier reason before reporting, so a retry event always carries
        // "userRetry".
        failureType = "userRetry";
        ConnectionEvent connectionEvent = new ConnectionEvent(context, ConnectionEvent.eventMap.get("Captive retry"))
                .setSsid(WifiConnector.getCurrentSsid(context)).setFailureType(failureType).setRegexesMatched(new ArrayList<String>(regexMatches)).setLog(logBuilder.toString());
        reportEvent("Captive retry", connectionEvent);
    }

    private void reportManualLogin() {
        ConnectionEvent connectionEvent = new ConnectionEvent(context, ConnectionEvent.eventMap.get("Captive login manually"))
                .setSsid(WifiConnector.getCurrentSsid(context)).setRegexesMatched(new ArrayList<String>(regexMatches)).setLog(logBuilder.toString()).setError(errorText);
        reportEvent("Captive login manually", connectionEvent);
    }

    @JavascriptInterface
    public void nativeInputRequired(final String jsonArrayString) {
        WiFireLogger.debug("WebInterface native", jsonArrayString);
        logBuilder.append("\nInputRequired ").append(jsonArrayString);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray inputReq = new JSONArray(jsonArrayString);
                    if (inputReq.length() > 0) {
                        if (inputReq.length() == 1) {
                            if (inputReq.getString(0).equalsIgnoreCase("otp")) {
                                if (otp == null) {
                                    userInputDialog(inputReq, null);
                                }
                            } else {
                                userInputDialog(inputReq, null);
                            }
                        } else {
                            if (inputRequestCount == 0) {
                                userInputDialog(inputReq, null);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void autoLoginSuccess(String success) {
        logBuilder.append("\nSuccess ").append(success);
        WiFireLogger.debug("WebInterface success", success);
    }

    @JavascriptInterface
    public void errorWithInputReqd(final String jsonString) {
        WiFireLogger.debug("WebInterface errorWithInputReqd", jsonString);
        logBuilder.append("\nErrorWithInputRequired ").append(jsonString);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject errorWithInput = new JSONObject(jsonString);
                    String errorText = null;
                    JSONArray inputReq = null;
                    if (errorWithInput.has("error")) {
                        JSONArray errorArray = errorWithInput.getJSONArray("error");
                        errorText = "";
                        for (int i = 0; i < errorArray.length(); i++) {
                            errorText += errorArray.get(i) + "\n";
                        }
                    }
                    if (errorWithInput.has("inputRequired")) {
                        inputReq = errorWithInput.getJSONArray("inputRequired");
                    }
                    if (inputReq != null && inputReq.length() > 0 && inputRequestCount == 1) {
                        WiFireAutoLogin.this.errorText = errorText;
                        userInputDialog(inputReq, errorText);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing without Wi-Fi. A second prompt needs error text.
     */
    public void userInputDialog(JSONArray inputRequired, String errorText) {
        if (!WifiConnector.isWifiConnected(context)) {
            return;
        }
        if (inputRequestCount > 0 && errorText == null) return;
        try {
            FragmentManager fm = getSupportFragmentManager();
            LoginInputDialog inputDialog = LoginInputDialog.newInstance(inputRequired, errorText);
            // Retaining the instance keeps the dialog across configuration changes.
            inputDialog.setRetainInstance(true);
            inputDialog.show(fm, "LoginInputDialog");
            // Counted only after show succeeds. show throws IllegalStateException after the state
            // is saved, and that case is swallowed here.
            inputRequestCount++;
            logBuilder.append("\nUser input requested");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancelled() {
        logBuilder.append("\nUser input cancelled");
        showOptionsDialog(context.getString(R.string.captive_options_title_interrupted));
    }

    @Override
    public void onSubmitted(JSONObject data) {
        logBuilder.append("\nUser input received");
        // The OTP is taken only from the first form that carries it. MANUALLOGIN is added to the
        // data only in that case.
        if (data.has("OTP") && otp == null) {
            try {
                otp = data.getString("OTP");
                data.put("MANUALLOGIN", manualLogin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setSubtitle("Filling received data");
        String js = CaptiveUtils.buildArgsScript(context, otp, data);
        injectScript(js);
        // ARGS_UPDATED resets the count to 1, so one more error-driven prompt can follow. The key
        // is removed after the script is built and before the data is kept as argsJson.
        if (data.has("ARGS_UPDATED")) {
            data.remove("ARGS_UPDATED");
            inputRequestCount = 1;
        }
        argsJson = data;
        reportEvent("Captive enter OTP manually", null);
    }

    @Override
    public void finish() {
        Intent resultIntent = new Intent();
        if (!loggedIn && !manualLogin) {
            resultIntent.putExtra("reason", failureType);
            if (resultCode == WiFire.CAPTIVE_LOGIN_CANCELLED) {
                if (errorText != null) {
                    reportProviderError();
                } else {
                    reportLoginFailure();
                }
            }
        }

        // The result is set before super.finish() so the caller receives the code and reason.
        setResult(resultCode, resultIntent);

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // The page is flushed, both runnables are removed, and on API 21 and later the process is
        // unbound from the Wi-Fi network.
        if (webView != null) {
            stopWebView(true);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacks(userLogRunnable);
        }
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            CaptiveUtils.unbindNetwork(context);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroyed without finish(), on rotation or by the system, the screen still lets go of
        // the SMS receiver and stops its runnables.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
        mainHandler.removeCallbacks(userLogRunnable);
        pollHandler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_captive_login, menu);
        MenuItem item = menu.findItem(R.id.skip_auto_login);
        if(uiState != null && item != null) {
            switch(uiState) {
                case ANALYSING:
                case LOGIN_IN_PROGRESS:
                case OVER_TO_THE_USER:
                    item.setVisible(true);
                    break;
                default:
                    item.setVisible(false);
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.skip_auto_login:
                if(uiState != null) {
                    switch (uiState) {
                        case ANALYSING:
                        case LOGIN_IN_PROGRESS:
                        case OVER_TO_THE_USER:
                            showOptionsDialog(context.getString(R.string.captive_options_title_normal));
                            break;
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResult(WiFiState result) {
        switch (result) {
            case NO_WIFI:
                if (!injected) {
                    failureType = "WiFi not connected";
                }
                updateState(UiState.NO_WIFI);
                break;
            case WIFI_LOCAL:
                if (!injected) {
                    failureType = "WiFi does not have internet access";
                }
                updateState(UiState.WIFI_LOCAL);
                break;
            case WIFI_INTERNET:
                // Before injection, this means internet was already available. After injection,
                // the first occurrence means the login worked: the page is flushed, success is
                // shown and the system portal is marked dismissed.
                if (!injected) {
                    updateState(UiState.WIFI_INTERNET);
                } else {
                    if (!loggedIn) {
                        stopWebView(true);
                        updateState(UiState.LOGIN_SUCCESS);
                        if (Build.VERSION.SDK_INT >= 23 && captivePortal != null)
                            captivePortal.reportCaptivePortalDismissed();
                        progressView.setProgress(100);
                    }
                }
                // Marked only once. The success code and event apply only to automatic logins, and
                // finish() reports no failure once this flag is set, even when no login was
                // needed.
                if (!loggedIn) {
                    loggedIn = true;
                    if (!manualLogin) {
                        resultCode = WiFire.CAPTIVE_LOGIN_SUCCESS;
                        ConnectionEvent successEvent = new ConnectionEvent(context, ConnectionEvent.eventMap.get("Captive auto-login success"))
                                .setSsid(WifiConnector.getCurrentSsid(context)).setRegexesMatched(new ArrayList<String>(regexMatches)).setLog(logBuilder.toString());
                        reportEvent("Captive auto-login success", successEvent);
                    }
                }
                break;
            case WIFI_CAPTIVE_PORTAL:
                // Runs only before injection, so until the scripts go in, each poll that still
                // sees a portal repeats this block and reloads the probe URL.
                if (!injected) {
                    updateState(UiState.ANALYSING);
                    if (Build.VERSION.SDK_INT >= 19) {

                    }
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (network == null) {
                            network = CaptiveUtils.findWifiNetwork(context);
                        }
                        // On API 21 and later, the process is bound to the Wi-Fi network so the
                        // probe goes over it. A network without capabilities ends the activity.
                        CaptiveUtils.bindNetwork(context, network);
                        if (network != null && connectivityManager.getNetworkCapabilities(network) == null) {
                            WiFireLogger.error("Network has no capabilities, exiting");
                            finish();
                            break;
                        }
                    }
                    ConnectionEvent connectionEvent = new ConnectionEvent(context, ConnectionEvent.eventMap.get("Captive auto-login attempt")).setSsid(WifiConnector.getCurrentSsid(context));
                    new AnalyticsTracker.EventBuilder(context).setCategory("Captive auto-login").setAction("Captive auto-login attempt").setLabel(WifiConnector.getCurrentSsid(context)).setTracker(connectionEvent).send();
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                    IntentFilter intentFilter = new IntentFilter("otpReceived");
                    try {
                        // Registration is repeated on each pass. An IllegalArgumentException from
                        // it is swallowed.
                        localBroadcastManager.registerReceiver(smsReceiver, intentFilter);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // Resumes the timers that stopWebView paused, then loads the probe. The
                    // resulting redirect leads to script injection in onProgressChanged.
                    webView.onResume();
                    webView.resumeTimers();
                    webView.loadUrl(captiveUrl.toString());
                }
                break;
        }
    }

    /**
     * The screens updateState can show, chosen either from detection results in onResult or from
     * page and user events.
     */
    private enum UiState {NO_WIFI, WIFI_INTERNET, LOGIN_SUCCESS, LOGIN_ERROR, OVER_TO_THE_USER, ANALYSING, WIFI_LOCAL, USER_DATA_UNAVAILABLE, LOGIN_IN_PROGRESS}
}
