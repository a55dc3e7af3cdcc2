// Stand-in for the Google Maps GroundOverlay: an image laid on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

    private final List<GroundOverlay> owner;
    private final BitmapDescriptor image;
    private final LatLng position;
    private final float width;
    private final float height;
    private final float bearing;
    private volatile boolean visible;

    /** Made by GoogleMap.addGroundOverlay; owner is the map's overlay list that remove takes it out of. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        // The Maps SDK's addGroundOverlay throws IllegalArgumentException when the options lack an
        // image or a position. This stub copies a null image or location as given.
        this.owner = owner;
        this.image = options.image;
        this.position = options.location;
        this.width = options.width;
        this.height = options.height;
        this.bearing = options.bearing;
        this.visible = options.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getBearing() {
        return bearing;
    }

    public boolean isVisible() {
        return visible;
    }
}
