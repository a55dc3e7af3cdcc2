// Stand-in for the Google Maps Polyline (obfuscated member names as the app calls them): a line kept on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private volatile List<LatLng> points = new ArrayList<>();
    private volatile int color;
    private volatile boolean visible;
    private final float width;
    private final boolean geodesic;
    private final float zIndex;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.color = options.color;
        this.width = options.width;
        this.visible = options.visible;
        this.geodesic = options.geodesic;
        this.zIndex = options.zIndex;
    }

    /** The points are copied, so later changes to the list passed in do not move the line. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /** setVisible. */
    public void a(boolean visible) {
        this.visible = visible;
    }

    /** setColor (ARGB). */
    public void a(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public float getZIndex() {
        return zIndex;
    }
}
