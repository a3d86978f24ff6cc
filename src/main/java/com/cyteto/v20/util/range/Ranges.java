package com.cyteto.v20.util.range;

/**
 * Ranges that do not overlap, kept in ascending order.
 *
 * @param <T>
 */
public interface Ranges<T extends Comparable> extends Iterable<Range<T>> {

	/**
	 * Adds the range; the span it covers must be free, see {@link #free(Range)}.
	 */
	public void add( Range<T> range );

	public void addAll( Ranges<T> ranges );

	/**
	 * Cuts the span of the given range out of the ranges held, keeping what lies outside of it.
	 */
	public void free( Range<T> range );

	public Range<T> get( int index );

	public int size();

}
