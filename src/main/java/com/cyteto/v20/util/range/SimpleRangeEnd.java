package com.cyteto.v20.util.range;

import java.io.Serializable;

/**
 * Immutable {@link RangeEnd}.
 *
 * @param <T>
 */
public class SimpleRangeEnd<T extends Comparable> implements RangeEnd<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final T value;

	private final boolean low;

	private final boolean inclusive;


	public SimpleRangeEnd( T value, boolean low, boolean inclusive ) {
		this.value = value;
		this.low = low;
		this.inclusive = inclusive;
	}


	public T getValue() {
		return value;
	}


	public boolean isLow() {
		return low;
	}


	public boolean isInclusive() {
		return inclusive;
	}


	/**
	 * -1 for an unbounded low end, 1 for an unbounded high end, else 0.
	 */
	private static int infinity( RangeEnd<?> end ) {
		return end.getValue() != null ? 0 : end.isLow() ? -1 : 1;
	}


	/**
	 * Where the end lies next to its value: an exclusive low end just above, an exclusive high end
	 * just below.
	 */
	static int offset( RangeEnd<?> end ) {
		return end.isInclusive() ? 0 : end.isLow() ? 1 : -1;
	}


	public int compareTo( RangeEnd<T> other ) {
		int result = Integer.compare( infinity( this ), infinity( other ) );
		if( result == 0 && value != null )
			result = value.compareTo( other.getValue() );
		return result != 0 ? result : Integer.compare( offset( this ), offset( other ) );
	}


	@Override
	public boolean equals( Object other ) {
		return other instanceof RangeEnd && ( (RangeEnd<?>) other ).isLow() == low
				&& compareTo( (RangeEnd<T>) other ) == 0;
	}


	@Override
	public int hashCode() {
		return ( value == null ? 0 : value.hashCode() ) * 4 + ( low ? 2 : 0 ) + ( inclusive ? 1 : 0 );
	}


	@Override
	public String toString() {
		if( low )
			return ( inclusive ? "[" : "(" ) + ( value == null ? "" : value );
		return ( value == null ? "" : value ) + ( inclusive ? "]" : ")" );
	}

}
