/*
 * Turns value-based formats into a gauge with one level per range from createRanges, in the sorted
 * map's order. Each level takes that format's background color and is switched on by comparing the
 * value with the range's upper bound.
 */
package com.cyteto.v20.report.gauge;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.util.range.Range;

import java.util.Map;
import java.util.SortedMap;

public class GaugeFactory {
    
    
    public static Gauge create( String caption, int width, ValueBasedFormats formats, double value, Map<String, Value> valueMap ){
    
        Gauge gauge = new Gauge( caption, width );
        SortedMap<Range<Double>, ValueBasedFormat> ranges = formats.createRanges( valueMap );
        for( Map.Entry<Range<Double>, ValueBasedFormat> range : ranges.entrySet() ){
            Range<Double> r = range.getKey();
            ValueBasedFormat format = range.getValue();
            
            boolean on = false;
            boolean isInclusive = r.getHigh().isInclusive();
            double rangeHigh = r.getHighValue().doubleValue();
            // Only the high end matters. With a high end of 5, value 5 is on when the bound is
            // inclusive and off when it is exclusive.
            if( isInclusive ){
                on = rangeHigh >= value;
            } else {
                on = rangeHigh > value;
            }
            GaugeLevel level = new GaugeLevel( on, format.getBackgroundColor() );
            gauge.addLevel( level );
        }
        return gauge;
    }
    
}
