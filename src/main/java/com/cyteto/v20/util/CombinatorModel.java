/*
 * Gives Combinator the number of sets and the size of each.
 */
package com.cyteto.v20.util;

public interface CombinatorModel {

    int numberOfSets();

    int sizeOfSet( int index );
}
