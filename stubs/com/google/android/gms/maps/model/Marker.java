// Stand-in for the Google Maps Marker (obfuscated member names as the app calls them): a marker kept on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private volatile LatLng position;
    private volatile float alpha = 1.0f;
    private volatile boolean visible = true;
    private volatile String title;

    /** Made by GoogleMap.addMarker; owner is the map's marker list that remove takes it out of. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    /** setAlpha: 0 transparent .. 1 opaque. */
    public void a(float alpha) {
        this.alpha = alpha;
    }

    /** setVisible. */
    public void a(boolean visible) {
        this.visible = visible;
    }

    /** setTitle. */
    public void a(String title) {
        this.title = title;
    }

    /** remove: takes the marker off the map. */
    public void a() {
        owner.remove(this);
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
