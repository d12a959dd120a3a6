/*
 * Shows hotspots from the WiFire SDK in a list, with a drawer for the map, feedback, settings and
 * logout. onCreate initialises the SDK, and only its success callback sets wifire and
 * authenticated, registers nearbyScanListener and starts sync, so later SDK calls are guarded by
 * those two fields. Each nearby scan updates nearbyHotspots and, at most every 30 minutes, starts
 * a geo-radius lookup whose results go into displayedHotspots. Both paths end in
 * refreshHotspotList, which merges the two lists and picks the status texts. Login, location
 * settings and captive-portal login return through onActivityResult, and permission answers
 * through onRequestPermissionsResult.
 */
package in.jio.wifi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zensadex.wifire.WiFire;
import com.zensadex.wifire.WiFireHotspot;
import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.core.ErrorCodes;
import com.zensadex.wifire.core.WiFireException;
import com.zensadex.wifire.enums.WiFiState;
import com.zensadex.wifire.interfaces.AuthListener;
import com.zensadex.wifire.interfaces.ConnectionListener;
import com.zensadex.wifire.interfaces.HotSpotListener;
import com.zensadex.wifire.interfaces.NetworkStateListener;
import com.zensadex.wifire.interfaces.WiFireErrorListener;

import java.util.ArrayList;

