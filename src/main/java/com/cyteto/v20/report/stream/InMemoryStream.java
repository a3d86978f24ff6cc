/*
 * Keeps rows in memory in a TreeSet ordered by RowComparator and iterates them in sorted order.
 * The iterator is created on the first hasNext or next, so every add should come before reading.
 */
package com.cyteto.v20.report.stream;

import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.SortColumns;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class InMemoryStream implements Stream {

    SortedSet<Row> sorted = new TreeSet<>();
    private Iterator<Row> iterator;

    public InMemoryStream ( SortColumns sorting, Translator translator ) {

        // The comparator breaks ties by original index, so rows with equal sort keys are not
        // dropped as duplicates.
        sorted = new TreeSet<>( new RowComparator( sorting, translator ) );
    }

    public void add( Row row ) {

        sorted.add( row );
    }

    public boolean hasNext() {

        return getIterator().hasNext();
    }

    public Row next() {

        return getIterator().next();
    }

    private Iterator<Row> getIterator () {
    
        if (iterator == null) {
            
            // Created once; later calls continue from the same position.
            iterator = sorted.iterator();
        }
        return iterator;
    }
}
