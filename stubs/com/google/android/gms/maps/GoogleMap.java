// Stand-in for the Google Maps GoogleMap: a plain model of the map that keeps what is added to it (markers, lines, circles, ground overlays, camera) so it can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Nothing is rendered. Every object added stays in its list until its remove() is called; the
 * lists handed out are read-only views that follow later changes.
 */
public class GoogleMap {

    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final List<Circle> circles = new CopyOnWriteArrayList<>();
    private final List<GroundOverlay> groundOverlays = new CopyOnWriteArrayList<>();

    private volatile LatLng cameraTarget;
    private volatile float cameraZoom;
    private volatile float cameraBearing;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** Centres the camera on target with the given zoom (as in the maps API, one step doubles the scale) and bearing in degrees. */
    public void moveCamera(LatLng target, float zoom, float bearing) {
        // The Maps SDK's moveCamera takes a CameraUpdate and the camera is read back through
        // getCameraPosition. In this stub it takes the target, zoom and bearing directly and only
        // stores them, with no clamping or animation.
        cameraTarget = target;
        cameraZoom = zoom;
        cameraBearing = bearing;
    }

    /**
     * The Maps SDK has no way to list a map's markers, lines, circles or overlays. These getters
     * exist only in this stub.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(groundOverlays);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public float getCameraBearing() {
        return cameraBearing;
    }
}
