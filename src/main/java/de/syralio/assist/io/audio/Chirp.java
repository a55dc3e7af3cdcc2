/*
 * Plain value record of a chirp's sending position and time; other packages read its
 * package-private fields through ChirpAccess.
 */
package de.syralio.assist.io.audio;

/**
 * Where and when a chirp was sent: x, y, z in metres, timestamp in milliseconds.
 */
public class Chirp {

    double x;
    double y;
    double z;
    long timestamp;

    public Chirp(double x, double y, double z, long timestamp) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.timestamp = timestamp;
    }

}
