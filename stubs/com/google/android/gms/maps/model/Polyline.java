// Stand-in for the Google Maps Polyline (the members the app calls): a line kept on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private volatile List<LatLng> points = new ArrayList<>();
    private volatile int color;
    private volatile boolean visible;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        this.color = options.color;
        this.visible = options.visible;
    }

    /** The points are copied, so later changes to the list passed in do not move the line. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** ARGB. */
    public void setColor(int color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getColor() {
        return color;
    }
}