/**
 * This class is responsible for displaying the user with a list or a map of free Jio Wi-Fi hotspots.
 * It implements {@link NavigationView.OnNavigationItemSelectedListener} to provide support for the Navigation drawer.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set only in the SDK authentication success callback. Until then wifire is null, and onPause
     * and onResume skip every SDK call.
     */
    boolean authenticated = false;
    Context context;
    /**
     * Hotspots from the device's own scans, limited to operator SSIDs. The newest instance of each
     * hotspot replaces any older equal one.
     */
    ArrayList<WiFireHotspot> nearbyHotspots = new ArrayList<>();
    /**
     * Filled from geo lookups, with the nearby hotspots merged in at the front. It is given to the
     * adapter when the adapter is created, later changes are signalled with notifyDataSetChanged,
     * and it is also sent to MapsActivity.
     */
    ArrayList<WiFireHotspot> displayedHotspots = new ArrayList<>();
    RecyclerView.LayoutManager layoutManager;
    RecyclerView hotspotList;
    HotspotAdapter adapter;
    WiFire wifire;
    ImageView noHotspotImage;
    TextView titleText, explanationText, showMapButton;
    TextView userNameText, userPhoneText;
    ProgressBar loadingBar;
    MenuItem mapMenuItem;

    /**
     * Becomes true once the first geo lookup returns. Until then an empty list is not reported as
     * having no hotspots.
     */
    boolean scanComplete = false;
    /**
     * Time in milliseconds when a geo lookup was last sent, and 0 before the first one. It drives
     * the 30-minute throttle.
     */
    long lastScanTime = 0L;
    /**
     * Set when onPause stops sync, so that onResume starts it again.
     */
    boolean syncStopped = false;

    /**
     * A scan listener defined for handling the results of a nearby scan.
     */
    HotSpotListener nearbyScanListener = new HotSpotListener() {
        @Override
        public void onScanComplete(ArrayList<WiFireHotspot> results) {
            boolean shouldRefresh = true;
            // An empty scan with location services off shows the location-denied screen and skips
            // the refresh, so the list update does not overwrite that screen.
            if (results.isEmpty()) {
                if (!LocationUtils.isLocationEnabled()) {
                    // the user has turned off GPS
                    showLocationDenied();
                    shouldRefresh = false;
                }
            }

            // hotspots around the last known location are fetched at most every 30 minutes
            if (lastScanTime == 0L || (System.currentTimeMillis() - lastScanTime) > (30 * 60 * 1000)) {
                Location lastLocation = LocationUtils.getLastKnownLocation(context);
                // lastScanTime only moves when a last known location exists, so without one the
                // lookup is tried again on the next scan. The interval is 30*60*1000 = 1,800,000
                // ms.
                if (lastLocation != null) {
                    WiFireMaster.getHotspotsInGeoRadius(lastLocation.getLatitude(), lastLocation.getLongitude(), geoScanListener);
                    lastScanTime = System.currentTimeMillis();
                }
            }

            for (WiFireHotspot result : results) {
                if (LocationUtils.isOperatorNetwork(result.getSsid())) {
                    // Removing and then adding replaces an equal entry with the latest scan object
                    // and moves it to the end of the list.
                    if (!nearbyHotspots.contains(result)) {
                        nearbyHotspots.add(result);
                    } else {
                        nearbyHotspots.remove(result);
                        nearbyHotspots.add(result);
                    }
                }
            }
            if (shouldRefresh) {
                refreshHotspotList();
            }
        }
    };

    // Collects the Jio hotspots found around the last known location.
    HotSpotListener geoScanListener = new HotSpotListener() {
        @Override
        public void onScanComplete(ArrayList<WiFireHotspot> results) {
            scanComplete = true;
            // Enabling these here means the map can only be opened after at least one geo lookup
            // has returned.
            showMapButton.setEnabled(true);
            mapMenuItem.setEnabled(true);

            for (WiFireHotspot result : results) {
                if (LocationUtils.isOperatorNetwork(result.getSsid())) {
                    // Unlike the nearby list, a hotspot that is already present is kept and the
                    // new equal one is dropped.
                    if (!displayedHotspots.contains(result)) {
                        displayedHotspots.add(result);
                    }
                }
            }
            refreshHotspotList();
        }
    };

    // Sends a request to the SDK to sign into the captive portal automatically.
    private void requestAutoLogin() {
        // The SMS permissions are requested as well, but the automatic login below starts whether
        // or not they have been granted.
        if (!PermissionUtils.hasPermission(PermissionUtils.PERMISSION_SMS)) {
            PermissionUtils.requestPermissions(PermissionUtils.PERMISSION_SMS, MainActivity.this);
        }
        // clears the pending Wi-Fi notification
        WiFiStateReceiver.cancelNotification(context, 999);
        // wifire is null until authentication succeeds. Before that, only the permission request
        // and the notification cancel take effect.
        if (wifire != null) {
            wifire.startAutomaticLogin(this, new WiFireErrorListener() {
                @Override
                public void onError(WiFireException e) {
                    String message = e.getMessage();
                    // SDK login errors replace the status texts.
                    titleText.setText("Error:");
                    explanationText.setText(message);
                }
            });
        }
    }

    // Returns true if the user has already entered his name and phone number before.
    public static boolean isLoggedIn(Context context) {
        // Mode 0 is MODE_PRIVATE. Any stored phone number counts as logged in, and logout clears
        // this file.
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_details", 0);
        String savedPhone = sharedPreferences.getString("phoneNumber", null);
        return (savedPhone != null);
    }

    // Returns true unless the user has turned notifications off in the settings screen.
    public static boolean shouldNotify(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications", true);
    }

    /**
     * Merges the nearby hotspots into the displayed list and updates the adapter and the status texts.
     * The hotspot the user is connected to is left out of the list unless it is behind a captive portal.
     */
    private void refreshHotspotList() {
        // hotspots is the same list object as displayedHotspots, not a copy, so every change below
        // alters the field directly.
        ArrayList<WiFireHotspot> hotspots = this.displayedHotspots;
        WiFireHotspot connectedHotspot = null;
        // Each nearby hotspot is removed and reinserted at index 0, so nearby hotspots lead the
        // list, with later scan entries ahead of earlier ones. Example: nearby [A, B], displayed
        // [C, A], connected to B with internet. A is moved to the front to give [A, C], and B is
        // left out, so the result is [A, C].
        for (WiFireHotspot hotspot : nearbyHotspots) {
            // This dereferences wifire, so the method depends on authentication having succeeded.
            if (wifire.getCurrentNetworkName().equals(hotspot.getSsid())) {
                connectedHotspot = hotspot;
            }
            if (hotspots.contains(hotspot)) {

                hotspots.remove(hotspot);
            }
            // The connected hotspot stays in the list only while App.wifiState is
            // WIFI_CAPTIVE_PORTAL. The comparison is by reference, so only the object found
            // connected is skipped.
            if (connectedHotspot != hotspot || App.wifiState == WiFiState.WIFI_CAPTIVE_PORTAL) {
                hotspots.add(0, hotspot);
            }
        }
        // The empty screen needs all three conditions: nothing to list, no listed hotspot
        // connected, and a geo lookup already returned. Before that, the loading state stays.
        if (hotspots.isEmpty() && connectedHotspot == null && scanComplete) {
            noHotspotImage.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);

            if (!LocationUtils.isLocationEnabled()) {
                // the user has turned off GPS
                titleText.setText(R.string.title_location_off);
                explanationText.setText(R.string.explain_location_off);
            } else {
                titleText.setText(R.string.title_no_hotspot);
                explanationText.setText(R.string.explain_no_hotspot);
            }
        } else {
            noHotspotImage.setVisibility(View.GONE);
            if (adapter == null) {
                adapter = new HotspotAdapter(hotspots, context);
                hotspotList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // Status text priority: connected outside a captive portal, then an empty nearby scan
            // after the geo lookup, then a non-empty list. If none of these applies, the texts and
            // the loading bar are left as they were.
            if (connectedHotspot != null && App.wifiState != WiFiState.WIFI_CAPTIVE_PORTAL) {
                loadingBar.setVisibility(View.GONE);
                titleText.setText(R.string.title_connected_to);
                explanationText.setText(String.format(getString(R.string.explain_connected_to), connectedHotspot.getSsid()));
            } else if (scanComplete && nearbyHotspots.isEmpty()) {
                loadingBar.setVisibility(View.GONE);
                titleText.setText(R.string.title_empty_scan);
                explanationText.setText(R.string.explain_empty_scan);
            } else if (!hotspots.isEmpty()) {
                loadingBar.setVisibility(View.GONE);
                titleText.setText(R.string.title_all_in_range);
                explanationText.setText(R.string.explain_all_in_range);
            }
        }
    }

    // Starts syncing hotspots through the WiFire SDK once the user has logged in.
    private void startSync() {
        // Does nothing until a phone number is stored, so sync only begins after login.
        if (isLoggedIn(context)) {
            // The SDK errors handled here are LOCATION_DISABLED, which leads to the location settings
            // prompt, and LOCATION_PERMISSION_DENIED, which leads to the permission request. Other
            // codes are only logged.
            WiFire.getInstance().enableSync(3000, new WiFireErrorListener() {
                @Override
                public void onError(WiFireException e) {
                    Log.e("WiFireSDK", e.getMessage());
                    switch (e.getErrorCode()) {
                        case ErrorCodes.LOCATION_DISABLED:
                            LocationUtils.checkLocationSettings(context, MainActivity.this);
                            break;
                        case ErrorCodes.LOCATION_PERMISSION_DENIED:
                            requestLocationPermissions();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    // Asks for the location and SMS permissions that have not been granted yet.
    private void requestLocationPermissions() {
        // These are requested together under code 1000. onRequestPermissionsResult handles
        // location entries under any code, but SMS entries only under
        // PermissionUtils.PERMISSION_SMS.
        String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_SMS", "android.permission.RECEIVE_SMS"};
        if (!PermissionUtils.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1000);
        }
    }

    // Shows that the location is unavailable and stops syncing.
    private void showLocationDenied() {
        titleText.setText(R.string.title_location_denied);
        explanationText.setText(R.string.explain_location_denied);
        noHotspotImage.setVisibility(View.VISIBLE);
        hotspotList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);
        // With this text, the next button click goes to the branch that asks for location
        // permission and location settings.
        showMapButton.setText(R.string.button_text_enable_location);
        showMapButton.setEnabled(true);
        // Sync stays off until startSync runs again, for example from onActivityResult when the
        // location prompt returns OK.
        wifire.disableSync();
    }

    // Shows the rating dialog unless the user has already answered it with something other than "later".
    private void showRatingDialog() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String savedValue = sharedPreferences.getString("user_reaction", null);
        // A null value means no answer is stored yet, and "later" allows the dialog again. Any
        // other stored answer suppresses it.
        if (savedValue == null || savedValue.equals("later")) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                RatingDialogFragment ratingFragment = RatingDialogFragment.newInstance();
                ratingFragment.setRetainInstance(true);
                ratingFragment.show(fragmentManager, "Dialog Fragment");
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            }
        }
    }

    // Triggered when the user clicks on an item within the hotspot list.
    public void onHotspotClicked(final WiFireHotspot hotspot, int requestCode){
        // Code 101 connects to the hotspot. Any other code opens map directions to its
        // coordinates.
        if (requestCode == 101) {
            final ProgressDialog dialog = new ProgressDialog(context);
            String connectingText = "Connecting to " + hotspot.getSsid();
            dialog.setMessage(connectingText);
            // The dialog cannot be cancelled, so it stays until one of the connection callbacks
            // dismisses it.
            dialog.setCancelable(false);
            dialog.show();

            wifire.connectToNetwork(hotspot, new ConnectionListener() {
                @Override
                public void onFailure(WiFireException e) {
                    dialog.dismiss();
                    String text;
                    // Each SDK error code maps to a short message. The two unknown-error codes
                    // share "Connection failed" with the default.
                    switch (e.getErrorCode()) {
                        case ErrorCodes.WIFI_DISABLED_BY_WIFI_MANAGER:
                            text = "Network disabled by system";
                            break;
                        case ErrorCodes.WIFI_DISABLED_DHCP_FAILURE:
                            text = "DHCP failed";
                            break;
                        case ErrorCodes.WIFI_DISABLED_ASSOCIATION_REJECT:
                            text = "Rejected by the system";
                            break;
                        case ErrorCodes.WIFI_DISABLED_DNS_FAILURE:
                            text = "DNS failed";
                            break;
                        case ErrorCodes.WIFI_DISABLED_AUTH_FAILURE:
                            text = "Wrong password";
                            break;
                        case ErrorCodes.UNKNOWN_ERROR:
                        case ErrorCodes.WIFI_DISABLED_UNKNOWN_REASON:
                            text = "Connection failed";
                            break;
                        case ErrorCodes.WIFI_DISABLED_LOW_SIGNAL:
                            text = "Signal too weak to connect";
                            break;
                        default:
                            text = "Connection failed";
                    }
                    LocationUtils.showSnackbar(text, (Activity) context, null);
                }

                @Override
                public void onSuccess() {
                    dialog.dismiss();
                    LocationUtils.showSnackbar("Connected to " + hotspot.getSsid(), (Activity) context, null);
                    // After connecting, the state decides the next step: a captive portal starts
                    // automatic login, NO_WIFI and WIFI_INTERNET only update the texts, and other
                    // states change nothing.
                    wifire.getCurrentState(new NetworkStateListener() {
                        @Override
                        public void onResult(WiFiState result) {
                            switch (result) {
                                case NO_WIFI:
                                    titleText.setText(R.string.title_state_no_wifi);
                                    explanationText.setText(R.string.explain_state_no_wifi);
                                    break;
                                case WIFI_CAPTIVE_PORTAL:
                                    requestAutoLogin();
                                    break;
                                case WIFI_INTERNET:
                                    titleText.setText(R.string.title_state_internet);
                                    explanationText.setText(R.string.explain_state_internet);
                                    break;
                            }
                        }
                    });
                }
            });
        } else {
            double latitude = hotspot.getLatitude();
            double longitude = hotspot.getLongitude();
            // For example, latitude 12.5 and longitude 77.25 give daddr=12.5,77.25.
            String destinationLatLong = String.valueOf(latitude) + "," + String.valueOf(longitude);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr=" + destinationLatLong));
            startActivity(intent);
        }
    }

    // ----------- LIFECYCLE CALLBACKS --------------//
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_jio_map) {
            Intent intent = new Intent(context, MapsActivity.class);
            // The same list and extra key are used by the map button's handler.
            intent.putParcelableArrayListExtra("geoSpots", displayedHotspots);
            startActivity(intent);
        } else if (id == R.id.nav_help) {
            //app feedback
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@hotspot-app.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "[Feedback] ");

            // resolveActivity returns null when no app handles mailto. Starting the intent then
            // would throw ActivityNotFoundException, so in that case the tap does nothing.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));

        } else if (id == R.id.nav_logout) {
            // Clearing user_details makes isLoggedIn false, so the recreated activity starts
            // LoginActivity again.
            SharedPreferences.Editor editor = getSharedPreferences("user_details", 0).edit();
            editor.clear();
            editor.apply();
            this.recreate();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the LoginActivity started in onCreate. RESULT_FIRST_USER follows a
        // submit, and recreating lets onCreate read the stored details. RESULT_OK follows the back
        // button there.
        if (requestCode == 0 && resultCode == Activity.RESULT_FIRST_USER) {
            this.recreate();
        } else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            finish();                                                             // Exit the app when user presses the back button
        } else if (requestCode == 1
                && resultCode == Activity.RESULT_OK) {                           // location settings dialog prompt
            // Reverses the screen that showLocationDenied set up before sync restarts.
            noHotspotImage.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            hotspotList.setVisibility(View.VISIBLE);
            showMapButton.setText(R.string.button_text_show_map);
            startSync();
        } else if (requestCode == 1
                && resultCode == Activity.RESULT_CANCELED) {
            showLocationDenied();
        } else if (requestCode == WiFire.CAPTIVE_LOGIN_REQUEST
                && resultCode == WiFire.CAPTIVE_LOGIN_SUCCESS) {
            // Connection successful for showing dialog to rate app
            LocationUtils.logEvent("ssid_connected", LocationUtils.getConnectedSsid(), "connection_success");
            // refreshHotspotList reads App.wifiState, so whether the connected hotspot is listed
            // depends on that state at this point.
            refreshHotspotList();
            showRatingDialog();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first. Only a second press reaches the default handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The SDK is initialised in each new instance, a recreated one too, so that its callback
        // reaches this one.
        WiFire.initialise(getApplicationContext(), getString(R.string.wifire_sdk_key), new AuthListener() {
            @Override
            public void onFailure(WiFireException e) {
                Log.d("WiFire", "Authentication failed");
            }

            @Override
            public void onSuccess() {
                Log.d("WiFire", "Authentication successful");
                // The listener is registered before startSync, and wifire is set before any of
                // these calls use it.
                authenticated = true;
                wifire = WiFire.getInstance();
                wifire.setHotSpotListener(nearbyScanListener);
                startSync();
                wifire.getCurrentState(null);
            }
        });

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        layoutManager = new LinearLayoutManager(context);
        hotspotList = (RecyclerView) findViewById(R.id.jio_wifi_list);
        hotspotList.setLayoutManager(layoutManager);

        titleText = (TextView) findViewById(R.id.explanation_title);
        explanationText = (TextView) findViewById(R.id.explanatory_text);
        showMapButton = (TextView) findViewById(R.id.show_jio_map);
        noHotspotImage = (ImageView) findViewById(R.id.no_hotspot_detected);
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);
        userNameText = (TextView) header.findViewById(R.id.user_name);
        userPhoneText = (TextView) header.findViewById(R.id.user_phone_number);
        mapMenuItem = navigationView.getMenu().findItem(R.id.nav_jio_map);
        // The menu item and showMapButton stay disabled until geoScanListener receives its first
        // results.
        mapMenuItem.setEnabled(false);

        Intent intent = getIntent();
        // A notification can open this activity with NotificationClicked and a type. Type 1 logs
        // the click and starts automatic login, and type 2 only logs it. requestAutoLogin skips
        // the SDK call if wifire is not set yet.
        boolean clickStatus = intent.getBooleanExtra("NotificationClicked", false);
        if (clickStatus) {
            int notificationCode = intent.getIntExtra("type", 0);
            switch (notificationCode) {
                case 1:
                    LocationUtils.logEvent(null, null, "captive_notification_clicked");
                    requestAutoLogin();
                    break;
                case 2:
                    LocationUtils.logEvent(null, null, "network_notification_clicked");
                    break;
            }
        }

        if (!isLoggedIn(context)) {
            // Request code 0 links the login result to onActivityResult.
            startActivityForResult(new Intent(context, LoginActivity.class), 0);
        } else {
            SharedPreferences sharedPreferences = this.getSharedPreferences("user_details", 0);
            String userName = sharedPreferences.getString("displayName", "A person has no name");
            String userPhone = sharedPreferences.getString("phoneNumber", "");
            userNameText.setText(userName);
            userPhoneText.setText(userPhone);
        }

        if (!LocationUtils.isLocationEnabled()) {
            titleText.setText(R.string.title_location_off);
            explanationText.setText(R.string.explain_location_off);
        }
        showMapButton.setEnabled(false);

        showMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action depends on the button's current text, which showLocationDenied and
                // onRequestPermissionsResult change. The show-map text opens the map, the
                // enable-SMS text asks for SMS permission, and any other text asks for location
                // permission and then checks location settings.
                if (showMapButton.getText().toString().equals(getResources().getString(R.string.button_text_show_map))) {
                    Intent intent = new Intent(context, MapsActivity.class);
                    intent.putParcelableArrayListExtra("geoSpots", displayedHotspots);
                    startActivity(intent);
                } else if (showMapButton.getText().toString().equals(getResources().getString(R.string.button_text_enable_SMS))) {
                    if (!PermissionUtils.hasPermission(PermissionUtils.PERMISSION_SMS)) {
                        PermissionUtils.requestPermissions(PermissionUtils.PERMISSION_SMS, MainActivity.this);
                    }
                } else {
                    if (!PermissionUtils.hasPermission(PermissionUtils.PERMISSION_LOCATION)) {
                        PermissionUtils.requestPermissions(PermissionUtils.PERMISSION_LOCATION, MainActivity.this);
                    }
                    LocationUtils.checkLocationSettings(context, MainActivity.this);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // bg_scan defaults to true. When it is on, scanning switches to passive mode while paused.
        // When it is off, sync stops and syncStopped tells onResume to start it again.
        boolean backgroundScan = sharedPreferences.getBoolean("bg_scan", true);
        if (authenticated) {
            if (!backgroundScan) {
                wifire.disableSync();
                syncStopped = true;
            } else {
                wifire.setPassiveScanningMode(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissions and grantResults are parallel arrays walked together. Coarse and fine
        // location are handled one at a time, so granting both calls startSync once per entry, and
        // the last location entry decides the final screen.
        int permissionCount = permissions.length;
        for (int x = 0; x < permissionCount; x++) {
            String permission = permissions[x];
            int result = grantResults[x];
            if (permission.equals("android.permission.ACCESS_COARSE_LOCATION") || permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    // the user has chosen to disallow access to location
                    titleText.setText(R.string.title_location_permission_denied);
                    explanationText.setText(R.string.explain_location_permission_denied);
                    noHotspotImage.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    showMapButton.setText(R.string.button_text_enable_location);
                    showMapButton.setEnabled(true);
                } else {
                    titleText.setText(R.string.title_loading);
                    explanationText.setText(R.string.explain_loading);
                    noHotspotImage.setVisibility(View.GONE);
                    showMapButton.setText(R.string.button_text_show_map);
                    loadingBar.setVisibility(View.VISIBLE);
                    startSync();
                }
            } else if (requestCode == PermissionUtils.PERMISSION_SMS && (permission.equals("android.permission.READ_SMS") || permission.equals("android.permission.RECEIVE_SMS"))) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    showMapButton.setText(R.string.button_text_show_map);
                    // Once SMS permission is granted, automatic login is tried again.
                    requestAutoLogin();
                } else {
                    titleText.setText(R.string.title_sms_permission_denied);
                    explanationText.setText(R.string.explain_sms_permission_denied);
                    showMapButton.setText(R.string.button_text_enable_SMS);
                    showMapButton.setEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both notifications are cleared whenever the activity comes to the front.
        WiFiStateReceiver.cancelNotification(context, 999);
        WiFiStateReceiver.cancelNotification(context, 888);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean backgroundScan = sharedPreferences.getBoolean("bg_scan", true);
        if (authenticated) {
            if (syncStopped) {
                // Resuming restarts sync when onPause stopped it, whatever the setting is now.
                syncStopped = false;
                startSync();
            } else if (backgroundScan) {
                // Turns off the passive mode that onPause set while background scanning is
                // enabled.
                wifire.setPassiveScanningMode(false);
            }
        }
    }
}
