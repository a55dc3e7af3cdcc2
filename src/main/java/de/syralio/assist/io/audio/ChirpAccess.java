/*
 * Static getters that expose Chirp's package-private fields to other packages without setters, so
 * a Chirp cannot be changed from outside io.audio. A null argument throws.
 */
package de.syralio.assist.io.audio;

/**
 * Reads Chirp's package-private fields for parcel code in other packages.
 */
public class ChirpAccess {

    public static double getX(Chirp chirp) {
        return chirp.x;
    }

    public static double getY(Chirp chirp) {
        return chirp.y;
    }

    public static double getZ(Chirp chirp) {
        return chirp.z;
    }

    public static long getTimestamp(Chirp chirp) {
        return chirp.timestamp;
    }

}
