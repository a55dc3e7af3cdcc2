// Stand-in for the Google Maps BitmapDescriptor: names the image of a marker or overlay (a resource, a bitmap or a default marker hue).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The Maps SDK's BitmapDescriptor is opaque and has none of these getters. This one records what
 * made it.
 */
public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** 0 unless made by fromResource. */
    public int getResourceId() {
        return resourceId;
    }

    /** null unless made by fromBitmap. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Hue in degrees of a default marker, -1 for images. */
    public float getHue() {
        return hue;
    }
}
