package com.cyteto.v20.util.range;

import org.apache.commons.collections.Predicate;

/**
 * Accepts the values that lie inside a range.
 *
 * @param <T>
 */
public class InsideRangePredicate<T extends Comparable> implements Predicate {

	private Range<T> range;


	public InsideRangePredicate( Range<T> range ) {
		this.range = range;
	}


	public boolean evaluate( Object value ) {
		return range.isInside( (T) value );
	}

}
