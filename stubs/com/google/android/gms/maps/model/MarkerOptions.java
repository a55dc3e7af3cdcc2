// Stand-in for the Google Maps MarkerOptions (obfuscated member names as the app calls them): what a new Marker starts with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** null means the default marker. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** anchor: the point of the icon (fractions of its width and height) placed on the position. */
    public MarkerOptions a(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }
}
