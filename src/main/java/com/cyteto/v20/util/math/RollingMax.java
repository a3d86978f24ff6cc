/*
 * Tracks the maximum of a circular window of int slots written with setCurrent and advanced with
 * step, caching the maximum and rescanning only after the cache is dropped.
 */
package com.cyteto.v20.util.math;

public class RollingMax {

    private int[] values;

    private int index = 0;

    private Integer max;

    public RollingMax(int memorySize) {
        values = new int[memorySize];
    }

    public int getCurrent() {
        return values[index];
    }

    public void setCurrent(int value) {
        int oldValue = values[index];
        values[index] = value;
        if (max!= null) {
            if (value >= max) {
                max = value;
            }
            // The overwritten value may have been the maximum, so lowering a slot drops the cache;
            // e.g. slots 5 and 2 with max 5, setting the 5 to 3 forces a rescan that gives 3.
            if (value < oldValue) {
                // Invalidate
                max = null;
            }
        }
    }

    public void step() {
        index = index + 1;
        if (index >= values.length) {
            index = 0;
        }
        int oldValue = values[index];
        values[index] = 0;
        // A cleared positive value may have been the maximum, so the cache is dropped.
        if (oldValue > 0) {
            max = null;
        }
    }

    public int getMax() {
        if (max == null) {
            calculateMax();
        }
        return max.intValue();
    }

    private void calculateMax() {
        // The scan starts from 0, so the result is never below 0.
        max = 0;
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            if (value > max) {
                max = value;
            }
        }
    }

}
