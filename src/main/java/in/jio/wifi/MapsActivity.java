/*
 * Shows a Google map of hotspots whose SSID passes LocationUtils.isOperatorNetwork and lets the
 * user start navigation to a tapped one. onCreate wires the views, requests the map
 * asynchronously, runs the location settings check and reads an initial list from the geoSpots
 * extra. Once onMapReady delivers the map, it centers on the last known location. On each camera
 * move it queries WiFireMaster for hotspots around the new center, merges the matches and redraws
 * all markers. A marker tap reveals the bottom sheet and points the navigation button at that
 * marker.
 */
package in.jio.wifi;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crash.FirebaseCrash;
import com.zensadex.wifire.WiFireHotspot;
import com.zensadex.wifire.WiFireMaster;
import com.zensadex.wifire.interfaces.HotSpotListener;

import java.util.ArrayList;

public class MapsActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private GoogleMap map;
    FloatingActionButton fabNavigation;
    TextView popupPlaceName;
    LinearLayout bottomSheet;
    /**
     * Holds the geoSpots extra until the first geo query completes, then the list built up by the
     * camera listener; addHotspotMarkers draws from it.
     */
    ArrayList<WiFireHotspot> hotspots;

    /**
     * Replaces the map's markers with one marker per entry in hotspots; assumes map is ready and
     * hotspots is non-null.
     */
    private void addHotspotMarkers() {
        // Clearing first keeps markers from piling up, since each call draws the whole list again.
        map.clear();
        Marker[] markers = new Marker[hotspots.size()];
        for (int i = 0; i < hotspots.size(); i++) {
            LatLng latLng = new LatLng(hotspots.get(i).getLatitude(),
                    hotspots.get(i).getLongitude());
            String markerTitle = hotspots.get(i).getName();
            // Same label rule as the list rows: name first, SSID when the name is null.
            if (markerTitle == null) {
                markerTitle = hotspots.get(i).getSsid();
            }
            markers[i] = map.addMarker(new MarkerOptions().position(latLng)
                    .title(markerTitle));
            markers[i].setTag(0);
            markers[i].setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));
        }
    }

    /**
     * Opens a maps directions URL whose destination is "lat,lng": 12.97 and 77.59 give
     * daddr=12.97,77.59, and the system picks the app that handles it.
     */
    private void navigateTo(double latitude, double longitude) {
        String coordinates = String.valueOf(latitude)
                + ","
                + String.valueOf(longitude);
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + coordinates)));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        map.setMyLocationEnabled(true);

        Location lastKnownLocation = LocationUtils.getLastKnownLocation(this);
        LatLng center = null;
        if (lastKnownLocation != null) {
            center = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }
        // Without a fix the camera keeps the map's default position and zoom.
        if (center != null) {
            map.moveCamera(CameraUpdateFactory.newLatLng(center));
            // The move centers the map at once, and then the zoom to level 13 is animated.
            map.animateCamera(CameraUpdateFactory.zoomTo(13.0f));
        }
        map.setOnMarkerClickListener(this);
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // Lives as long as the listener, so matches from earlier camera positions are kept;
            // contains relies on WiFireHotspot equality to skip repeats.
            ArrayList<WiFireHotspot> matchedHotspots = new ArrayList<>();

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                LatLng latLng = cameraPosition.target;
                try {
                    // Each camera change issues a new query around the target; results arrive in
                    // onScanComplete, which rebuilds markers from the whole accumulated list.
                    WiFireMaster.getHotspotsInGeoRadius(
                            latLng.latitude, latLng.longitude, new HotSpotListener() {
                                @Override
                                public void onScanComplete(ArrayList<WiFireHotspot> wiFireHotspots) {
                                    for (WiFireHotspot hotspot : wiFireHotspots) {
                                        if (LocationUtils.isOperatorNetwork(hotspot.getSsid())
                                                && !matchedHotspots.contains(hotspot)) {
                                            matchedHotspots.add(hotspot);
                                        }
                                    }
                                    // hotspots now refers to the listener's own list, so later
                                    // merges change it directly.
                                    hotspots = matchedHotspots;
                                    addHotspotMarkers();
                                }
                            }
                    );
                } catch (Exception ex) {
                    // Only a failure to start the query lands here; the map keeps its current
                    // markers.
                    FirebaseCrash.log("Unable to fetch Geo query from the SDK");
                }
            }
        });
    }

    /**
     * Returning false keeps the map's default marker handling, such as the info window, after the
     * sheet is shown. The button's listener is replaced on every tap, so navigation targets the
     * last tapped marker.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        fabNavigation.setVisibility(View.VISIBLE);
        bottomSheet.setVisibility(View.VISIBLE);
        String popupText = marker.getTitle() + " powered by Examplenet";
        popupPlaceName.setText(popupText);
        fabNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapsActivity.this.navigateTo(marker.getPosition().latitude, marker.getPosition().longitude);
            }
        });
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the location settings dialog started by
        // LocationUtils.checkLocationSettings; declining that dialog leaves this screen.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            onSupportNavigateUp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Get the SupportMapFragment and request notification
        // when the map is ready to be used.

        fabNavigation = (FloatingActionButton) findViewById(R.id.fab_navigation_button);
        popupPlaceName = (TextView) findViewById(R.id.popup_place_name);
        bottomSheet = (LinearLayout) findViewById(R.id.bottom_sheet);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, so the map field stays null until then.
        mapFragment.getMapAsync(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.maps_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // This activity is both the context and the dialog host, so the dialog's result comes back
        // to onActivityResult.
        LocationUtils.checkLocationSettings(this, this);
        hotspots = getIntent().getParcelableArrayListExtra("geoSpots");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
