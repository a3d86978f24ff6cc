package com.cyteto.v20.controlling.drill;

import com.cyteto.v20.document.Value;

/**
 * Represents a concrete instance of a dimension, for
 * example:
 *
 * - Jan 2011
 */
public interface DrillInstance extends Comparable {

    /**
     * Obtain the dimension
     * @return The dimension
     */
    DrillDimension getDimension();

    /**
     * Obtain the value that identifies this instance
     * @return The value, either being retrieved by {@link DrillEntity#getDocument()}
     * or calculated manually and being available
     * via {@link #getValue()}
     */
    Value getValue();

    /**
     * DrillInstances must be comparable
     * @param o - The object to compare to
     * @return true, if both objects are equal
     */
    boolean equals( Object o );

    /**
     * DrillInstances must be comparable
     * @return The hash code
     */
    int hashCode();

    /**
     * DrillInstances must be comparable
     * @return The value converted to a string
     */
    String toString();

}
