package de.syralio.assist.sensor;

import android.location.Location;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Geo-referenced coordinate calculator
 */
public class GeoCalculator {
    private double originLat;
    private double originLng;
    private boolean originSet = false;
    /**
     * computeLatLng returns this same array every time, so each call overwrites the previous
     * result.
     */
    private double[] result = new double[2];
    /**
     * distance through destLng carry intermediate values from computeDestination into
     * computeLatLng.
     */
    private double distance;
    private double bearing;
    private double destLat;
    private double originLatRad;
    private double sinProduct;
    private double destLng;
    private double scale = 1.0;
    private Location originLocation = new Location("SyralioProvider");
    private Location targetLocation = new Location("SyralioProvider");

    public GeoCalculator() {
    }

    public GeoCalculator(double originLat, double originLng) {
        setOrigin(originLat, originLng);
    }

    /**
     * Set new origin for the conversion
     *
     * @param lat latitude of new origin
     * @param lng longitude of new origin
     * @return a reference to this
     */
    public GeoCalculator setOrigin(double lat, double lng) {
        originLat = lat;
        originLng = lng;
        originSet = true;
        return this;
    }


    /**
     * A scaling factor for the final result; default value = 1
     *
     * @param scaleNew value of at least 1.0; smaller values are replaced by 1.0
     * @return a reference to this
     */
    public GeoCalculator setScale(double scaleNew) {
        // Values below 1.0 are logged and replaced by 1.0.
        if (scaleNew < 1.0) {
            Log.e(getClass().getSimpleName(), "ERROR, scale can not be smaller than 1.0");
            scaleNew = 1.0;
        }
        scale = scaleNew;
        return this;
    }


    /**
     * Compute GPS coordinate from distance and angle relative to origin in meters using global origin
     *
     * @param x             the offset along east direction in meters
     * @param y             the offset along north direction in meters
     * @return the lat,lon GPS coordinate
     * @throws ExceptionInInitializerError when origin has not been set yet
     */
    public double[] offsetFromOrigin(double x, double y) throws ExceptionInInitializerError {
        return computeDestination(x, y, originLat, originLng);
    }

    /**
     * Compute GPS coordinate from distance and angle relative to the given origin in meters
     *
     * @param x             the offset along east direction in meters
     * @param y             the offset along north direction in meters
     * @param originLat     the origin of measurement - latitude
     * @param originLng     the origin of measurement - longitude
     * @return the lat,lon GPS coordinate
     * @throws ExceptionInInitializerError when origin has not been set yet
     */
    public double[] computeDestination(double x, double y, double originLat, double originLng)
            throws ExceptionInInitializerError {
        // Checked even when an explicit origin is passed in.
        if (!originSet) {
            throw new ExceptionInInitializerError("Origin is not set");
        }
        // Scale multiplies the input offsets here. toLocalOffset divides its output by scale.
        x *= scale;
        y *= scale;
        distance = Math.sqrt(x * x + y * y);
        // Converts east/north offsets into a bearing clockwise from north. For example, (x=0,y=1)
        // gives pi/2 - pi/2 = 0, which is north, and (x=1,y=0) gives pi - pi/2 = pi/2, which is
        // east.
        bearing = Math.atan2(y, -x) - Math.PI / 2; //move origin north instead of east
        return computeLatLng(originLat, originLng);
    }

    private double[] computeLatLng(double latOrigin, double lonOrigin) {
        originLatRad = Math.toRadians(latOrigin);
        // Converts meters to an angular distance using the WGS84 equatorial radius, so 6378.137 m
        // becomes 0.001 rad.
        distance /= 6378137;
        sinProduct = Math.sin(distance) * Math.cos(originLatRad);
        // Great-circle destination: lat2 = asin(sin lat1 cos d + cos lat1 sin d cos bearing).
        destLat =
                Math.asin(Math.sin(originLatRad) * Math.cos(distance) +
                        sinProduct * Math.cos(bearing));
        // The resulting longitude is not wrapped into the -180..180 range.
        destLng =
                Math.toRadians(lonOrigin) +
                        Math.atan2(Math.sin(bearing) * sinProduct, Math.cos(distance) -
                                Math.sin(originLatRad) * Math.sin(destLat));
        result[0] = Math.toDegrees(destLat);
        result[1] = Math.toDegrees(destLng);
        return result;
    }


    /**
     * Converts a GPS position into a x-y position in the coordinate system anchored in originLat, originLng
     *
     * @param lat latitude of the point to convert
     * @param lng longitude of the point to convert
     * @return x-y offset in meters of the converted point
     */
    public double[] toLocalOffset(double lat, double lng) {
        originLocation.setAccuracy(1.0f / 1000.0f);
        originLocation.setBearing(0.0f);
        originLocation.setLatitude(originLat);
        originLocation.setLongitude(originLng);

        targetLocation.setAccuracy(1.0f / 1000.0f);
        targetLocation.setBearing(0.0f);
        targetLocation.setLatitude(lat);
        targetLocation.setLongitude(lng);

        // distanceTo returns meters, and bearingTo returns degrees east of true north.
        double dist = originLocation.distanceTo(targetLocation);
        double brng = originLocation.bearingTo(targetLocation);

        double xDist = (dist * Math.sin(Math.toRadians(brng)));
        double yDist = (dist * Math.cos(Math.toRadians(brng)));

        // Rounds half up to three decimals, i.e. millimeters, so 12.34567 becomes 12.346. Scale is
        // divided out after rounding.
        xDist = new BigDecimal(xDist).setScale(3, RoundingMode.HALF_UP).doubleValue();
        yDist = new BigDecimal(yDist).setScale(3, RoundingMode.HALF_UP).doubleValue();

        Log.v(this.getClass().getSimpleName(), "Position: " + xDist + " " + yDist);
        return new double[]{(xDist / scale), (yDist / scale)};
    }

}
