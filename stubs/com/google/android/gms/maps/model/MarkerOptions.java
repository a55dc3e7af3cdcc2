// Stand-in for the Google Maps MarkerOptions (obfuscated member names as the app calls them): what a new Marker starts with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** null means the default marker. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** anchor: nothing is rendered, so it is not kept. */
    public MarkerOptions a(float u, float v) {
        return this;
    }
}
