/*
 * Static double helpers: a running-average update, epsilon-based equality and greater-than tests,
 * logarithms in any base, and add and multiply computed through BigDecimal. The BigDecimal path
 * reduces binary rounding in decimal results.
 */
package com.cyteto.v20.util;

import java.math.BigDecimal;

public class MathUtils {
	
	/**
	 * Adds a value to an average taken over a number of values.
	 * 
	 * @param oldAverageValue the current average
	 * @param oldAveragePeriod the number of values in the current average
	 * @param newCurrentValue the value to add
	 * @return the new average over <code>oldAveragePeriod+1</code> values
	 */
	public static double average( double oldAverageValue, int oldAveragePeriod, double newCurrentValue ) {
		// For example, an average of 4 over 3 values with 8 added gives (12 + 8) / 4 = 5.
		return ( oldAverageValue*oldAveragePeriod+newCurrentValue )/( oldAveragePeriod+1 );
	}
	
	public static boolean equal( Double x1, Double x2, boolean nullIsZero, double epsilon ) {
		double p1 = 0;
		double p2 = 0;
		// When both values are null they count as equal. When only one is null, the result is
		// false unless nullIsZero is set, in which case the null counts as 0. So equal(null,
		// 0.0005, true, 0.001) is true.
		if ( x1 == null ) {
			if ( x2 == null ) {
				return true;
			} else if ( !nullIsZero ) {
				return false;
			}
		} else {
			p1 = x1.doubleValue();
		}
		if ( x2 == null ) {
			if ( !nullIsZero ) {
				return false;
			}
		} else {
			p2 = x2.doubleValue();
		}
		return equal( p1, p2, epsilon );
	}
	
	public static boolean equal( double x1, double x2, double epsilon ) {
		// The bound is inclusive, so a difference exactly equal to epsilon still counts as equal.
		return Math.abs( x1-x2 ) <= epsilon;
	}
	
	public static double log10( double x ) {
		return log( x, 10 );
	}
	
	public static double log( double x, int base ) {
		return ( Math.log( x ) / Math.log( base ) );
	}
	
	public static boolean greater( double x1, double x2, double epsilon ) {
		// This is true only when x1 exceeds x2 by more than epsilon.
		return x1 > x2 && !equal( x1, x2, epsilon );
	}
	
	public static double multiply( double d1, double d2 ) {
		// The zero check runs before the infinity and NaN checks, so multiply(0, NaN) returns 0,
		// not NaN.
		if ( d1 == 0.0 || d2 == 0.0 ) {
			return 0;
		}
		if ( Double.isInfinite( d1 ) || Double.isNaN( d1 ) ) {
			return d1;
		}
		if ( Double.isInfinite( d2 ) || Double.isNaN( d2 ) ) {
			return d2;
		}
		// BigDecimal.valueOf works from each double's shortest decimal string, so 0.1 * 3 gives
		// 0.3 instead of 0.30000000000000004.
		BigDecimal bd1 = BigDecimal.valueOf( d1 );
		BigDecimal bd2 = BigDecimal.valueOf( d2 );
		BigDecimal bdr = bd1.multiply( bd2 );
		return bdr.doubleValue();
	}
	
	public static double add( double d1, double d2 ) {
		// Non-finite values are returned as they are, and d1 is checked first. So add(+Infinity,
		// -Infinity) returns +Infinity, where plain addition would give NaN.
		if ( Double.isInfinite( d1 ) || Double.isNaN( d1 ) ) {
			return d1;
		}
		if ( Double.isInfinite( d2 ) || Double.isNaN( d2 ) ) {
			return d2;
		}
		if ( d1 == 0.0 ) {
			return d2;
		} else if ( d2 == 0.0 ) {
			return d1;
		}
		// The sum is exact in decimal before it is converted back, so 0.1 + 0.2 returns 0.3.
		BigDecimal bd1 = BigDecimal.valueOf( d1 );
		BigDecimal bd2 = BigDecimal.valueOf( d2 );
		BigDecimal bdr = bd1.add( bd2 );
		return bdr.doubleValue();
	}

}
