package com.cyteto.v20.util.range;

/**
 * The low or high end of a {@link Range}. A null value is unbounded: below all values as a low end,
 * above all as a high end. Ends are ordered by their position on the value axis, so an exclusive
 * low end at v lies just above v and an exclusive high end at v just below v.
 *
 * @param <T>
 */
public interface RangeEnd<T extends Comparable> extends Comparable<RangeEnd<T>> {

	public T getValue();

	public boolean isLow();

	public boolean isInclusive();

}
