// Stand-in for the Google Maps CircleOptions: what a new Circle starts with.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng center;
    double radius;
    int fillColor;
    boolean visible = true;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** fill colour (ARGB). */
    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
