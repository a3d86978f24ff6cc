/*
 * Reads cached figure results as a CacheReply and stores results to the persistent store, to
 * memory, or to both, as selected by two flags.
 */
package com.cyteto.v20.figures;

public interface FigureCache {

    /**
     * createNew is passed on to the implementation, together with the figure name and result id.
     */
    public CacheReply fetch( String figureName, ResultId resultId, boolean createNew );

    public void store(
        String figureName,
        Result result,
        boolean toPersistent,
        boolean toMemory
    );
}
