// Stand-in for the Google Maps PolylineOptions (the members the app calls): what a new Polyline starts with.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    int color = 0xff000000;
    boolean visible = true;

    /** ARGB. */
    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** Nothing is rendered, so the width is not kept. */
    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** Nothing is rendered, so geodesic is not kept. */
    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }

    /** Nothing is rendered, so the zIndex is not kept. */
    public PolylineOptions zIndex(float zIndex) {
        return this;
    }
}
