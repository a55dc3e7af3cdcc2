package de.syralio.assist.io.audio;

/**
 * Reads Chirp's package-private fields for parcel code in other packages.
 */
public class ChirpAccess {

    public static double getFirstDouble(Chirp chirp) {
        return chirp.x;
    }

    public static double getSecondDouble(Chirp chirp) {
        return chirp.y;
    }

    public static double getThirdDouble(Chirp chirp) {
        return chirp.z;
    }

    public static long getLongValue(Chirp chirp) {
        return chirp.timestamp;
    }

}
