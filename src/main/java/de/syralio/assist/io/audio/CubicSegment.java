/*
 * Moves a value smoothly from startValue to endValue over [startTime, endTime], with zero slope at
 * both ends. evaluate returns the value, clamped outside the interval, and integrate returns its
 * running integral plus offset.
 */
package de.syralio.assist.io.audio;

public class CubicSegment {

    private double startValue = 0;
    private double endValue = 0;
    private double startTime = 0;
    private double endTime = 0;
    private double c = 0;
    /**
     * Starting at 1 keeps calc_c from dividing by zero before setInterval.
     */
    private double dt = 1;
    private double offset = 0;


    public CubicSegment() {
    }

    public void setEndpoints(double a, double b) {
        startValue = a;
        endValue = b;
        c = calc_c();
    }

    public void setInterval(double t1, double t2) {
        startTime = t1;
        endTime = t2;
        dt = t2 - t1;
        c = calc_c();
    }

    public void setOffset(double off) {
        offset = off;
    }


    private double cubic_func(double t) {
        return Math.pow(t, 4) / 12 - dt * Math.pow(t, 3) / 6;
    }

    /**
     * Not clamped. Across the full interval it adds startValue·dt + (endValue−startValue)·dt/2 to
     * the offset.
     */
    public double integrate(double t){
       return  c * cubic_func(t - startTime) + (t - startTime) * startValue + offset;
    }


    public double evaluate(double t) {

        c = calc_c();
        double s;
        if (t < startTime) {
            s = startValue;
        } else if (t > endTime) {
            s = endValue;
        } else {
            s = c * (Math.pow(t - startTime, 3) / 3 - dt * Math.pow(t - startTime, 2) / 2) + startValue;
        }
        return s;

    }

    private double calc_c() {
        return -6 * (endValue - startValue) / Math.pow(dt, 3);
    }


}
