/*
 * Single shared drill dimension named "TimePeriod"; the private constructor keeps TIME_PERIOD the
 * only instance.
 */
package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.controlling.drill.DrillDimension;

public class TimePeriodDimension implements DrillDimension
{

    public static final TimePeriodDimension TIME_PERIOD = new TimePeriodDimension();

    private TimePeriodDimension()
    {

    }

    public String getName()
    {
        return "TimePeriod";
    }
}
