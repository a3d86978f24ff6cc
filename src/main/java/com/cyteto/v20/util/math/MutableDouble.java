/*
 * Mutable double holder for accumulating sums in place; it starts at 0, and the copy constructor
 * takes the other holder's current value.
 */
package com.cyteto.v20.util.math;

public class MutableDouble {

    private double d = 0;

    public MutableDouble() {
    }

    public MutableDouble(double d) {
        this.d = d;
    }

    public MutableDouble(MutableDouble d) {
        this(d.d);
    }

    public double doubleValue() {
        return d;
    }

    public void add(double d) {
        this.d += d;
    }

    public String toString() {
        return "" + d;
    }

}
