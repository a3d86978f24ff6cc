/*
 * Builds a set of time-period drill instances and keeps the interval alongside them. The instances
 * come either from stored values or from splitting a date range by that interval. getValues maps
 * the instances back to their values, and getDimension always reports the shared time-period
 * dimension.
 */
package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.DrillInstance;
import com.cyteto.v20.controlling.drill.DrillInstances;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TimePeriods implements DrillInstances
{

    /**
     * A HashSet, so iteration order is unspecified and an instance equal to one already held is
     * not added again.
     */
    private Collection instances = new HashSet();
    private TimeInterval interval;

    public TimePeriods( TimeInterval timeInterval, Collection values )
    {
        this.interval = timeInterval;
        Iterator i = values.iterator();
        while( i.hasNext() )
        {
            // Each element must be a Value; its string form becomes one period at the given
            // interval.
            add( new TimePeriod( ((Value) i.next()).stringValue(), timeInterval ) );
        }
    }

    public TimePeriods( TimeInterval timeInterval, Date start, Date end )
    {
        this.interval = timeInterval;
        // Each element of this list is a util TimePeriod, which is wrapped below in the drill
        // TimePeriod.
        List dates = DateUtils.createIntervals( start, end, timeInterval );
        Iterator i = dates.iterator();
        while( i.hasNext() )
        {
            com.cyteto.v20.util.TimePeriod timePeriod = (com.cyteto.v20.util.TimePeriod) i.next();
            add( new TimePeriod( timePeriod, timeInterval ) );
        }
    }

    public Collection getInstances()
    {
        // Returns the backing set itself, so callers that change it change this object.
        return (instances);
    }

    public void add( DrillInstance drillInstance )
    {
        instances.add( drillInstance );
    }

    public DrillDimension getDimension()
    {
        return TimePeriodDimension.TIME_PERIOD;
    }

    public Collection getValues()
    {
        Collection values = new ArrayList();

        Iterator i = instances.iterator();
        while( i.hasNext() )
        {
            // Every instance must be a TimePeriod, even ones added through add, or this cast
            // throws ClassCastException.
            TimePeriod timePeriod = (TimePeriod) i.next();
            values.add( timePeriod.getValue() );
        }
        return (values);
    }

    public TimeInterval getInterval()
    {
        return interval;
    }

}
