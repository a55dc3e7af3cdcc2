/*
 * Holds two helpers: a radius scaled by an error, and a moving average over the last five values
 * in one static window shared by every caller.
 */
package de.syralio.assist.android.ui.activity.overlay;

import java.util.LinkedList;

public class SignalSmoother {

    private static LinkedList<Float> window = new LinkedList<>();

    public static float computeRadius(double error, int radius){
        if(error < 0.1f){
            error = 0.1f;
        }
        // The result is the larger of error*radius and radius: error 2.5 with radius 10 gives 25,
        // and error 0.3 gives 10.
        float radi = (float)error*radius < 1.0f*radius ? 1.0f*radius : (float)error*radius;
        return radi;
    }

    public static float smooth(float num){
        float sum = 0;
        window.add(num);
        if (window.size() > 5)
            window.removeFirst();

        for (Float f : window)
            sum += f;

        return sum/window.size();
    }



}
