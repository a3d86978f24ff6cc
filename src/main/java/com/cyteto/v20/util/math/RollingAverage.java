/*
 * Averages a circular window of float slots: callers write the current slot with setCurrent and
 * advance with step, which clears the next slot for reuse. The average is cached until either call
 * changes the window.
 */
package com.cyteto.v20.util.math;

public class RollingAverage {

    private float[] values;

    private int index = 0;

    private int initialized = 1;

    private Float average;

    public RollingAverage(int memorySize) {
        values = new float[memorySize];
    }

    public float getCurrent() {
        return values[index];
    }

    public void setCurrent(float value) {
        values[index] = value;
        average = null;
    }

    public void step() {
        index = index + 1;
        if (index >= values.length) {
            index = 0;
        }
        values[index] = 0;
        initialized = initialized + 1;
        if (initialized > values.length) {
            initialized = values.length;
        }
        average = null;
    }

    public float getAverage() {
        if (average == null) {
            calculateAverage();
        }
        return average.floatValue();
    }

    private void calculateAverage() {
        float sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        // Divides by the number of slots used so far, capped at the window size; e.g. window 3,
        // set 6, step, set 3 gives 9/2 = 4.5.
        average = sum / initialized;
    }
}
