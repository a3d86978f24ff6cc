/*
 * Holds two RangeEnds and decides membership, overlap and emptiness by where values and ends lie
 * on the value axis. Whether an end is inclusive matters only when a value equals that end's
 * value.
 */
package com.cyteto.v20.util.range;

import java.io.Serializable;

/**
 * Immutable {@link Range}.
 *
 * @param <T>
 */
public class SimpleRange<T extends Comparable> implements Range<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final RangeEnd<T> low;

	private final RangeEnd<T> high;


	public SimpleRange( RangeEnd<T> low, RangeEnd<T> high ) {
		this.low = low;
		this.high = high;
	}


	public SimpleRange( T low, boolean lowInclusive, T high, boolean highInclusive ) {
		this( new SimpleRangeEnd<T>( low, true, lowInclusive ), new SimpleRangeEnd<T>( high, false, highInclusive ) );
	}


	public RangeEnd<T> getLow() {
		return low;
	}


	public RangeEnd<T> getHigh() {
		return high;
	}


	public T getLowValue() {
		return low.getValue();
	}


	public T getHighValue() {
		return high.getValue();
	}


	public boolean isInside( T value ) {
		return compare( value, low ) >= 0 && compare( value, high ) <= 0;
	}


	/**
	 * Negative if the value lies below the end, 0 if on it, positive if above it.
	 */
	private static <T extends Comparable> int compare( T value, RangeEnd<T> end ) {
		if( end.getValue() == null )
			return end.isLow() ? 1 : -1;
		int result = value.compareTo( end.getValue() );
		// On a tie the inclusive flag decides. For (3, 5], the value 3 gives 0 against the
		// exclusive low end, so the result is -1 and 3 is outside. The value 5 gives 0 against the
		// inclusive high end, so the result stays 0 and 5 is inside.
		return result != 0 ? result : -SimpleRangeEnd.offset( end );
	}


	public boolean overlap( Range<T> other ) {
		// Ends are compared by position, so [1, 3) and [3, 5] do not overlap: the low end 3
		// (offset 0) lies above the high end 3) (offset -1). Empty ranges never overlap anything.
		return low.compareTo( other.getHigh() ) <= 0 && other.getLow().compareTo( high ) <= 0
				&& !isEmpty( this ) && !isEmpty( other );
	}


	/**
	 * True if no value lies inside the range.
	 */
	static boolean isEmpty( Range<?> range ) {
		// (3, 3) is empty because its low end lies just above 3 and its high end just below 3. [3,
		// 3] is not empty.
		return ( (RangeEnd) range.getLow() ).compareTo( range.getHigh() ) > 0;
	}


	public int compareTo( Range<T> other ) {
		int result = low.compareTo( other.getLow() );
		return result != 0 ? result : high.compareTo( other.getHigh() );
	}


	@Override
	public boolean equals( Object other ) {
		return other instanceof Range && low.equals( ( (Range<?>) other ).getLow() )
				&& high.equals( ( (Range<?>) other ).getHigh() );
	}


	@Override
	public int hashCode() {
		return low.hashCode() * 31 + high.hashCode();
	}


	@Override
	public String toString() {
		return low + ", " + high;
	}

}
