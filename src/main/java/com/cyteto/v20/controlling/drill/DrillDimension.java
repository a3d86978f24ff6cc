package com.cyteto.v20.controlling.drill;

/**
 * A dimension according to the multi-dimensional cube model.
 * There may be backend specific implementations of dimensions, especially, if the
 * dimensions have additional properties, like Time interval, date range, currency, etc.
 */
public interface DrillDimension {

    /**
     * Obtain the name of the dimension which is also used for the name of the corresponding
     * collection in the cube
     * @return The name of the dimension
     */
    String getName();

}
