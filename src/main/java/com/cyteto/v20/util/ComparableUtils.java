/*
 * Compares values, and picks the smaller or larger of them, while tolerating null. In compare a
 * null orders before any value. When compareTo fails with ClassCastException for two Numbers of
 * different classes, both are compared as doubles, so Integer 3 against Long 2 gives 1. The min
 * and max helpers ignore null arguments, return null only when all arguments are null, and fold
 * three to five values pairwise.
 */
package com.cyteto.v20.util;

import java.util.Comparator;

public class ComparableUtils {

    /**
     * Null is less than any non-null value, and two nulls are equal.
     */
    public static int compare( Comparable value1, Comparable value2 ) {
        try {
            if ( value1 == null ) {
                if ( value2 == null ) return 0;
                else return -1;
            } else if ( value2 == null ) {
                return 1;
            } else {
                return value1.compareTo( value2 );
            }
        } catch ( ClassCastException ex ) {
            // Only two Numbers fall back to the double comparison; any other ClassCastException is
            // rethrown.
            if ( value1 instanceof Number && value2 instanceof Number ) {
                return new Double( ((Number)value1).doubleValue() ).compareTo( new Double( ((Number)value2).doubleValue() ) );
            } else throw ex;
        }
    }

    /**
     * Uses the same null ordering as compare; the comparator only ever sees two non-null values.
     */
    public static <T extends Comparable<T>>int compare( T value1, T value2, Comparator<T> comparator ) {
        try {
            if ( value1 == null ) {
                if ( value2 == null ) return 0;
                else return -1;
            } else if ( value2 == null ) {
                return 1;
            } else {
                return comparator.compare( value1, value2 );
            }
        } catch ( ClassCastException ex ) {
            if ( value1 instanceof Number && value2 instanceof Number ) {
                return new Double( ((Number)value1).doubleValue() ).compareTo( new Double( ((Number)value2).doubleValue() ) );
            } else throw ex;
        }
    }

    /**
     * On a tie value1 is returned.
     */
    public static <T extends Comparable<T>>T getMin( T value1, T value2 ) {
        if ( value1 == null ) {
            return value2;
        } else if ( value2 == null ) {
            return value1;
        } else if ( value1.compareTo( value2 ) <= 0 ) {
            return value1;
        } else {
            return value2;
        }
    }

    /**
     * On a tie value1 is returned.
     */
    public static <T extends Comparable<T>>T getMax( T value1, T value2 ) {
        if ( value1 == null ) {
            return value2;
        } else if ( value2 == null ) {
            return value1;
        } else if ( value1.compareTo( value2 ) >= 0 ) {
            return value1;
        } else {
            return value2;
        }
    }

    public static <T extends Comparable<T>>T getMin( T value1, T value2, T value3 ) {
      return getMin( value1, value2, value3, null, null );
    }

    public static <T extends Comparable<T>>T getMin( T value1, T value2, T value3, T value4 ) {
      return getMin( value1, value2, value3, value4, null );
    }

    /**
     * Starts from null and folds each value in, so nulls are skipped: getMin(3, null, 1) gives 1,
     * and all nulls give null.
     */
    public static <T extends Comparable<T>>T getMin( T value1, T value2, T value3, T value4, T value5 ) {
      T result = null;
      result = getMin( result, value1 );
      result = getMin( result, value2 );
      result = getMin( result, value3 );
      result = getMin( result, value4 );
      result = getMin( result, value5 );
      return result;
    }

    public static <T extends Comparable<T>>T getMax( T value1, T value2, T value3 ) {
      return getMax( value1, value2, value3, null, null );
    }

    public static <T extends Comparable<T>>T getMax( T value1, T value2, T value3, T value4 ) {
      return getMax( value1, value2, value3, value4, null );
    }

    /**
     * Folds like the five-argument getMin, keeping the largest non-null value.
     */
    public static <T extends Comparable<T>>T getMax( T value1, T value2, T value3, T value4, T value5 ) {
      T result = null;
      result = getMax( result, value1 );
      result = getMax( result, value2 );
      result = getMax( result, value3 );
      result = getMax( result, value4 );
      result = getMax( result, value5 );
      return result;
    }

    /**
     * Returns the greater of the two values according to the comparator.
     * @param value1  domain object or null
     * @param value2  domain object or null
     * @return null only if both parameters are null, otherwise a domain object.
     */
    public static <T extends Comparable<T>>T getMax( T value1, T value2, Comparator<T> comparator ) {
        // Ties go to value1, as in getMax without a comparator.
        if ( value1 == null ) {
            return value2;
        } else if ( value2 == null ) {
            return value1;
        } else if ( comparator.compare( value1, value2 ) >= 0 ) {
            return value1;
        } else {
            return value2;
        }
    }

    public static <T extends Comparable<T>>T getMin( T value1, T value2, Comparator<T> comparator ) {
        // The comparator sees only non-null values, and ties go to value1.
        if ( value1 == null ) {
            return value2;
        } else if ( value2 == null ) {
            return value1;
        } else if ( comparator.compare( value1, value2 ) <= 0 ) {
            return value1;
        } else {
            return value2;
        }
    }

}
