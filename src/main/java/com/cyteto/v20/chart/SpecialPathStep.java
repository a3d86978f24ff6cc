package com.cyteto.v20.chart;

import com.cyteto.v20.document.CollectionDocument;

/**
 *
 * An interface with one method. It takes a CollectionDocument as input
 * and produces a new CollectionDocument as output.
 *
 */
public interface SpecialPathStep
{
    /**
     * Builds and returns a new collection from inputData; useAccessControl says whether reads go
     * through access checks.
     */
    CollectionDocument doStep( CollectionDocument inputData,
        boolean useAccessControl );
}
