/*
 * Fills a cell with a random number drawn from low up to high and rounded to precision digits
 * through Value.round.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.document.Value;

public class RandomFormula
extends
    Formula
{

    protected int    precision;

    protected double low;

    protected double high;


    public RandomFormula( double low, double high, int precision )
    {
        this.low = low;
        this.high = high;
        this.precision = precision;
    }


    public void compute( Cell cell )
    {
        super.compute( cell );

        double result = low;

        // Math.random is in [0,1), so before rounding the value lies in [low, high). For example,
        // low 1, high 3 and a draw of 0.5 give 2.0.
        result += Math.random() * ( high - low );

        Value temp = new Value( result );
        temp.round( precision );

        result = temp.doubleValue();

        cell.setValue( result );
    }
}
