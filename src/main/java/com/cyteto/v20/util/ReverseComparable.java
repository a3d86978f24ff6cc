package com.cyteto.v20.util;

/**
 * This is a comparable, that wraps any other comparable and reverses the order.
 */
public class ReverseComparable extends WrappedComparable {
    
    /**
     * The true flag asks the wrapper to reverse the order of the base.
     */
    public ReverseComparable( final Comparable base ) {
        super( base, true );
    }
}
