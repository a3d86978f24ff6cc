/*
 * Exposes a list of collections as a CombinatorModel, where each collection is one set, its list
 * position is the set index and its element count is that set's size.
 */
package com.cyteto.v20.util;

import java.util.Collection;
import java.util.List;

public class SimpleCombinatorModel<T> implements CombinatorModel {


    protected List<? extends Collection<T>> collections;


    public SimpleCombinatorModel( List<? extends Collection<T>> collections ) {
        this.collections = collections;
    }

    @Override
    public int numberOfSets() {
        return collections.size();
    }

    @Override
    public int sizeOfSet( int index ) {
        return collections.get( index ).size();
    }



}
