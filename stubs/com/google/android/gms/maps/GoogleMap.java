// Stand-in for Google Maps' GoogleMap: keeps the markers (one clickable row each in the fragment's list) and the camera.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    /** A whole-world view until the app moves the camera. */
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private boolean cameraChangePending;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private LinearLayout rows;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        if (rows != null) {
            addRow(marker);
        }
        return marker;
    }

    public void clear() {
        markers.clear();
        if (rows != null) {
            rows.removeAllViews();
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored; the real map draws the user's location.
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(camera));
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once; the real map animates.
        setCamera(update.apply(camera));
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** Shows the markers as rows of the given list, the fragment's view. */
    void attach(LinearLayout rows) {
        this.rows = rows;
        rows.removeAllViews();
        for (Marker marker : markers) {
            addRow(marker);
        }
    }

    private void addRow(final Marker marker) {
        TextView row = new TextView(rows.getContext());
        row.setText(marker.getTitle());
        row.setPadding(32, 24, 32, 24);
        row.setOnClickListener(view -> {
            if (markerClickListener != null) {
                // Return ignored; the real map centres the marker on false.
                markerClickListener.onMarkerClick(marker);
            }
        });
        rows.addView(row);
    }

    /** Once the camera has moved (moves in one go are one change), the camera listener hears of it on the main thread. */
    private void setCamera(CameraPosition next) {
        if (next.equals(camera)) {
            return;
        }
        camera = next;
        if (!cameraChangePending) {
            cameraChangePending = true;
            handler.post(() -> {
                cameraChangePending = false;
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            });
        }
    }
}
