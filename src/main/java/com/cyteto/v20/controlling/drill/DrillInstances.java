package com.cyteto.v20.controlling.drill;

import java.util.Collection;

/**
 * Contains a collection of instances of a dimension
 */
public interface DrillInstances {

    /**
     * Obtain all instances that are passed to the
     * restriction
     * @return The instances
     */
    Collection getInstances();


    /**
     * Add an instance
     * @param instance - The instance to be added
     */
    void add( DrillInstance instance );


    /**
     * Obtain the dimension these instances belong to
     * @return The dimension
     */
    DrillDimension getDimension();


    /**
     * Obtain all the instances as document values
     * @return Same as instances, but in document values
     */
    Collection getValues();

}
