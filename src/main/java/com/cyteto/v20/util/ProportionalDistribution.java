/*
 * Splits a total across keyed buckets in proportion to their sizes: buckets are added with a size,
 * distribute computes every share, and getBucket and toString read the shares from the last
 * distribute call.
 */
package com.cyteto.v20.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProportionalDistribution implements Distribution {

	protected Map<Object, Double> buckets =
			new HashMap<Object, Double>();

	protected Map<Object, Double> result;

	protected double overflow = 0;

	/**
	 * Only sized buckets are supported; adding a bucket without a size throws.
	 */
	@Override
	public void addBucket( Object key ) {

		throw new RuntimeException( "ProportionalDistribution cannot handle unlimited buckets" );

	}

	@Override
	public void addBucket( Object key, double size ) {

		buckets.put( key, new Double( size ) );

	}

	/**
	 * Each share is size / sum of sizes * total; for sizes a=1 and b=3 with total 8, a gets 2 and
	 * b gets 6. If all sizes are zero, sum is 0 and each share is NaN.
	 */
	@Override
	public void distribute( double total ) {

		result = new HashMap<Object, Double>();

		double sum = 0;
		Iterator valueIterator = buckets.values().iterator();
		while ( valueIterator.hasNext() ) {

			sum += ( (Double) valueIterator.next() ).doubleValue();

		}

		Iterator keyIterator = buckets.keySet().iterator();
		while ( keyIterator.hasNext() ) {

			Object key = keyIterator.next();
			double size = buckets.get( key )
					.doubleValue();
			result.put( key, new Double(
					size / sum * total ) );

		}

	}

	/**
	 * Throws NullPointerException before the first distribute, or for a key added after it.
	 */
	@Override
	public double getBucket( Object key ) {

		return result.get( key ).doubleValue();

	}

	/**
	 * Nothing in this class changes overflow, so this returns 0 unless a subclass sets it.
	 */
	@Override
	public double getOverflow() {

		return overflow;

	}

	@Override
	public String toString() {

		StringBuffer result = new StringBuffer();
		String sep = "";
		Iterator keyIterator = buckets.keySet().iterator();
		while ( keyIterator.hasNext() ) {

			Object key = keyIterator.next();
			result.append( sep );
			result.append( key );
			result.append( '=' );
			result.append( getBucket( key ) );

			sep = ", ";

		}

		return result.toString();

	}

}
