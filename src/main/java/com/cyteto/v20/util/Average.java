package com.cyteto.v20.util;

/**
 * Simple class to calculate the average/mean value of numbers which are added consecutively and
 * may have different weights. Example:
 <pre>
 Average a = new Average();
 a.add( 2.5, 1 );
 a.add( 1.7, 3 );
 // a.getAverage() will now return (2.5+1.7*3)/4 = 1.9
 </pre>
 *
 */
public class Average {


	private long count;
	private double average;
	private double totalWeight;


	public Average() {
		super();
		count = 0;
		average = 0;
		totalWeight = 0;
	}


	/**
	 * Adds a value with a default weight of 1. */
	public void add( double item ) {
		add( item, 1 );
	}


	/**
	 * Adds a value with a given weight. If a value has a larger weight,
	 * it will represent more "average mass" than normal values.
	 */
	public void add( double item, double weight ) {

		count++;

		double lastTotalWeight = totalWeight;
		totalWeight += weight;

		double share = item * (weight / totalWeight);
		double weighedAverage = average * (lastTotalWeight / totalWeight);

		average = share + weighedAverage;
	}


	/**
	 * The number of values that were added. */
	public long getCount() {
		return count;
	}


	/**
	 * The average value. */
	public double getAverage() {
		return average;
	}


	/**
	 * The total sum of weights. */
	public double getTotalWeight() {
		return totalWeight;
	}


} // end of class
