package com.cyteto.v20.util.range;

/**
 * A span of values between a low and a high end. Ranges are ordered by their low ends, then by their
 * high ends.
 *
 * @param <T>
 */
public interface Range<T extends Comparable> extends Comparable<Range<T>> {

	public RangeEnd<T> getLow();

	public RangeEnd<T> getHigh();

	public T getLowValue();

	public T getHighValue();

	public boolean isInside( T value );

	/**
	 * True if some value lies inside both ranges.
	 */
	public boolean overlap( Range<T> other );

}
