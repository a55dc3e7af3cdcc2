// Stand-in for the Google Maps Circle: a circle (centre, radius in metres) kept on the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> owner;
    private final int fillColor;
    private volatile LatLng center;
    private volatile double radius;
    private volatile boolean visible;

    /** Made by GoogleMap.addCircle; owner is the map's circle list that remove takes it out of. */
    public Circle(CircleOptions options, List<Circle> owner) {
        // The constructor is public here, while in the Maps SDK a Circle comes only from
        // GoogleMap.addCircle.
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.visible = options.visible;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible;
    }
}
