// Stand-in for the Google Maps PolylineOptions (obfuscated member names as the app calls them): what a new Polyline starts with.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    int color = 0xff000000;
    boolean visible = true;

    /** color (ARGB). */
    public PolylineOptions a(int color) {
        this.color = color;
        return this;
    }

    /** width: nothing is rendered, so it is not kept. */
    public PolylineOptions a(float width) {
        return this;
    }

    /** visible. */
    public PolylineOptions a(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** geodesic: nothing is rendered, so it is not kept. */
    public PolylineOptions b(boolean geodesic) {
        return this;
    }

    /** zIndex: nothing is rendered, so it is not kept. */
    public PolylineOptions b(float zIndex) {
        return this;
    }
}
