package com.brivavel.util;

import android.util.Log;

/**
 * Measures the time between startClock and stopClock in the chosen unit.
 */
public class StopClock {

    public static enum Unit {
        millis,
        nanosec,
        seconds,
    }

    private final Unit units;
    private long startTime;
    private long stopTime;

    public StopClock() {
        this(Unit.millis);
    }

    public StopClock(Unit u) {
        units = u;
    }

    public void startClock() {
        // Only nanosec uses nanoTime. Both millis and seconds read currentTimeMillis.
        if (units == Unit.nanosec)
            startTime = System.nanoTime();
        else
            startTime = System.currentTimeMillis();
        // Elapsed time reads 0 until stopClock is called.
        stopTime = startTime;
    }

    public void stopClock() {
        if (units == Unit.nanosec) {
            stopTime = System.nanoTime();
        } else {
            stopTime = System.currentTimeMillis();
        }
    }

    public float getElapsedTime() {
        //The System.currentTimeMillis() method may not give the actual time to an accuracy of one millisecond.
        // The returned time is limited to, but may be coarser than, the accuracy of the underlying operating system
        long elapsedTime = stopTime - startTime;
        // Seconds mode divides milliseconds by 1000, so 1500 gives 1.5. Millis and nanosec return
        // the raw difference.
        return (units == Unit.seconds) ? elapsedTime / 1000.0f : elapsedTime;
    }

    public Unit getUnit() {
        return units;
    }

    /**
     * After a reset, the elapsed time reads 0 until the clock is started again.
     */
    public void reset() {
        startTime = 0;
        stopTime = 0;
    }

    @Override
    public String toString() {
        return "Time taken: " + getElapsedTime() + " " + units;
    }

    public void log(String tag) {
        Log.i(tag, toString());
    }


}
