package com.cyteto.v20.controlling.drill;

/**
 * Represents entities of a particular dimension, that are
 * in a restriction
 */
public interface DrillEntities extends DrillInstances {

    /**
     * Adds a resolved entity of this dimension to the restriction's set of entities.
     */
    void add( DrillEntity entity );

}
