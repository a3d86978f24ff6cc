/*
 * Steps through every combination of one index per set, like an odometer: the last set's index
 * changes fastest and overflows carry to the left. Callers check hasMore before each
 * nextCombination. The index array is sized from the model at construction, while set sizes are
 * read again on each call.
 */
package com.cyteto.v20.util;

public class Combinator {

    protected CombinatorModel model;
    protected int[] index;

    public Combinator( CombinatorModel model ) {
        this.model = model;
        init();
    }

    private void init() {
        index = new int[ model.numberOfSets() ];
        for ( int i = 0; i < index.length; i++ ) index[i] = 0;
    }

    public boolean hasMore() {
        if ( index.length == 0 ) return false;
        // Any set of size 0 leaves no combinations at all.
        for ( int i = 1; i < index.length; i++ ) if ( model.sizeOfSet( i ) == 0 ) return false;
        return index[0] < model.sizeOfSet( 0 );
    }

    public int[] nextCombination() {
        int[] result = new int[index.length];
        for ( int i = 0; i < index.length; i++ ) result[i] = index[i];

        // prepare next combination
        int pivot = model.numberOfSets() - 1;
        // Sizes [2, 3] yield [0,0], [0,1], [0,2], [1,0], [1,1], [1,2]; the first index then
        // reaches 2 and hasMore turns false.
        index[pivot] += 1;

        for ( ; pivot >= 0; pivot-- ) {
            if ( index[pivot] >= model.sizeOfSet( pivot ) && pivot > 0 ) {
                // reset to beginning
                index[pivot] = 0;
                // propagate to left neighbor
                index[pivot - 1] += 1;
            }
        }

        return result;
    }

}
