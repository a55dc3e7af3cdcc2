// Stand-in for the Google Maps Marker (obfuscated member names as the app calls them): a marker kept on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private final BitmapDescriptor icon;
    private volatile LatLng position;
    private volatile boolean visible = true;
    private volatile String title;

    /** Made by GoogleMap.addMarker; owner is the map's marker list that remove takes it out of. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    /** setAlpha: nothing is rendered, so it is not kept. */
    public void a(float alpha) {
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

    public boolean isVisible() {
        return visible;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
