// Stand-in for the Google Maps PolylineOptions (obfuscated member names as the app calls them): what a new Polyline starts with.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    int color = 0xff000000;
    float width = 10.0f;
    boolean visible = true;
    boolean geodesic = false;
    float zIndex = 0.0f;

    /** color (ARGB). */
    public PolylineOptions a(int color) {
        this.color = color;
        return this;
    }

    /** width in screen pixels. */
    public PolylineOptions a(float width) {
        this.width = width;
        return this;
    }

    /** visible. */
    public PolylineOptions a(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** geodesic: drawn along great circles instead of straight on the map. */
    public PolylineOptions b(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    /** zIndex: lines with a higher value are drawn on top. */
    public PolylineOptions b(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
