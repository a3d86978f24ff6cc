/*
 * Pairs a cached Result with a flag telling whether it was read from persistent storage or from
 * memory. toString prints the result followed by FROM_PERSISTENT or FROM_MEMORY.
 */
package com.cyteto.v20.figures;

public class CacheReply {

    private Result result;
    private boolean fromPersistent;


    public CacheReply( Result result, boolean fromPersistent ) {

        this.result = result;
        this.fromPersistent = fromPersistent;
    }


    public Result getResult() {

        return result;
    }


    public boolean fromPersistent() {

        return fromPersistent;
    }


    public String toString() {

        return result + " " + ( fromPersistent ? "FROM_PERSISTENT" : "FROM_MEMORY" );
    }
}
