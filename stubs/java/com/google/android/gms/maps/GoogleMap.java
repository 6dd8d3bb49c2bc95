/* Stand-in for the Google Play services maps SDK: keeps map state and shows it as text; draws no map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private boolean myLocationEnabled;
    private LatLng cameraTarget;
    private float cameraZoom;
    private Runnable onChange;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        changed();
    }

    /** Moves the camera at once, without animation. */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        changed();
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the position and title from the options reach the marker; any other marker options
        // are dropped, unlike the SDK.
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        changed();
        return marker;
    }

    /** Null until the camera is first moved. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    String describe() {
        StringBuilder text = new StringBuilder();
        if (cameraTarget == null) {
            text.append("camera: not set");
        } else {
            text.append("camera: ").append(cameraTarget).append(" zoom ").append(cameraZoom);
        }
        for (Marker marker : markers) {
            text.append("\nmarker: ").append(marker.getTitle());
        }
        return text.toString();
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
