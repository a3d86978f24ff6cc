package com.cyteto.v20.controlling.drill;

import com.cyteto.v20.datastore.DataNotFoundException;

/**
 * A restriction that can be resolved to entities
 */
public interface EntityRestriction extends Restriction {

    /**
     * Expands this restriction into its concrete entities; fails if the data cannot be found.
     */
    DrillEntities resolve() throws DataNotFoundException;

}
