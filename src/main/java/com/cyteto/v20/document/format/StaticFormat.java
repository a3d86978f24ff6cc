/*
 * Wraps one format and returns it for every value. Iteration yields just that format, and
 * createRanges maps it to a single range over all finite doubles, so range-based and iterating
 * callers see the same format.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class StaticFormat implements ValueBasedFormats {
	

	private static final long serialVersionUID = 1L;


	private ValueBasedFormat format;

	
	public StaticFormat( ValueBasedFormat format ) {
		this.format = format;
	}
	

	@Override
	public ValueBasedFormat evaluate( Value value, Map<String,Value> variables ) {
		return format;
	}
	

	@Override
	public Iterator<ValueBasedFormat> iterator() {
		return Collections.singletonList( format ).iterator();
	}


	@Override
	public String format() {
		// Gives no string form for this single fixed format.
		return null;
	}
	
	
	@Override
	public SortedMap<Range<Double>, ValueBasedFormat> createRanges( Map<String,Value> variables ) {
		SortedMap<Range<Double>, ValueBasedFormat> result = new TreeMap<Range<Double>, ValueBasedFormat>();
		// Both bounds are inclusive and span from -Double.MAX_VALUE to Double.MAX_VALUE.
		result.put( new SimpleRange<Double>( -Double.MAX_VALUE, true, Double.MAX_VALUE, true ), format );
		return result;
	}


}
