// Stand-in for the Google Maps BitmapDescriptorFactory: makes the BitmapDescriptors the app asks for.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    /**
     * These work without the maps library having been initialised, unlike the Maps SDK, which
     * throws until it is.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null, -1f);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(0, bitmap, -1f);
    }

    /** The default marker pin tinted with the given hue (0..360 degrees). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(0, null, hue);
    }
}
