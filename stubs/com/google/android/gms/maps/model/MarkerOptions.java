// Stand-in for the Google Maps MarkerOptions (the members the app calls): what a new Marker starts with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        // A null position is kept here, while the Maps SDK throws IllegalArgumentException for it.
        this.position = position;
        return this;
    }

    /** null means the default marker. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Nothing is rendered, so the anchor is not kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
