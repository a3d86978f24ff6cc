package com.cyteto.v20.consolidator.optimizer;

import com.cyteto.v20.util.Combinator;
import com.cyteto.v20.util.CombinatorModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits each field's range indexes into chunks and enumerates every cross-product of chunks.
 */
public class RangeCombinator implements CombinatorModel {


  private List[] sets;
  private Combinator combinator;

  /**
   * The ranges array gives the overall number of possible range for each rang set (e.g. 10 dates and 12 months).
   * The limit gives the maxmimum number of combined range sub-sets.
   */
  public RangeCombinator( int[] ranges, int limit ) {

    // Each field needs at least one range slot per query.
    if ( limit < ranges.length ) {

      throw new RuntimeException( "No combination possible if limit < ranges.length" );

    }

    // Distribute the limit over the range sets
    int distributable = limit;
    int[] rangeMax = new int[ ranges.length ];
    for ( int i = 0; i < ranges.length; i++ ) {

      // Keeps one slot for each remaining field. Example: limit 30, counts {10, 12}: first max
      // min(10, 29)=10, second min(12, 20)=12.
      int available = distributable - ( ranges.length - ( i + 1 ) );
      rangeMax[ i ] = Math.min( ranges[ i ], available );
      distributable -= rangeMax[ i ];

    }


    // Allocate
    sets = new List[ ranges.length ];
    for ( int i = 0; i < ranges.length; i++ ) {


      sets[ i ] = new ArrayList();
      List currentList = null;

      // Fill
      for ( int j = 0; j < ranges[ i ]; j++ ) {

        // Create a new list for a range
        if ( currentList == null ) {

          currentList = new ArrayList();
          sets[ i ].add( currentList );

        }

        // Add element and check if list is full
        currentList.add( new Integer( j ) );
        // Full chunk: next index starts a new list. Example: 12 indexes with max 5 give chunks of
        // 5, 5, 2.
        if ( currentList.size() == rangeMax[ i ] ) {

          currentList = null;

        }

      }

    }


    this.combinator = new Combinator( this );

  }


  public int numberOfSets() {

    return sets.length;

  }


  public int sizeOfSet( int index ) {

    return sets[ index ].size();

  }


  public boolean hasNext() {

    return combinator.hasMore();

  }


  public List[] next() {

    // Picks one chunk per field; result[i] holds Integer range indexes.
    int[] combination = combinator.nextCombination();
    List[] result = new List[ sets.length ];
    for ( int i = 0; i < sets.length; i++ ) {

      result[ i ] = (List) sets[ i ].get( combination[ i ] );

    }

    return result;

  }


}
