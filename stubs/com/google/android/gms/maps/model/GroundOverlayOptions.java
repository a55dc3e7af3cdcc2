// Stand-in for the Google Maps GroundOverlayOptions: what a new GroundOverlay (an image laid on the map) starts with.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

    BitmapDescriptor image;
    LatLng location;
    float width;
    float height;
    float bearing;
    boolean visible = true;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    /** The image is centred on location and spans width x height. */
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        // No checks here, unlike the Maps SDK, which rejects negative sizes and a position after
        // positionFromBounds.
        this.location = location;
        this.width = width;
        this.height = height;
        return this;
    }

    /** bearing: clockwise rotation from north in degrees. */
    public GroundOverlayOptions bearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
