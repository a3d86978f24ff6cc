/*
 * compareTo multiplies the wrapped comparison by -1 when reverse is set, so sorting wrapped keys
 * gives descending order; the argument must itself be a WrappedComparable.
 */
package com.cyteto.v20.util;

/**
 * Wraps an instance of Comparable to change comparison order.
 */
public class WrappedComparable implements Comparable
{
	public final static boolean NATURAL = false;
	public final static boolean REVERSE = true;

	private Comparable base;
	private boolean reverse;

	public WrappedComparable (
		Comparable base, boolean reverse )
	{
		this.base = base;
		this.reverse = reverse;
	}

	public int compareTo( Object o )
	{
		return (reverse ? -1 : 1) * base.compareTo(
			((WrappedComparable)o).base );
	}

	public String toString()
	{
		return base.toString();
	}

}
