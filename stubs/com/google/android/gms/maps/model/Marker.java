// Stand-in for the Google Maps Marker (the members the app calls): a marker kept on the GoogleMap stand-in.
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

    /** Nothing is rendered, so the alpha is not kept. */
    public void setAlpha(float alpha) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Takes the marker off the map. */
    public void remove() {
        owner.remove(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        // The Maps SDK's Marker has no icon getter. This one returns the descriptor from the
        // options, or null for the default pin.
        return icon;
    }
}
