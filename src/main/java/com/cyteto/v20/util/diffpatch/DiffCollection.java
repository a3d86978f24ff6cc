package com.cyteto.v20.util.diffpatch;

import java.util.Collection;

/**
 * Base interface for Diff objects that consist of other Diff objects.
 */
public interface DiffCollection extends Diff {

    /**
     * @return Collection of Diff objects
     */
    Collection getDiffs();

}
