/*
 * Ratio kept as a separate dividend and divisor so that ratios can be pooled by summing their
 * parts; the no-argument instance is empty, is worth 0 and never reports division by zero.
 */
package com.cyteto.v20.util.math;

public class Quotient {

    private double dividend;

    private double divisor;

    private boolean isNull = false;

    public Quotient(double dividend, double divisor) {
        this.dividend = dividend;
        this.divisor = divisor;
    }

    public Quotient() {
        isNull = true;
    }

    /**
     * Adds dividends and divisors separately, e.g. 1/2 plus 3/4 gives 4/6, not 5/4; an empty
     * instance contributes zeros, and the sum is always a regular, non-empty quotient.
     */
    public Quotient add(Quotient summand) {
        return new Quotient(
                this.dividend + summand.dividend,
                this.divisor + summand.divisor);
    }

    public double doubleValue() {
        return isNull ? 0 : dividend / divisor;
    }

    public double getDividend() {
        return this.dividend;
    }

    public double getDivisor() {
        return this.divisor;
    }

    public boolean divisionByZero() {
        return !isNull && divisor == 0.0;
    }

    public String toString() {
        return isNull
                ? "0"
                : "" + this.dividend + "/" + this.divisor
                + " (" + doubleValue() + ")";
    }
}
