package com.cyteto.v20.document.format;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.range.Range;

import java.io.Serializable;
import java.util.Map;
import java.util.SortedMap;

public interface ValueBasedFormats extends Iterable<ValueBasedFormat>, Serializable {

    /**
     * Find first value based format matching the argument value.
     *
     * @return null if no value based format matches the argument value
     */
    ValueBasedFormat evaluate( Value value,
                               Map<String,Value> variables );

    /**
     * @return a single string that represents all of the formats
     */
    String format();

    /**
     * Create a map of ranges. The map associates the range with the first
     * format matching a value from the range. If no format was found, the range
     * will not be mapped.
     *
     * Only double values can be handled by this method.
     *
     * @return map of ranges (bin size 1)
     */
    public SortedMap<Range<Double>, ValueBasedFormat> createRanges( Map<String,Value> variables );

}
