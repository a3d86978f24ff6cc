package com.cyteto.tablestream;

import java.io.Serializable;
import java.util.Comparator;

/**
 * The sort order of rows: 1-based cell indexes, negative for descending order, e.g. {2, -1} sorts
 * by the second cell, then by the first one descending. Rows equal in these cells keep the order of
 * their original indexes. Null values come first; values of different types are ordered by type.
 */
public class SortIndex implements Comparator<Row>, Serializable {

    private static final long serialVersionUID = 1L;

    private int[] indexes;


    public SortIndex( int[] indexes ) {
        this.indexes = indexes.clone();
    }


    public void add( int index ) {
        int[] result = new int[ indexes.length + 1 ];
        System.arraycopy( indexes, 0, result, 0, indexes.length );
        result[ indexes.length ] = index;
        indexes = result;
    }


    public int compare( Row a, Row b ) {
        for( int index : indexes ) {
            int column = Math.abs( index ) - 1;
            int result = compareValues( value( a, column ), value( b, column ) );
            if( result != 0 )
                return index < 0 ? -result : result;
        }
        return Integer.compare( a.getOriginalIndex(), b.getOriginalIndex() );
    }


    private static Object value( Row row, int column ) {
        Cell cell = row.getCell( column );
        return cell == null ? null : cell.getValue();
    }


    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static int compareValues( Object a, Object b ) {
        if( a == null || b == null )
            return ( a == null ? 0 : 1 ) - ( b == null ? 0 : 1 );
        if( a.getClass() != b.getClass() )
            return a.getClass().getName().compareTo( b.getClass().getName() );
        if( a instanceof Comparable )
            return ( (Comparable) a ).compareTo( b );
        return a.toString().compareTo( b.toString() );
    }

}
